/*
 * Maps ItemFilter objects to the item_filter table through one lazily created instance, supplying
 * its CREATE statement and converting entities to and from rows.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

import android.content.ContentValues;
import android.database.Cursor;

public class ItemFilterRepository extends EntityRepository {
	
    private ItemFilterRepository()
    {
    }
    
    private static ItemFilterRepository instance;
    public static ItemFilterRepository getInstance()
    {
	   if (instance == null) {
		  instance = new ItemFilterRepository();
		  instance.entity = ItemFilter.class;
	   }
       return instance;       
    }
	
	public String getTableName()
	{
		return "item_filter";
	}
	
	public String getIdFieldName()
	{
		return "Id";
	}
	
	public String[] getFieldNames()
	{
		// Cursor indexes 0 to 3 in buildEntityFromCursorData follow this order, from Id to value.
		return new String[]
	     	   {
	     			"Id",
	     			"item_id",
	     			"name",
	     			"value"
	 	     	};
	}
	
	public String getSQLCreateTable()
	{
		return "CREATE TABLE IF NOT EXISTS item_filter(" + 
          			"Id INTEGER PRIMARY KEY AUTOINCREMENT," +
          			"item_id INTEGER," +         
          			"name INTEGER," +
          			"value INTEGER" +
         	")";
	}
	
	public ContentValues getContentValues(Entity entity)
	{
		// Id is omitted so the database assigns it on insert and an update leaves the stored key
		// as it is.
		ItemFilter filter = (ItemFilter) entity;
		ContentValues cv = new ContentValues();
		cv.put("item_id", filter.getItemId());
		cv.put("name", filter.getName());
		cv.put("value", filter.getValue());
		
		return cv;
	}
	
	public ItemFilter buildEntityFromCursorData(Cursor cursor)
	{
		ItemFilter filter = new ItemFilter();
		// Unlike HarvestRepository, values are read with getInt directly rather than parsed from
		// text.
		this.setId(filter, cursor.getInt(0));
		filter.setItemId(cursor.getInt(1));
		filter.setName(cursor.getInt(2));
		filter.setValue(cursor.getInt(3));
		return filter;
	}
}

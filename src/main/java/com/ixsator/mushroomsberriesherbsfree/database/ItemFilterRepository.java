package com.ixsator.mushroomsberriesherbsfree.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Singleton repository for the item_filter table; creation is lazy and unsynchronized.
 */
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
		// Column order defines the cursor indexes 0 to 3 used when building entities.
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
		// Id is omitted so SQLite assigns it on insert.
		ItemFilter i = (ItemFilter) entity;
		ContentValues cv = new ContentValues();
		cv.put("item_id", i.getItemId());
		cv.put("name", i.getName());
		cv.put("value", i.getValue());
		
		return cv;
	}
	
	public ItemFilter buildEntityFromCursorData(Cursor cursor)
	{
		ItemFilter e = new ItemFilter();
		// getInt reads columns directly, so a NULL value becomes 0 instead of failing.
		this.setId(e, cursor.getInt(0));
		e.setItemId(cursor.getInt(1));
		e.setName(cursor.getInt(2));
		e.setValue(cursor.getInt(3));
		return e;
	}
}

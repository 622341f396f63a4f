/*
 * Maps Harvest objects to the harvest table through one shared instance: it supplies the CREATE
 * statement, turns an entity into column values for insert and update, and rebuilds an entity from
 * a cursor row by column position.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

import android.content.ContentValues;
import android.database.Cursor;

public class HarvestRepository extends EntityRepository {
	
    private HarvestRepository()
    {
    }
    
    private static HarvestRepository instance;
    public static HarvestRepository getInstance()
    {
	   if (instance == null) {
		  instance = new HarvestRepository();
		  instance.entity = Item.class;
	   }
       return instance;       
    }
	
	public String getTableName()
	{
		return "harvest";
	}
	
	public String getIdFieldName()
	{
		return "Id";
	}
	
	public String[] getFieldNames()
	{
		// This order fixes the cursor indexes used in buildEntityFromCursorData, 0 for Id through
		// 6 for day_max.
		return new String[]
	     	   {
	     			"Id",
	     			"item_id",
	     			"type",
	     			"month",
	     			"decade",
	     			"day_min",
	     			"day_max",
	 	     	};
	}
	
	public String getSQLCreateTable()
	{
		return "CREATE TABLE IF NOT EXISTS harvest(" + 
          			"Id INTEGER PRIMARY KEY AUTOINCREMENT," +
          			"item_id INTEGER," +         
          			"type INTEGER," +
          			"month INTEGER," +
          			"decade INTEGER," +
          			"day_min INTEGER," +
          			"day_max INTEGER," +
          			"FOREIGN KEY(item_id) REFERENCES item(Id)" +
         	")";
	}
	
	public ContentValues getContentValues(Entity entity)
	{
		// Id is left out so the AUTOINCREMENT key picks it on insert and an update never rewrites
		// it.
		Harvest harvest = (Harvest) entity;
		ContentValues cv = new ContentValues();
		cv.put("item_id", harvest.getItemId());
		cv.put("type", harvest.getType());
		cv.put("month", harvest.getMonth());
		cv.put("decade", harvest.getDecade());
		cv.put("day_min", harvest.getDayMin());
		cv.put("day_max", harvest.getDayMax());
		
		return cv;
	}	
	
	public Harvest buildEntityFromCursorData(Cursor cursor)
	{
		Harvest harvest = new Harvest();
		// Each column is read as text and parsed, so a NULL in any of these columns makes parseInt
		// throw.
		this.setId(harvest, Integer.parseInt(cursor.getString(0)));
		harvest.setItemId(Integer.parseInt(cursor.getString(1)));
		harvest.setType(Integer.parseInt(cursor.getString(2)));
		harvest.setMonth(Integer.parseInt(cursor.getString(3)));
		harvest.setDecade(Integer.parseInt(cursor.getString(4)));
		harvest.setDayMin(Integer.parseInt(cursor.getString(5)));
		harvest.setDayMax(Integer.parseInt(cursor.getString(6)));
		return harvest;
	}
}

/*
 * Base for table mappers: subclasses supply the table name, id column, column list and row
 * conversions, while selectToList and setId turn query rows into entities with their ids filled
 * in.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

abstract public class EntityRepository {
	protected Class<? extends Entity> entity;
	
	abstract public String getIdFieldName();
	abstract public String getTableName();
	abstract public String getSQLCreateTable();
	abstract public ContentValues getContentValues(Entity entity);
	abstract public String[] getFieldNames();	
	abstract public Entity buildEntityFromCursorData(Cursor cursor);
	
	/**
	 * build List of Entity from select query
	 * @param cursor
	 * @return List of entity
	 */
	public List<Entity> selectToList(Cursor cursor)
	{
		// An empty cursor makes moveToFirst false, so the result is an empty list; the cursor is
		// left open for the caller to close.
		List<Entity> Retval = new ArrayList<Entity>();
		if (cursor.moveToFirst()) 
        {
            do {
            	Entity e = this.buildEntityFromCursorData(cursor);
            	e.postLoad();
            	Retval.add(e);
            } while (cursor.moveToNext());
        }
		return Retval;
	}
	
	protected void setId(Entity entity, Integer id)
	{
		Class<?> c = entity.getClass();
		Field f;
		try {
			// The Java field is looked up by the id column name, so the entity class must itself
			// declare a field named exactly like getIdFieldName, e.g. Id; on failure the trace is
			// printed and the id stays unchanged.
			f = c.getDeclaredField(entity.getRepository().getIdFieldName());
			f.setAccessible(true);
			f.setInt(entity, id);
			f.setAccessible(false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}

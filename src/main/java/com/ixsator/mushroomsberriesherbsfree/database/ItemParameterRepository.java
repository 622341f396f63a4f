/*
 * Maps ItemParameter objects to the item_parameter SQLite table. It supplies the table and column
 * names and the create statement, turns an entity into ContentValues for writes, and turns a
 * cursor row back into an entity. One lazily created instance is shared by every caller, and its
 * entity class is set when that instance is first created.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

import android.content.ContentValues;
import android.database.Cursor;

public class ItemParameterRepository extends EntityRepository {
    private static ItemParameterRepository instance;

    private ItemParameterRepository() {
    }

    public static ItemParameterRepository getInstance()
    {
        // The instance and its entity class are set together on the first call only; later calls
        // return the same object unchanged.
        if(instance == null) {
            instance = new ItemParameterRepository();
            instance.entity = ItemParameter.class;
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "item_parameter";
    }

    @Override
    public String getIdFieldName() {
        return "Id";
    }

    @Override
    public String[] getFieldNames() {
        // buildEntityFromCursorData reads columns by position, so this order (Id 0, item_id 1,
        // name 2, value 3) must stay in step with it.
        return new String[]{
                "Id",
                "item_id",
                "name",
                "value"
        };
    }

    @Override
    public String getSQLCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + "(" +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "item_id INTEGER," +
                "name INTEGER," +
                "value INTEGER)";
    }

    @Override
    public ContentValues getContentValues(Entity entity) {
        ItemParameter parameter = (ItemParameter) entity;

        // Id is left out, so on insert SQLite's AUTOINCREMENT key supplies it.
        ContentValues cv = new ContentValues();
        cv.put("item_id", parameter.getItemId());
        cv.put("name", parameter.getName());
        cv.put("value", parameter.getValue());
        return cv;
    }

    @Override
    public ItemParameter buildEntityFromCursorData(Cursor cursor) {
        ItemParameter parameter = new ItemParameter();
        // The entity has no public Id setter, so the id goes through the repository's inherited
        // setId.
        setId(parameter, cursor.getInt(0));
        parameter.setItemId(cursor.getInt(1));
        parameter.setName(cursor.getInt(2));
        parameter.setValue(cursor.getInt(3));
        return parameter;
    }
}

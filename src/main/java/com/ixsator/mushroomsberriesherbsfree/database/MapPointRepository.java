/*
 * Maps MapPoint entities to the map_point table. The singleton supplies the table name, columns
 * and CREATE statement; getContentValues converts a point to a row, and buildEntityFromCursorData
 * reads a row back by position. Each point's item_id references the Id of the item table.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

import android.content.ContentValues;
import android.database.Cursor;

public class MapPointRepository extends EntityRepository {
    private static MapPointRepository instance;

    private MapPointRepository() {

    }

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static MapPointRepository getInstance() {
        if (instance == null) {
            instance = new MapPointRepository();
            instance.entity = Item.class;
        }
        return instance;
    }

    public String getTableName() {
        return "map_point";
    }

    public String getIdFieldName() {
        return "Id";
    }

    public String[] getFieldNames() {
        return new String[]{getIdFieldName(), "item_id", "icon", "name", "description", "latitude", "longitude"};
    }

    /**
     * The foreign key takes the item table name and Id column from ItemRepository, so renaming
     * those changes this statement too.
     */
    public String getSQLCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + "(" +
                getIdFieldName() + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "item_id INTEGER," +
                "icon INTEGER," +
                "name TEXT," +
                "description TEXT," +
                "latitude DOUBLE," +
                "longitude DOUBLE," +
                "FOREIGN KEY(item_id) REFERENCES " + ItemRepository.getInstance().getTableName() + "(" + ItemRepository.getInstance().getIdFieldName() + ")" +
                ")";
    }

    /**
     * Id is omitted so the database assigns it on insert.
     */
    public ContentValues getContentValues(Entity entity) {
        MapPoint point = (MapPoint)entity;

        ContentValues values = new ContentValues();
        values.put("item_id", point.getItemId());
        values.put("icon", point.getIcon());
        values.put("name", point.getName());
        values.put("description", point.getDescription());
        values.put("latitude", point.getLatitude());
        values.put("longitude", point.getLongitude());

        return values;
    }

    public MapPoint buildEntityFromCursorData(Cursor cursor) {
        // Indexes 0 to 6 follow the column order of getSQLCreateTable.
        MapPoint point = new MapPoint();
        setId(point, cursor.getInt(0));
        point.setItemId(cursor.getInt(1));
        point.setIcon(cursor.getInt(2));
        point.setName(cursor.getString(3));
        point.setDescription(cursor.getString(4));
        point.setLatitude(cursor.getDouble(5));
        point.setLongitude(cursor.getDouble(6));

        return point;
    }
}

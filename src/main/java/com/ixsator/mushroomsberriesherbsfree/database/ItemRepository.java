/*
 * Maps Item entities to the item table and runs the item-specific queries. The singleton supplies
 * the table name, column list and CREATE statement. getContentValues turns an Item into a row for
 * writing, and buildEntityFromCursorData reads one back by column position, so both must follow
 * the column order of getSQLCreateTable. findWithHarvestType joins each item to its harvest row
 * for the current month and ten-day period, and searchBy combines filter joins with word matching.
 * Both pass their cursor to selectToList, which builds the list before the database is closed.
 */
package com.ixsator.mushroomsberriesherbsfree.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.app.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ItemRepository extends EntityRepository {
    private static ItemRepository instance;

    private ItemRepository() {

    }

    /**
     * Creates the single instance and sets its entity class on the first call; later calls return
     * the same object.
     */
    public static ItemRepository getInstance() {
        if (instance == null) {
            instance = new ItemRepository();
            instance.entity = Item.class;
        }
        return instance;
    }

    public String getTableName() {
        return "item";
    }

    public String getIdFieldName() {
        return "Id";
    }

    public String[] getFieldNames() {
        // The order matches the columns declared in getSQLCreateTable.
        return new String[]{getIdFieldName(), "category_id", "item_id", "edibility_id", "title", "title_advanced", "additional", "prologue", "text", "notes"};
    }

    public String getSQLCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + getTableName() + "(" +
                getIdFieldName() + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "category_id INTEGER," +
                "item_id INTEGER," +
                "edibility_id INTEGER," +
                "title TEXT," +
                "title_advanced TEXT," +
                "additional TEXT," +
                "prologue TEXT," +
                "text TEXT," +
                "notes TEXT" +
                ")";
    }

    public ContentValues getContentValues(Entity entity) {
        Item item = (Item)entity;

        // Id is left out so SQLite assigns it through AUTOINCREMENT on insert.
        ContentValues values = new ContentValues();
        values.put("category_id", item.getCategoryId());
        values.put("item_id", item.getItemId());
        values.put("edibility_id", item.getEdibilityId());
        values.put("title", item.getTitle());
        values.put("title_advanced", item.getTitleAdvanced());
        values.put("additional", item.getAdditional());
        values.put("prologue", item.getPrologue());
        values.put("text", item.getText());
        values.put("notes", item.getNotes());

        return values;
    }

    public Item buildEntityFromCursorData(Cursor cursor) {
        // Reads by position, relying on the table's declared column order as returned by SELECT
        // i.* in the queries here: index 0 is Id and indexes 1 to 9 are the remaining columns.
        Item item = new Item();
        setId(item, cursor.getInt(0));
        item.setCategoryId(cursor.getInt(1));
        item.setItemId(cursor.getInt(2));
        item.setEdibilityId(cursor.getInt(3));
        item.setTitle(cursor.getString(4));
        item.setTitleAdvanced(cursor.getString(5));
        item.setAdditional(cursor.getString(6));
        item.setPrologue(cursor.getString(7));
        item.setText(cursor.getString(8));
        item.setNotes(cursor.getString(9));

        return item;
    }

    /**
     * Lists items, each carrying the harvest type for today's month and period. A categoryId or
     * edibilityId of zero or less, or a null or empty itemsId, applies no filter. sort is appended
     * as-is after ORDER BY. With strictHarvestType, only items that have a harvest row for the
     * current period are returned (INNER JOIN); otherwise every matching item is returned and the
     * joined columns may be NULL.
     */
    public List<Entity> findWithHarvestType(EntityManager em, int categoryId, int edibilityId, List<Integer> itemsId, boolean strictHarvestType, String sort) {
        // Ids are converted to strings for Common.implodeArray; for example, [4, 9] becomes 4,9
        // inside the IN clause.
        String[] itemsIdStrings = {};
        if (itemsId != null && !itemsId.isEmpty()) {
            List<String> idList = new ArrayList<>();
            for (Integer itemId : itemsId) {
                idList.add(String.valueOf(itemId));
            }
            itemsIdStrings = idList.toArray(new String[idList.size()]);
        }

        // split the month into three decades: 1-10, 11-20, 21-31
        Date currentDate = new Date();
        // Day 10 gives period 1, day 11 gives period 2, and day 21 or later gives period 3.
        int decade = 1;
        if (currentDate.getDate() > 10 && currentDate.getDate() < 21) {
            decade = 2;
        } else if (currentDate.getDate() > 20) {
            decade = 3;
        }

        // getMonth is zero-based (July is 6), matching the month stored by the migrations, which
        // subtract one from the file's month. WHERE 1=1 lets each optional filter start with AND.
        String selectQuery =
            "SELECT i.*, h.type AS harvest_type" +
                " FROM " + this.getTableName() + " i" +
                " " + (strictHarvestType ? "INNER" : "LEFT") + " JOIN " + HarvestRepository.getInstance().getTableName() + " h ON" +
                    " i." + this.getIdFieldName() + "=h.item_id" +
                    " AND h.month=" + currentDate.getMonth() +
                    " AND h.decade=" + decade +
                " WHERE 1=1" +
                (categoryId > 0 ? " AND i.category_id=" + categoryId : "") +
                (edibilityId > 0 ? " AND i.edibility_id=" + edibilityId : "") +
                ((itemsId != null && !itemsId.isEmpty()) ? " AND i.Id IN (" + Common.implodeArray(itemsIdStrings, ",") + ")" : "") +
                (sort != null ? " ORDER BY " + sort : "");

        SQLiteDatabase db = em.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // The entities are built before the cursor and database are closed; harvest_type is read
        // as the column after the ten item columns.
        List<Entity> entities = selectToList(c, true);
        c.close();
        db.close();

        return entities;
    }

    /**
     * Finds items by attribute filters and free text. Each filter entry adds an INNER JOIN on its
     * own alias, so an item must match every entry; for example, {3: 5} joins alias if3 on name=3
     * and value=5. With a null or blank query, only the joins apply and no WHERE clause is added.
     */
    public List<Entity> searchBy(EntityManager em, List<String> fields, String query, HashMap<Integer, Integer> filter) {
        String where = "";

        if (filter != null) {
            List<String> joins = new ArrayList<>();
            for (Integer filterName : filter.keySet()) {
                joins.add("INNER JOIN " + ItemFilterRepository.getInstance().getTableName() + " if" + filterName +
                        " ON i." + getIdFieldName() + "=if" + filterName + ".item_id" +
                        " AND if" + filterName + ".name=" + filterName +
                        " AND if" + filterName + ".value=" + filter.get(filterName)
                );
            }
            String[] queries = joins.toArray(new String[joins.size()]);

            where += Common.implodeArray(queries, " ") + " ";
        }

        if (query != null && !query.trim().isEmpty()) {
            // Runs of spaces are collapsed so split yields no empty words; "white  cap" gives
            // [white, cap].
            String[] words = query.trim().replaceAll(" +", " ").split(" ");

            // match each word as typed, in lower case and with a capital first letter
            List<String> conditions = new ArrayList<>();
            // The conditions are joined with OR, so a row matches if any field contains any word
            // in any of the three forms; two fields and two words give twelve conditions.
            // sqlEscapeString quotes each pattern.
            for (String field : fields) {
                for (int i = 0; i < words.length; i++) {
                    String word = DatabaseUtils.sqlEscapeString("%" + words[i] + "%");
                    conditions.add("i." + field + " LIKE " + word);

                    word = words[i].toLowerCase();
                    conditions.add("i." + field + " LIKE " + DatabaseUtils.sqlEscapeString("%" + word + "%"));

                    conditions.add("i." + field + " LIKE " + DatabaseUtils.sqlEscapeString("%" + Common.ucfirst(word) + "%"));
                }
            }
            String[] queries = conditions.toArray(new String[conditions.size()]);

            where += "WHERE " + Common.implodeArray(queries, " OR ");
        }

        // where holds the joins first and the WHERE clause after them, which matches SQL clause
        // order.
        String selectQuery = "SELECT i.* FROM " + this.getTableName() + " i " + where;
        SQLiteDatabase db = em.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        List<Entity> entities = selectToList(c, false);
        c.close();
        db.close();

        return entities;
    }

    /**
     * Walks the cursor from the first row; an empty result yields an empty list. Column 10 is read
     * only when the query added harvest_type after the item columns.
     */
    private List<Entity> selectToList(Cursor c, boolean withHarvestType) {
        // looping through all rows and adding to list
        List<Entity> entities = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                Item item = buildEntityFromCursorData(c);
                if (withHarvestType) {
                    item.setHarvestType(c.getInt(10));
                }
                entities.add(item);
            } while (c.moveToNext());
        }

        return entities;
    }
}

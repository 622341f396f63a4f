/*
 * Upgrades the app's SQLite data from XML files bundled as raw resources, in two passes run by
 * script. The item pass reads one file per category, rewrites the text of items already stored and
 * replaces their harvest rows, then inserts the remaining items with new harvest rows. The filter
 * pass creates the item filter table and adds one row per filter value, linked to the item that
 * the filter names. Filters are matched against stored items, so the item pass must run first or
 * filters for newly inserted items would be dropped.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.XMLfunctions;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.Harvest;
import com.ixsator.mushroomsberriesherbsfree.database.HarvestRepository;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemFilter;
import com.ixsator.mushroomsberriesherbsfree.database.ItemFilterRepository;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Version20160731 extends AbstractMigration
{
    @Override
    protected void script(EntityManager em, SQLiteDatabase db)
    {
        this.migrateItems(em, db);
        this.migrateFilters(em, db);
    }

    private void migrateItems(EntityManager em, SQLiteDatabase db)
    {
        // Category id -> number of leading items in the file that are updated in place; the rest are inserted
        HashMap<Integer, Integer> fileTypes = new HashMap<>();
        // For example, in category 1 the item elements at positions 0 to 206 update existing rows,
        // and elements from position 207 onward are inserted as new items.
        fileTypes.put(1, 207);
        fileTypes.put(2, 37);
        fileTypes.put(3, 74);
        Iterator<Integer> it = fileTypes.keySet().iterator();

        // Maps each harvest tag read from an item element to the type code stored in Harvest; each
        // tag holds a comma-separated list of month-decade pairs.
        HashMap<String, Integer> harvestTypes = new HashMap<>();
        harvestTypes.put("start", 1);
        harvestTypes.put("poor", 2);
        harvestTypes.put("mass", 3);
        harvestTypes.put("end", 4);

        // A single transaction covers all three categories, so their writes are committed together
        // at setTransactionSuccessful below.
        db.beginTransaction();
        while (it.hasNext()) {
            int typeId = it.next();

            HashMap<String, String> where = new HashMap<>();
            where.put("category_id", String.valueOf(typeId));
            long result = em.count(db, ItemRepository.getInstance(), where);
            // A category is skipped when it already holds more rows than its update count; for
            // category 2 that means 38 or more rows, while exactly 37 still processes the file.
            if (result > fileTypes.get(typeId)) {
                continue;
            }

            // The resource id is looked up by name at runtime (type_1, type_2 or type_3) in the
            // app's raw folder.
            String xml = Common.readRawTextFile(
                    em.getContext(),
                    em.getContext().getResources().getIdentifier("raw/type_" + typeId, "raw", em.getContext().getPackageName())
            );
            Document doc = XMLfunctions.XMLfromString(xml);
            int numResults = XMLfunctions.numResults(doc);

            // When XMLfunctions reports zero or fewer results, the category gets no writes.
            if (numResults <= 0) {
                continue;
            }

            final NodeList nodes = doc.getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);

                // Items are matched by position in the file, not by id: the first N item elements
                // for the category are expected in the table, and one that findOneBy does not
                // find there is skipped.
                if (i < fileTypes.get(typeId)) {
                    HashMap<String, String> itemWhere = new HashMap<>();
                    itemWhere.put("category_id", String.valueOf(typeId));
                    // item_id is the item's number within its category as given in the file; the
                    // row key from getId is what harvest rows link to.
                    itemWhere.put("item_id", XMLfunctions.getValue(e, "id"));
                    Item item = (Item) em.findOneBy(db, ItemRepository.getInstance(), itemWhere);
                    if (item == null) {
                        continue;
                    }
                    item.setTitle(XMLfunctions.getValue(e, "title"));
                    item.setTitleAdvanced(XMLfunctions.getValue(e, "title_advanced"));
                    item.setAdditional(XMLfunctions.getValue(e, "additional"));
                    item.setPrologue(XMLfunctions.getValue(e, "prologue"));
                    item.setText(XMLfunctions.getValue(e, "text"));
                    em.update(db, item);

                    HashMap<String, String> harvestWhere = new HashMap<>();
                    harvestWhere.put("item_id", String.valueOf(item.getId()));
                    // The item's harvest rows are deleted first, so the periods in the file
                    // replace the stored ones instead of adding duplicates.
                    em.remove(db, HarvestRepository.getInstance().getTableName(), harvestWhere);
                    for (String harvestType : harvestTypes.keySet()) {
                        String months = XMLfunctions.getValue(e, harvestType);
                        if (months.length() <= 0) {
                            continue;
                        }

                        // Example: "5-2, 6-1" splits into "5-2" and "6-1"; "5-2" gives month 4
                        // (months are stored from zero), decade 2, dayMin 11 and dayMax 21, and
                        // decade 1 would give 1 to 11.
                        List<String> periods = Arrays.asList(months.split("\\s*,\\s*"));
                        for (int k = 0; k < periods.size(); k++) {
                            List<String> period = Arrays.asList(periods.get(k).split("\\s*-\\s*"));
                            Harvest harvest = new Harvest();
                            harvest.setItemId(item.getId());
                            harvest.setType(harvestTypes.get(harvestType));
                            harvest.setMonth(Integer.parseInt(period.get(0)) - 1);
                            harvest.setDecade(Integer.parseInt(period.get(1)));
                            harvest.setDayMin((Integer.parseInt(period.get(1)) * 10) - 9);
                            harvest.setDayMax((Integer.parseInt(period.get(1)) * 10) + 1);
                            em.persist(harvest, db);
                        }
                    }
                }
                else {
                    // Only this branch reads edibility from the file, so updated items keep the
                    // edibility already stored; notes start empty.
                    Item item = new Item();
                    item.setCategoryId(typeId);
                    item.setItemId(Integer.parseInt(XMLfunctions.getValue(e, "id")));
                    item.setEdibilityId(Integer.parseInt(XMLfunctions.getValue(e, "edibility")));
                    item.setTitle(XMLfunctions.getValue(e, "title"));
                    item.setTitleAdvanced(XMLfunctions.getValue(e, "title_advanced"));
                    item.setAdditional(XMLfunctions.getValue(e, "additional"));
                    item.setPrologue(XMLfunctions.getValue(e, "prologue"));
                    item.setText(XMLfunctions.getValue(e, "text"));
                    item.setNotes("");
                    // persist returns the new row key, which links the harvest rows below to this
                    // item.
                    int itemId = em.persist(item, db);

                    // Same period parsing as in the update branch; nothing is deleted here because
                    // a new item has no harvest rows yet.
                    for (String harvestType : harvestTypes.keySet()) {
                        String months = XMLfunctions.getValue(e, harvestType);
                        if (months.length() == 0) {
                            continue;
                        }

                        List<String> periods = Arrays.asList(months.split("\\s*,\\s*"));
                        for (int k = 0; k < periods.size(); k++) {
                            List<String> period = Arrays.asList(periods.get(k).split("\\s*-\\s*"));
                            Harvest harvest = new Harvest();
                            harvest.setItemId(itemId);
                            harvest.setType(harvestTypes.get(harvestType));
                            harvest.setMonth(Integer.parseInt(period.get(0)) - 1);
                            harvest.setDecade(Integer.parseInt(period.get(1)));
                            harvest.setDayMin((Integer.parseInt(period.get(1)) * 10) - 9);
                            harvest.setDayMax((Integer.parseInt(period.get(1)) * 10) + 1);
                            em.persist(harvest, db);
                        }
                    }
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void migrateFilters(EntityManager em, SQLiteDatabase db)
    {
        // The table is created in its own transaction, which is committed before the filter file
        // is read.
        db.beginTransaction();
        db.execSQL(ItemFilterRepository.getInstance().getSQLCreateTable());
        db.setTransactionSuccessful();
        db.endTransaction();

        String xml = Common.readRawTextFile(
                em.getContext(),
                em.getContext().getResources().getIdentifier("raw/type_filter", "raw", em.getContext().getPackageName())
        );
        Document doc = XMLfunctions.XMLfromString(xml);
        // Each filter element gives a category, an item number within that category, an integer
        // name code and a comma-separated list of values; each value becomes its own ItemFilter
        // row.
        final NodeList nodes = doc.getElementsByTagName("filter");

        db.beginTransaction();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);

            String valueString = XMLfunctions.getValue(e, "values");
            // An element with no values adds nothing, and its item is never looked up.
            if (valueString.length() == 0) {
                continue;
            }

            List<String> values = Arrays.asList(valueString.split("\\s*,\\s*"));
            for (int v = 0; v < values.size(); v++) {
                // The lookup depends only on the element, so it is repeated with the same result
                // for each value of that element.
                HashMap<String, String> where = new HashMap<>();
                where.put("category_id", XMLfunctions.getValue(e, "category"));
                where.put("item_id", XMLfunctions.getValue(e, "item"));
                Item item = (Item) em.findOneBy(db, ItemRepository.getInstance(), where);
                // A filter that names an item missing from the table is dropped without an error.
                if (item != null) {
                    ItemFilter itemFilter = new ItemFilter();
                    itemFilter.setItemId(item.getId());
                    // Name and values are parsed with parseInt, so text that is not an integer
                    // throws a NumberFormatException.
                    itemFilter.setName(Integer.parseInt(XMLfunctions.getValue(e, "name")));
                    itemFilter.setValue(Integer.parseInt(values.get(v)));
                    em.persist(itemFilter, db);
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}

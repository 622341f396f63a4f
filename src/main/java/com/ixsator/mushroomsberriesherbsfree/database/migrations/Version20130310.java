/*
 * Builds the initial database. First, in one transaction, it creates the table of every repository
 * the EntityManager lists. Then, in a second transaction, it reads the raw XML resources type_1 to
 * type_3 and inserts each item with its file number as its category, plus one Harvest row per
 * listed period. The Id that em.persist returns for each item links its harvest rows to it.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.XMLfunctions;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.EntityRepository;
import com.ixsator.mushroomsberriesherbsfree.database.Harvest;
import com.ixsator.mushroomsberriesherbsfree.database.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Version20130310 extends AbstractMigration {
    protected void script(EntityManager em, SQLiteDatabase db) {
        // CREATE TABLE IF NOT EXISTS lets this step pass over tables that already exist.
        db.beginTransaction();
        for (ListIterator<EntityRepository> repositories = em.getRepositories().listIterator(); repositories.hasNext();) {
            EntityRepository repository = repositories.next();
            db.execSQL(repository.getSQLCreateTable());
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // Each number n selects the resource raw/type_n and becomes the category_id of that file's
        // items.
        ArrayList<Integer> fileTypes = new ArrayList<Integer>();
        fileTypes.add(1);
        fileTypes.add(2);
        fileTypes.add(3);

        Iterator<Integer> iterator = fileTypes.iterator();
        // Maps the XML tag names of the period lists to the harvest type values stored in Harvest
        // rows.
        HashMap<String, Integer> harvestTypes = new HashMap<>();
        harvestTypes.put("start", 1);
        harvestTypes.put("poor", 2);
        harvestTypes.put("mass", 3);
        harvestTypes.put("end", 4);

        db.beginTransaction();
        while (iterator.hasNext()) {
            int typeId = iterator.next();

            String xml = Common.readRawTextFile(em.getContext(),
                    em.getContext().getResources().getIdentifier("raw/type_" + typeId, "raw", em.getContext().getPackageName()));

            Document doc = XMLfunctions.XMLfromString(xml);
            int numResults = XMLfunctions.numResults(doc);
            // A file with no results adds nothing.
            if (numResults > 0) {
                NodeList nodes = doc.getElementsByTagName("item");

                for (int i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element)nodes.item(i);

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
                    // persist returns the new row Id, which becomes the item_id of this item's
                    // harvest rows.
                    int itemId = em.persist(item, db);

                    // The key order of the HashMap is unspecified, which only affects the order of
                    // inserts.
                    for (String harvestType : harvestTypes.keySet()) {
                        String periodsText = XMLfunctions.getValue(e, harvestType);

                        // periods look like "month-decade", separated by commas
                        if (periodsText.length() > 0) {
                            // For example, "7-2, 8-1" splits into [7-2, 8-1], and the first
                            // becomes month 6, decade 2 and dayMin 11. The month is stored
                            // zero-based to match Date.getMonth in ItemRepository's query.
                            List<String> periods = Arrays.asList(periodsText.split("\\s*,\\s*"));
                            for (int k = 0; k < periods.size(); k++) {
                                List<String> period = Arrays.asList(periods.get(k).split("\\s*-\\s*"));

                                Harvest h = new Harvest();
                                h.setItemId(itemId);
                                h.setType(harvestTypes.get(harvestType));
                                h.setMonth(Integer.parseInt(period.get(0)) - 1);
                                h.setDecade(Integer.parseInt(period.get(1)));
                                h.setDayMin(Integer.parseInt(period.get(1)) * 10 - 9);
                                h.setDayMax(Integer.parseInt(period.get(1)) * 10 + 1);
                                em.persist(h, db);
                            }
                        }
                    }
                }
            }
        }
        // Marks the import as successful so endTransaction commits it.
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}

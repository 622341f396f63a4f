/*
 * Refreshes the texts and harvest periods of category 1 items from the raw/type_1 resource on an
 * existing database. Each XML item is matched to its row by category and file id. Its text fields
 * are then updated and its harvest rows are deleted and re-inserted from the file, all inside one
 * transaction.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.XMLfunctions;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.Harvest;
import com.ixsator.mushroomsberriesherbsfree.database.HarvestRepository;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Version20150604 extends AbstractMigration {
    protected void script(EntityManager em, SQLiteDatabase db) {
        int version = db.getVersion();
        // getVersion reports 0 for a database whose version has not been set; in that case nothing
        // is changed.
        if (version != 0) {
            HashMap<String, Integer> harvestTypes = new HashMap<>();
            harvestTypes.put("start", 1);
            harvestTypes.put("poor", 2);
            harvestTypes.put("mass", 3);
            harvestTypes.put("end", 4);

            db.beginTransaction();
            String xml = Common.readRawTextFile(em.getContext(),
                    em.getContext().getResources().getIdentifier("raw/type_1", "raw", em.getContext().getPackageName()));

            Document doc = XMLfunctions.XMLfromString(xml);
            // There is no numResults check here; an empty node list simply skips the loop.
            NodeList nodes = doc.getElementsByTagName("item");

            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element)nodes.item(i);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("category_id", String.valueOf(1));
                params.put("item_id", XMLfunctions.getValue(e, "id"));
                // The lookup uses category and file id, not the row Id; a file item missing from
                // the database is skipped.
                Item item = (Item) em.findOneBy(db, ItemRepository.getInstance(), params);
                if (item == null) {
                    continue;
                }
                // Edibility, notes and the ids stay as stored; only these five text fields are
                // replaced.
                item.setTitle(XMLfunctions.getValue(e, "title"));
                item.setTitleAdvanced(XMLfunctions.getValue(e, "title_advanced"));
                item.setAdditional(XMLfunctions.getValue(e, "additional"));
                item.setPrologue(XMLfunctions.getValue(e, "prologue"));
                item.setText(XMLfunctions.getValue(e, "text"));
                em.update(db, item);

                // replace the item's harvest periods with the ones from the file
                params = new HashMap<String, String>();
                params.put("item_id", String.valueOf(item.getId()));
                // Deleting first keeps rows from doubling, since the loop below inserts all the
                // periods again.
                em.remove(db, HarvestRepository.getInstance().getTableName(), params);
                for (String harvestType : harvestTypes.keySet()) {
                    String periodsText = XMLfunctions.getValue(e, harvestType);

                    if (periodsText.length() > 0) {
                        List<String> periods = Arrays.asList(periodsText.split("\\s*,\\s*"));
                        for (int k = 0; k < periods.size(); k++) {
                            // Uses the same month-decade format as at creation: "5-3" gives month
                            // 4, decade 3 and dayMin 21.
                            List<String> period = Arrays.asList(periods.get(k).split("\\s*-\\s*"));

                            Harvest h = new Harvest();
                            h.setItemId(item.getId());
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

            // One commit covers every item processed above.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}

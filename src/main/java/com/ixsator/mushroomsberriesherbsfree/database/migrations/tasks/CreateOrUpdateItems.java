/*
 * Imports or refreshes items for up to three categories, ids 1 to 3, each read from the raw
 * resource type_<id>, and rebuilds each item's harvest periods. init gives one count per category.
 * A count of 0 drops that category. Any other count n means the first n XML items are treated as
 * stored rows to update, and the later ones are inserted as new items; with the default of -1
 * every XML item is inserted. A category is skipped when it already stores more items than a
 * non-negative count. All categories are handled in a single transaction.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.XMLfunctions;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.Harvest;
import com.ixsator.mushroomsberriesherbsfree.database.HarvestRepository;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.AbstractMigration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreateOrUpdateItems extends AbstractMigration {

    /**
     * Default -1 means the category is never skipped and no item is updated, so each XML item is
     * inserted as new.
     */
    private int mushroomsCount = -1;
    private int berriesCount = -1;
    private int herbsCount = -1;

    public CreateOrUpdateItems() {}

    public void init(int mushroomsCount, int berriesCount, int herbsCount) {
        this.mushroomsCount = mushroomsCount;
        this.berriesCount = berriesCount;
        this.herbsCount = herbsCount;
    }

    @Override
    protected void script(EntityManager em, SQLiteDatabase db) {
        // Keys are category ids, which also choose the resource name type_<id>; values are the
        // per-category counts.
        HashMap<Integer, Integer> fileTypes = new HashMap<>();
        if (this.mushroomsCount != 0) {
            fileTypes.put(1, this.mushroomsCount); // Mushrooms
        }
        if (this.berriesCount != 0) {
            fileTypes.put(2, this.berriesCount); // Berries
        }
        if (this.herbsCount != 0) {
            fileTypes.put(3, this.herbsCount); // Herbs
        }

        Iterator<Integer> iterator = fileTypes.keySet().iterator();
        // Maps each harvest element name in an item's XML to the harvest type number that is
        // stored.
        HashMap<String, Integer> harvestTypes = new HashMap<>();
        harvestTypes.put("start", 1);
        harvestTypes.put("poor", 2);
        harvestTypes.put("mass", 3);
        harvestTypes.put("end", 4);

        // One transaction spans every category, so all updates, deletes and inserts commit
        // together at the end.
        db.beginTransaction();

        while (iterator.hasNext()) {

            int typeId = iterator.next();

            HashMap<String, String> where = new HashMap<>();
            where.put("category_id", String.valueOf(typeId));

            // Example: with a count of 40, a category with 41 stored items is skipped, but one
            // with 40 is processed, because the test is strictly greater.
            if (fileTypes.get(typeId) > -1 && em.count(db, ItemRepository.getInstance(), where) > fileTypes.get(typeId)) {
                continue;
            }

            String fileString = Common.readRawTextFile(
                    em.getContext(),
                    em.getContext().getResources().getIdentifier(
                            "raw/type_" + typeId,
                            "raw",
                            em.getContext().getPackageName()
                    )
            );

            Document document = XMLfunctions.XMLfromString(fileString);
            int numResults = XMLfunctions.numResults(document);

            if (numResults > 0) {
                NodeList nodes = document.getElementsByTagName("item");
                for (int j = 0; j < nodes.getLength(); j++) {
                    Element element = (Element) nodes.item(j);

                    // The first n XML items of a category (n being its count) are matched to
                    // stored rows by category and item id; the result is used directly, so each of
                    // them must already be stored.
                    if (j < fileTypes.get(typeId)) {
                        HashMap<String, String> itemWhere = new HashMap<>();
                        itemWhere.put("category_id", String.valueOf(typeId));
                        itemWhere.put("item_id", XMLfunctions.getValue(element, "id"));

                        Item item = (Item) em.findOneBy(db, ItemRepository.getInstance(), itemWhere);

                        // Only the text fields are refreshed; category, item id and edibility keep
                        // their stored values.
                        item.setTitle(XMLfunctions.getValue(element, "title"));
                        item.setTitleAdvanced(XMLfunctions.getValue(element, "title_advanced"));
                        item.setAdditional(XMLfunctions.getValue(element, "additional"));
                        item.setPrologue(XMLfunctions.getValue(element, "prologue"));
                        item.setText(XMLfunctions.getValue(element, "text"));

                        em.update(db, item);

                        // delete old harvests
                        HashMap<String, String> harvestWhere = new HashMap<>();
                        harvestWhere.put("item_id", String.valueOf(item.getId()));
                        // All stored harvests of the item are deleted before its periods are
                        // reinserted from the XML, so rerunning does not duplicate them.
                        em.remove(db, HarvestRepository.getInstance().getTableName(), harvestWhere);

                        for (String name : harvestTypes.keySet()) {
                            String valueString = XMLfunctions.getValue(element, name);
                            if (valueString.length() > 0) {
                                // Each comma-separated period has the form "month-decade"; e.g.
                                // "5-2" stores month 4 (months count from 0), decade 2, days 11 to
                                // 21.
                                List<String> periodList = Arrays.asList(valueString.split("\\s*,\\s*"));
                                for (int k = 0; k < periodList.size(); k++) {

                                    List<String> period = Arrays.asList(periodList.get(k).split("\\s*-\\s*"));
                                    Harvest harvest = new Harvest();
                                    harvest.setItemId(item.getId());
                                    harvest.setType(harvestTypes.get(name));
                                    harvest.setMonth(Integer.parseInt(period.get(0)) - 1);
                                    harvest.setDecade(Integer.parseInt(period.get(1)));
                                    // Days are derived from the decade alone: decade d spans 10d-9
                                    // to 10d+1, so decade 1 gives days 1 to 11 and decade 3 gives
                                    // days 21 to 31.
                                    harvest.setDayMin(Integer.parseInt(period.get(1)) * 10 - 9);
                                    harvest.setDayMax(Integer.parseInt(period.get(1)) * 10 + 1);
                                    em.persist(harvest, db);
                                }
                            }
                        }
                    } else {
                        // New item with empty notes; all its fields, including edibility, come
                        // from the XML element.
                        Item item = new Item();
                        item.setCategoryId(typeId);
                        item.setItemId(Integer.parseInt(XMLfunctions.getValue(element, "id")));
                        item.setEdibilityId(Integer.parseInt(XMLfunctions.getValue(element, "edibility")));
                        item.setTitle(XMLfunctions.getValue(element, "title"));
                        item.setTitleAdvanced(XMLfunctions.getValue(element, "title_advanced"));
                        item.setAdditional(XMLfunctions.getValue(element, "additional"));
                        item.setPrologue(XMLfunctions.getValue(element, "prologue"));
                        item.setText(XMLfunctions.getValue(element, "text"));
                        item.setNotes("");
                        // The row id returned by persist links the harvest rows below to this new
                        // item.
                        int itemId = em.persist(item, db);

                        // Same period parsing as the update branch: month is shifted to start at
                        // 0, and the days come from the decade.
                        for (String name : harvestTypes.keySet()) {
                            String valueString = XMLfunctions.getValue(element, name);
                            if (valueString.length() != 0) {
                                List<String> periodList = Arrays.asList(valueString.split("\\s*,\\s*"));
                                for (int k = 0; k < periodList.size(); k++) {

                                    List<String> period = Arrays.asList(periodList.get(k).split("\\s*-\\s*"));
                                    Harvest harvest = new Harvest();
                                    harvest.setItemId(itemId);
                                    harvest.setType(harvestTypes.get(name));
                                    harvest.setMonth(Integer.parseInt(period.get(0)) - 1);
                                    harvest.setDecade(Integer.parseInt(period.get(1)));
                                    harvest.setDayMin(Integer.parseInt(period.get(1)) * 10 - 9);
                                    harvest.setDayMax(Integer.parseInt(period.get(1)) * 10 + 1);
                                    em.persist(harvest, db);
                                }
                            }
                        }
                    }
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}

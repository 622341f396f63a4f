/*
 * Loads item filter rows from the raw type_filter XML resource into the ItemFilterRepository
 * table. Each filter element names a category and an item, and these are looked up among the
 * stored items. Each non-empty comma-separated value then becomes one ItemFilter row, and all rows
 * from one element share its numeric name. The work runs in one transaction, and only when the XML
 * has results and the table holds fewer rows than the count set by init. Items must therefore
 * already be stored for any row to be written.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.XMLfunctions;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemFilter;
import com.ixsator.mushroomsberriesherbsfree.database.ItemFilterRepository;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.AbstractMigration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreateItemsFilters extends AbstractMigration {

    /**
     * Threshold compared with the table's current row count; it is set through init and is 0
     * otherwise.
     */
    private int totalCount = 0;

    public CreateItemsFilters() {}

    public void init(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    protected void script(EntityManager em, SQLiteDatabase db) {
        // The resource is found by name in the raw folder of this app's own package.
        String fileString = Common.readRawTextFile(
                em.getContext(),
                em.getContext().getResources().getIdentifier(
                        "raw/type_filter",
                        "raw",
                        em.getContext().getPackageName()
                )
        );

        Document document = XMLfunctions.XMLfromString(fileString);
        int numResults = XMLfunctions.numResults(document);

        // Example: with init(4873) and 4000 stored rows the table is rebuilt, while 4873 or more
        // rows leave it alone.
        if (numResults > 0 && em.count(db, ItemFilterRepository.getInstance()) < this.totalCount) {
            db.beginTransaction();
            // Old rows are cleared first so the reimport does not duplicate them, and the delete
            // shares the transaction with the inserts.
            if (this.totalCount > 0) {
                em.truncate(db, ItemFilterRepository.getInstance());
            }
            NodeList nodes = document.getElementsByTagName("filter");
            for (int j = 0; j < nodes.getLength(); j++) {
                Element element = (Element) nodes.item(j);
                String valueString = XMLfunctions.getValue(element, "values");
                // Elements whose values text is empty add nothing.
                if (valueString.length() != 0) {
                    HashMap<String, String> where = new HashMap<>();
                    where.put("category_id", XMLfunctions.getValue(element, "category"));
                    where.put("item_id", XMLfunctions.getValue(element, "item"));

                    // The XML identifies the item by category and in-category item_id, but the new
                    // rows store that item's database row id instead; elements whose item is not
                    // found are skipped.
                    Item item = (Item) em.findOneBy(db, ItemRepository.getInstance(), where);
                    if (item != null) {
                        // Splits on commas and trims the spaces around them, e.g. "3, 7,12" gives
                        // 3, 7 and 12; empty pieces are skipped and every other piece must parse
                        // as an int, as must the element's name.
                        List<String> valueList = Arrays.asList(valueString.split("\\s*,\\s*"));
                        for (int k = 0; k < valueList.size(); k++) {
                            if (valueList.get(k) != null && valueList.get(k).length() != 0) {
                                ItemFilter itemFilter = new ItemFilter();
                                itemFilter.setItemId(item.getId());
                                itemFilter.setName(Integer.parseInt(XMLfunctions.getValue(element, "name")));
                                itemFilter.setValue(Integer.parseInt(valueList.get(k)));
                                em.persist(itemFilter, db);
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}

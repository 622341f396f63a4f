/*
 * Loads item parameter rows from the raw type_parameter XML resource into the item_parameter
 * table. Each parameter element is matched to a stored item by category and item id. Each of its
 * comma-separated values becomes one ItemParameter row carrying the element's numeric name.
 * Elements whose name is 1 are handled differently: each value is checked against the stored items
 * in the same category, and values with no such item are dropped. The whole import runs in one
 * transaction, and only when the XML has results and the table holds fewer rows than the count
 * given to init.
 */
package com.ixsator.mushroomsberriesherbsfree.database.migrations.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.XMLfunctions;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemParameter;
import com.ixsator.mushroomsberriesherbsfree.database.ItemParameterRepository;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.AbstractMigration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreateItemsParameters extends AbstractMigration {

    /**
     * Threshold compared with the current row count of item_parameter; it is set through init and
     * is 0 otherwise.
     */
    private int totalCount = 0;

    public CreateItemsParameters() {}

    public void init(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    protected void script(EntityManager em, SQLiteDatabase db) {
        String fileString = Common.readRawTextFile(
                em.getContext(),
                em.getContext().getResources().getIdentifier(
                        "raw/type_parameter",
                        "raw",
                        em.getContext().getPackageName()
                )
        );

        Document document = XMLfunctions.XMLfromString(fileString);
        int numResults = XMLfunctions.numResults(document);

        // Example: with init(93) and 50 stored rows the table is cleared and reloaded, while 93 or
        // more rows skip the import entirely.
        if (numResults > 0 && em.count(db, ItemParameterRepository.getInstance()) < this.totalCount) {
            db.beginTransaction();
            // Old rows are deleted inside the same transaction as the inserts, so the reload does
            // not stack new rows on top of old ones.
            if (this.totalCount > 0) {
                em.truncate(db, ItemParameterRepository.getInstance());
            }

            NodeList nodes = document.getElementsByTagName("parameter");
            for (int j = 0; j < nodes.getLength(); j++) {
                Element element = (Element) nodes.item(j);
                String valueString = XMLfunctions.getValue(element, "values");
                // An element with empty values text produces no rows.
                if (valueString.length() != 0) {
                    HashMap<String, String> where = new HashMap<>();
                    where.put("category_id", XMLfunctions.getValue(element, "category"));
                    where.put("item_id", XMLfunctions.getValue(element, "item"));

                    // The item is looked up by its category and in-category item_id from the XML;
                    // when it is missing, the element is skipped.
                    Item item = (Item) em.findOneBy(db, ItemRepository.getInstance(), where);
                    if (item != null) {
                        // Commas and the spaces around them separate the values, e.g. "5 , 8"
                        // gives "5" and "8"; each piece is parsed as an int below.
                        List<String> valueList = Arrays.asList(valueString.split("\\s*,\\s*"));
                        for (int k = 0; k < valueList.size(); k++) {
                            // The name is read once per value, but it is the same for every value
                            // of this element.
                            int name = Integer.parseInt(XMLfunctions.getValue(element, "name"));
                            // With name 1, each value is also looked up as an item_id in the same
                            // category. Example: values "5,8" where only item 5 exists in that
                            // category store one row with value 5.
                            if (name == 1) {
                                HashMap<String, String> whereValue = new HashMap<>();
                                whereValue.put("category_id", XMLfunctions.getValue(element, "category"));
                                whereValue.put("item_id", valueList.get(k));

                                Item itemValue = (Item) em.findOneBy(db, ItemRepository.getInstance(), whereValue);
                                if (itemValue == null) {
                                    continue;
                                }
                            }
                            ItemParameter itemParameter = new ItemParameter();
                            // The owner is stored by its database row id, not by the XML item
                            // number.
                            itemParameter.setItemId(item.getId());
                            itemParameter.setName(name);
                            // The stored value is the number from the XML, not the row id of any
                            // item it refers to.
                            itemParameter.setValue(Integer.parseInt(valueList.get(k)));
                            em.persist(itemParameter, db);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}

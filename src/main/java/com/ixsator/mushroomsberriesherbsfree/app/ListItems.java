/*
 * Keeps the list filter and the filtered item list in static fields shared by the whole process,
 * backed by a private SharedPreferences file. saveFilterData writes the filter both to preferences
 * and to the in-memory map. loadFilterData rereads preferences only when asked to, or when the map
 * is missing or empty. getItems turns the filter into one ItemRepository query and caches the
 * result until a reload or a setItems call. Passing null to setItems also resets the saved filter
 * to its defaults.
 */
package com.ixsator.mushroomsberriesherbsfree.app;

import android.content.SharedPreferences;

import com.ixsator.mushroomsberriesherbsfree.AbstractActivity;
import com.ixsator.mushroomsberriesherbsfree.database.Entity;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ListItems { //хранит данные фильтров и отфильтрованные элементы

    /**
     * Cached result of the last query; while it is null, the next getItems call queries again.
     */
    private static List<Entity> items;
    private static HashMap<String, Object> filterData;
    /**
     * Id table for type 1, built on the first getTopIds call and reused afterwards.
     */
    private static Integer mushroomsTopIds[] = null;


    public static void saveFilterData(AbstractActivity activity, int type, int edibility, boolean isTop, boolean isStrict, boolean asortAsc, boolean isGrid, ArrayList<Integer> searchResults) {

        SharedPreferences sPref = activity.getSharedPreferences("com.ixsator.mushroomsberriesherbsfree.sprefs.list_items", activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        ed.putInt("list_items_type", type);
        ed.putBoolean("list_items_isTop", isTop);
        ed.putBoolean("list_items_isStrict", isStrict);
        ed.putInt("edibility", edibility);
        ed.putBoolean("list_items_asortAsc", asortAsc);
        ed.putBoolean("list_items_isGrid", isGrid);

        // Search results are stored as a JSON array string, so [4, 9] becomes "[4,9]"; a null list
        // is stored as null and loads back as an empty list.
        JSONArray searchResultsAsJSON = null;
        if (searchResults != null) {
            searchResultsAsJSON = new JSONArray(searchResults);
        }
        ed.putString("list_items_searchResults", searchResultsAsJSON == null ? null : searchResultsAsJSON.toString());

        // apply writes asynchronously, but the in-memory map below is replaced at once, so reads
        // in this process see the new values immediately.
        ed.apply();

        filterData = new HashMap<String, Object>();
        filterData.put("type", type);
        filterData.put("isTop", isTop);
        filterData.put("isStrict", isStrict);
        filterData.put("edibility", edibility);
        filterData.put("asortAsc", asortAsc);
        filterData.put("isGrid", isGrid);
        filterData.put("searchResults", searchResults);
    }

    public static HashMap<String, Object> loadFilterData(AbstractActivity activity, boolean reload) {

        // When nothing is stored, the defaults are type 0, edibility 0 and ascending order, with
        // top, strict and grid off.
        if (reload || filterData == null || filterData.isEmpty()) {
        	filterData = new HashMap<String, Object>();
            SharedPreferences sPref = activity.getSharedPreferences("com.ixsator.mushroomsberriesherbsfree.sprefs.list_items", activity.MODE_PRIVATE);
            filterData.put("type", sPref.getInt("list_items_type", 0));
            filterData.put("isTop", sPref.getBoolean("list_items_isTop", false));
            filterData.put("isStrict", sPref.getBoolean("list_items_isStrict", false));
            filterData.put("edibility", sPref.getInt("edibility", 0));
            filterData.put("asortAsc", sPref.getBoolean("list_items_asortAsc", true));
            filterData.put("isGrid", sPref.getBoolean("list_items_isGrid", false));

            String storedCollection = sPref.getString("list_items_searchResults", null);
            ArrayList<Integer> collection = new ArrayList<Integer>();
            if (storedCollection != null) {
                // An unparsable stored string throws in the JSONArray constructor, leaving the
                // list empty.
                try {
                    JSONArray array = new JSONArray(storedCollection);
                    for (int i = 0; i < array.length(); i++) {
                        collection.add((Integer) array.get(i));
                    }
                } catch (JSONException e) {
                }
            }
            filterData.put("searchResults", collection);
        }

        return filterData;
    }

    public static HashMap<String, Object> loadFilterData(AbstractActivity activity) {

        return loadFilterData(activity, false);
    }

	public static void setItems(List<Entity> itemsList, AbstractActivity activity) {
		
		items = itemsList;
		// A null list with an activity also resets the saved filter, so the next query runs with
		// no type, edibility 0 and ascending title order.
		if (items == null && activity != null) {
			
			//сбросим фильтр
			saveFilterData(activity, 0, 0, false, false, true, false, null);
		}
	}
	
	public static List<Entity> getItems(AbstractActivity activity, boolean reload) {

		if (items == null || reload) {
			
            if (activity != null) {
                HashMap<String, Object> filterData = loadFilterData(activity);

                int type = (Integer) filterData.get("type");
                int edibility = (Integer) filterData.get("edibility");
                boolean isTop = (Boolean) filterData.get("isTop");
                boolean isStrict = (Boolean) filterData.get("isStrict");
                boolean asortAsc = (Boolean) filterData.get("asortAsc");
                ArrayList<Integer> searchResults = (ArrayList<Integer>) filterData.get("searchResults");

                // A type above 0 queries that harvest type. Top ids are applied only when isTop is
                // set and the type has a table, and in that case edibility also comes first in the
                // order. Example: type 1 with isTop in descending order gives "i.edibility_id
                // DESC, i.title DESC".
                if (type > 0) {
                    final List<Integer> top;
                    Integer topArray[] = getTopIds(type);
                    if (isTop && topArray != null) {
                        // Copies the ids into a new list, separate from the cached array.
                        top = new LinkedList<Integer>(Arrays.asList(topArray));
                    }
                    else {
                        top = null;
                    }

                    items = ItemRepository.getInstance().findWithHarvestType(activity.getEntityManager(), type, edibility, top, isStrict, (top == null ? "" : "i.edibility_id DESC, ") + "i.title" + (asortAsc ? " ASC" : " DESC"));
                }
                else if (searchResults != null && !searchResults.isEmpty()) {
                    items = ItemRepository.getInstance().findWithHarvestType(activity.getEntityManager(), 0, edibility, searchResults, isStrict, "i.title" + (asortAsc ? " ASC" : " DESC"));
                }
                else {
                    items = ItemRepository.getInstance().findWithHarvestType(activity.getEntityManager(), 0, edibility, null, isStrict, "i.title" + (asortAsc ? " ASC" : " DESC"));
                }
            }
		}

		// A null result, for example with no activity and no cache, is replaced by an empty list
		// that stays cached until a reload or a setItems call.
		if (items == null) {
			items = new ArrayList<Entity>();
		}
		return items;
	}

    public static List<Entity> getItems(AbstractActivity activity) {

        return getItems(activity, false);
    }

    public static Integer[] getTopIds(int type) {
        // Only type 1 has a table, and every call returns the same array instance; all other types
        // return null.
        switch (type) {
            case 1:
                if (mushroomsTopIds == null) {
                    mushroomsTopIds = new Integer[]{
                            2, 3, 4, 5, 6, 7, 8, 11, 14, 19, 44, 46, 57, 70, 81, 89, 90,
                            91, 121, 123, 137, 140, 141, 153, 158, 248, 180, 184, 203, 251,
                            9, 17, 18, 23, 34, 52, 61, 85,
                            86, 87, 94, 106, 107, 108, 109, 110, 164, 206, 213, 216
                    };
                }
                return mushroomsTopIds;

            default:
                return null;
        }
    }
}

/*
 * Runs an item search off the UI thread. run fills the activity's searchResults list with the ids
 * of items whose text fields match the keywords and filter, then sends an empty message to the
 * handler. setKeywords and setFilter must be called before start; otherwise the keywords stay
 * empty and the filter stays null.
 */
package com.ixsator.mushroomsberriesherbsfree.app;

import android.os.Handler;
import android.os.Message;

import com.ixsator.mushroomsberriesherbsfree.SearchActivity;
import com.ixsator.mushroomsberriesherbsfree.database.Entity;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchThread extends Thread {

  SearchActivity mActivity;
  Handler mHandler;
  String mKeywords = "";
  HashMap<Integer, Integer> mFilter;
  EntityManager em = null;

  public SearchThread(Handler handler, SearchActivity activity, EntityManager em) {
    mHandler = handler;
    mActivity = activity;
    this.em = em;
  }

  @Override
  public void run() {
	  searchResults();
    Message msg = mHandler.obtainMessage();
    mHandler.sendMessage(msg);
  }

  protected void searchResults() {
    // The list is cleared first, so afterwards it holds only this search's ids, in the order the
    // repository returns them.
    mActivity.searchResults.clear();

      List<String> fields = new ArrayList<String>();
      fields.add("title");
      fields.add("title_advanced");
      fields.add("additional");
      fields.add("prologue");
      fields.add("text");
      fields.add("notes");

      List<Entity> items = ItemRepository.getInstance().searchBy(em, fields, mKeywords, mFilter);

      for (final Entity entity : items) {
          mActivity.searchResults.add(entity.getId()); // add data to array list
      }
  }


  public void setKeywords(String keywords) {
    try {
        // On UnsupportedEncodingException the previous keywords remain, and a null argument
        // throws.
        mKeywords = new String(keywords.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
  }
  
  public void setFilter(HashMap<Integer, Integer> filter) {
	mFilter = filter;
  }
  
}

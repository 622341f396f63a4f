/*
 * Shows a list of entries parsed from a raw XML resource chosen by the "type" intent extra, and
 * opens a detail screen for a tapped entry. onCreate applies the shared preferences, tints the
 * action bar and sets the title for the type. addElements then fills listItem with one string map
 * per "item" element, and createList attaches an adapter that reads that list. onResume rebuilds
 * the adapter when settings were saved after this screen last refreshed, so a new font size shows
 * without restarting. Only type 5 has an XML resource and a click action here.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;
import com.ixsator.mushroomsberriesherbsfree.app.XMLfunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListXMLActivity extends AbstractActivity {

    private ListView listView;
    private ArrayList<HashMap<String, String>> listItem;
    /**
     * Taken from the intent extra "type" (default 0). It selects the XML resource, the title
     * string, the action bar colour and the click behaviour.
     */
    private int type = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);

        PreferencesActivity.applySettings(this);

        type = getIntent().getIntExtra("type", 0);

        // Only positive types get a tinted action bar. The null check covers activities whose
        // theme has no support action bar.
        if (type > 0 && getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(
                    getResources().getColor(
                        Common.getActionBarBackgroundColor(this, type)
                    )
                )
            );
        }

        // The title is looked up by resource name, so type 5 reads the string named "menu_5".
        setTitle(getResources().getString(
            getResources().getIdentifier("string/menu_" + type, "string",
                getPackageName())));

        listView = findViewById(R.id.listview);
        listItem = new ArrayList<>();

        // Must run before createList, because the adapter reads listItem and holds no copy of it.
        addElements();
        createList();
    }
    
    @Override
    public void onResume() {

        super.onResume();

        // PreferencesActivity stamps currentTimestamp on every successful save. An older stamp
        // here means this list was drawn with outdated settings.
        if (this.activityTimestamp < PreferencesActivity.currentTimestamp) {
            this.createList();
            this.activityTimestamp = (new Date()).getTime();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_inner, menu);
        return true;
    }

    protected void createList() {

        // A fresh adapter makes every row run getView again, which picks up the current font size
        // ratio.
        listView.setAdapter(new ListAdapter(getBaseContext()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The value is the HashMap returned by ListAdapter.getItem for this row.
                HashMap<String, String> item = (HashMap<String, String>) listView.getItemAtPosition(position);

                switch (type) {

                    // memo list
                    case 5:

                        Intent intent = new Intent(ListXMLActivity.this, ItemXMLActivity.class);

                        // The stored id is a string from the XML and is parsed here. A non-numeric
                        // value makes Integer.valueOf throw NumberFormatException.
                        intent.putExtra("id", Integer.valueOf(item.get("id")));
                        intent.putExtra("type", Integer.valueOf(5));
                        startActivity(intent);

                        break;

                }

            }

        });

    }

    protected void addElements() {

        int xml = 0;

        switch (type) {
            case 5:
                xml = R.raw.memo;
                break;
        }

        Document doc = XMLfunctions.XMLfromString(
            Common.readRawTextFile(this, xml));

        int numResults = XMLfunctions.numResults(doc);

        if (numResults <= 0) {
            Toast.makeText(this, R.string.toast_notfound, Toast.LENGTH_LONG).show();
            finish();
        }

        NodeList nl = doc.getElementsByTagName("item");

        for (int i = 0; i < nl.getLength(); i++) {

            HashMap<String, String> map = new HashMap<String, String>();
            Element e = (Element) nl.item(i);

            map.put("id", XMLfunctions.getValue(e, "id"));
            map.put("title", XMLfunctions.getValue(e, "title"));
            map.put("title_advanced", XMLfunctions.getValue(e, "title_advanced"));
            try {
                // Stores the numeric drawable id as a decimal string. For example, icon "3"
                // resolves drawable "info_icon_3", and getIdentifier gives 0 if no such drawable
                // exists. If resolving throws, the "img" key is left out of the map.
                map.put("img", String.valueOf(getResources().getIdentifier(
                    "drawable/info_icon_" + XMLfunctions.getValue(e, "icon"), "drawable",
                    this.getPackageName())));

            } catch (Exception ex) {
            }

            listItem.add(map);
        }

    }


    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById. position is
     * recorded only when the row is first inflated.
     */
    private static class ViewHolder {
        int position;
        TextView title;
        TextView titleAdvanced;
        ImageView img;
    }

    private class ListAdapter extends BaseAdapter {

        /**
         * The activity context.
         */
        private final Context context;

        /**
         * Default constructor.
         *
         * @param context  The activity context.
         *
         */
        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public HashMap getItem(int position) {
            return listItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HashMap<String, String> item = getItem(position);
            ViewHolder holder;

            // The ratio is chosen by the stored font size index (preference slot 0) from
            // PREF_FONT_SIZE_RATIOS. For example, index 3 gives 1.2.
            double ratio = Common.getArrayValue(PreferencesActivity.PREF_FONT_SIZE_RATIOS,
                PreferencesActivity.preferencesSet.get(0), 2.0);
            double smallTextSize = getResources().getDimensionPixelSize(R.dimen.text_small_size);
            double mediumTextSize = getResources().getDimensionPixelSize(R.dimen.text_medium_size);

            // A null convertView means no recycled row is available, so a new row is inflated and
            // its holder is attached as the tag. Otherwise the holder from the earlier inflation
            // is reused.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
                holder.title = convertView.findViewById(R.id.title);
                holder.titleAdvanced = convertView.findViewById(R.id.title_advanced);
                holder.img = convertView.findViewById(R.id.img);
                holder.position = position;

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(String.valueOf(item.get("title")));
            holder.titleAdvanced.setText(String.valueOf(item.get("title_advanced")));
            holder.img.setImageResource(
                getResources().getIdentifier(
                    String.valueOf(item.get("img")), "drawable", getPackageName())
            );

            // Sizes are set in raw pixels so the scaled dimension is used exactly. For example, a
            // 40px medium size with ratio 1.2 gives a 48px title.
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ratio * mediumTextSize));
            holder.titleAdvanced.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ratio * smallTextSize));

            return convertView;
        }
    }

}

/*
 * Keeps the app-wide settings in static fields and provides the screen that edits them.
 * preferencesSet holds seven option indexes. loadSettings fills it from defaults and a serialized
 * "preferences.conf" file, and saveSettings writes it back. Tapping a field opens a selector
 * dialog through Common, and the choice returns through onSelectorDialogClicked, which stores the
 * index, refreshes the labels and saves. applySettings builds the resource tables on first use,
 * loads settings if none are loaded, and applies orientation, background theme and colour to any
 * AbstractActivity. currentTimestamp records the last load or save, so other screens can tell when
 * to redraw.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("Convert2Diamond")
public class PreferencesActivity extends AbstractActivity {
    
    /**
     * Set when settings load and after each successful save. ListXMLActivity compares it with its
     * own timestamp in onResume.
     */
    public static long currentTimestamp;

    // indexes: 0 font size, 1 theme, 2 calendar, 3 navigator, 4 orientation, 5 color, 6 map type
    public static ArrayList<Integer> preferencesSet;

    /**
     * Label arrays are built in onCreate from string resources. Their order must match the
     * resource arrays built in applySettings: theme index 2 is both the clouds label and drawable
     * back_clouds.
     */
    public static String[] PREF_FONT_SIZE_OPTIONS = null;
    public static String[] PREF_THEME_OPTIONS = null;
    public static String[] PREF_COLOR_OPTIONS = null;
    public static String[] PREF_CALENDAR_OPTIONS = null;
    public static String[] PREF_NAVIGATOR_OPTIONS = null;
    public static String[] PREF_MAP_TYPE_OPTIONS = null;
    public static String[] PREF_ORIENTATION_OPTIONS = null;

    /**
     * Resource tables built by applySettings. THEME_IDS, COLOR_IDS and FONT_SIZE_RATIOS are always
     * built there before settings load; MAP_TYPE_IDS is built only when Google Maps is installed.
     */
    public static Integer[] PREF_THEME_IDS = null;
    public static Integer[] PREF_COLOR_IDS = null;
    public static Integer[] PREF_MAP_TYPE_IDS = null;
    public static Double[] PREF_FONT_SIZE_RATIOS = null;

    private TextView fieldFontSize;
    private TextView fieldTheme;
    private TextView fieldColor;
    private TextView fieldMapType;
    private TextView fieldCalendar;
    private TextView fieldNavigator;
    private TextView fieldOrientation;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);

        fieldFontSize = findViewById(R.id.field_font_size);
        fieldTheme = findViewById(R.id.field_theme);
        fieldColor = findViewById(R.id.field_color);
        fieldCalendar = findViewById(R.id.field_calendar);
        fieldNavigator = findViewById(R.id.field_navigator);
        fieldOrientation = findViewById(R.id.field_orientation);
        fieldMapType = findViewById(R.id.field_map_type);

        // The null checks build each label array once per process, in the language active the
        // first time this screen opens.
        if(null == PreferencesActivity.PREF_FONT_SIZE_OPTIONS) {
            PreferencesActivity.PREF_FONT_SIZE_OPTIONS = new String[]{
                this.getString(R.string.pref_font_size_smallest),
                this.getString(R.string.pref_font_size_small),
                this.getString(R.string.pref_font_size_medium),
                this.getString(R.string.pref_font_size_large),
                this.getString(R.string.pref_font_size_largest),
            };
        }

        if(null == PreferencesActivity.PREF_THEME_OPTIONS) {
            PreferencesActivity.PREF_THEME_OPTIONS = new String[]{
                this.getString(R.string.pref_theme_no),
                this.getString(R.string.pref_theme_abstraction),
                this.getString(R.string.pref_theme_clouds),
                this.getString(R.string.pref_theme_curves),
                this.getString(R.string.pref_theme_lights),
                this.getString(R.string.pref_theme_lines),
                this.getString(R.string.pref_theme_metal),
                this.getString(R.string.pref_theme_neurons),
                this.getString(R.string.pref_theme_squares),
                this.getString(R.string.pref_theme_triangles),
            };
        }

        if(null == PreferencesActivity.PREF_COLOR_OPTIONS) {
            PreferencesActivity.PREF_COLOR_OPTIONS = new String[]{
                this.getString(R.string.pref_color_white),
                this.getString(R.string.pref_color_grey),
                this.getString(R.string.pref_color_orange),
                this.getString(R.string.pref_color_red),
                this.getString(R.string.pref_color_green),
                this.getString(R.string.pref_color_blue),
                this.getString(R.string.pref_color_magenta),
                this.getString(R.string.pref_color_yellow),
            };
        }

        if(null == PreferencesActivity.PREF_CALENDAR_OPTIONS) {
            PreferencesActivity.PREF_CALENDAR_OPTIONS = new String[]{
                this.getString(R.string.pref_calendar_off),
                this.getString(R.string.pref_calendar_on),
            };
        }

        if(null == PreferencesActivity.PREF_NAVIGATOR_OPTIONS) {
            PreferencesActivity.PREF_NAVIGATOR_OPTIONS = new String[]{
                this.getString(R.string.pref_navigator_low),
                this.getString(R.string.pref_navigator_medium),
                this.getString(R.string.pref_navigator_high),
            };
        }

        if(null == PreferencesActivity.PREF_ORIENTATION_OPTIONS) {
            PreferencesActivity.PREF_ORIENTATION_OPTIONS = new String[]{
                this.getString(R.string.pref_orientation_auto),
                this.getString(R.string.pref_orientation_portrait),
                this.getString(R.string.pref_orientation_landscape),
            };
        }

        if(null == PreferencesActivity.PREF_MAP_TYPE_OPTIONS) {
            PreferencesActivity.PREF_MAP_TYPE_OPTIONS = new String[]{
                this.getString(R.string.pref_map_type_normal),
                this.getString(R.string.pref_map_type_hybrid),
                this.getString(R.string.pref_map_type_satellite),
                this.getString(R.string.pref_map_type_terrain),
            };
        }


        // The label arrays above must exist before updateViews indexes them with the stored
        // values.
        this.updateViews();
        PreferencesActivity.applySettings(this);

        // selectors
        fieldFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.openSelectorDialog(
                    PreferencesActivity.this, fieldFontSize, PreferencesActivity.PREF_FONT_SIZE_OPTIONS,
                    R.string.pref_font_size
                );
            }
        });

        fieldTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.openSelectorDialog(
                    PreferencesActivity.this, fieldTheme, PreferencesActivity.PREF_THEME_OPTIONS,
                    R.string.pref_theme
                );
            }
        });

        fieldColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.openSelectorDialog(
                    PreferencesActivity.this, fieldColor, PreferencesActivity.PREF_COLOR_OPTIONS,
                    R.string.pref_color
                );
            }
        });

        fieldCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.openSelectorDialog(
                    PreferencesActivity.this, fieldCalendar, PreferencesActivity.PREF_CALENDAR_OPTIONS,
                    R.string.pref_calendar
                );
            }
        });

        // The map type field gets a click listener only when Google Maps is installed. Otherwise
        // it still shows its label but opens no selector.
        if(Common.isGoogleMapsInstalled(this)) {
            fieldMapType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.openSelectorDialog(
                        PreferencesActivity.this, fieldMapType, PreferencesActivity.PREF_MAP_TYPE_OPTIONS,
                        R.string.pref_map_type
                    );
                }
            });
        }

        fieldNavigator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.openSelectorDialog(
                    PreferencesActivity.this, fieldNavigator, PreferencesActivity.PREF_NAVIGATOR_OPTIONS,
                    R.string.pref_navigator
                );
            }
        });

        fieldOrientation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.openSelectorDialog(
                    PreferencesActivity.this, fieldOrientation, PreferencesActivity.PREF_ORIENTATION_OPTIONS,
                    R.string.pref_orientation
                );
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_simple, menu);
        return true;
    }

    /**
     * titleResId says which selector produced listIndex, and that decides the slot written. For
     * example, a pick of 3 in the colour dialog sets slot 5 to 3, and slot 5 later indexes
     * PREF_COLOR_IDS.
     */
    @Override
    public void onSelectorDialogClicked(int titleResId, int listIndex) {

        switch (titleResId) {

            case R.string.pref_font_size:
                PreferencesActivity.preferencesSet.set(0, listIndex);
                break;

            case R.string.pref_theme:
                PreferencesActivity.preferencesSet.set(1, listIndex);
                break;

            case R.string.pref_color:
                PreferencesActivity.preferencesSet.set(5, listIndex);
                break;

            case R.string.pref_calendar:
                PreferencesActivity.preferencesSet.set(2, listIndex);
                break;

            case R.string.pref_navigator:
                PreferencesActivity.preferencesSet.set(3, listIndex);
                break;

            case R.string.pref_orientation:
                PreferencesActivity.preferencesSet.set(4, listIndex);
                break;

            case R.string.pref_map_type:
                PreferencesActivity.preferencesSet.set(6, listIndex);
                break;
        }

        // Labels are refreshed first, then saved. A successful save also reapplies the settings to
        // this screen and moves currentTimestamp forward.
        this.updateViews();
        this.saveSettings();
    }

    /**
     * Each label is rendered through Html.fromHtml as "Title : <b>option</b>". The stored index
     * must be within the matching options array.
     */
    private void updateViews() {

        fieldFontSize.setText(Html.fromHtml(

            getString(R.string.pref_font_size) + " : " +
                "<b>" + PreferencesActivity.PREF_FONT_SIZE_OPTIONS[PreferencesActivity.preferencesSet.get(
                0)] + "</b>"
        ));

        fieldTheme.setText(Html.fromHtml(

            getString(R.string.pref_theme) + " : " +
                "<b>" + PreferencesActivity.PREF_THEME_OPTIONS[PreferencesActivity.preferencesSet.get(
                1)] + "</b>"
        ));

        fieldColor.setText(Html.fromHtml(

            getString(R.string.pref_color) + " : " +
                "<b>" + PreferencesActivity.PREF_COLOR_OPTIONS[PreferencesActivity.preferencesSet.get(
                5)] + "</b>"
        ));

        fieldCalendar.setText(Html.fromHtml(

            getString(R.string.pref_calendar) + " : " +
                "<b>" + PreferencesActivity.PREF_CALENDAR_OPTIONS[PreferencesActivity.preferencesSet.get(
                2)] + "</b>"
        ));

        fieldNavigator.setText(Html.fromHtml(

            getString(R.string.pref_navigator) + " : " +
                "<b>" + PreferencesActivity.PREF_NAVIGATOR_OPTIONS[PreferencesActivity.preferencesSet.get(
                3)] + "</b>"
        ));

        fieldMapType.setText(Html.fromHtml(

            getString(R.string.pref_map_type) + " : " +
                "<b>" + PreferencesActivity.PREF_MAP_TYPE_OPTIONS[PreferencesActivity.preferencesSet.get(
                6)] + "</b>"
        ));

        fieldOrientation.setText(Html.fromHtml(

            getString(R.string.pref_orientation) + " : " +
                "<b>" + PreferencesActivity.PREF_ORIENTATION_OPTIONS[PreferencesActivity.preferencesSet.get(
                4)] + "</b>"
        ));

    }



    /**
     * Serializes the whole list with ObjectOutputStream into the app-private file. It returns true
     * only when the write completes. On IOException, the settings are neither reapplied nor
     * stamped, so other screens do not refresh.
     */
    private boolean saveSettings() {

        FileOutputStream fOut = null;
        ObjectOutputStream oos = null;
        boolean res = false;

        try {

            fOut = openFileOutput("preferences.conf", MODE_PRIVATE);
            oos = new ObjectOutputStream(fOut);
            oos.writeObject(PreferencesActivity.preferencesSet);
            oos.flush();
            oos.close();

            // Reapplies orientation and backgrounds to this screen, so a new theme or colour shows
            // at once.
            PreferencesActivity.applySettings(this);

            PreferencesActivity.currentTimestamp = (new Date()).getTime();
            res = true;

        } catch (IOException ignored) {}

        return res;
    }

    /**
     * Starts from defaults and then copies each slot from the file in order. The defaults are:
     * font index 2 (ratio 1.0), theme 0, calendar 1, navigator 1, orientation 0, colour 0 and map
     * type 0. Any exception stops the copying. Slots copied before it keep the file values, and
     * the rest keep defaults. For example, a file with five entries fills slots 0–4, then
     * res.get(5) throws, so slots 5 and 6 stay at default. A missing file or an unreadable object
     * leaves all defaults.
     */
    public static void loadSettings(Activity activity) {

        PreferencesActivity.currentTimestamp = (new Date()).getTime();
        PreferencesActivity.preferencesSet = new ArrayList<Integer>();


        PreferencesActivity.preferencesSet.add(0, 2);
        PreferencesActivity.preferencesSet.add(1, 0);
        PreferencesActivity.preferencesSet.add(2, 1);
        PreferencesActivity.preferencesSet.add(3, 1);
        PreferencesActivity.preferencesSet.add(4, 0);
        PreferencesActivity.preferencesSet.add(5, 0);
        PreferencesActivity.preferencesSet.add(6, 0);

        try {
            FileInputStream fIn = activity.openFileInput("preferences.conf");
            ObjectInputStream ois = new ObjectInputStream(fIn);
            @SuppressWarnings("unchecked")
            ArrayList<Integer> res = (ArrayList<Integer>) ois.readObject();
            ois.close();

            // An empty saved list keeps all defaults.
            if (!res.isEmpty()) {

                PreferencesActivity.preferencesSet.set(0,
                    res.get(0)
                );

                // Each slot is reset to its default when its table exists and the index is out of
                // range. For example, a stored font index 7 against five ratios becomes 2. When
                // called from applySettings, the ratio, theme and colour tables already exist
                // here.
                if(null != PreferencesActivity.PREF_FONT_SIZE_RATIOS &&
                    !Common.isArrayIndexInBounds(PreferencesActivity.PREF_FONT_SIZE_RATIOS,
                        PreferencesActivity.preferencesSet.get(0))
                    ) {
                    PreferencesActivity.preferencesSet.set(0, 2);
                }

                PreferencesActivity.preferencesSet.set(1,
                    res.get(1)
                );

                if(null != PreferencesActivity.PREF_THEME_IDS &&
                    !Common.isArrayIndexInBounds(PreferencesActivity.PREF_THEME_IDS,
                        PreferencesActivity.preferencesSet.get(1))
                    ) {
                    PreferencesActivity.preferencesSet.set(1, 0);
                }

                PreferencesActivity.preferencesSet.set(2,
                    res.get(2)
                );

                // Calendar, navigator and orientation are checked against label arrays, which
                // exist only after this activity's onCreate has run in the process. Before that,
                // those three slots are kept unchecked.
                if(null != PreferencesActivity.PREF_CALENDAR_OPTIONS &&
                    !Common.isArrayIndexInBounds(PreferencesActivity.PREF_CALENDAR_OPTIONS,
                        PreferencesActivity.preferencesSet.get(2))
                    ) {
                    PreferencesActivity.preferencesSet.set(2, 1);
                }

                PreferencesActivity.preferencesSet.set(3,
                    res.get(3)
                );

                if(null != PreferencesActivity.PREF_NAVIGATOR_OPTIONS &&
                    !Common.isArrayIndexInBounds(PreferencesActivity.PREF_NAVIGATOR_OPTIONS,
                        PreferencesActivity.preferencesSet.get(3))
                    ) {
                    PreferencesActivity.preferencesSet.set(3, 1);
                }

                PreferencesActivity.preferencesSet.set(4,
                    res.get(4)
                );

                if(null != PreferencesActivity.PREF_ORIENTATION_OPTIONS &&
                    !Common.isArrayIndexInBounds(PreferencesActivity.PREF_ORIENTATION_OPTIONS,
                        PreferencesActivity.preferencesSet.get(4))
                    ) {
                    PreferencesActivity.preferencesSet.set(4, 0);
                }

                PreferencesActivity.preferencesSet.set(5,
                    res.get(5)
                );

                if(null != PreferencesActivity.PREF_COLOR_IDS &&
                    !Common.isArrayIndexInBounds(PreferencesActivity.PREF_COLOR_IDS,
                        PreferencesActivity.preferencesSet.get(5))
                    ) {
                    PreferencesActivity.preferencesSet.set(5, 0);
                }


                PreferencesActivity.preferencesSet.set(6,
                    res.get(6)
                );

                // PREF_MAP_TYPE_IDS stays null when Google Maps is not installed, so the map type
                // slot is then kept unchecked.
                if(null != PreferencesActivity.PREF_MAP_TYPE_IDS &&
                    !Common.isArrayIndexInBounds(PreferencesActivity.PREF_MAP_TYPE_IDS,
                        PreferencesActivity.preferencesSet.get(6))
                    ) {
                    PreferencesActivity.preferencesSet.set(6, 0);
                }
            }

        } catch (Exception ignored) {}
    }

    /**
     * Order matters: the tables are built before loadSettings, so its range checks can use them.
     * Settings are loaded before any slot is read for orientation, theme or colour.
     */
    public static void applySettings(AbstractActivity activity, View view) {

        if(null == PreferencesActivity.PREF_THEME_IDS) {
            PreferencesActivity.PREF_THEME_IDS = new Integer[] {
                R.drawable.back_no,
                R.drawable.back_abstraction,
                R.drawable.back_clouds,
                R.drawable.back_curves,
                R.drawable.back_lights,
                R.drawable.back_lines,
                R.drawable.back_metal,
                R.drawable.back_neurons,
                R.drawable.back_squares,
                R.drawable.back_triangles,
            };
        }

        if(null == PreferencesActivity.PREF_COLOR_IDS) {
            PreferencesActivity.PREF_COLOR_IDS = new Integer[] {
                0,
                R.color.grey_1_scheme,
                R.color.orange_1_scheme,
                R.color.red_1_scheme,
                R.color.green_1_scheme,
                R.color.blue_1_scheme,
                R.color.magenta_1_scheme,
                R.color.yellow_1_scheme,
            };
        }

        if(null == PreferencesActivity.PREF_FONT_SIZE_RATIOS) {
            // Indexed by slot 0, in the same order as PREF_FONT_SIZE_OPTIONS, from smallest (0.6)
            // to largest (1.4).
            PreferencesActivity.PREF_FONT_SIZE_RATIOS = new Double[] { .6, .8, 1., 1.2, 1.4 };
        }

        // Built in the same order as PREF_MAP_TYPE_OPTIONS: normal, hybrid, satellite, terrain.
        if(Common.isGoogleMapsInstalled(activity) &&
            null == PreferencesActivity.PREF_MAP_TYPE_IDS) {
            PreferencesActivity.PREF_MAP_TYPE_IDS = new Integer[] {
                1,
                4,
                2,
                3,
            };
        }

        // Loads only once per process. Later changes reach preferencesSet through
        // onSelectorDialogClicked rather than by reloading.
        if(null == PreferencesActivity.preferencesSet) {
            PreferencesActivity.loadSettings(activity);
        }

        activity.fixOrientation();
        activity.apply(view);

        // LocationActivity keeps its own root background; every other activity with an R.id.root
        // layout gets the theme drawable.
        if(!(activity instanceof LocationActivity)) {
            RelativeLayout rootView = activity.findViewById(R.id.root);
            if (rootView != null) {
                rootView.setBackgroundResource(
                    Common.getArrayValue(PreferencesActivity.PREF_THEME_IDS,
                        PreferencesActivity.preferencesSet.get(1), 0)
                );
            }
        }

        RelativeLayout rootviewColor = activity.findViewById(R.id.root_color);
        if (rootviewColor != null) {
            int colorResId = 0;
            // Colour index 0 (white) leaves colorResId at 0, and setBackgroundResource(0) removes
            // the background. Index 3, for example, gives red_1_scheme.
            if(0 < PreferencesActivity.preferencesSet.get(5)) {
                colorResId = Common.getArrayValue(PreferencesActivity.PREF_COLOR_IDS,
                    PreferencesActivity.preferencesSet.get(5), 0);
            }

            rootviewColor.setBackgroundResource(colorResId);
        }

    }

    /**
     * Shortcut for callers with no specific view; passes null to the two-argument form.
     */
    public static void applySettings(AbstractActivity activity) {
        PreferencesActivity.applySettings(activity, null);
    }

}

/*
 * Shows the app's settings screen and keeps its values in the private SharedPreferences file named
 * by PREFERENCES_NAME. onCreate inflates the preference XML and looks up each Preference by key.
 * initPreferences then loads the stored booleans into the checkboxes and attaches click listeners.
 * Each color, icon-style and imagery entry opens openGrirDialog, a grid picker whose live preview
 * is painted from working fields that init() fills. A grid tap updates a working field and,
 * through setSelectedItem, a pending si_ field, and the dialog's OK button writes that value
 * through getSelectedItem, while checkbox states are written as a group by savePreferences
 * whenever the activity pauses.
 */
package pl.ixtetra.kormateusz;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Settings Activity
 */
public class Settings extends PreferenceActivity {

    // Preferences name
    private static final String PREFERENCES_NAME = "Preferences";

    // Preference keys
    private static final String THUMBNAILS_CHECKBOX = "thumbnails";
    /**
     * These keys, with THUMBNAILS_CHECKBOX above, are each used three ways: to read the stored
     * value in initPreferences, to write it back in savePreferences, and as the findPreference key
     * in onCreate. A key missing from the preference XML makes findPreference return null, and the
     * later setChecked call on that field then throws.
     */
    private static final String ROOT_CHECKBOX = "rootaccess";
    private static final String TWOWINDOWS_CHECKBOX = "showtwowindows";
    private static final String DARKTHEME_CHECKBOX = "usedarktheme";
    private static final String CLOSEBUTTON_CHECKBOX = "showclosebutton";
    private static final String VIEWANDSORTBUTTON_CHECKBOX = "showviewandsortbutton";
    private static final String ARROWSBUTTON_CHECKBOX = "showarrowsbutton";
    private static final String SHOW_ROOT_DIR_CHECKBOX = "showrootdir";
    private static final String CLOSE_WHEN_GET_HOME_DIR_CHECKBOX = "closewhengethomedir";
    private static final String DIRECTLY_BACK_TO_HOMEPAGE_CHECKBOX = "directlybacktohomepage";
    private static final String FULLFILENAME_CHECKBOX = "fullfilename";
    private static final String LOAD_FOLDER_ANIMATION_CHECKBOX = "loadfolderanimation";
    private static final String NARROW_BAR_CHECKBOX = "narrowactionbar";
    private static final String NARROW_BOOKMARKS_BAR_CHECKBOX = "narrowbookmarksactionbar";
    private static final String NUMBER_OF_ELEMENTS_CHECKBOX = "numberofelements";
    /**
     * The stored key keeps its mixed case; SharedPreferences keys are case-sensitive, so saved
     * values are found only under this exact spelling.
     */
    private static final String BOTTOM_CAB_BAR = "bottomCABbar";
    /**
     * This key is read and written like the others even on devices where initPreferences removes
     * its checkbox from the screen.
     */
    private static final String COLORED_NAVIGATIONBAR_CHECKBOX = "colorednavigationbar";

    /**
     * Keys of the settings edited through the picker dialog. Apart from BOOKMARKS_IMAGERY and
     * ICONS_STYLE, each value is passed to Color.parseColor when the preview is drawn, so it must
     * hold a string that method accepts, such as the "#ff1976d2" default in init().
     */
    private static final String BAR_COLOR = "bar_color";
    private static final String BAR_COLOR_TEXT = "bar_color_text";
    private static final String INACTIVE_BAR_COLOR = "inactive_bar_color";
    /**
     * Stored with putInt and read with getInt as a position in the bookmarks_imagery resource
     * array; position 0 means a plain color bar with no image.
     */
    private static final String BOOKMARKS_IMAGERY = "bookmarks_imagery";
    private static final String BOOKMARKS_COLOR_BAR = "bookmarks_color_bar";
    private static final String BOOKMARKS_COLOR_BAR_TEXT = "bookmarks_color_bar_text";
    private static final String BOOKMARKS_COLOR_LIST = "bookmarks_color_list";
    private static final String BOOKMARKS_COLOR_LIST_TEXT = "bookmarks_color_list_text";
    /**
     * Compared case-insensitively with "normal", "flat" and "custom" when the preview folder icon
     * is chosen; any other value leaves the icon the layout set.
     */
    private static final String ICONS_STYLE = "icons_style";
    private static final String ACTIVE_FILELIST_LIST_TEXT = "activefilelist_list_text";
    private static final String ACTIVE_FILELIST_LIST_BACKGROUND = "activefilelist_list_background";
    private static final String ACCENT_COLOR = "accent_color";

    // Preferences
    private SharedPreferences preferences;

    //values
    //colors
    private String bar_color_value;
    /**
     * Working values: init() loads them, grid taps overwrite them, and openGrirDialog paints its
     * whole preview from them each time it opens. A pick confirmed with OK therefore also shows in
     * the next dialog's preview, such as a new bar color behind the bookmarks preview.
     */
    private String bar_color_text_value;
    private String inactive_bar_color_value;
    //bookmarks
    private int bookmarks_imagery_value;
    private String bookmarks_color_bar_value;
    private String bookmarks_color_list_value;
    private String bookmarks_color_bar_value_text;
    private String bookmarks_color_list_value_text;
    //list
    private String icons_style_value;
    private String activefilelist_list_text_value;
    private String activefilelist_list_background_value;

    /**
     * Painted into the accent button's fab_surface layer every time the dialog opens, though that
     * button is visible only in the accent dialog.
     */
    private String accent_color_value;

    //sets selected
    //colors
    private String si_bar_color_value;
    /**
     * Pending grid selections, saved by OK. init() sets each to its stored value.
     */
    private String si_bar_color_text_value;
    private String si_inactive_bar_color_value;
    //bookmarks
    private String si_bookmarks_color_bar_value;
    /**
     * There is no pending si_ field for bookmarks imagery; its OK branch writes
     * bookmarks_imagery_value directly.
     */
    private String si_bookmarks_color_list_value;
    private String si_bookmarks_color_bar_value_text;
    private String si_bookmarks_color_list_value_text;
    //list
    private String si_icons_style_value;
    private String si_activefilelist_list_text_value;
    private String si_activefilelist_list_background_value;

    private String si_accent_color_value;

    // Preferences
    private CheckBoxPreference thumbnail_preferences;
    /**
     * Each CheckBoxPreference field is cast from findPreference in onCreate, so a key that maps to
     * a different Preference type in the XML fails there with ClassCastException.
     */
    private CheckBoxPreference rootaccess_preferences;
    private CheckBoxPreference showtwowindows_preferences;
    private CheckBoxPreference usedarktheme_preferences;
    private CheckBoxPreference showclosebutton_preferences;
    private CheckBoxPreference showviewandsortbutton_preferences;
    private CheckBoxPreference showarrowsbutton_preferences;
    private CheckBoxPreference showrootdir_preferences;
    private CheckBoxPreference closewhengethomedir_preferences;
    private CheckBoxPreference directlybacktohomepage_preferences;
    private CheckBoxPreference fullfilename_preferences;
    private CheckBoxPreference loadfolderanimation_preferences;
    private CheckBoxPreference narrowactionbar_preferences;
    private CheckBoxPreference narrowbookmarksactionbar_preferences;
    private CheckBoxPreference numberofelements_preferences;
    private CheckBoxPreference bottomCABbar_preferences;
    private CheckBoxPreference colorednavigationbar_preferences;

    /**
     * Plain Preferences used as buttons: their click listeners open the picker dialog or, for
     * bugsreport_preferences, another activity. Their own persisted values are not read by this
     * class.
     */
    private Preference bar_color_preferences;
    private Preference bar_color_text_preferences;
    private Preference inactive_bar_color_preferences;
    private Preference bookmarks_imagery_preferences;
    private Preference bookmarks_color_bar_preferences;
    private Preference bookmarks_color_list_preferences;
    private Preference bookmarks_color_bar_preferences_text;
    private Preference bookmarks_color_list_preferences_text;
    private Preference icons_style_preferences;
    private Preference activefilelist_list_text_preferences;
    private Preference activefilelist_list_background_preferences;
    private Preference accent_color_preferences;
    private Preference bugsreport_preferences;

    /**
     * Builds the screen in a fixed order: the theme is set before super.onCreate so it applies
     * when the window is created, the XML is inflated before any findPreference lookup, and
     * initPreferences runs last because it calls methods on every field assigned here.
     */
    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.SettingsTheme);
        super.onCreate(savedInstanceState);

        // getActionBar returns null when the theme has no action bar, hence the check; the up
        // arrow it enables is handled in onOptionsItemSelected.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.cab_arrow);
        }

        // Inflates the preference hierarchy; until this runs, findPreference has nothing to search
        // and returns null. The method is deprecated in PreferenceActivity, which is why onCreate
        // suppresses deprecation warnings.
        addPreferencesFromResource(R.xml.preferences);

        // Open Preferences
        preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // View and set thumbnail_preferences
        thumbnail_preferences = (CheckBoxPreference) findPreference(THUMBNAILS_CHECKBOX);

        bar_color_preferences = findPreference(BAR_COLOR);
        bar_color_text_preferences = findPreference("color_bar_text");
        inactive_bar_color_preferences = findPreference(INACTIVE_BAR_COLOR);
        bookmarks_imagery_preferences = findPreference(BOOKMARKS_IMAGERY);
        bookmarks_color_bar_preferences = findPreference(BOOKMARKS_COLOR_BAR);
        bookmarks_color_list_preferences = findPreference(BOOKMARKS_COLOR_LIST);
        bookmarks_color_bar_preferences_text = findPreference(BOOKMARKS_COLOR_BAR_TEXT);
        bookmarks_color_list_preferences_text = findPreference(BOOKMARKS_COLOR_LIST_TEXT);
        icons_style_preferences = findPreference(ICONS_STYLE);

        rootaccess_preferences = (CheckBoxPreference) findPreference(ROOT_CHECKBOX);
        showtwowindows_preferences = (CheckBoxPreference) findPreference(TWOWINDOWS_CHECKBOX);
        activefilelist_list_text_preferences = findPreference(ACTIVE_FILELIST_LIST_TEXT);
        activefilelist_list_background_preferences = findPreference(ACTIVE_FILELIST_LIST_BACKGROUND);
        usedarktheme_preferences = (CheckBoxPreference) findPreference(DARKTHEME_CHECKBOX);
        accent_color_preferences = findPreference(ACCENT_COLOR);
        showclosebutton_preferences = (CheckBoxPreference) findPreference(CLOSEBUTTON_CHECKBOX);
        showviewandsortbutton_preferences = (CheckBoxPreference) findPreference(VIEWANDSORTBUTTON_CHECKBOX);
        showarrowsbutton_preferences = (CheckBoxPreference) findPreference(ARROWSBUTTON_CHECKBOX);
        showrootdir_preferences = (CheckBoxPreference) findPreference(SHOW_ROOT_DIR_CHECKBOX);
        closewhengethomedir_preferences = (CheckBoxPreference) findPreference(CLOSE_WHEN_GET_HOME_DIR_CHECKBOX);
        directlybacktohomepage_preferences = (CheckBoxPreference) findPreference(DIRECTLY_BACK_TO_HOMEPAGE_CHECKBOX);
        fullfilename_preferences = (CheckBoxPreference) findPreference(FULLFILENAME_CHECKBOX);
        loadfolderanimation_preferences = (CheckBoxPreference) findPreference(LOAD_FOLDER_ANIMATION_CHECKBOX);
        narrowactionbar_preferences = (CheckBoxPreference) findPreference(NARROW_BAR_CHECKBOX);
        narrowbookmarksactionbar_preferences = (CheckBoxPreference) findPreference(NARROW_BOOKMARKS_BAR_CHECKBOX);
        numberofelements_preferences = (CheckBoxPreference) findPreference(NUMBER_OF_ELEMENTS_CHECKBOX);
        // This entry has no key constant and is used only for its click listener, which starts
        // BugReportActivity.
        bugsreport_preferences = findPreference("bugsreport");
        bottomCABbar_preferences = (CheckBoxPreference) findPreference(BOTTOM_CAB_BAR);
        colorednavigationbar_preferences = (CheckBoxPreference) findPreference(COLORED_NAVIGATIONBAR_CHECKBOX);

        initPreferences();
    }

    /**
     * Only the home (up) item is handled, by finishing the activity; finishing also triggers
     * onPause and so savePreferences. The method returns true for every item, so no menu event is
     * passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    /**
     * Reads each checkbox's stored value, using true as the default for thumbnails,
     * directlybacktohomepage and loadfolderanimation and false for all the rest. It then pushes
     * the values into the checkboxes, hides the navigation-bar option on old Android, and attaches
     * every click listener.
     */
    private void initPreferences() {
        // Init
        boolean thumbnails_value = preferences.getBoolean(THUMBNAILS_CHECKBOX, true);
        boolean rootaccess_value = preferences.getBoolean(ROOT_CHECKBOX, false);
        boolean showtwowindows_value = preferences.getBoolean(TWOWINDOWS_CHECKBOX, false);
        boolean usedarktheme_value = preferences.getBoolean(DARKTHEME_CHECKBOX, false);
        boolean showclosebutton_value = preferences.getBoolean(CLOSEBUTTON_CHECKBOX, false);
        boolean showviewandsortbutton_value = preferences.getBoolean(VIEWANDSORTBUTTON_CHECKBOX, false);
        boolean showarrowsbutton_value = preferences.getBoolean(ARROWSBUTTON_CHECKBOX, false);
        boolean showrootdir_value = preferences.getBoolean(SHOW_ROOT_DIR_CHECKBOX, false);
        boolean closewhengethomedir_value = preferences.getBoolean(CLOSE_WHEN_GET_HOME_DIR_CHECKBOX, false);
        boolean directlybacktohomepage_value = preferences.getBoolean(DIRECTLY_BACK_TO_HOMEPAGE_CHECKBOX, true);
        boolean fullfilename_value = preferences.getBoolean(FULLFILENAME_CHECKBOX, false);
        boolean loadfolderanimation_value = preferences.getBoolean(LOAD_FOLDER_ANIMATION_CHECKBOX, true);
        boolean narrowactionbar_value = preferences.getBoolean(NARROW_BAR_CHECKBOX, false);
        boolean narrowbookmarksactionbar_value = preferences.getBoolean(NARROW_BOOKMARKS_BAR_CHECKBOX, false);
        boolean numberofelements_value = preferences.getBoolean(NUMBER_OF_ELEMENTS_CHECKBOX, false);
        boolean bottomCABbar_value = preferences.getBoolean(BOTTOM_CAB_BAR, false);
        boolean colorednavigationbar_value = preferences.getBoolean(COLORED_NAVIGATIONBAR_CHECKBOX, false);

        // When the narrow bar is stored as on, the close, view-and-sort and arrows checkboxes
        // start disabled, as the narrow-bar listener leaves them when ticked. Here they are only
        // disabled; their checked state still comes from storage below.
        if (narrowactionbar_value) {
            showclosebutton_preferences.setEnabled(false);
            showviewandsortbutton_preferences.setEnabled(false);
            showarrowsbutton_preferences.setEnabled(false);
        }

        // init() runs here so the working color fields and si_ selections are filled before any
        // listener below can open the picker dialog, which parses them at once.
        init();

        // Set
        thumbnail_preferences.setChecked(thumbnails_value);
        rootaccess_preferences.setChecked(rootaccess_value);
        showtwowindows_preferences.setChecked(showtwowindows_value);
        usedarktheme_preferences.setChecked(usedarktheme_value);
        showclosebutton_preferences.setChecked(showclosebutton_value);
        showviewandsortbutton_preferences.setChecked(showviewandsortbutton_value);
        showarrowsbutton_preferences.setChecked(showarrowsbutton_value);
        showrootdir_preferences.setChecked(showrootdir_value);
        closewhengethomedir_preferences.setChecked(closewhengethomedir_value);
        directlybacktohomepage_preferences.setChecked(directlybacktohomepage_value);
        fullfilename_preferences.setChecked(fullfilename_value);
        loadfolderanimation_preferences.setChecked(loadfolderanimation_value);
        narrowactionbar_preferences.setChecked(narrowactionbar_value);
        narrowbookmarksactionbar_preferences.setChecked(narrowbookmarksactionbar_value);
        numberofelements_preferences.setChecked(numberofelements_value);
        bottomCABbar_preferences.setChecked(bottomCABbar_value);
        colorednavigationbar_preferences.setChecked(colorednavigationbar_value);

        // Below Android 5.0 (API 21) the colored navigation bar checkbox is removed from the
        // generalcolors category. The field still refers to the object, so savePreferences keeps
        // writing the checked state set just above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PreferenceCategory appearance = (PreferenceCategory) findPreference("generalcolors");
            appearance.removePreference(colorednavigationbar_preferences);
        }

        // Starts BugReportActivity with the application context; returning true marks the click as
        // handled.
        bugsreport_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                Intent myIntent = new Intent(Settings.this.getApplicationContext(), BugReportActivity.class);
                Settings.this.startActivity(myIntent);
                return true;
            }
        });
        // A Preference click listener runs after a CheckBoxPreference has toggled, so isChecked
        // gives the new state. Turning the narrow bar on unchecks and disables the close,
        // view-and-sort and arrows options. Turning it off only re-enables them and leaves them
        // unchecked, so they stay off until ticked again.
        narrowactionbar_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                if (narrowactionbar_preferences.isChecked()) {
                    //disable options
                    showviewandsortbutton_preferences.setChecked(false);
                    showviewandsortbutton_preferences.setEnabled(false);
                    showclosebutton_preferences.setChecked(false);
                    showclosebutton_preferences.setEnabled(false);
                    showarrowsbutton_preferences.setChecked(false);
                    showarrowsbutton_preferences.setEnabled(false);
                } else {
                    //enable options
                    showclosebutton_preferences.setEnabled(true);
                    showviewandsortbutton_preferences.setEnabled(true);
                    showarrowsbutton_preferences.setEnabled(true);
                }
                return true;
            }
        });

        // Ticking the box tests for root by starting the su command; unticking runs no test. If
        // exec throws IOException, for example when no su program can be run, a toast is shown,
        // the box is unticked again and the listener returns false.
        rootaccess_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                boolean return_value = true;

                // If you want to enable rootaccess
                if (rootaccess_preferences.isChecked()) {
                    // Try to get root access
                    try {
                        // The process's stream is flushed and closed at once and the process is
                        // not waited for, so only a failure to start su reaches the catch.
                        Process process = Runtime.getRuntime().exec("su");
                        OutputStream os = process.getOutputStream();
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), R.string.norootaccess, Toast.LENGTH_LONG).show();
                        rootaccess_preferences.setChecked(false);
                        return_value = false;
                    }
                }

                return return_value;
            }
        });

        // Each picker listener loads a string array from resources and passes it, a setting name
        // and a mode to openGrirDialog. The setting name is the string the dialog's tap and OK
        // handlers and setSelectedItem compare against, so it must match one of their literals
        // exactly.
        bar_color_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.colors_hex);
                openGrirDialog(value, "bar_color_preferences", 0);
                return true;
            }
        });
        bar_color_text_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Text colors share the textcolor_path array and list backgrounds share
                // bg_colors_hex, while bar colors use colors_hex and the accent uses accent_color.
                String[] value = getResources().getStringArray(R.array.textcolor_path);
                openGrirDialog(value, "bar_color_text_preferences", 0);
                return true;
            }
        });
        accent_color_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.accent_color);
                openGrirDialog(value, "accent_color_preferences", 0);
                return true;
            }
        });
        activefilelist_list_text_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.textcolor_path);
                openGrirDialog(value, "activefilelist_list_text_preferences", 0);
                return true;
            }
        });
        activefilelist_list_background_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.bg_colors_hex);
                openGrirDialog(value, "activefilelist_list_background_preferences", 0);
                return true;
            }
        });
        inactive_bar_color_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.colors_hex);
                openGrirDialog(value, "inactive_bar_color_preferences", 0);
                return true;
            }
        });
        bookmarks_color_bar_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.colors_hex);
                openGrirDialog(value, "bookmarks_color_bar_preferences", 0);
                return true;
            }
        });
        bookmarks_color_list_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.bg_colors_hex);
                openGrirDialog(value, "bookmarks_color_list_preferences", 0);
                return true;
            }
        });
        bookmarks_color_bar_preferences_text.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.textcolor_path);
                openGrirDialog(value, "bookmarks_color_bar_preferences_text", 0);
                return true;
            }
        });
        bookmarks_color_list_preferences_text.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.textcolor_path);
                openGrirDialog(value, "bookmarks_color_list_preferences_text", 0);
                return true;
            }
        });
        icons_style_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.iconsstyle);
                // Only icons_style passes mode 1 and bookmarks_imagery mode 2; every color picker
                // passes 0. openGrirDialog hands the mode unchanged to GridAdapter.
                openGrirDialog(value, "icons_style_preferences", 1);
                return true;
            }
        });
        bookmarks_imagery_preferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String[] value = getResources().getStringArray(R.array.bookmarks_imagery);
                // For imagery the tapped grid position, not the array entry, becomes the stored
                // value, so the order of bookmarks_imagery matters.
                openGrirDialog(value, "bookmarks_imagery_preferences", 2);
                return true;
            }
        });
    }

    /**
     * Loads the color, icon and imagery working values and the si_ selections, falling back to
     * built-in defaults. It must run before openGrirDialog, because every preview color is parsed
     * from these fields. Cancel calls it again to discard unsaved picks.
     */
    private void init() {
        // Each chained assignment gives the working field and its si_ twin the same stored value.
        // The defaults used when a key is absent are color strings in Color.parseColor's #AARRGGBB
        // form, where a leading "ff" means fully opaque.
        bar_color_value = si_bar_color_value = preferences.getString(BAR_COLOR, "#ff1976d2");
        bar_color_text_value = si_bar_color_text_value = preferences.getString(BAR_COLOR_TEXT, "#ffffffff");
        inactive_bar_color_value = si_inactive_bar_color_value = preferences.getString(INACTIVE_BAR_COLOR, "#ff1565c0");
        // Imagery has no si_ twin. Its default is position 2 of the bookmarks_imagery array, so a
        // fresh install previews an image bar rather than the plain position 0.
        bookmarks_imagery_value = preferences.getInt(BOOKMARKS_IMAGERY, 2);
        bookmarks_color_bar_value = si_bookmarks_color_bar_value = preferences.getString(BOOKMARKS_COLOR_BAR, "#ff1e88e5");
        bookmarks_color_list_value = si_bookmarks_color_list_value = preferences.getString(BOOKMARKS_COLOR_LIST, "#ffeeeeee");
        bookmarks_color_bar_value_text = si_bookmarks_color_bar_value_text = preferences.getString(BOOKMARKS_COLOR_BAR_TEXT, "#ffffffff");
        bookmarks_color_list_value_text = si_bookmarks_color_list_value_text = preferences.getString(BOOKMARKS_COLOR_LIST_TEXT, "#d9000000");
        // The default style is the lowercase word "normal", one of the three styles the preview
        // recognises.
        icons_style_value = si_icons_style_value = preferences.getString(ICONS_STYLE, "normal");
        activefilelist_list_text_value = si_activefilelist_list_text_value = preferences.getString(ACTIVE_FILELIST_LIST_TEXT, "#d9000000");
        activefilelist_list_background_value = si_activefilelist_list_background_value = preferences.getString(ACTIVE_FILELIST_LIST_BACKGROUND, "#fffafafa");

        accent_color_value = si_accent_color_value = preferences.getString(ACCENT_COLOR, "#ffd32f2f");

    }

    /**
     * Builds a preview of the file-list bars, the bookmarks drawer, the file list and the accent
     * button from the current working fields, shows the values grid under it and opens both in an
     * AlertDialog. settingvalue picks which field a tap changes and which key OK writes, value
     * holds the grid's items, and mode goes to GridAdapter. The view locals are captured by the
     * tap listener, which repaints them in place.
     */
    protected void openGrirDialog(String[] value, final String settingvalue, int mode) {

        LayoutInflater inf = LayoutInflater.from(this);
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = inf.inflate(R.layout.grilddialog, null);

        //Accent
        ImageButton Accent = (ImageButton) view.findViewById(R.id.Accent);

        //drawer
        LinearLayout Drawer = (LinearLayout) view.findViewById(R.id.Drawer);
        LinearLayout shadowindrawer = (LinearLayout) view.findViewById(R.id.shadowindrawer);

        LinearLayout DrawerActionBar = (LinearLayout) view.findViewById(R.id.DrawerActionBar);
        TextView DrawerActionBarText = (TextView) view.findViewById(R.id.DrawerActionBarText);
        LinearLayout DrawerList = (LinearLayout) view.findViewById(R.id.DrawerList);
        ImageView DrawerListIcon = (ImageView) view.findViewById(R.id.DrawerListIcon);
        TextView DrawerListText = (TextView) view.findViewById(R.id.DrawerListText);

        //active filelist
        LinearLayout ActiveActionBar = (LinearLayout) view.findViewById(R.id.ActiveActionBar);
        ImageButton ActiveDrawer = (ImageButton) view.findViewById(R.id.ActiveDrawer);
        TextView ActiveText = (TextView) view.findViewById(R.id.ActiveText);

        //inactive filelist
        LinearLayout InActiveActionBar = (LinearLayout) view.findViewById(R.id.InActiveActionBar);
        ImageButton InActiveDrawer = (ImageButton) view.findViewById(R.id.InActiveDrawer);
        TextView InActiveText = (TextView) view.findViewById(R.id.InActiveText);

        //list
        LinearLayout List = (LinearLayout) view.findViewById(R.id.List);
        ImageView ListIcon = (ImageView) view.findViewById(R.id.ListIcon);
        TextView ListText = (TextView) view.findViewById(R.id.ListText);

        //Set Accent
        LayerDrawable fablayer = (LayerDrawable) Accent.getBackground();
        // The casts require the accent button's background to be a LayerDrawable with a
        // GradientDrawable layer under id fab_surface; only that layer is recolored, so other
        // layers keep their look.
        GradientDrawable fabshape = (GradientDrawable) fablayer.findDrawableByLayerId(R.id.fab_surface);
        fabshape.setColor(Color.parseColor(accent_color_value));

        //Set Drawer Colors
        DrawerActionBar.setBackgroundColor(Color.parseColor(bookmarks_color_bar_value));
        DrawerActionBarText.setTextColor(Color.parseColor(bookmarks_color_bar_value_text));

        // At imagery position 0 the drawer bar is a flat color. Otherwise the image at that
        // position in bookmarks_imagery becomes the background and the bar color is applied over
        // it with PorterDuff MULTIPLY, which tints the image instead of covering it. Example:
        // bookmarks_imagery_value 2 loads the resource at index 2, tinted by
        // bookmarks_color_bar_value. getResourceId returns its fallback 0 when the entry holds no
        // resource.
        TypedArray imgs = getResources().obtainTypedArray(R.array.bookmarks_imagery);
        if (bookmarks_imagery_value == 0) {
            DrawerActionBar.setBackgroundColor(Color.parseColor(bookmarks_color_bar_value));
        } else {
            DrawerActionBar.setBackgroundResource(imgs.getResourceId(bookmarks_imagery_value, 0));
            imgs.recycle();
            DrawerActionBar.getBackground().setColorFilter(Color.parseColor(bookmarks_color_bar_value), PorterDuff.Mode.MULTIPLY);
        }

        DrawerList.setBackgroundColor(Color.parseColor(bookmarks_color_list_value));
        DrawerListText.setTextColor(Color.parseColor(bookmarks_color_list_value_text));

        // The bookmark folder icon uses its white variant only when the list text is exactly
        // "#ffffffff", compared case-insensitively; every other text color, including near-white
        // ones such as "#fffafafa", gets the dark icon.
        if (bookmarks_color_list_value_text.toLowerCase().equals("#ffffffff")) {
            DrawerListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_book_white));
        } else {
            DrawerListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_book_dark));
        }

        //Set Active
        ActiveActionBar.setBackgroundColor(Color.parseColor(bar_color_value));
        ActiveText.setTextColor(Color.parseColor(bar_color_text_value));

        //Set Inactive
        InActiveActionBar.setBackgroundColor(Color.parseColor(inactive_bar_color_value));
        // The inactive bar reuses the active bar's text color, since there is no separate inactive
        // text setting.
        InActiveText.setTextColor(Color.parseColor(bar_color_text_value));

        // The same opaque-white test picks the drawer icons on both bars, keyed on their shared
        // text color.
        if (bar_color_text_value.toLowerCase().equals("#ffffffff")) {
            ActiveDrawer.setImageResource(R.drawable.drawer_white);
            InActiveDrawer.setImageResource(R.drawable.drawer_white);
        } else {
            ActiveDrawer.setImageResource(R.drawable.drawer_dark);
            InActiveDrawer.setImageResource(R.drawable.drawer_dark);
        }

        //Set list
        List.setBackgroundColor(Color.parseColor(activefilelist_list_background_value));
        ListText.setTextColor(Color.parseColor(activefilelist_list_text_value));

        // Style names are compared after lowercasing, so "Normal" still matches. A style other
        // than normal, flat or custom leaves ListIcon with the image from the layout.
        if (icons_style_value.toLowerCase().equals("normal")) {
            if (activefilelist_list_text_value.equals("#ffffffff")) {
                ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_light));
            } else {
                ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder));
            }
        } else if (icons_style_value.toLowerCase().equals("flat")) {
            ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_classic));
        } else if (icons_style_value.toLowerCase().equals("custom")) {
            ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.customfolder));
        }

        // Bookmark settings show the drawer preview and its shadow and hide the inactive bar;
        // every other setting shows both file-list bars and no drawer.
        if (settingvalue.equals("bookmarks_imagery_preferences") ||
                settingvalue.equals("bookmarks_color_bar_preferences") ||
                settingvalue.equals("bookmarks_color_bar_preferences_text") ||
                settingvalue.equals("bookmarks_color_list_preferences") ||
                settingvalue.equals("bookmarks_color_list_preferences_text")) {
            Drawer.setVisibility(View.VISIBLE);
            shadowindrawer.setVisibility(View.VISIBLE);
            InActiveActionBar.setVisibility(View.GONE);
        } else {
            Drawer.setVisibility(View.GONE);
            shadowindrawer.setVisibility(View.GONE);
            InActiveActionBar.setVisibility(View.VISIBLE);
        }
        // The accent button appears only in the accent dialog, though its color was set above for
        // every dialog.
        if (settingvalue.equals("accent_color_preferences")) {
            Accent.setVisibility(View.VISIBLE);
        } else {
            Accent.setVisibility(View.GONE);
        }

        GridView gridview = (GridView) view.findViewById(R.id.gridView);
        // GridAdapter receives the same array the taps index into, so a tapped position maps
        // straight to finalValue[position].
        gridview.setAdapter(new GridAdapter(this, value, mode));

        // A final reference to the array for use inside the anonymous listener; the array itself
        // is shared, not copied.
        final String[] finalValue = value;

        // Each tap writes the chosen entry to the working field, records it through
        // setSelectedItem as the pending value for OK, and repaints only the preview views that
        // depend on it. Nothing reaches SharedPreferences until OK is pressed.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Colors
                if (settingvalue.equals("bar_color_preferences")) {
                    bar_color_value = finalValue[position];
                    setSelectedItem(finalValue[position], "bar_color_preferences");
                    ActiveActionBar.setBackgroundColor(Color.parseColor(finalValue[position]));

                } else if (settingvalue.equals("bar_color_text_preferences")) {
                    bar_color_text_value = finalValue[position];
                    setSelectedItem(finalValue[position], "bar_color_text_preferences");
                    ActiveText.setTextColor(Color.parseColor(finalValue[position]));
                    // Both bars take the new text color because they share one setting.
                    InActiveText.setTextColor(Color.parseColor(finalValue[position]));

                    if (finalValue[position].toLowerCase().equals("#ffffffff")) {
                        ActiveDrawer.setImageResource(R.drawable.drawer_white);
                        InActiveDrawer.setImageResource(R.drawable.drawer_white);
                    } else {
                        ActiveDrawer.setImageResource(R.drawable.drawer_dark);
                        InActiveDrawer.setImageResource(R.drawable.drawer_dark);
                    }
                } else if (settingvalue.equals("inactive_bar_color_preferences")) {
                    inactive_bar_color_value = finalValue[position];
                    setSelectedItem(finalValue[position], "inactive_bar_color_preferences");
                    InActiveActionBar.setBackgroundColor(Color.parseColor(finalValue[position]));

                } else if (settingvalue.equals("bookmarks_imagery_preferences")) {
                    // Here the position itself is the value and setSelectedItem is not called; OK
                    // reads bookmarks_imagery_value instead.
                    bookmarks_imagery_value = position;
                    TypedArray imgs = getResources().obtainTypedArray(R.array.bookmarks_imagery);
                    // Same plain-or-image choice as the initial preview, using the current working
                    // bar color for the fill or the tint.
                    if (position == 0) {
                        DrawerActionBar.setBackgroundColor(Color.parseColor(bookmarks_color_bar_value));
                    } else {
                        DrawerActionBar.setBackgroundResource(imgs.getResourceId(position, 0));
                        imgs.recycle();
                        DrawerActionBar.getBackground().setColorFilter(Color.parseColor(bookmarks_color_bar_value), PorterDuff.Mode.MULTIPLY);
                    }
                } else if (settingvalue.equals("bookmarks_color_bar_preferences")) {
                    bookmarks_color_bar_value = finalValue[position];
                    setSelectedItem(finalValue[position], "bookmarks_color_bar_preferences");

                    // A bar color tap respects the current imagery: with an image background only
                    // the MULTIPLY tint is replaced, so the image stays.
                    if (bookmarks_imagery_value == 0) {
                        DrawerActionBar.setBackgroundColor(Color.parseColor(finalValue[position]));
                    } else {
                        DrawerActionBar.getBackground().setColorFilter(Color.parseColor(finalValue[position]), PorterDuff.Mode.MULTIPLY);
                    }
                } else if (settingvalue.equals("bookmarks_color_list_preferences")) {
                    bookmarks_color_list_value = finalValue[position];
                    setSelectedItem(finalValue[position], "bookmarks_color_list_preferences");
                    DrawerList.setBackgroundColor(Color.parseColor(finalValue[position]));

                } else if (settingvalue.equals("bookmarks_color_bar_preferences_text")) {
                    bookmarks_color_bar_value_text = finalValue[position];
                    setSelectedItem(finalValue[position], "bookmarks_color_bar_preferences_text");
                    DrawerActionBarText.setTextColor(Color.parseColor(finalValue[position]));

                } else if (settingvalue.equals("bookmarks_color_list_preferences_text")) {
                    bookmarks_color_list_value_text = finalValue[position];
                    setSelectedItem(finalValue[position], "bookmarks_color_list_preferences_text");
                    DrawerListText.setTextColor(Color.parseColor(finalValue[position]));

                    if (finalValue[position].toLowerCase().equals("#ffffffff")) {
                        DrawerListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_book_white));
                    } else {
                        DrawerListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_book_dark));
                    }
                } else if (settingvalue.equals("icons_style_preferences")) {
                    icons_style_value = finalValue[position];
                    setSelectedItem(finalValue[position], "icons_style_preferences");

                    // "normal" picks the folder icon by the current list text color, "flat" and
                    // "custom" use fixed icons, and "custom" also calls iconInfo.
                    if (finalValue[position].toLowerCase().equals("normal")) {

                        if (activefilelist_list_text_value.equals("#ffffffff")) {
                            ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_light));
                        } else {
                            ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder));
                        }

                    } else if (finalValue[position].toLowerCase().equals("flat")) {
                        ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_classic));
                    } else if (finalValue[position].toLowerCase().equals("custom")) {
                        ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.customfolder));
                        // iconInfo opens a second dialog over this one and creates the custom
                        // icons folder if it is absent.
                        iconInfo();
                    }
                } else if (settingvalue.equals("activefilelist_list_text_preferences")) {
                    activefilelist_list_text_value = finalValue[position];
                    setSelectedItem(finalValue[position], "activefilelist_list_text_preferences");
                    ListText.setTextColor(Color.parseColor(finalValue[position]));

                    // A text color tap changes the folder icon only under the normal style; the
                    // flat and custom icons do not depend on text color.
                    if (icons_style_value.toLowerCase().equals("normal")) {
                        if (finalValue[position].toLowerCase().equals("#ffffffff")) {
                            ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder_light));
                        } else {
                            ListIcon.setImageDrawable(getResources().getDrawable(R.drawable.folder));
                        }
                    }
                } else if (settingvalue.equals("activefilelist_list_background_preferences")) {
                    activefilelist_list_background_value = finalValue[position];
                    setSelectedItem(finalValue[position], "activefilelist_list_background_preferences");
                    List.setBackgroundColor(Color.parseColor(finalValue[position]));

                } else if (settingvalue.equals("accent_color_preferences")) {
                    accent_color_value = finalValue[position];
                    setSelectedItem(finalValue[position], "accent_color_preferences");

                    LayerDrawable fablayer = (LayerDrawable) Accent.getBackground();
                    GradientDrawable fabshape = (GradientDrawable) fablayer.findDrawableByLayerId(R.id.fab_surface);
                    // Same fab_surface recolor as when the dialog opened, now with the tapped
                    // color.
                    fabshape.setColor(Color.parseColor(finalValue[position]));
                }
            }
        });

        // Cancel reloads every working field and si_ selection from storage through init(), which
        // drops what grid taps changed this session. The preview views die with the dialog, so
        // they need no reset.
        new AlertDialog.Builder(this).setView(view).
                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Dismissing the dialog without pressing a button runs neither handler, so the
                    // taps of that session stay in both the working and si_ fields until the next
                    // init().
                    public void onClick(DialogInterface dialog, int which) {
                        //reset values
                        init();
                    }
                }).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // OK writes only the setting this dialog edits, taking its value from the si_
                    // selection. If no item was picked for that setting, that is the stored value
                    // loaded by init(). The working fields are not reloaded here, so they keep the
                    // picked values.
                    public void onClick(DialogInterface dialog, int pos) {
                        SharedPreferences.Editor editor = preferences.edit();

                        if (settingvalue.equals("bar_color_preferences")) {
                            editor.putString(BAR_COLOR, getSelectedItem("bar_color_preferences"));
                        } else if (settingvalue.equals("bar_color_text_preferences")) {
                            editor.putString(BAR_COLOR_TEXT, getSelectedItem("bar_color_text_preferences"));
                        } else if (settingvalue.equals("inactive_bar_color_preferences")) {
                            editor.putString(INACTIVE_BAR_COLOR, getSelectedItem("inactive_bar_color_preferences"));
                        } else if (settingvalue.equals("bookmarks_imagery_preferences")) {
                            // Imagery is saved from the working field since it has no pending si_
                            // twin; an unconfirmed imagery tap is undone only by Cancel's init()
                            // reload.
                            editor.putInt(BOOKMARKS_IMAGERY, bookmarks_imagery_value);
                        } else if (settingvalue.equals("bookmarks_color_bar_preferences")) {
                            editor.putString(BOOKMARKS_COLOR_BAR, getSelectedItem("bookmarks_color_bar_preferences"));
                        } else if (settingvalue.equals("bookmarks_color_list_preferences")) {
                            editor.putString(BOOKMARKS_COLOR_LIST, getSelectedItem("bookmarks_color_list_preferences"));
                        } else if (settingvalue.equals("bookmarks_color_bar_preferences_text")) {
                            editor.putString(BOOKMARKS_COLOR_BAR_TEXT, getSelectedItem("bookmarks_color_bar_preferences_text"));
                        } else if (settingvalue.equals("bookmarks_color_list_preferences_text")) {
                            editor.putString(BOOKMARKS_COLOR_LIST_TEXT, getSelectedItem("bookmarks_color_list_preferences_text"));
                        } else if (settingvalue.equals("icons_style_preferences")) {
                            editor.putString(ICONS_STYLE, getSelectedItem("icons_style_preferences"));
                        } else if (settingvalue.equals("activefilelist_list_text_preferences")) {
                            editor.putString(ACTIVE_FILELIST_LIST_TEXT, getSelectedItem("activefilelist_list_text_preferences"));
                        } else if (settingvalue.equals("activefilelist_list_background_preferences")) {
                            editor.putString(ACTIVE_FILELIST_LIST_BACKGROUND, getSelectedItem("activefilelist_list_background_preferences"));
                        } else if (settingvalue.equals("accent_color_preferences")) {
                            editor.putString(ACCENT_COLOR, getSelectedItem("accent_color_preferences"));
                        }

                        // apply() updates the in-memory values at once and writes to disk in the
                        // background, so later reads in this process see the new value right away.
                        editor.apply();
                    }
                }).show();
    }

    /**
     * Shows where custom folder icons are read from. The text resource's "#$" placeholder is
     * replaced by the icons directory under external storage, and that directory is created with
     * mkdirs if it does not exist. The result of mkdirs is not checked, so the dialog still shows
     * when creation fails.
     */
    private void iconInfo() {
        LayoutInflater inf = LayoutInflater.from(this);
        View view = inf.inflate(R.layout.iconinfodialog, null);

        TextView textview = (TextView) view.findViewById(R.id.filelist);
        // String.replace swaps every "#$" occurrence. The storage File is joined to the suffix
        // through its toString, which gives its path.
        textview.setText(getString(R.string.customiconstext).replace("#$", Environment.getExternalStorageDirectory() + "/ixtetra/icons"));

        File folder = new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons");

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // The neutral button has a null listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(this).setView(view)
                .setTitle(R.string.customicons)
                .setNeutralButton(R.string.ok, null).show();
    }

    /**
     * Records a tapped value as the pending choice for the named setting. The names match the
     * literals passed from the picker listeners; an unknown name, or
     * bookmarks_imagery_preferences, changes nothing.
     */
    protected void setSelectedItem(String value, String settingvalue) {
        if (settingvalue.equals("bar_color_preferences")) {
            si_bar_color_value = value;
        } else if (settingvalue.equals("bar_color_text_preferences")) {
            si_bar_color_text_value = value;
        } else if (settingvalue.equals("inactive_bar_color_preferences")) {
            si_inactive_bar_color_value = value;
        } else if (settingvalue.equals("bookmarks_color_bar_preferences")) {
            si_bookmarks_color_bar_value = value;
        } else if (settingvalue.equals("bookmarks_color_list_preferences")) {
            si_bookmarks_color_list_value = value;
        } else if (settingvalue.equals("bookmarks_color_bar_preferences_text")) {
            si_bookmarks_color_bar_value_text = value;
        } else if (settingvalue.equals("bookmarks_color_list_preferences_text")) {
            si_bookmarks_color_list_value_text = value;
        } else if (settingvalue.equals("icons_style_preferences")) {
            si_icons_style_value = value;
        } else if (settingvalue.equals("activefilelist_list_text_preferences")) {
            si_activefilelist_list_text_value = value;
        } else if (settingvalue.equals("activefilelist_list_background_preferences")) {
            si_activefilelist_list_background_value = value;
        } else if (settingvalue.equals("accent_color_preferences")) {
            si_accent_color_value = value;
        }
    }

    /**
     * Returns the pending choice for a setting, the stored value if none was picked, or null for
     * an unknown name.
     */
    private String getSelectedItem(String settingvalue) {
        // Starts as null so an unmatched name returns null. The OK handler only asks for names
        // listed here, so its putString calls receive a value.
        String selecteditem = null;

        if (settingvalue.equals("bar_color_preferences")) {
            selecteditem = si_bar_color_value;
        } else if (settingvalue.equals("bar_color_text_preferences")) {
            selecteditem = si_bar_color_text_value;
        } else if (settingvalue.equals("inactive_bar_color_preferences")) {
            selecteditem = si_inactive_bar_color_value;
        } else if (settingvalue.equals("bookmarks_color_bar_preferences")) {
            selecteditem = si_bookmarks_color_bar_value;
        } else if (settingvalue.equals("bookmarks_color_list_preferences")) {
            selecteditem = si_bookmarks_color_list_value;
        } else if (settingvalue.equals("bookmarks_color_bar_preferences_text")) {
            selecteditem = si_bookmarks_color_bar_value_text;
        } else if (settingvalue.equals("bookmarks_color_list_preferences_text")) {
            selecteditem = si_bookmarks_color_list_value_text;
        } else if (settingvalue.equals("icons_style_preferences")) {
            selecteditem = si_icons_style_value;
        } else if (settingvalue.equals("activefilelist_list_text_preferences")) {
            selecteditem = si_activefilelist_list_text_value;
        } else if (settingvalue.equals("activefilelist_list_background_preferences")) {
            selecteditem = si_activefilelist_list_background_value;
        } else if (settingvalue.equals("accent_color_preferences")) {
            selecteditem = si_accent_color_value;
        }
        return selecteditem;
    }

    /**
     * Checkbox states are saved on every pause, including when the activity finishes through the
     * up button or moves to the background, so there is no separate save on exit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
    }

    /**
     * Save preferences values
     */
    private void savePreferences() {
        // Open Editor
        SharedPreferences.Editor editor = preferences.edit();

        // Add preferences
        editor.putBoolean(THUMBNAILS_CHECKBOX, thumbnail_preferences.isChecked());
        // Only checkbox states are written here; color, style and imagery settings are saved by
        // the picker dialog's OK button instead.
        editor.putBoolean(ROOT_CHECKBOX, rootaccess_preferences.isChecked());
        editor.putBoolean(TWOWINDOWS_CHECKBOX, showtwowindows_preferences.isChecked());
        editor.putBoolean(DARKTHEME_CHECKBOX, usedarktheme_preferences.isChecked());
        editor.putBoolean(CLOSEBUTTON_CHECKBOX, showclosebutton_preferences.isChecked());
        editor.putBoolean(VIEWANDSORTBUTTON_CHECKBOX, showviewandsortbutton_preferences.isChecked());
        editor.putBoolean(ARROWSBUTTON_CHECKBOX, showarrowsbutton_preferences.isChecked());
        editor.putBoolean(SHOW_ROOT_DIR_CHECKBOX, showrootdir_preferences.isChecked());
        editor.putBoolean(CLOSE_WHEN_GET_HOME_DIR_CHECKBOX, closewhengethomedir_preferences.isChecked());
        editor.putBoolean(DIRECTLY_BACK_TO_HOMEPAGE_CHECKBOX, directlybacktohomepage_preferences.isChecked());
        editor.putBoolean(FULLFILENAME_CHECKBOX, fullfilename_preferences.isChecked());
        editor.putBoolean(LOAD_FOLDER_ANIMATION_CHECKBOX, loadfolderanimation_preferences.isChecked());
        editor.putBoolean(NARROW_BAR_CHECKBOX, narrowactionbar_preferences.isChecked());
        editor.putBoolean(NARROW_BOOKMARKS_BAR_CHECKBOX, narrowbookmarksactionbar_preferences.isChecked());
        editor.putBoolean(NUMBER_OF_ELEMENTS_CHECKBOX, numberofelements_preferences.isChecked());
        editor.putBoolean(BOTTOM_CAB_BAR, bottomCABbar_preferences.isChecked());
        // Written even when this checkbox was removed on older Android, using the value
        // initPreferences set. The commit below is synchronous, unlike the dialog's apply, so the
        // values are on disk before savePreferences returns.
        editor.putBoolean(COLORED_NAVIGATIONBAR_CHECKBOX, colorednavigationbar_preferences.isChecked());

        // Save information
        editor.commit();
    }

}

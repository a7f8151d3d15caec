/*
 * Builds and shows a properties dialog for a path. It reads the accent colour and the saved
 * home-storage names from preferences, picks a title for the path, and chooses an ordered list of
 * tab layouts from the mode and the kind of path. Both go to ViewPagerPropertiesAdapter, which
 * fills the pager. The mode is "home", the path of a ".zip" archive that holds dirPath, or
 * anything else for a plain filesystem path. Each call overwrites the static fields, so
 * closeDialog acts on the dialog from the latest call and must only run after propertiesFile.
 */
package pl.ixtetra.kormateusz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PropertiesWindow implements ViewPager.OnPageChangeListener {

    /**
     * Holds only the most recently shown dialog; a second propertiesFile call replaces it.
     */
    private static AlertDialog alertdialog;

    private static ViewPager pager;
    private static PagerAdapter mPagerAdapter;
    private static ArrayList<Integer> tabs;
    private static SharedPreferences preferences;
    private static final String PREFERENCES_NAME = "Preferences";
    private static final String ACCENT_COLOR = "accent_color";
    private static String accent_color;

    /**
     * Two index-aligned lists rebuilt on every call: the name at index i belongs to the path at
     * index i, so a path's indexOf gives the position of its saved name.
     */
    public static ArrayList<String> home_storages_names = new ArrayList<String>();
    public static ArrayList<String> home_storages_pathes = new ArrayList<String>();

    public static void propertiesFile(final Context context, final Activity activity, String dirPath, String mode, final boolean usedarktheme, boolean rootaccess) {

        View view = LayoutInflater.from(context).inflate(R.layout.propertiesdialog, null);

        // MODE_MULTI_PROCESS re-reads the file so values written by another process are seen.
        preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        // Falls back to this ARGB colour when no accent has been saved; the string goes to the
        // adapter unparsed.
        accent_color = preferences.getString(ACCENT_COLOR, "#ffd32f2f");

        home_storages_names.clear();
        home_storages_pathes.clear();
        // Saved storages are kept as a count plus keys "pathes_0", "names_0", "pathes_1" and so
        // on, so a count of 2 reads four keys. A missing key adds null, which keeps both lists the
        // same length.
        int size = preferences.getInt("home_storages_pathes_size", 0);
        for (int i = 0; i < size; i++) {
            home_storages_pathes.add(preferences.getString("pathes_" + i, null));
            home_storages_names.add(preferences.getString("names_" + i, null));
        }

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView titlename = (TextView) view.findViewById(R.id.titlename);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.close:
                        closeDialog();
                        return true;
                }
                return false;
            }
        });

        toolbar.inflateMenu(R.menu.propertiestoolbarmenu);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tablayout);

        File file = new File(dirPath);

        // A saved home-storage name wins when the path is one of them. Otherwise the root shows a
        // localized label alone, while internal storage and mounted volumes show a label followed
        // by the folder name in brackets.
        if (file.getPath().equals("/")) {

            if (home_storages_pathes.contains(file.getPath())) {
                int index = home_storages_pathes.indexOf(dirPath);
                titlename.setText(home_storages_names.get(index));
            } else {
                titlename.setText(R.string.rootdir);
            }

        } else if (file.getPath().equals(Environment.getExternalStorageDirectory().getPath())) {
            // Example: if external storage is "/storage/emulated/0", getName is "0", so the title
            // is the internal-memory label followed by " (0)".
            if (home_storages_pathes.contains(file.getPath())) {
                int index = home_storages_pathes.indexOf(dirPath);
                titlename.setText(home_storages_names.get(index) + " (" + file.getName() + ")");
            } else {
                titlename.setText(activity.getString(R.string.internalmemory) + " (" + file.getName() + ")");
            }
        } else if (FileIOService.getExternalMounts().contains(file.getPath())) {
            // The USB test is a case-insensitive substring match on the last path segment, so a
            // mount named "UsbDrive1" gets the USB label.
            if (file.getName().toLowerCase().contains("usb")) {
                if (home_storages_pathes.contains(file.getPath())) {
                    int index = home_storages_pathes.indexOf(dirPath);
                    titlename.setText(home_storages_names.get(index) + " (" + file.getName() + ")");
                } else {
                    titlename.setText(activity.getString(R.string.usbstorage) + " (" + file.getName() + ")");
                }
            } else {
                if (home_storages_pathes.contains(file.getPath())) {
                    int index = home_storages_pathes.indexOf(dirPath);
                    titlename.setText(home_storages_names.get(index) + " (" + file.getName() + ")");
                } else {
                    titlename.setText(activity.getString(R.string.externalmemory) + " (" + file.getName() + ")");
                }
            }
        } else {
            // Any other path shows only its last segment, e.g. "/sdcard/Music" shows "Music".
            titlename.setText(file.getName());
        }

        // Layouts are added in the order the pager shows them.
        tabs = new ArrayList<Integer>();

        // The root directory never shows the tab strip; in home mode it gets only the storage tab.
        if (dirPath.equals("/"))
            tabLayout.setVisibility(View.GONE);

        if (mode.equals("home")) {
            tabs.add(R.layout.properties_storage_tab);
            if (!dirPath.equals("/")) {
                tabs.add(R.layout.properties_filestype_tab);
                tabs.add(R.layout.properties_topfiles_tab);
                tabs.add(R.layout.properties_permissions_tab);
            }
        } else if (mode.toLowerCase().endsWith(".zip")) {

            // Output to standard out only; it does not affect the dialog.
            System.out.println("DIRPATH : " + dirPath);
            System.out.println("MODE : " + mode);

            // Turn the path into an entry name relative to the archive. Only a folder gets the
            // trailing slash that marks a directory entry; a file stored in the archive keeps its
            // name. Entries may be stored with or without a leading slash.
            if (!dirPath.equals(mode)) {
                // Example: mode "/sdcard/a.zip" and dirPath "/sdcard/a.zip/docs" give "/docs". The
                // lookup tries "docs" and then "/docs", and unless one of them is a file entry the
                // name becomes "/docs/".
                if (dirPath.startsWith(mode)) {
                    dirPath = dirPath.substring(mode.length());
                    ZipEntry stored = null;
                    try {
                        ZipFile zip = new ZipFile(mode);
                        stored = zip.getEntry(dirPath.substring(1));
                        if (stored == null)
                            stored = zip.getEntry(dirPath);
                        zip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // If opening the archive fails, stored stays null and the path is treated as a
                    // folder.
                    if (stored == null || stored.isDirectory())
                        dirPath = dirPath + "/";
                }
            }

            // The entry is built only to test its name, since ZipEntry.isDirectory is true when
            // the name ends in "/". When dirPath equals the archive path it keeps its ".zip"
            // ending, so the archive itself gets the single file tab.
            ZipEntry entry = new ZipEntry(dirPath);

            if (entry.isDirectory()) {
                tabs.add(R.layout.properties_storage_tab);
                tabs.add(R.layout.properties_filestype_tab);
            } else {
                tabs.add(R.layout.properties_file_tab);
                tabLayout.setVisibility(View.GONE);
            }

        } else {
            // A folder that cannot be read gets only the storage tab; a readable one also gets the
            // file-type and top-files tabs.
            if (file.isDirectory()) {
                if (file.canRead()) {
                    tabs.add(R.layout.properties_storage_tab);
                    tabs.add(R.layout.properties_filestype_tab);
                    tabs.add(R.layout.properties_topfiles_tab);
                } else {
                    tabs.add(R.layout.properties_storage_tab);
                }
            } else {
                tabs.add(R.layout.properties_file_tab);
                // The test runs on the lower-cased path, so "PHOTO.JPG" matches. Only these eight
                // endings add the extra tab, which sits between the file tab and the sums tab.
                if (file.getPath().toLowerCase().endsWith(".jpg")
                        || file.getPath().toLowerCase().endsWith(".jpeg")
                        || file.getPath().toLowerCase().endsWith(".png")
                        || file.getPath().toLowerCase().endsWith(".bmp")
                        || file.getPath().toLowerCase().endsWith(".apk")
                        || file.getPath().toLowerCase().endsWith(".mp3")
                        || file.getPath().toLowerCase().endsWith(".wav")
                        || file.getPath().toLowerCase().endsWith(".m4a")) {
                    tabs.add(R.layout.properties_extra_tab);
                }
                tabs.add(R.layout.properties_sums_tab);
            }
            // Every other non-home, non-zip path ends with the permissions tab. The root directory
            // has no rwx string to show (getPermissions gives "dr-"), as in home mode.
            if (!dirPath.equals("/"))
                tabs.add(R.layout.properties_permissions_tab);
        }

        pager = (ViewPager) view.findViewById(R.id.viewpager);
        // The adapter receives dirPath after any rewrite, so in zip mode it gets the entry name
        // inside the archive, such as "/docs/", while mode still holds the archive path.
        mPagerAdapter = new ViewPagerPropertiesAdapter(context, activity, dirPath, tabs, mode, rootaccess, usedarktheme, accent_color);
        pager.setAdapter(mPagerAdapter);
        tabLayout.setupWithViewPager(pager);

        if (usedarktheme) {
            toolbar.getMenu().findItem(R.id.close).setIcon(R.drawable.close_white);
            titlename.setTextColor(context.getResources().getColor(R.color.lightlabel));
        }

        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
        alertdialog = alertbuilder.create();
        alertdialog.setView(view);
        alertdialog.show();
        // AlertDialog may set these flags while setting up its content, which keeps views in the
        // custom layout from taking focus or the soft keyboard. Clearing them after show() lets
        // them take input.
        alertdialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * The field is null until the first propertiesFile call.
     */
    public static void closeDialog() {
        alertdialog.cancel();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}

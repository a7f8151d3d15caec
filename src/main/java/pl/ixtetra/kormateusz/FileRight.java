/*
 * A file-list pane that lists a folder, the entry folders of a zip archive, search results or the
 * storage list, and hands every file operation to the activity through mCallback. Navigation goes
 * through getDirRight, getZipRight or home: show writes the path into textright, the path bar and
 * the activity, then a getDir task lists in the background and, if it is still lastTask when it
 * finishes, replaces pathright, which quickRefresh sorts and wraps in a new adapter before the
 * saved scroll position is restored. A selection, started by a long press or an icon tap, is
 * copied into the activity's selected-files list by createFileListFromSelected before each action
 * callback runs. The row menu runs the same actions on one row by setting rowpath around the call.
 * The left pane is found by its tag and is used to reset its own bar and history, to open paths
 * there and to show or hide the floating buttons.
 */
package pl.ixtetra.kormateusz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import pl.ixtetra.kormateusz.adapters.*;

/**
 * The right file-list pane, the counterpart of FileLeft. Its mode is kept in moderight ("file",
 * "home", "search" or the path of an open archive) and its path in textright, both mirrored into
 * the activity (moderight, dirPathRight) so the left pane can take the location over when the
 * second window closes. The callbacks go to the activity through FileLeft's listener, and the
 * paste, move and extract buttons are shown and hidden through FileLeft, which keeps both panes
 * and the activity in step.
 */
@SuppressWarnings("deprecation")
public class FileRight extends Fragment implements View.OnClickListener {

    /**
     * Forward history for nextbutton. Opening a folder or an archive clears it.
     */
    public ArrayList<String> backpathright = new ArrayList<String>();
    //entry names of the open archive, read once per archive
    public ArrayList<String> zippathright = new ArrayList<String>();
    /**
     * zipmode() treats any mode ending in ".zip", in any letter case, as an open archive, so this
     * field alone decides whether archive or folder listing, adapter and path handling are used.
     */
    public String moderight = "file";
    /**
     * Kept in step with backpathright: clearForward disables it, oneBackRight enables it when it
     * pushes an entry, and oneForwardRight and onCreateView set it from whether the list is empty.
     */
    public View nextbutton;
    /**
     * The three floating buttons. Their fill is the accent colour, and onResume sets their
     * visibility from what the activity remembers.
     */
    public ImageButton paste;
    public ImageButton move;
    public ImageButton extract;
    /**
     * Set in onResume from the activity's strings; visiblefab is true when any one of the three
     * buttons is shown.
     */
    boolean visiblepaste = false;
    boolean visiblemove = false;
    boolean visibleextract = false;
    public boolean visiblefab = false;

    //list of files and folders the adapter shows
    private ArrayList<String> pathright = new ArrayList<String>();
    /**
     * A list copy of the hidden_elements preference set, so adding and removing here leaves the
     * returned set alone. normalDir leaves these paths out unless hidden files are shown.
     */
    private ArrayList<String> hiddenelements;

    /**
     * Several of these point at either the tall or the small variant of a bar, chosen once in
     * onCreateView by the narrowactionbar setting.
     */
    private LinearLayout StatusBar, ActionBar1, ActionBar2, NavigationBar, SearchBar, CABActionBar, emptybox, pathbar;
    private CustomHorizontalScrollView horizontalscrollpathbar;
    private ListView FileList;
    private View backbutton, search, closesearch, clearsearch, closeCAB;
    private TextView textright, searchtext, emptytext, CABcount;
    private EditText searchedit;
    private Toolbar CABtoolbar;

    /**
     * Only the adapter that matches zipmode() is read by checkedPositions and toggleChecked.
     * quickRefresh builds a new one on each listing, and searchright builds a files adapter.
     */
    private AdapterFiles adapterfilesright;
    private AdapterArchives adapterarchivesright;

    //only the newest listing task may fill the list
    private getDir lastTask;

    /**
     * True from createCAB until hideCAB. While it is set, a row tap toggles its check mark instead
     * of opening it, and the bar buttons only end the selection.
     */
    private boolean multiplSelectionMode = false;
    //the row the row menu acts on, else null and the selection bar acts on the checked rows
    private String rowpath;

    //settings
    private boolean rootaccess, userecyclebin, showrootdir, directlybacktohomepage, hidden_files_right;
    /**
     * Read once in onCreateView, so a changed preference takes effect only when the view is
     * created again.
     */
    private int icon_size_right;
    private String sortby_right, view_type_right, bar_color, bar_color_text, inactive_bar_color;

    /**
     * Set in onAttach; every action and the lightRight call that marks this pane active go through
     * it.
     */
    FileLeft.FileLeftListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the hosting activity does not implement
        // FileLeft.FileLeftListener.
        super.onAttach(activity);
        mCallback = (FileLeft.FileLeftListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The left pane's layout is reused, so the unused left-only views are hidden below.
        View FView = inflater.inflate(R.layout.fileleft, container, false);
        IxteTraActivity act = (IxteTraActivity) getActivity();
        // Recorded so the activity, and through it the left pane, can find this fragment by tag.
        act.TagFragmentFileRight = getTag();

        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS);
        sortby_right = preferences.getString("sort_files_right", "byname_ascending_folderfirst");
        hidden_files_right = preferences.getBoolean("hidden_files_right", false);
        icon_size_right = preferences.getInt("icon_size_right", 68);
        view_type_right = preferences.getString("view_type_right", "simplelist");
        bar_color = preferences.getString("bar_color", "#ff1976d2");
        bar_color_text = preferences.getString("bar_color_text", "#ffffffff");
        inactive_bar_color = preferences.getString("inactive_bar_color", "#ff1565c0");
        rootaccess = preferences.getBoolean("rootaccess", false);
        showrootdir = preferences.getBoolean("showrootdir", false);
        directlybacktohomepage = preferences.getBoolean("directlybacktohomepage", true);
        userecyclebin = preferences.getBoolean("userecyclebin", false);
        boolean smallbar = preferences.getBoolean("narrowactionbar", false);
        // A new list copy each time the view is created, so hide and show changes made earlier
        // only survive through the left pane and the preference.
        hiddenelements = new ArrayList<String>(preferences.getStringSet("hidden_elements", new HashSet<String>()));

        // The same layout as the left pane. The tall or the small bar is used, the other one is
        // hidden, and the buttons this pane does not offer are hidden too.
        FView.findViewById(R.id.ActionIconBar).setVisibility(smallbar ? View.GONE : View.VISIBLE);
        FView.findViewById(R.id.ActionBarSeperator).setVisibility(smallbar ? View.GONE : View.VISIBLE);
        // Hides whichever of the two bar variants is not in use; the chosen one is made visible on
        // the next lines.
        FView.findViewById(smallbar ? R.id.ActionBar2 : R.id.ActionBarSmall).setVisibility(View.GONE);
        ActionBar2 = (LinearLayout) FView.findViewById(smallbar ? R.id.ActionBarSmall : R.id.ActionBar2);
        ActionBar2.setVisibility(View.VISIBLE);
        NavigationBar = (LinearLayout) FView.findViewById(smallbar ? R.id.NavigationBarSmall : R.id.NavigationBar);
        textright = (TextView) FView.findViewById(smallbar ? R.id.textleftSmall : R.id.textleft);
        // textright stays hidden but holds the pane's current path; onClick, writable,
        // oneBackRight and the search all read their location from its text.
        textright.setVisibility(View.GONE);
        horizontalscrollpathbar = (CustomHorizontalScrollView) FView.findViewById(smallbar ? R.id.horizontalscrollpathbarSmall : R.id.horizontalscrollpathbar);
        pathbar = (LinearLayout) FView.findViewById(smallbar ? R.id.pathbarSmall : R.id.pathbar);
        search = FView.findViewById(smallbar ? R.id.searchSmall : R.id.search);
        SearchBar = (LinearLayout) FView.findViewById(smallbar ? R.id.SearchBarSmall : R.id.SearchBar);
        closesearch = FView.findViewById(smallbar ? R.id.closesearchSmall : R.id.closesearch);
        searchedit = (EditText) FView.findViewById(smallbar ? R.id.searcheditSmall : R.id.searchedit);
        searchtext = (TextView) FView.findViewById(smallbar ? R.id.searchtextSmall : R.id.searchtext);
        clearsearch = FView.findViewById(smallbar ? R.id.clearsearchSmall : R.id.clearsearch);
        // Buttons and views of the shared layout that this pane does not offer.
        for (int id : new int[]{R.id.drawer, R.id.drawerSmall, R.id.close, R.id.view, R.id.sort, R.id.menu, R.id.menuSmall,
                R.id.menuSearchSmall, R.id.CABBottomActionBar, R.id.directorynumber, R.id.shadowleft, R.id.shadowright}) {
            FView.findViewById(id).setVisibility(View.GONE);
        }
        backbutton = FView.findViewById(R.id.backbutton);
        nextbutton = FView.findViewById(R.id.nextbutton);
        // backpathright is a field of the fragment, so forward history that outlives a recreated
        // view keeps the button enabled.
        nextbutton.setEnabled(!backpathright.isEmpty());
        if (!preferences.getBoolean("showarrowsbutton", false)) {
            backbutton.setVisibility(View.GONE);
            nextbutton.setVisibility(View.GONE);
        }

        StatusBar = (LinearLayout) FView.findViewById(R.id.StatusBar);
        LinearLayout CABStatusBar = (LinearLayout) FView.findViewById(R.id.CABStatusBar);
        // From KitKat on, the two status-bar strips take the platform's status_bar_height
        // dimension, or 0 when that resource is not found. Below KitKat they keep the layout's own
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
            StatusBar.getLayoutParams().height = height;
            CABStatusBar.getLayoutParams().height = height;
            StatusBar.setVisibility(View.VISIBLE);
            CABStatusBar.setVisibility(View.VISIBLE);
        }
        ActionBar1 = (LinearLayout) FView.findViewById(R.id.ActionBar1);
        CABActionBar = (LinearLayout) FView.findViewById(R.id.CABActionBar);
        closeCAB = FView.findViewById(R.id.closeCAB);
        CABcount = (TextView) FView.findViewById(R.id.CABcount);
        CABtoolbar = (Toolbar) FView.findViewById(R.id.CABtoolbar);
        CABtoolbar.inflateMenu(R.menu.rowselection);
        CABtoolbar.setOnMenuItemClickListener(CABtoolbarOnMenuItemClickListener);

        paste = (ImageButton) FView.findViewById(R.id.paste);
        move = (ImageButton) FView.findViewById(R.id.move);
        extract = (ImageButton) FView.findViewById(R.id.extract);
        String accent_color = preferences.getString("accent_color", "#ffd32f2f");
        // One listener for all of them; onClick tells them apart by view id.
        for (View v : new View[]{backbutton, nextbutton, search, closesearch, clearsearch, closeCAB, paste, move, extract}) {
            v.setOnClickListener(this);
        }
        // Each button's background must be a LayerDrawable whose fab_surface layer is a
        // GradientDrawable; any other drawable makes these casts throw.
        for (ImageButton fab : new ImageButton[]{paste, move, extract}) {
            ((GradientDrawable) ((LayerDrawable) fab.getBackground()).findDrawableByLayerId(R.id.fab_surface)).setColor(Color.parseColor(accent_color));
        }

        // The test is an exact, case-insensitive match: "#FFFFFFFF" gives the white icons, while
        // "#fffffffe" or any other colour gives the dark ones.
        boolean white = bar_color_text.toLowerCase().equals("#ffffffff");
        ((ImageButton) backbutton).setImageResource(white ? R.drawable.back_button_white : R.drawable.back_button_dark);
        ((ImageButton) nextbutton).setImageResource(white ? R.drawable.forward_button_white : R.drawable.forward_button_dark);
        ((ImageButton) search).setImageResource(white ? R.drawable.search_button_white : R.drawable.search_button_dark);
        ((ImageButton) closesearch).setImageResource(white ? R.drawable.back_button_white : R.drawable.back_button_dark);
        ((ImageButton) clearsearch).setImageResource(white ? R.drawable.clear_white : R.drawable.clear_dark);
        ((ImageButton) closeCAB).setImageResource(white ? R.drawable.back_button_white : R.drawable.back_button_dark);
        searchtext.setTextColor(Color.parseColor(bar_color_text));
        searchedit.setTextColor(Color.parseColor(bar_color_text));
        CABcount.setTextColor(Color.parseColor(bar_color_text));
        // IxteTraActivity.light names the active pane; only "right" gives this pane the active
        // colour at start.
        colorBars(IxteTraActivity.light.equals("right") ? bar_color : inactive_bar_color);

        // Enter starts the search in the folder this pane shows.
        searchedit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event of Enter starts a search, so one press searches once;
                // other keys return false and type as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((IxteTraActivity) getActivity()).hideKeyboard(searchedit);
                    mCallback.SearchFile(searchedit.getText().toString(), textright.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Only the background colour setting for the active list is read here.
        FView.findViewById(R.id.linearleft).setBackgroundColor(Color.parseColor(preferences.getString("activefilelist_list_background", "#fffafafa")));
        emptybox = (LinearLayout) FView.findViewById(R.id.emptybox);
        emptytext = (TextView) FView.findViewById(R.id.emptytext);
        FileList = (ListView) FView.findViewById(R.id.FileList);
        // Rows are drawn without a divider.
        FileList.setDividerHeight(0);
        FileList.setOnItemClickListener(onItemClickListenerRight);
        FileList.setOnItemLongClickListener(onItemLongClickListenerRight);
        FileList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The scroll position is kept in the activity, where the left pane reads it when
                // it takes this pane's location over.
                if (scrollState == SCROLL_STATE_IDLE && getActivity() != null) {
                    // The top of the first visible child, in pixels, is the offset that the
                    // "remembered" listing hands to setSelectionFromTop; with no child the offset
                    // is 0.
                    View v = FileList.getChildAt(0);
                    ((IxteTraActivity) getActivity()).indexright = FileList.getFirstVisiblePosition();
                    ((IxteTraActivity) getActivity()).topright = (v == null) ? 0 : v.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Touching the pane makes it the active one. false lets each view handle the touch as well.
        View.OnTouchListener light = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs for every touch, including each move event.
                mCallback.lightRight();
                return false;
            }
        };
        FileList.setOnTouchListener(light);
        ActionBar1.setOnTouchListener(light);
        ActionBar2.setOnTouchListener(light);
        horizontalscrollpathbar.setOnTouchListener(light);

        // Shows what the activity remembers for this pane, else the home folder setting.
        moderight = act.moderight;
        // With nothing remembered, the homedir setting is used, and "/" when that is unset too.
        String dir = act.dirPathRight != null ? act.dirPathRight : preferences.getString("homedir", "/");
        if (moderight.toLowerCase().endsWith(".zip")) {
            // Example: mode "/sdcard/a.zip" and remembered path "/sdcard/a.zip/docs" give the
            // entry folder "/docs/"; a remembered path equal to the archive gives "/". getZipRight
            // then takes its in-archive branch because moderight already names the archive.
            getZipRight(dir.equals(moderight) ? "/" : dir.substring(moderight.length()) + "/", "remembered");
        } else if (moderight.equals("home") || !new File(dir).isDirectory()) {
            // A remembered path that is no longer a folder falls back to the storage list.
            home();
        } else {
            // A remembered "search" mode also lands here, since dirPathRight still holds the
            // folder that was searched, so the folder is listed again and the mode becomes "file".
            getDirRight(dir, "remembered");
        }
        return FView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The floating buttons follow what the activity remembers, as in the left pane.
        IxteTraActivity act = (IxteTraActivity) getActivity();
        // Only contains("visible") is tested, so any string holding that word shows the button.
        visiblepaste = act.getVisiblePaste().contains("visible");
        visiblemove = act.getVisibleMove().contains("visible");
        visibleextract = act.getVisibleExtract().contains("visible");
        // Recomputed on every resume from the three flags.
        visiblefab = visiblepaste || visiblemove || visibleextract;
        paste.setVisibility(visiblepaste ? View.VISIBLE : View.GONE);
        move.setVisibility(visiblemove ? View.VISIBLE : View.GONE);
        extract.setVisibility(visibleextract ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when no fragment with the left pane's tag is in the manager; createCAB checks
     * for that.
     */
    private FileLeft fileLeft() {
        return (FileLeft) getActivity().getSupportFragmentManager().findFragmentByTag(((IxteTraActivity) getActivity()).TagFragmentFileLeft);
    }

    /**
     * Example: "/sdcard/Backup.ZIP" counts as an archive, and "home", "file" and "search" do not.
     */
    private boolean zipmode() {
        return moderight.toLowerCase().endsWith(".zip");
    }

    /**
     * Called after a place is opened by choice, so forward history only lasts through back and
     * forward steps.
     */
    private void clearForward() {
        backpathright.clear();
        nextbutton.setEnabled(false);
    }

    private AdapterView.OnItemClickListener onItemClickListenerRight = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // pathright is the list the current adapter shows, so a row position indexes it
            // directly.
            String path = pathright.get(position);
            if (multiplSelectionMode) {
                toggleChecked(position);
            } else if (!zipmode()) {
                File file = new File(path);
                // A .zip file is opened as an archive inside this pane; any other file goes to the
                // activity.
                if (file.isDirectory() || file.getName().toLowerCase().endsWith(".zip")) {
                    // An unreadable folder opens only with root access.
                    if (file.isDirectory() && !file.canRead() && !rootaccess) {
                        Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                        return;
                    }
                    ((IxteTraActivity) getActivity()).indexrightlist.add(FileList.getFirstVisiblePosition());
                    // Closing the search first resets the mode to "file" and brings back the
                    // navigation bar before the new listing.
                    if (SearchBar.getVisibility() == View.VISIBLE) {
                        closeSearchBarDirectory();
                    }
                    if (file.isDirectory()) {
                        getDirRight(path, "normal");
                    } else {
                        getZipRight(path, "normal");
                    }
                    clearForward();
                } else {
                    mCallback.openfile(path);
                }
            } else if (new ZipEntry(path).isDirectory()) {
                ((IxteTraActivity) getActivity()).indexrightlist.add(FileList.getFirstVisiblePosition());
                getZipRight(path, "normal");
                clearForward();
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListenerRight = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press on the storage list is consumed without starting a selection.
            if (!moderight.equals("home")) {
                if (!multiplSelectionMode) {
                    createCAB();
                }
                // On an already checked row in selection mode this unchecks it, and the bar closes
                // if that was the last one.
                toggleChecked(position);
            }
            return true;
        }
    };

    /**
     * The icon's tag must be the row position as an Integer; it is used both to index the rows and
     * to toggle the check mark.
     */
    private View.OnClickListener onIconClickListenerRight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.lightRight();
            if (!multiplSelectionMode) {
                createCAB();
            }
            toggleChecked((Integer) v.getTag());
        }
    };

    /**
     * The row's tag must likewise be its position as an Integer.
     */
    private View.OnClickListener onItemMenuClickListenerRight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.lightRight();
            final String path = pathright.get((Integer) v.getTag());
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.inflate(R.menu.popupcontextleft);
            FileLeft.hideRowMenuItems(getContext(), popupMenu, path, moderight, hiddenelements);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // rowpath makes createFileListFromSelected take this row alone; it is cleared
                    // afterwards so later bar actions use the checked rows again.
                    rowpath = path;
                    boolean done = onRowMenuItemClick(item, path);
                    rowpath = null;
                    return done;
                }
            });
            popupMenu.show();
        }
    };

    /**
     * The row menu. The items the selection bar has act through it, on this row alone.
     */
    private boolean onRowMenuItemClick(MenuItem item, String path) {
        // Used for the parent folder, the name and the readability checks below.
        File file = new File(path);
        FileLeft fileleft = fileLeft();
        switch (item.getItemId()) {
            case R.id.opennextto:
                // The pane next to this one is the left one. An unreadable folder opens only with
                // root access.
                if (!zipmode() && !file.canRead() && !rootaccess) {
                    Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The left pane is reset first: its selection ends, its search closes and its
                // forward history is cleared before it lists the path.
                fileleft.hideCAB();
                fileleft.closeSearchBarDirectory();
                fileleft.backpathleft.clear();
                fileleft.nextbutton.setEnabled(false);
                // In an archive, path is an entry folder such as "/docs/". The left pane's entry
                // list is cleared so it reads the archive again, and it takes this archive as its
                // mode so getZipLeft treats path as an entry folder.
                if (zipmode()) {
                    fileleft.zippathleft.clear();
                    fileleft.modeleft = moderight;
                    ((IxteTraActivity) getActivity()).modeleft = moderight;
                    fileleft.getZipLeft(path, "normal");
                } else {
                    fileleft.getDirLeft(path, "normal");
                }
                return true;
            case R.id.openlocation:
                // Mainly for search rows; closing the search bar sets the mode back to "file"
                // before the file's parent folder is listed.
                closeSearchBarDirectory();
                getDirRight(file.getParent(), "normal");
                clearForward();
                return true;
            case R.id.openas:
                mCallback.openAs(path);
                return true;
            case R.id.extractzip:
            case R.id.extractrar:
            case R.id.extractaszip:
                // rowpath is set here, so only this row goes into the activity's list before the
                // left pane shows the extract button.
                createFileListFromSelected();
                fileleft.visibleExtract();
                hideCAB();
                return true;
            case R.id.rename:
                // A storage row is renamed through its own callback. Any other row needs its
                // parent folder writable, root allowed, before renameFile gets the path and the
                // current folder.
                if (moderight.equals("home")) {
                    mCallback.renameHomeStorage(path);
                } else if (writable(file.getParent(), R.string.cannotrename, true)) {
                    mCallback.renameFile(path, textright.getText().toString());
                }
                hideCAB();
                return true;
            case R.id.addbookmark:
                mCallback.addtobook(path);
                return true;
            case R.id.setashome:
                mCallback.setAsHome(path);
                return true;
            case R.id.createshortcut:
                mCallback.createShortcut(file.getName(), path);
                return true;
            case R.id.hide:
            case R.id.show:
                // The preference is written from the left pane's list, which this pane's follows.
                if (item.getItemId() == R.id.hide) {
                    fileleft.hiddenelements.add(path);
                } else {
                    fileleft.hiddenelements.remove(path);
                }
                fileleft.refreshHiddenElements();
                hiddenelements.clear();
                hiddenelements.addAll(fileleft.hiddenelements);
                adapterfilesright.notifyDataSetChanged();
                hideCAB();
                return true;
            case R.id.unmount:
                // Opens the system storage settings screen.
                startActivity(new Intent("android.settings.MEMORY_CARD_SETTINGS"));
                hideCAB();
                return true;
            case R.id.properties:
                // A one-element list, so properties reads the same as for a selection of one.
                mCallback.propertiesAllFile(new ArrayList<String>(Collections.singletonList(path)));
                return true;
            default:
                // Copy, move, delete, compress and send. Like a new selection, this one drops the
                // pending paste, move or extract.
                fileleft.gonePaste();
                fileleft.goneMove();
                fileleft.goneExtract();
                // The row menu's send maps to the bar's sendall; copy, move, delete and compress
                // share ids with the bar. Because rowpath is still set, the bar's handler acts on
                // this row alone.
                return CABtoolbarOnMenuItemClickListener.onMenuItemClick(CABtoolbar.getMenu().findItem(item.getItemId() == R.id.send ? R.id.sendall : item.getItemId()));
        }
    }

    /**
     * Every action first puts the selection into the activity's list of selected files, which the
     * activity's callbacks work on.
     */
    private Toolbar.OnMenuItemClickListener CABtoolbarOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Any bar action marks this pane active first.
            mCallback.lightRight();
            String current = textright.getText().toString();
            switch (item.getItemId()) {
                case R.id.copy:
                    createFileListFromSelected();
                    // The copy source is recorded for a paste in either pane.
                    String buttonmode = zipmode() ? moderight : "file";
                    ((IxteTraActivity) getActivity()).buttonmode = buttonmode;
                    fileLeft().buttonmode = buttonmode;
                    fileLeft().visiblePaste();
                    hideCAB();
                    return true;
                case R.id.move:
                    createFileListFromSelected();
                    fileLeft().visibleMove();
                    hideCAB();
                    return true;
                case R.id.delete:
                    createFileListFromSelected();
                    // If the folder cannot be written, the bar stays open with the selection kept.
                    if (writable(current, R.string.cannotdelete, true)) {
                        // Items already in the recycle bin are deleted outright.
                        mCallback.deletefile(userecyclebin && !current.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash"));
                        hideCAB();
                    }
                    return true;
                case R.id.compress:
                    createFileListFromSelected();
                    mCallback.compressFile();
                    hideCAB();
                    return true;
                case R.id.properties:
                    createFileListFromSelected();
                    // The bar stays open so the same selection can be used again.
                    mCallback.propertiesAllFile(((IxteTraActivity) getActivity()).getSelectedFiles());
                    return true;
                case R.id.chooseselected:
                    createFileListFromSelected();
                    mCallback.chooseSelected();
                    hideCAB();
                    return true;
                case R.id.selectall:
                    // allToggleChecked is called once for each row index, then the counter is
                    // refreshed; the bar stays open.
                    for (int i = 0; i < pathright.size(); i++) {
                        if (zipmode()) {
                            adapterarchivesright.allToggleChecked(i);
                        } else {
                            adapterfilesright.allToggleChecked(i);
                        }
                    }
                    countSelected();
                    return true;
                case R.id.sendall:
                    createFileListFromSelected();
                    mCallback.sendAll();
                    hideCAB();
                    return true;
                // Returning false leaves unknown items to the next handler.
                default:
                    return false;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Any button marks this pane active first.
        mCallback.lightRight();
        String current = textright.getText().toString();
        int id = v.getId();
        // While selecting, the bar buttons only end the selection.
        if (multiplSelectionMode && (id == R.id.backbutton || id == R.id.nextbutton || id == R.id.search || id == R.id.searchSmall || id == R.id.closeCAB)) {
            hideCAB();
        } else if (id == R.id.backbutton) {
            oneBackRight();
        } else if (id == R.id.nextbutton) {
            oneForwardRight();
        } else if (id == R.id.search || id == R.id.searchSmall) {
            NavigationBar.setVisibility(View.GONE);
            SearchBar.setVisibility(View.VISIBLE);
            // The box starts empty, with the keyboard shown and the input focused.
            searchedit.setText("");
            ((IxteTraActivity) getActivity()).showKeyboard();
            searchedit.requestFocus();
        } else if (id == R.id.closesearch || id == R.id.closesearchSmall) {
            closeSearchBar();
        } else if (id == R.id.clearsearch || id == R.id.clearsearchSmall) {
            searchedit.setText("");
        } else if (id == R.id.paste) {
            // Paste only into a folder, not into the storage list, search results or an archive.
            if (!moderight.equals("file")) {
                Toast.makeText(getActivity(), R.string.cannotpaste, Toast.LENGTH_LONG).show();
            } else if (writable(current, R.string.cannotpaste, true)) {
                // The button is hidden through the left pane before the copy starts into the
                // current folder.
                fileLeft().gonePaste();
                mCallback.copyFile(current);
            }
        } else if (id == R.id.move || id == R.id.extract) {
            // Moving and extracting also need the folder the first item comes from to be writable.
            // Extracting has no root way.
            ArrayList<String> selected = ((IxteTraActivity) getActivity()).getSelectedFiles();
            // The same message serves every refusal below for the chosen action.
            int cannot = id == R.id.move ? R.string.cannotmove : R.string.cannotextract;
            if (moderight.equals("home")) {
                Toast.makeText(getActivity(), cannot, Toast.LENGTH_LONG).show();
            } else if (writable(current, cannot, id == R.id.move) && writable(new File(selected.get(0)).getParent(), cannot, id == R.id.move)) {
                if (id == R.id.move) {
                    fileLeft().goneMove();
                    mCallback.moveFile(current);
                } else {
                    fileLeft().goneExtract();
                    mCallback.toextract(current);
                }
            }
        }
    }

    /**
     * The same order of checks as the left pane: writable, then the storage-access grant for an
     * external card, then a refusal without root, then the remount dialog for a read-only mount.
     */
    private boolean writable(String path, int cannot, boolean root) {
        // A plain write check, which also passes through a granted tree URI; when it passes, no
        // root is needed.
        if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, path)) {
            return true;
        }
        // From Lollipop, with no tree URI yet granted and the path on an external mount outside
        // internal storage, the user is asked for access and false is returned, so the action has
        // to be started again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !path.startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(path)) {
            ((IxteTraActivity) getActivity()).grantAccessLollipop();
        } else if (!rootaccess || !root) {
            // Without root access, or when the caller allows no root way, the refusal is shown as
            // a toast.
            Toast.makeText(getActivity(), cannot, Toast.LENGTH_LONG).show();
        } else if (mCallback.checkRORW(path).split(" ")[3].equals("ro")) {
            mCallback.remountDialog();
        } else {
            // Root access, root allowed and a mount not marked "ro": the action proceeds.
            return true;
        }
        return false;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so the
     * bar colour settings must be valid colour strings.
     */
    private void colorBars(String color) {
        StatusBar.setBackgroundColor(Color.parseColor(color));
        ActionBar1.setBackgroundColor(Color.parseColor(color));
        ActionBar2.setBackgroundColor(Color.parseColor(color));
        CABActionBar.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Repaints the same four bars that onCreateView coloured from IxteTraActivity.light.
     */
    public void setActiveBar() {
        colorBars(bar_color);
    }

    public void setInactiveBar() {
        colorBars(inactive_bar_color);
    }

    /*----------------------------------Selection bar-----------------------------------*/

    private void createCAB() {
        // The flag is set before the first toggleChecked, so its empty check can close the bar
        // again.
        multiplSelectionMode = true;
        CABActionBar.setVisibility(View.VISIBLE);
        // Only one pane stays in selection mode, and a new selection drops the pending paste,
        // move or extract.
        FileLeft fileleft = fileLeft();
        if (fileleft != null) {
            fileleft.hideCAB();
            fileleft.gonePaste();
            fileleft.goneMove();
            fileleft.goneExtract();
        }
        Menu menu = CABtoolbar.getMenu();
        // Inside an archive only copy, properties and select all stay visible.
        for (int id : new int[]{R.id.delete, R.id.move, R.id.compress, R.id.sendall}) {
            menu.findItem(id).setVisible(!zipmode());
        }
        // Compress also needs a folder that can be written without root.
        if (!FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, textright.getText().toString())) {
            menu.findItem(R.id.compress).setVisible(false);
        }
        // Shown only outside archives, when the activity acts as a file picker, on Jelly Bean or
        // later.
        menu.findItem(R.id.chooseselected).setVisible(!zipmode() && ((IxteTraActivity) getActivity()).filepicker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    public void hideCAB() {
        // The flag is cleared before unchecking, so toggleChecked's check sees false and does not
        // call hideCAB again for each row.
        if (multiplSelectionMode) {
            multiplSelectionMode = false;
            CABActionBar.setVisibility(View.GONE);
            for (int position : checkedPositions()) {
                toggleChecked(position);
            }
        }
    }

    /**
     * Reads whichever adapter matches the current mode; its order is the order in which actions
     * receive the selected paths.
     */
    private List<Integer> checkedPositions() {
        return zipmode() ? adapterarchivesright.getCheckedItemPositions() : adapterfilesright.getCheckedItemPositions();
    }

    /**
     * The check mark lives in the adapter; the pane keeps no separate set of checked rows.
     */
    private void toggleChecked(int position) {
        if (zipmode()) {
            adapterarchivesright.toggleChecked(position);
        } else {
            adapterfilesright.toggleChecked(position);
        }
        // The bar closes once nothing is checked.
        if (multiplSelectionMode && checkedPositions().isEmpty()) {
            hideCAB();
        }
        // Runs even after the bar has closed, so the counter is reset for the next selection.
        countSelected();
    }

    private void countSelected() {
        // Example: three checked rows give the "selected" text followed by " 3".
        CABcount.setText(getText(R.string.selected).toString() + " " + checkedPositions().size());
    }

    /**
     * The activity's list is cleared and refilled in place, so the callbacks that read it
     * afterwards see this selection.
     */
    private void createFileListFromSelected() {
        ArrayList<String> selected = ((IxteTraActivity) getActivity()).getSelectedFiles();
        selected.clear();
        // During a row-menu action only that row counts, whatever is checked.
        if (rowpath != null) {
            selected.add(rowpath);
            return;
        }
        // Paths follow the order of checkedPositions.
        for (int position : checkedPositions()) {
            selected.add(pathright.get(position));
        }
    }

    /*----------------------------------Search bar-----------------------------------*/

    /**
     * Shows search results in this pane. A first entry "NO_RESULTS" means nothing was found.
     */
    public void searchright(ArrayList<String> searchpath, String searchname) {
        // With no lastTask, a listing still running finds itself outdated in onPostExecute and
        // cannot overwrite the results.
        lastTask = null;
        moderight = "search";
        ((IxteTraActivity) getActivity()).moderight = "search";
        // searchpath.get(0) needs a non-empty list; a first entry of "NO_RESULTS" shows an empty
        // list with the no-results text.
        boolean none = searchpath.get(0).equals("NO_RESULTS");
        // The list passed in becomes pathright itself, so rows index it directly.
        pathright = none ? new ArrayList<String>() : searchpath;
        // Results always use the detailed list view, whatever view_type_right is.
        adapterfilesright = new AdapterFiles(getActivity(), R.layout.mobilefilelistrow, pathright, moderight, icon_size_right, "detailedlist", hiddenelements);
        adapterfilesright.setOnIconClickListener(onIconClickListenerRight);
        adapterfilesright.setOnItemMenuClickListener(onItemMenuClickListenerRight);
        FileList.setAdapter(adapterfilesright);
        emptytext.setText(none ? R.string.noresults : R.string.emptyfolder);
        emptybox.setVisibility(none ? View.VISIBLE : View.GONE);
        searchtext.setText(searchname);
        NavigationBar.setVisibility(View.GONE);
        SearchBar.setVisibility(View.VISIBLE);
        // The search name replaces the input box, and the clear button is hidden; closeSearchBar
        // takes that hidden button as the sign that results are on screen.
        searchtext.setVisibility(View.VISIBLE);
        searchedit.setVisibility(View.GONE);
        clearsearch.setVisibility(View.GONE);
    }

    /**
     * Closes the search bar; with results on screen the folder is listed again.
     */
    private void closeSearchBar() {
        // clearsearch is hidden only by searchright and shown again by closeSearchBarDirectory, so
        // its state tells whether results were shown.
        boolean results = clearsearch.getVisibility() == View.GONE;
        closeSearchBarDirectory();
        if (results) {
            // searchright never calls show, so dirPathRight still holds the folder that was
            // searched from.
            getDirRight(((IxteTraActivity) getActivity()).dirPathRight, "normal");
        }
    }

    /**
     * Closes the search bar without listing anything again.
     */
    public void closeSearchBarDirectory() {
        // The empty box and its text go back to the plain empty-folder message.
        emptybox.setVisibility(View.GONE);
        emptytext.setText(R.string.emptyfolder);
        moderight = "file";
        ((IxteTraActivity) getActivity()).moderight = "file";
        ((IxteTraActivity) getActivity()).hideKeyboard(searchedit);
        searchtext.setVisibility(View.GONE);
        searchedit.setVisibility(View.VISIBLE);
        clearsearch.setVisibility(View.VISIBLE);
        NavigationBar.setVisibility(View.VISIBLE);
        SearchBar.setVisibility(View.GONE);
    }

    /*----------------------------------Navigation-----------------------------------*/

    public void getDirRight(String dirPath, String direction) {
        // The storage list disabled both buttons; a folder listing enables them again.
        backbutton.setEnabled(true);
        search.setEnabled(true);
        // Set before show, so the activity also records "file".
        moderight = "file";
        show(dirPath);
        // Replacing lastTask makes the results of any earlier task be dropped.
        lastTask = new getDir(direction);
        // A null archive argument makes getDir list a plain folder.
        lastTask.execute(dirPath, null);
    }

    /**
     * From a plain listing dirPath is the archive, which becomes the mode and is listed from "/".
     * In an archive it is an entry folder such as "/docs/".
     */
    public void getZipRight(String dirPath, String direction) {
        // Searching is not offered inside an archive.
        backbutton.setEnabled(true);
        search.setEnabled(false);
        // Entering from outside: the cached entry list is cleared, the archive path becomes the
        // mode and the shown path, and listing starts at "/". Example: "/sdcard/a.zip" shows
        // "/sdcard/a.zip" and lists "/".
        if (!zipmode()) {
            zippathright.clear();
            moderight = dirPath;
            show(dirPath);
            dirPath = "/";
        } else {
            // Inside the archive the shown path drops the entry's trailing "/". Example:
            // "/docs/sub/" shows "/sdcard/a.zip/docs/sub".
            show(moderight + dirPath.substring(0, dirPath.length() - 1));
        }
        lastTask = new getDir(direction);
        lastTask.execute(dirPath, moderight);
    }

    /**
     * moderight must already be set, since it is copied into the activity together with the path.
     */
    private void show(String path) {
        textright.setText(path);
        createPathBar(path);
        IxteTraActivity act = (IxteTraActivity) getActivity();
        act.dirPathRight = path;
        act.moderight = moderight;
    }

    /**
     * The storage list: "/" when showrootdir is on, the mounts, and the recycle bin when it is on.
     */
    public void home() {
        // Clearing lastTask drops any folder listing still running.
        lastTask = null;
        createPathBar("home");
        textright.setText(getText(R.string.storage));
        backbutton.setEnabled(false);
        search.setEnabled(false);
        emptybox.setVisibility(View.GONE);
        moderight = "home";
        ((IxteTraActivity) getActivity()).moderight = "home";
        // Row order: "/" when showrootdir is on, then the external mounts, then the recycle bin
        // when it is on.
        pathright = new ArrayList<String>();
        if (showrootdir) {
            pathright.add("/");
        }
        pathright.addAll(FileIOService.getExternalMounts());
        if (userecyclebin) {
            pathright.add(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash");
        }
        AdapterHome adapterhome = new AdapterHome(getActivity(), R.layout.homelistrow, pathright);
        // Only the row menu is wired here; icon taps get no listener, and long presses are ignored
        // in this mode.
        adapterhome.setOnItemMenuClickListener(onItemMenuClickListenerRight);
        FileList.setAdapter(adapterhome);
    }

    /**
     * Whether Back would only end the selection or close the search bar.
     */
    public boolean barOpen() {
        // True while a selection is active or the search bar is shown.
        return multiplSelectionMode || SearchBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Back ends the selection first, then the search bar; otherwise the current place goes onto
     * the forward history and the pane goes up, or home from "/", the recycle bin and, with
     * directlybacktohomepage, a storage root.
     */
    public void oneBackRight() {
        // textright holds the full shown path, the archive path included when inside one.
        String current = textright.getText().toString();
        if (multiplSelectionMode) {
            hideCAB();
        } else if (SearchBar.getVisibility() == View.VISIBLE) {
            closeSearchBar();
        } else if (backbutton.isEnabled()) {
            // The current place is pushed only when it differs from the newest forward entry, so
            // repeated back steps from one place add it once.
            if (backpathright.isEmpty() || !backpathright.get(backpathright.size() - 1).equals(current)) {
                backpathright.add(current);
                nextbutton.setEnabled(true);
            }
            String parent = new File(current).getParent();
            // Examples: "/", the recycle bin, or a mount such as the card root with
            // directlybacktohomepage on all go to the storage list. With that setting off, a mount
            // root goes to its parent folder instead.
            if (current.equals("/") || current.equals(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")
                    || (directlybacktohomepage && FileIOService.getExternalMounts().contains(current))) {
                home();
            } else if (zipmode() && !current.equals(moderight)) {
                getZipRight(parent.substring(moderight.length()) + "/", "back");
            } else {
                getDirRight(parent, "back");
            }
        }
    }

    /**
     * Replays and drops the newest forward entry. Outside an archive an entry that no longer
     * exists is only dropped.
     */
    private void oneForwardRight() {
        // Forward entries are stored as full shown paths, such as "/sdcard/a.zip/docs".
        if (!backpathright.isEmpty()) {
            String next = backpathright.remove(backpathright.size() - 1);
            // Example: inside "/sdcard/a.zip", "/sdcard/a.zip/docs" is replayed as entry folder
            // "/docs/".
            if (zipmode() && next.startsWith(moderight)) {
                getZipRight(next.substring(moderight.length()) + "/", "normal");
            } else if (new File(next).exists()) {
                if (next.toLowerCase().endsWith(".zip")) {
                    getZipRight(next, "normal");
                } else {
                    getDirRight(next, "normal");
                }
            }
        }
        // Set on every call, so the button turns off when the last entry is used.
        nextbutton.setEnabled(!backpathright.isEmpty());
    }

    /*----------------------------------Path bar-----------------------------------*/

    /**
     * One button for the storage list, one for the storage root (or "/") the path lies on, and
     * one for each folder below it. A button opens its path.
     */
    private void createPathBar(String path) {
        // The bar is rebuilt from scratch each time the path changes.
        pathbar.removeAllViews();
        addOneButton(getString(R.string.storage), "home", true);
        if (!path.equals("home")) {
            String internal = Environment.getExternalStorageDirectory().getPath();
            String trash = internal + "/.ixtetra/.trash";
            String root = "";
            // The longest mount that prefixes the path is taken. Example: a path under
            // "/storage/ABCD-1234" gets that mount as its root, then one button "Music" for
            // ".../Music" and one "Rock" for ".../Music/Rock".
            for (String mount : FileIOService.getExternalMounts()) {
                if (path.startsWith(mount) && mount.length() > root.length()) {
                    root = mount;
                }
            }
            // The recycle bin lies inside internal storage, so it overrides the mount match and
            // gets its own root button.
            if (path.startsWith(trash)) {
                root = trash;
            }
            String label;
            // No mount matched: the root is "", its button opens "/" and the folder buttons start
            // from it, such as "/system" and then "/system/bin".
            if (root.isEmpty()) {
                label = getString(R.string.rootdir);
            } else if (root.equals(trash)) {
                label = getString(R.string.recyclebin);
            } else if (FileLeft.home_storages_pathes.contains(root)) {
                label = FileLeft.home_storages_names.get(FileLeft.home_storages_pathes.indexOf(root));
            } else if (root.equals(internal)) {
                label = getString(R.string.internalmemory);
            } else {
                // A root whose path contains "usb", in any case, is labelled as USB storage; other
                // mounts as external memory.
                label = getString(root.toLowerCase().contains("usb") ? R.string.usbstorage : R.string.externalmemory);
            }
            addOneButton(label, root.isEmpty() ? "/" : root, false);
            String segment = root;
            for (String name : path.substring(root.length()).split("/")) {
                if (!name.isEmpty()) {
                    segment = segment + "/" + name;
                    addOneButton(name, segment, false);
                }
            }
        }
        ((Button_Path) pathbar.getChildAt(pathbar.getChildCount() - 1)).setAsPrevious(false);
        // Posted so the scroll runs after layout has measured the new buttons; scrolling to the
        // right end keeps the deepest folder in view.
        horizontalscrollpathbar.post(new Runnable() {
            @Override
            public void run() {
                horizontalscrollpathbar.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Every button starts marked as previous; createPathBar unmarks the last one after they are
     * all added.
     */
    private void addOneButton(String name, final String path, boolean first) {
        Button_Path button_path = new Button_Path(getActivity(), null, bar_color_text);
        button_path.setLabel(name);
        button_path.setTag(path);
        button_path.hideArrow(first);
        button_path.setAsPrevious(true);
        button_path.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.lightRight();
                hideCAB();
                // The captured path is compared at click time, when zipmode() tells whether an
                // archive is open.
                if (path.equals("home")) {
                    home();
                } else if (zipmode() && path.length() >= moderight.length()) {
                    getZipRight(path.substring(moderight.length()) + "/", "normal");
                } else {
                    getDirRight(path, "normal");
                }
            }
        });
        pathbar.addView(button_path);
    }

    /*----------------------------------Listing-----------------------------------*/

    private ArrayList<String> normalDir(String dirPath) {
        ArrayList<String> list = new ArrayList<String>();
        // listFiles returns null for a path it cannot list, which here gives an empty list.
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            for (File file : files) {
                // The hidden-files setting shows dot files and the user's hidden paths alike.
                if (hidden_files_right || (!file.isHidden() && !hiddenelements.contains(file.getPath()))) {
                    list.add(file.getPath());
                }
            }
        }
        return list;
    }

    /**
     * Lists a folder the app cannot read through the root shell.
     */
    private ArrayList<String> suDir(String dirPath) {
        // Lists through RootFile's getFileList; hiddenelements is not consulted on this path.
        ArrayList<String> list = new ArrayList<String>();
        for (String name : new RootFile(dirPath).getFileList()) {
            // "." and ".." are skipped, and names starting with "." are left out unless hidden
            // files are shown.
            if (!name.equals(".") && !name.equals("..") && (hidden_files_right || !name.startsWith("."))) {
                list.add(new File(dirPath, name).getPath());
            }
        }
        return list;
    }

    /**
     * The children of the entry folder dir ("/" for the archive's top): entries right below it,
     * and one "dir/sub/" for each deeper folder.
     */
    private ArrayList<String> getZip(String dir, String zipFile) {
        ArrayList<String> list = new ArrayList<String>();
        // The archive's entry names are read once and kept until getZipRight enters another
        // archive.
        if (zippathright.isEmpty()) {
            try {
                ZipFile zf = new ZipFile(zipFile);
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    zippathright.add(entries.nextElement().getName());
                }
                zf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (String name : zippathright) {
            // Entry names are made to start with "/" so they compare with dir.
            String zippath = name.startsWith("/") ? name : "/" + name;
            if (zippath.startsWith(dir) && !zippath.equals(dir)) {
                String rest = zippath.substring(dir.length());
                // Example with dir "/" and entries "docs/a.txt", "docs/" and "b.txt": the first
                // two both give "/docs/" and "b.txt" gives "/b.txt". With dir "/docs/",
                // "docs/a.txt" gives "/docs/a.txt" and "docs/" equals dir, so it is skipped.
                String toAdd = rest.contains("/") ? dir + rest.split("/")[0] + "/" : zippath;
                // Several entries can yield the same folder, which is added once.
                if (!list.contains(toAdd)) {
                    list.add(toAdd);
                }
            }
        }
        return list;
    }

    private void quickRefresh() {
        // The comparators are built for the current mode.
        SortOptions sort = new SortOptions(moderight);
        // Any sort setting not matched below keeps name ascending with folders first.
        Comparator<String> comparator = sort.Sort_By_Name_Ascending_Folder_First;
        if (sortby_right.equals("byname_ascending_foldersecond")) comparator = sort.Sort_By_Name_Ascending_Folder_Second;
        else if (sortby_right.equals("byname_descending_folderfirst")) comparator = sort.Sort_By_Name_Descending_Folder_First;
        else if (sortby_right.equals("byname_descending_foldersecond")) comparator = sort.Sort_By_Name_Descending_Folder_Second;
        else if (sortby_right.equals("bydatemodified_ascending_folderfirst")) comparator = sort.Sort_By_ByLastModified_Ascending_Folder_First;
        else if (sortby_right.equals("bydatemodified_ascending_foldersecond")) comparator = sort.Sort_By_ByLastModified_Ascending_Folder_Second;
        else if (sortby_right.equals("bydatemodified_descending_folderfirst")) comparator = sort.Sort_By_ByLastModified_Descending_Folder_First;
        else if (sortby_right.equals("bydatemodified_descending_foldersecond")) comparator = sort.Sort_By_ByLastModified_Descending_Folder_Second;
        else if (sortby_right.equals("bysize_ascending_folderfirst")) comparator = sort.Sort_By_Size_Ascending_Folder_First;
        else if (sortby_right.equals("bysize_ascending_foldersecond")) comparator = sort.Sort_By_Size_Ascending_Folder_Second;
        else if (sortby_right.equals("bysize_descending_folderfirst")) comparator = sort.Sort_By_Size_Descending_Folder_First;
        else if (sortby_right.equals("bysize_descending_foldersecond")) comparator = sort.Sort_By_Size_Descending_Folder_Second;
        else if (sortby_right.equals("byextension_ascending_folderfirst")) comparator = sort.Sort_By_Extension_Ascending_Folder_First;
        else if (sortby_right.equals("byextension_ascending_foldersecond")) comparator = sort.Sort_By_Extension_Ascending_Folder_Second;
        else if (sortby_right.equals("byextension_descending_folderfirst")) comparator = sort.Sort_By_Extension_Descending_Folder_First;
        else if (sortby_right.equals("byextension_descending_foldersecond")) comparator = sort.Sort_By_Extension_Descending_Folder_Second;
        // pathright is sorted in place and then handed to the new adapter, so row positions and
        // pathright indexes agree.
        Collections.sort(pathright, comparator);

        if (zipmode()) {
            // Archive rows get the archive adapter and the chosen view type; both adapters get the
            // same icon and menu listeners.
            adapterarchivesright = new AdapterArchives(getActivity(), R.layout.mobilefilelistrow, pathright, moderight, icon_size_right, view_type_right, hiddenelements);
            adapterarchivesright.setOnIconClickListener(onIconClickListenerRight);
            adapterarchivesright.setOnItemMenuClickListener(onItemMenuClickListenerRight);
            FileList.setAdapter(adapterarchivesright);
        } else {
            adapterfilesright = new AdapterFiles(getActivity(), R.layout.mobilefilelistrow, pathright, moderight, icon_size_right, view_type_right, hiddenelements);
            adapterfilesright.setOnIconClickListener(onIconClickListenerRight);
            adapterfilesright.setOnItemMenuClickListener(onItemMenuClickListenerRight);
            FileList.setAdapter(adapterfilesright);
        }
    }

    /**
     * Lists a folder (no archive given) or an archive's entry folder in the background, then
     * shows it and scrolls as direction says: "normal" to the top, "back" to where the folder was
     * left, "remembered" to the position kept in the activity.
     */
    private class getDir extends AsyncTask<String, Void, ArrayList<String>> {
        /**
         * "normal", "back" or "remembered", read only in onPostExecute.
         */
        String direction;

        public getDir(String direction) {
            this.direction = direction;
        }

        @Override
        protected ArrayList<String> doInBackground(String... path) {
            // path[1] is the archive path or null; path[0] is then the entry folder or the folder
            // to list.
            if (path[1] != null) {
                return getZip(path[0], path[1]);
            }
            // A folder the app cannot read is listed through the root shell instead.
            return new File(path[0]).canRead() ? normalDir(path[0]) : suDir(path[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Results are dropped when the fragment is no longer added or a newer listing or
            // home() has replaced lastTask.
            if (!isAdded() || this != lastTask) {
                return;
            }
            pathright = result;
            // Set before quickRefresh so an empty result shows the empty-folder box.
            emptybox.setVisibility(pathright.isEmpty() ? View.VISIBLE : View.GONE);
            quickRefresh();
            IxteTraActivity act = (IxteTraActivity) getActivity();
            if (direction.equals("back")) {
                int pos;
                if (!act.indexrightlist.isEmpty()) {
                    // The row index saved when the folder was left is used first.
                    pos = act.indexrightlist.remove(act.indexrightlist.size() - 1);
                } else {
                    // The folder the pane came back from, two rows below the top.
                    pos = Math.max(0, pathright.indexOf(backpathright.get(backpathright.size() - 1)) - 2);
                }
                // Example: came back from the folder in row 7 with no saved index, giving row 5; a
                // folder no longer listed gives -1, so row 0.
                FileList.setSelectionFromTop(pos, 0);
            } else if (direction.equals("remembered")) {
                // Restores the row index and pixel offset kept by the scroll listener. A "normal"
                // listing makes no call, so the new adapter starts at its first row.
                FileList.setSelectionFromTop(act.indexright, act.topright);
            }
        }
    }
}

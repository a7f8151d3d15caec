/*
 * Implements the left file-browser pane: a ListView over pathleft in one of four modes held in
 * modeleft: "file", "home", "search", or an open archive whose path is the mode itself. getDirLeft
 * and getZipLeft rebuild the breadcrumb bar at once and start a getDir AsyncTask (normalDir, the
 * root-shell suDir, or getZip); its onPostExecute calls quickRefresh to sort and rebind, then
 * scrolls according to its direction. Path, mode, list, scroll, selection and floating-button
 * state are mirrored into the host activity for view rebuilds, and the right pane's FileRight is
 * updated directly. Work that needs dialogs or both panes goes through FileLeftListener, which
 * onAttach binds.
 */
package pl.ixtetra.kormateusz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import pl.ixtetra.kormateusz.adapters.*;

/**
 * Also serves as the click listener for the bar, search, floating and selection-close buttons;
 * onClick dispatches on the view id. The suppression covers the deprecated APIs used below, such
 * as onAttach(Activity), MODE_MULTI_PROCESS, getColor and getDrawable.
 */
@SuppressWarnings("deprecation")
public class FileLeft extends Fragment implements View.OnClickListener {

    //preference keys
    private static final String ACCENT_COLOR = "accent_color";
    private static final String ACTIVE_FILELIST_LIST_BACKGROUND = "activefilelist_list_background";
    private static final String ACTIVE_FILELIST_LIST_TEXT = "activefilelist_list_text";
    private static final String ARROWSBUTTON_CHECKBOX = "showarrowsbutton";
    private static final String BAR_COLOR = "bar_color";
    private static final String BAR_COLOR_TEXT = "bar_color_text";
    private static final String BOTTOM_CAB_BAR = "bottomCABbar";
    private static final String CLOSEBUTTON_CHECKBOX = "showclosebutton";
    private static final String DARKTHEME_CHECKBOX = "usedarktheme";
    private static final String DIRECTLY_BACK_TO_HOMEPAGE_CHECKBOX = "directlybacktohomepage";
    private static final String HIDDEN_ELEMENTS = "hidden_elements";
    private static final String HIDDEN_FILES_CHECKBOX_LEFT = "hidden_files_left";
    private static final String HOME_DIR = "homedir";
    private static final String ICON_SIZE_LEFT = "icon_size_left";
    private static final String INACTIVE_BAR_COLOR = "inactive_bar_color";
    private static final String LOAD_FOLDER_ANIMATION_CHECKBOX = "loadfolderanimation";
    private static final String NARROW_BAR_CHECKBOX = "narrowactionbar";
    private static final String PREFERENCES_NAME = "Preferences";
    private static final String ROOT_CHECKBOX = "rootaccess";
    private static final String SHOW_ROOT_DIR_CHECKBOX = "showrootdir";
    private static final String SORT_FILES_LEFT = "sort_files_left";
    private static final String TWOWINDOWS_CHECKBOX = "showtwowindows";
    private static final String USE_RECYCLE_BIN_CHECKBOX = "userecyclebin";
    private static final String VIEWANDSORTBUTTON_CHECKBOX = "showviewandsortbutton";
    private static final String VIEW_TYPE_LEFT = "view_type_left";

    /**
     * Forward button. It is enabled only while backpathleft holds a folder to return to.
     * initActionBar assigns it, and both bar layouts use the same view id for it.
     */
    public View nextbutton;
    /**
     * List of the current entries. Its adapter is replaced whenever the mode or the display
     * options change (quickRefresh, home, searchleft).
     */
    public ListView FileList;

    /**
     * Device class from the string resource R.string.type. The code compares it with "mobile",
     * "tablet7" and "tablet10" to choose shadows, drawer visibility and where the window content
     * is loaded.
     */
    private String DeviceType;
    /**
     * Compared with "mobile" to decide whether the current path button gets a right margin that
     * pads the breadcrumb bar to its full width.
     */
    private String DeviceTypePath;

    private EditText searchedit;

    /**
     * EmptyBoxSlide animates the empty-folder box in, and ListViewSlide animates the list in after
     * a load. Both run only when loadfolderanimation is on.
     */
    private Animation EmptyBoxSlide;
    private Animation ListViewSlide;

    /**
     * View-type button on the bar, not the fragment's root view, which is FView. It is disabled in
     * home and search modes.
     */
    private View view;

    //left and right shadow
    public LinearLayout shadowleft;
    private LinearLayout shadowright;

    /**
     * Root view inflated in onCreateView. initActionBar and every findViewById search it, and
     * closewindow animates it out and back in on phones.
     */
    private View FView;
    /**
     * Container behind the list. It is painted with the list-background color setting, both at
     * creation and when that setting changes.
     */
    public RelativeLayout linearleft;

    /**
     * Counter showing how many entries the list holds. It slides in while scrolling and hides a
     * second later, and it stays hidden while a floating paste, move or extract button is up.
     */
    public TextView directorynumber;

    /**
     * Drawer button of whichever bar layout initActionBar bound last. Tablets hide it while only
     * one window is shown.
     */
    public View drawer;

    //window - left
    private CustomHorizontalScrollView horizontalscrollpathbar;
    /**
     * Row of Button_Path breadcrumb buttons inside horizontalscrollpathbar. Each button's tag is
     * the full path it opens, and the first button is always the storage-list button tagged
     * "home".
     */
    private LinearLayout pathbar;
    /**
     * Hidden text holding the current folder path, or the storage label in home mode. Most actions
     * read the working folder from this text rather than from a field.
     */
    public TextView textleft;

    //list of files and folder for adapter, on this list works adapter
    public ArrayList<String> pathleft = null;
    /**
     * Raw entry names of the open archive. getZip fills it once and reuses it for every folder
     * visited inside the archive; it is cleared before a different archive is opened.
     */
    public ArrayList<String> zippathleft = null;

    /**
     * Forward history. oneBackLeft pushes the folder being left, and oneForwardLeft pops from the
     * end. Any fresh navigation clears it.
     */
    public ArrayList<String> backpathleft;

    //menu - below
    public LinearLayout ActionBar1;
    /**
     * Second bar row. initActionBar points it at the tall bar or the narrow bar, and setActiveBar
     * and setInactiveBar color it.
     */
    public LinearLayout ActionBar2;

    // bottomctionbar
    public LinearLayout CABBottomActionBar;
    /**
     * Floating buttons shown after choosing copy, move or extract; tapping one runs that operation
     * into the folder shown in this pane. Each button's background is a LayerDrawable whose
     * surface layer takes the accent color.
     */
    public ImageButton paste;
    public ImageButton move;
    public ImageButton extract;

    //status top of window
    public LinearLayout StatusBar;
    /**
     * Back button. It is disabled in home mode, so oneBackLeft does nothing there beyond closing
     * an open selection or search bar.
     */
    private View backbutton;
    private View menu;
    private View sort;
    private View search;
    private View close;

    //top menu toolbar
    private View ActionBarSeperator;
    private LinearLayout NavigationBar;

    //empty files and folder list
    private LinearLayout emptybox;
    private ImageView emptyimage;
    private TextView emptytext;

    //status - "Files", "Archives", "Search Files", "Search Archives"
    private LinearLayout SearchBar;
    private TextView searchtext;

    //select mode bar - top of window
    public LinearLayout CABStatusBar;
    public LinearLayout CABActionBar;
    private Toolbar CABtoolbar;
    private TextView CABcount;
    private View closeCAB;

    private Toolbar CABBottomtoolbar;

    //true if window visible
    boolean visibleextract = false;
    /**
     * Flags for which floating button the user asked for. They stay true while slideFabDown hides
     * the button during a scroll, so slideFabUp knows which one to bring back.
     */
    boolean visiblepaste = false;
    boolean visiblemove = false;

    /**
     * Either "one" or "two". opennextto and closewindow keep it equal to the activity's copy and
     * the left bookmarks fragment's copy, and onResume reloads it from the activity.
     */
    public String howmanywindows = "one";

    //list of files and folders name
    private ArrayList<String> copiedfile;

    //used to change list of files/archives/home
    public String modeleft = "file";

    //home dir icons
    public static ArrayList<String> home_storages_names = new ArrayList<String>();
    /**
     * Parallel to home_storages_names: index i pairs a storage path with the label the user gave
     * it, read from the "pathes_i" and "names_i" settings. Both lists are static, so every
     * instance of the pane shares them.
     */
    public static ArrayList<String> home_storages_pathes = new ArrayList<String>();

    /**
     * Paths the user chose to hide. They are persisted as the "hidden_elements" string set and
     * passed to each adapter, and normalDir leaves them out of listings.
     */
    public ArrayList<String> hiddenelements = new ArrayList<String>();

    private AdapterHome adapterhome;
    /**
     * Adapter used in file and search mode, and in home mode after quickRefresh(false). It is null
     * until the first list is bound, which is why several callers check it.
     */
    public AdapterFiles adapterfilesleft;
    private AdapterArchives adapterarchivesleft;

    //last position of the list, save last position before switch list (between File list, Archives list, HomeList)
    int scrollListPosition = 0;

    /**
     * True while a touch scroll is in progress. The delayed hideDirNumber then leaves the counter
     * up if scrolling started again within its second.
     */
    private boolean stillscroll = false;

    /**
     * True while any floating button is wanted. The directory counter is kept hidden during that
     * time.
     */
    public boolean visiblefab = false;

    /**
     * Number of folders in the last "send all" selection. Any folder in it triggers a notice
     * before the activity sends the files.
     */
    private int sendAllDirCount = 0;

    private Animation scaleUp;
    private Animation scaleDown;

    /**
     * Positions toggled during the current selection, kept parallel to the adapter's checks by
     * toggleChecked. createCAB replaces it with a new list, and onDestroyView copies it to the
     * activity so onResume can check those rows again.
     */
    private ArrayList<Integer> selectedPosition;

    /**
     * Broadcast action the broadcast receiver listens for. onResume registers it and onDestroyView
     * unregisters it, so updates arrive only while the view exists.
     */
    private IntentFilter filter = new IntentFilter("pl.ixtetra.kormateusz.REFRESH_LIST");

    //Animation
    private Animation showLeftWindow;
    private Animation hideLeftWindow;

    private Animation addPathButton;
    private Animation deletePathButton;

    private Animation slideUp;
    private Animation slideDown;

    //search bar in left window
    private View clearsearch;
    private View closesearch;

    //menu bar in search bar
    private View menuSearch;

    /**
     * Guard for the overflow popup. The menu button uses a touch listener, which fires for every
     * touch event, so without this flag one tap could open several popups. The popup's dismiss
     * listener resets it.
     */
    private boolean popupwindowsvisible = false;

    //check is list for selection
    private boolean multiplSelectionMode = false;

    /**
     * Source of the last copy: "file" for the file system, or the archive path when copying from
     * an open archive. The activity holds the same value, and onResume restores it from there.
     */
    public String buttonmode = "file";

    private boolean newversion = false;
    /**
     * Scratch holder for the launch intent's extras inside loadWindow.
     */
    private Bundle extras = null;

    //settings
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private String homedir;
    private boolean rootaccess;
    private boolean userecyclebin;
    private boolean usedarktheme;
    private boolean showtwowindows;
    private boolean showrootdir;
    private boolean showarrowsbutton;
    private boolean showclosebutton;
    private boolean showviewandsortbutton;
    private boolean directlybacktohomepage;
    private boolean hidden_files_left;
    private boolean loadfolderanimation;
    private boolean bottomCABbar;
    private boolean smallbar;
    private int icon_size_left;
    private String sortby_left;
    private String view_type_left;
    private String accent_color;
    private String bar_color;
    private String bar_color_text;
    private String inactive_bar_color;
    private String activefilelist_list_background;
    private String activefilelist_list_text;

    // Container Activity must implement this interface
    public interface FileLeftListener {
        /**
         * Search runs in the host activity with the typed text and the folder currently shown
         * here. The other methods hand to the host the actions that need dialogs, both panes or
         * the activity's state; onAttach requires the host to implement them.
         */
        public void SearchFile(String filename,String path);

        public void lightLeft();
        public void lightRight();

        public void sortFile();
        public void addtobook(String pathname);
        public void setAsHome(String pathname);
        public void compressFile();
        public void toextract(String file);
        public void openfile(String fullpath);
        public void openLeftDrawer();
        /**
         * Returns a text whose fourth space-separated field this pane compares with "ro" before
         * writing with root access.
         */
        public String checkRORW(String pathname);
        public void moveFile(String path);
        public void copyFile(String path);
        /**
         * Callers fill copiedfile first. They pass true only when the recycle-bin setting is on
         * and the target lies outside the trash folder.
         */
        public void deletefile(boolean userecyclebin);
        public void chooseSelected();
        public void refresh();
        public void newfolder(String dir);
        public void newfile(String dir);
        public void viewType();
        public void createShortcut(String name, String pathname);
        public void renameFile(String file,String dir);
        public void propertiesAllFile(ArrayList<String> copiedfiles);
        public void hideRightPanel();
        public void showRightPanel();
        public void finish();
        public void remount();

        public void openAs(String pathname);
        public void renameHomeStorage(String path);
        public void showHelpToast(View view);
        public void remountDialog();
        public void sendAll();
    }

    /**
     * Bound in onAttach before any view exists. onCreateView already relies on it for the help
     * toasts.
     */
    FileLeftListener mCallback;

    /**
     * Uses the Activity overload of onAttach, which the class-level suppression covers. A host
     * that does not implement FileLeftListener fails here with a ClassCastException naming it,
     * rather than at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (FileLeftListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FileLeftListener");
        }
    }

    /**
     * Row-menu handler installed on each adapter by quickRefresh, home and searchleft. It marks
     * this pane active before showing the row popup for the tapped entry.
     */
    private View.OnClickListener onItemMenuClickListenerLeft = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The row view's tag must be an Integer position. A missing tag fails on unboxing.
			// The adapter must tag each menu view with its Integer position in pathleft. A stale
			// tag past the end throws.
        // Rows must carry their list position as an Integer tag.
            final int position = (Integer) v.getTag();
            mCallback.lightLeft();

                showPopupContextMenu(v,pathleft.get(position));
        }
    };

    /**
     * Icon handler. Outside home mode, a tap on an icon starts selection with that row, or toggles
     * the row when selection is already on. When the adapter's stopSelecting() reports true, the
     * selection bar closes.
     */
    private View.OnClickListener onIconClickListenerLeft = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            final int position = (Integer) v.getTag();
            mCallback.lightLeft();

            //toggle selection of the clicked item
                if (!modeleft.equals("home")) {
                    // Menu
                    if (!multiplSelectionMode) {
                        // createCAB must come first because it allocates selectedPosition, which
                        // toggleChecked writes to.
                        createCAB();
                        toggleChecked(position);
                    }else{
                        // An archive is open when modeleft ends in ".zip", compared
                        // case-insensitively. Every selection method uses this test to choose the
                        // archive adapter over the file adapter.
                        if (modeleft.toLowerCase().endsWith(".zip")) {
                            toggleChecked(position);
                            if (adapterarchivesleft.stopSelecting()) {
                                hideCAB();
                            }
                        } else {
                            toggleChecked(position);
                            if (adapterfilesleft.stopSelecting()) {
                                hideCAB();
                            }
                        }
                        countSelected();
                    }
                    countSelected();
                }
            }
    };

    //onItemClick List of files/folders/archives/homes
    private AdapterView.OnItemClickListener onItemClickListenerLeft = new AdapterView.OnItemClickListener() {
        // Tap handler. Outside selection it opens folders and archives or hands files to the
        // activity; during selection it toggles the row, as an icon tap does.
        public void onItemClick(
                final AdapterView<?> parent, View v, final int position, final long id) {
            if (!multiplSelectionMode) {
                // In these modes pathleft holds real file-system paths, so the entry can be tested
                // as a File.
                if (modeleft.equals("file") || modeleft.equals("home") ||modeleft.equals("search")){
                    final File file = new File(pathleft.get(position));
                    //integers values of the last position on archive or file list
                    int index;
                    //open folder or file / zip file
                    if (file.isDirectory()) {
                        //index position of the list

                        index = FileList.getFirstVisiblePosition();
                        ((IxteTraActivity) getActivity()).indexleftlist.add(index);

                        // When leaving search results, the search bar is reset before the folder
                        // loads. The index saved just above lets a later "back" load scroll to
                        // where the user was, because getDir pops indexleftlist.
                        if (modeleft.equals("search")){
                            closeSearchBarDirectory();
                        }
                        // A visible clear button means the search input is open. Closing it hides
                        // the keyboard and brings the navigation bar back.
                        if (clearsearch.getVisibility() == View.VISIBLE){
                            closeSearch();
                        }

                        // An unreadable folder opens only with root access, because getDir then
                        // lists it with suDir.
                        if (file.canRead()) {
                            getDirLeft(pathleft.get(position), "normal");

                            // Opening a folder starts a new branch, so the forward history is
                            // dropped and the forward button is disabled.
                            backpathleft.clear();
                            if (backpathleft.isEmpty()) {
                                nextbutton.setEnabled(false);
                            }

                        } else {
                            if (!rootaccess) {
                                Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                            } else {
                                getDirLeft(pathleft.get(position), "normal");

                                backpathleft.clear();
                                if (backpathleft.isEmpty()) {
                                    nextbutton.setEnabled(false);
                                }

                            }
                        }
                    } else if (file.getName().toLowerCase().endsWith(".zip")) {

                        if (modeleft.equals("search")){
                            closeSearchBarDirectory();
                        }
                        if (clearsearch.getVisibility() == View.VISIBLE){
                            closeSearch();
                        }

                        index = FileList.getFirstVisiblePosition();
                        ((IxteTraActivity) getActivity()).indexleftlist.add(index);

                        getZipLeft(pathleft.get(position), "normal");

                        backpathleft.clear();
                        if (backpathleft.isEmpty()) {
                            nextbutton.setEnabled(false);
                        }

                    } else {
                        if (file.getName().toLowerCase().endsWith(".rar") && newversion) {
                        } else {
                            // Any other file is opened by the activity.
                            mCallback.openfile(pathleft.get(position));
                        }
                    }
                    //open zip file
                } else if (modeleft.toLowerCase().endsWith(".zip")) {
                    ZipEntry zipentry = new ZipEntry(pathleft.get(position));
                    if (zipentry.isDirectory()) {
                        // The folder's in-archive name, such as "/docs/", is passed as it stands.
                        getZipLeft(pathleft.get(position), "normal");

                        //index position of the list

                        int index = FileList.getFirstVisiblePosition();
                        ((IxteTraActivity) getActivity()).indexleftlist.add(index);

                        backpathleft.clear();
                        if (backpathleft.isEmpty()) {
                            nextbutton.setEnabled(false);
                        }

                    }
                }
                //list for selection
            } else {
                // During selection, a tap toggles the row and leaves selection once the adapter's
                // stopSelecting() reports true.
                if (modeleft.toLowerCase().endsWith(".zip")) {
                    toggleChecked(position);
                    if (adapterarchivesleft.stopSelecting()) {
                        hideCAB();
                    }
                } else {
                    toggleChecked(position);
                    if (adapterfilesleft.stopSelecting()) {
                        hideCAB();
                    }
                }
                countSelected();
            }
        }
    };

    //onItemLongClick - list of files/folders/archives/homes
    AdapterView.OnItemLongClickListener myOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Long press. Outside home mode it starts selection with the row; when selection is
        // already on, it extends the selection as a range reaching the pressed row.
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view,
                                       final int position, long id) {
            if (!modeleft.equals("home")) {
                if (!multiplSelectionMode) {
                    createCAB();
                    toggleChecked(position);
                } else {
                    List<Integer> checked;
                    //if archive list
                    if (modeleft.toLowerCase().endsWith(".zip")) {
                        checked = adapterarchivesleft.getCheckedItemPositions();
                        //if file or home list
                    } else {
                        checked = adapterfilesleft.getCheckedItemPositions();
                    }
                    // The first and last entries of the adapter's checked list serve as the range
                    // ends. For example, with rows 3 and 5 checked, pressing 8 toggles 6, 7 and 8,
                    // and pressing 1 toggles 1 and 2.
                    int firstposition = checked.get(0);
                    int lastposition = checked.get(checked.size() - 1);
                    if (position <= firstposition) {
                        for (int i = position; i < firstposition; i++) {
                            toggleChecked(i);
                        }
                    } else if (position >= lastposition) {
                        for (int i = lastposition + 1; i < position + 1; i++) {
                            toggleChecked(i);
                        }
                    } else if (position <= lastposition) {
                        for (int i = position; i < lastposition + 1; i++) {
                            toggleChecked(i);
                        }
                    }
                }
                countSelected();
            }
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };

    /**
     * Handler for both the top and the bottom selection toolbars. Most actions first copy the
     * checked rows into copiedfile through createFileListFromSelected.
     */
    private Toolbar.OnMenuItemClickListener CABtoolbarOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.move:

                    // Move only stages the files. The floating move buttons appear in both panes,
                    // and the move happens when one of them is tapped in the destination.
                    createFileListFromSelected();
                    visibleMove();
                    hideCAB();
                    return true;
                case R.id.delete:
                    createFileListFromSelected();

                    // Write access is checked on the folder shown here, not on each selected item.
                    final File file = new File(textleft.getText().toString());

                    if (FileLP.canWrite(getContext(),IxteTraActivity.TREE_URI,file.getPath())) {
                        if (userecyclebin) {

                            // Items already under the trash folder are deleted outright; other
                            // items go to the recycle bin when it is on.
                            if (file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()+"/.ixtetra/.trash")) {
                                mCallback.deletefile(false);
                            } else {
                                mCallback.deletefile(true);
                            }

                        } else {
                            mCallback.deletefile(false);
                        }
                        hideCAB();
                    }else{
                        // On Lollipop and later, when no document-tree access has been granted
                        // yet, a path on an external mount outside primary storage makes the
                        // activity ask the user for that access.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getPath())){
                            ((IxteTraActivity)getActivity()).grantAccessLollipop();
                        }else if (!rootaccess) {
                            Toast.makeText(getActivity(), R.string.cannotdelete, Toast.LENGTH_LONG).show();
                        } else if (rootaccess) {
                            String loadmount = file.getPath();
                            String loadRO;
                            String[] splitload;
                            loadRO = mCallback.checkRORW(loadmount);

                            // With root, a mount whose fourth field is "ro" first offers a remount
                            // instead of deleting.
                            splitload = loadRO.split(" ");
                            //remount
                            if (splitload[3].equals("ro")) {
                                mCallback.remountDialog();
                            } else {
                                mCallback.deletefile(false);
                                hideCAB();
                            }
                        }
                    }

                    return true;
                case R.id.copy:

                    createFileListFromSelected();
                    visiblePaste();

                    // buttonmode records where the copy came from: "file" for the file, home and
                    // search lists, or the archive path. The activity receives the same value.
                    if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")) {
                        buttonmode = "file";
                        if (getActivity() != null){
                            ((IxteTraActivity)getActivity()).buttonmode = "file";
                        }
                    } else if (modeleft.toLowerCase().endsWith(".zip")) {
                        buttonmode = modeleft;
                        if (getActivity() != null){
                            ((IxteTraActivity)getActivity()).buttonmode = modeleft;
                        }
                    }
                    hideCAB();
                    return true;
                case R.id.compress:

                    createFileListFromSelected();

                    mCallback.compressFile();

                    hideCAB();
                    return true;
                case R.id.properties:
                    // Properties leaves the selection open.
                    createFileListFromSelected();
                    mCallback.propertiesAllFile(copiedfile);
                    return true;
                case R.id.chooseselected:
                    createFileListFromSelected();
                    mCallback.chooseSelected();
                    hideCAB();
                    return true;
                case R.id.selectall:
                    selectAll();
                    return true;
                case R.id.sendall:
                    createFileListFromSelected();
                    // Counts the folders in the selection. If there is any, a notice is shown
                    // before the activity sends the files.
                    sendAllDirCount = 0;
                    for (String path : copiedfile) {
                        if (new File(path).isDirectory()) sendAllDirCount++;
                    }

                    if (sendAllDirCount > 0){
                        Toast.makeText(getActivity(),R.string.compressfolder, Toast.LENGTH_LONG).show();
                    }

                    mCallback.sendAll();
                    hideCAB();
                    return true;

                default:
                    break;
            }

            // Unknown items are left to the toolbar's default handling.
            return false;
        }
    };

    /**
     * Receives the refresh broadcast. A "filepath" extra drops that entry from the list, and a
     * "moveto" extra highlights an entry and scrolls it into view when this pane is the active
     * one.
     */
    private BroadcastReceiver broadcast = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            final String filepath = intent.getStringExtra("filepath");
            final String moveto = intent.getStringExtra("moveto");

            if (filepath != null) {
                // Removes the first entry equal to the path. The list view is refreshed only when
                // the file adapter exists.
                pathleft.remove(filepath);
                if (adapterfilesleft != null)
                    adapterfilesleft.notifyDataSetChanged();
            }

            // Without an attached activity, the pane is treated as the active one.
            String light = "left";
            if (getActivity() != null) {
                light = ((IxteTraActivity) getActivity()).light;
            }

            if (moveto != null && light.equals("left")){

                // Scroll choice with rows 10 to 20 visible: position 21 puts row 12 at the top, 22
                // puts 13, and 30 puts 28. Position 15 needs no scroll. Position 5 puts row 3 at
                // the top, and position 1 puts row 0, since 1 - 2 falls below zero.
                final int pos = pathleft.indexOf(moveto);
                final int lastpos = FileList.getLastVisiblePosition();

                int firstpos = FileList.getFirstVisiblePosition();
                adapterfilesleft.focusChild(pos);

                if (firstpos < pos) {

                    if (pos < lastpos || pos == lastpos){
                        // already visible, no scrolling needed
                    }else if (pos == lastpos + 1){
                        FileList.setSelectionFromTop(firstpos + 2, 0);
                    }else if (pos == lastpos + 2){
                        FileList.setSelectionFromTop(firstpos + 3, 0);
                    }else if (pos > lastpos){
                        FileList.setSelectionFromTop(pos - 2, 0);
                    }
                }else{

                    if (pos < firstpos){
                        if (pos - 2 <= 0){
                            FileList.setSelectionFromTop(0, 0);
                        }else{
                            FileList.setSelectionFromTop(pos - 2, 0);
                        }

                    }
                }
            }
        }
    };

    /**
     * Builds the pane in this order: settings, animations, selection bars, the action bar through
     * initActionBar, the list, floating buttons and colors. The order matters because
     * initActionBar binds drawer, backbutton, nextbutton, textleft and the search views that later
     * steps use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FView = inflater.inflate(R.layout.fileleft, container, false);

        DeviceType = getResources().getString(R.string.type);
        DeviceTypePath = getResources().getString(R.string.typepath);

        ((IxteTraActivity) getActivity()).TagFragmentFileLeft = getTag();
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file if another process changed
        // it. The defaults below apply when a key is absent.
        preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS);
        sortby_left = preferences.getString("sort_files_left", "byname_ascending_folderfirst");
        hidden_files_left = preferences.getBoolean("hidden_files_left", false);
        bar_color = preferences.getString("bar_color", "#ff1976d2");
        bar_color_text = preferences.getString("bar_color_text", "#ffffffff");
        inactive_bar_color = preferences.getString("inactive_bar_color", "#ff1565c0");
        homedir = preferences.getString("homedir", "/");
        rootaccess = preferences.getBoolean("rootaccess", false);
        activefilelist_list_background = preferences.getString("activefilelist_list_background", "#fffafafa");
        activefilelist_list_text = preferences.getString("activefilelist_list_text", "#d9000000");
        icon_size_left = preferences.getInt("icon_size_left", 68);
        view_type_left = preferences.getString("view_type_left", "simplelist");
        showclosebutton = preferences.getBoolean("showclosebutton", false);
        showviewandsortbutton = preferences.getBoolean("showviewandsortbutton", false);
        showarrowsbutton = preferences.getBoolean("showarrowsbutton", false);
        accent_color = preferences.getString("accent_color", "#ffd32f2f");
        showrootdir = preferences.getBoolean("showrootdir", false);
        directlybacktohomepage = preferences.getBoolean("directlybacktohomepage", true);
        showtwowindows = preferences.getBoolean("showtwowindows", false);
        loadfolderanimation = preferences.getBoolean("loadfolderanimation", true);
        smallbar = preferences.getBoolean("narrowactionbar", false);
        usedarktheme = preferences.getBoolean("usedarktheme", false);
        bottomCABbar = preferences.getBoolean("bottomCABbar", false);
        userecyclebin = preferences.getBoolean("userecyclebin", false);

        // getStringSet returns null when the key is absent. The entries are copied into the pane's
        // own list because a set returned by SharedPreferences must not be modified.
        Set<String> set = preferences.getStringSet("hidden_elements", null);
        if (set != null) {
            hiddenelements.addAll(set);
        }

        // the storage lists are static, so drop entries left from an earlier view
        home_storages_names.clear();
        home_storages_pathes.clear();
        // Storage labels are stored as a count plus indexed keys "pathes_0", "names_0" and so on.
        // An absent entry adds null at that index, which keeps both lists the same length.
        int size = preferences.getInt("home_storages_pathes_size", 0);
        for (int i = 0; i < size; i++) {
            home_storages_pathes.add(preferences.getString("pathes_" + i, null));
            home_storages_names.add(preferences.getString("names_" + i, null));
        }

        // Loaded once and reused by every show and hide below.
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
        scaleDown = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_down);
        slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_slide_up);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_slide_down);
        ListViewSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_listview_slide);
        hideLeftWindow = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_left_window);
        showLeftWindow = AnimationUtils.loadAnimation(getActivity(), R.anim.show_left_window);
        deletePathButton = AnimationUtils.loadAnimation(getActivity(), R.anim.delete_path_button);
        addPathButton = AnimationUtils.loadAnimation(getActivity(), R.anim.add_path_button);
        EmptyBoxSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.emptybox_slide);

        CABActionBar = (LinearLayout) FView.findViewById(R.id.CABActionBar);
        closeCAB = FView.findViewById(R.id.closeCAB);
        closeCAB.setOnClickListener(this);
        CABcount = (TextView) FView.findViewById(R.id.CABcount);
        CABtoolbar = (Toolbar) FView.findViewById(R.id.CABtoolbar);
        CABtoolbar.setOnMenuItemClickListener(CABtoolbarOnMenuItemClickListener);
        // Both toolbars share one handler, and each inflates its own menu. initActionBarColors
        // later recolors the icons of both.
        CABtoolbar.inflateMenu(R.menu.rowselection);

        CABBottomActionBar = (LinearLayout) FView.findViewById(R.id.CABBottomActionBar);
        CABBottomtoolbar = (Toolbar) FView.findViewById(R.id.CABBottomtoolbar);
        CABBottomtoolbar.setOnMenuItemClickListener(CABtoolbarOnMenuItemClickListener);
        CABBottomtoolbar.inflateMenu(R.menu.rowbottomselection);

        ActionBar1 = (LinearLayout) FView.findViewById(R.id.ActionBar1);
        close = FView.findViewById(R.id.close);
        close.setOnClickListener(this);
        mCallback.showHelpToast(close);
        view = FView.findViewById(R.id.view);
        view.setOnClickListener(this);
        mCallback.showHelpToast(view);
        sort = FView.findViewById(R.id.sort);
        sort.setOnClickListener(this);
        mCallback.showHelpToast(sort);
        StatusBar = (LinearLayout) FView.findViewById(R.id.StatusBar);

        CABStatusBar = (LinearLayout) FView.findViewById(R.id.CABStatusBar);

        // From KitKat on, the status-bar spacers take the system status bar height and become
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBar.getLayoutParams().height = getStatusBarHeight();

            CABStatusBar.getLayoutParams().height = getStatusBarHeight();

            StatusBar.setVisibility(View.VISIBLE);

            CABStatusBar.setVisibility(View.VISIBLE);
        }

        // Must run before the steps below. It binds drawer, backbutton, nextbutton, textleft,
        // search and the other bar views they use, in either the full or the narrow layout.
        initActionBar();
        linearleft = (RelativeLayout) FView.findViewById(R.id.linearleft);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // stored colors must be valid.
        linearleft.setBackgroundColor(Color.parseColor(activefilelist_list_background));
        FileList = (ListView) FView.findViewById(R.id.FileList);
        FileList.setDividerHeight(0);
        FileList.setOnItemClickListener(onItemClickListenerLeft);
        FileList.setOnItemLongClickListener(myOnItemLongClickListener);
        emptybox = (LinearLayout) FView.findViewById(R.id.emptybox);
        emptyimage = (ImageView) FView.findViewById(R.id.emptyimage);
        emptytext = (TextView) FView.findViewById(R.id.emptytext);

        // Only exactly white text, "#ffffffff" in any letter case, counts as a dark background:
        // the empty-folder label turns light and the white folder image is used. Any other text
        // color keeps the layout's image.
        if (activefilelist_list_text.toLowerCase().equals("#ffffffff")) {
            emptytext.setTextColor(getResources().getColor(R.color.lightsublabel));
            emptyimage.setImageResource(R.drawable.empty_folder_white);
        } else {
            emptytext.setTextColor(getResources().getColor(R.color.darksublabel));
        }

        directorynumber = (TextView) FView.findViewById(R.id.directorynumber);
        // The counter's text color is fixed and does not follow the list-text setting.
        directorynumber.setTextColor(Color.parseColor("#d9ffffff"));

        directorynumber.setVisibility(View.VISIBLE);
        directorynumber.startAnimation(slideUp);

        paste = (ImageButton) FView.findViewById(R.id.paste);
        View pastebuttonleft = FView.findViewById(R.id.paste);
        pastebuttonleft.setOnClickListener(this);

        move = (ImageButton) FView.findViewById(R.id.move);
        View movebuttonleft = FView.findViewById(R.id.move);
        movebuttonleft.setOnClickListener(this);

        extract = (ImageButton) FView.findViewById(R.id.extract);
        View extractbuttonleft = FView.findViewById(R.id.extract);
        extractbuttonleft.setOnClickListener(this);

        // The lists are created here, so getDirLeft, home and the other list methods require the
        // view to exist.
        backpathleft = new ArrayList<String>();
        pathleft = new ArrayList<String>();
        zippathleft = new ArrayList<String>();
        shadowleft = (LinearLayout) FView.findViewById(R.id.shadowleft);
        shadowright = (LinearLayout) FView.findViewById(R.id.shadowright);

        // Each floating button's background is a LayerDrawable whose fab_surface layer takes the
        // accent color.
        LayerDrawable pastelayers = (LayerDrawable) this.paste.getBackground();
        GradientDrawable pasteshape
                = (GradientDrawable) pastelayers.findDrawableByLayerId(R.id.fab_surface);
        GradientDrawable pasteshapeshadow
                = (GradientDrawable) pastelayers.findDrawableByLayerId(R.id.fab_shadow);
        pasteshape.setColor(Color.parseColor(accent_color));
        // The shadow radius is 34 dp converted to pixels; at density 2.0 it is 68 px.
        pasteshapeshadow.setGradientRadius(34 * getActivity().getResources().getDisplayMetrics().density);

        LayerDrawable movelayers = (LayerDrawable) this.move.getBackground();
        GradientDrawable moveshape
                = (GradientDrawable) movelayers.findDrawableByLayerId(R.id.fab_surface);
        moveshape.setColor(Color.parseColor(accent_color));

        LayerDrawable extractlayers = (LayerDrawable) this.extract.getBackground();
        GradientDrawable extractshape
                = (GradientDrawable) extractlayers.findDrawableByLayerId(R.id.fab_surface);
        extractshape.setColor(Color.parseColor(accent_color));

        // Paints the bars with bar_color and sets the side shadows. It needs ActionBar2 and the
        // selection bars bound above.
        setActiveBar();

        // Starts empty; onResume replaces it with the list the activity kept.
        copiedfile = new ArrayList<String>();

        // drawer is a public field set from outside, so it must be non-null before the view is
        // created on tablets.
        if (DeviceType.equals("tablet7")) {
            drawer.setVisibility(View.GONE);
            shadowleft.setVisibility(View.VISIBLE);
        }
        // On a 10-inch tablet, the drawer button and the left shadow depend on whether one or two
        // windows are shown.
        if (DeviceType.equals("tablet10") && howmanywindows.equals("one")) {
            drawer.setVisibility(View.GONE);
            shadowleft.setVisibility(View.VISIBLE);
        }

        // Bar buttons stay hidden unless enabled in settings; the listener below shows or hides
        // them again when a setting changes.
        if (showclosebutton == false) {
            close.setVisibility(View.GONE);
        }
        if (showviewandsortbutton == false) {
            view.setVisibility(View.GONE);
            sort.setVisibility(View.GONE);
        }
        if (showarrowsbutton == false) {
            backbutton.setVisibility(View.GONE);
            nextbutton.setVisibility(View.GONE);
        }

        // Phones load the window content here, from the activity's saved mode and path. onResume
        // does the same for 10-inch tablets.
        if (getActivity() != null && DeviceType.equals("mobile")) {
            modeleft = ((IxteTraActivity) getActivity()).modeleft;
            String toOpen = ((IxteTraActivity) getActivity()).dirPathLeft;
            loadWindow(modeleft, toOpen);
        }

        // Kept in a field because SharedPreferences holds its change listeners only weakly. Each
        // key updates its cached field and redraws only what depends on it.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key.equals("sort_files_left")) {
                    sortby_left = preferences.getString("sort_files_left", "byname_ascending_folderfirst");
                    // A new sort order re-sorts the current list in place and refreshes the
                    // existing adapter.
                    quickRefresh(true);
                } else if (key.equals("hidden_files_left")) {
                    // Hidden-file, bar-color, root, home-folder, animation and theme changes are
                    // only stored. They take effect on the next listing or redraw that reads them.
                    hidden_files_left = preferences.getBoolean("hidden_files_left", false);
                } else if (key.equals("bar_color")) {
                    bar_color = preferences.getString("bar_color", "#ff1976d2");
                } else if (key.equals("bar_color_text")) {
                    bar_color_text = preferences.getString("bar_color_text", "#ffffffff");
                    // A new bar text color recolors the bar icons and the breadcrumb buttons at
                    // once.
                    initActionBarColors();
                    changeColorsInPathBar();
                } else if (key.equals("inactive_bar_color")) {
                    inactive_bar_color = preferences.getString("inactive_bar_color", "#ff1565c0");
                } else if (key.equals("rootaccess")) {
                    rootaccess = preferences.getBoolean("rootaccess", false);
                } else if (key.equals("activefilelist_list_background")) {
                    activefilelist_list_background = preferences.getString("activefilelist_list_background", "#fffafafa");
                    linearleft.setBackgroundColor(Color.parseColor(activefilelist_list_background));
                    FileList.setDividerHeight(0);
                    // A new list background reloads the whole window content.
                    initLoadWindow();
                } else if (key.equals("activefilelist_list_text")) {
                    activefilelist_list_text = preferences.getString("activefilelist_list_text", "#d9000000");
                    if (activefilelist_list_text.toLowerCase().equals("#ffffffff")) {
                        emptytext.setTextColor(getResources().getColor(R.color.lightsublabel));
                        emptyimage.setImageResource(R.drawable.empty_folder_white);
                    } else {
                        emptytext.setTextColor(getResources().getColor(R.color.darksublabel));
                        emptyimage.setImageResource(R.drawable.empty_folder_dark);
                    }
                } else if (key.equals("icon_size_left")) {
                    // Icon size and view type are adapter constructor arguments, so a new adapter
                    // is built. Then the scroll position saved in the activity is restored.
                    icon_size_left = preferences.getInt("icon_size_left", 68);
                    quickRefresh(false);
                    if (getActivity() != null) {
                        int index = ((IxteTraActivity) getActivity()).indexleft;
                        int top = ((IxteTraActivity) getActivity()).topleft;
                        FileList.setSelectionFromTop(index, top);
                    }
                } else if (key.equals("view_type_left")) {
                    view_type_left = preferences.getString("view_type_left", "simplelist");
                    quickRefresh(false);
                    if (getActivity() != null) {
                        int index = ((IxteTraActivity) getActivity()).indexleft;
                        int top = ((IxteTraActivity) getActivity()).topleft;
                        FileList.setSelectionFromTop(index, top);
                    }
                } else if (key.equals("accent_color")) {
                    // Recolors the surface layer of the three floating buttons; the shadow layer
                    // keeps its radius.
                    accent_color = preferences.getString("accent_color", "#ffd32f2f");

                    LayerDrawable pastelayers = (LayerDrawable) paste.getBackground();
                    GradientDrawable pasteshape
                            = (GradientDrawable) pastelayers.findDrawableByLayerId(R.id.fab_surface);
                    pasteshape.setColor(Color.parseColor(accent_color));

                    LayerDrawable movelayers = (LayerDrawable) move.getBackground();
                    GradientDrawable moveshape
                            = (GradientDrawable) movelayers.findDrawableByLayerId(R.id.fab_surface);
                    moveshape.setColor(Color.parseColor(accent_color));

                    LayerDrawable extractlayers = (LayerDrawable) extract.getBackground();
                    GradientDrawable extractshape
                            = (GradientDrawable) extractlayers.findDrawableByLayerId(R.id.fab_surface);
                    extractshape.setColor(Color.parseColor(accent_color));

                } else if (key.equals("showclosebutton")) {
                    showclosebutton = preferences.getBoolean("showclosebutton", false);
                    if (showclosebutton == false) {
                        close.setVisibility(View.GONE);
                    } else {
                        close.setVisibility(View.VISIBLE);
                    }
                } else if (key.equals("showviewandsortbutton")) {
                    showviewandsortbutton = preferences.getBoolean("showviewandsortbutton", false);
                    if (showviewandsortbutton == false) {
                        view.setVisibility(View.GONE);
                        sort.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        sort.setVisibility(View.VISIBLE);
                    }
                } else if (key.equals("showarrowsbutton")) {
                    showarrowsbutton = preferences.getBoolean("showarrowsbutton", false);
                    if (showarrowsbutton == false) {
                        backbutton.setVisibility(View.GONE);
                        nextbutton.setVisibility(View.GONE);
                    } else {
                        backbutton.setVisibility(View.VISIBLE);
                        nextbutton.setVisibility(View.VISIBLE);
                    }
                    // The margins are read from resources, which needs the fragment to be
                    // attached.
                    if (isAdded()) {
                        changeMarginsInPathBar();
                    }

                } else if (key.equals("homedir")) {
                    homedir = preferences.getString("homedir", "/");
                } else if (key.equals("showrootdir")) {
                    showrootdir = preferences.getBoolean("showrootdir", false);
                    // The root-folder entry belongs to the storage list, so the window content is
                    // rebuilt.
                    initLoadWindow();
                } else if (key.equals("directlybacktohomepage")) {
                    directlybacktohomepage = preferences.getBoolean("directlybacktohomepage", true);
                } else if (key.equals("loadfolderanimation")) {
                    loadfolderanimation = preferences.getBoolean("loadfolderanimation", true);
                } else if (key.equals("narrowactionbar")) {
                    smallbar = preferences.getBoolean("narrowactionbar", false);
                    // Switching the bar height rebinds every bar field to the other layout. Then
                    // the drawer visibility is set for tablets and the content reloads, so the new
                    // breadcrumb bar gets filled.
                    initActionBar();
                    if (DeviceType.equals("tablet7")) {
                        drawer.setVisibility(View.GONE);
                    }
                    if (DeviceType.equals("tablet10") && howmanywindows.equals("one")) {
                        drawer.setVisibility(View.GONE);
                    } else if (DeviceType.equals("tablet10") && howmanywindows.equals("two")) {
                        drawer.setVisibility(View.VISIBLE);
                    }
                    initLoadWindow();
                } else if (key.equals("usedarktheme")) {
                    usedarktheme = preferences.getBoolean("usedarktheme", false);
                } else if (key.equals("home_storages_pathes_size") || key.startsWith("names_")) {
                    home_storages_names.clear();
                    home_storages_pathes.clear();
                    int size = preferences.getInt("home_storages_pathes_size", 0);
                    for (int i = 0; i < size; i++) {
                        home_storages_pathes.add(preferences.getString("pathes_" + i, null));
                        home_storages_names.add(preferences.getString("names_" + i, null));
                    }
                } else if (key.equals("hidden_elements")) {
                    hiddenelements.clear();
                    Set<String> set = preferences.getStringSet("hidden_elements", null);
                    if (set != null) {
                        hiddenelements.addAll(set);
                    }
                    // The right pane's row menu can change the list while this pane shows the
                    // storages and has no file adapter yet.
                    if (adapterfilesleft != null) {
                        adapterfilesleft.notifyDataSetChanged();
                    }
                } else if (key.equals("bottomCABbar")) {
                    bottomCABbar = preferences.getBoolean("bottomCABbar", false);
                } else if (key.equals("userecyclebin")) {
                    userecyclebin = preferences.getBoolean("userecyclebin", false);
                }
            }
        };
        // Listening starts only once the views the handler touches exist.
        preferences.registerOnSharedPreferenceChangeListener(listener);

        return FView;
    }

    /*----------------------------------Loading window-----------------------------------*/

    public void loadWindow(String mode, String toOpen) {

        // The mode is set first; the branches below can still switch it to "home".
        modeleft = mode;

        // A null toOpen means "restore". The launching intent's PATH extra wins, then homedir. A homedir
        // of "homemode", or a homedir that is missing or unreadable, switches to home mode instead.
        if (toOpen == null) {

            // The extras come from the intent that started the activity and are read on every
            // call.
            final Intent openintent = getActivity().getIntent();
            extras = openintent.getExtras();

            if (extras != null) {
                ((IxteTraActivity) getActivity()).dirPathLeft = extras.getString("PATH");
                extras = null;
            } else if (homedir.equals("homemode")) {
                ((IxteTraActivity) getActivity()).modeleft = "home";
                modeleft = "home";
            } else if (!new File(homedir).exists() || !new File(homedir).canRead()) {
                ((IxteTraActivity) getActivity()).modeleft = "home";
                modeleft = "home";
            } else {
                ((IxteTraActivity) getActivity()).dirPathLeft = homedir;
            }
        } else {
            ((IxteTraActivity) getActivity()).dirPathLeft = toOpen;
        }

        // This catches extras that were present but had no PATH entry. In that case getString gave
        // null, so the code falls back to homedir, or to home mode if homedir cannot be read.
        if (((IxteTraActivity) getActivity()).dirPathLeft == null) {
            if (!new File(homedir).exists() || !new File(homedir).canRead()) {
                ((IxteTraActivity) getActivity()).modeleft = "home";
                modeleft = "home";
            } else {
                ((IxteTraActivity) getActivity()).dirPathLeft = homedir;
            }
        }

        // initLoadWindow then fills the list for the final mode and path.
        initLoadWindow();
    }

    /**
     * Fills the list for modeleft, preferring the list the activity kept over a fresh listing.
     * Loads and breadcrumb rebuilds are posted 550 ms later, and nothing happens while the pane is
     * detached.
     */
    private void initLoadWindow() {

        if (getActivity() != null) {
            if (modeleft.equals("file")) {

                // The activity's copy of pathleft, stored by quickRefresh. An empty list means
                // there is nothing to reuse.
                final ArrayList<String> saved = ((IxteTraActivity) getActivity()).pathleft;

                if (saved.isEmpty()) {     //no saved content

                    // While a file operation is running, the folder is not listed again; the
                    // current pathleft is redrawn instead.
                    if (!((IxteTraActivity) getActivity()).fileOperationOngoing) {

                        String dirpathleft = ((IxteTraActivity) getActivity()).dirPathLeft;
                        if (dirpathleft != null) {
                            final File file = new File(dirpathleft);

                            // The "remembered" direction makes getDir scroll to the index and
                            // offset the activity saved.
                            if (file.canRead() && file.exists()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getDirLeft(file.getPath(), "remembered");
                                    }
                                }, 550);
                            } else if (!rootaccess) {
                                // When the folder is unreadable and root is off, the storage list
                                // opens instead, provided the fragment is still attached 550 ms
                                // later.
                                Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            home();
                                        }
                                    }
                                }, 550);
                            } else {
                                // With root, the unreadable folder is still loaded, and getDir
                                // lists it with suDir.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getDirLeft(file.getPath(), "remembered");
                                    }
                                }, 550);
                            }
                        }
                    } else {

                        // The breadcrumb bar is rebuilt after the same delay used by the other
                        // branches, reading the path at run time.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {

                                    final String path = ((IxteTraActivity) getActivity()).dirPathLeft;
                                    if (path != null) {
                                        createPathBar(path);
                                    }
                                }
                            }
                        }, 550);

                        textleft.setText(((IxteTraActivity) getActivity()).dirPathLeft);
                        quickRefresh(false);
                        // Counts the fragment's own pathleft, not saved. This branch does not replace
                        // pathleft, so it shows the size of the list already on screen.
                        directorynumber.setText("" + pathleft.size());           //Set the number of files

                    }
                } else {        //use saved content from MK Activity

                    // Adopts the activity's list object, so both the pane and the activity see
                    // later changes.
                    pathleft = ((IxteTraActivity) getActivity()).pathleft;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {

                                final String path = ((IxteTraActivity) getActivity()).dirPathLeft;
                                if (path != null) {
                                    createPathBar(path);
                                }
                            }
                        }
                    }, 550);

                    textleft.setText(((IxteTraActivity) getActivity()).dirPathLeft);     //Set path
                    quickRefresh(false);

                    int index = ((IxteTraActivity) getActivity()).indexleft;
                    int top = ((IxteTraActivity) getActivity()).topleft;
                    FileList.setSelectionFromTop(index, top);                               //Set position in file list

                    // An empty reused list shows the empty box, animated when loadfolderanimation
                    // is on.
                    if (pathleft.isEmpty()) {
                        if (loadfolderanimation) {
                            emptybox.startAnimation(EmptyBoxSlide);
                            emptybox.setVisibility(View.VISIBLE);
                        }else {
                            emptybox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        emptybox.setVisibility(View.GONE);
                    }
                    directorynumber.setText("" + pathleft.size());           //Set the number of files
                }

            } else if (modeleft.equals("search")) {
                // Search results are rebuilt from the results and label the activity saved.
                searchleft(((IxteTraActivity) getActivity()).searchpathleft, ((IxteTraActivity) getActivity()).searchpathleftname);

                int index = ((IxteTraActivity) getActivity()).indexleft;
                int top = ((IxteTraActivity) getActivity()).topleft;
                FileList.setSelectionFromTop(index, top);

            } else if (modeleft.toLowerCase().endsWith(".zip")) {

                // Reuses the activity's list for the archive folder; zippathleft is left as it is.
                pathleft = ((IxteTraActivity) getActivity()).pathleft;

                final String path = ((IxteTraActivity) getActivity()).dirPathLeft;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (path != null) {
                            createPathBar(path);
                        }
                    }
                }, 550);


                textleft.setText(((IxteTraActivity) getActivity()).dirPathLeft);
                quickRefresh(false);
                int index = ((IxteTraActivity) getActivity()).indexleft;
                int top = ((IxteTraActivity) getActivity()).topleft;
                FileList.setSelectionFromTop(index, top);

                if (pathleft.isEmpty()) {
                    if (loadfolderanimation) {
                        emptybox.startAnimation(EmptyBoxSlide);
                        emptybox.setVisibility(View.VISIBLE);
                    }else {
                        emptybox.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptybox.setVisibility(View.GONE);
                }
                directorynumber.setText("" + pathleft.size());

            } else {
                // Any other mode is home, and the storage list is built after the same delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        home();
                    }
                }, 550);
            }
        }
    }

    /*-------------------------------ActionBar------------------------------*/

    private void initActionBar() {

        // Binds the bar fields to the full-height layout, or to the narrow one with
        // narrowactionbar, and hides the other layout. Both branches assign the same fields, so
        // the rest of the class needs no layout test; back and forward use one id in both layouts.
        if (!smallbar) {
            final LinearLayout ActionIconBar = (LinearLayout) FView.findViewById(R.id.ActionIconBar);
            ActionIconBar.setVisibility(View.VISIBLE);

            ActionBar2 = (LinearLayout) FView.findViewById(R.id.ActionBar2);
            ActionBar2.setVisibility(View.VISIBLE);

            NavigationBar = (LinearLayout) FView.findViewById(R.id.NavigationBar);

            drawer = FView.findViewById(R.id.drawer);
            drawer.setOnClickListener(this);

            backbutton = FView.findViewById(R.id.backbutton);
            backbutton.setOnClickListener(this);
            mCallback.showHelpToast(backbutton);

            nextbutton = FView.findViewById(R.id.nextbutton);
            nextbutton.setOnClickListener(this);
            mCallback.showHelpToast(nextbutton);

            textleft = (TextView) FView.findViewById(R.id.textleft);

            horizontalscrollpathbar = (CustomHorizontalScrollView) FView.findViewById(R.id.horizontalscrollpathbar);
            pathbar = (LinearLayout) FView.findViewById(R.id.pathbar);

            search = FView.findViewById(R.id.search);
            search.setOnClickListener(this);
            mCallback.showHelpToast(search);

            SearchBar = (LinearLayout) FView.findViewById(R.id.SearchBar);

            closesearch = FView.findViewById(R.id.closesearch);
            closesearch.setOnClickListener(this);

            searchedit = (EditText) FView.findViewById(R.id.searchedit);
            searchtext = (TextView) FView.findViewById(R.id.searchtext);

            clearsearch = FView.findViewById(R.id.clearsearch);
            clearsearch.setOnClickListener(this);
            mCallback.showHelpToast(clearsearch);

            menu = FView.findViewById(R.id.menu);
            menuSearch = FView.findViewById(R.id.menuSearchSmall);

            ActionBarSeperator = FView.findViewById(R.id.ActionBarSeperator);
            ActionBarSeperator.setVisibility(View.VISIBLE);

            final LinearLayout ActionBarSmall = (LinearLayout) FView.findViewById(R.id.ActionBarSmall);
            ActionBarSmall.setVisibility(View.GONE);

        } else {
            final LinearLayout ActionIconBar = (LinearLayout) FView.findViewById(R.id.ActionIconBar);
            ActionIconBar.setVisibility(View.GONE);

            ActionBar2 = (LinearLayout) FView.findViewById(R.id.ActionBarSmall);
            ActionBar2.setVisibility(View.VISIBLE);

            NavigationBar = (LinearLayout) FView.findViewById(R.id.NavigationBarSmall);

            drawer = FView.findViewById(R.id.drawerSmall);
            drawer.setOnClickListener(this);

            backbutton = FView.findViewById(R.id.backbutton);
            backbutton.setOnClickListener(this);
            mCallback.showHelpToast(backbutton);

            nextbutton = FView.findViewById(R.id.nextbutton);
            nextbutton.setOnClickListener(this);
            mCallback.showHelpToast(nextbutton);

            textleft = (TextView) FView.findViewById(R.id.textleftSmall);

            horizontalscrollpathbar = (CustomHorizontalScrollView) FView.findViewById(R.id.horizontalscrollpathbarSmall);
            pathbar = (LinearLayout) FView.findViewById(R.id.pathbarSmall);

            search = FView.findViewById(R.id.searchSmall);
            search.setOnClickListener(this);
            mCallback.showHelpToast(search);

            SearchBar = (LinearLayout) FView.findViewById(R.id.SearchBarSmall);

            closesearch = FView.findViewById(R.id.closesearchSmall);
            closesearch.setOnClickListener(this);

            searchedit = (EditText) FView.findViewById(R.id.searcheditSmall);
            searchtext = (TextView) FView.findViewById(R.id.searchtextSmall);

            clearsearch = FView.findViewById(R.id.clearsearchSmall);
            clearsearch.setOnClickListener(this);
            mCallback.showHelpToast(clearsearch);

            menu = FView.findViewById(R.id.menuSmall);
            menuSearch = FView.findViewById(R.id.menuSearchSmall);

            ActionBarSeperator = FView.findViewById(R.id.ActionBarSeperator);
            ActionBarSeperator.setVisibility(View.GONE);

            final LinearLayout ActionBarHigh = (LinearLayout) FView.findViewById(R.id.ActionBar2);
            ActionBarHigh.setVisibility(View.GONE);

        }

        // A touch listener rather than a click listener, so the popup opens on the first touch
        // event. Returning false leaves the event to the view as well, and popupwindowsvisible
        // stops repeated opens.
        menu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showPopupWindow(view);
                mCallback.lightLeft();
                return false;
            }
        });

        menuSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showPopupWindow(view);
                mCallback.lightLeft();
                return false;
            }
        });

        // Colors come last because they touch every field bound above.
        initActionBarColors();

    }

    /**
     * Recolors the bar icons to suit the bar text color: exactly white gives white icons with
     * light ripples, and any other color gives dark ones. It is skipped while detached, because it
     * reads resources.
     */
    private void initActionBarColors() {
        if (isAdded()) {
            searchtext.setTextColor(Color.parseColor(bar_color_text));
            searchedit.setTextColor(Color.parseColor(bar_color_text));
            CABcount.setTextColor(Color.parseColor(bar_color_text));


            if (bar_color_text.toLowerCase().equals("#ffffffff")) {

                ((ImageButton) drawer).setImageResource(R.drawable.drawer_white);
                drawer.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) close).setImageResource(R.drawable.close_white);
                close.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) view).setImageResource(R.drawable.view_button_white);
                view.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) sort).setImageResource(R.drawable.sort_button_white);
                sort.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) menu).setImageResource(R.drawable.menu_white);
                menu.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) menuSearch).setImageResource(R.drawable.menu_white);
                menuSearch.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) clearsearch).setImageResource(R.drawable.clear_white);
                clearsearch.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) search).setImageResource(R.drawable.search_button_white);
                search.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) backbutton).setImageResource(R.drawable.back_button_white);
                backbutton.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) nextbutton).setImageResource(R.drawable.forward_button_white);
                nextbutton.setBackgroundResource(R.drawable.light_ripple_borderless);
                ((ImageButton) closesearch).setImageResource(R.drawable.back_button_white);
                closesearch.setBackgroundResource(R.drawable.light_ripple_borderless);

                searchedit.setHintTextColor(getResources().getColor(R.color.lighthint));

                ((ImageButton) closeCAB).setImageResource(R.drawable.back_button_white);
                closeCAB.setBackgroundResource(R.drawable.light_ripple_borderless);

                // The selection toolbars get the same light or dark icons, for their overflow
                // button and for each menu item.
                CABtoolbar.setOverflowIcon(getResources().getDrawable(R.drawable.menu_white));
                CABtoolbar.getMenu().findItem(R.id.chooseselected).setIcon(R.drawable.done_white);
                CABtoolbar.getMenu().findItem(R.id.delete).setIcon(R.drawable.delete_white);
                CABtoolbar.getMenu().findItem(R.id.copy).setIcon(R.drawable.copy_white);
                CABtoolbar.getMenu().findItem(R.id.move).setIcon(R.drawable.move_white);
                CABtoolbar.getMenu().findItem(R.id.compress).setIcon(R.drawable.compress_white);
                CABtoolbar.getMenu().findItem(R.id.selectall).setIcon(R.drawable.selectall_white);
                CABtoolbar.getMenu().findItem(R.id.properties).setIcon(R.drawable.ic_info_white_24dp);

                CABBottomtoolbar.setOverflowIcon(getResources().getDrawable(R.drawable.menu_white));
                CABBottomtoolbar.getMenu().findItem(R.id.chooseselected).setIcon(R.drawable.done_white);
                CABBottomtoolbar.getMenu().findItem(R.id.delete).setIcon(R.drawable.delete_white);
                CABBottomtoolbar.getMenu().findItem(R.id.copy).setIcon(R.drawable.copy_white);
                CABBottomtoolbar.getMenu().findItem(R.id.move).setIcon(R.drawable.move_white);
                CABBottomtoolbar.getMenu().findItem(R.id.compress).setIcon(R.drawable.compress_white);
                CABBottomtoolbar.getMenu().findItem(R.id.selectall).setIcon(R.drawable.selectall_white);
                CABBottomtoolbar.getMenu().findItem(R.id.properties).setIcon(R.drawable.ic_info_white_24dp);

            } else {

                ((ImageButton) drawer).setImageResource(R.drawable.drawer_dark);
                drawer.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) close).setImageResource(R.drawable.close_dark);
                close.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) view).setImageResource(R.drawable.view_button_dark);
                view.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) sort).setImageResource(R.drawable.sort_button_dark);
                sort.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) menu).setImageResource(R.drawable.menu_dark);
                menu.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) menuSearch).setImageResource(R.drawable.menu_dark);
                menuSearch.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) clearsearch).setImageResource(R.drawable.clear_dark);
                clearsearch.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) search).setImageResource(R.drawable.search_button_dark);
                search.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) backbutton).setImageResource(R.drawable.back_button_dark);
                backbutton.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) nextbutton).setImageResource(R.drawable.forward_button_dark);
                nextbutton.setBackgroundResource(R.drawable.dark_ripple_borderless);
                ((ImageButton) closesearch).setImageResource(R.drawable.back_button_dark);
                closesearch.setBackgroundResource(R.drawable.dark_ripple_borderless);

                searchedit.setHintTextColor(getResources().getColor(R.color.darkhint));

                ((ImageButton) closeCAB).setImageResource(R.drawable.back_button_dark);
                closeCAB.setBackgroundResource(R.drawable.dark_ripple_borderless);

                CABtoolbar.setOverflowIcon(getResources().getDrawable(R.drawable.menu_dark));
                CABtoolbar.getMenu().findItem(R.id.chooseselected).setIcon(R.drawable.done_dark);
                CABtoolbar.getMenu().findItem(R.id.delete).setIcon(R.drawable.delete_dark);
                CABtoolbar.getMenu().findItem(R.id.copy).setIcon(R.drawable.copy_dark);
                CABtoolbar.getMenu().findItem(R.id.move).setIcon(R.drawable.move_dark);
                CABtoolbar.getMenu().findItem(R.id.compress).setIcon(R.drawable.compress_dark);
                CABtoolbar.getMenu().findItem(R.id.selectall).setIcon(R.drawable.selectall_dark);
                CABtoolbar.getMenu().findItem(R.id.properties).setIcon(R.drawable.ic_info_black_24dp);

                CABBottomtoolbar.setOverflowIcon(getResources().getDrawable(R.drawable.menu_dark));
                CABBottomtoolbar.getMenu().findItem(R.id.chooseselected).setIcon(R.drawable.done_dark);
                CABBottomtoolbar.getMenu().findItem(R.id.delete).setIcon(R.drawable.delete_dark);
                CABBottomtoolbar.getMenu().findItem(R.id.copy).setIcon(R.drawable.copy_dark);
                CABBottomtoolbar.getMenu().findItem(R.id.move).setIcon(R.drawable.move_dark);
                CABBottomtoolbar.getMenu().findItem(R.id.compress).setIcon(R.drawable.compress_dark);
                CABBottomtoolbar.getMenu().findItem(R.id.selectall).setIcon(R.drawable.selectall_dark);
                CABBottomtoolbar.getMenu().findItem(R.id.properties).setIcon(R.drawable.ic_info_black_24dp);
            }

        }
    }

    /**
     * Dispatches every bar, floating and selection button of the pane by view id. f is the folder
     * shown now, which is the target of paste, move and extract.
     */
    @Override
    public void onClick(View v) {
        File f = new File(textleft.getText().toString());
        switch(v.getId()){
            case R.id.drawer:
                mCallback.openLeftDrawer();
                mCallback.lightLeft();
                break;
        }
        switch(v.getId()){
            case R.id.drawerSmall:
                mCallback.openLeftDrawer();
                mCallback.lightLeft();
                break;
        }
        switch(v.getId()){
            case R.id.close:
                // Close: with one window, or with the showtwowindows setting on, the app closes.
                // Otherwise this window closes and the right pane's folder moves here.
                if(howmanywindows.equals("one")) {
                    mCallback.finish();
                } else if(!showtwowindows) {
                    closewindow();
                } else {
                    mCallback.finish();
                }
                mCallback.lightLeft();
                break;
        }
        switch(v.getId()){
            case R.id.view:
                mCallback.viewType();
                mCallback.lightLeft();
                break;
        }
        switch(v.getId()){
            case R.id.sort:
                mCallback.sortFile();
                mCallback.lightLeft();
                break;
        }
        switch (v.getId()) {
            case R.id.backbutton:
                // During selection, the back, forward and search buttons only end the selection.
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    oneBackLeft();
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.nextbutton:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    oneForwardLeft();
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.search:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    Search();
                    mCallback.lightLeft();
                }
                break;
        }
        switch(v.getId()) {
            case R.id.closesearch:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    closeSearchBar();
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.clearsearch:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    searchedit.setText("");
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.searchSmall:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    Search();
                    mCallback.lightLeft();
                }
                break;
        }
        switch(v.getId()) {
            case R.id.closesearchSmall:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    closeSearchBar();
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.clearsearchSmall:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    searchedit.setText("");
                    mCallback.lightLeft();
                }
                break;
        }
        switch(v.getId()) {
            case R.id.paste:
                mCallback.lightLeft();
                // Paste works only into a folder of the file list; home, search and archive views
                // refuse it with a message.
                if (modeleft.equals("file")) {
                    if(FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, f.getPath())) {
                        gonePaste();
                        mCallback.copyFile(textleft.getText().toString());
                    } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !f.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(f.getPath())) {
                        ((IxteTraActivity) getActivity()).grantAccessLollipop();
                    }
                    else if(!rootaccess) {
                        Toast.makeText(getActivity(), R.string.cannotpaste, Toast.LENGTH_LONG).show();
                    } else if(rootaccess) {
                        // mount is read-only: offer to remount it first
                        if (mCallback.checkRORW(f.getPath()).split(" ")[3].equals("ro")) {
                            mCallback.remountDialog();
                        } else {
                            gonePaste();
                            mCallback.copyFile(textleft.getText().toString());
                        }
                    }

                } else Toast.makeText(getActivity(),R.string.cannotpaste, Toast.LENGTH_LONG).show();
                break;
        }
        switch(v.getId()) {
            case R.id.move:
                mCallback.lightLeft();
                // Move checks the target folder and the parent of the first staged item, so
                // copiedfile must hold at least one path here.
                File moved = new File(copiedfile.get(0));
                if(!modeleft.equals("home")) {
                    if(FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, f.getPath()) && FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, moved.getParentFile().getPath())) {
                        goneMove();
                        mCallback.moveFile(textleft.getText().toString());
                    } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !f.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(f.getPath())) {
                        ((IxteTraActivity) getActivity()).grantAccessLollipop();
                    }
                    else if(!rootaccess) {
                        Toast.makeText(getActivity(), R.string.cannotmove, Toast.LENGTH_LONG).show();
                    } else if(rootaccess) {
                        if (mCallback.checkRORW(f.getPath()).split(" ")[3].equals("ro")) {
                            mCallback.remountDialog();
                        } else {
                            goneMove();
                            mCallback.moveFile(textleft.getText().toString());
                        }
                    }
                } else Toast.makeText(getActivity(),R.string.cannotmove, Toast.LENGTH_LONG).show();
                break;
        }
        switch(v.getId()) {
            case R.id.extract:
                mCallback.lightLeft();
                // Extract needs write access to the target folder and to the archive's folder.
                // There is no root route, so all other cases only show a message.
                File archive = new File(copiedfile.get(0));
                if(!modeleft.equals("home")) {
                    if(FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, f.getPath()) && FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, archive.getParentFile().getPath())) {
                        goneExtract();
                        mCallback.toextract(textleft.getText().toString());
                    } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !f.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(f.getPath())) {
                        ((IxteTraActivity) getActivity()).grantAccessLollipop();
                    } else {
                        Toast.makeText(getActivity(),R.string.cannotextract, Toast.LENGTH_LONG).show();
                    }
                } else Toast.makeText(getActivity(),R.string.cannotextract, Toast.LENGTH_LONG).show();
                break;
        }

        switch (v.getId()) {
            // Closing the selection bar also marks this pane active.
            case R.id.closeCAB:
                hideCAB();
                mCallback.lightLeft();
                break;
        }
    }

    /**
     * Builds the overflow popup: a header with view, sort and close buttons, and a list of options
     * filtered by mode and settings. optionsnames and optionsids are trimmed together, so a tapped
     * position still maps to the right id.
     */
    private void showPopupWindow(final View v) {
        if (!popupwindowsvisible) {
            popupwindowsvisible = true;
            final LayoutInflater layoutInflater
                    = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.popupwindow, null);
            final PopupWindow popupWindow = new PopupWindow(
                    popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout popupwindowlayout = (LinearLayout) popupView.findViewById(R.id.popupwindowlayout);

            ImageButton viewbutton = (ImageButton) popupView.findViewById(R.id.viewbutton);

            ImageButton sortbutton = (ImageButton) popupView.findViewById(R.id.sortbutton);

            ImageButton closebutton = (ImageButton) popupView.findViewById(R.id.closebutton);

            ListView listview = (ListView) popupView.findViewById(R.id.listview);
            listview.setDividerHeight(0);

            if (usedarktheme) {
                popupwindowlayout.setBackgroundResource(R.drawable.menubcg_dark);
                viewbutton.setImageResource(R.drawable.view_white);
                viewbutton.setBackgroundResource(R.drawable.light_ripple_borderless);
                sortbutton.setImageResource(R.drawable.sort_white);
                sortbutton.setBackgroundResource(R.drawable.light_ripple_borderless);
                closebutton.setImageResource(R.drawable.close_white);
                closebutton.setBackgroundResource(R.drawable.light_ripple_borderless);
            } else {
                viewbutton.setBackgroundResource(R.drawable.dark_ripple_borderless);
                sortbutton.setBackgroundResource(R.drawable.dark_ripple_borderless);
                closebutton.setBackgroundResource(R.drawable.dark_ripple_borderless);
            }

            viewbutton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    hideCAB();
                    popupWindow.dismiss();
                    mCallback.viewType();

                }
            });

            sortbutton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    hideCAB();
                    popupWindow.dismiss();
                    mCallback.sortFile();

                }
            });

            closebutton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    hideCAB();
                    popupWindow.dismiss();
                    if (howmanywindows.equals("one") || showtwowindows) {
                        mCallback.finish();
                    } else {
                        closewindow();
                    }

                }
            });

            final List<String> optionsnames = new ArrayList<>();
            final List<String> optionsids = new ArrayList<>();

            // Labels and ids line up index by index. Each removal below takes a label and its id
            // together to keep them aligned.
            String[] names = {getString(R.string.emptyrecyclebin), getString(R.string.view), getString(R.string.newfolder), getString(R.string.newfile), getString(R.string.addbookmark), getString(R.string.opennexttoright), getString(R.string.remount), getString(R.string.setashome), getString(R.string.properties), getString(R.string.closewindow), getString(R.string.closeapp)};
            String[] ids = {"emptyrecyclebin", "view", "newfolder", "newfile", "addbookmark", "opennextto", "remount", "setashome", "properties", "closewindow", "closeapp"};
            for (final String s : names) {
                optionsnames.add(s);
            }
            for (final String s : ids) {
                optionsids.add(s);
            }

            // Header buttons that are already on the bar are hidden from the header.
            if (showclosebutton) {
                closebutton.setVisibility(View.GONE);
            }
            if (showviewandsortbutton) {
                viewbutton.setVisibility(View.GONE);
                sortbutton.setVisibility(View.GONE);
                closebutton.setVisibility(View.GONE);
            }

            // Home mode keeps only the open-next-to, set-as-home and close entries. With the close
            // button on the bar, both close entries go; otherwise the showtwowindows setting keeps
            // close-app, and without it close-window stays. Default settings therefore leave open
            // next to, set as home and close window.
            if (modeleft.equals("home")) {
                optionsnames.remove(getString(R.string.emptyrecyclebin));
                optionsids.remove("emptyrecyclebin");
                optionsnames.remove(getString(R.string.view));
                optionsids.remove("view");
                optionsnames.remove(getString(R.string.addbookmark));
                optionsids.remove("addbookmark");
                optionsnames.remove(getString(R.string.newfolder));
                optionsids.remove("newfolder");
                optionsnames.remove(getString(R.string.newfile));
                optionsids.remove("newfile");
                optionsnames.remove(getString(R.string.remount));
                optionsids.remove("remount");
                optionsnames.remove(getString(R.string.properties));
                optionsids.remove("properties");
                if (showviewandsortbutton) {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                } else {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                }
                // The header is hidden in home mode.
                viewbutton.setVisibility(View.GONE);
                sortbutton.setVisibility(View.GONE);
                closebutton.setVisibility(View.GONE);
            }

            // Search mode keeps view, unless the view button is on the bar, and the close entries
            // chosen as in home mode. The header is hidden.
            if (modeleft.equals("search")) {
                optionsnames.remove(getString(R.string.emptyrecyclebin));
                optionsids.remove("emptyrecyclebin");
                optionsnames.remove(getString(R.string.addbookmark));
                optionsids.remove("addbookmark");
                optionsnames.remove(getString(R.string.newfolder));
                optionsids.remove("newfolder");
                optionsnames.remove(getString(R.string.newfile));
                optionsids.remove("newfile");
                optionsnames.remove(getString(R.string.remount));
                optionsids.remove("remount");
                optionsnames.remove(getString(R.string.setashome));
                optionsids.remove("setashome");
                optionsnames.remove(getString(R.string.opennexttoright));
                optionsids.remove("opennextto");
                optionsnames.remove(getString(R.string.properties));
                optionsids.remove("properties");
                if (showviewandsortbutton) {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                    optionsnames.remove(getString(R.string.view));
                    optionsids.remove("view");
                } else {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                }
                viewbutton.setVisibility(View.GONE);
                sortbutton.setVisibility(View.GONE);
                closebutton.setVisibility(View.GONE);
            }

            // File mode never lists view, since the header or the bar offers it. The close entries
            // stay only when the view button is on the bar and the close button is not.
            if (modeleft.equals("file")) {
                // The "empty recycle bin" entry survives only when the recycle bin is enabled and
                // the shown path lies under .ixtetra/.trash on external storage. Inside the
                // trash, create, remount and set-as-home are removed instead.
                if (!userecyclebin || !textleft.getText().toString().startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) {
                    optionsnames.remove(getString(R.string.emptyrecyclebin));
                    optionsids.remove("emptyrecyclebin");
                } else {
                    optionsnames.remove(getString(R.string.newfolder));
                    optionsids.remove("newfolder");
                    optionsnames.remove(getString(R.string.newfile));
                    optionsids.remove("newfile");
                    optionsnames.remove(getString(R.string.remount));
                    optionsids.remove("remount");
                    optionsnames.remove(getString(R.string.setashome));
                    optionsids.remove("setashome");
                }
                optionsnames.remove(getString(R.string.view));
                optionsids.remove("view");
                if (showviewandsortbutton) {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                } else {
                    optionsnames.remove(getString(R.string.closewindow));
                    optionsids.remove("closewindow");
                    optionsnames.remove(getString(R.string.closeapp));
                    optionsids.remove("closeapp");
                }
            }

            // Remount is offered only with root access.
            if (!rootaccess) {
                optionsnames.remove(getString(R.string.remount));
                optionsids.remove("remount");
            }

            // An archive keeps the open-next-to, properties and close entries. Close follows the
            // same rule as in file mode.
            if (modeleft.toLowerCase().endsWith(".zip")) {
                optionsnames.remove(getString(R.string.emptyrecyclebin));
                optionsids.remove("emptyrecyclebin");
                optionsnames.remove(getString(R.string.addbookmark));
                optionsids.remove("addbookmark");
                optionsnames.remove(getString(R.string.newfolder));
                optionsids.remove("newfolder");
                optionsnames.remove(getString(R.string.newfile));
                optionsids.remove("newfile");
                optionsnames.remove(getString(R.string.remount));
                optionsids.remove("remount");
                optionsnames.remove(getString(R.string.setashome));
                optionsids.remove("setashome");
                optionsnames.remove(getString(R.string.view));
                optionsids.remove("view");
                if (showviewandsortbutton) {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                } else {
                    optionsnames.remove(getString(R.string.closewindow));
                    optionsids.remove("closewindow");
                    optionsnames.remove(getString(R.string.closeapp));
                    optionsids.remove("closeapp");
                }
            }

            // The adapter shows optionsnames, and the dark theme recolors its labels.
            PopUpWindowAdapter adapter = new PopUpWindowAdapter(getActivity(), R.layout.popupwindowllistrow, R.id.label, optionsnames);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // The shown folder and the id at the tapped position decide the action.
                    final File file = new File(textleft.getText().toString());
                    final String option = optionsids.get(position);

                    // Creating follows the write pattern used across the pane. If the folder is
                    // writable, it acts. On Lollipop and later, an external mount without tree
                    // access makes it ask for access. Without root it shows a message. With root
                    // it offers a remount on a read-only mount, and otherwise acts.
                    if (option.equals("newfolder")) {
                        if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getPath())) {
                            hideCAB();
                            mCallback.newfolder(textleft.getText().toString());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getPath())) {
                            ((IxteTraActivity) getActivity()).grantAccessLollipop();
                        } else {
                            if (!rootaccess) {
                                Toast.makeText(getActivity(), R.string.cannotcreate, Toast.LENGTH_LONG).show();
                            } else if (rootaccess) {
                                hideCAB();
                                String[] savestatus = mCallback.checkRORW(file.getPath()).split(" ");
                                if (savestatus[3].equals("ro")) {
                                    mCallback.remountDialog();
                                } else {
                                    mCallback.newfolder(textleft.getText().toString());
                                }
                            }
                        }
                        popupWindow.dismiss();
                    } else if (option.equals("newfile")) {
                        if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getPath())) {
                            hideCAB();
                            mCallback.newfile(textleft.getText().toString());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getPath())) {
                            ((IxteTraActivity) getActivity()).grantAccessLollipop();
                        } else {
                            if (!rootaccess) {
                                Toast.makeText(getActivity(), R.string.cannotcreatefile, Toast.LENGTH_LONG).show();
                            } else if (rootaccess) {
                                hideCAB();
                                String[] savestatus = mCallback.checkRORW(file.getPath()).split(" ");
                                if (savestatus[3].equals("ro")) {
                                    mCallback.remountDialog();
                                } else {
                                    mCallback.newfile(textleft.getText().toString());
                                }
                            }
                        }
                        popupWindow.dismiss();
                    } else if (option.equals("addbookmark")) {
                        mCallback.addtobook(textleft.getText().toString());
                        popupWindow.dismiss();
                    } else if (option.equals("opennextto")) {
                        // An unreadable folder opens in the right pane only with root, otherwise a
                        // message shows; when the shown path is not a folder, nothing happens.
                        if (modeleft.equals("file") || modeleft.equals("search")) {
                            if (file.isDirectory()) {
                                if (file.canRead()) {
                                    opennextto(textleft.getText().toString(), "file");
                                } else {
                                    if (!rootaccess) {
                                        Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                                    } else if (rootaccess) {
                                        opennextto(textleft.getText().toString(), "file");
                                    }
                                }
                            }
                        } else if (modeleft.equals("home")) {
                            // From home, the right pane opens its storage list; the text passed
                            // here is the storage label.
                            opennextto(textleft.getText().toString(), "home");
                        } else if (modeleft.toLowerCase().endsWith(".zip")) {
                            System.out.println(textleft.getText().toString());
                            opennextto(textleft.getText().toString(), "zip");
                        }
                        popupWindow.dismiss();
                    } else if (option.equals("remount")) {
                        hideCAB();
                        mCallback.remount();
                        popupWindow.dismiss();
                    } else if (option.equals("setashome")) {
                        if (!modeleft.equals("home")) {
                            mCallback.setAsHome(textleft.getText().toString());
                        } else {
                            // The value "homemode" makes loadWindow start in the storage list.
                            mCallback.setAsHome("homemode");
                        }
                        popupWindow.dismiss();
                    } else if (option.equals("properties")) {
                        PropertiesWindow.propertiesFile(getActivity(), getActivity(), file.getPath(), modeleft, usedarktheme, rootaccess);
                        popupWindow.dismiss();
                    } else if (option.equals("closewindow")) {
                        popupWindow.dismiss();
                        // With one window, closing the window closes the app.
                        if (howmanywindows.equals("one")) {
                            mCallback.finish();
                        } else {
                            closewindow();
                        }
                    } else if (option.equals("view")) {
                        hideCAB();
                        mCallback.viewType();
                        popupWindow.dismiss();
                    } else if (option.equals("closeapp")) {
                        popupWindow.dismiss();
                        mCallback.finish();
                    } else if (option.equals("emptyrecyclebin")) {
                        // Emptying the trash stages every listed entry in copiedfile and calls
                        // deletefile(false) when the folder is writable. An empty trash only shows
                        // a message.
                        hideCAB();
                        copiedfile.clear();
                        if (pathleft.size() != 0) {
                            copiedfile.addAll(pathleft);
                            if (file.canWrite()) {
                                mCallback.deletefile(false);
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.recyclebinisempty, Toast.LENGTH_LONG).show();
                        }
                        popupWindow.dismiss();
                    }
                }
            });
            // A background is set so that, with outside touches enabled, a touch outside the popup
            // dismisses it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.PopUpWindowAnimation);
            // The negative offsets draw the popup over its anchor by the configured margin and
            // height.
            popupWindow.showAsDropDown(v, -(int) getResources().getDimension(R.dimen.PopUpLeftMargin), -(int) getResources().getDimension(R.dimen.PopUpHeight));
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupwindowsvisible = false;
                }
            });
        }
    }

    /**
     * Row popup for one entry. The full menu is inflated, hideRowMenuItems prunes it for the entry
     * and mode, and each action works on dirPath alone.
     */
    private void showPopupContextMenu(View v, final String dirPath) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.popupcontextleft, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            // The File is built once for each popup.
            File file = new File(dirPath);

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.move:
                        // Single-entry actions replace copiedfile with just this path.
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visibleMove();
                            hideCAB();
                        return true;
                    case R.id.delete:

                        // deleteFile checks write access to the parent and chooses between the
                        // trash and removal.
                        deleteFile(file, dirPath);
                            hideCAB();
                        return true;

                    case R.id.opennextto:

                        if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")) {
                            if (file.isDirectory()) {
                                if (file.canRead()) {
                                    opennextto(dirPath, "file");
                                } else {
                                    if (!rootaccess) {
                                        Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                                    } else {
                                        opennextto(dirPath, "file");
                                    }
                                }
                            }
                        } else if (modeleft.toLowerCase().endsWith(".zip")) {
                            opennextto(dirPath, "zip");
                        }
                        return true;

                    case R.id.openlocation:
                        openLocation(file);
                        return true;

                    // All three extract entries stage the file and show the floating extract
                    // buttons; the format is not chosen here.
                    case R.id.extractaszip:
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visibleExtract();
                            hideCAB();
                        return true;

                    case R.id.extractzip:
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visibleExtract();
                        hideCAB();
                        return true;

                    case R.id.extractrar:
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visibleExtract();
                            hideCAB();
                        return true;

                    case R.id.openas:
                        mCallback.openAs(dirPath);
                        return true;

                    case R.id.addbookmark:

                        mCallback.addtobook(dirPath);
                        return true;

                    case R.id.copy:

                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visiblePaste();
                        if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")) {
                            buttonmode = "file";
                            IxteTraActivity mkactivity = ((IxteTraActivity) getActivity());
                            if (mkactivity != null) {
                                mkactivity.buttonmode = "file";
                            }
                        } else if (modeleft.toLowerCase().endsWith(".zip")) {
                            buttonmode = modeleft;
                            IxteTraActivity mkactivity = ((IxteTraActivity) getActivity());
                            if (mkactivity != null) {
                                mkactivity.buttonmode = modeleft;
                            }
                        }
                            hideCAB();
                        return true;

                    // In home mode, rename changes the storage label. Elsewhere it needs write
                    // access to the parent folder, with the same grant, root and remount steps as
                    // creating.
                    case R.id.rename:
                        if (modeleft.equals("home")) {
                            mCallback.renameHomeStorage(dirPath);
                        } else if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getParentFile().getPath()) == true) {
                            mCallback.renameFile(dirPath, textleft.getText().toString());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !file.getParentFile().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getParentFile().getPath())) {
                            ((IxteTraActivity) getActivity()).grantAccessLollipop();
                        } else if (!rootaccess) {
                            Toast.makeText(getActivity(), R.string.cannotrename, Toast.LENGTH_LONG).show();
                        } else if (rootaccess) {
                            String mount = mCallback.checkRORW(file.getParent());
                            if (mount.split(" ")[3].equals("ro")) {
                                mCallback.remountDialog();
                            } else {
                                mCallback.renameFile(dirPath, textleft.getText().toString());
                            }
                        }
                            hideCAB();
                        return true;

                    case R.id.send:
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        Uri sendfile = Uri.parse("file://" + dirPath);
                        if (!dirPath.toLowerCase().endsWith(".apk")) {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String ext = MimeTypeMap.getFileExtensionFromUrl(sendfile.toString());
                            String type = mime.getMimeTypeFromExtension(ext);
                            if (type != null)
                                sharingIntent.setType(type);
                            else
                                sharingIntent.setType("application/*");
                        } else
                            sharingIntent.setType("image/jpeg");

                        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, sendfile);

                        startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send)));
                            hideCAB();
                        return true;

                    case R.id.compress:
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        mCallback.compressFile();
                            hideCAB();
                        return true;

                    case R.id.setashome:
                        mCallback.setAsHome(dirPath);
                        return true;

                    case R.id.createshortcut:
                        mCallback.createShortcut(file.getName(), dirPath);
                        return true;

                    // Hide and show persist the list. The resulting settings change reloads
                    // hiddenelements and refreshes the adapter through listener.
                    case R.id.hide:

                        hiddenelements.add(dirPath);
                        refreshHiddenElements();
                            hideCAB();
                        return true;

                    case R.id.show:

                        hiddenelements.remove(dirPath);
                        refreshHiddenElements();
                            hideCAB();
                        return true;

                    case R.id.unmount:

                        // Unmount opens the system storage settings rather than unmounting here.
                        startActivity(new Intent("android.settings.MEMORY_CARD_SETTINGS"));
                            hideCAB();
                        return true;

                    case R.id.properties:
                        PropertiesWindow.propertiesFile(getActivity(), getActivity(), dirPath, modeleft, usedarktheme, rootaccess);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });
        // Pruning runs before show, so removed items never appear.
        hideRowMenuItems(getContext(), popupMenu, dirPath, modeleft, hiddenelements);
        popupMenu.show();
    }

    /**
     * Leaves in the row menu only the items that suit the item at dirPath and the pane's mode
     * ("file", "home", "search" or the open archive). The right pane's row menu uses it too.
     */
    static void hideRowMenuItems(Context context, PopupMenu popupMenu, String dirPath, String mode, ArrayList<String> hiddenelements) {
        // For archive entries, dirPath is an in-archive name, so the mode test at the end decides
        // most of their items.
        File file = new File(dirPath);

        // Outside archives, plain files cannot be opened next to, set as home or bookmarked.
        if (!file.isDirectory() && !mode.toLowerCase().endsWith(".zip")) {
            popupMenu.getMenu().removeItem(R.id.opennextto);
            popupMenu.getMenu().removeItem(R.id.setashome);
            popupMenu.getMenu().removeItem(R.id.addbookmark);
        }
        if (file.isDirectory()) {
            popupMenu.getMenu().removeItem(R.id.send);
            popupMenu.getMenu().removeItem(R.id.openas);
            popupMenu.getMenu().removeItem(R.id.extractaszip);
        }
        // An entry the user hid swaps its hide item for show.
        if (hiddenelements.contains(dirPath)) {
            popupMenu.getMenu().removeItem(R.id.hide);
            popupMenu.getMenu().findItem(R.id.show).setVisible(true);
        }
        // Dot files are hidden already, so hide is dropped.
        if (file.isHidden()) {
            popupMenu.getMenu().removeItem(R.id.hide);
        }
        // Extract-as-zip is offered only for .apk files, and those files lose open-as instead.
        if (!file.getName().toLowerCase().endsWith(".apk")) {
            popupMenu.getMenu().removeItem(R.id.extractaszip);
        }
        if (file.getName().toLowerCase().endsWith(".apk")) {
            popupMenu.getMenu().removeItem(R.id.openas);
        }
        if (!file.getName().toLowerCase().endsWith(".zip")) {
            popupMenu.getMenu().removeItem(R.id.extractzip);
        }
        if (!file.getName().toLowerCase().endsWith(".rar")) {
            popupMenu.getMenu().removeItem(R.id.extractrar);
        }
        // Storage rows allow no file operations. Primary storage and the root folder cannot be
        // unmounted, and the trash row cannot be renamed, set as home or unmounted.
        if (mode.equals("home")) {
            popupMenu.getMenu().removeItem(R.id.delete);
            popupMenu.getMenu().removeItem(R.id.copy);
            popupMenu.getMenu().removeItem(R.id.move);
            popupMenu.getMenu().removeItem(R.id.compress);
            popupMenu.getMenu().removeItem(R.id.openas);
            popupMenu.getMenu().removeItem(R.id.hide);
            popupMenu.getMenu().removeItem(R.id.show);
            if (file.getPath().equals(Environment.getExternalStorageDirectory().getPath()))
                popupMenu.getMenu().removeItem(R.id.unmount);
            else if (file.getPath().equals("/"))
                popupMenu.getMenu().removeItem(R.id.unmount);
            if (file.getPath().equals(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) {
                popupMenu.getMenu().removeItem(R.id.rename);
                popupMenu.getMenu().removeItem(R.id.setashome);
                popupMenu.getMenu().removeItem(R.id.unmount);
            }
        }
        if (!mode.equals("search")) {
            popupMenu.getMenu().removeItem(R.id.openlocation);
        }
        // Unreadable entries cannot be compressed or set as home.
        if (!file.canRead()) {
            popupMenu.getMenu().removeItem(R.id.compress);
            popupMenu.getMenu().removeItem(R.id.setashome);
        }
        if (!mode.equals("home")) {
            // Compression needs write access to the parent folder
            if (FileLP.canWrite(context, IxteTraActivity.TREE_URI, file.getParentFile().getPath()) == false)
                popupMenu.getMenu().removeItem(R.id.compress);

            // Unmount exists only on storage rows. Items inside the trash also lose home,
            // bookmark, rename, compress and shortcut.
            popupMenu.getMenu().removeItem(R.id.unmount);
            if (file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) {
                popupMenu.getMenu().removeItem(R.id.setashome);
                popupMenu.getMenu().removeItem(R.id.addbookmark);
                popupMenu.getMenu().removeItem(R.id.rename);
                popupMenu.getMenu().removeItem(R.id.compress);
                popupMenu.getMenu().removeItem(R.id.createshortcut);
            }
        }
        // Archive entries lose every item that writes, shares or opens the entry outside the
        // archive. Open-next-to stays only for folder names, which end in "/".
        if (mode.toLowerCase().endsWith(".zip")) {
            ZipEntry ze = new ZipEntry(dirPath);
            if (!ze.isDirectory())
                popupMenu.getMenu().removeItem(R.id.opennextto);
            popupMenu.getMenu().removeItem(R.id.setashome);
            popupMenu.getMenu().removeItem(R.id.addbookmark);
            popupMenu.getMenu().removeItem(R.id.rename);
            popupMenu.getMenu().removeItem(R.id.delete);
            popupMenu.getMenu().removeItem(R.id.move);
            popupMenu.getMenu().removeItem(R.id.compress);
            popupMenu.getMenu().removeItem(R.id.openas);
            popupMenu.getMenu().removeItem(R.id.send);
            popupMenu.getMenu().removeItem(R.id.extractaszip);
            popupMenu.getMenu().removeItem(R.id.extractrar);
            popupMenu.getMenu().removeItem(R.id.extractzip);
            popupMenu.getMenu().removeItem(R.id.createshortcut);

            popupMenu.getMenu().removeItem(R.id.hide);
            popupMenu.getMenu().removeItem(R.id.show);
        }
    }

    /**
     * Deletes one entry. With write access to its parent, it clears all floating buttons, stages
     * the path and deletes, using the recycle bin when it is on and the path is outside the trash.
     * Without access it asks for tree access, refuses, or, with root, offers a remount for a
     * read-only mount.
     */
    public void deleteFile(File file, String dirPath) {
        if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getParentFile().getPath()) == true) {
            copiedfile.clear();
            gonePaste();
            goneMove();
            goneExtract();
            copiedfile.add(dirPath);
            if (userecyclebin) {
                String trash = Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash";
                if (dirPath.startsWith(trash)) {
                    mCallback.deletefile(false);
                } else {
                    mCallback.deletefile(true);
                }
            } else {
                mCallback.deletefile(false);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !file.getParentFile().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getParentFile().getPath())) {
            ((IxteTraActivity) getActivity()).grantAccessLollipop();
        } else if (!rootaccess) {
            Toast.makeText(getActivity(), R.string.cannotdelete, Toast.LENGTH_LONG).show();
        } else if (rootaccess) {
            // The mount of the parent folder is checked, since deleting writes there.
            String mount = mCallback.checkRORW(file.getParent());
            if (mount.split(" ")[3].equals("ro") == true) {
                mCallback.remountDialog();
            } else {
                copiedfile.clear();
                gonePaste();
                goneMove();
                goneExtract();
                copiedfile.add(dirPath);
                mCallback.deletefile(false);
            }
        }
    }

    /**
     * Opens the folder containing a search result. Passing the file's path as the direction makes
     * getDir highlight it and scroll to it once the folder is listed.
     */
    public void openLocation(File file) {
        getDirLeft(file.getParent(), file.getPath());
        backpathleft.clear();
        if (backpathleft.isEmpty())
            nextbutton.setEnabled(false);
        // closeSearch runs after getDirLeft; it sets the mode back to "file" and hides the search
        // bar.
        closeSearch();
        hideCAB();
    }

    /**
     * Persists hiddenelements by writing a new set each time. After commit, the change listener
     * reloads hiddenelements and refreshes the adapter.
     */
    protected void refreshHiddenElements() {
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> set = new HashSet<String>();
        set.addAll(hiddenelements);
        editor.putStringSet("hidden_elements", set);
        editor.commit();
    }

    /**
     * Lists a readable folder into pathleft on the getDir worker thread. Unless hidden files are
     * on, dot files and user-hidden paths are skipped.
     */
    private void normalDir(String dirPath) {
        pathleft.clear();
        File f = new File(dirPath);
        // listFiles returns null on an I/O error or when the path is not a folder, which leaves
        // the list empty.
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (hidden_files_left == false) {
                    if (files[i].isHidden() != true && !hiddenelements.contains(files[i].getPath()))
                        pathleft.add(files[i].toString());
                } else
                    pathleft.add(files[i].toString());
            }
        }
    }

    /**
     * Lists a folder this process cannot read through a root shell, adding full paths to pathleft.
     */
    private void suDir(String dirPath) {
        pathleft.clear();
        try {
            // List the folder through a root shell; the path is single-quoted for the shell
            String command = "ls -a '" + dirPath.replace("'", "'\\''") + "'";
            // The command goes to su's standard input, and closing that stream ends the shell. The
            // output is read before waitFor, so a long listing cannot fill the pipe and block ls.
            Process process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            os.write(command.getBytes());
            os.flush();
            os.close();

            String line;
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = in.readLine()) != null) {
                // ls -a prints the . and .. entries, which are skipped.
                if (line.equals(".") || line.equals("..")) continue;
                if (hidden_files_left == false) {
                    // On Unix, File.isHidden only checks for a leading dot, so it works without
                    // read access to the folder.
                    File file = new File(dirPath + "/" + line);

                    // The user's hiddenelements list is not applied in the root listing.
                    if (file.isHidden() != true) pathleft.add(dirPath + "/" + line);
                } else
                    pathleft.add(dirPath + "/" + line);

            }
            // Any failure, such as su being absent, is printed, and the lines read so far are
            // kept.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a folder of the file system. The listing starts on a pool thread while the breadcrumb
     * bar, path text and mode update at once; direction tells getDir where to scroll afterwards.
     */
    public void getDirLeft(final String dirPath, final String direction) {
        backbutton.setEnabled(true);

        search.setEnabled(true);

        view.setEnabled(true);

        sort.setEnabled(true);

        // The thread-pool executor lets this listing run alongside other AsyncTasks instead of
        // queuing behind them.
        new getDir(direction, "file").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dirPath);

        // The path text stays hidden. The breadcrumb bar shows the path, while other methods read
        // the text.
        textleft.setVisibility(View.GONE);

        createPathBar(dirPath);

        textleft.setText(dirPath);
        IxteTraActivity mkactivity = ((IxteTraActivity) getActivity());
        if (mkactivity != null) {
            mkactivity.dirPathLeft = dirPath;
        }
        modeleft = "file";
        mkactivity = ((IxteTraActivity) getActivity());
        if (mkactivity != null) {
            mkactivity.modeleft = "file";
        }

        // The wanted floating buttons slide back 900 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                slideFabUp();
            }
        }, 900);
    }

    /**
     * Opens an archive or a folder inside one. From file or search mode, dirPath is the archive's
     * path. In archive mode it is an in-archive folder such as "/docs/", shown as the archive path
     * plus the folder without its last slash.
     */
    public void getZipLeft(final String dirPath, final String direction) {
        backbutton.setEnabled(true);
        search.setEnabled(false);
        view.setEnabled(true);
        sort.setEnabled(true);

        textleft.setVisibility(View.GONE);

        if ((modeleft.equals("file") || modeleft.equals("search"))) {
            createPathBar(dirPath);
            textleft.setText(dirPath);
            ((IxteTraActivity) getActivity()).dirPathLeft = dirPath;

        } else if (modeleft.toLowerCase().endsWith(".zip")) {
            // For example, modeleft "/sdcard/a.zip" and dirPath "/docs/" give
            // "/sdcard/a.zip/docs".
            createPathBar(modeleft + dirPath.substring(0, dirPath.length() - 1));

            textleft.setText(modeleft + dirPath.substring(0, dirPath.length() - 1));
            ((IxteTraActivity) getActivity()).dirPathLeft = modeleft + dirPath.substring(0, dirPath.length() - 1);

        }
        // getZip switches modeleft to the archive path when coming from file or search mode.
        new getDir(direction, "zip").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dirPath);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                slideFabUp();
            }
        }, 900);
    }

	/**
	 * Fills pathleft with one folder level of an archive. Entry names get a leading "/". Those
	 * under the folder become either a direct file or the first subfolder name plus "/", and each
	 * is added once.
	 */
	private void getZip(String leftdirectory)
	{
		pathleft.clear();
		String leftdirectoryWithSlashAtStart = null;
		String zipFile = null;
		// Entering a new archive: the argument is its path, the folder is the root "/", the entry
		// cache is emptied, and the mode becomes the archive path.
		if(modeleft.equals("file") || modeleft.equals("search"))
		{
			zippathleft.clear();
			leftdirectoryWithSlashAtStart = "/";
			zipFile = leftdirectory;
			modeleft = leftdirectory;
			((IxteTraActivity)getActivity()).modeleft = leftdirectory;
		}
		else if(modeleft.toLowerCase().endsWith(".zip"))
		{
			leftdirectoryWithSlashAtStart = leftdirectory;
			zipFile = modeleft;
		}

		// Entries are read from the archive only when the cache is empty; later folders reuse
		// zippathleft.
		if(zippathleft.isEmpty())
		{
			ZipFile zf = null;
	
			try
			{
				// If the archive cannot be opened, the error is printed and the list stays empty.
				zf = new ZipFile(zipFile);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			if(zf != null)
			{
				Enumeration<? extends ZipEntry> entries = zf.entries();

				while(entries.hasMoreElements())
				{
					ZipEntry entry = entries.nextElement();
					String zippath = entry.getName();
					// The cache keeps the names as stored in the archive, before the leading slash
					// is added.
					zippathleft.add(zippath);
					
					if(!zippath.startsWith("/"))
						zippath = "/" + zippath;

					if(zippath.startsWith(leftdirectoryWithSlashAtStart))
					{
						// Example at "/": "docs/a.txt" and "docs/sub/b.txt" both give "/docs/",
						// added once, and "readme" gives "/readme". At "/docs/": "/docs/a.txt" is
						// added, "/docs/sub/b.txt" gives "/docs/sub/", and "/docs/" itself is
						// skipped.
						if(zippath.substring(leftdirectoryWithSlashAtStart.length(), zippath.length()).contains("/"))
						{
							String dirToAdd = leftdirectoryWithSlashAtStart + zippath.substring(leftdirectoryWithSlashAtStart.length(), zippath.length()).split("/")[0] + "/";
							if(!pathleft.contains(dirToAdd) && !dirToAdd.equals(leftdirectoryWithSlashAtStart))
								pathleft.add(dirToAdd);
						}
						else
						{
							if(!zippath.equals(leftdirectoryWithSlashAtStart))
								pathleft.add(zippath);
						}
					}
				}
			}
		}
		else
		{
			// The same folder filter as above, run over the cached names.
			for(String path : zippathleft)
			{
				String zippath = path;
				if(!zippath.startsWith("/"))
					zippath = "/" + zippath;

				if(zippath.startsWith(leftdirectoryWithSlashAtStart))
				{
					if(zippath.substring(leftdirectoryWithSlashAtStart.length(), zippath.length()).contains("/"))
					{
						String dirToAdd = leftdirectoryWithSlashAtStart + zippath.substring(leftdirectoryWithSlashAtStart.length(), zippath.length()).split("/")[0] + "/";
						if(!pathleft.contains(dirToAdd) && !dirToAdd.equals(leftdirectoryWithSlashAtStart))
							pathleft.add(dirToAdd);
					}
					else
					{
						if(!zippath.equals(leftdirectoryWithSlashAtStart))
							pathleft.add(zippath);
					}
				}
			}
		}
	}

	/**
	 * Starts selection mode. It creates a new selectedPosition, shows the top selection bar and
	 * ends the right pane's selection, so only one pane selects at a time. Floating buttons are
	 * hidden, and the toolbar menu, top or bottom by setting, is trimmed for the mode.
	 */
	private void createCAB()
	{
		selectedPosition = new ArrayList<Integer>();
		multiplSelectionMode = true;
		((IxteTraActivity)getActivity()).multiplSelectionModeLeft = true;
		CABActionBar.startAnimation(addPathButton);
		CABActionBar.setVisibility(View.VISIBLE);

		FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(((IxteTraActivity)getActivity()).TagFragmentFileRight);
		if(fileright != null)
			fileright.hideCAB();
		gonePaste();
		goneMove();
		goneExtract();

		File workDirectory = new File(textleft.getText().toString());

		if(!bottomCABbar)
		{
			CABBottomActionBar.setVisibility(View.GONE);
			CABtoolbar.setVisibility(View.VISIBLE);

			// In an archive, delete, move, compress, send-all and choose take the opposite of the
			// fragment's isVisible(), which hides them while the pane is shown. Elsewhere they
			// take isVisible() itself.
			if(modeleft.toLowerCase().endsWith(".zip"))
			{
				CABtoolbar.getMenu().findItem(R.id.delete).setVisible(!isVisible());
				CABtoolbar.getMenu().findItem(R.id.move).setVisible(!isVisible());
				CABtoolbar.getMenu().findItem(R.id.compress).setVisible(!isVisible());
				CABtoolbar.getMenu().findItem(R.id.sendall).setVisible(!isVisible());
				CABtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(!isVisible());
			}
			else
			{
				CABtoolbar.getMenu().findItem(R.id.delete).setVisible(isVisible());
				CABtoolbar.getMenu().findItem(R.id.move).setVisible(isVisible());
				CABtoolbar.getMenu().findItem(R.id.compress).setVisible(isVisible());
				CABtoolbar.getMenu().findItem(R.id.sendall).setVisible(isVisible());
				CABtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(isVisible());
			}
			// When the current folder is not writable, compress is hidden while the pane is shown.
			if(!modeleft.equals("home") && !FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, workDirectory.getPath()))
				CABtoolbar.getMenu().findItem(R.id.compress).setVisible(!isVisible());

			// Choose-selected is hidden while the pane is shown, unless the activity is a file
			// picker on Jelly Bean or later.
			if(!((IxteTraActivity)getActivity()).filepicker || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				CABtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(isVisible() ? false : true);
		}
		else
		{
			CABBottomActionBar.setVisibility(View.VISIBLE);
			CABBottomActionBar.startAnimation(addPathButton);
			CABtoolbar.setVisibility(View.GONE);

			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)FileList.getLayoutParams();
			// The bottom bar sits over the list, so the list gets a bottom margin of the bar
			// height; hideCAB sets it back to zero.
			p.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.actionbar));
			FileList.setLayoutParams(p);

			if(modeleft.toLowerCase().endsWith(".zip"))
			{
				CABBottomtoolbar.getMenu().findItem(R.id.delete).setVisible(!isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.move).setVisible(!isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.compress).setVisible(!isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.sendall).setVisible(!isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(!isVisible());
			}
			else
			{
				CABBottomtoolbar.getMenu().findItem(R.id.delete).setVisible(isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.move).setVisible(isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.compress).setVisible(isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.sendall).setVisible(isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(isVisible());
			}
			if(!modeleft.equals("home") && !FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, workDirectory.getPath()))
				CABBottomtoolbar.getMenu().findItem(R.id.compress).setVisible(!isVisible());

			if(!((IxteTraActivity)getActivity()).filepicker || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				CABBottomtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(isVisible() ? false : true);
		}
	}

	/**
	 * Ends selection. It hides the bars, removes the list margin, and unchecks each checked row by
	 * toggling it. It does nothing when selection is off, so any action can call it.
	 */
	public void hideCAB()
	{
		if(multiplSelectionMode)
		{
			multiplSelectionMode = false;
			((IxteTraActivity)getActivity()).multiplSelectionModeLeft = false;
			CABActionBar.startAnimation(deletePathButton);
			CABActionBar.setVisibility(View.GONE);

			if(bottomCABbar)
			{
				CABBottomActionBar.startAnimation(deletePathButton);
				CABBottomActionBar.setVisibility(View.GONE);

				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)FileList.getLayoutParams();
				p.setMargins(0, 0, 0, 0);
				FileList.setLayoutParams(p);
			}

			List<Integer> checkeditemspositions;
			if(modeleft.toLowerCase().endsWith(".zip"))
				checkeditemspositions = adapterarchivesleft.getCheckedItemPositions();
			else
				checkeditemspositions = adapterfilesleft.getCheckedItemPositions();

			for(int i = 0; i < checkeditemspositions.size(); i++)
			{
				toggleChecked(checkeditemspositions.get(i));
			}
		}
	}

	/**
	 * Calls allToggleChecked for each row of the current adapter, keeps selection open and updates
	 * the count.
	 */
	public void selectAll()
	{
		for(int i = 0; i < pathleft.size(); i++)
		{
			if(modeleft.toLowerCase().endsWith(".zip"))
				adapterarchivesleft.allToggleChecked(i);
			else
				adapterfilesleft.allToggleChecked(i);
		}
		countSelected();
	}

	/**
	 * Turns the checked positions into entries of pathleft inside copiedfile; in archive mode
	 * these are in-archive names.
	 */
	private void createFileListFromSelected()
	{
		copiedfile.clear();
		List<Integer> resultlist;
		if(modeleft.toLowerCase().endsWith(".zip"))
			resultlist = adapterarchivesleft.getCheckedItemPositions();
		else
			resultlist = adapterfilesleft.getCheckedItemPositions();

		for(int i = 0; i < resultlist.size(); i++)
		{
			copiedfile.add(pathleft.get(resultlist.get(i)));
		}
	}

	/**
	 * Shows the selected label followed by the number of checked rows.
	 */
	private void countSelected()
	{
		List<Integer> resultlist;
		if(modeleft.toLowerCase().endsWith(".zip"))
			resultlist = adapterarchivesleft.getCheckedItemPositions();
		else
			resultlist = adapterfilesleft.getCheckedItemPositions();

		CABcount.setText(getText(R.string.selected).toString() + " " + resultlist.size());
	}

	/**
	 * Flips one row in both selectedPosition and the adapter. remove(indexOf(...)) is used because
	 * passing the int directly would be read as an index. For example, with [7, 2], toggling 2
	 * removes index 1.
	 */
	private void toggleChecked(int position)
	{
		if(!selectedPosition.contains(position))
			selectedPosition.add(position);
		else if(selectedPosition.contains(position))
			selectedPosition.remove(selectedPosition.indexOf(position));

		if(modeleft.toLowerCase().endsWith(".zip"))
			adapterarchivesleft.toggleChecked(position);
		else
			adapterfilesleft.toggleChecked(position);
	}

	/**
	 * Keeps the breadcrumb bar in step with leftdirectory. Buttons are tagged with full paths, and
	 * the first is always the storage button "home". Going up removes the deeper buttons, going
	 * down adds buttons for the new segments, and any other move rebuilds the bar.
	 */
	private void createPathBar(String leftdirectory)
	{
		if(leftdirectory != null)
		{
			// An empty bar first gets the storage button.
			if(pathbar.getChildCount() == 0)
			{
				if(isAdded())
					addOneButton(getString(R.string.storage), "home", true);

				// For the storage list, the storage button becomes current, with a left margin
				// when the bar has no arrow buttons or no drawer button.
				if(leftdirectory.equals("home"))
				{
					Button_Path pathbutton = (Button_Path)pathbar.findViewWithTag("home");
					if(pathbutton != null)
					{
						if(!showarrowsbutton && !smallbar)
						{
							int margin = (int)getResources().getDimension(R.dimen.ButtonPathWithoutArrowsMargin);
							if(margin < 0)
								margin = 0;

							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							    ViewGroup.LayoutParams.WRAP_CONTENT,
							    ViewGroup.LayoutParams.WRAP_CONTENT);

							p.setMargins(margin, 0, 0, 0);
							pathbutton.setLayoutParams(p);
						}
						else if(smallbar && drawer.getVisibility() == View.GONE)
						{
							int margin = (int)getResources().getDimension(R.dimen.ButtonPathWithoutDrawerButtonAndSmallbarMargin);

							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							    ViewGroup.LayoutParams.WRAP_CONTENT,
							    ViewGroup.LayoutParams.WRAP_CONTENT);

							p.setMargins(margin, 0, 0, 0);
							pathbutton.setLayoutParams(p);
						}

						pathbutton.setAsPrevious(false);
					}
				}
			}

			final int child = pathbar.getChildCount();

			if(child != 0)
			{
				String lastpath = pathbar.getChildAt(pathbar.getChildCount() - 1).getTag().toString();

				// Going up: the last button lies under leftdirectory, or the target is the storage
				// list.
				if((lastpath.startsWith(leftdirectory) || leftdirectory.startsWith("home")) && !leftdirectory.equals(lastpath) && !lastpath.equals("home"))
				{
					File cutted = new File(cutPath(leftdirectory));

					System.out.println("TO2 : ");
					System.out.println("path : " + leftdirectory);
					System.out.println("lastpath : " + lastpath);
					System.out.println("rootdirectory : /$R00T$DIR$");

					int IFPATH = 0;
					int IFCUTTED = -1;
					if(leftdirectory.equals("/") || leftdirectory.equals("home"))
						IFPATH = -1;
					if((directlybacktohomepage || leftdirectory.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) && cutted.getParent() != null)
						IFCUTTED = cutted.getParent().length() - cutted.getParent().replace("/", "").length();

					// countpath is the index of the first button to remove: the slash count plus
					// one, plus one more for the root button unless the path was shortened to a
					// storage, minus one for "/" and "home". For the unshortened
					// "/storage/emulated/0/Music" it is 4 + 1 + 1 = 6, keeping the storage button,
					// the root button and four folders.
					final int countpath = leftdirectory.length() - leftdirectory.replace("/", "").length() + 1 - IFCUTTED + IFPATH;
					final int countlastpath = child;

					int margin = 0;
					if(!leftdirectory.equals("home"))
						margin = (int)getResources().getDimension(R.dimen.ButtonPathArrowMargin);

					final Button_Path path = (Button_Path)pathbar.findViewWithTag(leftdirectory);

					if(path != null)
					{
						final int finalMargin = margin;
						// After 150 ms, scrolls the bar back if it is past the target button, and
						// marks that button current.
						new Handler().postDelayed(new Runnable()
						                          {
							                          @Override
							                          public void run()
							                          {
								                          int margin = 0;
								                          if(!showarrowsbutton && !smallbar)
									                          margin = (int)getResources().getDimension(R.dimen.ButtonPathWithoutArrowsMargin);

								                          int howfarmove = path.getLeft() + finalMargin - margin;
								                          if(horizontalscrollpathbar.getScrollX() > howfarmove)
									                          horizontalscrollpathbar.smoothScrollTo(howfarmove, 0);

								                          path.setAsPrevious(false);
							                          }
						                          }, 150);
					}
					// One delayed removal per extra button, each at index countpath, so n runs
					// remove n buttons. On phones the target button also gets a right margin that
					// fills the bar: a bar 600 px wide with a 200 px button and no extra margin
					// gives 400.
					for(int i = countpath; i < countlastpath; i++)
					{
						new Handler().postDelayed(new Runnable()
						                          {
							                          @Override
							                          public void run()
							                          {
								                          if(DeviceTypePath.equals("mobile") && path != null)
								                          {
									                          int margin = 0;
									                          int lefthomemargin = 0;
									                          if(!showarrowsbutton && !smallbar)
									                          {
										                          margin = (int)getResources().getDimension(R.dimen.ButtonPathWithoutArrowsMargin);
										                          if(leftdirectory.equals("home"))
											                          lefthomemargin = margin;
									                          }

									                          final int countmargin = horizontalscrollpathbar.getMeasuredWidth() - path.getSize() - margin;

									                          int rightmargin;
									                          if(countmargin < 0)
									                          {
										                          rightmargin = 0;
									                          }
									                          else
									                          {
										                          rightmargin = countmargin;
									                          }

									                          LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
									                                                                ViewGroup.LayoutParams.WRAP_CONTENT,
									                                                                ViewGroup.LayoutParams.WRAP_CONTENT);

									                          p.setMargins(lefthomemargin, 0, rightmargin, 0);
									                          path.setLayoutParams(p);
								                          }

								                          // The removal is skipped when that child is already
								                          // gone.
								                          if(pathbar.getChildAt(countpath) != null)
								                          {
									                          pathbar.getChildAt(countpath).startAnimation(deletePathButton);
									                          pathbar.removeViewAt(countpath);
								                          }
							                          }
						                          }, 350);
					}
				}
				else if(leftdirectory.startsWith(lastpath) && !lastpath.equals("home"))
				{
					// Going deeper from the root side into external storage when paths are
					// shortened to their storage: the bar scrolls to its start and is rebuilt in
					// shortened form.
					if((directlybacktohomepage || leftdirectory.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) && pathbar.getChildAt(1).getTag().toString().equals("/") && FileIOService.startsWithExternalMount(leftdirectory))
					{
						new Handler().postDelayed(new Runnable()
						                          {
							                          @Override
							                          public void run()
							                          {
								                          horizontalscrollpathbar.smoothScrollTo(0, 0);
							                          }
						                          }, 150);
						final String finallastpath = lastpath;
						new Handler().postDelayed(new Runnable()
						                          {
							                          @Override
							                          public void run()
							                          {
								                          totallyNewPath(child, leftdirectory, finallastpath, "/$R00T$DIR$");
							                          }
						                          }, 250);
					}
					else if(!leftdirectory.equals(lastpath))
					{
						// Only the new segments get buttons. For example, last "/storage" and
						// target "/storage/emulated/0" give "/emulated/0"; under "/" the whole
						// target is new.
						int ifnotpath = lastpath.length();
						if(lastpath.equals("/"))
							ifnotpath = 0;

						String cuttedpath = leftdirectory.substring(ifnotpath, leftdirectory.length());
						addButtons(cuttedpath, leftdirectory, lastpath, child);
					}
				}
				else if(!lastpath.startsWith(leftdirectory) || lastpath.equals("home"))
				{
					// For an unrelated path, or when leaving the storage list, the bar is rebuilt.
					totallyNewPath(child, leftdirectory, lastpath, "/$R00T$DIR$");
				}
			}
		}
	}

	/**
	 * Removes every button after the storage button and adds buttons for the whole path. The root
	 * marker segment becomes a "/" button. When paths are shortened, the path is cut so it starts
	 * at its storage's folder.
	 */
	private void totallyNewPath(int child, String leftdirectory, String lastpath, String rootdirectory)
	{
		pathbar.removeViewsInLayout(1, child - 1);
		if(!leftdirectory.equals("home"))
		{
			// For example, "/sdcard/x" becomes "/$R00T$DIR$/sdcard/x", which gives buttons for
			// "/", "/sdcard" and "/sdcard/x".
			String cuttedpath = rootdirectory + leftdirectory;

			if(leftdirectory.equals("/"))
				cuttedpath = rootdirectory;
			else if(leftdirectory.equals("home"))
				cuttedpath = leftdirectory;

			// Shortening example: with storage "/storage/emulated/0", its parent
			// "/storage/emulated" is cut off, leaving "/0/Music" for "/storage/emulated/0/Music".
			if(directlybacktohomepage || leftdirectory.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash"))
			{
				File cutted = new File(cutPath(leftdirectory));
				if(cutted.getParent() != null)
					cuttedpath = leftdirectory.substring(cutted.getParent().length(), leftdirectory.length());
			}

			addButtons(cuttedpath, leftdirectory, lastpath, child);
		}
	}

	/**
	 * Returns the storage root containing leftdirectory: the trash folder, the first external
	 * mount that prefixes it, or "" when none does. Callers take the parent of the result, which
	 * is null for "", so nothing is cut.
	 */
	private String cutPath(String leftdirectory)
	{
		if(leftdirectory.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash"))
			return Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash";

		ArrayList<String> external = new ArrayList<>(FileIOService.getExternalMounts());

		for(String s : external)
		{
			if(leftdirectory.startsWith(s))
				return s;
		}
		return "";
	}

	/**
	 * Appends one button per segment of newpath, and takes each button's full path from path. The
	 * former last button loses its current mark and its margins, except that the storage button
	 * keeps a left margin when it is alone.
	 */
	private boolean addButtons(String newpath, String path, String lastpath,
			int child) {
		int count = 0;
		Button_Path previousbutton = (Button_Path) pathbar
				.findViewWithTag(lastpath);
		if (previousbutton != null) {
			previousbutton.setAsPrevious(true);
		}
		View formerlast = pathbar.getChildAt(child - 1);
		if (formerlast != null) {
			int margin = 0;
			if (child == 1) {
				if (showarrowsbutton == false && smallbar == false) {
					margin = (int) getResources().getDimension(
							R.dimen.ButtonPathWithoutArrowsMargin);
				} else if (smallbar == true && drawer.getVisibility() == View.GONE) {
					margin = (int) getResources().getDimension(
							R.dimen.ButtonPathWithoutDrawerButtonAndSmallbarMargin);
				}
			}
			LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsButton.setMargins(margin, 0, 0, 0);
			formerlast.setLayoutParams(paramsButton);
		}
		// number of path segments = number of slashes
		count = newpath.length() - newpath.replace("/", "").length();
		// split("/") gives an empty first part for the leading slash, so segment i is at index i +
		// 1.
		for (int i = 0; i < count; i++) {
			String name = null, pathforname = null;
			if (newpath.split("/").length > 0) {
				name = newpath.split("/")[i + 1];
				if (name.equals("$R00T$DIR$") == false) {
					String[] currentpath = path.split(Pattern.quote("/"
							+ name));
					if (currentpath.length > 0) {
						// The button path is path up to the first "/name/", plus "/name". For
						// example, in "/storage/emulated/0/Music" the segment "0" gives
						// "/storage/emulated/0"; the last segment gives path itself.
						if (path.endsWith("/" + name) == false) {
							pathforname = path.split(Pattern.quote("/"
									+ name + "/"))[0] + "/" + name;
						} else {
							pathforname = path;
						}
						// A storage root shows the user's label when one is set; otherwise it
						// shows internal storage, USB storage (for paths containing "usb") or
						// external storage. The trash folder shows the recycle-bin label.
						if (pathforname.equals(Environment
								.getExternalStorageDirectory().getPath())) {
							if (home_storages_pathes
									.contains(pathforname)) {
								int index = home_storages_pathes
										.indexOf(pathforname);
								name = home_storages_names.get(index);
							} else {
								name = getString(R.string.internalmemory);
							}

						} else if (FileIOService.getExternalMounts()
								.contains(pathforname)) {
							if (pathforname.toLowerCase().contains("usb")) {
								if (home_storages_pathes
										.contains(pathforname)) {
									int index = home_storages_pathes
											.indexOf(pathforname);
									name = home_storages_names.get(index);
								} else {
									name = getString(R.string.usbstorage);
								}

							} else {
								if (home_storages_pathes
										.contains(pathforname)) {
									int index = home_storages_pathes
											.indexOf(pathforname);
									name = home_storages_names.get(index);
								} else {
									name = getString(R.string.externalmemory);
								}

							}
						} else if (pathforname
								.equals(Environment
										.getExternalStorageDirectory()
										.getPath()
										+ "/.ixtetra/.trash")) {
							name = getString(R.string.recyclebin);
						}

					} else {
						// A path that is exactly "/name" splits into no parts, so its button path
						// is built directly.
						pathforname = "/" + name;
					}
				} else {
					// The root marker segment becomes the root-folder button for "/".
					name = getString(R.string.rootdir);
					pathforname = "/";
				}

				addOneButton(name, pathforname, false);
			}

			// The last button is current, and on phones it gets a right margin that pads the bar
			// to its width.
			if (count - 1 == i) {
				Button_Path lastbutton = (Button_Path) pathbar
						.findViewWithTag(pathforname);
				if (lastbutton != null) {
					lastbutton.setAsPrevious(false);

					if (DeviceTypePath.equals("mobile")) {
						int marginWithoutArrows = 0;
						if (showarrowsbutton == false && smallbar == false) {
							marginWithoutArrows = (int) getResources()
									.getDimension(
											R.dimen.ButtonPathWithoutArrowsMargin);
						}
						int countmargin = horizontalscrollpathbar
								.getMeasuredWidth() - lastbutton.getSize()
								- marginWithoutArrows;
						if (countmargin < 0) {
							countmargin = 0;
						}
						LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						paramsButton.setMargins(0, 0, countmargin, 0);
						lastbutton.setLayoutParams(paramsButton);
					}

				}
			}
		}
		return true;
	}

	/**
	 * Adds a breadcrumb button tagged with its path; first hides the arrow of the storage button.
	 * A tap opens the path through goDir, and a long press opens the button's menu.
	 */
	private void addOneButton(String name, final String path, boolean first) {
		if (getActivity() != null) {
			final Button_Path button_path = new Button_Path(getActivity(),
					null, bar_color_text);
			button_path.setLabel(name);
			button_path.setTag(path);
			button_path.hideArrow(first);
			button_path.setAsPrevious(true);
			button_path.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallback.lightLeft();
					goDir(button_path.getTag().toString());
				}

			});
			button_path.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showPopupContextMenuButtonPath(v, path);
					return true;
				}
			});

			pathbar.addView(button_path);
			button_path.startAnimation(addPathButton);
		}

	}

	/**
	 * Breadcrumb long-press menu. It can open the path in the right pane, or copy the path to the
	 * clipboard; copying is not offered for the storage button.
	 */
	private void showPopupContextMenuButtonPath(final View v, final String path) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.getMenuInflater().inflate(R.menu.popupcontextbuttonpathleft,
				popupMenu.getMenu());
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public File file = new File(path);

					public boolean onMenuItemClick(MenuItem item) {
						boolean result = false;
						switch (item.getItemId()) {

						case R.id.opennextto: {
							// From the storage button, the right pane opens its storage list.
							if (path.equals("home")) {
								opennextto(textleft.getText().toString(),
										"home");
							} else {
								if (modeleft.equals("file")) {
									if (file.isDirectory()) {
										if (file.canRead()) {
											opennextto(path, "file");
										} else {
											if (rootaccess == false) {
												Toast.makeText(
														getActivity(),
														R.string.cannotopen,
														Toast.LENGTH_LONG)
														.show();
											} else {
												opennextto(path, "file");
											}
										}

									}
								} else if (modeleft.toLowerCase().endsWith(
										".zip")) {
									// In an archive, a path at least as long as the archive path
									// lies inside the archive; shorter paths are real folders
									// above it.
									if (path.length() >= modeleft.length()) {
										opennextto(path, "zip");
									} else {
										if (file.isDirectory()) {
											if (file.canRead()) {
												opennextto(path, "file");
											} else {
												if (rootaccess == false) {
													Toast.makeText(
															getActivity(),
															R.string.cannotopen,
															Toast.LENGTH_LONG)
															.show();
												} else {
													opennextto(path, "file");
												}
											}

										}

									}

								}
							}
							result = true;
						}
							break;
						case R.id.copypath: {

							android.content.ClipboardManager clipboard = (ClipboardManager) getActivity()
									.getSystemService(
											getActivity().CLIPBOARD_SERVICE);
							android.content.ClipData clip = android.content.ClipData
									.newPlainText("BUTTON PATH", path);
							clipboard.setPrimaryClip(clip);
							Toast.makeText(getActivity(),
									R.string.copiedtoclipboard,
									Toast.LENGTH_LONG).show();
							result = true;
							break;
						}

						}
						return result;
					}

				});

		if(path.equals("home")){
			popupMenu.getMenu().removeItem(R.id.copypath);
		}
		
		popupMenu.show();
	}

	/**
	 * Opens a breadcrumb path. In archive "/sdcard/a.zip", "/sdcard/a.zip/docs" opens the
	 * in-archive "/docs/", the archive path itself opens "/", and "/sdcard" opens as a folder. In
	 * search mode only the storage button acts.
	 */
	private void goDir(String path) {
		System.out.println(path);
		if (multiplSelectionMode == true) {
			hideCAB();
		}
		if (path.equals("home")) {
			home();
		} else {
			if (modeleft.equals("file")) {
				getDirLeft(path, "normal");
			} else if (modeleft.toLowerCase().endsWith(".zip")) {
				if (path.length() >= modeleft.length()) {
					getZipLeft(path.substring(modeleft.length(), path.length())
							+ "/", "normal");
				} else {
					getDirLeft(path, "normal");
				}
			}

		}

	}

	/**
	 * Narrow bar only: the storage button gets a left margin while the drawer button is hidden,
	 * and no margin while it shows.
	 */
	public void changeDrawerMarginsInPathBar() {
		Button_Path homeButton = (Button_Path) pathbar.findViewWithTag("home");
		if (homeButton != null) {
			if (smallbar == true && drawer.getVisibility() == View.GONE) {
				int margin = (int) getResources().getDimension(
						R.dimen.ButtonPathWithoutDrawerButtonAndSmallbarMargin);
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsButton.setMargins(margin, 0, 0, 0);
				homeButton.setLayoutParams(paramsButton);
			} else if (smallbar == true && drawer.getVisibility() == View.VISIBLE) {
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsButton.setMargins(0, 0, 0, 0);
				homeButton.setLayoutParams(paramsButton);
			}

		}
	}

	/**
	 * Full bar only: the storage button gets a left margin when the arrows are hidden. On phones,
	 * the last button's fill margin is recomputed 550 ms later.
	 */
	private void changeMarginsInPathBar() {
		Button_Path homeButton = (Button_Path) pathbar.findViewWithTag("home");
		if (homeButton != null) {
			if (smallbar == false && showarrowsbutton == false) {
				int margin = (int) getResources().getDimension(
						R.dimen.ButtonPathWithoutArrowsMargin);
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsButton.setMargins(margin, 0, 0, 0);
				homeButton.setLayoutParams(paramsButton);
			} else if (smallbar == false && showarrowsbutton == true) {
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsButton.setMargins(0, 0, 0, 0);
				homeButton.setLayoutParams(paramsButton);
			}
		}

		if (DeviceTypePath.equals("mobile")) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					int countChild = pathbar.getChildCount();
					if (countChild > 1) {
						Button_Path lastbutton = (Button_Path) pathbar
								.getChildAt(countChild - 1);
						if (lastbutton != null) {
							int marginWithoutArrows = 0;
							if (showarrowsbutton == false && smallbar == false) {
								marginWithoutArrows = (int) getResources()
										.getDimension(
												R.dimen.ButtonPathWithoutArrowsMargin);

							}
							int countmargin = horizontalscrollpathbar
									.getMeasuredWidth() - lastbutton.getSize()
									- marginWithoutArrows;
							if (countmargin < 0) {
								countmargin = 0;
							}
							LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							paramsButton.setMargins(0, 0, countmargin, 0);
							lastbutton.setLayoutParams(paramsButton);
						}
					}

				}
			}, 550);

		}
	}

	/**
	 * Applies the new bar text color to every button and marks only the last one as current.
	 */
	private void changeColorsInPathBar() {
		int countChild = pathbar.getChildCount();
		for (int i = 0; i < countChild; i++) {
			Button_Path button = (Button_Path) pathbar.getChildAt(i);
			if (button != null) {
				button.color = bar_color_text;
				if (i == countChild - 1) {
					button.setAsPrevious(false);
				} else {
					button.setAsPrevious(true);
				}

				button.changeArrowColors();

			}
		}
	}

	/**
	 * Whether Back would only end the selection or close the search bar.
	 */
	public boolean barOpen() {
		return multiplSelectionMode || SearchBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Back ends selection or closes the search bar first. Otherwise it pushes the current folder
	 * for forward, unless it is already on top, and opens the parent. "/" and the trash root lead
	 * to the storage list, and so do storage roots when directlybacktohomepage is on.
	 */
	public void oneBackLeft() {

		if (multiplSelectionMode == true) {
			hideCAB();

		} else if (SearchBar.getVisibility() == View.VISIBLE) {
			closeSearchBar();

		} else {
			if (backbutton.isEnabled()) {
				if (backpathleft.isEmpty() == false) {
					if (backpathleft.get(backpathleft.size() - 1).toString()
							.equals(textleft.getText().toString()) == false) {
						backpathleft.add(textleft.getText().toString());
						((IxteTraActivity) getActivity()).backpathleft = backpathleft;
						nextbutton.setEnabled(true);
					}
				} else {

					backpathleft.add(textleft.getText().toString());
					((IxteTraActivity) getActivity()).backpathleft = backpathleft;
					nextbutton.setEnabled(true);
				}

				if (textleft.getText().toString().equals("/") == false) {
					if (directlybacktohomepage == false
							&& textleft
									.getText()
									.toString()
									.equals(Environment
											.getExternalStorageDirectory()
											.getPath()
											+ "/.ixtetra/.trash") == false) {
						if (modeleft.equals("file")) {
							getDirLeft(new File(textleft.getText().toString())
									.getParent().toString(), "back");
						} else if (modeleft.toLowerCase().endsWith(".zip")) {
							File zipparent = new File(textleft.getText()
									.toString());
							// At the archive root, the folder holding the archive opens. Otherwise
							// the parent inside the archive opens; for example,
							// "/sdcard/a.zip/docs/sub" opens "/docs/".
							if (zipparent.toString().equals(modeleft)) {
								getDirLeft(zipparent.getParent().toString(),
										"back");
							} else {
								getZipLeft(zipparent
										.getParent()
										.toString()
										.substring(modeleft.length(),
												zipparent.getParent()
														.toString().length())
										+ "/", "back");
							}
						}
					} else {
						ArrayList<String> storage = new ArrayList<String>(
								FileIOService.getExternalMounts());
						if (storage.contains(textleft.getText().toString()) == false
								&& textleft
										.getText()
										.toString()
										.equals(Environment
												.getExternalStorageDirectory()
												.getPath()
												+ "/.ixtetra/.trash") == false) {
							if (modeleft.equals("file")) {
								getDirLeft(new File(textleft.getText()
										.toString()).getParent().toString(),
										"back");
							} else if (modeleft.toLowerCase().endsWith(".zip")) {
								File zipparent = new File(textleft.getText()
										.toString());
								if (zipparent.toString().equals(modeleft)) {
									getDirLeft(zipparent.getParent()
											.toString(), "back");
								} else {
									getZipLeft(zipparent
											.getParent()
											.toString()
											.substring(
													modeleft.length(),
													zipparent.getParent()
															.toString()
															.length())
											+ "/", "back");
								}
							}
						} else {
							home();
						}
					}
				} else {
					home();
				}
			}

		}
	}

	/**
	 * Forward reopens the last pushed path and pops it. In file or home mode the path opens only
	 * if it still exists, as an archive when it ends in .zip. In archive mode the archive path is
	 * stripped to leave an in-archive folder.
	 */
	private void oneForwardLeft() {
		if (backpathleft.isEmpty() == false) {
			if (modeleft.equals("file") || modeleft.equals("home")) {
				if (new File(backpathleft.get(backpathleft.size() - 1)
						.toString()).exists()) {
					if (backpathleft.get(backpathleft.size() - 1).toString()
							.toLowerCase().endsWith(".zip") == false) {
						getDirLeft(
								backpathleft.get(backpathleft.size() - 1)
										.toString(), "normal");

					} else {
						getZipLeft(backpathleft.get(backpathleft.size() - 1)
								.toString(), "normal");

					}
				}

				backpathleft.remove(backpathleft.size() - 1);

			} else if (modeleft.toLowerCase().endsWith(".zip")) {
				getZipLeft(
						backpathleft
								.get(backpathleft.size() - 1)
								.toString()
								.substring(
										modeleft.length(),
										backpathleft.get(
												backpathleft.size() - 1)
												.toString().length())
								+ "/", "normal");
				System.out
						.println(backpathleft
								.get(backpathleft.size() - 1)
								.toString()
								.substring(
										modeleft.length(),
										backpathleft.get(
												backpathleft.size() - 1)
												.toString().length())
								+ "/");
				backpathleft.remove(backpathleft.size() - 1);
			}
		}
		if (backpathleft.isEmpty() == true) {
			nextbutton.setEnabled(false);
		}

	}

	/**
	 * Opens a folder in the right pane, if that pane exists.
	 */
	private void getDirRight(String dirPath) {
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {
			fileright.getDirRight(dirPath, "normal");

		}

	}

	/**
	 * Opens an archive path in the right pane. The archive itself is entered from "file" mode, a
	 * path inside it opens as an in-archive folder, and anything else is passed as it stands. The
	 * right pane's entry cache is cleared so the archive is read again.
	 */
	private void getZipRight(String dirPath) {
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {
			fileright.zippathright.clear();
			if (dirPath.equals(modeleft)) {
				fileright.moderight = "file";
				((IxteTraActivity) getActivity()).moderight = "file";
				fileright.getZipRight(dirPath, "normal");
			} else if (dirPath.startsWith(modeleft)) {
				fileright.moderight = modeleft;
				((IxteTraActivity) getActivity()).moderight = modeleft;
				fileright.getZipRight(
						dirPath.substring(modeleft.length(), dirPath.length())
								+ "/", "normal");
			} else {
				fileright.moderight = modeleft;
				((IxteTraActivity) getActivity()).moderight = modeleft;
				fileright.getZipRight(dirPath, "normal");
			}
		}

	}

	/**
	 * Shows the paste buttons here and in the right pane after hiding move and extract, so only
	 * one kind is shown at a time. The activity stores "visible" for onResume.
	 */
	public void visiblePaste() {
		goneMove();
		goneExtract();
		visiblepaste = true;
		visiblefab = true;
		directorynumber.setVisibility(View.GONE);
		paste.startAnimation(scaleUp);
		paste.setVisibility(View.VISIBLE);
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {

			fileright.paste.startAnimation(scaleUp);
			fileright.paste.setVisibility(View.VISIBLE);
			fileright.visiblepaste = true;
			fileright.visiblefab = true;
		}
		((IxteTraActivity) getActivity()).setVisiblePaste("visible");
	}

	/**
	 * Hides paste in both panes; the shrink animation runs only for a button that was showing.
	 */
	public void gonePaste() {
		visiblepaste = false;
		visiblefab = false;
		if (paste.getVisibility() == View.VISIBLE) {
			paste.startAnimation(scaleDown);
		}
		paste.setVisibility(View.GONE);
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {
			if (fileright.paste.getVisibility() == View.VISIBLE) {
				fileright.paste.startAnimation(scaleDown);
			}
			fileright.visiblepaste = false;
			fileright.visiblefab = false;
			fileright.paste.setVisibility(View.GONE);
		}
		((IxteTraActivity) getActivity()).setVisiblePaste("gone");
	}

	/**
	 * Same as visiblePaste, for the move buttons.
	 */
	public void visibleMove() {

		gonePaste();
		goneExtract();
		visiblemove = true;
		visiblefab = true;
		directorynumber.setVisibility(View.GONE);
		move.startAnimation(scaleUp);
		move.setVisibility(View.VISIBLE);
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {

			fileright.move.startAnimation(scaleUp);
			fileright.move.setVisibility(View.VISIBLE);
			fileright.visiblemove = true;
			fileright.visiblefab = true;
		}
		((IxteTraActivity) getActivity()).setVisibleMove("visible");
	}

	/**
	 * Installs touch listeners that mark this pane active without consuming the touch, plus the
	 * scroll listener. It is called after each adapter change, and setting a listener replaces the
	 * previous one.
	 */
	private void FileListLeftFunction() {
		FileList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mCallback.lightLeft();
				return false;
			}
		});
		ActionBar1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mCallback.lightLeft();
				return false;
			}
		});
		ActionBar2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mCallback.lightLeft();
				return false;
			}
		});
		horizontalscrollpathbar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mCallback.lightLeft();
				return false;
			}
		});
		FileList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hide the floating buttons when scrolling down, show them when scrolling up
				int currentFirstVisibleItem = FileList.getFirstVisiblePosition();
				// Scrolling down hides the floating buttons and scrolling up shows them. A first
				// row going from 3 to 8 slides them down; going from 8 to 5 slides them up.
				if (currentFirstVisibleItem > scrollListPosition) {
					slideFabDown();
					}
				else if (currentFirstVisibleItem < scrollListPosition) {
					slideFabUp();
					}

				scrollListPosition = currentFirstVisibleItem;

				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// When scrolling stops, the first row and its top offset are saved so later
					// loads can restore them.
					View v = FileList.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();
					
					((IxteTraActivity) getActivity()).indexleft = FileList.getFirstVisiblePosition();
					((IxteTraActivity) getActivity()).topleft = top;
					
					hideDirNumber();
					
					stillscroll = false;		
					break;

				// While touch-scrolling, the count shows unless a floating button is up.
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					stillscroll = true;
					
					if (visiblefab) {
						directorynumber.setVisibility(View.GONE);
					}
					
					if (!visiblefab) {
						visibleDirNumber();
					}
					break;

				default:
					break;
				}
			}
		});
	}

    /**
     * Brings back only the floating buttons whose flags are set and that are currently hidden.
     */
    public void slideFabUp(){
	        if (visiblepaste == true){ 
	            if (paste.getVisibility() == View.GONE){ 
	            	paste.startAnimation(slideUp);
	            	paste.setVisibility(View.VISIBLE);
	            	}
	        	}
	        if (visiblemove == true){ 
	            if (move.getVisibility() == View.GONE){ 
	            	move.startAnimation(slideUp);
	            	move.setVisibility(View.VISIBLE);
	            	}
	        	}
	        if (visibleextract == true){
	            if (extract.getVisibility() == View.GONE){
	            	extract.startAnimation(slideUp);
	            	extract.setVisibility(View.VISIBLE);
	            	}
	        	}
    }

    /**
     * Hides the wanted floating buttons during a scroll while their flags stay set.
     */
    public void slideFabDown(){
	        if (visiblepaste == true){ 
	            if (paste.getVisibility() == View.VISIBLE){ 
	            	paste.startAnimation(slideDown);
	            	paste.setVisibility(View.GONE);
	            	}
	        	}
	        if (visiblemove == true){ 
	            if (move.getVisibility() == View.VISIBLE){ 
		        	move.startAnimation(slideDown);
		        	move.setVisibility(View.GONE);
	            	}
	        	}
	        if (visibleextract == true){
	            if (extract.getVisibility() == View.VISIBLE){ 
		        	extract.startAnimation(slideDown);
		        	extract.setVisibility(View.GONE);
	            	}
	        	}
    }

    /**
     * Animates only when the count was not already visible.
     */
    private void visibleDirNumber(){
		if (directorynumber.getVisibility() != View.VISIBLE){
			directorynumber.startAnimation(slideUp);
		}
		directorynumber.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the count after one second unless a new touch scroll has begun.
     */
    private void hideDirNumber(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
		        if (directorynumber.getVisibility() == View.VISIBLE && stillscroll == false) {
		    		directorynumber.startAnimation(slideDown);
		    		directorynumber.setVisibility(View.GONE);
		    	}
		    }
		},1000);
    }

	 /**
	  * Hides move in both panes and tells the activity, as gonePaste does for paste.
	  */
	 public void goneMove(){
	    	visiblemove = false;
	    	visiblefab = false;
	    	if (move.getVisibility() == View.VISIBLE){
	    	move.startAnimation(scaleDown);}
	    	move.setVisibility(View.GONE);

	    	String TagFragmentFileRight = ((IxteTraActivity)getActivity()).TagFragmentFileRight;
		 FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
		 if (fileright != null){
		    	if (fileright.move.getVisibility() == View.VISIBLE){
		    		fileright.move.startAnimation(scaleDown);}
		    		fileright.visiblemove = false;
			    	fileright.visiblefab = false;
			    	fileright.move.setVisibility(View.GONE);
			    	}
	    	((IxteTraActivity)getActivity()).setVisibleMove("gone");
	    	
	   			}

	    /**
	     * Same as visiblePaste, for the extract buttons.
	     */
	    public void visibleExtract(){
	        goneMove();
	        gonePaste();
	    	visibleextract = true;
	    	visiblefab = true;
	    	directorynumber.setVisibility(View.GONE);
	        extract.startAnimation(scaleUp);
	        extract.setVisibility(View.VISIBLE);

	    	String TagFragmentFileRight = ((IxteTraActivity)getActivity()).TagFragmentFileRight;
		 FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
		 if (fileright != null){
		        fileright.extract.startAnimation(scaleUp);
		        fileright.extract.setVisibility(View.VISIBLE);
		        fileright.visibleextract = true;
		        fileright.visiblefab = true;
		        }
	    	((IxteTraActivity)getActivity()).setVisibleExtract("visible");

	}

	    /**
	     * Hides extract in both panes and tells the activity, as gonePaste does for paste.
	     */
	    public void goneExtract(){
	    	visibleextract = false;
	    	visiblefab = false;
	    	if (extract.getVisibility() == View.VISIBLE){
	    	extract.startAnimation(scaleDown);}
	    	extract.setVisibility(View.GONE);

	    	String TagFragmentFileRight = ((IxteTraActivity)getActivity()).TagFragmentFileRight;
		 FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
		 if (fileright != null){
		    	if (fileright.extract.getVisibility() == View.VISIBLE){
		    		fileright.extract.startAnimation(scaleDown);}
		    		fileright.visibleextract = false;
			    	fileright.visiblefab = false;
			    	fileright.extract.setVisibility(View.GONE);
			    	}

	    	((IxteTraActivity)getActivity()).setVisibleExtract("gone");
		}

	    /**
	     * Shows dirPath in the right pane. In one-window mode it first opens the right panel (150
	     * ms later on 10-inch tablets) and records two windows. It then ends the right pane's
	     * selection, search and forward history and, 150 ms later, loads the path by mode: "file",
	     * "zip", or its storage list for anything else.
	     */
	    public void opennextto(final String dirPath, final String mode){
	    	final BookmarksLeft bookmarksleft = (BookmarksLeft)getActivity().getSupportFragmentManager().findFragmentByTag("bookleft");
	    	if (howmanywindows.equals("one")){
	    		if (DeviceType.equals("tablet10")){
			    	new Handler().postDelayed(new Runnable() {
						public void run() {
			    		mCallback.showRightPanel();
			    		}
					},150);
	    		}else{mCallback.showRightPanel();}
	    		howmanywindows = "two";
	    		((IxteTraActivity)getActivity()).howmanywindows = "two";
	    		if (bookmarksleft != null){
	    		bookmarksleft.howmanywindows = "two";}
	    	}
	    	
	    	String TagFragmentFileRight = ((IxteTraActivity)getActivity()).TagFragmentFileRight;
		final FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
		if (fileright != null){
	        fileright.hideCAB();
			fileright.closeSearchBarDirectory();
			fileright.backpathright.clear();
	        if (fileright.backpathright.isEmpty()==true){
				fileright.nextbutton.setEnabled(false); }
		}
		
    	new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mode.equals("file")){
					getDirRight(dirPath);
				}else if (mode.equals("zip")){
					getZipRight(dirPath);
				}else {
				// looked up again: the right pane may only exist once showRightPanel has run
				FileRight right = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(((IxteTraActivity)getActivity()).TagFragmentFileRight);
				if (right != null) right.home();
	    		}
	    	}
		},150);
    	
    		// On 10-inch tablets, once two windows are shown, the drawer button returns and the
    		// left shadow goes.
    		if (DeviceType.equals("tablet10")){
    	    	new Handler().postDelayed(new Runnable() {
    				public void run() {
    	        drawer.setVisibility(View.VISIBLE);
    	        shadowleft.setVisibility(View.GONE);
    	        if (isAdded()){
    	    		changeDrawerMarginsInPathBar();}
    	    	}
    			},150);
    	        }
	    }

	 /**
	  * Removes every given path and, when the file adapter exists, redraws while keeping the
	  * scroll, the empty box and the count in step.
	  */
	 public void removeFromPathLeft(ArrayList<String> toRemove)
	    {
		 pathleft.removeAll(toRemove);
		
		 if (adapterfilesleft != null)
	        {
	            adapterfilesleft.notifyDataSetChanged();
	            
	            int index = ((IxteTraActivity) getActivity()).indexleft;
				int top = ((IxteTraActivity) getActivity()).topleft;
				FileList.setSelectionFromTop(index, top);

	            if (pathleft.isEmpty()){ 
		        	if (loadfolderanimation){
		        emptybox.startAnimation(EmptyBoxSlide);
		        emptybox.setVisibility(View.VISIBLE);}else{
		        	emptybox.setVisibility(View.VISIBLE);}}else{
		        		emptybox.setVisibility(View.GONE);}
			 directorynumber.setText(""+pathleft.size());
		    }		
	 }

	    /**
	     * Adds new paths only when the first one lies under the folder shown here, so toAdd must
	     * not be empty. With changeListPosition, the list scrolls to pathposition and saves it as
	     * the position to restore.
	     */
	    public void addToPathLeft(ArrayList<String> toAdd, String pathposition, boolean changeListPosition)
	    {
	    	if (toAdd.get(0).startsWith(textleft.getText().toString())) {
	    	
	    		pathleft.addAll(toAdd);

	            if (adapterfilesleft != null)
	            adapterfilesleft.refreshList(pathleft);
	            
	            quickRefresh(true);
	            
	           if (changeListPosition){
	        	  int pos = pathleft.indexOf(pathposition);
	        	  adapterfilesleft.focusChild(pos);
	        	  FileList.setSelectionFromTop(pos, 0);
		          ((IxteTraActivity) getActivity()).indexleft = pos;
		          ((IxteTraActivity) getActivity()).topleft = 0;
	           }else{
	        	   int index = ((IxteTraActivity) getActivity()).indexleft;
					int top = ((IxteTraActivity) getActivity()).topleft;
					FileList.setSelectionFromTop(index, top);
	           }
	           
	            if (pathleft.isEmpty()){
	        		if (loadfolderanimation){
	        emptybox.startAnimation(EmptyBoxSlide);
	        emptybox.setVisibility(View.VISIBLE);}else{
	        	emptybox.setVisibility(View.VISIBLE);}}else{
	        		emptybox.setVisibility(View.GONE);}
		 directorynumber.setText(""+pathleft.size());
			   }
	    }

	    /**
	     * Sorts pathleft in place with the SortOptions comparator named by sortby_left; unknown
	     * values fall back to name ascending, folders first. With quicker it refreshes the current
	     * adapter, which must exist for the mode; otherwise it builds a new adapter.
	     */
	    public void quickRefresh(boolean quicker) {
				if (sortby_left.equals("byname_ascending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Ascending_Folder_First);
				}else if (sortby_left.equals("byname_ascending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Ascending_Folder_Second);
				}else if (sortby_left.equals("byname_descending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Descending_Folder_First);
				}else if (sortby_left.equals("byname_descending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Descending_Folder_Second);
				}else if (sortby_left.equals("bydatemodified_ascending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_ByLastModified_Ascending_Folder_First);
				}else if (sortby_left.equals("bydatemodified_ascending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_ByLastModified_Ascending_Folder_Second);
				}else if (sortby_left.equals("bydatemodified_descending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_ByLastModified_Descending_Folder_First);
				}else if (sortby_left.equals("bydatemodified_descending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_ByLastModified_Descending_Folder_Second);
				}else if (sortby_left.equals("bysize_ascending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Size_Ascending_Folder_First);
				}else if (sortby_left.equals("bysize_ascending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Size_Ascending_Folder_Second);
				}else if (sortby_left.equals("bysize_descending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Size_Descending_Folder_First);
				}else if (sortby_left.equals("bysize_descending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Size_Descending_Folder_Second);
				}else if (sortby_left.equals("byextension_ascending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Extension_Ascending_Folder_First);
				}else if (sortby_left.equals("byextension_ascending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Extension_Ascending_Folder_Second);
				}else if (sortby_left.equals("byextension_descending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Extension_Descending_Folder_First);
				}else if (sortby_left.equals("byextension_descending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Extension_Descending_Folder_Second);
				}else{
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Ascending_Folder_First);
				}

	    	// A quick refresh keeps the adapter, which is enough after a sort or a list change.
	    	if (quicker){
	    		if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")){
	                adapterfilesleft.notifyDataSetChanged();	                
	    		}else{
	    			if (modeleft.toLowerCase().endsWith(".zip")){
	    		adapterarchivesleft.notifyDataSetChanged();
	    		}}
	    	}else{
				// A new adapter picks up the icon size, the view type and the listeners; home mode
				// gets the file adapter here.
				if (getActivity() != null) {
				if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")) {
					adapterfilesleft = new AdapterFiles(getActivity(), R.layout.mobilefilelistrow, pathleft, modeleft, icon_size_left, view_type_left, hiddenelements);
					FileList.setAdapter(adapterfilesleft);
	                 adapterfilesleft.notifyDataSetChanged();
	                 adapterfilesleft.setOnItemMenuClickListener(onItemMenuClickListenerLeft);
	                 adapterfilesleft.setOnIconClickListener(onIconClickListenerLeft);
				}else{
					if (modeleft.toLowerCase().endsWith(".zip")){
					adapterarchivesleft = new AdapterArchives(getActivity(), R.layout.mobilefilelistrow, pathleft, modeleft, icon_size_left, view_type_left, hiddenelements);
					FileList.setAdapter(adapterarchivesleft);
	                adapterarchivesleft.notifyDataSetChanged();
	                adapterarchivesleft.setOnItemMenuClickListener(onItemMenuClickListenerLeft);
	                adapterarchivesleft.setOnIconClickListener(onIconClickListenerLeft);
					}
				}}	    		
	    	}
	    	
			// The activity keeps the same list object for restores.
			if (getActivity() != null) {
			((IxteTraActivity) getActivity()).pathleft = pathleft;
			}
			FileListLeftFunction();
	    }

	    /**
	     * Shows the storage list: "/" when the root setting is on, each external mount, then the
	     * trash when the recycle bin is on. Back, search, view and sort are disabled.
	     */
	    public void home(){
	    	createPathBar("home");

	        if (isAdded()){
	        textleft.setText(getText(R.string.storage));}
	        emptybox.setVisibility(View.GONE);
	        backbutton.setEnabled(false);
	        search.setEnabled(false);
		view.setEnabled(false);
		sort.setEnabled(false);
			
			modeleft = "home";
			if (getActivity() != null) {
			((IxteTraActivity) getActivity()).modeleft = "home";
			}
            pathleft.clear();
		        if (showrootdir){
		        pathleft.add("/");}
			ArrayList<String> storage = new ArrayList<String>(FileIOService.getExternalMounts());
			for (String ext : storage){   
		    	pathleft.add(ext);              
		    }
            if (userecyclebin){
            	pathleft.add(Environment.getExternalStorageDirectory().getPath()+"/.ixtetra/.trash");
                }
		    directorynumber.setText(""+pathleft.size());

            // The count flashes for a second unless a floating button is up.
            if (!visiblefab){
			    visibleDirNumber();
			    hideDirNumber();
            }

    		    if (isAdded()){
    			// The home adapter gets only the row-menu listener.
    			adapterhome = new AdapterHome(getActivity(), R.layout.homelistrow, pathleft);
				FileList.setAdapter(adapterhome);
				adapterhome.setOnItemMenuClickListener(onItemMenuClickListenerLeft);
            }
		      
    		            if (loadfolderanimation){
    			FileList.startAnimation(ListViewSlide);
    			FileList.setVisibility(View.VISIBLE);}else{
    				FileList.setVisibility(View.VISIBLE);}
    		            
    		            FileListLeftFunction();
	    }

	    /**
	     * Opens the search input in place of the navigation bar and hides the drawer button on
	     * narrow phone and two-window tablet bars. Enter on key-down sends the text and the
	     * current folder to the activity, and the key is consumed.
	     */
	    public void Search(){
			NavigationBar.setVisibility(View.GONE);
			if (DeviceType.equals("mobile")){
			if (smallbar){
				drawer.setVisibility(View.GONE);}
			}
			if (DeviceType.equals("tablet10")){
			if (howmanywindows.equals("two")){
			if (smallbar){
				drawer.setVisibility(View.GONE);}
			}}	
			SearchBar.setVisibility(View.VISIBLE);
			searchedit.setText("");
			((IxteTraActivity) getActivity()).showKeyboard();
			searchedit.requestFocus();
			searchedit.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					{
						((IxteTraActivity) getActivity()).hideKeyboard(searchedit);
						mCallback.SearchFile(searchedit.getText().toString(), textleft.getText().toString());
						return true;
					}
					return false;
				}
			});
		}

	/**
	 * Shows search results. A first entry "NO_RESULTS" means there are none and shows the empty
	 * box with the no-results text, so searchpath must hold at least one entry. Results always use
	 * the detailed list view, and the bar ends up showing the search label instead of the input.
	 */
	public void searchleft(ArrayList<String> searchpath, String searchname){
		
		view.setEnabled(false);
    	
    	searchtext.setText(searchname);

        modeleft = "search";
        ((IxteTraActivity) getActivity()).modeleft = "search";
        
    	if(!searchpath.get(0).equals("NO_RESULTS")){
    		
	    	// The results list object becomes pathleft.
	    	pathleft = searchpath;
	    	
	    	directorynumber.setText(pathleft.size() + "");

	    	if(!visiblefab){
	    		visibleDirNumber();
	    		hideDirNumber();
	    	}

	    	adapterfilesleft = new AdapterFiles(this.getActivity(), R.layout.mobilefilelistrow,
					pathleft, modeleft, icon_size_left, "detailedlist",hiddenelements);
	    	FileList.setAdapter(adapterfilesleft);
            adapterfilesleft.setOnItemMenuClickListener(onItemMenuClickListenerLeft);
            adapterfilesleft.setOnIconClickListener(onIconClickListenerLeft);
            FileList.setVisibility(View.VISIBLE);
            emptybox.setVisibility(View.GONE);

    	}else{
    		
           	emptytext.setText(getText(R.string.noresults));
        	
	        if(activefilelist_list_text.toLowerCase().equals("#ffffffff")){
	        	
	        	emptyimage.setImageResource(R.drawable.no_result_white);
	        }else{
	        	emptyimage.setImageResource(R.drawable.no_result_dark);
	        }
	        
	        if(loadfolderanimation){
	        	
	        	emptybox.startAnimation(EmptyBoxSlide);
	        	emptybox.setVisibility(View.VISIBLE);
	        }else{
	        	
	        	emptybox.setVisibility(View.VISIBLE);
	        }
	    
        	FileList.setVisibility(View.GONE);

	    	directorynumber.setText("0");

	    	if(!visiblefab){
	    		visibleDirNumber();
	    		hideDirNumber();
	    	}
    	}
    	
    	// The touch and scroll listeners are installed again for the new adapter.
    	FileListLeftFunction();

		NavigationBar.setVisibility(View.GONE);
		SearchBar.setVisibility(View.VISIBLE);
		searchtext.setVisibility(View.VISIBLE);
		searchedit.setVisibility(View.GONE);
		clearsearch.setVisibility(View.GONE);
	}

	/**
	 * Closes the search bar. From results it reloads the folder the activity holds; from the input
	 * it only closes. The empty box is hidden unless it shows the empty-folder text, and its text
	 * and image are reset.
	 */
	public void closeSearchBar(){
		
		if (!emptytext.getText().equals(getString(R.string.emptyfolder)))
			emptybox.setVisibility(View.GONE);
		
        emptytext.setText(getText(R.string.emptyfolder));
        
        if(activefilelist_list_text.toLowerCase().equals("#ffffffff")){
        	
        	emptyimage.setImageResource(R.drawable.empty_folder_white);
        }else{
        	
        	emptyimage.setImageResource(R.drawable.empty_folder_dark);
        }
        
		if(clearsearch.getVisibility()==View.GONE){

			closeSearch();
			getDirLeft(((IxteTraActivity) getActivity()).dirPathLeft, "normal");
				
		}else if (clearsearch.getVisibility()==View.VISIBLE){

			closeSearch();
		}
	}

	/**
	 * Resets search without reloading, for callers that navigate elsewhere next.
	 */
	public void closeSearchBarDirectory(){
		
        emptybox.setVisibility(View.GONE);
	        
		emptytext.setText(getText(R.string.emptyfolder));
	        
		if(activefilelist_list_text.toLowerCase().equals("#ffffffff")){
	        	
	            emptyimage.setImageResource(R.drawable.empty_folder_white);
		}else{
	        	
	       	emptyimage.setImageResource(R.drawable.empty_folder_dark);
		}
		closeSearch();
	}

	/**
	 * Returns to file mode and the navigation bar. Narrow phone bars and two-window tablet bars
	 * get the drawer button back.
	 */
	private void closeSearch(){

		view.setEnabled(true);
        if(getActivity() != null){
        	((IxteTraActivity) getActivity()).modeleft = "file";
        }
        modeleft = "file";
	        			
		if(getActivity() != null){
			((IxteTraActivity) getActivity()).hideKeyboard(searchedit);
		}
		
		searchtext.setVisibility(View.GONE);
		searchedit.setVisibility(View.VISIBLE);
		clearsearch.setVisibility(View.VISIBLE);
		NavigationBar.setVisibility(View.VISIBLE);
		
		if(DeviceType.equals("mobile") && smallbar) drawer.setVisibility(View.VISIBLE);
		if(DeviceType.equals("tablet10") && howmanywindows.equals("two") && smallbar) drawer.setVisibility(View.VISIBLE);
		
		SearchBar.setVisibility(View.GONE);
	}

    /**
     * Marks this pane active: the bars take bar_color, and the side shadows follow the device type
     * and window count.
     */
    public void setActiveBar(){
    	
    	StatusBar.setBackgroundColor(Color.parseColor(bar_color));
        ActionBar2.setBackgroundColor(Color.parseColor(bar_color));
        ActionBar1.setBackgroundColor(Color.parseColor(bar_color));
        CABActionBar.setBackgroundColor(Color.parseColor(bar_color));
        CABBottomtoolbar.setBackgroundColor(Color.parseColor(bar_color));
        
		if(DeviceType.equals("tablet10") && howmanywindows.equals("two")){
		    shadowright.setVisibility(View.GONE);
	        shadowleft.setVisibility(View.GONE);
		}
		
		if(DeviceType.equals("tablet10") && howmanywindows.equals("one")){

	        shadowleft.setVisibility(View.VISIBLE);
	        shadowright.setVisibility(View.GONE);
		}
		
		if(DeviceType.equals("mobile")){
			
	        shadowleft.setVisibility(View.GONE);
	        shadowright.setVisibility(View.GONE);
		}
		
		if(DeviceType.equals("tablet7")){
			
			shadowleft.setVisibility(View.VISIBLE);
	        shadowright.setVisibility(View.GONE);
		}
    }

	/**
	 * Marks this pane inactive with inactive_bar_color and sets the side shadows for the device
	 * type.
	 */
	public void setInactiveBar(){
    	
		StatusBar.setBackgroundColor(Color.parseColor(inactive_bar_color));
        ActionBar2.setBackgroundColor(Color.parseColor(inactive_bar_color));
        ActionBar1.setBackgroundColor(Color.parseColor(inactive_bar_color));
        CABActionBar.setBackgroundColor(Color.parseColor(inactive_bar_color));
        CABBottomtoolbar.setBackgroundColor(Color.parseColor(inactive_bar_color));

		
		if(DeviceType.equals("tablet10") && howmanywindows.equals("two")){

	        shadowleft.setVisibility(View.GONE);
	        shadowright.setVisibility(View.VISIBLE);
		}
		
		if(DeviceType.equals("mobile")){
			
	        shadowleft.setVisibility(View.GONE);
	        shadowright.setVisibility(View.VISIBLE);
		}
		
		if(DeviceType.equals("tablet7")){
			
			shadowleft.setVisibility(View.VISIBLE);
		    shadowright.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the right window and moves its content here. From now on there is one window and no
	 * forward history, and the right pane's mode and folder are loaded in this pane. Phones
	 * animate out and back in and load after 500 ms; other devices load at once. The right panel
	 * is hidden last.
	 */
	public void closewindow(){
		
		final BookmarksLeft bookmarksleft = (BookmarksLeft) getActivity().getSupportFragmentManager().findFragmentByTag("bookleft");
		
		if(DeviceType.equals("mobile")){
			
			FView.startAnimation(hideLeftWindow);
			FView.setVisibility(View.GONE);
		}
		
		if(DeviceType.equals("mobile")){
			
			new Handler().postDelayed(new Runnable() {								
				
				@Override
				public void run() {
					
					FView.startAnimation(showLeftWindow);
					FView.setVisibility(View.VISIBLE);
				}							
			},700);
		}
		
		howmanywindows = "one";((IxteTraActivity) getActivity()).howmanywindows = "one";
		if(bookmarksleft!=null) bookmarksleft.howmanywindows = "one";
		backpathleft.clear();
		if(backpathleft.isEmpty()) nextbutton.setEnabled(false);
		
		mCallback.lightLeft(); //mark the left window as the active one

		final String rightpath = ((IxteTraActivity) getActivity()).dirPathRight;
		final String moderight = ((IxteTraActivity) getActivity()).moderight;
		
		if(DeviceType.equals("mobile")){
			
			new Handler().postDelayed(new Runnable() {								
				
				@Override
				public void run() {
					
					FView.startAnimation(showLeftWindow);
					FView.setVisibility(View.VISIBLE);
					
					if(modeleft.equals("search")) closeSearchBarDirectory();
					if(clearsearch.getVisibility()==View.VISIBLE) closeSearch();
					
					// A right-pane folder, or this pane still in search, loads the right pane's
					// path as a plain folder.
					if(moderight.equals("file") || modeleft.equals("search")){
						
						 getDirLeft(rightpath,"remembered_right");
			
					}else if(moderight.equals("home")){
						
						home();
						
					}else if(moderight.toLowerCase().endsWith(".zip")){
						
						// rightpath equal to the zip path itself means the right window sits at the
						// archive root.
						if(rightpath.equals(moderight)){
							
							// The right pane is at the archive root, so mode "file" lets getZip
							// open rightpath as a new archive.
							modeleft = "file";
							((IxteTraActivity) getActivity()).modeleft = "file";
							getZipLeft(rightpath, "remembered_right");
							
						}else{
							
							zippathleft.clear();
							modeleft = moderight;
							((IxteTraActivity) getActivity()).modeleft = moderight;
							// At this point modeleft already holds moderight, the zip path, so its
							// length strips that prefix from rightpath. For example, moderight
							// "/sdcard/a.zip" and rightpath "/sdcard/a.zip/docs" give "/docs/" as the path
							// inside the archive.
							getZipLeft(rightpath.substring(modeleft.length(),rightpath.length()) + "/","remembered_right");
						}
					}
				}							
			},500);
		}else{
			
			if(moderight.equals("home")){
				home();
			}else if(moderight.toLowerCase().endsWith(".zip")){
				// As on mobile: the archive root opens the archive, a folder inside it is opened
				// by its path inside the archive.
				zippathleft.clear();
				modeleft = rightpath.equals(moderight) ? "file" : moderight;
				((IxteTraActivity) getActivity()).modeleft = modeleft;
				getZipLeft(rightpath.equals(moderight) ? rightpath : rightpath.substring(moderight.length()) + "/", "remembered_right");
			}else{
				getDirLeft(rightpath,"remembered_right");
			}
		}
	    mCallback.hideRightPanel();
	}

	/**
	 * Reads the platform dimension named status_bar_height and returns 0 when it is not found.
	 */
	public int getStatusBarHeight() {
	   int result = 0;
	   int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	   if (resourceId > 0) {
	      result = getResources().getDimensionPixelSize(resourceId);
	   }
	   return result;
	}

	/**
	 * Restores the state the activity kept: receiver, forward history, staged files, floating
	 * buttons, window count and copy source. 10-inch tablets load the window here, and an open
	 * selection is rebuilt 300 ms later.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		getActivity().registerReceiver(broadcast, filter);
		
		ArrayList<String> selectedfiles = ((IxteTraActivity) getActivity()).getSelectedFiles();
		String visiblepastebt = ((IxteTraActivity) getActivity()).getVisiblePaste();
		String visiblemovebt = ((IxteTraActivity) getActivity()).getVisibleMove();
		String visibleextractbt = ((IxteTraActivity) getActivity()).getVisibleExtract();
		
		// Adopts the activity's list object, so the history survives view rebuilds.
		backpathleft = ((IxteTraActivity) getActivity()).backpathleft;
		if(backpathleft.isEmpty()){
			nextbutton.setEnabled(false);
		}else{
			nextbutton.setEnabled(true);
		}
		
		copiedfile = selectedfiles;
		
		// Each floating button is shown when its stored state contains "visible".
		if(visiblepastebt.contains("visible")){
			paste.setVisibility(View.VISIBLE);
			visiblepaste = true;
			visiblefab = true;
			directorynumber.setVisibility(View.GONE);
		}else{
			paste.setVisibility(View.GONE);
			visiblepaste = false;
		}
		
		if(visiblemovebt.contains("visible")){
			move.setVisibility(View.VISIBLE);
			visiblemove = true;
			visiblefab = true;
			directorynumber.setVisibility(View.GONE);
		}else{
			move.setVisibility(View.GONE);
			visiblemove = false;
		}
		
		if(visibleextractbt.contains("visible")){
			extract.setVisibility(View.VISIBLE);
			visibleextract = true;
			visiblefab = true;
			directorynumber.setVisibility(View.GONE);
		}else{
			extract.setVisibility(View.GONE);
			visibleextract = false;
		}
		
		howmanywindows = ((IxteTraActivity) getActivity()).howmanywindows;
		buttonmode = ((IxteTraActivity) getActivity()).buttonmode;
		
		if(DeviceType.equals("tablet10")){
			modeleft = ((IxteTraActivity) getActivity()).modeleft;
			String toOpen = ((IxteTraActivity) getActivity()).dirPathLeft;
			loadWindow(modeleft, toOpen);
		}
		
		//restore the selection mode after the view was recreated
		if(((IxteTraActivity) getActivity()).multiplSelectionModeLeft){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					createCAB();
					// Iterates a copy of the positions saved in onDestroyView. Each toggleChecked
					// checks a row again and records it in the new selectedPosition.
					ArrayList<Integer> saved = new ArrayList<>(((IxteTraActivity) getActivity()).selectedPosition);
					for(int i=0; i<saved.size(); i++){
						toggleChecked(saved.get(i));
					}
					countSelected();
				}
			},300);
		}
	}

	/**
	 * Saves what onResume restores: staged files, selected positions, visible floating buttons,
	 * mode and copy source.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// unregisterReceiver throws when the receiver is not registered, so that failure is only
		// printed.
		try{
			getActivity().unregisterReceiver(broadcast);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		((IxteTraActivity) getActivity()).setSelectedFiles(copiedfile);
		
		if(selectedPosition != null){
			((IxteTraActivity) getActivity()).selectedPosition.clear();
			((IxteTraActivity) getActivity()).selectedPosition.addAll(selectedPosition);
		}
		
		// Only visible buttons are written here; hidden ones keep whatever state the gone methods
		// stored.
		if(paste.getVisibility()==View.VISIBLE) ((IxteTraActivity) getActivity()).setVisiblePaste("visible");
		if(move.getVisibility()==View.VISIBLE) ((IxteTraActivity) getActivity()).setVisibleMove("visible");
		if(extract.getVisibility()==View.VISIBLE) ((IxteTraActivity) getActivity()).setVisibleExtract("visible");
		
		((IxteTraActivity) getActivity()).modeleft = modeleft;
		((IxteTraActivity) getActivity()).buttonmode = buttonmode;
	}

 	/**
 	 * Lists a folder into pathleft off the main thread, then redraws on the main thread. modetype
 	 * chooses the listing: "file" for a folder, "zip" for an archive folder.
 	 */
 	private class getDir extends AsyncTask<String, Void, Void> {
        /**
         * direction "normal" scrolls to the top and "back" to the saved position. "remembered" and
         * "remembered_right" scroll to this pane's or the right pane's saved position, and any
         * other value is a path to highlight.
         */
        String direction = "normal", modetype = "file";

 	    public getDir(String getdirdirection, String modytype){
 	    	
 	    	direction = getdirdirection;
 	    	modetype = modytype;
 	    }
 	    
 	    /**
 	     * The list hides during loading and shows again in onPostExecute.
 	     */
 	    @Override
        protected void onPreExecute() {
        	
        	FileList.setVisibility(View.GONE);
        }

 	    @Override
 	    protected Void doInBackground(String... dirPath) {

 	    	if(modetype.equals("file")){

		 	    File f = new File(dirPath[0]);

	            // Folders this process cannot read are listed through root.
	            if(f.canRead()){
	            	
	            	normalDir(dirPath[0]);
	            }else{
	            	
	            	suDir(dirPath[0]);
	            }
			}else if(modetype.equals("zip")){
				
				getZip(dirPath[0]);
			}
			return null;
 	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	
		super.onPostExecute(result);
		// A listing can finish after the view is gone, in which case nothing is drawn.
		if (isAdded()) {
			directorynumber.setText("" + pathleft.size());

			if (pathleft.isEmpty()) {

				if (loadfolderanimation) {

					emptybox.startAnimation(EmptyBoxSlide);
					emptybox.setVisibility(View.VISIBLE);
				} else {

					emptybox.setVisibility(View.VISIBLE);
				}
				// An empty folder hides the counter and shows only the box.
				directorynumber.setVisibility(View.GONE);
			} else {
				emptybox.setVisibility(View.GONE);
				if (!visiblefab) {
					visibleDirNumber();
					hideDirNumber();
				}
			}

			// Sorts and binds a new adapter before scrolling, since the scroll targets the new
			// list.
			quickRefresh(false);

			//filelist was set, so let's set some position, depending on direction

			if (direction.equals("normal")) {

				FileList.setSelectionFromTop(0, 0);
			} else if (direction.equals("back")) {
				// Back pops the index saved when the folder was opened. Without one, it scrolls
				// two rows above the folder just left: for a folder at index 12, the list starts
				// at 10.
				ArrayList<Integer> indexleftlist = ((IxteTraActivity) getActivity()).indexleftlist;
				if (!indexleftlist.isEmpty()) {
					int pos = indexleftlist.get(indexleftlist.size() - 1);
					indexleftlist.remove(indexleftlist.size() - 1);
					FileList.setSelectionFromTop(pos, 0);
				} else {

					int pos = pathleft.indexOf(backpathleft.get(backpathleft.size() - 1));
					FileList.setSelectionFromTop(pos - 2, 0);
				}
			} else if (direction.equals("remembered")) {
				int index = ((IxteTraActivity) getActivity()).indexleft;
				int top = ((IxteTraActivity) getActivity()).topleft;
				FileList.setSelectionFromTop(index, top);
			} else if (direction.equals("remembered_right")) {
				int index = ((IxteTraActivity) getActivity()).indexright;
				int top = ((IxteTraActivity) getActivity()).topright;
				FileList.setSelectionFromTop(index, top);
			} else {  //direction holds a path to focus in the list
				// A path from openLocation: its row is highlighted and scrolled to the top.
				int pos = pathleft.indexOf(direction);

				adapterfilesleft.focusChild(pos);

				FileList.setSelectionFromTop(pos, 0);
			}

			if (loadfolderanimation) {

				FileList.startAnimation(ListViewSlide);
				FileList.setVisibility(View.VISIBLE);
			} else {

				FileList.setVisibility(View.VISIBLE);
			}
		}
	    }
    }

    /**
     * Rows of the overflow popup list. In the dark theme the labels turn light, like the header
     * icons on the dark popup background.
     */
    private class PopUpWindowAdapter extends ArrayAdapter<String> {

        /**
         * The label view id lets ArrayAdapter bind each option text into that row view.
         */
        public PopUpWindowAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds the label text. In the dark theme the label is set light on
            // every call, and the light theme keeps the layout's color.
            View row = super.getView(position, convertView, parent);
            if (usedarktheme) {
                ((TextView) row.findViewById(R.id.label)).setTextColor(getResources().getColor(R.color.lightlabel));
            }
            return row;
        }
    }
}

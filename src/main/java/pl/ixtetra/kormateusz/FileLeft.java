package pl.ixtetra.kormateusz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

/**
 * Left file panel fragment. The host activity must implement FileLeftListener, and the list
 * behaves differently depending on modeleft.
 */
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

    public View nextbutton;
    public ListView FileList;

    private String DeviceType;
    private String DeviceTypePath;

    private EditText searchedit;

    private Animation EmptyBoxSlide;
    private Animation ListViewSlide;

    private View view;

    //left and right shadow
    public LinearLayout shadowleft;
    private LinearLayout shadowright;

    private View FView;
    public RelativeLayout linearleft;

    public TextView directorynumber;

    public View drawer;

    //window - left
    private CustomHorizontalScrollView horizontalscrollpathbar;
    private LinearLayout pathbar;
    public TextView textleft;

    //list of files and folder for adapter, on this list works adapter
    public ArrayList<String> pathleft = null;
    public ArrayList<String> zippathleft = null;

    /**
     * Forward history for nextbutton. Opening a folder or archive folder clears it and disables
     * nextbutton.
     */
    public ArrayList<String> backpathleft;

    //menu - below
    public LinearLayout ActionBar1;
    public LinearLayout ActionBar2;

    // bottomctionbar
    public LinearLayout CABBottomActionBar;
    public ImageButton paste;
    public ImageButton move;
    public ImageButton extract;

    //status top of window
    public LinearLayout StatusBar;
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
    boolean visiblepaste = false;
    boolean visiblemove = false;

    public String howmanywindows = "one";

    //list of files and folders name
    private ArrayList<String> copiedfile;

    //used to change list of files/archives/home
    public String modeleft = "file";

    //home dir icons
    public static ArrayList<String> home_storages_names = new ArrayList<String>();
    public static ArrayList<String> home_storages_pathes = new ArrayList<String>();

    public ArrayList<String> hiddenelements = new ArrayList<String>();

    private AdapterHome adapterhome;
    public AdapterFiles adapterfilesleft;
    private AdapterArchives adapterarchivesleft;

    //last position of the list, save last position before switch list (between File list, Archives list, HomeList)
    int scrollListPosition = 0;

    private boolean stillscroll = false;

    public boolean visiblefab = false;

    private int sendAllDirCount = 0;

    private Animation scaleUp;
    private Animation scaleDown;

    private ArrayList<Integer> selectedPosition;

    /**
     * Action matched by the broadcast receiver below, which removes deleted entries and scrolls to
     * moved ones.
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

    private boolean popupwindowsvisible = false;

    //check is list for selection
    private boolean multiplSelectionMode = false;

    /**
     * Source of the copied items for a later paste. "file" means a filesystem list; otherwise it
     * is the archive path.
     */
    public String buttonmode = "file";

    private boolean newversion = false;
    private Bundle value = null;

    //settings
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private String root;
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
        public String checkRORW(String datamountinfo);
        public void moveFile(String path);
        public void copyFile(String path);
        public void deletefile(boolean userecyclebin);
        public void chooseSelected();
        public void refresh();
        public void newfolder(String dialogtitle);
        public void newfile(String dialogtitle);
        public void viewType();
        public void createShortcut(String name, String pathname);
        public void renameFile(String file,String newfilename);
        public void propertiesAllFile(ArrayList<String> copiedfiles);
        public void hideRightPanel();
        public void showRightPanel();
        public void finish();
        public void remount();

        public void openAs(String pathname);
        public void renameHomeStorage(String newname);
        public void showHelpToast(View view);
        public void remountDialog();
        public void sendAll();
    }

    FileLeftListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (FileLeftListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNextWindowLeftListener");
        }
    }

    private View.OnClickListener onItemMenuClickListenerLeft = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The row view's tag must be an Integer position. A missing tag fails on unboxing.
            final int position = (Integer) v.getTag();
            mCallback.lightLeft();

                showPopupContextMenu(v,pathleft.get(position));
        }
    };

    private View.OnClickListener onIconClickListenerLeft = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            final int position = (Integer) v.getTag();
            mCallback.lightLeft();

            //toggle selection of the clicked item
                if (!modeleft.equals("home")) {
                    // Menu
                    if (!multiplSelectionMode) {
                        createCAB();
                        toggleChecked(position);
                    }else{
                        if (modeleft.toLowerCase().endsWith(".zip")) {
                            toggleChecked(position);
                            // The bar closes as soon as the adapter reports that selecting has
                            // stopped.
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
        public void onItemClick(
                final AdapterView<?> parent, View v, final int position, final long id) {
            if (!multiplSelectionMode) {
                if (modeleft.equals("file") || modeleft.equals("home") ||modeleft.equals("search")){
                    // In these modes every entry is a real path, so File checks are valid here.
                    final File file = new File(pathleft.get(position));
                    //integers values of the last position on archive or file list
                    int index;
                    //open folder or file / zip file
                    if (file.isDirectory()) {
                        //index position of the list

                        index = FileList.getFirstVisiblePosition();
                        ((IxteTraActivity) getActivity()).indexleftlist.add(index);

                        // Search state is left before the list is replaced, so the new directory
                        // is not shown under the search bar.
                        if (modeleft.equals("search")){
                            closeSearchBarDirectory();
                        }
                        if (clearsearch.getVisibility() == View.VISIBLE){
                            closeSearch();
                        }

                        // An unreadable folder opens only with root access. Without it the user
                        // only gets a toast.
                        if (file.canRead()) {
                            getDirLeft(pathleft.get(position), "normal");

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

                    } else {
                        if (file.getName().toLowerCase().endsWith(".rar") && newversion) {
                        } else {
                            mCallback.openfile(pathleft.get(position));
                        }
                    }
                    //open zip file
                } else if (modeleft.toLowerCase().endsWith(".zip")) {
                    ZipEntry zipentry = new ZipEntry(pathleft.get(position));
                    if (zipentry.isDirectory()) {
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
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view,
                                       final int position, long id) {
            // Long press on the home list is ignored but still consumed.
            if (!modeleft.equals("home")) {
                if (!multiplSelectionMode) {
                    createCAB();
                    toggleChecked(position);
                } else {
                    // Range selection against the checked rows. This assumes the adapter returns
                    // them ascending and non-empty, because get(0) throws on an empty list.
                    List<Integer> position2;
                    //if archive list
                    if (modeleft.toLowerCase().endsWith(".zip")) {
                        position2 = adapterarchivesleft.getCheckedItemPositions();
                        //if file or home list
                    } else {
                        position2 = adapterfilesleft.getCheckedItemPositions();
                    }
                    int firstposition = position2.get(0);
                    int lastposition = position2.get(position2.size() - 1);
                    // With 5 and 8 checked, pressing 2 toggles 2, 3 and 4. Pressing 5 itself
                    // toggles nothing.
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
            // Returning true consumes the long press, so the item click listener does not also
            // fire.
            return true;
        }
    };

    /**
     * Every action that acts on items first rebuilds copiedfile from the current selection.
     */
    private Toolbar.OnMenuItemClickListener CABtoolbarOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.move:

                    createFileListFromSelected();
                    visibleMove();
                    hideCAB();
                    return true;
                case R.id.delete:
                    createFileListFromSelected();

                    // Write access is checked on the directory shown in textleft, not on each
                    // selected item.
                    final File file = new File(textleft.getText().toString());

                    if (FileLP.canWrite(getContext(),IxteTraActivity.TREE_URI,file.getPath())) {
                        if (userecyclebin) {

                            // Items already inside the trash folder are always deleted outright,
                            // even when the recycle bin is on.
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
                        // On API 21+, a path on a secondary external mount with no granted tree
                        // URI triggers the storage access request instead of deleting.
                        if (Build.VERSION.SDK_INT >= 21 && IxteTraActivity.TREE_URI == null && !file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getPath())){
                            ((IxteTraActivity)getActivity()).grantAccessLollipop();
                        }else if (!rootaccess) {
                            Toast.makeText(getActivity(), R.string.cannotdelete, Toast.LENGTH_LONG).show();
                        } else if (rootaccess) {
                            String loadmount = file.getPath();
                            String loadRO;
                            String[] splitload;
                            // The returned mount line must have at least four space-separated
                            // fields. Field 3 is the mount option, checked for "ro".
                            loadRO = mCallback.checkRORW(loadmount);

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

                    // The copy source is recorded both here and on the activity, so a paste in
                    // either panel knows where the items came from.
                    if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")) {
                        buttonmode = "file";
                        if ((IxteTraActivity)getActivity() != null){
                            ((IxteTraActivity)getActivity()).buttonmode = "file";
                        }
                    } else if (modeleft.toLowerCase().endsWith(".zip")) {
                        buttonmode = modeleft;
                        if ((IxteTraActivity)getActivity() != null){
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
                // Properties leaves selection mode open, so the selection survives the dialog.
                case R.id.properties:
                    createFileListFromSelected();
                    mCallback.propertiesAllFile(copiedfile);
                    return true;
                case R.id.chooseselected:
                    createFileListFromSelected();
                    mCallback.chooseSelected();
                    hideCAB();
                    return true;
                // Select all also keeps the bar open.
                case R.id.selectall:
                    selectAll();
                    return true;
                case R.id.sendall:
                    createFileListFromSelected();

                    // This only warns when folders are among the selection. Sending still goes
                    // ahead.
                    if (sendAllDirCount > 0){
                        Toast.makeText(getActivity(),R.string.compressfolder, Toast.LENGTH_LONG).show();
                    }

                    mCallback.sendAll();
                    hideCAB();
                    return true;

                default:
                    break;
            }

            // Unhandled items return false so the menu can process them elsewhere.
            return false;
        }
    };

    /**
     * The "filepath" extra removes that entry from the list. The "moveto" extra focuses and
     * scrolls to an entry, but only when the left panel is the active one.
     */
    private BroadcastReceiver broadcast = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            final String filepath = intent.getStringExtra("filepath");
            final String moveto = intent.getStringExtra("moveto");

            if (filepath != null) {
                pathleft.remove(filepath);
                if (adapterfilesleft != null)
                    adapterfilesleft.notifyDataSetChanged();
            }

            // When detached from the activity, the left panel counts as active.
            String light = "left";
            if ((IxteTraActivity)getActivity() != null) {
                IxteTraActivity m = (IxteTraActivity) getActivity();
                light = m.light;
            }

            if (moveto != null && light.equals("left")){

                // A path not in the list gives -1. Then pos is below firstpos and pos - 2 is at
                // most 0, so the list scrolls to the top.
                final int pos = pathleft.indexOf(moveto);
                final int lastpos = FileList.getLastVisiblePosition();

                int firstpos = FileList.getFirstVisiblePosition();
                adapterfilesleft.focusChild(pos);

                // The target is below the first visible row. Rows one or two past the last visible
                // row shift the list by two or three rows, and rows further down are placed third
                // from the top.
                if (firstpos < pos) {

                    if (pos < lastpos || pos == lastpos){
                        // already visible, no scrolling needed
                    }else if (pos == lastpos + 1){
                        // With rows 10 to 20 visible and pos 21, row 12 becomes the top.
                        FileList.setSelectionFromTop(firstpos + 2, 0);
                    }else if (pos == lastpos + 2){
                        FileList.setSelectionFromTop(firstpos + 3, 0);
                    }else if (pos > lastpos){
                        // With rows 10 to 20 visible and pos 30, row 28 becomes the top, so the
                        // target is the third row.
                        FileList.setSelectionFromTop(pos - 2, 0);
                    }
                }else{

                    if (pos < firstpos){
                        // A target above the view is placed two rows below the top, clamped at 0.
                        // For example, pos 1 scrolls to 0.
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
}

package pl.ixtetra.kormateusz;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Set;

/**
 * This fragment is the left file-list pane. It handles clicks for its own toolbar and floating
 * buttons, and it follows preference changes while its view exists.
 */
public class FileLeft extends Fragment implements View.OnClickListener {

    /**
     * Static, so these lists are shared by every instance of this fragment. They are parallel
     * lists: the name at index i belongs to the path at index i.
     */
    public static ArrayList<String> home_storages_names = new ArrayList<String>();
    public static ArrayList<String> home_storages_pathes = new ArrayList<String>();
    FileLeftListener mCallback;
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private String root;
    private boolean directlybacktohomepage;
    private boolean loadfolderanimation;
    private String sortby_left;
    private boolean hidden_files_left;
    private String bar_color;
    private String bar_color_text;
    private boolean usedarktheme;
    private String inactive_bar_color;
    public ListView FileList;
    public ArrayList<String> pathleft = null;
    public ArrayList<String> zippathleft = null;
    private String DeviceType;
    private String DeviceTypePath;
    public AdapterFiles adapterfilesleft;
    public ArrayList<String> backpathleft;
    public String howmanywindows = "one";
    public String modeleft = "file";
    public View drawer;
    public ImageButton extract;
    public ImageButton move;
    public ImageButton paste;
    public LinearLayout shadowleft;
    private LinearLayout shadowright;
    private ArrayList<String> copiedfile;
    private LinearLayout emptybox;
    private ImageView emptyimage;
    private TextView emptytext;
    public RelativeLayout linearleft;
    private Animation ListViewSlide;
    private Animation slideDown;
    private Animation slideUp;
    private Animation scaleDown;
    private Animation scaleUp;
    private Animation showLeftWindow;
    private Animation hideLeftWindow;
    private Animation deletePathButton;
    private Animation addPathButton;
    private Animation EmptyBoxSlide;
    private View FView;
    private int icon_size_left;
    private String view_type_left;
    public TextView directorynumber;
    private boolean showclosebutton;
    private boolean showviewandsortbutton;
    private boolean showarrowsbutton;
    public LinearLayout ActionBar1;
    public LinearLayout StatusBar;
    private String accent_color;
    private View close;
    private View view;
    private View sort;
    public View nextbutton;
    private View backbutton;
    private boolean showrootdir;
    private boolean rootaccess;
    private String activefilelist_list_background;
    private String activefilelist_list_text;
    public ArrayList<String> hiddenelements = new ArrayList<String>();
    public LinearLayout CABActionBar;
    public LinearLayout CABBottomActionBar;
    public LinearLayout CABStatusBar;
    private TextView CABcount;
    private boolean smallbar;
    private boolean showtwowindows;
    private boolean bottomCABbar;
    private boolean userecyclebin;
    private View menu;
    private Toolbar CABtoolbar;
    private Toolbar CABBottomtoolbar;
    private View closeCAB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the fragment framework
        // attaches the returned view.
        FView = inflater.inflate(R.layout.fileleft, container, false);

        // These values come from resources, so they vary with the device configuration. The code
        // compares them with "mobile", "tablet7" and "tablet10".
        DeviceType = getResources().getString(R.string.type);
        DeviceTypePath = getResources().getString(R.string.typepath);

        ((IxteTraActivity) getActivity()).TagFragmentFileLeft = getTag();
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file if another process has
        // changed it.
        preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS);
        sortby_left = preferences.getString("sort_files_left", "byname_ascending_folderfirst");
        hidden_files_left = preferences.getBoolean("hidden_files_left", false);
        bar_color = preferences.getString("bar_color", "#ff1976d2");
        bar_color_text = preferences.getString("bar_color_text", "#ffffffff");
        inactive_bar_color = preferences.getString("inactive_bar_color", "#ff1565c0");
        root = preferences.getString("homedir", "/");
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

        // getStringSet returns null when the key is absent, and in that case hiddenelements stays
        // as it was.
        Set<String> set = preferences.getStringSet("hidden_elements", null);
        if (set != null) {
            hiddenelements.addAll(set);
        }

        // the storage lists are static, so drop entries left from an earlier view
        home_storages_names.clear();
        home_storages_pathes.clear();
        // The count key decides how many indexed pairs are read, and pathes_i and names_i share
        // the index i. With a size of 2 it reads pathes_0, names_0, pathes_1 and names_1. A
        // missing entry is added as null, so both lists always keep the same length.
        int size = preferences.getInt("home_storages_pathes_size", 0);
        for (int i = 0; i < size; i++) {
            home_storages_pathes.add(preferences.getString("pathes_" + i, null));
            home_storages_names.add(preferences.getString("names_" + i, null));
        }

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
        CABtoolbar.inflateMenu(R.menu.rowselection);

        CABBottomActionBar = (LinearLayout) FView.findViewById(R.id.CABBottomActionBar);
        CABBottomtoolbar = (Toolbar) FView.findViewById(R.id.CABBottomtoolbar);
        CABBottomtoolbar.setOnMenuItemClickListener(CABtoolbarOnMenuItemClickListener);
        CABBottomtoolbar.inflateMenu(R.menu.rowbottomselection);

        ActionBar1 = (LinearLayout) FView.findViewById(R.id.ActionBar1);
        close = (View) FView.findViewById(R.id.close);
        close.setOnClickListener(this);
        // mCallback is not assigned in this method and must already be set when the view is
        // created, or these calls throw NullPointerException.
        mCallback.showHelpToast(close);
        view = (View) FView.findViewById(R.id.view);
        view.setOnClickListener(this);
        mCallback.showHelpToast(view);
        sort = (View) FView.findViewById(R.id.sort);
        sort.setOnClickListener(this);
        mCallback.showHelpToast(sort);
        StatusBar = (LinearLayout) FView.findViewById(R.id.StatusBar);

        CABStatusBar = (LinearLayout) FView.findViewById(R.id.CABStatusBar);

        // From API 19 the status-bar spacers take the real status bar height and are shown. On
        // older versions they keep the size and visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBar.getLayoutParams().height = getStatusBarHeight();

            CABStatusBar.getLayoutParams().height = getStatusBarHeight();

            StatusBar.setVisibility(View.VISIBLE);

            CABStatusBar.setVisibility(View.VISIBLE);
        }

        initActionBar();
        linearleft = (RelativeLayout) FView.findViewById(R.id.linearleft);
        // Color.parseColor throws IllegalArgumentException for a malformed value, so stored colors
        // must be in the #RRGGBB or #AARRGGBB form.
        linearleft.setBackgroundColor(Color.parseColor(activefilelist_list_background));
        FileList = (ListView) FView.findViewById(R.id.FileList);
        FileList.setDividerHeight(0);
        FileList.setOnItemClickListener(onItemClickListenerLeft);
        FileList.setOnItemLongClickListener(myOnItemLongClickListener);
        emptybox = (LinearLayout) FView.findViewById(R.id.emptybox);
        emptyimage = (ImageView) FView.findViewById(R.id.emptyimage);
        emptytext = (TextView) FView.findViewById(R.id.emptytext);

        // Only pure white text selects the light sublabel color and the white empty-folder image.
        // The comparison ignores letter case, but any other value, such as "#d9ffffff", takes the
        // dark branch. That branch leaves the image from the layout untouched here.
        if (activefilelist_list_text.toLowerCase().equals("#ffffffff")) {
            emptytext.setTextColor(getResources().getColor(R.color.lightsublabel));
            emptyimage.setImageResource(R.drawable.empty_folder_white);
        } else {
            emptytext.setTextColor(getResources().getColor(R.color.darksublabel));
        }

        directorynumber = (TextView) FView.findViewById(R.id.directorynumber);
        directorynumber.setTextColor(Color.parseColor("#d9ffffff"));

        directorynumber.setVisibility(View.VISIBLE);
        directorynumber.startAnimation(slideUp);

        paste = (ImageButton) FView.findViewById(R.id.paste);
        View pastebuttonleft = (View) FView.findViewById(R.id.paste);
        pastebuttonleft.setOnClickListener(this);

        move = (ImageButton) FView.findViewById(R.id.move);
        View movebuttonleft = (View) FView.findViewById(R.id.move);
        movebuttonleft.setOnClickListener(this);

        extract = (ImageButton) FView.findViewById(R.id.extract);
        View extractbuttonleft = (View) FView.findViewById(R.id.extract);
        extractbuttonleft.setOnClickListener(this);

        backpathleft = new ArrayList<String>();
        pathleft = new ArrayList<String>();
        zippathleft = new ArrayList<String>();
        shadowleft = (LinearLayout) FView.findViewById(R.id.shadowleft);
        shadowright = (LinearLayout) FView.findViewById(R.id.shadowright);

        // The paste, move and extract backgrounds must be LayerDrawables whose fab_surface and
        // fab_shadow layers are GradientDrawables. Otherwise these casts or the later setColor
        // calls throw.
        LayerDrawable pastelayers = (LayerDrawable) this.paste.getBackground();
        GradientDrawable pasteshape
                = (GradientDrawable) pastelayers.findDrawableByLayerId(R.id.fab_surface);
        GradientDrawable pasteshapeshadow
                = (GradientDrawable) pastelayers.findDrawableByLayerId(R.id.fab_shadow);
        pasteshape.setColor(Color.parseColor(accent_color));
        // This converts a 34 dp radius to pixels. At density 2.0 the radius is 68 px.
        pasteshapeshadow.setGradientRadius(34 * getActivity().getResources().getDisplayMetrics().density);

        LayerDrawable movelayers = (LayerDrawable) this.move.getBackground();
        GradientDrawable moveshape
                = (GradientDrawable) movelayers.findDrawableByLayerId(R.id.fab_surface);
        moveshape.setColor(Color.parseColor(accent_color));

        LayerDrawable extractlayers = (LayerDrawable) this.extract.getBackground();
        GradientDrawable extractshape
                = (GradientDrawable) extractlayers.findDrawableByLayerId(R.id.fab_surface);
        extractshape.setColor(Color.parseColor(accent_color));

        setActiveBar();

        copiedfile = new ArrayList<String>();

        // drawer is a public field set from outside, so it must be non-null before the view is
        // created on tablets. The value 8 equals View.GONE.
        if (DeviceType.equals("tablet7")) {
            drawer.setVisibility(8);
            shadowleft.setVisibility(View.VISIBLE);
        }
        // howmanywindows starts as "one" unless it is changed before this runs, so a 10-inch
        // tablet hides the drawer by default.
        if (DeviceType.equals("tablet10") && howmanywindows.equals("one")) {
            drawer.setVisibility(8);
            shadowleft.setVisibility(View.VISIBLE);
        }

        if (showclosebutton == false) {
            close.setVisibility(View.GONE);
        }
        if (showviewandsortbutton == false) {
            view.setVisibility(View.GONE);
            sort.setVisibility(View.GONE);
        }
        if (showarrowsbutton == false) {
            // backbutton and nextbutton are not assigned in this method; they must be non-null by
            // this point whenever the arrows are hidden.
            backbutton.setVisibility(View.GONE);
            nextbutton.setVisibility(View.GONE);
        }

        // Only the mobile layout opens a folder here, using the mode and path that the activity
        // keeps for the left pane.
        if (((IxteTraActivity) getActivity()) != null && DeviceType.equals("mobile")) {
            modeleft = ((IxteTraActivity) getActivity()).modeleft;
            String toOpen = ((IxteTraActivity) getActivity()).dirPathLeft;
            loadWindow(modeleft, toOpen);
        }

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly, so an anonymous listener with no other reference could be garbage-collected
        // and stop receiving changes.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key.equals("sort_files_left")) {
                    sortby_left = preferences.getString("sort_files_left", "byname_ascending_folderfirst");
                    quickRefresh(true);
                } else if (key.equals("hidden_files_left")) {
                    // Branches that only update a field take effect the next time a folder is
                    // loaded or the value is read.
                    hidden_files_left = preferences.getBoolean("hidden_files_left", false);
                } else if (key.equals("bar_color")) {
                    bar_color = preferences.getString("bar_color", "#ff1976d2");
                } else if (key.equals("bar_color_text")) {
                    bar_color_text = preferences.getString("bar_color_text", "#ffffffff");
                    // A text color change repaints both the action bar and the path bar, because
                    // both use bar_color_text.
                    initActionBarColors();
                    changeColorsInPathBar();
                } else if (key.equals("inactive_bar_color")) {
                    inactive_bar_color = preferences.getString("inactive_bar_color", "#ff1565c0");
                } else if (key.equals("rootaccess")) {
                    rootaccess = preferences.getBoolean("rootaccess", false);
                } else if (key.equals("activefilelist_list_background")) {
                    activefilelist_list_background = preferences.getString("activefilelist_list_background", "#fffafafa");
                    // The divider height is reset to 0 after the background changes, and the
                    // window is reloaded so the rows pick up the new colors.
                    linearleft.setBackgroundColor(Color.parseColor(activefilelist_list_background));
                    FileList.setDividerHeight(0);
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
                    icon_size_left = preferences.getInt("icon_size_left", 68);
                    quickRefresh(false);
                    // After the list is rebuilt, the scroll position is restored from the index
                    // and top offset kept by the activity, so changing the icon size does not jump
                    // back to the top.
                    if (((IxteTraActivity) getActivity()) != null) {
                        int index = ((IxteTraActivity) getActivity()).indexleft;
                        int top = ((IxteTraActivity) getActivity()).topleft;
                        FileList.setSelectionFromTop(index, top);
                    }
                } else if (key.equals("view_type_left")) {
                    view_type_left = preferences.getString("view_type_left", "simplelist");
                    quickRefresh(false);
                    if (((IxteTraActivity) getActivity()) != null) {
                        int index = ((IxteTraActivity) getActivity()).indexleft;
                        int top = ((IxteTraActivity) getActivity()).topleft;
                        FileList.setSelectionFromTop(index, top);
                    }
                } else if (key.equals("accent_color")) {
                    // The new accent color is applied to all three floating buttons, repeating the
                    // setup done when the view was created.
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
                    // The listener can fire while the fragment is detached, and the margin change
                    // needs resources from an attached fragment.
                    if (isAdded()) {
                        changeMarginsInPathBar();
                    }

                } else if (key.equals("homedir")) {
                    root = preferences.getString("homedir", "/");
                } else if (key.equals("showrootdir")) {
                    showrootdir = preferences.getBoolean("showrootdir", false);
                    initLoadWindow();
                } else if (key.equals("directlybacktohomepage")) {
                    directlybacktohomepage = preferences.getBoolean("directlybacktohomepage", true);
                } else if (key.equals("loadfolderanimation")) {
                    loadfolderanimation = preferences.getBoolean("loadfolderanimation", true);
                } else if (key.equals("narrowactionbar")) {
                    // Rebuilding the action bar can change drawer visibility, so the tablet rules
                    // are applied again afterwards.
                    smallbar = preferences.getBoolean("narrowactionbar", false);
                    initActionBar();
                    if (DeviceType.equals("tablet7")) {
                        drawer.setVisibility(8);
                    }
                    if (DeviceType.equals("tablet10") && howmanywindows.equals("one")) {
                        drawer.setVisibility(View.GONE);
                    } else if (DeviceType.equals("tablet10") && howmanywindows.equals("two")) {
                        drawer.setVisibility(View.VISIBLE);
                    }
                    initLoadWindow();
                } else if (key.equals("usedarktheme")) {
                    usedarktheme = preferences.getBoolean("usedarktheme", false);
                } else if (key.equals("home_storages_pathes_size")) {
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
                    // adapterfilesleft must already exist when hidden_elements changes, or this
                    // throws NullPointerException.
                    adapterfilesleft.notifyDataSetChanged();
                } else if (key.equals("bottomCABbar")) {
                    bottomCABbar = preferences.getBoolean("bottomCABbar", false);
                } else if (key.equals("userecyclebin")) {
                    userecyclebin = preferences.getBoolean("userecyclebin", false);
                }
            }
        };
        // From here on, every preference write in the same process updates this fragment's fields
        // and views.
        preferences.registerOnSharedPreferenceChangeListener(listener);

        return FView;
    }

}

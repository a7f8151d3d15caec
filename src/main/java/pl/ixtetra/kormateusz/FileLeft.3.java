package pl.ixtetra.kormateusz;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;

public class FileLeft extends Fragment implements View.OnClickListener {

    private View FView;

    private View close;
    private View closeCAB;
    private View clearsearch;
    private View closesearch;
    public View drawer;
    private View search;
    private View sort;
    private View view;
    private View backbutton;
    private View menuSearch;
    private View menu;
    public View nextbutton;
    private View ActionBarSeperator;
    public ListView FileList;
    private Animation EmptyBoxSlide;
    public LinearLayout ActionBar2;
    private LinearLayout SearchBar;
    private LinearLayout NavigationBar;
    private LinearLayout emptybox;
    private LinearLayout pathbar;
    public TextView textleft;

    private String bar_color_text;
    private String root;

    private boolean rootaccess;
    private boolean loadfolderanimation;
    private boolean smallbar;

    public TextView directorynumber;
    private EditText searchedit;
    private TextView searchtext;

    private CustomHorizontalScrollView horizontalscrollpathbar;

    private TextView CABcount;
    private Toolbar CABtoolbar;
    private Toolbar CABBottomtoolbar;

    FileLeftListener mCallback;

    public ArrayList<String> pathleft = null;
    public String modeleft = "file";
    private Bundle value = null;

    /*----------------------------------Loading window-----------------------------------*/

    public void loadWindow(String mode, String toOpen) {

        // Keep the fragment's mode and the activity's mode in step. Each fallback below writes
        // both, so later code can read either one.
        modeleft = mode;

        // A null toOpen means "restore". The launching intent's PATH extra wins, then root. A root
        // of "homemode", or a root that is missing or unreadable, switches to home mode instead.
        if (toOpen == null) {

            final Intent openintent = getActivity().getIntent();
            value = openintent.getExtras();

            if (value != null) {
                ((IxteTraActivity) getActivity()).dirPathLeft = value.getString("PATH");
                // The extras are read only once here. The field is cleared so no stale Bundle
                // stays on the fragment.
                value = null;
            } else if (root.equals("homemode")) {
                ((IxteTraActivity) getActivity()).modeleft = "home";
                modeleft = "home";
            } else if (!new File(root).exists() || !new File(root).canRead()) {
                ((IxteTraActivity) getActivity()).modeleft = "home";
                modeleft = "home";
            } else {
                ((IxteTraActivity) getActivity()).dirPathLeft = root;
            }
        } else {
            ((IxteTraActivity) getActivity()).dirPathLeft = toOpen;
        }

        // This catches extras that were present but had no PATH entry. In that case getString gave
        // null, so the code falls back to root, or to home mode if root cannot be read.
        if (((IxteTraActivity) getActivity()).dirPathLeft == null) {
            if (!new File(root).exists() || !new File(root).canRead()) {
                ((IxteTraActivity) getActivity()).modeleft = "home";
                modeleft = "home";
            } else {
                ((IxteTraActivity) getActivity()).dirPathLeft = root;
            }
        }

        // Runs in every case. Which branch initLoadWindow takes depends on the modeleft set above.
        initLoadWindow();
    }

    private void initLoadWindow() {

        // The fragment may not be attached yet (or any more). Without an activity there is no
        // shared state to restore from, so nothing is loaded.
        if ((IxteTraActivity) getActivity() != null) {
            // Mode values handled: "file", "search", any name ending in ".zip" (case-insensitive,
            // e.g. "Backup.ZIP"), and anything else, which falls back to home.
            if (modeleft.equals("file")) {

                final ArrayList<String> pf = ((IxteTraActivity) getActivity()).pathleft;

                // An empty saved list means the directory must be read again. A non-empty one is
                // reused as-is, without touching the file system.
                if (pf.isEmpty()) {     //no saved content

                    // While a file operation is running, the directory is not re-listed. Only the
                    // path bar, the title and the current list are refreshed.
                    if (!((IxteTraActivity) getActivity()).fileOperationOngoing) {

                        String dirpathleft = ((IxteTraActivity) getActivity()).dirPathLeft;
                        // A null path leaves the window as it is. Nothing is posted and no
                        // fallback to home happens.
                        if (dirpathleft != null) {
                            final File file = new File(dirpathleft);

                            if (file.canRead() && file.exists()) {
                                // new Handler() binds to the calling thread's Looper, so this must
                                // be called from the UI thread. The listing starts 550 ms later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getDirLeft(file.getPath(), "remembered");
                                    }
                                }, 550);
                            } else if (!rootaccess) {
                                Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // By the time the 550 ms delay ends the fragment may have
                                        // been detached, and home() needs it attached.
                                        if (isAdded()) {
                                            home();
                                        }
                                    }
                                }, 550);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getDirLeft(file.getPath(), "remembered");
                                    }
                                }, 550);
                            }
                        }
                    } else {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checked after the delay because the activity may be gone by
                                // then.
                                if ((IxteTraActivity) getActivity() != null) {

                                    final String path = ((IxteTraActivity) getActivity()).dirPathLeft;
                                    if (path != null) {
                                        createPathBar(path);
                                    }
                                }
                            }
                        }, 550);

                        textleft.setText(((IxteTraActivity) getActivity()).dirPathLeft);
                        quickRefresh(false);
                        // Counts the fragment's own pathleft, not pf. This branch does not replace
                        // pathleft, so it shows the size of the list already on screen.
                        directorynumber.setText("" + pathleft.size());           //Set the number of files

                    }
                } else {        //use saved content from MK Activity

                    // Assigns the activity's list by reference, not a copy. Changes made through
                    // either field are seen by both.
                    pathleft = ((IxteTraActivity) getActivity()).pathleft;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ((IxteTraActivity) getActivity() != null) {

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
                    // Restores the scroll state: index is the first visible row and top is its
                    // pixel offset from the list's top edge.
                    FileList.setSelectionFromTop(index, top);                               //Set position in file list

                    // The empty-folder box is shown for an empty list. It slides in only when
                    // loadfolderanimation is on, and is hidden otherwise.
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
                    // Shows the entry count as plain text, e.g. 12 entries give "12".
                    directorynumber.setText("" + pathleft.size());           //Set the number of files
                }

            } else if (modeleft.equals("search")) {
                // Search mode re-runs the saved search, then restores the saved scroll position.
                searchleft(((IxteTraActivity) getActivity()).searchpathleft, ((IxteTraActivity) getActivity()).searchpathleftname);

                int index = ((IxteTraActivity) getActivity()).indexleft;
                int top = ((IxteTraActivity) getActivity()).topleft;
                FileList.setSelectionFromTop(index, top);

            } else if (modeleft.toLowerCase().endsWith(".zip")) {

                // Archive mode reuses the listing saved in the activity, again shared by
                // reference.
                pathleft = ((IxteTraActivity) getActivity()).pathleft;

                // Read before posting so the delayed runnable uses this value and needs no
                // activity lookup later.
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
                // Unknown modes reset the window to home after the same 550 ms delay.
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

        // The tall and the small layout are both in FView. The same fields are pointed at one
        // variant's views and the other variant is hidden, so the rest of the class never checks
        // smallbar.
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
            // mCallback must already be set here; it is dereferenced for each help toast.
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
            // menuSearchSmall is used by both layouts. backbutton and nextbutton also share one id
            // across the two variants.
            menuSearch = FView.findViewById(R.id.menuSearchSmall);

            ActionBarSeperator = FView.findViewById(R.id.ActionBarSeperator);
            // The separator shows only under the tall bar and is hidden in the small layout.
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

        // onTouch runs for every event of a gesture (down, move, up), not once per tap. Returning
        // false passes each event on to the view's own handling.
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

        // Must run after every view field above is assigned. It also uses close, view, sort,
        // closeCAB, CABcount and both CAB toolbars, which have to be non-null by now.
        initActionBarColors();

    }

    private void initActionBarColors() {
        // getResources() below needs the fragment to be attached to an activity.
        if (isAdded()) {
            // Color.parseColor throws IllegalArgumentException for unrecognised text.
            // bar_color_text must be a form like "#RRGGBB", "#AARRGGBB" or a known color name.
            searchtext.setTextColor(Color.parseColor(bar_color_text));
            searchedit.setTextColor(Color.parseColor(bar_color_text));
            CABcount.setTextColor(Color.parseColor(bar_color_text));


            // Only the exact 8-digit opaque white ("#FFFFFFFF" in any case) picks the white icons
            // and light ripples. "#ffffff" or "white" falls through to the dark set.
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

                // The hint color follows the same light/dark choice as the icons so it stays
                // readable on the bar.
                searchedit.setHintTextColor(getResources().getColor(R.color.lighthint));

                ((ImageButton) closeCAB).setImageResource(R.drawable.back_button_white);
                closeCAB.setBackgroundResource(R.drawable.light_ripple_borderless);

                // Both CAB toolbars must already have menus containing every item id below.
                // findItem returns null for an absent id and setIcon would then fail.
                CABtoolbar.setOverflowIcon(getResources().getDrawable(R.drawable.menu_white));
                CABtoolbar.getMenu().findItem(R.id.chooseselected).setIcon(R.drawable.done_white);
                CABtoolbar.getMenu().findItem(R.id.delete).setIcon(R.drawable.delete_white);
                CABtoolbar.getMenu().findItem(R.id.copy).setIcon(R.drawable.copy_white);
                CABtoolbar.getMenu().findItem(R.id.move).setIcon(R.drawable.move_white);
                CABtoolbar.getMenu().findItem(R.id.compress).setIcon(R.drawable.compress_white);
                CABtoolbar.getMenu().findItem(R.id.selectall).setIcon(R.drawable.selectall_white);
                CABtoolbar.getMenu().findItem(R.id.properties).setIcon(R.drawable.ic_info_white_24dp);

                // The bottom CAB toolbar gets the same icon set as the top one so the two stay
                // matched.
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

                // The dark hint pairs with the dark icons used for every text color other than
                // opaque white.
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
}

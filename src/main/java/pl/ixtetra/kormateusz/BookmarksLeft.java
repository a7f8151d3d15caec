/*
 * Shows the saved bookmarks and a short options list inside a navigation drawer, and sends taps on
 * them either to the left file-list fragment or to the host activity. onCreateView reads the
 * cached preferences and runs one-time migrations keyed on the first_time value. It then opens the
 * database adapter, copies the cursor rows into the bookmarks list and builds the list adapter
 * from that list. The bookmark list view carries a header row, so each adapter position is one
 * more than the matching index in bookmarks. Context-menu edits write to the database and then ask
 * the host, through BookmarksLeftListener, to refresh; a preference listener keeps the cached
 * settings current until onDestroy unregisters it and closes the adapter.
 */
package pl.ixtetra.kormateusz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarksLeft extends Fragment {
    public ListView BookmarksList;
    public ListView optionslistview;
    public LinearLayout shadowindrawer;
    /**
     * In-memory copy of the cursor rows, in cursor order; entry i is shown at list position i + 1
     * because of the header view added in onCreateView.
     */
    private List<Bookmarks> bookmarks = new ArrayList<>();
    /**
     * Host activity seen as the callback target; it is set in onAttach, and the click handlers
     * below call it without a null check.
     */
    private BookmarksLeftListener mCallback;
    @SuppressWarnings("deprecation")
    private Cursor bookmarksCursor;
    /**
     * Option keys in display order: "settings" is always at index 0, and "donate" is present only
     * while the donated flag is false.
     */
    private List<String> optionslist;
    DatabaseAdapter myDBAdapter;
    /**
     * Kept in a field so onDestroy can unregister the same instance; SharedPreferences holds its
     * listeners only by weak reference, so this field also keeps the listener alive.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private LinearLayout ListsLayout;
    /**
     * bookicon holds the icon key being edited in the rename dialog; the icon picker overwrites it
     * and the OK button saves it.
     */
    private String bookmarks_color_list, bookicon, accent_color;
    private static final String PREFERENCES_NAME = "Preferences",  BOOKMARKS_COLOR_LIST = "bookmarks_color_list",
            FIRST_TIME = "first_time", ROOT_CHECKBOX = "rootaccess", DARKTHEME_CHECKBOX = "usedarktheme",
            ACCENT_COLOR = "accent_color", DONATED_VERSION = "donatedVersion";
    private boolean rootaccess, usedarktheme;
    /**
     * Starts as "one" and is replaced with the activity's value in onResume; the context menu and
     * the tablet10 shadow check read it.
     */
    String howmanywindows = "one";
    /**
     * Icon button of the open rename dialog, shared so the icon picker can swap its image.
     */
    private ImageButton imagebookbutton;
    private SharedPreferences preferences;
    /**
     * Filled from the type string resource and compared with "mobile", "tablet7" and "tablet10" to
     * pick the drawer behaviour.
     */
    private String DeviceType = "type";
    private boolean donatedVersion = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (BookmarksLeftListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNextWindowLeftListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View FView = inflater.inflate(R.layout.bookmarksleft, container, false);
        DeviceType = getResources().getString(R.string.type);
        // Every cached setting below comes from the same preferences file, with the defaults
        // applying until a value is stored.
        preferences = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        bookmarks_color_list = preferences.getString(BOOKMARKS_COLOR_LIST, "#ffeeeeee");
        String first_time = preferences.getString(FIRST_TIME, "first");
        rootaccess = preferences.getBoolean(ROOT_CHECKBOX, false);
        usedarktheme = preferences.getBoolean(DARKTHEME_CHECKBOX, false);
        accent_color = preferences.getString(ACCENT_COLOR, "#ffd32f2f");
        donatedVersion = preferences.getBoolean(DONATED_VERSION, false);

        BookmarksList = (ListView) FView.findViewById(R.id.BookmarksList);
        ListsLayout = (LinearLayout) FView.findViewById(R.id.ListsLayout);
        shadowindrawer = (LinearLayout) FView.findViewById(R.id.shadowindrawer);
        // Long presses on the bookmark list open the context menu handled in onCreateContextMenu
        // and onContextItemSelected.
        registerForContextMenu(BookmarksList);

        optionslistview = (ListView) FView.findViewById(R.id.optionslistview);

        LinearLayout listHeaderView = (LinearLayout) inflater.inflate(R.layout.bookmarksheader, null);
        // The header is added with isSelectable false, so it takes no clicks, but it still shifts
        // every bookmark row down by one adapter position.
        BookmarksList.addHeaderView(listHeaderView, null, false);

        // Color.parseColor throws IllegalArgumentException if the stored colour string is
        // malformed.
        ListsLayout.setBackgroundColor(Color.parseColor(bookmarks_color_list));

        optionslist = new ArrayList<>();
        optionslist.add("settings");
        // Adding "donate" only when the donated flag is false keeps "settings" at position 0,
        // which the click handler below relies on.
        if(!donatedVersion)
            optionslist.add("donate");

        OptionsAdapter optionsadapter = new OptionsAdapter(getActivity(), R.layout.optionslistrow, optionslist);
        optionslistview.setAdapter(optionsadapter);

        optionslistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 opens settings; any other row can only be "donate", so it goes to the
                // host's donation callback.
                if (pos == 0) {
                    // The settings activity starts 250 ms later, while the drawer-closing calls
                    // below run at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent myIntent = new Intent(getActivity(), Settings.class);
                            startActivityForResult(myIntent, 0);
                        }
                    }, 250);
                } else {
                    mCallback.donation();
                }
                ((IxteTraActivity) getActivity()).leftDrawerLayout.closeDrawers();
                ((IxteTraActivity) getActivity()).rightDrawerLayout.closeDrawers();
            }
        });

        // Migration for the stored value "second": the database file is deleted here, before
        // myDBAdapter is opened further down, and the dialog explains the loss. Storing "fourth"
        // means neither migration branch matches on later launches.
        if (first_time.equals("second")) {
            getActivity().deleteDatabase("database.db");
            showSorryDialog();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(FIRST_TIME, "fourth");
            editor.apply();
        }

        // Migration for the stored value "third": any text colour stored as #ff333333 is reset to
        // black, and the comparison ignores case, so "#FF333333" matches too. The file-list colour
        // is set to white in every case, and a single apply commits all the edits together with
        // the new "fifth" marker.
        if (first_time.equals("third")) {
            String bar_color_text = preferences.getString("bar_color_text", "#ffffffff"), inactive_bar_color_text = preferences.getString("inactive_bar_color_text", "#ffffffff"), bookmarks_color_list_text = preferences.getString("bookmarks_color_list_text", "#ff000000");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(FIRST_TIME, "fifth");
            if (bookmarks_color_list_text.toLowerCase().equals("#ff333333"))
                editor.putString("bookmarks_color_list_text", "#ff000000");
            if (bar_color_text.toLowerCase().equals("#ff333333"))
                editor.putString("bar_color_text", "#ff000000");
            if (inactive_bar_color_text.toLowerCase().equals("#ff333333"))
                editor.putString("inactive_bar_color_text", "#ff000000");
            editor.putString("activefilelist_color_list", "#ffffffff");
            editor.apply();
        }

        myDBAdapter = new DatabaseAdapter(getActivity());

        // The adapter must be open before fillBookmarksList queries it, and fillListView needs the
        // bookmarks list that fillBookmarksList fills, so these three calls must stay in this
        // order.
        myDBAdapter.open();
        fillBookmarksList();
        fillListView();
        // On tablet7 the shadow is always hidden. On tablet10 it is hidden only with one window;
        // on first creation onResume has not run yet, so howmanywindows still holds "one" at this
        // point.
        if (DeviceType.equals("tablet7")) {
            shadowindrawer.setVisibility(View.GONE);
        }
        if (DeviceType.equals("tablet10") && howmanywindows.equals("one")) {
            shadowindrawer.setVisibility(View.GONE);
        }

        BookmarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {

                // The header row cannot be clicked, so pos starts at 1; for example, tapping the
                // first bookmark gives pos 1 and reads bookmarks.get(0).
                File zakl = new File(bookmarks.get(pos - 1).getBookmarkSciezka());
                // There are three outcomes: a readable path opens, an unreadable path opens only
                // with root access on, and a missing path shows a toast while leaving its bookmark
                // in place.
                if (zakl.exists()) {
                    if (zakl.canRead()) {
                        // Navigation is deferred by 350 ms, so lightLeft and the drawer-closing
                        // calls below run before the file list changes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getDirLeft(bookmarks.get(pos - 1).getBookmarkSciezka());
                            }
                        }, 350);
                        mCallback.lightLeft();
                        // On tablet7 the drawers stay open after a bookmark is chosen.
                        if (DeviceType.equals("mobile") || DeviceType.equals("tablet10")) {
                            ((IxteTraActivity) getActivity()).leftDrawerLayout.closeDrawers();
                            ((IxteTraActivity) getActivity()).rightDrawerLayout.closeDrawers();
                        }
                    } else if (!rootaccess) {
                        // Without root access an unreadable folder is not opened; only a toast is
                        // shown.
                        Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                    } else {
                        // With root access an unreadable path follows exactly the same steps as a
                        // readable one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getDirLeft(bookmarks.get(pos - 1).getBookmarkSciezka());
                            }
                        }, 350);
                        mCallback.lightLeft();
                        if (DeviceType.equals("mobile") || DeviceType.equals("tablet10")) {
                            ((IxteTraActivity) getActivity()).leftDrawerLayout.closeDrawers();
                            ((IxteTraActivity) getActivity()).rightDrawerLayout.closeDrawers();
                        }
                    }
                } else {
                    // The path no longer exists; the bookmark stays in the database and the list.
                    Toast.makeText(getActivity(), R.string.nobookmark, Toast.LENGTH_LONG).show();
                }
            }
        });

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                // Only the cached field for the changed key is refreshed, yet whatever key
                // changed, including keys not named here, execution falls through to the recolour
                // and refresh at the end.
                if (key.equals(BOOKMARKS_COLOR_LIST))
                    bookmarks_color_list = preferences.getString(BOOKMARKS_COLOR_LIST, "#ffeeeeee");
                else if(key.equals(ROOT_CHECKBOX))
                    rootaccess = preferences.getBoolean(ROOT_CHECKBOX, false);

                else if(key.equals(DONATED_VERSION)) {
                    donatedVersion = preferences.getBoolean(DONATED_VERSION, false);
                    // Only a change to true removes the option, and nothing here adds "donate"
                    // back.
                    if(donatedVersion) {
                        // The isAdded check guards the getActivity call needed to build the new
                        // adapter, since the fragment may be detached when the preference changes.
                        if(isAdded()) {
                            // Removal is by value, so it does nothing if "donate" is already
                            // absent; the adapter is rebuilt from the shortened list.
                            optionslist.remove("donate");
                            OptionsAdapter optionsadapter = new OptionsAdapter(getActivity(), R.layout.optionslistrow, optionslist);
                            optionslistview.setAdapter(optionsadapter);
                        }
                    }
                }

                else if(key.equals(DARKTHEME_CHECKBOX))
                    usedarktheme = preferences.getBoolean(DARKTHEME_CHECKBOX, false);
                else if(key.equals(ACCENT_COLOR))
                    accent_color = preferences.getString(ACCENT_COLOR, "#ffd32f2f");
                // These two lines run after any preference change: the background is repainted
                // from the cached colour and the host is asked to refresh the bookmarks.
                ListsLayout.setBackgroundColor(Color.parseColor(bookmarks_color_list));
                mCallback.refreshBookmarks();
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(listener);


        return FView;
    }

    @SuppressWarnings("deprecation")
    private void showSorryDialog() {
        // Reuses the generic simple dialog layout; its filelist TextView carries the message body.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.simpledialog, null);

        TextView textview = (TextView) view.findViewById(R.id.filelist);

        TextView titlename = (TextView) view.findViewById(R.id.titlename);
        titlename.setText(getText(R.string.sorry));
        // The title is forced to black only under the light theme.
        if(!usedarktheme)
            titlename.setTextColor(Color.parseColor("#ff000000"));
        textview.setText(getText(R.string.sorrywhy).toString());

        Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
        // Only the OK button is shown, and it simply dismisses the dialog.
        negativebutton.setVisibility(View.GONE);

        Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
        positivebutton.setText(getText(R.string.ok).toString());

        android.app.AlertDialog.Builder alertbuilder = new android.app.AlertDialog.Builder(getActivity());
        // The dialog is created before the button listener is set so the listener can capture it
        // as a final local and cancel it.
        final android.app.AlertDialog alertdialog = alertbuilder.create();
        alertdialog.setView(view);

        positivebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertdialog.cancel();
            }
        });

        alertdialog.show();

    }

    /**
     * Builds two parallel lists, names and icons, whose entry i comes from bookmarks entry i; a
     * fresh adapter replaces the old one on each call, so the list must be filled first.
     */
    void fillListView() { // wypelniamy liste sciezkami i ikonami
        List<String> names = new ArrayList<>();
        List<String> icons = new ArrayList<>();
        for (Bookmarks bookmark : bookmarks) {
            names.add(bookmark.getBookmarkName());
            icons.add(bookmark.getBookmarkIcon());
        }
        BookmarksAdapter bookadapter = new BookmarksAdapter(getActivity(), R.layout.bookmarksrow, names, icons);
        BookmarksList.setAdapter(bookadapter);
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered before the adapter is closed, so a late preference change
        // cannot reach a closed database or a destroyed view.
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        myDBAdapter.close();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    void fillBookmarksList() {
        // The cursor is registered with the activity so that the activity handles its lifecycle.
        bookmarksCursor = myDBAdapter.getAllEntries();
        getActivity().startManagingCursor(bookmarksCursor);
        updateBookmarksList();
    }

    private void updateBookmarksList() {
        // The requery re-reads the rows, and clearing the list first keeps repeated calls from
        // adding duplicate entries.
        bookmarksCursor.requery();
        bookmarks.clear();
        // moveToFirst returns false for an empty result, which leaves bookmarks empty and the list
        // showing only its header.
        if (bookmarksCursor.moveToFirst()) {
            do {
                String bookmark = bookmarksCursor.getString(DatabaseAdapter.BOOKMARK_COLUMN);
                String sciezka = bookmarksCursor.getString(DatabaseAdapter.SCIEZKA_COLUMN);
                String iconbook = bookmarksCursor.getString(DatabaseAdapter.ICONBOOK_COLUMN);
                // The row id is stored as the bookmark index; delete and rename address database
                // rows by this value.
                long index = bookmarksCursor.getLong(DatabaseAdapter.ID_COLUMN);
                Bookmarks newBookmark = new Bookmarks(index, bookmark, sciezka, iconbook);
                bookmarks.add(newBookmark);
            } while (bookmarksCursor.moveToNext());
        }


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menucontextowezakladki, menu);
        // With two windows the "open next to" item is removed from the menu.
        if (howmanywindows.equals("two"))
            menu.removeItem(R.id.opennexttozakladki);
    }

    @Override
    public boolean onContextItemSelected(MenuItem items) {

        // info.position counts the header row, so each lookup below subtracts 1, just as the click
        // handler does.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) items.getMenuInfo();

        switch (items.getItemId()) {
            case R.id.opennexttozakladki:
                File filezak = new File(bookmarks.get(info.position - 1).getBookmarkSciezka());
                // Only directories can be opened next to the current list; for any other path this
                // item does nothing.
                if (filezak.isDirectory()) {
                    if (filezak.canRead()) {
                        String TagFragmentFileLeft = ((IxteTraActivity) getActivity()).TagFragmentFileLeft;
                        final FileLeft fileleft = (FileLeft) getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileLeft);
                        // If the FileLeft fragment is not found, nothing is opened, but the
                        // drawers are still closed.
                        if (fileleft != null)
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fileleft.opennextto(bookmarks.get(info.position - 1).getBookmarkSciezka(), "file");
                                }
                            }, 350);
                        ((IxteTraActivity) getActivity()).leftDrawerLayout.closeDrawers();
                        ((IxteTraActivity) getActivity()).rightDrawerLayout.closeDrawers();
                    } else {
                        // Unreadable directories are opened only with root access on; otherwise a
                        // toast is shown.
                        if (!rootaccess) {
                            Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                        } else {
                            String TagFragmentFileLeft = ((IxteTraActivity) getActivity()).TagFragmentFileLeft;
                            final FileLeft fileleft = (FileLeft) getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileLeft);
                            if (fileleft != null)
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fileleft.opennextto(bookmarks.get(info.position - 1).getBookmarkSciezka(), "file");
                                    }
                                }, 350);
                            ((IxteTraActivity) getActivity()).leftDrawerLayout.closeDrawers();
                            ((IxteTraActivity) getActivity()).rightDrawerLayout.closeDrawers();
                        }
                    }
                }
                break;

            case R.id.deletezakladki:
                // Deletes the row by its stored id; the local list is not changed here, and the
                // host's refreshBookmarks is left to rebuild the shown list.
                myDBAdapter.deleteBookmarks(bookmarks.get(info.position - 1).getIndex());
                mCallback.refreshBookmarks();
                break;

            case R.id.renamezakladki:

                ((IxteTraActivity) getActivity()).showKeyboard();

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.addtobookmarksdialog, null);

                final EditText nameedit = (EditText) view.findViewById(R.id.name);

                TintElements.tintEditText(nameedit, accent_color, usedarktheme);

                // The name field is pre-filled with the current bookmark name.
                nameedit.setText(bookmarks.get(info.position - 1).getBookmarkName());

                // bookicon starts as the current key and keeps it unless the picker chooses
                // another icon.
                bookicon = bookmarks.get(info.position - 1).getBookmarkIcon();

                imagebookbutton = (ImageButton) view.findViewById(R.id.open);
                // Each known icon key maps to a drawable; the light theme uses the dark variants
                // and the dark theme the white ones. Any unrecognised key falls back to the folder
                // icon.
                if (bookicon.equals("music_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.music_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.music_book_white);
                } else if (bookicon.equals("storage_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.storage_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.storage_book_white);
                } else if (bookicon.equals("download_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.download_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.download_book_white);
                } else if (bookicon.equals("camera_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.camera_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.camera_book_white);
                } else if (bookicon.equals("bluetooth_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.bluetooth_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.bluetooth_book_white);
                } else if (bookicon.equals("bin_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.bin_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.bin_book_white);
                } else if (bookicon.equals("cloud_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.cloud_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.cloud_book_white);
                } else if (bookicon.equals("documents_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.documents_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.documents_book_white);
                } else if (bookicon.equals("heart_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.heart_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.heart_book_white);
                } else if (bookicon.equals("image_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.image_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.image_book_white);
                } else if (bookicon.equals("star_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.star_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.star_book_white);
                } else if (bookicon.equals("usb_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.usb_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.usb_book_white);
                } else if (bookicon.equals("phone_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.phone_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.phone_book_white);
                } else if (bookicon.equals("work_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.work_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.work_book_white);
                } else if (bookicon.equals("video_book")) {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.video_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.video_book_white);
                } else {
                    if (!usedarktheme)
                        imagebookbutton.setImageResource(R.drawable.folder_book_dark);
                    else
                        imagebookbutton.setImageResource(R.drawable.folder_book_white);
                }
                imagebookbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The key array passed to the picker must list the icon keys in the same
                        // order as the drawable arrays in openBookIconDialog.
                        String[] imagesValues = getResources().getStringArray(R.array.bookmarksicons);
                        openBookIconDialog(imagesValues);
                    }
                });

                TextView titlename = (TextView) view.findViewById(R.id.titlename);
                titlename.setText(getText(R.string.edit));

                Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
                negativebutton.setText(getText(R.string.cancel).toString());

                Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
                positivebutton.setText(getText(R.string.ok).toString());

                negativebutton.setTextColor(Color.parseColor(accent_color));
                positivebutton.setTextColor(Color.parseColor(accent_color));


                // The light theme gets a black title and dark ripple backgrounds; the dark theme
                // keeps the layout defaults.
                if (!usedarktheme) {
                    titlename.setTextColor(Color.parseColor("#ff000000"));
                    negativebutton.setBackgroundResource(R.drawable.dark_ripple_border);
                    positivebutton.setBackgroundResource(R.drawable.dark_ripple_border);
                    imagebookbutton.setBackgroundResource(R.drawable.dark_ripple_border);
                }

                android.app.AlertDialog.Builder alertbuilder = new android.app.AlertDialog.Builder(getActivity());
                // The dialog is created once and given the custom view; the button listeners below
                // capture it in order to cancel it.
                final android.app.AlertDialog alertdialog = alertbuilder.create();
                alertdialog.setView(view);

                negativebutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((IxteTraActivity) getActivity()).hideKeyboard(v);
                        alertdialog.cancel();
                    }
                });

                positivebutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Writes the typed name and the chosen icon to the row addressed by the
                        // bookmark's stored id, keeping the path. The 0 passed as the new object's
                        // index is not what selects the row; the "" + concatenation turns the
                        // Editable into a String.
                        myDBAdapter.updateBookmarks(bookmarks.get(info.position - 1).getIndex(), new Bookmarks(0, "" + nameedit.getText(), bookmarks.get(info.position - 1).getBookmarkSciezka(), bookicon));


                        mCallback.refreshBookmarks();

                        ((IxteTraActivity) getActivity()).hideKeyboard(v);
                        alertdialog.cancel();
                    }
                });

                alertdialog.show();
                break;

            case R.id.propertieszakladki:
                // Opens the properties window for the bookmark's path with the current theme and
                // root settings.
                PropertiesWindow.propertiesFile(getActivity(), getActivity(), bookmarks.get(info.position - 1).getBookmarkSciezka(), "file", usedarktheme, rootaccess);
                break;

        }
        // Returns true for every item, so the menu event counts as handled.
        return true;
    }

    private void openBookIconDialog(final String[] value) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.bookmarksicongriddialog, null);

        GridView gridview = (GridView) view.findViewById(R.id.gridView);

        // Shows one grid cell per entry of value; the number of cells comes from the key array.
        gridview.setAdapter(new GridAdapter(getActivity(), value, 1));

        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());

        final android.app.AlertDialog alertDialog = alert.create();

        alertDialog.setView(view);

        // Both drawable arrays hold 16 icons in the same order. The tapped grid position indexes
        // value, Imagesdark and Imageswhite alike, so position 2, for example, gives
        // download_book_dark or download_book_white together with value[2].
        final Integer[] Imagesdark = {R.drawable.folder_book_dark, R.drawable.storage_book_dark, R.drawable.download_book_dark, R.drawable.camera_book_dark, R.drawable.bluetooth_book_dark, R.drawable.music_book_dark, R.drawable.bin_book_dark, R.drawable.cloud_book_dark, R.drawable.documents_book_dark, R.drawable.heart_book_dark, R.drawable.image_book_dark, R.drawable.star_book_dark, R.drawable.usb_book_dark, R.drawable.phone_book_dark, R.drawable.work_book_dark, R.drawable.video_book_dark};

        final Integer[] Imageswhite = {R.drawable.folder_book_white, R.drawable.storage_book_white, R.drawable.download_book_white, R.drawable.camera_book_white, R.drawable.bluetooth_book_white, R.drawable.music_book_white, R.drawable.bin_book_white, R.drawable.cloud_book_white, R.drawable.documents_book_white, R.drawable.heart_book_white, R.drawable.image_book_white, R.drawable.star_book_white, R.drawable.usb_book_white, R.drawable.phone_book_white, R.drawable.work_book_white, R.drawable.video_book_white};

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // As in the rename dialog, the light theme shows the dark variant.
                if (!usedarktheme)
                    imagebookbutton.setImageResource(Imagesdark[position]);
                else
                    imagebookbutton.setImageResource(Imageswhite[position]);
                // Only the field is updated here; the database is written only when OK is pressed
                // in the rename dialog.
                bookicon = value[position];
                alertDialog.cancel();
            }
        });

        alertDialog.show();
    }


    /**
     * Callbacks that the host activity must implement, as enforced in onAttach. This class calls
     * refreshBookmarks, lightLeft and donation, but not defaultBookmarks.
     */
    public interface BookmarksLeftListener {
        void defaultBookmarks();

        void refreshBookmarks();

        void lightLeft();

        void donation();
    }

    /**
     * Opens dirPath in the left FileLeft fragment, found by the activity's tag. It hides the
     * contextual action bar and the search bar, navigates, then clears the back history and
     * disables the forward button, so the bookmark starts a fresh navigation history. The
     * activity's indexleftlist is cleared even when no fragment is found.
     */
    private void getDirLeft(String dirPath) {
        String TagFragmentFileLeft = ((IxteTraActivity) getActivity()).TagFragmentFileLeft;
        FileLeft fileleft = (FileLeft) getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileLeft);
        if (fileleft != null) {
            fileleft.hideCAB();
            fileleft.closeSearchBarDirectory();
            fileleft.getDirLeft(dirPath, "normal");
            fileleft.backpathleft.clear();
            fileleft.nextbutton.setEnabled(false);
        }
        ((IxteTraActivity) getActivity()).indexleftlist.clear();
    }

    public void onResume() {
        super.onResume();
        // Refreshes the window count on every resume; onCreateContextMenu reads it each time the
        // menu opens.
        howmanywindows = ((IxteTraActivity) getActivity()).howmanywindows;
    }

}

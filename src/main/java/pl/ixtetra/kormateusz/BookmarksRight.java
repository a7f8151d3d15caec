/*
 * Shows the bookmarked directories stored in the database as a list, plus a small options list for
 * settings and donation. onCreateView reads the cached preferences, opens the DatabaseAdapter,
 * copies every row into the bookmarks list and builds the row adapter from it. Tapping a bookmark
 * checks the path and then, after a short delay, makes the FileRight fragment load it. The context
 * menu deletes a bookmark, renames it (with an icon picker) or shows its properties. A preference
 * listener keeps the cached settings current, and the host activity must be an IxteTraActivity
 * that implements BookmarksRightListener.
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

public class BookmarksRight extends Fragment {

	private LinearLayout ListsLayout;
	public ListView BookmarksList;
	public ListView optionslistview;
	private BookmarksRightListener mCallback;
	/**
	 * Cursor over all bookmark rows; it is handed to the activity's cursor management and
	 * requeried on each rebuild of the list.
	 */
	private Cursor bookmarksCursor;
	private DatabaseAdapter myDBAdapter;
	/**
	 * Entry i is shown at list row i + 1 because the list has a header row, so every click and
	 * menu handler subtracts one from the position.
	 */
	private List<Bookmarks> bookmarks = new ArrayList<Bookmarks>();
	private boolean rootaccess;
	/**
	 * Replaced in onCreateView by the type string resource and compared against "tablet7",
	 * "mobile" and "tablet10" to decide drawer and shadow behaviour.
	 */
	private String DeviceType = "type";
	private boolean donatedVersion = false;
	private boolean usedarktheme;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private static final String PREFERENCES_NAME = "Preferences";
	private static final String BOOKMARKS_COLOR_LIST = "bookmarks_color_list";
	private static final String ROOT_CHECKBOX = "rootaccess";
	private static final String DONATED_VERSION = "donatedVersion";
	private static final String DARKTHEME_CHECKBOX = "usedarktheme";
	private static final String ACCENT_COLOR = "accent_color";
	/**
	 * Colour string parsed with Color.parseColor for the background, so it must be a valid colour
	 * such as the "#ffeeeeee" default.
	 */
	private String bookmarks_color_list;
	private List<String> optionslist;
	/**
	 * Icon key for the rename dialog that is open: it starts as the bookmark's own key, the icon
	 * grid may replace it, and OK writes it to the database.
	 */
	private String bookicon;
	/**
	 * Icon button of the latest rename dialog; openBookIconDialog changes its image when a new
	 * icon is picked.
	 */
	private ImageButton imagebookbutton;
	private String accent_color;
	private SharedPreferences preferences;

	/**
	 * Callbacks to the host activity; onAttach casts the activity to this type, so an activity
	 * without it fails at attach time.
	 */
	public interface BookmarksRightListener {
		public void lightRight();

		public void donation();

		public void refreshBookmarks();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (BookmarksRightListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnNextWindowLeftListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View FView = inflater.inflate(R.layout.bookmarksright, container, false);
		DeviceType = getResources().getString(R.string.type);

		// Multi-process mode makes getSharedPreferences reload the file, so values written by the
		// Settings screen are read here.
		preferences = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);

		// These values are cached once here, and from then on only the change listener below
		// updates them.
		bookmarks_color_list = preferences.getString(BOOKMARKS_COLOR_LIST, "#ffeeeeee");

		rootaccess = preferences.getBoolean(ROOT_CHECKBOX, false);

		usedarktheme = preferences.getBoolean(DARKTHEME_CHECKBOX, false);

		accent_color = preferences.getString(ACCENT_COLOR, "#ffd32f2f");

		donatedVersion = preferences.getBoolean(DONATED_VERSION, false);

		BookmarksList = (ListView) FView.findViewById(R.id.BookmarksList);
		ListsLayout = (LinearLayout) FView.findViewById(R.id.ListsLayout);
		final LinearLayout shadowindrawer = (LinearLayout) FView.findViewById(R.id.shadowindrawer);

		// Makes a long press on a bookmark row open the menu built in onCreateContextMenu and
		// handled in onContextItemSelected.
		registerForContextMenu(BookmarksList);

		optionslistview = (ListView) FView.findViewById(R.id.optionslistview);

		final LinearLayout listHeaderView = (LinearLayout) inflater.inflate(R.layout.bookmarksheader, null);

		// Passing false marks the header as not selectable. It still takes list position 0, which
		// shifts every bookmark by one.
		BookmarksList.addHeaderView(listHeaderView, null, false);

		ListsLayout.setBackgroundColor(Color.parseColor(bookmarks_color_list));

		// Position 0 always holds "settings". "donate" is at position 1 only while the donated
		// flag is false, so the click handler treats any position other than 0 as donate.
		optionslist = new ArrayList<String>();
		optionslist.add("settings");

		if (!donatedVersion) {
			optionslist.add("donate");
		}

		OptionsAdapter optionsadapter = new OptionsAdapter(getActivity(), R.layout.optionslistrow, optionslist);
		optionslistview.setAdapter(optionsadapter);

		optionslistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Settings starts after 250 ms, while both drawers close at once. This lets the
				// drawer start closing before the new activity appears.
				if (position == 0) {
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

		// The adapter must be open before fillBookmarksList queries it, and fillListView must come
		// after that because it builds its rows from the filled bookmarks list.
		myDBAdapter = new DatabaseAdapter(getActivity());

		myDBAdapter.open();

		fillBookmarksList();

		fillListView();

		// On 7-inch tablets the drawer shadow view is hidden. The drawers are also left open after
		// a bookmark is chosen (see below).
		if (DeviceType.equals("tablet7")) {
			shadowindrawer.setVisibility(View.GONE);
		}

		BookmarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// list positions are shifted by one because of the header view
				File zakl = new File(bookmarks.get(position - 1).getBookmarkSciezka());

				// A missing path shows the nobookmark toast. An existing but unreadable path shows
				// cannotopen unless root access is enabled, and in every other case the directory
				// is opened.
				if (zakl.exists()) {

					if (zakl.canRead()) {
						// The path is read from the bookmarks list when the runnable runs, 350 ms
						// later. lightRight is called right away, before that load.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getDirRight(bookmarks.get(position - 1).getBookmarkSciezka());
							}
						}, 350);

						mCallback.lightRight();

						// Drawers close only on mobile and 10-inch tablet layouts, so on "tablet7"
						// the bookmark list stays visible.
						if (DeviceType.equals("mobile") || DeviceType.equals("tablet10")) {
							((IxteTraActivity) getActivity()).leftDrawerLayout.closeDrawers();
							((IxteTraActivity) getActivity()).rightDrawerLayout.closeDrawers();
						}

					} else {
						// With root access on, an unreadable directory is still passed to
						// getDirRight, which leaves the reading to FileRight.
						if (!rootaccess) {
							Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
						} else {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									getDirRight(bookmarks.get(position - 1).getBookmarkSciezka());
								}
							}, 350);

							mCallback.lightRight();

							if (DeviceType.equals("mobile") || DeviceType.equals("tablet10")) {
								((IxteTraActivity) getActivity()).leftDrawerLayout.closeDrawers();
								((IxteTraActivity) getActivity()).rightDrawerLayout.closeDrawers();
							}

						}
					}
				} else {
					Toast.makeText(getActivity(), R.string.nobookmark, Toast.LENGTH_LONG).show();
				}
			}
		});

		// Updates only the cached field that matches the changed key. For every key, even one not
		// listed here, it then reapplies the background colour and asks the host to refresh the
		// bookmarks.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {

				if (key.equals(BOOKMARKS_COLOR_LIST)) {
					bookmarks_color_list = preferences.getString(BOOKMARKS_COLOR_LIST, "#ffeeeeee");

				} else if (key.equals(ROOT_CHECKBOX)) {
					rootaccess = preferences.getBoolean(ROOT_CHECKBOX, false);
				} else if (key.equals(DONATED_VERSION)) {
					donatedVersion = preferences.getBoolean(DONATED_VERSION, false);

					// The isAdded check stops the options list from being rebuilt while the
					// fragment is detached. Removing by value does nothing if "donate" was never
					// added.
					if (donatedVersion && isAdded()) {
						optionslist.remove("donate");
						OptionsAdapter optionsadapter = new OptionsAdapter(getActivity(), R.layout.optionslistrow,
								optionslist);
						optionslistview.setAdapter(optionsadapter);
					}

				} else if (key.equals(DARKTHEME_CHECKBOX)) {
					usedarktheme = preferences.getBoolean(DARKTHEME_CHECKBOX, false);
				} else if (key.equals(ACCENT_COLOR)) {
					accent_color = preferences.getString(ACCENT_COLOR, "#ffd32f2f");
				}

				ListsLayout.setBackgroundColor(Color.parseColor(bookmarks_color_list));

				mCallback.refreshBookmarks();
			}
		};

		// Registered here and unregistered in onDestroy. Keeping it in a field holds a strong
		// reference, since SharedPreferences keeps its listeners only weakly.
		preferences.registerOnSharedPreferenceChangeListener(listener);

		return FView;
	}

	/**
	 * Builds two parallel lists in the same order as bookmarks, so name i and icon i belong to
	 * list row i + 1. A new adapter replaces the old one on each call.
	 */
	void fillListView() {
		List<String> names = new ArrayList<String>();
		List<String> icons = new ArrayList<String>();

		for (Bookmarks bookmark : bookmarks) {

			names.add(bookmark.getBookmarkName());
			icons.add(bookmark.getBookmarkIcon());

		}

		BookmarksAdapter bookmarksadapter = new BookmarksAdapter(getActivity(), R.layout.bookmarksrow, names, icons);

		BookmarksList.setAdapter(bookmarksadapter);

	}

	@Override
	public void onDestroy() {
		// The listener is removed before the database is closed, so no preference change can start
		// a refresh against a closed adapter.
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
		myDBAdapter.close();
		super.onDestroy();
	}

	/**
	 * Must run after myDBAdapter.open(). The activity manages the cursor's lifecycle from here on,
	 * and updateBookmarksList copies its rows.
	 */
	void fillBookmarksList() {
		bookmarksCursor = myDBAdapter.getAllEntries();

		getActivity().startManagingCursor(bookmarksCursor);

		updateBookmarksList();

	}

	private void updateBookmarksList() {

		// Requery brings in rows added, renamed or deleted since the cursor was created. The list
		// is cleared first so rows are never duplicated.
		bookmarksCursor.requery();

		bookmarks.clear();

		// An empty table makes moveToFirst return false, and bookmarks then stays empty.
		if (bookmarksCursor.moveToFirst()) {

			do {
				String bookmark = bookmarksCursor.getString(DatabaseAdapter.BOOKMARK_COLUMN);
				String sciezka = bookmarksCursor.getString(DatabaseAdapter.SCIEZKA_COLUMN);
				String iconbook = bookmarksCursor.getString(DatabaseAdapter.ICONBOOK_COLUMN);
				// The row id becomes the Bookmarks index, which is the key used by deleteBookmarks
				// and updateBookmarks.
				long index = bookmarksCursor.getLong(DatabaseAdapter.ID_COLUMN);

				Bookmarks newBookmark = new Bookmarks(index, bookmark, sciezka, iconbook);

				bookmarks.add(newBookmark);

			}
			while (bookmarksCursor.moveToNext());

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.menucontextowezakladki, menu);
		// The shared bookmark menu is inflated in full, and then the "open next to" entry is
		// removed because it is not offered from this list.
		menu.removeItem(R.id.opennexttozakladki);

	}

	@Override
	public boolean onContextItemSelected(MenuItem items) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) items.getMenuInfo();

		switch (items.getItemId()) {

		case R.id.deletezakladki:
			// Deletes by database id, not list position. The visible list is rebuilt only through
			// the host's refreshBookmarks callback.
			myDBAdapter.deleteBookmarks(bookmarks.get(info.position - 1).getIndex());
			mCallback.refreshBookmarks();
			break;

		case R.id.renamezakladki:

			((IxteTraActivity) getActivity()).showKeyboard();

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.addtobookmarksdialog, null);

			final EditText nameedit = (EditText) view.findViewById(R.id.name);

			TintElements.tintEditText(nameedit, accent_color, usedarktheme);

			nameedit.setText(bookmarks.get(info.position - 1).getBookmarkName());

			// Seeding bookicon with the current key means that pressing OK without picking a new
			// icon keeps the old one.
			bookicon = bookmarks.get(info.position - 1).getBookmarkIcon();

			imagebookbutton = (ImageButton) view.findViewById(R.id.open);

			// Maps each known icon key to its drawable: the "_dark" image on the light theme and
			// the "_white" image on the dark theme. Any other key falls through to the folder
			// icon.
			if (bookicon.equals("music_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.music_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.music_book_white);
				}
			} else if (bookicon.equals("storage_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.storage_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.storage_book_white);
				}
			} else if (bookicon.equals("download_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.download_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.download_book_white);
				}
			} else if (bookicon.equals("camera_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.camera_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.camera_book_white);
				}
			} else if (bookicon.equals("bluetooth_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.bluetooth_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.bluetooth_book_white);
				}
			} else if (bookicon.equals("bin_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.bin_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.bin_book_white);
				}
			} else if (bookicon.equals("cloud_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.cloud_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.cloud_book_white);
				}
			} else if (bookicon.equals("documents_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.documents_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.documents_book_white);
				}
			} else if (bookicon.equals("heart_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.heart_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.heart_book_white);
				}
			} else if (bookicon.equals("image_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.image_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.image_book_white);
				}
			} else if (bookicon.equals("star_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.star_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.star_book_white);
				}
			} else if (bookicon.equals("usb_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.usb_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.usb_book_white);
				}

			} else if (bookicon.equals("phone_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.phone_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.phone_book_white);
				}
			} else if (bookicon.equals("work_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.work_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.work_book_white);
				}
			} else if (bookicon.equals("video_book")) {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.video_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.video_book_white);
				}
			} else {
				if (!usedarktheme) {
					imagebookbutton.setImageResource(R.drawable.folder_book_dark);
				} else {
					imagebookbutton.setImageResource(R.drawable.folder_book_white);
				}
			}

			imagebookbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The string array holds the icon keys. Its order must match the Imagesdark
					// and Imageswhite arrays in openBookIconDialog, because a grid position
					// indexes all three.
					final String[] imagesValues = getResources().getStringArray(R.array.bookmarksicons);

					openBookIconDialog(imagesValues);
				}
			});

			TextView titlename = (TextView) view.findViewById(R.id.titlename);
			titlename.setText(getText(R.string.edit));

			final Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
			negativebutton.setText(getText(R.string.cancel).toString());
			final Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
			positivebutton.setText(getText(R.string.ok).toString());

			negativebutton.setTextColor(Color.parseColor(accent_color));
			positivebutton.setTextColor(Color.parseColor(accent_color));

			// Only the light theme changes the title colour and gives the buttons ripple borders,
			// while the dark theme keeps the layout's defaults.
			if (!usedarktheme) {
				titlename.setTextColor(Color.parseColor("#ff000000"));
				negativebutton.setBackgroundResource(R.drawable.dark_ripple_border);
				positivebutton.setBackgroundResource(R.drawable.dark_ripple_border);
				imagebookbutton.setBackgroundResource(R.drawable.dark_ripple_border);
			}

			AlertDialog.Builder alertbuilder = new AlertDialog.Builder(getActivity());

			// The dialog uses buttons from the inflated layout rather than AlertDialog buttons, so
			// each click handler must cancel the dialog itself.
			final AlertDialog alertdialog = alertbuilder.create();

			alertdialog.setView(view);

			negativebutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					((IxteTraActivity) getActivity()).hideKeyboard(v);

					alertdialog.cancel();
				}
			});

			positivebutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The update is keyed by the row id, and the path is kept as it was.
					// Concatenating with "" turns the Editable text into a String, and an empty
					// name is accepted.
					myDBAdapter.updateBookmarks(bookmarks.get(info.position - 1).getIndex(),
							new Bookmarks(0, "" + nameedit.getText(), bookmarks.get(info.position - 1)
									.getBookmarkSciezka(), bookicon));
					mCallback.refreshBookmarks();

					((IxteTraActivity) getActivity()).hideKeyboard(v);

					alertdialog.cancel();
				}
			});

			alertdialog.show();

			break;

		case R.id.propertieszakladki:
			PropertiesWindow.propertiesFile(getActivity(), getActivity(), bookmarks.get(info.position - 1)
					.getBookmarkSciezka(), "file", usedarktheme, rootaccess);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Shows the icon keys in a grid and, on a click, puts the matching drawable on
	 * imagebookbutton. Both drawable arrays have 16 entries, so value must have at most 16 keys in
	 * the same order. For example, position 2 gives download_book_dark on the light theme and sets
	 * bookicon to value[2].
	 */
	private void openBookIconDialog(final String[] value) {

		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.bookmarksicongriddialog, null);

		final GridView gridview = (GridView) view.findViewById(R.id.gridView);

		// The third GridAdapter argument is passed as 1 unchanged.
		gridview.setAdapter(new GridAdapter(getActivity(), value, 1));

		final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		final AlertDialog alertDialog = alert.create();
		alertDialog.setView(view);

		final Integer[] Imagesdark = { R.drawable.folder_book_dark, R.drawable.storage_book_dark,
				R.drawable.download_book_dark, R.drawable.camera_book_dark, R.drawable.bluetooth_book_dark,
				R.drawable.music_book_dark, R.drawable.bin_book_dark, R.drawable.cloud_book_dark,
				R.drawable.documents_book_dark, R.drawable.heart_book_dark, R.drawable.image_book_dark,
				R.drawable.star_book_dark, R.drawable.usb_book_dark, R.drawable.phone_book_dark,
				R.drawable.work_book_dark, R.drawable.video_book_dark };

		final Integer[] Imageswhite = { R.drawable.folder_book_white, R.drawable.storage_book_white,
				R.drawable.download_book_white, R.drawable.camera_book_white, R.drawable.bluetooth_book_white,
				R.drawable.music_book_white, R.drawable.bin_book_white, R.drawable.cloud_book_white,
				R.drawable.documents_book_white, R.drawable.heart_book_white, R.drawable.image_book_white,
				R.drawable.star_book_white, R.drawable.usb_book_white, R.drawable.phone_book_white,
				R.drawable.work_book_white, R.drawable.video_book_white };

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				if (!usedarktheme) {

					imagebookbutton.setImageResource(Imagesdark[position]);

				} else {

					imagebookbutton.setImageResource(Imageswhite[position]);

				}

				// Only the pending icon changes here. Nothing is saved until OK in the rename
				// dialog, and Cancel there discards the choice.
				bookicon = value[position];
				alertDialog.cancel();
			}
		});

		alertDialog.show();

	}

	/**
	 * Finds the right-hand FileRight fragment by the activity's tag. If it exists, the method
	 * leaves selection mode, closes the search bar, loads dirPath in "normal" mode, clears its
	 * back history and disables its next button. The activity's indexrightlist is cleared even
	 * when no fragment is found.
	 */
	private void getDirRight(String dirPath) {

		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = ((FileRight) getActivity().getSupportFragmentManager().findFragmentByTag(
				TagFragmentFileRight));

		if (fileright != null) {
			fileright.hideCAB();
			fileright.closeSearchBarDirectory();
			fileright.getDirRight(dirPath, "normal");
			fileright.backpathright.clear();
			fileright.nextbutton.setEnabled(false);
		}

		((IxteTraActivity) getActivity()).indexrightlist.clear();

	}

}

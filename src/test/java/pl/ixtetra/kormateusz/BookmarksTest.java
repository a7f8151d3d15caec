/*
 * Drives the real activity under Robolectric, with two bookmarks written to the database before it
 * starts. It checks what the left and right drawers show and how they react to clicks,
 * context-menu actions and preference changes. Each test begins from setUp, which sets the
 * preferences, stores the bookmarks and runs the activity up to resume. idle() then lets queued
 * main-looper work finish before any assertion.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music, work;
    private long musicId;
    private IxteTraActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask's background work directly on the calling thread, so loads started
        // by the fragments do not wait on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // past the first start (Welcome, default bookmarks) and past BookmarksLeft's migrations
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("first_time", "fifth").putBoolean("rootaccess", false).commit();
        music = tmp.newFolder("Music");
        work = tmp.newFolder("Work");
        // The rows are written before the activity is built, so the drawers find both bookmarks on
        // their first load. musicId keeps the first row's id for the database checks later.
        DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        musicId = db.insertBookmarks(new Bookmarks(0, "My music", music.getPath(), "music_book"));
        db.insertBookmarks(new Bookmarks(0, "Work", work.getPath(), "work_book"));
        db.close();
        // setup() takes the activity through create, start and resume, which attaches the drawer
        // fragments looked up by tag below.
        activity = Robolectric.buildActivity(IxteTraActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // Runs what the main looper has queued over one second of its clock, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private BookmarksLeft left() {
        return (BookmarksLeft) activity.getSupportFragmentManager().findFragmentByTag("bookleft");
    }

    private BookmarksRight right() {
        return (BookmarksRight) activity.getSupportFragmentManager().findFragmentByTag("bookright");
    }

    private View row(ListView list, int position) {
        // Builds a fresh row with no view to recycle, so each call reflects the adapter's current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private String label(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.label)).getText().toString();
    }

    /** A context-menu item as the long-pressed row at position (the header is position 0). */
    private MenuItem item(int id, final int position) {
        // The fragment reads the pressed position from the item's AdapterContextMenuInfo, so this
        // override supplies one with no target view and id 0.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void drawersListTheBookmarksWithHeader() {
        for (ListView list : new ListView[]{left().BookmarksList, right().BookmarksList}) {
            // Three rows: the header at position 0, then the two stored bookmarks in the order
            // they were inserted.
            assertEquals(3, list.getAdapter().getCount());
            assertEquals("My music", label(list, 1));
            assertEquals("Work", label(list, 2));
            ImageView icon = (ImageView) row(list, 1).findViewById(R.id.icon);
            // The icon key music_book stored in setUp is shown with its _dark drawable.
            assertEquals(R.drawable.music_book_dark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertNotNull(left().getView().findViewById(R.id.avatar));
        assertNotNull(right().getView().findViewById(R.id.avatar));
    }

    @Test
    public void bookmarkOpensItsFolderInTheLeftPane() {
        // Position 2 is the second bookmark, Work, because position 0 is the header.
        left().BookmarksList.performItemClick(null, 2, 0);
        idle();
        assertEquals(work.getPath(), activity.dirPathLeft);
    }

    @Test
    public void bookmarkOfTheRightDrawerOpensInTheRightPane() {
        right().BookmarksList.performItemClick(null, 2, 0);
        idle();
        assertEquals(work.getPath(), activity.dirPathRight);
    }

    @Test
    public void contextMenuRenamesChangesIconAndDeletes() {
        // Context menu on position 1, the first bookmark, My music.
        left().onContextItemSelected(item(R.id.renamezakladki, 1));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Songs");
        // R.id.open opens a second dialog holding the icon grid, while the rename dialog stays the
        // one confirmed below.
        rename.findViewById(R.id.open).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        grid.performItemClick(null, 10, 0); // image_book
        // Confirming writes the name and the icon together. The assertions show that both drawers
        // show the new name and that the stored path is unchanged.
        rename.findViewById(R.id.positivebutton).performClick();
        idle();
        assertEquals("Songs", label(left().BookmarksList, 1));
        assertEquals("Songs", label(right().BookmarksList, 1));
        DatabaseAdapter db = new DatabaseAdapter(activity).open();
        assertEquals("image_book", db.getEntry(musicId).getBookmarkIcon());
        assertEquals(music.getPath(), db.getEntry(musicId).getBookmarkSciezka());
        db.close();

        // Deleting from the right drawer also removes the row from the left one, leaving the
        // header plus Work.
        right().onContextItemSelected(item(R.id.deletezakladki, 1));
        idle();
        assertEquals(2, left().BookmarksList.getAdapter().getCount());
        assertEquals("Work", label(left().BookmarksList, 1));
        assertEquals("Work", label(right().BookmarksList, 1));
    }

    @Test
    public void settingsRowOpensSettings() {
        ListView options = left().optionslistview;
        assertEquals(activity.getString(R.string.options_settings), label(options, 0));
        assertEquals(activity.getString(R.string.options_donate), label(options, 1));
        // Cleared so that the next started activity can only come from the click below.
        shadowOf(activity).clearNextStartedActivities();
        options.performItemClick(null, 0, 0);
        idle();
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addedBookmarkShowsInBothDrawers() throws Exception {
        File docs = tmp.newFolder("Docs");
        // addtobook opens a naming dialog, and the new bookmark lands after the two from setUp, at
        // position 3.
        activity.addtobook(docs.getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Papers");
        dialog.findViewById(R.id.positivebutton).performClick();
        idle();
        assertEquals("Papers", label(left().BookmarksList, 3));
        assertEquals("Papers", label(right().BookmarksList, 3));
    }

    @Test
    public void removedDrawersNoLongerFollowThePreferences() {
        BookmarksLeft left = left();
        BookmarksRight right = right();
        // The layouts are kept before the fragments are removed, so their backgrounds can still be
        // checked afterwards.
        View leftLists = left.getView().findViewById(R.id.ListsLayout);
        View rightLists = right.getView().findViewById(R.id.ListsLayout);
        activity.getSupportFragmentManager().beginTransaction().remove(left).remove(right).commitNow();

        // A preference change made after removal must leave both old backgrounds at their earlier
        // colour.
        activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("bookmarks_color_list", "#ff000000").commit();
        assertEquals(Color.parseColor("#ffeeeeee"), ((ColorDrawable) leftLists.getBackground()).getColor());
        assertEquals(Color.parseColor("#ffeeeeee"), ((ColorDrawable) rightLists.getBackground()).getColor());
    }

    @Test
    public void iconsOnOneBackgroundKeepTheirOwnColors() {
        LayerDrawable red = (LayerDrawable) TintElements.createIcon(activity, R.drawable.folder, R.drawable.bin, Color.RED);
        // A second icon from the same two resources in another colour must not change the filter
        // on the first icon's bottom layer.
        TintElements.createIcon(activity, R.drawable.folder, R.drawable.bin, Color.BLUE);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), red.getDrawable(0).getColorFilter());
    }
}

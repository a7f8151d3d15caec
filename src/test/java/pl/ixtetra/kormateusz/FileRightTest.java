/*
 * Robolectric tests of the right file pane: opening it next to the left pane, opening a bookmark
 * from the right drawer, back and forward, copying from the left pane into the right one, and
 * renaming from a row's menu. AsyncTasks run on their usual background threads here, so waitFor
 * polls the main looper until a condition on the listings holds. Panes are looked up by the tags
 * the activity keeps. Each test writes the preferences inside start, before the activity is built.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FileRightTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IxteTraActivity act;

    /**
     * The check that waitFor polls; each test supplies it as an anonymous class.
     */
    private interface Condition {
        boolean met();
    }

    private void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), IxteTraActivity.class));
    }

    private void start(Intent intent) {
        // Past the first start, so the activity does not hand over to Welcome; root stays off.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("first_time", "fifth").putBoolean("rootaccess", false).commit();
        // setup() runs the activity up to resume; the listings it starts finish later on
        // background threads.
        act = Robolectric.buildActivity(IxteTraActivity.class, intent).setup().get();
    }

    private FileLeft left() {
        return (FileLeft) act.getSupportFragmentManager().findFragmentByTag(act.TagFragmentFileLeft);
    }

    private FileRight right() {
        return (FileRight) act.getSupportFragmentManager().findFragmentByTag(act.TagFragmentFileRight);
    }

    /**
     * The adapter is null until a pane's first listing is in; the list is empty in that case.
     */
    private static List<String> listed(Fragment pane) {
        Adapter adapter = ((ListView) pane.getView().findViewById(R.id.FileList)).getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    /** Runs the main looper (and its delayed posts) until the listings on background threads are in. */
    private void waitFor(Condition condition) throws Exception {
        // At most 300 rounds, each running 100 ms of looper time and sleeping 10 ms of real time,
        // so background listings get about 3 seconds to post.
        for (int i = 0; i < 300 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.met());
    }

    /**
     * Waits until the right pane lists the file's path.
     */
    private void rightLists(final File file) throws Exception {
        waitFor(new Condition() {
            public boolean met() {
                return listed(right()).contains(file.getPath());
            }
        });
    }

    private void click(Fragment pane, String path) {
        ListView list = (ListView) pane.getView().findViewById(R.id.FileList);
        // The row is found by its path.
        int position = listed(pane).indexOf(path);
        // A null view is passed; the pane's click handler is given only the position.
        list.performItemClick(null, position, position);
    }

    @Test
    public void openNextToShowsTheRightPaneAtThatFolder() throws Exception {
        File dir = tmp.newFolder("next");
        File file = new File(dir, "a.txt");
        file.createNewFile();
        start();
        // Opens dir in the right pane in "file" mode.
        left().opennextto(dir.getPath(), "file");
        rightLists(file);
        // The right pane must be visible and record both the folder and the mode.
        assertTrue(right().getView().isShown());
        assertEquals(dir.getPath(), act.dirPathRight);
        assertEquals("file", act.moderight);
    }

    @Test
    public void bookmarkFromTheRightDrawerListsItsFolderThere() throws Exception {
        File dir = tmp.newFolder("booked");
        File file = new File(dir, "b.txt");
        file.createNewFile();
        // The bookmark is stored before the activity starts, so the right drawer loads it.
        DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertBookmarks(new Bookmarks(0, "booked", dir.getPath(), "folder_book"));
        db.close();
        start();
        Fragment bookright = (Fragment) act.getSupportFragmentManager().findFragmentByTag("bookright");
        ListView bookmarks = (ListView) bookright.getView().findViewById(R.id.BookmarksList);
        // Row 0 is the list header.
        bookmarks.performItemClick(null, 1, 1);
        rightLists(file);
        // The static light field becomes "right", marking the right pane as the active one.
        assertEquals("right", IxteTraActivity.light);
    }

    @Test
    public void rowOpensSubfolderAndNextReturnsAfterBack() throws Exception {
        File dir = tmp.newFolder("top");
        final File sub = new File(dir, "sub");
        sub.mkdir();
        File inner = new File(sub, "c.txt");
        inner.createNewFile();
        start();
        left().opennextto(dir.getPath(), "file");
        rightLists(sub);

        // Opening a new folder from a row leaves nothing to go forward to.
        click(right(), sub.getPath());
        rightLists(inner);
        assertEquals(sub.getPath(), act.dirPathRight);
        assertFalse(right().nextbutton.isEnabled());

        // Back returns to dir and makes sub a forward entry, which enables next.
        right().getView().findViewById(R.id.backbutton).performClick();
        rightLists(sub);
        assertTrue(right().nextbutton.isEnabled());

        // Next replays sub and uses up the only forward entry.
        right().nextbutton.performClick();
        rightLists(inner);
        assertFalse(right().nextbutton.isEnabled());
    }

    @Test
    public void copyFromTheLeftPaneIsPastedIntoTheRightPanesFolder() throws Exception {
        File from = tmp.newFolder("from");
        File to = tmp.newFolder("to");
        final File file = new File(from, "d.txt");
        file.createNewFile();
        // The left pane starts at the folder given with the launch intent.
        start(new Intent(RuntimeEnvironment.getApplication(), IxteTraActivity.class).putExtra("PATH", from.getPath()));
        waitFor(new Condition() {
            public boolean met() {
                return listed(left()).contains(file.getPath());
            }
        });
        left().opennextto(to.getPath(), "file");
        waitFor(new Condition() {
            public boolean met() {
                // Waits until the right pane shows the empty target folder and is on screen, so
                // the paste lands there.
                return to.getPath().equals(act.dirPathRight) && listed(right()).isEmpty() && right().getView().isShown();
            }
        });

        // Select the file in the left pane and copy it from the selection bar.
        ListView leftlist = (ListView) left().getView().findViewById(R.id.FileList);
        int position = listed(left()).indexOf(file.getPath());
        // The long-press listener, called with a null view, selects the file's row and starts
        // selection mode.
        leftlist.getOnItemLongClickListener().onItemLongClick(leftlist, null, position, position);
        ((Toolbar) left().getView().findViewById(R.id.CABtoolbar)).getMenu().performIdentifierAction(R.id.copy, 0);
        // Copying from the selection bar makes the right pane's paste button visible.
        assertEquals(View.VISIBLE, right().paste.getVisibility());

        // Paste hides the button and only starts FileIOService with the COPY operation and the
        // target folder in adr.
        right().paste.performClick();
        assertEquals(View.GONE, right().paste.getVisibility());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("COPY", service.getStringExtra("fileoperation"));
        assertEquals(to.getPath(), service.getStringExtra("adr"));
        // Robolectric only records started services, so the service is built and started by hand
        // with that intent (flags 0, start id 1).
        Robolectric.buildService(FileIOService.class, service).create().startCommand(0, 1);
        final File copied = new File(to, "d.txt");
        waitFor(new Condition() {
            public boolean met() {
                // The copy is done once the file exists and the activity has cleared
                // fileOperationOngoing.
                return copied.exists() && !act.fileOperationOngoing;
            }
        });
    }

    @Test
    public void rowMenuRenamesThatFile() throws Exception {
        File dir = tmp.newFolder("menu");
        File file = new File(dir, "e.txt");
        file.createNewFile();
        start();
        // The rename updates the left pane too, once its listing is in.
        waitFor(new Condition() {
            public boolean met() {
                return !listed(left()).isEmpty();
            }
        });
        left().opennextto(dir.getPath(), "file");
        rightLists(file);

        // The row view is built fresh so its context_menu button can be clicked.
        ListView list = (ListView) right().getView().findViewById(R.id.FileList);
        int position = listed(right()).indexOf(file.getPath());
        list.getAdapter().getView(position, null, list).findViewById(R.id.context_menu).performClick();
        // The button opens a PopupMenu, taken from the PopupMenu shadow.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // A file is not opened next to this pane.
        assertNull(menu.getMenu().findItem(R.id.opennextto));
        // Choosing rename opens a dialog that asks for the new name.
        menu.getMenu().performIdentifierAction(R.id.rename, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("f.txt");
        // The file on disk is checked right after the confirm click, with no waiting.
        rename.findViewById(R.id.positivebutton).performClick();
        assertFalse(file.exists());
        assertTrue(new File(dir, "f.txt").exists());
    }
}

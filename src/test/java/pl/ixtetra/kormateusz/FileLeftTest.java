/*
 * Robolectric tests that drive the left file pane of IxteTraActivity through its real views:
 * folder listing, row navigation, path bar, back and forward, home, zip archives, the selection
 * bar, the overflow popup, help toasts, root listing and row binding. Each test fills a
 * TemporaryFolder and then calls start, which builds the activity with a PATH extra pointing into
 * that folder. start idles the main looper so the posted listing is in before any assertion. The
 * helpers read the adapter items, which are path strings, and tap rows by position. setUp makes
 * AsyncTasks run inline and writes the preferences before any activity is built.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileLeftTest {

    /**
     * Created fresh for each test and deleted afterwards, so every listing starts from a known set
     * of files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both fields are set by start and stay null until it runs.
     */
    private IxteTraActivity activity;
    private FileLeft left;

    @Before
    public void setUp() {
        // the folder listing runs on the calling thread, its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Written before the activity is built, so it reads these values when it starts;
        // rootaccess false keeps root off for the listings.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("first_time", "fifth").putBoolean("rootaccess", false).commit();
    }

    /**
     * Every test calls this first; the helpers below depend on the left field it sets.
     */
    private void start(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IxteTraActivity.class);
        intent.putExtra("PATH", folder.getPath());
        // setup() takes the activity through create, start and resume, which starts the first
        // listing of folder.
        activity = Robolectric.buildActivity(IxteTraActivity.class, intent).setup().get();
        // The listing result is posted to the main looper, so the list is empty until the looper
        // runs.
        idle();
        // The pane is looked up by the tag the activity keeps for it.
        left = (FileLeft) activity.getSupportFragmentManager().findFragmentByTag(activity.TagFragmentFileLeft);
    }

    private void idle() {
        // idleFor also runs posts delayed by up to two seconds, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private ListView list() {
        return (ListView) left.getView().findViewById(R.id.FileList);
    }

    private void click(int row) {
        ListView list = list();
        // A fresh row view is built with a null convertView so the click sees a bound row; the id
        // passed is the row number. idle() then lets the new listing land.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /**
     * Adapter items are full paths, or entry paths such as "/docs/" inside a zip; a missing path
     * fails the test with its name instead of clicking row -1.
     */
    private int row(String path) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (path.equals(list.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(path + " not listed");
    }

    /**
     * Takes a snapshot of the adapter items in display order.
     */
    private String[] listed() {
        ListView list = list();
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = (String) list.getAdapter().getItem(i);
        return items;
    }

    @Test
    public void listsAFolderAndOpensASubfolderFromARow() throws Exception {
        File sub = tmp.newFolder("sub");
        tmp.newFile("a.txt");
        new File(sub, "inner.txt").createNewFile();
        start(tmp.getRoot());

        // Two rows, sub and a.txt; inner.txt is one level down and is not listed.
        assertEquals(2, list().getAdapter().getCount());
        click(row(sub.getPath()));

        assertEquals(sub.getPath(), activity.dirPathLeft);
        // After opening sub its only entry, inner.txt, is at row 0.
        assertEquals(new File(sub, "inner.txt").getPath(), listed()[0]);
    }

    @Test
    public void aPathBarButtonGoesToTheParentFolder() throws Exception {
        File sub = tmp.newFolder("sub");
        start(sub);

        // Each path bar button carries its folder path as its tag, so the root's button is found
        // by tmp's path.
        View parent = left.getView().findViewById(R.id.pathbar).findViewWithTag(tmp.getRoot().getPath());
        parent.performClick();
        idle();

        assertEquals(tmp.getRoot().getPath(), activity.dirPathLeft);
        // The root holds only sub here, so sub is the first row after going up.
        assertEquals(sub.getPath(), listed()[0]);
    }

    @Test
    public void backReturnsToTheParentAndForwardReplaysTheFolder() throws Exception {
        File sub = tmp.newFolder("sub");
        start(tmp.getRoot());
        click(row(sub.getPath()));
        View back = left.getView().findViewById(R.id.backbutton);
        View next = left.getView().findViewById(R.id.nextbutton);

        // Coming back from sub leaves a forward entry, which must enable the next button.
        back.performClick();
        idle();
        assertEquals(tmp.getRoot().getPath(), activity.dirPathLeft);
        assertTrue(next.isEnabled());

        next.performClick();
        idle();
        assertEquals(sub.getPath(), activity.dirPathLeft);
    }

    @Test
    public void theHomeButtonListsTheStorages() throws Exception {
        start(tmp.newFolder("sub"));

        // The home button is tagged "home" rather than with a path.
        left.getView().findViewById(R.id.pathbar).findViewWithTag("home").performClick();
        idle();

        assertEquals("home", activity.modeleft);
        // In home mode the first row is the external storage directory and the pane title reads
        // the storage string.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), listed()[0]);
        assertEquals(left.getString(R.string.storage), ((TextView) left.getView().findViewById(R.id.textleft)).getText().toString());
    }

    @Test
    public void opensAZipAsAFolderAndListsItsEntries() throws Exception {
        File zip = tmp.newFile("a.zip");
        // The archive has a directory entry, a file inside it and a top-level file, all without
        // data.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("docs/"));
        out.putNextEntry(new ZipEntry("docs/x.txt"));
        out.putNextEntry(new ZipEntry("readme.txt"));
        out.close();
        start(tmp.getRoot());

        click(row(zip.getPath()));
        // While inside an archive, modeleft holds the zip's path; the top level shows two rows,
        // /docs/ and /readme.txt, and docs/x.txt stays nested.
        assertEquals(zip.getPath(), activity.modeleft);
        assertEquals(2, listed().length);

        // Entries are listed with a leading slash, so the folder row is found as "/docs/".
        click(row("/docs/"));
        assertEquals("/docs/x.txt", listed()[0]);
    }

    @Test
    public void openingAZipClearsTheForwardHistory() throws Exception {
        File sub = tmp.newFolder("sub");
        File zip = tmp.newFile("a.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("readme.txt"));
        out.close();
        start(tmp.getRoot());
        // Entering sub and going back leaves a forward entry, so the next button is enabled before
        // the zip is opened.
        click(row(sub.getPath()));
        left.getView().findViewById(R.id.backbutton).performClick();
        idle();

        click(row(zip.getPath()));

        // Opening the archive must drop that forward entry.
        assertFalse(left.getView().findViewById(R.id.nextbutton).isEnabled());
    }

    @Test
    public void longPressStartsTheSelectionBarAndCountsTheSelectedRows() throws Exception {
        tmp.newFile("a.txt");
        tmp.newFile("b.txt");
        tmp.newFile("c.txt");
        start(tmp.getRoot());
        ListView list = list();

        // The long-press listener is called directly on row 0 to start selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // In selection mode a tap selects row 2 instead of opening it, so two rows are selected.
        click(2);

        assertEquals(View.VISIBLE, left.getView().findViewById(R.id.CABActionBar).getVisibility());
        assertEquals(left.getString(R.string.selected) + " 2",
                ((TextView) left.getView().findViewById(R.id.CABcount)).getText().toString());
    }

    @Test
    public void sendingAFolderAndAFileWarnsThatFoldersAreNotSent() throws Exception {
        tmp.newFolder("sub");
        tmp.newFile("a.txt");
        start(tmp.getRoot());
        ListView list = list();

        // Row 0 and row 1 are the folder and the file, in whichever order they are listed; both
        // end up selected.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        click(1);
        ((Toolbar) left.getView().findViewById(R.id.CABtoolbar)).getMenu().performIdentifierAction(R.id.sendall, 0);

        // A selection that holds a folder shows the compressfolder toast when sent.
        assertTrue(ShadowToast.showedToast(left.getString(R.string.compressfolder)));
    }

    /**
     * The overflow button reacts to a touch-down, not to a click, so a raw ACTION_DOWN event is
     * dispatched. The popup is then taken from the application shadow.
     */
    private PopupWindow openOverflow() {
        View menu = left.getView().findViewById(R.id.menu);
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theOverflowPopupOpensAndItsItemsCallTheActivity() throws Exception {
        start(tmp.getRoot());

        PopupWindow popup = openOverflow();
        assertTrue(popup.isShowing());
        ListView options = (ListView) popup.getContentView().findViewById(R.id.listview);
        // The set-as-home row is found by its text, since its position in the options list is not
        // fixed.
        int setashome = -1;
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (left.getString(R.string.setashome).equals(options.getAdapter().getItem(i))) setashome = i;
        }
        options.performItemClick(options.getAdapter().getView(setashome, null, options), setashome, setashome);
        idle();
        assertFalse(popup.isShowing());
        // Choosing that option stores the pane's current folder as homedir and closes the popup.
        assertEquals(tmp.getRoot().getPath(), activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("homedir", null));

        // A second popup is opened because the first one is dismissed; its close button finishes
        // the activity.
        openOverflow().getContentView().findViewById(R.id.closebutton).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnABarButtonShowsItsHelp() throws Exception {
        start(tmp.getRoot());

        // A long press on a bar button shows that button's help text as a toast.
        left.getView().findViewById(R.id.backbutton).performLongClick();

        assertEquals(left.getString(R.string.fl_back), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRootListingReadsAFolderLargerThanThePipe() throws Exception {
        final File big = tmp.newFolder("big");
        // A name of 200 'x' characters; with a numeric prefix each file name is 201 to 203
        // characters long. 400 of them make about 81,000 characters of output, more than the 64
        // KiB a Linux pipe buffers by default.
        String name = new String(new char[200]).replace('\0', 'x');
        for (int i = 0; i < 400; i++) new File(big, i + name).createNewFile();
        start(tmp.getRoot());
        // The listing task sends a folder the app cannot read to suDir. Root here reads every
        // folder, so suDir is called directly, off the main thread as the task calls it.
        final Method suDir = FileLeft.class.getDeclaredMethod("suDir", String.class);
        suDir.setAccessible(true);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // The 30-second timeout makes a reader that blocks on a full pipe fail the test instead of
        // hanging it.
        thread.submit(() -> suDir.invoke(left, big.getPath())).get(30, TimeUnit.SECONDS);
        thread.shutdown();

        // pathleft must hold one entry for every one of the 400 files.
        assertEquals(400, left.pathleft.size());
    }

    @Test
    public void homeListsAMissingRecycleBinWithNoElements() throws Exception {
        // With the recycle bin on, the home listing includes the trash folder.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("userecyclebin", true).commit();
        start(tmp.getRoot());
        left.getView().findViewById(R.id.pathbar).findViewWithTag("home").performClick();
        idle();

        // The trash folder is never created in this environment, so its row has to bind for a path
        // that does not exist.
        String trash = Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash";
        assertFalse(new File(trash).exists());
        View row = list().getAdapter().getView(row(trash), null, list());
        // The size column of that row shows zero elements.
        assertEquals(left.getString(R.string.elements) + " 0", ((TextView) row.findViewById(R.id.size)).getText().toString());
    }

    @Test
    public void rowsOfAZipThatCannotBeOpenedAnyMoreStillBind() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("view_type_left", "detailedlist").commit();
        File zip = tmp.newFile("a.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("docs/"));
        out.putNextEntry(new ZipEntry("readme.txt"));
        out.close();
        start(tmp.getRoot());
        click(row(zip.getPath()));
        // The archive is removed after its listing, so binding its rows again cannot reopen the
        // zip.
        assertTrue(zip.delete());

        ListView list = list();
        View folder = list.getAdapter().getView(row("/docs/"), null, list);
        View file = list.getAdapter().getView(row("/readme.txt"), null, list);
        // Labels show the last name of the entry path without slashes: "/docs/" becomes "docs".
        assertEquals("docs", ((TextView) folder.findViewById(R.id.label)).getText().toString());
        assertEquals("readme.txt", ((TextView) file.findViewById(R.id.label)).getText().toString());
    }
}

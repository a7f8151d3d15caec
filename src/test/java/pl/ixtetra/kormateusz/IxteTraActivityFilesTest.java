/*
 * Exercises the file manager activity end to end under Robolectric, using real files in temporary
 * folders. Each test opens the activity on the "shown" folder through the PATH extra and triggers
 * a file action. When the action starts FileIOService, the test drives that service itself and
 * waits for the activity's fileOperationOngoing flag to drop. Results are checked on disk and in
 * the left pane's pathleft list. Preferences are written in setUp before start(), so a test can
 * add its own settings before starting. Dialog steps go through answer() and confirm(), which
 * press buttons on the newest dialog and then run the main looper.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IxteTraActivityFilesTest {

    /**
     * Gives each test fresh folders that are removed afterwards, so files from one test never
     * appear in another's listing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences preferences;
    /**
     * Kept so that runServiceWhileAway and the resume tests can pause and resume the same activity
     * instance.
     */
    private ActivityController<IxteTraActivity> controller;
    private IxteTraActivity activity;
    /**
     * dir is the folder the activity shows and the destination of paste, move and extract; src
     * sits outside it, so copies and moves have a source that differs from the target.
     */
    private File dir, src;

    @Before
    public void setUp() throws Exception {
        // Uses the same preferences file name the activity's settings come from, so values written
        // here change its behaviour.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // A stored first_time makes setup show the panes instead of launching Welcome, as
        // IxteTraActivityTest checks; root access starts off, and
        // rootNewFolderAndNewFileRefuseTakenNames turns it on.
        preferences.edit().putString("first_time", "fifth").putBoolean("rootaccess", false).commit();
        dir = tmp.newFolder("shown");
        src = tmp.newFolder("src");
        // a.txt in src is the file that the paste, move and return tests select.
        new File(src, "a.txt").createNewFile();
    }

    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IxteTraActivity.class);
        intent.putExtra("PATH", dir.getPath());
        // setup() takes the activity through create, start and resume, so the fragments exist when
        // start() returns.
        controller = Robolectric.buildActivity(IxteTraActivity.class, intent).setup();
        activity = controller.get();
        // Two seconds of main-looper time let posted and delayed work run before a test reads the
        // panes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private FileLeft left() {
        // The left file pane is found by the tag field the activity itself uses.
        return (FileLeft) activity.getSupportFragmentManager().findFragmentByTag(activity.TagFragmentFileLeft);
    }

    /** Runs the FileIOService task the activity started until the activity hears "done". */
    private void runService() throws Exception {
        // Robolectric only records startService calls, so the test takes the recorded intent and
        // builds the service itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FileIOService.class, intent).create().startCommand(0, 1);
        // Each round advances the looper by 100 ms and sleeps 20 ms of real time, so the service's
        // background work can post its result. That allows at most 500 rounds, about 10 seconds of
        // real sleep.
        for (int i = 0; i < 500 && activity.fileOperationOngoing; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the activity never reported the end within the allowed rounds.
        assertFalse(activity.fileOperationOngoing);
    }

    private void answer(String name) {
        // The name dialogs use their own layout, so the text goes into R.id.name and the click
        // goes to the layout's positivebutton, not the standard dialog button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.findViewById(R.id.positivebutton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pasteCopiesTheSelectionIntoTheShownFolder() throws Exception {
        start();
        // Selection is the activity's shared list of paths; adding a path here is what paste,
        // move, compress and extract act on.
        activity.getSelectedFiles().add(new File(src, "a.txt").getPath());

        left().paste.performClick();
        runService();

        assertTrue(new File(dir, "a.txt").exists());
        // A copy leaves the source in place; the move test checks the opposite.
        assertTrue(new File(src, "a.txt").exists());
        // The pane's list contains the new path, so it was reloaded after the service finished.
        assertTrue(left().pathleft.contains(new File(dir, "a.txt").getPath()));
    }

    @Test
    public void moveTakesTheSelectionIntoTheShownFolder() throws Exception {
        start();
        activity.getSelectedFiles().add(new File(src, "a.txt").getPath());

        left().move.performClick();
        runService();

        assertTrue(new File(dir, "a.txt").exists());
        assertFalse(new File(src, "a.txt").exists());
        assertTrue(left().pathleft.contains(new File(dir, "a.txt").getPath()));
    }

    @Test
    public void deleteRemovesTheFileFromDiskAndPane() throws Exception {
        File file = new File(dir, "b.txt");
        file.createNewFile();
        start();

        // deleteFile only asks for confirmation; the service starts after confirm(), which is why
        // runService follows it.
        left().deleteFile(file, file.getPath());
        confirm();
        runService();

        assertFalse(file.exists());
        assertFalse(left().pathleft.contains(file.getPath()));
    }

    @Test
    public void deleteWithTheRecycleBinMovesIntoTheTrash() throws Exception {
        // Set before start() so the activity reads it when it builds the delete.
        preferences.edit().putBoolean("userecyclebin", true).commit();
        File file = new File(dir, "b.txt");
        file.createNewFile();
        start();

        left().deleteFile(file, file.getPath());
        confirm();
        runService();

        assertFalse(file.exists());
        // With the recycle bin on, the file keeps its name inside .ixtetra/.trash under external
        // storage instead of being removed.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".ixtetra/.trash/b.txt").exists());
        assertFalse(left().pathleft.contains(file.getPath()));
    }

    @Test
    public void compressZipsTheSelectionNextToIt() throws Exception {
        File file = new File(dir, "b.txt");
        file.createNewFile();
        start();
        activity.getSelectedFiles().add(file.getPath());

        // compressFile asks for the archive name, which answer() supplies; the zip lands in the
        // shown folder.
        activity.compressFile();
        answer("b.zip");
        runService();

        assertTrue(new File(dir, "b.zip").exists());
        assertTrue(left().pathleft.contains(new File(dir, "b.zip").getPath()));
    }

    @Test
    public void extractUnpacksTheArchiveIntoANewFolder() throws Exception {
        File zip = new File(src, "c.zip");
        // Builds a one-entry archive in src by hand, so extraction has real zip content to unpack.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("inner.txt"));
        out.write("x".getBytes());
        out.closeEntry();
        out.close();
        start();
        activity.getSelectedFiles().add(zip.getPath());

        left().extract.performClick();
        runService();

        // The target folder is the archive name without ".zip": c.zip gives dir/c, and its entry
        // becomes dir/c/inner.txt.
        assertTrue(new File(dir, "c/inner.txt").exists());
        assertTrue(left().pathleft.contains(new File(dir, "c").getPath()));
    }

    @Test
    public void searchShowsTheFoundFilesInThePane() throws Exception {
        new File(dir, "sub").mkdir();
        new File(dir, "sub/found.txt").createNewFile();
        start();

        // The search descends into subfolders: found.txt lies in sub, yet it is the single hit.
        activity.SearchFile("found", dir.getPath());
        runService();

        // The left pane switches to "search" mode and lists only the hits, so its size is 1.
        assertEquals("search", activity.modeleft);
        assertEquals(1, left().pathleft.size());
        assertTrue(left().pathleft.get(0).endsWith("sub/found.txt"));
    }

    @Test
    public void newFolderNewFileAndRenameChangeTheFolder() throws Exception {
        start();

        // These actions need no service; each dialog answer changes the folder directly, so the
        // steps can follow one another without runService.
        activity.newfolder(dir.getPath());
        answer("folder");
        activity.newfile(dir.getPath());
        answer("file.txt");
        activity.renameFile(new File(dir, "file.txt").getPath(), dir.getPath());
        answer("renamed.txt");

        assertTrue(new File(dir, "folder").isDirectory());
        assertFalse(new File(dir, "file.txt").exists());
        assertTrue(new File(dir, "renamed.txt").isFile());
        assertTrue(left().pathleft.contains(new File(dir, "renamed.txt").getPath()));
        // After a rename the old path is gone from the pane and the new one is present.
        assertFalse(left().pathleft.contains(new File(dir, "file.txt").getPath()));
    }

    @Test
    public void rootNewFolderAndNewFileRefuseTakenNames() throws Exception {
        // With root access on, creation takes the root path, and that path must still refuse names
        // that already exist.
        preferences.edit().putBoolean("rootaccess", true).commit();
        new File(dir, "folder").mkdir();
        File taken = new File(dir, "kept.txt");
        Files.write(taken.toPath(), "keep".getBytes());
        start();

        activity.newfolder(dir.getPath());
        answer("folder");
        assertEquals(activity.getString(R.string.cannotcreate), ShadowToast.getTextOfLatestToast());

        activity.newfile(dir.getPath());
        answer("kept.txt");
        assertEquals(activity.getString(R.string.cannotcreatefile), ShadowToast.getTextOfLatestToast());
        // The refused file creation leaves the existing content "keep" untouched.
        assertEquals("keep", new String(Files.readAllBytes(taken.toPath())));
    }

    @Test(timeout = 30000)
    public void rootListingReadsAFolderWhoseListingOutgrowsThePipe() throws Exception {
        // Three thousand long names make the folder listing large; the activity is never started
        // here.
        for (int i = 0; i < 3000; i++)
            new File(dir, "an-entry-with-a-rather-long-name-" + i).createNewFile();

        // The timeout turns a listing that never finishes into a failure instead of a hang.
        assertEquals(3002, new RootFile(dir).getFileList().size());
    }

    @Test
    public void takenNamesAreRefusedByRenameAndCompress() throws Exception {
        File taken = new File(dir, "exists.txt");
        Files.write(taken.toPath(), "keep".getBytes());
        File other = new File(dir, "renamed.txt");
        other.createNewFile();
        start();

        activity.renameFile(other.getPath(), dir.getPath());
        answer("exists.txt");
        // The refused rename leaves the source file where it was.
        assertTrue(other.exists());
        assertEquals(activity.getString(R.string.cannotrename), ShadowToast.getTextOfLatestToast());

        activity.getSelectedFiles().add(other.getPath());
        activity.compressFile();
        answer("exists.txt");
        // No service was started earlier in this test, so a null here shows the refused compress
        // never started one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(activity.getString(R.string.cannotcreatefile), ShadowToast.getTextOfLatestToast());
        // Neither refusal overwrote the taken file.
        assertEquals("keep", new String(Files.readAllBytes(taken.toPath())));
    }

    @Test
    public void aFileShortcutOpensTheFile() throws Exception {
        File file = new File(dir, "b.txt");
        file.createNewFile();
        start();

        // The shortcut goes out as a broadcast, and the newest broadcast carries the intent the
        // shortcut opens.
        activity.createShortcut("b.txt", file.getPath());

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
        assertEquals(Uri.fromFile(file), shortcut.getData());
        // The type comes from the file name: b.txt gives text/plain.
        assertEquals("text/plain", shortcut.getType());
    }

    /** Runs the started FileIOService task to its end while the activity is paused. */
    private void runServiceWhileAway() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Started without the controller's idling, so the activity pauses before a task ends.
        Robolectric.buildService(FileIOService.class, intent).create().get().onStartCommand(intent, 0, 1);
        controller.pause();
        // Polls the file_operation_running flag the service leaves in preferences; the default of
        // true keeps waiting while the key is missing. Unlike runService it asserts nothing at the
        // end.
        for (int i = 0; i < 500 && preferences.getBoolean("file_operation_running", true); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void anOperationEndedBehindTheNotificationClosesItsDialogOnReturn() throws Exception {
        start();
        activity.getSelectedFiles().add(new File(src, "a.txt").getPath());
        left().paste.performClick();
        runServiceWhileAway();
        assertTrue(new File(dir, "a.txt").exists());
        // The activity was paused when the task ended, so it still believes the operation is
        // running until it resumes.
        assertTrue(activity.fileOperationOngoing);

        controller.resume();
        // Runs the looper for at most 100 steps of 100 ms until the resumed activity has reloaded
        // the pane.
        for (int i = 0; i < 100 && !left().pathleft.contains(new File(dir, "a.txt").getPath()); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.fileOperationOngoing);
        assertTrue(left().pathleft.contains(new File(dir, "a.txt").getPath()));
    }

    @Test
    public void aSearchEndedBehindTheNotificationShowsItsResultsOnReturn() throws Exception {
        File found = new File(dir, "found.txt");
        found.createNewFile();
        new File(dir, "other.txt").createNewFile();
        start();

        activity.SearchFile("found", dir.getPath());
        runServiceWhileAway();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(activity.fileOperationOngoing);
        assertEquals("search", activity.modeleft);
        // Only found.txt matches "found", so the pane holds exactly its path and not other.txt.
        assertEquals(Arrays.asList(found.getPath()), left().pathleft);
    }

    @Test
    public void navigationBarColourAndCloseOnHomeFollowTheSettings() throws Exception {
        new File(dir, "b.txt").createNewFile();
        // Turns on the coloured navigation bar with an ARGB colour, and makes the shown folder the
        // home folder that closing on back depends on.
        preferences.edit().putBoolean("colorednavigationbar", true).putString("bar_color", "#ff123456")
                .putBoolean("closewhengethomedir", true).putString("homedir", dir.getPath()).commit();
        start();
        ListView list = (ListView) left().getView().findViewById(R.id.FileList);
        // Long-clicks the only row, b.txt; after that the first back press does not finish the
        // activity and the second, with the home folder shown, does.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);

        // "#ff123456" is parsed to the colour int 0xff123456.
        assertEquals(0xff123456, activity.getWindow().getNavigationBarColor());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeViewAndSortReachTheSettingsFileLeftReads() {
        start();

        activity.setAsHome(dir.getPath());
        activity.viewType();
        // Item 1 of the view-type list is stored as "detailedlist" for the left pane.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        activity.sortFile();
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        sort.findViewById(R.id.bysize).performClick();
        sort.findViewById(R.id.descending).performClick();
        sort.findViewById(R.id.folderfirst).performClick();
        confirm();

        assertEquals(dir.getPath(), preferences.getString("homedir", null));
        assertEquals("detailedlist", preferences.getString("view_type_left", null));
        // The sort choice is stored as one string: order, direction and folder placement joined by
        // underscores.
        assertEquals("bysize_descending_foldersecond", preferences.getString("sort_files_left", null));
    }

    @Test
    public void donationStaysUnpaid() {
        start();
        BookmarksLeft bookmarksleft = (BookmarksLeft) activity.getSupportFragmentManager().findFragmentByTag("bookleft");

        // Clicks item 1 of the bookmarks pane's options list, and the paid flag must remain false
        // afterwards.
        bookmarksleft.optionslistview.performItemClick(null, 1, 1);

        assertFalse(preferences.getBoolean("donatedVersion", false));
    }
}

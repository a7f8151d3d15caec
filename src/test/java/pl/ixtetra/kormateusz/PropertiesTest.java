/*
 * Tests the properties dialog opened by PropertiesWindow.propertiesFile. Each test builds files in
 * a temporary folder, then calls open(), which keeps the newest dialog and returns its tab pager;
 * labels are read by view id. Folder scans, checksums and the largest-files list run on real
 * background threads, so waitFor alternates real sleeps with main-looper idling until a condition
 * holds. The mode argument selects the tabs: "file" for ordinary paths, "home" for the storage
 * view, an archive path for entries inside a zip, and a folder's own path for a plain folder. The
 * root flag enables permission editing.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IxteTraActivity activity;
    private Dialog dialog;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("first_time", "fifth").putBoolean("rootaccess", false).commit();
        // Built once per test after first_time is stored, so the activity shows its panes instead
        // of Welcome.
        activity = Robolectric.buildActivity(IxteTraActivity.class).setup().get();
    }

    private ViewPager open(String path, String mode) {
        return open(path, mode, false);
    }

    private ViewPager open(String path, String mode, boolean root) {
        // The dialog is opened directly; the last argument decides whether the permission boxes
        // can be edited.
        PropertiesWindow.propertiesFile(activity, activity, path, mode, false, root);
        // Kept in a field so that sub() and text() read from the dialog opened last.
        dialog = ShadowDialog.getLatestDialog();
        idle();
        return (ViewPager) dialog.findViewById(R.id.viewpager);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The background tasks run on real threads; their results reach the main looper. */
    private void waitFor(Callable<Boolean> done) throws Exception {
        // Allows at most 500 rounds of 20 ms sleep and 50 ms of looper time; the final assert
        // reports a condition that never became true.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }

    private String sub(int id) {
        // Each detail row holds a sublabel for its value, while text() reads a view that is itself
        // the value.
        return ((TextView) dialog.findViewById(id).findViewById(R.id.sublabel)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private File write(File file, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // Writes size zero bytes, so the file's length is exactly the requested size.
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void fileShowsNameSizeDateAndType() throws Exception {
        final File file = write(tmp.newFile("notes.txt"), 1500);
        open(file.getPath(), "file");

        assertEquals("notes.txt", text(R.id.titlename));
        // The size appears only after the background scan, formatted by the same getBytesSize the
        // dialog uses.
        waitFor(() -> sub(R.id.sizetv).equals(FileFunction.getBytesSize(1500L)));
        assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date(file.lastModified())), sub(R.id.moddatetv));
        assertEquals("text/plain", sub(R.id.typetv));
        assertEquals(file.getPath(), sub(R.id.fullpathtv));
    }

    @Test
    public void folderSizeAndCountsComeFromTheScan() throws Exception {
        File dir = tmp.newFolder("dir");
        write(new File(dir, "a.txt"), 100);
        new File(dir, "sub").mkdir();
        write(new File(dir, "sub/b.jpg"), 300);
        open(dir.getPath(), "file");

        assertEquals("dir", text(R.id.titlename));
        // 100 + 300 gives a total of 400 bytes over one subfolder and two files, counting into
        // sub.
        waitFor(() -> text(R.id.totalsizetv).equals(FileFunction.getBytesSize(400L)));
        assertEquals("1", sub(R.id.directorynumbertv));
        assertEquals("2", sub(R.id.filenumbertv));
        assertEquals("1 (" + FileFunction.getBytesSize(100L) + ")", sub(R.id.textssizetv));
        assertEquals("1 (" + FileFunction.getBytesSize(300L) + ")", sub(R.id.imagessizetv));
        // The txt file counts as text and the jpg as an image; a category with no files, such as
        // PDFs, is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.pdfssizetv).getVisibility());
    }

    @Test
    public void sumsTabComputesMd5AndSha1() throws Exception {
        File file = tmp.newFile("data.txt");
        byte[] data = new byte[3000];
        // Fills 3000 bytes with i*7 cut to a byte, so the digests come from varied content.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        final String md5 = hex(MessageDigest.getInstance("MD5").digest(data));
        final String sha1 = hex(MessageDigest.getInstance("SHA-1").digest(data));
        open(file.getPath(), "file");

        // Checksums are computed only when their rows are clicked.
        dialog.findViewById(R.id.md5tv).performClick();
        dialog.findViewById(R.id.sha1tv).performClick();
        waitFor(() -> sub(R.id.md5tv).equals(md5) && sub(R.id.sha1tv).equals(sha1));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.md5copy).getVisibility());

        ((TextView) dialog.findViewById(R.id.sha1edittext)).setText(sha1);
        assertEquals(activity.getString(R.string.thesame), text(R.id.sha1errorlabel));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x gives two lowercase hex digits per byte, so 0x0e becomes "0e", the form the
        // dialog's sums are compared with.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    public void permissionsTabShowsTheRights() throws Exception {
        File file = tmp.newFile("script.sh");
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        ViewPager pager = open(file.getPath(), "file");
        pager.setCurrentItem(2);
        idle();

        assertEquals("rwxr-x---", sub(R.id.permissionstv));
        // rwx, r-x and --- give 7, 5 and 0, so the octal form is "750".
        assertEquals("750", text(R.id.chmodnumber));
        assertTrue(((CheckBox) dialog.findViewById(R.id.userexecute)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.groupread)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.groupwrite)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.otherread)).isChecked());
        // without root access the boxes cannot be changed and there is no apply button
        assertFalse(dialog.findViewById(R.id.userread).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void storageTabShowsFreeAndTotalSpace() throws Exception {
        File dir = tmp.newFolder("card");
        // Registers 1000000 blocks, 300000 free and 250000 available for the folder; the dialog
        // shows the available count as free space.
        ShadowStatFs.registerStats(dir, 1000000, 300000, 250000);
        open(dir.getPath(), "home");

        assertEquals(FileFunction.getBytesSize(FileFunction.getTotalMemory(dir.getPath())), text(R.id.totalsizetv));
        assertEquals(FileFunction.getBytesSize(FileFunction.getFreeMemory(dir.getPath())), text(R.id.freesizetv));
        assertEquals(FileFunction.getBytesSize(1000000L * 4096), text(R.id.totalsizetv));
        assertEquals(FileFunction.getBytesSize(250000L * 4096), text(R.id.freesizetv));
        // The values use a 4096-byte block: used space is 1000000 - 250000 = 750000 blocks.
        assertEquals(FileFunction.getBytesSize(750000L * 4096), text(R.id.usedsizetv));
    }

    @Test
    public void topFilesTabListsTheLargestFirst() throws Exception {
        File dir = tmp.newFolder("big");
        write(new File(dir, "small.txt"), 10);
        write(new File(dir, "large.pdf"), 5000);
        new File(dir, "sub").mkdir();
        write(new File(dir, "sub/middle.mp3"), 700);
        ViewPager pager = open(dir.getPath(), "file");
        pager.setCurrentItem(2);
        idle();

        final ListView list = (ListView) dialog.findViewById(R.id.filelistview);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        // Files from subfolders are included and sorted by size from the largest: 5000, then 700,
        // then 10 bytes.
        assertEquals(3, adapter.getCount());
        assertEquals(new File(dir, "large.pdf").getPath(), adapter.getItem(0));
        assertEquals(new File(dir, "sub/middle.mp3").getPath(), adapter.getItem(1));
        assertEquals(new File(dir, "small.txt").getPath(), adapter.getItem(2));
        View row = adapter.getView(1, null, list);
        assertEquals("middle.mp3", ((TextView) row.findViewById(R.id.label)).getText().toString());
        // The row's menu button is tagged with its position, here 1.
        assertEquals(1, row.findViewById(R.id.context_menu).getTag());
    }

    @Test
    public void extraTabTurnsExifOrientationSixByNinety() throws Exception {
        File file = new File(tmp.getRoot(), "photo.jpg");
        // Writes a real 8 by 4 JPEG so that ExifInterface has a file to store the orientation in.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        open(file.getPath(), "file");

        ListView list = (ListView) dialog.findViewById(R.id.listview);
        String orientation = null;
        // The extra tab lists attributes by label, so the test finds the orientation row by its
        // localised label text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(activity.getString(R.string.orientation)))
                orientation = ((TextView) row.findViewById(R.id.sublabel)).getText().toString();
        }
        // EXIF orientation 6 is shown as a rotation of 90 degrees.
        assertEquals("90", orientation);
    }

    @Test
    public void aRightPaneItemOpensInTheRightPanesMode() throws Exception {
        File dir = tmp.newFolder("right");
        write(new File(dir, "a.txt"), 2000);
        // The left pane's mode is set to "home"; the folder size can only appear if the dialog
        // follows the right pane's mode instead.
        activity.modeleft = "home";
        activity.lightRight();
        try {
            activity.propertiesAllFile(new ArrayList<String>(Arrays.asList(dir.getPath())));
        } finally {
            // Switching back to the left pane in finally leaves the activity as the other tests
            // expect it.
            activity.lightLeft();
        }
        dialog = ShadowDialog.getLatestDialog();
        idle();

        waitFor(() -> text(R.id.totalsizetv).equals(FileFunction.getBytesSize(2000L)));
    }

    @Test
    public void aFileInAZipGetsTheFileTabAndAFolderTheFolderTabs() throws Exception {
        File zip = new File(tmp.getRoot(), "pack.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("a/d.txt"));
        out.write(new byte[50]);
        out.close();

        // Within an archive, a file entry gets one tab and a folder entry gets two.
        assertEquals(1, open(zip.getPath() + "/a/d.txt", zip.getPath()).getAdapter().getCount());
        assertEquals(2, open(zip.getPath() + "/a", zip.getPath()).getAdapter().getCount());
    }

    @Test
    public void aFolderOpenedWithItsOwnPathAsModeShowsItsDate() throws Exception {
        File dir = tmp.newFolder("plain");
        open(dir.getPath(), dir.getPath());

        assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date(dir.lastModified())), sub(R.id.moddatetv));
    }

    @Test
    public void aScanOfAnOlderDialogAddsNothingToTheNewerOne() throws Exception {
        File older = tmp.newFolder("older");
        for (int i = 0; i < 3; i++) write(new File(older, i + ".txt"), 10);
        File newer = tmp.newFolder("newer");
        write(new File(newer, "a.txt"), 100);
        // The scans wait until both dialogs are open, then run in the order they were started.
        ArrayList<Runnable> scans = new ArrayList<>();
        // Background tasks are collected instead of run, so both dialogs exist before either scan
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        open(older.getPath(), "file");
        open(newer.getPath(), "file");
        for (Runnable scan : scans) scan.run();
        idle();

        // The dialog field holds the newer dialog; its counts stay one file and 100 bytes, with
        // nothing from the older folder's three files.
        assertEquals("1", sub(R.id.filenumbertv));
        assertEquals(FileFunction.getBytesSize(100L), text(R.id.totalsizetv));
    }

    /** Opens the permissions tab of a rw-r--r-- file with root access and ticks "other write". */
    private ViewPager tickOtherWrite(File file) throws Exception {
        // rw-r--r-- plus other write gives rw-r--rw-, which the apply test reads back.
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        ViewPager pager = open(file.getPath(), "file", true);
        // Passing false switches tabs at once without a smooth scroll.
        pager.setCurrentItem(2, false);
        ((CheckBox) dialog.findViewById(R.id.otherwrite)).performClick();
        return pager;
    }

    @Test
    public void tickedPermissionsOutliveAnotherTabAndApplyChangesThem() throws Exception {
        File file = tmp.newFile("script.sh");
        ViewPager pager = tickOtherWrite(file);
        // The first tab is built again on the way.
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(2, false);

        // Applying runs the chmod with the ticked boxes, which survived the tab change.
        dialog.findViewById(R.id.button).performClick();
        assertEquals("rw-r--rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
    }

    @Test
    public void aChmodThatFailsSaysSo() throws Exception {
        File file = tmp.newFile("script.sh");
        tickOtherWrite(file);
        // Deleting the file after the box is ticked makes the chmod fail when it is applied.
        assertTrue(file.delete());

        dialog.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.permissionsnotchanged), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rootFolderOpensOnEveryTab() {
        // Opens the file-system root and visits every tab, so building any tab for "/" must not
        // throw.
        ViewPager pager = open("/", "file");
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            idle();
        }
        // The root folder gets three tabs.
        assertEquals(3, pager.getAdapter().getCount());
    }
}

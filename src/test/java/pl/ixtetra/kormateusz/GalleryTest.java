/*
 * Robolectric tests of GalleryView opened from the left pane. openFromLeftPane taps a picture's
 * row, checks that the tap asks for an ACTION_VIEW activity that resolves to GalleryView, and then
 * builds that activity from the same intent. setUp makes three PNG pictures and a text file, so
 * the gallery numbers three pictures and leaves the text file out. The tests cover swiping to the
 * next page, showing and hiding the toolbar, deleting a picture and a delete that fails.
 * AsyncTasks run inline on the test thread, except in the failing-delete test, which uses a real
 * worker thread.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * The three pictures written in setUp, in name order.
     */
    private File a, b, c;
    /**
     * Set by openFromLeftPane; listed() reads this pane.
     */
    private FileLeft left;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("rootaccess", false).putString("first_time", "fifth").commit();
        // The folder scan and the delete run on AsyncTasks: run them at once on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a = picture("a.png");
        b = picture("b.png");
        c = picture("c.png");
        folder.newFile("notes.txt");
    }

    @Test
    public void aPictureOpenedFromAPaneShowsInTheGalleryAndSwipingShowsTheNext() {
        GalleryView gallery = openFromLeftPane(b);
        CustomViewPager pager = (CustomViewPager) gallery.findViewById(R.id.pager);

        // b is the second of three pictures, so the pager starts at item 1 and the title reads
        // "b.png (2/3)"; notes.txt is not counted.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("b.png (2/3)", number(gallery));
        assertPagesShowPictures(pager);

        // A fake drag of 60% of the width to the left passes the halfway mark, so the pager
        // settles on the next page once the looper idles.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        idle();

        assertEquals(2, pager.getCurrentItem());
        assertEquals("c.png (3/3)", number(gallery));
        assertPagesShowPictures(pager);

        // Tapping a page hides the toolbar and a second tap shows it again.
        pager.getChildAt(0).performClick();
        assertEquals(View.GONE, gallery.findViewById(R.id.toolbar).getVisibility());
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void deleteRemovesTheFileAndTellsThePane() {
        GalleryView gallery = openFromLeftPane(b);

        ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positivebutton).performClick();
        idle();

        assertFalse(b.exists());
        // With b gone, c moves into its place and the count drops to 2.
        assertEquals("c.png (2/2)", number(gallery));
        // The gallery also tells the left pane, which drops b from its listing and keeps c.
        assertFalse(Arrays.asList(listed()).contains(b.getPath()));
        assertTrue(Arrays.asList(listed()).contains(c.getPath()));
    }

    @Test
    public void aDeleteThatFailsSaysSo() throws Exception {
        GalleryView gallery = openFromLeftPane(b);
        // The file is removed beforehand, so the gallery's delete fails.
        b.delete();
        // The delete task runs on a real worker thread here, as on a device.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);

        ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positivebutton).performClick();
        // Shutting down and awaiting the worker lets the delete task finish before the looper runs
        // the result it posts.
        worker.shutdown();
        worker.awaitTermination(5, TimeUnit.SECONDS);
        idle();

        assertEquals(app.getString(R.string.cannotdelete), ShadowToast.getTextOfLatestToast());
    }

    private File picture(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // A blank 40×30 RGB image is written as PNG with the desktop ImageIO, which the tests run
        // on.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Taps the file's row in the left pane showing its folder and starts the activity it asks for. */
    private GalleryView openFromLeftPane(File file) {
        // The left pane starts at the picture's folder, so the picture is one of its rows.
        Intent start = new Intent(app, IxteTraActivity.class).putExtra("PATH", file.getParent());
        IxteTraActivity main = Robolectric.buildActivity(IxteTraActivity.class, start).setup().get();
        idle();
        left = (FileLeft) main.getSupportFragmentManager().findFragmentByTag(main.TagFragmentFileLeft);
        ListView list = (ListView) left.getView().findViewById(R.id.FileList);
        int row = Arrays.asList(listed()).indexOf(file.getPath());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();

        // The tap only records the started intent, so the gallery has to be built here from that
        // intent.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Resolving the intent through the package manager checks that GalleryView is the activity
        // that handles it.
        assertEquals(GalleryView.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        GalleryView gallery = Robolectric.buildActivity(GalleryView.class, view).setup().get();
        idle();
        return gallery;
    }

    private String[] listed() {
        ListView list = (ListView) left.getView().findViewById(R.id.FileList);
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = (String) list.getAdapter().getItem(i);
        return items;
    }

    private static String number(GalleryView gallery) {
        return ((TextView) gallery.findViewById(R.id.number)).getText().toString();
    }

    /** The pager holds the current page and its neighbours, each showing its picture. */
    private static void assertPagesShowPictures(CustomViewPager pager) {
        // The pager must hold min(3, picture count) child pages, each with its picture's drawable
        // set.
        assertEquals(Math.min(3, pager.getAdapter().getCount()), pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertNotNull(((ImageView) pager.getChildAt(i)).getDrawable());
        }
    }

    private static void idle() {
        // idleFor also runs posts delayed by up to two seconds, such as those left by the pager's
        // scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}

/*
 * Writes a solid-colour PNG to a temporary folder and binds it through AdapterFiles with the
 * pane's row layout. The test then alternates idling the main looper with short sleeps until the
 * background thumbnail loader delivers a bitmap. It checks three things: the shown thumbnail is a
 * square as wide as the icon view and keeps the picture's colour, and the same colour is read back
 * from DiscCache. It also checks that a row view reused for a text file keeps the text icon, and
 * that turning thumbnails off gives the plain image icon.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import pl.ixtetra.kormateusz.adapters.AdapterFiles;

/**
 * The file list's row for a picture, built by AdapterFiles with the pane's row layout: a
 * thumbnail of the picture once the loader has run, kept in DiscCache, or the plain icon with
 * thumbnails off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest {

    /**
     * An opaque colour, so seeing it at a pixel shows the thumbnail has replaced the default icon.
     */
    private static final int COLOR = 0xff2a7f3c;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private String picture() throws Exception {
        // 400 by 200, so a square thumbnail has to differ from the source's shape.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(COLOR);
        File file = new File(tmp.newFolder("pictures"), "pic.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    private ImageView rowIcon(String path) {
        AdapterFiles adapter = new AdapterFiles(context, R.layout.mobilefilelistrow,
                new ArrayList<String>(Arrays.asList(path)), "file", 48, "list", new ArrayList<String>());
        // A null convertView makes the adapter inflate a fresh row; the FrameLayout only serves as
        // its parent.
        return (ImageView) adapter.getView(0, null, new FrameLayout(context)).findViewById(R.id.icon);
    }

    private static Bitmap bitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Gives null when the drawable is not a bitmap, so the polling loop keeps waiting.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void rowShowsAThumbnailOfThePictureKeptInDiscCache() throws Exception {
        String path = picture();
        ImageView icon = rowIcon(path);
        int size = icon.getLayoutParams().width;
        // Polls up to 500 times, 10 ms apart, until pixel (0,0) shows COLOR.
        for (int i = 0; i < 500 && (bitmap(icon) == null || bitmap(icon).getPixel(0, 0) != COLOR); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        Bitmap shown = bitmap(icon);
        // The centre pixel is sampled, with the size taken from the icon's layout width.
        assertEquals(COLOR, shown.getPixel(size / 2, size / 2));
        assertEquals(size, shown.getWidth());
        assertEquals(size, shown.getHeight());
        // The cache is read by the picture's path, the same key the loader is expected to use.
        Bitmap cached = DiscCache.getBitmapFromDiscCache(context, path);
        assertNotNull(cached);
        assertEquals(COLOR, cached.getPixel(size / 2, size / 2));
    }

    @Test
    public void aRowReusedForAnotherFileKeepsThatFilesIcon() throws Exception {
        String path = picture();
        File text = new File(new File(path).getParent(), "notes.txt");
        text.createNewFile();
        AdapterFiles adapter = new AdapterFiles(context, R.layout.mobilefilelistrow,
                new ArrayList<String>(Arrays.asList(path, text.getPath())), "file", 48, "list", new ArrayList<String>());
        FrameLayout parent = new FrameLayout(context);
        // The row is bound to the picture, then reused for the text file before the loader ends.
        ImageView icon = (ImageView) adapter.getView(1, adapter.getView(0, null, parent), parent).findViewById(R.id.icon);
        // Waits on the cache rather than the view, because the reused view must never show the
        // picture.
        for (int i = 0; i < 500 && DiscCache.getBitmapFromDiscCache(context, path) == null; i++) {
            Thread.sleep(10);
        }
        // Drains the main looper for a while afterwards, so a late delivery would already have
        // reached the reused view.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull(DiscCache.getBitmapFromDiscCache(context, path));
        Bitmap plain = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.text)).getBitmap();
        // sameAs compares pixels, so the view must still hold exactly the text icon.
        assertTrue(bitmap(icon).sameAs(plain));
    }

    @Test
    public void withThumbnailsOffTheRowShowsThePlainIcon() throws Exception {
        // Stored before the adapter is built, so the row is made with thumbnails off.
        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putBoolean("thumbnails", false).commit();
        ImageView icon = rowIcon(picture());
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap plain = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.image)).getBitmap();
        assertTrue(bitmap(icon).sameAs(plain));
    }
}

package pl.ixtetra.kormateusz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program here as a person would, and asserts nothing: the manifest's launcher activity
 * is started under Robolectric as Android would start it, each activity it starts is followed (the
 * Welcome screen's done button is pressed), and a PNG of each screen is written to target/. The
 * optional start folder is handed to the main screen as its PATH extra.
 * Run with: mvn -B test -Dtest=Start [-Dstart.path=/some/folder]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcher = intent.getComponent().getClassName();
        String path = System.getProperty("start.path");
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            // The start folder goes to the main screen, also when Welcome comes first and starts it.
            if (path != null && path.length() > 0 && launcher.equals(intent.getComponent().getClassName())) {
                intent.putExtra("PATH", path);
            }
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Listings are read on background threads; their results reach the main looper, some
            // of them delayed, so the clock moves on as it would.
            for (int wait = 0; wait < 20; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            save(activity, screen);
            intent = shadowOf(activity).getNextStartedActivity();
            if (activity instanceof Welcome) {
                for (int press = 0; intent == null && press < 10; press++) {
                    activity.findViewById(R.id.done).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    intent = shadowOf(activity).getNextStartedActivity();
                }
            }
        }
    }

    private void save(Activity activity, int screen) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen " + screen + ": " + file.getAbsolutePath());
    }
}

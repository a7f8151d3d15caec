/*
 * Drives the Settings screen under Robolectric the way a user would, then checks that each choice
 * lands in the "Preferences" store and shows up in the main screen's left pane. Before each test
 * the store is seeded with a first_time value, root access off and a home folder in a fresh
 * temporary directory. The tap helper finds a preference's row by matching adapter items against
 * findPreference and clicks it. The colour tests then work the bar_color dialog by picking a grid
 * cell by position and pressing OK or Cancel.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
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

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Gives each test its own home folder, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences preferences;

    @Before
    public void notAFirstStart() throws Exception {
        // Same store name and mode the assertions read back through this field.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are in place before any activity is built.
        preferences.edit().putString("first_time", "fifth").putBoolean("rootaccess", false)
                .putString("homedir", tmp.newFolder("home").getPath()).commit();
    }

    /** Taps the row of the preference with this key, as the user would. */
    private void tap(Settings settings, String key) {
        // Idling first lets the preference list fill its adapter before its rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Identity comparison: the adapter's items are the Preference objects themselves.
            if (rows.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, rows.getItemId(i));
                // Idling again runs whatever the click posted, such as a dialog or a write, before
                // the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row holds the key, for example a missing preference.
        fail("no row for " + key);
    }

    private View leftPane(IxteTraActivity activity) {
        // Looks the fragment up by the activity's own tag field and returns its root view.
        Fragment fileLeft = activity.getSupportFragmentManager().findFragmentByTag(activity.TagFragmentFileLeft);
        return fileLeft.getView();
    }

    @Test
    public void checkedCloseButtonIsStoredAndShownByTheLeftPane() {
        // The main screen is built before the setting changes, so the assertions below check that
        // an already-open pane picks up the change.
        IxteTraActivity main = Robolectric.buildActivity(IxteTraActivity.class).setup().get();
        View close = leftPane(main).findViewById(R.id.close);
        assertEquals(View.GONE, close.getVisibility());

        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        tap(controller.get(), "showclosebutton");
        // After pausing the Settings activity, the stored value and the live pane's close button
        // are both checked.
        controller.pause();

        assertTrue(preferences.getBoolean("showclosebutton", false));
        // Tapping one preference must leave the seeded rootaccess value untouched.
        assertFalse(preferences.getBoolean("rootaccess", true));
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void pickedBarColorIsStoredAndPaintsThePaneBar() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        tap(settings, "bar_color");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = (GridView) dialog.findViewById(R.id.gridView);
        String[] colors = settings.getResources().getStringArray(R.array.colors_hex);
        // Grid position 4 is expected to store colors_hex[4], as the assertion below checks.
        grid.performItemClick(null, 4, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(colors[4], preferences.getString("bar_color", null));

        // Built after the colour is stored, so the pane reads it while it is set up.
        IxteTraActivity main = Robolectric.buildActivity(IxteTraActivity.class).setup().get();
        ColorDrawable bar = (ColorDrawable) leftPane(main).findViewById(R.id.ActionBar1).getBackground();
        // The stored hex string, parsed, must equal the bar drawable's colour.
        assertEquals(Color.parseColor(colors[4]), bar.getColor());
    }

    @Test
    public void okWithoutAPickKeepsTheStoredColorEvenAfterACancelledPick() {
        String[] colors = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.colors_hex);
        // A colour is stored before Settings opens, so the dialog starts with a prior choice.
        preferences.edit().putString("bar_color", colors[4]).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        tap(settings, "bar_color");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // OK with nothing picked must keep the stored colour.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(colors[4], preferences.getString("bar_color", null));

        tap(settings, "bar_color");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((GridView) dialog.findViewById(R.id.gridView)).performItemClick(null, 5, 0);
        // Picks position 5 and then cancels. The next OK without a pick must still keep colour 4,
        // not the cancelled 5.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tap(settings, "bar_color");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(colors[4], preferences.getString("bar_color", null));
    }
}

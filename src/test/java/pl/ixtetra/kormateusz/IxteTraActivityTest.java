/*
 * Checks how the activity starts depending on the first_time preference. With nothing stored, it
 * launches Welcome and fills the bookmarks database with six entries. With "fifth" stored, it
 * stays open with the bookmarks pane and both file panes attached and the left pane visible.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxteTraActivityTest {

    @Test
    public void firstStartShowsWelcomeAndFillsDefaultBookmarks() {
        // A fresh Robolectric application has no preferences, so this is the first start.
        IxteTraActivity activity = Robolectric.buildActivity(IxteTraActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        // Opens the same database the activity filled and closes it after counting.
        DatabaseAdapter db = new DatabaseAdapter(activity).open();
        assertEquals(6, db.getAllEntries().getCount());
        db.close();
    }

    @Test
    public void laterStartShowsThePanes() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .edit().putString("first_time", "fifth").commit();

        IxteTraActivity activity = Robolectric.buildActivity(IxteTraActivity.class).setup().get();
        // Lets posted main-looper work run before the fragments are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("bookleft"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(activity.TagFragmentFileLeft).isVisible());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(activity.TagFragmentFileRight));
    }
}

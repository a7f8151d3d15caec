/*
 * Checks that pressing done on a freshly built Welcome screen starts the main screen and finishes
 * Welcome.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void doneOnTheLastPageStartsTheMainScreen() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();

        welcome.findViewById(R.id.done).performClick();

        // The started intent is read from the activity's shadow; no real activity is launched.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(IxteTraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}

/*
 * Checks the bug report screen: the send button is enabled only once more than ten characters are
 * typed. Sending starts a mailto intent whose text ends with the report, and it closes the screen.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {

    @Test
    public void sendsTheTypedReportByMailOnlyWhenLongerThanTenCharacters() {
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class).setup().get();
        EditText text = (EditText) activity.findViewById(R.id.editText);
        Button send = (Button) activity.findViewById(R.id.sendButton);

        assertFalse(send.isEnabled());
        // Exactly ten characters still leave the button off, while the fourteen below turn it on.
        text.setText("0123456789");
        assertFalse(send.isEnabled());
        text.setText("The list froze");
        assertTrue(send.isEnabled());

        send.performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:bugreports@mail.example", mail.getDataString());
        // Only the end of the body is fixed; whatever comes before the blank line is not checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nThe list froze"));
        assertTrue(activity.isFinishing());
    }
}

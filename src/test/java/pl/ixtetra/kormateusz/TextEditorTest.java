/*
 * Runs the text editor activity under Robolectric against real files in a temporary folder. The
 * tests cover opening a file from the left pane, saving, the font size buttons, the prompt on
 * leaving with unsaved changes, and failure toasts with and without root access. setUp seeds the
 * preferences, makes AsyncTasks run inline and writes a two-line notes.txt. open builds the editor
 * from an ACTION_VIEW intent with a file Uri and text/plain type. goneFile and deleteParent take a
 * file and its folder away after opening, so later reads and writes fail. Toolbar actions are
 * fired through its menu by item id.
 */
package pl.ixtetra.kormateusz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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
public class TextEditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File notes;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Root access starts off; rootAccess turns it on only for the root tests.
        app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("rootaccess", false).putString("first_time", "fifth").commit();
        // The editor reads the file on an AsyncTask: run it at once on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh two-line file for each test, so edits in one test never reach another.
        notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aTextFileOpenedFromTheLeftPaneShowsItsTextInTheEditor() {
        Intent view = openFromLeftPane(notes);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // resolveActivity confirms the manifest routes this intent to the editor.
        assertEquals(IxteTraTextEditor.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        IxteTraTextEditor editor = Robolectric.buildActivity(IxteTraTextEditor.class, view).setup().get();
        // Idling applies the read result posted to the main looper before the text is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("first line\nsecond line\n", text(editor).getText().toString());
    }

    @Test
    public void savingAnEditWritesTheFile() throws Exception {
        IxteTraTextEditor editor = open(notes);

        text(editor).setText("edited\ntext");
        // performIdentifierAction dispatches the save item as a tap would.
        toolbar(editor).getMenu().performIdentifierAction(R.id.save, 0);

        // The file is replaced by exactly the edited text, with no newline added.
        assertEquals("edited\ntext", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theFontSizeButtonsChangeTheSizeInStepsOfTwoAndNotBelowTwo() {
        // Starts at 4: plus gives 6, then three minuses give 4, 2 and stay at 2 rather than
        // reaching 0.
        app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putInt("font_size", 4).commit();
        IxteTraTextEditor editor = open(notes);
        // getTextSize is in pixels, so each expected sp value is multiplied by scaledDensity.
        float sp = app.getResources().getDisplayMetrics().scaledDensity;

        toolbar(editor).getMenu().performIdentifierAction(R.id.sizeplus, 0);
        assertEquals(6 * sp, text(editor).getTextSize(), 0.01f);

        toolbar(editor).getMenu().performIdentifierAction(R.id.sizeminus, 0);
        toolbar(editor).getMenu().performIdentifierAction(R.id.sizeminus, 0);
        toolbar(editor).getMenu().performIdentifierAction(R.id.sizeminus, 0);
        assertEquals(2 * sp, text(editor).getTextSize(), 0.01f);
        // The clamped size is also what gets stored.
        assertEquals(2, app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getInt("font_size", 0));
    }

    @Test
    public void leavingWithUnsavedChangesAsksToSave() throws Exception {
        IxteTraTextEditor editor = open(notes);
        text(editor).setText("unsaved");

        // Leaving through the toolbar's back arrow must prompt instead of finishing.
        navigationButton(toolbar(editor)).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(editor.isFinishing());

        // The dialog uses its own layout's positivebutton id, not AlertDialog.BUTTON_POSITIVE.
        dialog.findViewById(R.id.positivebutton).performClick();
        assertEquals("unsaved", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aSaveThatFailsStillAsksBeforeLeaving() throws Exception {
        File gone = goneFile();
        IxteTraTextEditor editor = open(gone);
        // Opened while the file exists, then removed with its folder, so the save below must fail.
        deleteParent(gone);
        text(editor).setText("edited");

        toolbar(editor).getMenu().performIdentifierAction(R.id.save, 0);
        navigationButton(toolbar(editor)).performClick();

        // A failed save shows cannotsave, and leaving still raises the prompt rather than
        // finishing.
        assertEquals(app.getString(R.string.cannotsave), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aRootSaveThatFailsSaysSo() throws Exception {
        rootAccess();
        File gone = goneFile();
        IxteTraTextEditor editor = open(gone);
        deleteParent(gone);
        text(editor).setText("edited");

        toolbar(editor).getMenu().performIdentifierAction(R.id.save, 0);

        assertEquals(app.getString(R.string.cannotsave), ShadowToast.getTextOfLatestToast());
        // The failed root save must not recreate the file.
        assertFalse(gone.exists());
    }

    @Test
    public void aRootReadThatFailsSaysSo() throws Exception {
        rootAccess();
        File gone = goneFile();
        deleteParent(gone);

        open(gone);

        // The toast is the noaccesstofile text, a space, then the full path.
        assertEquals(app.getString(R.string.noaccesstofile) + " " + gone.getPath(), ShadowToast.getTextOfLatestToast());
    }

    /** Root runs here only list and write under the temporary folder. */
    private void rootAccess() {
        app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putBoolean("rootaccess", true).commit();
    }

    /** A file in a folder of its own, which the test takes away so that every write and read fails. */
    private File goneFile() throws Exception {
        // Its own folder, so deleting that folder never touches notes.txt.
        File file = new File(folder.newFolder("gone"), "notes.txt");
        Files.write(file.toPath(), "text\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void deleteParent(File file) {
        // The && deletes the folder only after the file is gone, and both deletions must succeed.
        assertTrue(file.delete() && file.getParentFile().delete());
    }

    /** Taps the file's row in the left pane showing its folder; returns the activity it starts. */
    private Intent openFromLeftPane(File file) {
        // The PATH extra is the file's folder, so the left pane lists it.
        Intent start = new Intent(app, IxteTraActivity.class).putExtra("PATH", file.getParent());
        IxteTraActivity main = Robolectric.buildActivity(IxteTraActivity.class, start).setup().get();
        // Moves the clock two seconds, so listing results that are posted with a delay arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FileLeft left = (FileLeft) main.getSupportFragmentManager().findFragmentByTag(main.TagFragmentFileLeft);
        ListView list = (ListView) left.getView().findViewById(R.id.FileList);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // The adapter's items are full path strings.
            if (file.getPath().equals(list.getAdapter().getItem(row))) {
                // Clicks with a row view built by the adapter, passing the row as both position
                // and id.
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is started through the application, so its intent is read from the
        // application's shadow.
        return shadowOf(app).getNextStartedActivity();
    }

    private IxteTraTextEditor open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        IxteTraTextEditor editor = Robolectric.buildActivity(IxteTraTextEditor.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static EditText text(IxteTraTextEditor editor) {
        return (EditText) editor.findViewById(R.id.text);
    }

    private static Toolbar toolbar(IxteTraTextEditor editor) {
        return (Toolbar) editor.findViewById(R.id.toolbar);
    }

    private static ImageButton navigationButton(Toolbar toolbar) {
        // Takes the first ImageButton child as the navigation button, and fails if there is none.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }
}

/*
 * Hosts the two file panes and their bookmark drawers, and turns the panes' callbacks into
 * dialogs, direct file calls or FileIOService tasks. Long operations go out as intents built by
 * operationIntent from the shared selection and start through startOperation with a progress
 * dialog. They come back as local broadcasts, which operationreceiver turns into pane updates
 * through updatePanes or showSearch. The static light field names the active pane; it picks the
 * "_left" or "_right" preference keys and the pane that handles back presses and search results.
 * Creating and renaming try java.io first, then FileLP with TREE_URI, then RootFile when
 * rootaccess is on.
 */
package pl.ixtetra.kormateusz;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The main screen: the two file panes and the two bookmark drawers, and the callbacks they make.
 */
public class IxteTraActivity extends AppCompatActivity implements FileLeft.FileLeftListener,
        BookmarksLeft.BookmarksLeftListener, BookmarksRight.BookmarksRightListener {

    /**
     * The document tree the user granted, taken in onCreate from the first persisted grant or set
     * by the GRANT_ACCESS result; it is handed to the FileLP fallbacks and stays null when nothing
     * was granted.
     */
    public static Uri TREE_URI = null;
    /**
     * Static, so it is shared by every instance; lightLeft and lightRight set it to "left" or
     * "right", and it is appended to the keys sort_files_, view_type_ and hidden_files_ so that
     * each pane keeps its own settings.
     */
    public static String light = "left";
    public String TagFragmentFileLeft = "fileleft";
    public String TagFragmentFileRight = "fileright";
    /**
     * The folders the panes show, null until assigned; refresh, updatePanes, onBackPressed and
     * remount read them.
     */
    public String dirPathLeft = null;
    public String dirPathRight = null;
    /**
     * Pane modes, compared here with "file", "home" and "search"; refresh and updatePanes relist a
     * pane only in "file" mode, and back steps out of a pane only when it is not in "home" mode.
     */
    public String modeleft = "file";
    public String moderight = "file";
    public ArrayList<String> pathleft = new ArrayList<String>();
    public ArrayList<String> backpathleft = new ArrayList<String>();
    public int indexleft = 0;
    public int topleft = 0;
    public int indexright = 0;
    public int topright = 0;
    public ArrayList<Integer> indexleftlist = new ArrayList<Integer>();
    public ArrayList<Integer> indexrightlist = new ArrayList<Integer>();
    /**
     * The left pane's latest search results and their name, stored by showSearch when the left
     * pane is active.
     */
    public ArrayList<String> searchpathleft = new ArrayList<String>();
    public String searchpathleftname = "";
    public ArrayList<Integer> selectedPosition = new ArrayList<Integer>();
    public boolean multiplSelectionModeLeft = false;
    /**
     * copyFile sends COPY while this is "file" and COPY_ZIP for any other value, and passes the
     * value itself as the file_archive extra.
     */
    public String buttonmode = "file";
    /**
     * Becomes "two" in onCreate when showtwowindows is set; updatePanes relists the right pane
     * only then.
     */
    public String howmanywindows = "one";
    /**
     * True from startOperation until a "done" broadcast arrives or onResume finds
     * file_operation_running cleared.
     */
    public boolean fileOperationOngoing = false;
    public boolean filepicker = false;
    public DrawerLayout leftDrawerLayout;
    public DrawerLayout rightDrawerLayout;
    /**
     * The current selection; operationIntent copies it into each task so later changes leave a
     * started task alone.
     */
    private ArrayList<String> selectedfiles = new ArrayList<String>();
    /**
     * State strings held for the panes through the getters and setters below, "gone" until a pane
     * sets them.
     */
    private String visiblepaste = "gone";
    private String visiblemove = "gone";
    private String visibleextract = "gone";
    /**
     * Request codes that onActivityResult tells apart: the avatar picture and the document tree
     * grant.
     */
    private static final int PICK_AVATAR = 1, GRANT_ACCESS = 42;
    /**
     * Opened with MODE_MULTI_PROCESS in onCreate; every setting and the file_operation_running
     * flag below are read from it.
     */
    private SharedPreferences preferences;
    /**
     * The mount line of the last checkRORW call; remountDialog offers to remount it.
     */
    private String rorw = "xx xx xx xx";
    /**
     * The fileoperation of the running FileIOService task, and its progress dialog.
     */
    private String operation;
    /**
     * Non-null from startOperation until the end of the operation is seen; while it is null the
     * receiver drops every broadcast and onPause and onResume do nothing.
     */
    private AlertDialog progressdialog;
    /**
     * Views of the current progress dialog, inflated again by each startOperation and updated by
     * operationreceiver.
     */
    private ProgressBar progressone, progressall;
    private TextView operationname, operationcount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: the first-start check and every branch below read this store.
        preferences = getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the first persisted grant is used; when more than one exists the rest are
            // ignored.
            List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
            if (!perms.isEmpty())
                TREE_URI = perms.get(0).getUri();
        }
        // First start: the marker moves past the migrations BookmarksLeft runs on "second" and
        // "third", the default bookmarks are stored and Welcome is shown; its buttons start this
        // activity again.
        if (preferences.getString("first_time", "first").equals("first")) {
            // Stored with commit before leaving, so that the next start already sees "fifth" and
            // skips this branch even if the process ends right away.
            preferences.edit().putString("first_time", "fifth").commit();
            defaultBookmarks();
            startActivity(new Intent(this, Welcome.class));
            // Finishing and returning before setContentView means the drawer and receiver setup
            // below never runs on the first start.
            finish();
            return;
        }
        // Started to pick files, the panes offer to choose the selection (chooseSelected).
        filepicker = Intent.ACTION_GET_CONTENT.equals(getIntent().getAction());
        setContentView(R.layout.ixtetraactivity);
        leftDrawerLayout = (DrawerLayout) findViewById(R.id.leftDrawerLayout);
        rightDrawerLayout = (DrawerLayout) findViewById(R.id.rightDrawerLayout);
        // The navigation bar colour API exists only from Lollipop, hence the version check; the
        // bar_color default is used when no colour is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && preferences.getBoolean("colorednavigationbar", false))
            getWindow().setNavigationBarColor(Color.parseColor(preferences.getString("bar_color", "#ff1976d2")));
        // The right pane's visibility and drawer lock follow the showtwowindows setting on every
        // start, including recreation.
        if (preferences.getBoolean("showtwowindows", false)) {
            howmanywindows = "two";
            showRightPanel();
        } else {
            hideRightPanel();
        }
        // On recreation the fragment manager restores the four fragments by itself, so adding them
        // again here would create duplicates under the same tags.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.bookleftcontainer, new BookmarksLeft(), "bookleft")
                    .add(R.id.bookrightcontainer, new BookmarksRight(), "bookright")
                    .add(R.id.fileleftcontainer, new FileLeft(), TagFragmentFileLeft)
                    .add(R.id.filerightcontainer, new FileRight(), TagFragmentFileRight)
                    .commit();
        }
        // Both FileIOService actions reach one receiver: ONE carries the current item's progress
        // and ALL carries messages and the overall count; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("pl.ixtetra.kormateusz.ONE");
        filter.addAction("pl.ixtetra.kormateusz.ALL");
        LocalBroadcastManager.getInstance(this).registerReceiver(operationreceiver, filter);
    }

    /**
     * While an operation runs away from the screen its progress moves to the notification; back
     * on screen it returns to the dialog, which closes if the operation ended meanwhile (the
     * service then sends no "done"); a search shows the results it stored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Only an operation started by this instance (progressdialog set) asks the service to show
        // its notification.
        if (progressdialog != null)
            informService("SHOW_NOTIF");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a dialog no operation was started from this screen, so there is nothing to bring
        // back.
        if (progressdialog == null)
            return;
        informService("HIDE_NOTIF");
        // startOperation sets file_operation_running to true; reading false here means the
        // operation finished while the screen was away.
        if (!preferences.getBoolean("file_operation_running", false)) {
            progressdialog.dismiss();
            progressdialog = null;
            fileOperationOngoing = false;
            if (operation.equals("SEARCH")) {
                // The stored results come back as a string set, so their order is not kept and
                // duplicate paths collapse into one.
                showSearch(new ArrayList<String>(preferences.getStringSet("found_files", new HashSet<String>())),
                        preferences.getString("found_files_name", ""));
            } else {
                refresh();
                // With empty lists updatePanes only relists a right pane that shows a folder;
                // refresh has already relisted the left one.
                updatePanes(new ArrayList<String>(), new ArrayList<String>());
            }
        }
    }

    /**
     * Messages such as SHOW_NOTIF, HIDE_NOTIF and STOP go to the service as a local broadcast with
     * the text in the "message" extra.
     */
    private void informService(String message) {
        Intent intent = new Intent("pl.ixtetra.kormateusz.INFORM_SERVICE");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so broadcasts stop reaching an activity that is
        // gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(operationreceiver);
        super.onDestroy();
    }

    /**
     * Shows FileIOService's progress; on "done" the panes take the created and removed paths, or
     * the search results.
     */
    private BroadcastReceiver operationreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast arriving while no dialog is tracked is dropped, including a late "done".
            if (progressdialog == null)
                return;
            if (intent.getAction().equals("pl.ixtetra.kormateusz.ONE")) {
                int one = intent.getIntExtra("progressonecurrent", 0);
                // The value 101 turns the single-item bar indeterminate; any other value is set as
                // its progress, with 0 when the extra is missing.
                progressone.setIndeterminate(one == 101);
                progressone.setProgress(one);
                return;
            }
            String message = intent.getStringExtra("message");
            // The defaults of 1 and 0 keep the counter text at "0/1" when the service sends no
            // counts.
            int max = intent.getIntExtra("progressallmax", 1), current = intent.getIntExtra("progressallcurrent", 0);
            if (message.equals("done")) {
                // The cancel button also dismisses the dialog but leaves progressdialog set, so
                // the receiver keeps handling messages until this "done" clears it.
                progressdialog.dismiss();
                progressdialog = null;
                fileOperationOngoing = false;
                // The service asks for the SD card grant through this flag; the dialog leads to
                // ACTION_OPEN_DOCUMENT_TREE, and the answer is handled in onActivityResult.
                if (intent.getBooleanExtra("lollipop", false))
                    grantAccessLollipop();
                ArrayList<String> noaccess = intent.getStringArrayListExtra("noaccess");
                // One long toast covers any number of paths that could not be reached; the paths
                // themselves are not shown.
                if (noaccess != null && !noaccess.isEmpty())
                    Toast.makeText(IxteTraActivity.this, R.string.noaccesstofile, Toast.LENGTH_LONG).show();
                // operation was stored by startOperation from the intent's fileoperation extra, so
                // it names the task that has just ended.
                if (operation.equals("SEARCH")) {
                    showSearch(new ArrayList<String>(intent.getStringArrayListExtra("searchpath")), intent.getStringExtra("searchpathname"));
                } else {
                    // message3 holds the removed paths and message2 the created ones; each removed
                    // path is also passed to ViewPagerPropertiesAdapter.removeFromList before the
                    // panes change.
                    ArrayList<String> removed = new ArrayList<String>(intent.getStringArrayListExtra("message3"));
                    for (String path : removed)
                        ViewPagerPropertiesAdapter.removeFromList(path);
                    updatePanes(new ArrayList<String>(intent.getStringArrayListExtra("message2")), removed);
                }
            } else if (message.equals("space")) {
                // A "space" message shows a toast and leaves the dialog and the operation state as
                // they are.
                Toast.makeText(IxteTraActivity.this, R.string.notenoughspace, Toast.LENGTH_LONG).show();
            } else if (!message.equals("anal")) {
                operationname.setText(message);
                // -10 marks a search, which counts the found items instead of filling a bar.
                progressall.setIndeterminate(max == -10);
                progressall.setMax(max);
                progressall.setProgress(current);
                // For example, max 10 and current 3 show "3/10", while max -10 and current 7 show
                // the found label followed by 7.
                operationcount.setText(max == -10 ? getText(R.string.found) + " " + current : current + "/" + max);
            }
        }
    };

    /**
     * Starts a FileIOService task with its progress dialog, whose cancel button stops it.
     */
    private void startOperation(int title, Intent intent) {
        // The operation name is kept for the receiver and onResume, which use it to choose between
        // showing search results and updating the panes.
        operation = intent.getStringExtra("fileoperation");
        fileOperationOngoing = true;
        // Written with commit before the service starts; onResume reads a false value as proof
        // that the operation has ended.
        preferences.edit().putBoolean("file_operation_running", true).commit();
        View view = LayoutInflater.from(this).inflate(R.layout.operationdialog, null);
        operationname = (TextView) view.findViewById(R.id.operationname);
        operationcount = (TextView) view.findViewById(R.id.operationcount);
        progressone = (ProgressBar) view.findViewById(R.id.progressone);
        progressall = (ProgressBar) view.findViewById(R.id.progressall);
        // setCancelable(false) keeps back presses and outside touches from closing the dialog, so
        // the cancel button is the only way out and it sends STOP.
        progressdialog = new AlertDialog.Builder(this).setTitle(title).setView(view).setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        informService("STOP");
                    }
                }).show();
        // The service starts only after the dialog and its views exist, because the receiver
        // writes into those views.
        startService(intent);
    }

    /**
     * Builds the FileIOService task: fileoperation names the task, adr is its target (null for
     * DELETE and COMPRESS_ZIP until set), copiedfile is a copy of the selection, and rootaccess
     * comes from the settings.
     */
    private Intent operationIntent(String fileoperation, String adr) {
        Intent intent = new Intent(this, FileIOService.class);
        intent.putExtra("fileoperation", fileoperation);
        intent.putExtra("adr", adr);
        intent.putStringArrayListExtra("copiedfile", new ArrayList<String>(getSelectedFiles()));
        intent.putExtra("rootaccess", preferences.getBoolean("rootaccess", false));
        return intent;
    }

    /**
     * Returns null unless the fragment exists and has a view, so callers skip a pane that is not
     * yet created or already torn down.
     */
    private FileLeft getFileLeft() {
        FileLeft fileleft = (FileLeft) getSupportFragmentManager().findFragmentByTag(TagFragmentFileLeft);
        return (fileleft != null && fileleft.getView() != null) ? fileleft : null;
    }

    private FileRight getFileRight() {
        FileRight fileright = (FileRight) getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
        return (fileright != null && fileright.getView() != null) ? fileright : null;
    }

    /**
     * Takes removed paths out of the left pane and adds the new ones to it (it keeps only those
     * under the folder it shows); a right pane showing a folder lists it again.
     */
    private void updatePanes(ArrayList<String> added, ArrayList<String> removed) {
        FileLeft fileleft = getFileLeft();
        // Removed paths go first, so that a rename (old path out, new path in) ends with only the
        // new entry.
        if (fileleft != null && !removed.isEmpty())
            fileleft.removeFromPathLeft(removed);
        if (fileleft != null && !added.isEmpty())
            fileleft.addToPathLeft(added, added.get(0), false);
        FileRight fileright = getFileRight();
        // The right pane is listed again as a whole and only when it is shown, in "file" mode and
        // with a known folder.
        if (fileright != null && howmanywindows.equals("two") && moderight.equals("file") && dirPathRight != null)
            fileright.getDirRight(dirPathRight, "normal");
    }

    private void showSearch(ArrayList<String> found, String name) {
        FileLeft fileleft = getFileLeft();
        // Results go to the active pane; when light is "left" but the left pane has no view, they
        // fall through to the right pane if it has one.
        if (light.equals("left") && fileleft != null) {
            searchpathleft = found;
            searchpathleftname = name;
            fileleft.searchleft(found, name);
        } else if (getFileRight() != null) {
            getFileRight().searchright(found, name);
        }
    }

    /**
     * The name prompt: the bookmark dialog without its icon button. The ok button passes the
     * name typed to onName.
     */
    private void nameDialog(CharSequence title, String name, final NameListener onName) {
        // Reuses the bookmark dialog's layout; R.id.open is hidden so that only the name field and
        // the two buttons remain.
        View view = LayoutInflater.from(this).inflate(R.layout.addtobookmarksdialog, null);
        final EditText edit = (EditText) view.findViewById(R.id.name);
        edit.setText(name);
        view.findViewById(R.id.open).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.titlename)).setText(title);
        Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
        negativebutton.setText(R.string.cancel);
        Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
        positivebutton.setText(R.string.ok);
        final AlertDialog alertdialog = new AlertDialog.Builder(this).create();
        alertdialog.setView(view);
        negativebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden with the button's window token before the dialog closes.
                hideKeyboard(v);
                alertdialog.cancel();
            }
        });
        positivebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard(v);
                // The dialog closes before onName runs, and the text is passed as typed, empty
                // included; each caller checks it itself.
                alertdialog.cancel();
                onName.onName(edit.getText().toString());
            }
        });
        alertdialog.show();
    }

    private interface NameListener {
        void onName(String name);
    }

    public void grantAccessLollipop() {
        View view = LayoutInflater.from(this).inflate(R.layout.grantaccessdialog, null);
        ((TextView) view.findViewById(R.id.titlename)).setText(R.string.getaccesstosdcard);
        Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
        negativebutton.setText(R.string.cancel);
        Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
        positivebutton.setText(R.string.ok);
        final AlertDialog alertdialog = new AlertDialog.Builder(this).create();
        alertdialog.setView(view);
        negativebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertdialog.cancel();
            }
        });
        positivebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the system folder picker; onActivityResult takes the GRANT_ACCESS answer,
                // keeps its permission and sets TREE_URI.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), GRANT_ACCESS);
                alertdialog.cancel();
            }
        });
        alertdialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an answer without a URI leaves both TREE_URI and the avatar
        // unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        if (requestCode == GRANT_ACCESS) {
            // Persisting read and write access keeps the grant across restarts, which is how
            // onCreate finds it again through getPersistedUriPermissions.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            TREE_URI = data.getData();
        } else if (requestCode == PICK_AVATAR) {
            // The picture is stored where BookmarksHeader.setAvatar reads it; changing
            // change_avatar makes the header reload it.
            try {
                File avatar = new File(Environment.getExternalStorageDirectory() + "/.ixtetra/avatar/avatar.png");
                // The avatar folder is created first so the FileOutputStream can open avatar.png.
                avatar.getParentFile().mkdirs();
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(avatar);
                byte[] buffer = new byte[8192];
                int read;
                // The picture is copied 8192 bytes at a time until read returns -1 (or 0).
                while ((read = in.read(buffer)) > 0)
                    out.write(buffer, 0, read);
                in.close();
                out.close();
                // The flag is flipped, not set, so every new picture changes its value, whichever
                // value it had.
                preferences.edit().putBoolean("change_avatar", !preferences.getBoolean("change_avatar", false)).commit();
            } catch (Exception e) {
                // A failure is only printed: no toast is shown and change_avatar stays unchanged.
                e.printStackTrace();
            }
        }
    }

    public void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void setVisiblePaste(String visible) {
        visiblepaste = visible;
    }

    public String getVisiblePaste() {
        return visiblepaste;
    }

    public void setVisibleMove(String visible) {
        visiblemove = visible;
    }

    public String getVisibleMove() {
        return visiblemove;
    }

    public void setVisibleExtract(String visible) {
        visibleextract = visible;
    }

    public String getVisibleExtract() {
        return visibleextract;
    }

    public void setSelectedFiles(ArrayList<String> selectedfiles) {
        // Stores the caller's list itself, so later changes the caller makes to that list change
        // the selection as well.
        this.selectedfiles = selectedfiles;
    }

    public ArrayList<String> getSelectedFiles() {
        return selectedfiles;
    }

    public void openLocation(File file) {
        // Only the left pane takes this call; nothing happens while it has no view.
        FileLeft fileleft = getFileLeft();
        if (fileleft != null)
            fileleft.openLocation(file);
    }

    public void deleteFile(File file, String dirPath) {
        FileLeft fileleft = getFileLeft();
        if (fileleft != null)
            fileleft.deleteFile(file, dirPath);
    }

    public void getPictureFromGallery() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR);
    }

    @Override
    public void onBackPressed() {
        FileLeft fileleft = getFileLeft();
        FileRight fileright = getFileRight();
        // Open drawers close first, so one back press never both closes a drawer and leaves a
        // folder.
        if (leftDrawerLayout.isDrawerOpen(GravityCompat.START) || rightDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            leftDrawerLayout.closeDrawers();
            rightDrawerLayout.closeDrawers();
        } else if (preferences.getBoolean("closewhengethomedir", false)
                && preferences.getString("homedir", "/").equals(light.equals("left") ? dirPathLeft : dirPathRight)
                && !(light.equals("left") ? fileleft != null && fileleft.barOpen() : fileright != null && fileright.barOpen())) {
            super.onBackPressed();
        } else if (fileleft != null && light.equals("left") && !modeleft.equals("home")) {
            fileleft.oneBackLeft();
        } else if (fileright != null && light.equals("right") && !moderight.equals("home")) {
            fileright.oneBackRight();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void SearchFile(String filename, String path) {
        Intent intent = operationIntent("SEARCH", path);
        intent.putExtra("searchingfile", filename);
        // The search honours the active pane's hidden-files setting, the same key that viewType
        // toggles.
        intent.putExtra("hiddenfiles", preferences.getBoolean("hidden_files_" + light, false));
        startOperation(R.string.searching, intent);
    }

    @Override
    public void lightLeft() {
        // Also changes the static light, which the preference keys, back handling and showSearch
        // read.
        light = "left";
        FileLeft fileleft = getFileLeft();
        if (fileleft != null)
            fileleft.setActiveBar();
        FileRight fileright = getFileRight();
        if (fileright != null)
            fileright.setInactiveBar();
    }

    @Override
    public void lightRight() {
        light = "right";
        FileLeft fileleft = getFileLeft();
        if (fileleft != null)
            fileleft.setInactiveBar();
        FileRight fileright = getFileRight();
        if (fileright != null)
            fileright.setActiveBar();
    }

    /**
     * Writes the active pane's sort key, e.g. "bysize_descending_foldersecond", which FileLeft
     * and GalleryView read.
     */
    @Override
    public void sortFile() {
        // Each pane has its own key, for example "sort_files_right" when the right pane is active.
        final String key = "sort_files_" + light;
        final View view = LayoutInflater.from(this).inflate(R.layout.sortdialog, null);
        final RadioGroup sortby = (RadioGroup) view.findViewById(R.id.sortby);
        final RadioGroup sortorder = (RadioGroup) view.findViewById(R.id.sortorder);
        final CheckBox folderfirst = (CheckBox) view.findViewById(R.id.folderfirst);
        // Example: the default "byname_ascending_folderfirst" splits into "byname", "ascending"
        // and "folderfirst"; the radio buttons' tags must match the first two parts for
        // findViewWithTag to find them.
        String[] sort = preferences.getString(key, "byname_ascending_folderfirst").split("_");
        sortby.check(sortby.findViewWithTag(sort[0]).getId());
        sortorder.check(sortorder.findViewWithTag(sort[1]).getId());
        folderfirst.setChecked(sort[2].equals("folderfirst"));
        new AlertDialog.Builder(this).setView(view).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The key is rebuilt from the tags of the checked buttons in the same
                        // three-part order that the split above reads.
                        preferences.edit().putString(key, view.findViewById(sortby.getCheckedRadioButtonId()).getTag() + "_"
                                + view.findViewById(sortorder.getCheckedRadioButtonId()).getTag() + "_"
                                + (folderfirst.isChecked() ? "folderfirst" : "foldersecond")).commit();
                    }
                }).show();
    }

    @Override
    public void addtobook(final String pathname) {
        // The suggested name is the last path segment, e.g. "Music" for "/sdcard/Music".
        nameDialog(getText(R.string.addbookmark), new File(pathname).getName(), new NameListener() {
            public void onName(String name) {
                DatabaseAdapter db = new DatabaseAdapter(IxteTraActivity.this).open();
                // The bookmark is inserted with 0 as its first argument and the "folder_book"
                // icon, and then both drawers are reloaded.
                db.insertBookmarks(new Bookmarks(0, name, pathname, "folder_book"));
                db.close();
                refreshBookmarks();
            }
        });
    }

    @Override
    public void setAsHome(String pathname) {
        // onBackPressed compares the active pane's folder with this homedir value.
        preferences.edit().putString("homedir", pathname).commit();
        Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Zips the selection into the folder of its first item, entries stored relative to it.
     */
    @Override
    public void compressFile() {
        // Example: a selection of "/sdcard/a.txt" and "/sdcard/b" gives dir "/sdcard", a suggested
        // name "a.txt.zip" and the target "/sdcard/a.txt.zip".
        final String dir = new File(getSelectedFiles().get(0)).getParent();
        // The intent is built before the dialog opens, so it holds the selection as it was when
        // compressing was asked for.
        final Intent intent = operationIntent("COMPRESS_ZIP", null);
        intent.putExtra("path", dir);
        nameDialog(getText(R.string.compressas), new File(getSelectedFiles().get(0)).getName() + ".zip", new NameListener() {
            public void onName(String name) {
                // An existing file of that name stops the operation with a toast before anything
                // starts.
                if (new File(dir, name).exists()) {
                    Toast.makeText(IxteTraActivity.this, R.string.cannotcreatefile, Toast.LENGTH_LONG).show();
                    return;
                }
                intent.putExtra("adr", dir + "/" + name);
                startOperation(R.string.compressing, intent);
            }
        });
    }

    /**
     * Extracts the archive put aside by the extract items into a new folder, named after it, in
     * the folder given.
     */
    @Override
    public void toextract(String file) {
        String archive = getSelectedFiles().get(0);
        String name = new File(archive).getName();
        // Example: archive "/sdcard/doc.zip" and folder "/sdcard/out" give the target
        // "/sdcard/out/doc"; only the last extension is cut, and a name ending in ".RAR" in any
        // letter case picks EXTRACT_RAR.
        Intent intent = operationIntent(archive.toLowerCase().endsWith(".rar") ? "EXTRACT_RAR" : "EXTRACT_ZIP", file + "/" + name.substring(0, name.lastIndexOf('.')));
        intent.putExtra("file_archive", archive);
        startOperation(R.string.extracting, intent);
    }

    @Override
    public void openfile(String fullpath) {
        FileFunction.openFile(this, new File(fullpath));
    }

    @Override
    public void openLeftDrawer() {
        leftDrawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Returns the mount line holding the path, "device mountpoint type ro|rw", or "xx xx xx xx";
     * the same lookup as IxteTraTextEditor's.
     */
    @Override
    public String checkRORW(String pathname) {
        // Stays "xx xx xx xx" when no mount line matches or a command fails.
        String dev = "xx xx xx xx";
        try {
            String path = pathname;
            RootFile su = new RootFile(pathname);
            // The path is wrapped in single quotes for the shell, each embedded quote written as
            // '\'' ; a listing line containing "->" is a symlink, and its target replaces path.
            BufferedReader reader = new BufferedReader(new InputStreamReader(su.runCommand(new String[]{"ls -ld '" + pathname.replace("'", "'\\''") + "'"}).getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("->"))
                    path = line.split("> ")[1];
            }
            // Padding keeps at least four parts after the split; for example "/sdcard/Music" gives
            // ["", "sdcard", "Music", "xx", "xx"], and "/" gives ["", "xx", "xx", "xx"].
            String temppath = pathname.equals("/") ? path + "xx/xx/xx" : path + "/xx/xx";
            String[] parts = temppath.split("/");
            reader = new BufferedReader(new InputStreamReader(su.runCommand(new String[]{"mount"}).getInputStream()));
            while ((line = reader.readLine()) != null) {
                // Each mount line is cut at its first comma, e.g. "/dev/block/x /system ext4
                // ro,seclabel" gives "/dev/block/x /system ext4 ro", whose second word is the
                // mount point.
                String mountpoint = line.split(",")[0].split(" ")[1];
                // The mount point is compared with the path's first three levels, its first two,
                // its first and "/"; every match overwrites dev, so the last matching line in the
                // mount output wins.
                if (mountpoint.equals("/" + parts[1] + "/" + parts[2] + "/" + parts[3]) || mountpoint.equals("/" + parts[1] + "/" + parts[2])
                        || mountpoint.equals("/" + parts[1]) || mountpoint.equals("/"))
                    dev = line.split(",")[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the two commands or in parsing ends the lookup with the default
            // result and a no-root toast.
            Toast.makeText(this, R.string.norootaccess, Toast.LENGTH_LONG).show();
        }
        // Kept so that remountDialog can offer to remount the line found last.
        rorw = dev;
        return dev;
    }

    @Override
    public void moveFile(String path) {
        startOperation(R.string.moving, operationIntent("MOVE", path));
    }

    @Override
    public void copyFile(String path) {
        // For any buttonmode other than "file" the copy is made as COPY_ZIP.
        Intent intent = operationIntent(buttonmode.equals("file") ? "COPY" : "COPY_ZIP", path);
        intent.putExtra("file_archive", buttonmode);
        startOperation(R.string.copying, intent);
    }

    /**
     * Asks, then deletes the selection, or with the recycle bin moves it into .ixtetra/.trash.
     */
    @Override
    public void deletefile(final boolean userecyclebin) {
        final Intent intent;
        if (userecyclebin) {
            // The recycle bin folder is created before the task starts, because MOVE needs an
            // existing target.
            File trash = new File(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash");
            trash.mkdirs();
            intent = operationIntent("MOVE", trash.getPath());
        } else {
            intent = operationIntent("DELETE", null);
        }
        ArrayList<String> names = new ArrayList<String>();
        // The names come from the intent's copy, so the question lists exactly the files the task
        // will handle.
        for (String path : intent.getStringArrayListExtra("copiedfile"))
            names.add(new File(path).getName());
        // The "#$" placeholder is replaced by the comma-joined names, e.g. "a.txt, b".
        new AlertDialog.Builder(this).setMessage(getString(R.string.areyousuretodeleteone).replace("#$", android.text.TextUtils.join(", ", names)))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both a delete and a move to the bin run under the deleting title.
                        startOperation(R.string.deleting, intent);
                    }
                }).show();
    }

    /**
     * Returns the selection to the app that asked for a file, as file URIs.
     */
    @Override
    public void chooseSelected() {
        Intent result = new Intent();
        // The first selected path always goes in the data URI, so a caller reading only getData
        // still receives one file.
        result.setData(Uri.fromFile(new File(getSelectedFiles().get(0))));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // ClipData exists only from Jelly Bean; the clip starts with the first URI and adds
            // the rest from index 1, so it holds the whole selection, and on older versions only
            // the first file is returned.
            android.content.ClipData clip = android.content.ClipData.newRawUri(null, result.getData());
            for (int i = 1; i < getSelectedFiles().size(); i++)
                clip.addItem(new android.content.ClipData.Item(Uri.fromFile(new File(getSelectedFiles().get(i)))));
            result.setClipData(clip);
        }
        setResult(RESULT_OK, result);
        // Finishing hands the result back to the app that sent ACTION_GET_CONTENT.
        finish();
    }

    @Override
    public void refresh() {
        FileLeft fileleft = getFileLeft();
        // Only the left pane in "file" mode is listed again; the right pane is handled by
        // updatePanes.
        if (fileleft != null && modeleft.equals("file"))
            fileleft.getDirLeft(dirPathLeft, "normal");
    }

    @Override
    public void newfolder(final String dir) {
        nameDialog(getText(R.string.newfolder), "", new NameListener() {
            public void onName(String name) {
                File file = new File(dir, name);
                // The attempts run in order and stop at the first success: plain mkdir, then
                // FileLP through TREE_URI, then RootFile only when rootaccess is on.
                if (file.mkdir() || FileLP.mkdir(IxteTraActivity.this, TREE_URI, file.getPath())
                        || (preferences.getBoolean("rootaccess", false) && new RootFile(file).mkdir()))
                    updatePanes(listOf(file.getPath()), new ArrayList<String>());
                else
                    Toast.makeText(IxteTraActivity.this, R.string.cannotcreate, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void newfile(final String dir) {
        nameDialog(getText(R.string.newfile), "", new NameListener() {
            public void onName(String name) {
                File file = new File(dir, name);
                boolean created;
                try {
                    // createNewFile returns false when the file already exists, and a thrown
                    // exception also counts as failure, so both cases move on to the fallbacks.
                    created = file.createNewFile();
                } catch (Exception e) {
                    created = false;
                }
                if (created || FileLP.createNewFile(IxteTraActivity.this, TREE_URI, "*/*", file.getPath())
                        || (preferences.getBoolean("rootaccess", false) && new RootFile(file).createNewFile()))
                    updatePanes(listOf(file.getPath()), new ArrayList<String>());
                else
                    Toast.makeText(IxteTraActivity.this, R.string.cannotcreatefile, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns a new mutable list with the one path, as updatePanes expects.
     */
    private static ArrayList<String> listOf(String path) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(path);
        return list;
    }

    /**
     * Writes the active pane's view type, or switches its hidden files, settings FileLeft reads.
     */
    @Override
    public void viewType() {
        new AlertDialog.Builder(this).setTitle(R.string.view).setItems(new CharSequence[]{getText(R.string.simplelist),
                getText(R.string.detailedlist), getText(R.string.hiddenfiles)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Item 2 flips hidden_files_ for the active pane; items 0 and 1 store "simplelist"
                // or "detailedlist" under its view_type_ key.
                if (which == 2)
                    preferences.edit().putBoolean("hidden_files_" + light, !preferences.getBoolean("hidden_files_" + light, false)).commit();
                else
                    preferences.edit().putString("view_type_" + light, which == 0 ? "simplelist" : "detailedlist").commit();
            }
        }).show();
    }

    /**
     * A launcher shortcut: a folder's starts this activity with the PATH extra FileLeft opens, a
     * file's opens the file as openfile does.
     */
    @Override
    public void createShortcut(String name, String pathname) {
        Intent shortcut = new Intent(getApplicationContext(), IxteTraActivity.class);
        shortcut.setAction(Intent.ACTION_MAIN);
        shortcut.putExtra("PATH", pathname);
        // For a file the folder intent is replaced entirely by FileFunction.viewIntent, so the
        // PATH extra is dropped.
        if (new File(pathname).isFile())
            shortcut = FileFunction.viewIntent(new File(pathname));
        Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // The folder drawable is used as the icon for files and folders alike.
        add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.folder));
        sendBroadcast(add);
    }

    @Override
    public void renameFile(final String file, final String dir) {
        final File from = new File(file);
        nameDialog(getText(R.string.rename), from.getName(), new NameListener() {
            public void onName(String name) {
                File to = new File(from.getParent(), name);
                // An existing target stops the rename before any attempt; otherwise renameTo,
                // FileLP and RootFile are tried in that order.
                if (!to.exists() && (from.renameTo(to) || FileLP.renameTo(IxteTraActivity.this, TREE_URI, file, name)
                        || (preferences.getBoolean("rootaccess", false) && new RootFile(from).renameTo(to))))
                    updatePanes(listOf(to.getPath()), listOf(file));
                else
                    Toast.makeText(IxteTraActivity.this, R.string.cannotrename, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void propertiesAllFile(ArrayList<String> copiedfiles) {
        // Only the first path reaches the properties window, and a pane in "search" mode is shown
        // as "file".
        String mode = light.equals("right") ? moderight : modeleft;
        PropertiesWindow.propertiesFile(this, this, copiedfiles.get(0), mode.equals("search") ? "file" : mode,
                preferences.getBoolean("usedarktheme", false), preferences.getBoolean("rootaccess", false));
    }

    @Override
    public void hideRightPanel() {
        findViewById(R.id.filerightcontainer).setVisibility(View.GONE);
        // The right drawer is locked closed while its pane is hidden, and showRightPanel unlocks
        // it again.
        rightDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void showRightPanel() {
        findViewById(R.id.filerightcontainer).setVisibility(View.VISIBLE);
        rightDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void remount() {
        // checkRORW must run first, because it sets rorw, which remountDialog then passes on.
        checkRORW(light.equals("left") ? dirPathLeft : dirPathRight);
        remountDialog();
    }

    @Override
    public void openAs(final String pathname) {
        // The order must match R.array.openastypes: the item at index which uses the MIME type at
        // the same index.
        final String[] types = {"text/*", "image/*", "audio/*", "video/*", "*/*"};
        new AlertDialog.Builder(this).setItems(R.array.openastypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(pathname)), types[which]);
                FileFunction.startActivityOrWarn(IxteTraActivity.this, intent);
            }
        }).show();
    }

    /**
     * Stores a display name for a storage root in the home list, as the pair pathes_i / names_i.
     */
    @Override
    public void renameHomeStorage(final String path) {
        nameDialog(getText(R.string.rename), new File(path).getName(), new NameListener() {
            public void onName(String name) {
                // Example: with size 2 and the path not yet stored, i ends at 2, so pathes_2 and
                // names_2 are written and size becomes 3; a path found at index 1 is overwritten
                // there and size stays 2.
                int size = preferences.getInt("home_storages_pathes_size", 0), i = 0;
                while (i < size && !path.equals(preferences.getString("pathes_" + i, null)))
                    i++;
                preferences.edit().putString("pathes_" + i, path).putString("names_" + i, name)
                        .putInt("home_storages_pathes_size", Math.max(size, i + 1)).commit();
                FileLeft fileleft = getFileLeft();
                // Panes showing the home list are rebuilt so the new name appears at once.
                if (fileleft != null && modeleft.equals("home"))
                    fileleft.home();
                if (getFileRight() != null && moderight.equals("home"))
                    getFileRight().home();
            }
        });
    }

    /**
     * Long-pressing a toolbar button shows its description.
     */
    @Override
    public void showHelpToast(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(IxteTraActivity.this, v.getContentDescription(), Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public void remountDialog() {
        // Uses the mount line stored by the last checkRORW call, or "xx xx xx xx" if none has run.
        FileFunction.remountDialog(this, rorw, "remount");
    }

    @Override
    public void sendAll() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Only regular files are sent; folders are skipped, and the intent is still sent when none
        // remain.
        for (String path : getSelectedFiles())
            if (new File(path).isFile())
                uris.add(Uri.fromFile(new File(path)));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        FileFunction.startActivityOrWarn(this, intent);
    }

    @Override
    public void defaultBookmarks() {
        String storage = Environment.getExternalStorageDirectory().getPath();
        String[] icons = getResources().getStringArray(R.array.bookmarksicons);
        String[] names = {getString(R.string.storage), Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM,
                "Bluetooth", Environment.DIRECTORY_MUSIC, getString(R.string.recyclebin)};
        // Each path matches the name at the same index, e.g. index 3 is "Bluetooth" at storage +
        // "/bluetooth".
        String[] pathes = {storage, storage + "/" + Environment.DIRECTORY_DOWNLOADS, storage + "/" + Environment.DIRECTORY_DCIM,
                storage + "/bluetooth", storage + "/" + Environment.DIRECTORY_MUSIC, storage + "/.ixtetra/.trash"};
        DatabaseAdapter db = new DatabaseAdapter(this).open();
        // Icons 1 to 6: storage, download, camera, bluetooth, music and bin.
        for (int i = 0; i < names.length; i++)
            db.insertBookmarks(new Bookmarks(i, names[i], pathes[i], icons[i + 1]));
        db.close();
    }

    @Override
    public void refreshBookmarks() {
        BookmarksLeft bookmarksleft = (BookmarksLeft) getSupportFragmentManager().findFragmentByTag("bookleft");
        if (bookmarksleft != null && bookmarksleft.getView() != null) {
            // Each drawer reloads its list and then its view, and only when that drawer has a
            // view.
            bookmarksleft.fillBookmarksList();
            bookmarksleft.fillListView();
        }
        BookmarksRight bookmarksright = (BookmarksRight) getSupportFragmentManager().findFragmentByTag("bookright");
        if (bookmarksright != null && bookmarksright.getView() != null) {
            bookmarksright.fillBookmarksList();
            bookmarksright.fillListView();
        }
    }

    /**
     * A purchase through the billing stand-in; only a paid answer removes the donate rows.
     */
    @Override
    public void donation() {
        // donatedVersion is written only when purchase returns true; a false answer leaves the
        // stored value unchanged.
        if (DonationBilling.purchase(this, "donation"))
            preferences.edit().putBoolean("donatedVersion", true).commit();
    }
}

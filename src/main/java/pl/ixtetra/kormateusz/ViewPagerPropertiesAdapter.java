/*
 * Builds the pages of a file properties view pager for one path. The path is either a file or
 * folder on disk or, when the mode string names a zip archive, an entry inside that archive. The
 * constructor picks a tab icon per page, resets the static counters and starts SizeAsyncTask,
 * which sizes the path, tallies files by extension category and keeps the largest files in
 * filepath. When that scan completes it fills the bars, counts and top-files list of pages already
 * built, and barsAreReady lets pages built later read the results straight from the counters.
 * Other pages show dates, MIME type and media or package metadata, compute MD5 and SHA-1 on
 * request and, with root access, edit permission bits through checkboxes that su chmod applies.
 * Most state is static, so the pages, the background tasks and the static removeFromList read and
 * write the same counters and view references, and each new adapter takes them over.
 */
package pl.ixtetra.kormateusz;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instance fields hold what one properties view needs alone, such as the digests and the
 * barsAreReady flag. Static fields are shared with the static helpers and listeners, which
 * therefore reach only the views and counters of the most recently constructed adapter.
 */
public class ViewPagerPropertiesAdapter extends PagerAdapter {

    /**
     * Size row of the file tab. If the tab is built before the scan ends, onPostExecute fills it;
     * if it is built after, instantiateItem fills it from totalsize because barsAreReady is
     * already set.
     */
    private Properties_Icon_Element sizetv;
    /**
     * Total label of the storage tab. It is static so the static fillBars can refresh it when a
     * scan ends or when removeFromList shrinks totalsize.
     */
    private static TextView totalsizetv;
    /**
     * Digest rows of the sums tab. Tapping one starts its hash task, which writes the calculating
     * text and then the hex digest into it.
     */
    private Properties_Icon_Element md5tv;
    private Properties_Icon_Element sha1tv;
    /**
     * Copy buttons for the two digests. Each copies only once its digest is non-null, and the hash
     * tasks make them visible when they finish.
     */
    private ImageButton md5copy, sha1copy;
    /**
     * The latest hash tasks started by taps. Each tap replaces the reference with a new task, so
     * repeated taps can run several calculations at the same time.
     */
    private MD5AsyncTask md5AsyncTask;
    private SHA1AsyncTask sha1AsyncTask;
    /**
     * Lowercase hex digests, null until the matching task completes. They belong to the adapter
     * rather than to the view, so a sums page rebuilt by the pager shows the stored value without
     * recomputing it.
     */
    private String md5;
    private String sha1;
    /**
     * The path being inspected, set by every constructor. Because it is static, the static helpers
     * and any callbacks of an older adapter see the newest adapter's path.
     */
    private static File file;
    private static String _dirPath;
    /**
     * How the properties view was opened. "file", "home" and "search" mean a path on disk. A value
     * ending in .zip names the archive that holds _dirPath as an entry, unless _dirPath equals it,
     * in which case the archive file itself is inspected from disk.
     */
    private static String _mode;
    private static Activity _activity;
    private static Context _context;
    /**
     * Whether su may be used. Without it the permission checkboxes are disabled, the apply button
     * is hidden and getPermissions skips its su fallback.
     */
    private static boolean rootaccess = false;
    /**
     * Nine characters in ls order (user, group, other), each r, w, x or -, as last read from disk.
     * The value is "---------" when nothing could be read and "dr-" for the root directory.
     */
    private static String permissions;
    /**
     * Pending permissions edited through the checkboxes, in the same layout as permissions.
     * changeChmod applies tempchmodnumber, the octal form of this value, and then resets it to
     * what it reads back from disk.
     */
    private static String temppermissions;
    /**
     * Apply button of the permissions tab. It is enabled only while the pending octal number
     * differs from the current one.
     */
    private static Button changechmodbutton;
    /**
     * One box per permission bit, in the order of the nine characters. getChmod checks them to
     * match a permission string, and their listeners write the matching character of
     * temppermissions.
     */
    private static CheckBox userread, userwrite, userexecute, groupread, groupwrite, groupexecute, otherread, otherwrite, otherexecute;
    /**
     * Octal numbers of the current permissions and of the pending edit; tempchmodnumber is shown
     * only while the two differ. emptytext is the empty-folder message of the top-files tab.
     */
    private static TextView chmodnumber, tempchmodnumber, emptytext;
    /**
     * Denominator and numerator for the bar widths. In home mode they are the total and used
     * figures of the storage volume; in other modes fillBars sets both to totalsize, so the bars
     * fill their full width.
     */
    private static long finaltotal = 0;
    private static long finalused = 0;
    /**
     * Size of the inspected path in bytes. For a folder it is the recursive sum of file lengths,
     * for a file its length, and for zip entries their stored uncompressed sizes.
     */
    private static long totalsize = 0;
    /**
     * Counts of subfolders and files found by the scan. The inspected folder itself is not
     * counted.
     */
    private static int directorynumber = 0;
    private static int filenumber = 0;
    /**
     * A size and a count per extension category. The scan adds each file to the first category
     * whose extensions match its lowercased path. removeFromList subtracts with the same rules, so
     * the two extension lists must stay alike.
     */
    private static long appssize = 0;
    private static int appsnumber = 0;
    private static long documentssize = 0;
    private static int documentsnumber = 0;
    private static long sheetssize = 0;
    private static int sheetsnumber = 0;
    private static long presentationssize = 0;
    private static int presentationsnumber = 0;
    private static long textssize = 0;
    private static int textsnumber = 0;
    private static long pdfssize = 0;
    private static int pdfsnumber = 0;
    private static long imagessize = 0;
    private static int imagesnumber = 0;
    private static long booksize = 0;
    private static int booksnumber = 0;
    private static long videossize = 0;
    private static int videosnumber = 0;
    private static long musicsize = 0;
    private static int musicnumber = 0;
    private static long archivessize = 0;
    private static int archivesnumber = 0;
    private static long anothersize = 0;
    private static int anothernumber = 0;
    /**
     * Bar segments of the storage tab, one per category. setBarProgress makes them visible and
     * sets their pixel widths.
     */
    private static TableRow appsbar;
    private static TableRow documentsbar;
    private static TableRow sheetsbar;
    private static TableRow presentationsbar;
    private static TableRow pdfsbar;
    private static TableRow textsbar;
    private static TableRow imagesbar;
    private static TableRow booksbar;
    private static TableRow videosbar;
    private static TableRow musicbar;
    private static TableRow archivesbar;
    private static TableRow anotherbar;
    /**
     * Rows of the file types tab. setFilesNumbers fills them, or hides a row whose category is
     * empty.
     */
    private static Properties_Icon_Element directorynumbertv, filenumbertv, appssizetv, documentssizetv, sheetssizetv, presentationssizetv, pdfssizetv, textssizetv, imagessizetv, videossizetv, bookssizetv, musicsizetv, archivessizetv, anothersizetv;
    /**
     * Heading above the category rows. It is hidden when the scan found no files.
     */
    private static TextView details;
    /**
     * The top-files list, its adapter, and the spinner shown until the scan has finished.
     */
    private static ListView filelistview;
    private static PropertiesFileAdapter fileadapter;
    private static ProgressBar progressspinner;
    /**
     * Paths of the largest files seen by the scan, sorted by length in descending order and capped
     * at ten by topHeaviest. The same list is the lock that serialises scans and the backing list
     * handed to the top-files adapter.
     */
    private static ArrayList<String> filepath = new ArrayList<>();
    /**
     * Length of the file being deleted from the top-files menu. It is captured before deletion and
     * subtracted by removeFromList.
     */
    private static long deletingfilesize = 0;
    /**
     * The scan of the newest adapter. A scan holds the filepath lock while it counts, and a newer
     * adapter cancels it before clearing the counters.
     */
    private static SizeAsyncTask sizeasynctask;

    /**
     * When true, the pages use white icons and light text colors suited to a dark background.
     */
    private boolean _usedarktheme = false;

    /**
     * Set once this adapter's scan has delivered its results. Pages built afterwards fill their
     * views from the counters directly; pages built before that point receive the results from
     * onPostExecute.
     */
    private boolean barsAreReady = false;

    /**
     * One icon resource per page, read by getPageTitle at the page's position. It lines up with
     * _tabs only when _tabs lists its layouts in the same order the constructor checks them, and
     * when each listed tab adds an icon.
     */
    ArrayList<Integer> imageTabs = new ArrayList<>();

    /**
     * Layout resource ids, one page per entry and in this order. instantiateItem compares the id
     * at a position to decide which page to build.
     */
    private ArrayList<Integer> _tabs;

    /**
     * Color string passed to Color.parseColor and to the tint helpers.
     */
    private String _accent_color;

    /**
     * Records the arguments, builds the icon list, clears the results left by an older properties
     * view and, unless the path is "/", starts the scan. dirPath becomes both file and _dirPath.
     * context serves resources and system services; activity serves inflation, package lookups and
     * dialogs.
     */
    public ViewPagerPropertiesAdapter(Context context, Activity activity, String dirPath, ArrayList<Integer> properties_tabs, String mode, boolean rootaccess, boolean usedarktheme, String accent_color) {
        _activity = activity;
        _tabs = properties_tabs;
        _mode = mode;
        _usedarktheme = usedarktheme;
        _accent_color = accent_color;

        ViewPagerPropertiesAdapter.rootaccess = rootaccess;

        file = new File(dirPath);
        _dirPath = dirPath;

        _context = context;

        // Icons are appended in a fixed tab order. Each comes in a black variant for the light
        // theme and a white variant for the dark theme.
        if (_tabs.contains(R.layout.properties_storage_tab))
            if (!_usedarktheme)
                imageTabs.add(R.drawable.ic_info_black_24dp);
            else
                imageTabs.add(R.drawable.ic_info_white_24dp);

        if (_tabs.contains(R.layout.properties_filestype_tab))
            if (!_usedarktheme)
                imageTabs.add(R.drawable.ic_storage_black_24dp);
            else
                imageTabs.add(R.drawable.ic_storage_white_24dp);

        if (_tabs.contains(R.layout.properties_topfiles_tab))
            if (!_usedarktheme)
                imageTabs.add(R.drawable.ic_assessment_black_24dp);
            else
                imageTabs.add(R.drawable.ic_assessment_white_24dp);

        if (_tabs.contains(R.layout.properties_file_tab))
            if (!_usedarktheme)
                imageTabs.add(R.drawable.ic_info_black_24dp);
            else
                imageTabs.add(R.drawable.ic_info_white_24dp);

        // The extra tab's icon depends on the file extension. For a path that is not an image, a
        // package or an audio file, no icon is added.
        if (_tabs.contains(R.layout.properties_extra_tab)) {
            if (file.getPath().toLowerCase().endsWith(".jpg") || file.getPath().toLowerCase().endsWith(".jpeg") || file.getPath().toLowerCase().endsWith(".png") || file.getPath().toLowerCase().endsWith(".bmp")) {
                if (!_usedarktheme)
                    imageTabs.add(R.drawable.ic_image_black_24dp);
                else
                    imageTabs.add(R.drawable.ic_image_white_24dp);
            } else if (file.getPath().toLowerCase().endsWith(".apk")) {
                if (!_usedarktheme)
                    imageTabs.add(R.drawable.ic_android_black_24dp);
                else
                    imageTabs.add(R.drawable.ic_android_white_24dp);
            } else if (file.getPath().toLowerCase().endsWith(".mp3") || file.getPath().toLowerCase().endsWith(".wav") || file.getPath().toLowerCase().endsWith(".m4a")) {
                if (!_usedarktheme)
                    imageTabs.add(R.drawable.ic_music_note_black_24dp);
                else
                    imageTabs.add(R.drawable.ic_music_note_white_24dp);
            }
        }

        if (_tabs.contains(R.layout.properties_sums_tab))
            if (!_usedarktheme)
                imageTabs.add(R.drawable.ic_lock_black_24dp);
            else
                imageTabs.add(R.drawable.ic_lock_white_24dp);

        if (_tabs.contains(R.layout.properties_permissions_tab))
            if (!_usedarktheme)
                imageTabs.add(R.drawable.ic_people_black_24dp);
            else
                imageTabs.add(R.drawable.ic_people_white_24dp);

        // The counters and list are static, so results left by a previous adapter would otherwise
        // add into this one. A scan of an older adapter that still runs is cancelled, and the lock
        // waits until it has stopped, so it adds nothing after the reset.
        if (sizeasynctask != null)
            sizeasynctask.cancel(true);
        synchronized (filepath) {
            filepath.clear();
        }

        finaltotal = 0;
        finalused = 0;
        totalsize = 0;
        directorynumber = 0;
        filenumber = 0;
        appssize = 0;
        appsnumber = 0;
        documentssize = 0;
        documentsnumber = 0;
        sheetssize = 0;
        sheetsnumber = 0;
        presentationssize = 0;
        presentationsnumber = 0;
        textssize = 0;
        textsnumber = 0;
        pdfssize = 0;
        pdfsnumber = 0;
        imagessize = 0;
        imagesnumber = 0;
        booksize = 0;
        booksnumber = 0;
        videossize = 0;
        videosnumber = 0;
        musicsize = 0;
        musicnumber = 0;
        archivessize = 0;
        archivesnumber = 0;
        anothersize = 0;
        anothernumber = 0;
        deletingfilesize = 0;

        // Started after the reset above, which would otherwise wipe what the scan has counted.
        // if _dirPath == "/" then we don't want to calculate total size of content
        if (!dirPath.equals("/")) {
            // The thread pool executor lets the scan run alongside the hash tasks instead of
            // waiting behind them on AsyncTask's default serial executor.
            sizeasynctask = new SizeAsyncTask();
            sizeasynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * One page per layout id.
     */
    @Override
    public int getCount() {
        return _tabs.size();
    }

    /**
     * instantiateItem returns the inflated page as its own key, so an identity comparison matches
     * a page to its key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns a single space whose only character is replaced by the page's icon, so the tab strip
     * shows an icon instead of text. setBounds is needed because a drawable's bounds start empty,
     * and without them the span would draw nothing.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        Drawable image = _activity.getResources().getDrawable(imageTabs.get(position));
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Builds the page at position. Values shared by several pages, such as the date, the
     * permissions and the storage figures, are computed first. Then the block for the page's
     * layout id binds its views, and the page is added to the container and returned as its own
     * key. Several pages store their views in static fields so the scan's completion and the
     * static helpers can update them later.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, because the page is added to the container only after its
        // views are bound.
        View viewLayout = inflater.inflate(_tabs.get(position), container, false);

        Date lastModDate = null;

        // The three disk modes use the file's last-modified time. File.lastModified returns 0 for
        // a missing path, which then formats as the start of the epoch.
        if (_mode.equals("file") || _mode.equals("home") || _mode.equals("search"))
            lastModDate = new Date(file.lastModified());
        else
            // any other mode means that we might have an entry selected from a zip file
            // to obtain its modification date we have to make sure that _mode file is zip file;
            // the archive itself and any other path are dated from the disk
            if (_mode.toLowerCase().endsWith(".zip") && !file.getPath().equals(_mode))
                lastModDate = new Date(getZipEntryTime(_mode, _dirPath));
            else
                lastModDate = new Date(file.lastModified());

        // Day, abbreviated month, year and 24-hour time, with month names taken from the device
        // locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        String formattedDateString = formatter.format(lastModDate);

        // Read for every tab, not only the permissions tab. temppermissions starts equal when the
        // permissions tab is built and collects checkbox edits until they are applied, so
        // building another tab keeps the pending edits.
        permissions = getPermissions(file.getPath());
        if (_tabs.get(position) == R.layout.properties_permissions_tab)
            temppermissions = permissions;

        // Placeholders; only home mode replaces them with volume figures.
        String free = "0 GB";
        String used = "0 GB";
        String total = "0 GB";

        // In home mode the path is a storage volume. Used space is derived as total minus free,
        // and finaltotal and finalused keep the raw figures for the bars. Example: total 32000000
        // and free 12000000 give used 20000000, so the bars later span 20000000 of 32000000, five
        // eighths of their full width.
        if (_mode.equals("home")) {
            String filePath;
            // for "/" the memory of the system root directory is measured
            if (file.getPath().equals("/"))
                filePath = Environment.getRootDirectory().getAbsolutePath();
            else
                filePath = file.getPath();
            long kilobytesfree = FileFunction.getFreeMemory(filePath);
            free = FileFunction.getBytesSize(kilobytesfree);
            long kilobytestotal = FileFunction.getTotalMemory(filePath);
            total = FileFunction.getBytesSize(kilobytestotal);
            long kilobytesused = kilobytestotal - kilobytesfree;
            used = FileFunction.getBytesSize(kilobytesused);
            finaltotal = kilobytestotal;
            finalused = kilobytesused;
        }

        // Storage tab: category bars, total, used and free figures, volume type, path, date and
        // permissions.
        if (_tabs.get(position) == R.layout.properties_storage_tab) {

            // Bound to static fields so that fillBars and setBarProgress can resize them when the
            // scan finishes.
            appsbar = (TableRow) viewLayout.findViewById(R.id.appsbar);
            documentsbar = (TableRow) viewLayout.findViewById(R.id.documentsbar);
            sheetsbar = (TableRow) viewLayout.findViewById(R.id.sheetsbar);
            presentationsbar = (TableRow) viewLayout.findViewById(R.id.presentationsbar);
            pdfsbar = (TableRow) viewLayout.findViewById(R.id.pdfsbar);
            textsbar = (TableRow) viewLayout.findViewById(R.id.textsbar);
            imagesbar = (TableRow) viewLayout.findViewById(R.id.imagesbar);
            videosbar = (TableRow) viewLayout.findViewById(R.id.videosbar);
            booksbar = (TableRow) viewLayout.findViewById(R.id.booksbar);
            musicbar = (TableRow) viewLayout.findViewById(R.id.musicbar);
            archivesbar = (TableRow) viewLayout.findViewById(R.id.archivesbar);
            anotherbar = (TableRow) viewLayout.findViewById(R.id.anotherbar);

            // Before results exist, home mode draws every category bar at zero width. The widths
            // are 0 even when finaltotal is 0, because 0 divided by 0 is NaN in double arithmetic
            // and casting NaN to int gives 0. Once results exist, fillBars draws them here,
            // because the scan's completion has already passed.
            if (_mode.equals("home") && !barsAreReady) {
                setBarProgress(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, finalused, finaltotal);
            } else if (barsAreReady)
                fillBars();

            TextView sizetxt = (TextView) viewLayout.findViewById(R.id.sizetxt);
            LinearLayout usedfreebar = (LinearLayout) viewLayout.findViewById(R.id.usedfreebar);

            // Outside home mode only the content size matters, so the size label is changed and
            // the used and free bar is hidden.
            if (!_mode.equals("home")) {
                sizetxt.setText(R.string.size);
                usedfreebar.setVisibility(View.GONE);
            }

            // Static, so that fillBars can write the scanned total into it later.
            totalsizetv = (TextView) viewLayout.findViewById(R.id.totalsizetv);

            if (_mode.equals("home"))
                totalsizetv.setText(total);
            else {
                // Outside home mode the total is the scanned size, which is known only once the
                // scan is ready. Until then the layout's own text stays, and onPostExecute fills
                // the label through fillBars.
                if (barsAreReady && totalsizetv != null)
                    totalsizetv.setText(FileFunction.getBytesSize(totalsize));
                }

            TextView freetxt = (TextView) viewLayout.findViewById(R.id.freetxt);
            TextView freesizetv = (TextView) viewLayout.findViewById(R.id.freesizetv);
            freesizetv.setText(free);

            TextView usedtxt = (TextView) viewLayout.findViewById(R.id.usedtxt);
            TextView usedsizetv = (TextView) viewLayout.findViewById(R.id.usedsizetv);
            usedsizetv.setText(used);

            Properties_Icon_Element typetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.typetv);

            // In home mode the volume type is guessed from the path. "/" is the root directory,
            // the external storage path is internal memory, a path containing "usb" in any case is
            // USB storage, and anything else is external memory. In the other modes the storage
            // tab shows a folder.
            if (_mode.equals("home"))
                if (file.getPath().equals("/")) {
                    typetv.setSubLabelText(_activity.getResources().getString(R.string.rootdir));
                    if (!_usedarktheme)
                        typetv.setImage(R.drawable.ic_phone_android_black_48dp);
                    else
                        typetv.setImage(R.drawable.ic_phone_android_white_48dp);
                } else if (file.getPath().equals(android.os.Environment.getExternalStorageDirectory().getPath())) {
                    typetv.setSubLabelText(_activity.getResources().getString(R.string.internalmemory));
                    if (!_usedarktheme)
                        typetv.setImage(R.drawable.ic_phone_android_black_48dp);
                    else
                        typetv.setImage(R.drawable.ic_phone_android_white_48dp);
                } else {
                    if (file.getPath().toLowerCase().contains("usb")) {
                        typetv.setSubLabelText(_activity.getResources().getString(R.string.usbstorage));
                        if (!_usedarktheme)
                            typetv.setImage(R.drawable.ic_usb_black_48dp);
                        else
                            typetv.setImage(R.drawable.ic_usb_white_48dp);
                    } else {
                        typetv.setSubLabelText(_activity.getResources().getString(R.string.externalmemory));
                        if (!_usedarktheme)
                            typetv.setImage(R.drawable.ic_sd_card_black_48dp);
                        else
                            typetv.setImage(R.drawable.ic_sd_card_white_48dp);
                    }
                } else {
                typetv.setSubLabelText(_activity.getResources().getString(R.string.folder));
                if (!_usedarktheme)
                    typetv.setImage(R.drawable.ic_folder_black_48dp);
                else
                    typetv.setImage(R.drawable.ic_folder_white_48dp);
            }

            Properties_Icon_Element fullpathtv = (Properties_Icon_Element) viewLayout.findViewById(R.id.fullpathtv);
            // Paths inside the hidden trash folder of external storage show the recycle bin name
            // in place of that folder prefix. The rest of the path is kept, so an item x.txt in
            // the trash is shown as the recycle bin name followed by /x.txt.
            if (_dirPath.startsWith(Environment.getExternalStorageDirectory().getPath() +"/.ixtetra/.trash"))
                fullpathtv.setSubLabelText(_dirPath.replace(Environment.getExternalStorageDirectory().getPath() +"/.ixtetra/.trash", _context.getText(R.string.recyclebin).toString()));
            else
                fullpathtv.setSubLabelText(_dirPath);

            Properties_Icon_Element moddatetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.moddatetv);
            moddatetv.setSubLabelText(formattedDateString);

            Properties_Icon_Element permissionstv = (Properties_Icon_Element) viewLayout.findViewById(R.id.permissionstv);
            permissionstv.setSubLabelText(permissions);
            // permissions of entries inside a zip file can't be read, so they are hidden
            if (_mode.toLowerCase().endsWith(".zip"))
                permissionstv.setVisibility(View.GONE);

            // The dark theme swaps the icons to white and the label colors to light variants.
            // These views exist only in the storage tab layout.
            if (_usedarktheme) {
                fullpathtv.setImage(R.drawable.ic_link_white_48dp);
                moddatetv.setImage(R.drawable.ic_event_white_48dp);
                permissionstv.setImage(R.drawable.ic_people_white_48dp);

                sizetxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
                totalsizetv.setTextColor(_context.getResources().getColor(R.color.lightlabel));
                usedtxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
                usedsizetv.setTextColor(_context.getResources().getColor(R.color.lightsublabel));
                freetxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
                freesizetv.setTextColor(_context.getResources().getColor(R.color.lightsublabel));

                View divider = viewLayout.findViewById(R.id.divider);
                divider.setBackgroundColor(_context.getResources().getColor(R.color.lightdivider));
            }

        }

        // File types tab: the subfolder and file counts and one row per category.
        if (_tabs.get(position) == R.layout.properties_filestype_tab) {

            details = (TextView) viewLayout.findViewById(R.id.details);

            directorynumbertv = (Properties_Icon_Element) viewLayout.findViewById(R.id.directorynumbertv);
            filenumbertv = (Properties_Icon_Element) viewLayout.findViewById(R.id.filenumbertv);

            appssizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.appssizetv);
            documentssizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.documentssizetv);
            sheetssizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.sheetssizetv);
            presentationssizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.presentationsizetv);
            pdfssizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.pdfssizetv);
            textssizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.textssizetv);
            imagessizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.imagessizetv);
            videossizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.videossizetv);
            bookssizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.bookssizetv);
            musicsizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.musicsizetv);
            archivessizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.archivessizetv);
            anothersizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.anothersizetv);

            // The dark theme uses the light folder icon and light text for the category heading
            // and the general heading.
            if (_usedarktheme) {
                directorynumbertv.setImage(R.drawable.folder_light_mtd);

                details.setTextColor(_context.getResources().getColor(R.color.lightsublabel));
                TextView general = (TextView) viewLayout.findViewById(R.id.general);
                general.setTextColor(_context.getResources().getColor(R.color.lightsublabel));
            }

            // the same case as for if (_tabs.get(position) == R.layout.properties_storage_tab)
            if (barsAreReady)
                setFilesNumbers();

        }

        // File tab: size, MIME type, path, date and permissions of a single file.
        if (_tabs.get(position) == R.layout.properties_file_tab) {

            sizetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.sizetv);

            // The size is known here only if the scan has finished. Otherwise onPostExecute writes
            // it into sizetv.
            if (barsAreReady && sizetv != null)
                sizetv.setSubLabelText(FileFunction.getBytesSize(totalsize));

            Properties_Icon_Element typetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.typetv);
            // The type comes from the extension of _dirPath, not from the file's contents.
            typetv.setSubLabelText(getMimeType(_dirPath));

            Properties_Icon_Element fullpathtv = (Properties_Icon_Element) viewLayout.findViewById(R.id.fullpathtv);
            if (_dirPath.startsWith(Environment.getExternalStorageDirectory().getPath() +"/.ixtetra/.trash"))
                fullpathtv.setSubLabelText(_dirPath.replace(Environment.getExternalStorageDirectory().getPath() +"/.ixtetra/.trash", _context.getText(R.string.recyclebin).toString()));
            else
                fullpathtv.setSubLabelText(_dirPath);

            Properties_Icon_Element moddatetv = (Properties_Icon_Element) viewLayout.findViewById(R.id.moddatetv);
            moddatetv.setSubLabelText(formattedDateString);

            Properties_Icon_Element permissionstv = (Properties_Icon_Element) viewLayout.findViewById(R.id.permissionstv);
            permissionstv.setSubLabelText(permissions);
            // permissions of entries inside a zip file can't be read, so they are hidden
            if (_mode.toLowerCase().endsWith(".zip"))
                permissionstv.setVisibility(View.GONE);

            // White icons for the dark theme. sizetv is bound a few lines above on this same page.
            if (_usedarktheme) {
                sizetv.setImage(R.drawable.ic_straighten_white_48dp);
                typetv.setImage(R.drawable.ic_insert_drive_file_white_48dp);
                fullpathtv.setImage(R.drawable.ic_link_white_48dp);
                moddatetv.setImage(R.drawable.ic_event_white_48dp);
                permissionstv.setImage(R.drawable.ic_people_white_48dp);
            }

        }

        // Sums tab. MD5 and SHA-1 are calculated only when their row is tapped, and each edit
        // field compares typed or pasted text against the result.
        if (_tabs.get(position) == R.layout.properties_sums_tab) {

            md5tv = (Properties_Icon_Element) viewLayout.findViewById(R.id.md5tv);
            EditText md5edittext = (EditText) viewLayout.findViewById(R.id.md5edittext);
            TintElements.tintEditText(md5edittext, _accent_color, _usedarktheme);

            final TextView md5errorlabel = (TextView) viewLayout.findViewById(R.id.md5errorlabel);

            md5copy = (ImageButton) viewLayout.findViewById(R.id.md5copy);
            // Copies nothing until the digest exists. The clip label names the algorithm.
            md5copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (md5 != null) {
                        ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("MD5", md5);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(_context, R.string.copiedtoclipboard, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Rechecks on every text change. Input must equal the lowercase hex digest exactly.
            // Before the digest exists, every edit shows as different.
            md5edittext.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if ((md5 != null) && (md5.equals(md5edittext.getText().toString()))) {
                        md5errorlabel.setText(_context.getResources().getString(R.string.thesame));
                        md5errorlabel.setTextColor(_context.getResources().getColor(R.color.errorlabelcorrect));
                        TintElements.tintEditText(md5edittext, "#ff2E7D32", _usedarktheme);
                    } else {
                        md5errorlabel.setText(_context.getResources().getString(R.string.notthesame));
                        md5errorlabel.setTextColor(_context.getResources().getColor(R.color.errorlabelincorrect));
                        TintElements.tintEditText(md5edittext, "#ffdd191d", _usedarktheme);
                    }
                    md5errorlabel.setVisibility(View.VISIBLE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // show an already calculated md5
            if (md5 != null) {
                md5tv.setSubLabelText(md5);
                md5edittext.setEnabled(true);
                md5copy.setVisibility(View.VISIBLE);
            }

            // Each tap starts a fresh calculation and enables the field at once. A match can show
            // only after the digest has arrived.
            md5tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    md5AsyncTask = new MD5AsyncTask();
                    md5AsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    md5edittext.setEnabled(true);
                }
            });

            // The SHA-1 row is wired the same way as MD5, with its own field, error label, copy
            // button and task.
            sha1tv = (Properties_Icon_Element) viewLayout.findViewById(R.id.sha1tv);
            EditText sha1edittext = (EditText) viewLayout.findViewById(R.id.sha1edittext);
            TintElements.tintEditText(sha1edittext, _accent_color, _usedarktheme);

            final TextView sha1errorlabel = (TextView) viewLayout.findViewById(R.id.sha1errorlabel);

            sha1copy = (ImageButton) viewLayout.findViewById(R.id.sha1copy);
            sha1copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sha1 != null) {
                        ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("SHA1", sha1);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(_context, R.string.copiedtoclipboard, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Same comparison as for MD5, this time against the SHA-1 digest.
            sha1edittext.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if ((sha1 != null) && (sha1.equals(sha1edittext.getText().toString()))) {
                        sha1errorlabel.setText(_context.getResources().getString(R.string.thesame));
                        sha1errorlabel.setTextColor(_context.getResources().getColor(R.color.errorlabelcorrect));
                        TintElements.tintEditText(sha1edittext, "#ff2E7D32", _usedarktheme);
                    } else {
                        sha1errorlabel.setText(_context.getResources().getString(R.string.notthesame));
                        sha1errorlabel.setTextColor(_context.getResources().getColor(R.color.errorlabelincorrect));
                        TintElements.tintEditText(sha1edittext, "#ffdd191d", _usedarktheme);

                    }
                    sha1errorlabel.setVisibility(View.VISIBLE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // show an already calculated sha1
            if (sha1 != null) {
                sha1tv.setSubLabelText(sha1);
                sha1edittext.setEnabled(true);
                sha1copy.setVisibility(View.VISIBLE);
            }

            // Starts a fresh SHA-1 calculation on every tap, as the MD5 row does.
            sha1tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sha1AsyncTask = new SHA1AsyncTask();
                    sha1AsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    sha1edittext.setEnabled(true);
                }
            });

            // The dark theme uses a light divider and white copy icons on a light ripple.
            if (_usedarktheme) {
                View divider = viewLayout.findViewById(R.id.divider);
                divider.setBackgroundColor(_context.getResources().getColor(R.color.lightdivider));

                md5copy.setImageResource(R.drawable.ic_content_copy_white_24dp);
                md5copy.setBackgroundResource(R.drawable.light_ripple_borderless);

                sha1copy.setImageResource(R.drawable.ic_content_copy_white_24dp);
                sha1copy.setBackgroundResource(R.drawable.light_ripple_borderless);
            }
        }

        // Top-files tab: the list of the largest files, with a spinner until the scan has
        // delivered them.
        if (_tabs.get(position) == R.layout.properties_topfiles_tab) {

            filelistview = (ListView) viewLayout.findViewById(R.id.filelistview);
            emptytext = (TextView) viewLayout.findViewById(R.id.emptytext);

            progressspinner = (ProgressBar) viewLayout.findViewById(R.id.progressspinner);
            TintElements.tintProgressBar(progressspinner, _accent_color);

            if (_usedarktheme && emptytext != null)
                emptytext.setTextColor(_context.getResources().getColor(R.color.lightsublabel));

            // If the scan has already finished, the list is bound now. Otherwise the spinner
            // shows, and for a folder setTopHeaviest hides it when onPostExecute runs.
            if (barsAreReady)
                setTopHeaviest();
            else if (progressspinner != null)
                progressspinner.setVisibility(View.VISIBLE);

        }

        // Extra tab. Label and value lists are built in step, one pair per row, and handed to
        // PropertiesListViewAdapter. The file's extension decides which metadata is read.
        if (_tabs.get(position) == R.layout.properties_extra_tab) {

            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<String> sublabels = new ArrayList<String>();

            if (file.getPath().toLowerCase().endsWith(".jpg") || file.getPath().toLowerCase().endsWith(".jpeg")) {
                ExifInterface exif;
                // The EXIF reader is created before any row is added. If it cannot open the file,
                // the tab shows no rows at all.
                try {
                    exif = new ExifInterface(file.getPath());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes only the image header. No pixels are allocated, and outWidth and
                    // outHeight receive the dimensions, or -1 if the image cannot be decoded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    labels.add(_activity.getResources().getString(R.string.imagewidth));
                    sublabels.add("" + width);
                    labels.add(_activity.getResources().getString(R.string.imageheight));
                    sublabels.add("" + height);
                    String orient = getExifTag(exif, ExifInterface.TAG_ORIENTATION);

                    // EXIF orientation codes 1, 3, 6 and 8 map to rotations of 0, 180, 90 and 270
                    // degrees. Any other code, including "?" for a missing tag, shows 0.
                    if (orient.equals("1")) {
                        labels.add(_activity.getResources().getString(R.string.orientation));
                        sublabels.add("0");
                    } else if (orient.equals("3")) {
                        labels.add(_activity.getResources().getString(R.string.orientation));
                        sublabels.add("180");
                    } else if (orient.equals("6")) {
                        labels.add(_activity.getResources().getString(R.string.orientation));
                        sublabels.add("90");
                    } else if (orient.equals("8")) {
                        labels.add(_activity.getResources().getString(R.string.orientation));
                        sublabels.add("270");
                    } else {
                        labels.add(_activity.getResources().getString(R.string.orientation));
                        sublabels.add("0");
                    }

                    labels.add(_activity.getResources().getString(R.string.maker));
                    sublabels.add(getExifTag(exif, ExifInterface.TAG_MAKE));
                    labels.add(_activity.getResources().getString(R.string.model));
                    sublabels.add(getExifTag(exif, ExifInterface.TAG_MODEL));

                    String fla = getExifTag(exif, ExifInterface.TAG_FLASH);
                    // A flash value of "1" shows as on and a missing tag shows as "?". Every other
                    // value shows as off.
                    if (fla.equals("1")) {
                        labels.add(_activity.getResources().getString(R.string.flash));
                        sublabels.add(_activity.getResources().getString(R.string.flashon));
                    } else if (fla.equals("?")) {
                        labels.add(_activity.getResources().getString(R.string.flash));
                        sublabels.add("?");
                    } else {
                        labels.add(_activity.getResources().getString(R.string.flash));
                        sublabels.add(_activity.getResources().getString(R.string.flashoff));
                    }

                    String balance = getExifTag(exif, ExifInterface.TAG_WHITE_BALANCE);
                    // A white balance value of "1" shows as manual and a missing tag shows as "?".
                    // Every other value shows as auto.
                    if (balance.equals("1")) {
                        labels.add(_activity.getResources().getString(R.string.whitebalance));
                        sublabels.add(_activity.getResources().getString(R.string.manual));
                    } else if (balance.equals("?")) {
                        labels.add(_activity.getResources().getString(R.string.whitebalance));
                        sublabels.add("?");
                    } else {
                        labels.add(_activity.getResources().getString(R.string.whitebalance));
                        sublabels.add(_activity.getResources().getString(R.string.auto));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (file.getPath().toLowerCase().endsWith(".png") || file.getPath().toLowerCase().endsWith(".bmp")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                labels.add(_activity.getResources().getString(R.string.imagewidth));
                sublabels.add("" + width);
                labels.add(_activity.getResources().getString(R.string.imageheight));
                sublabels.add("" + height);
            } else if (file.getPath().toLowerCase().endsWith(".apk")) {
                // Reads the package file without installing it. A null result, for a file that
                // cannot be parsed as a package, gives "?" for the name and both versions and adds
                // no permission section. The version code is turned into text only when info
                // exists.
                PackageInfo info = _activity.getPackageManager().getPackageArchiveInfo(_dirPath, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = null;
                String name = null;
                String vn = null;
                String vc = null;
                if (info != null) {
                    name = info.packageName;
                    vn = info.versionName;
                    vc = "" + info.versionCode;
                }
                if (name == null) name = "?";
                if (vn == null) vn = "?";
                if (vc == null) vc = "?";
                labels.add(_activity.getResources().getString(R.string.packagename));
                sublabels.add(name);
                labels.add(_activity.getResources().getString(R.string.versionname));
                sublabels.add(vn);
                labels.add(_activity.getResources().getString(R.string.versioncode));
                sublabels.add(vc);
                if (info != null) {
                    requestedPermissions = info.requestedPermissions;
                    // A header row followed by one row per requested permission. The labels
                    // "header" and "permission" are markers for the list adapter, not text that is
                    // shown.
                    labels.add("header");
                    sublabels.add(_activity.getResources().getString(R.string.permissions));
                    if (requestedPermissions != null) {
                        for (int i = 0; i < requestedPermissions.length; i++) {
                            labels.add("permission");
                            sublabels.add(requestedPermissions[i]);
                        }
                    }
                }
            } else if (file.getPath().toLowerCase().endsWith(".mp3") || file.getPath().toLowerCase().endsWith(".wav") || file.getPath().toLowerCase().endsWith(".m4a")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    // A failure to set the source is only printed, and the tab goes on with
                    // whatever the metadata reads return. Each value that comes back null shows as
                    // "?".
                    mmr.setDataSource(_dirPath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                if (artist == null) artist = "?";
                String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                if (album == null) album = "?";
                String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (title == null) title = "?";
                labels.add(_activity.getResources().getString(R.string.artist));
                sublabels.add(artist);
                labels.add(_activity.getResources().getString(R.string.album));
                sublabels.add(album);
                labels.add(_activity.getResources().getString(R.string.title));
                sublabels.add(title);
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String out = "?";
                // The duration is in milliseconds. Example: 185432 gives 3 minutes from 185432 /
                // 60000 and 5 seconds from 5432 / 1000, shown as "3m 5s" with no zero padding.
                if (duration != null) {
                    long dur = Long.parseLong(duration);
                    String seconds = String.valueOf((dur % 60000) / 1000);
                    String minutes = String.valueOf(dur / 60000);
                    out = minutes + "m " + seconds + "s";
                }
                labels.add(_activity.getResources().getString(R.string.duration));
                sublabels.add(out);
                // release() declares IOException on newer platforms
                try {
                    mmr.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            ListView listview = (ListView) viewLayout.findViewById(R.id.listview);
            listview.setDividerHeight(0);
            PropertiesListViewAdapter adapter = new PropertiesListViewAdapter(_activity, R.layout.propertieslistviewrow, R.id.label, labels, sublabels);
            listview.setAdapter(adapter);

        }

        // Permissions tab: nine checkboxes, the current and pending octal numbers, and the apply
        // button.
        if (_tabs.get(position) == R.layout.properties_permissions_tab) {

            userread = (CheckBox) viewLayout.findViewById(R.id.userread);
            TintElements.tintCheckBox(userread, _accent_color, _usedarktheme);
            userwrite = (CheckBox) viewLayout.findViewById(R.id.userwrite);
            TintElements.tintCheckBox(userwrite, _accent_color, _usedarktheme);
            userexecute = (CheckBox) viewLayout.findViewById(R.id.userexecute);
            TintElements.tintCheckBox(userexecute, _accent_color, _usedarktheme);
            groupread = (CheckBox) viewLayout.findViewById(R.id.groupread);
            TintElements.tintCheckBox(groupread, _accent_color, _usedarktheme);
            groupwrite = (CheckBox) viewLayout.findViewById(R.id.groupwrite);
            TintElements.tintCheckBox(groupwrite, _accent_color, _usedarktheme);
            groupexecute = (CheckBox) viewLayout.findViewById(R.id.groupexecute);
            TintElements.tintCheckBox(groupexecute, _accent_color, _usedarktheme);
            otherread = (CheckBox) viewLayout.findViewById(R.id.otherread);
            TintElements.tintCheckBox(otherread, _accent_color, _usedarktheme);
            otherwrite = (CheckBox) viewLayout.findViewById(R.id.otherwrite);
            TintElements.tintCheckBox(otherwrite, _accent_color, _usedarktheme);
            otherexecute = (CheckBox) viewLayout.findViewById(R.id.otherexecute);
            TintElements.tintCheckBox(otherexecute, _accent_color, _usedarktheme);
            chmodnumber = (TextView) viewLayout.findViewById(R.id.chmodnumber);
            tempchmodnumber = (TextView) viewLayout.findViewById(R.id.tempchmodnumber);
            changechmodbutton = (Button) viewLayout.findViewById(R.id.button);

            // button colors for the enabled and disabled state
            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_enabled}, // enabled
                    new int[] {-android.R.attr.state_enabled}, // disabled
            };
            // The disabled background color has one variant for the light theme and one for the
            // dark theme.
            int disableColor = Color.parseColor("#1f000000");
            if (_usedarktheme) {
                disableColor = Color.parseColor("#1fffffff");
            }
            int[] colors = new int[] {
                    Color.parseColor(_accent_color),
                    disableColor
            };
            // ColorStateList uses the first state set that matches, so an enabled button takes the
            // accent color and any other button takes the disabled color.
            ColorStateList colorslist = new ColorStateList(states, colors);
            ViewCompat.setBackgroundTintList(changechmodbutton, colorslist);

            // Applies the pending mode only with root access, and only when it differs from the
            // mode now on disk. A writable path is changed directly. Otherwise the mount line of
            // its partition is checked: its fourth space-separated token is the first mount
            // option, and "ro" opens the remount dialog instead. Example: the line "dev /system
            // ext4 ro" yields "ro". When the lookup fails, checkRORW returns "xx xx xx xx", whose
            // fourth token is "xx", so chmod is tried.
            changechmodbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((!temppermissions.equals(getPermissions(_dirPath))) && rootaccess) {
                        File f = new File(_dirPath);
                        if (f.canWrite())
                            changeChmod();
                        else {
                            String rorw = checkRORW(f.getPath());
                            if (rorw.split(" ")[3].equals("ro")) {
                                FileFunction.remountDialog(_context, rorw, "permissions");
                            } else {
                                changeChmod();
                            }
                        }
                    }
                }
            });

            // Without root the boxes only display the mode, and the apply button is removed.
            if (!rootaccess) {
                userread.setEnabled(false);
                userwrite.setEnabled(false);
                userexecute.setEnabled(false);
                groupread.setEnabled(false);
                groupwrite.setEnabled(false);
                groupexecute.setEnabled(false);
                otherread.setEnabled(false);
                otherwrite.setEnabled(false);
                otherexecute.setEnabled(false);
                changechmodbutton.setVisibility(View.GONE);
            }

            // Each listener rewrites one character of temppermissions, recomputes the pending
            // octal with getChmod and compares it with the current octal. Example: current
            // rw-r--r-- is 644; unchecking group read gives rw----r--, which is 604, so the
            // pending number shows beside a smaller current one and the button is enabled.
            // getChmod sets the boxes again, but setChecked notifies listeners only when a state
            // changes, so this does not loop.
            userread.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(0, 'r');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(0, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // User write bit at index 1, handled with the same steps as user read.
            userwrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(1, 'w');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(1, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // User execute bit at index 2; checking it writes x, unchecking writes -.
            userexecute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(2, 'x');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(2, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // Group read bit at index 3, the first character of the group triple.
            groupread.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(3, 'r');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(3, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // Group write bit at index 4.
            groupwrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(4, 'w');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(4, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // Group execute bit at index 5, the last character of the group triple.
            groupexecute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(5, 'x');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(5, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // Other read bit at index 6, the first character of the other triple.
            otherread.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(6, 'r');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(6, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // Other write bit at index 7.
            otherwrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(7, 'w');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(7, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // Other execute bit at index 8, the last of the nine characters.
            otherexecute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    StringBuilder newPerm = new StringBuilder(temppermissions);
                    if ((isChecked)) {
                        newPerm.setCharAt(8, 'x');
                        temppermissions = newPerm.toString();
                    } else {
                        newPerm.setCharAt(8, '-');
                        temppermissions = newPerm.toString();
                    }
                    tempchmodnumber.setText(getChmod(temppermissions));
                    if ( tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.GONE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        changechmodbutton.setEnabled(false);
                    } else if (! tempchmodnumber.getText().toString().equals(chmodnumber.getText().toString())){
                        tempchmodnumber.setVisibility(View.VISIBLE);
                        chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        changechmodbutton.setEnabled(true);
                    }
                }
            });

            // getChmod also checks the boxes to match permissions, which fires the listener of
            // every box whose state changes. Those listeners compare against chmodnumber before it
            // holds this value, so the pending number and the button are reset afterwards to the
            // unchanged state.
            chmodnumber.setText(getChmod(permissions));

            tempchmodnumber.setVisibility(View.GONE);
            chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            changechmodbutton.setEnabled(false);

        }

        // Added only once its views are bound; instantiateItem is expected to add the page to the
        // container itself.
        container.addView(viewLayout);

        // Dark-theme colors for views that exist only in some layouts, so every lookup is checked
        // for null.
        if (_usedarktheme) {
            TextView rtxt = (TextView) viewLayout.findViewById(R.id.rtxt);
            TextView wtxt = (TextView) viewLayout.findViewById(R.id.wtxt);
            TextView xtxt = (TextView) viewLayout.findViewById(R.id.xtxt);
            if (rtxt != null)
                rtxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
            if (wtxt != null)
                wtxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
            if (xtxt != null)
                xtxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
            TextView usertxt = (TextView) viewLayout.findViewById(R.id.usertxt);
            TextView grouptxt = (TextView) viewLayout.findViewById(R.id.grouptxt);
            TextView othertxt = (TextView) viewLayout.findViewById(R.id.othertxt);
            if (usertxt != null)
                usertxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
            if (grouptxt != null)
                grouptxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
            if (othertxt != null)
                othertxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));

            View divider = viewLayout.findViewById(R.id.divider);
            if (divider != null)
                divider.setBackgroundColor(_context.getResources().getColor(R.color.lightdivider));

            TextView chmodnumbertxt = (TextView) viewLayout.findViewById(R.id.chmodnumbertxt);
            if (chmodnumbertxt != null)
                chmodnumbertxt.setTextColor(_context.getResources().getColor(R.color.lightlabel));
            // tempchmodnumber and chmodnumber are static and may belong to a permissions page
            // built earlier, so they are recolored even when this page is another tab.
            if (tempchmodnumber != null)
                tempchmodnumber.setTextColor(_context.getResources().getColor(R.color.lightlabel));
            if (chmodnumber != null)
                chmodnumber.setTextColor(_context.getResources().getColor(R.color.lightsublabel));
        }

        return viewLayout;
    }

    /**
     * Background scan of the inspected path. doInBackground computes totalsize and fills the
     * category counters, the directory and file counts and filepath while holding the filepath
     * lock. onPostExecute runs on the UI thread, pushes the results into whatever views exist and
     * sets barsAreReady. A cancelled task gets no onPostExecute call, so it never touches the
     * views.
     */
    private class SizeAsyncTask extends AsyncTask <Void, Void, Void> {
        public SizeAsyncTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A cancelled scan stops at once and leaves the counters to the newer adapter.
            synchronized (filepath) {
                if (isCancelled())
                    return null;

                // Read from disk. For a folder, dirSize walks the tree and fills every counter;
                // for a file only totalsize is set. A _dirPath equal to _mode is also read from
                // disk.
                if (_mode.equals("file") || _mode.equals("home") || _mode.equals("search") || _dirPath.equals(_mode)) {
                    if (file.isDirectory()) {
                        totalsize = dirSize(file);
                    } else {
                        totalsize = file.length();
                    }
                // if mode of properties opening is different from "file", "home" or "search" then it means that we might have entry selected from zip file
                // dirPath will be different from mode (mode will be zip file) or will be the same (if current file list is from normal dir or we selected whole zip archive)
                // if entry is selected we have to make sure that mode is zip file to get zip entry size
                } else {
                    if (_mode.toLowerCase().endsWith(".zip")) {
                        // Only archives ending in .zip are read; for any other mode totalsize
                        // stays 0. ZipEntry reports a name ending in "/" as a directory, so a
                        // folder entry is summed together with its contents, while a file entry
                        // gives its own size.
                        ZipEntry entry = new ZipEntry(_dirPath);
                        if (entry.isDirectory()) {
                            totalsize = getZipEntryDirSize(_mode, _dirPath);
                        } else {
                             totalsize = getZipEntrySize(_mode, _dirPath);
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Folders, whether in an archive or on disk, refresh the storage bars, the category rows
         * and the top-files list. Single files update only the size row. The same trailing-slash
         * rule as in doInBackground decides what a zip entry is.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (_mode.toLowerCase().endsWith(".zip")) {
                ZipEntry filezip = new ZipEntry(_dirPath);
                if (filezip.isDirectory()) {
                    fillBars();
                    setFilesNumbers();
                    setTopHeaviest();
                } else {
                    if (sizetv != null)
                        sizetv.setSubLabelText(FileFunction.getBytesSize(totalsize));
                }
            } else {
                if (file.isDirectory()){
                    fillBars();
                    setFilesNumbers();
                    setTopHeaviest();
                } else {
                    if (sizetv != null)
                        sizetv.setSubLabelText(FileFunction.getBytesSize(totalsize));
                }
            }

            // Set last, so any page built from now on reads the counters itself instead of waiting
            // for the scan.
            barsAreReady = true;
        }
    }

    /**
     * Redraws the storage bars from the category sizes. It is called by the storage tab when the
     * scan is already done, by onPostExecute and by removeFromList, so it also refreshes the total
     * label outside home mode.
     */
    private static void fillBars() {

        if (!_mode.equals("home")) {
            // Outside home mode the used part is the whole scanned size, so the bars together fill
            // the full width.
            finalused = totalsize;
            finaltotal = totalsize;
            if (totalsizetv != null)
                totalsizetv.setText(FileFunction.getBytesSize(totalsize));
            }

        long sum = appssize + documentssize + sheetssize + presentationssize + pdfssize + textssize + imagessize + videossize + booksize + musicsize + archivessize + anothersize;

        long appssize_ = appssize;
        long documentssize_ = documentssize;
        long sheetssize_ = sheetssize;
        long presentationssize_ = presentationssize;
        long pdfssize_ = pdfssize;
        long textssize_ = textssize;
        long imagessize_ = imagessize;
        long videossize_ = videossize;
        long bookssize_ = booksize;
        long musicsize_ = musicsize;
        long archivessize_ = archivessize;
        long anothersize_ = anothersize;

        // Each category is rescaled so the bars together span finalused rather than the total the
        // scan found. Integer division truncates each share, so the other bar takes whatever is
        // left, and the twelve values then add up exactly to finalused. Example: finalused 1000,
        // apps 100, documents 200 and nothing else, so sum is 300. Apps becomes 333 and documents
        // 666, and the other bar gets 1000 - 999 = 1. When sum is 0, the raw sizes pass through
        // unchanged.
        if (sum != 0){
            appssize_ = appssize * finalused / sum;
            documentssize_ = documentssize * finalused / sum;
            sheetssize_ = sheetssize * finalused / sum;
            presentationssize_ = presentationssize * finalused / sum;
            pdfssize_ = pdfssize * finalused / sum;
            textssize_ = textssize * finalused / sum;
            imagessize_ = imagessize * finalused / sum;
            videossize_ = videossize * finalused / sum;
            bookssize_ = booksize * finalused / sum;
            musicsize_ = musicsize * finalused / sum;
            archivessize_ = archivessize * finalused / sum;
            anothersize_ = finalused - (appssize_ + documentssize_ + sheetssize_ + presentationssize_ + pdfssize_ + textssize_ + imagessize_ + videossize_ + bookssize_ + musicsize_ + archivessize_);
        }

        // Widths are measured against finaltotal. In home mode the bars span only the used share
        // of the volume; elsewhere finalused equals finaltotal.
        setBarProgress(appssize_, documentssize_, sheetssize_, presentationssize_, pdfssize_, textssize_, imagessize_, videossize_, bookssize_, musicsize_, archivessize_, anothersize_, finaltotal);
    }

    /**
     * Writes the counts into the file types tab if that tab has been built. A category with no
     * files is hidden rather than shown as 0, and it stays hidden on that view. The heading is
     * hidden when no files were found. Example: three PDFs totalling 1500000 bytes show as 3
     * followed by the formatted size in parentheses.
     */
    private static void setFilesNumbers() {

        if (directorynumbertv != null)
            directorynumbertv.setSubLabelText(directorynumber + "");
        if (filenumbertv != null)
            filenumbertv.setSubLabelText(filenumber + "");
        if (filenumber == 0 && details != null)
            details.setVisibility(View.GONE);

        if (appssizetv != null) {
            if (appsnumber == 0) {
                appssizetv.setVisibility(View.GONE);
            } else {
                appssizetv.setSubLabelText(appsnumber + " (" + FileFunction.getBytesSize(appssize) + ")");
            }
        }

        if (documentssizetv != null) {
            if (documentsnumber == 0) {
                documentssizetv.setVisibility(View.GONE);
            } else {
                documentssizetv.setSubLabelText(documentsnumber + " (" + FileFunction.getBytesSize(documentssize) + ")");
            }
        }

        if (sheetssizetv != null) {
            if (sheetsnumber == 0) {
                sheetssizetv.setVisibility(View.GONE);
            } else {
                sheetssizetv.setSubLabelText(sheetsnumber + " (" + FileFunction.getBytesSize(sheetssize) + ")");
            }
        }

        if (presentationssizetv != null) {
            if (presentationsnumber == 0) {
                presentationssizetv.setVisibility(View.GONE);
            } else {
                presentationssizetv.setSubLabelText(presentationsnumber + " (" + FileFunction.getBytesSize(presentationssize) + ")");
            }
        }

        if (pdfssizetv != null) {
            if (pdfsnumber == 0) {
                pdfssizetv.setVisibility(View.GONE);
            } else {
                pdfssizetv.setSubLabelText(pdfsnumber + " (" + FileFunction.getBytesSize(pdfssize) + ")");
            }
        }

        if (textssizetv != null) {
            if (textsnumber == 0) {
                textssizetv.setVisibility(View.GONE);
            } else {
                textssizetv.setSubLabelText(textsnumber + " (" + FileFunction.getBytesSize(textssize) + ")");
            }
        }

        if (imagessizetv != null) {
            if (imagesnumber == 0) {
                imagessizetv.setVisibility(View.GONE);
            } else {
                imagessizetv.setSubLabelText(imagesnumber + " (" + FileFunction.getBytesSize(imagessize) + ")");
            }
        }

        if (videossizetv != null) {
            if (videosnumber == 0) {
                videossizetv.setVisibility(View.GONE);
            } else {
                videossizetv.setSubLabelText(videosnumber + " (" + FileFunction.getBytesSize(videossize) + ")");
            }
        }

        if (bookssizetv != null) {
            if (booksnumber == 0) {
                bookssizetv.setVisibility(View.GONE);
            } else {
                bookssizetv.setSubLabelText(booksnumber + " (" + FileFunction.getBytesSize(booksize) + ")");
            }
        }

        if (musicsizetv != null) {
            if (musicnumber == 0) {
                musicsizetv.setVisibility(View.GONE);
            } else {
                musicsizetv.setSubLabelText(musicnumber + " (" + FileFunction.getBytesSize(musicsize) + ")");
            }
        }

        if (archivessizetv != null) {
            if (archivesnumber == 0) {
                archivessizetv.setVisibility(View.GONE);
            } else {
                archivessizetv.setSubLabelText(archivesnumber + " (" + FileFunction.getBytesSize(archivessize) + ")");
            }
        }

        if (anothersizetv != null) {
            if (anothernumber == 0) {
                anothersizetv.setVisibility(View.GONE);
            } else {
                anothersizetv.setSubLabelText(anothernumber + " (" + FileFunction.getBytesSize(anothersize) + ")");
            }
        }

    }

    /**
     * Binds the top-files list and hides the spinner. The adapter is given the filepath list, and
     * removeFromList notifies the adapter after it removes a path from that list.
     */
    private static void setTopHeaviest() {

        if (filelistview != null) {
            filelistview.setDividerHeight(0);

            filelistview.setOnItemClickListener(onItemClickListener);

            fileadapter = new PropertiesFileAdapter(_activity, R.layout.propertiesfilelistrow, filepath);

            filelistview.setAdapter(fileadapter);

            fileadapter.setOnItemMenuClickListener(onItemMenuClickListener);

        }

        // An empty filepath means the scan found no files, which is shown as the empty-folder
        // message.
        if (emptytext != null)
            if (filepath.isEmpty()) {
                emptytext.setText(_context.getResources().getString(R.string.emptyfolder));
                emptytext.setVisibility(View.VISIBLE);
            } else
                emptytext.setVisibility(View.GONE);

        if (progressspinner != null)
            progressspinner.setVisibility(View.GONE);

    }

    /**
     * A row's menu button carries the row position as its tag. The path at that position in
     * filepath gets the popup menu.
     */
    private static View.OnClickListener onItemMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            showPopupContextMenu(v, filepath.get(position));
        }
    };

    /**
     * Opens the tapped file through FileFunction.openFile.
     */
    private static AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            File f = new File(filepath.get(position));
            FileFunction.openFile(_context, f);
        }
    };

    /**
     * Menu for one top-files row, with delete and open-location entries. Both hand the file to the
     * hosting activity, which is cast to the app's main activity type, so the properties view must
     * be shown from that activity.
     */
    private static void showPopupContextMenu(View v, final String dirPath) {
        PopupMenu popupMenu;
        popupMenu = new PopupMenu(_activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.propertiesmenu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // This field shadows the adapter's static file, so the menu acts on the row's path and
            // not on the inspected one.
            File file = new File(dirPath);
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean ret = false;
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Captured before deletion, because File.length returns 0 once the file is
                        // gone. removeFromList subtracts this value.
                        deletingfilesize = file.length();
                        ((IxteTraActivity) _activity).deleteFile(file, dirPath);
                        ret = true;
                        break;
                    case R.id.openlocation:
                        ((IxteTraActivity) _activity).openLocation(file);
                        // The properties dialog closes after navigating to the file's folder.
                        PropertiesWindow.closeDialog();
                        ret = true;
                        break;
                }
                return ret;
            }
        });
        popupMenu.show();
    }

    /**
     * Removes a deleted path from the top-files list, takes its size and one count out of the
     * totals and out of its category, then redraws the bars. It uses deletingfilesize from the
     * popup menu, so it matches the file whose delete was last started there. Example: deleting a
     * 5000000-byte "clip.MP4" lowers totalsize and videossize by 5000000, and filenumber and
     * videosnumber by one.
     */
    public static void removeFromList(String dirPath) {
        // _mode is null until a properties adapter has been created
        if (_mode != null) {
            if (filepath.contains(dirPath)) {
                filepath.remove(filepath.indexOf(dirPath));
                if (fileadapter != null)
                    fileadapter.notifyDataSetChanged();
            }

            // The totals are adjusted even when the path was not in the list.
            totalsize = totalsize - deletingfilesize;
            filenumber = filenumber - 1;
            // The category rules repeat those of dirSize and are checked in the same order.
            if (dirPath.toLowerCase().endsWith(".apk")) {
                appssize = appssize - deletingfilesize;
                appsnumber = appsnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".doc") || dirPath.toLowerCase().endsWith(".docx")) {
                documentssize = documentssize - deletingfilesize;
                documentsnumber = documentsnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".xls") || dirPath.toLowerCase().endsWith(".xlsx")) {
                sheetssize = sheetssize - deletingfilesize;
                sheetsnumber = sheetsnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".ppt") || dirPath.toLowerCase().endsWith(".pptx")) {
                presentationssize = presentationssize - deletingfilesize;
                presentationsnumber = presentationsnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".pdf")) {
                pdfssize = pdfssize - deletingfilesize;
                pdfsnumber = pdfsnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".txt") || dirPath.toLowerCase().endsWith(".rtf") || dirPath.toLowerCase().endsWith(".xml") || dirPath.toLowerCase().endsWith(".java") || dirPath.toLowerCase().endsWith(".css") || dirPath.toLowerCase().endsWith(".html") || dirPath.toLowerCase().endsWith(".htm")) {
                textssize = textssize - deletingfilesize;
                textsnumber = textsnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".png") || dirPath.toLowerCase().endsWith(".jpg") || dirPath.toLowerCase().endsWith(".jpeg") || dirPath.toLowerCase().endsWith(".bmp") ||  dirPath.toLowerCase().endsWith(".gif")) {
                imagessize = imagessize - deletingfilesize;
                imagesnumber = imagesnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".mp4") || dirPath.toLowerCase().endsWith(".avi") || dirPath.toLowerCase().endsWith(".3gp") || dirPath.toLowerCase().endsWith(".flv") || dirPath.toLowerCase().endsWith(".mkv")) {
                videossize = videossize - deletingfilesize;
                videosnumber = videosnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".epub") || dirPath.toLowerCase().endsWith(".djv") || dirPath.toLowerCase().endsWith(".djvu")) {
                booksize = booksize - deletingfilesize;
                booksnumber = booksnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".mp3") || dirPath.toLowerCase().endsWith(".wma") || dirPath.toLowerCase().endsWith(".m4a") || dirPath.toLowerCase().endsWith(".ogg") || dirPath.toLowerCase().endsWith(".wav")) {
                musicsize = musicsize - deletingfilesize;
                musicnumber = musicnumber - 1;
            } else if (dirPath.toLowerCase().endsWith(".zip") || dirPath.toLowerCase().endsWith(".rar") || dirPath.toLowerCase().endsWith(".tar") || dirPath.toLowerCase().endsWith(".tar.gz")) {
                archivessize = archivessize - deletingfilesize;
                archivesnumber = archivesnumber - 1;
            } else {
                anothersize = anothersize - deletingfilesize;
                anothernumber = anothernumber - 1;
            }
            fillBars();
        }
    }

    /**
     * Recursively sums regular file lengths below dir on the scan thread. It counts each subfolder
     * and each file, adds each file to its category and offers it to topHeaviest. A missing or
     * unreadable folder, or one whose listing returns null, adds 0. Example: a folder holding
     * a.pdf of 100 bytes and sub/b.txt of 50 bytes returns 150 and counts one folder and two
     * files.
     */
    private long dirSize(File dir) {

        long bytesdir = 0;

        if (dir.exists() && dir.canRead()) {

            File[] fileList = dir.listFiles();

            if (fileList != null)

                // A cancelled scan is interrupted and stops here.
                for (int i = 0; i < fileList.length && !Thread.currentThread().isInterrupted(); i++) {

                    // A subfolder's contents are summed first and then the subfolder is counted.
                    // The subfolder adds no length of its own to the total.
                    if ((fileList[i].isDirectory())) {

                        bytesdir += dirSize(fileList[i]);

                        directorynumber = directorynumber + 1;

                    } else {

                        bytesdir += fileList[i].length();

                        topHeaviest(fileList[i]);

                        filenumber = filenumber + 1;

                        // The first matching branch wins, and the test uses the lowercased whole
                        // path. So "Notes.TXT" counts as text and "data.tar.gz" as an archive,
                        // while "x.gz" falls into the other category.
                        if (fileList[i].getPath().toLowerCase().endsWith(".apk")) {
                            appssize += fileList[i].length();
                            appsnumber = appsnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".doc") || fileList[i].getPath().toLowerCase().endsWith(".docx")) {
                            documentssize += fileList[i].length();
                            documentsnumber = documentsnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".xls") || fileList[i].getPath().toLowerCase().endsWith(".xlsx")) {
                            sheetssize += fileList[i].length();
                            sheetsnumber = sheetsnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".ppt") || fileList[i].getPath().toLowerCase().endsWith(".pptx")) {
                            presentationssize += fileList[i].length();
                            presentationsnumber = presentationsnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".pdf")) {
                            pdfssize += fileList[i].length();
                            pdfsnumber = pdfsnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".txt") || fileList[i].getPath().toLowerCase().endsWith(".rtf") || fileList[i].getPath().toLowerCase().endsWith(".xml") || fileList[i].getPath().toLowerCase().endsWith(".java") || fileList[i].getPath().toLowerCase().endsWith(".css") || fileList[i].getPath().toLowerCase().endsWith(".html") || fileList[i].getPath().toLowerCase().endsWith(".htm")) {
                            textssize += fileList[i].length();
                            textsnumber = textsnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".png") || fileList[i].getPath().toLowerCase().endsWith(".jpg") || fileList[i].getPath().toLowerCase().endsWith(".jpeg") || fileList[i].getPath().toLowerCase().endsWith(".bmp") || fileList[i].getPath().toLowerCase().endsWith(".gif")) {
                            imagessize += fileList[i].length();
                            imagesnumber = imagesnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".mp4") || fileList[i].getPath().toLowerCase().endsWith(".avi") || fileList[i].getPath().toLowerCase().endsWith(".3gp") || fileList[i].getPath().toLowerCase().endsWith(".flv") || fileList[i].getPath().toLowerCase().endsWith(".mkv")) {
                            videossize += fileList[i].length();
                            videosnumber = videosnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".epub") || fileList[i].getPath().toLowerCase().endsWith(".djv") || fileList[i].getPath().toLowerCase().endsWith(".djvu")) {
                            booksize += fileList[i].length();
                            booksnumber = booksnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".mp3") || fileList[i].getPath().toLowerCase().endsWith(".wma") || fileList[i].getPath().toLowerCase().endsWith(".m4a") || fileList[i].getPath().toLowerCase().endsWith(".ogg") || fileList[i].getPath().toLowerCase().endsWith(".wav")) {
                            musicsize += fileList[i].length();
                            musicnumber = musicnumber + 1;
                        } else if (fileList[i].getPath().toLowerCase().endsWith(".zip") || fileList[i].getPath().toLowerCase().endsWith(".rar") || fileList[i].getPath().toLowerCase().endsWith(".tar") || fileList[i].getPath().toLowerCase().endsWith(".tar.gz")) {
                            archivessize += fileList[i].length();
                            archivesnumber = archivesnumber + 1;
                        } else {
                            anothersize += fileList[i].length();
                            anothernumber = anothernumber + 1;
                        }

                    }
                }
        }

        return bytesdir;
    }

    /**
     * Sums the stored sizes of all entries under the folder entry name, a path ending in "/", and
     * fills the file and category counters for the files under it. Subfolders are counted first by
     * getZipDirectoryNumber. The top-files list is not filled here, so filepath stays empty for a
     * zip folder.
     */
    private long getZipEntryDirSize(String mode, String name) {

        long bytesdir = 0;

        getZipDirectoryNumber(name);

        ZipFile zf = null;

        try {
            zf = new ZipFile(mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (zf != null)

            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements() && !Thread.currentThread().isInterrupted(); ) {

                ZipEntry entry = entries.nextElement();

                String zippath = entry.getName();
                // Stored names may lack a leading slash, so every entry is compared in
                // slash-prefixed form. Example: stored "docs/a.pdf" becomes "/docs/a.pdf", which
                // starts with "/docs/".
                if (!zippath.startsWith("/"))
                    zippath = "/" + zippath;

                // Every entry under name adds its size, folder entries included. Only entries that
                // are not folders are counted as files.
                if (zippath.startsWith(name))
                    bytesdir += entry.getSize();

                if (!entry.isDirectory()) {

                    if (zippath.startsWith(name))
                        filenumber = filenumber + 1;

                    // The category is tested on the stored name and counted only for entries under
                    // name. The extensions match those of dirSize.
                    if (entry.getName().toLowerCase().endsWith(".apk")) {
                        if (zippath.startsWith(name)) {
                            appssize = appssize + entry.getSize();
                            appsnumber = appsnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".doc") || entry.getName().toLowerCase().endsWith(".docx")) {
                        if (zippath.startsWith(name)) {
                            documentssize = documentssize + entry.getSize();
                            documentsnumber = documentsnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".xls") || entry.getName().toLowerCase().endsWith(".xlsx")) {
                        if (zippath.startsWith(name)) {
                            sheetssize = sheetssize + entry.getSize();
                            sheetsnumber = sheetsnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".ppt") || entry.getName().toLowerCase().endsWith(".pptx")) {
                        if (zippath.startsWith(name)) {
                            presentationssize = presentationssize + entry.getSize();
                            presentationsnumber = presentationsnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".pdf")) {
                        if (zippath.startsWith(name)) {
                            pdfssize = pdfssize + entry.getSize();
                            pdfsnumber = pdfsnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".txt") || entry.getName().toLowerCase().endsWith(".rtf") || entry.getName().toLowerCase().endsWith(".xml") || entry.getName().toLowerCase().endsWith(".java") || entry.getName().toLowerCase().endsWith(".css") || entry.getName().toLowerCase().endsWith(".html") || entry.getName().toLowerCase().endsWith(".htm")) {
                        if (zippath.startsWith(name)) {
                            textssize = textssize + entry.getSize();
                            textsnumber = textsnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".png") || entry.getName().toLowerCase().endsWith(".jpg") || entry.getName().toLowerCase().endsWith(".jpeg") || entry.getName().toLowerCase().endsWith(".bmp") || entry.getName().toLowerCase().endsWith(".gif")) {
                        if (zippath.startsWith(name)) {
                            imagessize = imagessize + entry.getSize();
                            imagesnumber = imagesnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".mp4") || entry.getName().toLowerCase().endsWith(".avi") || entry.getName().toLowerCase().endsWith(".3gp") || entry.getName().toLowerCase().endsWith(".flv") || entry.getName().toLowerCase().endsWith(".mkv")) {
                        if (zippath.startsWith(name)) {
                            videossize = videossize + entry.getSize();
                            videosnumber = videosnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".epub") || entry.getName().toLowerCase().endsWith(".djv") || entry.getName().toLowerCase().endsWith(".djvu")) {
                        if (zippath.startsWith(name)) {
                            booksize = booksize + entry.getSize();
                            booksnumber = booksnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".mp3") || entry.getName().toLowerCase().endsWith(".wma") || entry.getName().toLowerCase().endsWith(".m4a") || entry.getName().toLowerCase().endsWith(".ogg") || entry.getName().toLowerCase().endsWith(".wav")) {
                        if (zippath.startsWith(name)) {
                            musicsize = musicsize + entry.getSize();
                            musicnumber = musicnumber + 1;
                        }
                    } else if (entry.getName().toLowerCase().endsWith(".zip") || entry.getName().toLowerCase().endsWith(".rar") || entry.getName().toLowerCase().endsWith(".tar") || entry.getName().toLowerCase().endsWith(".tar.gz")) {
                        if (zippath.startsWith(name)) {
                            archivessize = archivessize + entry.getSize();
                            archivesnumber = archivesnumber + 1;
                        }
                    } else {
                        if (zippath.startsWith(name)) {
                            anothersize = anothersize + entry.getSize();
                            anothernumber = anothernumber + 1;
                        }
                    }
                }

            }

        return bytesdir;
    }

    /**
     * Looks up the entry under name first without a leading slash, then with one. If neither
     * exists, a new ZipEntry is made, and its unset size is reported as -1.
     */
    private long getZipEntrySize(String mode, String name) {

        ZipFile file = null;

        try {
            file = new ZipFile(mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (name.startsWith("/"))
            name = name.substring(1, name.length());

        // entries may be stored with or without a leading slash
        ZipEntry entry = file.getEntry(name);

        if (entry == null)
            entry = file.getEntry("/" + name);

        if (entry == null)
            entry = new ZipEntry(name);

        return entry.getSize();

    }

    /**
     * Same lookup as getZipEntrySize, but returns the entry's modification time in milliseconds.
     * An entry that is not found yields -1, the unset time of a new ZipEntry.
     */
    private long getZipEntryTime(String mode, String name) {

        ZipFile file = null;

        try {
            file = new ZipFile(mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (name.startsWith("/"))
            name = name.substring(1, name.length());

        // entries may be stored with or without a leading slash
        ZipEntry entry = file.getEntry(name);

        if (entry == null)
            entry = file.getEntry("/" + name);

        if (entry == null)
            entry = new ZipEntry(name);

        return entry.getTime();

    }

    /**
     * Counts subdirectories under name, recursively, adding to directorynumber. An entry below
     * name counts its first path segment after name as a subdirectory only if more path follows
     * it. counteddirs keeps each one to a single count at this level. Example: with name "/a/",
     * entries "/a/b/c.txt" and "/a/b/d.txt" count "/a/b/" once, then recurse into it. The archive
     * is reopened at every level.
     */
    private void getZipDirectoryNumber(String name) {

        ZipFile zf = null;
        ArrayList<String> counteddirs = new ArrayList<>();

        try {
            zf = new ZipFile(_mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (zf != null)
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements() && !Thread.currentThread().isInterrupted(); ) {

                ZipEntry entry = entries.nextElement();

                String zippath = entry.getName();
                if (!zippath.startsWith("/"))
                    zippath = "/" + zippath;

                if (zippath.startsWith(name)) {
                    String dirToAdd = name + zippath.substring(name.length(), zippath.length()).split("/")[0] + "/";
                    if (zippath.substring(name.length(), zippath.length()).contains("/")) {
                        if (!counteddirs.contains(dirToAdd)) {
                            if (!dirToAdd.equals(name)) {
                                ZipEntry dirEntry = new ZipEntry(dirToAdd);
                                if (dirEntry.isDirectory()) {
                                    counteddirs.add(dirToAdd);
                                    directorynumber = directorynumber + 1;
                                    getZipDirectoryNumber(dirToAdd);
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Orders paths by file length, largest first, reading each length from disk at every
     * comparison. Example: lengths 10, 300 and 40 sort as 300, 40, 10. A missing file reads as
     * length 0 and sorts last.
     */
    private static Comparator<String> Sort_By_Size_Descending = new Comparator<String>() {

        public int compare(String path1, String path2) {

            File file1 = new File(path1);
            File file2 = new File(path2);

            return Long.valueOf(file2.length()).compareTo(Long.valueOf(file1.length()));

        }

    };

    /**
     * Keeps filepath as the ten largest files seen so far, largest first; topsize 9 is the index
     * of the tenth. The first ten files are added and sorted. After that, a file is added only if
     * it is strictly longer than the current tenth, and once sorted the file that fell to index 10
     * is dropped. Example: with the tenth file at 500 bytes, a 600-byte file enters and the
     * 500-byte one leaves, while another 500-byte file is skipped.
     */
    private void topHeaviest(File file) {

        int topsize = 9;

        String path = file.getPath();
        long size = file.length();

        if (filepath.size() <= topsize) {

            filepath.add(path);

            try {
                Collections.sort(filepath, Sort_By_Size_Descending);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            long lastfilesize = new File(filepath.get(topsize)).length();

            if (size > lastfilesize) {

                filepath.add(path);

                try {
                    Collections.sort(filepath, Sort_By_Size_Descending);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After sorting eleven paths, index 10 holds the smallest, which is the one
                // removed.
                filepath.remove(topsize+1);

            }

        }

    }

    /**
     * Converts each category size into a bar width of up to 250dp in pixels: 250 times the part
     * over total, scaled by screen density and rounded by adding 0.5 before the int cast. Example:
     * part 300, total 1000 and density 2 give 250 × 0.3 × 2 = 150 pixels, and the 32dp height is
     * 64 pixels. The sizes arrive as double, so the division keeps its fraction.
     */
    private static void setBarProgress(double appssize, double documentssize, double sheetssize, double presentationssize, double pdfssize, double textssize, double imagessize, double videossize, double bookssize, double musicsize, double archivessize, double anothersize, double total) {
        float scale = _activity.getResources().getDisplayMetrics().density;

        // 250dp's
        int appswidth = (int) (250 * appssize / total * scale + 0.5f);
        int documentswidth = (int) (250 * documentssize / total * scale + 0.5f);
        int sheetswidth = (int) (250 * sheetssize / total * scale + 0.5f);
        int presentationswidth = (int) (250 * presentationssize / total * scale + 0.5f);
        int pdfswidth = (int) (250 * pdfssize / total * scale + 0.5f);
        int textswidth = (int) (250 * textssize / total * scale + 0.5f);
        int imageswidth = (int) (250 * imagessize / total * scale + 0.5f);
        int videoswidth = (int) (250 * videossize / total * scale + 0.5f);
        int bookswidth = (int) (250 * bookssize / total * scale + 0.5f);
        int musicwidth = (int) (250 * musicsize / total * scale + 0.5f);
        int archiveswidth = (int) (250 * archivessize / total * scale + 0.5f);
        int anotherwidth = (int) (250 * anothersize / total * scale + 0.5f);

        // 32dp's
        int height = (int) (32 * scale + 0.5f);

        // A bar field is null until a storage tab has been built. A bar drawn at zero width is
        // still made visible.
        if (appsbar != null) {
            appsbar.setVisibility(View.VISIBLE);
            appsbar.setLayoutParams(new LinearLayout.LayoutParams(appswidth, height));
        }
        if (documentsbar != null) {
            documentsbar.setVisibility(View.VISIBLE);
            documentsbar.setLayoutParams(new LinearLayout.LayoutParams(documentswidth, height));
        }
        if (sheetsbar != null) {
            sheetsbar.setVisibility(View.VISIBLE);
            sheetsbar.setLayoutParams(new LinearLayout.LayoutParams(sheetswidth, height));
        }
        if (presentationsbar != null) {
            presentationsbar.setVisibility(View.VISIBLE);
            presentationsbar.setLayoutParams(new LinearLayout.LayoutParams(presentationswidth, height));
        }
        if (pdfsbar != null) {
            pdfsbar.setVisibility(View.VISIBLE);
            pdfsbar.setLayoutParams(new LinearLayout.LayoutParams(pdfswidth, height));
        }
        if (textsbar != null) {
            textsbar.setVisibility(View.VISIBLE);
            textsbar.setLayoutParams(new LinearLayout.LayoutParams(textswidth, height));
        }
        if (imagesbar != null) {
            imagesbar.setVisibility(View.VISIBLE);
            imagesbar.setLayoutParams(new LinearLayout.LayoutParams(imageswidth, height));
        }
        if (videosbar != null) {
            videosbar.setVisibility(View.VISIBLE);
            videosbar.setLayoutParams(new LinearLayout.LayoutParams(videoswidth, height));
        }
        if (booksbar != null) {
            booksbar.setVisibility(View.VISIBLE);
            booksbar.setLayoutParams(new LinearLayout.LayoutParams(bookswidth, height));
        }
        if (musicbar != null) {
            musicbar.setVisibility(View.VISIBLE);
            musicbar.setLayoutParams(new LinearLayout.LayoutParams(musicwidth, height));
        }
        if (archivesbar != null) {
            archivesbar.setVisibility(View.VISIBLE);
            archivesbar.setLayoutParams(new LinearLayout.LayoutParams(archiveswidth, height));
        }
        if (anotherbar != null) {
            anotherbar.setVisibility(View.VISIBLE);
            anotherbar.setLayoutParams(new LinearLayout.LayoutParams(anotherwidth, height));
        }

    }

    /**
     * Reads the nine permission characters of dirPath from ls -ld. The first space-separated token
     * of each output line loses its file-type character and keeps the next nine. Example:
     * "drwxrwx--x 3 ..." gives "rwxrwx--x". When the parent cannot be read, the same command runs
     * through su if root access is allowed. The last output line wins, and "---------" comes back
     * when nothing could be read.
     */
    private static String getPermissions(String dirPath) {

        String permissions = "---------";

        File file = new File(dirPath);

        File parent = null;

        // The parent of "/" is null, and new File with a null path throws, so the root is given
        // itself as its parent.
        if (!file.getPath().equals("/"))
            parent = new File(file.getParent());
        else if (file.getPath().equals("/"))
            parent = new File("/");

        if (!file.getPath().equals("/")) {

            if (parent.canRead())
                try {
                    // Passed as an argument array, so no shell parses the path and no quoting is
                    // needed.
                    String[] cmds = {"ls", "-ld", file.getPath()};
                    Process sh;
                    sh = Runtime.getRuntime().exec(cmds);

                    BufferedReader in = new BufferedReader(new InputStreamReader(sh.getInputStream()));

                    String line;

                    while ((line = in.readLine()) != null) {
                        permissions = line.split(" ")[0].substring(1, 10);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            else if (!parent.canRead() && rootaccess) {
                try {
                    // Written to a su shell as a command line, so the path is single-quoted and
                    // each ' inside it becomes '\''. Example: it's becomes 'it'\''s'.
                    String command = "ls -ld '" + file.getPath().replace("'", "'\\''") + "'";
                    Process sh = Runtime.getRuntime().exec("su");
                    OutputStream os = sh.getOutputStream();
                    os.write(command.getBytes());
                    os.flush();
                    os.close();
                    sh.waitFor();

                    BufferedReader in = new BufferedReader(new InputStreamReader(sh.getInputStream()));

                    String line;

                    while ((line = in.readLine()) != null) {
                        permissions = line.split(" ")[0].substring(1, 10);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The root directory gets a fixed short string instead of a listing.
            permissions = "dr-";
        }

        return permissions;

    }

    /**
     * Converts nine permission characters to a three-digit octal string, reading each triple as
     * one digit from r=4, w=2 and x=1. As a side effect it sets the nine static checkboxes to
     * match, so a permissions tab must have been built first. Example: "rwxr-x---" gives "750" and
     * checks user read, write and execute plus group read and execute. A triple outside the table,
     * such as one containing s or t, comes back as its three letters and leaves its boxes
     * unchanged.
     */
    private static String getChmod(String permissions) {

        String user = permissions.substring(0, 3);
        String group = permissions.substring(3, 6);
        String other = permissions.substring(6, 9);

        if (user.equals("rwx")) {
            userread.setChecked(true);
            userwrite.setChecked(true);
            userexecute.setChecked(true);
            user = "7";
        } else if (user.equals("rw-")) {
            userread.setChecked(true);
            userwrite.setChecked(true);
            userexecute.setChecked(false);
            user = "6";
        } else if (user.equals("r-x")) {
            userread.setChecked(true);
            userwrite.setChecked(false);
            userexecute.setChecked(true);
            user = "5";
        } else if (user.equals("r--")) {
            userread.setChecked(true);
            userwrite.setChecked(false);
            userexecute.setChecked(false);
            user = "4";
        } else if (user.equals("-wx")) {
            userread.setChecked(false);
            userwrite.setChecked(true);
            userexecute.setChecked(true);
            user = "3";
        } else if (user.equals("-w-")) {
            userread.setChecked(false);
            userwrite.setChecked(true);
            userexecute.setChecked(false);
            user = "2";
        } else if (user.equals("--x")) {
            userread.setChecked(false);
            userwrite.setChecked(false);
            userexecute.setChecked(true);
            user = "1";
        } else if (user.equals("---")) {
            userread.setChecked(false);
            userwrite.setChecked(false);
            userexecute.setChecked(false);
            user = "0";
        }

        if (group.equals("rwx")) {
            groupread.setChecked(true);
            groupwrite.setChecked(true);
            groupexecute.setChecked(true);
            group = "7";
        } else if (group.equals("rw-")) {
            groupread.setChecked(true);
            groupwrite.setChecked(true);
            groupexecute.setChecked(false);
            group = "6";
        } else if (group.equals("r-x")) {
            groupread.setChecked(true);
            groupwrite.setChecked(false);
            groupexecute.setChecked(true);
            group = "5";
        } else if (group.equals("r--")) {
            groupread.setChecked(true);
            groupwrite.setChecked(false);
            groupexecute.setChecked(false);
            group = "4";
        } else if (group.equals("-wx")) {
            groupread.setChecked(false);
            groupwrite.setChecked(true);
            groupexecute.setChecked(true);
            group = "3";
        } else if (group.equals("-w-")) {
            groupread.setChecked(false);
            groupwrite.setChecked(true);
            groupexecute.setChecked(false);
            group = "2";
        } else if (group.equals("--x")) {
            groupread.setChecked(false);
            groupwrite.setChecked(false);
            groupexecute.setChecked(true);
            group = "1";
        } else if (group.equals("---")) {
            groupread.setChecked(false);
            groupwrite.setChecked(false);
            groupexecute.setChecked(false);
            group = "0";
        }


        if (other.equals("rwx")) {
            otherread.setChecked(true);
            otherwrite.setChecked(true);
            otherexecute.setChecked(true);
            other = "7";
        } else if (other.equals("rw-")) {
            otherread.setChecked(true);
            otherwrite.setChecked(true);
            otherexecute.setChecked(false);
            other = "6";
        } else if (other.equals("r-x")) {
            otherread.setChecked(true);
            otherwrite.setChecked(false);
            otherexecute.setChecked(true);
            other = "5";
        } else if (other.equals("r--")) {
            otherread.setChecked(true);
            otherwrite.setChecked(false);
            otherexecute.setChecked(false);
            other = "4";
        } else if (other.equals("-wx")) {
            otherread.setChecked(false);
            otherwrite.setChecked(true);
            otherexecute.setChecked(true);
            other = "3";
        } else if (other.equals("-w-")) {
            otherread.setChecked(false);
            otherwrite.setChecked(true);
            otherexecute.setChecked(false);
            other = "2";
        } else if (other.equals("--x")) {
            otherread.setChecked(false);
            otherwrite.setChecked(false);
            otherexecute.setChecked(true);
            other = "1";
        } else if (other.equals("---")) {
            otherread.setChecked(false);
            otherwrite.setChecked(false);
            otherexecute.setChecked(false);
            other = "0";
        }

        return user + group + other;

    }

    /**
     * Looks up a MIME type from the path's extension with the platform MimeTypeMap, and falls back
     * to a generic file label for an unknown or missing extension. The method is static, so the
     * label comes from the newest adapter's activity.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null)
            type = _activity.getString(R.string.file);
        return type;
    }

    /**
     * Streams the file through MD5 in 1024-byte blocks and returns the digest as 32 lowercase hex
     * characters. If the file cannot be opened, the digest is fed nothing; a read error stops
     * feeding at that point. Both cases still return a digest.
     */
    private String getMD5(String path) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        byte[] dataBytes = new byte[1024];

        int nread = 0;
        if (fis != null) {
            try {
                while ((nread = fis.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] mdbytes = md.digest();

        // convert the bytes to hex format
        StringBuffer sb = new StringBuffer("");
        // Adding 0x100 forces three hex digits, and dropping the first leaves exactly two, which
        // pads small bytes. Example: byte 0x0a becomes 266, then "10a", then "0a"; byte -1 masks
        // to 255, becomes "1ff", then "ff".
        for (int i = 0; i < mdbytes.length; i++)
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));

        return sb.toString();

    }

    /**
     * Same streaming and hex conversion as getMD5 but with SHA-1, so the result is 40 lowercase
     * hex characters from a 20-byte digest.
     */
    private String getSHA1(String path) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        byte[] dataBytes = new byte[1024];

        int nread = 0;
        if (fis != null) {
            try {
                while ((nread = fis.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] mdbytes = md.digest();

        // convert the bytes to hex format
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < mdbytes.length; i++)
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));

        return sb.toString();

    }

    /**
     * Runs getMD5 on _dirPath off the UI thread. onPreExecute shows the calculating text before
     * the work starts, and onPostExecute shows the result once it is done; the null checks cover
     * views that are not bound.
     */
    private class MD5AsyncTask extends AsyncTask <Void, Void, Void> {
        public MD5AsyncTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The row was just tapped, so it is bound when the task starts.
            md5tv.setSubLabelText(_activity.getString(R.string.calculating));
        }

        @Override
        protected Void doInBackground(Void... params) {
            md5 = getMD5(_dirPath);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (md5tv != null)
                md5tv.setSubLabelText(md5);

            // md5copy stays hidden until md5 is calculated
            if (md5copy != null)
                md5copy.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Runs getSHA1 the same way MD5AsyncTask runs getMD5, writing its results into the SHA-1 row
     * and copy button.
     */
    private class SHA1AsyncTask extends AsyncTask <Void, Void, Void> {
        public SHA1AsyncTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sha1tv.setSubLabelText(_activity.getString(R.string.calculating));
        }

        @Override
        protected Void doInBackground(Void... params) {
            sha1 = getSHA1(_dirPath);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (sha1tv != null)
                sha1tv.setSubLabelText(sha1);

            // sha1copy stays hidden until sha1 is calculated
            if (sha1copy != null)
                sha1copy.setVisibility(View.VISIBLE);

        }
    }

    // function to change permissions to "temppermissions" corresponding to checked checkboxes of: userread, groupread, otherread...
    public static void changeChmod() {
        try {
            // The octal number comes from the pending value shown on screen, and the path is
            // single-quoted the same way as in getPermissions. Example: pending 644 on /sdcard/a b
            // gives chmod 644 '/sdcard/a b'.
            String command = "chmod " + tempchmodnumber.getText() + " '" + _dirPath.replace("'", "'\\''") + "'";
            // The command is written to the input of su and the stream is closed, so the shell
            // reaches end of input after running it and exits.
            Process sh = Runtime.getRuntime().exec("su");
            OutputStream os = sh.getOutputStream();
            os.write(command.getBytes());
            os.flush();
            os.close();
            // su denied or a failed chmod ends the shell with a non-zero status
            if (sh.waitFor() != 0)
                throw new IOException("chmod failed");

            // Permissions are read back from disk after chmod, so the boxes and number show the
            // file's actual mode.
            permissions = getPermissions(file.getPath());
            temppermissions = permissions;

            // getChmod has already set the boxes to the mode read back, so only the pending
            // display and the button are reset here.
            chmodnumber.setText(getChmod(permissions));

            tempchmodnumber.setVisibility(View.GONE);
            chmodnumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            changechmodbutton.setEnabled(false);

            Toast.makeText(_activity, R.string.permissionschanged, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            // Any failure, including a non-zero exit status, shows the not-changed message and
            // leaves the pending edit in place.
            e.printStackTrace();
            Toast.makeText(_activity, R.string.permissionsnotchanged, Toast.LENGTH_LONG).show();
        }
    }

    // returns the mount line of the partition holding path, so a read-only partition can be remounted
    public String checkRORW(String dirPath) {
        // A fallback with a fourth space-separated token, so a caller that reads split(" ")[3]
        // still gets a value when no mount line matched or su failed.
        String mountline = "xx xx xx xx";
        String resolvedPath = null;
        try {
            String lsCommand = "ls -ld '" + dirPath.replace("'", "'\\''") + "'";
            // The first su shell runs ls on the path only to find whether it is a symlink and
            // where it points.
            Process sha = Runtime.getRuntime().exec("su");
            OutputStream osa = sha.getOutputStream();
            osa.write(lsCommand.getBytes());
            osa.flush();
            osa.close();
            sha.waitFor();

            BufferedReader ina = new BufferedReader(new InputStreamReader(sha.getInputStream()));
            String linea;
            while ((linea = ina.readLine()) != null) {
                // For a symlink, ls prints "name -> target", so the mount lookup uses the target;
                // otherwise it uses the path itself. Only the last output line decides resolvedPath.
                if (linea.contains("->")) {
                    resolvedPath = linea.split("> ")[1];
                } else {
                    resolvedPath = dirPath;
                }
            }

            String mountCommand = "mount";
            // The second su shell lists the mount table, which the loop below searches for the
            // partition holding resolvedPath.
            Process sh = Runtime.getRuntime().exec("su");
            OutputStream os = sh.getOutputStream();
            os.write(mountCommand.getBytes());
            os.flush();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(sh.getInputStream()));

            String temppath;
            // Padding with xx segments guarantees temppath.split("/") has indices 1 to 3 even for
            // short paths. Example: resolvedPath "/sdcard" gives "/sdcard/xx/xx", whose candidates are
            // "/sdcard/xx/xx", "/sdcard/xx" and "/sdcard".
            if (dirPath.equals("/"))
                temppath = resolvedPath + "xx/xx/xx";
            else
                temppath = resolvedPath + "/xx/xx";

            String line;
            while ((line = in.readLine()) != null) {
                // The mount point is the second space-separated token of the part before the first
                // comma. Any line matching the three-segment, two-segment or one-segment prefix,
                // or "/", replaces mountline. The value returned is the last matching line of the mount
                // output.
                if (line.split(",")[0].split(" ")[1].equals("/" + temppath.split("/")[1] + "/" + temppath.split("/")[2] + "/" + temppath.split("/")[3])) {
                    mountline = line.split(",")[0];
                } else if (line.split(",")[0].split(" ")[1].equals("/" + temppath.split("/")[1] + "/" + temppath.split("/")[2])) {
                    mountline = line.split(",")[0];
                } else if (line.split(",")[0].split(" ")[1].equals("/" + temppath.split("/")[1])) {
                    mountline = line.split(",")[0];
                } else if (line.split(",")[0].split(" ")[1].equals("/")) {
                    mountline = line.split(",")[0];
                }
            }
            // Waited for only once the output is read, since a long mount table fills the pipe.
            sh.waitFor();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(_activity, R.string.norootaccess, Toast.LENGTH_LONG).show();
        }
        return mountline;
    }

    /**
     * Returns the EXIF attribute text, or "?" when the tag is missing. The extra tab relies on "?"
     * for its unknown cases.
     */
    private String getExifTag(ExifInterface exif, String tag) {
        String attribute = exif.getAttribute(tag);
        if (attribute != null) {
            return attribute;
        }
        else
            attribute = "?";
        return attribute;
    }

    /**
     * Label/value rows of the extra tab. The label "header" marks a section title held in the
     * sublabel, and "permission" a row that shows only its sublabel, a permission name.
     */
    private class PropertiesListViewAdapter extends ArrayAdapter<String> {

        /**
         * Values shown under each label, indexed by the same position as the labels list passed to
         * the superclass.
         */
        private ArrayList<String> _sublabels;

        public PropertiesListViewAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> labels, ArrayList<String> sublabels) {
            super(context, resource, textViewResourceId, labels);
            _sublabels = sublabels;
        }

        /**
         * Builds one row from the label and value at position. The superclass puts
         * labels.get(position) into the view with id R.id.label, and this method then adjusts the
         * row for marker labels and theme.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView label = (TextView) row.findViewById(R.id.label);
            TextView sublabel = (TextView) row.findViewById(R.id.sublabel);

            // A recycled row may have been a header or a permission, so everything is set again.
            label.setVisibility(View.VISIBLE);
            sublabel.setVisibility(View.VISIBLE);
            sublabel.setText(_sublabels.get(position));
            if (!_usedarktheme)
                label.setTextColor(_context.getResources().getColor(R.color.darklabel));
            else
                label.setTextColor(_context.getResources().getColor(R.color.lightlabel));

            // A header shows its sublabel as the label, in the accent color, and hides the
            // sublabel. A permission row shows the sublabel alone.
            if (getItem(position).equals("header")) {
                label.setText(_sublabels.get(position));
                label.setTextColor(Color.parseColor(_accent_color));
                sublabel.setVisibility(View.GONE);
            } else if (getItem(position).equals("permission")) {
                label.setVisibility(View.GONE);
            }

            if (_usedarktheme)
                sublabel.setTextColor(_context.getResources().getColor(R.color.lightsublabel));

            return row;
        }
    }

    /**
     * Removes the page the pager is discarding. The cast requires the root of every tab layout to
     * be a LinearLayout.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}

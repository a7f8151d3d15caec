/*
 * Runs one file operation per start command in the background: copy, move, delete, ZIP
 * compression, ZIP and RAR extraction, copying part of a ZIP out, and name search. onStartCommand
 * stores the intent's arguments in shared fields and starts a prepare AsyncTask that resets the
 * counters and counts steps into allmax; its onPostExecute launches the matching worker, while
 * search starts its worker directly. The static done flag, set by the STOP local broadcast, is
 * checked throughout the recursive walks and loops. Progress goes to one notification or, when it
 * is hidden, to the ONE and ALL local broadcasts, and failures land in noaccess or the kitkat and
 * lollipop flags, which go out with the final "done" message. Where java.io fails, work falls back
 * to MediaFileFunctions on API 19, to FileLP with a persisted tree Uri on API 21 and later, or to
 * su commands when root access is allowed.
 */
package pl.ixtetra.kormateusz;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileIOService extends Service {
	
	/**
	 * Name of the SharedPreferences file and its keys. Every worker task's onPostExecute sets
	 * FILE_OPERATION_RUNNUNG to false, only SearchTask writes FOUND_FILES and FOUND_FILES_NAME,
	 * and deleteFile and Search read the HIDDEN_ELEMENTS string set.
	 */
	private static final String PREFERENCES_NAME = "Preferences";
	private static final String FOUND_FILES = "found_files";
	private static final String FOUND_FILES_NAME = "found_files_name";
	private static final String FILE_OPERATION_RUNNUNG = "file_operation_running";
	private static final String HIDDEN_ELEMENTS = "hidden_elements";
	/**
	 * Each starter method builds a fresh prepare task and worker for its operation, and the
	 * prepare task's onPostExecute executes the worker, so one start command runs each pair at
	 * most once. The fields are reassigned on every start of the same kind.
	 */
	public CopyTask copytask;
	public PrepareCopyTask preparecopytask;
	public DeleteTask deletetask;
	public PrepareDeleteTask preparedeletetask;
	public MoveTask movetask;
	public PrepareMoveTask preparemovetask;
	public QuickMoveTask quickmovetask;
	public PrepareQuickMoveTask preparequickmovetask;
	public ExtractRARTask extractrartask;
	public PrepareExtractRARTask prepareextractrartask;
	public CompressZipTask compressziptask;
	public PrepareCompressZipTask preparecompressziptask;
	public PrepareExtractZIPTask prepareextractziptask;
	public ExtractZIPTask extractziptask;
	public PrepareCopyZIPTask preparecopyziptask;
	public CopyZIPTask copyziptask;
	public SearchTask searchtask;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * The id of the progress notification, which hideNotif cancels.
	 */
	int ID = 1;
	/**
	 * True while the progress notification is shown. Every progress step checks it: when true the
	 * notification is updated, when false the same step is sent as a local broadcast through
	 * intent and intentall instead.
	 */
	private boolean notifvisible = false;
	/**
	 * Per-file progress broadcast, carrying progressonecurrent as a percentage from 0 to 100 in
	 * steps of 5, or 101 when no percentage can be computed, as for root shell commands, deletes,
	 * RAR entries and ZIP entries of unknown size.
	 */
	private Intent intent = new Intent("pl.ixtetra.kormateusz.ONE");
	/**
	 * Overall progress broadcast. The same Intent object is reused, so extras put on it earlier,
	 * such as progressallmax or the result lists, stay on it and go out again with every later
	 * send.
	 */
	Intent intentall = new Intent("pl.ixtetra.kormateusz.ALL");
	/**
	 * Total number of steps found by the prepare task. The value 1 switches every progress bar to
	 * indeterminate, and Search sets -10 so showNotif shows a found count instead of a bar.
	 */
	private int allmax = 0;
	/**
	 * Steps finished so far, raised once per file handled, or once per kept match while searching.
	 */
	private int allcurrent = 0;
	/**
	 * Name of the item being processed, kept so showNotif and hideNotif can restore it when the
	 * notification is toggled.
	 */
	private String currentname = "file";
	/**
	 * Paths chosen by the caller. PrepareExtractZIPTask and PrepareCopyZIPTask replace its
	 * contents with archive entry names, which then line up by index with fileZipList.
	 */
	private ArrayList<String> copiedfile = new ArrayList<String>();
	/**
	 * Destination folder for copy, move and extraction, the ZIP file path for compression, and the
	 * root folder for a search.
	 */
	private String destdir;
	/**
	 * For compression, every file to store in the archive. For ZIP extraction and copying, the
	 * target path relative to destdir for the entry at the same index in copiedfile.
	 */
	private ArrayList<String> fileZipList = new ArrayList<String>();
	/**
	 * Prefix stripped, together with one separator, from each file path to form its entry name
	 * inside a new ZIP.
	 */
	private String pathToZip;
	/**
	 * Archive path for ZIP and RAR operations; the search term for a search.
	 */
	private String inputFile;
	/**
	 * Whether the caller allows the su fallbacks used when a folder cannot be read or written by
	 * the app.
	 */
	private boolean rootaccess;
	/**
	 * Paths of search matches, saved to preferences by SearchTask and sent with every sendMessage.
	 */
	private ArrayList<String> searchpath = new ArrayList<String>();
	/**
	 * When true, search keeps matches that are hidden or listed in hiddenelements.
	 */
	private boolean hiddenfiles = false;
	/**
	 * Stop flag shared by all instances. Each prepare task, and SearchTask, sets it false before
	 * work starts; the STOP broadcast and each worker's onPostExecute set it true. Loops and
	 * recursive walks check it between steps, so a stop takes effect at the next check, at most
	 * one buffer later during a file copy.
	 */
	public static boolean done = false;
	/**
	 * Paths read from the HIDDEN_ELEMENTS preference; deletions of these paths are reported in
	 * removedhiddenfilespathes, and search leaves them out unless hiddenfiles is set.
	 */
	private ArrayList<String> hiddenelements = new ArrayList<String>();
	/**
	 * Selected path with the fewest separators, set by PrepareCopyZIPTask. copyZIP strips its
	 * parent from entry names; it stays null for plain extraction, where copyZIP uses "/" as the
	 * base instead.
	 */
	String copypathzip = null;
    private SharedPreferences preferences;
    /**
     * Top-level paths created by the operation, sent as message2.
     */
    private ArrayList<String> donefiles = new ArrayList<String>();
	/**
	 * Paths removed, sent as message3: each selected path, plus each folder delete or deletemove
	 * empties and removes.
	 */
	private ArrayList<String> removedfiles = new ArrayList<String>();
	/**
	 * Deleted paths that were listed in hiddenelements, sent as message4.
	 */
	private ArrayList<String> removedhiddenfilespathes = new ArrayList<String>();
	/**
	 * Set when a write or delete fails on API 19 even after the MediaFileFunctions fallback; sent
	 * with every sendMessage.
	 */
	private boolean kitkat = false;
	/**
	 * Set on API 21 or later when a write, mkdir or delete would need the tree Uri but no
	 * permission has been persisted.
	 */
	private boolean lollipop = false;
	/**
	 * Names of items that could not be read, written or deleted, sent with every sendMessage.
	 */
	private ArrayList<String> noaccess = new ArrayList<String>();
	/**
	 * Persisted URI grants, read only on API 21 and later in onCreate; below that it stays null,
	 * and every read of it sits behind an SDK check apart from the perms == null test in
	 * QuickMoveTask.
	 */
	private List<UriPermission> perms;
	/**
	 * Uri of the first persisted grant, passed to every FileLP call; null when no grant exists or
	 * below API 21.
	 */
	private Uri treeUri;
	/**
	 * Marks that the current selected item's top-level result has been recorded, so recursive
	 * calls do not add nested paths to donefiles or removedfiles. Worker loops set it back to
	 * false after each selected item.
	 */
	private boolean isLoop = false;
    /**
     * Partial wake lock acquired in each worker's onPreExecute and released in its onPostExecute,
     * keeping the CPU running while the screen is off.
     */
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

	/**
	 * Returns null, so clients cannot bind; the service is driven only through start commands and
	 * the INFORM_SERVICE local broadcast.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Caches the system services and preferences, prepares one notification builder whose tap
	 * opens IxteTraActivity, and on API 21 or later reads the persisted URI grants that the FileLP
	 * fallbacks use.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager)
		        getSystemService(Context.NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        preferences = getSharedPreferences(PREFERENCES_NAME, MODE_MULTI_PROCESS);
        mBuilder = new NotificationCompat.Builder(getBaseContext());
        Intent resultIntent = new Intent(getBaseContext(), IxteTraActivity.class);
        // A unique action makes this Intent differ from ones made earlier, so
        // PendingIntent.getActivity creates a new PendingIntent instead of matching an existing
        // one.
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
	    	perms = getBaseContext().getContentResolver().getPersistedUriPermissions();
	    	if (!perms.isEmpty())
	    	{
		    	// Only the first persisted grant is used as the tree root for all FileLP calls.
		    	treeUri = perms.get(0).getUri();	
	    	}
        }
	}

	/**
	 * Registers the control receiver, reads the extras and dispatches on fileoperation to one
	 * starter, which launches AsyncTasks and returns at once. The extras mean: adr the destination
	 * or search root, copiedfile the selected paths, path the base folder for ZIP entry names,
	 * file_archive the archive, searchingfile the search term.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The receiver is registered on each start command and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
	    filter.addAction("pl.ixtetra.kormateusz.INFORM_SERVICE");
	    LocalBroadcastManager.getInstance(this).registerReceiver(broadcast, filter);
		if (intent != null)
		{
			String fileoperation = intent.getStringExtra("fileoperation");
			String adr = intent.getStringExtra("adr");
			ArrayList<String> copfile = intent.getStringArrayListExtra("copiedfile");
			boolean rootaccess = intent.getBooleanExtra("rootaccess", false);
			String path = intent.getStringExtra("path");
			String file_archive = intent.getStringExtra("file_archive");
			String searchingfile = intent.getStringExtra("searchingfile");
			boolean hidden_files = intent.getBooleanExtra("hiddenfiles", false);
			// fileoperation must be present. Each value maps to one starter; the checks are
			// separate ifs, but the values are distinct, so at most one starter runs per intent.
			if (fileoperation.equals("COPY"))
			{
				copyFile(adr, copfile, rootaccess);
			}
			if (fileoperation.equals("COPY_ZIP"))
			{
				copyFileZIP(file_archive, adr, copfile, rootaccess);
			}
			if (fileoperation.equals("DELETE"))
			{
				deleteFile(copfile, rootaccess);
			}
			if (fileoperation.equals("MOVE"))
			{
				moveFile(adr, copfile, rootaccess);
			}
			if (fileoperation.equals("COMPRESS_ZIP"))
			{
				compressFile(adr, copfile, path);
			}
			if (fileoperation.equals("EXTRACT_RAR"))
			{
				estractRAR(file_archive, adr);
			}
			if (fileoperation.equals("EXTRACT_ZIP"))
			{
				estractZIP(file_archive, adr);
			}
			if (fileoperation.equals("SEARCH"))
			{
				Search(searchingfile, adr, rootaccess, hidden_files);
			}
		}
		else
		{
			// A null intent carries no operation, so an error notification replaces any progress
			// and the service stops itself.
			mBuilder.setContentText(getText(R.string.operationaborted)).setSmallIcon(R.drawable.error).setContentTitle(getText(R.string.error)).setProgress(0, 0, false).setOngoing(false);
			mNotificationManager.notify(ID, mBuilder.build());
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Shows progress in the notification, used for SHOW_NOTIF. allmax 1 gives an indeterminate bar
	 * because a single item has no steps; -10 marks a search, shown as an indeterminate bar with a
	 * found count; otherwise the bar is determinate, e.g. allmax 8 and allcurrent 3 shows 3 of 8.
	 */
	private void showNotif()
	{
    	mBuilder.setContentText(currentname);
    	if(allmax == 1)
    	{
    		mBuilder.setProgress(0, 0, true);
    	}
    	else
    	{
    		if(allmax == -10)
    		{
    			mBuilder.setProgress(0, 0, true);
    			mBuilder.setContentText(getText(R.string.found).toString() + " " + allcurrent);
    		}
    		else
    		{
    			mBuilder.setProgress(allmax, allcurrent, false);
    		}
    	}
    	mBuilder.setOngoing(true);
    	mNotificationManager.notify(ID, mBuilder.build());
    	notifvisible = true;
	}
	/**
	 * Cancels notification ID and sends the current name and count so the UI
	 * can resume from them.
	 */
	private void hideNotif()
	{
		mNotificationManager.cancel(ID);
		notifvisible = false;
		intentall.putExtra("message", currentname);
		intentall.putExtra("progressallcurrent", allcurrent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
	}
	/**
	 * Sends msg with every result list and flag on intentall. Worker tasks send "done" at the end,
	 * prepare tasks send "anal" before counting, and copy, move and compress send "space" when
	 * free space runs out.
	 */
	private void sendMessage(String msg)
	{
		intentall.putExtra("message", msg);
		intentall.putExtra("message2", donefiles);
		intentall.putExtra("message3", removedfiles);
		intentall.putExtra("message4", removedhiddenfilespathes);
		intentall.putExtra("noaccess", noaccess);
		intentall.putExtra("searchpath", searchpath);
		intentall.putExtra("searchpathname", inputFile);
		intentall.putExtra("kitkat", kitkat);
		intentall.putExtra("lollipop", lollipop);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);		
	}
	
	/**
	 * Sets the shared stop flag; running loops see it at their next check.
	 */
	private void Done()
	{
		done = true;
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcast);
	}
	
    /**
     * Asks the media scanner to pick up a changed path: a scan-file broadcast for that path on API
     * 19 and later, a media-mounted broadcast below. Any exception is printed and ignored, so a
     * failed scan does not stop the operation.
     */
    private void rescanMediaDataBase(String path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(path);
                Uri contentUri = Uri.parse("file://"+f);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } else {
            	this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ path)));
            }
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
    }

	// Tells whether f resolves to base itself or to a path below it
	private static boolean isInside(File base, File f)
	{
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// Wraps a path in single quotes so the root shell reads it as one literal argument
	private static String shellQuote(String path)
	{
		return "'" + path.replace("'", "'\\''") + "'";
	}
	
    /**
     * Adds to allmax, which the prepare task reset to 0, one per file in the selection: a selected
     * file or unreadable folder counts 1, a readable folder counts every file below it through
     * countFileInDir, and an empty folder counts 0. For example, a.txt plus a folder holding two
     * files and a subfolder with one file gives 4. Nothing is added once done is set.
     */
    private void countFileAndSize()
    {
    	if (!done)
    	{
	    	for (String temp : copiedfile)
	    	{
	    		File file = new File(temp);
	    		if (file.isDirectory() && file.canRead() && !done)
	    		{
	    			countFileInDir(temp);
	    		}
	    		else
	    		{
	    			if (!done)
	    			{
	    				allmax++;
	    			}    				
	    		}
	    	}    		
    	}
    }
    /**
     * Recursive helper for countFileAndSize that adds one to allmax per file below temp,
     * descending into readable subfolders.
     */
    private void countFileInDir(String temp)
    {
		File file = new File(temp);
    	if (!done)
    	{
	    	// A folder that cannot be read counts as one step, as copy and delete also count it
	    	// once when they handle it like a file.
	    	if (file.canRead() && file != null)
	    	{
	    		for(File filetemp:file.listFiles())
	    		{
		    		if (filetemp.isDirectory() && filetemp.canRead() && !done)
		    		{
		    			countFileInDir(filetemp.getPath());
		    		}
		    		else
		    		{
		    			if (!done)
		    			{
		    				allmax++;
		    			}    			    				
		    		}
	    		}    		
	    	}
	    	else
	    	{
				if (!done)
				{
					allmax++;
				}
	    	}
    	}
    }
    /**
     * Returns false only when FileLP.canWrite accepts adr and the free bytes there, available
     * blocks times block size, are fewer than the length of file. For example, 1000 free blocks of
     * 4096 bytes give 4,096,000 bytes, so a 5,000,000-byte file fails. An unwritable destination
     * returns true, leaving the decision to the root path. Only the single file is compared, not
     * the sum of a batch.
     */
    private boolean checkFreeSpace(String adr, String file)
    {
    	boolean enoughSpace = true;
    	File dest = new File(adr);
    	File checkFile = new File(file);
    	long counted = 0;
    	if (FileLP.canWrite(getApplicationContext(), treeUri, dest.getPath())){
	    	try {
	    		// StatFs throws IllegalArgumentException for a path it cannot stat; counted then
	    		// stays 0, so any non-empty file is reported as not fitting.
	    		StatFs stat = new StatFs(adr);
	    		long blockSize = stat.getBlockSize(); // or getBlockSizeLong();
	    		long availableBlocks = stat.getAvailableBlocks(); // or getAvailableBlocksLong();
	    		counted = availableBlocks * blockSize;
	    	} catch (IllegalArgumentException e) {
	    	}
	    	if (counted < checkFile.length())
	    	{
	    		enoughSpace = false;
	    	}    		
    	}
    	return enoughSpace;
    }
    /**
     * Tells whether dest lies on the same mount as src. It takes the first mount from
     * getExternalMounts that src starts with and whose last segment equals src's segment at the
     * same depth, and returns whether dest also starts with that mount. The segment test rejects a
     * prefix that matches only part of a name: /storage/emulated/0 has 3 slashes, so segment 3 of
     * its split, "0", must equal segment 3 of src, which rules out /storage/emulated/01/x.
     */
    private boolean isOnTheSameStorage(String dest, String src)
    {
    	boolean sameStorage = false;
    	ArrayList<String> storage = new ArrayList<String>(getExternalMounts());
    	for (String string : storage)
		{
			int count = string.length() - string.replace("/", "").length();
			if (src.startsWith(string))
			{
				if (string.split("/")[count].equals(src.split("/")[count]))
				{
					if (dest.startsWith(string))
					{
						sameStorage = true;
					}
					break;
				}
			}
		}
    	return sameStorage;
    }
    /**
     * Lists readable storage roots: the primary external storage first, then mount points from
     * /proc/mounts whose device starts with one of four block or fuse prefixes. /proc/mounts is
     * read on every call, and an exception returns the list built so far.
     */
    public static ArrayList<String> getExternalMounts() {
    	
        ArrayList<String> mounts = new ArrayList<String>();
        try
        {
            FileInputStream fs = new FileInputStream("/proc/mounts"); 
            DataInputStream in = new DataInputStream(fs);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            String sdcard = Environment.getExternalStorageDirectory().getPath();
            if(new File(sdcard).exists() && new File(sdcard).canRead())
            	mounts.add(sdcard);
            while ((strLine = br.readLine()) != null)
            {
                // Lines for asec containers, legacy views and OBB mounts are skipped before the
                // device prefix is checked.
                if (strLine.contains("asec"))
                    continue;
                if (strLine.contains("legacy"))
                    continue;
                if (strLine.contains("Android/obb"))
                    continue;
                if (strLine.startsWith("/dev/block/vold/")
                        || strLine.startsWith("/dev/block/sd")
                        || strLine.startsWith("/dev/fuse")
                		|| strLine.startsWith("/mnt/media_rw"))
                {
                    // A /proc/mounts line is space separated with the mount point second, e.g.
                    // "/dev/fuse /storage/emulated fuse rw 0 0" yields /storage/emulated.
                    String[] lineElements = strLine.split(" ");
                    File path = new File(lineElements[1]);
                    // Points that are missing, unreadable or contain /system are dropped.
                    if (!path.exists() && !path.isDirectory() && !path.canWrite() || !path.exists() || !path.canRead() || path.getPath().contains("/system"))
                    	continue;
                    // A point is also dropped when a listed root ends with its last segment, so
                    // /mnt/media_rw/sdcard1 is left out once /storage/sdcard1 is listed. The
                    // substring keeps the leading slash, so the match is on a whole final segment.
                    if (mounts.contains(lineElements[1]) || ArrayContains(mounts, lineElements[1].substring(lineElements[1].lastIndexOf("/"), lineElements[1].length())))
                    {
                    	continue;
                    }
                    mounts.add(lineElements[1]);
                }
            }
            in.close();
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mounts;
    }
    /**
     * True when any entry ends with stringtocheck.
     */
    private static boolean ArrayContains(ArrayList<String> array, String stringtocheck) {
    	boolean found = false;
    	for(String string : array)
    	{
    		if (string.endsWith(stringtocheck))
    		{
    			found = true;
    			return found;
    		}
    	}
		return found;
	}
	/**
	 * True when path begins with any root from getExternalMounts, by a plain prefix test;
	 * /proc/mounts is re-read on each call.
	 */
	public static boolean startsWithExternalMount(String path)
    {
    	boolean startsWithMount = false;
    	ArrayList<String> storages = new ArrayList<String>(getExternalMounts());
    	for (String storage : storages)
		{
			if (path.startsWith(storage))
			{
				startsWithMount = true;
				return startsWithMount;
			}
		}
		return startsWithMount;
    }
	
	/**
	 * Starter for COPY: sets the notification icon and title, stores the arguments in the shared
	 * fields and runs PrepareCopyTask, which then launches CopyTask with destdir.
	 */
	private void copyFile(String adr, ArrayList<String> cf, boolean ra)
	{
		mBuilder.setSmallIcon(R.drawable.copy_white).setContentTitle(getText(R.string.copying));
		copytask = new CopyTask();
		preparecopytask = new PrepareCopyTask();
		rootaccess = ra;
		destdir = adr;
		copiedfile = cf;
		preparecopytask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Copies src to dest recursively, picking a free name first. Failures are reported through
	 * noaccess or the kitkat and lollipop flags rather than thrown. Only the top-level result goes
	 * into donefiles: isLoop is set once it is recorded, and the task clears it before the next
	 * selected item. Returns true only when the whole of src was copied.
	 */
	private boolean copy(File src, File dest)
	{
		boolean copied = false;
		if (!done)
		{
		    // Pick a free name: "name (1).ext", "name (2).ext", ...
		    int i = 1;
		    while(dest.exists() && !done)
		    {
		    	// The test looks only at the last segment, its leading slash included, so a dot in
		    	// a folder name higher up is ignored. Each try builds on the previous candidate:
		    	// photo.jpg becomes photo (1).jpg, and if that exists too, photo (1) (2).jpg.
		    	if(dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().length()).contains("."))
		    		dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'),dest.toString().lastIndexOf('.'))+" ("+i+")."+dest.toString().substring(dest.toString().lastIndexOf('.')+1,dest.toString().length()));
		    	else
		    		dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'),dest.toString().length())+" ("+i+")");
		        i++;
		    }
			// A readable folder is recreated and filled child by child; anything else, an
			// unreadable folder included, goes through the file branch below as one stream copy.
			if (src.isDirectory() && src.canRead() && !done)
			{
				if(!dest.exists() && !done)
				{
					// When mkdir fails, API 21 and later try FileLP.mkdir with the persisted tree,
					// and without any grant the lollipop flag is set instead. The new folder, not
					// each file in it, is what goes into donefiles.
					if(dest.mkdir())
					{
						if (!isLoop)
						{
							donefiles.add(dest.getPath());
							isLoop = true;
						}
					}
			    	else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			    	{
			    		if (!perms.isEmpty())
			    		{
			    			FileLP.mkdir(getApplicationContext(), treeUri, dest.getPath());
			    			if (!isLoop)
			    			{
			    				donefiles.add(dest.getPath());
								isLoop = true;			    				
			    			}
			    		}
			    		else
			    		{
			    			lollipop = true;
			    		}
			    	}
				}
				// The folder counts as copied only if it exists now; each child result is then
				// folded in.
				copied = dest.isDirectory();
				String files[] = src.list();
				for (String file : files)
				{
					File srcFile = new File(src, file);
					File destFile = new File(dest, file);
					if (!done)
					{
						if (checkFreeSpace(destdir, srcFile.getPath()))
						{
							// copy runs before the &&, so one failed child does not skip its later
							// siblings. Setting isLoop afterwards keeps paths inside the folder
							// out of donefiles.
							copied = copy(srcFile, destFile) && copied;
							isLoop = true;
						}
						else
						{
							sendMessage("space");
							done = true;
						}
					}
				}
				// A stop or a full storage leaves the remaining children uncopied.
				copied = copied && !done;
			}
			else
			{
				// A file is one progress step: the count and name go to the notification when it
				// is shown, or to the ALL broadcast otherwise.
				allcurrent ++;
		    	currentname = src.getName();
		    	if (notifvisible)
		    	{
		    		mBuilder.setContentText(src.getName());
		    		if(allmax == 1)
		    		{
		    			mBuilder.setProgress(0, 0, true);
		    		}
		    		else
		    		{
		    			mBuilder.setProgress(allmax, allcurrent, false);
		    		}
		    		mBuilder.setOngoing(true);
		    		mNotificationManager.notify(ID, mBuilder.build());
		    	}
		    	else
		    	{
					intentall.putExtra("message", src.getName());
					intentall.putExtra("progressallcurrent", allcurrent);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);		    		
		    	}
		    	// If the source cannot be opened, its name goes to noaccess and nothing is
		    	// written.
		    	InputStream in = null;
		    	try {
					in = new FileInputStream(src);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
		    	if (in != null)
		    	{
		            OutputStream out = null;
		            try {
						out = new FileOutputStream(dest);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
		            // Output falls back in order: a plain FileOutputStream, then
		            // MediaFileFunctions.getOutputStreamKK on API 19, then on API 21 and later a
		            // file created and opened through FileLP.
		            if (out == null && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
		            {
			    	    out = MediaFileFunctions.getOutputStreamKK(FileIOService.this, dest.getPath());		            	
		            }
			    	if (out == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			    	{
			    		try {
			    			// FileLP.createNewFile is used only when createNewFile returns false,
			    			// which includes a file that already exists, or throws.
			    			if (!dest.createNewFile())
			    			{
				    			FileLP.createNewFile(getApplicationContext(), treeUri, "application/*", dest.getPath());	    				
			    			}
						} catch (IOException e) {
			    			FileLP.createNewFile(getApplicationContext(), treeUri, "application/*", dest.getPath());
							e.printStackTrace();
						}
		    			out = FileLP.getOutputStream(getApplicationContext(), treeUri, dest.getPath());
			    	}
			    	if (out != null)
			    	{
				    	BufferedInputStream bin = new BufferedInputStream(in);
				    	BufferedOutputStream bout = new BufferedOutputStream(out);
				    	byte[] buffer = new byte[2048];
				    	long total = 0;
				    	long length;
				    	// An empty source keeps SrcLenght at 1 so the percentage below never
				    	// divides by zero.
				    	long SrcLenght = 1;
				    	if (src.length() != 0)
				    		SrcLenght = src.length();
					    	try {
					    		// The loop ends at end of stream or at a stop. The percentage is
					    		// bytes so far times 100 over the length, e.g. 10,240 of 204,800
					    		// bytes gives 5 and is broadcast; with 2048-byte reads, a file
					    		// under 40,960 bytes can skip some marks because one read moves it
					    		// more than 5 points.
					    		while(((length = bin.read(buffer)) > 0) && !done){
					            	total += length;
					            	int current = (int) ((total * 100)/SrcLenght);
					            	// Per-file progress is only broadcast in 5% steps
					            	if (current == 0 || current == 5 || current == 10 || current == 15 || current == 20 || current == 25 || current == 30 || current == 35 || current == 40 || current == 45 || current == 50 || current == 55 || current == 60 || current == 65 || current == 70 || current == 75 || current == 80 || current == 85 || current == 90 || current == 95 || current == 100)
					            	{
						            	intent.putExtra("progressonecurrent", current);
						            	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
					            	}
									// A write error ends the copy of this file as failed.
									bout.write(buffer, 0, (int) length);
					            }
						    	bout.flush();
						    	// A stop during the loop leaves copied false, so a move does not
						    	// delete a source whose copy was cut short.
						    	copied = !done;
						    	// Only a file selected directly is recorded; inside a folder
						    	// isLoop is already true.
						    	if (!isLoop)
						    	{
						    		donefiles.add(dest.getPath());
						    	}
						} catch (IOException e) {
							e.printStackTrace();
							noaccess.add(src.getName());
						}
			            // Both streams are closed whether or not the copy succeeded, and dest is
			            // rescanned once its stream has closed.
			            try {
							bin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				    		try {
								bout.close();
								rescanMediaDataBase(dest.getPath());
							} catch (IOException e) {
								e.printStackTrace();
							}		    		
			    	}
			    	else 
			    	{
			    		// No output stream: API 19 raises kitkat, API 21 and later put the name in
			    		// noaccess when a grant exists or raise lollipop when none does, and older
			    		// versions use noaccess.
			    		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
			    		{
			    			kitkat = true;
			    		}
			    		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			    		{
			    			if (!perms.isEmpty())
			    			{
				    			noaccess.add(dest.getName());
			    			}
			    			else
			    			{
			    				lollipop = true;
			    			}
			    		}
			    		else
			    		{
			    			noaccess.add(dest.getName());
			    		}	
			    	}
			    }
		    	else 
		    	{ 
		    		noaccess.add(src.getName()); 
		    	}
			}
		}
		return copied;
	}
	/**
	 * Copies one selected item with the root shell, after picking a free name the same way as
	 * copy(). The whole item is one progress step, and per-file progress is sent as 101 because
	 * the shell reports no byte count. Returns true only when cp ended successfully.
	 */
	private boolean copyRoot(String pathDir, String destPath)
	{
		boolean copied = false;
		File src = new File(pathDir);
        File dest = new File(destPath);
	    // Same free-name search as copy, so a root copy also avoids overwriting an existing item.
	    int i = 1;
	    while(dest.exists() && !done)
	    {
	    	if(dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().length()).contains("."))
	    		dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().lastIndexOf('.')) + " (" + i + ")." + dest.toString().substring(dest.toString().lastIndexOf('.')+1, dest.toString().length()));
	    	else
	            dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'),dest.toString().length()) + " (" + i + ")");
	        i++;
	    }
		// The selected item counts as a single step even when it is a folder, so for a folder
		// allcurrent can end below the allmax the prepare task counted.
		allcurrent ++;
		currentname = src.getName();
		if(notifvisible)
		{
			mBuilder.setContentText(src.getName());	
			if(allmax == 1)
			{
				mBuilder.setProgress(0, 0, true);
			}
			else
			{
				mBuilder.setProgress(allmax, allcurrent, false);
			}
			mBuilder.setOngoing(true);
			mNotificationManager.notify(ID, mBuilder.build());
		}
		else
		{
			intentall.putExtra("message", src.getName());
			intentall.putExtra("progressallcurrent", allcurrent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
			intent.putExtra("progressonecurrent", 101);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
		}
		if (!src.isDirectory())
		{
			try {
				// cp -p also keeps mode, ownership and timestamps where allowed.
				String command = "cp -p " + shellQuote(pathDir) + " " + shellQuote(dest.getPath());
				// The command goes to su's standard input, and closing it lets the shell exit
				// after that one command, so waitFor returns cp's exit status.
				Process sh = Runtime.getRuntime().exec("su");
	            OutputStream os = sh.getOutputStream();
				os.write(command.getBytes());
	            os.flush();
	            os.close();
				if (sh.waitFor() != 0)
					throw new IOException("cp failed");
				copied = true;
			    if (!isLoop)
			    {
			    	donefiles.add(dest.getPath());
			    }
			} catch (Exception e) {
				e.printStackTrace();
				noaccess.add(src.getName());
			}
		}
		else
		{
			try {
				// cp -r copies the whole folder tree in one command.
				String command = "cp -r " + shellQuote(pathDir) + " " + shellQuote(dest.getPath());
				Process sh = Runtime.getRuntime().exec("su");
	            OutputStream os = sh.getOutputStream();
				os.write(command.getBytes());
	            os.flush();
	            os.close();
				if (sh.waitFor() != 0)
					throw new IOException("cp failed");
				copied = true;
			    if (!isLoop)
			    {
			    	donefiles.add(dest.getPath());
			    }
			} catch (Exception e) {
				e.printStackTrace();
				noaccess.add(src.getName());
			}
		}
		return copied;
	}
	/**
	 * Starter for DELETE: loads the hidden-element paths so removals of them can be reported, then
	 * runs PrepareDeleteTask, which launches DeleteTask.
	 */
	private void deleteFile(ArrayList<String> cf, boolean ra)
	{
		Set<String> set = preferences.getStringSet(HIDDEN_ELEMENTS, null);
		if (set != null)
		{
			hiddenelements.addAll(set);
		}
		mBuilder.setSmallIcon(R.drawable.delete_white).setContentTitle(getText(R.string.deleting));
		deletetask = new DeleteTask();
		preparedeletetask = new PrepareDeleteTask();
		rootaccess = ra;
		copiedfile = cf;
		preparedeletetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Deletes file, recursing into readable folders bottom-up, since a folder can be removed only
	 * once empty. Each removal tries File.delete, then MediaFileFunctions.deleteKK on API 19, then
	 * FileLP.delete with the tree Uri on API 21 and later. Only files raise allcurrent, matching
	 * countFileAndSize. Failures go to noaccess or the kitkat and lollipop flags.
	 */
	public void delete(File file)
	{
		if (file != null)
		{
			// An unreadable folder fails this test and is handled as a file, by a single delete
			// attempt.
			if (file.isDirectory() && file.canRead() && !done)
			{
				// An empty folder is removed directly; it is recorded only when it is the selected
				// item itself.
				if (file.list().length == 0 && !done)
				{
					if(file.delete())
					{
						if (!isLoop)
						{
							removedfiles.add(file.getPath());
						}
						removeHiddenFilesPath(file.getPath());
					}
					else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
					{
						if (MediaFileFunctions.deleteKK(FileIOService.this, file.getPath()))
						{
							if (!isLoop)
							{
								removedfiles.add(file.getPath());
							}
							removeHiddenFilesPath(file.getPath());
						}
						else
						{
							kitkat = true;
						}
					}
					else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						if (FileLP.delete(FileIOService.this, treeUri, file.getPath()))
						{
							if (!isLoop)
							{
								removedfiles.add(file.getPath());
							}
							removeHiddenFilesPath(file.getPath());
						}
						else
						{
							if (!perms.isEmpty())
							{
								noaccess.add(file.getName());
							}
							else
							{
								lollipop = true;
							}
						}
					}
					else
					{
						noaccess.add(file.getName());
					}
				}
				else
				{
					// Each child is deleted with isLoop set, so its own path stays out of
					// removedfiles.
					String fileList[] = file.list();
					if (fileList != null)
					{
						for(String temp : fileList)
						{
							File fileDelete = new File(file, temp);
							isLoop = true;
							delete(fileDelete);
						}
						// The folder is removed only if every child went; any child left over, for
						// example after a stop or a failed delete, keeps the folder in place.
						if (file.list().length == 0 && !done)
						{
							if(file.delete())
							{
								// isLoop is cleared right before the check, so every folder
								// emptied here, nested ones included, is recorded in removedfiles.
								isLoop = false;
								if (!isLoop)
								{
									removedfiles.add(file.getPath());
								}	
								removeHiddenFilesPath(file.getPath());
							}
							else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
							{
								if (MediaFileFunctions.deleteKK(FileIOService.this, file.getPath()))
								{
									isLoop = false;
									if (!isLoop)
									{
										removedfiles.add(file.getPath());
									}
									removeHiddenFilesPath(file.getPath());
								}
								else
								{
									kitkat = true;
								}
							}
							else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							{
								if (FileLP.delete(FileIOService.this, treeUri, file.getPath()))
								{
									isLoop = false;
									if (!isLoop)
									{
										removedfiles.add(file.getPath());
									}	
									removeHiddenFilesPath(file.getPath());
								}
								else
								{
									if (!perms.isEmpty())
									{
										noaccess.add(file.getName());
									}
									else
									{
										lollipop = true;
									}
								}
							}
							else
							{
								noaccess.add(file.getName());
							}
						}
					}
				}
			}
			else 
			{
				// A file, or an unreadable folder, is one progress step; the per-file bar shows
				// 101 because a delete has no percentage.
				allcurrent ++;
				currentname = file.getName();
				if (notifvisible)
				{
			    	mBuilder.setContentText(file.getName());
			    	if(allmax == 1)
			    	{
			    		mBuilder.setProgress(0, 0, true);
			    	}
			    	else
			    	{
			    		mBuilder.setProgress(allmax, allcurrent, false);
			    	}
			    	mBuilder.setOngoing(true);
			    	mNotificationManager.notify(ID, mBuilder.build());
				}
				else
				{
					intentall.putExtra("message", file.getName());
					intentall.putExtra("progressallcurrent", allcurrent);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
					intent.putExtra("progressonecurrent", 101);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
				}
				if (!done) {
					if(file.delete())
					{
						// Recorded only while isLoop is false, which for a selected file means the
						// file itself; setting isLoop then keeps further paths out until the task
						// resets it.
						if (!isLoop)
						{
							removedfiles.add(file.getPath());
							isLoop = true;
						}	
	    				removeHiddenFilesPath(file.getPath());
					}
					else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
					{
						if (MediaFileFunctions.deleteKK(FileIOService.this, file.getPath()))
						{
							if (!isLoop)
							{
								removedfiles.add(file.getPath());
								isLoop = true;
							}
		    				removeHiddenFilesPath(file.getPath());
						}
						else
						{
							kitkat = true;
						}
					}
					else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						if (FileLP.delete(FileIOService.this, treeUri, file.getPath()))
						{
							if (!isLoop)
							{
								removedfiles.add(file.getPath());
								isLoop = true;
							}
		    				removeHiddenFilesPath(file.getPath());
						}
						else
						{
							if (!perms.isEmpty())
							{
								noaccess.add(file.getName());
							}
							else
							{
								lollipop = true;
							}
						}
					}
					else
					{
						noaccess.add(file.getName());
					}
					
				}
			}
			// Every path visited, file or folder, is handed to the media scanner whether or not
			// its delete succeeded.
			rescanMediaDataBase(file.getPath());
		}
	}
	/**
	 * Deletes one selected item with the root shell as a single progress step, using rm -r for
	 * directories. The path is recorded as removed once rm succeeds, and its name goes into
	 * noaccess when it fails.
	 */
	private void deleteRoot(String pathDir)
	{
		File file = new File(pathDir);
		allcurrent ++;
		currentname = file.getName();
		if (notifvisible)
		{
	    	mBuilder.setContentText(file.getName());
	    	if(allmax == 1)
	    	{
	    		mBuilder.setProgress(0, 0, true);
	    	}
	    	else
	    	{
	    		mBuilder.setProgress(allmax, allcurrent, false);
	    	}
	    	mBuilder.setOngoing(true);
	    	mNotificationManager.notify(ID, mBuilder.build());
		}
		else
		{
			intentall.putExtra("message", file.getName());
			intentall.putExtra("progressallcurrent", allcurrent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
			intent.putExtra("progressonecurrent", 101);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
		}
		if (!file.isDirectory())
		{
			try {
				String command = "rm " + shellQuote(pathDir);
				Process sh = Runtime.getRuntime().exec("su");
	            OutputStream os = sh.getOutputStream();
				os.write(command.getBytes());
	            os.flush();
	            os.close();
				if (sh.waitFor() != 0)
					throw new IOException("rm failed");
				if (!isLoop)
				{
					removedfiles.add(file.getPath());
				}
				removeHiddenFilesPath(file.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				noaccess.add(file.getName());
			}
		}
		else if (file.isDirectory())
		{
			try {
				String command = "rm -r " + shellQuote(pathDir);
				Process sh = Runtime.getRuntime().exec("su");
	            OutputStream os = sh.getOutputStream();
				os.write(command.getBytes());
	            os.flush();
	            os.close();
				if (sh.waitFor() != 0)
					throw new IOException("rm failed");
				if (!isLoop)
				{
					removedfiles.add(file.getPath());
				}
				removeHiddenFilesPath(file.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				noaccess.add(file.getName());
			}
		}
	}
	/**
	 * Reports a removed path only on an exact match, so a hidden file inside a deleted folder is
	 * reported only when delete reached it by recursion; deleteRoot checks just the selected path.
	 */
	private void removeHiddenFilesPath(String filepath) {
		if (hiddenelements.contains(filepath))
		{
			removedhiddenfilespathes.add(filepath);
		}
	}
	
	/**
	 * Starter for MOVE: stores the arguments, then runs the rename-based quick move when the first
	 * selected path and the destination share a mount, otherwise the copy-and-delete move. The
	 * choice made for the first item applies to the whole selection.
	 */
	private void moveFile(String adr, ArrayList<String> cf, boolean ra)
	{
		mBuilder.setSmallIcon(R.drawable.movehere_white).setContentTitle(getText(R.string.moving));
		movetask = new MoveTask();
		preparemovetask = new PrepareMoveTask();
		quickmovetask = new QuickMoveTask();
		preparequickmovetask = new PrepareQuickMoveTask();
		rootaccess = ra;
		destdir = adr;
		copiedfile = cf;
		if (isOnTheSameStorage(adr, copiedfile.get(0)))
		{
			preparequickmovetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			preparemovetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	/**
	 * Removes a source after copy has placed it at the destination. It keeps the bottom-up order
	 * and fallbacks of delete, but it neither raises allcurrent, since copy already counted each
	 * file, nor reports hidden elements.
	 */
	private void deletemove(File file)
	{
		if (file.isDirectory() && file.canRead() && !done)
		{
			if (file.list().length == 0 && !done)
			{
				if(file.delete())
				{
					if (!isLoop)
					{
						removedfiles.add(file.getPath());
					}	
				}
				else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
				{
					if (MediaFileFunctions.deleteKK(FileIOService.this, file.getPath()))
					{
						if (!isLoop)
						{
							removedfiles.add(file.getPath());
						}
					}
					else
					{
						kitkat = true;
					}
				}
				else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					if (FileLP.delete(FileIOService.this, treeUri, file.getPath()))
					{
						if (!isLoop)
						{
							removedfiles.add(file.getPath());
						}
					}
					else
					{
						if (!perms.isEmpty())
						{
							noaccess.add(file.getName());
						}
						else
						{
							lollipop = true;
						}
					}
				}
				else
				{
					noaccess.add(file.getName());
				}
			}
			else {
				// Children are removed with isLoop set so only the selected path is recorded; the
				// folder itself follows once empty.
				String fileList[] = file.list();
				for(String temp : fileList)
				{
					File fileDelete = new File(file, temp);
					isLoop = true;
					deletemove(fileDelete);
				}
				if (file.list().length == 0 && !done)
				{
					if(file.delete())
					{
						isLoop = false;
						if (!isLoop)
						{
							removedfiles.add(file.getPath());
						}		
					}
					else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
					{
						if (MediaFileFunctions.deleteKK(FileIOService.this, file.getPath()))
						{
							isLoop = false;
							if (!isLoop)
							{
								removedfiles.add(file.getPath());
							}	
						}
						else
						{
							kitkat = true;
						}
					}
					else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						if (FileLP.delete(FileIOService.this, treeUri, file.getPath()))
						{
							isLoop = false;
							if (!isLoop)
							{
								removedfiles.add(file.getPath());
							}
						}
						else
						{
							if (!perms.isEmpty())
							{
								noaccess.add(file.getName());
							}
							else
							{
								lollipop = true;
							}
						}
					}
					else
					{
						noaccess.add(file.getName());
					}
				}
			}
		}
		else 
		{
			if (!done) {
				if(file.delete())
				{
					if (!isLoop)
					{
						removedfiles.add(file.getPath());
						isLoop = true;
					}
				}
				else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
				{
					if (MediaFileFunctions.deleteKK(FileIOService.this, file.getPath()))
					{
						if (!isLoop)
						{
							removedfiles.add(file.getPath());
							isLoop = true;
						}	
					}
					else
					{
						kitkat = true;
					}
				}
				else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					if (FileLP.delete(FileIOService.this, treeUri, file.getPath()))
					{
						if (!isLoop)
						{
							removedfiles.add(file.getPath());
							isLoop = true;
						}
					}
					else
					{
						if (!perms.isEmpty())
						{
							noaccess.add(file.getName());
						}
						else
						{
							lollipop = true;
						}
					}
				}
				else
				{
					noaccess.add(file.getName());
				}
				
			}
		}
		// Every visited path is rescanned so the media store drops removed entries.
		rescanMediaDataBase(file.getPath());
	}
	/**
	 * Moves one selected item with a single root mv after the same free-name search as copy. Both
	 * the old and new paths are recorded regardless of isLoop once mv exits 0, and the item is one
	 * progress step.
	 */
	private void moveRoot(String pathDir, String destPath)
	{
		File src = new File(pathDir);
        File dest = new File(destPath);
	    int i = 1;
	    while(dest.exists() && !done)
	    {
	    	if(dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().length()).contains("."))
	    		dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().lastIndexOf('.')) + " (" + i + ")." + dest.toString().substring(dest.toString().lastIndexOf('.')+1, dest.toString().length()));
	    	else
	            dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'),dest.toString().length()) + " (" + i + ")");
	        i++;
	    }
		allcurrent ++;
		currentname = src.getName();
		if(notifvisible)
		{
			mBuilder.setContentText(src.getName());	
			if(allmax == 1)
			{
				mBuilder.setProgress(0, 0, true);
			}
			else
			{
				mBuilder.setProgress(allmax, allcurrent, false);
			}
			mBuilder.setOngoing(true);
			mNotificationManager.notify(ID, mBuilder.build());
		}
		else
		{
			intentall.putExtra("message", src.getName());
			intentall.putExtra("progressallcurrent", allcurrent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
			intent.putExtra("progressonecurrent", 101);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
		}
		if (!src.isDirectory())
		{
			try {
				String command = "mv " + shellQuote(pathDir) + " " + shellQuote(dest.getPath());
				Process sh = Runtime.getRuntime().exec("su");
	            OutputStream os = sh.getOutputStream();
				os.write(command.getBytes());
	            os.flush();
	            os.close();
				if (sh.waitFor() != 0)
					throw new IOException("mv failed");
				removedfiles.add(src.getPath());
				donefiles.add(dest.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				noaccess.add(src.getName());
			}
		}
		else
		{
			try {
				String command = "mv " + shellQuote(pathDir) + " " + shellQuote(dest.getPath());
				Process sh = Runtime.getRuntime().exec("su");
	            OutputStream os = sh.getOutputStream();
				os.write(command.getBytes());
	            os.flush();
	            os.close();
				if (sh.waitFor() != 0)
					throw new IOException("mv failed");
				removedfiles.add(src.getPath());
				donefiles.add(dest.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				noaccess.add(src.getName());
			}
		}
	}
	/**
	 * Moves one selected item through the root shell as cp followed by rm, after the same
	 * free-name search as copy; MoveTask uses it when the destination folder is writable by the
	 * app but the source folder is not. The item is one progress step.
	 */
	private void copydeleteRoot(String pathDir, String destPath)
	{
		File src = new File(pathDir);
        File dest = new File(destPath);
	    int i = 1;
	    while(dest.exists() && !done)
	    {
	    	if(dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().length()).contains("."))
	    		dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().lastIndexOf('.')) + " (" + i + ")." + dest.toString().substring(dest.toString().lastIndexOf('.')+1, dest.toString().length()));
	    	else
	            dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'),dest.toString().length()) + " (" + i + ")");
	        i++;
	    }
		allcurrent ++;
		currentname = src.getName();
		if(notifvisible)
		{
			mBuilder.setContentText(src.getName());	
			if(allmax == 1)
			{
				mBuilder.setProgress(0, 0, true);
			}
			else
			{
				mBuilder.setProgress(allmax, allcurrent, false);
			}
			mBuilder.setOngoing(true);
			mNotificationManager.notify(ID, mBuilder.build());
		}
		else
		{
			intentall.putExtra("message", src.getName());
			intentall.putExtra("progressallcurrent", allcurrent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
			intent.putExtra("progressonecurrent", 101);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
		}
		if (!src.isDirectory())
		{
			try {
				// rm is joined with "&&", so the shell runs it only when cp succeeded.
				String cpCommand = "cp -p " + shellQuote(pathDir) + " " + shellQuote(dest.getPath()) + " && ";
				String rmCommand = "rm " + shellQuote(pathDir);
				Process sh = Runtime.getRuntime().exec("su");
	            OutputStream os = sh.getOutputStream();
				os.write(cpCommand.getBytes());
	            os.write(rmCommand.getBytes());
	            os.flush();
	            os.close();
				// With &&, su's exit status is cp's when cp fails and rm's otherwise, so zero
				// means both ran; only then are the old and new paths recorded.
				if (sh.waitFor() != 0)
					throw new IOException("cp failed");
				removedfiles.add(src.getPath());
				donefiles.add(dest.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				noaccess.add(src.getName());
			}
		}
		else
		{
			try {
				String cpCommand = "cp -r " + shellQuote(pathDir) + " " + shellQuote(dest.getPath()) + " && ";
				String rmCommand = "rm -r " + shellQuote(pathDir);
				Process sh = Runtime.getRuntime().exec("su");
	            OutputStream os = sh.getOutputStream();
				os.write(cpCommand.getBytes());
	            os.write(rmCommand.getBytes());
	            os.flush();
	            os.close();
				if (sh.waitFor() != 0)
					throw new IOException("cp failed");
				removedfiles.add(src.getPath());
				donefiles.add(dest.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				noaccess.add(src.getName());
			}
		}
	}
	
	/**
	 * Starter for COMPRESS_ZIP: adr is the ZIP file to write and path the folder whose prefix is
	 * stripped from entry names; PrepareCompressZipTask lists the files and then runs
	 * CompressZipTask.
	 */
	private void compressFile(String adr, ArrayList<String> cf, String path)
	{	
		mBuilder.setSmallIcon(R.drawable.compress_white).setContentTitle(getText(R.string.compressing));
		compressziptask = new CompressZipTask();
		preparecompressziptask = new PrepareCompressZipTask();
		destdir = adr;
		copiedfile = cf;
		pathToZip = path;
		preparecompressziptask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Flattens the selection into fileZipList, one path per file, with allmax counting them.
	 * Folders add no entries of their own, so an empty folder is left out of the archive.
	 */
	private void addpathtozip()
	{
		for(String zippath : copiedfile)
		{
			File file = new File(zippath);
			if (file.isDirectory() && file.canRead())
			{
				addfoldertozip(zippath);
			}
			else
			{
				fileZipList.add(zippath);
				allmax++;
			}
		}
	}
	/**
	 * Recursive helper for addpathtozip; an unreadable subfolder is listed as if it were a file.
	 */
	private void addfoldertozip(String path)
	{
		File file = new File(path);
		for (File filepath : file.listFiles())
		{
			if (filepath.isDirectory() && filepath.canRead())
			{
				addfoldertozip(filepath.getPath());
			}
			else
			{
				fileZipList.add(filepath.getPath());
				allmax++;
			}
		}
	}
	/**
	 * Writes every path in fileZipList, in list order, into one ZIP at adr with per-file and
	 * overall progress. The output stream uses the same fallback chain as copy. adr is recorded in
	 * donefiles, unless isLoop is set, once the archive is closed; if no stream opens, the failure
	 * goes to noaccess or the kitkat and lollipop flags.
	 */
	private void createZIP(String adr)
	{
        byte[] buffer = new byte[2048];
        OutputStream fos = null;
        try {
			fos = new FileOutputStream(adr);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fos == null && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
		{
    	    fos = MediaFileFunctions.getOutputStreamKK(FileIOService.this, adr);		            	
		}
    	if (fos == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	{
    		FileLP.createNewFile(getApplicationContext(), treeUri, "application/*", adr);
			fos = FileLP.getOutputStream(FileIOService.this, treeUri, adr);
    	}	
    	if (fos != null)
    	{
	        BufferedOutputStream bfos = new BufferedOutputStream(fos);
	        ZipOutputStream zos = new ZipOutputStream(bfos);
	        for(String file : fileZipList)
	        {
	            long length;
	        	File src = new File(file);
	        	// Space is checked per file against that file's size alone; the first failure
	        	// sends "space" and sets done, after which the read loops copy no more bytes.
	        	if (checkFreeSpace(destdir, src.getPath()))
	        	{
	                allcurrent ++;
	                currentname = src.getName();
	                if(notifvisible)
	                {
	                	mBuilder.setContentText(src.getName());
						if (allmax == 1)
						{
							mBuilder.setProgress(0, 0, true);
						}
						else
						{
		                    mBuilder.setProgress(allmax, allcurrent, false);			                	                    
						}
	                    mBuilder.setOngoing(true);
	                    mNotificationManager.notify(ID, mBuilder.build());
	                    }
	                else
	                {
						intentall.putExtra("message", src.getName());
						intentall.putExtra("progressallcurrent", allcurrent);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
	                }
					ZipEntry ze;
					// Entry names are relative to pathToZip: with pathToZip /sdcard/docs,
					// /sdcard/docs/a/b.txt is stored as a/b.txt. A path outside pathToZip keeps
					// its full path as the name.
					if (file.startsWith(pathToZip))
					{
		                ze = new ZipEntry(file.substring(pathToZip.length() + 1,file.length()));			                	
					}
					else
					{
						ze = new ZipEntry(file);
					}
	                try {
						// putNextEntry also closes the entry before it, so only the last entry
						// needs the closeEntry after the loop.
						zos.putNextEntry(ze);
					} catch (IOException e) {
						e.printStackTrace();
					}
	                FileInputStream in = null;
	                try {
						in = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
	                BufferedInputStream bin = new BufferedInputStream(in);
	            	// SrcLenght stays 1 for an empty file so the percentage never divides by zero;
	            	// broadcasts follow the same 5% marks as copy.
	            	long total = 0;
	            	long SrcLenght = 1;
	            	if (src.length() != 0)
	            		SrcLenght = src.length();
	            	try {
						while(((length = bin.read(buffer)) > 0) && !done){
		                	total += length;
		                	int current = (int) ((total * 100)/SrcLenght);
			            	if (current == 0 || current == 5 || current == 10 || current == 15 || current == 20 || current == 25 || current == 30 || current == 35 || current == 40 || current == 45 || current == 50 || current == 55 || current == 60 || current == 65 || current == 70 || current == 75 || current == 80 || current == 85 || current == 90 || current == 95 || current == 100)
			            	{
				            	intent.putExtra("progressonecurrent", current);
				            	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
			            	}
							zos.write(buffer, 0, (int) length);
		                }
					} catch (IOException e) {
						e.printStackTrace();
					}
		            try {
						bin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	
	        	}
	            
	            else
	            {
	            	sendMessage("space");
	            	done = true;
	            }
	        }
	        try {
				zos.closeEntry();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        try {
				zos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        if (!isLoop)
	        {
	        	donefiles.add(adr);
	        }
    	}
    	else 
    	{
    		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
    		{
    			kitkat = true;
    		}
    		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		{
    			if (!perms.isEmpty())
    			{
        			noaccess.add(new File(adr).getName());
    			}
    			else
    			{
    				lollipop = true;
    			}
    		}
    		else
    		{
    			noaccess.add(new File(adr).getName());
    		}
    	}
        
	}
	
	/**
	 * Starter for EXTRACT_ZIP: PrepareExtractZIPTask lists the entries and picks a free target
	 * folder, then ExtractZIPTask writes each entry through copyZIP.
	 */
	private void estractZIP(String file, String adr)
	{
		mBuilder.setSmallIcon(R.drawable.compress_white).setContentTitle(getText(R.string.extracting));
		extractziptask = new ExtractZIPTask();
		prepareextractziptask = new PrepareExtractZIPTask();
		destdir = adr;
		inputFile = file;
		prepareextractziptask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Starter for COPY_ZIP, copying selected parts of a ZIP out to adr. cf holds the selected
	 * paths inside the archive, which must start with "/" to match the entry names
	 * PrepareCopyZIPTask builds.
	 */
	private void copyFileZIP(String file, String adr, ArrayList<String> cf, boolean ra)
	{
		mBuilder.setSmallIcon(R.drawable.copy_white).setContentTitle(getText(R.string.copying));
		copyziptask = new CopyZIPTask();
		preparecopyziptask = new PrepareCopyZIPTask();
		rootaccess = ra;
		destdir = adr;
		inputFile = file;
		copiedfile = cf;
		preparecopyziptask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Writes one ZIP entry to disk. file is the entry name as the prepare task built it,
	 * pathtorefresh its target folder relative to destination, and addpathtorefresh is true for
	 * COPY_ZIP and false for EXTRACT_ZIP. The entry is looked up, its target path worked out and
	 * checked to stay inside the allowed folder, parent folders are made, and the bytes are
	 * streamed with per-file progress. Results go to donefiles, noaccess or the kitkat and
	 * lollipop flags.
	 */
	public void copyZIP(String archive, String destination, String file, String pathtorefresh, boolean addpathtorefresh) {
		byte[] buffer = new byte[2048];
		long total = 0;
		long SrcLenght = 1;
		File folder = new File(destination);
		InputStream zis = null;
		ZipFile zf = null;
		try {
			zf = new ZipFile(archive);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Prepare tasks add a leading "/" to every entry name, so a failed lookup is retried
		// without it.
		ZipEntry ze = zf.getEntry(file);
		if (ze == null)
		{
			if (file.startsWith("/"))
			{
				ze = zf.getEntry(file.substring(1, file.length()));				
			}
		}
		if (ze != null)
		{
			try {
				zis = zf.getInputStream(ze);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (zis != null)
		{
			// fileName is the name stored in the archive, without the added "/" when the retry
			// found it. dp is the parent of copypathzip, the common base of a COPY_ZIP selection,
			// or "/" when copypathzip is null.
			String fileName = ze.getName();
		    String dp = "/";
		    if (copypathzip != null)
		    {
			    dp = new File(copypathzip).getParent();	    	
		    }
		    // size is how much of fileName to drop: 0 for a base of "/", otherwise the base's
		    // length. With base /docs (5 characters) the stored name docs/sub/a.txt becomes
		    // sub/a.txt, then /sub/a.txt below, because the base carries a slash the stored name
		    // lacks.
		    int size = 0;
		    if (dp != null)
		    {
			    if(dp.length() == 1)
			    	size = 0;
			    else
			    	size = dp.length();	    	
		    }
			String newpath = fileName.substring(size, fileName.length());
		    if (!newpath.startsWith("/"))
		    	newpath = "/" + newpath;
		    // firstSegment is the relative path's first segment, "/sub" in the example. Replacing
		    // it with pathtorefresh swaps the archive's top folder for the name chosen in the
		    // prepare task, which may carry a " (n)" suffix. With pathtorefresh "/sub (1)" the
		    // entry lands at destination + "/sub (1)/a.txt".
		    String firstSegment = "/" + newpath.split("/")[1];
		    String entryPath = pathtorefresh + newpath.substring(firstSegment.length(), newpath.length());
		    // The entry must stay inside destination + pathtorefresh when copying, and inside the
		    // extraction folder (destination + pathtorefresh up to its last "/") when extracting,
		    // since there pathtorefresh ends in the entry's own first segment. A name whose ".."
		    // segments climb out of it is not written, and its name goes into noaccess instead.
		    File entryBase = new File(folder + (addpathtorefresh ? pathtorefresh : pathtorefresh.substring(0, pathtorefresh.lastIndexOf('/'))));
		    // pathtorefresh is then turned into an absolute path under destination, dropping dp
		    // when it begins with it; this absolute path is what COPY_ZIP records in donefiles.
		    if (pathtorefresh.startsWith(dp))
		    	pathtorefresh = pathtorefresh.substring(dp.length(), pathtorefresh.length());
		    if (!pathtorefresh.startsWith("/"))
		    	pathtorefresh = "/" + pathtorefresh;
		    pathtorefresh = destination + pathtorefresh;
		    File newFile = new File(folder + entryPath);
		    if (!isInside(entryBase, newFile))
		    {
		    	noaccess.add(newFile.getName());
		    	try {
		    		zis.close();
		    		zf.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
		    	return;
		    }
			// Each entry is one overall step, named by its target file.
			allcurrent ++;
			currentname = newFile.getName();
			if(notifvisible)
			{
				mBuilder.setContentText(newFile.getName());	
				if(allmax == 1)
				{
					mBuilder.setProgress(0, 0, true);
				}
				else
				{
					mBuilder.setProgress(allmax, allcurrent, false);
				}
				mBuilder.setOngoing(true);
				mNotificationManager.notify(ID, mBuilder.build());
			}
			else
			{
				intentall.putExtra("message", newFile.getName());
				intentall.putExtra("progressallcurrent", allcurrent);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
			}
	    	// mkdirs returns false both on failure and when the folders already exist; on API 21
	    	// and later with a grant, FileLP.mkdirs is then called with the target folder and
	    	// destination's parent.
	    	if(!new File(newFile.getParent()).mkdirs() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    	{
	    		if (!perms.isEmpty())
	    		{
	    			FileLP.mkdirs(getApplicationContext(), treeUri, newFile.getParent(), folder.getParent());
	    		}
	    	}
			// Same stream fallback as copy: FileOutputStream, then MediaFileFunctions on API 19,
			// then FileLP on API 21 and later.
			OutputStream fos = null;
			try {
				fos = new FileOutputStream(newFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if (fos == null && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
			{
	    	    fos = MediaFileFunctions.getOutputStreamKK(FileIOService.this, newFile.getPath());		            	
			}
	    	if (fos == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    	{
	    		FileLP.createNewFile(getApplicationContext(), treeUri, "application/*", newFile.getPath());
				fos = FileLP.getOutputStream(FileIOService.this, treeUri, newFile.getPath());
	    	}
		    if (fos != null)
		    {
				int length;
				// ZipEntry.getSize returns -1 when the size is unknown; SrcLenght then stays -1
				// and each read broadcasts 101. A size of 0 keeps the default of 1.
				if (ze.getSize() != 0)
					SrcLenght = ze.getSize();
				try {
					while (((length = zis.read(buffer)) > 0) && !done) {
						if (SrcLenght == -1)
						{
							// Unknown entry size: report indeterminate progress
							intent.putExtra("progressonecurrent", 101);
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						}
						else
						{
			                total += length;
			            	int current = (int) ((total * 100)/SrcLenght);
			                if (current == 0 || current == 5 || current == 10 || current == 15 || current == 20 || current == 25 || current == 30 || current == 35 || current == 40 || current == 45 || current == 50 || current == 55 || current == 60 || current == 65 || current == 70 || current == 75 || current == 80 || current == 85 || current == 90 || current == 95 || current == 100)
			            	{
				            	intent.putExtra("progressonecurrent", current);
				            	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
			            	}							
						}
						fos.write(buffer, 0, length);
					}
					// Only COPY_ZIP records here, one entry per target folder thanks to the
					// contains check; EXTRACT_ZIP recorded its folder in the prepare task.
					if (!isLoop)
					{
						if (addpathtorefresh)
						{
							if (!donefiles.contains(pathtorefresh))
							{
								donefiles.add(pathtorefresh);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			    	try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    	}
		    else 
		    {
	    		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
	    		{
	    			kitkat = true;
	    		}
	    		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    		{
	    			if (!perms.isEmpty())
	    			{
		    			noaccess.add(newFile.getName());
	    			}
	    			else
	    			{
	    				lollipop = true;
	    			}
	    		}
	    		else
	    		{
	    			noaccess.add(newFile.getName());
	    		}
		    }
		    try {
		    	zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			// When the entry is not found or its stream cannot be opened, the literal name
			// "Archive" goes to noaccess.
			noaccess.add("Archive");
		}
		if (zf != null)
		{
			try {
				zf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starter for EXTRACT_RAR: PrepareExtractRARTask counts the headers, then ExtractRARTask picks
	 * a free folder named after adr and extracts into it.
	 */
	private void estractRAR(String file, String adr)
	{
		mBuilder.setSmallIcon(R.drawable.compress_white).setContentTitle(getText(R.string.extracting));
		extractrartask = new ExtractRARTask();
		prepareextractrartask = new PrepareExtractRARTask();
		destdir = adr;
		inputFile = file;
		prepareextractrartask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Extracts every entry of a RAR archive into destination with junrar, one header at a time.
	 * Folders go through createDirectory, and files through createFile and a stream with the same
	 * fallbacks as copy. An error on one entry is recorded and the loop moves on; an encrypted
	 * archive extracts nothing, and an encrypted entry is counted and skipped.
	 */
	public void extractArchive(File archive, File destination) {
		Archive arch = null;
		try {
			arch = new Archive(archive);			
		} catch (RarException e) {
			logError(e);
		} catch (IOException e) {
			logError(e);
		}
		// A missing file leaves arch null; a file junrar cannot read gives it no main header.
		if (arch == null || arch.getMainHeader() == null) {
			noaccess.add(archive.getName());
			return;
		}
		if (arch != null && !done) {
			if (!arch.isEncrypted() || done)
			{
				// nextFileHeader returns null after the last entry, which ends the method; a stop
				// ends the loop at the next header.
				while (!done)
				{
					FileHeader fh = arch.nextFileHeader();
					if (fh == null && !done)
					{
						return;
					}
					String fileNameString = fh.getFileNameString();
					// Every header, folder or file, is one overall step, and the per-file bar
					// shows 101 for RAR entries.
					allcurrent ++;
					currentname = fh.getFileNameString();
					if(notifvisible)
					{
						mBuilder.setContentText(fh.getFileNameString());	
						if(allmax == 1)
						{
							mBuilder.setProgress(0, 0, true);
						}
						else
						{
							mBuilder.setProgress(allmax, allcurrent, false);
						}
						mBuilder.setOngoing(true);
						mNotificationManager.notify(ID, mBuilder.build());						
					}
					else
					{
						intentall.putExtra("message", fh.getFileNameString());
						intentall.putExtra("progressallcurrent", allcurrent);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
						intent.putExtra("progressonecurrent", 101);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	            		
					}
					if (fh.isEncrypted() && !done) {
						logWarn("file is encrypted cannot extract: " + fileNameString);
						continue;
					}
					logInfo("extracting: " + fileNameString);
	
					try {
						if (fh.isDirectory() && !done) {
							createDirectory(fh, destination);
						} else {
							// createFile returns null for a name that would land outside
							// destination; the entry is then skipped without a noaccess note.
							File f = createFile(fh, destination);
							if (f == null) {
								continue;
							}
							OutputStream stream = null;
							try {
								stream = new FileOutputStream(f);
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							}
							if (stream == null && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
							{
								stream = MediaFileFunctions.getOutputStreamKK(FileIOService.this, f.getPath());		            	
							}
					    	// On API 21 and later a missing file is created through the tree
					    	// first, and the output stream is then requested from FileLP either
					    	// way.
					    	if (stream == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					    	{
					    		if (!f.exists())
					    		{
						    		if (!perms.isEmpty())
						    		{
						    			FileLP.createNewFile(getApplicationContext(), treeUri, "application/*", f.getPath());
						    		}
						    		else
						    		{
						    			lollipop = true;
						    		}
					    		}
				    			stream = FileLP.getOutputStream(FileIOService.this, treeUri, f.getPath());
					    	}
							if (stream == null) {
								noaccess.add(f.getName());
								continue;
							}
							// extractFile writes the entry's data into stream, and the finally
							// block closes it even when extraction throws.
							try {
								arch.extractFile(fh, stream);
							} finally {
								stream.close();
							}
						}
					} catch (IOException e) {
						// An IOException or RarException on one entry records its name in noaccess
						// and continues with the next header.
						logError(e, "error extracting the file");
						noaccess.add(fileNameString);
					} catch (RarException e) {
						logError(e, "error extraction the file");
						noaccess.add(fileNameString);
					}
				}
			}
			else {
				logWarn("archive is encrypted cannot extreact");
	            return;
			}
		}
	}
	
	private void logWarn(String string) {
		
	}
	
	private void logInfo(String string) {
		
	}
	
	private void logError(Exception e, String string) {
		
	}
	
	private void logError(Exception e) {
		
	}

	/**
	 * Returns the File an entry should be written to, or null when the name resolves outside
	 * destination. The Unicode name is preferred when the header has one. An existing file is
	 * returned as is, so extraction overwrites it; a new one is made with makeFile.
	 */
	private File createFile(FileHeader fh, File destination) {
		File f = null;
		String name = null;
		if (fh.isFileHeader() && fh.isUnicode() && !done) {
			name = fh.getFileNameW();
		} else {
			name = fh.getFileNameString();
		}
		// RAR names use backslashes, so they are turned into separators before the check; a name
		// like ..\x.txt resolves above destination and is refused.
		if (!isInside(destination, new File(destination, name.replace('\\', File.separatorChar)))) {
			logWarn("file lies outside the destination cannot extract: " + name);
			return null;
		}
		f = new File(destination, name);
        if (!f.exists() && !done) {
    		try {
				f = makeFile(destination, name);
			} catch (IOException e) {
				// If makeFile throws, f stays the plain File for the name and the caller still
				// tries to open it.
				logError(e, "error creating the new file: " + f.getName());
			}
        }
		return f;
	}
	
	/**
	 * Builds the folders for a backslash-separated name and creates its file: for a\b\c.txt it
	 * makes /a and then /a/b under destination, then creates c.txt there, using FileLP on API 21
	 * and later when java.io fails. A name without backslashes is returned uncreated, left for the
	 * output stream to create.
	 */
	private File makeFile(File destination, String name)
			throws IOException {
		String[] dirs = name.split("\\\\");
		if (dirs == null && !done) {
			return null;
		}
		String path = "";
		int size = dirs.length;
		if (size == 1 && !done) {
			return new File(destination, name);
		} else if (size > 1 && !done) {
			// Parents are made one level at a time in order, since mkdir creates only the last
			// segment; an existing folder is not treated as a failure.
			for (int i = 0; i < dirs.length - 1; i++) {
				path = path + File.separator + dirs[i];
				if(!new File(destination, path).mkdir() && !new File(destination, path).isDirectory() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
		    		if (!perms.isEmpty())
		    		{
		    			FileLP.mkdir(getApplicationContext(), treeUri, new File(destination, path).getPath());
		    		}
		    		else
		    		{
		    			lollipop = true;
		    		}
				}
			}
			path = path + File.separator + dirs[dirs.length - 1];
			File f = new File(destination, path);
    		// createNewFile also returns false for an existing file, which sends it to FileLP too
    		// when a grant exists.
    		if(!createFile(f) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		{
	    		if (!perms.isEmpty())
	    		{
	    			FileLP.createNewFile(getApplicationContext(), treeUri, "application/*", f.getPath());
	    		}
	    		else
	    		{
	    			lollipop = true;
	    		}
    		}
			return f;
		} else {
			return null;
		}
	}
	/**
	 * True only when the file did not exist and was created now; an existing file or an
	 * IOException gives false.
	 */
	private boolean createFile(File f)
	{
		boolean created = false;
		try {
			if(f.createNewFile())
			{
				created = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return created;
	}

	/**
	 * Creates the folder for a directory header, using the Unicode name when the header has one,
	 * and skips a folder that already exists.
	 */
	private void createDirectory(FileHeader fh, File destination) {
		if (fh.isDirectory() && fh.isUnicode() && !done) {
			File f = new File(destination, fh.getFileNameW());
			if (!f.exists() && !done) {
				makeDirectory(destination, fh.getFileNameW());
			}
		} else if (fh.isDirectory() && !fh.isUnicode() && !done) {
			File f = new File(destination, fh.getFileNameString());
			if (!f.exists() && !done) {
				makeDirectory(destination, fh.getFileNameString());
			}
		}
	}

	/**
	 * Refuses a name that resolves outside destination, then makes each backslash-separated level
	 * in order, e.g. a\b gives /a and then /a/b, with FileLP as the fallback on API 21 and later.
	 */
	private void makeDirectory(File destination, String fileName) {
		if (!isInside(destination, new File(destination, fileName.replace('\\', File.separatorChar)))) {
			logWarn("directory lies outside the destination cannot extract: " + fileName);
			return;
		}
		String[] dirs = fileName.split("\\\\");
		if (dirs == null && !done) {
			return;
		}
		String path = "";
		for (String dir : dirs) {
			path = path + File.separator + dir;
			if(!new File(destination, path).mkdir() && !new File(destination, path).isDirectory() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
	    		if (!perms.isEmpty())
	    		{
	    			FileLP.mkdir(getApplicationContext(), treeUri, new File(destination, path).getPath());
	    		}
	    		else
	    		{
	    			lollipop = true;
	    		}
			}
		}
	}
	
	/**
	 * Starter for SEARCH: loads hidden-element paths, stores the root and term, sets allmax to -10
	 * for the search display and runs SearchTask directly, with no prepare task.
	 */
	private void Search(String searchingfile, String adr, boolean ra, boolean hidden_files)
	{
		Set<String> set = preferences.getStringSet(HIDDEN_ELEMENTS, null);
		if (set != null)
		{
			hiddenelements.addAll(set);
		}
		mBuilder.setSmallIcon(R.drawable.search_white).setContentTitle(getText(R.string.searching));
        searchtask = new SearchTask();
        destdir = adr;
        inputFile = searchingfile;
        rootaccess = ra;
		allmax = -10;
		allcurrent = 0;
		hiddenfiles = hidden_files;
		searchtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Walks file depth-first and adds every entry whose name contains filesearch, ignoring case,
	 * to searchpath. Unreadable folders are listed through su when rootaccess is set, otherwise
	 * skipped. Subfolders are searched before their own name is tested, so matches inside a folder
	 * are counted before the folder itself.
	 */
	private void search(File file, String filesearch)
    {
		if (!done && file.isDirectory())
		{
	    	if(file.canRead())
	    	{
				if (file != null) {
					for (File temp : file.listFiles()) {
						if (temp.isDirectory()) {
							search(temp, filesearch);
							if (temp.getName().toLowerCase()
									.contains(filesearch.toLowerCase())) {
								boolean add = false;
								// With hiddenfiles unset, a match is dropped when it or its direct
								// parent is hidden, or its path is in hiddenelements. Only one
								// parent level is checked: with term "img", /sd/.cache/img.png is
								// dropped but /sd/.cache/a/img.png is kept.
								if (hiddenfiles)
								{
									add = true;
								}
								else if(temp.isHidden() || file.isHidden())
								{
									add = false;
								}
								else
								{
									if (hiddenelements.contains(temp.getPath()))
									{
										add = false;
									}
									else
									{
										add = true;
									}
								}
								if (add)
								{
									allcurrent++;	
								}
								// Progress is sent for every name match, even one the filter
								// dropped; only kept matches raise allcurrent.
								if (notifvisible)
								{
									mBuilder.setContentText(getText(R.string.found) + " " + allcurrent);
									mBuilder.setOngoing(true);
									mNotificationManager.notify(ID, mBuilder.build());
								}
								else
								{
									intentall.putExtra("progressallcurrent", allcurrent);
									LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
									LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
								}
								if (add)
								{
									searchpath.add(temp.getAbsoluteFile().toString());	
								}
							}
						} else {
							if (temp.getName().toLowerCase()
									.contains(filesearch.toLowerCase())) {
								boolean add = false;
								if (hiddenfiles)
								{
									add = true;
								}
								else if(temp.isHidden() || file.isHidden())
								{
									add = false;
								}
								else
								{
									if (hiddenelements.contains(temp.getPath()))
									{
										add = false;
									}
									else
									{
										add = true;
									}
								}
								if (add)
								{
									allcurrent++;	
								}
								if (notifvisible)
								{
									mBuilder.setContentText(getText(R.string.found)
											+ " " + allcurrent);
									mBuilder.setOngoing(true);
									mNotificationManager.notify(ID, mBuilder.build());			
								}
								else
								{
									intentall.putExtra("progressallcurrent", allcurrent);
									LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
									LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
								}
								if (add)
								{
									searchpath.add(temp.getAbsoluteFile().toString());	
								}
							}
						}
					}
				}
	    	}
	    	else if(!file.canRead() && rootaccess)
	    	{
	    		// Unreadable directory: list it through the root shell instead
	    		try {
	    			// ls -a runs through su -c, and each line of its output is one name in the
	    			// folder.
	    			Runtime runtime = Runtime.getRuntime();
	    			String cmdCommand = "ls -a " + shellQuote(file.getPath());
	    			Process process = runtime.exec(new String[] { "su", "-c", cmdCommand });
	    			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    			while (true) {
	    				String line = in.readLine();
	    				if (line == null)
	    				{
	    					break;
	    				}
	    				// The . and .. entries are skipped so the walk does not revisit the folder
	    				// or climb to its parent.
	    				if (line.equals(".") || line.equals(".."))
	    				{
	    					continue;
	    				}
						File linefile = new File(file.getPath()+"/"+line);
	    				// A child folder is searched recursively, through su again when it is
	    				// unreadable too.
	    				if (linefile.isDirectory())
	    				{
		    				search(linefile, filesearch);
	    				}
	    				if (line.toLowerCase().contains(filesearch.toLowerCase()))
	    				{
							boolean add = false;
							if (hiddenfiles)
							{
								add = true;
							}
							else if(linefile.isHidden() || file.isHidden())
							{
								add = false;
							}
							else
							{
								if (hiddenelements.contains(linefile.getPath()))
								{
									add = false;
								}
								else
								{
									add = true;
								}
							}
							if (add)
							{
								allcurrent++;	
							}
							if (notifvisible)
							{
								mBuilder.setContentText(getText(R.string.found)
										+ " " + allcurrent);
								mBuilder.setOngoing(true);
								mNotificationManager.notify(ID, mBuilder.build());			
							}
							else
							{
								intentall.putExtra("progressallcurrent", allcurrent);
								LocalBroadcastManager.getInstance(this).sendBroadcast(intentall);
								LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
							}
							if (add)
							{
								searchpath.add(file.getPath()+"/"+line);	
							}
	    				}
	    			}
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
		}
    }
	
	/**
	 * Worker for COPY: copies each selected item into the folder given as params[0] while holding
	 * the wake lock, then reports completion and stops the service.
	 */
	private class CopyTask extends AsyncTask<String, Integer, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
			if (notifvisible)
			{
	        	mBuilder.setOngoing(true);
	            if(allmax == 1)
	            {
	            	mBuilder.setProgress(0, 0, true);
	            }
	            else
	            {
	            	mBuilder.setProgress(allmax, 0, false);
	            }
            	mNotificationManager.notify(ID, mBuilder.build());            	
			}
			// done is static and shared. The prepare stage reset it when it started, so a STOP
			// received while it counted still holds here and ends the job.
		}
		@Override
		protected Void doInBackground(String... params) {
			if (!done)
			{
		        for(int i = 0; i<copiedfile.size(); i++)
		        {
		        	File src = new File(copiedfile.get(i));
		        	String name = src.getName();
		            File dest = new File(params[0]+"/"+name);
		    		// Each item picks a route from whether its source folder is readable and its
		    		// destination folder writable per FileLP.canWrite: a writable destination uses
		    		// copy after a space check, an unwritable one uses copyRoot when rootaccess is
		    		// set. An unwritable destination without root fits no branch, and the item is
		    		// skipped with no record.
		    		if (src.getParentFile().canRead() && FileLP.canWrite(getApplicationContext(), treeUri, dest.getParentFile().getPath()))
		    		{
			    		if (checkFreeSpace(destdir, src.getPath()))
			    		{
			    			copy(src, dest);
			    			isLoop = false;
			    		}
			    		else 
			    		{
			    			sendMessage("space");
			    			done = true;
			    		}			    		
		    		}
		    		else if (!FileLP.canWrite(getApplicationContext(), treeUri, dest.getParentFile().getPath()) && src.getParentFile().canRead() && rootaccess)
		    		{
		    			copyRoot(copiedfile.get(i), params[0]+"/"+name);
		    			isLoop = false;
		    		}
		    		else if (FileLP.canWrite(getApplicationContext(), treeUri, dest.getParentFile().getPath()) && !src.getParentFile().canRead())
		    		{
			    		if (checkFreeSpace(destdir, src.getPath()))
			    		{
			    			copy(src, dest);
			    			isLoop = false;
			    		}
			    		else 
			    		{
			    			sendMessage("space");
			    			done = true;
			    		}
		    		}
		    		else if (!FileLP.canWrite(getApplicationContext(), treeUri, dest.getParentFile().getPath()) && !src.getParentFile().canRead() && rootaccess)
		    		{
		    			copyRoot(copiedfile.get(i), params[0]+"/"+name);
		    			isLoop = false;
		    		}
		        }				
			}
	        return null;
		}
		
		/**
		 * Runs on the main thread after the loop: releases the wake lock, finishes the
		 * notification or sends "done", sets done, clears the running flag with a synchronous
		 * commit and stops the service. The other workers end the same way.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
			if(notifvisible)
			{
				mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
				mNotificationManager.notify(ID, mBuilder.build());	 
			}
			else
			{
				sendMessage("done");				
			}
			done = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.commit();
			stopSelf();
		}
	}
	
	/**
	 * Counting stage for COPY: resets the counters, sends "anal", clears done, counts the files
	 * off the main thread, broadcasts the total as progressallmax, then starts CopyTask with
	 * destdir.
	 */
	private class PrepareCopyTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allmax = 0;
			allcurrent = 0;
			sendMessage("anal");
			done = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			countFileAndSize();
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			intentall.putExtra("progressallmax", allmax);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentall);
			copytask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destdir);
		}
	}
	
	
	/**
	 * Worker for DELETE: each item whose parent folder FileLP.canWrite accepts is removed by
	 * delete; otherwise deleteRoot is used when rootaccess is set, and without it the item is
	 * skipped.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
			if (notifvisible)
			{
	        	mBuilder.setOngoing(true);
	            if(allmax == 1)
	            {
	            	mBuilder.setProgress(0, 0, true);
	            }
	            else
	            {
	            	mBuilder.setProgress(allmax, 0, false);
	            }
            	mNotificationManager.notify(ID, mBuilder.build());            	
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (!done)
			{
		        for(int i = 0; i<copiedfile.size(); i++)
		        {
		        	File file = new File(copiedfile.get(i));
		    		if (FileLP.canWrite(getApplicationContext(), treeUri, file.getParentFile().getPath()))
		    		{
		    			delete(file);
		    			isLoop = false;
		    		}
		    		else if (!FileLP.canWrite(getApplicationContext(), treeUri, file.getParentFile().getPath()) && rootaccess)
		    		{
		    			deleteRoot(copiedfile.get(i));
		    			isLoop = false;
		    		}
		        }				
			}
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
			if(notifvisible)
			{
				mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
				mNotificationManager.notify(ID, mBuilder.build());	 
			}
			else
			{
				sendMessage("done");				
			}
			done = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.commit();
			stopSelf();
		}
	}
	
	/**
	 * Counting stage for DELETE, working like PrepareCopyTask, then starting DeleteTask.
	 */
	private class PrepareDeleteTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allmax = 0;
			allcurrent = 0;
			done = false;
			sendMessage("anal");
		}
		@Override
		protected Void doInBackground(Void... params) {
			countFileAndSize();
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			intentall.putExtra("progressallmax", allmax);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentall);
			deletetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	
	/**
	 * Worker for a move across storages: copies each item and removes the source, picking a route
	 * per item as the comment in the loop lays out.
	 */
	private class MoveTask extends AsyncTask<String, Integer, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
			if (notifvisible)
			{
	        	mBuilder.setOngoing(true);
	            if(allmax == 1)
	            {
	            	mBuilder.setProgress(0, 0, true);
	            }
	            else
	            {
	            	mBuilder.setProgress(allmax, 0, false);
	            }
            	mNotificationManager.notify(ID, mBuilder.build());            	
			}
		}
		@Override
		protected Void doInBackground(String... params) {
			if (!done && !done)
			{
	            for(int j=0; j<copiedfile.size(); j++)
	            {
	            	File src = new File(copiedfile.get(j));
	            	String name = src.getName();
	                File dest = new File(params[0]+"/"+name);
	        		// Both folders writable: copy, then delete the source only if all of it was
	        		// copied and no stop was requested. Destination not writable: root copy, then
	        		// a Java delete if the copy succeeded. Source folder not writable: copy and
	        		// delete both in the root shell. Neither writable: a single root mv. Without
	        		// rootaccess only the first case runs.
	        		if (FileLP.canWrite(getApplicationContext(), treeUri, src.getParentFile().getPath())
	        				&& FileLP.canWrite(getApplicationContext(), treeUri, dest.getParentFile().getPath()))
	        		{
			    		if (checkFreeSpace(destdir, src.getPath()))
			    		{
			    			boolean copied = copy(src, dest);
			    			isLoop = false;
			    			// A stop after the copy keeps the source, and an incomplete copy
			    			// returns false, so the source is deleted only after a complete copy.
			    			if (!done)
			    			{
			    				if (copied)
				                {
				                	deletemove(src);
				                }
			    				isLoop = false;
			    			}
			    		}
			    		else 
			    		{
			    			sendMessage("space");
			    			done = true;
			    		}			    		
	        		}
	        		else if (!FileLP.canWrite(getApplicationContext(), treeUri, dest.getParentFile().getPath()) 
	        				&& FileLP.canWrite(getApplicationContext(), treeUri, src.getParentFile().getPath()) && rootaccess)
	        		{
		    			// copyRoot returns true only when cp exited 0, and only then is the source
		    			// deleted through java.io.
		    			boolean copied = copyRoot(copiedfile.get(j), params[0]+"/"+name);
		    			isLoop = false;
		                if (copied)
		                {
		                	deletemove(src);
		                }
		    			isLoop = false;
	        		}
	        		else if (FileLP.canWrite(getApplicationContext(), treeUri, dest.getParentFile().getPath()) 
	        				&& !FileLP.canWrite(getApplicationContext(), treeUri, src.getParentFile().getPath()) && rootaccess)
	        		{
		    			copydeleteRoot(copiedfile.get(j), params[0]+"/"+name);
		    			isLoop = false;
	        		}
	        		else if (!FileLP.canWrite(getApplicationContext(), treeUri, dest.getParentFile().getPath()) 
	        				&& !FileLP.canWrite(getApplicationContext(), treeUri, src.getParentFile().getPath()) && rootaccess)
	        		{
	        			moveRoot(copiedfile.get(j), params[0]+"/"+name);
	        			isLoop = false;
	        		}
	            }				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
			if(notifvisible)
			{
				mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
				mNotificationManager.notify(ID, mBuilder.build());	 
			}
			else
			{
				sendMessage("done");				
			}
			done = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.commit();
			stopSelf();
		}
	}
	
	/**
	 * Counting stage for the cross-storage move, then starting MoveTask with destdir.
	 */
	private class PrepareMoveTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allmax = 0;
			allcurrent = 0;
			done = false;
			sendMessage("anal");
		}
		@Override
		protected Void doInBackground(Void... params) {
			countFileAndSize();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			intentall.putExtra("progressallmax", allmax);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentall);
			movetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destdir);
		}
	}
	
	/**
	 * Worker for a move within one storage: renames each item to a free name in params[0], so a
	 * whole folder moves as one step. When the rename fails, API 21 and later with a grant fall
	 * back to copy then deletemove, API 19 raises kitkat, and older versions record noaccess.
	 */
	private class QuickMoveTask extends AsyncTask<String, Integer, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
			if (notifvisible)
			{
	        	mBuilder.setOngoing(true);
	            if(allmax == 1)
	            {
	            	mBuilder.setProgress(0, 0, true);
	            }
	            else
	            {
	            	mBuilder.setProgress(allmax, 0, false);
	            }
            	mNotificationManager.notify(ID, mBuilder.build());            	
			}
		}
		@Override
		protected Void doInBackground(String... params) {
			if (!done && !done)
			{
		        for(int j=0; j<copiedfile.size(); j++)
		        {
		        	File src = new File(copiedfile.get(j));
		        	String name = src.getName();
		            File dest = new File(params[0]+"/"+name);
		            // Same free-name search as copy.
		            int i = 1;
		            while(dest.exists() && !done)
		            {
		            	if(dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().length()).contains("."))
		            		dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'), dest.toString().lastIndexOf('.')) + " (" + i + ")." + dest.toString().substring(dest.toString().lastIndexOf('.')+1, dest.toString().length()));
		            	else
		                    dest = new File(dest.toString().substring(0,dest.toString().lastIndexOf('/')) + dest.toString().substring(dest.toString().lastIndexOf('/'),dest.toString().length()) + " (" + i + ")");
		                i++;
		            }
			        // Only a successful rename raises allcurrent here; the copy fallback counts
			        // per file inside copy, so allcurrent can pass allmax, which counts selected
			        // items.
			        if (src.renameTo(dest))
			        {
			            allcurrent ++;
			            currentname = src.getName();
			            if(notifvisible)
			            {
			            	mBuilder.setContentText(src.getName());	
			            	if(allmax == 1)
			            	{
			            		mBuilder.setProgress(0, 0, true);
			            	}
			            	else
			            	{
			            		mBuilder.setProgress(allmax, allcurrent, false);
			            	}
			            	mBuilder.setOngoing(true);
			            	mNotificationManager.notify(ID, mBuilder.build());
			        	}
			        	else
			        	{
							intentall.putExtra("message", src.getName());
							intentall.putExtra("progressallcurrent", allcurrent);
							LocalBroadcastManager.getInstance(FileIOService.this).sendBroadcast(intentall);	
			        	}
						removedfiles.add(src.getPath());
						donefiles.add(dest.getPath());						
			        }
	        		else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
	        		{
		    			kitkat = true;
	        		}
		    		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		    		{
		    			if (!perms.isEmpty())
		    			{
		    				System.out.println("Uzywane jest zwykle przenoszenie");
		    	    		if (checkFreeSpace(destdir, src.getPath()))
		    	    		{
		    	    			boolean copied = copy(src, dest);
		    	    			isLoop = false;
		    	    			if (!done)
		    	    			{
		    	    				if (copied)
		    		                {
		    		                	deletemove(src);
		    		                }
		    	    				isLoop = false;
		    	    			}
		    	    		}
		    	    		else 
		    	    		{
		    	    			sendMessage("space");
		    	    			done = true;
		    	    		}
		    			}
		    			else
		    			{
		    				lollipop = true;
		    			}
		    		}
		    		else
		    		{
		    			if (perms == null || !perms.isEmpty())
		    			{
		    				noaccess.add(src.getName());
		    			}
		    			else
		    			{
		    				lollipop = true;
		    			}
		    		}
					// Both the old and new paths are rescanned for every item, whatever the
					// outcome.
					rescanMediaDataBase(src.getPath());
					rescanMediaDataBase(dest.getPath());
		        }				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
			if(notifvisible)
			{
				mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
				mNotificationManager.notify(ID, mBuilder.build());	 
			}
			else
			{
				sendMessage("done");				
			}
			done = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.commit();
			stopSelf();
		}
	}
	
	/**
	 * Counting stage for the quick move: allmax is the number of selected items, with no walk,
	 * since each rename is one step.
	 */
	private class PrepareQuickMoveTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allmax = 0;
			allcurrent = 0;
			done = false;
			sendMessage("anal");
		}
		@Override
		protected Void doInBackground(Void... params) {
			allmax = copiedfile.size();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			intentall.putExtra("progressallmax", allmax);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentall);
			quickmovetask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destdir);
		}
	}
	
	/**
	 * Worker for COMPRESS_ZIP: writes the archive at params[0] through createZIP.
	 */
	private class CompressZipTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
			if (notifvisible)
			{
	        	mBuilder.setOngoing(true);
	            if(allmax == 1)
	            {
	            	mBuilder.setProgress(0, 0, true);
	            }
	            else
	            {
	            	mBuilder.setProgress(allmax, 0, false);
	            }
            	mNotificationManager.notify(ID, mBuilder.build());            	
			}
		}
		@Override
		protected Void doInBackground(String... params) {
			createZIP(params[0]);
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
			if(notifvisible)
			{
				mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
				mNotificationManager.notify(ID, mBuilder.build());	 
			}
			else
			{
				sendMessage("done");				
			}
			done = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.commit();
			stopSelf();
		}
	}
	
	/**
	 * Listing stage for compression: resets the counters, fills fileZipList and allmax through
	 * addpathtozip, then starts CompressZipTask with the ZIP path.
	 */
	private class PrepareCompressZipTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allmax = 0;
			allcurrent = 0;
			done = false;
			sendMessage("anal");
		}
		@Override
		protected Void doInBackground(Void... params) {
			addpathtozip();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			intentall.putExtra("progressallmax", allmax);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentall);
			compressziptask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destdir);
		}
	}
	
	/**
	 * Listing stage for EXTRACT_ZIP. It reads every file entry, skipping folder entries, gives
	 * each name a leading "/", picks a free extraction folder, and stores for each entry its first
	 * path segment under that folder, relative to destdir. copiedfile ends up holding the entry
	 * names in the same order as fileZipList.
	 */
	private class PrepareExtractZIPTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allmax = 0;
			allcurrent = 0;
			done = false;
			sendMessage("anal");
		}
		@Override
		protected Void doInBackground(Void... params) {
	        ArrayList<String> al = new ArrayList<String>();
	        ArrayList<String> cf = new ArrayList<String>();
			ZipFile zf = null;
			try {
				zf = new ZipFile(inputFile);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (zf != null) {
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (!entry.isDirectory())
					{
						String zippath = entry.getName();
						if (!zippath.startsWith("/"))
						{
					    	zippath = "/"+zippath;
						}
				        al.add(zippath);					
					}
				}
				try {
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        System.out.println("AL : " + al.toString());
	        for (int a = 0; a < al.size(); a++)
	        {
	        	cf.add(al.get(a));
	        	// onepath becomes the entry's first segment: "/sub/a.txt" gives "sub", and a
	        	// top-level "/a.txt" gives "a.txt".
	        	String onepath = al.get(a);
        		if (onepath.contains("/"))
		        {
		    		onepath = onepath.split("/")[1];
		        }
	            System.out.println("onepath : " + onepath);
				if (onepath.endsWith("/"))
				{
					onepath = onepath.substring(0,onepath.length()-1);
				}
				String pathtorefresh = onepath;
				if (!pathtorefresh.startsWith("/"))
		    	{
		    		pathtorefresh = "/" + pathtorefresh;
		    	}
	            System.out.println("pathtorefresh : " + pathtorefresh);
				File pr = new File(destdir);
	            System.out.println("PR : " + pr.getPath());
	            int copyNumber = 1;
	            // destdir itself is renamed if it exists, for example "/sd/arch" to "/sd/arch
	            // (1)", and "/sd/a.b" to "/sd/a.b (1)", so the new path still starts with destdir.
	            // Nothing is created yet, so every entry computes the same folder.
	            while(pr.exists() && !done)
	            {
	        	    pr = new File(pr.toString().substring(0,pr.toString().lastIndexOf('/')) + pr.toString().substring(pr.toString().lastIndexOf('/'),pr.toString().length()) + " (" + copyNumber + ")");
	                copyNumber++;
	            }
	            // The folder is recorded once, however many entries share it.
	            if (!donefiles.contains(pr.getPath()))
	            {
	    			donefiles.add(pr.getPath());		            	
	            }
	            // Example with destdir /sd/arch already present: pr becomes /sd/arch (1), the
	            // entry /sub/a.txt gives newpr /sd/arch (1)/sub, and " (1)/sub" is stored. copyZIP
	            // later joins it with the rest of the entry to write /sd/arch (1)/sub/a.txt. When
	            // destdir is free, the stored value is just "/sub".
	            String newpr = pr.getPath() + pathtorefresh;
	            fileZipList.add(newpr.substring(destdir.length(), newpr.length()));
	            allmax ++;
			}
			copiedfile.clear();
			copiedfile.addAll(cf);
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			intentall.putExtra("progressallmax", allmax);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentall);
			extractziptask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Worker for EXTRACT_ZIP: calls copyZIP for each entry with its target from fileZipList at the
	 * same index and addpathtorefresh false.
	 */
	private class ExtractZIPTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
			if (notifvisible)
			{
	        	mBuilder.setOngoing(true);
	            if(allmax == 1)
	            {
	            	mBuilder.setProgress(0, 0, true);
	            }
	            else
	            {
	            	mBuilder.setProgress(allmax, 0, false);
	            }
            	mNotificationManager.notify(ID, mBuilder.build());            	
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (!done)
			{
		        for(int i = 0; i<copiedfile.size(); i++)
		        {
		        	copyZIP(inputFile, destdir, copiedfile.get(i), fileZipList.get(i), false);			            	
		        }				
			}
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
			if(notifvisible)
			{
				mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
				mNotificationManager.notify(ID, mBuilder.build());	 
			}
			else
			{
				sendMessage("done");				
			}
			done = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.commit();
			stopSelf();
		}
	}
	
	/**
	 * Worker for COPY_ZIP: like ExtractZIPTask but with addpathtorefresh true, so each target
	 * folder is recorded and entries are kept inside destdir plus that folder.
	 */
	private class CopyZIPTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
			if (notifvisible)
			{
	        	mBuilder.setOngoing(true);
	            if(allmax == 1)
	            {
	            	mBuilder.setProgress(0, 0, true);
	            }
	            else
	            {
	            	mBuilder.setProgress(allmax, 0, false);
	            }
            	mNotificationManager.notify(ID, mBuilder.build());            	
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (!done)
			{
		        for(int i = 0; i<copiedfile.size(); i++)
		        {
		        	copyZIP(inputFile, destdir, copiedfile.get(i), fileZipList.get(i), true);			            	
		        }				
			}
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
			if(notifvisible)
			{
				mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
				mNotificationManager.notify(ID, mBuilder.build());	 
			}
			else
			{
				sendMessage("done");				
			}
			done = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.commit();
			stopSelf();
		}
	}
	
	/**
	 * Listing stage for COPY_ZIP. copiedfile holds the paths selected inside the archive; every
	 * file entry whose "/"-prefixed name starts with one of them is queued, with its target being
	 * that selection's path relative to the shallowest selection's parent, renamed under destdir
	 * if it exists. copiedfile is then replaced by the queued entry names, which line up with
	 * fileZipList.
	 */
	private class PrepareCopyZIPTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allmax = 0;
			allcurrent = 0;
			done = false;
			sendMessage("anal");
		}
		@Override
		protected Void doInBackground(Void... params) {
	        ArrayList<String> al = new ArrayList<String>();
	        ArrayList<String> cf = new ArrayList<String>();
	        // Starting value above any real separator count, so the first selected path containing
	        // "/" becomes copypathzip.
	        int najmniej = 1000000;
			ZipFile zf = null;
			try {
				zf = new ZipFile(inputFile);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (zf != null) {
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (!entry.isDirectory())
					{
						String zippath = entry.getName();
						if (!zippath.startsWith("/"))
						{
					    	zippath = "/"+zippath;
						}
				        al.add(zippath);					
					}
				}
				try {
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        System.out.println("AL : " + al.toString());
	        for (int i = 0; i < copiedfile.size(); i++)
	        {
	        	String onepath = copiedfile.get(i);
				// The selected path with the fewest separators is the common base of the copy
				if (onepath.contains("/"))
				{
					int count = onepath.length() - onepath.replace("/", "").length();
					if (count < najmniej)
					{
						najmniej = count;
						copypathzip = onepath;
					}
				}
				System.out.println("COPYPATHZIP : " + copypathzip);
	        	for (int a = 0; a < al.size(); a++)
	        	{
		        	if (al.get(a).startsWith(copiedfile.get(i)))
		        	{
		        		cf.add(al.get(a));
						if (onepath.endsWith("/"))
						{
							onepath = onepath.substring(0,onepath.length()-1);
						}
						// Example: selection /docs/sub with copypathzip /docs/sub has base /docs,
						// so pathtorefresh is /sub; with destdir /sd/out already holding sub, pr
						// becomes /sd/out/sub (1) and "/sub (1)" is stored for copyZIP.
						String pathtorefresh = onepath.substring(new File(copypathzip).getParent().length(), onepath.length());
						if (!pathtorefresh.startsWith("/"))
				    	{
				    		pathtorefresh = "/" + pathtorefresh;
				    	}
			            System.out.println("pathtorefresh : " + pathtorefresh);
						File pr = new File(destdir+pathtorefresh);
			            int copyNumber = 1;
			            // Nothing is created while listing, so every entry of one selection gets
			            // the same free name.
			            while(pr.exists() && !done)
			            {
			        	    if(pr.toString().substring(pr.toString().lastIndexOf('/'), pr.toString().length()).contains("."))
			        	    	pr = new File(pr.toString().substring(0,pr.toString().lastIndexOf('/')) + pr.toString().substring(pr.toString().lastIndexOf('/'), pr.toString().lastIndexOf('.'))+" (" + copyNumber + ")." + pr.toString().substring(pr.toString().lastIndexOf('.')+1,pr.toString().length()));
			        	    else
			        	    	pr = new File(pr.toString().substring(0,pr.toString().lastIndexOf('/')) + pr.toString().substring(pr.toString().lastIndexOf('/'),pr.toString().length()) + " (" + copyNumber + ")");
			                copyNumber++;
			            }
			            fileZipList.add(pr.getPath().substring(destdir.length(), pr.getPath().length()));
			            allmax ++;			
		        	}
	        	}
	        }
	        System.out.println("CF : " + cf.toString());
			copiedfile.clear();
			copiedfile.addAll(cf);
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			intentall.putExtra("progressallmax", allmax);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentall);
			copyziptask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Worker for EXTRACT_RAR: makes a free extraction folder from destdir, records it, and hands
	 * it to extractArchive.
	 */
	private class ExtractRARTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
	        if (notifvisible)
	        {
	        	mBuilder.setOngoing(true);
	            if(allmax == 1)
	            {
	            	mBuilder.setProgress(0, 0, true);
	            }
	            else
	            {
	            	mBuilder.setProgress(allmax, 0, false);
	            }
	            mNotificationManager.notify(ID, mBuilder.build());
	        }
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (!done)
			{
	        	File rar = new File(inputFile);
	            File folder = new File(destdir);
	            int i = 1;
	            // The suffix is appended to the whole path on each try, so /sd/music becomes
	            // /sd/music (1) and then /sd/music (1) (2); dots get no special handling, unlike
	            // the naming in copy.
	            while(folder.exists())
	            {
	            	folder = new File(folder.toString() + " (" + i + ")");
	                i++;
	            }
	            if(!folder.exists()) {
			    	if(folder.mkdir())
			    	{
						if (!isLoop)
						{
							donefiles.add(folder.getPath());
						}
			    	}
			    	else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			    	{
			    		if (!perms.isEmpty())
			    		{
			    			FileLP.mkdir(getApplicationContext(), treeUri, folder.getPath());
				    		if (!isLoop)
				    		{
				    			donefiles.add(folder.getPath());				    			
				    		}
			    		}
			    		else
			    		{
			    			lollipop = true;
			    		}
			    	}
	            }
				extractArchive(rar, folder);				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
	        if (notifvisible)
	        {
	            mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
	            mNotificationManager.notify(ID, mBuilder.build());
	        }
	        else
	        {
	        	sendMessage("done");
	        }
	        done = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.commit();
			stopSelf();			
		}
	}
	
	/**
	 * Counting stage for EXTRACT_RAR: allmax is the number of headers, folders included, matching
	 * the one step extractArchive takes per header.
	 */
	private class PrepareExtractRARTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			allmax = 0;
			allcurrent = 0;
			done = false;
			sendMessage("anal");
		}
		@Override
		protected Void doInBackground(Void... params) {
	        File filerar = new File(inputFile);
			Archive arch = null;
			try {
				arch = new Archive(filerar);			
			} catch (RarException e) {
			} catch (IOException e) {
			}
			// An archive that cannot be opened counts nothing; extractArchive reports it.
			if (arch != null)
			{
				List<FileHeader> files = arch.getFileHeaders();
		        allmax = files.size();
			}
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			intentall.putExtra("progressallmax", allmax);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentall);
			extractrartask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Runs the search from destdir for inputFile, then saves the results to preferences.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * With no prepare task, done is cleared here; the status line and an indeterminate
		 * per-file bar, 101, are set up first.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			wakeLock.acquire();
	        if (notifvisible)
	        {
	        	mBuilder.setOngoing(true);
	            mBuilder.setProgress(0, 0, true);
	            mNotificationManager.notify(ID, mBuilder.build());
	        }
	        else
	        {
	        	intentall.putExtra("progressallmax", -10);
	        	intentall.putExtra("message", inputFile + " " + getText(R.string.in) + " " + destdir);
	        	currentname = inputFile + " " + getText(R.string.in) + " " + destdir;
	        	LocalBroadcastManager.getInstance(FileIOService.this).sendBroadcast(intentall);
				intent.putExtra("progressonecurrent", 101);
				LocalBroadcastManager.getInstance(FileIOService.this).sendBroadcast(intent);	            		
	        }
	        done = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			search(new File(destdir), inputFile);
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			wakeLock.release();
	        // An empty result becomes the single entry NO_RESULTS, so the saved set is never
	        // empty.
	        if (searchpath.isEmpty())
	        {
	        	searchpath.add("NO_RESULTS");
	        }
	        if (notifvisible)
	        {
	            mBuilder.setContentText(getText(R.string.finished)).setProgress(0, 0, false).setOngoing(false);
	            mNotificationManager.notify(ID, mBuilder.build());
	        }
	        else
	        {
	        	sendMessage("done");
	        }
	        done = true;
            // The results are stored as a HashSet, which drops duplicates and their order,
            // together with the search term, in one synchronous commit.
            Set<String> set = new HashSet<String>();
            set.addAll(searchpath);
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.putBoolean(FILE_OPERATION_RUNNUNG, false);
    		editor.putStringSet(FOUND_FILES, set);
    		editor.putString(FOUND_FILES_NAME, inputFile);
    		editor.commit();
			stopSelf();			
		}
	}

    /**
     * Handles the INFORM_SERVICE local broadcast: STOP sets the shared stop flag, while SHOW_NOTIF
     * and HIDE_NOTIF move progress between the notification and the ALL and ONE broadcasts. The
     * message extra must be present.
     */
    private BroadcastReceiver broadcast  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");
            if (msg.equals("STOP"))
            {
            	Done();
            }
            if (msg.equals("SHOW_NOTIF"))
            {
                showNotif();
            }
            if (msg.equals("HIDE_NOTIF"))
            {
                hideNotif();
            }
        }
    };
}

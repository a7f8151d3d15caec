/*
 * Opens a text file handed in by a VIEW intent, shows it in an editable field and writes it back
 * on request. The editor is tinted with colors and a font size read from shared preferences.
 * Loading runs in an AsyncTask that reads the file directly or, with the root setting on, through
 * a su shell running cat. The loaded text is kept in beforeedit so back and close can tell unsaved
 * edits apart. Saving tries a plain FileWriter, then the persisted tree URI, then an su echo
 * redirect. For the root path, checkRORW stores the covering mount line in rorw, which
 * remountDialog, mountRW and mountRO then read.
 */
package pl.ixtetra.kormateusz;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class IxteTraTextEditor extends AppCompatActivity {

	/**
	 * FileName holds the decoded path of the opened file and stays null unless a VIEW intent was
	 * handled. The color strings go through Color.parseColor, so each must be a format it accepts
	 * or onCreate throws.
	 */
	private String FileName, bar_color, bar_color_text, accent_color, activefilelist_list_text, activefilelist_list_background;
	/**
	 * doubleBackToExitPressedOnce stays true for two seconds after a back press. rootaccess
	 * enables the su fallbacks for reading and saving. done tells the background read loop to stop
	 * and marks loading as finished.
	 */
	private boolean doubleBackToExitPressedOnce = false, rootaccess, done = false;
	private EditText text;
	private int font_size;
	private SharedPreferences preferences;
	/**
	 * rorw holds the part before the first comma of the mount line chosen by checkRORW. Split on
	 * spaces, it gives [0] device, [1] mount point, [2] filesystem type and [3] ro or rw.
	 */
	private String rorw;
	/**
	 * beforeedit is the text as last loaded or saved; while it is null the comparison with the
	 * field fails, so leaving asks first.
	 */
	private String beforeedit = null;
	private ProgressBar progressspinner;
	/**
	 * treeUri is the first persisted URI grant and is passed to every FileLP call.
	 */
	private Uri treeUri;
	private List<UriPermission> perms;
	private Uri uri;
	private String TAG = "TagOpenTxt";
	private static final String PREFERENCES_NAME = "Preferences";
	private static final String BAR_COLOR = "bar_color";
	private static final String BAR_COLOR_TEXT = "bar_color_text";
	private static final String ACCENT_COLOR = "accent_color";
	private static final String ACTIVE_FILELIST_LIST_TEXT = "activefilelist_list_text";
	private static final String ACTIVE_FILELIST_LIST_BACKGROUND = "activefilelist_list_background";
	private static final String FONT_SIZE = "font_size";
	private static final String ROOT_CHECKBOX = "rootaccess";

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintexteditor);

		// On Lollipop and above the layout draws under the status bar, and the spacer views sized
		// below fill that strip.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			String deviceOrientation = getResources().getString(R.string.deviceOrientationTextEditor);
			AndroidBug5497Workaround.assistActivity(this, deviceOrientation);
		}

		// Settings are read once here, and later changes in this activity are written back through
		// the same preferences object.
		preferences = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_MULTI_PROCESS);
		rootaccess = preferences.getBoolean(ROOT_CHECKBOX, false);
		font_size = preferences.getInt(FONT_SIZE, 16);
		bar_color = preferences.getString(BAR_COLOR, "#ff1976d2");
		bar_color_text = preferences.getString(BAR_COLOR_TEXT, "#ffffffff");
		accent_color = preferences.getString(ACCENT_COLOR, "#ffd32f2f");
		activefilelist_list_text = preferences.getString(ACTIVE_FILELIST_LIST_TEXT, "#d9000000");
		activefilelist_list_background = preferences.getString(ACTIVE_FILELIST_LIST_BACKGROUND, "#fffafafa");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			ActivityManager.TaskDescription title = new ActivityManager.TaskDescription(null, null, Color.parseColor(bar_color));
			setTaskDescription(title);

			// Only the first persisted grant is used. perms stays null below Lollipop, which is
			// why the save branch that reads it checks the version first.
			perms = getBaseContext().getContentResolver().getPersistedUriPermissions();
			if(!perms.isEmpty()){
				treeUri = perms.get(0).getUri();
			}
		}

		LinearLayout StatusBar = (LinearLayout) findViewById(R.id.StatusBarKitKat);
		LinearLayout ToolbarlStatusBar = (LinearLayout) findViewById(R.id.toolbarStatusBar);
		progressspinner = (ProgressBar) findViewById(R.id.progressspinner);
		TintElements.tintProgressBar(progressspinner, accent_color);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// The spacer height is 0 when the platform dimension is missing, which collapses both
			// spacers.
			int heightStatusBar = getStatusBarHeight();
			StatusBar.getLayoutParams().height = heightStatusBar;
			StatusBar.setVisibility(View.VISIBLE);
			ToolbarlStatusBar.getLayoutParams().height = heightStatusBar;
			ToolbarlStatusBar.setVisibility(View.VISIBLE);
		}

		RelativeLayout background = (RelativeLayout) findViewById(R.id.background);
		background.setBackgroundColor(Color.parseColor(activefilelist_list_background));
		LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout);
		toolbarLayout.setBackgroundColor(Color.parseColor(bar_color));

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.parseColor(bar_color_text));

		text = (EditText) findViewById(R.id.text);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
		text.setTextColor(Color.parseColor(activefilelist_list_text));

		// menu uchwyty
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View listener) {
				// Leaving without a prompt needs the field to match the baseline exactly. Setting
				// done also stops a read still in progress.
				if(text.getText().toString().equals(beforeedit)){
					done = true;
					finish();
				}else exitDialog();
			}
		});

		// menu uchwyty
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean consumed = true;
				SharedPreferences.Editor editor = preferences.edit();

				switch (item.getItemId()){
					case R.id.sizeplus:

						// There is no upper bound here. Each press adds 2 sp and is committed at
						// once, so the default 16 becomes 18 and then 20.
						font_size = font_size + 2;
						text.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
						editor.putInt(FONT_SIZE, font_size);
						editor.commit();

						break;

					case R.id.sizeminus:

						// The lower bound keeps the size at least 2: 4 becomes 2, and 2 stays 2
						// but is still written back.
						if(font_size > 2) font_size = font_size - 2;
						text.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
						editor.putInt(FONT_SIZE, font_size);
						editor.commit();

						break;

					case R.id.save:

						// Only a save that succeeded lets back and close leave without asking.
						if(saveFile(text.getText().toString()))
							beforeedit = text.getText().toString();
						break;

					default:
						// Returning false for unknown items lets the toolbar handle them in its
						// default way.
						consumed = false;
						break;
				}

				return consumed;
			}
		});

		// menu obrazki
		toolbar.inflateMenu(R.menu.texteditormenu);
		// The icon set depends on an exact, case-insensitive match with opaque white, so any other
		// text color gets the dark icons.
		if(bar_color_text.toLowerCase().equals("#ffffffff")){
			toolbar.setNavigationIcon(R.drawable.back_white);
			toolbar.getMenu().findItem(R.id.sizeplus).setIcon(R.drawable.sizeplus_white);
			toolbar.getMenu().findItem(R.id.sizeminus).setIcon(R.drawable.sizeminus_white);
			toolbar.getMenu().findItem(R.id.save).setIcon(R.drawable.save_white);
		}else{
			toolbar.setNavigationIcon(R.drawable.back_dark);
			toolbar.getMenu().findItem(R.id.sizeplus).setIcon(R.drawable.sizeplus_dark);
			toolbar.getMenu().findItem(R.id.sizeminus).setIcon(R.drawable.sizeminus_dark);
			toolbar.getMenu().findItem(R.id.save).setIcon(R.drawable.save_dark);
		}

		// sprawdzanie intentow
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only VIEW intents load a file; any other action leaves the field empty and FileName
		// null.
		if(Intent.ACTION_VIEW.equals(action)){

			uri = intent.getData();
			File file = null;
			try{
				// The encoded path is URL-decoded, so "/sdcard/My%20Notes.txt" becomes "/sdcard/My
				// Notes.txt".
				file = new File(URLDecoder.decode(uri.getEncodedPath(), "UTF-8"));
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}

			if(file != null){
				FileName = file.getPath();
				// split takes ".txt" as a regex and keeps the text before its first match, so
				// "notes.txt" gives the title "notes".
				toolbar.setTitle(file.getName().split(".txt")[0]);

				// przywracanie stanu activity
				String savedbeforeedir = null;
				if(savedInstanceState != null){
					savedbeforeedir = savedInstanceState.getString("BEFOREEDIT");
				}
				// State is restored only when a baseline was saved. If the activity was recreated
				// before loading ended, the baseline was null and the file is read again.
				if(savedbeforeedir != null){
					beforeedit = savedbeforeedir;
					text.setText(savedInstanceState.getString("EDITTEXT"));
					text.setSelection(savedInstanceState.getInt("CURSORPOSITION"));
				}else new OpenFileTask(file.getPath()).execute();
			}
		}else{
			Log.d(TAG, "intent was something else: " + action);

		}
	}

	/**
	 * Returns true when any write route succeeds, which lets callers reset the baseline or finish.
	 * The routes are tried in order: a direct write, then the tree URI, then root.
	 */
	private boolean saveFile(String text){

		try{
			File myFile = new File(FileName);
			// FileWriter truncates the file first, and an IOException here, such as denied access,
			// moves on to the fallbacks.
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(myFile));
			if(bufferedWriter != null){
				bufferedWriter.write(text);
				bufferedWriter.close();
				Toast.makeText(getApplicationContext(),
						getText(R.string.saved) + " " + FileName, Toast.LENGTH_LONG).show();
				return true;
			}else{
				Toast.makeText(getApplicationContext(),
						getText(R.string.cannotsave), Toast.LENGTH_LONG).show();
				return false;
			}
		}catch(IOException carp){

			File file = new File(FileName);
			// The tree-URI route is tried only when FileLP.canWrite accepts the parent directory
			// with treeUri.
			if(FileLP.canWrite(getApplicationContext(), treeUri, file.getParentFile().getPath())){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					// With no persisted grant the user is asked to pick a tree. The current save
					// still reports cannotsave, so the user must save again after granting.
					if(!perms.isEmpty()){
						try{
							OutputStream outputStreamWriter = FileLP.getOutputStream(getApplicationContext(), treeUri, file.getPath());
							BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStreamWriter);
							if(bufferedOutputStream != null){
								// getBytes uses the platform default charset.
								bufferedOutputStream.write(this.text.getText().toString().getBytes());
								bufferedOutputStream.close();
								Toast.makeText(getApplicationContext(),
										getText(R.string.saved) + " " + FileName, Toast.LENGTH_LONG).show();
								return true;
							}else{
								Toast.makeText(getApplicationContext(),
										getText(R.string.cannotsave), Toast.LENGTH_LONG).show();
								return false;
							}
						}catch(IOException fuk){
							Toast.makeText(getApplicationContext(),
									getText(R.string.cannotsave), Toast.LENGTH_LONG).show();
							return false;
						}
					}else grantAccessLollipop();
				}

				Toast.makeText(getApplicationContext(),
						getText(R.string.cannotsave), Toast.LENGTH_LONG).show();
				return false;

			}else if(!rootaccess){
				Toast.makeText(getApplicationContext(),
						getText(R.string.cannotsave), Toast.LENGTH_LONG).show();
				return false;
			}else{

				// checkRORW also fills rorw, which remountDialog reads. If the lookup fails, the
				// default "xx xx xx xx" has "xx" at index 3, so the code goes straight to the
				// write.
				if(checkRORW(file.getPath()).split(" ")[3].equals("ro")){

					remountDialog();
					return false;

				}else{
					try{
						File myFile = new File(FileName);

						// single quotes in the content are escaped so the shell keeps it as one literal
						String command = "echo " + shellQuote(this.text.getText().toString()) + " > " + shellQuote(myFile.getPath()) + "\n";
						// su reads the command from its standard input, and closing that stream
						// ends the input so the shell exits after the command.
						Process processSU = Runtime.getRuntime().exec("su");
						OutputStream os = processSU.getOutputStream();
						os.write(command.getBytes());
						os.flush();
						os.close();
						try{
							// su denied or a failed write ends the shell with a non-zero status
							if(processSU.waitFor() != 0) throw new IOException("su write failed");
						}catch(InterruptedException e){
							e.printStackTrace();
						}

						Toast.makeText(getApplicationContext(),
								getText(R.string.saved) + " " + FileName, Toast.LENGTH_LONG).show();
						return true;
					}catch(IOException fatall){
						Toast.makeText(getApplicationContext(),
								getText(R.string.cannotsave), Toast.LENGTH_LONG).show();
						return false;
					}
				}
			}
		}
	}

	/**
	 * Back is always consumed and routed to pressAgain; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		boolean consumed;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			pressAgain();
			consumed = true;
		}else consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}

	/**
	 * The first press arms a two-second window and shows a hint. A second press inside that window
	 * finishes when the text matches the baseline and otherwise opens the save prompt.
	 */
	private void pressAgain(){
		if(doubleBackToExitPressedOnce){
			if(text.getText().toString().equals(beforeedit)) finish();
			else exitDialog();
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, R.string.pressbackagain, Toast.LENGTH_SHORT).show();
		// The Handler is created on the UI thread, so the flag is cleared there after 2000 ms.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	/**
	 * Wraps the value in single quotes and turns each inner quote into close-quote, escaped quote,
	 * reopen. For example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value){
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Finds the mount line that covers path and returns its part before the first comma, e.g.
	 * "/dev/block/x /system ext4 ro". The result is also stored in rorw.
	 */
	private String checkRORW(String path){

		// This is returned when su fails or no line matches; its fourth field "xx" is neither ro
		// nor rw.
		String dev = "xx xx xx xx";

		try{
			String resolvedPath = null;

			// -ld lists the entry itself rather than a directory's contents, so a symlink shows
			// its target.
			String command = "ls -ld "+ shellQuote(path);
			Process p = Runtime.getRuntime().exec("su");
			OutputStream os = p.getOutputStream();
			os.write(command.getBytes());
			os.flush();
			os.close();
			p.waitFor();

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;

			while((line = reader.readLine()) != null){
				// A symlink listing ends in "-> target", and that target replaces the path for the
				// mount lookup. Only the last output line decides resolvedPath.
				if(line.contains("->")){
					// A line such as "... /sdcard -> /storage/emulated/legacy" yields
					// "/storage/emulated/legacy".
					resolvedPath = line.split("> ")[1];

				}else resolvedPath = path;
			}

			command = "mount";
			p = Runtime.getRuntime().exec("su");
			os = p.getOutputStream();
			os.write(command.getBytes());
			os.flush();
			os.close();

			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			line = null;
			String temppath = null;

			// The padding ensures that indexes 1 to 3 exist after the split. "/system/app/a.txt"
			// gives the candidates "/system/app/a.txt", "/system/app", "/system" and "/". For "/",
			// "/xx/xx/xx" leaves only "/" able to match.
			if(path.equals("/")) temppath = resolvedPath + "xx/xx/xx";
			else temppath = resolvedPath + "/xx/xx";

			// Each matching line overwrites dev, so the last line in the mount output that matches
			// any candidate wins.
			while((line = reader.readLine()) != null){
				// Splitting on commas drops every mount option after the first, leaving the
				// device, mount point, type and ro or rw.
				String firstField = line.split(",")[0];

				if(firstField.split(" ")[1].equals("/" + temppath.split("/")[1] + "/" + temppath.split("/")[2] + "/" + temppath.split("/")[3])){
					dev = firstField;
				}else if(firstField.split(" ")[1].equals("/" + temppath.split("/")[1] + "/" + temppath.split("/")[2])){
					dev = firstField;
				}else if(firstField.split(" ")[1].equals("/" + temppath.split("/")[1])){
					dev = firstField;
				}else if(firstField.split(" ")[1].equals("/")){
					dev = firstField;
				}
			}
			// Waited for only once the output is read, since a long mount table fills the pipe.
			p.waitFor();
		}catch(Exception e){
			e.printStackTrace();
			// Any failure, including a line too short to split, shows the no-root message and
			// returns the default.
			Toast.makeText(getApplicationContext(), R.string.norootaccess, Toast.LENGTH_LONG).show();
		}

		rorw = dev;
		return dev;
	}

	/**
	 * Builds, for example, "mount -o remount,rw -t ext4 /dev/block/x /system" from rorw. If
	 * checkRORW has not run, rorw is null and the catch reports no root access.
	 */
	private void mountRW(){

		try{
			String command = "mount -o remount,rw -t " + rorw.split(" ")[2] + " " + rorw.split(" ")[0] + " " + rorw.split(" ")[1];
			Process p = Runtime.getRuntime().exec("su");
			OutputStream os = p.getOutputStream();
			os.write(command.getBytes());
			os.flush();
			os.close();
			// su denied or a failed remount ends the shell with a non-zero status
			if(p.waitFor() != 0) throw new IOException("remount failed");
			Toast.makeText(getApplicationContext(), R.string.done, Toast.LENGTH_LONG).show();

		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.norootaccess, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Works like mountRW but remounts read-only; it runs when rorw shows the mount as rw.
	 */
	private void mountRO(){

		try{
			String command = "mount -o remount,ro -t " + rorw.split(" ")[2] + " " + rorw.split(" ")[0] + " " + rorw.split(" ")[1];
			Process p = Runtime.getRuntime().exec("su");
			OutputStream os = p.getOutputStream();
			os.write(command.getBytes());
			os.flush();
			os.close();
			// su denied or a failed remount ends the shell with a non-zero status
			if(p.waitFor() != 0) throw new IOException("remount failed");
			Toast.makeText(getApplicationContext(), R.string.done, Toast.LENGTH_LONG).show();

		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.norootaccess, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * "No" discards the edits and finishes. "Yes" finishes only when saveFile succeeds, so a
	 * failed save keeps the editor open with the edits intact.
	 */
	private void exitDialog(){

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.savebeforeexitdialog, null);

		TextView textview = (TextView) view.findViewById(R.id.filelist);
		TextView titlename = (TextView) view.findViewById(R.id.titlename);
		titlename.setText(getText(R.string.savefile));
		titlename.setTextColor(Color.parseColor("#ff000000"));
		textview.setText(getText(R.string.editedfile));
		final Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
		negativebutton.setText(getText(R.string.no).toString());
		final Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
		positivebutton.setText(getText(R.string.yes).toString());
		negativebutton.setBackgroundResource(R.drawable.dark_ripple_border);
		positivebutton.setBackgroundResource(R.drawable.dark_ripple_border);
		negativebutton.setTextColor(Color.parseColor(accent_color));
		positivebutton.setTextColor(Color.parseColor(accent_color));

		AlertDialog.Builder Alertbuilder = new AlertDialog.Builder(this);
		final AlertDialog alertdialog = Alertbuilder.create();
		alertdialog.setView(view);
		negativebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertdialog.cancel();
				finish();
			}
		});
		positivebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertdialog.cancel();
				if(saveFile(text.getText().toString())) finish();
			}
		});
		alertdialog.show();
	}

	/**
	 * Toggles the mount based on rorw as last captured, without querying again. With the default
	 * "xx" neither branch runs, and after a remount the user must press save again.
	 */
	public void remountDialog(){

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.simpledialog, null);

		TextView textview = (TextView) view.findViewById(R.id.filelist);
		TextView titlename = (TextView) view.findViewById(R.id.titlename);
		titlename.setText(getText(R.string.remount));
		titlename.setTextColor(Color.parseColor("#ff000000"));
		textview.setText(getText(R.string.needremount));
		final Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
		negativebutton.setText(getText(R.string.no).toString());
		final Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
		positivebutton.setText(getText(R.string.yes).toString());
		negativebutton.setBackgroundResource(R.drawable.dark_ripple_border);
		positivebutton.setBackgroundResource(R.drawable.dark_ripple_border);
		negativebutton.setTextColor(Color.parseColor(accent_color));
		positivebutton.setTextColor(Color.parseColor(accent_color));

		AlertDialog.Builder Alertbuilder = new AlertDialog.Builder(this);
		final AlertDialog alertdialog = Alertbuilder.create();
		alertdialog.setView(view);
		negativebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertdialog.cancel();
			}
		});
		positivebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){

				if(rorw.split(" ")[3].equals("ro")){
					mountRW();
				}else if(rorw.split(" ")[3].equals("rw")){
					mountRO();
				}
				alertdialog.cancel();
			}
		});
		alertdialog.show();
	}

	@SuppressLint("InlinedApi")
	public void grantAccessLollipop(){

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.grantaccessdialog, null);

		TextView titlename = (TextView) view.findViewById(R.id.titlename);
		titlename.setText(getText(R.string.getaccesstosdcard));
		final Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
		negativebutton.setText(getText(R.string.cancel));
		final Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
		positivebutton.setText(getText(R.string.ok));
		negativebutton.setBackgroundResource(R.drawable.dark_ripple_border);
		positivebutton.setBackgroundResource(R.drawable.dark_ripple_border);

		AlertDialog.Builder Alertbuilder = new AlertDialog.Builder(this);
		final AlertDialog alertdialog = Alertbuilder.create();
		alertdialog.setView(view);
		negativebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertdialog.cancel();
			}
		});
		positivebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				startActivityForResult(intent, 42);
				alertdialog.cancel();
			}
		});
		alertdialog.show();
	}

	/**
	 * Looks up the platform status_bar_height dimension by name and returns 0 when it is absent.
	 */
	public int getStatusBarHeight(){
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0){
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		outState.putString("BEFOREEDIT", beforeedit);
		outState.putString("EDITTEXT", text.getText().toString());
		outState.putInt("CURSORPOSITION", text.getSelectionEnd());
	}

	/**
	 * Reads the file off the UI thread into buildtext, which onPostExecute then puts into the
	 * field on the UI thread.
	 */
	private class OpenFileTask extends AsyncTask<Void, Void, Boolean>{

		String filePath;
		File file;
		StringBuilder buildtext = new StringBuilder();

		public OpenFileTask(String path){
			this.filePath = path;
			this.file = new File(path);
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Clearing done lets the read loop run; leaving the editor or onPostExecute sets it
			// again.
			done = false;
			text.setVisibility(View.GONE);
			progressspinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... voids){
			boolean error = false;
			try{

				String line = null;
				BufferedReader br = new BufferedReader(new FileReader(this.file));
				// readLine strips line endings and each line gets '\n', so CRLF becomes LF and a
				// file gains a final newline. A later save writes this text.
				while((line = br.readLine()) != null){
					// Reading stops early once the user has left the editor.
					if(done){
						break;
					}
					buildtext.append(line);
					buildtext.append('\n');
				}

			}catch(IOException somethingHappen){
				// Without root access, any read error ends with the error result.
				if(!rootaccess){
					error = true;
				}else{
					try{
						String command = "cat " + shellQuote(this.file.getPath());
						Process p = Runtime.getRuntime().exec("su");
						OutputStream os = p.getOutputStream();
						os.write(command.getBytes());
						os.flush();
						os.close();

						// The output is read before waiting, since cat blocks once the pipe is full.
						String line = null;
						BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
						while((line = br.readLine()) != null){
							buildtext.append(line);
							buildtext.append('\n');
						}
						// su denied or a failed cat leaves nothing to show
						if(p.waitFor() != 0) error = true;
					}catch(IOException | InterruptedException letterBomb){
						error = true;
					}
				}
			}
			// The baseline is exactly what onPostExecute puts into the field, so text left
			// untouched counts as saved.
			beforeedit = buildtext.toString();
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error){
			super.onPostExecute(error);
			progressspinner.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			// Marks loading finished, so a later leave does not affect a read.
			done = true;
			if(!error){
				text.setText(buildtext);
			}else{
				Toast.makeText(getApplicationContext(),
						getText(R.string.noaccesstofile) + " " + filePath, Toast.LENGTH_LONG).show();
			}
		}
	}
}

/*
 * Shows the pictures and videos in the folder of a file opened with a view intent, one pager page
 * each, in the order the user set for file lists. onCreate reads the sort preference and the first
 * persisted tree permission, then either rebuilds from saved state or has getAllImagesTask scan
 * the folder, sort it and call loadImages. listfile holds all state: the pager adapter, the
 * counter label, deletion and the broadcasts all read it by the pager's current index. Deleting
 * runs DeleteTask, which calls delete and then refreshList, after which the pager is rebuilt
 * around the page that now holds the same position.
 */
package pl.ixtetra.kormateusz;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class GalleryView extends AppCompatActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Static so that the static hideActionBar and the callbacks can reach the views; each new
	 * instance's onCreate replaces these shared fields.
	 */
	public static CustomViewPager viewPager;
	private PagerAdapter adapter;	
	/**
	 * treeUri stays null below Lollipop or when the app holds no persisted URI permission, and is
	 * then what FileLP.delete receives.
	 */
	private Uri uri, treeUri;
	private String currentPath;
	private List<UriPermission> perms;
	public TextView number;

	private static Toolbar toolbar;
	/**
	 * True while the toolbar and bottom bar are gone; hideActionBar flips it on each tap on a
	 * page.
	 */
	public static boolean isHidden =  false;
	private static LinearLayout BottomBar;
	private static Animation hideToolbar;
	private static Animation showToolbar;
	private static Animation hideBottombar;
	private static Animation showBottombar;

	private static final String PREFERENCES_NAME = "Preferences";
	private static final String SORT_FILES_LEFT = "sort_files_left";
	private static final String SORT_FILES_RIGHT = "sort_files_right";

	private SharedPreferences preferences;
	/**
	 * light selects which saved sort order applies: "left" picks SORT_FILES_LEFT, any other value
	 * picks SORT_FILES_RIGHT.
	 */
	private String sortby_left, sortby_right, light = "left";

	private ProgressDialog mProgressDialog;
	/**
	 * Paths of the listed files in display order; page n of the pager shows listfile.get(n), so
	 * every change to this list must be followed by loadImages.
	 */
	private ArrayList<String> listfile = new ArrayList<>();

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);

		// light is copied from IxteTraActivity so the sort chosen here matches that side's
		// setting.
		if(IxteTraActivity.class != null) {
			light = IxteTraActivity.light;
		}

		// Both sort keys default to name ascending with folders first when never saved.
		preferences = getSharedPreferences(PREFERENCES_NAME, MODE_MULTI_PROCESS);

		sortby_left = preferences.getString(SORT_FILES_LEFT, "byname_ascending_folderfirst");
		sortby_right = preferences.getString(SORT_FILES_RIGHT, "byname_ascending_folderfirst");

		// Only the first persisted permission is used; when several trees were granted, the others
		// are ignored.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			perms = getBaseContext().getContentResolver().getPersistedUriPermissions();
			if (!perms.isEmpty()) {
				treeUri = perms.get(0).getUri();
			}
		}

		hideToolbar = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar);
		showToolbar = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_toolbar);

		hideBottombar = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_bottombar);
		showBottombar = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_bottombar);

		overridePendingTransition(R.anim.slide_to_left, R.anim.stay_still);

		// The close icon and the back key do the same three steps: broadcast the current file,
		// finish, slide out to the right.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.close_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveTo();
				finish();
				overridePendingTransition(R.anim.stay_still, R.anim.slide_to_right);
			}
		});
		
		// Returning false for other items lets the toolbar pass them on; delete acts on the path
		// of the page on screen.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean toReturn = true;

				switch (item.getItemId()) {
				case R.id.delete:
					deletefile(listfile.get(viewPager.getCurrentItem()));
					break;
				default:
					toReturn = false;
					break;
				}

				return toReturn;
			}
		});
		
		toolbar.inflateMenu(R.menu.gallerymenu);
		BottomBar = (LinearLayout) findViewById(R.id.BottomBar);
		number = (TextView) findViewById(R.id.number);
		viewPager = (CustomViewPager)findViewById(R.id.pager);
		viewPager.setOnPageChangeListener(this);

		// A restored currentPath means listfile was saved too, so the folder scan and sort are
		// skipped; a null one falls back to the intent.
		if (savedInstanceState != null) {
			currentPath = savedInstanceState.getString("currentPath");
		}

		if(currentPath == null){
			Intent intent = getIntent();
			String action = intent.getAction();

			// Any other action leaves listfile empty and no adapter is set.
			if (Intent.ACTION_VIEW.equals(action)) {
				uri = intent.getData();
				File file = null;

				try {
					// The URI path is percent-decoded so a name like "a%20b.jpg" becomes "a b.jpg"
					// on disk. UTF-8 is always available in Java, so the catch leaves file null
					// only in theory.
					file = new File(URLDecoder.decode(uri.getEncodedPath(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// The scan runs on the thread pool so it does not wait behind other AsyncTasks
				// queued on the serial executor.
				if(file != null)
					new getAllImagesTask(file.getPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);			
			}
		}else{
			// The saved list is already sorted, and the page shown last is found again by its
			// path.
			listfile.addAll(savedInstanceState.getStringArrayList("listfile"));
			loadImages(listfile.indexOf(currentPath));
		}


		// One dialog instance is reused by every DeleteTask.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * Fills listfile off the UI thread, then sorts it and builds the pager on the UI thread, so
	 * the adapter never sees a half-filled list.
	 */
	private class getAllImagesTask extends AsyncTask<Void, Void, Void> {
		String path;

		public getAllImagesTask(String dirPath) {
			path = dirPath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			getAllImagesFromDirectory(path);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Each saved preference string maps to one comparator of SortOptions; an unrecognised
			// string falls back to name ascending with folders first, as does the default value.
			if(light.equals("left"))
				if(sortby_left.equals("byname_ascending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Ascending_Folder_First);
				} else if(sortby_left.equals("byname_ascending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Ascending_Folder_Second);
				} else if(sortby_left.equals("byname_descending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Descending_Folder_First);
				} else if(sortby_left.equals("byname_descending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Descending_Folder_Second);

				} else if(sortby_left.equals("bydatemodified_ascending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_ByLastModified_Ascending_Folder_First);
				} else if(sortby_left.equals("bydatemodified_ascending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_ByLastModified_Ascending_Folder_Second);
				} else if(sortby_left.equals("bydatemodified_descending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_ByLastModified_Descending_Folder_First);
				} else if(sortby_left.equals("bydatemodified_descending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_ByLastModified_Descending_Folder_Second);

				} else if(sortby_left.equals("bysize_ascending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Size_Ascending_Folder_First);
				} else if(sortby_left.equals("bysize_ascending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Size_Ascending_Folder_Second);
				} else if(sortby_left.equals("bysize_descending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Size_Descending_Folder_First);
				} else if(sortby_left.equals("bysize_descending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Size_Descending_Folder_Second);

				} else if(sortby_left.equals("byextension_ascending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Extension_Ascending_Folder_First);
				} else if(sortby_left.equals("byextension_ascending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Extension_Ascending_Folder_Second);
				} else if(sortby_left.equals("byextension_descending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Extension_Descending_Folder_First);
				} else if(sortby_left.equals("byextension_descending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Extension_Descending_Folder_Second);
				} else 
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Ascending_Folder_First);
			else
				if(sortby_right.equals("byname_ascending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Ascending_Folder_First);
				} else if(sortby_right.equals("byname_ascending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Ascending_Folder_Second);
				} else if(sortby_right.equals("byname_descending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Descending_Folder_First);
				} else if(sortby_right.equals("byname_descending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Descending_Folder_Second);

				} else if(sortby_right.equals("bydatemodified_ascending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_ByLastModified_Ascending_Folder_First);
				} else if(sortby_right.equals("bydatemodified_ascending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_ByLastModified_Ascending_Folder_Second);
				} else if(sortby_right.equals("bydatemodified_descending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_ByLastModified_Descending_Folder_First);
				} else if(sortby_right.equals("bydatemodified_descending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_ByLastModified_Descending_Folder_Second);

				} else if(sortby_right.equals("bysize_ascending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Size_Ascending_Folder_First);
				} else if(sortby_right.equals("bysize_ascending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Size_Ascending_Folder_Second);
				} else if(sortby_right.equals("bysize_descending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Size_Descending_Folder_First);
				} else if(sortby_right.equals("bysize_descending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Size_Descending_Folder_Second);

				} else if(sortby_right.equals("byextension_ascending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Extension_Ascending_Folder_First);
				} else if(sortby_right.equals("byextension_ascending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Extension_Ascending_Folder_Second);
				} else if(sortby_right.equals("byextension_descending_folderfirst")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Extension_Descending_Folder_First);
				} else if(sortby_right.equals("byextension_descending_foldersecond")){
					Collections.sort(listfile, new SortOptions("file").Sort_By_Extension_Descending_Folder_Second);
				} else
					Collections.sort(listfile, new SortOptions("file").Sort_By_Name_Ascending_Folder_First);
	
			
			// The label starts at the first file, e.g. "a.jpg (1/12)"; onPageSelected replaces it
			// when another page becomes current.
			if(listfile.size() != 0)
				number.setText(new File(listfile.get(0)).getName()+" (1/"+listfile.size()+")");
			// path is the opened file, so its index in the sorted list picks the starting page.
			loadImages(listfile.indexOf(path));
		}
	}

	/**
	 * Scans the folder that contains dirPath, not dirPath itself, since the intent names a file.
	 */
	private void getAllImagesFromDirectory(String dirPath) {
		File f = new File(dirPath);
		String dir = f.getParent();
		File[] files = new File(dir).listFiles();

		// listFiles gives null for an unreadable folder, which leaves the list empty.
		if (files != null)
			for (int i = 0; i < files.length; i++) {
				if(!files[i].isDirectory()){
					// Matching is on the lower-cased path, so "IMG.JPG" and "clip.MP4" are kept;
					// subfolders are never included.
					if (files[i].getPath().toLowerCase().endsWith(".jpg")|| files[i].getPath().toLowerCase().endsWith(".png") || files[i].getPath().toLowerCase().endsWith(".jpeg")|| files[i].getPath().toLowerCase().endsWith(".gif") || files[i].getPath().toLowerCase().endsWith(".bmp") || files[i].getPath().toLowerCase().endsWith(".mp4") || files[i].getPath().toLowerCase().endsWith(".avi") || files[i].getPath().toLowerCase().endsWith(".3gp") || files[i].getPath().toLowerCase().endsWith(".mkv"))
						listfile.add(files[i].getPath());
				}
			}
	}

	/**
	 * A new adapter is created each time so the pager rebuilds every page from the current
	 * listfile; the adapter holds the same list object.
	 */
	private void loadImages(int itemimage){		
		adapter = new GalleryPagerAdapter(getApplicationContext(), this, listfile);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(itemimage, true);
	}

	/**
	 * Toggles both bars: each animation starts before the visibility change so the slide plays
	 * while the view leaves or enters.
	 */
	public static void hideActionBar() {
		if(isHidden) {
			toolbar.startAnimation(showToolbar);
			toolbar.setVisibility(View.VISIBLE);
			BottomBar.startAnimation(showBottombar);
			BottomBar.setVisibility(View.VISIBLE);
			isHidden = false;
		} else {
			toolbar.startAnimation(hideToolbar);
			toolbar.setVisibility(View.GONE);
			BottomBar.startAnimation(hideBottombar);
			BottomBar.setVisibility(View.GONE);
			isHidden = true;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// currentPath is kept here so onSaveInstanceState can restore this page.
		currentPath = listfile.get(position);
		// position is zero-based, so the third of five files reads "name (3/5)".
		number.setText(new File(listfile.get(position)).getName()+" ("+(position+1)+"/"+listfile.size()+")");
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Deletes the file on the current page in the background while a spinner dialog shows its
	 * name, then rebuilds the pager.
	 */
	private class DeleteTask extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog.setTitle(getText(R.string.deleting));
			mProgressDialog.setProgress(0);

			// The dialog cannot be dismissed by back or an outside tap; only this button closes
			// it.
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {

					new DeleteTask().cancel(true);
					dialog.dismiss();
				}
			});
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The file is taken from the pager position when the task runs, which is the page the
			// dialog was opened from.
			File file = new File(listfile.get(viewPager.getCurrentItem()));
			this.publishProgress(file.getName());
			delete(file);
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// After a successful delete, refreshList has already removed the entry, so the current
			// index points at the next file or one past the end.
			int page = 0;

			// Index equal to the new size means the last file was removed: with 5 files at index
			// 4, the size becomes 4 and page 3 is shown; with the only file gone the activity
			// finishes.
			if(viewPager.getCurrentItem() ==  listfile.size()){
				if(viewPager.getCurrentItem() == 0 && listfile.size() == 0)
					finish();
				else{					
					// Paths are unique, so indexOf of the previous entry is simply currentItem -
					// 1.
					page = listfile.indexOf(listfile.get(viewPager.getCurrentItem()-1));
				}
			}else{
				// Deleting from the middle, e.g. index 2 of 5, keeps index 2, which now shows the
				// file that followed; a failed delete leaves the list as it was and the same page
				// reappears.
				page = listfile.indexOf(listfile.get(viewPager.getCurrentItem()));
			}

			loadImages(page);
		}

		@Override protected void onProgressUpdate(String... values) {
			mProgressDialog.setMessage(values[0]);
		}

		@Override protected void onCancelled() {
			super.onCancelled();
			mProgressDialog.dismiss();
			int page = 0;

			// Same choice of page as onPostExecute, for the case where the task was cancelled.
			if(viewPager.getCurrentItem() ==  listfile.size()){
				if(viewPager.getCurrentItem() == 0 && listfile.size() == 0)
					finish();
				else{					
					page = listfile.indexOf(listfile.get(viewPager.getCurrentItem()-1));
				}
			}else{
				page = listfile.indexOf(listfile.get(viewPager.getCurrentItem()));
			}

			loadImages(page);
		}
	}

	/**
	 * Asks for confirmation in a custom layout; patch only supplies the name shown, while
	 * DeleteTask picks the file from the pager.
	 */
	@SuppressLint({ "CommitPrefEdits", "InflateParams" })
	private void deletefile(String patch) {

		View view = LayoutInflater.from(this).inflate(R.layout.simpledialog, null);
		TextView textview = (TextView) view.findViewById(R.id.filelist);
		TextView titlename = (TextView) view.findViewById(R.id.titlename);

		titlename.setText(this.getText(R.string.delete));

		Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
		negativebutton.setText(this.getText(R.string.no).toString());

		Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
		positivebutton.setText(this.getText(R.string.yes).toString());

		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
		final AlertDialog alertdialog = alertbuilder.create();
		alertdialog.setView(view);

		// e.g. a message "Delete #$?" with file /x/a.jpg reads "Delete a.jpg?".
		File file = new File(patch);

		// "#$" in the message is a placeholder for the file name
		textview.setText(this.getText(R.string.areyousuretodeleteone).toString().replace("#$", file.getName()));

		negativebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertdialog.cancel();
			}
		});

		// The task starts before the dialog closes; the task's own progress dialog then takes
		// over.
		positivebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DeleteTask().execute();
				alertdialog.cancel();
			}
		});

		alertdialog.show();

	}

	@SuppressWarnings("deprecation")
	public void delete(File item) {

		// A plain File.delete is tried first on every version; the platform-specific routes run
		// only when it fails.
		if (item.delete())
			refreshList(item);
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			// Only KitKat itself takes this route; versions below KitKat that fail the plain
			// delete go straight to cannotDelete.
			if(MediaFileFunctions.deleteKK(GalleryView.this, item.getPath()))
				refreshList(item);
			else
				cannotDelete();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later the deletion goes through the persisted tree URI, which is
			// null when no permission was granted.
			if(FileLP.delete(this, treeUri, item.getPath()))
				refreshList(item);
			else
				cannotDelete();
		} else
			cannotDelete();
	}

	/**
	 * delete runs on the DeleteTask's worker thread, where no Toast can be made, so the message is
	 * shown from the UI thread.
	 */
	private void cannotDelete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.cannotdelete, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void refreshList(File file) {
		// Removes by pager position rather than by path, so the current item must not change
		// between doInBackground and this call.
		listfile.remove(viewPager.getCurrentItem());

		// Other components listening for REFRESH_LIST receive the deleted path under "filepath".
		Intent intent = new Intent();
		intent.setAction("pl.ixtetra.kormateusz.REFRESH_LIST");			
		intent.putExtra("filepath", file.getPath());
		sendBroadcast(intent);
	}

	private void moveTo(){
		// Nothing is sent for an empty list, since there is no current file to name.
		if(listfile.size() != 0){
			Intent intent = new Intent();
			intent.setAction("pl.ixtetra.kormateusz.REFRESH_LIST");
			intent.putExtra("moveto", listfile.get(viewPager.getCurrentItem()));
			sendBroadcast(intent);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean onhandler;

		// Handled here rather than in onBackPressed; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTo();
			finish();
			overridePendingTransition(R.anim.stay_still, R.anim.slide_to_right);
			onhandler =  true;
		} else
			onhandler =  super.onKeyDown(keyCode, event);

		return onhandler;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the sorted list lets onCreate skip the folder scan and sort after a restart.
		outState.putStringArrayList("listfile", listfile);
		outState.putString("currentPath", currentPath);		
	}

	/**
	 * One page per path of the list: the picture, decoded at about the screen size and fitted to it.
	 * A tap on a page hides or shows the bars.
	 */
	private class GalleryPagerAdapter extends PagerAdapter {

		/**
		 * _activity is needed for the window manager, which gives the display size used when
		 * decoding.
		 */
		private Context _context;
		private GalleryView _activity;
		private ArrayList<String> _images;

		public GalleryPagerAdapter(Context context, GalleryView activity, ArrayList<String> images) {
			_context = context;
			_activity = activity;
			_images = images;
		}

		@Override
		public int getCount() {
			return _images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * The ImageView itself is the key object returned to the pager, which is why
		 * isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(_context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageBitmap(decodeScaled(_images.get(position)));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideActionBar();
				}
			});
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ImageView) object).setImageDrawable(null);
			// Clearing the drawable before removal lets the decoded bitmap of a page that scrolled
			// away be released.
			container.removeView((View) object);
		}

		/**
		 * Subsamples by powers of two while the picture stays at least as large as the screen. A file
		 * that is no picture (the videos of the list) gives null, so the page stays empty.
		 */
		private Bitmap decodeScaled(String path) {
			// Display size in pixels is the target for the subsampling factor.
			DisplayMetrics metrics = new DisplayMetrics();
			_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight in options and returns no bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			// The second decode reads the pixels at the chosen sample size, e.g. a factor of 4
			// decodes a 4000x3000 picture as 1000x750.
			options.inJustDecodeBounds = false;
			options.inSampleSize = ThumbnailLoader.sampleSize(options, metrics.widthPixels, metrics.heightPixels);
			return BitmapFactory.decodeFile(path, options);
		}
	}
}

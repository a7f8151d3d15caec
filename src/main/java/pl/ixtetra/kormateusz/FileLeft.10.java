package pl.ixtetra.kormateusz;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class FileLeft extends Fragment implements View.OnClickListener{
	
	boolean visibleextract = false, visiblepaste = false, visiblemove = false;
	public String howmanywindows = "one", modeleft = "file"; //other value: search
	public boolean visiblefab = false;
	private String bar_color, inactive_bar_color;
	private int icon_size_left;
	private String DeviceType; //mobile, tablet7, tablet10
    private String activefilelist_list_text;
	
	private Toolbar CABBottomtoolbar;
	public LinearLayout StatusBar,ActionBar1,ActionBar2,CABActionBar;
	public View drawer;
	private ArrayList<String> copiedfile;
	public TextView directorynumber;
	private ArrayList<Integer> selectedPosition;
	public ImageButton extract,move,paste;
	
	private Animation hideLeftWindow,showLeftWindow,ListViewSlide,EmptyBoxSlide;
	private boolean smallbar, loadfolderanimation;
	
	public LinearLayout shadowleft;

	private LinearLayout shadowright;
    private IntentFilter filter = new IntentFilter("pl.ixtetra.kormateusz.REFRESH_LIST");

	public ArrayList<String> hiddenelements = new ArrayList<>();
	public ArrayList<String> pathleft = null;
	public ArrayList<String> backpathleft;
	
	private LinearLayout NavigationBar,SearchBar,emptybox;

	public View nextbutton;

	public ListView FileList;
	private TextView emptytext,searchtext;
	private ImageView emptyimage;

	private EditText searchedit;
	private View view, clearsearch,FView;
	
	public AdapterFiles adapterfilesleft;

	public String buttonmode = "file";

    private View.OnClickListener onItemMenuClickListenerLeft = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // Rows must carry their list position as an Integer tag.
        int position=(int)v.getTag();
        mCallback.lightLeft(); //mark the left window as the active one
        showPopupContextMenu(v,pathleft.get(position));        	
        }
    };

    public interface FileLeftListener {
        void addtobook(String newpath);
        void SearchFile(String paths, String sleft);
        void refresh();
        void setAsHome(String destinationpath);
        void renameHomeStorage(String oldpath);
        void newfolder(String destinationpath);
        void newfile(String destinationpath);
        void createShortcut(String name, String path);
        void openAs(String oldpath);
        void viewType();
        void sortFile();
        void propertiesAllFile(ArrayList<String> selectedFile);
        void renameFile(String command,String oldpath);
        void compressFile();
        void toextract(String oldpath);
		void openfile(String filename);
		void remount();
		void remountDialog();
		void showHelpToast(View view);
		void lightLeft();
		void lightRight();
		void showRightPanel();
		void hideRightPanel();
		void openLeftDrawer();
		void chooseSelected();
		void finish();
		void deletefile(boolean delete);
		void sendAll();
		void copyFile(String oldpath);
		void moveFile(String oldpath);
		String checkRORW(String oldpath);	
    }

    FileLeftListener mCallback;
	
	/**
	 * Switches the left window into search mode and shows either the found paths or the no-results
	 * box.
	 */
	public void searchleft(ArrayList<String> searchpath, String searchname){
		
		view.setEnabled(false);
    	
    	searchtext.setText(searchname);

        modeleft = "search";
        ((IxteTraActivity) getActivity()).modeleft = "search";
        
    	// "NO_RESULTS" as the first entry marks an empty search, so searchpath must hold at least
    	// one element.
    	if(!searchpath.get(0).equals("NO_RESULTS")){
    		
	    	pathleft = searchpath;
	    	
	    	directorynumber.setText(pathleft.size() + "");

	    	if(!visiblefab){
	    		visibleDirNumber();
	    		hideDirNumber();
	    	}

	    	adapterfilesleft = new AdapterFiles(this.getActivity(), R.layout.mobilefilelistrow,
					pathleft, modeleft, icon_size_left, "detailedlist",hiddenelements);
	    	FileList.setAdapter(adapterfilesleft);
            adapterfilesleft.setOnItemMenuClickListener(onItemMenuClickListenerLeft);
            adapterfilesleft.setOnIconClickListener(onIconClickListenerLeft);

    	}else{
    		
           	emptytext.setText(getText(R.string.noresults));
        	
	        // Only an exact "#ffffffff" after lower-casing picks the white icon; any other
	        // spelling of white gets the dark one.
	        if(activefilelist_list_text.toLowerCase().equals("#ffffffff")){
	        	
	        	emptyimage.setImageResource(R.drawable.no_result_white);
	        }else{
	        	emptyimage.setImageResource(R.drawable.no_result_dark);
	        }
	        
	        if(loadfolderanimation){
	        	
	        	emptybox.startAnimation(EmptyBoxSlide);
	        	emptybox.setVisibility(View.VISIBLE);
	        }else{
	        	
	        	emptybox.setVisibility(View.VISIBLE);
	        }
	    
        	FileList.setVisibility(View.GONE);

	    	directorynumber.setText("0");

	    	if(!visiblefab){
	    		visibleDirNumber();
	    		hideDirNumber();
	    	}
    	}
    	
    	FileListLeftFunction();

		NavigationBar.setVisibility(View.GONE);
		SearchBar.setVisibility(View.VISIBLE);
		searchtext.setVisibility(View.VISIBLE);
		searchedit.setVisibility(View.GONE);
		clearsearch.setVisibility(View.GONE);
	}
	
	public void closeSearchBar(){
		
		// The empty box is hidden only when it shows another message, such as no results; a real
		// empty-folder box stays visible.
		if (!emptytext.getText().equals(getString(R.string.emptyfolder)))
			emptybox.setVisibility(View.GONE);
		
        emptytext.setText(getText(R.string.emptyfolder));
        
        if(activefilelist_list_text.toLowerCase().equals("#ffffffff")){
        	
        	emptyimage.setImageResource(R.drawable.empty_folder_white);
        }else{
        	
        	emptyimage.setImageResource(R.drawable.empty_folder_dark);
        }
        
		// A hidden clear button means results were on screen, so the directory is reloaded. A
		// visible one means only the search field was open, and the listing is left as it is.
		if(clearsearch.getVisibility()==View.GONE){

			closeSearch();
			getDirLeft(((IxteTraActivity) getActivity()).dirPathLeft, "normal");
				
		}else if (clearsearch.getVisibility()==View.VISIBLE){

			closeSearch();
		}
	}
	
	public void closeSearchBarDirectory(){
		
        emptybox.setVisibility(View.GONE);
	        
		emptytext.setText(getText(R.string.emptyfolder));
	        
		if(activefilelist_list_text.toLowerCase().equals("#ffffffff")){
	        	
	            emptyimage.setImageResource(R.drawable.empty_folder_white);
		}else{
	        	
	       	emptyimage.setImageResource(R.drawable.empty_folder_dark);
		}
		closeSearch();
	}
	
	private void closeSearch(){

		view.setEnabled(true);
        if((IxteTraActivity) getActivity() != null){
        	((IxteTraActivity) getActivity()).modeleft = "file";
        }
        modeleft = "file";
	        			
		if((IxteTraActivity) getActivity() != null){
			((IxteTraActivity) getActivity()).hideKeyboard(searchedit);
		}
		
		searchtext.setVisibility(View.GONE);
		searchedit.setVisibility(View.VISIBLE);
		clearsearch.setVisibility(View.VISIBLE);
		NavigationBar.setVisibility(View.VISIBLE);
		
		if(DeviceType.equals("mobile") && smallbar) drawer.setVisibility(View.VISIBLE);
		if(DeviceType.equals("tablet10") && howmanywindows.equals("two") && smallbar) drawer.setVisibility(View.VISIBLE);
		
		SearchBar.setVisibility(View.GONE);
	}
	
    public void setActiveBar(){
    	
    	// Color.parseColor throws IllegalArgumentException if bar_color is not a valid colour
    	// string.
    	StatusBar.setBackgroundColor(Color.parseColor(bar_color));
        ActionBar2.setBackgroundColor(Color.parseColor(bar_color));
        ActionBar1.setBackgroundColor(Color.parseColor(bar_color));
        CABActionBar.setBackgroundColor(Color.parseColor(bar_color));
        CABBottomtoolbar.setBackgroundColor(Color.parseColor(bar_color));
        
		if(DeviceType.equals("tablet10") && howmanywindows.equals("two")){
		    shadowright.setVisibility(View.GONE);
	        shadowleft.setVisibility(View.GONE);
		}
		
		if(DeviceType.equals("tablet10") && howmanywindows.equals("one")){

	        shadowleft.setVisibility(View.VISIBLE);
	        shadowright.setVisibility(View.GONE);
		}
		
		if(DeviceType.equals("mobile")){
			
	        shadowleft.setVisibility(View.GONE);
	        shadowright.setVisibility(View.GONE);
		}
		
		if(DeviceType.equals("tablet7")){
			
			shadowleft.setVisibility(View.VISIBLE);
	        shadowright.setVisibility(View.GONE);
		}
    }
	
	public void setInactiveBar(){
    	
		StatusBar.setBackgroundColor(Color.parseColor(inactive_bar_color));
        ActionBar2.setBackgroundColor(Color.parseColor(inactive_bar_color));
        ActionBar1.setBackgroundColor(Color.parseColor(inactive_bar_color));
        CABActionBar.setBackgroundColor(Color.parseColor(inactive_bar_color));
        CABBottomtoolbar.setBackgroundColor(Color.parseColor(inactive_bar_color));

		
		if(DeviceType.equals("tablet10") && howmanywindows.equals("two")){

	        shadowleft.setVisibility(View.GONE);
	        shadowright.setVisibility(View.VISIBLE);
		}
		
		if(DeviceType.equals("mobile")){
			
	        shadowleft.setVisibility(View.GONE);
	        shadowright.setVisibility(View.VISIBLE);
		}
		
		if(DeviceType.equals("tablet7")){
			
			shadowleft.setVisibility(View.VISIBLE);
		    shadowright.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Drops back to a single window, clears forward history and loads the right window's location
	 * into this one.
	 */
	public void closewindow(){
		
		final BookmarksLeft bookmarksleft = (BookmarksLeft) getActivity().getSupportFragmentManager().findFragmentByTag("bookleft");
		
		if(DeviceType.equals("mobile")){
			
			FView.startAnimation(hideLeftWindow);
			FView.setVisibility(View.GONE);
		}
		
		if(DeviceType.equals("mobile")){
			
			new Handler().postDelayed(new Runnable() {								
				
				@Override
				public void run() {
					
					FView.startAnimation(showLeftWindow);
					FView.setVisibility(View.VISIBLE);
				}							
			},700);
		}
		
		// The window count is kept the same in this fragment, the activity and the left bookmarks
		// fragment.
		howmanywindows = "one";((IxteTraActivity) getActivity()).howmanywindows = "one";
		if(bookmarksleft!=null) bookmarksleft.howmanywindows = "one";
		backpathleft.clear();
		if(backpathleft.isEmpty()) nextbutton.setEnabled(false);
		
		mCallback.lightLeft(); //mark the left window as the active one

		// These are read before the delay, so the posted task uses the right window's path and
		// mode as they were when closing started.
		final String t = ((IxteTraActivity) getActivity()).dirPathRight;
		final String moderight = ((IxteTraActivity) getActivity()).moderight;
		
		if(DeviceType.equals("mobile")){
			
			new Handler().postDelayed(new Runnable() {								
				
				@Override
				public void run() {
					
					FView.startAnimation(showLeftWindow);
					FView.setVisibility(View.VISIBLE);
					
					if(modeleft.equals("search")) closeSearchBarDirectory();
					if(clearsearch.getVisibility()==View.VISIBLE) closeSearch();
					
					// A left window in search mode always reloads the right window's directory,
					// whatever moderight is.
					if(moderight.equals("file") || modeleft.equals("search")){
						
						 getDirLeft(t,"remembered_right");
			
					}else if(moderight.equals("home")){
						
						home();
						
					}else if(moderight.toLowerCase().endsWith(".zip")){
						
						// t equal to the zip path itself means the right window sits at the
						// archive root.
						if(t.equals(moderight)){
							
							modeleft = "file";
							((IxteTraActivity) getActivity()).modeleft = "file";
							getZipLeft(t, "remembered_right");
							
						}else{
							
							modeleft = moderight;
							((IxteTraActivity) getActivity()).modeleft = moderight;
							// At this point modeleft already holds moderight, the zip path, so its
							// length strips that prefix from t. For example, moderight
							// "/sdcard/a.zip" and t "/sdcard/a.zip/docs" give "/docs/" as the path
							// inside the archive.
							getZipLeft(t.substring(modeleft.length(),t.length()) + "/","remembered_right");
						}
					}
				}							
			},500);
		}else{
			
			if(moderight.equals("home")){
				home();
			}else{
				getDirLeft(t,"remembered_right");
			}
		}
	    mCallback.hideRightPanel();
	}
	  
	public int getStatusBarHeight() {
	   int result = 0;
	   // getIdentifier returns 0 when the dimension does not exist, and then the height stays 0.
	   int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	   if (resourceId > 0) {
	      result = getResources().getDimensionPixelSize(resourceId);
	   }
	   return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		getActivity().registerReceiver(broadcast, filter);
		
		ArrayList<String> selectedfiles = ((IxteTraActivity) getActivity()).getSelectedFiles();
		String visiblepastebt = ((IxteTraActivity) getActivity()).getVisiblePaste();
		String visiblemovebt = ((IxteTraActivity) getActivity()).getVisibleMove();
		String visibleextractbt = ((IxteTraActivity) getActivity()).getVisibleExtract();
		
		// This is the activity's own list object, so clearing it here or in closewindow also
		// clears the activity's forward history.
		backpathleft = ((IxteTraActivity) getActivity()).backpathleft;
		if(backpathleft.isEmpty()){
			nextbutton.setEnabled(false);
		}else{
			nextbutton.setEnabled(true);
		}
		
		copiedfile = selectedfiles;
		
		// Showing any of paste, move or extract sets visiblefab and hides the item counter;
		// nothing in this method sets visiblefab back to false.
		if(visiblepastebt.contains("visible")){
			paste.setVisibility(View.VISIBLE);
			visiblepaste = true;
			visiblefab = true;
			directorynumber.setVisibility(View.GONE);
		}else{
			paste.setVisibility(View.GONE);
			visiblepaste = false;
		}
		
		if(visiblemovebt.contains("visible")){
			move.setVisibility(View.VISIBLE);
			visiblemove = true;
			visiblefab = true;
			directorynumber.setVisibility(View.GONE);
		}else{
			move.setVisibility(View.GONE);
			visiblemove = false;
		}
		
		if(visibleextractbt.contains("visible")){
			extract.setVisibility(View.VISIBLE);
			visibleextract = true;
			visiblefab = true;
			directorynumber.setVisibility(View.GONE);
		}else{
			extract.setVisibility(View.GONE);
			visibleextract = false;
		}
		
		howmanywindows = ((IxteTraActivity) getActivity()).howmanywindows;
		buttonmode = ((IxteTraActivity) getActivity()).buttonmode;
		
		// Only tablet10 reloads the left window's mode and path from the activity on resume.
		if(DeviceType.equals("tablet10")){
			modeleft = ((IxteTraActivity) getActivity()).modeleft;
			String toOpen = ((IxteTraActivity) getActivity()).dirPathLeft;
			loadWindow(modeleft, toOpen);
		}
		
		//restore the selection mode after the view was recreated
		if(((IxteTraActivity) getActivity()).multiplSelectionModeLeft){
			// The selection mode and checked rows are rebuilt 300 ms later, after the rest of
			// onResume, including any window reload, has been started.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					createCAB();
					// Replays the saved selection from a copy, so the loop still sees the
					// positions as saved even if the activity's list changes during toggling.
					ArrayList<Integer> sp = new ArrayList<>(((IxteTraActivity) getActivity()).selectedPosition);
					for(int i=0; i<sp.size(); i++){
						toggleChecked(sp.get(i));
					}
					countSelected();
				}
			},300);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Pairs with the registration in onResume. Unregistering a receiver that is not registered
		// throws, so the failure is only logged.
		try{
			getActivity().unregisterReceiver(broadcast);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		((IxteTraActivity) getActivity()).setSelectedFiles(copiedfile);
		
		// The selection is copied into the activity's existing list rather than replacing that
		// list.
		if(selectedPosition != null){
			((IxteTraActivity) getActivity()).selectedPosition.clear();
			((IxteTraActivity) getActivity()).selectedPosition.addAll(selectedPosition);
		}
		
		if(paste.getVisibility()==View.VISIBLE) ((IxteTraActivity) getActivity()).setVisiblePaste("visible");
		if(move.getVisibility()==View.VISIBLE) ((IxteTraActivity) getActivity()).setVisibleMove("visible");
		if(extract.getVisibility()==View.VISIBLE) ((IxteTraActivity) getActivity()).setVisibleExtract("visible");
		
		((IxteTraActivity) getActivity()).modeleft = modeleft;
		((IxteTraActivity) getActivity()).buttonmode = buttonmode;
	}

 	/**
 	 * Loads a folder or zip listing into pathleft in the background, then shows it and sets the
 	 * scroll position given by direction.
 	 */
 	private class getDir extends AsyncTask<String, Void, Void> {
        String direction = "normal", modetype = "file";

 	    public getDir(String getdirdirection, String modytype){
 	    	
 	    	direction = getdirdirection;
 	    	modetype = modytype;
 	    }
 	    
 	    @Override
        protected void onPreExecute() {
        	
        	// The list stays hidden while loading; onPostExecute makes it visible again, with or
        	// without the slide animation.
        	FileList.setVisibility(View.GONE);
        }

 	    @Override
 	    protected Void doInBackground(String... dirPath) {

 	    	if(modetype.equals("file")){

		 	    File f = new File(dirPath[0]);

	            // Folders the app cannot read go to suDir instead of normalDir.
	            if(f.canRead()){
	            	
	            	normalDir(dirPath[0]);
	            }else{
	            	
	            	suDir(dirPath[0]);
	            }
			}else if(modetype.equals("zip")){
				
				getZip(dirPath[0]);
			}
			return null;
 	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	
		super.onPostExecute(result);
		// The task can finish after the fragment is detached, so the views and getActivity() are
		// touched only while it is added.
		if (isAdded()) {
			directorynumber.setText("" + pathleft.size());

			if (pathleft.isEmpty()) {

				if (loadfolderanimation) {

					emptybox.startAnimation(EmptyBoxSlide);
					emptybox.setVisibility(View.VISIBLE);
				} else {

					emptybox.setVisibility(View.VISIBLE);
				}
				directorynumber.setVisibility(View.GONE);
			} else {
				emptybox.setVisibility(View.GONE);
				if (!visiblefab) {
					visibleDirNumber();
					hideDirNumber();
				}
			}

			quickRefresh(false);

			//filelist was set, so let's set some position, depending on direction

			if (direction.equals("normal")) {

				FileList.setSelectionFromTop(0, 0);
			} else if (direction.equals("back")) {
				ArrayList<Integer> indexleftlist = ((IxteTraActivity) getActivity()).indexleftlist;
				if (!indexleftlist.isEmpty()) {
					// The saved indices form a stack; each back step uses and removes only the
					// newest one.
					int pos = indexleftlist.get(indexleftlist.size() - 1);
					indexleftlist.remove(indexleftlist.size() - 1);
					FileList.setSelectionFromTop(pos, 0);
				} else {

					// With no saved scroll index, this finds the folder the user came back from,
					// which is the last forward-history entry, and scrolls so it sits two rows
					// below the top.
					int pos = pathleft.indexOf(backpathleft.get(backpathleft.size() - 1));
					FileList.setSelectionFromTop(pos - 2, 0);
				}
			} else if (direction.equals("remembered")) {
				int index = ((IxteTraActivity) getActivity()).indexleft;
				int top = ((IxteTraActivity) getActivity()).topleft;
				FileList.setSelectionFromTop(index, top);
			} else if (direction.equals("remembered_right")) {
				int index = ((IxteTraActivity) getActivity()).indexright;
				int top = ((IxteTraActivity) getActivity()).topright;
				FileList.setSelectionFromTop(index, top);
			} else {  //direction holds a path to focus in the list
				int pos = pathleft.indexOf(direction);

				adapterfilesleft.focusChild(pos);

				FileList.setSelectionFromTop(pos, 0);
			}

			if (loadfolderanimation) {

				FileList.startAnimation(ListViewSlide);
				FileList.setVisibility(View.VISIBLE);
			} else {

				FileList.setVisibility(View.VISIBLE);
			}
		}
	    }
    }
}

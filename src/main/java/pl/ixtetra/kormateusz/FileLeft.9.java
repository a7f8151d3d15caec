package pl.ixtetra.kormateusz;

import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;

public class FileLeft extends Fragment implements OnClickListener {

	FileLeftListener mCallback;

	public TextView textleft, directorynumber;
	public ListView FileList;
	public AdapterFiles adapterfilesleft;
	private AdapterArchives adapterarchivesleft;
	private AdapterHome adapterhome;
	private int icon_size_left;
	private String view_type_left,sortby_left,DeviceType;
	private boolean loadfolderanimation, showrootdir, userecyclebin,smallbar;
	public ImageButton move,extract,paste;
	private Animation slideUp,slideDown,scaleUp,scaleDown,EmptyBoxSlide,ListViewSlide;
	public ArrayList<String> hiddenelements = new ArrayList<String>();
	public ArrayList<String> pathleft = null;
    boolean visibleextract=false,visiblepaste=false,visiblemove=false;
    /**
     * Either "one" or "two".
     */
    public String howmanywindows = "one";
	/**
	 * "file", "home", "search", or the path of an open archive.
	 */
	public String modeleft = "file";
	int scrollListPosition = 0;
	private boolean stillscroll = false;
	private LinearLayout emptybox;
	private View sort,view,search,backbutton;
	public View nextbutton;
	public LinearLayout shadowleft,ActionBar1,ActionBar2;
	private LinearLayout NavigationBar,SearchBar;
	private CustomHorizontalScrollView horizontalscrollpathbar;
	public View drawer;
	private EditText searchedit;
	public boolean visiblefab= false;
	
	/**
	 * The touch listeners return false so each view still handles the event after the left pane is
	 * marked active.
	 */
	private void FileListLeftFunction() {
		FileList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mCallback.lightLeft();
				return false;
			}
		});
		ActionBar1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mCallback.lightLeft();
				return false;
			}
		});
		ActionBar2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mCallback.lightLeft();
				return false;
			}
		});
		horizontalscrollpathbar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mCallback.lightLeft();
				return false;
			}
		});
		FileList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hide the floating buttons when scrolling down, show them when scrolling up
				int currentFirstVisibleItem = FileList.getFirstVisiblePosition();
				// Scroll direction is taken from the first visible row between scroll-state
				// changes, not per frame. Moving down hides the floating buttons and moving up
				// shows them.
				if (currentFirstVisibleItem > scrollListPosition) {
					slideFabDown();
					}
				else if (currentFirstVisibleItem < scrollListPosition) {
					slideFabUp();
					}

				scrollListPosition = currentFirstVisibleItem;

				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// An empty list has no child, so the saved top offset falls back to 0. The
					// saved index and offset are what removeFromPathLeft and addToPathLeft scroll
					// back to.
					View v = FileList.getChildAt(0);
					int i = (v == null) ? 0 : v.getTop();
					
					((IxteTraActivity) getActivity()).indexleft = FileList.getFirstVisiblePosition();
					((IxteTraActivity) getActivity()).topleft = i;
					
					hideDirNumber();
					
					// hideDirNumber checks this flag when its delayed task runs. A new touch
					// scroll within the second keeps the counter on screen.
					stillscroll = false;		
					break;

				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					stillscroll = true;
					
					// The item counter shares space with the floating buttons, so it only shows
					// while none of them is visible.
					if (visiblefab) {
						directorynumber.setVisibility(View.GONE);
					}
					
					if (!visiblefab) {
						visibleDirNumber();
					}
					break;

				default:
					break;
				}
			}
		});
	}
	
    /**
     * Only buttons flagged as wanted are shown, and only when they are gone, so the slide does not
     * replay.
     */
    public void slideFabUp(){
	        if (visiblepaste == true){ 
	            if (paste.getVisibility() == View.GONE){ 
	            	paste.startAnimation(slideUp);
	            	paste.setVisibility(View.VISIBLE);
	            	}
	        	}
	        if (visiblemove == true){ 
	            if (move.getVisibility() == View.GONE){ 
	            	move.startAnimation(slideUp);
	            	move.setVisibility(View.VISIBLE);
	            	}
	        	}
	        if (visibleextract == true){
	            if (extract.getVisibility() == View.GONE){
	            	extract.startAnimation(slideUp);
	            	extract.setVisibility(View.VISIBLE);
	            	}
	        	}
    }
    
    public void slideFabDown(){
	        if (visiblepaste == true){ 
	            if (paste.getVisibility() == View.VISIBLE){ 
	            	paste.startAnimation(slideDown);
	            	paste.setVisibility(View.GONE);
	            	}
	        	}
	        if (visiblemove == true){ 
	            if (move.getVisibility() == View.VISIBLE){ 
		        	move.startAnimation(slideDown);
		        	move.setVisibility(View.GONE);
	            	}
	        	}
	        if (visibleextract == true){
	            if (extract.getVisibility() == View.VISIBLE){ 
		        	extract.startAnimation(slideDown);
		        	extract.setVisibility(View.GONE);
	            	}
	        	}
    }
	
    /**
     * Animates only when the counter was not already visible.
     */
    private void visibleDirNumber(){
		if (directorynumber.getVisibility() != View.VISIBLE){
			directorynumber.startAnimation(slideUp);
		}
		directorynumber.setVisibility(View.VISIBLE);
    }

    private void hideDirNumber(){
		// Runs 1000 ms later and reads visibility and stillscroll at that moment, not when posted.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
		        if (directorynumber.getVisibility() == View.VISIBLE && stillscroll == false) {
		    		directorynumber.startAnimation(slideDown);
		    		directorynumber.setVisibility(View.GONE);
		    	}
		    }
		},1000);
    }
	
	private OnClickListener onItemMenuClickListenerLeft = new OnClickListener() {
		@Override
		public void onClick(View v) {  
			// The adapter must tag each menu view with its Integer position in pathleft. A stale
			// tag past the end throws.
			int position = (Integer) v.getTag();
			mCallback.lightLeft();
			showPopupContextMenu(v, pathleft.get(position));
		}
	};
	
	 /**
	  * Hides the move button in both panes and reports it to the activity. The shrink animation
	  * plays only on a button that was showing.
	  */
	 public void goneMove(){
	    	visiblemove = false;
	    	visiblefab = false;
	    	if (move.getVisibility() == View.VISIBLE){
	    	move.startAnimation(scaleDown);}
	    	move.setVisibility(View.GONE);

	    	String TagFragmentFileRight = ((IxteTraActivity)getActivity()).TagFragmentFileRight;
		 FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
		 if (fileright != null){
		    	if (fileright.move.getVisibility() == View.VISIBLE){
		    		fileright.move.startAnimation(scaleDown);}
		    		fileright.visiblemove = false;
			    	fileright.visiblefab = false;
			    	fileright.move.setVisibility(View.GONE);
			    	}
	    	((IxteTraActivity)getActivity()).setVisibleMove("gone");
	    	
	   			}
	    /**
	     * Hiding move and paste first keeps at most one floating action button up. Those calls
	     * clear visiblefab, so it is set back to true after them.
	     */
	    public void visibleExtract(){
	        goneMove();
	        gonePaste();
	    	visibleextract = true;
	    	visiblefab = true;
	    	directorynumber.setVisibility(View.GONE);
	        extract.startAnimation(scaleUp);
	        extract.setVisibility(View.VISIBLE);

	    	String TagFragmentFileRight = ((IxteTraActivity)getActivity()).TagFragmentFileRight;
		 FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
		 if (fileright != null){
		        fileright.extract.startAnimation(scaleUp);
		        fileright.extract.setVisibility(View.VISIBLE);
		        fileright.visibleextract = true;
		        fileright.visiblefab = true;
		        }
	    	((IxteTraActivity)getActivity()).setVisibleExtract("visible");

	}
	    public void goneExtract(){
	    	visibleextract = false;
	    	visiblefab = false;
	    	if (extract.getVisibility() == View.VISIBLE){
	    	extract.startAnimation(scaleDown);}
	    	extract.setVisibility(View.GONE);

	    	String TagFragmentFileRight = ((IxteTraActivity)getActivity()).TagFragmentFileRight;
		 FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
		 if (fileright != null){
		    	if (fileright.extract.getVisibility() == View.VISIBLE){
		    		fileright.extract.startAnimation(scaleDown);}
		    		fileright.visibleextract = false;
			    	fileright.visiblefab = false;
			    	fileright.extract.setVisibility(View.GONE);
			    	}

	    	((IxteTraActivity)getActivity()).setVisibleExtract("gone");
		}
	    
	    /**
	     * Opens dirPath in the right pane. From single-window mode it first switches this
	     * fragment, the activity and the left bookmarks fragment to "two" windows. On tablet10 the
	     * right panel appears after 150 ms.
	     */
	    public void opennextto(final String dirPath, final String mode){
	    	final BookmarksLeft bookmarksleft = (BookmarksLeft)getActivity().getSupportFragmentManager().findFragmentByTag("bookleft");
	    	if (howmanywindows.equals("one")){
	    		if (DeviceType.equals("tablet10")){
			    	new Handler().postDelayed(new Runnable() {
						public void run() {
			    		mCallback.showRightPanel();
			    		}
					},150);
	    		}else{mCallback.showRightPanel();}
	    		howmanywindows = "two";
	    		((IxteTraActivity)getActivity()).howmanywindows = "two";
	    		if (bookmarksleft != null){
	    		bookmarksleft.howmanywindows = "two";}
	    	}
	    	
	    	String TagFragmentFileRight = ((IxteTraActivity)getActivity()).TagFragmentFileRight;
		final FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(TagFragmentFileRight);
		if (fileright != null){
	        fileright.hideCAB();
			fileright.closeSearchBarDirectory();
			fileright.backpathright.clear();
	        // Clearing the right pane's history leaves nothing to go forward to, so its next
	        // button is disabled.
	        if (fileright.backpathright.isEmpty()==true){
				fileright.nextbutton.setEnabled(false); }
		}
		
    	// The load waits the same 150 ms as the panel. mode "file" lists a folder, "zip" lists an
    	// archive, and any other value shows the right pane's storage list.
    	new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mode.equals("file")){
					getDirRight(dirPath);
				}else if (mode.equals("zip")){
					getZipRight(dirPath);
				}else {
				fileright.home();
	    		}
	    	}
		},150);
    	
    		if (DeviceType.equals("tablet10")){
    	    	new Handler().postDelayed(new Runnable() {
    				public void run() {
    	        drawer.setVisibility(View.VISIBLE);
    	        shadowleft.setVisibility(View.GONE);
    	        // This runs 150 ms later, when the fragment may no longer be attached.
    	        if (isAdded()){
    	    		changeDrawerMarginsInPathBar();}
    	    	}
    			},150);
    	        }
	    }

	
	 /**
	  * removeAll drops every occurrence of each path. The view is refreshed only when the file
	  * adapter exists, and it returns to the saved scroll position.
	  */
	 public void removeFromPathLeft(ArrayList<String> toRemove)
	    {
		 pathleft.removeAll(toRemove);
		
		 if (adapterfilesleft != null)
	        {
	            adapterfilesleft.notifyDataSetChanged();
	            
	            int index = ((IxteTraActivity) getActivity()).indexleft;
				int top = ((IxteTraActivity) getActivity()).topleft;
				FileList.setSelectionFromTop(index, top);

	            if (pathleft.isEmpty()){ 
		        	if (loadfolderanimation){
		        emptybox.startAnimation(EmptyBoxSlide);
		        emptybox.setVisibility(View.VISIBLE);}else{
		        	emptybox.setVisibility(View.VISIBLE);}}else{
		        		emptybox.setVisibility(View.GONE);}
			 directorynumber.setText(""+pathleft.size());
		    }		
	 }
	    public void addToPathLeft(ArrayList<String> toAdd, String pathposition, boolean changeListPosition)
	    {
	    	// toAdd must not be empty. Entries are added only when the first one lies under the
	    	// folder currently shown in textleft.
	    	if (toAdd.get(0).startsWith(textleft.getText().toString())) {
	    	
	    		pathleft.addAll(toAdd);

	            if (adapterfilesleft != null)
	            adapterfilesleft.refreshList(pathleft);
	            
	            quickRefresh(true);
	            
	           if (changeListPosition){
	        	  // pathposition should already be in pathleft, otherwise indexOf gives -1. The
	        	  // file adapter must exist here.
	        	  int pos = pathleft.indexOf(pathposition);
	        	  adapterfilesleft.focusChild(pos);
	        	  FileList.setSelectionFromTop(pos, 0);
		          ((IxteTraActivity) getActivity()).indexleft = pos;
		          ((IxteTraActivity) getActivity()).topleft = 0;
	           }else{
	        	   int index = ((IxteTraActivity) getActivity()).indexleft;
					int top = ((IxteTraActivity) getActivity()).topleft;
					FileList.setSelectionFromTop(index, top);
	           }
	           
	            if (pathleft.isEmpty()){
	        		if (loadfolderanimation){
	        emptybox.startAnimation(EmptyBoxSlide);
	        emptybox.setVisibility(View.VISIBLE);}else{
	        	emptybox.setVisibility(View.VISIBLE);}}else{
	        		emptybox.setVisibility(View.GONE);}
		 directorynumber.setText(""+pathleft.size());
			   }
	    }
	    
	    /**
	     * Sorts pathleft in place by the sortby_left key, and an unknown key sorts by name
	     * ascending with folders first. With quicker the existing adapter is just notified.
	     * Otherwise a new adapter is built and its listeners are attached again.
	     */
	    public void quickRefresh(boolean quicker) {
				if (sortby_left.equals("byname_ascending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Ascending_Folder_First);
				}else if (sortby_left.equals("byname_ascending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Ascending_Folder_Second);
				}else if (sortby_left.equals("byname_descending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Descending_Folder_First);
				}else if (sortby_left.equals("byname_descending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Descending_Folder_Second);
				}else if (sortby_left.equals("bydatemodified_ascending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_ByLastModified_Ascending_Folder_First);
				}else if (sortby_left.equals("bydatemodified_ascending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_ByLastModified_Ascending_Folder_Second);
				}else if (sortby_left.equals("bydatemodified_descending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_ByLastModified_Descending_Folder_First);
				}else if (sortby_left.equals("bydatemodified_descending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_ByLastModified_Descending_Folder_Second);
				}else if (sortby_left.equals("bysize_ascending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Size_Ascending_Folder_First);
				}else if (sortby_left.equals("bysize_ascending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Size_Ascending_Folder_Second);
				}else if (sortby_left.equals("bysize_descending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Size_Descending_Folder_First);
				}else if (sortby_left.equals("bysize_descending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Size_Descending_Folder_Second);
				}else if (sortby_left.equals("byextension_ascending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Extension_Ascending_Folder_First);
				}else if (sortby_left.equals("byextension_ascending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Extension_Ascending_Folder_Second);
				}else if (sortby_left.equals("byextension_descending_folderfirst")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Extension_Descending_Folder_First);
				}else if (sortby_left.equals("byextension_descending_foldersecond")){
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Extension_Descending_Folder_Second);
				}else{
				Collections.sort(pathleft, new SortOptions(modeleft).Sort_By_Name_Ascending_Folder_First);
				}

	    	if (quicker){
	    		if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")){
	                adapterfilesleft.notifyDataSetChanged();	                
	    		}else{
	    			// In other modes modeleft holds the archive path, and only names ending ".zip"
	    			// in any case get the archive adapter.
	    			if (modeleft.toLowerCase().endsWith(".zip")){
	    		adapterarchivesleft.notifyDataSetChanged();
	    		}}
	    	}else{
				if (getActivity() != null) {
				if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")) {
					adapterfilesleft = new AdapterFiles(getActivity(), R.layout.mobilefilelistrow, pathleft, modeleft, icon_size_left, view_type_left, hiddenelements);
					FileList.setAdapter(adapterfilesleft);
	                 adapterfilesleft.notifyDataSetChanged();
	                 adapterfilesleft.setOnItemMenuClickListener(onItemMenuClickListenerLeft);
	                 adapterfilesleft.setOnIconClickListener(onIconClickListenerLeft);
				}else{
					if (modeleft.toLowerCase().endsWith(".zip")){
					adapterarchivesleft = new AdapterArchives(getActivity(), R.layout.mobilefilelistrow, pathleft, modeleft, icon_size_left, view_type_left, hiddenelements);
					FileList.setAdapter(adapterarchivesleft);
	                adapterarchivesleft.notifyDataSetChanged();
	                adapterarchivesleft.setOnItemMenuClickListener(onItemMenuClickListenerLeft);
	                adapterarchivesleft.setOnIconClickListener(onIconClickListenerLeft);
					}
				}}	    		
	    	}
	    	
			// The activity keeps the same list object, not a copy.
			if ((IxteTraActivity) getActivity() != null) {
			((IxteTraActivity) getActivity()).pathleft = pathleft;
			}
			// Setting the listeners again replaces the previous ones on the same views.
			FileListLeftFunction();
	    }

	    /**
	     * Shows the storage roots: "/" when showrootdir is set, each external mount, then the
	     * recycle-bin folder when enabled. The list is not sorted, and back, search, view and sort
	     * stay disabled.
	     */
	    public void home(){
	    	createPathBar("home");

	        if (isAdded()){
	        textleft.setText(getText(R.string.storage));}
	        emptybox.setVisibility(View.GONE);
	        backbutton.setEnabled(false);
	        search.setEnabled(false);
		view.setEnabled(false);
		sort.setEnabled(false);
			
			modeleft = "home";
			if ((IxteTraActivity) getActivity() != null) {
			((IxteTraActivity) getActivity()).modeleft = "home";
			}
            // Cleared in place because the activity and adapters hold this same list.
            pathleft.clear();
		        if (showrootdir){
		        pathleft.add("/");}
			ArrayList<String> storage = new ArrayList<String>(FileIOService.getExternalMounts());
			for (String ext : storage){   
		    	pathleft.add(ext);              
		    }
            if (userecyclebin){
            	pathleft.add(Environment.getExternalStorageDirectory().getPath()+"/.ixtetra/.trash");
                }
		    directorynumber.setText(""+pathleft.size());

            // The counter is shown, then hidden a second later, unless a floating button is up.
            if (!visiblefab){
			    visibleDirNumber();
			    hideDirNumber();
            }

    		    if (isAdded()){
    			adapterhome = new AdapterHome(getActivity(), R.layout.homelistrow, pathleft);
				FileList.setAdapter(adapterhome);
				adapterhome.setOnItemMenuClickListener(onItemMenuClickListenerLeft);
            }
		      
    		            if (loadfolderanimation){
    			FileList.startAnimation(ListViewSlide);
    			FileList.setVisibility(View.VISIBLE);}else{
    				FileList.setVisibility(View.VISIBLE);}
    		            
    		            FileListLeftFunction();
	    }

	    /**
	     * Swaps the navigation bar for the search bar. The drawer is hidden when smallbar is set,
	     * on mobile, or on tablet10 with two windows.
	     */
	    public void Search(){
			NavigationBar.setVisibility(View.GONE);
			if (DeviceType.equals("mobile")){
			if (smallbar){
				drawer.setVisibility(View.GONE);}
			}
			if (DeviceType.equals("tablet10")){
			if (howmanywindows.equals("two")){
			if (smallbar){
				drawer.setVisibility(View.GONE);}
			}}	
			SearchBar.setVisibility(View.VISIBLE);
			searchedit.setText("");
			((IxteTraActivity) getActivity()).showKeyboard();
			searchedit.requestFocus();
			searchedit.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Only the Enter key-down is consumed. Other keys return false so typing still
					// reaches the field. The search covers the folder shown in textleft.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
					{
						((IxteTraActivity) getActivity()).hideKeyboard(searchedit);
						mCallback.SearchFile(searchedit.getText().toString(), textleft.getText().toString());
						return true;
					}
					return false;
				}
			});
		}
	
	
}

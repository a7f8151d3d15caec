package pl.ixtetra.kormateusz;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileLeft extends Fragment implements View.OnClickListener
{
	public ArrayList<String> pathleft = null;
	public ArrayList<String> zippathleft = null;
	public String modeleft = "file";
	public AdapterFiles adapterfilesleft;
	private AdapterArchives adapterarchivesleft;

	private boolean showarrowsbutton;
	private boolean bottomCABbar;
	private boolean smallbar;
	private boolean directlybacktohomepage;

	public ListView FileList;
	public TextView textleft;
	public View drawer;
	private CustomHorizontalScrollView horizontalscrollpathbar;
	private LinearLayout pathbar;

	private void getZip(String leftdirectory)
	{
		pathleft.clear();
		String leftdirectoryWithSlashAtStart = null;
		String zipFile = null;
		// Entering the archive from a plain listing: the archive path becomes the mode, the
		// listing starts at "/", and the cached entry list is reset.
		if(modeleft.equals("file") || modeleft.equals("search"))
		{
			zippathleft.clear();
			leftdirectoryWithSlashAtStart = "/";
			zipFile = leftdirectory;
			modeleft = leftdirectory;
			((IxteTraActivity)getActivity()).modeleft = leftdirectory;
		}
		else if(modeleft.toLowerCase().endsWith(".zip"))
		{
			leftdirectoryWithSlashAtStart = leftdirectory;
			zipFile = modeleft;
		}

		// Reads the archive only when the entry cache is empty. Later navigation reuses
		// zippathleft, which holds the raw entry names. If opening fails, the cache and listing
		// both stay empty.
		if(zippathleft.isEmpty())
		{
			ZipFile zf = null;
	
			try
			{
				zf = new ZipFile(zipFile);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			if(zf != null)
			{
				Enumeration<? extends ZipEntry> entries = zf.entries();

				while(entries.hasMoreElements())
				{
					ZipEntry entry = entries.nextElement();
					String zippath = entry.getName();
					zippathleft.add(zippath);
					
					if(!zippath.startsWith("/"))
						zippath = "/" + zippath;

					// Children of the current folder: an entry deeper than one level is reduced to
					// its first subfolder, with a trailing slash. For "/a/", "a/b/c.txt" adds
					// "/a/b/" and "a/d.txt" adds "/a/d.txt". The folder's own entry "a/" is
					// skipped.
					if(zippath.startsWith(leftdirectoryWithSlashAtStart))
					{
						if(zippath.substring(leftdirectoryWithSlashAtStart.length(), zippath.length()).contains("/"))
						{
							String dirToAdd = leftdirectoryWithSlashAtStart + zippath.substring(leftdirectoryWithSlashAtStart.length(), zippath.length()).split("/")[0] + "/";
							// Many entries share one subfolder, so it is listed only once.
							// dirToAdd always ends with "/", so navigating into it keeps the
							// trailing-slash form this prefix test relies on.
							if(!pathleft.contains(dirToAdd) && !dirToAdd.equals(leftdirectoryWithSlashAtStart))
								pathleft.add(dirToAdd);
						}
						else
						{
							if(!zippath.equals(leftdirectoryWithSlashAtStart))
								pathleft.add(zippath);
						}
					}
				}
			}
		}
		else
		{
			for(String path : zippathleft)
			{
				String zippath = path;
				if(!zippath.startsWith("/"))
					zippath = "/" + zippath;

				if(zippath.startsWith(leftdirectoryWithSlashAtStart))
				{
					if(zippath.substring(leftdirectoryWithSlashAtStart.length(), zippath.length()).contains("/"))
					{
						String dirToAdd = leftdirectoryWithSlashAtStart + zippath.substring(leftdirectoryWithSlashAtStart.length(), zippath.length()).split("/")[0] + "/";
						if(!pathleft.contains(dirToAdd) && !dirToAdd.equals(leftdirectoryWithSlashAtStart))
							pathleft.add(dirToAdd);
					}
					else
					{
						if(!zippath.equals(leftdirectoryWithSlashAtStart))
							pathleft.add(zippath);
					}
				}
			}
		}
	}

	private boolean multiplSelectionMode = false;
	public LinearLayout CABActionBar;
	public LinearLayout CABBottomActionBar;
	private Toolbar CABBottomtoolbar;
	private Toolbar CABtoolbar;

	private void createCAB()
	{
		selectedPosition = new ArrayList<Integer>();
		multiplSelectionMode = true;
		((IxteTraActivity)getActivity()).multiplSelectionModeLeft = true;
		CABActionBar.startAnimation(addPathButton);
		CABActionBar.setVisibility(0);

		// Only one pane stays in selection mode, so the other pane's bar is closed and the paste,
		// move and extract buttons are hidden.
		FileRight fileright = (FileRight)getActivity().getSupportFragmentManager().findFragmentByTag(((IxteTraActivity)getActivity()).TagFragmentFileRight);
		if(fileright != null)
			fileright.hideCAB();
		gonePaste();
		goneMove();
		goneExtract();

		File workDirectory = new File(textleft.getText().toString());

		if(!bottomCABbar)
		{
			CABBottomActionBar.setVisibility(View.GONE);
			CABtoolbar.setVisibility(View.VISIBLE);

			// While the fragment is visible, archive listings hide the delete, move, compress,
			// send and choose actions.
			if(modeleft.toLowerCase().endsWith(".zip"))
			{
				CABtoolbar.getMenu().findItem(R.id.delete).setVisible(!isVisible());
				CABtoolbar.getMenu().findItem(R.id.move).setVisible(!isVisible());
				CABtoolbar.getMenu().findItem(R.id.compress).setVisible(!isVisible());
				CABtoolbar.getMenu().findItem(R.id.sendall).setVisible(!isVisible());
				CABtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(!isVisible());
			}
			else
			{
				CABtoolbar.getMenu().findItem(R.id.delete).setVisible(isVisible());
				CABtoolbar.getMenu().findItem(R.id.move).setVisible(isVisible());
				CABtoolbar.getMenu().findItem(R.id.compress).setVisible(isVisible());
				CABtoolbar.getMenu().findItem(R.id.sendall).setVisible(isVisible());
				CABtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(isVisible());
			}
			// Compress is hidden when the folder is not writable, except on the home page.
			if(!modeleft.equals("home") && !FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, workDirectory.getPath()))
				CABtoolbar.getMenu().findItem(R.id.compress).setVisible(!isVisible());

			// Choosing the selection is offered only in file-picker mode and on API 16 or higher.
			if(!((IxteTraActivity)getActivity()).filepicker || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				CABtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(isVisible() ? false : true);
		}
		else
		{
			CABBottomActionBar.setVisibility(View.VISIBLE);
			CABBottomActionBar.startAnimation(addPathButton);
			CABtoolbar.setVisibility(View.GONE);

			// The bottom margin keeps the bottom bar from covering the last rows. hideCAB resets
			// it to 0.
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)FileList.getLayoutParams();
			p.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.actionbar));
			FileList.setLayoutParams(p);

			if(modeleft.toLowerCase().endsWith(".zip"))
			{
				CABBottomtoolbar.getMenu().findItem(R.id.delete).setVisible(!isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.move).setVisible(!isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.compress).setVisible(!isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.sendall).setVisible(!isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(!isVisible());
			}
			else
			{
				CABBottomtoolbar.getMenu().findItem(R.id.delete).setVisible(isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.move).setVisible(isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.compress).setVisible(isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.sendall).setVisible(isVisible());
				CABBottomtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(isVisible());
			}
			if(!modeleft.equals("home") && !FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, workDirectory.getPath()))
				CABBottomtoolbar.getMenu().findItem(R.id.compress).setVisible(!isVisible());

			if(!((IxteTraActivity)getActivity()).filepicker || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				CABBottomtoolbar.getMenu().findItem(R.id.chooseselected).setVisible(isVisible() ? false : true);
		}
	}

	public void hideCAB()
	{
		if(multiplSelectionMode)
		{
			multiplSelectionMode = false;
			((IxteTraActivity)getActivity()).multiplSelectionModeLeft = false;
			CABActionBar.startAnimation(deletePathButton);
			CABActionBar.setVisibility(View.GONE);

			if(bottomCABbar)
			{
				CABBottomActionBar.startAnimation(deletePathButton);
				CABBottomActionBar.setVisibility(View.GONE);

				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)FileList.getLayoutParams();
				p.setMargins(0, 0, 0, 0);
				FileList.setLayoutParams(p);
			}

			List<Integer> checkeditemspositions;
			if(modeleft.toLowerCase().endsWith(".zip"))
				checkeditemspositions = adapterarchivesleft.getCheckedItemPositions();
			else
				checkeditemspositions = adapterfilesleft.getCheckedItemPositions();

			// Each checked position is toggled once, which unchecks it in the adapter and in
			// selectedPosition.
			for(int i = 0; i < checkeditemspositions.size(); i++)
			{
				toggleChecked(checkeditemspositions.get(i));
			}
		}
	}

	public void selectAll()
	{
		// Runs over every row index in pathleft, then refreshes the count.
		for(int i = 0; i < pathleft.size(); i++)
		{
			if(modeleft.toLowerCase().endsWith(".zip"))
				adapterarchivesleft.allToggleChecked(i);
			else
				adapterfilesleft.allToggleChecked(i);
		}
		countSelected();
	}

	private ArrayList<String> copiedfile;

	private void createFileListFromSelected()
	{
		copiedfile.clear();
		List<Integer> resultlist;
		if(modeleft.toLowerCase().endsWith(".zip"))
			resultlist = adapterarchivesleft.getCheckedItemPositions();
		else
			resultlist = adapterfilesleft.getCheckedItemPositions();

		for(int i = 0; i < resultlist.size(); i++)
		{
			// Checked positions are row indices into pathleft, so the adapter rows must follow
			// pathleft's order.
			copiedfile.add(pathleft.get(resultlist.get(i)));
		}
	}

	private TextView CABcount;
	private ArrayList<Integer> selectedPosition;

	private void countSelected()
	{
		List<Integer> resultlist;
		if(modeleft.toLowerCase().endsWith(".zip"))
			resultlist = adapterarchivesleft.getCheckedItemPositions();
		else
			resultlist = adapterfilesleft.getCheckedItemPositions();

		CABcount.setText(getText(R.string.selected).toString() + " " + resultlist.size());
	}

	private void toggleChecked(int position)
	{
		if(!selectedPosition.contains(position))
			selectedPosition.add(position);
		else if(selectedPosition.contains(position))
			selectedPosition.remove(selectedPosition.indexOf(position));

		if(modeleft.toLowerCase().endsWith(".zip"))
			adapterarchivesleft.toggleChecked(position);
		else
			adapterfilesleft.toggleChecked(position);
	}

	private String DeviceTypePath;

	private void createPathBar(String leftdirectory)
	{
		if(leftdirectory != null)
		{
			// An empty bar first gets the home button, tagged "home". The branches below assume
			// child 0 is that button.
			if(pathbar.getChildCount() == 0)
			{
				if(isAdded())
					addOneButton(getString(R.string.storage), "home", true);

				if(leftdirectory.equals("home"))
				{
					Button_Path pathbutton = (Button_Path)pathbar.findViewWithTag("home");
					if(pathbutton != null)
					{
						if(!showarrowsbutton && !smallbar)
						{
							int margin = (int)getResources().getDimension(R.dimen.ButtonPathWithoutArrowsMargin);
							// A negative margin resource is clamped to 0.
							if(margin < 0)
								margin = 0;

							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							    ViewGroup.LayoutParams.WRAP_CONTENT,
							    ViewGroup.LayoutParams.WRAP_CONTENT);

							p.setMargins(margin, 0, 0, 0);
							pathbutton.setLayoutParams(p);
						}
						else if(smallbar && drawer.getVisibility() == View.GONE)
						{
							int margin = (int)getResources().getDimension(R.dimen.ButtonPathWithoutDrawerButtonAndSmallbarMargin);

							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							    ViewGroup.LayoutParams.WRAP_CONTENT,
							    ViewGroup.LayoutParams.WRAP_CONTENT);

							p.setMargins(margin, 0, 0, 0);
							pathbutton.setLayoutParams(p);
						}

						pathbutton.setAsPrevious(false);
					}
				}
			}

			final int child = pathbar.getChildCount();

			if(child != 0)
			{
				String lastpath = pathbar.getChildAt(pathbar.getChildCount() - 1).getTag().toString();

				// Moving up: the current path is a prefix of the last button's tag, or the target
				// is home.
				if((lastpath.startsWith(leftdirectory) || leftdirectory.startsWith("home")) && !leftdirectory.equals(lastpath) && !lastpath.equals("home"))
				{
					File cutted = new File(cutPath(leftdirectory));

					System.out.println("TO2 : ");
					System.out.println("path : " + leftdirectory);
					System.out.println("lastpath : " + lastpath);
					System.out.println("rootdirectory : /$R00T$DIR$");

					int IFPATH = 0;
					int IFCUTTED = -1;
					if(leftdirectory.equals("/") || leftdirectory.equals("home"))
						IFPATH = -1;
					// The cut root's parent supplies the leading slashes that are not shown as
					// buttons.
					if((directlybacktohomepage || leftdirectory.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) && cutted.getParent() != null)
						IFCUTTED = cutted.getParent().length() - cutted.getParent().replace("/", "").length();

					// Buttons to keep: slashes + 1, minus IFCUTTED, plus IFPATH. IFCUTTED defaults
					// to -1, so "/a/b" gives 2 + 1 + 1 = 4 (home, "/", a, b). "/" gives 2 and
					// "home" gives 1. With a cut root "/storage/sdcard", IFCUTTED is 1 (the slash
					// in "/storage"), so "/storage/sdcard/x" keeps 3 (home, sdcard, x).
					final int countpath = leftdirectory.length() - leftdirectory.replace("/", "").length() + 1 - IFCUTTED + IFPATH;
					final int countlastpath = child;

					int margin = 0;
					if(!leftdirectory.equals("home"))
						margin = (int)getResources().getDimension(R.dimen.ButtonPathArrowMargin);

					final Button_Path path = (Button_Path)pathbar.findViewWithTag(leftdirectory);

					if(path != null)
					{
						final int finalMargin = margin;
						new Handler().postDelayed(new Runnable()
						                          {
							                          @Override
							                          public void run()
							                          {
								                          int margin = 0;
								                          if(!showarrowsbutton && !smallbar)
									                          margin = (int)getResources().getDimension(R.dimen.ButtonPathWithoutArrowsMargin);

								                          // Scrolls back only when the bar is already scrolled
								                          // past the target button. Otherwise the position is
								                          // left alone.
								                          int howfarmove = path.getLeft() + finalMargin - margin;
								                          if(horizontalscrollpathbar.getScrollX() > howfarmove)
									                          horizontalscrollpathbar.smoothScrollTo(howfarmove, 0);

								                          path.setAsPrevious(false);
							                          }
						                          }, 150);
					}
					// Each runnable removes the child at the same index countpath, so
					// countlastpath - countpath runs trim the bar down to countpath buttons. The
					// null check stops a run once the bar is already short enough.
					for(int i = countpath; i < countlastpath; i++)
					{
						// The 350 ms delay lets the 150 ms scroll-back run before the trailing
						// buttons are removed.
						new Handler().postDelayed(new Runnable()
						                          {
							                          @Override
							                          public void run()
							                          {
								                          if(DeviceTypePath.equals("mobile") && path != null)
								                          {
									                          int margin = 0;
									                          int lefthomemargin = 0;
									                          if(!showarrowsbutton && !smallbar)
									                          {
										                          margin = (int)getResources().getDimension(R.dimen.ButtonPathWithoutArrowsMargin);
										                          if(leftdirectory.equals("home"))
											                          lefthomemargin = margin;
									                          }

									                          // Right margin that lets the target button scroll to
									                          // the left edge. It is clamped at 0 when the button
									                          // is wider than the bar.
									                          final int countmargin = horizontalscrollpathbar.getMeasuredWidth() - path.getSize() - margin;

									                          int first;
									                          if(countmargin < 0)
									                          {
										                          first = 0;
									                          }
									                          else
									                          {
										                          first = countmargin;
									                          }

									                          LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
									                                                                ViewGroup.LayoutParams.WRAP_CONTENT,
									                                                                ViewGroup.LayoutParams.WRAP_CONTENT);

									                          p.setMargins(lefthomemargin, 0, first, 0);
									                          path.setLayoutParams(p);
								                          }

								                          if(pathbar.getChildAt(countpath) != null)
								                          {
									                          pathbar.getChildAt(countpath).startAnimation(deletePathButton);
									                          pathbar.removeViewAt(countpath);
								                          }
							                          }
						                          }, 350);
					}
				}
				else if(leftdirectory.startsWith(lastpath) && !lastpath.equals("home"))
				{
					// Going deeper while the bar starts at "/": when the path is inside an
					// external mount, the bar is rebuilt from that mount. It scrolls to the start
					// at 150 ms and rebuilds at 250 ms.
					if((directlybacktohomepage || leftdirectory.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) && pathbar.getChildAt(1).getTag().toString().equals("/") && FileIOService.startsWithExternalMount(leftdirectory))
					{
						new Handler().postDelayed(new Runnable()
						                          {
							                          @Override
							                          public void run()
							                          {
								                          horizontalscrollpathbar.smoothScrollTo(0, 0);
							                          }
						                          }, 150);
						final String finallastpath = lastpath;
						new Handler().postDelayed(new Runnable()
						                          {
							                          @Override
							                          public void run()
							                          {
								                          totallyNewPath(child, leftdirectory, finallastpath, "/$R00T$DIR$");
							                          }
						                          }, 250);
					}
					else if(!leftdirectory.equals(lastpath))
					{
						// Only the part below lastpath gets new buttons. For lastpath "/a" and
						// "/a/b/c" that part is "/b/c". When lastpath is "/", the whole path
						// including its leading slash is used.
						int ifnotpath = lastpath.length();
						if(lastpath.equals("/"))
							ifnotpath = 0;

						String cuttedpath = leftdirectory.substring(ifnotpath, leftdirectory.length());
						addButtons(cuttedpath, leftdirectory, lastpath, child);
					}
				}
				else if(!lastpath.startsWith(leftdirectory) || lastpath.equals("home"))
				{
					totallyNewPath(child, leftdirectory, lastpath, "/$R00T$DIR$");
				}
			}
		}
	}

	private void totallyNewPath(int child, String leftdirectory, String lastpath, String rootdirectory)
	{
		// Keeps only child 0, the home button, and drops the rest before building the new buttons.
		pathbar.removeViewsInLayout(1, child - 1);
		if(!leftdirectory.equals("home"))
		{
			String cuttedpath = rootdirectory + leftdirectory;

			if(leftdirectory.equals("/"))
				cuttedpath = rootdirectory;
			else if(leftdirectory.equals("home"))
				cuttedpath = leftdirectory;

			// In trash or direct-to-home mode, buttons start at the cut root's last segment. Cut
			// root "/storage/sdcard" and "/storage/sdcard/x" give "/sdcard/x".
			if(directlybacktohomepage || leftdirectory.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash"))
			{
				File cutted = new File(cutPath(leftdirectory));
				if(cutted.getParent() != null)
					cuttedpath = leftdirectory.substring(cutted.getParent().length(), leftdirectory.length());
			}

			addButtons(cuttedpath, leftdirectory, lastpath, child);
		}
	}

	/**
	 * Returns the trash folder, else the first external mount that prefixes the path, else "". For
	 * "" getParent() is null, so callers skip cutting.
	 */
	private String cutPath(String leftdirectory)
	{
		if(leftdirectory.startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash"))
			return Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash";

		ArrayList<String> external = new ArrayList<>(FileIOService.getExternalMounts());

		for(String s : external)
		{
			if(leftdirectory.startsWith(s))
				return s;
		}
		return "";
	}

	private Animation addPathButton;
	private Animation deletePathButton;

}

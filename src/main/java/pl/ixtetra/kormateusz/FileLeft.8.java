package pl.ixtetra.kormateusz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Left file pane. Navigation state lives in modeleft ("file", "home" or an archive path ending in
 * .zip), textleft (the current path) and backpathleft, which is the forward history the next
 * button replays.
 */
public class FileLeft extends Fragment implements View.OnClickListener {
	public ImageButton paste, move;
	public View nextbutton;
	public View drawer;
	public ArrayList<String> backpathleft;
	public String modeleft = "file";
	boolean visiblepaste = false, visiblemove = false;
	public boolean visiblefab = false;
	private boolean directlybacktohomepage;
	private Animation scaleUp, scaleDown, addPathButton;
	private View backbutton, menu;
	private CustomHorizontalScrollView horizontalscrollpathbar;
	private LinearLayout pathbar, SearchBar;
	private boolean multiplSelectionMode = false, rootaccess, showarrowsbutton, smallbar;
	public TextView textleft, directorynumber;
	FileLeftListener mCallback;
	private String bar_color_text, DeviceTypePath;
	/**
	 * Parallel lists: the label at index i names the storage root at the same index in
	 * home_storages_pathes.
	 */
	public static ArrayList<String> home_storages_names = new ArrayList<String>();
	public static ArrayList<String> home_storages_pathes = new ArrayList<String>();

	/**
	 * Rebuilds path buttons for each segment of newpath. path is the full path the segments belong
	 * to, lastpath tags the button that was current before, and child is the pathbar child count
	 * before adding.
	 */
	private boolean addButtons(String newpath, String path, String lastpath,
			int child) {
		int count = 0;
		Button_Path previousbutton = (Button_Path) pathbar
				.findViewWithTag(lastpath);
		if (previousbutton != null) {
			previousbutton.setAsPrevious(true);
		}
		// The former last button holds the right filler margin from an earlier call. Resetting its
		// params clears it, and if it is the first child it gets the left margin for the current
		// bar layout.
		View pv = pathbar.getChildAt(child - 1);
		if (pv != null) {
			int margin = 0;
			if (child == 1) {
				if (showarrowsbutton == false && smallbar == false) {
					margin = (int) getResources().getDimension(
							R.dimen.ButtonPathWithoutArrowsMargin);
				} else if (smallbar == true && drawer.getVisibility() == View.GONE) {
					margin = (int) getResources().getDimension(
							R.dimen.ButtonPathWithoutDrawerButtonAndSmallbarMargin);
				}
			}
			LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsButton.setMargins(margin, 0, 0, 0);
			pv.setLayoutParams(paramsButton);
		}
		// number of path segments = number of slashes
		count = newpath.length() - newpath.replace("/", "").length();
		for (int i = 0; i < count; i++) {
			String name = null, pathforname = null;
			if (newpath.split("/").length > 0) {
				name = newpath.split("/")[i + 1];
				// The "$R00T$DIR$" segment stands for the filesystem root. It is labelled rootdir
				// and navigates to "/".
				if (name.equals("$R00T$DIR$") == false) {
					String[] currentpath = path.split(Pattern.quote("/"
							+ name));
					if (currentpath.length > 0) {
						// Cuts path just after this segment. For path "/storage/emulated/0/DCIM"
						// and name "emulated", splitting on "/emulated/" leaves "/storage", giving
						// "/storage/emulated".
						if (path.endsWith("/" + name) == false) {
							pathforname = path.split(Pattern.quote("/"
									+ name + "/"))[0] + "/" + name;
						} else {
							pathforname = path;
						}
						// Storage roots and the trash folder get readable labels. A name from
						// home_storages_names wins over the default string.
						if (pathforname.equals(Environment
								.getExternalStorageDirectory().getPath())) {
							if (home_storages_pathes
									.contains(pathforname)) {
								int index = home_storages_pathes
										.indexOf(pathforname);
								name = home_storages_names.get(index);
							} else {
								name = getString(R.string.internalmemory);
							}

						} else if (FileIOService.getExternalMounts()
								.contains(pathforname)) {
							// Mounts whose path contains "usb" in any letter case get the USB
							// default label. Other mounts get the external-memory label.
							if (pathforname.toLowerCase().contains("usb")) {
								if (home_storages_pathes
										.contains(pathforname)) {
									int index = home_storages_pathes
											.indexOf(pathforname);
									name = home_storages_names.get(index);
								} else {
									name = getString(R.string.usbstorage);
								}

							} else {
								if (home_storages_pathes
										.contains(pathforname)) {
									int index = home_storages_pathes
											.indexOf(pathforname);
									name = home_storages_names.get(index);
								} else {
									name = getString(R.string.externalmemory);
								}

							}
						} else if (pathforname
								.equals(Environment
										.getExternalStorageDirectory()
										.getPath()
										+ "/.ixtetra/.trash")) {
							name = getString(R.string.recyclebin);
						}

					} else {
						pathforname = "/" + name;
					}
				} else {
					name = getString(R.string.rootdir);
					pathforname = "/";
				}

				addOneButton(name, pathforname, false);
			}

			// After the final segment, its button is marked current. Its right margin fills the
			// rest of the scroll view's measured width, clamped at 0. Example: width 720, button
			// 200, no-arrows margin 40 gives 480.
			if (count - 1 == i) {
				Button_Path lastbutton = (Button_Path) pathbar
						.findViewWithTag(pathforname);
				if (lastbutton != null) {
					lastbutton.setAsPrevious(false);

					if (DeviceTypePath.equals("mobile")) {
						int marginWithoutArrows = 0;
						if (showarrowsbutton == false && smallbar == false) {
							marginWithoutArrows = (int) getResources()
									.getDimension(
											R.dimen.ButtonPathWithoutArrowsMargin);
						}
						int countmargin = horizontalscrollpathbar
								.getMeasuredWidth() - lastbutton.getSize()
								- marginWithoutArrows;
						if (countmargin < 0) {
							countmargin = 0;
						}
						LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						paramsButton.setMargins(0, 0, countmargin, 0);
						lastbutton.setLayoutParams(paramsButton);
					}

				}
			}
		}
		return true;
	}

	private void addOneButton(String name, final String path, boolean arrow) {
		// Nothing is added once the fragment is detached, because the button needs the activity as
		// context.
		if (getActivity() != null) {
			final Button_Path button_path = new Button_Path(getActivity(),
					null, bar_color_text);
			button_path.setLabel(name);
			// The tag is the button's path. findViewWithTag relies on it, and clicks navigate to
			// it.
			button_path.setTag(path);
			button_path.hideArrow(arrow);
			button_path.setAsPrevious(true);
			button_path.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallback.lightLeft();
					goDir(button_path.getTag().toString());
				}

			});
			button_path.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showPopupContextMenuButtonPath(v, path);
					return true;
				}
			});

			pathbar.addView(button_path);
			button_path.startAnimation(addPathButton);
		}

	}

	private void showPopupContextMenuButtonPath(final View v, final String path) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), v);
		popupMenu.getMenuInflater().inflate(R.menu.popupcontextbuttonpathleft,
				popupMenu.getMenu());
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					// Inside an archive this File names a path within the zip, so
					// isDirectory/canRead apply only where the path is shorter than modeleft.
					public File file = new File(path);

					public boolean onMenuItemClick(MenuItem item) {
						boolean result = false;
						switch (item.getItemId()) {

						case R.id.opennextto: {
							// The home button opens the pane's current text in "home" mode, not a
							// literal "home" path.
							if (path.equals("home")) {
								opennextto(textleft.getText().toString(),
										"home");
							} else {
								if (modeleft.equals("file")) {
									if (file.isDirectory()) {
										// An unreadable directory is opened only with root access.
										// Otherwise a toast is shown. A path that is not a
										// directory does nothing, but the item still counts as
										// handled.
										if (file.canRead()) {
											opennextto(path, "file");
										} else {
											if (rootaccess == false) {
												Toast.makeText(
														getActivity(),
														R.string.cannotopen,
														Toast.LENGTH_LONG)
														.show();
											} else {
												opennextto(path, "file");
											}
										}

									}
								} else if (modeleft.toLowerCase().endsWith(
										".zip")) {
									// In zip mode, a path at least as long as the archive path is
									// treated as inside the archive. A shorter one is an ordinary
									// directory outside it.
									if (path.length() >= modeleft.length()) {
										opennextto(path, "zip");
									} else {
										if (file.isDirectory()) {
											if (file.canRead()) {
												opennextto(path, "file");
											} else {
												if (rootaccess == false) {
													Toast.makeText(
															getActivity(),
															R.string.cannotopen,
															Toast.LENGTH_LONG)
															.show();
												} else {
													opennextto(path, "file");
												}
											}

										}

									}

								}
							}
							result = true;
						}
							break;
						case R.id.copypath: {

							android.content.ClipboardManager clipboard = (ClipboardManager) getActivity()
									.getSystemService(
											getActivity().CLIPBOARD_SERVICE);
							android.content.ClipData clip = android.content.ClipData
									.newPlainText("BUTTON PATH", path);
							clipboard.setPrimaryClip(clip);
							Toast.makeText(getActivity(),
									R.string.copiedtoclipboard,
									Toast.LENGTH_LONG).show();
							result = true;
							break;
						}

						}
						return result;
					}

				});

		// The home button has no real path to copy.
		if(path.equals("home")){
			popupMenu.getMenu().removeItem(R.id.copypath);
		}
		
		popupMenu.show();
	}

	private void goDir(String path) {
		System.out.println(path);
		if (multiplSelectionMode == true) {
			hideCAB();
		}
		if (path.equals("home")) {
			home();
		} else {
			if (modeleft.equals("file")) {
				getDirLeft(path, "normal");
			} else if (modeleft.toLowerCase().endsWith(".zip")) {
				// Converts a full path into an archive entry path. With modeleft "/sdcard/a.zip",
				// "/sdcard/a.zip/docs" becomes "/docs/", and the archive itself becomes "/".
				if (path.length() >= modeleft.length()) {
					getZipLeft(path.substring(modeleft.length(), path.length())
							+ "/", "normal");
				} else {
					getDirLeft(path, "normal");
				}
			}

		}

	}

	/**
	 * Only changes the home button when smallbar is set. The left margin is used with the drawer
	 * gone and zero with it visible.
	 */
	public void changeDrawerMarginsInPathBar() {
		Button_Path homeButton = (Button_Path) pathbar.findViewWithTag("home");
		if (homeButton != null) {
			if (smallbar == true && drawer.getVisibility() == View.GONE) {
				int margin = (int) getResources().getDimension(
						R.dimen.ButtonPathWithoutDrawerButtonAndSmallbarMargin);
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsButton.setMargins(margin, 0, 0, 0);
				homeButton.setLayoutParams(paramsButton);
			} else if (smallbar == true && drawer.getVisibility() == View.VISIBLE) {
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsButton.setMargins(0, 0, 0, 0);
				homeButton.setLayoutParams(paramsButton);
			}

		}
	}

	/**
	 * Sets the home button's left margin from the arrows setting when smallbar is off. On "mobile"
	 * it then re-applies the last button's filler margin.
	 */
	private void changeMarginsInPathBar() {
		Button_Path homeButton = (Button_Path) pathbar.findViewWithTag("home");
		if (homeButton != null) {
			if (smallbar == false && showarrowsbutton == false) {
				int margin = (int) getResources().getDimension(
						R.dimen.ButtonPathWithoutArrowsMargin);
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsButton.setMargins(margin, 0, 0, 0);
				homeButton.setLayoutParams(paramsButton);
			} else if (smallbar == false && showarrowsbutton == true) {
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsButton.setMargins(0, 0, 0, 0);
				homeButton.setLayoutParams(paramsButton);
			}
		}

		if (DeviceTypePath.equals("mobile")) {
			// The width is read 550 ms later, not right away. With only the home button present
			// (one child), no filler is set.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					int countChild = pathbar.getChildCount();
					if (countChild > 1) {
						Button_Path lastbutton = (Button_Path) pathbar
								.getChildAt(countChild - 1);
						if (lastbutton != null) {
							int marginWithoutArrows = 0;
							if (showarrowsbutton == false && smallbar == false) {
								marginWithoutArrows = (int) getResources()
										.getDimension(
												R.dimen.ButtonPathWithoutArrowsMargin);

							}
							int countmargin = horizontalscrollpathbar
									.getMeasuredWidth() - lastbutton.getSize()
									- marginWithoutArrows;
							if (countmargin < 0) {
								countmargin = 0;
							}
							LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							paramsButton.setMargins(0, 0, countmargin, 0);
							lastbutton.setLayoutParams(paramsButton);
						}
					}

				}
			}, 550);

		}
	}

	private void changeColorsInPathBar() {
		int countChild = pathbar.getChildCount();
		for (int i = 0; i < countChild; i++) {
			// Every pathbar child is cast to Button_Path. Only the last one is drawn as current.
			Button_Path button = (Button_Path) pathbar.getChildAt(i);
			if (button != null) {
				button.color = bar_color_text;
				if (i == countChild - 1) {
					button.setAsPrevious(false);
				} else {
					button.setAsPrevious(true);
				}

				button.changeArrowColors();

			}
		}
	}

	/**
	 * Back closes multi-selection first, then the search bar, and only then navigates up.
	 */
	public void oneBackLeft() {

		if (multiplSelectionMode == true) {
			hideCAB();

		} else if (SearchBar.getVisibility() == View.VISIBLE) {
			closeSearchBar();

		} else {
			if (backbutton.isEnabled()) {
				// The current path is pushed onto the forward history unless it is already on top.
				// This enables the next button.
				if (backpathleft.isEmpty() == false) {
					if (backpathleft.get(backpathleft.size() - 1).toString()
							.equals(textleft.getText().toString()) == false) {
						backpathleft.add(textleft.getText().toString());
						((IxteTraActivity) getActivity()).backpathleft = backpathleft;
						nextbutton.setEnabled(true);
					}
				} else {

					backpathleft.add(textleft.getText().toString());
					((IxteTraActivity) getActivity()).backpathleft = backpathleft;
					nextbutton.setEnabled(true);
				}

				// "/" always goes home. The trash folder always goes home too. Storage roots go
				// home only when directlybacktohomepage is set.
				if (textleft.getText().toString().equals("/") == false) {
					if (directlybacktohomepage == false
							&& textleft
									.getText()
									.toString()
									.equals(Environment
											.getExternalStorageDirectory()
											.getPath()
											+ "/.ixtetra/.trash") == false) {
						if (modeleft.equals("file")) {
							getDirLeft(new File(textleft.getText().toString())
									.getParent().toString(), "back");
						} else if (modeleft.toLowerCase().endsWith(".zip")) {
							File zipparent = new File(textleft.getText()
									.toString());
							// Going back from the archive root leaves zip mode for the archive's
							// parent directory. Deeper entries move up one level inside the
							// archive.
							if (zipparent.toString().equals(modeleft)) {
								getDirLeft(zipparent.getParent().toString(),
										"back");
							} else {
								getZipLeft(zipparent
										.getParent()
										.toString()
										.substring(modeleft.length(),
												zipparent.getParent()
														.toString().length())
										+ "/", "back");
							}
						}
					} else {
						ArrayList<String> storage = new ArrayList<String>(
								FileIOService.getExternalMounts());
						if (storage.contains(textleft.getText().toString()) == false
								&& textleft
										.getText()
										.toString()
										.equals(Environment
												.getExternalStorageDirectory()
												.getPath()
												+ "/.ixtetra/.trash") == false) {
							if (modeleft.equals("file")) {
								getDirLeft(new File(textleft.getText()
										.toString()).getParent().toString(),
										"back");
							} else if (modeleft.toLowerCase().endsWith(".zip")) {
								File zipparent = new File(textleft.getText()
										.toString());
								if (zipparent.toString().equals(modeleft)) {
									getDirLeft(zipparent.getParent()
											.toString(), "back");
								} else {
									getZipLeft(zipparent
											.getParent()
											.toString()
											.substring(
													modeleft.length(),
													zipparent.getParent()
															.toString()
															.length())
											+ "/", "back");
								}
							}
						} else {
							home();
						}
					}
				} else {
					home();
				}
			}

		}
	}

	/**
	 * Replays the most recent forward entry and removes it. In file/home mode a path that no
	 * longer exists is removed without navigating.
	 */
	private void oneForwardLeft() {
		if (backpathleft.isEmpty() == false) {
			if (modeleft.equals("file") || modeleft.equals("home")) {
				if (new File(backpathleft.get(backpathleft.size() - 1)
						.toString()).exists()) {
					if (backpathleft.get(backpathleft.size() - 1).toString()
							.toLowerCase().endsWith(".zip") == false) {
						getDirLeft(
								backpathleft.get(backpathleft.size() - 1)
										.toString(), "normal");

					} else {
						getZipLeft(backpathleft.get(backpathleft.size() - 1)
								.toString(), "normal");

					}
				}

				backpathleft.remove(backpathleft.size() - 1);

			} else if (modeleft.toLowerCase().endsWith(".zip")) {
				getZipLeft(
						backpathleft
								.get(backpathleft.size() - 1)
								.toString()
								.substring(
										modeleft.length(),
										backpathleft.get(
												backpathleft.size() - 1)
												.toString().length())
								+ "/", "normal");
				System.out
						.println(backpathleft
								.get(backpathleft.size() - 1)
								.toString()
								.substring(
										modeleft.length(),
										backpathleft.get(
												backpathleft.size() - 1)
												.toString().length())
								+ "/");
				backpathleft.remove(backpathleft.size() - 1);
			}
		}
		if (backpathleft.isEmpty() == true) {
			nextbutton.setEnabled(false);
		}

	}

	private void getDirRight(String dirPath) {
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {
			fileright.getDirRight(dirPath, "normal");

		}

	}

	private void getZipRight(String dirPath) {
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {
			// Routes a path into the right pane. The archive path itself puts the right pane in
			// "file" mode. Paths under it are cut to entry paths like "/docs/". Others are passed
			// as they stand.
			fileright.zippathright.clear();
			if (dirPath.equals(modeleft)) {
				fileright.moderight = "file";
				((IxteTraActivity) getActivity()).moderight = "file";
				fileright.getZipRight(dirPath, "normal");
			} else if (dirPath.startsWith(modeleft)) {
				fileright.moderight = modeleft;
				((IxteTraActivity) getActivity()).moderight = modeleft;
				fileright.getZipRight(
						dirPath.substring(modeleft.length(), dirPath.length())
								+ "/", "normal");
			} else {
				fileright.moderight = modeleft;
				((IxteTraActivity) getActivity()).moderight = modeleft;
				fileright.getZipRight(dirPath, "normal");
			}
		}

	}

	/**
	 * Paste, move and extract buttons are exclusive. Showing one hides the others, and the state
	 * is mirrored to the right pane and the activity.
	 */
	public void visiblePaste() {
		goneMove();
		goneExtract();
		visiblepaste = true;
		visiblefab = true;
		directorynumber.setVisibility(View.GONE);
		paste.startAnimation(scaleUp);
		paste.setVisibility(View.VISIBLE);
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {

			fileright.paste.startAnimation(scaleUp);
			fileright.paste.setVisibility(View.VISIBLE);
			fileright.visiblepaste = true;
			fileright.visiblefab = true;
		}
		((IxteTraActivity) getActivity()).setVisiblePaste("visible");
	}

	public void gonePaste() {
		visiblepaste = false;
		visiblefab = false;
		if (paste.getVisibility() == View.VISIBLE) {
			paste.startAnimation(scaleDown);
		}
		paste.setVisibility(View.GONE);
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {
			if (paste.getVisibility() == View.VISIBLE) {
				fileright.paste.startAnimation(scaleDown);
			}
			fileright.visiblepaste = false;
			fileright.visiblefab = false;
			fileright.paste.setVisibility(View.GONE);
		}
		((IxteTraActivity) getActivity()).setVisiblePaste("gone");
	}

	public void visibleMove() {

		gonePaste();
		goneExtract();
		visiblemove = true;
		visiblefab = true;
		directorynumber.setVisibility(View.GONE);
		move.startAnimation(scaleUp);
		move.setVisibility(View.VISIBLE);
		String TagFragmentFileRight = ((IxteTraActivity) getActivity()).TagFragmentFileRight;
		FileRight fileright = (FileRight) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						TagFragmentFileRight);
		if (fileright != null) {

			fileright.move.startAnimation(scaleUp);
			fileright.move.setVisibility(View.VISIBLE);
			fileright.visiblemove = true;
			fileright.visiblefab = true;
		}
		((IxteTraActivity) getActivity()).setVisibleMove("visible");
	}

}

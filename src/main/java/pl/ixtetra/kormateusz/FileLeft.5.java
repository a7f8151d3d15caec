package pl.ixtetra.kormateusz;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The left file pane keeps its mode in modeleft: "file", "home", "search", or a name ending in
 * ".zip". howmanywindows is compared only against "one".
 */
public class FileLeft extends Fragment implements View.OnClickListener {

    private View view;
    public ArrayList<String> pathleft = null;
    public TextView textleft;
    private ArrayList<String> copiedfile;
    private boolean usedarktheme, showtwowindows, showviewandsortbutton, showclosebutton, userecyclebin, rootaccess;
    public String howmanywindows = "one";
    public String modeleft = "file";
    /**
     * Every popup action goes through mCallback, so it must be set before the popup is shown.
     */
    FileLeftListener mCallback;
    private boolean popupwindowsvisible = false;

    private void showPopupWindow(final View v) {
        // This guard keeps a second popup from opening while one is showing. It is cleared only by
        // the dismiss listener, so every path that closes the popup must go through dismiss().
        if (!popupwindowsvisible) {
            popupwindowsvisible = true;
            final LayoutInflater layoutInflater
                    = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.popupwindow, null);
            final PopupWindow popupWindow = new PopupWindow(
                    popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout popupwindowlayout = (LinearLayout) popupView.findViewById(R.id.popupwindowlayout);

            ImageButton viewbutton = (ImageButton) popupView.findViewById(R.id.viewbutton);

            ImageButton sortbutton = (ImageButton) popupView.findViewById(R.id.sortbutton);

            ImageButton closebutton = (ImageButton) popupView.findViewById(R.id.closebutton);

            ListView listview = (ListView) popupView.findViewById(R.id.listview);
            listview.setDividerHeight(0);

            if (usedarktheme) {
                popupwindowlayout.setBackgroundResource(R.drawable.menubcg_dark);
                viewbutton.setImageResource(R.drawable.view_white);
                viewbutton.setBackgroundResource(R.drawable.light_ripple_borderless);
                sortbutton.setImageResource(R.drawable.sort_white);
                sortbutton.setBackgroundResource(R.drawable.light_ripple_borderless);
                closebutton.setImageResource(R.drawable.close_white);
                closebutton.setBackgroundResource(R.drawable.light_ripple_borderless);
            } else {
                viewbutton.setBackgroundResource(R.drawable.dark_ripple_borderless);
                sortbutton.setBackgroundResource(R.drawable.dark_ripple_borderless);
                closebutton.setBackgroundResource(R.drawable.dark_ripple_borderless);
            }

            viewbutton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    hideCAB();
                    popupWindow.dismiss();
                    mCallback.viewType();

                }
            });

            sortbutton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    hideCAB();
                    popupWindow.dismiss();
                    mCallback.sortFile();

                }
            });

            closebutton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    hideCAB();
                    popupWindow.dismiss();
                    // The header close button finishes the activity when only one window is open
                    // or two-window display is on. Otherwise it closes just this pane.
                    if (howmanywindows.equals("one") || showtwowindows) {
                        mCallback.finish();
                    } else {
                        closewindow();
                    }

                }
            });

            // optionsnames and optionsids are parallel lists, so the label at a given position and
            // the id read back in onItemClick must line up. Every removal below is therefore made
            // in both lists, name and id together. Dropping either half of a pair shifts every
            // later row onto the wrong action.
            final List<String> optionsnames = new ArrayList<>();
            final List<String> optionsids = new ArrayList<>();

            String[] options1 = {getString(R.string.emptyrecyclebin), getString(R.string.view), getString(R.string.newfolder), getString(R.string.newfile), getString(R.string.addbookmark), getString(R.string.opennexttoright), getString(R.string.remount), getString(R.string.setashome), getString(R.string.properties), getString(R.string.closewindow), getString(R.string.closeapp)};
            String[] options2 = {"emptyrecyclebin", "view", "newfolder", "newfile", "addbookmark", "opennextto", "remount", "setashome", "properties", "closewindow", "closeapp"};
            for (final String s : options1) {
                optionsnames.add(s);
            }
            for (final String s : options2) {
                optionsids.add(s);
            }

            // Going by the code, a true showclosebutton hides the close button rather than showing
            // it.
            if (showclosebutton) {
                closebutton.setVisibility(View.GONE);
            }
            if (showviewandsortbutton) {
                viewbutton.setVisibility(View.GONE);
                sortbutton.setVisibility(View.GONE);
                closebutton.setVisibility(View.GONE);
            }

            if (modeleft.equals("home")) {
                optionsnames.remove(getString(R.string.emptyrecyclebin));
                optionsids.remove("emptyrecyclebin");
                optionsnames.remove(getString(R.string.view));
                optionsids.remove("view");
                optionsnames.remove(getString(R.string.addbookmark));
                optionsids.remove("addbookmark");
                optionsnames.remove(getString(R.string.newfolder));
                optionsids.remove("newfolder");
                optionsnames.remove(getString(R.string.newfile));
                optionsids.remove("newfile");
                optionsnames.remove(getString(R.string.remount));
                optionsids.remove("remount");
                optionsnames.remove(getString(R.string.properties));
                optionsids.remove("properties");
                // Both branches here apply the same rule. With showclosebutton set, both close
                // entries go. Otherwise, in two-window mode "close window" is dropped and "close
                // app" stays; in single-window mode the reverse.
                if (showviewandsortbutton) {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                } else {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                }
                // Home mode never shows the header buttons, whatever the settings.
                viewbutton.setVisibility(View.GONE);
                sortbutton.setVisibility(View.GONE);
                closebutton.setVisibility(View.GONE);
            }

            if (modeleft.equals("search")) {
                optionsnames.remove(getString(R.string.emptyrecyclebin));
                optionsids.remove("emptyrecyclebin");
                optionsnames.remove(getString(R.string.addbookmark));
                optionsids.remove("addbookmark");
                optionsnames.remove(getString(R.string.newfolder));
                optionsids.remove("newfolder");
                optionsnames.remove(getString(R.string.newfile));
                optionsids.remove("newfile");
                optionsnames.remove(getString(R.string.remount));
                optionsids.remove("remount");
                optionsnames.remove(getString(R.string.setashome));
                optionsids.remove("setashome");
                optionsnames.remove(getString(R.string.opennexttoright));
                optionsids.remove("opennextto");
                optionsnames.remove(getString(R.string.properties));
                optionsids.remove("properties");
                // Search mode also drops "view" from the list whenever the header view button is
                // enabled.
                if (showviewandsortbutton) {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                    optionsnames.remove(getString(R.string.view));
                    optionsids.remove("view");
                } else {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                }
                viewbutton.setVisibility(View.GONE);
                sortbutton.setVisibility(View.GONE);
                closebutton.setVisibility(View.GONE);
            }

            if (modeleft.equals("file")) {
                // The "empty recycle bin" entry survives only when the recycle bin is enabled and
                // the shown path lies under .ixtetra/.trash on external storage. Inside the
                // trash, create, remount and set-as-home are removed instead.
                if (!userecyclebin || !textleft.getText().toString().startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) {
                    optionsnames.remove(getString(R.string.emptyrecyclebin));
                    optionsids.remove("emptyrecyclebin");
                } else {
                    optionsnames.remove(getString(R.string.newfolder));
                    optionsids.remove("newfolder");
                    optionsnames.remove(getString(R.string.newfile));
                    optionsids.remove("newfile");
                    optionsnames.remove(getString(R.string.remount));
                    optionsids.remove("remount");
                    optionsnames.remove(getString(R.string.setashome));
                    optionsids.remove("setashome");
                }
                // File mode never lists "view" here.
                optionsnames.remove(getString(R.string.view));
                optionsids.remove("view");
                if (showviewandsortbutton) {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                } else {
                    // In file mode without header buttons, neither close entry is listed.
                    optionsnames.remove(getString(R.string.closewindow));
                    optionsids.remove("closewindow");
                    optionsnames.remove(getString(R.string.closeapp));
                    optionsids.remove("closeapp");
                }
            }

            // Remount is only offered with root access, whatever the mode.
            if (!rootaccess) {
                optionsnames.remove(getString(R.string.remount));
                optionsids.remove("remount");
            }

            // Any modeleft ending in ".zip" puts the pane in archive mode, which offers only the
            // entries left after these removals.
            if (modeleft.toLowerCase().endsWith(".zip")) {
                optionsnames.remove(getString(R.string.emptyrecyclebin));
                optionsids.remove("emptyrecyclebin");
                optionsnames.remove(getString(R.string.addbookmark));
                optionsids.remove("addbookmark");
                optionsnames.remove(getString(R.string.newfolder));
                optionsids.remove("newfolder");
                optionsnames.remove(getString(R.string.newfile));
                optionsids.remove("newfile");
                optionsnames.remove(getString(R.string.remount));
                optionsids.remove("remount");
                optionsnames.remove(getString(R.string.setashome));
                optionsids.remove("setashome");
                optionsnames.remove(getString(R.string.view));
                optionsids.remove("view");
                // The close-entry rules match the other modes, including removing both close
                // entries when header buttons are off.
                if (showviewandsortbutton) {
                    if (showclosebutton) {
                        optionsnames.remove(getString(R.string.closewindow));
                        optionsids.remove("closewindow");
                        optionsnames.remove(getString(R.string.closeapp));
                        optionsids.remove("closeapp");
                    } else {
                        if (showtwowindows) {
                            optionsnames.remove(getString(R.string.closewindow));
                            optionsids.remove("closewindow");
                        } else {
                            optionsnames.remove(getString(R.string.closeapp));
                            optionsids.remove("closeapp");
                        }
                    }
                } else {
                    optionsnames.remove(getString(R.string.closewindow));
                    optionsids.remove("closewindow");
                    optionsnames.remove(getString(R.string.closeapp));
                    optionsids.remove("closeapp");
                }
            }

            PopUpWindowAdapter adapter = new PopUpWindowAdapter(getActivity(), R.layout.popupwindowllistrow, R.id.label, optionsnames);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // All actions use the path currently shown in textleft, not the list
                    // selection.
                    final File file = new File(textleft.getText().toString());
                    // Because the two lists are removed from in lockstep, the clicked row's
                    // position indexes optionsids directly. For example, if "view" and "newfolder"
                    // were removed, position 1 maps to "newfile".
                    final String option = optionsids.get(position);

                    if (option.equals("newfolder")) {
                        if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getPath())) {
                            hideCAB();
                            mCallback.newfolder(textleft.getText().toString());
                        } else if (Build.VERSION.SDK_INT >= 21 && IxteTraActivity.TREE_URI == null && !file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getPath())) {
                            ((IxteTraActivity) getActivity()).grantAccessLollipop();
                        } else {
                            // Without root, a path that cannot be written is reported with a toast
                            // and no folder is made.
                            if (!rootaccess) {
                                Toast.makeText(getActivity(), R.string.cannotcreate, Toast.LENGTH_LONG).show();
                            } else if (rootaccess) {
                                hideCAB();
                                // checkRORW must return at least four space-separated tokens, or
                                // savestatus[3] throws. A fourth token of "ro" means the mount is
                                // read-only, so the remount dialog is offered instead of creating
                                // anything.
                                String[] savestatus = mCallback.checkRORW(file.getPath()).split(" ");
                                if (savestatus[3].equals("ro")) {
                                    mCallback.remountDialog();
                                } else {
                                    mCallback.newfolder(textleft.getText().toString());
                                }
                            }
                        }
                        popupWindow.dismiss();
                    } else if (option.equals("newfile")) {
                        if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getPath())) {
                            hideCAB();
                            mCallback.newfile(textleft.getText().toString());
                        } else if (Build.VERSION.SDK_INT >= 21 && IxteTraActivity.TREE_URI == null && !file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getPath())) {
                            ((IxteTraActivity) getActivity()).grantAccessLollipop();
                        } else {
                            // This follows the same write, access-grant and root steps as new
                            // folder.
                            if (!rootaccess) {
                                Toast.makeText(getActivity(), R.string.cannotcreatefile, Toast.LENGTH_LONG).show();
                            } else if (rootaccess) {
                                hideCAB();
                                String[] savestatus = mCallback.checkRORW(file.getPath()).split(" ");
                                if (savestatus[3].equals("ro")) {
                                    mCallback.remountDialog();
                                } else {
                                    mCallback.newfile(textleft.getText().toString());
                                }
                            }
                        }
                        popupWindow.dismiss();
                    } else if (option.equals("addbookmark")) {
                        mCallback.addtobook(textleft.getText().toString());
                        popupWindow.dismiss();
                    } else if (option.equals("opennextto")) {
                        // In file and search mode the pane only opens next to the current path
                        // when that path is a directory. Unreadable directories open only with
                        // root; otherwise a toast is shown.
                        if (modeleft.equals("file") || modeleft.equals("search")) {
                            if (file.isDirectory()) {
                                if (file.canRead()) {
                                    opennextto(textleft.getText().toString(), "file");
                                } else {
                                    if (!rootaccess) {
                                        Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                                    } else if (rootaccess) {
                                        opennextto(textleft.getText().toString(), "file");
                                    }
                                }
                            }
                        } else if (modeleft.equals("home")) {
                            opennextto(textleft.getText().toString(), "home");
                        } else if (modeleft.toLowerCase().endsWith(".zip")) {
                            System.out.println(textleft.getText().toString());
                            opennextto(textleft.getText().toString(), "zip");
                        }
                        popupWindow.dismiss();
                    } else if (option.equals("remount")) {
                        hideCAB();
                        mCallback.remount();
                        popupWindow.dismiss();
                    } else if (option.equals("setashome")) {
                        if (!modeleft.equals("home")) {
                            mCallback.setAsHome(textleft.getText().toString());
                        } else {
                            // Home mode has no path to save, so the "homemode" marker is passed in
                            // its place.
                            mCallback.setAsHome("homemode");
                        }
                        popupWindow.dismiss();
                    } else if (option.equals("properties")) {
                        PropertiesWindow.propertiesFile(getActivity(), getActivity(), file.getPath(), modeleft, usedarktheme, rootaccess);
                        popupWindow.dismiss();
                    } else if (option.equals("closewindow")) {
                        popupWindow.dismiss();
                        // Unlike the header close button, this entry checks only howmanywindows
                        // and ignores showtwowindows.
                        if (howmanywindows.equals("one")) {
                            mCallback.finish();
                        } else {
                            closewindow();
                        }
                    } else if (option.equals("view")) {
                        hideCAB();
                        mCallback.viewType();
                        popupWindow.dismiss();
                    } else if (option.equals("closeapp")) {
                        popupWindow.dismiss();
                        mCallback.finish();
                    } else if (option.equals("emptyrecyclebin")) {
                        hideCAB();
                        // copiedfile is replaced with the contents of pathleft before
                        // deletefile(false) runs. If the current folder is not writable, nothing
                        // is deleted, but copiedfile has still been overwritten.
                        copiedfile.clear();
                        if (pathleft.size() != 0) {
                            copiedfile.addAll(pathleft);
                            if (file.canWrite()) {
                                mCallback.deletefile(false);
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.recyclebinisempty, Toast.LENGTH_LONG).show();
                        }
                        popupWindow.dismiss();
                    }
                }
            });
            // A non-null background is set together with outside-touchable and focusable so that
            // touches outside the popup and the back key dismiss it. Those dismissals also reset
            // popupwindowsvisible.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.PopUpWindowAnimation);
            // The negative offsets shift the popup left by PopUpLeftMargin and up by PopUpHeight
            // from its default place below the anchor, so it overlaps the button that opened it.
            popupWindow.showAsDropDown(v, -(int) getResources().getDimension(R.dimen.PopUpLeftMargin), -(int) getResources().getDimension(R.dimen.PopUpHeight));
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupwindowsvisible = false;
                }
            });
        }
    }

}

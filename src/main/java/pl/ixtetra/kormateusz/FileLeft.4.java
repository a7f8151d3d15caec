package pl.ixtetra.kormateusz;

import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;

public class FileLeft extends Fragment implements View.OnClickListener  {

    FileLeftListener mCallback;
    private boolean multiplSelectionMode = false;
    private ArrayList<String> copiedfile;
    public String howmanywindows = "one";
    public String modeleft = "file";
    private boolean showtwowindows;
    private boolean rootaccess;
    private EditText searchedit;
    public TextView  textleft;


    @Override
    public void onClick(View v) {
        // The current directory shown in this pane. Paste, move and extract all use it as their
        // destination.
        File f = new File(textleft.getText().toString());
        // Each switch below is tested on every click. A click runs only the case whose id matches
        // the clicked view.
        switch(v.getId()){
            case R.id.drawer:
                mCallback.openLeftDrawer();
                mCallback.lightLeft();
                break;
        }
        switch(v.getId()){
            case R.id.drawerSmall:
                mCallback.openLeftDrawer();
                mCallback.lightLeft();
                break;
        }
        switch(v.getId()){
            case R.id.close:
                // With one window, closing ends the activity. With two windows that are not both
                // shown, only this pane closes. Otherwise the activity ends too.
                if(howmanywindows.equals("one")) {
                    mCallback.finish();
                } else if(!showtwowindows) {
                    closewindow();
                } else {
                    mCallback.finish();
                }
                mCallback.lightLeft();
                break;
        }
        switch(v.getId()){
            case R.id.view:
                mCallback.viewType();
                mCallback.lightLeft();
                break;
        }
        switch(v.getId()){
            case R.id.sort:
                mCallback.sortFile();
                mCallback.lightLeft();
                break;
        }
        switch (v.getId()) {
            case R.id.backbutton:
                // While multiple selection is active, these buttons only dismiss the selection
                // bar. They do not navigate or search, and they do not call lightLeft.
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    oneBackLeft();
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.nextbutton:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    oneForwardLeft();
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.search:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    Search();
                    mCallback.lightLeft();
                }
                break;
        }
        switch(v.getId()) {
            case R.id.closesearch:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    closeSearchBar();
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.clearsearch:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    // Empties the query but leaves the search bar open.
                    searchedit.setText("");
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.searchSmall:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    Search();
                    mCallback.lightLeft();
                }
                break;
        }
        switch(v.getId()) {
            case R.id.closesearchSmall:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    closeSearchBar();
                    mCallback.lightLeft();
                }
                break;
        }
        switch (v.getId()) {
            case R.id.clearsearchSmall:
                if(multiplSelectionMode) {
                    hideCAB();
                } else {
                    searchedit.setText("");
                    mCallback.lightLeft();
                }
                break;
        }
        switch(v.getId()) {
            case R.id.paste:
                mCallback.lightLeft();
                // Paste is allowed only in "file" mode. Move and extract reject only "home".
                if (modeleft.equals("file")) {
                    // The order of checks matters. Direct or tree-URI write access copies at once.
                    // If access is missing on an external mount outside primary storage, the user
                    // is asked for a grant and nothing is copied on this click. Without root, a
                    // toast is shown. With root, the mount's state decides.
                    if(FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, f.getPath())) {
                        gonePaste();
                        mCallback.copyFile(textleft.getText().toString());
                    } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !f.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(f.getPath())) {
                        ((IxteTraActivity) getActivity()).grantAccessLollipop();
                    }
                    else if(!rootaccess) {
                        Toast.makeText(getActivity(), R.string.cannotpaste, Toast.LENGTH_LONG).show();
                    } else if(rootaccess) {
                        // mount is read-only: offer to remount it first
                        if (mCallback.checkRORW(f.getPath()).split(" ")[3].equals("ro")) {
                            mCallback.remountDialog();
                        } else {
                            gonePaste();
                            mCallback.copyFile(textleft.getText().toString());
                        }
                    }

                } else Toast.makeText(getActivity(),R.string.cannotpaste, Toast.LENGTH_LONG).show();
                break;
        }
        switch(v.getId()) {
            case R.id.move:
                mCallback.lightLeft();
                // Requires copiedfile to hold at least one path. Only the first entry's parent is
                // checked as the source directory.
                File mf = new File(copiedfile.get(0));
                if(!modeleft.equals("home")) {
                    // Moving also removes from the source, so both the destination and the
                    // source's parent directory must be writable.
                    if(FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, f.getPath()) && FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, mf.getParentFile().getPath())) {
                        goneMove();
                        mCallback.moveFile(textleft.getText().toString());
                    } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !f.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(f.getPath())) {
                        ((IxteTraActivity) getActivity()).grantAccessLollipop();
                    }
                    else if(!rootaccess) {
                        Toast.makeText(getActivity(), R.string.cannotmove, Toast.LENGTH_LONG).show();
                    } else if(rootaccess) {
                        // The fourth space-separated field of checkRORW's result is read as the
                        // mount flag. The result must have at least four fields, or indexing
                        // throws.
                        if (mCallback.checkRORW(f.getPath()).split(" ")[3].equals("ro")) {
                            mCallback.remountDialog();
                        } else {
                            goneMove();
                            mCallback.moveFile(textleft.getText().toString());
                        }
                    }
                } else Toast.makeText(getActivity(),R.string.cannotmove, Toast.LENGTH_LONG).show();
                break;
        }
        switch(v.getId()) {
            case R.id.extract:
                mCallback.lightLeft();
                File f1 = new File(copiedfile.get(0));
                if(!modeleft.equals("home")) {
                    // Extract has no root fallback. Any failure outside the grant case ends in the
                    // toast.
                    if(FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, f.getPath()) && FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, f1.getParentFile().getPath())) {
                        goneExtract();
                        mCallback.toextract(textleft.getText().toString());
                    } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !f.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(f.getPath())) {
                        ((IxteTraActivity) getActivity()).grantAccessLollipop();
                    } else {
                        Toast.makeText(getActivity(),R.string.cannotextract, Toast.LENGTH_LONG).show();
                    }
                } else Toast.makeText(getActivity(),R.string.cannotextract, Toast.LENGTH_LONG).show();
                break;
        }

        switch (v.getId()) {
            case R.id.closeCAB:
                hideCAB();
                mCallback.lightLeft();
                break;
        }
    }
}

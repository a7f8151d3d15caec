package pl.ixtetra.kormateusz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;

public class FileLeft extends Fragment implements View.OnClickListener {

    public String modeleft = "file";
    public String buttonmode = "file";
    public ImageButton move;

    public TextView textleft;
    /**
     * Only hiddenelements gets a list here; backpathleft starts as null.
     */
    public ArrayList<String> backpathleft, hiddenelements = new ArrayList<>();
    public ArrayList<String> pathleft = null;
    private ArrayList<String> copiedfile;
    public View nextbutton;
    private boolean hidden_files_left, userecyclebin, rootaccess, usedarktheme;
    private View backbutton, sort, menu, view, search;
    FileLeftListener mCallback;
    private SharedPreferences preferences;

    private void showPopupContextMenu(View v, final String dirPath) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.popupcontextleft, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            // This is the same path as dirPath, used by the delete, rename, open and location
            // actions.
            File file = new File(dirPath);

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.move:
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visibleMove();
                            hideCAB();
                        return true;
                    case R.id.delete:

                        deleteFile(file, dirPath);
                            hideCAB();
                        return true;

                    case R.id.opennextto:

                        // Only directories open next to this panel; an unreadable one opens only
                        // with root access. Inside a zip, the entry opens in zip mode.
                        if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")) {
                            if (file.isDirectory()) {
                                if (file.canRead()) {
                                    opennextto(dirPath, "file");
                                } else {
                                    if (!rootaccess) {
                                        Toast.makeText(getActivity(), R.string.cannotopen, Toast.LENGTH_LONG).show();
                                    } else {
                                        opennextto(dirPath, "file");
                                    }
                                }
                            }
                        } else if (modeleft.toLowerCase().endsWith(".zip")) {
                            opennextto(dirPath, "zip");
                        }
                        return true;

                    case R.id.openlocation:
                        openLocation(file);
                        return true;

                    case R.id.extractaszip:
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visibleExtract();
                            hideCAB();
                        return true;

                    case R.id.extractzip:
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visibleExtract();
                        hideCAB();
                        return true;

                    case R.id.extractrar:
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visibleExtract();
                            hideCAB();
                        return true;

                    case R.id.openas:
                        mCallback.openAs(dirPath);
                        return true;

                    case R.id.addbookmark:

                        mCallback.addtobook(dirPath);
                        return true;

                    case R.id.copy:

                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        visiblePaste();
                        // buttonmode records where the copy came from: "file" for the file system,
                        // or the open zip's path, mirrored into the activity.
                        if (modeleft.equals("file") || modeleft.equals("home") || modeleft.equals("search")) {
                            buttonmode = "file";
                            IxteTraActivity mkactivity = ((IxteTraActivity) getActivity());
                            if (mkactivity != null) {
                                mkactivity.buttonmode = "file";
                            }
                        } else if (modeleft.toLowerCase().endsWith(".zip")) {
                            buttonmode = modeleft;
                            IxteTraActivity mkactivity = ((IxteTraActivity) getActivity());
                            if (mkactivity != null) {
                                mkactivity.buttonmode = modeleft;
                            }
                        }
                            hideCAB();
                        return true;

                    case R.id.rename:
                        if (modeleft.equals("home")) {
                            mCallback.renameHomeStorage(dirPath);
                        } else if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getParentFile().getPath()) == true) {
                            mCallback.renameFile(dirPath, textleft.getText().toString());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !file.getParentFile().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getParentFile().getPath())) {
                            ((IxteTraActivity) getActivity()).grantAccessLollipop();
                        } else if (!rootaccess) {
                            Toast.makeText(getActivity(), R.string.cannotrename, Toast.LENGTH_LONG).show();
                        } else if (rootaccess) {
                            String mount = mCallback.checkRORW(file.getParent());
                            // The fourth space-separated field of the checkRORW result decides;
                            // "ro" opens the remount dialog instead of renaming, so that string
                            // must have at least four fields.
                            if (mount.split(" ")[3].equals("ro")) {
                                mCallback.remountDialog();
                            } else {
                                mCallback.renameFile(dirPath, textleft.getText().toString());
                            }
                        }
                            hideCAB();
                        return true;

                    case R.id.send:
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        Uri sendfile = Uri.parse("file://" + dirPath);
                        if (!dirPath.toLowerCase().endsWith(".apk")) {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String ext = MimeTypeMap.getFileExtensionFromUrl(sendfile.toString());
                            String type = mime.getMimeTypeFromExtension(ext);
                            if (type != null)
                                sharingIntent.setType(type);
                            else
                                sharingIntent.setType("application/*");
                        } else
                            sharingIntent.setType("image/jpeg");

                        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, sendfile);

                        startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send)));
                            hideCAB();
                        return true;

                    case R.id.compress:
                        // compressFile takes no path either; copiedfile must hold only dirPath
                        // when it is called.
                        copiedfile.clear();
                        copiedfile.add(dirPath);
                        mCallback.compressFile();
                            hideCAB();
                        return true;

                    case R.id.setashome:
                        mCallback.setAsHome(dirPath);
                        return true;

                    case R.id.createshortcut:
                        mCallback.createShortcut(file.getName(), dirPath);
                        return true;

                    case R.id.hide:

                        hiddenelements.add(dirPath);
                        refreshHiddenElements();
                            hideCAB();
                        return true;

                    case R.id.show:

                        hiddenelements.remove(dirPath);
                        refreshHiddenElements();
                            hideCAB();
                        return true;

                    case R.id.unmount:

                        Intent i = new Intent("android.settings.MEMORY_CARD_SETTINGS");
                        startActivity(i);
                            hideCAB();
                        return true;

                    case R.id.properties:
                        PropertiesWindow.propertiesFile(getActivity(), getActivity(), dirPath, modeleft, usedarktheme, rootaccess);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        File file = new File(dirPath);

        // Removing an id that is already gone has no effect in Menu, so these blocks may overlap
        // in any order.
        if (!file.isDirectory() && !modeleft.toLowerCase().endsWith(".zip")) {
            popupMenu.getMenu().removeItem(R.id.opennextto);
            popupMenu.getMenu().removeItem(R.id.setashome);
            popupMenu.getMenu().removeItem(R.id.addbookmark);
        }
        if (file.isDirectory()) {
            popupMenu.getMenu().removeItem(R.id.send);
            popupMenu.getMenu().removeItem(R.id.openas);
            popupMenu.getMenu().removeItem(R.id.extractaszip);
        }
        // This must run before the home and zip blocks, which remove R.id.show; after that,
        // findItem would return null.
        if (hiddenelements.contains(dirPath)) {
            popupMenu.getMenu().removeItem(R.id.hide);
            popupMenu.getMenu().findItem(R.id.show).setVisible(true);
        }
        if (file.isHidden()) {
            popupMenu.getMenu().removeItem(R.id.hide);
        }
        if (!file.getName().toLowerCase().endsWith(".apk")) {
            popupMenu.getMenu().removeItem(R.id.extractaszip);
        }
        if (file.getName().toLowerCase().endsWith(".apk")) {
            popupMenu.getMenu().removeItem(R.id.openas);
        }
        if (!file.getName().toLowerCase().endsWith(".zip")) {
            popupMenu.getMenu().removeItem(R.id.extractzip);
        }
        if (!file.getName().toLowerCase().endsWith(".rar")) {
            popupMenu.getMenu().removeItem(R.id.extractrar);
        }
        if (modeleft.equals("home")) {
            popupMenu.getMenu().removeItem(R.id.delete);
            popupMenu.getMenu().removeItem(R.id.copy);
            popupMenu.getMenu().removeItem(R.id.move);
            popupMenu.getMenu().removeItem(R.id.compress);
            popupMenu.getMenu().removeItem(R.id.openas);
            popupMenu.getMenu().removeItem(R.id.hide);
            popupMenu.getMenu().removeItem(R.id.show);
            // Primary storage and "/" keep no unmount entry; the trash folder also loses rename
            // and set-as-home.
            if (file.getPath().equals(Environment.getExternalStorageDirectory().getPath()))
                popupMenu.getMenu().removeItem(R.id.unmount);
            else if (file.getPath().equals("/"))
                popupMenu.getMenu().removeItem(R.id.unmount);
            if (file.getPath().equals(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) {
                popupMenu.getMenu().removeItem(R.id.rename);
                popupMenu.getMenu().removeItem(R.id.setashome);
                popupMenu.getMenu().removeItem(R.id.unmount);
            }
        }
        // "Open location" appears only for search results.
        if (!modeleft.equals("search")) {
            popupMenu.getMenu().removeItem(R.id.openlocation);
        }
        // An unreadable item cannot be compressed or set as home.
        if (!file.canRead()) {
            popupMenu.getMenu().removeItem(R.id.compress);
            popupMenu.getMenu().removeItem(R.id.setashome);
        }
        if (!modeleft.equals("home")) {
            // Compression needs write access to the parent folder
            if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getParentFile().getPath()) == false)
                popupMenu.getMenu().removeItem(R.id.compress);

            popupMenu.getMenu().removeItem(R.id.unmount);
            // startsWith covers the trash folder and everything inside it.
            if (file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) {
                popupMenu.getMenu().removeItem(R.id.setashome);
                popupMenu.getMenu().removeItem(R.id.addbookmark);
                popupMenu.getMenu().removeItem(R.id.rename);
                popupMenu.getMenu().removeItem(R.id.compress);
                popupMenu.getMenu().removeItem(R.id.createshortcut);
            }
        }
        if (modeleft.toLowerCase().endsWith(".zip")) {
            // ZipEntry.isDirectory is true only for names ending in "/", so "open next to" stays
            // only for such entries.
            ZipEntry ze = new ZipEntry(dirPath);
            if (!ze.isDirectory())
                popupMenu.getMenu().removeItem(R.id.opennextto);
            popupMenu.getMenu().removeItem(R.id.setashome);
            popupMenu.getMenu().removeItem(R.id.addbookmark);
            popupMenu.getMenu().removeItem(R.id.rename);
            popupMenu.getMenu().removeItem(R.id.delete);
            popupMenu.getMenu().removeItem(R.id.move);
            popupMenu.getMenu().removeItem(R.id.compress);
            popupMenu.getMenu().removeItem(R.id.openas);
            popupMenu.getMenu().removeItem(R.id.send);
            popupMenu.getMenu().removeItem(R.id.extractaszip);
            popupMenu.getMenu().removeItem(R.id.extractrar);
            popupMenu.getMenu().removeItem(R.id.extractzip);
            popupMenu.getMenu().removeItem(R.id.createshortcut);

            popupMenu.getMenu().removeItem(R.id.hide);
            popupMenu.getMenu().removeItem(R.id.show);
        }
        popupMenu.show();
    }


    /**
     * The order is a writable parent, then a storage-access grant on Lollipop, then a refusal
     * without root, then a root delete after a mount check.
     */
    public void deleteFile(File file, String dirPath) {
        if (FileLP.canWrite(getContext(), IxteTraActivity.TREE_URI, file.getParentFile().getPath()) == true) {
            // deletefile takes no path and works on copiedfile, so the list is emptied and the
            // paste, move and extract bars hidden before dirPath becomes its only entry.
            copiedfile.clear();
            gonePaste();
            goneMove();
            goneExtract();
            copiedfile.add(dirPath);
            // deletefile gets true only when the recycle bin is on and the path is not already
            // inside .trash. Items deleted from the trash, and all items when the bin is off, get
            // false.
            if (userecyclebin) {
                String trash = Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash";
                if (dirPath.startsWith(trash)) {
                    mCallback.deletefile(false);
                } else {
                    mCallback.deletefile(true);
                }
            } else {
                mCallback.deletefile(false);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IxteTraActivity.TREE_URI == null && !file.getParentFile().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(file.getParentFile().getPath())) {
            ((IxteTraActivity) getActivity()).grantAccessLollipop();
        } else if (!rootaccess) {
            Toast.makeText(getActivity(), R.string.cannotdelete, Toast.LENGTH_LONG).show();
        } else if (rootaccess) {
            String mount = mCallback.checkRORW(file.getParent());
            // Same mount check as in rename: a read-only fourth field leads to the remount dialog,
            // and anything else deletes without the recycle bin.
            if (mount.split(" ")[3].equals("ro") == true) {
                mCallback.remountDialog();
            } else {
                copiedfile.clear();
                gonePaste();
                goneMove();
                goneExtract();
                copiedfile.add(dirPath);
                mCallback.deletefile(false);
            }
        }
    }

    public void openLocation(File file) {
        // The parent folder is listed, with the file's own path passed as the direction.
        getDirLeft(file.getParent(), file.getPath());
        backpathleft.clear();
        // backpathleft was just cleared, so the next button is always disabled here.
        if (backpathleft.isEmpty())
            nextbutton.setEnabled(false);
        closeSearch();
        hideCAB();
    }

    protected void refreshHiddenElements() {
        SharedPreferences.Editor editor = preferences.edit();
        // The whole list is copied into a new set each time and written synchronously with commit.
        Set<String> set = new HashSet<String>();
        set.addAll(hiddenelements);
        editor.putStringSet("hidden_elements", set);
        editor.commit();
    }

    private void normalDir(String dirPath) {
        pathleft.clear();
        File f = new File(dirPath);
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (hidden_files_left == false) {
                    // With hidden files off, both dot-files and paths the user hid are skipped. A
                    // folder that cannot be listed gives null and leaves pathleft empty.
                    if (files[i].isHidden() != true && !hiddenelements.contains(files[i].getPath()))
                        pathleft.add(files[i].toString());
                } else
                    pathleft.add(files[i].toString());
            }
        }
    }

    private void suDir(String dirPath) {
        pathleft.clear();
        try {
            // List the folder through a root shell; the path is single-quoted for the shell
            String command = "ls -a '" + dirPath.replace("'", "'\\''") + "'";
            // The command goes to su's standard input, and closing that stream ends the shell, so
            // waitFor can return before the output is read.
            Process process = Runtime.getRuntime().exec("su");
            OutputStream os = process.getOutputStream();
            os.write((command).getBytes());
            os.flush();
            os.close();

            process.waitFor();
            String line;
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = in.readLine()) != null) {
                if (hidden_files_left == false) {
                    File files = new File(dirPath + "/" + line);

                    // ls -a also prints "." and ".."; their names start with a dot, so only this
                    // isHidden test keeps them out. The user's hiddenelements list is not applied
                    // in the root listing.
                    if (files.isHidden() != true) pathleft.add(dirPath + "/" + line);
                } else
                    pathleft.add(dirPath + "/" + line);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getDirLeft(final String dirPath, final String direction) {
        backbutton.setEnabled(true);

        search.setEnabled(true);

        view.setEnabled(true);

        sort.setEnabled(true);

        // The listing runs on the thread pool, so the path bar and mode below are set before it
        // finishes.
        new getDir(direction, "file").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dirPath);

        textleft.setVisibility(View.GONE);

        createPathBar(dirPath);

        textleft.setText(dirPath);
        IxteTraActivity mkactivity = ((IxteTraActivity) getActivity());
        if (mkactivity != null) {
            mkactivity.dirPathLeft = dirPath;
        }
        modeleft = "file";
        mkactivity = ((IxteTraActivity) getActivity());
        if (mkactivity != null) {
            mkactivity.modeleft = "file";
        }

        // The button slides back up 900 ms later, after the listing has had time to appear.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                slideFabUp();
            }
        }, 900);
    }

    public void getZipLeft(final String dirPath, final String direction) {
        backbutton.setEnabled(true);
        search.setEnabled(false);
        view.setEnabled(true);
        sort.setEnabled(true);

        textleft.setVisibility(View.GONE);

        // When first entering an archive from file or search mode, dirPath is shown unchanged.
        if ((modeleft.equals("file") || modeleft.equals("search"))) {
            createPathBar(dirPath);
            textleft.setText(dirPath);
            ((IxteTraActivity) getActivity()).dirPathLeft = dirPath;

        } else if (modeleft.toLowerCase().endsWith(".zip")) {
            String parent = dirPath;

            String dir = modeleft;

            // The last character of dirPath, the trailing slash of a zip folder entry, is dropped
            // and the zip path put in front; for example, "docs/" becomes modeleft + "docs". An
            // empty dirPath would throw.
            createPathBar(dir + parent.substring(0, parent.length() - 1));

            textleft.setText(dir + parent.substring(0, parent.length() - 1));
            ((IxteTraActivity) getActivity()).dirPathLeft = dir + parent.substring(0, parent.length() - 1);

        }
        new getDir(direction, "zip").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dirPath);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                slideFabUp();
            }
        }, 900);
    }

}

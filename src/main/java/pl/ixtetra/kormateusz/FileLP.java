/*
 * Performs file operations on external storage through the Storage Access Framework, using a tree
 * URI the user has granted. cutPathLP strips a known external mount prefix from an absolute path,
 * and getFile walks the remaining segments from the tree root with DocumentFile.findFile. mkdir,
 * mkdirs, createNewFile, renameTo, delete and getOutputStream all resolve their target or its
 * parent through getFile and report failure as false or null. canWrite tries the ordinary File
 * check first and consults the tree only when that check fails.
 */
package pl.ixtetra.kormateusz;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileLP {

    //Obcina punkt montowania z początku ścieżki
    private static String cutPathLP(String pathtocut) {

        if (FileIOService.getExternalMounts() != null) {

            String relativepath = "";

            ArrayList<String> storage = new ArrayList<>((FileIOService.getExternalMounts()));

            for (String mount : storage) {

                if (pathtocut.startsWith(mount)) {

                    try {
                        // Mount "/storage/ABCD" and path "/storage/ABCD/Music/a.mp3" give
                        // "Music/a.mp3"; when the path equals the mount, substring throws, the
                        // catch below swallows it, and "" is returned.
                        relativepath = pathtocut.substring(mount.length() + 1, pathtocut.length());

                    } catch (Throwable ignored) {}

                    return relativepath;
                }
            }
        }

        return null;
    }

    /**
     * The mount itself (an empty relative path) resolves to the tree root itself. A path outside
     * the known mounts resolves to null.
     */
    public static DocumentFile getFile(Context context, Uri UriTree, String path) {

        DocumentFile lastfile = null;
        String cutedpath = cutPathLP(path);

        if(cutedpath!=null) {

            DocumentFile newfile = DocumentFile.fromTreeUri(context, UriTree);

            //Jezeli głębszy patch
            int separators = cutedpath.length() - cutedpath.replace("/", "").length();

            if(separators != 0) {

                try {
                    // Each step looks one name up in the previous result; if a middle segment is
                    // missing, findFile returns null and the next step throws, which the catch
                    // turns into null.
                    for (int a = 0; a < separators + 1; a++) {

                        lastfile = newfile.findFile(cutedpath.split("/")[a]);
                        newfile = lastfile;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            //Jezeli root
            else {
                // An empty relative path means the mount root itself; a single name is looked up
                // directly below the root.
                if (cutedpath.equals("")) {
                    lastfile = newfile;
                }
                else {
                    lastfile = newfile.findFile(cutedpath);
                }
            }
        }
        return lastfile;
    }

    /**
     * Resolves the parent directory through the tree and creates one directory with the file's
     * name there; it is false when there is no tree, the parent does not resolve, or creation
     * returns null.
     */
    public static boolean mkdir(Context context, Uri UriTree, String path) {

        boolean mkdirsuccess = false;

        File newdirfile = new File(path);

        if (UriTree != null) {

            DocumentFile documentfile = getFile(context, UriTree, newdirfile.getParent());

            if(documentfile != null) {

                DocumentFile newdocumentfile = documentfile.createDirectory(newdirfile.getName());

                if(newdocumentfile != null) {

                    mkdirsuccess = true;
                }
            }
        }
        return mkdirsuccess;
    }

    /**
     * Creates each directory of destpath below cutedpath, one level at a time. For example,
     * cutedpath "/s/X/A" and destpath "/s/X/A/B/C" leave "/B/C", so B and then C are made. Any
     * exception returns false.
     */
    public static boolean mkdirs(Context context, Uri UriTree, String destpath, String cutedpath) {

        boolean mkdirsuccess = true;
        DocumentFile documentfile;
        DocumentFile newdocumentfile;

        if (UriTree != null) {
            try {
                // Splitting on the literal cutedpath leaves the remainder as element [1]; when
                // destpath is cutedpath itself there is no such element, and the catch makes the
                // result false.
                String cuteddestpath = destpath.split(Pattern.quote(cutedpath))[1];

                //Jezeli głębszy patch
                int separators = cuteddestpath.length() - cuteddestpath.replace("/", "").length();

                for (int i=0; i < separators; i++) {

                    // The current parent is resolved again from the tree root on every level,
                    // because cutedpath grows by one segment after each pass.
                    documentfile = getFile(context, UriTree, cutedpath);

                    if(documentfile != null) {

                        // A level that already exists on disk is skipped rather than created, so
                        // existing directories do not count as failures.
                        if(!(new File(cutedpath + "/" + cuteddestpath.split("/")[i+1]).exists())) {

                            if(documentfile.createDirectory(cuteddestpath.split("/")[i+1]) == null) {

                                mkdirsuccess = false;
                            }
                        }
                    }
                    else {

                        mkdirsuccess = false;
                    }
                    // The path advances even after a failed level, so later levels are still
                    // tried, though the result stays false.
                    cutedpath = cutedpath + "/" + cuteddestpath.split("/")[i+1];
                }
            } catch (Throwable ignored) {
                mkdirsuccess = false;
            }
        }
        else {
            mkdirsuccess = false;
        }
        return mkdirsuccess;
    }

    /**
     * Creates an empty document with the given MIME type in the parent directory resolved through
     * the tree; the provider may adjust the display name.
     */
    public static boolean createNewFile(Context context, Uri UriTree, String mimetype, String path) {

        boolean createsuccess = false;

        File newfile = new File(path);

        if (UriTree != null) {

            DocumentFile documentfile = getFile(context, UriTree, newfile.getParent());

            if(documentfile != null) {

                System.out.println("newFile : " + documentfile.getUri().getPath());

                DocumentFile newdocumentfile = documentfile.createFile(mimetype, newfile.getName());

                if(newdocumentfile != null) {

                    createsuccess = true;
                }
            }
        }
        return createsuccess;
    }

    /**
     * DocumentFile.renameTo takes a display name, so topath is used as the new name of the
     * resolved document within its parent.
     */
    public static boolean renameTo(Context context, Uri UriTree, String frompath, String topath) {

        boolean renamesucsess = false;

        if (UriTree != null) {

            DocumentFile documentfile = getFile(context, UriTree, frompath);

            if(documentfile != null) {

                if(documentfile.renameTo(topath)) {

                    renamesucsess = true;
                }
            }
        }
        return renamesucsess;
    }

    /**
     * True only when the path resolves in the tree and the provider reports the delete succeeded;
     * a missing file gives false.
     */
    public static boolean delete(Context context, Uri UriTree, String path) {

        boolean deletesuccess = false;

        if (UriTree != null) {

            DocumentFile documentfile = getFile(context, UriTree, path);

            if(documentfile != null) {

                if(documentfile.delete()) {

                    deletesuccess = true;
                }
            }
        }

        return deletesuccess;
    }

    /**
     * Opens the resolved document for writing through the ContentResolver; the caller owns the
     * stream and must close it, and any failure yields null.
     */
    public static OutputStream getOutputStream(Context context, Uri UriTree, String path) {

        OutputStream outputStream = null;

        if (UriTree != null) {

            DocumentFile documentfile = getFile(context, UriTree, path);

            Uri fileUri = null;

            if(documentfile != null) {

                fileUri = documentfile.getUri();
            }

            if(fileUri != null) {

                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    outputStream = contentResolver.openOutputStream(fileUri);
                } catch (Throwable ignored) {}
            }
        }
        return outputStream;
    }

    /**
     * Returns true at once when ordinary File.canWrite succeeds; otherwise asks the granted tree,
     * on API 21 and above only.
     */
    @SuppressWarnings("deprecation")
    public static boolean canWrite(Context context, Uri UriTree, String filepath) {

        // Starts true so that the ordinary write check alone can decide the result.
        boolean canwrite = true;

        File file = new File(filepath);

        //Jak nie mamy normalnego dostępu do zapisu
        if (!file.canWrite()) {

            //Jak może mieć rursawa appke zewnetrzna (api 21+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && UriTree != null) {

                //wzionć drzewo
                DocumentFile tree = DocumentFile.fromTreeUri(context, UriTree);

                // "/" is never resolved through the tree and counts as not writable.
                if(!filepath.equals("/")) {

                    // The tree is trusted only for a document inside the granted tree, on a known
                    // external mount and not on primary external storage; in that case the
                    // document's own canWrite decides.
                    DocumentFile filetocheck = getFile(context, UriTree, filepath);

                    //Jak chcemy pisać w rootowym zwennetrznym
                    if(filetocheck != null && filetocheck.getUri().getPath().startsWith(tree.getUri().getPath()) && !filepath.startsWith(Environment.getExternalStorageDirectory().getPath()) && FileIOService.startsWithExternalMount(filepath)) {

                        //Jak mamy dostęp w drzewie
                        canwrite = filetocheck.canWrite();
                    }
                    else {

                        // Any path that fails one of those conditions is reported as not writable.
                        canwrite = false;
                    }
                }
                else {
                    canwrite = false;
                }
            }
            else {
                canwrite = false;
            }
        }
        return canwrite;
    }

}

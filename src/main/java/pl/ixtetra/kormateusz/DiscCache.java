/*
 * Caches thumbnails as PNG files in the app's cache directory, keyed by the source file's name
 * plus its last-modified time. Editing the source therefore yields a new key, and the older entry
 * is no longer looked up.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DiscCache {

    public static void addBitmapToDiskCache(Context context, String path, Bitmap bitmap) {
        File myDir = new File(context.getCacheDir().getPath());
        File source = new File(path);
        // For photo.jpg with lastModified 1700, the cache file is photo.jpg.1700; a missing source
        // gives lastModified 0.
        File file = new File(myDir, source.getName()+"."+source.lastModified());
        // An existing entry is never rewritten.
        if (!file.exists()) {
            BufferedOutputStream bout = null;
            try {
                bout = new BufferedOutputStream(new FileOutputStream(file));
                if (bout != null){
                    // PNG is lossless, so the quality value 50 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, bout);
                    bout.flush();
                    bout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap getBitmapFromDiscCache(Context context, String path){
        Bitmap thumb=null;
        File myDir = new File(context.getCacheDir().getPath());
        File source = new File(path);
        File file= new File(myDir, source.getName()+"."+source.lastModified());
        // Returns null on a miss or when the file cannot be decoded.
        if(file.exists()) thumb = BitmapFactory.decodeFile(file.getPath());
        return thumb;
    }
}

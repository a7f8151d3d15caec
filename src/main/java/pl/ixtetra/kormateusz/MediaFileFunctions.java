package pl.ixtetra.kormateusz;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

/**
 * Writing and deleting on a removable card on Android 4.4, where apps may not do it directly,
 * through the MediaStore files provider, which may. Both run on worker threads.
 */
public class MediaFileFunctions {

	/**
	 * An OutputStream that writes the file at path, through the provider row for that path (added
	 * when there is none). Null when no stream can be had.
	 */
	public static OutputStream getOutputStreamKK(Context context, String path) {
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri filesUri = MediaStore.Files.getContentUri("external");
			Uri uri = null;
			Cursor cursor = resolver.query(filesUri, new String[] {BaseColumns._ID},
					MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					uri = ContentUris.withAppendedId(filesUri, cursor.getLong(0));
				}
				cursor.close();
			}
			if (uri == null) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				uri = resolver.insert(filesUri, values);
			}
			if (uri == null) {
				return null;
			}
			return resolver.openOutputStream(uri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Deletes the file or empty folder at path through the provider, which removes it from the
	 * disk with its row. A path without a row gets one first. True when the path is gone.
	 */
	public static boolean deleteKK(Context context, String path) {
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri filesUri = MediaStore.Files.getContentUri("external");
			String where = MediaStore.MediaColumns.DATA + "=?";
			String[] args = new String[] {path};
			resolver.delete(filesUri, where, args);
			if (new File(path).exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				resolver.insert(filesUri, values);
				resolver.delete(filesUri, where, args);
			}
			return !new File(path).exists();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

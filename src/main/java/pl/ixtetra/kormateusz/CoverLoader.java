package pl.ixtetra.kormateusz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Album covers embedded in music files, for the file list, read off the UI thread and kept in
 * DiscCache.
 */
public class CoverLoader {

	private Context context;

	public CoverLoader(Context context) {
		this.context = context;
	}

	/**
	 * Shows the music icon at once and the cover, if the file has one, sized to the view's layout
	 * width. The cover is set only while the view still shows this path and the icon set here
	 * (rows are recycled; the path goes in a keyed tag, the plain tag is the adapter's).
	 */
	public void loadBitmap(final String path, final ImageView view) {
		view.setImageResource(R.drawable.music);
		view.setTag(R.id.thumbnailpath, path);
		final Drawable placeholder = view.getDrawable();
		final int size = Math.max(view.getLayoutParams().width, 1);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = DiscCache.getBitmapFromDiscCache(context, path);
				if (bitmap == null) {
					byte[] art = null;
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(path);
						art = retriever.getEmbeddedPicture();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						retriever.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (art != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(art, 0, art.length, options);
						options.inSampleSize = ThumbnailLoader.sampleSize(options, size, size);
						options.inJustDecodeBounds = false;
						bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeByteArray(art, 0, art.length, options),
								size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						if (bitmap != null) {
							DiscCache.addBitmapToDiskCache(context, path, bitmap);
						}
					}
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && path.equals(view.getTag(R.id.thumbnailpath)) && view.getDrawable() == placeholder) {
					view.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}

package pl.ixtetra.kormateusz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Thumbnails of pictures and videos for the file list, made off the UI thread and kept in
 * DiscCache.
 */
public class ThumbnailLoader {

	private Context context;

	public ThumbnailLoader(Context context) {
		this.context = context;
	}

	/**
	 * Shows the plain icon at once and the thumbnail when it is made, sized to the view's layout
	 * width. Rows are recycled, so the thumbnail is set only while the view still shows this path
	 * and the icon set here; the plain tag belongs to the adapter, so the path goes in a keyed tag.
	 */
	public void loadBitmap(final String path, final ImageView view) {
		String name = path.toLowerCase();
		final boolean video = name.endsWith(".avi") || name.endsWith(".3gp") || name.endsWith(".mp4")
				|| name.endsWith(".flv") || name.endsWith(".mkv");
		view.setImageResource(video ? R.drawable.video : R.drawable.image);
		view.setTag(R.id.thumbnailpath, path);
		final Drawable placeholder = view.getDrawable();
		final int size = Math.max(view.getLayoutParams().width, 1);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = DiscCache.getBitmapFromDiscCache(context, path);
				if (bitmap == null) {
					if (video) {
						bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
					} else {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, options);
						options.inSampleSize = sampleSize(options, size, size);
						options.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(path, options);
					}
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					if (bitmap != null) {
						DiscCache.addBitmapToDiskCache(context, path, bitmap);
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

	/**
	 * The largest power of two by which a picture of the measured size can be subsampled while both
	 * its sides stay at least width and height.
	 */
	static int sampleSize(BitmapFactory.Options measured, int width, int height) {
		int sample = 1;
		while (measured.outWidth / (sample * 2) >= width && measured.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}
}

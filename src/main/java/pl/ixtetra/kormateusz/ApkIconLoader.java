package pl.ixtetra.kormateusz;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Icons of .apk files for the file list, read from the archive off the UI thread and kept in
 * DiscCache.
 */
public class ApkIconLoader {

	private Context context;

	public ApkIconLoader(Context context) {
		this.context = context;
	}

	/**
	 * Shows the apk icon at once, then the package's own icon drawn at sizePx, with the view made
	 * that size. It is set only while the view still shows this path and the icon set here (rows
	 * are recycled, and the adapter gives the view its full size again on each bind; the path goes
	 * in a keyed tag, the plain tag is the adapter's).
	 */
	public void loadApkIcon(final String path, final ImageView view, final int sizePx) {
		view.setImageResource(R.drawable.apk);
		view.setTag(R.id.thumbnailpath, path);
		final Drawable placeholder = view.getDrawable();
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = DiscCache.getBitmapFromDiscCache(context, path);
				if (bitmap == null) {
					try {
						PackageManager pm = context.getPackageManager();
						PackageInfo info = pm.getPackageArchiveInfo(path, 0);
						if (info != null) {
							// The archive's resources are found only through these two paths.
							ApplicationInfo appinfo = info.applicationInfo;
							appinfo.sourceDir = path;
							appinfo.publicSourceDir = path;
							Drawable icon = appinfo.loadIcon(pm);
							bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
							icon.setBounds(0, 0, sizePx, sizePx);
							icon.draw(new Canvas(bitmap));
							DiscCache.addBitmapToDiskCache(context, path, bitmap);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && path.equals(view.getTag(R.id.thumbnailpath)) && view.getDrawable() == placeholder) {
					view.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
					view.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}

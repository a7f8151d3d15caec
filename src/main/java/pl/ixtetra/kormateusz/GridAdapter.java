/*
 * Fills each grid cell's ImageView from one string array entry, in one of three modes set at
 * construction. Mode 0 reads each entry as a color string and paints the cell background. Mode 1
 * maps icon keys to drawables, choosing a dark or white variant from a dark-theme flag. Mode 2
 * ignores the string contents and takes the drawable at the same position from a typed array
 * resource. The theme flag is read from shared preferences only in the constructor, so a changed
 * preference shows only after a new adapter is built.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class GridAdapter extends BaseAdapter {
    private Context context;
    private final String[] image;
    private SharedPreferences preferences;
    /**
     * Chooses both the layout inflated and how an entry is turned into an image: 0 for colors, 1
     * for named icons, 2 for the typed array.
     */
    private int mode;
    private boolean usedarktheme;
    /**
     * Reassigned on every getView call, so it only ever refers to the most recently bound cell.
     */
    private ImageView imageView;
    private static final String PREFERENCES_NAME = "Preferences";
    private static final String DARKTHEME_CHECKBOX = "usedarktheme";

    public GridAdapter(Context context, String[] image, int mode) {
        this.context = context;
        this.image = image;
        this.mode = mode;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        // A missing key counts as false, so the light-theme path, which shows the dark icons, is
        // the default.
        usedarktheme = preferences.getBoolean(DARKTHEME_CHECKBOX, false);
    }

    @Override
    public int getCount() {
        // The cell count comes straight from the array, so an empty array gives an empty grid.
        return image.length;
    }

    @Override
    public Object getItem(int position) {
        // Positions index the image array directly, so callers get no item object or stable id
        // from this adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View child, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is picked only when a new view is inflated. A recycled view is reused as it
        // is, which works because mode does not change after construction.
        if (child == null) {
            if (mode == 0) {
                child = inflater.inflate(R.layout.gridcolors, null);
            } else {
                child = inflater.inflate(R.layout.gridimages, null);
            }
        }

        // The image view is looked up again on each call, because recycled cells arrive with an
        // image from an earlier position.
        imageView = (ImageView) child.findViewById(R.id.grid_item_image);

        if (mode == 0) {
            // An entry such as "#FF0000" paints the cell red. Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            imageView.setBackgroundColor(Color.parseColor(image[position]));
        } else if (mode == 1) {
            // Each known book key has a pair of drawables. When usedarktheme is false the _dark
            // drawable is shown, and when it is true the _white one is. For example, "usb_book"
            // under the dark theme gives usb_book_white.
            if (image[position].equals("music_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.music_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.music_book_white);
                }
            } else if (image[position].equals("storage_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.storage_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.storage_book_white);
                }
            } else if (image[position].equals("download_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.download_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.download_book_white);
                }
            } else if (image[position].equals("camera_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.camera_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.camera_book_white);
                }
            } else if (image[position].equals("bluetooth_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.bluetooth_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.bluetooth_book_white);
                }
            } else if (image[position].equals("bin_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.bin_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.bin_book_white);
                }
            } else if (image[position].equals("cloud_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.cloud_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.cloud_book_white);
                }
            } else if (image[position].equals("documents_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.documents_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.documents_book_white);
                }
            } else if (image[position].equals("heart_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.heart_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.heart_book_white);
                }
            } else if (image[position].equals("image_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.image_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.image_book_white);
                }
            } else if (image[position].equals("star_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.star_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.star_book_white);
                }
            } else if (image[position].equals("usb_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.usb_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.usb_book_white);
                }
            } else if (image[position].equals("phone_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.phone_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.phone_book_white);
                }
            } else if (image[position].equals("work_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.work_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.work_book_white);
                }
            } else if (image[position].equals("video_book")) {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.video_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.video_book_white);
                }
            } else if (image[position].equals("normal")) {
                imageView.setImageResource(R.drawable.mtd);
            } else if (image[position].equals("custom")) {
                imageView.setImageResource(R.drawable.custom);
            } else if (image[position].equals("flat")) {
                imageView.setImageResource(R.drawable.classic);
            } else {
                if (!usedarktheme) {
                    imageView.setImageResource(R.drawable.folder_book_dark);
                } else {
                    imageView.setImageResource(R.drawable.folder_book_white);
                }
            }
        } else if (mode == 2) {
            // The typed array is indexed by grid position, so it should have at least as many
            // entries as the image array.
            TypedArray imgs = child.getResources().obtainTypedArray(R.array.bookmarks_imagery);
            imageView.setImageResource(imgs.getResourceId(position, 0));
            // Releases the TypedArray once its one resource id has been read. It is obtained again
            // on each call instead of being cached.
            imgs.recycle();
        }
        return child;
    }
}

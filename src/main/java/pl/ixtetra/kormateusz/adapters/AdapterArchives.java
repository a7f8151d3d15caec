/*
 * Binds the entry names of one archive to list rows. Each row gets an icon chosen from the entry
 * name and the icon style preference, and, when the archive path ends in .zip, the file's size and
 * modification time read from the archive itself. getView inflates or recycles a row, caches its
 * child views in a ViewHolder, applies the light or dark text palette, picks the icon, fills
 * label, size and date, and paints the selection background. Selection state lives in
 * checkedFiles, keyed by list position. toggleChecked and allToggleChecked change it, and
 * stopSelecting and getCheckedItemPositions read it back. Clicks on a row's icon and menu button
 * go to the listeners set through the two setters, with the row position stored as the clicked
 * view's tag.
 */
package pl.ixtetra.kormateusz.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.ixtetra.kormateusz.FileFunction;
import pl.ixtetra.kormateusz.R;

/**
 * Items are raw entry names of the kind ZipEntry takes, where a trailing '/' marks a directory.
 */
public class AdapterArchives extends ArrayAdapter<String> {

    /**
     * Opened in the constructor; getView registers a change listener on it so icon style, label
     * wrapping and text colour follow later edits.
     */
    private SharedPreferences preferences;
    private static final String PREFERENCES_NAME = "Preferences";
    private static final String ICONS_STYLE = "icons_style";
    private static final String FULLFILENAME_CHECKBOX = "fullfilename";
    private static final String ACTIVE_FILELIST_LIST_TEXT = "activefilelist_list_text";
    /**
     * Cached copies of the three preferences, refreshed by the listener in getView; their defaults
     * match the constructor's reads.
     */
    private String icons_style;
    private boolean fullfilename;
    private String activefilelist_list_text;
    /**
     * Entry name of the row currently being bound; assigned at the top of getView and read
     * throughout that call.
     */
    private String item;
    private int resource;
    /**
     * Path of the archive itself, not of an entry. Its .zip suffix enables the size and date
     * lookups, and getTime and getSize reopen it by this path.
     */
    private String mode;
    /**
     * Index of the last item, fixed at construction; getView compares positions against it to
     * decide which row shows the bottom spacer.
     */
    private int listsize;
    /**
     * Icon edge in density-independent units, converted to pixels into imagesize when a row is
     * first inflated.
     */
    private int icon_size;
    private View.OnClickListener onItemMenuClickListener;
    private View.OnClickListener onIconClickListener;
    /**
     * Replaced by the constructor argument; getView compares full entry names against it to fade
     * icons.
     */
    ArrayList<String> hiddenelements = new ArrayList<>();
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Translucent highlight chosen in getView from the text palette just before the same call
     * paints a checked row with it.
     */
    private int selectionColor;
    /**
     * Keys are list positions 0..size-1, seeded false by the constructor.
     */
    private HashMap<Integer, Boolean> checkedFiles = new HashMap<>();
    /**
     * Icon edge in pixels, derived from icon_size and screen density in getView.
     */
    private int imagesize;
    String typeview;

    /**
     * absolutepath is the archive's own path, used to reopen it for sizes and dates. viewtype
     * "simplelist" hides size and date. hidden lists entry names drawn faded. Every position starts
     * unchecked.
     */
    public AdapterArchives(Context context, int resource, List<String> objects, String absolutepath, int iconsize, String viewtype, ArrayList<String> hidden) {
        super(context, resource, objects);
        this.mode = absolutepath;
        // For three items listsize is 2; for one item it is 0, so that single row takes the
        // position == 0 branch and shows only the top spacer.
        this.listsize = objects.size() - 1;
        this.icon_size = iconsize;
        this.typeview = viewtype;
        // These defaults must match those in the change listener in getView, or an unset
        // preference would read differently in the two places.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        icons_style = preferences.getString(ICONS_STYLE, "normal");
        fullfilename = preferences.getBoolean(FULLFILENAME_CHECKBOX, false);
        activefilelist_list_text = preferences.getString(ACTIVE_FILELIST_LIST_TEXT, "#d9000000");
        this.resource = resource;
        this.hiddenelements = hidden;
        // Seeds a false entry for every position; toggleChecked and getCheckedItemPositions unbox
        // these values and depend on each index being present.
        for (int i = 0; i < objects.size(); i++) {
            checkedFiles.put(i, false);
        }
    }

    /**
     * Holds a row's child views so a recycled row skips findViewById; stored on the row with
     * setTag and fetched with getTag.
     */
    static class ViewHolder {
        LinearLayout rowlayout;
        TextView label;
        TextView size;
        TextView date;
        View topmargin;
        View bottommargin;
        ImageView ikonka;
        ImageButton context_menu;
        LinearLayout dataandsize;
        LinearLayout iconlayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // If getItem throws, the exception is printed and item keeps the value from the
            // previous call.
            item = getItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Re-reads only the preference named by key and calls notifyDataSetChanged, which makes
        // the list bind its rows again with the new value. Keys other than these three are
        // ignored.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals(ICONS_STYLE)) {
                    icons_style = preferences.getString(ICONS_STYLE, "normal");
                    notifyDataSetChanged();
                } else if (key.equals(FULLFILENAME_CHECKBOX)) {
                    fullfilename = preferences.getBoolean(FULLFILENAME_CHECKBOX, false);
                    notifyDataSetChanged();
                } else if (key.equals(ACTIVE_FILELIST_LIST_TEXT)) {
                    activefilelist_list_text = preferences.getString(ACTIVE_FILELIST_LIST_TEXT, "#d9000000");
                    notifyDataSetChanged();
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(listener);
        final LinearLayout RowView;
        final ViewHolder viewHolder;
        // A null convertView means there is no row to reuse, so a LinearLayout wrapper is built
        // and the row layout inflated into it with attachToRoot true; recycled rows are cast back
        // to that same wrapper type.
        if (convertView == null) {
            RowView = new LinearLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, RowView, true);
            viewHolder = new ViewHolder();
            viewHolder.rowlayout = (LinearLayout) RowView.findViewById(R.id.rowlayout);
            viewHolder.iconlayout = (LinearLayout) RowView.findViewById(R.id.iconlayout);
            float scalesize = getContext().getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding: 48 at density 2.0 gives 48 * 2.0 + 0.5 = 96.5,
            // truncated to 96. This runs only on inflation; recycled rows use the field as last
            // computed.
            imagesize = (int) (icon_size * scalesize + 0.5f);
            viewHolder.iconlayout.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
            viewHolder.dataandsize = (LinearLayout) RowView.findViewById(R.id.dataandsize);
            // simplelist hides size and date for the row's whole life; later code also skips the
            // archive lookups in this mode.
            if (typeview.equals("simplelist")) {
                viewHolder.dataandsize.setVisibility(View.GONE);
            }
            viewHolder.label = (TextView) RowView.findViewById(R.id.label);

            viewHolder.topmargin = RowView.findViewById(R.id.topmargin);
            viewHolder.bottommargin = RowView.findViewById(R.id.bottommargin);
            viewHolder.ikonka = new ImageView(getContext());
            viewHolder.ikonka = (ImageView) RowView.findViewById(R.id.icon);
            // Kept non-focusable so the list row itself can still receive item clicks.
            viewHolder.ikonka.setFocusable(false);
            viewHolder.ikonka.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read at click time, so a listener set after the row
                    // was built still takes effect; with none set the click is dropped.
                    if (AdapterArchives.this.onIconClickListener != null) {
                        AdapterArchives.this.onIconClickListener.onClick(v);
                    }
                }
            });
            viewHolder.size = (TextView) RowView.findViewById(R.id.size);
            viewHolder.date = (TextView) RowView.findViewById(R.id.date);
            viewHolder.context_menu = (ImageButton) RowView.findViewById(R.id.context_menu);
            viewHolder.context_menu.setFocusable(false);
            viewHolder.context_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same click-time lookup as the icon, using the menu listener field.
                    if (AdapterArchives.this.onItemMenuClickListener != null) {
                        AdapterArchives.this.onItemMenuClickListener.onClick(v);
                    }
                }
            });
            RowView.setTag(viewHolder);
        } else { //view already defined, retrieve view holder
            RowView = (LinearLayout) convertView;
            viewHolder = (ViewHolder) RowView.getTag();
        }

        // Only a text colour of #ffffffff, compared case-insensitively, selects the light palette;
        // any other value, including the default #d9000000, gets dark labels. #33ffffff is white
        // at alpha 0x33, about 20% opacity.
        if (activefilelist_list_text.toLowerCase().equals("#ffffffff")) {
            viewHolder.label.setTextColor(getContext().getResources().getColor(R.color.lightlabel));
            viewHolder.size.setTextColor(getContext().getResources().getColor(R.color.lightsublabel));
            viewHolder.date.setTextColor(getContext().getResources().getColor(R.color.lightsublabel));
            viewHolder.context_menu.setImageResource(R.drawable.menu_white);
            viewHolder.context_menu.setBackgroundResource(R.drawable.light_ripple_borderless_listcontextmenu);
            selectionColor = Color.parseColor("#33ffffff");
        } else {
            viewHolder.label.setTextColor(getContext().getResources().getColor(R.color.darklabel));
            viewHolder.size.setTextColor(getContext().getResources().getColor(R.color.darksublabel));
            viewHolder.date.setTextColor(getContext().getResources().getColor(R.color.darksublabel));
            viewHolder.context_menu.setImageResource(R.drawable.menu_dark);
            viewHolder.context_menu.setBackgroundResource(R.drawable.dark_ripple_borderless_listcontextmenu);
            selectionColor = Color.parseColor("#33000000");
        }

        // The first row shows a top spacer, the last row a bottom spacer, the rest neither. Both
        // visibilities are set in every branch because a recycled row may carry the previous
        // position's state.
        if (position == 0) {
            viewHolder.topmargin.setVisibility(View.VISIBLE);
            viewHolder.bottommargin.setVisibility(View.GONE);
        } else if (position == listsize) {
            viewHolder.bottommargin.setVisibility(View.VISIBLE);
            viewHolder.topmargin.setVisibility(View.GONE);
        } else {
            viewHolder.topmargin.setVisibility(View.GONE);
            viewHolder.bottommargin.setVisibility(View.GONE);
        }
        // Built only for its name: isDirectory is true when the name ends with '/', so 'docs/' is
        // a folder and 'docs/a.txt' is not.
        ZipEntry file = new ZipEntry(item);
        if (file.isDirectory()) {
            // In the normal style the folder picture follows the text colour: the dark folder only
            // for the exact default #d9000000, and the light folder for any other colour.
            viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
            if (icons_style.equals("normal")) {
                if (activefilelist_list_text.toLowerCase().equals("#d9000000")) {
                    viewHolder.ikonka.setImageResource(R.drawable.folder);
                } else {
                    viewHolder.ikonka.setImageResource(R.drawable.folder_light);
                }
            } else if (icons_style.equals("flat")) {
                viewHolder.ikonka.setImageResource(R.drawable.folder_classic);
            } else if (icons_style.equals("custom")) {
                // Custom icons are read from a PNG under external storage on each bind. If the
                // file is absent or BitmapFactory cannot decode it, bm is null and the built-in
                // normal icon is shown instead.
                Bitmap bm;
                if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/folder.png").exists()) {
                    bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/folder.png");
                } else {
                    bm = null;
                }
                if (bm != null) {
                    viewHolder.ikonka.setImageBitmap(bm);
                } else {
                    viewHolder.ikonka.setImageResource(R.drawable.folder);
                }
            }
        } else {
            // Extensions are tested in order on the lowercased name, and the first matching branch
            // wins; 'Report.DOCX' becomes 'report.docx' and takes this branch. Each branch repeats
            // the normal, flat and custom pattern with its own icon name. A style value other than
            // those three sets no image, so the view keeps what it showed before.
            if (item.toLowerCase().endsWith(".doc") || item.toLowerCase().endsWith(".docx")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.doc);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.doc_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/doc.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/doc.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.doc);
                    }
                }
            } else if (item.toLowerCase().endsWith(".xls") || item.toLowerCase().endsWith(".xlsx")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.xls);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.xls_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/xls.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/xls.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.xls);
                    }
                }
            } else if (item.toLowerCase().endsWith(".ppt") || item.toLowerCase().endsWith(".pptx")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.ppt);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.ppt_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/ppt.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/ppt.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.ppt);
                    }
                }
            } else if (item.toLowerCase().endsWith(".txt") || item.toLowerCase().endsWith(".rtf") || item.toLowerCase().endsWith(".xml") || item.toLowerCase().endsWith(".java") || item.toLowerCase().endsWith(".css")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.text);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.text_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/text.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/text.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.text);
                    }
                }
            } else if (item.toLowerCase().endsWith(".mp3") || item.toLowerCase().endsWith(".wma") || item.toLowerCase().endsWith(".m4a") || item.toLowerCase().endsWith(".ogg") || item.toLowerCase().endsWith(".ape") || item.toLowerCase().endsWith(".wav")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.music);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.music_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/music.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/music.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.music);
                    }
                }
            } else if (item.toLowerCase().endsWith(".apk")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.apk);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.apk_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/apk.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/apk.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.apk);
                    }
                }
            } else if (item.toLowerCase().endsWith(".pdf")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.pdf);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.pdf_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/pdf.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/pdf.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.pdf);
                    }
                }
            } else if (item.toLowerCase().endsWith(".jpg") || item.toLowerCase().endsWith(".png") || item.toLowerCase().endsWith(".jpeg") || item.toLowerCase().endsWith(".bmp") || item.toLowerCase().endsWith(".gif")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.image);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.image_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/image.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/image.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.image);
                    }
                }
            } else if (item.toLowerCase().endsWith(".avi") || item.toLowerCase().endsWith(".3gp") || item.toLowerCase().endsWith(".mp4") || item.toLowerCase().endsWith(".flv") || item.toLowerCase().endsWith(".mkv")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.video);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.video_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/video.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/video.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.video);
                    }
                }
            } else if (item.toLowerCase().endsWith(".rar") || item.toLowerCase().endsWith(".zip") || item.toLowerCase().endsWith(".tar") || item.toLowerCase().endsWith(".tar.gz")) {

                // Only the full suffix '.tar.gz' matches here; a name ending in a plain '.gz'
                // reaches the final else and gets the noname icon.
                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.archive);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.archive_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/archive.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/archive.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.archive);
                    }
                }
            } else if (item.toLowerCase().endsWith(".epub") || item.toLowerCase().endsWith(".djv") || item.toLowerCase().endsWith(".djvu")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.book);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.book_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/book.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/book.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.book);
                    }
                }
            } else if (item.toLowerCase().endsWith(".html") || item.toLowerCase().endsWith(".htm")) {

                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.html);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.html_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/html.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/html.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.html);
                    }
                }
            } else {

                // Reached by any file name with none of the listed extensions, including names
                // with no dot at all.
                viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
                if (icons_style.equals("normal")) {
                    viewHolder.ikonka.setImageResource(R.drawable.noname);
                } else if (icons_style.equals("flat")) {
                    viewHolder.ikonka.setImageResource(R.drawable.noname_classic);
                } else if (icons_style.equals("custom")) {
                    Bitmap bm;
                    if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/noname.png").exists()) {
                        bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/noname.png");
                    } else {
                        bm = null;
                    }
                    if (bm != null) {
                        viewHolder.ikonka.setImageBitmap(bm);
                    } else {
                        viewHolder.ikonka.setImageResource(R.drawable.noname);
                    }
                }
            }
        }

        // true lets a long label wrap over several lines; false keeps it to one. Set on every bind
        // because the view may be recycled.
        if (fullfilename) {
            viewHolder.label.setSingleLine(false);
        } else {
            viewHolder.label.setSingleLine(true);
        }
        // Shows only the last path segment: 'docs/report.pdf' gives 'report.pdf', and 'docs/sub/'
        // gives 'sub' because File drops the trailing separator.
        viewHolder.label.setText(new File(file.getName()).getName());

        // Only archive paths ending in .zip, in any case, get a size and date per entry. For any
        // other archive the date is hidden and the size field shows the full entry name instead.
        if ((mode.toLowerCase().endsWith(".zip"))) {
            if (file.isDirectory()) {
                viewHolder.size.setText(R.string.folder);
            } else {
                if (!typeview.equals("simplelist")) {
                    // Opens the archive for this one entry. -1 comes back when the entry or its
                    // size is unknown and is passed to FileFunction.getBytesSize unchanged.
                    long bytes = getSize(file.getName());
                    viewHolder.size.setText(FileFunction.getBytesSize(bytes));
                }
            }
            if (!typeview.equals("simplelist")) {
                // Read for folders as well as files. The pattern gives the day, the month name
                // abbreviated in the device locale, a four-digit year and 24-hour time.
                Date lastModDate = new Date(getTime(file.getName()));
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
                String formattedDateString = formatter.format(lastModDate);
                viewHolder.date.setText(formattedDateString);
            }
        } else {
            // Never set back to VISIBLE; mode is fixed per adapter, so every row of this adapter
            // takes the same branch.
            viewHolder.date.setVisibility(View.GONE);
            viewHolder.size.setText(file.getName());
        }

        // Compares the full entry name, not the shortened label. 120 of 255 draws the icon at
        // about 47% opacity; both branches set alpha because the row may be recycled.
        if (hiddenelements.contains(file.getName())) {
            viewHolder.ikonka.setAlpha(120);
        } else {
            viewHolder.ikonka.setAlpha(255);
        }

        // checkedFiles is keyed by list position. A position with no entry leaves the row's
        // current background unchanged. A transparent background clears a highlight left by a
        // recycled row.
        Boolean checked = checkedFiles.get(position);
        if (checked != null) {
            if (checked) {
                viewHolder.rowlayout.setBackgroundColor(selectionColor);
            } else {
                viewHolder.rowlayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Position tags let the forwarded click listeners call getTag() to learn which row was
        // clicked; reset on each bind since rows are reused.
        viewHolder.context_menu.setTag(position);
        viewHolder.ikonka.setTag(position);

        return RowView;
    }

    /**
     * Flips the flag at position and redraws. The position must already be in checkedFiles, as the
     * constructor ensures for 0..size-1, or unboxing the missing value throws
     * NullPointerException.
     */
    public void toggleChecked(int position) {
        if (checkedFiles != null) {
            if (checkedFiles.get(position)) {
                checkedFiles.put(position, false);
            } else {
                checkedFiles.put(position, true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets position to checked whatever its current state, so calling it for every position
     * selects all rows without unselecting any that were already selected.
     */
    public void allToggleChecked(int position) {
        checkedFiles.put(position, true);
        notifyDataSetChanged();
    }

    /**
     * true when no position is checked, including when checkedFiles is empty; false as soon as any
     * one is checked.
     */
    public boolean stopSelecting() {
        return !checkedFiles.containsValue(true);
    }

    /**
     * Walks keys 0..size-1 in order, so the result is ascending: flags {0: false, 1: true, 2:
     * true} give [1, 2]. It depends on the keys being exactly those indices, as seeded in the
     * constructor.
     */
    public List<Integer> getCheckedItemPositions() {
        List<Integer> checkedItemPositions = new ArrayList<>();
        for (int i = 0; i < checkedFiles.size(); i++) {
            if (checkedFiles.get(i)) {
                checkedItemPositions.add(i);
            }
        }
        return checkedItemPositions;
    }

    /**
     * Reads the entry's modification time by reopening the archive at mode on every call. If the
     * name is not found, with or without a leading "/", a fresh ZipEntry is used, whose getTime()
     * returns -1. An archive that cannot be opened also yields -1. The row then shows the date one
     * millisecond before the epoch.
     */
    private long getTime(String name) {
        // A missing or unreadable archive raises IOException here, and -1 is returned before any
        // entry lookup.
        ZipFile file = null;
        try {
            file = new ZipFile(mode);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // The name is looked up first without a leading slash, then with one: '/a.txt' tries
        // 'a.txt' and then '/a.txt', so entries stored either way are found.
        if (name.startsWith("/")) {
            name = name.substring(1, name.length());
        }
        ZipEntry entry = file.getEntry(name);
        if (entry == null) {
            entry = file.getEntry("/" + name);
        }
        if (entry == null) {
            entry = new ZipEntry(name);
        }
        long time = entry.getTime();
        try {
            // Each call opens its own ZipFile, so it is closed here; a failure to close is only
            // printed and the time is still returned.
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Same lookup as getTime, but returns the uncompressed size. A missing entry, one whose size
     * is not recorded, or an archive that cannot be opened yields -1.
     */
    private long getSize(String name) {
        ZipFile file = null;
        try {
            file = new ZipFile(mode);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // Same two-step name lookup as in getTime.
        if (name.startsWith("/")) {
            name = name.substring(1, name.length());
        }
        ZipEntry entry = file.getEntry(name);
        if (entry == null) {
            entry = file.getEntry("/" + name);
        }
        if (entry == null) {
            entry = new ZipEntry(name);
        }
        // -1 both when the archive did not record this entry's uncompressed size and for the
        // fallback entry built from the name alone.
        long size = entry.getSize();
        try {
            // Closed after every lookup, as in getTime; a failure to close is printed and the size
            // still returned.
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Stored for every row's menu button to read at click time; passing null makes the buttons
     * ignore clicks.
     */
    public void setOnItemMenuClickListener(View.OnClickListener onItemMenuClickListner) {
        onItemMenuClickListener = onItemMenuClickListner;
    }

    /**
     * Stored for every row's icon to read at click time; passing null makes the icons ignore
     * clicks.
     */
    public void setOnIconClickListener(View.OnClickListener onIconClickListner) {
        onIconClickListener = onIconClickListner;
    }
}

/*
 * Shows each storage location on the home list as one row, where every list item is a directory
 * path string. getView reuses or inflates the row and picks its icon from the icon-style
 * preference and the text-colour preference. It labels the row with a user-set name read from
 * preferences, or a default string. It then draws a free-space bar through setMemoryBar. The
 * checks run in sequence: internal or external first, then root, USB and trash, and a later match
 * overwrites the icon, label and size text set by an earlier one. setMemoryBar works on the shared
 * viewHolder and memorybar_color fields, so it must run after getView has assigned both for the
 * same row.
 */
package pl.ixtetra.kormateusz.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.ixtetra.kormateusz.FileFunction;
import pl.ixtetra.kormateusz.R;

public class AdapterHome extends ArrayAdapter<String> {
    private int resource;
    /**
     * Path of the row being bound, set at the start of getView and read by every check after it.
     */
    private String item;
    /**
     * Index of the last item, fixed at construction, so rows added later do not move the bottom
     * margin.
     */
    private int listsize;
    /**
     * Holder of the row currently being bound; setMemoryBar reads its views instead of taking them
     * as arguments.
     */
    private ViewHolder viewHolder;
    /**
     * memorybar_color is chosen in getView from the text colour and must be set before
     * setMemoryBar parses it.
     */
    private String icons_style, activefilelist_list_text, memorybar_color;
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private static final String PREFERENCES_NAME = "Preferences";
    private static final String ICONS_STYLE = "icons_style";
    private static final String ACTIVE_FILELIST_LIST_TEXT = "activefilelist_list_text";
    /**
     * Parallel lists rebuilt from preferences on each getView: the name at index i belongs to the
     * path at index i.
     */
    public ArrayList<String> home_storages_names = new ArrayList<>();
    public ArrayList<String> home_storages_pathes = new ArrayList<>();
    /**
     * Icon edge in pixels, computed on the first inflation from 72dp; for example density 2.0
     * gives 72*2+0.5 = 144.5, truncated to 144.
     */
    private int imagesize;
    /**
     * Receives clicks on a row's menu button; that button's tag carries the row position.
     */
    private View.OnClickListener onItemMenuClickListener;

    /**
     * For 3 objects listsize is 2; an empty list gives -1, which no position can equal. Style and
     * text colour default to "normal" and "#d9000000" when unset.
     */
    public AdapterHome(final Context context, final int textViewResourceId,final List<String> objects) {
        super(context, textViewResourceId, objects);
        listsize = objects.size()-1;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        icons_style = preferences.getString(ICONS_STYLE, "normal");
        activefilelist_list_text = preferences.getString(ACTIVE_FILELIST_LIST_TEXT, "#d9000000");
        resource=textViewResourceId;
    }

    /**
     * Builds one row by choosing its colours, margins, icon, label, size text and memory bar for
     * the path at position.
     */
    @Override
    public View getView(int position, View convertview, final ViewGroup parent) {
        View row = convertview;
        // If getItem throws, the exception is only printed and item keeps the path from the
        // previous call.
        try {
            item = getItem(position);
        }catch (final Exception e) {
            e.printStackTrace();
        }
//=================================Listener na zmiany preferencji=======================================================================
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(ICONS_STYLE)) {
                    icons_style = sharedPreferences.getString(ICONS_STYLE, "normal");
                    notifyDataSetChanged();
                }else if (key.equals(ACTIVE_FILELIST_LIST_TEXT)) {
                    activefilelist_list_text = sharedPreferences.getString(ACTIVE_FILELIST_LIST_TEXT, "#d9000000");
                    notifyDataSetChanged();
                }
            }};
        preferences.registerOnSharedPreferenceChangeListener(listener);
        // A fresh row wraps the inflated layout in a new LinearLayout, and the holder is stored as
        // its tag so recycled rows skip the findViewById calls.
        if (row == null) {
            row = new LinearLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, (LinearLayout) row, true);
            viewHolder = new ViewHolder();
            viewHolder.memorybar = (LinearLayout) row.findViewById(R.id.memorybar);
            viewHolder.iconlayout = (LinearLayout) row.findViewById(R.id.iconlayout);
            final float scale = getContext().getResources().getDisplayMetrics().density;
            imagesize = (int) (72 * scale + 0.5f);
            viewHolder.iconlayout.setLayoutParams(new LinearLayout.LayoutParams(imagesize,imagesize));
            viewHolder.leftfreebar = (TableRow) row.findViewById(R.id.leftfreebar);
            viewHolder.label  = (TextView) row.findViewById(R.id.label);
            viewHolder.topmargin = row.findViewById(R.id.topmargin);
            viewHolder.bottommargin = row.findViewById(R.id.bottommargin);
            viewHolder.ikonka = new ImageView(getContext());
            viewHolder.ikonka = (ImageView) row.findViewById(R.id.icon);
            viewHolder.ikonka.setTag(item);
            viewHolder.size = (TextView) row.findViewById(R.id.size);
            viewHolder.context_menu = (ImageButton) row.findViewById(R.id.context_menu);
            // Keeps the button from taking focus away from the list row, so the row itself can
            // still receive item clicks.
            viewHolder.context_menu.setFocusable(false);
            viewHolder.context_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are dropped until setOnItemMenuClickListener has supplied a listener.
                    if(onItemMenuClickListener != null)
                        onItemMenuClickListener.onClick(v);
                }
            });
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }
//=================================Kolory teksta i pasków pamięci =====================================================================
        if(activefilelist_list_text.toLowerCase().equals("#ffffffff")) {
            viewHolder.label.setTextColor(getContext().getResources().getColor(R.color.lightlabel));
            viewHolder.size.setTextColor(getContext().getResources().getColor(R.color.lightsublabel));
            viewHolder.context_menu.setImageResource(R.drawable.menu_white);
            viewHolder.context_menu.setBackgroundResource(R.drawable.light_ripple_borderless_listcontextmenu);
            memorybar_color="#26ffffff";
        }else {
            viewHolder.label.setTextColor(getContext().getResources().getColor(R.color.darklabel));
            viewHolder.size.setTextColor(getContext().getResources().getColor(R.color.darksublabel));
            viewHolder.context_menu.setImageResource(R.drawable.menu_dark);
            viewHolder.context_menu.setBackgroundResource(R.drawable.dark_ripple_borderless_listcontextmenu);
            memorybar_color="#1a000000";
        }
        // A one-item list has listsize 0, so position 0 matches the first branch and shows only
        // the top margin.
        if (position==0) {
            viewHolder.topmargin.setVisibility(View.VISIBLE);
            viewHolder.bottommargin.setVisibility(View.GONE);
        }else if (position==listsize){
            viewHolder.bottommargin.setVisibility(View.VISIBLE);
            viewHolder.topmargin.setVisibility(View.GONE);
        }else {
            viewHolder.topmargin.setVisibility(View.GONE);
            viewHolder.bottommargin.setVisibility(View.GONE);
        }
        final File file = new File(item);
        // The names are stored as a count plus keys "pathes_i" and "names_i"; a missing key adds
        // null to the list.
        int size = preferences.getInt("home_storages_pathes_size",0);
        home_storages_pathes.clear();
        home_storages_names.clear();
        for(int i=0;i<size ;i++){
            home_storages_pathes.add(preferences.getString("pathes_"+i,null));
            home_storages_names.add(preferences.getString("names_"+i,null));
        }
        viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize,imagesize));
        double kilobytesfree,kilobytestotal;
//=================================Jeśli wewnętrzna pamięć=========================================
        if (item.equals(Environment.getExternalStorageDirectory().getPath())) {
            if(icons_style.equals("normal")) {
                // In the "normal" style the dark icon goes with the default dark text colour, and
                // any other colour gets the light variant. An unknown style leaves the recycled
                // row's previous icon.
                if (activefilelist_list_text.toLowerCase().equals("#d9000000"))
                    viewHolder.ikonka.setImageResource(R.drawable.phone);
                else
                    viewHolder.ikonka.setImageResource(R.drawable.phone_light);
            }else if(icons_style.equals("flat")) {
                viewHolder.ikonka.setImageResource(R.drawable.phone_classic);
            }else if(icons_style.equals("custom")) {
                // The custom style reads a PNG from the icons folder under external storage. A
                // missing or undecodable file leaves bm null and falls back to the normal dark
                // icon.
                Bitmap bm = null;
                if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/phone.png").exists()) {
                    bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/phone.png");
                }

                if (bm != null) {
                    viewHolder.ikonka.setImageBitmap(bm);
                }else {
                    viewHolder.ikonka.setImageResource(R.drawable.phone);
                }
            }
            // indexOf returns the first match, so with duplicate paths the earliest stored name
            // wins.
            if(home_storages_pathes.contains(item)){
                int id = home_storages_pathes.indexOf(item);
                viewHolder.label.setText(home_storages_names.get(id)+" ("+file.getName()+")");
            }else {
                viewHolder.label.setText(getContext().getText(R.string.internalmemory)+" ("+file.getName()+")");
            }
            // Both values are divided by 1024, and setMemoryBar uses only their ratio, so the unit
            // cancels out.
            kilobytesfree = FileFunction.getFreeMemory(Environment.getExternalStorageDirectory().getPath()) / 1024;
            kilobytestotal = FileFunction.getTotalMemory(Environment.getExternalStorageDirectory().getPath()) / 1024;
            setMemoryBar(kilobytesfree,kilobytestotal);
            // The size text formats the raw byte counts with getBytesSize rather than reusing the
            // kilobyte values.
            viewHolder.size.setText(getContext().getText(R.string.free)+" "+FileFunction.getBytesSize(FileFunction.getFreeMemory(file.getPath()))+" "+getContext().getText(R.string.of)+" "+FileFunction.getBytesSize(FileFunction.getTotalMemory(file.getPath())));
        }else {
//=================================Jeśli zewnętrzna pamięć=========================================
            if(icons_style.equals("normal")) {
                if (activefilelist_list_text.toLowerCase().equals("#d9000000"))
                    viewHolder.ikonka.setImageResource(R.drawable.sdcard);
                else
                    viewHolder.ikonka.setImageResource(R.drawable.sdcard_light);
            }else if(icons_style.equals("flat")) {
                viewHolder.ikonka.setImageResource(R.drawable.sdcard_classic);
            }else if(icons_style.equals("custom")) {
                Bitmap bm = null;
                if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/sdcard.png").exists()) {
                    bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/sdcard.png");
                }

                if (bm != null) {
                    viewHolder.ikonka.setImageBitmap(bm);
                }else {
                    viewHolder.ikonka.setImageResource(R.drawable.sdcard);
                }
            }
            if(home_storages_pathes.contains(item)){
                int id = home_storages_pathes.indexOf(item);
                viewHolder.label.setText(home_storages_names.get(id)+" ("+file.getName()+")");
            }else {
                viewHolder.label.setText(getContext().getText(R.string.externalmemory)+" ("+file.getName()+")");
            }
            kilobytesfree = FileFunction.getFreeMemory(file.getPath()) / 1024;
            kilobytestotal = FileFunction.getTotalMemory(file.getPath()) / 1024;
            setMemoryBar(kilobytesfree,kilobytestotal);
            viewHolder.size.setText(getContext().getText(R.string.free)+" "+FileFunction.getBytesSize(FileFunction.getFreeMemory(file.getPath()))+" "+getContext().getText(R.string.of)+" "+FileFunction.getBytesSize(FileFunction.getTotalMemory(file.getPath())));
        }
//   =================================Jeśli główny root directory=============================
        if (file.getAbsolutePath().equals("/")) {
            if(icons_style.equals("normal")) {
                if (activefilelist_list_text.toLowerCase().equals("#d9000000"))
                    viewHolder.ikonka.setImageResource(R.drawable.phone);
                else
                    viewHolder.ikonka.setImageResource(R.drawable.phone_light);
            }else if(icons_style.equals("flat")) {
                viewHolder.ikonka.setImageResource(R.drawable.phone_classic);
            }else if(icons_style.equals("custom")) {
                Bitmap bm = null;
                if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/phone.png").exists()) {
                    bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/phone.png");
                }

                if (bm != null) {
                    viewHolder.ikonka.setImageBitmap(bm);
                }else {
                    viewHolder.ikonka.setImageResource(R.drawable.phone);
                }
            }
            if(home_storages_pathes.contains(item)){
                int id = home_storages_pathes.indexOf(item);
                // The label always shows "(/)" instead of a file name, because the name of "/" is
                // empty.
                viewHolder.label.setText(home_storages_names.get(id)+" (/)");
            }else {
                viewHolder.label.setText(getContext().getText(R.string.rootdir)+" (/)");
            }
            kilobytesfree = FileFunction.getFreeMemory(Environment.getRootDirectory().getPath()) / 1024;
            kilobytestotal = FileFunction.getTotalMemory(Environment.getRootDirectory().getAbsolutePath()) / 1024;
            setMemoryBar(kilobytesfree,kilobytestotal);
            viewHolder.size.setText(getContext().getText(R.string.free)+" "+FileFunction.getBytesSize(FileFunction.getFreeMemory(Environment.getRootDirectory().getAbsolutePath()))+" "+getContext().getText(R.string.of)+" "+FileFunction.getBytesSize(FileFunction.getTotalMemory(Environment.getRootDirectory().getAbsolutePath())));
        }
//   =================================Jeśli pamięć USB=============================
        if (item.toLowerCase().contains("usb")) {
            if(icons_style.equals("normal")) {
                if (activefilelist_list_text.toLowerCase().equals("#d9000000"))
                    viewHolder.ikonka.setImageResource(R.drawable.usb);
                else
                    viewHolder.ikonka.setImageResource(R.drawable.usb_light);
            }else if(icons_style.equals("flat")) {
                viewHolder.ikonka.setImageResource(R.drawable.usb_classic);
            }else if(icons_style.equals("custom")) {
                Bitmap bm = null;
                if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/usb.png").exists()) {
                    bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/usb.png");
                }

                if (bm != null) {
                    viewHolder.ikonka.setImageBitmap(bm);
                }else {
                    viewHolder.ikonka.setImageResource(R.drawable.usb);
                }
            }
            if(home_storages_pathes.contains(item)){
                int id = home_storages_pathes.indexOf(item);
                viewHolder.label.setText(home_storages_names.get(id)+" ("+file.getName()+")");
            }else {
                viewHolder.label.setText(getContext().getText(R.string.usbstorage)+" ("+file.getName()+")");
            }
            kilobytesfree = FileFunction.getFreeMemory(file.getPath()) / 1024;
            kilobytestotal = FileFunction.getTotalMemory(file.getPath()) / 1024;
            setMemoryBar(kilobytesfree,kilobytestotal);
            viewHolder.size.setText(getContext().getText(R.string.free)+" "+FileFunction.getBytesSize(FileFunction.getFreeMemory(file.getPath()))+" "+getContext().getText(R.string.of)+" "+FileFunction.getBytesSize(FileFunction.getTotalMemory(file.getPath())));
    }
//   =================================Jeśli katalog kosza (/.trash/)=============================
        if (file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getPath() + "/.ixtetra/.trash")) {
            if(icons_style.equals("normal")) {
                if (activefilelist_list_text.toLowerCase().equals("#d9000000"))
                    viewHolder.ikonka.setImageResource(R.drawable.bin);
                else
                    viewHolder.ikonka.setImageResource(R.drawable.bin_light);
            }else if(icons_style.equals("flat")) {
                // In the flat style this row shows the phone icon, as the code stands.
                viewHolder.ikonka.setImageResource(R.drawable.phone_classic);
            }else if(icons_style.equals("custom")) {
                Bitmap bm = null;
                if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/bin.png").exists()) {
                    bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/bin.png");
                }

                if (bm != null) {
                    viewHolder.ikonka.setImageBitmap(bm);
                }else {
                    viewHolder.ikonka.setImageResource(R.drawable.bin);
                }
            }
            viewHolder.label.setText(getContext().getText(R.string.recyclebin));
            viewHolder.memorybar.setVisibility(View.GONE);
            File[] trash = file.listFiles();
            viewHolder.size.setText(getContext().getText(R.string.elements)+" "+(trash == null ? 0 : trash.length));
        }
        // The position is refreshed on every bind, because a recycled button would otherwise carry
        // the position of the row it showed before.
        viewHolder.context_menu.setTag(position);
        return row;
    }
    /**
     * Scales free space to 200 units. For example free 30 and total 100 give freewidth 60 and
     * notfreewidth 140. If total is 0 the float division yields NaN or infinity, which Java casts
     * to 0 or Integer.MAX_VALUE.
     */
    private void setMemoryBar(double free, double total) {
        final int freewidth = (int) ((200f * free) / total);
        final int notfreewidth = (int) (200f - (200f * free) / total);

        // Both backgrounds must be LayerDrawables whose layers with these ids are
        // GradientDrawables; otherwise a cast fails or the lookup returns null.
        final GradientDrawable leftfreebar =  (GradientDrawable) ((LayerDrawable) viewHolder.leftfreebar.getBackground()).findDrawableByLayerId(R.id.free_memory);
        final GradientDrawable memorybar =  (GradientDrawable) ((LayerDrawable) viewHolder.memorybar.getBackground()).findDrawableByLayerId(R.id.memory_bar);


        // The three tests are not exclusive. A freewidth of 5 passes both "<= 40" and "<= 10", so
        // orange is set first and then replaced by red. A freewidth of 41 or more keeps the
        // neutral tint matched to the text colour.
        if(freewidth>40) {
            memorybar.setColor(Color.parseColor(memorybar_color));
            if(activefilelist_list_text.toLowerCase().equals("#ffffffff"))
                leftfreebar.setColor(Color.parseColor("#8Cffffff"));
            else
                leftfreebar.setColor(Color.parseColor("#8C000000"));

        }if(freewidth<=40) {
            memorybar.setColor(Color.parseColor(memorybar_color));
            leftfreebar.setColor(Color.parseColor("#ffef6c00"));
        }if(freewidth<=10) {
            memorybar.setColor(Color.parseColor(memorybar_color));
            leftfreebar.setColor(Color.parseColor("#dd191d"));
    }

        // notfreewidth is treated as dp, so leftfreebar spans the used share: 140 units at density
        // 2.0 become 280 px. Bar and label heights are fixed at 16dp and 25dp.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        int width = (int) (notfreewidth * scale + 0.5f);
        int height =(int) (16 * scale + 0.5f);
        int labelheight = (int) (25 * scale + 0.5f);
        viewHolder.leftfreebar.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        viewHolder.label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelheight));
    }
    /**
     * Caches a row's child views so later binds reach them through the row's tag.
     */
    static class ViewHolder {
        ImageView ikonka;
        ImageButton context_menu;
        TableRow leftfreebar;
        LinearLayout memorybar;
        LinearLayout iconlayout;
        TextView label,size;
        View bottommargin,topmargin;
    }

    /**
     * The stored listener gets the clicked menu button, whose tag holds the row position.
     */
    public void setOnItemMenuClickListener(View.OnClickListener onItemMenuClickListner) {
        onItemMenuClickListener = onItemMenuClickListner;
    }
}

/*
 * Shows each path string as a row with the file's name, its size and its parent folder. Taps on a
 * row's menu button go to one listener set from outside. Theme colours and the click wrapper are
 * attached only when a row is inflated, so recycled rows keep them. The row's position goes into
 * the menu button's tag on every bind, so the listener can tell which item was tapped.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the top-files tab: name, size and folder of each path. It wraps the list it is given,
 * not a copy, so ViewPagerPropertiesAdapter.removeFromList only needs notifyDataSetChanged.
 */
public class PropertiesFileAdapter extends ArrayAdapter<String> {

    private static final String PREFERENCES_NAME = "Preferences";
    private static final String DARKTHEME_CHECKBOX = "usedarktheme";

    private int resource;
    /**
     * Read once in the constructor, so switching the theme needs a new adapter.
     */
    private boolean usedarktheme;
    private OnClickListener onItemMenuClickListener;

    public PropertiesFileAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        resource = textViewResourceId;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        usedarktheme = preferences.getBoolean(DARKTHEME_CHECKBOX, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its theme colours and click wrapper, so only a newly
        // inflated row is set up.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resource, parent, false);
            ImageButton context_menu = (ImageButton) row.findViewById(R.id.context_menu);
            // Kept non-focusable so the row itself still receives list item clicks.
            context_menu.setFocusable(false);
            context_menu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at click time, so a listener set after rows exist still
                    // gets the clicks. A click before any listener is set does nothing.
                    if (onItemMenuClickListener != null)
                        onItemMenuClickListener.onClick(v);
                }
            });
            if (usedarktheme) {
                ((TextView) row.findViewById(R.id.label)).setTextColor(getContext().getResources().getColor(R.color.lightlabel));
                ((TextView) row.findViewById(R.id.sublabel)).setTextColor(getContext().getResources().getColor(R.color.lightsublabel));
                context_menu.setImageResource(R.drawable.menu_white);
                context_menu.setBackgroundResource(R.drawable.light_ripple_borderless_listcontextmenu);
            }
        }

        // File.length() gives 0 for a path that no longer exists, so such a row shows a zero size
        // instead of failing. A path with no parent shows the text null in the sublabel.
        File file = new File(getItem(position));
        ((TextView) row.findViewById(R.id.label)).setText(file.getName());
        ((TextView) row.findViewById(R.id.sublabel)).setText(FileFunction.getBytesSize(file.length()) + "  " + file.getParent());
        // The listener reads the position in the list from the menu button's tag.
        row.findViewById(R.id.context_menu).setTag(position);

        return row;
    }

    public void setOnItemMenuClickListener(OnClickListener onItemMenuClickListner) {
        onItemMenuClickListener = onItemMenuClickListner;
    }
}

/*
 * Turns each option key into a row whose label and icon come from resources picked by the key. The
 * text colour is read from the shared "Preferences" store once, when the adapter is built. Any key
 * other than "settings" is shown as the donate row.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;

/**
 * The option rows of both drawers: the keys "settings" and "donate" shown with their labels and
 * icons, in the same colours as the bookmark rows.
 */
public class OptionsAdapter extends ArrayAdapter<String> {
    private String bookmarks_color_list_text;

    public OptionsAdapter(Context context, int resource, List<String> options) {
        super(context, resource, R.id.label, options);
        // Read only here, so a colour changed later shows only in a new adapter. Color.parseColor
        // in getView throws on a string it cannot parse.
        bookmarks_color_list_text = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS)
                .getString("bookmarks_color_list_text", "#d9000000");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // Only exact opaque white, in any letter case, picks the white icons: "#FFFFFFFF" does,
        // "#fff" does not.
        boolean white = bookmarks_color_list_text.toLowerCase().equals("#ffffffff");
        boolean settings = getItem(position).equals("settings");
        TextView label = (TextView) row.findViewById(R.id.label);
        // Replaces the raw key text that super.getView put into R.id.label.
        label.setText(settings ? R.string.options_settings : R.string.options_donate);
        label.setTextColor(Color.parseColor(bookmarks_color_list_text));
        if (settings)
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(white ? R.drawable.options_settings_white : R.drawable.options_settings_dark);
        else
            ((ImageView) row.findViewById(R.id.icon)).setImageResource(white ? R.drawable.options_donate_white : R.drawable.options_donate_dark);
        return row;
    }
}

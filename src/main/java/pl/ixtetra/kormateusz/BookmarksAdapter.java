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
 * The bookmark rows of both drawers: one row per bookmark, its name and its icon. Colours follow
 * bookmarks_color_list_text; white text gets the _white icons, any other colour the _dark ones.
 * Unknown icon names get the folder icon.
 */
public class BookmarksAdapter extends ArrayAdapter<String> {
    private List<String> icons;
    private String bookmarks_color_list_text;

    public BookmarksAdapter(Context context, int resource, List<String> names, List<String> icons) {
        super(context, resource, R.id.label, names);
        this.icons = icons;
        bookmarks_color_list_text = context.getSharedPreferences("Preferences", Context.MODE_MULTI_PROCESS)
                .getString("bookmarks_color_list_text", "#d9000000");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        boolean white = bookmarks_color_list_text.toLowerCase().equals("#ffffffff");
        ((TextView) row.findViewById(R.id.label)).setTextColor(Color.parseColor(bookmarks_color_list_text));
        int icon = getContext().getResources().getIdentifier(icons.get(position) + (white ? "_white" : "_dark"), "drawable", getContext().getPackageName());
        if (icon == 0)
            icon = white ? R.drawable.folder_book_white : R.drawable.folder_book_dark;
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(icon);
        return row;
    }
}

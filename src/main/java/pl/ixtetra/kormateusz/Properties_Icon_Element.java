/*
 * A labelled row with an optional icon. Its label, sub-label, icon and size come from XML
 * attributes. It inflates the small or the normal layout into itself and uses light text colours
 * when the saved dark-theme setting is on. setSubLabelText and setImage change the sub-label and
 * icon later.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Properties_Icon_Element extends LinearLayout {

    private TextView subtitle;
    private ImageView icon;
    /**
     * Shared by every instance and reassigned by each constructor.
     */
    private static SharedPreferences preferences;
    private static final String PREFERENCES_NAME = "Preferences";
    private static final String DARKTHEME_CHECKBOX = "usedarktheme";

    public Properties_Icon_Element(Context context, AttributeSet attrs) {
        super(context, attrs);

        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);

        boolean usedarktheme = preferences.getBoolean(DARKTHEME_CHECKBOX, false);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Properties_Icon_Element, 0, 0);

        String titleText = a.getString(R.styleable.Properties_Icon_Element_pie_a_label);
        String subText = a.getString(R.styleable.Properties_Icon_Element_pie_b_sublabel);
        Drawable iconDrawable = a.getDrawable(R.styleable.Properties_Icon_Element_pie_c_icon);
        boolean smallIcon = a.getBoolean(R.styleable.Properties_Icon_Element_pie_d_small, false);

        // Recycled only after all four attributes are read; the TypedArray must not be used
        // afterwards.
        a.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layout = smallIcon ? R.layout.properties_icon_element_small : R.layout.properties_icon_element;
        li.inflate(layout, this, true);

        TextView title = (TextView) findViewById(R.id.label);
        title.setText(titleText);
        subtitle = (TextView) findViewById(R.id.sublabel);
        subtitle.setText(subText);
        icon = (ImageView) findViewById(R.id.icon);
        // With no icon attribute the image view is GONE, so the texts take its space. setImage
        // later sets a background but leaves visibility unchanged.
        if (iconDrawable != null) {
            icon.setBackgroundDrawable(iconDrawable);
        } else icon.setVisibility(View.GONE);

        if (usedarktheme) {
            title.setTextColor(getResources().getColor(R.color.lightlabel));
            subtitle.setTextColor(getResources().getColor(R.color.lightsublabel));
        }

    }

    /**
     * Changes only the text; the colour chosen at construction stays.
     */
    public void setSubLabelText(String text) {
        subtitle.setText(text);
    }

    public void setImage(int image) {
        icon.setBackgroundResource(image);
    }
}

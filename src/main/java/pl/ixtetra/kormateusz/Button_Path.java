/*
 * Inflates a path segment with a text label and an arrow image, and colors them for a light or a
 * dark theme. The theme is chosen by comparing the given bar color string, lower-cased, to one
 * fixed value; any other string counts as dark. setAsPrevious switches the label between its
 * normal and sub-label colors, hideArrow toggles the arrow, and getSize reports the label's
 * natural width.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Button_Path extends LinearLayout {

    TextView label;
    ImageView arrow;
    /**
     * Kept so later calls can pick theme resources again; it must not be null, because every check
     * calls toLowerCase on it.
     */
    String color;

    public Button_Path(Context context, AttributeSet attrs, String bar_color_text){
        super(context, attrs);
        color = bar_color_text;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children to this view, so the findViewById calls below find them.
        inflater.inflate(R.layout.path_button, this, true);

        arrow = (ImageView)findViewById(R.id.arrow);
        label = (TextView)findViewById(R.id.label);

        // The light branch keeps the arrow and background from the layout; only the dark branch
        // swaps them here.
        if(color.toLowerCase().equals("#ffffffff")){//light theme
            label.setTextColor(getResources().getColor(R.color.lightlabel));
        }
        else{//dark theme
            label.setTextColor(getResources().getColor(R.color.darklabel));
            arrow.setImageResource(R.drawable.rightcaret_dark);
            label.setBackgroundResource(R.drawable.dark_ripple_borderless);
        }
    }

    public void setLabel(String text){
        label.setText(text);
    }

    public void hideArrow(boolean isHide){
        if (isHide) {
            // GONE also frees the arrow's space in the row, unlike INVISIBLE.
            arrow.setVisibility(GONE);
        } else {
            arrow.setVisibility(VISIBLE);
        }
    }

    public void setAsPrevious(boolean isPrevious){
        if (isPrevious){
            if(color.toLowerCase().equals("#ffffffff")){//light theme
                label.setTextColor(getResources().getColor(R.color.lightsublabel));
            }
            else{//dark theme
                label.setTextColor(getResources().getColor(R.color.darksublabel));
            }
        }
        else{
            if(color.toLowerCase().equals("#ffffffff")){//light theme
                label.setTextColor(getResources().getColor(R.color.lightlabel));
            }
            else{//dark theme
                label.setTextColor(getResources().getColor(R.color.darklabel));
            }
        }
    }

    public int getSize(){
        // measure(0,0) passes an UNSPECIFIED spec, so the width is what the label wants for its
        // current text, not what the parent allows.
        label.measure(0,0);
        return label.getMeasuredWidth();
    }

    public void changeArrowColors(){
        // Unlike the constructor, the light branch here also sets the arrow and ripple explicitly.
        if(color.toLowerCase().equals("#ffffffff")){//light theme
            arrow.setImageResource(R.drawable.rightcaret_white);
            label.setBackgroundResource(R.drawable.light_ripple_borderless);
        }
        else {//dark theme
            arrow.setImageResource(R.drawable.rightcaret_dark);
            label.setBackgroundResource(R.drawable.dark_ripple_borderless);
        }
    }


}

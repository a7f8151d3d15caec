package pl.ixtetra.kormateusz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Scroll container of the path bar, inflated from the pane layouts.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public CustomHorizontalScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}

package pl.ixtetra.kormateusz;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the gallery, inflated from gallery_layout.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}

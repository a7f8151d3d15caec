/*
 * Pager adapter for the welcome screens. The page count is the length of the image array. Each
 * page is inflated from one layout and given the background colour and image at its position plus
 * a fixed caption. ViewPager calls instantiateItem to add a page and destroyItem to remove it.
 */
package pl.ixtetra.kormateusz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewPagerWelcomeAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private Activity _activity;
    private final Integer[] image, title, inf;
    private final String[] pcolors;

    public ViewPagerWelcomeAdapter(Context context, Activity activity, Integer[] imagesInt, Integer[] stringInt, Integer[] stringIntinf, String[] pageColors) {
        this._activity = activity;
        this.image = imagesInt;
        this.title = stringInt;
        this.inf = stringIntinf;
        this.pcolors = pageColors;
    }

    @Override
    public int getCount() {
        // Pages are counted from the image array only, so pcolors needs at least as many entries
        // or instantiateItem indexes past its end.
        return image.length;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // The returned view itself is the key, so a page matches only its own object; the cast
        // requires the page layout's root to be a LinearLayout.
        return v == ((LinearLayout) obj);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.welcome_page, container,
                false);
        LinearLayout page = (LinearLayout) viewLayout
                .findViewById(R.id.page);
        ImageView image_welcome = (ImageView) viewLayout
                .findViewById(R.id.image_welcome);
        TextView text_welcome = (TextView) viewLayout
                .findViewById(R.id.text_welcome);

        // Accepts strings such as "#ffffff", which gives opaque white.
        page.setBackgroundColor(Color.parseColor(pcolors[position]));

        text_welcome.setGravity(Gravity.CENTER);

        image_welcome.setImageResource(image[position]);

        text_welcome.setText("MK Explorer");

        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }
}

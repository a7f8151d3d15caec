/*
 * Shows the pages of ViewPagerWelcomeAdapter and then leads to IxteTraActivity. The four arrays
 * define the pages. The done button advances one page, or on the last page opens the main activity
 * and finishes this one; back steps one page back. The round button opens the main activity at
 * once. onPageSelected keeps pagenumber, the done label and back's enabled state in step with the
 * pager.
 */
package pl.ixtetra.kormateusz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class Welcome extends Activity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager pager;
    private PagerAdapter mPagerAdapter;

    private Button done;
    private Button back;

    public ImageButton fab;

    private Integer[] imagesInt = {R.drawable.findit};
    private Integer[] stringInt = {R.string.thankyouforinstall};
    private Integer[] stringIntinf = {R.string.ok};
    private String[] pageColors = {"#ffffff"};

    private int pagenumber = 0;
    /**
     * Index of the last page, 0 with one page. This relies on imagesInt being declared above,
     * because field initializers run in textual order.
     */
    private int pagenumbers = imagesInt.length - 1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_layout);

        done = (Button) findViewById(R.id.done);
        back = (Button) findViewById(R.id.back);
        fab = (ImageButton) findViewById(R.id.fab);

        View fabv = findViewById(R.id.fab);
        fabv.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.pagerwelcome);
        mPagerAdapter = new ViewPagerWelcomeAdapter(
                getApplicationContext(), Welcome.this, imagesInt, stringInt,
                stringIntinf, pageColors);
        pager.setAdapter(mPagerAdapter);
        pager.setOnPageChangeListener(this);

        // The button background must be a LayerDrawable whose fab_surface and fab_shadow layers
        // are GradientDrawables, or these casts throw.
        LayerDrawable fablayers = (LayerDrawable) fab.getBackground();
        GradientDrawable fabshape = (GradientDrawable) fablayers.findDrawableByLayerId(R.id.fab_surface);
        GradientDrawable fabshapeshadow = (GradientDrawable) fablayers.findDrawableByLayerId(R.id.fab_shadow);

        fabshape.setColor(Color.parseColor("#1565C0"));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // Converts 34 dp to pixels, e.g. 68 px at density 2.0.
        fabshapeshadow.setGradientRadius(34 * density);

        done.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // With a single page pagenumbers is 0, so the first press opens the main activity.
                if (pagenumber == pagenumbers) {
                    Intent myIntent = new Intent(getApplicationContext(),
                            IxteTraActivity.class);
                    Welcome.this.startActivityForResult(myIntent, 0);
                    // Finishing removes the welcome screen, so back from the main activity does
                    // not return here.
                    Welcome.this.finish();
                } else {
                    pager.setCurrentItem(pagenumber + 1, true);
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (pagenumber != 0) {
                    pager.setCurrentItem(pagenumber - 1, true);
                    // Any page before the last shows the next label; onPageSelected sets it again
                    // once the pager settles.
                    done.setText(getText(R.string.next));
                }
            }
        });
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageSelected(int position) {
        // Both buttons read this value, so they act on the last page the pager reported.
        pagenumber = position;
        if (position == pagenumbers) {
            done.setText(getText(R.string.done));
        } else {
            done.setText(getText(R.string.next));
        }
        if (position != 0) {
            back.setEnabled(true);
        } else {
            back.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                Intent myIntent = new Intent(getApplicationContext(), IxteTraActivity.class);
                this.startActivityForResult(myIntent, 0);
                this.finish();
                break;
        }
    }
}

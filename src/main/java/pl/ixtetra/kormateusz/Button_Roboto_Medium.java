/*
 * Button that swaps its typeface for Roboto Medium loaded from the app's assets, with each of the
 * three standard constructors calling createFont after super.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class Button_Roboto_Medium extends Button {

    public Button_Roboto_Medium(final Context context, final AttributeSet attrs,
                               final int defStyle) {
        super(context, attrs, defStyle);
        createFont();
    }

    public Button_Roboto_Medium(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }

    public Button_Roboto_Medium(final Context context) {
        super(context);
        createFont();
    }

    private void createFont() {
        // The path is relative to the assets folder, and a new Typeface is created for every
        // button built.
        final Typeface font = Typeface.createFromAsset(getContext()
                .getAssets(), "font/Roboto-Medium.ttf");
        setTypeface(font);
    }
}

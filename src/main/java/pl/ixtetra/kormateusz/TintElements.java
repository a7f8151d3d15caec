/*
 * Static helpers that recolour standard widgets with an accent colour given as a hex string such
 * as "#ffd32f2f". Color.parseColor reads that string and throws IllegalArgumentException if it is
 * malformed. Each helper builds a ColorStateList or a colour filter and applies it through
 * whichever API the running platform version has, using support-library wrapping or PorterDuff
 * filters on older ones. createIcon instead layers a tinted background under a foreground
 * drawable.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;

public class TintElements {

    public static void tintCheckBox(CheckBox checkbox , String accentcolor , boolean usedarktheme) {
        // A negative id means the state must be absent, so each mix of checked and enabled matches
        // exactly one of these four rows.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, // checked and enabled
                new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled}, // unchecked
                new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled}, // checked and disabled
                new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled} // unchecked and disabled
        };

        // ARGB literals with alpha 0x8a (about 54%) and 0x42 (about 26%) black for light themes.
        // The dark-theme values are white at 0xb3 (about 70%) and 0x4d (about 30%).
        int uncheckedColor = Color.parseColor("#8a000000"); //unchecked color
        int disabledColor = Color.parseColor("#42000000"); //disabled color

        if (usedarktheme) {
            uncheckedColor = Color.parseColor("#b3ffffff"); //darkthemecolor
            disabledColor = Color.parseColor("#4dffffff"); //darkthemecolor
        }

        // Index-aligned with states: row i gets colors[i], so both disabled rows share one colour.
        int[] colors = new int[]{
                Color.parseColor(accentcolor), // checked and enabled
                uncheckedColor, // unchecked
                disabledColor, // checked and disabled
                disabledColor // unchecked and disabled
        };

        final ColorStateList colorslist = new ColorStateList(states, colors);

        // Strictly greater, so only API 22 and up use setButtonTintList. API 21 and lower wrap the
        // AppCompat check drawable and tint it through DrawableCompat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            checkbox.setButtonTintList(colorslist);
        } else {
            Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(checkbox.getContext(), R.drawable.abc_btn_check_material));
            DrawableCompat.setTintList(wrapDrawable,colorslist);
            checkbox.setButtonDrawable(wrapDrawable);
        }
    }

    public static void tintRadioButton(RadioButton radiobutton , String accentcolor, boolean usedarktheme) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, // checked and enabled
                new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled}, // unchecked
                new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled}, // checked and disabled
                new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled} // unchecked and disabled
        };

        int uncheckedColor = Color.parseColor("#8a000000"); //unchecked color
        int disabledColor = Color.parseColor("#42000000"); //disabled color

        if (usedarktheme) {
            uncheckedColor = Color.parseColor("#b3ffffff"); //darkthemecolor
            disabledColor = Color.parseColor("#4dffffff");
        }

        int[] colors = new int[]{
                Color.parseColor(accentcolor), // checked and enabled
                uncheckedColor, // unchecked
                disabledColor, // checked and disabled
                disabledColor // unchecked and disabled
        };

        final ColorStateList colorslist = new ColorStateList(states, colors);

        // Same split as the check box, with the AppCompat radio drawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            radiobutton.setButtonTintList(colorslist);
        } else {
            Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(radiobutton.getContext(), R.drawable.abc_btn_radio_material));
            DrawableCompat.setTintList(wrapDrawable,colorslist);
            radiobutton.setButtonDrawable(wrapDrawable);
        }
    }

    /**
     * Only the background is tinted, through ViewCompat: the accent when the field is enabled, the
     * theme's disabled colour when it is not.
     */
    public static void tintEditText(EditText edittext, String accentcolor, boolean usedarktheme) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled},  // disabled
        };

        int disabledColor = Color.parseColor("#42000000"); //disabled color

        if (usedarktheme) {
            disabledColor = Color.parseColor("#4dffffff");
        }

        int[] colors = new int[] {
                Color.parseColor(accentcolor), // enabled
                disabledColor, // disabled
        };

        final ColorStateList colorslist = new ColorStateList(states, colors);

        ViewCompat.setBackgroundTintList(edittext,colorslist);
    }

    public static void tintSeekBar(SeekBar seekbar, String accentcolor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
        };

        int[] colors = new int[] {
                Color.parseColor(accentcolor), // enabled
        };

        final ColorStateList colorslist = new ColorStateList(states, colors);

        // API 21 and up use the native thumb and progress tint lists. API 12 to 20 wrap the
        // progress drawable, and from 16 also the thumb, with DrawableCompat. API 10 and lower set
        // a colour filter on the progress drawable only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekbar.setThumbTintList(colorslist);
            seekbar.setProgressTintList(colorslist);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Drawable[] drawables = new Drawable[4];
            drawables[0] = seekbar.getProgressDrawable();

            drawables[0] = DrawableCompat.wrap(drawables[0]);
            // The wrapper is set on the bar before tinting; tinting it afterwards still reaches
            // the bar because the bar holds that same object.
            seekbar.setProgressDrawable(drawables[0]);
            DrawableCompat.setTintList(drawables[0],colorslist);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                drawables[1] = seekbar.getThumb();

                drawables[1] = DrawableCompat.wrap(drawables[1]);

                DrawableCompat.setTintList(drawables[1],colorslist);

                seekbar.setThumb(drawables[1]);
            }
        } else {
            // Reached only at API 10 or lower, where MULTIPLY is chosen; it multiplies the accent
            // into the existing colours instead of replacing them as SRC_IN does.
            Mode mMode = Mode.SRC_IN;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mMode = Mode.MULTIPLY;
            }
            if (seekbar.getProgressDrawable() != null) {
                seekbar.getProgressDrawable().setColorFilter(Color.parseColor(accentcolor), mMode);
            }
        }
    }

    /**
     * Filters both the spinner and the bar drawables and skips whichever is null. SRC_IN keeps
     * each pixel's alpha and replaces its colour with the accent; API 10 and lower use MULTIPLY
     * instead.
     */
    public static void tintProgressBar(ProgressBar progressbar, String accentcolor) {
        Mode mMode = Mode.SRC_IN;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mMode = Mode.MULTIPLY;
        }
        if (progressbar.getIndeterminateDrawable() != null) {
            progressbar.getIndeterminateDrawable().setColorFilter(Color.parseColor(accentcolor), mMode);
        }
        if (progressbar.getProgressDrawable() != null) {
            progressbar.getProgressDrawable().setColorFilter(Color.parseColor(accentcolor), mMode);
        }
    }

    /**
     * The background is mutated so the tint does not change the drawable state shared with other
     * users of that resource, then filled with color via SRC_IN. The untinted foreground is layer
     * 1, so it draws above it.
     */
    public static Drawable createIcon(Context context , int background, int foreground, int color) {
        Drawable bcgdrawable = context.getResources().getDrawable(background);
        if(bcgdrawable!=null) bcgdrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        Drawable[] drawables = new Drawable[2];
        drawables[0] = bcgdrawable;
        drawables[1] = context.getResources().getDrawable(foreground);
        return new LayerDrawable(drawables);
    }

}

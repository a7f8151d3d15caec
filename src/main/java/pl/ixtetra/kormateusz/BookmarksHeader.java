/*
 * Draws the bookmarks header: it inflates a layout holding two alternative action bars, a normal
 * one and a narrow one, shows one of them according to a stored preference, and styles its
 * background, avatar and label from values in a shared preferences file. onCreateView reads the
 * stored values, calls initActionBar, then registers a listener that re-reads whichever key
 * changed and reapplies only the affected part, so edits made elsewhere appear without recreating
 * the view. initActionBar rebinds the view fields to the chosen bar before setImagery and
 * setAvatar use them, so it must run again after any bar switch. A hint about changing the avatar
 * stays visible until it is dismissed, and the dismissal is stored.
 */
package pl.ixtetra.kormateusz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class BookmarksHeader extends Fragment {
    private static final String PREFERENCES_NAME = "Preferences";
    private static final String BOOKMARKS_COLOR_BAR = "bookmarks_color_bar";
    private static final String BOOKMARKS_COLOR_BAR_TEXT = "bookmarks_color_bar_text";
    private static final String BOOKMARKS_IMAGERY = "bookmarks_imagery";
    private static final String CHANGE_AVATAR_SNACKBAR = "change_avatar_snackbar";
    private static final String NARROW_BOOKMARKS_BAR_CHECKBOX = "narrowbookmarksactionbar";
    private View FView;
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Colour strings go to Color.parseColor, so each stored value must be in a form it accepts,
     * such as the default "#ff1e88e5".
     */
    private String bookmarks_color_bar;
    private String bookmarks_color_bar_text;
    /**
     * Zero selects a plain colour background; any other value is an index into the
     * bookmarks_imagery array resource.
     */
    private int bookmarks_imagery;
    private boolean change_avatar_snackbar;
    /**
     * These view fields point at whichever bar variant is active and are reassigned on every
     * initActionBar call.
     */
    private LinearLayout ActionBar;
    private LinearLayout statusBar;
    public LinearLayout IconBar;
    public ImageView avatar;
    private LinearLayout snackbar;
    private Button snackbar_ok;
    private boolean smallbar = true;
    private TextView bookmarkstext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        FView = inflater.inflate(R.layout.bookmarksheaderlayout, container, false);

        // MODE_MULTI_PROCESS asks the framework to reload the file when another process has
        // written to it.
        preferences = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);

        bookmarks_color_bar = preferences.getString(BOOKMARKS_COLOR_BAR, "#ff1e88e5");
        bookmarks_color_bar_text = preferences.getString(BOOKMARKS_COLOR_BAR_TEXT, "#ffffffff");
        bookmarks_imagery = preferences.getInt(BOOKMARKS_IMAGERY, 2);

        change_avatar_snackbar = preferences.getBoolean(CHANGE_AVATAR_SNACKBAR, false);

        smallbar = preferences.getBoolean(NARROW_BOOKMARKS_BAR_CHECKBOX, false);

        initActionBar();

        // SharedPreferences holds its listeners weakly, so keeping this one in a field is what
        // keeps it registered.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                // The bar colour tints both the plain and the image background, so setImagery
                // handles both cases.
                if (key.equals(BOOKMARKS_COLOR_BAR)) {
                    bookmarks_color_bar = preferences.getString(BOOKMARKS_COLOR_BAR, "#ff1e88e5");
                    setImagery();
                } else if (key.equals(BOOKMARKS_COLOR_BAR_TEXT)) {
                    // Whether the text is white decides both the fallback avatar image and the
                    // label colour, and setAvatar sets both.
                    bookmarks_color_bar_text = preferences.getString(BOOKMARKS_COLOR_BAR_TEXT, "#ffffffff");
                    setAvatar();
                } else if (key.equals(BOOKMARKS_IMAGERY)) {
                    bookmarks_imagery = preferences.getInt(BOOKMARKS_IMAGERY, 2);
                    setImagery();
                } else if (key.equals("change_avatar")) {
                    setAvatar();
                } else if (key.equals(CHANGE_AVATAR_SNACKBAR)) {
                    change_avatar_snackbar = preferences.getBoolean(CHANGE_AVATAR_SNACKBAR, false);
                    // Only a true value hides the hint; a value reset to false does not show it
                    // again until initActionBar runs.
                    if (change_avatar_snackbar) {
                        snackbar.setVisibility(View.GONE);
                    }
                } else if (key.equals(NARROW_BOOKMARKS_BAR_CHECKBOX)) {
                    smallbar = preferences.getBoolean(NARROW_BOOKMARKS_BAR_CHECKBOX, false);
                    // Switching the bar variant rebinds every view field and reapplies the
                    // background, avatar, heights and hint.
                    initActionBar();
                }
            }
        };

        preferences.registerOnSharedPreferenceChangeListener(listener);

        return FView;
    }

    private void initActionBar() {
        // With smallbar false the narrow bar is hidden and the fields bind to the ids without the
        // "Small" suffix; with it true the roles are swapped.
        if (!smallbar) {
            LinearLayout SmallActionBar = (LinearLayout) FView.findViewById(R.id.ActionBarSmall);
            SmallActionBar.setVisibility(View.GONE);
            ActionBar = (LinearLayout) FView.findViewById(R.id.ActionBar);
            ActionBar.setVisibility(View.VISIBLE);
            bookmarkstext = (TextView) FView.findViewById(R.id.bookmarkstext);
            IconBar = (LinearLayout) FView.findViewById(R.id.IconBar);
            avatar = (ImageView) FView.findViewById(R.id.avatar);
            statusBar = (LinearLayout) FView.findViewById(R.id.StatusBar);
            snackbar = (LinearLayout) FView.findViewById(R.id.snackbar);
            snackbar_ok = (Button) FView.findViewById(R.id.snackbar_ok);
        } else {
            LinearLayout NormalActionBar = (LinearLayout) FView.findViewById(R.id.ActionBar);
            NormalActionBar.setVisibility(View.GONE);
            ActionBar = (LinearLayout) FView.findViewById(R.id.ActionBarSmall);
            ActionBar.setVisibility(View.VISIBLE);
            bookmarkstext = (TextView) FView.findViewById(R.id.bookmarkstextSmall);
            IconBar = (LinearLayout) FView.findViewById(R.id.IconBarSmall);
            avatar = (ImageView) FView.findViewById(R.id.avatarSmall);
            statusBar = (LinearLayout) FView.findViewById(R.id.StatusBarSmall);
            snackbar = (LinearLayout) FView.findViewById(R.id.snackbarSmall);
            snackbar_ok = (Button) FView.findViewById(R.id.snackbar_okSmall);
        }
        setImagery();
        // getResources throws on a fragment that is not attached, so the heights are only set
        // while it is added.
        if (isAdded()) {
            // On KitKat and newer the status strip takes the system status bar height and the bar
            // grows by the same amount; with a 56 px bar dimension and a 24 px status bar the bar
            // becomes 80 px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams params = statusBar.getLayoutParams();
                int statusbarheight = getStatusBarHeight();
                params.height = statusbarheight;
                ViewGroup.LayoutParams ABparams = ActionBar.getLayoutParams();
                int actionbarheight;
                if (!smallbar) {
                    actionbarheight = (int) getResources().getDimension(R.dimen.bookmarksactionbarheight);
                } else {
                    actionbarheight = (int) getResources().getDimension(R.dimen.actionbar);
                }
                ABparams.height = actionbarheight + statusbarheight;
                statusBar.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams ABparams = ActionBar.getLayoutParams();
                int actionbarheight;
                if (!smallbar) {
                    actionbarheight = (int) getResources().getDimension(R.dimen.bookmarksactionbarheight);
                } else {
                    actionbarheight = (int) getResources().getDimension(R.dimen.actionbar);
                }
                ABparams.height = actionbarheight;
            }
        }

        setAvatar();

        // The cast requires the host activity to be IxteTraActivity. Picking an avatar also
        // dismisses the hint, as pressing OK does.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IxteTraActivity) getActivity()).getPictureFromGallery();
                hideSnackBar();
            }
        });

        // The hint shows only while the stored flag is false; in the narrow bar the label is
        // hidden while the hint is shown, and hideSnackBar restores it.
        if (!change_avatar_snackbar) {
            snackbar.setVisibility(View.VISIBLE);
            if (smallbar) {
                bookmarkstext.setVisibility(View.GONE);
            }
        }

        snackbar_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSnackBar();
            }
        });
    }

    /**
     * A non-zero index decodes that array entry, wraps it in a drawable and multiplies it by the
     * bar colour, so the image takes on that colour; the default index 2 uses the third entry.
     */
    private void setImagery() {
        if (isAdded()) {
            if (bookmarks_imagery == 0) {
                ActionBar.setBackgroundColor(Color.parseColor(bookmarks_color_bar));
            } else {
                TypedArray imgs = getResources().obtainTypedArray(R.array.bookmarks_imagery);
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), imgs.getResourceId(bookmarks_imagery, 0));
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
                bitmapDrawable.setColorFilter(Color.parseColor(bookmarks_color_bar), PorterDuff.Mode.MULTIPLY);
                ActionBar.setBackgroundDrawable(bitmapDrawable);
                // The TypedArray is released only after its resource id has been read.
                imgs.recycle();
            }
        }
    }

    /**
     * Hides the hint, restores the narrow bar's label and stores the flag synchronously with
     * commit. The write also fires the registered listener, whose hint branch sets the field to
     * true and hides the already hidden hint again.
     */
    private void hideSnackBar() {
        snackbar.setVisibility(View.GONE);
        if (smallbar) {
            bookmarkstext.setVisibility(View.VISIBLE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CHANGE_AVATAR_SNACKBAR, true);
        editor.commit();
    }

    /**
     * A user image named avatar.png in a hidden folder on external storage is preferred. Otherwise
     * the white or dark built-in avatar is chosen by comparing the text colour to "#ffffffff",
     * ignoring case: "#FFFFFFFF" picks white and the light label, while "#ffffff" picks dark.
     */
    public void setAvatar() {
        if (isAdded()) {
            Bitmap bm;
            if (new File(Environment.getExternalStorageDirectory() + "/.ixtetra/avatar/avatar.png").exists()) {
                bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/.ixtetra/avatar/avatar.png");
            } else {
                if (bookmarks_color_bar_text.toLowerCase().equals("#ffffffff")) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_white);
                } else {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_dark);
                }
            }
            // A decode that yields null leaves the previously shown image in place.
            if (bm != null) {
                avatar.setImageBitmap(bm);
            }
            if (getContext() != null) {
                if (bookmarks_color_bar_text.toLowerCase().equals("#ffffffff")) {
                    bookmarkstext.setTextColor(getContext().getResources().getColor(R.color.lightlabel));
                } else {
                    bookmarkstext.setTextColor(getContext().getResources().getColor(R.color.darklabel));
                }
            }
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the fragment
     * is detached or no such resource exists, which leaves the status strip with zero height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        if (isAdded()) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }
}

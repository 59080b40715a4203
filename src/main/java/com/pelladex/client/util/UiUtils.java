/*
 * Static helpers that color Android UI parts (status bar, drawer, toolbar, action mode bar, menus,
 * buttons, fields, seek and progress bars) with a given color, plus small image load and unload
 * helpers. Coloring works in four ways: ColorStateLists for state-dependent colors, DrawableCompat
 * tints through tintDrawable (whose result must be set back on the view), PorterDuff color filters
 * applied to a view's drawables, and reflection for the EditText cursor and selection handles.
 * Most methods do nothing on a null view. The class keeps no state beyond the log tag.
 */
package com.pelladex.client.util;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelladex.client.R;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Utility class for UI styling operations.
 */
public class UiUtils {

    /**
     * Tag for the Log.e call in setToolbarEditTextTextColor, its only use.
     */
    private static final String LOG_TAG = UiUtils.class.getSimpleName();


    // Style methods

    public static void setStatusBarBgColor(Activity activity, int color) {
        // The status bar color call exists from Lollipop on, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static void setStatusBarBgTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * The light status bar flag makes the system draw dark status icons, so it is set only for
     * light bars and only from M on. The dark case changes nothing, so a light flag set earlier
     * stays. setSystemUiVisibility replaces the whole flag set with this one flag, clearing other
     * visibility flags.
     */
    public static void setStatusBarTextColor(Activity activity, boolean hasDarkUiBars) {
        if (!hasDarkUiBars && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void setDrawerStatusBarBgColor(DrawerLayout drawer, int color) {
        if (drawer != null) {
            drawer.setStatusBarBackgroundColor(color);
        }
    }

    public static void setDrawerToggleIconColor(ActionBarDrawerToggle drawerToggle, int color) {
        if (drawerToggle != null) {
            // The toggle's arrow drawable is colored directly, so nothing has to be set back on
            // the toggle.
            DrawerArrowDrawable toggleIcon = drawerToggle.getDrawerArrowDrawable();
            toggleIcon.setColor(color);
        }
    }

    public static void setDrawerHeaderBgColor(View headerView, int color) {
        if (headerView != null) {
            headerView.setBackgroundColor(color);
        }
    }

    public static void setDrawerNavIconTextColor(NavigationView navView, int color) {
        if (navView != null) {
            // A ColorStateList uses the first state set that matches, so order matters. A disabled
            // item takes the first color even when checked. An enabled checked item takes the
            // given color. Every other item falls through to the empty catch-all set.
            int[][] states = new int[][] {
                    new int[] {-android.R.attr.state_enabled},
                    new int[] {android.R.attr.state_checked},
                    new int[0]
            };
            int[] tintColors = new int[] {
                    0xDC000000, color, 0x8A000000
            };
            ColorStateList navIconTintList = new ColorStateList(states, tintColors);
            navView.setItemIconTintList(navIconTintList);

            // Text uses the same states with other fixed colors, so only a checked item's text
            // follows the given color.
            int[] textColors = new int[] {
                    0xC6000000, color, 0xDE000000
            };
            ColorStateList navTextColorStateList = new ColorStateList(states, textColors);
            navView.setItemTextColor(navTextColorStateList);
        }
    }

    public static void setToolbarBgColor(Toolbar toolbar, int color) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public static void setToolBarIconTextColor(Toolbar toolbar, int color) {
        if (toolbar != null) {
            // Navigation icon
            Drawable navIcon = toolbar.getNavigationIcon();
            if (navIcon != null) {
                // tintDrawable may return a wrapper rather than the same drawable, so its result
                // is set back. Setting the original would lose the tint.
                toolbar.setNavigationIcon(tintDrawable(navIcon, color));
            }

            // Overflow icon
            Drawable overFlowIcon = toolbar.getOverflowIcon();
            if (overFlowIcon != null) {
                toolbar.setOverflowIcon(tintDrawable(overFlowIcon, color));
            }

            // Title text color
            toolbar.setTitleTextColor(color);
        }
    }

    public static void setContextActionBarBgColor(
            ActionBarContextView actionBarContextView, int color) {
        if (actionBarContextView != null) {
            actionBarContextView.setBackgroundColor(color);
        }
    }

    public static void setContextActionBarIconTextColor(
            ActionBarContextView actionBarContextView, int color) {
        if (actionBarContextView != null) {
            // Close (X) icon
            ImageView closeButton = (ImageView) actionBarContextView.findViewById(
                    R.id.action_mode_close_button);
            if (closeButton != null) {
                Drawable closeIcon = closeButton.getDrawable();
                closeButton.setImageDrawable(tintDrawable(closeIcon, color));
            }

            // Title text color
            TextView titleTextView = (TextView) actionBarContextView.findViewById(
                    R.id.action_bar_title);
            if (titleTextView != null) {
                titleTextView.setTextColor(color);
            }
        }
    }

    public static void setToolBarViewBgColor(View customToolbarView, int color) {
        if (customToolbarView != null) {
            customToolbarView.setBackgroundColor(color);
        }
    }

    public static void setToolbarMenuIconColor(Menu menu, int color) {
        if (menu != null) {
            // Only top-level items are visited; items of submenus keep their colors. An item
            // without an icon passes null and gets null back.
            for (int i = 0; i < menu.size(); i++) {
                tintMenuIcon(menu.getItem(i), color);
            }
        }
    }

    public static void setToolbarMenuItemIconColor(MenuItem menuItem, int color) {
        if (menuItem != null) {
            tintMenuIcon(menuItem, color);
        }
    }

    private static void tintMenuIcon(MenuItem menuItem, int color) {
        if (menuItem != null) {
            Drawable drawable = menuItem.getIcon();
            // With no icon, getIcon gives null, and setIcon(null) leaves the item without an icon.
            menuItem.setIcon(tintDrawable(drawable, color));
        }
    }

    /**
     * Text and hint colors are set before the try, so they stay applied if the reflective part
     * fails. Any failure there is logged and nothing is rethrown. The cursor drawable fills both
     * slots of the editor's mCursorDrawable array; the handles go to its handle fields.
     */
    public static void setToolbarEditTextTextColor(EditText editTextView, int color) {
        if (editTextView != null) {
            editTextView.setTextColor(color);
            editTextView.setHintTextColor(color);
            try {
                Drawable[] dr = new Drawable[3];
                // All three drawables are resolved before the editor is touched, so a missing
                // resource field aborts before any editor field is written. A failure after the
                // cursor write keeps the writes already made.
                dr[0] = getEditTextDrawable(editTextView, "mCursorDrawableRes", color);
                dr[1] = getEditTextDrawable(editTextView, "mTextSelectHandleLeftRes", color);
                dr[2] = getEditTextDrawable(editTextView, "mTextSelectHandleRightRes", color);
                // The editor fields are looked up on the editor's runtime class. getDeclaredField
                // does not search superclasses, so each field must be declared on that exact
                // class, or a NoSuchFieldException ends in the catch below.
                Field editor = TextView.class.getDeclaredField("mEditor");
                editor.setAccessible(true);
                Object editorObj = editor.get(editTextView);
                Field cursorDrawable = editorObj.getClass().getDeclaredField("mCursorDrawable");
                cursorDrawable.setAccessible(true);
                cursorDrawable.set(editorObj, new Drawable[] {dr[0], dr[0]});
                Field handleLeft = editorObj.getClass().getDeclaredField("mSelectHandleLeft");
                handleLeft.setAccessible(true);
                handleLeft.set(editorObj, dr[1]);
                Field handleRight = editorObj.getClass().getDeclaredField("mSelectHandleRight");
                handleRight.setAccessible(true);
                handleRight.set(editorObj, dr[2]);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Styling of ToolBar EditText failed!", e);
            }
        }
    }

    private static Drawable getEditTextDrawable(EditText editTextView, String fieldName, int color)
            throws Exception {
        Resources resources = editTextView.getContext().getResources();
        // getDeclaredField finds the private field on TextView, and setAccessible lifts the access
        // check. getInt then reads the drawable resource id stored in this particular EditText.
        Field resField = TextView.class.getDeclaredField(fieldName);
        resField.setAccessible(true);
        int drawableResId = resField.getInt(editTextView);
        Drawable drawable = resources.getDrawable(drawableResId);
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the given one, so
        // the cursor or handle is drawn solid in that color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static void setToolbarTextViewTextColor(TextView textView, int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public static void setToolbarImageViewTintColor(ImageView imageView, int color) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            imageView.setImageDrawable(tintDrawable(drawable, color));
        }
    }

    public static void setButtonBgColor(Button button, int color) {
        if (button != null) {
            // MULTIPLY multiplies the background's pixels by the color. A white background shows
            // the color itself; a gray one shows a darker shade.
            button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    public static void setButtonTextColor(Button button, int color) {
        if (button != null) {
            button.setTextColor(color);
        }
    }

    public static void setFabBgColor(FloatingActionButton fab, int color) {
        if (fab != null) {
            // A single-color list, so pressed and other states show the same tint.
            fab.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    public static void setEditTextBgColor(EditText editText, int color) {
        if (editText != null) {
            // A focused field shows the given color; any other state falls through to the empty
            // set and its fixed color.
            int[][] colorStates = new int[][] {
                    new int[] {android.R.attr.state_focused},
                    new int[0]
            };
            int[] colors = new int[] {
                    color, 0x8A000000
            };
            ColorStateList colorStateList = new ColorStateList(colorStates, colors);
            ViewCompat.setBackgroundTintList(editText, colorStateList);
        }
    }

    public static void setSeekBarColor(SeekBar seekBar, int color) {
        if (seekBar != null) {
            // SRC_ATOP paints the color only over the drawable's existing pixels and keeps their
            // alpha. One filter instance serves both track and thumb.
            PorterDuffColorFilter cf = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            seekBar.getProgressDrawable().setColorFilter(cf);
            seekBar.getThumb().setColorFilter(cf);
        }
    }

    public static void setProgressBarColor(ProgressBar progressBar, boolean progressBarEnabled,
            int color) {
        if (progressBar != null) {
            PorterDuffColorFilter cf = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // The indeterminate drawable is always tinted; the determinate one only when
            // progressBarEnabled is true.
            progressBar.getIndeterminateDrawable().setColorFilter(cf);

            if (progressBarEnabled) {
                progressBar.getProgressDrawable().setColorFilter(cf);
            }
        }
    }

    public static void setProgressSpinnerColor(ProgressBar progressBar, int color) {
        if (progressBar != null) {
            // Indeterminate drawable
            Drawable iDrawable = progressBar.getIndeterminateDrawable();
            // Unlike setProgressBarColor, this uses DrawableCompat tints and sets the wrapped
            // drawables back on the bar.
            progressBar.setIndeterminateDrawable(tintDrawable(iDrawable, color));

            // Progress drawable
            Drawable pDrawable = progressBar.getProgressDrawable();
            progressBar.setProgressDrawable(tintDrawable(pDrawable, color));
        }
    }

    public static void loadImage(ImageView imageView, File file) {
        if (imageView != null && file != null) {
            // decodeFile returns null when the file can't be decoded, which clears the view.
            // Decoding runs on the calling thread at full size.
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
    }

    public static void loadImage(ImageView imageView, Drawable drawable) {
        if (imageView != null && drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    public static void unloadImage(ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
    }

    private static Drawable tintDrawable(Drawable drawable, int color) {
        // A menu item without icon or a spinner without progress drawable has nothing to tint.
        if (drawable == null) {
            return null;
        }
        // The wrapper lets setTint work on older platform versions. It may be a different object
        // than the argument, so callers use the returned drawable.
        Drawable cmpDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(cmpDrawable, color);
        return cmpDrawable;
    }
}

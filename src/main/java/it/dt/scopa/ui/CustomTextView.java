/*
 * A text view whose constructors both set the app's shared typeface. getAppTypeface creates that
 * typeface from the assets on the first call and returns the same object on every later call, to
 * buttons as well.
 */
package it.dt.scopa.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font, the asset named by the string fontTypeface.
 */
public class CustomTextView extends TextView {
    /**
     * Null until the first getAppTypeface call; after that it holds the one typeface every custom
     * view uses.
     */
    public static Typeface appTypeface;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getAppTypeface(context));
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(getAppTypeface(context));
    }

    /** The font is read from the assets once and shared by every text view and button. */
    public static synchronized Typeface getAppTypeface(Context context) {
        // The method is synchronized, so two views built at once cannot both load the font. After
        // the first load, the context passed in is no longer read.
        if (appTypeface == null) {
            appTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.fontTypeface));
        }
        return appTypeface;
    }
}

/*
 * A button in the typeface CustomTextView.getAppTypeface loads once and shares; both constructors
 * set it, so the font applies with or without a style attribute.
 */
package it.dt.scopa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's font.
 */
public class CustomButton extends Button {
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(CustomTextView.getAppTypeface(context));
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(CustomTextView.getAppTypeface(context));
    }
}

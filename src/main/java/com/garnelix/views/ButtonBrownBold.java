/*
 * A button that sets the platform bold typeface in both constructors.
 */
package com.garnelix.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button in the app's bold type.
 */
public class ButtonBrownBold extends AppCompatButton {

    public ButtonBrownBold(Context context) {
        super(context);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    public ButtonBrownBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it replaces any typeface the XML attributes gave.
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}

/*
 * A TextView that sets the platform bold typeface in both constructors.
 */
package com.garnelix.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the app's bold type.
 */
public class TextViewBrownBold extends AppCompatTextView {

    public TextViewBrownBold(Context context) {
        super(context);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    public TextViewBrownBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it replaces any typeface the XML attributes gave.
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}

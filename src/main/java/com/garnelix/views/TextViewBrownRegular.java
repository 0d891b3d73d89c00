/*
 * A TextView that sets the platform default typeface in both constructors.
 */
package com.garnelix.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the app's regular type.
 */
public class TextViewBrownRegular extends AppCompatTextView {

    public TextViewBrownRegular(Context context) {
        super(context);
        setTypeface(Typeface.DEFAULT);
    }

    public TextViewBrownRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it replaces any typeface or text style the XML attributes gave.
        setTypeface(Typeface.DEFAULT);
    }
}

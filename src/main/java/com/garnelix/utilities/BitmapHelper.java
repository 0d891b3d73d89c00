package com.garnelix.utilities;

import android.content.Context;

import com.garnelix.constants.Defines;

public class BitmapHelper {

    /**
     * Height of a carousel as wide as the screen, keeping the carousel image's aspect ratio.
     */
    public static int calculatedCarouselHeight(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Multiplying before dividing keeps the ratio; dividing first could round it down to 0.
        return screenWidth * Defines.DEFAULT_CAROUSEL_HEIGHT / Defines.DEFAULT_CAROUSEL_WIDTH;
    }
}

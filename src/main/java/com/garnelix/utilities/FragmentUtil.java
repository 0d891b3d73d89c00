package com.garnelix.utilities;

import android.app.Activity;

import com.garnelix.activities.MainActivity;
import com.garnelix.fragments.VerticalListingFragment;

/**
 * Opens a category list (VerticalListingFragment) in MainActivity, by category id or by tag, with
 * the given title.
 */
public class FragmentUtil {

    /**
     * activity must be a MainActivity, or the cast below throws ClassCastException.
     */
    public static void startCategoryFragmentById(Activity activity, String categoryId, String title) {
        VerticalListingFragment fragment = new VerticalListingFragment();
        // Only category is set; tag stays at the fragment's own value.
        fragment.category = categoryId;
        ((MainActivity) activity).showFragment(fragment, title);
    }

    public static void startCategoryFragmentByTag(Activity activity, String tag, String title) {
        VerticalListingFragment fragment = new VerticalListingFragment();
        fragment.tag = tag;
        ((MainActivity) activity).showFragment(fragment, title);
    }
}

package com.garnelix.models;

/**
 * Kept on a carousel or thumbnail view: the item position and the image URL it was loaded from.
 */
public class PagerTag {
    public int position;
    /**
     * A new tag holds position 0 and a null URL until both are set.
     */
    public String imageUrlStr;
}

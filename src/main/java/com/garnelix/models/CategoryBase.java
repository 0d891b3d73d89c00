package com.garnelix.models;

/**
 * Base of the home rows; a null type counts as the first one (ROW) in HomeCarouselCategoryAdapter.
 */
public class CategoryBase {

    public enum CategoryType {
        ROW,
        CAROUSEL
    }

    /**
     * Set by subclasses; LightCategory sets it through setCarousel.
     */
    protected CategoryType categoryType;

    public CategoryType getCategoryType() {
        return categoryType;
    }
}

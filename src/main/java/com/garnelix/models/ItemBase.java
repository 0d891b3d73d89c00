package com.garnelix.models;

/**
 * Base of the rows the list adapters show. A null type counts as the first one (ITEM) in the
 * adapters; MovieHeader sets MOVIEHEADER.
 */
public class ItemBase {

    public enum ItemType {
        ITEM,
        MOVIEHEADER
    }

    /**
     * transient: Gson skips it, so parsed items keep a null type, counted as ITEM.
     */
    protected transient ItemType itemType;

    public ItemType getItemType() {
        return itemType;
    }
}

/*
 * One entry of the api/menu list: a category id and its display name.
 */
package com.garnelix.models.responses;

public class ResMenuItem {
    public String categoryId;
    public String categoryName;
}

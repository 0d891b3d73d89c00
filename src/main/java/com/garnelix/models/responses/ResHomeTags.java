/*
 * One home-screen tag as listed in ResHomeTagsList.data or ResContentCarousel.
 */
package com.garnelix.models.responses;

public class ResHomeTags {
    public String id;
    public String tag;
    public String title;
    public String tagType;
}

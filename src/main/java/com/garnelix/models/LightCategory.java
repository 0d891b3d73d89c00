/*
 * One home row's tag, title, tag type and content list; setCarousel picks the CategoryType that
 * decides whether the row shows as a carousel or a row.
 */
package com.garnelix.models;

import com.garnelix.models.responses.ResLightContent;

import java.util.ArrayList;
import java.util.List;

/**
 * One home row: a tag (or category id, by tagType), its title and the light content shown in it.
 */
public class LightCategory extends CategoryBase {
    private String tag;
    private String name;
    private String tagType;
    /**
     * Starts empty and grows only through addMovie; getMovies returns this same list, not a copy.
     */
    private List<ResLightContent> movies = new ArrayList<>();

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    public void setCarousel(boolean carousel) {
        // false sets ROW outright; a row where this is never called keeps a null type, which also
        // counts as ROW.
        categoryType = carousel ? CategoryType.CAROUSEL : CategoryType.ROW;
    }

    public List<ResLightContent> getMovies() {
        return movies;
    }

    public void addMovie(ResLightContent movie) {
        movies.add(movie);
    }
}

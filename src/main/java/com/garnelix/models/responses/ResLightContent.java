/*
 * Slim content item for home rows and the stored recently-watched list, reusing
 * ResMovie.ImageUrls.
 */
package com.garnelix.models.responses;

import com.garnelix.models.responses.movie.ResMovie;

public class ResLightContent {
    public String contentId;
    public String title;
    public String episodeTitle;
    public String originalRelease;
    public boolean live;
    public boolean channel;
    public ResMovie.ImageUrls imageUrls;
}

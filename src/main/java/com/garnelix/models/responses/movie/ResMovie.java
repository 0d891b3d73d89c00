/*
 * Full content item that Gson fills from the content, category and tag calls, with nested groups
 * for info, image URLs and stream URLs. Every nested type is Serializable, so the whole tree can
 * be written into an Intent extra, including similar items, episodes and shows. Any nested class
 * that lacked Serializable would make that write fail.
 */
package com.garnelix.models.responses.movie;

import com.garnelix.models.ItemBase;
import com.garnelix.models.responses.Episode;
import com.garnelix.models.responses.ResChannelShows;

import java.io.Serializable;
import java.util.List;

/**
 * One content item (movie, series episode or channel). Passed between screens as the Intent extra
 * "Item". similar, episodes and shows are only filled by the details call.
 */
public class ResMovie extends ItemBase implements Serializable {
    public String id;
    public String providerId;
    public String runtime;
    public String year;
    public String rating;
    public String imdbRating;
    public String originalRelease;
    public boolean live;
    public boolean channel;
    public boolean isRecentlyWatched;
    public Info info;
    public ImageUrls imageUrls;
    public StreamUrls streamUrls;
    public List<ResMovieCategories> categories;
    public List<ResMovieCategories> types;
    /**
     * Holds more ResMovie objects, so serializing one item serializes all of these as well.
     */
    public List<ResMovie> similar;
    public List<Episode> episodes;
    public List<ResChannelShows> shows;

    public static class Info implements Serializable {
        public String contentId;
        public String title;
        public String episodeTitle;
        public String synopsis;
        public String cast;
        public String director;
        public String season;
        public String episodeNumber;
    }

    public static class ImageUrls implements Serializable {
        public String carousel;
        public String screen;
        public String posterLarge;
        public String posterMedium;
        public String posterSmall;
    }

    /**
     * Only a mobile stream URL is read from the reply.
     */
    public static class StreamUrls implements Serializable {
        public String mobile;
    }
}

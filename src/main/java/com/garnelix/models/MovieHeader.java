/*
 * Wraps a ResMovie as row 0 of the details lists, marking itself MOVIEHEADER and answering its
 * fields from the movie or its info block. A null info is replaced by an empty ResMovie.Info, so
 * the info getters return that object's defaults instead of failing, while the movie-level getters
 * read the movie directly. The recommendation title is its only state of its own and is set from
 * outside.
 */
package com.garnelix.models;

import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.models.responses.movie.ResMovieCategories;
import com.garnelix.utilities.UserHelper;

import java.util.List;

/**
 * Row 0 of the details lists: the item the details screen shows.
 */
public class MovieHeader extends ItemBase {

    private ResMovie movie;
    private ResMovie.Info info;
    private String recommendationTitle;

    public MovieHeader(ResMovie movie) {
        this.itemType = ItemType.MOVIEHEADER;
        this.movie = movie;
        // The movie itself must not be null; only its info may be missing.
        this.info = movie.info != null ? movie.info : new ResMovie.Info();
    }

    public boolean isMovie() {
        return UserHelper.isMovie(movie);
    }

    public boolean isChannel() {
        return movie.channel;
    }

    public String getName() {
        return info.title;
    }

    public String getRuntime() {
        return movie.runtime;
    }

    public String getYear() {
        return movie.year;
    }

    public String getRating() {
        return movie.rating;
    }

    public String getImdbRating() {
        return movie.imdbRating;
    }

    public String getSynopsis() {
        return info.synopsis;
    }

    public String getCast() {
        return info.cast;
    }

    public String getDirector() {
        return info.director;
    }

    public String getSeason() {
        return info.season;
    }

    public String getEpisodeNumber() {
        return info.episodeNumber;
    }

    public String getEpisodeTitle() {
        return info.episodeTitle;
    }

    public List<ResMovieCategories> getCategories() {
        return movie.categories;
    }

    /**
     * Counts 0 when the similar list is null.
     */
    public int getSimilarTitleCount() {
        return movie.similar != null ? movie.similar.size() : 0;
    }

    public String getRecommendationTitle() {
        return recommendationTitle;
    }

    public void setRecommendationTitle(String recommendationTitle) {
        this.recommendationTitle = recommendationTitle;
    }
}

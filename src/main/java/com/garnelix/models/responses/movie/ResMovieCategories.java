/*
 * A type and name pair, used for both ResMovie.categories and ResMovie.types.
 */
package com.garnelix.models.responses.movie;

import java.io.Serializable;

public class ResMovieCategories implements Serializable {
    public String type;
    public String name;
}

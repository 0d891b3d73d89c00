/*
 * One series episode as listed in ResMovie.episodes; Serializable because ResMovie is.
 */
package com.garnelix.models.responses;

import java.io.Serializable;

public class Episode implements Serializable {
    public String contentId;
    public String season;
    public String episodeNo;
    public String episodeTitle;
}

/*
 * One show on a channel, held in ResMovie.shows. Its start date stays the server's string, and it
 * is Serializable so it can travel inside a serialized ResMovie.
 */
package com.garnelix.models.responses;

import java.io.Serializable;

public class ResChannelShows implements Serializable {
    private String title;
    private String description;
    private String startDate;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartDate() {
        return startDate;
    }
}

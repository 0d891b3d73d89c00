/*
 * One programme slot in the live schedule, read by Gson into private fields. The start and end
 * times stay as the server's unparsed strings.
 */
package com.garnelix.models.responses.schedule;

public class ChannelDetails {
    private String contentId;
    private String programName;
    private String description;
    private String startDateTime;
    private String endDateTime;

    public String getContentId() {
        return contentId;
    }

    public String getProgramName() {
        return programName;
    }

    public String getDescription() {
        return description;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }
}

/*
 * Reply of api/schedule: three channels, each given as a list of ChannelDetails slots and one
 * image string, paired by their shared name prefix. Gson fills the private fields from JSON keys
 * that match the field names, so renaming a field breaks parsing unless the server's key changes
 * too.
 */
package com.garnelix.models.responses.schedule;

import java.util.List;

public class LiveChannelSchedule {
    private List<ChannelDetails> gmaPinoyTv;
    private List<ChannelDetails> gmaLifeTv;
    private List<ChannelDetails> gmaNewsTv;
    private String gmaPinoyTvImage;
    private String gmaLifeTvImage;
    private String gmaNewsTvImage;

    public List<ChannelDetails> getGmaPinoyTv() {
        return gmaPinoyTv;
    }

    public List<ChannelDetails> getGmaLifeTv() {
        return gmaLifeTv;
    }

    public List<ChannelDetails> getGmaNewsTv() {
        return gmaNewsTv;
    }

    public String getGmaPinoyTvImage() {
        return gmaPinoyTvImage;
    }

    public String getGmaLifeTvImage() {
        return gmaLifeTvImage;
    }

    public String getGmaNewsTvImage() {
        return gmaNewsTvImage;
    }
}

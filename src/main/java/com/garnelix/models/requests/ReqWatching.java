/*
 * Watching entry that Gson sends as the JSON body of NetCom's POST and PUT to api/watching.
 */
package com.garnelix.models.requests;

public class ReqWatching {
    public String contentWatchId;
    public String contentId;
    public String title;
    public String providerId;
    public String language;
    public String currentPlayTime;
}

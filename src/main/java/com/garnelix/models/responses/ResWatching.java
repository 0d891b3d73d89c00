/*
 * One watching entry as the server returns it after a get, post or put.
 */
package com.garnelix.models.responses;

public class ResWatching {
    public String contentWatchId;
    public String contentId;
    public String currentPlayTime;
}

/*
 * Request body holding the list of watched-entry ids to delete, stored as given.
 */
package com.garnelix.models.requests;

import java.util.ArrayList;

public class ReqDeleteWatching {
    private ArrayList<String> contentWatchId;

    public void setContentWatchId(ArrayList<String> contentWatchId) {
        this.contentWatchId = contentWatchId;
    }
}

/*
 * One page of watching entries. Its lastEvaluatedKey is the key that getCurrentlyWatchingByKey
 * takes.
 */
package com.garnelix.models.responses;

import java.util.List;

public class ResWatchingList {
    public List<ResWatching> watched;
    private String lastEvaluatedKey;

    public String getLastEvaluatedKey() {
        return lastEvaluatedKey;
    }
}

/*
 * Reply of the watching-by-title lookup, wrapping one entry under the key watched.
 */
package com.garnelix.models.responses;

public class ResWatchByTitle {
    public ResWatching watched;
}

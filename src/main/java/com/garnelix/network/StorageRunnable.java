package com.garnelix.network;

/**
 * Receives data read by Storage on the main thread; data is null when nothing is stored.
 */
public abstract class StorageRunnable<T> implements Runnable {
    /**
     * Set on the Storage thread before the post and read in run.
     */
    public T data;
}

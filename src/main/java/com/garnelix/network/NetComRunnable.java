package com.garnelix.network;

import java.lang.reflect.Type;

/**
 * Receives the reply of one NetCom call on the main thread: responseData is the body parsed to the
 * given type (null when it is empty or does not parse), responseCode the HTTP status, -1 when no
 * reply came.
 */
public abstract class NetComRunnable<T> implements Runnable {
    public T responseData;
    public int responseCode = -1;
    /**
     * Read by NetCom to tell Gson what to build; use the Type constructor for generic types such
     * as List<ResMovie>.
     */
    final Type type;

    public NetComRunnable(Class<T> type) {
        this.type = type;
    }

    public NetComRunnable(Type type) {
        this.type = type;
    }
}

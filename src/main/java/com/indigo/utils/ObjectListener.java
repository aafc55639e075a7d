package com.indigo.utils;

/**
 * Receives the objects pushed to this process by the server.
 */
public interface ObjectListener {

    void handleObject(Object object);
}

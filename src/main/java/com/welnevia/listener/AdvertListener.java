/*
 * Receives key and value pairs; Example passes one to applicationCreate and prints them.
 */
package com.welnevia.listener;

public interface AdvertListener {
    void onComplete(String key, String value);
}

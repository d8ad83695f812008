/*
 * Receives the push token as a string, registered through setFCMNotificationListener.
 */
package com.welnevia.listener;

public interface FCMNotificationListener {
    void onFcmToken(String token);
}

/*
 * Completion callback with a typed result; for WelneViaListener<Void> the result can only be null.
 */
package com.welnevia.listener;

public interface WelneViaListener<T> {
    void onComplete(T result);
}

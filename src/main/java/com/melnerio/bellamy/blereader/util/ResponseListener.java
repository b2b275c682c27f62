/*
 * Receives a request's outcome: the response body, or a failure message.
 */
package com.melnerio.bellamy.blereader.util;

public interface ResponseListener {
    void onSuccess(String body);

    void onFailure(String message);
}

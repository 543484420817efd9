/*
 * Receives the outcome of an asynchronous download as one Result, either success or failure.
 */
package com.veldanix.promotion;

public interface DownloadCallback<T> {
    void onComplete(Result<T> result);
}

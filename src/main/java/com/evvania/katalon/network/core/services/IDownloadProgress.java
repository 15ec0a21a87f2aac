package com.evvania.katalon.network.core.services;

/**
 * Told of a download's progress: its size (negative when unknown), the running total of bytes read, its end.
 */
public interface IDownloadProgress {

    void start(long totalBytes);

    void update(long readBytes);

    void finish();
}

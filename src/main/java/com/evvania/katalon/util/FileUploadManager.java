package com.evvania.katalon.util;

import com.evvania.katalon.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Uploads items in a pool of threads: each item goes to every uploader, in the order the items were given.
 */
public class FileUploadManager<T> {

    private final ExecutorService pool;

    private final List<Consumer<T>> uploaders = new ArrayList<>();

    private final List<Future<?>> uploads = new ArrayList<>();

    /**
     * @param poolSize how many uploads run at once; 0 or less: one per processor
     */
    public FileUploadManager(int poolSize) {
        pool = Executors.newFixedThreadPool(poolSize > 0 ? poolSize : Runtime.getRuntime().availableProcessors());
    }

    public void addUploader(Consumer<T> uploader) {
        uploaders.add(uploader);
    }

    public void upload(Collection<? extends T> items) {
        for (T item : items) {
            uploads.add(pool.submit(() -> uploaders.forEach(uploader -> uploader.accept(item))));
        }
    }

    /**
     * Waits until every upload has ended, then lets the threads go; a failed upload is logged.
     */
    public void waitForAllUploads() {
        try {
            for (Future<?> upload : uploads) {
                try {
                    upload.get();
                } catch (ExecutionException e) {
                    LogUtil.logError(e.getCause());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdown();
        }
    }
}

/*
 * Tails a log file on a daemon thread and passes each newly completed line to a listener. start()
 * and stop() share the running flag, which the loop checks on every pass. The loop wakes on a
 * file-modify event or a poll timeout. It then reads from the last saved offset and reports only
 * lines that end in a terminator. A half-written line is left for a later pass.
 */
package com.evvania.katalon.core.appium.driver;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppiumLogWatcher {

    /**
     * Upper bound on each wait, so the loop rechecks the running flag and the file length at least
     * this often.
     */
    private static final int WATCH_SERVICE_POLL_TIMEOUT_IN_MILLISECONDS = 500;

    private final Path logFilePath;

    private final AppiumLogListener listener;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private Thread thread;

    AppiumLogWatcher(String appiumLogFilePath, AppiumLogListener listener) {
        this.logFilePath = Paths.get(appiumLogFilePath);
        this.listener = listener;
    }

    public static AppiumLogWatcher create(String appiumLogFilePath, AppiumLogListener listener) {
        return new AppiumLogWatcher(appiumLogFilePath, listener);
    }

    public void start() {
        // compareAndSet lets only one call start a thread; later calls do nothing while the flag
        // stays true.
        if (running.compareAndSet(false, true)) {
            thread = new Thread(this::watchLoop, "AppiumLogWatcher");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop() {
        // The flag is cleared before the interrupt, so the resulting exception is not reported as
        // an error.
        running.set(false);
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void watchLoop() {
        if (!Files.exists(logFilePath)) {
            if (listener != null) {
                listener.onLog("Log file not found: " + logFilePath);
            }
            // Resetting the flag lets start() launch a new thread later.
            running.set(false);
            return;
        }

        try (
                WatchService watchService = FileSystems.getDefault().newWatchService();
                RandomAccessFile raf = new RandomAccessFile(logFilePath.toFile(), "r")
        ) {
            // A WatchService registers directories, not files, so the parent is watched and events
            // are filtered by file name below.
            Path dir = logFilePath.toAbsolutePath().getParent();
            dir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

            // Only lines appended after the watcher starts are reported
            long filePointer = raf.length();
            while (running.get()) {
                boolean modified = false;
                WatchKey key = watchService.poll(WATCH_SERVICE_POLL_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
                if (key != null) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY &&
                            logFilePath.getFileName().equals(event.context())) {
                            modified = true;
                        }
                    }
                    key.reset();
                }
                // The length check also catches growth that raised no event within the timeout.
                if (modified || raf.length() > filePointer) {
                    raf.seek(filePointer);
                    String line;
                    long lineStart = raf.getFilePointer();
                    while ((line = raf.readLine()) != null) {
                        long lineEnd = raf.getFilePointer();
                        // readLine drops the terminator, so the last consumed byte shows whether
                        // one was there.
                        raf.seek(lineEnd - 1);
                        int last = raf.read();
                        // A line without its terminator is still being written; read it again later
                        if (last != '\n' && (last != '\r' || lineEnd == raf.length())) {
                            raf.seek(lineStart);
                            break;
                        }
                        if (listener != null) {
                            // readLine maps each byte to one char, as ISO-8859-1 does; turning the
                            // chars back into bytes and decoding them as UTF-8 restores multibyte
                            // text.
                            listener.onLog(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                        }
                        lineStart = lineEnd;
                    }
                    // For "abc\nde", "abc" is reported, "de" is rewound, and the offset becomes 4.
                    filePointer = raf.getFilePointer();
                }
            }
        } catch (IOException | InterruptedException e) {
            if (running.get() && listener != null) {
                listener.onLog("Log watcher stopped due to error: " + e.getMessage());
            }
        }
    }
}

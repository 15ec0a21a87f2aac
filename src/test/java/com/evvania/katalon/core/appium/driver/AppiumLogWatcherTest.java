/*
 * Starts a local mobile device server that writes Appium-style log lines to a file, and attaches
 * an AppiumLogWatcher that tails that file into a list. It then starts a session through
 * MobileInspectorController, whose callback receives the builder id, the session id and the Appium
 * URL. The test compares the first three tailed lines, the callback's URL and the page source. A
 * second watcher on a file that does not exist reports that fact through the same consumer.
 */
package com.evvania.katalon.core.appium.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.composer.mobile.objectspy.core.MobileInspectorController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mobile.MobileDeviceServer;

/**
 * The Appium log tailed while a session starts on the device stand-in, and the session handed to its listener.
 */
class AppiumLogWatcherTest {

    @Test
    void tailsTheLogAsASessionStarts(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("appium.log");
        Path app = Files.writeString(dir.resolve("app.json"),
                "{\"package\":\"com.example.notes\",\"screen\":[{\"class\":\"android.widget.Button\",\"text\":\"Ok\"}]}");
        // The server gets the log path, so the file the watcher tails is the one it writes.
        MobileDeviceServer device = MobileDeviceServer.start(0, log);
        // A copy-on-write list because the watcher adds lines from its own thread while the test
        // thread reads the size.
        List<String> lines = new CopyOnWriteArrayList<>();
        AppiumLogWatcher watcher = AppiumLogWatcher.create(log.toString(), lines::add);
        watcher.start();
        // The pause lets the watcher start tailing before the session writes its first log line.
        Thread.sleep(700);
        // A one-element-per-value array, because the lambda cannot assign to local variables but
        // can fill the array.
        String[] session = new String[3];
        MobileInspectorController controller = new MobileInspectorController();
        // The "appium:app" capability points to a JSON description whose screen holds one Button
        // with text "Ok", which is what the page source check looks for.
        controller.startSession(device.getBaseUrl(), Map.of("platformName", "Android", "appium:app", app.toString()),
                (builderId, sessionId, appiumUrl) -> {
                    session[0] = builderId;
                    session[1] = sessionId;
                    session[2] = appiumUrl;
                });
        assertTrue(controller.getPageSource().contains("text=\"Ok\""));
        // Polls for up to 50 times 100 ms, that is 5 seconds, and stops as soon as three lines
        // have arrived.
        for (int i = 0; i < 50 && lines.size() < 3; i++) {
            Thread.sleep(100);
        }
        watcher.stop();
        device.stop();

        assertEquals(device.getBaseUrl(), session[2]);
        assertEquals(List.of("[HTTP] --> POST /session",
                "[AndroidUiautomator2Driver] Starting 'com.example.notes' on Stand-in Pixel",
                "[HTTP] <-- POST /session 200"), lines.subList(0, 3));
        // The log file itself records the page source request for the session id from the
        // callback, which shows that getPageSource went to that session.
        assertTrue(Files.readString(log).contains("[HTTP] --> GET /session/" + session[1] + "/source"));

        List<String> missing = new CopyOnWriteArrayList<>();
        // This watcher is never stopped; the check only waits for its first reported line.
        AppiumLogWatcher.create(dir.resolve("none.log").toString(), missing::add).start();
        for (int i = 0; i < 50 && missing.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // A missing file yields a single "Log file not found: <path>" line through the consumer
        // instead of an exception.
        assertEquals(List.of("Log file not found: " + dir.resolve("none.log")), missing);
    }
}

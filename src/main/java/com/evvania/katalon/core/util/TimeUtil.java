package com.evvania.katalon.core.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

/**
 * Tasks that repeat on a timer thread.
 */
public class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Runs the task every interval (milliseconds), first after one interval, on a daemon thread; the task gets its
     * timer, to cancel it.
     */
    public static Timer setInterval(Consumer<Timer> task, int interval) {
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                task.accept(timer);
            }
        }, interval, interval);
        return timer;
    }

    public static void cancel(Timer timer) {
        timer.cancel();
    }
}

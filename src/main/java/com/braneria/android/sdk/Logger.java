package com.braneria.android.sdk;

import android.util.Log;

/**
 * Formats messages and writes those at or above a minimum android.util.Log priority to the
 * Android log, tagged with the simple name of the class that logs.
 */
public final class Logger {

    private final String tag;

    /**
     * The lowest priority written, e.g. Log.ERROR.
     */
    private final int minPriority;

    /**
     * With Log.ERROR as the minimum, debug, info and warn are dropped, while error and severe are
     * written.
     */
    public Logger(final Class<?> aClass, final int minPriority) {
        this.tag = aClass.getSimpleName();
        this.minPriority = minPriority;
    }

    public void debug(final String format, final Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void info(final String format, final Object... args) {
        log(Log.INFO, format, args);
    }

    public void warn(final String format, final Object... args) {
        log(Log.WARN, format, args);
    }

    public void error(final String format, final Object... args) {
        log(Log.ERROR, format, args);
    }

    public void severe(final String format, final Object... args) {
        // Log.ASSERT is the highest priority, so severe passes any minimum.
        log(Log.ASSERT, format, args);
    }

    private void log(final int priority, final String format, final Object... args) {
        if (priority >= this.minPriority) {
            // Only written messages are formatted, but every one goes through String.format, so a
            // literal % in a format must be written as %%.
            Log.println(priority, this.tag, String.format(format, args));
        }
    }
}

package de.o33.contactdirectory.module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * A log at every level that keeps the messages written to it.
 */
public class RecordingLog extends SimpleLog {

    /**
     * Copy-on-write lets a test read the list while other threads add to it.
     */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public RecordingLog() {
        super("test");
        // Level ALL, so debug messages reach log() as well.
        setLevel(LOG_LEVEL_ALL);
    }

    @Override
    protected void log(final int type, final Object message, final Throwable t) {
        // Only the message text is kept; the level and throwable are dropped.
        messages.add(String.valueOf(message));
    }
}

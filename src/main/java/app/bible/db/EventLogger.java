/*
 * Logs events as Android warnings through one shared instance: the category is the tag, and the
 * message reads action, colon, label.
 */
package app.bible.db;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's error events to Android's log.
 */
public final class EventLogger {

    public static final EventLogger INSTANCE = new EventLogger();

    private EventLogger() {
    }

    public void logEvent(Context context, String category, String action, String label) {
        Log.w(category, action + ": " + label);
    }
}

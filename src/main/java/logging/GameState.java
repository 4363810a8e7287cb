/*
 * Collects log lines and user events under the object's lock, so any thread may call it. log trims
 * the message list to the newest MAX_MESSAGES and mirrors each line to the Android log, while
 * track only appends events. Both move lastTime, and reset clears both lists and restarts the
 * clock.
 */
package logging;

import android.util.Log;

import core.EventTracker;

import util.DateFormats;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-memory log. It keeps the last MAX_MESSAGES messages with their level (1 banner
 * ads, 2 screen ads, 3 app-open ads, 4 statistics) and the tracked user events, for the debug
 * panel. Every message also goes to the Android log.
 */
public class GameState {

    public static final int MAX_MESSAGES = 500;

    private static final String TAG = "GameState";

    private static class Entry {
        final long time;
        final int level;
        final String message;

        Entry(long time, int level, String message) {
            this.time = time;
            this.level = level;
            this.message = message;
        }
    }

    private static class Event {
        final long time;
        final EventTracker.EventType type;

        Event(long time, EventTracker.EventType type) {
            this.time = time;
            this.type = type;
        }
    }

    private final List<Entry> messages = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    /**
     * startTime is set at creation and by reset; lastTime stays 0 until the first message or
     * event.
     */
    private long startTime;
    private long lastTime;

    public GameState() {
        startTime = DateFormats.now();
        lastTime = 0;
    }

    /**
     * Keeps a message with its level; the oldest message goes once MAX_MESSAGES are kept.
     */
    public synchronized void log(String message, int level) {
        lastTime = DateFormats.now();
        messages.add(new Entry(lastTime, level, message));
        // One entry is added per call, so removing the head once keeps the size at most
        // MAX_MESSAGES.
        if (messages.size() > MAX_MESSAGES) messages.remove(0);
        Log.d(TAG, level + " " + message);
    }

    /**
     * Records a user event at time (ms).
     */
    public synchronized void track(long time, EventTracker.EventType type) {
        events.add(new Event(time, type));
        // lastTime takes the caller's time, not the current time, so an event tracked with an
        // older time moves it back.
        lastTime = time;
    }

    public synchronized boolean hasEvents() {
        return !events.isEmpty();
    }

    /**
     * The kept messages of a level (0 = every level), oldest first, one "HH:mm:ss message" line
     * each; "" when there are none.
     */
    public synchronized String getLevelText(int level) {
        StringBuilder text = new StringBuilder();
        for (Entry entry : messages) {
            // Level 3 joins only the app-open lines; level 0 joins all of them, oldest first.
            if (level != 0 && entry.level != level) continue;
            if (text.length() > 0) text.append('\n');
            text.append(DateFormats.formatTime(entry.time)).append(' ').append(entry.message);
        }
        return text.toString();
    }

    /**
     * Time (ms) of the last message or event, 0 when there was none since the start.
     */
    public synchronized long getLastTime() {
        return lastTime;
    }

    /**
     * Time (ms) the log was created or last reset.
     */
    public synchronized long getStartTime() {
        return startTime;
    }

    /**
     * Drops every message and event and starts the log again now.
     */
    public synchronized void reset() {
        messages.clear();
        events.clear();
        startTime = DateFormats.now();
        lastTime = 0;
    }
}

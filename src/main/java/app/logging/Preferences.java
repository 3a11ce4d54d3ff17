/*
 * Reads and writes int, long and boolean values in one private SharedPreferences file opened
 * through RateHelper.activity, and keeps a persistent call counter on top of the int accessors.
 * Every method reopens the store, so RateHelper.activity must be assigned (AppContext.init does
 * it) before any call.
 */
package app.logging;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * The app's stored values, in the SharedPreferences of RateHelper.activity, which must be set
 * first. Absent keys read as 0 or false.
 */
public class Preferences {
    /** The star level last tapped in the rating dialog. */
    public static final String rateCount = "RateLevel";
    public static final String rated = "Rated";
    public static final String paid = "Paid";

    /**
     * Looked up on each call rather than kept, so a later change of RateHelper.activity takes
     * effect; a null activity makes every method throw NullPointerException.
     */
    private static SharedPreferences store() {
        return RateHelper.activity.getSharedPreferences("app.logging", Activity.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        return store().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getInt right after sees the new value.
        store().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return store().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        store().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return store().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        store().edit().putBoolean(key, value).apply();
    }

    public static boolean hasKey(String key) {
        return store().contains(key);
    }

    public static void markRated(String key) {
        // Stores 1 under the key, which getInt then reads back as 1 instead of the default 0.
        putInt(key, 1);
    }

    /**
     * Counts its own calls: each returns one more than the last.
     */
    public static int counter() {
        // On an empty store the first call reads 0, stores 1 and returns 1; the next returns 2.
        int count = getInt("Counter") + 1;
        putInt("Counter", count);
        return count;
    }
}

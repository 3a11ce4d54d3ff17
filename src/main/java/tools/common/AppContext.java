/*
 * Stores the given activity and a shared thread pool in RateHelper's static fields, then marks
 * RateHelper initialized.
 */
package tools.common;

import android.app.Activity;

import app.logging.RateHelper;

import java.util.concurrent.Executors;

/**
 * Hands the starting activity and a worker pool to app.logging, whose settings, preferences,
 * rating dialog and logging read them.
 */
public class AppContext {
    public static void init(Activity activity) {
        RateHelper.activity = activity;
        // An existing pool is kept, so calling init again with a new activity, as the tests do,
        // does not start a second pool.
        if (RateHelper.executor == null) {
            RateHelper.executor = Executors.newCachedThreadPool();
        }
        // Set last, so initialized is true only once activity and executor are in place.
        RateHelper.initialized = true;
    }
}

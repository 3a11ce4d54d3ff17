/*
 * Formats any number of values into one comma-separated message and writes it to the Android log
 * under fixed tags, gated by static fields of RateHelper: errors need RateHelper.initialized, and
 * each verbose level needs RateHelper.logLevel at or above it.
 */
package app.logging;

import android.util.Log;

public class LogUtil {
    public static String errorTag = "am-3210";
    public static String level1Tag = "am-321-";
    public static String level2Tag = "am-32--";
    public static String level3Tag = "am-3---";

    public static void logError(Object... arguments ){
        // Error output ignores logLevel entirely, so it still prints at level 0.
        if(RateHelper.initialized){
            Log.e(errorTag, buildMessage(arguments));
        }
    }

    // Joins the arguments with ", ", writing null ones as "null".
    public static String buildMessage(Object... arguments) {
        StringBuilder message = new StringBuilder();

        // The loop stops before the last element so no separator trails; ("a", null, 3) yields "a,
        // null, 3".
        for (int i = 0; i < arguments.length - 1; i++) {
            message.append(arguments[i] == null ? "null, " : arguments[i] + ", ");
        }

        message.append(arguments[arguments.length - 1] == null ? "null" : arguments[arguments.length - 1]);

        return message.toString();
    }

    public static void logLevel1(Object... arguments){
        // A level logs only when RateHelper.logLevel reaches it, so level 2 prints levels 1 and 2
        // but not 3.
        if(RateHelper.logLevel >= 1){
            Log.v(level1Tag, buildMessage(arguments));
        }
    }
    public static void logLevel2(Object... arguments){
        if(RateHelper.logLevel >= 2){
            Log.v(level2Tag, buildMessage(arguments));
        }
    }
    public static void logLevel3(Object... arguments){
        if(RateHelper.logLevel >= 3){
            Log.v(level3Tag, buildMessage(arguments));
        }
    }
}

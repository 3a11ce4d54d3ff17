/*
 * Holds settings in one static Properties table shared by all callers and reads typed values from
 * it, falling back to a caller-supplied default. fetchAsync hands a ConfigFetcher to
 * RateHelper.executor, which fills props and chosen on a worker thread; the getters read props
 * directly, so until that load has run they return their defaults.
 */
package app.logging;

import java.util.Map;
import java.util.Properties;

public class Config {
    public static Properties props = new Properties();
    /**
     * Maps each key whose comma-separated value was cut down to one random choice during the last
     * download to that choice; it stays null until a download replaces props.
     */
    public static Map<Object, Object> chosen;

    public static void fetchAsync(String url, Runnable callback) {
        // RateHelper.executor is read without a check, so it has to be assigned before this is
        // called.
        RateHelper.executor.execute(new ConfigFetcher(url, callback));
    }

    /**
     * Returns its argument unchanged and stores nothing.
     */
    public static int setStage(int s) {
        return s;
    }

    public static double getDouble(String key, double dv) {
        // A value that fails to parse is swallowed and the default is returned, so getInt("k", 5)
        // with k=abc gives 5.
        try {
            if (props.containsKey(key)) {
                return Double.parseDouble(props.getProperty(key));
            }
        } catch (Exception ignore) {}
        return dv;
    }

    public static int getInt(String key, int intv) {
        try {
            if (props.containsKey(key)) {
                return Integer.parseInt(props.getProperty(key));
            }
        } catch (Exception ignore) {}
        return intv;
    }

    public static boolean getBoolean(String key, boolean bv) {
        try {
            if (props.containsKey(key)) {
                return Boolean.parseBoolean(props.getProperty(key));
            }
        } catch (Exception ignore) {}
        return bv;
    }

    /**
     * Parts are separated by '~', so "1~2~3" gives {1,2,3}; unlike the other getters, a part that
     * is not a number throws NumberFormatException to the caller.
     */
    public static int[] getIntArray(String key, int[] arv) {
        if (props.containsKey(key)) {
            String[] parts = props.getProperty(key).split("~");
            arv = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                arv[i] = Integer.parseInt(parts[i]);
            }
        }
        return arv;
    }
}

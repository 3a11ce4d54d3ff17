/*
 * Loads Config.props first from a private cache file on the device, then from the given URL when
 * the server's Last-Modified value differs from the one saved with the cache. On a new download,
 * each value containing commas is cut down to one randomly picked part and recorded in
 * Config.chosen. The result is then written back to the cache file, and the new timestamp is saved
 * in Preferences. Errors in either phase are ignored, and the callback runs on this worker thread
 * once both phases are done.
 */
package app.logging;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class ConfigFetcher implements Runnable {
    public final String url;
    public final Runnable callback;
    public ConfigFetcher(String u, Runnable c) {
        url = u;
        callback = c;
    }

    @Override
    public void run() {
        // -3 stands for no cached copy; it stays if the file or the saved timestamp can't be read,
        // so the comparison below then forces a download.
        long lastModified = -3;
        try {
            FileInputStream fileInputStream = RateHelper.activity.openFileInput("ini2file4");
            // Cleared first so that keys from an earlier load don't linger.
            Config.props.clear();
            Config.props.load(fileInputStream);
            fileInputStream.close();
            lastModified = Preferences.getLong("int3last5");
        } catch (Throwable t) {
            // ignore
        }
        Config.setStage(1);
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            long loadedMod = connection.getLastModified();
            // Equal values mean the cached props loaded above are current and nothing is fetched;
            // a server that sends no header gives 0, which still differs from -3 on a first run.
            if (loadedMod != lastModified) {
                InputStream inputStream = connection.getInputStream();
                Config.props.clear();
                Config.props.load(inputStream);
                Config.chosen = new HashMap<>();
                // Comma-separated values: pick one alternative at random and keep it
                for (Map.Entry<Object, Object> e : Config.props.entrySet()) {
                    String value = (String) e.getValue();
                    if (value != null && value.contains(",")) {
                        String[] parts = value.split(",");
                        // For "a,b,c" parts has length 3 and one of a, b or c is kept; "a," splits
                        // to just {"a"} because split drops trailing empty strings.
                        int index = new Random().nextInt(parts.length);
                        String newValue = parts[index];
                        String key = (String) e.getKey();
                        Config.props.setProperty(key, newValue);
                        Config.chosen.put(key, newValue);
                    }
                }
                FileOutputStream fileOutputStream = RateHelper.activity.openFileOutput("ini2file4", Activity.MODE_PRIVATE);
                // The file keeps the chosen values, so later runs reuse the same choices for as
                // long as the server copy is unchanged.
                Config.props.store(fileOutputStream,"");
                fileOutputStream.close();
                inputStream.close();
                // Reached only after the file has been written, so a write that throws leaves the
                // old timestamp in place.
                Preferences.putLong("int3last5", loadedMod);
            }
            connection.disconnect();
        } catch (Throwable t) {
            // ignore
        }
        Config.setStage(2);
        // Runs after both phases whether or not they succeeded, on the executor thread rather than
        // the UI thread.
        if (callback != null) {
            callback.run();
        }
    }
}

/*
 * Timer job that, while the activity is not busy, posts to the UI thread a progress string with a
 * cycling run of dots, plus the current adapter item count.
 */
package app.video.frames;

import app.logging.RateHelper;

import com.evvivik.video.MainActivity;
import com.evvivik.video.R;

import java.util.TimerTask;

public class ProgressTextTask extends TimerTask {
    public final MainActivity activity;

    public ProgressTextTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        if(!MainActivity.isBusy(activity)) {
            RateHelper.runOnUiThread(() -> {
                String text = activity.getString(R.string.progress);
                // Whole seconds within an 8-second cycle, from 0 to 7. At 3500 ms into the cycle,
                // three dots are appended.
                final long second = (System.currentTimeMillis() % 8000) / 1000;
                for (long i = 0; i < second; ++i) {
                    text += ".";
                }

                activity.i().b(text);
                activity.i().a("" + MainActivity.getAdapter(activity).items.size());
            });
        }
    }
}

/*
 * Timer job that hands the display to player 2 once. The first run that finds player 2 not yet
 * ready marks it ready. On the UI thread, it clears the loading image, progress text and bar if
 * the image is still visible, hides view 1 with player 1 and fits view 2 to player 2.
 */
package app.video.frames;

import android.view.View;

import com.evvivik.video.MainActivity;

import app.logging.LogUtil;
import app.logging.RateHelper;

import java.util.TimerTask;

public class SecondViewTimerTask extends TimerTask
{
    public final MainActivity activity;

    public SecondViewTimerTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        if(!MainActivity.isPlayer2Ready(this.activity)){
            // The flag is set on the timer thread before posting, so repeated runs do nothing.
            MainActivity.setPlayer2Ready(this.activity, true);

            // Views are touched only from this block posted to the UI thread.
            RateHelper.runOnUiThread(() -> {
                // Hides the loading image, then shows view 2.
                if(MainActivity.getImageView(this.activity).getVisibility() == View.VISIBLE) {
                    MainActivity.getProgressText(this.activity).setVisibility(View.INVISIBLE);
                    MainActivity.getProgressBar(this.activity).setVisibility(View.INVISIBLE);
                    MainActivity.getImageView(this.activity).setImageBitmap(null);
                    MainActivity.getImageView(this.activity).setVisibility(View.INVISIBLE);
                }

                MainActivity.hidePlayerView(this.activity, MainActivity.getPlayer1(this.activity), MainActivity.getVideoView1(this.activity));
                MainActivity.fitVideoView(this.activity, MainActivity.getVideoView2(this.activity), MainActivity.getPlayer2(this.activity));
                LogUtil.logLevel2("VideoView2 - TimerTask");
            });
        }
    }
}

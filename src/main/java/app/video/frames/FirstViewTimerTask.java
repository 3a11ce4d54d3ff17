/*
 * Timer job that switches the display to the first player once. The first run that finds player 1
 * not marked ready marks it. It then clears the loading image and progress indicators if they are
 * still shown, hides player 2's view and fits view 1 to player 1.
 */
package app.video.frames;

import android.view.View;

import com.evvivik.video.MainActivity;

import app.logging.LogUtil;
import app.logging.RateHelper;

import java.util.TimerTask;

public class FirstViewTimerTask extends TimerTask
{
    public final MainActivity activity;

    
    public FirstViewTimerTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        if(!MainActivity.isPlayer1Ready(activity)){
            // The flag is set before posting, so later timer runs skip the UI work.
            MainActivity.setPlayer1Ready(activity, true);

            // View changes run on the UI thread, not on the timer thread.
            RateHelper.runOnUiThread(() -> {
                if (MainActivity.getImageView(activity).getVisibility()==View.VISIBLE) {
                    MainActivity.getProgressText(activity).setVisibility(View.INVISIBLE);
                    MainActivity.getProgressBar(activity).setVisibility(View.INVISIBLE);
                    MainActivity.getImageView(activity).setImageBitmap(null);
                    MainActivity.getImageView(activity).setVisibility(View.INVISIBLE);
                }

                MainActivity.hidePlayerView(activity, MainActivity.getPlayer2(activity), MainActivity.getVideoView2(activity));
                MainActivity.fitVideoView(activity, MainActivity.getVideoView1(activity), MainActivity.getPlayer1(activity));
                LogUtil.logLevel2("VideoView1 - TimerTask");
            });
        }
    }
}

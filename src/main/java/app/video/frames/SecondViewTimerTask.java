package app.video.frames;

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
        // The flag is set on the timer thread before posting, so later runs skip the swap.
        if(!MainActivity.isPlayer2Ready(this.activity)){
            MainActivity.setPlayer2Ready(this.activity, true);

            RateHelper.runOnUiThread(() -> {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE; this hides the loading image, then
                // shows view 2.
                if(MainActivity.getImageView(this.activity).getVisibility() == 0) {
                    MainActivity.getProgressText(this.activity).setVisibility(4);
                    MainActivity.getProgressBar(this.activity).setVisibility(4);
                    MainActivity.getImageView(this.activity).setImageBitmap(null);
                    MainActivity.getImageView(this.activity).setVisibility(4);
                }

                MainActivity.hidePlayerView(this.activity, MainActivity.getPlayer1(this.activity), MainActivity.getVideoView1(this.activity));
                MainActivity.fitVideoView(this.activity, MainActivity.getVideoView2(this.activity), MainActivity.getPlayer2(this.activity));
                LogUtil.logLevel2("VideoView2 - TimerTask");
            });
        }
    }
}

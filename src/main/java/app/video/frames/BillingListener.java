/*
 * Callbacks that only log: a() logs a disconnect message and a(y) logs setup finished with its
 * result. The activity argument is ignored.
 */
package app.video.frames;

import b.b.a.a.v;
import b.b.a.a.y;

import app.logging.LogUtil;

import com.evvivik.video.MainActivity;

public class BillingListener implements v
{
    public BillingListener(MainActivity activity) {
    }
    
    public void a() {
        LogUtil.logLevel1("onBillingServiceDisconnected");
    }

    public void a(y result) {
        LogUtil.logLevel1("onBillingSetupFinished", result);
    }
}

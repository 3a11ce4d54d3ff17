package pricing.ads;

import android.content.Context;

import app.logging.LogUtil;

/**
 * Stand-in for the price-level service, which picks a price level by the given weights. With no
 * service here, showAd answers the default level it is given, and notifyPaid only logs.
 */
public class AdHelper {
    private double[] weights;

    public AdHelper(Context context) {
    }

    public void setWeights(double[] weights) {
        this.weights = weights;
    }

    public void showAd(String placement, int defaultLevel, AdCallback callback) {
        callback.onResult(defaultLevel);
    }

    public void notifyPaid(String productType) {
        LogUtil.logLevel1("paid", productType);
    }
}

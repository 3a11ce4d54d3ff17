package pricing.ads;

/**
 * Part of the stand-in for the price-level service (see AdHelper).
 */
public interface AdCallback {
    void onResult(int recoverLevel);
}

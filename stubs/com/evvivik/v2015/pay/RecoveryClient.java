package com.evvivik.v2015.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing client (not served to this build). Setup succeeds; no store
 * is here, so a purchase always answers unpaid with a message, and the only owned orders are those
 * a test records with recordPaidOrder.
 */
public class RecoveryClient {

    public interface InitListener {
        void onInit(PayResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(PayResult result, PayOrder order);
    }

    public interface ConsumeListener {
        void onConsumeFinished(PayOrder order, PayResult result);
    }

    /** Play billing's response code for a billing service that is not available. */
    public static final int BILLING_UNAVAILABLE = 3;

    private static final List<PayOrder> paidOrders = new ArrayList<PayOrder>();

    /** For tests only: an order the store reports as owned until it is confirmed. */
    public static void recordPaidOrder(PayOrder order) {
        synchronized (paidOrders) {
            paidOrders.add(order);
        }
    }

    public RecoveryClient(Context context, String publicKey) {
    }

    public void setTestMode(boolean testMode) {
    }

    /** Starts the setup, which succeeds at once. */
    public void setInitListener(InitListener listener) {
        listener.onInit(new PayResult(PayResult.OK, "Setup successful."));
    }

    public Inventory queryOrders(boolean withDetails, List<String> productIds) {
        synchronized (paidOrders) {
            return new Inventory(new ArrayList<PayOrder>(paidOrders));
        }
    }

    /** Consumes the order, so that it is no longer owned. */
    public void confirmOrder(PayOrder order, ConsumeListener listener) {
        synchronized (paidOrders) {
            paidOrders.remove(order);
        }
        if (listener != null) {
            listener.onConsumeFinished(order, new PayResult(PayResult.OK, "Consumed."));
        }
    }

    public void pay(Activity activity, String productId, int requestCode, PurchaseListener listener, String payload) {
        listener.onPurchaseFinished(new PayResult(BILLING_UNAVAILABLE, "Billing is not available on this device."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}

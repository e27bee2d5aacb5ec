package com.talsaren.android.googleinapp;

import android.app.PendingIntent;
import android.content.Intent;

import com.talsaren.android.googleinapp.Consts.PurchaseState;
import com.talsaren.android.googleinapp.Consts.ResponseCode;

public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    
    public PurchaseObserver() {
    	
    }

    /**
     * This is the callback that is invoked when a purchase changes state.
     *
     * @param userId The user ID of the account that made the purchase.
     * @param productId An identifier for the product that was purchased.
     * @param quantity The quantity that was purchased.
     * @param purchaseTime The time the product was purchased, in milliseconds
     * since the epoch (Jan 1, 1970).
     * @param developerPayload The developer-specified string that was provided
     * when the purchase request was made, or null if none was specified.
     */
    public abstract void onPurchaseStateChange(final String userId,
    		String orderId,
    		PurchaseState purchaseState,
            String productId, String developerPayload, int quantity,
            long purchaseTime, String notifyIds);

    /**
     * This is the callback that is invoked when Android Market responds to
     * our purchase request.
     */
    public abstract void onRequestPurchaseResponse(
            BillingService.RequestPurchase request, ResponseCode responseCode);

    /**
     * This is the callback that is invoked when Android Market responds to
     * our restore request.
     */
    public abstract void onRestoreTransactionsResponse(
            BillingService.RestoreTransactions request, ResponseCode responseCode);

    /**
     * This is the callback that is invoked when Market billing service returns
     * result for CHECK_BILLING_SUPPORTED request.
     *
     * @param supported true if in-app billing is supported.
     */
    public abstract void onBillingSupported(boolean supported, String type);

    /**
     * Starts the specified intent. We use this when starting the "buy page"
     * activity.
     */
    void startBuyPageActivity(PendingIntent intent, Intent intentToStart) {
    	GoogleInAppPurchase.startIntentSender(intent.getIntentSender(), intentToStart);
    }

    /**
     * Does nothing; purchase state changes are reported through
     * {@link #onPurchaseStateChange}.
     */
    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
    }
}

/*
 * Starts a Google Play purchase and turns the billing service's answers into one code for
 * TalsaRen.PURCHASE_LISTENER. purchase stores the Context that startIntentSender later uses to
 * show the payment page, so purchase must run first.
 */
package com.talsaren.android.googleinapp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.talsaren.android.TalsaRen;
import com.talsaren.android.googleinapp.Consts.PurchaseState;
import com.talsaren.android.googleinapp.Consts.ResponseCode;
import com.talsaren.android.utils.Talsaren_LogUtil;

/**
 * Google Play 内购: 向内购服务请求购买, 结果交给 TalsaRen.purchase 的 PurchaseListener
 * (0: 已付款, 其他: 未付款, msg 为应答码或购买状态)
 */
public class GoogleInAppPurchase {
    private static Context context;

    public static void purchase(Context context, String productId) {
        GoogleInAppPurchase.context = context;
        // Each purchase builds a new BillingService with its own observer.
        new BillingService(new ListenerObserver()).requestPurchase(productId);
    }

    /** 打开 Google Play 的购买页面 */
    static void startIntentSender(IntentSender sender, Intent intent) {
        try {
            context.startIntentSender(sender, intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Talsaren_LogUtil.i("info", "startIntentSender:" + e.getMessage());
        }
    }

    private static void report(int code, String msg) {
        Talsaren_LogUtil.i("info", "google_inapp:" + code + " " + msg);
        // With no listener registered the result is only logged.
        if (TalsaRen.PURCHASE_LISTENER != null) {
            TalsaRen.PURCHASE_LISTENER.onComplete(code, msg);
        }
    }

    private static class ListenerObserver extends PurchaseObserver {
        public void onPurchaseStateChange(String userId, String orderId,
                PurchaseState purchaseState, String productId, String developerPayload,
                int quantity, long purchaseTime, String notifyIds) {
            // Only PURCHASED maps to 0; CANCELED and REFUNDED both report 1 with the state's name.
            report(purchaseState == PurchaseState.PURCHASED ? 0 : 1, purchaseState.name());
        }

        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                ResponseCode responseCode) {
            // RESULT_OK 只是受理, 付款结果由 onPurchaseStateChange 给出
            if (responseCode != ResponseCode.RESULT_OK) {
                // The code is the enum's ordinal, so RESULT_USER_CANCELED reports 1 and
                // RESULT_ITEM_UNAVAILABLE reports 4; this branch never reports 0.
                report(responseCode.ordinal(), responseCode.name());
            }
        }

        /**
         * Restores and the support check are ignored, so they never reach the listener.
         */
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                ResponseCode responseCode) {
        }

        public void onBillingSupported(boolean supported, String type) {
        }
    }
}

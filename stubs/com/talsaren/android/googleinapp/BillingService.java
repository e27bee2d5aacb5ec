/*
 * Stand-in for Google Play in-app billing (Market Billing v2: the BillingService of Google's sample, which
 * talks to the Play Store app). There is no Play Store here: every purchase request is answered unpaid
 * (RESULT_USER_CANCELED). Only a test's own assignment to ANSWER may set another answer.
 */
package com.talsaren.android.googleinapp;

import com.talsaren.android.googleinapp.Consts.PurchaseState;
import com.talsaren.android.googleinapp.Consts.ResponseCode;

public class BillingService {
    public static ResponseCode ANSWER = ResponseCode.RESULT_USER_CANCELED;

    private final PurchaseObserver observer;

    public BillingService(PurchaseObserver observer) {
        this.observer = observer;
    }

    public class RequestPurchase {
        public final String mProductId;

        RequestPurchase(String productId) {
            mProductId = productId;
        }
    }

    public class RestoreTransactions {
    }

    public void requestPurchase(String productId) {
        ResponseCode answer = ANSWER;
        observer.onRequestPurchaseResponse(new RequestPurchase(productId), answer);
        if (answer == ResponseCode.RESULT_OK) {
            observer.onPurchaseStateChange(null, "stub-order", PurchaseState.PURCHASED, productId,
                    null, 1, System.currentTimeMillis(), null);
        }
    }
}

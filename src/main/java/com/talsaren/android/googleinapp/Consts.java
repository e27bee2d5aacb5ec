package com.talsaren.android.googleinapp;

/**
 * Google Play 内购 (Market Billing v2) 的常量
 */
public class Consts {
    /** 购买状态, 序号即协议里的值 */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    /** 内购服务的应答码, 序号即协议里的值 */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }
}

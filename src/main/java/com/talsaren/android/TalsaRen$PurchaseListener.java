package com.talsaren.android;

public interface TalsaRen$PurchaseListener {

    public void onComplete(int code, String msg);
}

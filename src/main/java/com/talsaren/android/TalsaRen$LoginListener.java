package com.talsaren.android;

public interface TalsaRen$LoginListener {

    public void onComplete(int code, String msg, String data);
}

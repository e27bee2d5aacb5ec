package com.talsaren.android;

public interface TalsaRen$Bind_accountListener {

    public void onComplete(int code, String msg, String data);
}

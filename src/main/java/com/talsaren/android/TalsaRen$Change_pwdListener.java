package com.talsaren.android;

public interface TalsaRen$Change_pwdListener {

    public void onComplete(int code, String msg);
}

/*
 * Handles the reply to an account request: it reads the code, message and data from the reply and
 * logs the user name pair. On code 0 it also posts the device details to
 * TalsaRen.ADS_CONFIGURATION, whose reply carries an ad setup. It then stores user_id and sign
 * from the data as the login auth fields before handing code, message and data to the
 * LoginListener. Transport failures skip all of this and reach the listener as -4, -2 or -3 with
 * null data.
 */
package com.talsaren.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.inmobi.a.a_2;
import com.inmobi.a.b_2;
import com.talsaren.android.utils.Talsaren_LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆
 */
class RegistCallback implements TalsaRen.RequestListener {
    /**
     * Read for the device id in the posted form; the ad setup step casts it to Activity, so it
     * must be an Activity for that step to run.
     */
    private final Context context;

    private final TalsaRen.LoginListener loginListener;

    RegistCallback(Context context, TalsaRen.LoginListener loginListener) {
        this.context = context;
        this.loginListener = loginListener;
    }

    @Override
    public void onComplete(String response) {
        final TalsaRenResponse r = new TalsaRenResponse(response);
        int code = r.getCode();
        String msg = r.getMessage();
        String data = r.getData();

        // The data is parsed here only to log the two names when they differ; a parse failure just
        // prints the trace and the method carries on.
        try {
            JSONObject json = TalsaRenUtil.parseJson(data);
            String user_name = json.getString("user_name");
            String expand_user_name = json.getString("expand_user_name");
            if (null != expand_user_name && !expand_user_name.equals(user_name)) {
                Talsaren_LogUtil.i("info", "user_name:" + user_name);
                Talsaren_LogUtil.i("info", "expand_user_name:" + expand_user_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 0为登录成功
        if (code == 0) {
            // Form for the ad configuration request; getLocalDeviceId falls back to ANDROID_ID and
            // never returns null, so udid is always a string.
            Bundle param = new Bundle();
            param.putString("domain", TalsaRen.GAME_ID);
            param.putString("udid", TalsaRenUtil.getLocalDeviceId(context));
            param.putString("SDKVersion", "Android1.0.2");
            param.putString("union_id", TalsaRen.UNION_ID);
            param.putString("action", TalsaRen.ActionNameAutoRegist);

            Talsaren_LogUtil.i("info", "domain:" + TalsaRen.GAME_ID);
            Talsaren_LogUtil.i("info", "udid:" + TalsaRenUtil.getLocalDeviceId(context));
            Talsaren_LogUtil.i("info", "SDKVersion:Android1.0.2");
            Talsaren_LogUtil.i("info", "union_id:" + TalsaRen.UNION_ID);
            Talsaren_LogUtil.i("info", "action:" + TalsaRen.ActionNameAutoRegist);

            TalsaRen.asyncRequest(TalsaRen.ADS_CONFIGURATION, param, "POST", new TalsaRen.RequestListener() {

                @Override
                public void onMalformedURLException(MalformedURLException e) {

                }

                @Override
                public void onIOException(IOException e) {

                }

                @Override
                public void onFileNotFoundException(FileNotFoundException e) {

                }

                // Any failure in this reply, from bad JSON to a non-zero code, is dropped by the
                // catch below and never reaches loginListener, so login does not depend on the ad
                // setup.
                @Override
                public void onComplete(String response) {
                    Talsaren_LogUtil.i("info", response);
                    try {
                        JSONObject json = new JSONObject(response);
                        String info_code1 = json.getString("code");
                        String info_info1 = json.getString("info");

                        Talsaren_LogUtil.i("info", "info_code:" + info_code1);
                        Talsaren_LogUtil.i("info", "info_info:" + info_info1);
                        // The code arrives as a string and must parse as an integer, with 0
                        // meaning success; the info field is itself JSON text, so it is parsed a
                        // second time to reach the inmobi object.
                        if (Integer.parseInt(info_code1) == 0) {
                            JSONObject json2 = new JSONObject(info_info1);
                            Talsaren_LogUtil.i("info", "111111");

                            // inmobi json
                            JSONObject inmobi = json2.getJSONObject("inmobi");
                            if (null != inmobi) {
                                String inmobi_appid = inmobi.getString("AppId");

                                Talsaren_LogUtil.i("info", "inmobi_appid:" + inmobi_appid);

                                a_2.a(b_2.DEBUG);                                                                                //初始化日志等级
                                com.inmobi.adtracker.androidsdk.a_2.a();
                                com.inmobi.adtracker.androidsdk.a_2.a((Activity) context, inmobi_appid);                      //初始化sdk 参数:activity,appid
                                com.inmobi.adtracker.androidsdk.a_2.a();
                                com.inmobi.adtracker.androidsdk.a_2.b();
                                com.inmobi.adtracker.androidsdk.a_2.a();
                                com.inmobi.adtracker.androidsdk.a_2.a("talsaren");

                            }
                        }
                    } catch (Exception e) {
                    }

                }
            });
        }

        // 存储用户信息
        JSONObject json;
        // Runs for every code, not only 0, so a failing reply without these keys only logs, and
        // the earlier LOGIN_AUTH values stay as they were.
        try {
            json = TalsaRenUtil.parseJson(data);
            String uid = json.getString("user_id");
            String sign = json.getString("sign");
            TalsaRen.LOGIN_AUTH_USERID = uid;
            TalsaRen.LOGIN_AUTH_TOKEN = sign;
        } catch (Exception e) {
            TalsaRenUtil.logd("TalsaRen", ":Parse Json error:" + e.getMessage());
        }

        // Called after the auth fields are set, so the listener can read LOGIN_AUTH_USERID and
        // LOGIN_AUTH_TOKEN straight away; it receives the raw code, non-zero ones included.
        loginListener.onComplete(code, msg, data);
    }

    @Override
    public void onMalformedURLException(MalformedURLException e) {
        // -4:MalformedURLException提交
        loginListener.onComplete(-4, e.getMessage(), null);

    }

    @Override
    public void onIOException(IOException e) {
        // -2:IOException提交
        loginListener.onComplete(-2, e.getMessage(), null);

    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e) {
        // -3:FileNotFoundException提交
        loginListener.onComplete(-3, e.getMessage(), null);

    }
}

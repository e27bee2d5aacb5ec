package com.talsaren.android;

import org.json.JSONObject;

/**
 * 返回数据格式 {"code"=>0, "message"=>"SUCCESS", "data"=>"OK"}
 */
public class TalsaRenResponse {
    private static final String TAG = "TalsaRenResponse";
    private int code = -1; // 错误码：-1:代表未定义错误,0:服务器返回正常,大于0:服务器返回其他错误(参照服务器返回的错误代码),小于0：SDK本身的错误
    private String message = ""; // 服务器返回消息
    private String data = ""; // 服务器返回数据

    public TalsaRenResponse() {

    }

    public TalsaRenResponse(String resp) {
        this.parse(resp);
    }

    private void parse(String resp) {
        try {
            JSONObject json = TalsaRenUtil.parseJson(resp);
            int code = json.getInt("code");
            String msg = json.getString("message");
            this.setCode(code);
            this.setMessage(msg);
            if (code == 0) {
                this.data = json.getString("data");
                this.setResult(this.data);
            }
        } catch (Exception e) {
            TalsaRenUtil.logd(TAG, ":Parse Json error:" + e.getMessage());
        }
    }

    /**
     * @return code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * 返回结果
     *
     * @return result
     */
    public String getData() {
        return this.data;
    }

    /**
     * 返回消息
     *
     * @return message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * @param code the code to set
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param data the result to set
     */
    public void setResult(String data) {
        this.data = data;
    }
}

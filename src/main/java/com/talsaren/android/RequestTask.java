/*
 * Runs one HTTP call on its own thread: run sends the request through TalsaRenUtil.openUrl and
 * reports the body or the failure to the listener, so every callback fires on this worker thread
 * rather than the caller's.
 */
package com.talsaren.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

class RequestTask extends Thread {
    private final String requestUrl;
    private final String httpMethod;
    private final Bundle parameters;
    private final TalsaRen.RequestListener requestListener;

    RequestTask(String requestUrl, String httpMethod, Bundle parameters,
                TalsaRen.RequestListener listener) {
        this.requestUrl = requestUrl;
        this.httpMethod = httpMethod;
        this.parameters = parameters;
        this.requestListener = listener;
    }

    public void run() {
        try {
            // The empty user agent keeps openUrl from setting a User-Agent header.
            String resp = TalsaRenUtil.openUrl(requestUrl, httpMethod, parameters, "");
            requestListener.onComplete(resp);

        } catch (FileNotFoundException e) {
            TalsaRenUtil.logd("TalsaRen", "onFileNotFoundException:" + e.getMessage());
            requestListener.onFileNotFoundException(e);
        } catch (MalformedURLException e) {
            TalsaRenUtil.logd("TalsaRen", "MalformedURLException:" + e.getMessage());
            requestListener.onMalformedURLException(e);
        } catch (IOException e) {
            TalsaRenUtil.logd("TalsaRen", "IOException:" + e.getMessage());
            requestListener.onIOException(e);
        }
    }
}

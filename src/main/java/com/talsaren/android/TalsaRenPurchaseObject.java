/*
 * Shows a full-screen dialog that loads a purchase page in a WebView and reports each outcome to
 * TalsaRen.PURCHASE_LISTENER. onCreate builds the spinner and frame, then setUpWebView creates the
 * WebView hidden and starts loading the URL. The WebView client shows the spinner while a page
 * loads, then hides it and reveals the WebView. Page script reaches the inner bridge class to
 * close, finish or hand off to googleInAppPurchase. Load errors, close, finish and a confirmed
 * back press all dismiss the dialog and call onComplete with code 0 or 1.
 */
package com.talsaren.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class TalsaRenPurchaseObject extends Dialog {
    private static final String TAG = "TalsaRenPurchaseObject";
    FrameLayout mContent;
    WebView mWebView;
    ProgressDialog mSpinner;

    private String mUrl;

    /**
     * The context is kept in payContent so the bridge can pass it on to
     * TalsaRen.googleInAppPurchase.
     */
    public TalsaRenPurchaseObject(Context context, String url) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        mUrl = url;
        payContent = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The spinner must exist before setUpWebView runs, because loading the URL leads to
        // onPageStarted, which calls mSpinner.show().
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        // The title feature is requested here, before any content view is added to the dialog.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new FrameLayout(getContext());

        this.setUpWebView();

        TalsaRenUtil.logd(TAG, "LayoutParams.FILL_PARENT = -1");

        this.addContentView(mContent,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));

    }

    /**
     * Sets up the webview. Populates the WebView
     */
    private void setUpWebView() {
        Context context = this.getContext();
        LinearLayout layout = new LinearLayout(context);

        this.mWebView = new WebView(context);
        this.mWebView.setVerticalScrollBarEnabled(false);
        this.mWebView.setHorizontalScrollBarEnabled(false);
        this.mWebView.setWebViewClient(new TYWebViewClient());
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the bridge under this name, for example by calling
        // _script_2_java_.doFinish().
        this.mWebView.addJavascriptInterface(new JavaScriptInterface(),
                "_script_2_java_");
        this.mWebView.setLayoutParams(FILL);
        // The WebView stays hidden until onPageFinished makes it visible, so only the spinner
        // shows while the first page loads.
        this.mWebView.setVisibility(View.INVISIBLE);

        this.mWebView.getSettings().setSavePassword(false);
        this.mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        this.mWebView.loadUrl(mUrl);

        this.mWebView.requestFocus();

        layout.addView(mWebView);
        this.mContent.addView(layout);
    }

    private class TYWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets every link and redirect load inside this WebView instead of
            // leaving the dialog.
            return false;
        }

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            TalsaRenPurchaseObject.this.dismiss();
            // The code is 0, the same as doFinish, so only the message string tells a load error
            // from a finished purchase.
            TalsaRen.PURCHASE_LISTENER.onComplete(0, "onReceivedError");

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            mSpinner.show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Cancelling stops loading the page that raised the certificate error.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs after each page load, so the spinner is shown and hidden again on every
            // navigation.
            mSpinner.dismiss();

            TalsaRenPurchaseObject.this.mContent.setBackgroundColor(Color.TRANSPARENT);
            TalsaRenPurchaseObject.this.mWebView.setVisibility(View.VISIBLE);
        }
    }

    final class JavaScriptInterface {
        /**
         * 点击关闭时候调用
         */
        public final void doClose() {
            // Code 1 marks a user close, the same code as a confirmed back press.
            dismiss();

            TalsaRen.PURCHASE_LISTENER.onComplete(1, "cmd_close");
        }

        // 购买完成后调用
        public final void doFinish() {
            dismiss();

            TalsaRen.PURCHASE_LISTENER.onComplete(0, "cmd_finish");
        }

        public final void googleInAppPurchase(String googleid) {
            // The purchase starts with the constructor's context before the dialog closes, and no
            // onComplete call is made here.
            TalsaRen.googleInAppPurchase(payContent, googleid);
            dismiss();
        }


    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder build = new AlertDialog.Builder(getContext());
        build.setTitle(TalsaRen.NOTICE_LANAGE_1);
        // Only the positive button dismisses the dialog and reports code 1; the negative button
        // does nothing, so the purchase page stays open.
        build.setPositiveButton(TalsaRen.NOTICE_LANAGE_2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                TalsaRen.PURCHASE_LISTENER.onComplete(1, "onBackPressed");

            }
        });
        build.setNegativeButton(TalsaRen.NOTICE_LANAGE_3, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        build.create().show();

    }

    Context payContent;
    /**
     * One shared layout object fills the parent in both width and height, and setUpWebView applies
     * it to the WebView.
     */
    static final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
}

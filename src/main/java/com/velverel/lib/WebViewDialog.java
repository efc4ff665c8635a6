/*
 * Shows a full-screen translucent dialog that loads a URL in a WebView with JavaScript enabled,
 * with a ProgressDialog spinner while each page loads. The delegate can claim any URL as it starts
 * loading through checkRedirectUrl, and is told through closeWebView when the dialog closes by way
 * of onClose. The closable flag decides whether the back and close buttons and the back key work;
 * otherwise the button bar is hidden and the dialog cannot be cancelled. The constructor only
 * stores its arguments, and onCreate builds the spinner and then the WebView, which needs the
 * spinner for page events.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.velverel.zclash.R;

public class WebViewDialog extends Dialog {
    private WebView mWebView;
    private WebViewDialogDelegate delegate;
    private String requestUrl;
    private ProgressDialog mSpinner;
    private boolean closable;

    /**
     * Called from the buttons, the back key, load errors and some SSL errors. Exceptions are
     * swallowed so the dialog is still dismissed and the delegate still told; a repeat call skips
     * the WebView but notifies the delegate again.
     */
    private void onClose() {
        try {
            mSpinner.dismiss();
            if (mWebView != null) {
                mWebView.stopLoading();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
        }
        this.dismiss();
        if (delegate != null)
            delegate.closeWebView();
    }

    /**
     * Steps back through page history first and closes only from the first page; it does nothing
     * once the WebView has been destroyed.
     */
    private void onBack() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                onClose();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        setContentView(R.layout.webview_fullscreen);
        mWebView = findViewById(R.id.webview);
        Button btnBack=findViewById(R.id.back);
        Button btnClose=findViewById(R.id.close);
        mWebView.setScrollContainer(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        String domainUrl=requestUrl;
        for(int pos=domainUrl.lastIndexOf('/');pos>10;pos=domainUrl.lastIndexOf('/')){
            domainUrl=domainUrl.substring(0,pos);
        }
        mWebView.setWebViewClient(new CSWebViewClient(delegate,domainUrl));
        mWebView.loadUrl(requestUrl);
        if(closable) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose();
                }
            });
        }else {
            // Hides the button bar; the touch listener consumes ACTION_MOVE so drags do not
            // scroll, and returns false for other actions so taps still reach the page.
            findViewById(R.id.relayout).setVisibility(View.GONE);
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View tv, MotionEvent mevent) {
                    if (mevent.getAction() == MotionEvent.ACTION_DOWN) {
                        tv.performClick();
                    }
                    return mevent.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
        mWebView.setVisibility(View.VISIBLE);
    }

    public WebViewDialog(Context context, String url, WebViewDialogDelegate _delegate,boolean _closable) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestUrl = url;
        delegate = _delegate;
        closable=_closable;
    }

    /**
     * The spinner must exist before setUpWebView, because the WebViewClient shows it when the
     * first page starts.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        if(closable) {
            DialogInterface.OnKeyListener closeListener=new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean flag = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Acts on key release only, but returning true for both down and up keeps
                        // the default back handling from running. The spinner gets the same
                        // listener because it has focus while it is shown.
                        if (event.getAction() == KeyEvent.ACTION_UP) onBack();
                        flag = true;
                    }
                    return flag;
                }
            };
            mSpinner.setOnKeyListener(closeListener);
            setOnKeyListener(closeListener);
        }else{
            mSpinner.setCancelable(false);
            setCancelable(false);
        }
        // Window features must be requested before setContentView, which runs in setUpWebView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setUpWebView();
    }

    private class CSWebViewClient extends WebViewClient {
        private WebViewDialogDelegate clientDelegate;
        /**
         * Set on each page start: true for https URLs or URLs under domainUrl, and read when an
         * SSL error arrives.
         */
        private boolean isIgnoreUrl;
        private String domainUrl;
        private CSWebViewClient(WebViewDialogDelegate _delegate,String domainUrl) {
            this.domainUrl=domainUrl;
            clientDelegate = _delegate;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any main load error closes the whole dialog and notifies the delegate.
            onClose();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When the delegate claims a URL, loading stops, the WebView is destroyed and the
            // dialog and its spinner are dismissed without calling closeWebView.
            if (clientDelegate != null && clientDelegate.checkRedirectUrl(url)) {
                // Destroys the WebView and dismisses the dialog without closeWebView, so only
                // checkRedirectUrl's true return tells the delegate.
                view.stopLoading();
                view.destroy();
                mWebView = null;
                mSpinner.dismiss();
                WebViewDialog.this.dismiss();
            } else {
                isIgnoreUrl=(url.startsWith("https:"));
                if(!isIgnoreUrl){
                    isIgnoreUrl=url.startsWith(domainUrl);
                }
                super.onPageStarted(view, url, favicon);
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mSpinner.isShowing()) mSpinner.dismiss();
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is always cancelled, but the dialog closes only for an http page outside
            // domainUrl; for an https page it stays open.
            handler.cancel();
            if(!isIgnoreUrl) {
                onClose();
            }
        }
    }

    public void setTitle(String title) {
        // An overload for String arguments that looks the view up by another library's resource id
        // in the content set by onCreate.
        TextView tv = findViewById(com.facebook.R.id.title);
        tv.setText(title);
    }

    /**
     * Returning true from checkRedirectUrl takes the URL over and closes the dialog without a
     * later closeWebView call.
     */
    public interface WebViewDialogDelegate {
        public void closeWebView();
        public boolean checkRedirectUrl(String url);
    }
}

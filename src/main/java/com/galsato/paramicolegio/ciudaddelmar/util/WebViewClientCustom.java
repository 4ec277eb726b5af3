/*
 * Decides where a clicked link in a WebView goes: it loads in place when it carries TARGET_SELF or
 * forceLoadSelf is set, and is otherwise handed to an ACTION_VIEW intent. Before either step, a
 * TOKEN marker in the URL is expanded with Base64-encoded user parameters when a user is signed
 * in. Page start and finish toggle an optional progress listener, and load errors show a bundled,
 * language-specific not-found page.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

public class WebViewClientCustom extends WebViewClient {

    public static final String TARGET_SELF = "target=_self";
    /**
     * Marker searched for in URLs and replaced by marker=params.
     */
    private static final String TOKEN = "addUEvePmcEdu";

    private Context context;
    private boolean showProgress;
    private IWebViewClientProgressDialog progressDialogListener;
    private boolean forceLoadSelf = false;
    /**
     * When non-null, this replaces every clicked URL in shouldOverrideUrlLoading.
     */
    private String url;

    public WebViewClientCustom(Context context, boolean showProgress, IWebViewClientProgressDialog progressDialogListener, boolean forceLoadSelf, String url) {
        this.context = context;
        this.showProgress = showProgress;
        this.forceLoadSelf = forceLoadSelf;
        this.url = url;
        this.progressDialogListener = progressDialogListener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public WebViewClientCustom(Context context, boolean showProgress, IWebViewClientProgressDialog progressDialogListener) {
        this(context, showProgress, progressDialogListener, false);
    }

    public WebViewClientCustom(Context context, boolean showProgress, IWebViewClientProgressDialog progressDialogListener, boolean forceLoadSelf) {
        this(context, showProgress, progressDialogListener, forceLoadSelf, null);
    }

    /**
     * Always returns true, so the WebView never loads a clicked link by itself; this method loads
     * it or opens it externally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        User user = UserManager.getInstance(context).getCurrentUser();

        boolean isUrlInternal = false;
        // A set url field replaces the clicked link entirely, including for the TARGET_SELF check.
        if (this.url != null)
            url = this.url;

        if (url.contains(TARGET_SELF)) {
            isUrlInternal = true;
        }

        if (url.contains(TOKEN) && user != null) {
            // user is only read here; with no user signed in the marker stays as it is.
            String params = String.format(context.getString(R.string.url_formatted_params), user.getReceiverId(), user.getUserId());
            // NO_WRAP keeps the Base64 on one line so that no newline enters the URL.
            String paramsb64 = Base64.encodeToString(params.getBytes(), Base64.NO_WRAP);

            // Every occurrence is replaced; for example, a URL ending in ?TOKEN ends in
            // ?TOKEN=<encoded params> afterwards.
            url = url.replace(TOKEN, TOKEN + "=" + paramsb64);
        }

        if (isUrlInternal || forceLoadSelf) {
            view.loadUrl(url);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (showProgress && progressDialogListener != null) {
            progressDialogListener.showProgressBar();
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (showProgress && progressDialogListener != null) {
            progressDialogListener.hideProgressBar();
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The asset name is built from a localized string, so each language resource points to its
        // own error page.
        view.loadUrl("file:///android_asset/" + context.getString(R.string.webview_lang) + "_web_not_found.html");
    }
}

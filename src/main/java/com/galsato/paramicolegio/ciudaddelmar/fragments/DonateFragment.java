/*
 * Shows the donation web page for the current user in a WebView with JavaScript and zoom enabled.
 * The URL is a format string resource filled with the user's id and is loaded only on first
 * creation; afterwards the WebView's own saved state brings the page back. The custom
 * WebViewClient calls showProgressBar and hideProgressBar around page loads. The custom chrome
 * client opens a file picker whose result comes back through onActivityResult to the file callback
 * it holds. goBackWebView lets the host move back through the page history.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.util.IWebViewClientProgressDialog;
import com.galsato.paramicolegio.ciudaddelmar.util.MediaUtility;
import com.galsato.paramicolegio.ciudaddelmar.util.WebChromeClientCustom;
import com.galsato.paramicolegio.ciudaddelmar.util.WebViewClientCustom;

import java.io.File;

/**
 * Class that manages the fragment to donate
 */
public class DonateFragment extends BaseFragment implements IWebViewClientProgressDialog {

    private final static String TAG = DonateFragment.class.getSimpleName();

    private WebView wvContent;
    private ProgressDialog progressDialog;
    private View actionbar;
    private User user;
    private WebChromeClientCustom webChromeClient;

    public static final String STATE_URL = "state_url";

    public static DonateFragment newInstance(Context context) {
        DonateFragment fragment = new DonateFragment();
        fragment.title = context.getString(R.string.donate);
        fragment.menuIconRes = R.drawable.menu_donar;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_only_webview, container, false);

        wvContent = (WebView) view.findViewById(R.id.wvContent);

        // The current user must be set, since its id is formatted into the donation URL below.
        user = UserManager.getInstance(getActivity()).getCurrentUser();
        // This fragment is passed so the client can show and hide the loading dialog.
        wvContent.setWebViewClient(new WebViewClientCustom(getActivity(), true, this));
        wvContent.getSettings().setBuiltInZoomControls(true);
        wvContent.getSettings().setJavaScriptEnabled(true);
        webChromeClient = new WebChromeClientCustom(this);
        wvContent.setWebChromeClient(webChromeClient);

        // With saved state the page is not reloaded; onViewStateRestored restores it from the
        // bundle instead.
        if (savedInstanceState == null) {
            // First time to load any page, use the Donate page
            wvContent.loadUrl(String.format(getString(R.string.eventelling_donate_url), user.getUserId()));
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of the file chooser opened by the web page
        if (requestCode == WebChromeClientCustom.REQUEST_FILE_PICKER) {
            // The chrome client holds either a single-Uri callback or a Uri-array callback; each
            // one present gets an answer, null when the picker was cancelled or returned no data.
            if (webChromeClient.getmFilePathCallback() != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                        : intent.getData();

                if (result != null) {
                    // The picked content Uri is turned into a file path and then into a file Uri
                    // before it is handed to the page.
                    final String path = MediaUtility.getPath(getActivity(), result);
                    Uri localUri = Uri.fromFile(new File(path));
                    webChromeClient.getmFilePathCallback().onReceiveValue(localUri);
                } else {
                    webChromeClient.getmFilePathCallback().onReceiveValue(null);
                }
            }

            if (webChromeClient.getmFilePathCallbackArr() != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                        : intent.getData();

                if (result != null) {
                    final String path = MediaUtility.getPath(getActivity(), result);
                    Uri localUri = Uri.fromFile(new File(path));
                    webChromeClient.getmFilePathCallbackArr().onReceiveValue(new Uri[]{localUri});
                } else {
                    webChromeClient.getmFilePathCallbackArr().onReceiveValue(null);
                }
            }

            // Cleared after answering so that a later picker result does not reach callbacks that
            // were already used.
            webChromeClient.resetFilePathCallbacks();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history and current page in the fragment's bundle.
        wvContent.saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This restore, rather than a new loadUrl, is what brings the page back after recreation.
        wvContent.restoreState(savedInstanceState);
    }

    /**
     * Go back on the webview
     *
     * @return True if could go back otherwise False
     */
    public boolean goBackWebView() {
        boolean goBack = false;
        if (wvContent.canGoBack()) {
            wvContent.goBack();
            goBack = true;
        }

        return goBack;
    }

    @Override
    public void onDestroy() {
        // Dismissed so a page still loading does not leave its dialog attached; the field is
        // cleared in every case.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    // ===== Implementation of IWebViewClientProgressDialog =========================================== //
    @Override
    public void showProgressBar() {
        // Created only when none exists, so repeated load starts do not stack dialogs;
        // hideProgressBar clears the field so the next load creates a new one.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
        }
    }

    @Override
    public void hideProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // ===== End implementation of IWebViewClientProgressDialog ======================================= //

}

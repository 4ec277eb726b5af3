/*
 * Answers file-upload requests from web pages by launching a system chooser for any openable
 * content, from either an Activity or a Fragment. The openFileChooser overloads store a single-Uri
 * callback and onShowFileChooser stores a Uri-array callback. Both are exposed through getters so
 * that the result for REQUEST_FILE_PICKER can be delivered to them, and resetFilePathCallbacks
 * clears both.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeClientCustom extends WebChromeClient {

    private static final String TAG = WebChromeClientCustom.class.getSimpleName();

    /**
     * Request code that result handling must match to route the picked file to the stored
     * callback.
     */
    public static final int REQUEST_FILE_PICKER = 9031;

    private ValueCallback<Uri> mFilePathCallback;
    private ValueCallback<Uri[]> mFilePathCallbackArr;
    private Activity activity;
    private Fragment fragment;

    public WebChromeClientCustom(Activity activity) {
        this.activity = activity;
    }

    public WebChromeClientCustom(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each overload ignores acceptType and capture; it only stores the callback and opens the same
     * chooser.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mFilePathCallback = uploadMsg;

        fileChooser();
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mFilePathCallback = uploadMsg;

        fileChooser();
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mFilePathCallback = uploadMsg;

        fileChooser();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true tells the WebView that this callback will be answered, so a value must
        // later be delivered to it.
        mFilePathCallbackArr = filePathCallback;

        fileChooser();
        return true;
    }

    /**
     * The Activity is used if both hosts are set, which neither constructor does; with neither
     * host, nothing is launched.
     */
    private void fileChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");


        if (activity != null) {
            activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
        } else if (fragment != null) {
            fragment.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
        }
    }

    public ValueCallback<Uri> getmFilePathCallback() {
        return mFilePathCallback;
    }

    public ValueCallback<Uri[]> getmFilePathCallbackArr() {
        return mFilePathCallbackArr;
    }

    /**
     * Clears both callbacks so that a later result cannot reach a stale one.
     */
    public void resetFilePathCallbacks() {
        mFilePathCallback = null;
        mFilePathCallbackArr = null;
    }
}

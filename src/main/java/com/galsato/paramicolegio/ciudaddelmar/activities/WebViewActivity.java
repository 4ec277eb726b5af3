/*
 * Shows one web page in a WebView with an up button, a title and a loading dialog. The URL and
 * title come from intent extras, which are removed once read. On recreation, the WebView state and
 * title come from the saved bundle instead. The WebViewClientCustom is given this activity as its
 * IWebViewClientProgressDialog, whose methods manage a single ProgressDialog. File choices started
 * by the page through WebChromeClientCustom are answered in onActivityResult.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.util.IWebViewClientProgressDialog;
import com.galsato.paramicolegio.ciudaddelmar.util.MediaUtility;
import com.galsato.paramicolegio.ciudaddelmar.util.WebChromeClientCustom;
import com.galsato.paramicolegio.ciudaddelmar.util.WebViewClientCustom;

import java.io.File;

public class WebViewActivity extends BaseActivity implements IWebViewClientProgressDialog {

    /**
     * Bundle key for the action bar title, written in onSaveInstanceState and read in onCreate.
     */
    public static final String STATE_TITLE = "title";

    private WebView wvContent;
    private String url;
    private String title;

    private ProgressDialog progressDialog;
    private WebViewClientCustom webViewClient;
    private WebChromeClientCustom webChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_only_webview);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        wvContent = (WebView) findViewById(R.id.wvContent);
        if (savedInstanceState != null) {
            wvContent.restoreState(savedInstanceState);
            title = savedInstanceState.getString(STATE_TITLE);
        }

        webViewClient = new WebViewClientCustom(this, false, this);
        webChromeClient = new WebChromeClientCustom(this);
        wvContent.setWebChromeClient(webChromeClient);
        wvContent.setWebViewClient(webViewClient);
        wvContent.getSettings().setBuiltInZoomControls(true);
        wvContent.getSettings().setJavaScriptEnabled(true);

        // Removing the extra means a later read of this same intent finds no URL, so a page
        // restored from the bundle is not reloaded over.
        if (getIntent().hasExtra(EventellingApplication.EXTRA_URL)) {
            url = getIntent().getStringExtra(EventellingApplication.EXTRA_URL);
            getIntent().removeExtra(EventellingApplication.EXTRA_URL);
            wvContent.loadUrl(url);
        }
        if (getIntent().hasExtra(EventellingApplication.EXTRA_TITLE)) {
            title = getIntent().getStringExtra(EventellingApplication.EXTRA_TITLE);
            getIntent().removeExtra(EventellingApplication.EXTRA_TITLE);
        }

        // The title stays null when neither the intent nor the saved state supplied one.
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the file chooser opened by the web page
        if (requestCode == WebChromeClientCustom.REQUEST_FILE_PICKER) {
            // The chooser may have been opened through the single-Uri callback or the Uri-array
            // callback; each one that is set is answered the same way.
            if (webChromeClient.getmFilePathCallback() != null) {

                // A missing intent or any result other than RESULT_OK counts as no file chosen.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                if (result != null) {
                    // The chosen Uri is turned into a path by MediaUtility.getPath, then into a
                    // file Uri for the page.
                    String path = MediaUtility.getPath(this, result);

                    Uri uri = Uri.fromFile(new File(path));
                    webChromeClient.getmFilePathCallback().onReceiveValue(uri);
                } else {
                    webChromeClient.getmFilePathCallback().onReceiveValue(null);
                }
            }

            if (webChromeClient.getmFilePathCallbackArr() != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                if (result != null) {
                    String path = MediaUtility.getPath(this, result);

                    Uri uri = Uri.fromFile(new File(path));
                    webChromeClient.getmFilePathCallbackArr().onReceiveValue(new Uri[]{uri});
                } else {
                    // Passing null to the array callback tells the WebView the choice was
                    // cancelled.
                    webChromeClient.getmFilePathCallbackArr().onReceiveValue(null);
                }
            }
            // Clearing both callbacks after answering keeps a later result from reaching them a
            // second time.
            webChromeClient.resetFilePathCallbacks();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        wvContent.saveState(outState);
        outState.putString(STATE_TITLE, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }

        return ok;
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before the activity's window goes away.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public void showProgressBar() {
        // Repeated calls keep the existing dialog instead of stacking new ones.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        }
    }

    @Override
    public void hideProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field lets the next showProgressBar create a fresh dialog.
            progressDialog = null;
        }
    }
}

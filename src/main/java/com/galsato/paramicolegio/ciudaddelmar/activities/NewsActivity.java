/*
 * Shows one message in a WebView and lets the user share it. The message comes from saved state or
 * the launch intent. An unread message is fetched through ResourcesService, and
 * onAppMobileMessageResult then fills in its body or URL, marks it read, lowers the pending
 * message count, saves it and loads it. A read message is shown from its stored copy. The activity
 * passes itself to WebViewClientCustom as its IWebViewClientProgressDialog, and onActivityResult
 * hands file chooser results back to the callbacks held by the chrome client.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.model.Message;
import com.galsato.paramicolegio.ciudaddelmar.model.PendingItems;
import com.galsato.paramicolegio.ciudaddelmar.util.IWebViewClientProgressDialog;
import com.galsato.paramicolegio.ciudaddelmar.util.MediaUtility;
import com.galsato.paramicolegio.ciudaddelmar.util.WebChromeClientCustom;
import com.galsato.paramicolegio.ciudaddelmar.util.WebViewClientCustom;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ResourcesService;

import java.io.File;
import java.util.List;

public class NewsActivity extends BaseActivity implements ResourcesService.MessagesServiceCallback, IWebViewClientProgressDialog {
    //UI
    private WebView wvContent;
    /**
     * Null means no dialog exists; showProgressBar creates one only in that case.
     */
    private ProgressDialog progressDialog;

    //Save instance
    public static final String STATE_MESSAGE = "state_message";

    //Data
    private Message message;

    /**
     * Kept so onActivityResult can reach the chrome client's pending file callbacks.
     */
    private WebChromeClientCustom webChromeClient;

    private static final int REQUEST_FILE_PICKER = 2112;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);
        setContentView(R.layout.layout_only_webview);

        wvContent = (WebView)findViewById(R.id.wvContent);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state is checked before the intent, so content downloaded into the message
        // survives recreation. With neither source, the activity finishes and returns before the
        // message is used.
        if(savedInstanceState != null) {
            message = savedInstanceState.getParcelable(STATE_MESSAGE);
        }
        else if(getIntent().hasExtra(EventellingApplication.EXTRA_MESSAGE)) {
            message = getIntent().getParcelableExtra(EventellingApplication.EXTRA_MESSAGE);
        }
        else {
            finish();
            return;
        }

        // For an unread message, the web view is filled later in onAppMobileMessageResult, once
        // the content arrives.
        if(!message.isRead()) {
            ResourcesService resourcesService = new ResourcesService(this, this, null);
            resourcesService.getMessage(message.getMessageId());

            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        }
        else {
            //Marcar el mensaje como leido
            message.setRead(true);

            DAOFactory daoFactory = DAOFactory.getDAOFactory(this);
            daoFactory.getMessageDAO().updateMessage(message);

            // An empty URL means the body is HTML, which is loaded with no base URL.
            if(!message.getAppMobileMessageURL().isEmpty()) {
                wvContent.loadUrl(message.getAppMobileMessageURL());
            }
            else
                wvContent.loadDataWithBaseURL(null, message.getAppMobileMessage(), "text/html", "UTF-8", null);
        }

        wvContent.getSettings().setBuiltInZoomControls(true);
        wvContent.getSettings().setJavaScriptEnabled(true);

        // The activity is passed as the progress handler, through showProgressBar and
        // hideProgressBar.
        wvContent.setWebViewClient(new WebViewClientCustom(this, true, this));

        webChromeClient = new WebChromeClientCustom(this);
        wvContent.setWebChromeClient(webChromeClient);
    }



    /**
     * Handles both callback forms a WebView file chooser can use: a single Uri and a Uri array.
     * Cancelling or returning no data passes null, so the WebView gets an answer either way, and
     * both callbacks are then reset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the file chooser opened by the web chrome client
        if (requestCode == WebChromeClientCustom.REQUEST_FILE_PICKER) {

            if (webChromeClient.getmFilePathCallback() != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null:data.getData();
                if (result != null) {
                    // The chosen content Uri is turned into a file path and then into a file Uri.
                    String path = MediaUtility.getPath(this, result);
                    Uri uri = Uri.fromFile(new File(path));
                    webChromeClient.getmFilePathCallback().onReceiveValue(uri);
                } else {
                    webChromeClient.getmFilePathCallback().onReceiveValue(null);
                }
            }

            if (webChromeClient.getmFilePathCallbackArr() != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null:data.getData();
                if (result != null) {
                    String path = MediaUtility.getPath(this, result);
                    Uri uri = Uri.fromFile(new File(path));
                    webChromeClient.getmFilePathCallbackArr().onReceiveValue(new Uri[]{uri});
                } else {
                    webChromeClient.getmFilePathCallbackArr().onReceiveValue(null);
                }
            }

            webChromeClient.resetFilePathCallbacks();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the message, including any downloaded content, for onCreate after recreation.
        outState.putParcelable(STATE_MESSAGE, message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share) {
            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_SEND);

            // Puts the title in an h1 before the HTML body, and Html.fromHtml turns the whole into
            // plain text for sharing.
            String shareText = "<h1>" + message.getTitle() + "</h1>" + message.getAppMobileMessage();

            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_new));
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText).toString());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
            return true;
        }
        else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The list is not used here; only the dialog is closed.
     */
    @Override
    public void onMessagesResult(List<Message> messages) {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onResourcesServiceError(String error) {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onAppMobileMessageResult(String appMobileMessageResult, String appMobileMessageURLResult) {
        message.setAppMobileMessage(appMobileMessageResult);
        message.setAppMobileMessageURL(appMobileMessageURLResult);
        message.setRead(true);

        // The pending count is lowered only when counts have already been loaded.
        PendingItems pendingItems = UserManager.getInstance(this).getPendingItems();

        if(pendingItems != null)
            pendingItems.decrementMessages();

        DAOFactory.getDAOFactory(this).getMessageDAO().updateMessage(message);

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Cleared so the page load that follows can show its own dialog.
        progressDialog = null;

        // A URL, when present, takes priority over the HTML body.
        if(!appMobileMessageURLResult.isEmpty()) {
            wvContent.loadUrl(message.getAppMobileMessageURL());
        }
        else
            wvContent.loadDataWithBaseURL(null, appMobileMessageResult, "text/html", "UTF-8", null);
    }

    @Override
    public void onResourceDeletedResult(boolean deleted, int messageId) {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog's window from outliving the activity.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = null;

        super.onDestroy();
    }

    @Override
    public void showProgressBar() {
        // Repeated calls do not stack a second dialog.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        }
    }

    @Override
    public void hideProgressBar() {
        // Nulled so the next showProgressBar call can create a new dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

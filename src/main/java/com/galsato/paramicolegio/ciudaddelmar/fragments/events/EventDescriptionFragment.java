/*
 * Shows one appointment's subject, its start time reformatted for reading, and its HTML
 * description inside a WebView. The appointment arrives through newInstance, is written to the
 * saved state in onSaveInstanceState, and is read back in onCreateView when the fragment is
 * recreated. A file input on the page goes through WebChromeClientCustom, which is handed this
 * fragment. The picker's result returns in onActivityResult, which passes a file Uri, or null, to
 * whichever pending callback exists and then resets them.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.util.MediaUtility;
import com.galsato.paramicolegio.ciudaddelmar.util.WebChromeClientCustom;
import com.galsato.paramicolegio.ciudaddelmar.util.WebViewClientCustom;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventDescriptionFragment extends BaseEventFragment {

    /**
     * Bundle key under which the appointment is saved and restored; the other two event fragments
     * use the same key string.
     */
    public static final String STATE_APPOINTMENT = "status_appointment";

    /**
     * Set by newInstance rather than through fragment arguments, so after recreation it is
     * available only from the saved instance state.
     */
    private Appointment appointment;

    private TextView tvTitle, tvDate;

    /**
     * Kept as a field because onActivityResult needs the same client instance that holds the
     * pending file callbacks.
     */
    private WebChromeClientCustom webChromeClient;
    private WebView wvContent;

    /**
     * title is the field inherited from BaseFragment; here it gets the localized "description"
     * string.
     */
    public static EventDescriptionFragment newInstance(Context context, Appointment appointment) {
        EventDescriptionFragment eventDescriptionFragment = new EventDescriptionFragment();
        eventDescriptionFragment.title = context.getString(R.string.description);
        eventDescriptionFragment.appointment = appointment;
        return eventDescriptionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_description, container, false);

        wvContent = (WebView) view.findViewById(R.id.wvContent);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // On recreation the field set by newInstance is gone, so the parcelable stored in
        // onSaveInstanceState replaces it.
        if(savedInstanceState != null){
            appointment = savedInstanceState.getParcelable(STATE_APPOINTMENT);
        }

        tvTitle.setText(appointment.getSubject());
        Date date = null;
        // The start time is expected as a date and a time joined by 'T', such as
        // yyyy-MM-ddTHH:mm:ss. The 'T' becomes '_' to match the parse pattern below, and a string
        // without 'T' makes index 1 throw.
        String hourAndDate = appointment.getStartDateTime().split("T")[0] + "_" + appointment.getStartDateTime().split("T")[1];
        try {
            // A ParseException is only printed; date then stays null and the date label keeps
            // whatever the layout gives it.
            date = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(hourAndDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(date != null) {
            // Formatted in the default locale as weekday name, day, month name and 24-hour time,
            // without the year.
            tvDate.setText(new SimpleDateFormat("EEEE dd MMMM HH:mm").format(date));
        }
        // A null base URL loads the HTML as raw data; the clients and settings are attached after
        // it in this method.
        wvContent.loadDataWithBaseURL(null, appointment.getDescriptionHTML(), "text/html", "UTF-8", null);
        wvContent.setWebViewClient(new WebViewClientCustom(getActivity(), false, null, false));
        wvContent.getSettings().setBuiltInZoomControls(true);

        wvContent.getSettings().setJavaScriptEnabled(true); // enable javascript
        webChromeClient = new WebChromeClientCustom(this);
        wvContent.setWebChromeClient(webChromeClient); // Sin esto no funciona los input file

        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the file picker request code is handled; other results are ignored here.
        if (requestCode == WebChromeClientCustom.REQUEST_FILE_PICKER) {
            if (webChromeClient.getmFilePathCallback() != null) {
                // A cancelled picker or a missing intent becomes a null result, and that null is
                // still passed on so the page's waiting file input gets an answer.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    String path = MediaUtility.getPath(getActivity(), result);
                    Uri uriFile = Uri.fromFile(new File(path));
                    webChromeClient.getmFilePathCallback().onReceiveValue(uriFile);
                }
                else {
                    webChromeClient.getmFilePathCallback().onReceiveValue(null);
                }
            }

            // The array form is answered separately with a one-element array; both forms are
            // checked, so whichever one the client stored gets the result.
            if (webChromeClient.getmFilePathCallbackArr()!= null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    String path = MediaUtility.getPath(getActivity(), result);
                    Uri uriFile = Uri.fromFile(new File(path));
                    webChromeClient.getmFilePathCallbackArr().onReceiveValue(new Uri[] {uriFile});
                }
                else {
                    webChromeClient.getmFilePathCallbackArr().onReceiveValue(null);
                }
            }

            // Cleared only after both callbacks have been answered, so a later picker result
            // cannot reach a stale callback.
            webChromeClient.resetFilePathCallbacks();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_APPOINTMENT, appointment);
    }
}

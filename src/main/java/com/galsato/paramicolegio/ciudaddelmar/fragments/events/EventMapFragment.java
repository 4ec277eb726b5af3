/*
 * Shows the appointment's location map by loading its map URL into a WebView with JavaScript
 * enabled. The appointment comes from newInstance and survives recreation through the same
 * saved-state key the other event fragments use.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.util.WebViewClientCustom;

public class EventMapFragment extends BaseEventFragment {

    public static final String STATE_APPOINTMENT = "status_appointment";

    /**
     * Set by newInstance rather than through arguments, so after recreation it comes only from the
     * saved state.
     */
    private Appointment appointment;
    private WebView wvContent;

    public static EventMapFragment newInstance(Context context, Appointment appointment) {
        EventMapFragment eventMapFragment = new EventMapFragment();
        eventMapFragment.title = context.getString(R.string.map);
        eventMapFragment.appointment = appointment;
        return eventMapFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_only_webview, container, false);

        wvContent = (WebView) view.findViewById(R.id.wvContent);

        // Restores the appointment stored in onSaveInstanceState, since the field set by
        // newInstance is lost on recreation.
        if(savedInstanceState != null){
            appointment = savedInstanceState.getParcelable(STATE_APPOINTMENT);
        }

        // The fourth WebViewClientCustom argument is true here and false in the description
        // fragment.
        wvContent.setWebViewClient(new WebViewClientCustom(getActivity(), false, null, true));
        wvContent.getSettings().setJavaScriptEnabled(true);
        // A null map URL loads an empty string instead.
        wvContent.loadUrl(appointment.getLocationMapUrl() != null ? appointment.getLocationMapUrl() : "");

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_APPOINTMENT, appointment);
    }
}

/*
 * Base type for the call screens, holding the WebRTC session and the ICallListener that
 * newInstance methods fill in.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.calls;

import android.support.v4.app.Fragment;

import com.quickblox.videochat.webrtc.QBRTCSession;

public abstract class BaseCallFragment extends Fragment {

    protected QBRTCSession qbrtcSession;
    protected ICallListener listener;
}

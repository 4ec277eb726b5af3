/*
 * Callbacks through which call fragments hand reject, pick-up and hang-up taps to their host.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.calls;

public interface ICallListener {
    void onRejectCall();

    void onPickUpCall();

    void onHangUpCall();
}

/*
 * Callbacks to show and hide a progress indicator during page loads.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

public interface IWebViewClientProgressDialog {

    void showProgressBar();

    void hideProgressBar();
}

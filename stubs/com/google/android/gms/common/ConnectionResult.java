/*
 * Stand-in for Google Play Services' ConnectionResult, written from the app's caller
 * (SplashActivity): the success code the availability check is compared with.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}

/*
 * Stand-in for Crashlytics (a crash-report service, not rebuilt here): the kit object that
 * EventellingApplication hands to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}

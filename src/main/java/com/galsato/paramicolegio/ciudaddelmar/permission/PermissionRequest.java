/*
 * Contract for a permission helper bound to an activity's lifecycle: it gets the activity on init,
 * is released on destroy, checks single permissions and receives the activity's permission
 * results.
 */
package com.galsato.paramicolegio.ciudaddelmar.permission;

import android.app.Activity;

public interface PermissionRequest {
    void checkPermission(String permission);
    void onInitActivity(Activity activity);
    void onDestroyActivity();
    void onRequestPermissionsResult(final int requestCode,
                                    final String permissions[], final int[] grantResults);
}

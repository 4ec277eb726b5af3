/*
 * Shared base activity that wraps runtime permission checks and reports outcomes to one
 * PermissionResponse set through setPermissionResponse. checkPermission handles a single
 * permission and checkAllPermission handles a list; each uses its own request code, and
 * onRequestPermissionsResult uses that code to choose how grants and denials are reported.
 * checkAllPermission calls the response without a null check, so setPermissionResponse must be
 * called before it.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;

import com.galsato.paramicolegio.ciudaddelmar.permission.PermissionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseActivity extends ActionBarActivity {

    private PermissionResponse permissionResponse;

    /**
     * Request codes tell onRequestPermissionsResult whether a single or a multiple request is
     * answering.
     */
    public static final int REQUEST_CODE_ONE_ITEM = 10;
    public static final int REQUEST_CODE_MULTIPLE_ITEMS = 11;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    public void setPermissionResponse(PermissionResponse permissionResponse) {
        this.permissionResponse = permissionResponse;
    }

    /**
     * A granted permission is reported at once. Otherwise a request is made only when no rationale
     * is due; when one is due, nothing is requested and no callback fires.
     */
    public void checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {

            if (permissionResponse != null)
                permissionResponse.permissionGranted(permission);

        } else {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this,new String[]{permission},REQUEST_CODE_ONE_ITEM);
            }
        }
    }

    public void checkAllPermission(List<String> permission) {

        ArrayList<String> permissionForGrant = new ArrayList<String>();

        // Only permissions not yet granted are collected, and only those are requested.
        for (String item : permission) {
            int result = ContextCompat.checkSelfPermission(this, item);
            if (result != PackageManager.PERMISSION_GRANTED)
                permissionForGrant.add(item);
        }

        // An empty input list also lands here, so allPermissionGranted is called with the empty
        // list.
        if (permissionForGrant.isEmpty()) {
            //All Permissions granted do operation
            permissionResponse.allPermissionGranted(permission);
        } else {
            // requestPermissions takes an array, so the pending list is copied element by element.
            String[] aux = new String[permissionForGrant.size()];
            for (int index = 0; index < permissionForGrant.size(); index++)
                aux[index] = permissionForGrant.get(index);
            ActivityCompat.requestPermissions(this, aux, REQUEST_CODE_MULTIPLE_ITEMS);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (REQUEST_CODE_ONE_ITEM == requestCode) {
            if (permissionResponse != null) {
                // Each permission is reported separately. A denial calls permissionDenied without
                // saying which permission it was.
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        permissionResponse.permissionGranted(permissions[index]);
                    } else {
                        permissionResponse.permissionDenied();
                    }
                }
            }
        } else if (REQUEST_CODE_MULTIPLE_ITEMS == requestCode) {
            if (permissionResponse != null) {
                boolean allPermissionGranted = true;
                // Any single denial turns the whole result into one permissionDenied call.
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        allPermissionGranted = false;
                    }
                }

                // The list passed on holds only the permissions that were requested. If
                // checkAllPermission got A and B and A was already granted, only B is reported
                // here.
                if (allPermissionGranted) {
                    List<String> aux = new ArrayList<String>();
                    Collections.addAll(aux, permissions);
                    permissionResponse.allPermissionGranted(aux);
                } else {
                    permissionResponse.permissionDenied();
                }
            }
        }
    }
}

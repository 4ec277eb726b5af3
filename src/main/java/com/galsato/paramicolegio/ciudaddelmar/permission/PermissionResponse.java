package com.galsato.paramicolegio.ciudaddelmar.permission;

import java.util.List;

/**
 * Callbacks for permission outcomes: every permission granted with the list, a denial, or a single
 * grant.
 */
public interface PermissionResponse {
    void allPermissionGranted(List<String> permissionsGranted);
    void permissionDenied();
    void permissionGranted(String permissionGranted);
}

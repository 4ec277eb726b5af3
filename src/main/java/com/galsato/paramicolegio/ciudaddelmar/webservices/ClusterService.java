/*
 * Requests center lists from the SOAP service: every center, the centers linked to the logged-in
 * user, and an update of that user's centers from a list of keys. Each reply is parsed as a
 * Cluster list and handed to the single callback, and any parse or connection failure becomes
 * onClusterServiceError.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;
import com.galsato.paramicolegio.ciudaddelmar.model.Cluster;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class ClusterService extends Service {
    private static final String TAG = ClusterService.class.getSimpleName();

    private ClusterServiceCallback callback;

    public ClusterService(Context context, ClusterServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    public interface ClusterServiceCallback {
        void onClustersResult(List<Cluster> clusters);
        void onClusterServiceError(String error);
    }

    /**
     * Sends no parameters, so it does not depend on a logged-in user.
     */
    public void getClusters() {
        execute(SOAPMethod.GET_CHILD_CENTERS, null);
    }

    /**
     * Reports "Usuario no válido" and sends nothing when no user is logged in.
     */
    public void getCurrentClusters() {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        if (user == null) {
            callback.onClusterServiceError("Usuario no válido");
            return;
        }
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        execute(SOAPMethod.GET_RECEIVER_CENTERS, parameters);
    }

    public void updateClusters(String centerUserDataUniqueKeyList) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        // The key list is sent as a single string exactly as the caller built it; this method does
        // not split or check it.
        parameters.put(EventellingApplication.CENTER_USER_DATA_UNIQUE_KEY, centerUserDataUniqueKeyList);
        execute(SOAPMethod.UPDATE_RECEIVER_CENTERS, parameters);
    }

    @Override
    protected void connectionResult(SoapObject soapObject) {
        try {
            List<Cluster> clusters = Cluster.fromSOAPObject(soapObject);
            // When the parse returns null, neither callback method is called, so the caller is
            // left without any answer.
            if (clusters != null) callback.onClustersResult(clusters);
        } catch (SoapParseException e) {
            Log.d(TAG, "Error obteniendo sponsor, devuelvo error al cliente");
            // The SoapParseException is replaced by a fixed message, so its own text does not
            // reach the callback.
            callback.onClusterServiceError("Error parseando clusters");
        }
    }

    @Override
    protected void connectionError(String error) {
        Log.d(TAG, error);
        callback.onClusterServiceError(error);
    }
}

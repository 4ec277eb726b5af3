/*
 * Fetches the URL and port tests for the logged-in user and reports ports that could not be
 * reached, both through the inherited SOAP execute. Replies are read first as a ConnectionTest
 * list and then as a boolean Value, and the result goes to the matching callback method. When
 * neither reading works, a fixed server error is reported instead. Connection failures produce no
 * callback at all.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;
import com.galsato.paramicolegio.ciudaddelmar.model.ConnectionTest;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class ConnectivityService extends Service {

    private static final String TAG = ConnectivityService.class.getSimpleName();
    private static final String SOAP_PROPERTY_VALUE = "Value";

    private ConnectivityServiceCallback callback;

    public interface ConnectivityServiceCallback {
        void onConnectionTestsResult(List<ConnectionTest> tests);
        void onConnectivityServiceError(String error);
        void operationResult(boolean ok);
    }

    public ConnectivityService(Context context, ConnectivityServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * The reply is expected to parse as ConnectionTest entries, which is the first reader tried in
     * connectionResult.
     */
    public void getConnectionTests() {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        execute(SOAPMethod.GET_URL_PORTS, parameters);
    }

    public void reportPortsUnreachables(String portListSeparatedByCommas) {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        // The comma-separated list is passed through unchanged; a reply with a boolean Value is
        // reported through operationResult.
        parameters.put(EventellingApplication.PORT_LIST, portListSeparatedByCommas);
        execute(SOAPMethod.REPORT_PORTS_ERROR, parameters);
    }

    @Override
    protected void connectionResult(SoapObject soapObject) {
        try {
            List<ConnectionTest> connectionTests = ConnectionTest.fromSOAP(soapObject);
            callback.onConnectionTestsResult(connectionTests);
        } catch (SoapParseException e) {
            Log.w(TAG, "Error obteniendo tests de conexión, pruebo a buscar respuesta de conexión");
            try {
                // parseBoolean gives false for any text other than "true" in any letter case. Only
                // a Value that cannot be read leads to the "Error de servidor" report.
                boolean operationResult = Boolean.parseBoolean(soapObject.getProperty(SOAP_PROPERTY_VALUE).toString());
                callback.operationResult(operationResult);
            } catch (Exception e1) {
                Log.d(TAG, "Error buscando respuesta, devuelvo error");
                callback.onConnectivityServiceError("Error de servidor");
            }
        }
    }

    @Override
    protected void connectionError(String error) {
        //no mostramos error
    }
}

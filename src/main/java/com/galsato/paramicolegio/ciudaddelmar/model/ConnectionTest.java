/*
 * Parses a SOAP list of endpoints, each a URL, a port and a method name, into plain ConnectionTest
 * values; unlike the other models here, it is not Parcelable.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class ConnectionTest {
    private static final String TAG = ConnectionTest.class.getSimpleName();

    public static final String SOAP_PROPERTY_URL = "Url";
    public static final String SOAP_PROPERTY_PORT = "Port";
    public static final String SOAP_PROPERTY_METHOD = "Method";

    private String url;
    private int port;
    private String method;

    /**
     * Reads children in response order. A child that is not a SoapObject, a missing property or a
     * bad port makes the whole call throw SoapParseException with no partial list; an empty parent
     * gives an empty list.
     */
    public static List<ConnectionTest> fromSOAP(SoapObject soapObject) throws SoapParseException {
        List<ConnectionTest> connectionTests = new ArrayList<>();
        try {
            for (int i = 0; i < soapObject.getPropertyCount(); i++) {
                SoapObject connectionTestSoap = (SoapObject) soapObject.getProperty(i);
                String url = connectionTestSoap.getProperty(SOAP_PROPERTY_URL).toString();
                // parseInt does not trim, so ' 80' fails just as '80a' does.
                int port = Integer.parseInt(connectionTestSoap.getProperty(SOAP_PROPERTY_PORT).toString());
                String method = connectionTestSoap.getProperty(SOAP_PROPERTY_METHOD).toString();

                ConnectionTest connectionTest = new ConnectionTest(url, port, method);
                connectionTests.add(connectionTest);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error parseando el objeto documento, lanzo excepción");
            throw new SoapParseException("Error parseando el objeto documento desde el SOAP");
        }
        return connectionTests;
    }

    public ConnectionTest(String url, int port, String method) {
        this.url = url;
        this.port = port;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public String getMethod() {
        return method;
    }
}

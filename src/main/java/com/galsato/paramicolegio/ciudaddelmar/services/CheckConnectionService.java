/*
 * When started, asks ConnectivityService for a list of connection tests and runs one background
 * HTTP probe per test. Each probe hands its result back on the main thread to connectionEnd, which
 * counts finished probes and collects the ports of failed ones. Once the count reaches the list
 * size, it either reports the failed ports as one comma-separated string or stops. The test list,
 * the counter and the failure list are state shared by all probes.
 */
package com.galsato.paramicolegio.ciudaddelmar.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.galsato.paramicolegio.ciudaddelmar.model.ConnectionTest;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ConnectivityService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the connection tests and probes each URL. Ports whose probe does not return HTTP 200 are
 * reported. The service stops itself when all probes pass or there are none, or after the report
 * result or an error.
 */
public class CheckConnectionService extends Service implements ConnectivityService
        .ConnectivityServiceCallback {
    
    private static final String TAG = CheckConnectionService.class.getSimpleName();

    /**
     * Created once and reused by later start commands; it receives this service as both context
     * and callback.
     */
    private ConnectivityService service;
    private List<ConnectionTest> connectionTests;
    private int connectionsEnded = 0;
    /**
     * Ports of probes that did not answer HTTP 200, in the order their results arrived.
     */
    private List<Integer> portsErrors = new ArrayList<>();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (service == null) {
            service = new ConnectivityService(this, this);
            
        }
        service.getConnectionTests();

        // If the process is killed, the system does not restart the service on its own, so a lost
        // run is simply dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onConnectionTestsResult(List<ConnectionTest> connectionTests) {
        this.connectionTests = connectionTests;
        
        for (ConnectionTest connectionTest : connectionTests) {
            new PingAsyncTask(connectionTest).execute();
        }
        // With no tests there is no probe to end, so the service stops here.
        if (connectionTests.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void operationResult(boolean result) {
        stopSelf();
    }

    @Override
    public void onConnectivityServiceError(String error) {
        stopSelf();
    }

    /**
     * Called once per probe, with -1 for success or the test's port for failure. Only positive
     * values are recorded. When the last probe ends with failures, for example ports 8080 then
     * 443, it sends "8080,443" and waits for operationResult to stop; with none it stops at once.
     */
    private synchronized void connectionEnd(int portError) {
        
        connectionsEnded++;
        if (portError > 0) {
            
            this.portsErrors.add(portError);
        }
        
        if (connectionsEnded == connectionTests.size() && !portsErrors.isEmpty()) {
            String portStr = "";
            for (int i = 0; i < portsErrors.size(); i++) {
                portStr = portStr + portsErrors.get(i);
                if (i < portsErrors.size() - 1) {
                    portStr = portStr + ",";
                }
            }
            
            service.reportPortsUnreachables(portStr);
        }
        else if (connectionsEnded == connectionTests.size() && portsErrors.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        
        // Resets the finished-probe count when the service is torn down.
        connectionsEnded = 0;
        super.onDestroy();
    }

    private class PingAsyncTask extends AsyncTask<Void, Void, Integer> {

        private ConnectionTest connectionTest;

        public PingAsyncTask(ConnectionTest connectionTest) {
            this.connectionTest = connectionTest;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 if the URL is malformed or the connection fails, and -1 is not 200, so the
            // probe counts as failed.
            int response = -1;
            try {
                URL url = new URL(connectionTest.getUrl());
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // Waits up to 30 seconds for the connection to open; no read timeout is set.
                urlc.setConnectTimeout(30 * 1000);
                urlc.connect();
                response = urlc.getResponseCode();
                urlc.disconnect();
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // -1 tells connectionEnd the probe passed; any code other than 200 sends the test's
            // port instead.
            int port = -1;
            if (responseCode != HttpURLConnection.HTTP_OK) {
                port = connectionTest.getPort();
            }
            connectionEnd(port);
        }
    }
}

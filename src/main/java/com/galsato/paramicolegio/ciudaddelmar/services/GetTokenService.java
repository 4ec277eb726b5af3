/*
 * Ensures a session token exists for the logged-in user and reports the outcome as a global
 * broadcast. If a user is logged in without a stored token, it fetches one through TokenService
 * and stores it. Otherwise it reports success at once. Every path ends in sendResultBroadcast,
 * which also stops the service.
 */
package com.galsato.paramicolegio.ciudaddelmar.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.webservices.TokenService;

public class GetTokenService extends Service implements TokenService.TokenServiceCallback{

    public GetTokenService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Obtengo el token;
        UserManager userManager = UserManager.getInstance(this);
        // A fetch happens only with a logged-in user and no stored token; with no user at all,
        // success is still broadcast.
        if (userManager.getCurrentUser() != null && userManager.getToken() == null) {
            TokenService service = new TokenService(this, this);
            service.getToken(userManager.getCurrentUser());
        }else{
            sendResultBroadcast(true);
        }


        // A killed run is not restarted, so callers waiting on the broadcast should start the
        // service again.
        return START_NOT_STICKY;
    }

    /**
     * Sends the result system-wide, not through LocalBroadcastManager, then stops the service,
     * since each path calls this exactly once.
     */
    private void sendResultBroadcast(boolean gotToken) {
        Intent intent = new Intent(EventellingApplication.ACTION_GET_TOKEN);
        intent.putExtra(EventellingApplication.EXTRA_GOT_TOKEN, gotToken);
        sendBroadcast(intent);
        stopSelf();
    }

    @Override
    public void onTokenResult(String token) {
        UserManager.getInstance(this).setToken(token);
        sendResultBroadcast(true);
    }

    @Override
    public void onTokenServiceError(String error) {
        // The error text is dropped; receivers only see that no token was obtained.
        sendResultBroadcast(false);
    }
}

/*
 * Shows a splash progress bar while a token is fetched in a service, then sends the user to the
 * next screen. A background task fills the bar one step every 30 ms and, when done, runs the
 * Google Play services check in endLoading. A broadcast receiver records whether the token
 * arrived. Only once both the loading and the token broadcast have finished does continueAppFlow
 * open HomeActivity or AccessActivity, or warn that a new login is needed. If a user stored by the
 * older version of the app exists, that user is logged in instead, and the LoginServiceCallback
 * methods do the routing.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.OldUser;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.services.GCMGetRegisterId;
import com.galsato.paramicolegio.ciudaddelmar.services.GetTokenService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.LoginService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.UpdateGCMService;

public class SplashActivity extends BaseActivity implements LoginService.LoginServiceCallback {

    /**
     * Bundle key under which onSaveInstanceState stores the bar's progress, read back in onCreate.
     */
    private static final String STATE_PROGRESS = "state_progress";
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Request code given to Google's error dialog and matched in onActivityResult.
     */
    public static final int REQUEST_CODE_GOOGLE_PLAY_SERVICE = 765;
    private ProgressBar progressbar;
    /**
     * Shared between the task's worker thread, which increments it, and the UI thread, which draws
     * it; starts at 0 or at the restored value.
     */
    private int progress = 0;
    private DummyProgressBar dummyProgressBar;

    /**
     * Result carried by the token broadcast; only meaningful once endToken is true.
     */
    private boolean gotToken = false;
    /**
     * Set at the start of endLoading; together with endToken it gates continueAppFlow, so neither
     * event alone can leave the splash.
     */
    private boolean endLoading = false;
    private boolean endToken = false;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        // Restoring progress lets the new task continue the bar instead of restarting it from
        // zero.
        if (savedInstanceState != null) {
            progress = savedInstanceState.getInt(STATE_PROGRESS);
            progressbar.setProgress(progress);
        }
        UserManager userManager = UserManager.getInstance(this);
        userManager.setPermissionTelephony(UserManager.STATUS_TRUE);

        dummyProgressBar = new DummyProgressBar();
        dummyProgressBar.execute();

        // The outcome comes back as an ACTION_GET_TOKEN broadcast handled by brToken.
        startService(new Intent(this, GetTokenService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(EventellingApplication.ACTION_GET_TOKEN);
        // The receiver is registered only between onResume and onPause.
        registerReceiver(brToken, intentFilter);
        // A task cancelled by onSaveInstanceState before it ended, while the activity stayed (Home
        // pressed, then back), starts again from the progress reached.
        if (dummyProgressBar.isCancelled() && !endLoading) {
            dummyProgressBar = new DummyProgressBar();
            dummyProgressBar.execute();
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(brToken);
        super.onPause();
    }

    private BroadcastReceiver brToken = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(EventellingApplication.ACTION_GET_TOKEN)) {
                endToken = true;
                // A missing extra counts as no token.
                gotToken = intent.getBooleanExtra(EventellingApplication.EXTRA_GOT_TOKEN, false);

                // Whichever finishes last, the token broadcast or the loading, is the one whose
                // call to continueAppFlow actually routes.
                continueAppFlow();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A cancelled AsyncTask never reaches onPostExecute, so this task will not call
        // endLoading. The recreated activity, or onResume when the activity stays, starts a new
        // task from the saved progress.
        if (dummyProgressBar != null && (!dummyProgressBar.isCancelled())) {
            dummyProgressBar.cancel(true);
        }
        outState.putInt(STATE_PROGRESS, progressbar.getProgress());
    }

    /**
     * Marks loading as finished, then branches three ways on Play services availability: Google's
     * fix dialog, a closing alert, or going on.
     */
    private void endLoading() {
        endLoading = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Cancelling closes the splash; any other outcome returns through
                // onActivityResult, which runs this check again.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_CODE_GOOGLE_PLAY_SERVICE, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
            } else {
                // Errors the user cannot fix end the app after a dialog that can only be closed
                // with OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alertDialog = builder.setTitle(getString(R.string.google_play_services))
                        .setMessage(getString(R.string.google_play_services_message))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
                alertDialog.show();
            }
        } else {
            Intent intent = new Intent(this, GCMGetRegisterId.class);
            startService(intent);

            //Verificar si hay usuario en la versión antigua de la aplicacion.
            OldUser oldUser = UserManager.getInstance(this).getOldVersionUser();
            // With an old user, continueAppFlow is not called here; the login callbacks below
            // decide the next screen.
            if (oldUser != null) {
                progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
                LoginService loginService = new LoginService(this, this);
                loginService.login(oldUser.getUsername(), oldUser.getPassword());
                Log.d(TAG,"login para nuevo usuario");
            } else {
                continueAppFlow();
            }
        }
    }

    /**
     * Does nothing until both endLoading and endToken are true; then gotToken chooses between
     * routing by stored user and a login warning.
     */
    private void continueAppFlow(){
        if(endLoading && endToken && gotToken){
            Intent intent;
            if (UserManager.getInstance(this).getCurrentUser() != null) {
                intent = new Intent(this, HomeActivity.class);
            } else {
                intent = new Intent(this, AccessActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
            finish();
        } else if (endLoading && endToken && !gotToken) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = builder.setTitle(R.string.warning)
                    .setMessage(R.string.do_login_again)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(SplashActivity.this, AccessActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }).create();
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result of Google's dialog repeats the check.
        if (requestCode == REQUEST_CODE_GOOGLE_PLAY_SERVICE)
            endLoading();
    }

    @Override
    public void onLoginResult(User user) {
        // progressDialog is created only on the old-user path in endLoading, which is the only
        // place a login is started here.
        progressDialog.dismiss();
        // With a null user, only the dialog is closed and the splash stays open.
        if(user != null){
            Log.d(TAG, "Nuevo usuario");
            UserManager.getInstance(this).setCurrentUser(user);
            UserManager.getInstance(this).removeOldVersionUser();

            // A registration id that is already stored is sent to the server for the newly
            // logged-in user.
            if(!UserManager.getInstance(this).getGCMRegId().isEmpty()){
                Log.d(TAG, "Update gcm");
                UpdateGCMService updateGCMService = new UpdateGCMService(this, null);
                updateGCMService.updateGCM();
            }

            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra(EventellingApplication.EXTRA_GET_RESOURCES, true);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the
            // splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onLogoutResult(String result) {
        progressDialog.dismiss();
    }

    @Override
    public void onLoginServiceError(String error) {
        progressDialog.dismiss();
        // CLEAR_TASK also removes this activity from the task, even without finish.
        Intent intent = new Intent(SplashActivity.this, AccessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Drives the bar on a timer; its onPostExecute is what triggers endLoading.
     */
    private class DummyProgressBar extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // From 0 the loop runs 101 times, about 3 s at 30 ms each, and ends with progress at
            // 101; from a restored 40 it runs 61 times.
            while (progress <= 100) {
                progress++;
                publishProgress();
                try {
                    // An interrupt from cancel(true) is only logged and the loop keeps counting,
                    // but a cancelled task never gets onPostExecute.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            endLoading();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread and reads the shared counter at that moment, so steps can be
            // skipped.
            progressbar.setProgress(progress);
        }
    }
}

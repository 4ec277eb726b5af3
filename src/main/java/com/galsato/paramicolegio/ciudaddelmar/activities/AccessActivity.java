/*
 * Runs the entry screen: it shows rotating sponsor images, checks whether the installed app is up
 * to date, and links to registration and login. On a fresh start, onCreate shows a progress dialog
 * and fires a version check and a sponsor request together. Each result callback sets its own
 * flag, and dismissProgressDialog closes the dialog only once both flags are set. The sponsor list
 * and index are shared by the rotation timer, which advances, fades and reloads the image and then
 * restarts itself, and by the click handler, which opens the web URL of the sponsor on screen. The
 * timer is cancelled in onPause and restarted in onResume.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.Sponsor;
import com.galsato.paramicolegio.ciudaddelmar.util.ImageLoadingListenerAccess;
import com.galsato.paramicolegio.ciudaddelmar.webservices.AccessService;

import java.util.ArrayList;
import java.util.List;

public class AccessActivity extends BaseActivity implements AccessService.AppUpdatedServiceCallback,
        View.OnClickListener, AccessService.SponsorServiceCallback {

    private static final String TAG = AccessActivity.class.getSimpleName();

    /**
     * Bundle key for the sponsor list; onSaveInstanceState writes it and onCreate reads it back.
     */
    public static final String STATE_SPONSORS = "state_sponsors";

    private ImageView ivSponsor;
    private TextView tvRegister;
    private TextView tvAccess;
    private ChangeImageCountDown timer;
    private List<Sponsor> sponsors;
    /**
     * Position in sponsors of the image being shown. The timer advances it modulo the list size,
     * and a click on the image uses it to pick the web URL.
     */
    private int index = 0;

    private ProgressDialog progressDialog;
    /**
     * Each flag is set by its own service callback, so the loading dialog waits for both requests
     * to finish.
     */
    private boolean endSponsor = false, endUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access);

        sponsors = new ArrayList<>();

        ivSponsor = (ImageView) findViewById(R.id.ivSponsor);
        tvRegister = (TextView) findViewById(R.id.tvRegister);
        tvAccess = (TextView) findViewById(R.id.tvAccess);

        ivSponsor.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvAccess.setOnClickListener(this);

        // On recreation the saved sponsors are reused and no service call is made, so
        // progressDialog stays null. If nothing was saved yet, both calls are made again.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_SPONSORS)) {
            List<Sponsor> sponsors = savedInstanceState.getParcelableArrayList(STATE_SPONSORS);
            onSponsorsResult(sponsors);
        } else {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);

            // Both requests start here. Their results come back through isAppUpdatedResult and
            // onSponsorsResult, and only after both does the dialog close.
            AccessService service = new AccessService(this, this, this, null);
            service.isAppUpdated();
            service.getSponsor();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A timer exists only when more than one sponsor was loaded. start() begins a full new
        // interval after onPause has cancelled it.
        if (timer != null) {
            timer.start();
        }
    }

    @Override
    protected void onPause() {
        // Stops rotation while the screen is not visible, so onFinish does not animate or reload a
        // hidden view.
        if(timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing so it is not left attached to a destroyed
        // activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is written for an empty list; the restore path then asks the server again.
        if(!sponsors.isEmpty()) {
            // Copied into an ArrayList because putParcelableArrayList takes that type while the
            // field is declared as List.
            outState.putParcelableArrayList(STATE_SPONSORS, new ArrayList<>(sponsors));
        }
    }

    @Override
    public void isAppUpdatedResult(boolean update) {
        // Set before dismissProgressDialog runs so that its two-flag check can pass when this is
        // the second callback.
        endUpdate = true;

        dismissProgressDialog();

        // A false result shows an alert whose OK button opens the URL from the update string
        // resource with ACTION_VIEW; a true result shows nothing.
        if(!update){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.new_update)).setMessage(getString(R.string.new_update_text))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(getString(R.string.eventelling_google_play_url)));
                            startActivity(intent);
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onSponsorsResult(List<Sponsor> sponsors) {

        // A null or empty result falls back to a single bundled default sponsor.
        if (sponsors != null && sponsors.size() > 0) {

            // Clearing first makes a repeated result replace the list rather than append to it.
            this.sponsors.clear();
            this.sponsors.addAll(sponsors);

            // Rotation needs at least two entries. The first sponsor's time sets the interval for
            // every cycle, because the same timer is restarted: a time of 5000 gives
            // CountDownTimer(5000, 4999), so the image changes every 5 s.
            if (sponsors.size() > 1) {
                timer = new ChangeImageCountDown(sponsors.get(0).getTime());
                timer.start();
            }

        } else {
            // Fallback sponsor using a bundled drawable
            Sponsor sponsor = new Sponsor("drawable://" + R.drawable.sponsor_default,
                    getString(R.string.url_client), 1000);
            // The default entry uses the bundled drawable, the client URL as its click target and
            // a time of 1000. No timer is created for it, so it stays on screen.
            this.sponsors.add(sponsor);
        }

        // The first image is shown at once without a fade; only later changes go through the
        // timer's animation.
        ImageLoader.getInstance().displayImage(this.sponsors.get(0).getImageUrl(), ivSponsor);
        endSponsor = true;

        dismissProgressDialog();

    }

    /**
     * Synchronized so the flag check and the dismiss run as one step. On the restore path
     * progressDialog is null, so this does nothing.
     */
    public synchronized void dismissProgressDialog() {
        if(endSponsor && endUpdate && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAccessServiceError(String error) {
        Log.e(TAG, error);

        // On error the dialog is closed whatever the flags say, so the screen is not left blocked.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        boolean forResult = false;

        // Ids decide which view was tapped. The sponsor branch is skipped for an empty list, which
        // leaves intent null.
        if (view.getId() == ivSponsor.getId()) {
            if(!sponsors.isEmpty()) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(sponsors.get(index).getWebUrl()));
            }

        } else if (view.getId() == tvRegister.getId()) {
            // A boolean resource decides whether registration first goes through the cluster
            // picker, whose result arrives in onActivityResult.
            if (getResources().getBoolean(R.bool.show_cluster)) {
                intent = new Intent(this, ClusterActivity.class);
                forResult = true;
            } else {
                intent = new Intent(this, RegisterActivity.class);
            }

        } else if (view.getId() == tvAccess.getId()) {
            intent = new Intent(this, LoginActivity.class);
        }

        // Any view other than the three handled ones does nothing.
        if (intent == null) return;

        // REQUEST_CODE_CLUSTER must match the request code checked in onActivityResult.
        if (forResult) startActivityForResult(intent, EventellingApplication.REQUEST_CODE_CLUSTER);
        else startActivity(intent);
    }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a successful cluster pick continues. Its clusters string is forwarded to the
            // registration screen, while a cancelled pick leaves the user here.
            if (requestCode == EventellingApplication.REQUEST_CODE_CLUSTER && resultCode == RESULT_OK) {
                String clusters = data.getExtras().getString(EventellingApplication.EXTRA_CLUSTERS);

                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra(EventellingApplication.EXTRA_CLUSTERS, clusters);
                startActivity(intent);

            }
        }

        /**
         * Used as a repeating one-shot delay: ticks are ignored and onFinish does the work, then
         * restarts the countdown.
         */
        private class ChangeImageCountDown extends CountDownTimer {

            public ChangeImageCountDown(int time) {
                // Setting the tick interval to one less than the total leaves essentially one tick
                // before onFinish, and onTick ignores it.
                super(time, time - 1);
            }

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Wraps around the list: with three sponsors the index goes 0, 1, 2, 0.
                index = (index + 1) % sponsors.size();

                Animation fadeOut = AnimationUtils.loadAnimation(AccessActivity.this, R.anim.abc_fade_out);
                // fillAfter keeps the image faded out until the next image has been requested.
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The next image is requested only after the fade ends, so the old picture
                        // fades out before it is replaced.
                        ImageLoader.getInstance().displayImage(sponsors.get(index).getImageUrl(), ivSponsor,
                                new ImageLoadingListenerAccess(AccessActivity.this, ivSponsor));

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ivSponsor.startAnimation(fadeOut);

                // Restarts the same timer for the next change; it keeps cycling until onPause
                // cancels it.
                start();
            }
        }
    }

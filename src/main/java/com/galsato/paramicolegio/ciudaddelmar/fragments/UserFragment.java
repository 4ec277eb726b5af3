/*
 * Shows the signed-in user's name, phone and email, with share, change-password and logout
 * actions, plus a sponsor image that rotates and links to the sponsor's site. Sponsors arrive from
 * AccessService, or from the saved bundle, through onSponsorsResult, which fills the shared
 * sponsors list and, when there are two or more, starts ChangeImageCountDown to cycle index with a
 * fade. Logout runs in steps: a confirmation dialog, then LoginService.logout, then onLogoutResult
 * clearing the local session, then CloseSessionClickListener unregistering push messaging, logging
 * out of chat and restarting at AccessActivity. With the show_cluster flag set, the logout button
 * first opens ClusterActivity. One progressDialog field is reused by every request and closed by
 * each callback.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.activities.AccessActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.ChangePasswordActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.ClusterActivity;
import com.galsato.paramicolegio.ciudaddelmar.model.Cluster;
import com.galsato.paramicolegio.ciudaddelmar.model.Sponsor;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.util.ImageLoadingListenerAccess;
import com.galsato.paramicolegio.ciudaddelmar.webservices.AccessService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ClusterService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.LoginService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserFragment extends BaseFragment implements View.OnClickListener,
        AccessService.SponsorServiceCallback,
        LoginService.LoginServiceCallback,
        ClusterService.ClusterServiceCallback {

    private static final String TAG = UserFragment.class.getSimpleName();
    public static final String URL_POWERED = "http://www.vendor.example";
    public static final String STATE_SPONSORS = "state_sponsors";

    /**
     * Position in sponsors of the image now shown. The timer advances it modulo the list size, and
     * a tap on the sponsor image reads it.
     */
    private int index = 0;
    private ImageView ivSponsor;
    private ImageView ivPowered;
    private TextView tvLogout;
    private User user = null;
    private TextView tvShare;
    private TextView tvPhone;
    private TextView tvEmail;
    private TextView tvUsername;
    private Animation fadeOut;
    private TextView tvChangePassword;
    private ProgressDialog progressDialog;
    /**
     * Never reassigned; onSponsorsResult fills it in place, and it is saved only when it is not
     * empty.
     */
    private List<Sponsor> sponsors = new ArrayList<Sponsor>();
    private ImageButton ibLogout;

    /**
     * Stays null unless two or more sponsors arrived. onResume restarts it and onPause cancels it,
     * so the image does not change while the screen is paused.
     */
    private ChangeImageCountDown timer;

    public static UserFragment newInstance(Context context) {
        UserFragment userFragment = new UserFragment();
        userFragment.title = context.getString(R.string.user);
        userFragment.menuIconRes = R.drawable.menu_usuario;
        return userFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        ibLogout = (ImageButton) view.findViewById(R.id.ibLogout);
        tvChangePassword = (TextView) view.findViewById(R.id.tvChangePassword);
        tvEmail = (TextView) view.findViewById(R.id.tvEmail);
        tvPhone = (TextView) view.findViewById(R.id.tvPhone);
        tvUsername = (TextView) view.findViewById(R.id.tvUsername);
        tvLogout = (TextView) view.findViewById(R.id.tvLogout);
        tvShare = (TextView) view.findViewById(R.id.tvShare);
        ivSponsor = (ImageView) view.findViewById(R.id.ivSponsor);
        ivPowered = (ImageView) view.findViewById(R.id.ivPowered);

        // This one Animation is reused for every rotation step.
        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);

        // The user's fields are read without a null check, so this screen expects a signed-in
        // user.
        user = UserManager.getInstance(getActivity()).getCurrentUser();

        tvUsername.setText(user.getName());
        tvPhone.setText(user.getPhone());
        tvEmail.setText(user.getEmail());

        tvShare.setOnClickListener(this);
        tvChangePassword.setOnClickListener(this);
        ibLogout.setOnClickListener(this);
        ivSponsor.setOnClickListener(this);
        ivPowered.setOnClickListener(this);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SPONSORS)) {
            // Restored sponsors are replayed through the normal result path. If nothing was saved
            // yet, the sponsors are asked for again.
            List<Sponsor> sponsors = savedInstanceState.getParcelableArrayList(STATE_SPONSORS);
            onSponsorsResult(sponsors);
        } else {
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
            AccessService service = new AccessService(getActivity(), null, this, null);
            service.getSponsor();
        }
        // The label changes with show_cluster, matching the different path the logout button takes
        // in onClick.
        if (getResources().getBoolean(R.bool.show_cluster)) {
            tvLogout.setText(getString(R.string.logout_user_text));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so a dialog that is still open does not outlive the
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when empty (no answer yet), so a restore asks the server again.
        if (!sponsors.isEmpty()) {
            // Copied because putParcelableArrayList needs an ArrayList and the field is declared
            // as a List.
            outState.putParcelableArrayList(STATE_SPONSORS, new ArrayList<>(sponsors));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (timer != null) {
            // start begins a full new period, so after a pause the next image change comes one
            // whole period later.
            timer.start();
        }
    }

    @Override
    public void onPause() {
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == tvShare.getId()) {
            // Shares the app link as plain text through the system chooser.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_url));
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
        } else if (view.getId() == tvChangePassword.getId()) {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            startActivity(intent);
        } else if (view.getId() == ibLogout.getId()) {
            // With show_cluster, logout first opens cluster selection. Its result comes back in
            // onActivityResult under request code REQUEST_CODE_CLUSTER.
            if (getResources().getBoolean(R.bool.show_cluster)) {
                Intent intent = new Intent(getActivity(), ClusterActivity.class);
                intent.putExtra(EventellingApplication.EXTRA_TEXT, getString(R.string.update));
                startActivityForResult(intent, EventellingApplication.REQUEST_CODE_CLUSTER);
            } else {
                showTextDialog(getString(R.string.logout_dialog_title),
                        getString(R.string.logout_dialog_text),
                        new LogoutClickListener(),
                        true);
            }
        } else if (view.getId() == ivSponsor.getId()) {
            // Before any sponsor arrives the list is empty, and the tap does nothing.
            if (!sponsors.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(sponsors.get(index).getWebUrl()));
                startActivity(intent);
            }
        } else if (view.getId() == ivPowered.getId()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(URL_POWERED));
            startActivity(intent);
        }
    }

    /**
     * OK button of the logout confirmation: it shows progress and asks the server to log out. The
     * answer comes to onLogoutResult or onLoginServiceError.
     */
    private class LogoutClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
            LoginService service = new LoginService(getActivity(), UserFragment.this);
            service.logout();
        }
    }

    @Override
    public void onSponsorsResult(List<Sponsor> sponsors) {
        // An answer that comes once the user has left the screen has nothing to show.
        if (!isAdded()) {
            return;
        }
        // A non-empty answer replaces the list. A null or empty one adds a single default sponsor
        // built from a bundled drawable, the client URL resource and a time of 1000.
        if (sponsors != null && sponsors.size() > 0) {
            this.sponsors.clear();
            this.sponsors.addAll(sponsors);

            // Rotation needs at least two images, and every step uses the first sponsor's time as
            // its period.
            if (sponsors.size() > 1) {
                timer = new ChangeImageCountDown(sponsors.get(0).getTime());
                timer.start();
            }
        } else {
            Sponsor sponsor = new Sponsor("drawable://" + R.drawable.sponsor_default_user,
                    getString(R.string.url_client_2), 1000);
            this.sponsors.add(sponsor);
        }
        // The first sponsor is shown at once; index is not reset here.
        ImageLoader.getInstance().displayImage(this.sponsors.get(0).getImageUrl(), ivSponsor);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Logs the error and closes the dialog. No default sponsor is added on this path, unlike for
     * an empty answer.
     */
    @Override
    public void onAccessServiceError(String error) {
        Log.d(TAG, error);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only closes the dialog; the returned user is not used.
     */
    @Override
    public void onLoginResult(User user) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The local session is cleared as soon as the server answers, before the user confirms. The
     * result dialog cannot be cancelled, so OK is the only way on, and its listener finishes the
     * logout.
     */
    @Override
    public void onLogoutResult(String result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        UserManager.getInstance(getActivity()).logout();
        showTextDialog(getString(R.string.app_name), result, new CloseSessionClickListener(), false);
    }

    @Override
    public void onLoginServiceError(String error) {
        Log.d(TAG, error);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Last step of logout, run from the OK button of the result dialog that cannot be cancelled.
     */
    private class CloseSessionClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The unregister blocks, so it runs off the main thread. A failure is only printed, and
            // logout continues regardless.
            final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getActivity());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        gcm.unregister();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            ChatEventellingManager.getInstance(getActivity()).logout();
            Intent intent = new Intent(getActivity(), AccessActivity.class);
            // NEW_TASK together with CLEAR_TASK leaves AccessActivity as the only activity, so
            // Back cannot return to the signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Builds an alert whose OK button runs listener. When cancelable is true it adds a Cancel
     * button with no action and lets Back dismiss the dialog.
     */
    private void showTextDialog(String title, String text, DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(text)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener);
        if (cancelable) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Drives the sponsor rotation: each finish advances index, fades out the current image, loads
     * the next one once the fade ends and restarts the timer, so it runs until it is cancelled.
     */
    private class ChangeImageCountDown extends CountDownTimer {

        public ChangeImageCountDown(int time) {
            // onTick is empty, so the interval hardly matters; all the work happens in onFinish
            // once per period of time milliseconds.
            super(time, time - 1);
        }

        @Override
        public void onTick(long millis) {
        }

        @Override
        public void onFinish() {
            // Wraps around: with 3 sponsors, index 2 becomes 3, and 3 % 3 gives 0.
            index++;
            index = index % sponsors.size();
            // Fill-after keeps the image faded when the fade ends, so the old image does not
            // reappear before the next one loads.
            fadeOut.setFillAfter(true);
            // setAnimationListener replaces the previous listener, so listeners do not pile up
            // over the cycles.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ImageLoader.getInstance().displayImage(sponsors.get(index).getImageUrl(),
                            ivSponsor, new ImageLoadingListenerAccess(getActivity(), ivSponsor));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            ivSponsor.startAnimation(fadeOut);
            // Restarts this same timer for the next period.
            start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the cluster screen is handled. An empty cluster string
        // falls back to the plain logout confirmation; any other string is sent to ClusterService.
        if (requestCode == EventellingApplication.REQUEST_CODE_CLUSTER && resultCode == Activity.RESULT_OK) {
            String clusters = data.getExtras().getString(EventellingApplication.EXTRA_CLUSTERS);
            if (clusters.isEmpty()) {
                showTextDialog(getString(R.string.logout_dialog_title),
                        getString(R.string.logout_dialog_text),
                        new LogoutClickListener(),
                        true);
            } else {
                progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
                ClusterService service = new ClusterService(getActivity(), this);
                service.updateClusters(clusters);
            }
        }
    }

    /**
     * The returned clusters are not used; only the dialog is closed.
     */
    @Override
    public void onClustersResult(List<Cluster> clusters) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClusterServiceError(String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

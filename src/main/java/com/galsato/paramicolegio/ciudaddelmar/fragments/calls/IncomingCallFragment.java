/*
 * Shows the ringing screen for an incoming call. It takes the caller's name from the current call
 * session's user info and loops the default ringtone. The reject and pick-up taps go to the
 * ICallListener. The ringtone stops in onPause and its player is released with the view.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.calls;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.R;

public class IncomingCallFragment extends BaseCallFragment implements View.OnClickListener {
    private String opponentName;
    private ImageView ivHangUpPhone;
    private ImageView ivPickUpPhone;
    private TextView tvName;
    private MediaPlayer mp;

    public static IncomingCallFragment newInstance(ICallListener listener, String opponentName) {
        IncomingCallFragment fragment = new IncomingCallFragment();
        fragment.listener = listener;
        fragment.opponentName = opponentName;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_incoming_call, container, false);

        ivHangUpPhone = (ImageView) view.findViewById(R.id.tvHangUpPhone);
        ivPickUpPhone = (ImageView) view.findViewById(R.id.tvPickUpPhone);
        tvName = (TextView) view.findViewById(R.id.tvName);

        // A current call session with user info must exist by the time the view is created; the
        // caller's name is read from its "name" entry.
        String name = ChatEventellingManager.getInstance(getActivity()).getCurrentCallSession().getUserInfo().get("name");

        // A missing "name" entry leaves the label empty instead of showing "null".
        tvName.setText(name == null ? "" : name);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mp = MediaPlayer.create(getActivity(), notification);
        // Loops until onPause stops it.
        mp.setLooping(true);
        mp.start();

        ivHangUpPhone.setOnClickListener(this);
        ivPickUpPhone.setOnClickListener(this);

        return view;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread once the view exists and the
     * fragment is attached.
     */
    public void setCallName(final String name) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvName.setText(name);
            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == ivHangUpPhone.getId()) {
            listener.onRejectCall();
        } else if (v.getId() == ivPickUpPhone.getId()) {
            listener.onPickUpCall();
        }
    }

    @Override
    public void onPause() {
        // Once stopped, the ringtone is not started again if the fragment resumes; only
        // onCreateView starts it.
        mp.stop();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The player made in onCreateView ends with its view.
        mp.release();
        super.onDestroyView();
    }
}

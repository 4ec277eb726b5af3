/*
 * Shows one set of emojis in a grid and reports the emoji the user taps to an IEmojiListener. The
 * set comes in through newInstance as the fragment's arguments, and onCreateView reads it back to
 * build the grid adapter. Taps map from grid position to adapter item to the listener.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.emoji;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.adapters.EmojiGridAdapter;
import com.galsato.paramicolegio.ciudaddelmar.model.emoji.Emoji;
import com.galsato.paramicolegio.ciudaddelmar.model.emoji.EmojiObject;

import java.util.Arrays;
import java.util.List;

//Emoji fragment to handle emoji selection
public class EmojiFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String EMOJIS = "Emojis";

    private GridView gvEmoji;
    private EmojiGridAdapter adapter;

    private List<EmojiObject> emojis;

    private IEmojiListener listener;

    /**
     * The array goes into the arguments Bundle so it is rebuilt with the fragment. onCreateView
     * reads getArguments(), so instances must be made here.
     */
    public static EmojiFragment newInstance(EmojiObject[] emojis) {
        //Pass the emoji list through a bundle
        EmojiFragment emojiFragment = new EmojiFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EMOJIS, emojis);
        emojiFragment.setArguments(bundle);
        return emojiFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Uses the same lookup as the container: the activity first, then the parent fragment,
        // otherwise an exception.
        if (activity instanceof IEmojiListener) {
            listener = (IEmojiListener) activity;
        } else if (getParentFragment() instanceof IEmojiListener) {
            listener = (IEmojiListener) getParentFragment();
        } else {
            throw new IllegalArgumentException(activity + " must implement interface " + EmojiGridAdapter.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_emoji, container, false);

        //Get the gridview where the emojis are going to be displayed
        gvEmoji = (GridView) view.findViewById(R.id.gvEmoji);

        // If the arguments Bundle holds no array under EMOJIS, the grid falls back to the people
        // set. Arrays.asList wraps the array in a fixed-size list and does not copy it.
        if (getArguments().getSerializable(EMOJIS) != null) {
            EmojiObject[] emojiObjects = (EmojiObject[]) getArguments().getSerializable(EMOJIS);
            emojis = Arrays.asList(emojiObjects);
        } else {
            //By default use the person emoji list
            emojis = Arrays.asList(Emoji.DATA_PEOPLE);
        }

        //Create the adapter and assign it to the grid view
        adapter = new EmojiGridAdapter(getActivity(), emojis);
        gvEmoji.setAdapter(adapter);
        gvEmoji.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //Obtain the selected emoji and let the parent know
        EmojiObject emoji = adapter.getItem(position);
        listener.onEmojiSelected(emoji);
    }
}

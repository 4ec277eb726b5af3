/*
 * Shows emoji categories as pages in a ViewPager, with a row of tab icons kept in step with the
 * page in both directions. A tab click sets the pager to that tab's index, and a swipe selects the
 * icon at the new position. The delete icon is not a page; its click goes straight to the listener
 * found in onAttach. The container implements IEmojiListener itself with empty methods, so nothing
 * comes of events that reach it.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.emoji;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.adapters.EmojiGridAdapter;
import com.galsato.paramicolegio.ciudaddelmar.adapters.EmojisPagerAdapter;
import com.galsato.paramicolegio.ciudaddelmar.model.emoji.EmojiObject;

//Container to paginate the emojis
public class EmojiContainerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, IEmojiListener {

    private EmojisPagerAdapter adapter;

    private ImageView ivEmojiSymbols;
    private ImageView ivEmojiPlaces;
    private ImageView ivEmojiObjects;
    private ImageView ivEmojiNature;
    private ImageView ivEmojiPeople;
    private ImageView ivEmojiDelete;

    private ImageView[] imagesTab;

    private ViewPager vpEmojis;

    private IEmojiListener listener;

    /**
     * Looks for the listener on the host activity first, so an activity that implements
     * IEmojiListener is used even when a parent fragment also does. If neither does, attaching
     * fails with IllegalArgumentException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Check who is the parent, activity or fragment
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

        View view = inflater.inflate(R.layout.fragment_emoji_container, container, false);

        ivEmojiSymbols = (ImageView) view.findViewById(R.id.ivEmojiSymbols);
        ivEmojiPlaces = (ImageView) view.findViewById(R.id.ivEmojiPlaces);
        ivEmojiObjects = (ImageView) view.findViewById(R.id.ivEmojiObjects);
        ivEmojiNature = (ImageView) view.findViewById(R.id.ivEmojiNature);
        ivEmojiPeople = (ImageView) view.findViewById(R.id.ivEmojiPeople);
        ivEmojiDelete = (ImageView) view.findViewById(R.id.ivEmojiDelete);
        vpEmojis = (ViewPager) view.findViewById(R.id.vpEmojis);

        //Used to assign the same behaviour when selecting one of the emoji categories
        imagesTab = new ImageView[]{ivEmojiPeople, ivEmojiNature, ivEmojiObjects, ivEmojiPlaces, ivEmojiSymbols};

        adapter = new EmojisPagerAdapter(getChildFragmentManager());

        //Assign the adapter to the view pager and also assing the listener when a user swipes and the page changes
        vpEmojis.setAdapter(adapter);
        // Without this listener, a swipe would move the page while the tab icons kept showing the
        // old category.
        vpEmojis.setOnPageChangeListener(this);

        //Assing actions to the buttons
        ivEmojiPeople.setOnClickListener(this);
        ivEmojiNature.setOnClickListener(this);
        ivEmojiObjects.setOnClickListener(this);
        ivEmojiPlaces.setOnClickListener(this);
        ivEmojiSymbols.setOnClickListener(this);
        ivEmojiDelete.setOnClickListener(this);

        // Marks People by hand because the pager opens on page 0 and onPageSelected is not called
        // for that first page.
        ivEmojiPeople.setSelected(true);

        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Not used
    }

    /**
     * Selects only the icon whose index equals the page. For example, position 2 selects Objects
     * and clears the other four.
     */
    @Override
    public void onPageSelected(int position) {

        //Set the seleted emoji category
        for (int i = 0; i < imagesTab.length; i++) {
            imagesTab[i].setSelected(i == position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //Not used
    }

    /**
     * A child fragment held by getChildFragmentManager whose activity lacks IEmojiListener would
     * fall back to this container as its parent, and such events would end here unhandled.
     */
    @Override
    public void onEmojiSelected(EmojiObject emojiObject) {
        //Not used
    }

    @Override
    public void onDeleteCharSelected() {
        //Not used
    }

    @Override
    public void onClick(View v) {
        //Assign action to the buttons
        if (v.getId() == ivEmojiPeople.getId()) {
            // The true argument makes the pager scroll smoothly to the page; onPageSelected then
            // updates the icons.
            vpEmojis.setCurrentItem(0, true);
        } else if (v.getId() == ivEmojiNature.getId()) {
            vpEmojis.setCurrentItem(1, true);
        } else if (v.getId() == ivEmojiObjects.getId()) {
            vpEmojis.setCurrentItem(2, true);
        } else if (v.getId() == ivEmojiPlaces.getId()) {
            vpEmojis.setCurrentItem(3, true);
        } else if (v.getId() == ivEmojiSymbols.getId()) {
            vpEmojis.setCurrentItem(4, true);
        } else if (v.getId() == ivEmojiDelete.getId()) {
            //Let the parent know that the user desires to remove a character
            listener.onDeleteCharSelected();
        }
    }
}

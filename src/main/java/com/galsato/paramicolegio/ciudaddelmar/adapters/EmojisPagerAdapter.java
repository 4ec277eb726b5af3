/*
 * Supplies five pages of emoji, one EmojiFragment per category, in the order people, nature,
 * objects, places, symbols.
 */
package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galsato.paramicolegio.ciudaddelmar.fragments.emoji.EmojiFragment;
import com.galsato.paramicolegio.ciudaddelmar.model.emoji.Emoji;
import com.galsato.paramicolegio.ciudaddelmar.model.emoji.EmojiObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojisPagerAdapter extends FragmentPagerAdapter {

    /**
     * Caches each category's fragment by page index, so getItem builds each page at most once per
     * adapter.
     */
    private EmojiFragment[] emojiFragments = new EmojiFragment[NUM_EMOJIS];

    /**
     * Sets both the page count and the cache size; emojis holds the same number of categories.
     */
    private static final int NUM_EMOJIS = 5;
    private List<EmojiObject[]> emojis = new ArrayList<>(Arrays.asList(Emoji.DATA_PEOPLE, Emoji.DATA_NATURE, Emoji.DATA_OBJECTS, Emoji.DATA_PLACES, Emoji.DATA_SYMBOLS));

    public EmojisPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (emojiFragments[position] == null) {
            // The category index matches the page index, e.g. page 2 gets Emoji.DATA_OBJECTS.
            emojiFragments[position] = EmojiFragment.newInstance(emojis.get(position));
        }
        return emojiFragments[position];
    }

    @Override
    public int getCount() {
        return NUM_EMOJIS;
    }
}

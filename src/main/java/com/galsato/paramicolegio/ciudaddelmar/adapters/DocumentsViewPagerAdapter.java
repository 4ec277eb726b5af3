/*
 * Feeds a ViewPager with one preview fragment per document, each created from the document's id.
 */
package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galsato.paramicolegio.ciudaddelmar.fragments.docs.DocPreviewFragment;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;

import java.util.List;

public class DocumentsViewPagerAdapter extends FragmentPagerAdapter {

    private List<Document> documents;

    public DocumentsViewPagerAdapter(FragmentManager fm, List<Document> documents) {
        super(fm);
        this.documents = documents;
    }

    @Override
    public Fragment getItem(int i) {
        return DocPreviewFragment.newInstance(documents.get(i).getId());
    }

    @Override
    public int getCount() {
        // A null list means there are no pages.
        return documents != null ? documents.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager that every page has changed, so it removes and re-adds
        // all its pages whenever notifyDataSetChanged is called.
        return POSITION_NONE;
    }
}

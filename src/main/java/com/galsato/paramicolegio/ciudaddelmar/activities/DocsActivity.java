/*
 * Shows the Documents passed in the intent as pages of a ViewPager under a title taken from
 * EXTRA_TITLE. Both extras are required, and the action bar's Up button closes the screen.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.adapters.DocumentsViewPagerAdapter;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;

import java.util.List;

public class DocsActivity extends BaseActivity {

    private ViewPager viewpager;
    private TextView tvTitle;
    private List<Document> documents;
    private DocumentsViewPagerAdapter adapter;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both EXTRA_DOCUMENTS and EXTRA_TITLE must be present; otherwise finish() is called.
        if (getIntent().hasExtra(EventellingApplication.EXTRA_DOCUMENTS)
                && getIntent().hasExtra(EventellingApplication.EXTRA_TITLE)) {
            documents = getIntent().getParcelableArrayListExtra(EventellingApplication.EXTRA_DOCUMENTS);
            title = getIntent().getStringExtra(EventellingApplication.EXTRA_TITLE);
        } else {
            finish();
        }
        tvTitle.setText(title);
        // getDimension returns pixels as a float; the cast drops the fraction before setting the
        // gap between pages.
        viewpager.setPageMargin((int) getResources().getDimension(R.dimen.viewpager_doc_margin));
        adapter = new DocumentsViewPagerAdapter(getSupportFragmentManager(), documents);
        viewpager.setAdapter(adapter);
    }

    /**
     * Up (android.R.id.home) simply finishes the screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}

/*
 * Shows a locally stored PDF passed in the launching intent and measures how long the user stays
 * on each page. onCreate takes the document, current page and per-page times from the intent or
 * saved state, loads the file at the current page and starts the clock. Each page change adds the
 * elapsed time to the page being left, through updateTimes. finish records the last page and
 * returns the page-to-milliseconds map with the document id as the result, and the menu can share
 * or print the file.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;
import com.galsato.paramicolegio.ciudaddelmar.util.ZappPrintAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PDFViewerActivity extends BaseActivity implements OnPageChangeListener{

	private static final String TAG = PDFViewerActivity.class.getSimpleName();
	public static final String STATE_DOCUMENT = "document";
	public static final String STATE_CURRENT_PAGE = "current_page";
	public static final String STATE_TIMES = "times";

	
	private PDFView pdfview;
	private File pdfFile;
	private Document document;
	private int currentPage;
	private long time;
	private Map<Integer,Long> times;
	private ShareActionProvider shareActionProvider;
	private int MENU_ITEM_ID_SHARE = 2010;
	private int MENU_ITEM_ID_PRINT = 3010;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdfviewer);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		pdfview = (PDFView) findViewById(R.id.pdfview);
		if(getIntent().hasExtra(EventellingApplication.EXTRA_DOCUMENTS)){
			document = getIntent().getParcelableExtra(EventellingApplication.EXTRA_DOCUMENTS);
			// The extra is removed once read, so later reads of this intent do not find it; after
			// recreation the document comes from saved state instead.
			getIntent().removeExtra(EventellingApplication.EXTRA_DOCUMENTS);
		}
		// Defaults for a fresh start; a saved state replaces all three values below.
		currentPage = 1;
		times = new HashMap<Integer,Long>();
		if(savedInstanceState != null){
			currentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE);
			document = savedInstanceState.getParcelable(STATE_DOCUMENT);
			// The restored map keeps accumulating, so time spent before a screen turn is not lost.
			times = (Map<Integer,Long>)savedInstanceState.getSerializable(STATE_TIMES);
		}
		getSupportActionBar().setTitle(document.getName());
		pdfFile = new File(document.getLocalPath());
		pdfview.fromFile(pdfFile)
			.enableSwipe(true)
			.defaultPage(currentPage)
			.showMinimap(false)
			.onPageChange(this)
			.load();
		// Start of the visit to currentPage; updateTimes measures each visit from this mark.
		time = System.currentTimeMillis();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_DOCUMENT, document);
		outState.putInt(STATE_CURRENT_PAGE, currentPage);
		// A HashMap copy is stored because putSerializable needs a Serializable value and the
		// field is typed only as Map.
		outState.putSerializable(STATE_TIMES, new HashMap<Integer,Long>(times));
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is offered from API 14 and print from API 19, where PrintManager exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			MenuItem share = menu.add(Menu.NONE,MENU_ITEM_ID_SHARE,Menu.NONE,getString(R.string.share));
			share.setIcon(getResources().getDrawable(R.drawable.ic_share));
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			MenuItem print = menu.add(Menu.NONE, MENU_ITEM_ID_PRINT, Menu.NONE, R.string.print);
			print.setIcon(R.drawable.ic_print);
			print.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);			
		}
		return true;
	}
	
	
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	int id = item.getItemId();
    	if(id == android.R.id.home){
    		finish();
    	}else if(id == MENU_ITEM_ID_PRINT){
    		PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);
    		String jobName = getString(R.string.app_name) + " Document";
    		// The adapter gets the page count from the loaded view, so printing needs the PDF to
    		// have been loaded first.
    		printManager.print(jobName, new ZappPrintAdapter(pdfFile,pdfview.getPageCount()), null);
    	}else if(id == MENU_ITEM_ID_SHARE){
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/pdf");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+document.getLocalPath()));
			startActivity(intent);	    		
    	}else{
    		result = super.onOptionsItemSelected(item);
    	}
    	
		return result;
	}


	@Override
	public void finish() {
		// Passing currentPage adds the time of the page still open without changing the page, so
		// the last page is counted too.
		updateTimes(currentPage);
		Intent returnIntent = new Intent();
		returnIntent.putExtra(EventellingApplication.EXTRA_TIMES, (Serializable)times);
		// The caller gets the times together with the id of the document they belong to.
		returnIntent.putExtra(EventellingApplication.EXTRA_DOCUMENTS, document.getId());
		setResult(Activity.RESULT_OK,returnIntent);
		super.finish();	
	}


	@Override
	public void onPageChanged(int page, int pageCount) {
		updateTimes(page);
	}

	// Adds the time spent on the page being left, then switches to the new page
	private void updateTimes(int page){
		long currentTime = System.currentTimeMillis();
		// Example: entered page 3 at time 1000 and the change comes at 4500, so page 3 gains 3500
		// ms and the new page's visit starts at 4500.
		long timeInPage = currentTime - time;
		if(times.get(currentPage) == null){
			times.put(currentPage, 0L);
		}
		long totalTime = times.get(currentPage);
		times.put(currentPage, totalTime + timeInPage);
		currentPage = page;
		time = currentTime;
	}

	
	
}

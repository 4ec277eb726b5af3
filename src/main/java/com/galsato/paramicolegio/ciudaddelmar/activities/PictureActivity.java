/*
 * Shows an image from a URL given in the intent, with zoom, and offers to share it. onCreate
 * displays the image through the image loader. onResume, while no file is set, shows a blocking
 * progress dialog and starts DownloadImageTemp. That task downloads the same URL to an external
 * file and, on the UI thread, gives a send intent for it to the share provider and rebuilds the
 * menu. The temporary file is deleted in onDestroy, or in onPostExecute when the download ends
 * after the activity is already leaving.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.util.TouchImageView;
import com.galsato.paramicolegio.ciudaddelmar.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class PictureActivity extends BaseActivity {

	private static final String TAG = PictureActivity.class.getSimpleName();
	private TouchImageView ivImage;
	private String url;
	private ProgressDialog progressDialog;
	private File file;
	private ShareActionProvider shareActionProvider;
	private int MENU_ITEM_ID_SHARE = 2010;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);
		ivImage = (TouchImageView) findViewById(R.id.ivImage);
		// Allows zooming up to twenty times the fitted size.
		ivImage.setMaxZoom(20f);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
		if(getIntent().hasExtra(EventellingApplication.EXTRA_URL)){
			url = getIntent().getStringExtra(EventellingApplication.EXTRA_URL);
			ImageLoader.getInstance().displayImage(url, ivImage);
		}
		
		if(getIntent().hasExtra(EventellingApplication.EXTRA_TITLE)){
			getSupportActionBar().setTitle(getIntent().getStringExtra(EventellingApplication.EXTRA_TITLE));
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// file stays null until the task assigns it, so a later resume does not download again;
		// below API 14 the task never sets it.
		if(file == null){
			// Indeterminate and not cancelable, so the user waits for the download to end.
			progressDialog = ProgressDialog.show(this, null, getString(R.string.loading),true, false);
			new DownloadImageTemp().execute();			
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes the temporary copy made for sharing.
		if(file != null && file.exists()){
			file.delete();
		}
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			MenuItem share = menu.add(Menu.NONE, MENU_ITEM_ID_SHARE, Menu.NONE, getString(R.string.share));
			share.setIcon(getResources().getDrawable(R.drawable.ic_share));
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			MenuItemCompat.setActionProvider(share, shareActionProvider);
		}
		return true;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
    	int id = item.getItemId();
    	if(id == android.R.id.home){
            // The home button behaves like the Back key.
            onBackPressed();
    	}else{
    		result = super.onOptionsItemSelected(item);
    	}
    	return result;
	}

	// Downloads the image to a temporary file and prepares the share intent for it
	private class DownloadImageTemp extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	            // The provider is created here rather than in onCreateOptionsMenu, so the first
	            // menu build attaches a null provider.
	            shareActionProvider = new ShareActionProvider(PictureActivity.this);
	            final Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("image/jpeg");
                // file is assigned before the copy, so onDestroy and onPostExecute can delete it
                // even if the download fails.
                file = Util.createExternalFile(PictureActivity.this, PictureActivity.this.getString(R.string.pictures_folder_name));
	            try {
                    FileUtils.copyURLToFile(new URL(url), file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
	            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	            // setShareIntent and the menu rebuild must run on the UI thread, not in this
	            // background method.
	            PictureActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						shareActionProvider.setShareIntent(intent);
						supportInvalidateOptionsMenu(); // the menu was built before the provider existed
					}
				});
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Closes the dialog opened in onResume, once the download has ended.
			progressDialog.dismiss();
			// After the activity has gone (Back, a turn of the screen) onDestroy found no file yet.
			if(file != null && (isFinishing() || isChangingConfigurations())){
				file.delete();
			}
		}
		
		
	}
	
	
}

/*
 * Shows the current user's home page in a WebView and swaps the action bar for a custom view with
 * a centred logo and a reload button. WebViewClientCustom and WebChromeClientCustom receive this
 * fragment as their IWebViewClientProgressDialog, whose showProgressBar and hideProgressBar open
 * and close a loading dialog. Files chosen through the chrome client's picker come back in
 * onActivityResult and go to its pending callbacks. The WebView's own state is saved and restored,
 * so a recreated fragment keeps its history instead of reloading the start URL.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.util.IWebViewClientProgressDialog;
import com.galsato.paramicolegio.ciudaddelmar.util.MediaUtility;
import com.galsato.paramicolegio.ciudaddelmar.util.WebChromeClientCustom;
import com.galsato.paramicolegio.ciudaddelmar.util.WebViewClientCustom;

import java.io.File;

public class HomeFragment extends BaseFragment implements IWebViewClientProgressDialog, View.OnClickListener {
	
	private static final String TAG = HomeFragment.class.getSimpleName();
	public static final String STATE_URL = "state_url";

	private WebView wvContent;

	private ProgressDialog progressDialog;

	private User user;

	private WebChromeClientCustom webChromeClient;
	
	private ImageView ivUpdate;

	private View actionbar;

	public HomeFragment() {
		// empty
	}

	public static HomeFragment newInstance(Context context) {
		HomeFragment homeFragment = new HomeFragment();
		homeFragment.title = context.getString(R.string.home);
		homeFragment.menuIconRes = R.drawable.menu_web;
		return homeFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_only_webview, container,
				false);
		wvContent = (WebView) view.findViewById(R.id.wvContent);
		// A current user is required here, as user.getUserId() is called below without a null
		// check.
		user = UserManager.getInstance(getActivity()).getCurrentUser();
		wvContent.setWebViewClient(new WebViewClientCustom(getActivity(), true, this));
		wvContent.getSettings().setBuiltInZoomControls(true);
		wvContent.getSettings().setJavaScriptEnabled(true);
		webChromeClient = new WebChromeClientCustom(this);
		wvContent.setWebChromeClient(webChromeClient);

		// Only the first creation loads the start page; afterwards onViewStateRestored brings back
		// the saved WebView state.
		if (savedInstanceState == null) {
			// The home URL string resource is a format with the user's id put in.
			wvContent.loadUrl(String.format(
					getString(R.string.eventelling_home_url), user.getUserId()));
		}
		
		actionbar = LayoutInflater.from(getActivity()).inflate(R.layout.layout_actionbar_home, null);
		// Posted so the screen and logo widths are known, and guarded because the fragment may be
		// detached by the time it runs.
		actionbar.post(new Runnable() {
			
			@Override
			public void run() {
				// Centre the logo on the screen once the action bar is laid out
				if (getActivity() != null) {
					WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					int widthScreen = display.getWidth();
					ImageView ivLogo = (ImageView) actionbar.findViewById(R.id.ivImage);
					int widthLogo = ivLogo.getWidth();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivLogo.getLayoutParams();
					// Right margin is half the screen minus half the logo: screen 1080 and logo
					// 300 give 540 - 150 = 390 px.
					params.setMargins(0, 0, widthScreen / 2 - widthLogo / 2, 0);
					ivLogo.setLayoutParams(params);
				}
			}
		});
		((HomeActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
		((HomeActivity)getActivity()).getSupportActionBar().setCustomView(actionbar);
		
		// Clicks on the reload button are handled in onClick.
		ivUpdate = (ImageView) actionbar.findViewById(R.id.ivUpdate);
		ivUpdate.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code REQUEST_FILE_PICKER are handled here.
		if (requestCode == WebChromeClientCustom.REQUEST_FILE_PICKER) {
			// Each non-null callback, single Uri or Uri array, gets the picked file turned into a
			// file Uri through MediaUtility.getPath, or null when cancelled or empty, so any
			// pending picker request is answered.
			if (webChromeClient.getmFilePathCallback() != null) {
				Uri result = data == null || resultCode != Activity.RESULT_OK ? null
						: data.getData();
				if (result != null) {
					String path = MediaUtility.getPath(getActivity(), result);
					Uri uri = Uri.fromFile(new File(path));
					webChromeClient.getmFilePathCallback().onReceiveValue(uri);
				} else {
					webChromeClient.getmFilePathCallback().onReceiveValue(null);
				}
			}
			if (webChromeClient.getmFilePathCallbackArr() != null) {
				Uri result = data == null || resultCode != Activity.RESULT_OK ? null
						: data.getData();
				if (result != null) {
					String path = MediaUtility.getPath(getActivity(), result);
					Uri uri = Uri.fromFile(new File(path));
					webChromeClient.getmFilePathCallbackArr().onReceiveValue(
							new Uri[] { uri });
				} else {
					webChromeClient.getmFilePathCallbackArr().onReceiveValue(null);
				}
			}
			// Cleared afterwards so a later picker result is not sent to callbacks already
			// answered.
			webChromeClient.resetFilePathCallbacks();
		}
	}

	@Override
	public void onDestroyView() {
		// Turns the custom action bar view off so whatever replaces this fragment gets the normal
		// bar.
		super.onDestroyView();
		((HomeActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		wvContent.saveState(outState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Pairs with saveState in onSaveInstanceState to bring back the WebView's pages.
		wvContent.restoreState(savedInstanceState);
	}

	/**
	 * Returns true when it went back in the WebView history, false when there is no earlier page.
	 */
	public boolean goBackWebView() {
		if (wvContent.canGoBack()) {
			wvContent.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
	}

	@Override
	public void showProgressBar() {
		// Shown only while attached, because getActivity and getString need an attached fragment.
		if (isAdded()) {
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.loading));
		}
	}

	@Override
	public void hideProgressBar() {
		// Cleared after dismissal, so a later hide with no new show does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the reload button is handled; it reloads the current page, not the start URL.
		if (v.getId() == ivUpdate.getId()) {
			wvContent.reload();
		}
	}
}

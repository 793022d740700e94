/*
 * Builds the screen that lists where OCR text can be sent: it asks the package manager for every
 * activity that accepts a send intent, sorts them, moves entries with certain labels to the front
 * and puts an "SD card" entry on top. It also sizes the top bar and title text from values held in
 * GalleryView, fills the name field with GalleryView.docName, and routes the language button to
 * GalleryView's PDF settings view. Each onResume moves the shared MainScreen banner into this
 * activity's content frame through showAd, while resetLayout removes the static adView and lets
 * the share view fill its parent.
 */
package com.alreno.photoscannerpdfpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareOCRTextActivity extends AppCompatActivity {

	public static DisplayMetrics displayMetrics;

	private static String emptyString = "";


	public static ShareOCRTextActivity.OcrProgressDialog progressDialog;

	public static boolean normalMode = true;
	public static boolean selectMode = false;
	public static String recentLabel = "Recent";

	String logTag = "Android : ";

	public LinearLayout shareDocumentView;
	public LinearLayout ocrLanguageButton;
	public static int adCount;
	public static Activity activity;
	public static TextView topTextView;
	public static ProgressBar progressBar;
	public static ProgressBar leftProgressBar;

	public LinearLayout topCover;
	public static EditText newDocumentNameField;
	public static ListView shareListView;
	public static DocumentsAdapter shareAdapter;

	public static int minTextSize = 16, maxTextSize = 50;
	public static AdView adView;


	/**
	 * True only when there is an active network that reports itself both available and connected;
	 * no active network gives false.
	 */
	private boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void addSdCardItem(ArrayList<ShareTarget> data) {
		// Inserted at index 0 with no ResolveInfo, so it is the one entry without a backing
		// activity; the theme-aware getDrawable overload needs API 21, hence the annotation.
		data.add(0, new ShareTarget("SD card", getResources().getDrawable(R.drawable.folder, getBaseContext().getTheme()), null));
	}


	/**
	 * Removes the static adView from the content frame when one is set, resets adCount, and makes
	 * shareDocumentView fill its parent, -1 being MATCH_PARENT in both directions.
	 */
	public void resetLayout() {
		if (isNetworkAvailable()) {

		}
		adCount = 0;
		if (adView != null) {
			FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			layout.removeView(adView);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
		shareDocumentView.setLayoutParams(params);
	}

	public void showAd() {
		// detach the shared banner from its previous parent, or create it on first use
		if (MainScreen.bannerAd != null) {
			((FrameLayout) MainScreen.bannerAd.getParent()).removeView(MainScreen.bannerAd);
		} else {
			MainScreen.bannerAd = new AdView(this);
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			MainScreen.bannerAd.setLayoutParams(params);
		}

		// A View can have only one parent, which is why the banner is detached first; these fresh
		// params pin it to the bottom of the content frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		if (MainScreen.bannerAd != null) {
			final FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			layout.addView(MainScreen.bannerAd);
			MainScreen.bannerAd.setLayoutParams(params);
		} else Log.e("err", "MainScreen.adView is null!");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored statically so the language button's listener can finish this activity.
		activity = this;
		setContentView(R.layout.shareocrtextactivity);
		//load layout
		ocrLanguageButton = (LinearLayout) findViewById(R.id.ocrLanguage);

		progressBar = (ProgressBar) findViewById(R.id.progressBarFilterItem);
		progressBar.setVisibility(View.INVISIBLE);

		displayMetrics = new DisplayMetrics();
		ShareOCRTextActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		//Adapter
		shareAdapter = new DocumentsAdapter(this, GalleryView.documentList);

		shareDocumentView = (LinearLayout) findViewById(R.id.sharedocumentview);
		// shareDocumentView has to be looked up before this call, since resetLayout sets its
		// layout params.
		resetLayout();
		topCover = (LinearLayout) findViewById(R.id.topCover);
		// The cover takes the exact pixel height of GalleryView's top bar.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GalleryView.topBarParams.height);
		topCover.setLayoutParams(params);
		topTextView = (TextView) findViewById(R.id.topOfDocsView);
		// Portrait text is 37% of GalleryView.buttonHeight, for example 100 px gives 37 px after
		// the int cast; other orientations scale by GalleryView.sizeRatio instead.
		if (MainScreen.screenOrientation == 1)
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GalleryView.buttonHeight * 0.37f));
		else
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GalleryView.buttonHeight * GalleryView.sizeRatio));

		EditText newDocumentNameEditText = (EditText) findViewById(R.id.newDocumentName);
		ShareOCRTextActivity.newDocumentNameField = (EditText) findViewById(R.id.newDocumentName);
		// Shows GalleryView's PDF settings view and closes this screen.
		ocrLanguageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GalleryView.pdfSettingsView.show();
				ShareOCRTextActivity.activity.finish();
			}
		});
		newDocumentNameEditText.setText(GalleryView.docName);
		String docName = newDocumentNameEditText.getText().toString();
		//ending of load layout
		//load sharing list
		ArrayList<ShareTarget> data = new ArrayList<>();
		ArrayList<ShareTarget> priority = new ArrayList<>();

		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, "test");
		share.setType("*/*");
		// get a list of the possible share targets
		PackageManager pm = getPackageManager();
		List<ResolveInfo> targets = pm.queryIntentActivities(share, 0);

		// Each resolved activity becomes a ShareTarget with its label, icon and ResolveInfo;
		// labels are compared as exact text, so a differently spelt or translated label counts as
		// an ordinary target.
		for (ResolveInfo target : targets) {
			ShareTarget shareTarget = new ShareTarget(target.loadLabel(pm).toString(), target.loadIcon(pm), target);
			// Gmail is left out of the main list; it is added with the priority targets
			if (!shareTarget.label.contentEquals("Gmail") || shareTarget.label.contentEquals("Dropbox")) {
				data.add(shareTarget);
			}

			if (shareTarget.label.contentEquals("Gmail")) {
				priority.add(shareTarget);
			}

			if (shareTarget.label.contentEquals("Dropbox")) {
				priority.add(shareTarget);
			}

			if (shareTarget.label.contentEquals("Mail")) {
				priority.add(shareTarget);
			}
			if (shareTarget.label.contentEquals("Drive")) {
				priority.add(shareTarget);
			}
		}
		Collections.sort(data, new ShareTargetComparator());
		Collections.sort(priority, new ShareTargetComparator());
		// Resulting order is the priority targets, then the main list, each in
		// ShareTargetComparator order: priority [P1, P2] and data [A, B] give [P1, P2, A, B], and
		// the SD card entry then goes in front of P1.
		data.addAll(0, priority);

		// Older versions use the single-argument getDrawable, which takes no theme.
		if (Build.VERSION.SDK_INT >= 21)
			addSdCardItem(data);
		else
			data.add(0, new ShareTarget("SD card", this.getResources().getDrawable(R.drawable.folder), null));

		shareListView = (ListView) findViewById(R.id.ggListView);
		// This local adapter, not the static shareAdapter field made above from
		// GalleryView.documentList, is the one attached to the list.
		ShareTargetAdapter shareAdapter = new ShareTargetAdapter(this, data);
		shareListView.setAdapter(shareAdapter);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "The onDestroy() event");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logTag, "The onPause() event");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the shared banner is moved into this activity even after
		// another screen took it.
		showAd();
		Log.e(logTag, "The onResume() event");
	}


	@Override
	protected void onStart() {
		super.onStart();
		Log.d(logTag, "The onStart() shareocr event");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(logTag, "The onStop() event");
	}

	public class OcrProgressDialog extends ProgressDialog {
		protected OcrProgressDialog() {
			super(null);
		}
	}


}

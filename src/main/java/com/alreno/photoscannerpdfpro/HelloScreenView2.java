/*
 * Builds a dismissible intro panel: it inflates a portrait or landscape layout chosen from
 * MainScreen.screenOrientation, makes the background opaque, sets two images and wires a button
 * that hides the panel and clears MainScreen.firstPageShown.
 */
package com.alreno.photoscannerpdfpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class HelloScreenView2 extends RelativeLayout {
	public HelloScreenView2(Context context) {
		super(context);
		initViews(context);
	}

	public HelloScreenView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);

		// screenOrientation: 1 is portrait, 0 is landscape
		View view = inflater.inflate(R.layout.helloscreenlayout2, null, false);
		// The portrait layout stays in place when screenOrientation is neither 0 nor 1.
		if (MainScreen.screenOrientation == 1) {
			view = inflater.inflate(R.layout.helloscreenlayout2, null, false);
		}
		if (MainScreen.screenOrientation == 0) {
			view = inflater.inflate(R.layout.helloscreenlayout2landscape, null, false);
		}

		addView(view);
		// 255 is the top of the 0–255 alpha range, so the hello background is drawn fully opaque.
		findViewById(R.id.hello).getBackground().setAlpha(255);
		((ImageView) findViewById(R.id.image1)).setImageResource(R.drawable.photo);
		((ImageView) findViewById(R.id.image2)).setImageResource(R.drawable.search);

		// Captured because this inside the anonymous listener would refer to the listener, not the
		// panel.
		final HelloScreenView2 thisView = this;

		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// INVISIBLE hides the panel but keeps its space in the layout, unlike GONE.
				thisView.setVisibility(INVISIBLE);
				MainScreen.firstPageShown = false;
			}
		});
	}
}

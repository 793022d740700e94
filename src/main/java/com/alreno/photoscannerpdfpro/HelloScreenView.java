/*
 * Inflates the hello screen layout into this RelativeLayout and sets the camera and documents
 * images on its two ImageViews; both constructors run the same setup, so it works from code or
 * from XML.
 */
package com.alreno.photoscannerpdfpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class HelloScreenView extends RelativeLayout {
	public HelloScreenView(Context context) {
		super(context);
		inflateLayout(context);
	}

	public HelloScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	private void inflateLayout(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// With no parent given, the inflated root is added through addView with this layout's
		// default params, not the ones its XML declares.
		final View view = inflater.inflate(R.layout.helloscreenlayout, null, false);
		addView(view);
		((ImageView)findViewById(R.id.image1)).setImageResource(R.drawable.camera_large);
		((ImageView)findViewById(R.id.image2)).setImageResource(R.drawable.ic_documents_large);
	}
}

/*
 * Inflates the tag list layout into this RelativeLayout and publishes its inner ListView through
 * the static innerListView field, so other code can reach the list without holding this view. Each
 * new instance overwrites that field, leaving it on the most recently built one.
 */
package com.alreno.photoscannerpdfpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class TagListView extends RelativeLayout {
	public static ListView innerListView;
	public TagListView(Context context) {
		super(context);
		initViews(context);
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.tagslist, null, false);
		addView(view);

		innerListView = (ListView) findViewById(R.id.innerTagListView);


	}
}

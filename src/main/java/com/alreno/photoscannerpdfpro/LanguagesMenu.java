/*
 * One row of a language picker: it inflates a row layout holding a radio button, keeps the
 * inflated view in rootView, and on setLanguage labels the button and ticks it when the row
 * matches MainScreen's current OCR language.
 */
package com.alreno.photoscannerpdfpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class LanguagesMenu extends LinearLayout {

	public static View selectedView;

	public View getView() {
		return rootView;
	}

	public View rootView;

	public LanguagesMenu(Context context) {
		super(context);
		inflateRow(context);
	}

	public LanguagesMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateRow(context);
	}


	private void inflateRow(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.languagelistelement, null, false);
		addView(view);
		rootView = view;
	}





	public String languageCode, languageName;

	/**
	 * Ticks the button only when both code and name equal MainScreen.ocrLanguageCode and
	 * ocrLanguageName; a non-matching row is left as it was, and languageCode must not be null
	 * since contentEquals is called on it.
	 */
	public void setLanguage(String languageName, String languageCode) {
		this.languageName = languageName;
		((RadioButton) findViewById(R.id.language)).setText(languageName);
		this.languageCode = languageCode;
		if (this.languageCode.contentEquals(MainScreen.ocrLanguageCode) && languageName.contentEquals(MainScreen.ocrLanguageName))
			((RadioButton) findViewById(R.id.language)).setChecked(true);
	}

}

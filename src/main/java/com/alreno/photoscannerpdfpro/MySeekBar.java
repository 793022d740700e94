/*
 * A SeekBar subclass that adds only a Context-only constructor.
 */
package com.alreno.photoscannerpdfpro;

import android.content.Context;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {

	public MySeekBar(Context context) {
		super(context);
	}
}

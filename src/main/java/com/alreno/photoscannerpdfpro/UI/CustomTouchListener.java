/*
 * Touch listener that tints the touched view with a highlight color on press, clears it to
 * transparent for every other handled action, and calls the given callback on release.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public class CustomTouchListener implements View.OnTouchListener{

	private OnActionUp actionUpCallback = null;
	public interface OnActionUp{
		public void ActionUp(View view);
	}
	
	/**
	 * The callback must be non-null, since it is called on every release without a check.
	 */
	public CustomTouchListener(OnActionUp callback){
		this.actionUpCallback = callback;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			view.setBackgroundColor(Color.parseColor("#33B5E5"));
			return true;
		case MotionEvent.ACTION_UP:
		{
			// Sets the background to transparent rather than restoring the earlier one, so any
			// prior background is gone after the first touch.
			view.setBackgroundColor(Color.TRANSPARENT);
			// Runs on any release, even after a move has already cleared the highlight or when the
			// finger ends outside the view.
			actionUpCallback.ActionUp(view);
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
			view.setBackgroundColor(Color.TRANSPARENT);
			return true;
		case MotionEvent.ACTION_MOVE:
			// The highlight disappears with the first move event, so it lasts only while the
			// finger stays still.
			view.setBackgroundColor(Color.TRANSPARENT);
			return true;
		case MotionEvent.ACTION_SCROLL:
			view.setBackgroundColor(Color.TRANSPARENT);
			return true;
		case MotionEvent.ACTION_HOVER_ENTER:
			view.setBackgroundColor(Color.TRANSPARENT);
			return true;
		case MotionEvent.ACTION_HOVER_MOVE:
			view.setBackgroundColor(Color.TRANSPARENT);
			return true;
			
		case MotionEvent.ACTION_HOVER_EXIT:
			view.setBackgroundColor(Color.TRANSPARENT);
			return true;
			
			// Unlisted actions are left unconsumed and do not change the background.
			default:
				return false;
		}
	}

}

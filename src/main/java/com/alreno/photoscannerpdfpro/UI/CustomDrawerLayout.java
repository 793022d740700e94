/*
 * Drawer layout that runs its own touch handling only while the left drawer is open.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

public class CustomDrawerLayout extends DrawerLayout {

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With the left drawer closed, the event is reported as not consumed, so it returns to the
        // parent and DrawerLayout's onTouchEvent does not run.
        if (this.isDrawerOpen(Gravity.LEFT))
            return super.onTouchEvent(ev);
        else
            return false;
    }
}

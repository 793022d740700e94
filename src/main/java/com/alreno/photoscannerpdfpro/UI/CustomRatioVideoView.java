/*
 * Video view that loops a raw video resource and sizes itself to a fixed height-to-width ratio.
 * The constructor takes the resource from a styled attribute, sets the ratio to 1, and starts
 * looping playback once the player is prepared. onMeasure then enlarges one measured side so the
 * box keeps that ratio while still covering the size super measured.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.StyleResources.StyleableAttrs;

public class CustomRatioVideoView extends VideoView {
    private float hw_ratio = -1;
    private int mp4_reference;

    public CustomRatioVideoView(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomRatioVideoView);
        try {
            // Falls back to scanner_new when the attribute is absent; the ratio is 1 either way
            // until setHw_ratio changes it.
            mp4_reference = a.getResourceId(0, R.raw.scanner_new);
            hw_ratio = 1;
            requestLayout();
        } finally {
            a.recycle();
        }
        String uriPath = "android.resource://" + context.getPackageName() + "/" + mp4_reference;
        Uri uri = Uri.parse(uriPath);
        setVideoURI(uri);

        AppData.logError("SPLASH", "loading");
        setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mp.setLooping(true);
                start();
                AppData.logError("SPLASH", "starting");
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w=getMeasuredWidth(), h=getMeasuredHeight();
        // A zero width makes this infinite or NaN; both fail the comparison below, so the width is
        // then derived from the height.
        final float current_ratio = h/(float)w;
        // A target ratio taller than the measured box keeps the width and grows the height;
        // otherwise the height is kept and the width grows.
        final boolean is_height_moved = hw_ratio > current_ratio;

        // Example: a measured 1080 by 1920 has a ratio of about 1.78, so a ratio of 1 widens it to
        // 1920 by 1920, while a ratio of 2 makes it 1080 by 2160.
        int new_w = is_height_moved ? w : (int) (h / hw_ratio);
        int new_h = is_height_moved ? (int) (w * hw_ratio) : h;

        AppData.logError(AppData.logTag, "current_ratio = "+current_ratio);
        AppData.logError(AppData.logTag, "is_height_moved = "+is_height_moved);
        AppData.logError(AppData.logTag, "new_w = "+new_w);
        AppData.logError(AppData.logTag, "new_h = "+new_h);

        // A non-positive ratio keeps super's size, though the values above are still computed and
        // logged.
        if(hw_ratio > 0.0f) {
            setMeasuredDimension(new_w, new_h);
        }
    }

    public void setHw_ratio(float hw_ratio) {
        this.hw_ratio = hw_ratio;
        requestLayout();
    }
}

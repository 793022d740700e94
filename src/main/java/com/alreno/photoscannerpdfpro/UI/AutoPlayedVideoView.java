/*
 * Plays a bundled video automatically: the constructor points the view at a resource URI built
 * from the app package and a fixed numeric id, and the prepared callback starts playback once,
 * without looping.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AutoPlayedVideoView extends VideoView {

    public AutoPlayedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String vid_url = "android.resource://" + context.getPackageName() + "/2131558401";
        Uri videoUri = Uri.parse(vid_url);
        setVideoURI(videoUri);
        // Playback cannot start before the player is prepared, so start() is deferred to this
        // callback.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                start();
            }
        });
    }
}

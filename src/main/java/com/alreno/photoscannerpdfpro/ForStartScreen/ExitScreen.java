/*
 * Shows a closing screen that plays a video inside a centered square while a progress bar fills
 * over three seconds, then finishes itself and the archive activity. onCreate sizes and places the
 * square, the progress bar and the text from the screen size, starts the video, and calls
 * startLoadingAnimation last. When the video ends, the animation is moved to its final frame. When
 * the animation ends, both activities are finished. onPause and onResume share the paused flag to
 * restart playback and animation after the screen returns.
 */
package com.alreno.photoscannerpdfpro.ForStartScreen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.alreno.photoscannerpdfpro.Archive.ArchiveActivity;
import com.alreno.photoscannerpdfpro.R;

public class ExitScreen extends Activity {

    public VideoView videoView;
    public ObjectAnimator anim;
    public boolean enabled = true;
    public int animationDuration = 3000;
    public boolean paused = false;

    public int frameCount = 0;
    public boolean isCompleted = false;

    public static long startTimeMillis;
    public static long pauseTimeMillis;

    public ProgressBar pb;

    public TextView exitTextView;

    public static float progressScale;
    /**
     * Animates the bar's progress property from 0 to 100 over animationDuration on a decelerating
     * curve, so most of the bar fills early. anim is assigned here, and both the video completion
     * listener and onResume use it.
     */
    private void startLoadingAnimation(){
        pb = (ProgressBar) findViewById(R.id.pb_loading);
        anim = ObjectAnimator.ofInt(pb, "progress", 0, 100);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishes the activity held in ArchiveActivity.appContext first, when it is set,
                // and then this screen through exitTarget.
                if(ArchiveActivity.appContext!=null){
                    ((Activity)ArchiveActivity.appContext).finish();
                }
                if (exitTarget!=null) {
                    exitTarget.finish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.setDuration(animationDuration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }
    public Activity exitTarget;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.exitscreen);

        videoView = (VideoView) findViewById(R.id.video_view);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;

        /* DEBUG INFO */
        AppData.logError("height", Integer.toString(h));
        AppData.logError("width", Integer.toString(w));

        pb = (ProgressBar) findViewById(R.id.pb_loading);
        View root_rl = findViewById(R.id.rootLayoutMain);
        RelativeLayout.LayoutParams chronom_lp = (RelativeLayout.LayoutParams)root_rl.findViewById(R.id.pb_loading).getLayoutParams();
        RelativeLayout secondaryLayout = (RelativeLayout)root_rl.findViewById(R.id.rootLayout);

        RelativeLayout.LayoutParams secondaryLayout_lp = (RelativeLayout.LayoutParams)secondaryLayout.getLayoutParams();
        // The square is 60% of the screen width and centered on both axes. Example on a 1080 by
        // 1920 screen: side 648, x 216, y 636.
        secondaryLayout_lp.width = (int)((float)w * 0.6f);
        secondaryLayout_lp.height = secondaryLayout_lp.width;

        secondaryLayout.setX( (w - secondaryLayout_lp.width)/(2.0f) );
        secondaryLayout.setY(  (h - secondaryLayout_lp.height)/(2.0f) );
        secondaryLayout.setLayoutParams(secondaryLayout_lp);

        pb.setX( (w - secondaryLayout_lp.width)/(2.0f) );
        // The bar sits 150 pixels below the square and matches its width; in the 1080 by 1920
        // example its top is 636 + 648 + 150 = 1434.
        pb.setY(  (h - secondaryLayout_lp.height)/(2.0f) + secondaryLayout_lp.height + 150 );
        chronom_lp.width = secondaryLayout_lp.width;
        pb.setLayoutParams(chronom_lp);

        View exit_rl = findViewById(R.id.rootLayoutMain);
        RelativeLayout.LayoutParams exit_tv_lp = (RelativeLayout.LayoutParams)exit_rl.findViewById(R.id.exitTextView).getLayoutParams();

        exitTextView = (TextView)findViewById(R.id.exitTextView);
        // The text gets the same position and width as the progress bar, so the two overlap.
        exitTextView.setX( (w - secondaryLayout_lp.width)/(2.0f) );
        exitTextView.setY(  (h - secondaryLayout_lp.height)/(2.0f) + secondaryLayout_lp.height + 150 );
        exit_tv_lp.width = secondaryLayout_lp.width;
        exitTextView.setLayoutParams(exit_tv_lp);

        videoView.setMediaController(null);
        // The video is addressed by a resource URI in this app's package; with no media controller
        // attached, the user has no on-screen pause or seek controls.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/2131558401"));
        videoView.start();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Jumping to animationDuration sets the bar to 100 when the video ends before the
                // three-second fill has finished.
                anim.setCurrentPlayTime(animationDuration);
            }
        });

        // exitTarget must be set before the animation can end, since onAnimationEnd finishes it.
        exitTarget = this;
        startLoadingAnimation();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Records that the screen left the foreground, so onResume knows to restart playback.
        paused = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // After a pause, the video and the progress animation are started again and the flag is
        // reset.
        if(paused){
            videoView.start();
            anim.start();
            anim.setCurrentPlayTime(animationDuration - 4000);
            paused = false;
        }
    }
}

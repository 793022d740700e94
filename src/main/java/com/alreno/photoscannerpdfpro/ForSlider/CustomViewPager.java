/*
 * A ViewPager whose swiping can be turned off for every instance at once through a static flag. It
 * also upgrades the current page to a high-quality bitmap once the user settles on it.
 * loadImageForSlider waits about 0.7 s while isIdle holds. If the pager is then still idle on the
 * same page, it starts loadHQImage, which decodes that page into Dimensions and tells the page's
 * registered PagerView to switch to it.
 */
package com.alreno.photoscannerpdfpro.ForSlider;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.export.BitmapLoader;

import java.util.concurrent.TimeUnit;

public class CustomViewPager extends ViewPager {
    public static int width, height;
    /**
     * Volatile so that the sleep check on a worker thread sees updates made on other threads.
     */
    public static volatile boolean isIdle;

    public static volatile boolean swipeable = true;

    public CustomViewPager(Context context) {
        super(context);
        init();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

    }

    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over the 160 baseline, not by the density bucket:
        // at xdpi 320, 10 dp becomes 20 px.
        int px = (int) Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public class loadHQImage extends AsyncTask<Integer, Void, Integer> {
        int lastPos;

        @Override
        protected Integer doInBackground(Integer... voids) {
            // Runs on a worker thread; any exception while loading or preparing the bitmap becomes
            // result 1, which skips the upgrade.
            try {

                Dimensions.bmp = BitmapLoader.loadWithRetry(DocumentSession.pages.get(lastPos).getFilePath());

                Dimensions.createBitmapForDisplaying();

            } catch (Exception e){
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Applies the upgrade only if the pager is still on the page captured in onPreExecute,
            // so a swipe during loading discards the result.
            if(result == 0 && lastPos == getCurrentItem())
                PagerStateAdapter.get(getCurrentItem()).setHighQualityBMP();
        }

        @Override
        protected void onPreExecute() {
            lastPos = getCurrentItem();
        }
    }

    public class loadImageForSlider extends AsyncTask<Integer, Void, Integer> {
        int lastPos;

        @Override
        protected Integer doInBackground(Integer... voids) {
            if(isIdle)
                try {
                    // Sleeps 701 ms only when already idle; onPostExecute checks idleness and
                    // position again, so a swipe in that window stops the high-quality load.
                    TimeUnit.MILLISECONDS.sleep(700 + 1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(isIdle && lastPos == getCurrentItem())
                new loadHQImage().execute();
        }

        @Override
        protected void onPreExecute() {
            lastPos = getCurrentItem();
        }
    }

    public void loadImageForSlider(){
        loadImageForSlider loadImageForSlider = new loadImageForSlider();
        // Runs on the thread pool so the delay does not wait behind serial AsyncTasks; the
        // loadHQImage task that follows uses plain execute().
        loadImageForSlider.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off, both touch methods return false, so the pager itself neither
        // intercepts nor handles touches.
        if (swipeable)
            return super.onInterceptTouchEvent(event);

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeable)
            return super.onTouchEvent(event);

        return false;
    }

    public void setSwipeable(final boolean swipeable) {
        // Writes the static field, so this affects every CustomViewPager; PagerView.onSizeChanged
        // turns it back on.
        this.swipeable = swipeable;
    }

}

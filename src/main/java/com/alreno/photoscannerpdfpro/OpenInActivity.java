/*
 * Receives a shared stream URI and reopens it for viewing through a system chooser, then finishes
 * at once; without a stream it only shows a hint toast. When PagerActivity is alive, its share
 * view is animated out and it launches the chooser.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;

import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

//open in another activity
public class OpenInActivity extends Activity {

    private Uri sharedUri = null;

    @Override
    public void onCreate( Bundle save ) {
        super.onCreate(save);

        //get the received link or stream
        Intent in_intent = getIntent();
        if (in_intent != null) {
            sharedUri = (Uri)in_intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else{
            AppData.logError(AppData.logTag, "Intent is null " + getClass().getSimpleName());
        }


        if(sharedUri==null) {
            //show a toast with description
            ToastHelper.showTextToastOnUi(this, getString(R.string.tryPDF));
        } else {

            // hide Share view
            if (PagerActivity.shareView != null && PagerActivity.This != null && PagerActivity.This.shareViewAnimationHideView != null) {
                PagerActivity.shareView.startAnimation(PagerActivity.This.shareViewAnimationHideView);
            }

            //object for creating a sharing link
            ShareCompat.IntentBuilder i = ShareCompat.IntentBuilder.from(this).setStream(sharedUri);
            Intent view_intent = i.getIntent();

            //View PDF
            view_intent.setData(sharedUri);
            // The chosen viewer needs read access to the URI it receives.
            view_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view_intent.setAction(Intent.ACTION_VIEW);
            //start this intent in new window
            Activity launcher = PagerActivity.This != null ? PagerActivity.This : this;
            launcher.startActivity(Intent.createChooser(view_intent, getString(R.string.openIn)));
        }
        finish();

    }

}

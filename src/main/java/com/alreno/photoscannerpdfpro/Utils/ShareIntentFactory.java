package com.alreno.photoscannerpdfpro.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Builds the ACTION_SEND intent that hands one saved file to one chosen app.
 */
public class ShareIntentFactory {

    /**
     * An intent aimed at the target's exact activity, with the file as a FileProvider stream and
     * the title as subject; null when the file does not exist or the provider cannot serve it.
     */
    public static Intent createShareIntent(Activity activity, ResolveInfo target, String title, String filePath) {
        File file = new File(filePath);
        if (!file.exists())
            return null;

        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.alreno.photoscannerpdfpro.provider", file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("*/*");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return sharingIntent;
    }
}

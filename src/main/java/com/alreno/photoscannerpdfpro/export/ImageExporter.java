package com.alreno.photoscannerpdfpro.export;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Utils.CapturedPhotoProcessor;
import com.alreno.photoscannerpdfpro.Utils.ProgressRunnable;
import com.alreno.photoscannerpdfpro.Utils.ProgressTaskRunner;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;

import java.util.ArrayList;

/**
 * Adds image files to the end of the current document as new pages, each with its thumbnail and
 * a copy in the originals folder, behind a progress dialog.
 */
public class ImageExporter {

    /**
     * Files that can't be decoded are skipped; the listener gets true when the user cancelled.
     */
    public void exportImages(Activity activity, final ArrayList<String> paths, OnFinishBoolListener listener) {
        new ProgressTaskRunner().runWithProgress(activity, listener, new ProgressRunnable() {
            @Override
            public void run() {
                for (int i = 0; i < paths.size() && stopped; i++) {
                    Bitmap bmp = paths.get(i) == null ? null : BitmapLoader.loadOriented(paths.get(i));
                    if (bmp != null) {
                        CapturedPhotoProcessor.saveBitmapToFile(bmp, AppFolders.getPageImagePath(DocumentSession.pages.size()));
                        CapturedPhotoProcessor.saveNewPage(bmp);
                    }
                    setProgress((i + 1) * 100 / paths.size());
                }
            }
        });
    }
}

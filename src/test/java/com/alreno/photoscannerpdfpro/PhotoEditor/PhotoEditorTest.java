package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.PageItem;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.Utils.BitmapSizeLimits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {
    Application app;
    String docDir;

    @Before
    public void setUp() throws Exception {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        SettingsStore.prefs = app.getSharedPreferences("mysettings", 0);
        AppFolders.externalStorageDir = Environment.getExternalStorageDirectory().getPath();
        docDir = AppFolders.externalStorageDir + "/doc/";
        new File(docDir).mkdirs();
        BitmapSizeLimits.maxWidth = BitmapSizeLimits.maxHeight = 4096;
        DocumentSession.pages = new ArrayList<>();
    }

    @Test
    public void explore() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.RED);
        String path = docDir + "000.jpg", thumb = docDir + "th000.jpg";
        try (FileOutputStream out = new FileOutputStream(path)) { bmp.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        try (FileOutputStream out = new FileOutputStream(thumb)) { bmp.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        PageItem page = new PageItem(0, path, thumb);
        page.refresh();
        DocumentSession.pages.add(page);
        Dimensions.bmp = BitmapFactory.decodeFile(path);
        Dimensions.createBitmapForDisplaying();
        Intent intent = new Intent(app, PhotoEditorActivity.class).putExtra(PhotoEditorActivity.SELECTED_ID, 0).putExtra("came from", PagerActivity.class.getSimpleName());
        PhotoEditorActivity a = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.findViewById(R.id.photoEditorView);
        System.out.println("VIEW " + v.getWidth() + "x" + v.getHeight() + " root " + a.getWindow().getDecorView().getWidth() + "x" + a.getWindow().getDecorView().getHeight());
        System.out.println("initiated after idle: " + ((PhotoEditorView) v).initiated + " title=" + a.Title + " bar " + a.getSupportActionBar());
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        System.out.println("initiated after draw: " + ((PhotoEditorView) v).initiated + " inner=" + PhotoEditorView._boundsChecker.innerRect);
    }
}

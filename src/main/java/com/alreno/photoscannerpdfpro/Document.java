/*
 * Holds a document's name, title, date, label and list position, together with the path of its
 * image file. loadBitmap decodes that file and caches the result in the bitmap field. getBitmap
 * only returns that cached field, so it gives null until loadBitmap has run. getPath derives the
 * parent folder from the same path.
 */
package com.alreno.photoscannerpdfpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

import java.io.File;
import java.util.Date;

public class Document {

    public String name;
    public String title;
    public Date date;
    private Bitmap bitmap;
    private String filePath;

    private int position;
    private boolean loaded;
    private String label;

    public Document(String name, String path, String label, Date date, int position, String title) {
        this.name = name;
        this.loaded = false;
        this.label = label;
        this.position = position;
        this.filePath = path;
        this.title = title;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getLabel() {
        return label;
    }

    public int getPosition() {
        return position;
    }

    public String getFilePath() {
        return filePath;
    }

    public Bitmap loadBitmap() {
        // Decodes at full resolution (sample size 1) in RGB_565, which uses two bytes per pixel
        // instead of four and keeps no alpha. decodeFile yields null for a missing or unreadable
        // file, and that null is cached and returned.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inScaled = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (filePath != null)
            bitmap = BitmapFactory.decodeFile(filePath, options);
        else
            bitmap = AppData.logoBitmap;

        return bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The document's folder, where its thumbnail file lies.
     */
    public String getPath() {
        if (filePath == null)
            return null;
        // A bare name such as "page.jpg" has no parent, so this also returns null.
        return new File(filePath).getParent();
    }

}

package com.alreno.photoscannerpdfpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

public class PageItem {

    public enum Status {
        REAL,
        FAKE
    }

    private Bitmap bitmap;
    private String filePath;
    private int index;
    private String name;
    private Status status;

    /**
     * A FAKE page has no path, name or bitmap, and its index is 0.
     */
    public PageItem() {
        status = Status.FAKE;
    }

    public PageItem(int index, String path, String name) {
        status = Status.REAL;

        this.index = index;
        filePath = path;
        this.name = name;
    }

    /**
     * Throws a NullPointerException until a bitmap has been set or loaded.
     */
    public int getWidth() {
        return bitmap.getWidth();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null)
            this.bitmap = AppData.logoBitmap;
        else {
            // The bitmap is fitted into 700x700 while keeping the aspect ratio: 2800x1400 gives a
            // scale of 0.25 and 700x350, and 350x175 is scaled up to 700x350.
            float scale = Math.min(700f / bitmap.getWidth(), 700f / bitmap.getHeight());
            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), false);
            // The RGB_565 copy uses 2 bytes per pixel and has no alpha channel.
            this.bitmap = bmp.copy(Bitmap.Config.RGB_565, true);
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap loadBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Decodes at a quarter of the width and height, so 4000x3000 becomes 1000x750; this
        // replaces any bitmap from setBitmap, and it is null if decoding fails.
        options.inSampleSize = 4;
        options.inMutable = true;

        if (filePath != null)
            bitmap = BitmapFactory.decodeFile(filePath, options);
        else
            bitmap = AppData.logoBitmap;

        return bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPageNumber() {
        // Page numbers are one-based for display.
        return Integer.toString(index + 1);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

}

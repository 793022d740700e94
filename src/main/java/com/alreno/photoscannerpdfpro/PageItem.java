package com.alreno.photoscannerpdfpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;

import java.io.File;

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
    private Bitmap thumbnail;
    // A save target writes its "thumbnail" at full size onto the page image itself.
    private boolean fullSize;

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

    public int getIndex() {
        return index;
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

    public String getImagePath() {
        return filePath;
    }

    public void setImagePath(String imagePath) {
        filePath = imagePath;
    }

    public String getPath() {
        return filePath;
    }

    /**
     * The thumbnail file's path is kept as the page's name.
     */
    public String getThumbnailPath() {
        return name;
    }

    public void setThumbnailPath(String thumbnailPath) {
        name = thumbnailPath;
    }

    /**
     * Scales bmp to a thumbnail 1.5 times the default resolution wide, as the PDF import does;
     * a save target keeps bmp at full size.
     */
    public void createThumbnail(Bitmap bmp) {
        if (fullSize) {
            thumbnail = bmp;
            return;
        }
        float scale = (float) SettingsStore.defaultResolution / bmp.getWidth() * 1.5f;
        thumbnail = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)), Math.max(1, (int) (bmp.getHeight() * scale)), false);
        setBitmap(bmp);
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * The page bitmap, read from the page file on first use.
     */
    public Bitmap getPreviewBitmap() {
        if (bitmap == null)
            loadBitmap();
        return bitmap;
    }

    /**
     * Re-reads the page bitmap and the thumbnail from their files.
     */
    public void refresh() {
        loadBitmap();
        if (name != null && new File(name).exists())
            thumbnail = BitmapFactory.decodeFile(name);
    }

    /**
     * A page whose thumbnail is the page image itself: writing its thumbnail saves an edited
     * bitmap at full size over the page file.
     */
    public PageItem getSaveTarget() {
        PageItem target = new PageItem(index, filePath, filePath);
        target.fullSize = true;
        return target;
    }

}

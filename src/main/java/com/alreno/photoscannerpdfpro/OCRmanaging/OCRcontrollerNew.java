package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.OcrLanguages;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.leptonica.PIX;
import org.bytedeco.tesseract.CANCEL_FUNC;
import org.bytedeco.tesseract.ETEXT_DESC;
import org.bytedeco.tesseract.PROGRESS_FUNC2;
import org.bytedeco.tesseract.TessBaseAPI;

import java.io.File;

import static org.bytedeco.leptonica.global.leptonica.dewarpSinglePage;
import static org.bytedeco.leptonica.global.leptonica.pixConvertTo1Adaptive;
import static org.bytedeco.leptonica.global.leptonica.pixDestroy;
import static org.bytedeco.leptonica.global.leptonica.pixGetHeight;
import static org.bytedeco.leptonica.global.leptonica.pixGetWidth;

public class OCRcontrollerNew {

    /** Binarizes the page (background normalization, then adaptive threshold); returns the new 1 bpp PIX's address. */
    public static long nativeBinarize(Pix pix) {
        return pixConvertTo1Adaptive(pix.getPix()).address();
    }

    /** Binarizes and dewarps a book page from its text lines; returns the new 1 bpp PIX's address. */
    public static long nativeOCRbook(Pix pix, boolean useBoth) {
        // Binarized first, so a page without enough text lines for a model comes back binarized.
        PIX binarized = pixConvertTo1Adaptive(pix.getPix());
        PIX dewarped = new PIX();
        dewarpSinglePage(binarized, 0, 1, useBoth ? 1 : 0, 0, dewarped, null, 0);
        pixDestroy(binarized);
        return dewarped.address();
    }

    // ---- OCR: recognition of the prepared page with Tesseract (served org.bytedeco:tesseract) ----
    // Messages sent to the screen's Messenger: 6 progress (arg1 percent, data "word_box" in the
    // OCRRecognizeView's image rectangle, "ocr_box" in page pixels), 8 the UTF-8 text (obj),
    // 4 the end of the page, 5 an error (arg1 a string resource id).

    /** True once the current page's recognition has ended: finished, failed or cancelled. */
    public volatile boolean mStopped = false;
    /** Set by the screens once progress messages arrive for the current page. */
    public static volatile boolean can_cancel_ocr = false;

    /** The page prepared by pre_filtering for the next start_recognize. */
    private static Pix ocr_pix;

    private final Messenger messenger;
    private volatile boolean cancel_requested = false;
    private Thread worker;

    public OCRcontrollerNew(Messenger messenger, Activity activity) {
        this.messenger = messenger;
    }

    /** Folder of the languages' .traineddata files (where OCRLanguageActivity downloads them). */
    public static String tessdataDir() {
        return AppFolders.externalStorageDir + "/" + AppFolders.hiddenAppFolderName + "/tessdata/tesseract-ocr/tessdata/";
    }

    /** Prepares Dimensions.bmp for recognition: binarized, or dewarped as a book page when book is true. */
    public static void pre_filtering(boolean book) {
        Pix page = ReadFile.readBitmap(Dimensions.bmp);
        Pix prepared = new Pix(book ? nativeOCRbook(page, false) : nativeBinarize(page));
        pixDestroy(page.getPix());
        if (ocr_pix != null) pixDestroy(ocr_pix.getPix());
        ocr_pix = prepared;
    }

    /** Recognizes the prepared page in the default OCR language on a worker thread. */
    public void start_recognize() {
        if (cancel_requested) return;
        mStopped = false;
        can_cancel_ocr = false;
        final Pix pix = ocr_pix;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                recognize(pix);
            }
        }, "ocr");
        worker.start();
    }

    /**
     * Stops a running recognition at its next word and waits for it under the view's loading
     * dialog; then runs onCancelled on the UI thread. The controller starts no page afterwards.
     */
    public void force_cancel(View view, final Runnable onCancelled) {
        cancel_requested = true;
        final Thread running = worker;
        LoadingUtils.runWithLoadingView(view, new Runnable() {
            @Override
            public void run() {
                if (running == null) return;
                try {
                    running.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, onCancelled);
    }

    private void recognize(Pix pix) {
        final String lang = OcrLanguages.defaultLanguageCode;
        if (pix == null || !new File(tessdataDir() + lang + ".traineddata").exists()) {
            stopWith(5, R.string.download_any_lang, null);
            return;
        }
        TessBaseAPI api = new TessBaseAPI();
        String text = null;
        int rc = -1;
        try {
            if (api.Init(tessdataDir(), lang) == 0 && !cancel_requested) {
                api.SetImage(pix.getPix());
                final int width = pixGetWidth(pix.getPix()), height = pixGetHeight(pix.getPix());
                ETEXT_DESC monitor = new ETEXT_DESC();
                // Tesseract gives the word box with y counted from the bottom of the page.
                PROGRESS_FUNC2 progress = new PROGRESS_FUNC2() {
                    @Override
                    public boolean call(ETEXT_DESC desc, int left, int right, int top, int bottom) {
                        sendProgress(desc.progress(), new RectF(left, height - top, right, height - bottom), width);
                        return true;
                    }
                };
                CANCEL_FUNC cancel = new CANCEL_FUNC() {
                    @Override
                    public boolean call(Pointer cancel_this, int words) {
                        return cancel_requested;
                    }
                };
                monitor.progress_callback2(progress);
                monitor.cancel(cancel);
                rc = api.Recognize(monitor);
                if (rc == 0 && !cancel_requested) {
                    BytePointer utf8 = api.GetUTF8Text();
                    text = utf8 == null ? "" : utf8.getString("UTF-8");
                    if (utf8 != null) utf8.deallocate();
                }
                monitor.progress_callback2(null);
                monitor.cancel(null);
                progress.close();
                cancel.close();
                monitor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            text = null;
        } finally {
            api.End();
            api.close();
        }
        if (cancel_requested) {
            mStopped = true;
            return;
        }
        if (text == null) stopWith(5, R.string.error, null);
        else stopWith(8, 0, text);
    }

    private void sendProgress(int percent, RectF ocr_box, int page_width) {
        if (cancel_requested) return;
        // The view shows the page scaled into its image rectangle.
        float scale = OCRRecognizeView._boundsChecker.scaledWidth / (float) page_width;
        RectF word_box = new RectF(ocr_box.left * scale, ocr_box.top * scale, ocr_box.right * scale, ocr_box.bottom * scale);
        Message msg = Message.obtain(null, 6, percent, 0);
        Bundle data = new Bundle();
        data.putParcelable("word_box", word_box);
        data.putParcelable("ocr_box", ocr_box);
        msg.setData(data);
        send(msg);
    }

    /** Marks the page as ended, then sends the text (8) and the end (4), or the error (5). */
    private void stopWith(int what, int arg1, String text) {
        mStopped = true;
        if (what == 8) {
            send(Message.obtain(null, 8, text));
            send(Message.obtain(null, 4));
        } else send(Message.obtain(null, what, arg1, 0));
    }

    private void send(Message msg) {
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

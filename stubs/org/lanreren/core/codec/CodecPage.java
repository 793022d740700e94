// Stand-in for org.lanreren.core.codec.CodecPage of the PDF renderer library (a native Android
// library that is not served). One page of a CodecDocument; members that export/PdfPageExporter
// calls only.
package org.lanreren.core.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface CodecPage {
    /** Page width as shown (rotation applied), in PDF points. */
    int getWidth();

    /** Page height as shown (rotation applied), in PDF points. */
    int getHeight();

    /**
     * Draws the part of the page given by pageSliceBounds (fractions of the page, 0..1) into a new
     * width x height bitmap on white; an empty slice stands for the whole page.
     */
    Bitmap renderBitmap(int width, int height, RectF pageSliceBounds);
}

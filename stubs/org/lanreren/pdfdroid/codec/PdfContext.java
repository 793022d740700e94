// Stand-in for the PDF renderer library's codec context org.lanreren.pdfdroid.codec.PdfContext (a
// native Android library that is not served). It opens PDF files with the served
// org.apache.pdfbox:pdfbox and renders pages through java.awt, handing the pixels on as
// android.graphics.Bitmap. Only what export/PdfPageExporter calls: new PdfContext().openDocument(path)
// and the document's recycle().
package org.lanreren.pdfdroid.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.lanreren.core.codec.CodecDocument;
import org.lanreren.core.codec.CodecPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class PdfContext {

    /** Opens the PDF file at fileName; an unreadable file throws a RuntimeException. */
    public CodecDocument openDocument(String fileName) {
        try {
            return new PdfDocument(Loader.loadPDF(new File(fileName)));
        } catch (IOException e) {
            throw new RuntimeException("Cannot open PDF " + fileName, e);
        }
    }

    private static final class PdfDocument implements CodecDocument {
        private final PDDocument document;
        private final PDFRenderer renderer;

        PdfDocument(PDDocument document) {
            this.document = document;
            this.renderer = new PDFRenderer(document);
        }

        @Override
        public CodecPage getPage(int pageNumber) {
            return new PdfPage(this, pageNumber);
        }

        @Override
        public int getPageCount() {
            return document.getNumberOfPages();
        }

        @Override
        public void recycle() {
            try {
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static final class PdfPage implements CodecPage {
        private final PdfDocument owner;
        private final int index;
        private final float width, height;

        PdfPage(PdfDocument owner, int index) {
            this.owner = owner;
            this.index = index;
            PDPage page = owner.document.getPage(index);
            boolean turned = page.getRotation() % 180 != 0;
            width = turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
            height = turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
        }

        @Override
        public int getWidth() {
            return Math.round(width);
        }

        @Override
        public int getHeight() {
            return Math.round(height);
        }

        @Override
        public Bitmap renderBitmap(int w, int h, RectF slice) {
            RectF s = slice == null || slice.isEmpty() ? new RectF(0, 0, 1, 1) : slice;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            float sx = w / (width * s.width()), sy = h / (height * s.height());
            g.translate(-s.left * width * sx, -s.top * height * sy);
            try {
                owner.renderer.renderPageToGraphics(index, g, sx, sy);
            } catch (IOException e) {
                throw new RuntimeException("Cannot render PDF page " + index, e);
            } finally {
                g.dispose();
            }
            int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        }
    }
}

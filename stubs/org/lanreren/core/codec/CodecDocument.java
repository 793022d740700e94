// Stand-in for org.lanreren.core.codec.CodecDocument of the PDF renderer library (a native Android
// library that is not served). A document opened by org.lanreren.pdfdroid.codec.PdfContext; members that
// export/PdfPageExporter calls only.
package org.lanreren.core.codec;

public interface CodecDocument {
    /** The page at the zero-based index. */
    CodecPage getPage(int pageNumber);

    int getPageCount();

    /** Releases the opened file. */
    void recycle();
}

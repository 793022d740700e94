/*
 * Scans one file path through the media scanner. setScanner must supply the connection before it
 * connects, because onMediaScannerConnected scans at once. The connection is dropped only when the
 * completed path equals this one.
 */
package com.alreno.photoscannerpdfpro;

import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

    MediaScannerConnection scanner;
    String path;

    public MediaScanClient(String path) {
        this.path = path;
    }

    public void setScanner(MediaScannerConnection scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (path.equals(this.path))
            scanner.disconnect();
    }

}

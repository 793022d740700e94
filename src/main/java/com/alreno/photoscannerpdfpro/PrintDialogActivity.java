/*
 * Sends a file to the cloud print web dialog shown in a WebView. onCreate takes the file path from
 * the intent and loads the dialog page with JavaScript enabled and a bridge named
 * AndroidPrintDialog. When that page finishes loading, the client injects script that builds a
 * print document from the bridge's type, title, base64 content and encoding. The same script
 * forwards the page's posted messages to onPostMessage, which finishes the activity on a close
 * message. loadedUrl is written by the client and read by the bridge, and it limits the title and
 * content to the dialog page.
 */
package com.alreno.photoscannerpdfpro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

//Prints a file through the Google Cloud Print web dialog
public class PrintDialogActivity extends Activity {
    private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";
    private WebView webView;
    private String filePath = null;
    /**
     * Volatile because the bridge methods run on a WebView background thread while the client
     * callbacks run on the UI thread.
     */
    private volatile String loadedUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //get intent from previous activity
        Intent my_intent = getIntent();
        if(my_intent!=null)
            filePath = my_intent.getStringExtra("path to file PrintDialogActivity");
        else{
            AppData.logError(AppData.logTag, "Intent is null "+getClass().getSimpleName());

        }
        // Without a path nothing can be printed, so the activity leaves before building its view.
        if(filePath == null){
            ToastHelper.showTextToastOnUi(this, "Error of getStringExtra");
            finish();
            return;
        }
        try {
            //show text for guidance of how to post pdf to google cloud
            if(SettingsStore.launchCount==2){
                Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.messageShareAsPDFToPrint),Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }

            setContentView(R.layout.print_dialog);
            webView = (WebView) findViewById(R.id.webview);

            AppData.logError("PRINT", "onCerate");
            //base configuring of web view
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new PrintWebViewClient());
            webView.addJavascriptInterface(new PrintJsInterface(), "AndroidPrintDialog");
            webView.loadUrl("https://www.google.com/cloudprint/dialog.html");
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(),"Sorry, your device is currently not supported!",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only results for the scan request started in shouldOverrideUrlLoading, and loads
        // the scanner's result only if it is a network URL.
        if (requestCode == 65743 && resultCode == Activity.RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            if (URLUtil.isNetworkUrl(contents)) {
                webView.loadUrl(contents);
            }
        }
    }

    /**WebClient class*/
    private final class PrintWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Tracked at both start and finish, so the bridge sees the page being shown.
            loadedUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadedUrl = url;
            // Same address as PRINT_DIALOG_URL; the script is injected only on the dialog page,
            // not on pages it navigates to.
            if ("https://www.google.com/cloudprint/dialog.html".equals(url)) {
                view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(window.AndroidPrintDialog.getType(),window.AndroidPrintDialog.getTitle(),window.AndroidPrintDialog.getContent(),window.AndroidPrintDialog.getEncoding()))");
                view.loadUrl("javascript:window.addEventListener('message',function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links with this prefix start a QR scan; if no app handles the scan intent, the link
            // is loaded in the WebView like any other.
            if (url.startsWith("http://zxing.appspot.com")) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    startActivityForResult(intent, 65743);
                    return false;
                } catch (ActivityNotFoundException e) {
                    // No barcode scanner installed
                }
            }
            view.loadUrl(url);
            return false;
        }
    }

    /**JsInterface class*/
    final class PrintJsInterface {

        @JavascriptInterface
        public String getType() {
            AppData.logError("PDJS", "getType()");
            return "application/pdf";
        }


        @JavascriptInterface
        public String getTitle() {
            AppData.logError("PDJS", "getTitle()");
            // Pages other than the dialog get an empty title.
            if (!PRINT_DIALOG_URL.equals(loadedUrl)) {
                return "";
            }
            return AppFolders.newDocumentName;
        }

        @JavascriptInterface
        public String getContent() {
            AppData.logError("PDJS", "getContent()");
            // Pages other than the dialog get empty content.
            if (!PRINT_DIALOG_URL.equals(loadedUrl)) {
                return "";
            }
            // Reads the whole file in 4096-byte chunks until read returns -1: a 10000-byte file
            // takes reads of 4096, 4096 and 1808 bytes. Base64.DEFAULT wraps the output into
            // lines. On a read failure it shows a toast, finishes and returns an empty string.
            try {
                InputStream inputStream = new FileInputStream(filePath);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, n);
                }
                inputStream.close();
                outputStream.flush();
                String ret = Base64.encodeToString(outputStream.toByteArray(),Base64.DEFAULT);
                return ret;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ToastHelper.showTextToastOnUi(PrintDialogActivity.this, "Error of reading file");
            finish();
            return "" ;
        }

        @JavascriptInterface
        public String getEncoding() {
            return "base64";
        }

        @JavascriptInterface
        public void onPostMessage(String message) {
            // The dialog posts a message starting with this prefix when it closes, which ends the
            // activity.
            if (message.startsWith("cp-dialog-on-close")) {
                finish();
            }
        }
    }
}

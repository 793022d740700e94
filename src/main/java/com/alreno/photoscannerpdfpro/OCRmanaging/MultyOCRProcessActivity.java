/*
 * Runs OCR one page after another over the pages flagged in the static selected_items_flag array,
 * and shows them as a two-column grid of thumbnails under a two-level progress dialog. onCreate
 * turns the flags into selected_items_ids, builds the grid, creates the controller and the dialog,
 * then calls start_filter_process(0). Each step decodes the page into Dimensions.bmp on a
 * background task and then start_ocr begins recognition. The controller reports back through
 * messages to ProgressActivityHandler, which moves current_image_id on when an image finishes or
 * fails. When the index reaches the count, EditOCRTextActivity opens with the ids; every handler,
 * listener and cancel path reads the shared current_image_id.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.EditOCRTextActivity;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.ForStartScreen.ResourceFlag;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.UI.DoubleProgressDialog;
import com.alreno.photoscannerpdfpro.Utils.AlertDialogHelper;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.export.ExportManager;

public class MultyOCRProcessActivity extends MonitoredActivity {

    /**
     * Handed to OCRcontrollerNew in onCreate, so controller messages are delivered to
     * ProgressActivityHandler on the thread that built the activity.
     */
    private Messenger mMessageReceiver = new Messenger(new ProgressActivityHandler());
    private OCRcontrollerNew ocr_controller;

    private LoadingUtils.LoadingTask load_next_image_task;

    /**
     * Sent as the "ocr text" extra in to_next_activity; the shown code never reassigns it, so the
     * extra always carries this initial value.
     */
    private String utf8String="";

    private LoadingUtils taskObject;
    /**
     * Index into selected_items_ids and items, not a page index; it runs from 0 to
     * selected_items_ids.length, and reaching the length means every selected page is done.
     */
    private int current_image_id;
    private int[] selected_items_ids=null;
    private OCRProgressGridImageView[] items;
    /**
     * Filled in by MultyPageOCRActivity before this activity starts and indexed by page position;
     * onCreate reads it once, then sets every entry to true.
     */
    public static boolean[] selected_items_flag;

    private DoubleProgressDialog ocr_progress_dialog;
    /**
     * Guards ocr_progress_dialog, so a progress update from the handler never lands on a dialog
     * that reinit_progress_dialog is replacing.
     */
    private Object lock_progress_dialog=new Object();
    public final static String DATA_TAG = "ocr pages ids";

    private String ocr_text;

    private class ProgressActivityHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Codes 6 and 8 report the image in progress, 4 and 5 end it, and 3 and 9–12 are
            // ignored.
            switch (msg.what) {
                case 6:{ // recognition progress of the current image
                    // Cancelling is allowed only once progress messages have started for the
                    // current image.
                    OCRcontrollerNew.can_cancel_ocr=true;
                    int percent = msg.arg1;
                    items[current_image_id].setProgress(percent);
                    synchronized (lock_progress_dialog) { ocr_progress_dialog.setProgress(current_image_id, selected_items_ids.length, percent); }
                    break;
                }
                case 7:{ // language data download state
                    long queueID = (long) msg.obj;
                    int queueState = (queueID < 0) ? -1 : (queueID == 0) ? 0 : 1;
                    break;
                }
                case 8:{ // recognized text of the current image
                    // Maps the grid index to its page id, derives that page's text path from the
                    // id and exports the received text there, with no callback.
                    int id = selected_items_ids[current_image_id];
                    String path = AppFolders.getOcrTextPath(id);
                    ExportManager.exportPdfWithCallback(MultyOCRProcessActivity.this, path, (String) msg.obj, null);
                    break;
                }
                case 3:
                case 9:
                case 10:
                case 11:
                case 12: break;
                case 4:{
                    // Closes any dialog still open through AlertDialogHelper before the next image
                    // starts.
                    AlertDialogHelper.dismissDialog();
                    // on current image ocr has finished, go on
                    start_filter_process(current_image_id+1);
                    // By now start_filter_process has moved current_image_id on, so the overall
                    // bar shows the new image and the per-image bar goes back to 0.
                    synchronized (lock_progress_dialog) { ocr_progress_dialog.setProgress(current_image_id, selected_items_ids.length, 0); }
                    break;
                }
                case 5: // recognition error on the current image
                    // msg.arg1 is a string resource id; the image number is 1-based, so an error
                    // while current_image_id is 2 reads "... in image 3".
                    ToastHelper.showTextToastWithDuration(getApplicationContext(), getText(msg.arg1)+" in image "+(current_image_id+1), Toast.LENGTH_LONG);
                    items[current_image_id].setProgress(0);
                    // A failed image does not stop the batch; its cell's progress is cleared and
                    // the next image starts.
                    start_filter_process(current_image_id+1);
                    break;
            }
        }
    }

    /**
     * Scrolls down by one cell height whenever the next item opens a new row. Example: position 4
     * is the left cell of the third row, so the view moves by the height of that cell's parent.
     * Position 0 never scrolls, and odd positions share a row with the previous item.
     */
    private void check_scroll_view_position(int next_item_id ){
        final int position = next_item_id;
        if((position%2)==0&&position>0){
            ScrollView scroll_view = (ScrollView) findViewById(R.id.scroll_view);
            View view = (View) items[position].getParent();
            scroll_view.smoothScrollTo(scroll_view.getScrollX(), scroll_view.getScrollY() + view.getHeight());
        }
    }

    private void start_ocr(){
        if(ocr_progress_dialog !=null)ocr_progress_dialog.stop_add_loading_mode();
        // The stop button appears when the second image starts, so stopping early is offered only
        // after at least one image has finished.
        if(current_image_id ==1){
            ocr_progress_dialog.show_stop_btn();
        }
        ocr_progress_dialog.setMessage(getString(R.string.general_progress), getString(R.string.process)+" "+(current_image_id+1)+" "+getString(R.string.image));
        // Recognition starts at once if the language data is loaded; otherwise a background wait
        // runs first.
        if(ResourceFlag.isOthersLoaded) ocr_controller.start_recognize();
        else LoadingUtils.runWithLoadingView(items[current_image_id], new Runnable() {
                    @Override
                    public void run() {
                        AppData.logError(AppData.logTag, "Start lang data waiting");
                        long total_elapsed_time = 0;
                        // Polls every 50 ms for at most 8000 ms, which is 160 checks. If the data
                        // is still not loaded by then, the wait ends by throwing RuntimeException.
                        while (!ResourceFlag.isOthersLoaded && total_elapsed_time < 8000) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            total_elapsed_time += 50;
                        }
                        if (total_elapsed_time >= 8000) {
                            AppData.logError(AppData.logTag, "lang data waiting error!");
                            throw new RuntimeException();
                        }
                    }
                },
        new Runnable() {
            @Override
            public void run() {
                ocr_controller.start_recognize();
            }
        });
    }

    /**
     * Each call handles exactly one image and is chained: it is called again from the handler when
     * that image finishes or fails.
     */
    private void start_filter_process(int start_id){
        current_image_id=start_id;
        // The toolbar shows current_image_id as the processed count, because every index below it
        // is done.
        if(current_image_id >0)update_toolbar();
        // This check must come before any use of items[current_image_id], because an index equal
        // to the length is out of range.
        if(current_image_id==selected_items_ids.length) {
            to_next_activity();
            return;
        }
        check_scroll_view_position(current_image_id);
        // The dialog stays in loading mode while the bitmap is read; start_ocr switches that mode
        // off.
        if(ocr_progress_dialog!=null)ocr_progress_dialog.start_add_loading_mode();
        final Runnable load_img_from_FS_task = new Runnable() {
            @Override
            public void run() {
                // dimensions load
                BitmapFactory.Options op = new BitmapFactory.Options();
                // Decodes the page at full resolution into a mutable bitmap, stores it in the
                // static Dimensions.bmp, then runs pre_filtering(false) on the same background
                // task.
                op.inSampleSize=1;
                op.inMutable=true;
                Dimensions.bmp = BitmapFactory.decodeFile(DocumentSession.pages.get(selected_items_ids[current_image_id]).getPath(), op);
                OCRcontrollerNew.pre_filtering(false);
            }
        };
        // do task
        load_next_image_task = taskObject.startLoadingTask(items[current_image_id], load_img_from_FS_task, new Runnable() {
            @Override
            public void run() {
                start_ocr();
            }
        }, false);
    }

    /**
     * Builds one row per pair of selected pages, which is ceil(n/2) rows. Example: 5 selected ids
     * give 3 rows, and the last row's right index 5 is not below 5, so that cell is hidden.
     */
    private void build_grid(Activity activity, LinearLayout linear_layout){

        // define grid cells count
        LayoutInflater inflater;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        boolean is2_div=(((selected_items_ids.length%2)==0)?true:false);
        int items_count1 = (is2_div?(selected_items_ids.length/2):(selected_items_ids.length/2+1));

        // populate grid cells
        for(int i = 0; i< items_count1; ++i){
            LinearLayout layer = (LinearLayout)inflater.inflate( R.layout.ocr_process_grid_layer, null);
            linear_layout.addView(layer, i);
            RelativeLayout left_item=((RelativeLayout)layer.findViewById(R.id.left_item));
            RelativeLayout right_item=((RelativeLayout)layer.findViewById(R.id.right_item));
            OCRProgressGridImageView left_iv=(OCRProgressGridImageView) left_item.findViewById(R.id.iv);
            OCRProgressGridImageView right_iv=(OCRProgressGridImageView) right_item.findViewById(R.id.iv);

            int left_id=2*i;
            int right_id=2*i+1;
            items[left_id]=left_iv;

            Bitmap temp_bmp = DocumentSession.pages.get(selected_items_ids[left_id]).getBitmap();
            items[left_id].setImageBitmap(temp_bmp);

            // INVISIBLE rather than GONE, so the empty right cell still takes its space in the
            // row.
            if(right_id >=selected_items_ids.length) { // stub cell
                right_item.setVisibility(View.INVISIBLE);
                continue;
            }
            items[right_id]=right_iv;
            temp_bmp = DocumentSession.pages.get(selected_items_ids[right_id]).getBitmap();
            items[right_id].setImageBitmap(temp_bmp);
        }

    }

    /**
     * Called after the user confirms cancelling: the dialog closes first, then the home path
     * cancels recognition.
     */
    private void cancel_ocr_and_go_back(){
        ocr_progress_dialog.dismiss();
        home_btn_implementation();
    }

    private void setListeners(){
        if(toolbar_tv!=null)toolbar_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_btn_implementation();
            }
        });
    }

    /**
     * Passes every selected id to the editor and finishes, so going back does not return to this
     * screen.
     */
    private void to_next_activity(){
        Intent intent = new Intent(MultyOCRProcessActivity.this, EditOCRTextActivity.class);
        intent.putExtra("ocr text", utf8String);
        intent.putExtra("ocr text id", 0);
        intent.putExtra("came from", MultyOCRProcessActivity.class.getSimpleName());
        intent.putExtra("ocr multy ids", selected_items_ids);
        startActivity(intent);
        finish();
    }

    /**
     * Without a controller it just finishes. Otherwise it force-cancels the current image, closes
     * the dialog, and waits at most 5000 ms, polling every 100 ms, for a still-running image load
     * before finishing.
     */
    private void home_btn_implementation(){
        if(ocr_controller==null){
            finish();
            return;
        }
        ocr_controller.force_cancel(items[current_image_id], new Runnable() {
            @Override
            public void run() {
                ocr_progress_dialog.dismiss();
                // wait current img loading
                if(!load_next_image_task.running) finish();
                else LoadingUtils.runWithLoadingView(items[current_image_id], new Runnable() {
                    @Override
                    public void run() {
                        long total_elapsed_time=0;
                        while (load_next_image_task.running && total_elapsed_time<5000){
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            total_elapsed_time+=100;
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, R.string.messagePDFsaveWaitCancel);
            }
        });
    }

    /**
     * After force-cancelling the current image it opens the editor with the full
     * selected_items_ids, including pages not yet processed.
     */
    private void stop_ocr_and_go_next(){
        if(ocr_controller==null){
            finish();
        }
        if(ocr_controller.mStopped){
            finish();
        }
        ocr_controller.force_cancel(items[current_image_id], new Runnable() {
            @Override
            public void run() {
                to_next_activity();
            }
        });
    }

    private void update_toolbar() {
        getSupportActionBar().setTitle(current_image_id +" "+getString(R.string.ocr_image_processed));
    }

    /**
     * The dialog's starting values come from current_image_id and the given local progress. Its
     * back key, cancel button and stop button each ask for confirmation first.
     */
    private DoubleProgressDialog init_progress_dialog(int current_global_progress, int current_local_progress){
        DoubleProgressDialog progress_dialog = new DoubleProgressDialog(this);
        progress_dialog.setProgress(current_image_id, selected_items_ids.length, current_local_progress);
        progress_dialog.setMessage(getString(R.string.general_progress), getString(R.string.process)+" "+(current_image_id+1)+" "+getString(R.string.image));

        final String cancel_title = getString(R.string.messageCancelOCRtitle);
        progress_dialog.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on a back key release that was not cancelled, so one press opens one
                // confirmation; returning true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    // Once at least one image is done, the message used is the multi-image cancel
                    // text.
                    AlertDialogHelper.showTextChoiceDialog(MultyOCRProcessActivity.this, cancel_title, (current_image_id>0)?getString(R.string.cancelMultyOCR):getString(R.string.messageCancelOCRmessage), R.string.Yes, R.string.No, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancel_ocr_and_go_back();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, null);
                    return true;
                }
                return false;
            }
        });

        progress_dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogHelper.showTextChoiceDialog(MultyOCRProcessActivity.this, cancel_title, (current_image_id>0)?getString(R.string.cancelMultyOCR):getString(R.string.messageCancelOCRmessage), R.string.Yes, R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progress_dialog.dismiss();
                                cancel_ocr_and_go_back();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, null);

            }
        });
        progress_dialog.setStopListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping keeps the work already done and goes on to the editor, whereas cancel
                // goes back.
                AlertDialogHelper.showTextChoiceDialog(MultyOCRProcessActivity.this, getString(R.string.cancel_process), getString(R.string.stop_ocr), R.string.Yes, R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progress_dialog.dismiss();
                                stop_ocr_and_go_next();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, null);
            }
        });

        return progress_dialog;
    }

    /**
     * Replaces the dialog while carrying over its progress values, all under the same lock the
     * handler uses for updates.
     */
    private void reinit_progress_dialog(){
        synchronized (lock_progress_dialog){
            ocr_progress_dialog = init_progress_dialog(ocr_progress_dialog.getGeneralProgress(), ocr_progress_dialog.getLocalProgress());
            ocr_progress_dialog.getDialog().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the batch runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ocr_multy_process_activity_layout);

        // remake selected items ids
        int items_count=0;
        // Two passes turn the flags into ids: the first counts the set flags and the second fills
        // the array. Example: flags {true,false,true} give ids {0,2}.
        for(int i =0; i< selected_items_flag.length; ++i) if(selected_items_flag[i])++items_count;
        selected_items_ids=new int[items_count];
        int id=0;
        for(int i =0; i< selected_items_flag.length; ++i) {
            if(selected_items_flag[i]) {
                selected_items_ids[id] = i;
                ++id;
            }
        }
        items=new OCRProgressGridImageView[selected_items_ids.length];
        // set toolbar title
        setTitle("0 "+ getString(R.string.ocr_image_processed));
        LinearLayout linear_layout = (LinearLayout) findViewById(R.id.scroll_layout);
        build_grid(this, linear_layout);
        setListeners();

        taskObject = new LoadingUtils();

        for(int i =0; i< selected_items_flag.length; ++i) selected_items_flag[i]=true; // all true flags

        // The controller must exist before start_filter_process, whose chain ends in
        // ocr_controller.start_recognize.
        ocr_controller=new OCRcontrollerNew(mMessageReceiver, this);
        ocr_progress_dialog = init_progress_dialog(0, 0);
        ocr_progress_dialog.getDialog().show();
        start_filter_process(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while a loading view is up, routed to the cancel path while
        // recognition runs, and left to the system once the controller has stopped.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(LoadingUtils.isLoading)return true;
            if(!(ocr_controller.mStopped)){
                home_btn_implementation();
                return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ){
            case android.R.id.home:
                home_btn_implementation();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public String getScreenName() {
        return "";
    }

}

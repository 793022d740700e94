/*
 * Lets the user pick which pages to recognise from a grid of every page, built by OCRGridBuilder,
 * with the title showing the selected count. The apply button branches on that count. With none
 * selected it shows a toast; with one it opens OCRCropActivity for that page. With more it opens
 * OCRLanguageActivity and passes the flags to MultyOCRProcessActivity through its static field.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.CustomActivities.AdBannerAndToolbarActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.UI.OCRGridBuilder;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class MultyPageOCRActivity extends AdBannerAndToolbarActivity {

    private OCRGridBuilder ocrGridBuilder=new OCRGridBuilder(false);


    private void home_btn_implementation() {
        finish();
        return;
    }

    private void setListeners(){
        ((BcgButtonView)findViewById(R.id.back_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() { @Override public void onTouchUp(View v) {MultyPageOCRActivity.this.finish();} });
        ((BcgButtonView)findViewById(R.id.apply_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() { @Override public void onTouchUp(View v) {
            // A selection is required; with nothing picked, only a toast is shown.
            if(ocrGridBuilder.selected_count()==0){
                ToastHelper.showResToastOnUiWithDuration(MultyPageOCRActivity.this, R.string.nothing_to_select, Toast.LENGTH_SHORT);
                return;
            }
            if(ocrGridBuilder.selected_count()>1){
                // choose the language first
                Intent intent= new Intent(MultyPageOCRActivity.this, OCRLanguageActivity.class);
                // The "start from" extra tells the language screen this is a multi-page run;
                // request code 1 is the one onActivityResult here receives.
                intent.putExtra("start from", "multy ocr");
                startActivityForResult(intent, 1);
                // then do process

                MultyOCRProcessActivity.selected_items_flag=ocrGridBuilder.getFlagsArray();
                // MultyOCRProcessActivity reads selected_items_flag in its onCreate, so the flags
                // must be set before it starts.
                MultyPageOCRActivity.this.finish();
            }
            if (ocrGridBuilder.selected_count() ==1) {
                // set selected flags array
                MultyOCRProcessActivity.selected_items_flag=ocrGridBuilder.getFlagsArray();
                // find id;
                int id=0;
                // Keeps the last set index; with exactly one selection that is the only one.
                // Example: flags {false,true,false} give id 1.
                for(int i=0; i<MultyOCRProcessActivity.selected_items_flag.length; ++i) if(MultyOCRProcessActivity.selected_items_flag[i])id=i;
                // start single ocr process
                start_ocr_btn_implementation(id);
            }
            }
        });
        ((BcgButtonView)findViewById(R.id.more_btn)).setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View view) {
                // Toggles the selection: if every item is selected it clears them all, otherwise
                // it selects all.
                if(ocrGridBuilder.selected_count()==ocrGridBuilder.getAllItems().length) {ocrGridBuilder.reset_all();}
                else {ocrGridBuilder.select_all();}
                update_title();
            }
        });
    }

    public static Activity THIS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_multy_activity_layout);

        // adjust bottom layout height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        LinearLayout bottom_linear_layout = (LinearLayout) findViewById(R.id.bottom_layout);
        // The bottom panel height is the screen height times
        // CameraAlrenoActivity.bottomPanelRatio, truncated to whole pixels.
        RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (height * CameraAlrenoActivity.bottomPanelRatio));
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottom_linear_layout.setLayoutParams(rl_lp);

        setListeners();

        // Ids are the page positions 0 to size-1, so every page of the session appears in the
        // grid.
        int[] all_image_ids=new int[DocumentSession.pages.size()];
        for(int i =0; i< all_image_ids.length; ++i)all_image_ids[i]=i;

        ocrGridBuilder.build_grid(this, (LinearLayout) findViewById(R.id.scroll_layout), all_image_ids, new OCRGridBuilder.OnClickListenerCustom() {
            @Override
            public void onClick(int pos, int cnt) {
                // Each tap on a cell refreshes the selected count in the title.
                update_title();
            }
        });

        ocrGridBuilder.update_all_items();

        update_title();

        THIS=this;
    }

    private void update_title() {
        setTitle(ocrGridBuilder.selected_count()+" "+getString(R.string.image)+" "+getString(R.string.selected));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result_data){
        super.onActivityResult(requestCode, resultCode, result_data);
        AppData.logError(AppData.logTag, "onActivityResult ("+ MultyPageOCRActivity.class.getSimpleName()+")");

        // Returning from the language screen re-syncs the grid selection and then the title.
        ocrGridBuilder.update_selected_items();
        update_title();

        return;
    }

    private void start_ocr_btn_implementation(int id) {

        Intent intent;
        // A single page skips the batch screen and goes straight to cropping, with its file path
        // and page id.
        String path = DocumentSession.pages.get(id).getPath();
        intent = new Intent(MultyPageOCRActivity.this, OCRCropActivity.class);
        intent.putExtra("ocr crop original image", path);
        intent.putExtra("image id", id);
        startActivity(intent);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_multy_ocr, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ){
            // Home returns at once; select_all and reset both break out so the title is refreshed
            // after the selection changes.
            case android.R.id.home: home_btn_implementation(); return true;
            case R.id.select_all: ocrGridBuilder.select_all(); break;
            case R.id.reset: ocrGridBuilder.reset_all(); break;
            default: return super.onOptionsItemSelected(item);
        }
        update_title();
        return true;
    }

}

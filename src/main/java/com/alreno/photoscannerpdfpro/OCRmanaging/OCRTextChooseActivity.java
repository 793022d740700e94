/*
 * Lets the user tick OCR text files in a grid and opens the text editor with the chosen ids. The
 * ids arrive as an int array under OCR_FILES_IDS, the grid is built from them, and each tap, reset
 * or select-all refreshes the count in the title. Apply refuses an empty selection; otherwise
 * to_next_activity keeps the ids whose grid flag is set and passes them on, together with
 * placeholder text and a placeholder id.
 */
package com.alreno.photoscannerpdfpro.OCRmanaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.CustomActivities.AdBannerAndToolbarActivity;
import com.alreno.photoscannerpdfpro.EditOCRTextActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.OCRGridBuilder;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

public class OCRTextChooseActivity extends AdBannerAndToolbarActivity {

    private int[] files_ids;
    public static final String OCR_FILES_IDS = "files ids";

    private OCRGridBuilder ocrGridBuilder = new OCRGridBuilder(false);

    private void home_btn_implementation(){
        finish();
    }

    private void setListeners(){
        findViewById(R.id.apply_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ocrGridBuilder.selected_count() == 0) {
                    ToastHelper.showResToastOnUiWithDuration(OCRTextChooseActivity.this,
                            R.string.nothing_to_select, Toast.LENGTH_SHORT);
                    return;
                }

                to_next_activity();
            }
        });
    }

    private void to_next_activity(){
        // Flags are matched to files_ids by index and copied in order: ids {4, 9, 12} with flags
        // {true, false, true} give {4, 12}. The array length comes from selected_count, so it must
        // agree with the number of true flags.
        int[] ids = new int[ocrGridBuilder.selected_count()];
        boolean[] flags = ocrGridBuilder.getFlagsArray();
        int j = 0;
        for (int i = 0; i < files_ids.length; i++)
            if(flags[i])
                ids[j++] = files_ids[i];
        Intent intent = new Intent(this, EditOCRTextActivity.class);

        //fill intent
        intent.putExtra("ocr text", " ");
        intent.putExtra("ocr text id", 0);
        intent.putExtra("came from", MultyOCRProcessActivity.class.getSimpleName());
        intent.putExtra("ocr multy ids", ids);


        //start intent
        startActivity(intent);
        finish();
    }

    private void update_title(){
        // Called after every change to the selection, so the count in the title stays current.
        getSupportActionBar().setTitle(ocrGridBuilder.selected_count()+" .txt files selected");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_multy_activity_layout);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            files_ids = extras.getIntArray(OCR_FILES_IDS);
        } else
            finish();

        setListeners();

        ocrGridBuilder.build_grid(this, (LinearLayout)findViewById(R.id.scroll_layout), files_ids, new OCRGridBuilder.OnClickListenerCustom() {
            @Override
            public void onClick(int flag, int index) {
                update_title();
            }
        });

        // Refreshes every grid item once after building, before the first title update.
        ocrGridBuilder.update_all_items();

        update_title();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_multy_ocr, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Respond to the action bar's Up/Home button
                home_btn_implementation();
                return true;
            case R.id.reset:
                ocrGridBuilder.reset_all();
                update_title();
                return true;
            case R.id.select_all:
                ocrGridBuilder.select_all();
                update_title();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

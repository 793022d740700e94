/*
 * Fills a vertical LinearLayout with rows of two selectable page thumbnails and tracks which of
 * them are selected. build_grid must run first, because it stores the page indexes and the
 * listener and creates all_items and selected_items, which the other methods index by grid
 * position. A tap flips that position's flag, redraws the item with check_item_state and reports
 * the new selected count to the listener. The bulk methods rewrite every flag and redraw each
 * item. With OCR checking on, pages that already have OCR text start unselected and show a status
 * label.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;

public class OCRGridBuilder {

    public interface OnClickListenerCustom
    {
        void onClick(int selected_number, int selected_page_index);
    }

    private RelativeLayout[] all_items;
    /**
     * Parallel to all_items: entry i is true when grid position i is selected.
     */
    private boolean[] selected_items;
    private OnClickListenerCustom clickListenerCustom = null;
    private boolean with_ocr_files_checking = false;
    /**
     * Maps grid position to the page index used for thumbnails and OCR lookups.
     */
    private int[] page_indexes;

    public OCRGridBuilder(boolean with_ocr_files_checking) {
        this.with_ocr_files_checking = with_ocr_files_checking;
    }

    /**
     * Redraws one item from its flag: a selected item shows the check overlay at full opacity,
     * others hide it at half opacity.
     */
    private void check_item_state(int at_index) {
        View new_item = all_items[at_index];

        new_item.findViewById(R.id.check_rl).setVisibility(selected_items[at_index] ? View.VISIBLE : View.INVISIBLE);
        new_item.findViewById(R.id.iv).setAlpha(selected_items[at_index] ? 1.f : 0.5f);

        if(with_ocr_files_checking){
            // Looked up by the page index from page_indexes, not by grid position.
            boolean ocr_existed = AppFolders.ocrTextExists(page_indexes[at_index]);
            if(ocr_existed) new_item.findViewById(R.id.state_ocr_tv).setVisibility(View.VISIBLE);
            // This method only ever makes the label visible; it gets the translucent background
            // just while the item is selected.
            if(ocr_existed && selected_items[at_index]) new_item.findViewById(R.id.state_ocr_tv).setBackgroundColor(Color.parseColor("#66000000"));
            else new_item.findViewById(R.id.state_ocr_tv).setBackgroundColor(Color.TRANSPARENT);
        }
    }
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The grid position is recovered from the 1-based number label set in build_grid, so a
            // label "4" gives position 3.
            int this_index = Integer.valueOf(((TextView) v.findViewById(R.id.number_tv)).getText().toString()) - 1;

            selected_items[this_index] = !selected_items[this_index];

            check_item_state(this_index);
            // The second argument is the grid position, not the value from page_indexes.
            clickListenerCustom.onClick(selected_count(), this_index);
        }
    };
    /**
     * Shows the already-have-OCR text when the page has OCR output; otherwise it hides the label.
     */
    private void check_oct_tv(TextView ocr_tv, int curr_index) {
        if(AppFolders.ocrTextExists(curr_index)) {
            ocr_tv.setText(R.string.already_have_ocr_file);
            ocr_tv.setBackgroundColor(Color.TRANSPARENT);
        } else ocr_tv.setVisibility(View.INVISIBLE);
    }
    public void build_grid(Activity context, LinearLayout base_ll, int[] page_indexes, OnClickListenerCustom listenerCustom){
        int pages_count = page_indexes.length;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clickListenerCustom = listenerCustom;
        this.page_indexes = page_indexes;

        // selected items
        selected_items = new boolean[pages_count];
        // Without OCR checking every page starts selected; with it, only pages lacking OCR text
        // do.
        for(int i = 0; i<selected_items.length; i++) selected_items[i] = !with_ocr_files_checking || !AppFolders.ocrTextExists(page_indexes[i]);

        all_items = new RelativeLayout[pages_count];

        boolean even = (pages_count % 2 == 0);
        // Rows round up, so an odd count gets a last row with one item: 5 pages give 5/2+1 = 3
        // rows.
        int rows = even ? pages_count/2 : pages_count/2+1;

        for(int i = 0; i<rows; i++){
            // create new layer
            LinearLayout current_base_layer = (LinearLayout) inflater.inflate(R.layout.ocr_grid_layer, null);
            base_ll.addView(current_base_layer, i);

            final RelativeLayout left_item = (RelativeLayout) current_base_layer.findViewById(R.id.left_item), right_item = (RelativeLayout) current_base_layer.findViewById(R.id.right_item);
            left_item.setOnClickListener(clickListener);
            right_item.setOnClickListener(clickListener);

            final ImageView left_iv = (ImageView)left_item.findViewById(R.id.iv), right_iv = (ImageView)right_item.findViewById(R.id.iv);

            // Row i holds positions 2i and 2i+1, whose labels are 2i+1 and 2i+2, so row 1 shows
            // "3" and "4".
            int left_id = 2*i, right_id = 2*i+1;

            ((TextView)left_item.findViewById(R.id.number_tv)).setText(String.valueOf(right_id));
            ((TextView)right_item.findViewById(R.id.number_tv)).setText(String.valueOf(right_id + 1));

            TextView left_ocr_tv = (TextView)left_item.findViewById(R.id.state_ocr_tv), right_ocr_tv = (TextView)right_item.findViewById(R.id.state_ocr_tv);

            // The label moves up by a share of the screen width: at 1000 px wide the offset is
            // -0.5 * 1000 * 1.4142 * 0.2, about -141 px.
            left_ocr_tv.setTranslationY((float)-0.5*displayMetrics.widthPixels * 1.4142f * 0.2f);
            right_ocr_tv.setTranslationY((float)-0.5*displayMetrics.widthPixels * 1.4142f * 0.2f);

            // The right label is set later, once a page is known to exist for that slot.
            if(with_ocr_files_checking) check_oct_tv(left_ocr_tv, page_indexes[left_id]);
            else {
                left_ocr_tv.setVisibility(View.INVISIBLE);
                right_ocr_tv.setVisibility(View.INVISIBLE);
            }

            // set iv
            left_iv.setImageBitmap(DocumentSession.pages.get(page_indexes[left_id]).getThumbnail());
            // Since 2i is always below pages_count, every left slot has a page, and with the else
            // branch below no entry of all_items stays null.
            all_items[left_id] = left_item;

            // Only the last row of an odd count gets here: with 5 pages, row 2 has right_id 5, so
            // its right slot is hidden.
            if(right_id >= pages_count) right_item.setVisibility(View.INVISIBLE);
            else {
                all_items[right_id] = right_item;
                right_iv.setImageBitmap(DocumentSession.pages.get(page_indexes[right_id]).getThumbnail());
                if(with_ocr_files_checking) check_oct_tv(right_ocr_tv, page_indexes[right_id]);
            }

        }
    }

    /**
     * Sets every flag to flag and redraws each item by the same rules as check_item_state,
     * including the OCR label.
     */
    public void checkAllItems(boolean flag){
        for(int i = 0; i<all_items.length; i++){
            View current_item = all_items[i];
            if(flag){
                current_item.findViewById(R.id.check_rl).setVisibility(View.VISIBLE);
                current_item.findViewById(R.id.iv).setAlpha(1.f);
                selected_items[i] = true;
            } else {
                current_item.findViewById(R.id.check_rl).setVisibility(View.INVISIBLE);
                current_item.findViewById(R.id.iv).setAlpha(0.5f);
                selected_items[i] = false;
            }
            if(with_ocr_files_checking) {
                boolean ocr_existed = AppFolders.ocrTextExists(page_indexes[i]);
                if(ocr_existed) current_item.findViewById(R.id.state_ocr_tv).setVisibility(View.VISIBLE);
                if(ocr_existed && selected_items[i]) current_item.findViewById(R.id.state_ocr_tv).setBackgroundColor(Color.parseColor("#66000000"));
                else current_item.findViewById(R.id.state_ocr_tv).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public RelativeLayout[] getAllItems() {
        return all_items;
    }

    /**
     * Returns the live array, so later selection changes show up in it.
     */
    public boolean[] getFlagsArray(){
        return selected_items;
    }

    public void reset_all() {
        for(int i = 0; i<all_items.length; i++)
            selected_items[i] = false;

        update_all_items();
    }
    public void select_all() {
        for(int i = 0; i<all_items.length; i++)
            selected_items[i] = true;

        update_all_items();
    }
    public int selected_count() {
        int count = 0;
        for(int i = 0; i<selected_items.length; i++) if(selected_items[i]) count++;
        return count;
    }
    public void update_all_items() {
        for(int i = 0; i<all_items.length; i++)
            check_item_state(i);
    }
    /**
     * Restores the defaults build_grid chose, checking the OCR files again so pages processed
     * since then start unselected.
     */
    public void update_selected_items() {
        for(int i = 0; i<selected_items.length; i++)
            selected_items[i] = !with_ocr_files_checking || !AppFolders.ocrTextExists(page_indexes[i]);
        update_all_items();
    }
}

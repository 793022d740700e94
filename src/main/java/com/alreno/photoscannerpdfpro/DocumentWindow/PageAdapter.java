/*
 * Binds the open document's pages to a grid and reorders them. movePage changes both the shared
 * list and the files on disk, so the file names keep matching list positions. Each click handler
 * reads the holder's current adapter position when tapped, not the position at bind time, so it
 * stays correct after moves. Listeners set through setItemListeners take effect on the next tap,
 * as they are read at click time.
 */
package com.alreno.photoscannerpdfpro.DocumentWindow;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.DocumentWindow.dragging.OnStartDragListener;
import com.alreno.photoscannerpdfpro.PageItem;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnViewSelectedListener;

import java.io.File;
import java.util.List;

/**
 * Grid of the document's pages: a tap opens the page, the menu button opens the page menu, and
 * while DocumentActivity.movePagesActive is set a touch starts dragging the page to a new place.
 * The list is held by reference, so it must be the same object the screens change.
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {

    private final List<PageItem> pages;
    private final OnStartDragListener dragListener;
    private OnViewSelectedListener clickListener = null;
    private OnViewSelectedListener menuListener = null;

    public PageAdapter(RecyclerView rec, List<PageItem> pages, OnStartDragListener dragListener) {
        this.pages = pages;
        this.dragListener = dragListener;
    }

    public void setItemListeners(OnViewSelectedListener click, OnViewSelectedListener menu) {
        clickListener = click;
        menuListener = menu;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.page_grid_item_3, parent, false);
        final PageViewHolder holder = new PageViewHolder(cardView);

        // Handlers are attached once per holder. Taps are ignored when the holder has no position,
        // as during a layout change.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (clickListener != null && position != RecyclerView.NO_POSITION)
                    clickListener.onViewSelected(position, v);
            }
        });
        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (menuListener != null && position != RecyclerView.NO_POSITION)
                    menuListener.onViewSelected(position, v);
            }
        });
        cardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch-down, so the card's tap handler does not fire
                // while pages are being moved.
                if (DocumentActivity.movePagesActive && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragListener.startDrag(holder);
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        PageItem page = pages.get(position);
        holder.numberView.setText(page.getPageNumber());
        // Falls back to the full page bitmap when no thumbnail is loaded.
        holder.iconView.setImageBitmap(page.getThumbnail() != null ? page.getThumbnail() : page.getBitmap());
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Moves the page at from to position to, and renumbers the files of every page in between
     * (image, thumbnail, original and OCR text) so their names keep matching their positions.
     */
    public void movePage(int from, int to) {
        // Equal, negative or out-of-range positions leave the list and the files untouched.
        if (from == to || from < 0 || to < 0 || from >= pages.size() || to >= pages.size())
            return;
        // Every page between the two positions shifts by one. For example, moving 1 to 3 turns old
        // indexes [0,1,2,3] into [0,2,3,1], so positions 1 to 3 all need renaming.
        pages.add(to, pages.remove(from));
        int lo = Math.min(from, to), hi = Math.max(from, to);

        // Through temporary names first, so that no file overwrites one not yet moved.
        for (int i = lo; i <= hi; i++) {
            PageItem page = pages.get(i);
            // getIndex still gives the old file number in both loops, since setIndex only runs at
            // the end of the second loop.
            int old = page.getIndex();
            // The image and thumbnail come from the page's stored paths. The original and OCR text
            // files are found by index, and renameTo's results are not checked.
            new File(page.getImagePath()).renameTo(new File(AppFolders.currentDocumentPath + String.format("tmp%03d.jpg", old)));
            new File(page.getThumbnailPath()).renameTo(new File(AppFolders.currentDocumentPath + String.format("tmpth%03d.jpg", old)));
            new File(AppFolders.originalDir + String.format("%03d.jpg", old)).renameTo(new File(AppFolders.originalDir + String.format("tmp%03d.jpg", old)));
            new File(AppFolders.getOcrTextPath(old)).renameTo(new File(AppFolders.ocrTextDir + String.format("tmp%03d.txt", old)));
        }
        // Continuing the example, tmp002 becomes 001, tmp003 becomes 002 and tmp001 becomes 003.
        for (int i = lo; i <= hi; i++) {
            PageItem page = pages.get(i);
            int old = page.getIndex();
            String image = AppFolders.currentDocumentPath + String.format("tmp%03d.jpg", old);
            String thumb = AppFolders.currentDocumentPath + String.format("tmpth%03d.jpg", old);
            String original = AppFolders.originalDir + String.format("tmp%03d.jpg", old);
            String ocr = AppFolders.ocrTextDir + String.format("tmp%03d.txt", old);
            new File(image).renameTo(new File(AppFolders.currentDocumentPath + String.format("%03d.jpg", i)));
            new File(thumb).renameTo(new File(AppFolders.currentDocumentPath + String.format("th%03d.jpg", i)));
            new File(original).renameTo(new File(AppFolders.originalDir + String.format("%03d.jpg", i)));
            new File(ocr).renameTo(new File(AppFolders.getOcrTextPath(i)));
            // Only the image path, thumbnail path and index are stored on the page. The original
            // and OCR files are reached by index alone.
            page.setImagePath(AppFolders.currentDocumentPath + String.format("%03d.jpg", i));
            page.setThumbnailPath(AppFolders.currentDocumentPath + String.format("th%03d.jpg", i));
            page.setIndex(i);
        }
        // Only the moved item is animated, so the numbers on the other cards stay stale until they
        // are rebound.
        notifyItemMoved(from, to);
    }

    /**
     * Holds the page card's views.
     */
    public static class PageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per card so that binding does not search the view tree again.
         */
        public ImageView iconView;
        public TextView numberView;
        public View menuView;

        public PageViewHolder(CardView v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.icon_iv);
            numberView = (TextView) v.findViewById(R.id.number_tv);
            menuView = v.findViewById(R.id.more_btn);
        }
    }
}

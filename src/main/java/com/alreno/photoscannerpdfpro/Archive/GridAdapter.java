/*
 * Binds a list of documents to grid cards in a RecyclerView; each card shows the name, thumbnail,
 * page count and label, with the part of the name matching the ArchiveActivity search query
 * highlighted. A card tap is turned into an adapter position and handed to the listener set
 * through setListeners. A tap on the card's add area opens ArchiveActivity's item menu for that
 * document. The list is kept by reference, not copied.
 */
package com.alreno.photoscannerpdfpro.Archive;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnViewSelectedListener;
import com.alreno.photoscannerpdfpro.Document;

import java.util.List;

public class GridAdapter extends RecyclerView.Adapter{

    /**
     * Null until setListeners runs; card taps are ignored while it is null.
     */
    private OnViewSelectedListener clickListener = null;
    private OnViewSelectedListener addListener = null;

    /**
     * Maps a tapped card back to its adapter position.
     */
    RecyclerView recyclerView;

    List<Document> documents;

    public GridAdapter(RecyclerView rec, List<Document> docums){
        this.documents = docums;
        this.recyclerView = rec;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GridViewHolder) holder, position);
    }



    @Override
    public int getItemCount() {
        return documents.size();
    }

    /**
     * Click listeners are attached once per holder and look up the position at tap time, so a
     * recycled card reports the item it currently shows.
     */
    public GridViewHolder createHolder(ViewGroup parent, int viewType){

        CardView cardView = (CardView)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.archive_grid_item_3, parent, false);

        GridViewHolder holder = new GridViewHolder(cardView);

        cardView.setOnClickListener(itemClickListener);
        holder.addLayout.setOnClickListener(addClickListener);

        return holder;
    }
    /**
     * Highlight example: the name "Invoice" and the query "VOI" match case-insensitively at index
     * 2, so the span covers 2 to 5, the letters "voi".
     */
    public void bindItem(final GridViewHolder holder, int position) {


        Document current = documents.get(position);
        String oFullName = current.getName();
        String search="";
        // When ArchiveActivity has no search view, or its query is empty, the plain name is shown.
        if(ArchiveActivity.searchView!=null) {
            search = ArchiveActivity.searchView.getQuery().toString();
            if(search.length()>0){
                int from_ = oFullName.toLowerCase().indexOf(search.toLowerCase());
                int to_ = search.length()+from_;
                Spannable word = new SpannableString(oFullName);
                word.setSpan(new BackgroundColorSpan(holder.iconView.getResources().getColor(R.color.new_accent)), from_, to_,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(word);
            }
            else {
                holder.nameView.setText(oFullName);
            }
        }
        else {
            holder.nameView.setText(oFullName);
        }

        holder.iconView.setImageBitmap(documents.get(position).getBitmap());
        // The page count is held in the position field.
        holder.pagesCountView.setText(String.valueOf(current.getPosition()));
        holder.dateView.setText(String.valueOf(current.getLabel()));

    }

    /**
     * Finds the card's child views once, so binding does not search the view tree again.
     */
    public static class GridViewHolder extends  RecyclerView.ViewHolder{
        CardView cardView;
        public TextView nameView;
        public ImageView iconView;
        public ImageView addIcon;
        public RelativeLayout addLayout;
        public TextView dateView;
        public TextView pagesCountView;

        public GridViewHolder(CardView v) {
            super(v);
            cardView = v;
            iconView = (ImageView)cardView.findViewById(R.id.icon_iv);
            nameView = (TextView)cardView.findViewById(R.id.name_tv);
            addIcon = (ImageView)cardView.findViewById(R.id.add_iv);
            addLayout = (RelativeLayout)cardView.findViewById(R.id.addLayout);
            dateView = (TextView)cardView.findViewById(R.id.date_tv);
            pagesCountView = (TextView)cardView.findViewById(R.id.pages_count_tv);
        }
    }

    public void setListeners(OnViewSelectedListener cl, OnViewSelectedListener al){
        clickListener=cl;
        addListener=al;
    }


    /**
     * NO_POSITION means the card is no longer bound to an item, for example during a removal, so
     * the tap is dropped.
     */
    private  View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position=recyclerView.getChildAdapterPosition(v);
            AppData.logError(AppData.logTag,String.valueOf(position));
            if (position == RecyclerView.NO_POSITION) return;
            if (clickListener!=null) clickListener.onViewSelected(position, v);
        }
    };

    /**
     * The add area sits inside the card, so climbing parents until a CardView reaches the card the
     * adapter knows; the menu gets the view, the document name and its position.
     */
    private  View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // walk up to the card that holds the clicked view
            ViewParent cardView = v.getParent();
            while(!(cardView instanceof CardView)){
                cardView = cardView.getParent();
            }
            int position=recyclerView.getChildAdapterPosition((CardView)cardView);
            if (position == RecyclerView.NO_POSITION) return;
            ((ArchiveActivity)ArchiveActivity.appContext).showItemMenu(v, documents.get(position).getName(), position);
        }
    };


}

/*
 * Binds a list of documents to list-row cards in a RecyclerView, the single-column counterpart of
 * the grid adapter; each row shows the name with the search match highlighted, the page count, the
 * label and the thumbnail. Row taps are resolved to an adapter position at click time and passed
 * to the listener from setListeners. Taps on a row's add area open ArchiveActivity's item menu for
 * that document. The list and RecyclerView come in through the constructor and are kept by
 * reference.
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

import com.alreno.photoscannerpdfpro.Archive.interfaces.ArchiveSource;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnViewSelectedListener;
import com.alreno.photoscannerpdfpro.Document;

import java.util.List;

public class LinearAdapter extends RecyclerView.Adapter{

    /**
     * Stays null until setListeners runs; while it is null, row taps do nothing.
     */
    private OnViewSelectedListener clickListener = null;
    private OnViewSelectedListener addListener = null;

    List<Document> documents;

    /**
     * Used to turn a tapped row back into an adapter position.
     */
    public RecyclerView recyclerView;

    private final ArchiveSource sourceCallback;

    public LinearAdapter(RecyclerView rec, List<Document> docums, ArchiveSource archiveSource){
        this.documents = docums;
        this.recyclerView = rec;
        sourceCallback = archiveSource;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LinearViewHolder) holder, position);
    }



    @Override
    public int getItemCount() {
        return documents.size();
    }

    /**
     * Listeners go on once per holder rather than once per bind; because they read the position
     * when tapped, recycled rows report the item now shown.
     */
    public LinearViewHolder createHolder(ViewGroup parent, int viewType){

        CardView cardView = (CardView)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.archive_linear_item_3, parent, false);

        LinearViewHolder holder = new LinearViewHolder(cardView);

        cardView.setOnClickListener(itemClickListener);
        holder.addLayout.setOnClickListener(addClickListener);

        return holder;
    }
    /**
     * The query is matched case-insensitively: the name "Receipt" with the query "cei" gives from_
     * 2 and to_ 5, which highlights "cei".
     */
    public void bindItem(final LinearViewHolder holder, int position) {


        Document current = documents.get(position);
        String oFullName = current.getName();
        String search="";
        // A missing search view or an empty query leaves the name unhighlighted.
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
        // The page count comes from the position field, which is set by setDocumentPages or by the
        // directory scan.
        holder.pagesCountView.setText(String.valueOf(current.getPosition()));
        holder.dateView.setText(String.valueOf(current.getLabel()));
        holder.iconView.setImageBitmap(documents.get(position).getBitmap());
    }

    /**
     * Holds the row's child views so each bind skips the findViewById lookups.
     */
    public static class LinearViewHolder extends  RecyclerView.ViewHolder{
        CardView cardView;
        public TextView nameView;
        public TextView dateView;
        public TextView pagesCountView;
        public ImageView iconView;
        public ImageView addIcon;
        public RelativeLayout addLayout;

        public LinearViewHolder(CardView v) {
            super(v);
            cardView = v;
            iconView = (ImageView)cardView.findViewById(R.id.icon_iv);
            nameView = (TextView)cardView.findViewById(R.id.name_tv);
            dateView = (TextView)cardView.findViewById(R.id.date_tv);
            pagesCountView = (TextView)cardView.findViewById(R.id.pages_count_tv);
            addIcon = (ImageView)cardView.findViewById(R.id.add_iv);
            addLayout = (RelativeLayout)cardView.findViewById(R.id.addLayout);
        }


    }

    public void setListeners(OnViewSelectedListener cl, OnViewSelectedListener al){
        clickListener=cl;
        addListener=al;
    }


    /**
     * A row no longer bound to an item reports NO_POSITION, and its tap is dropped.
     */
    private  View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position=recyclerView.getChildAdapterPosition(v);
            AppData.logError("TEST",String.valueOf(position));
            if (position == RecyclerView.NO_POSITION) return;
            if (clickListener!=null) clickListener.onViewSelected(position, v);
        }
    };

    /**
     * The add area is nested in the row's CardView, so the loop stops at that card; the item menu
     * is opened on ArchiveActivity.appContext, which must be that activity for the cast to
     * succeed.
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

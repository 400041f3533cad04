/*
 * Shows CardContent rows in a RecyclerView, taking items from the InfoBase list set through
 * setmData and casting each one to CardContent. getItemViewType returns the position, so each row
 * has its own view type. onCreateViewHolder reads the item at that index to build a
 * CardContentViewHolder that holds a back reference to this adapter. A full bind sets the content,
 * position and mute state on the holder. An Integer payload only rewrites the title from the
 * item's current name. The three position fields and the element map are kept here for holders and
 * the activity to read and write through the accessors.
 */
package com.welverix.knowledgetoolkit.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.CardContent;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.ui.activity.CardContentMainActivity;
import com.welverix.knowledgetoolkit.ui.holder.CardContentViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardContentRecyclerViewAdapter extends RecyclerView.Adapter<CardContentViewHolder> {
    private LayoutInflater mInflater;
    private CardContentMainActivity parent;
    /**
     * Stays empty until setmData, because the constructor's data argument is not stored;
     * getItemCount is 0 before that.
     */
    private List<InfoBase> mData = new ArrayList<>();
    /**
     * Maps a row position to the CardContent its holder carried just before that row was rebound;
     * only the full bind writes to it.
     */
    private HashMap<Integer, CardContent> cardContentElements = new HashMap<>();

    /**
     * These three values are only stored and returned through their accessors; nothing in this
     * adapter reads them.
     */
    private int cardContentOptionPosition;
    private int cardContentPosition;
    private int cardContentQuestionPosition;

    public CardContentRecyclerViewAdapter(Context context, List<InfoBase> data) {
        // Throws ClassCastException unless the context is a CardContentMainActivity.
        this.parent = (CardContentMainActivity) context;
        this.mInflater = LayoutInflater.from(context);
    }

    public int getCardContentOptionPosition() {
        return cardContentOptionPosition;
    }

    public void setCardContentOptionPosition(int cardContentOptionPosition) {
        this.cardContentOptionPosition = cardContentOptionPosition;
    }

    public int getCardContentPosition() {
        return cardContentPosition;
    }

    public void setCardContentPosition(int cardContentPosition) {
        this.cardContentPosition = cardContentPosition;
    }

    public int getCardContentQuestionPosition() {
        return cardContentQuestionPosition;
    }

    public void setCardContentQuestionPosition(int cardContentQuestionPosition) {
        this.cardContentQuestionPosition = cardContentQuestionPosition;
    }

    public HashMap<Integer, CardContent> getCardContentElements() {
        return cardContentElements;
    }

    public void setCardContentElements(HashMap<Integer, CardContent> cardContentElements) {
        this.cardContentElements = cardContentElements;
    }

    public List<InfoBase> getmData() {
        return mData;
    }

    public void setmData(List<InfoBase> mData) {
        this.mData = mData;
    }

    public CardContentMainActivity getParent() {
        return parent;
    }

    public void setParent(CardContentMainActivity parent) {
        this.parent = parent;
    }

    // inflates the row layout from xml when needed
    @Override
    public CardContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With one view type per position, viewType is the row index, so a row at position 2
        // builds its holder from mData.get(2).
        CardContent cardContent = (CardContent) mData.get(viewType);
        View view = mInflater.inflate(R.layout.card_content_list, parent, false);

        CardContentViewHolder myViewHolder = new CardContentViewHolder(view, cardContent);
        myViewHolder.setParent(this);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CardContentViewHolder holder, int position, @NonNull List<Object> payloads) {
        if(!payloads.isEmpty()) {
            Object obj = payloads.get(0);
            if(obj instanceof Integer) {
                // The name is read from mData at bind time, so a caller can change an item's name
                // and notify with an Integer payload to update only the title.
                holder.getTitle().setText(((CardContent) mData.get(position)).getName());
                // invalidate redraws the title and requestLayout measures it again, because a
                // longer or shorter name can change its size.
                holder.getTitle().invalidate();
                holder.getTitle().requestLayout();
            }
        } else {
            // With no payload the framework's default runs, and that calls the two-argument bind
            // below.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(CardContentViewHolder holder, int position) {
        try {
            CardContent cardContent = (CardContent) mData.get(position);
            // The holder's previous content is recorded under this position before setCardContent
            // overwrites it.
            cardContentElements.put(position, holder.getCardContent());

            holder.setCardContent(cardContent);
            holder.setViewPosition(position);
            // Position and content must already be set here, because setupCardContentView is
            // called after both.
            holder.setupCardContentView();
            holder.updateMute();
        } catch (Exception e) {
            // A failed cast or holder call is only printed; the row stays as it was.
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public CardContent getItem(int id) {
        // Throws IndexOutOfBoundsException for an id outside mData and ClassCastException if the
        // item is not CardContent.
        return (CardContent) mData.get(id);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}

/*
 * Lists Card items in a RecyclerView from the InfoBase list given to setmData, casting each item
 * to Card. getItemViewType returns the position, so each row has its own view type.
 * onCreateViewHolder uses that index to look up the card passed to the new MyViewHolder. Full
 * binds set the card, position and mute state on the holder. A bind whose first payload is an
 * Integer only resets the title text from the card's current name.
 */
package com.welverix.knowledgetoolkit.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.holder.MyViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyViewHolder> {
    private LayoutInflater mInflater;
    private CardMainActivity parent;
    /**
     * Empty until setmData replaces it, because the constructor does not keep its data argument.
     */
    private List<InfoBase> mData = new ArrayList<>();
    /**
     * Written by each full bind with the holder's previous card for that position; it can be read
     * or swapped through the accessors.
     */
    private HashMap<Integer, Card> cardElements = new HashMap<>();

    public MyRecyclerViewAdapter(Context context, List<InfoBase> data) {
        // The context must be a CardMainActivity, otherwise this cast throws ClassCastException.
        this.parent = (CardMainActivity) context;
        this.mInflater = LayoutInflater.from(context);
    }

    public HashMap<Integer, Card> getCardElements() {
        return cardElements;
    }

    public void setCardElements(HashMap<Integer, Card> cardElements) {
        this.cardElements = cardElements;
    }

    public List<InfoBase> getmData() {
        return mData;
    }

    public void setmData(List<InfoBase> mData) {
        this.mData = mData;
    }

    public CardMainActivity getParent() {
        return parent;
    }

    public void setParent(CardMainActivity parent) {
        this.parent = parent;
    }

    // inflates the row layout from xml when needed
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the position, so for example the holder for row 0 starts with mData.get(0).
        Card card = (Card) mData.get(viewType);
        View view = mInflater.inflate(R.layout.card_list, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view, card);
        myViewHolder.setParent(this);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position, @NonNull List<Object> payloads) {
        if(!payloads.isEmpty()) {
            Object obj = payloads.get(0);
            // Only an Integer first payload takes this path; other non-empty payloads leave the
            // row unchanged.
            if(obj instanceof Integer) {
                holder.getTitle().setText(((Card) mData.get(position)).getName());
                holder.getTitle().invalidate();
                // The title is measured again because the new name can change its width or line
                // count.
                holder.getTitle().requestLayout();
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            Card card = (Card) mData.get(position);
            // Saves the card the holder showed before this bind under the position, then setCard
            // installs the new one.
            cardElements.put(position, holder.getCard());
            holder.setCard(card);
            holder.setViewPosition(position);
            holder.setupCardView();
            holder.updateMute();
        } catch (Exception e) {
            // Errors such as a non-Card item are printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public Card getItem(int id) {
        return (Card) mData.get(id);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}

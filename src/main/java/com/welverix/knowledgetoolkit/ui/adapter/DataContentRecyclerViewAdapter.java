/*
 * Shows mixed DataContent rows in one RecyclerView, choosing a row layout by the content's class.
 * getItemViewType returns that layout's resource id, and onCreateViewHolder inflates the id it
 * receives directly. A full bind then attaches the item, its position and a back reference to this
 * adapter on a DataContentViewHolder and asks the holder to build its view. Payload binds do no
 * work. The question-type and three position fields are only carried for other code through their
 * accessors.
 */
package com.welverix.knowledgetoolkit.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Audio;
import com.welverix.knowledgetoolkit.model.DataContent;
import com.welverix.knowledgetoolkit.model.Image;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Text;
import com.welverix.knowledgetoolkit.model.Video;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.holder.DataContentViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows mixed DataContent rows, picking a layout per content class. Each class is its own view
 * type.
 */
public class DataContentRecyclerViewAdapter extends RecyclerView.Adapter<DataContentViewHolder> {
    private LayoutInflater mInflater;
    private BaseActivity parent;
    /**
     * Filled only by setmData; the constructor ignores its data argument, so the list is empty and
     * shows no rows until then.
     */
    private List<InfoBase> mData = new ArrayList<>();
    /**
     * Each full bind puts, under that position, the DataContent its holder had before being
     * rebound.
     */
    private HashMap<Integer, DataContent> dataContentElements = new HashMap<>();

    private int cardContentOptionPosition;
    private int cardContentPosition;
    private int cardContentQuestionPosition;
    /**
     * Stored and returned through getqType and setqType only; no method here reads it.
     */
    private int qType;

    public DataContentRecyclerViewAdapter(Context context, List<InfoBase> data) {
        // Casting to BaseActivity means any activity of that type can host this adapter, and any
        // other context throws ClassCastException.
        this.parent = (BaseActivity) context;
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

    public int getqType() {
        return qType;
    }

    public void setqType(int qType) {
        this.qType = qType;
    }

    public HashMap<Integer, DataContent> getDataContentElements() {
        return dataContentElements;
    }

    public void setDataContentElements(HashMap<Integer, DataContent> dataContentElements) {
        this.dataContentElements = dataContentElements;
    }

    public List<InfoBase> getmData() {
        return mData;
    }

    public void setmData(List<InfoBase> mData) {
        this.mData = mData;
    }

    public BaseActivity getParent() {
        return parent;
    }

    public void setParent(BaseActivity parent) {
        this.parent = parent;
    }

    // inflates the row layout matching the content type
    @Override
    public DataContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the row layout of the content's class (see getItemViewType), so a holder is
        // only reused for contents of that class.
        View view = mInflater.inflate(viewType, parent, false);
        // Unlike the single-type adapters, the holder is built without an item, so the content is
        // attached only in onBindViewHolder.
        DataContentViewHolder myViewHolder = new DataContentViewHolder(view);
        myViewHolder.setParent(this);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull DataContentViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Any non-empty payload, Integer or not, skips rebinding, so the row keeps exactly what it
        // shows.
        if(!payloads.isEmpty()) {
            Object obj = payloads.get(0);
            if(obj instanceof Integer) {

            }
        } else {
            // An empty payload list goes to the default, which calls the full bind below.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    // binds the data to the view in each row
    @Override
    public void onBindViewHolder(DataContentViewHolder holder, int position) {
        try {
            DataContent dataContent = (DataContent) mData.get(position);
            // Stores the holder's earlier content under this position before setDataContent
            // replaces it; on a holder's first bind that earlier value comes from the holder
            // itself.
            dataContentElements.put(position, holder.getDataContent());
            holder.setDataContent(dataContent);
            holder.setViewPosition(position);
            // setupDataContentView runs after the content and position are set, so it can use
            // both.
            holder.setupDataContentView();
        } catch (Exception e) {
            // Exceptions from the cast or the holder are printed and swallowed, leaving the row's
            // old content in place.
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public DataContent getItem(int id) {
        // Throws IndexOutOfBoundsException or ClassCastException for a bad id or a non-DataContent
        // item.
        return (DataContent) mData.get(id);
    }

    @Override
    public int getItemViewType(int position) {
        // This cast is not inside a try, so an item that is not DataContent throws here while the
        // list is being laid out.
        DataContent dataContent = (DataContent) mData.get(position);
            // Content must be a Text, Image, Audio, Video or Others.
            if(dataContent instanceof Text) {
                // The checks run in order, so an object matching more than one class takes the
                // first layout that matches. For example, an Image at position 2 returns
                // R.layout.image_view, and onCreateViewHolder then inflates image_view for it.
                return R.layout.text_view;
            }
            else if(dataContent instanceof Image) {
                return R.layout.image_view;
            }
            else if(dataContent instanceof Audio) {
                return R.layout.audio_view;
            }
            else if(dataContent instanceof Video) {
                return R.layout.video_view;
            }
            // Any other DataContent falls through to the generic layout.
            return R.layout.other_view;
    }
}

/*
 * Feeds alert rows to a RecyclerView from a list of InfoBase items that must be Alert instances,
 * supplied through setmData. Because getItemViewType returns the position, every row is its own
 * view type. onCreateViewHolder uses that type as an index to fetch the alert for a new
 * AlertHolder, so a holder is only reused for that one position. Full binds go through
 * onBindViewHolder(holder, position), while a payload bind whose first payload is an Integer only
 * refreshes the alert view.
 */
package com.welverix.knowledgetoolkit.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.ui.activity.AlertMainActivity;
import com.welverix.knowledgetoolkit.ui.holder.AlertHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlertRecyclerViewAdapter extends RecyclerView.Adapter<AlertHolder> {
    private LayoutInflater mInflater;
    private AlertMainActivity parent;
    /**
     * Starts empty and the constructor leaves it that way, so getItemCount is 0 and no rows appear
     * until setmData is called.
     */
    private List<InfoBase> mData = new ArrayList<>();
    private HashMap<Integer, Alert> alertElements = new HashMap<>();

    public AlertRecyclerViewAdapter(Context context, List<InfoBase> data) {
        // The context must be an AlertMainActivity or this cast throws ClassCastException.
        this.parent = (AlertMainActivity) context;
        this.mInflater = LayoutInflater.from(context);
    }

    public List<InfoBase> getmData() {
        return mData;
    }

    public void setmData(List<InfoBase> mData) {
        this.mData = mData;
    }

    public AlertMainActivity getParent() {
        return parent;
    }

    public void setParent(AlertMainActivity parent) {
        this.parent = parent;
    }

    // inflates the row layout from xml when needed
    @Override
    public AlertHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType equals the row position, so for example row 4 reads mData.get(4); the cast
        // throws if that item is not an Alert.
        Alert alert = (Alert) mData.get(viewType);
        View view = mInflater.inflate(R.layout.alert_list, parent, false);
        AlertHolder myViewHolder = new AlertHolder(view, alert);
        myViewHolder.setParent(this);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull AlertHolder holder, int position, @NonNull List<Object> payloads) {
        // A non-empty payload whose first element is not an Integer changes nothing; an empty list
        // goes to super, which runs the full bind below.
        if(!payloads.isEmpty()) {
            Object obj = payloads.get(0);
            if(obj instanceof Integer) {
                holder.updateAlertView();
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(AlertHolder holder, int position) {
        try {
            Alert alert = (Alert) mData.get(position);
            // Records the alert the holder carried before this bind, which on a first bind is the
            // one given at creation, keyed by position before setAlert replaces it.
            alertElements.put(position, holder.getAlert());
            holder.setAlert(alert);
            holder.setViewPosition(position);
            holder.updateAlertView();
            holder.updateMute();
        } catch (Exception e) {
            // Any failure here, such as a non-Alert item, is only printed, and the holder keeps
            // whatever it showed before.
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public Alert getItem(int id) {
        return (Alert) mData.get(id);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}

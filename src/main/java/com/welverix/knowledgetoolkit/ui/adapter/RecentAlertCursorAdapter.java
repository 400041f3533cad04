/*
 * Binds recent-alert rows from a database Cursor, inflating the layout given to the constructor
 * for each new row. bindView lets SimpleCursorAdapter fill its from/to mapped views. It then
 * rebuilds a RecentAlert from named columns, shows the name in bold when the alert is new, and
 * shows uid as a relative time. Each built alert is cached under its cursor position, and getItem
 * returns it from that cache instead of the cursor row. The class also acts as a touch listener
 * that tints an ImageView while it is pressed.
 */
package com.welverix.knowledgetoolkit.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.RecentAlert;

import java.util.HashMap;
import java.util.Map;

public class RecentAlertCursorAdapter extends SimpleCursorAdapter implements View.OnTouchListener {
    /**
     * Overwritten by the constructor, so the default only matters before construction completes.
     */
    private int layoutLocal = R.layout.recent_alert_list;

    /**
     * Holds only rows that have been bound at least once, and is never cleared when the cursor
     * changes.
     */
    private Map<Integer, RecentAlert> recentAlertMap = new HashMap<>();

    public RecentAlertCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.layoutLocal = layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the parent but without attaching gives the row the parent's layout
        // params, and the list attaches the row itself.
        View v = inflater.inflate(layoutLocal, parent, false);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // The superclass binds the from/to columns first; the code after it then overrides
            // list_name and list_time with its own formatting.
            super.bindView(view, context, cursor);

            RecentAlert recentAlert = new RecentAlert();
            // getColumnIndexOrThrow throws when a column is missing, which skips the rest of this
            // bind, including the cache entry.
            recentAlert.setUid(cursor.getLong(cursor.getColumnIndexOrThrow("uid")));
            recentAlert.setTuid(cursor.getLong(cursor.getColumnIndexOrThrow("tuid")));
            recentAlert.setAuid(cursor.getLong(cursor.getColumnIndexOrThrow("auid")));
            recentAlert.setCcuid(cursor.getLong(cursor.getColumnIndexOrThrow("ccuid")));
            recentAlert.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            recentAlert.setIsNew(cursor.getInt(cursor.getColumnIndexOrThrow("isNew")));
            recentAlert.setHeader(cursor.getString(cursor.getColumnIndexOrThrow("header")));
            recentAlert.setFooter(cursor.getString(cursor.getColumnIndexOrThrow("footer")));

            // new alerts are shown in bold
            TextView name = view.findViewById(R.id.list_name);
            SpannableString strName = new SpannableString(recentAlert.getName());
            if(recentAlert.getIsNew() == 1) {
                // The span covers the whole name from 0 to its length; any isNew value other than
                // 1 leaves it plain.
                strName.setSpan(new StyleSpan(Typeface.BOLD), 0, recentAlert.getName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            name.setText(strName);
            TextView timestamp = view.findViewById(R.id.list_time);
            // getRelativeTimeSpanString reads uid as milliseconds since the epoch, so a uid 60,000
            // ms before now shows as about one minute ago.
            timestamp.setText(DateUtils.getRelativeTimeSpanString(recentAlert.getUid()));

            // Keyed by cursor position so that getItem(pos) finds the alert for the row at that
            // position.
            recentAlertMap.put(cursor.getPosition(), recentAlert);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getItem(int pos) {
        try {
            // Returns null for a position not yet bound, because HashMap.get returns null for a
            // missing key.
            return recentAlertMap.get(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The listener must be set on an ImageView that has a drawable; otherwise the cast
                // or getDrawable fails.
                ImageView view = (ImageView) v;
                // The fixed filter darkens the drawable while the finger is down.
                view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            // Cancel is handled with up, so the tint is removed even when the gesture is
            // interrupted.
            case MotionEvent.ACTION_CANCEL: {
                ImageView view = (ImageView) v;
                view.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            }
        }

        // Returning false leaves the event unconsumed, so the view's click handling still runs.
        return false;
    }
}

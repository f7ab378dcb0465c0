/*
 * Inflates log_cell into this row when the row is built from XML, finds its three text views once
 * and stores them in a ViewHolder set as the tag. Code that fills the row then reads getTag() and
 * does not search the views again.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

/**
 * Row for one event log. The ViewHolder is stored as the view tag.
 */
public class LogCell extends LinearLayout {

    public LogCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this row as root, the layout is attached and v is the row itself, so the lookups
        // below search the row.
        View v = inflater.inflate(R.layout.log_cell, this);

        holder = new ViewHolder();
        holder.tvDescription = (TextView) v.findViewById(R.id.tvDescription);
        holder.tvDate = (TextView) v.findViewById(R.id.tvDate);
        holder.tvTime = (TextView) v.findViewById(R.id.tvTime);

        setTag(holder);
    }

    public static class ViewHolder {
        public TextView tvDescription;
        public TextView tvDate;
        public TextView tvTime;
    }

    private ViewHolder holder;
}

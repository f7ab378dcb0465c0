/*
 * Inflates one group header of the timers list and stores a ViewHolder with its name text and
 * state image as the cell's tag, so code holding the cell reaches both subviews without lookups.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

public class TimeSaverGroupCell extends LinearLayout {

    private Context context = null;

    public TimeSaverGroupCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init(){
        LayoutInflater  inflater    = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View            view        = inflater.inflate(R.layout.time_saver_group_cell, this);

        ViewHolder holder = new ViewHolder();
        holder.tvGroupName  = (TextView)view.findViewById(R.id.tvGroup);
        holder.imgState     = (ImageView) view.findViewById(R.id.imgState);

        // The tag is set once here, so getTag on this cell returns this holder.
        this.setTag(holder);
    }

    public static class ViewHolder{
        public TextView tvGroupName = null;
        public ImageView imgState = null;
    }
}

/*
 * Inflates one child row of the timers list and builds a ViewHolder holding its caption, client,
 * matter, chronometer, state image and two layouts, stored as this cell's tag. Clicks anywhere on
 * the row go to the timer listener and clicks on the caption layout go to the caption listener.
 * Each listener receives the holder, so the receiver can read its uid and positions.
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

public class TimeSaverChildCell extends LinearLayout {

    /**
     * Kept for init, which uses it to get the LayoutInflater.
     */
    private Context                                   context         = null;
    private TimeSaverView.OnChildTimerClickListener   timerListener   = null;
    private TimeSaverView.OnChildCaptionClickListener captionListener = null;

    public TimeSaverChildCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init(){
        LayoutInflater  inflater    = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View            view        = inflater.inflate(R.layout.time_saver_child_cell, this);
        
        // Declared final so the click listeners can capture it. Both listeners hand over this same
        // instance, so they see whatever uid and positions are written into it later.
        final ViewHolder  holder = new ViewHolder();
        holder.tvCaption    = (TextView)view.findViewById(R.id.tvCaption);
        holder.tvClient     = (TextView)view.findViewById(R.id.tvClient);
        holder.tvMatter     = (TextView)view.findViewById(R.id.tvMatter);
        holder.chTime       = (FormattedChronometer)view.findViewById(R.id.chTime);
        holder.imgState     = (ImageView)view.findViewById(R.id.imgState);
        holder.layCaption   = (LinearLayout)view.findViewById(R.id.layCaption);
        holder.layTime      = (LinearLayout)view.findViewById(R.id.layTime);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listener fields are read at click time, so a listener set after construction
                // still works, and a null listener ignores the click.
                if (timerListener != null)
                    timerListener.onTimerClick(holder);
            }
        });
        // As a clickable child, the caption layout takes taps in its own area, so those taps reach
        // the caption listener rather than the row's timer listener.
        holder.layCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captionListener != null)
                    captionListener.onCaptionClick(holder);
            }
        });
        
        this.setTag(holder);
    }
    
    public void setOnTimerClickListener(TimeSaverView.OnChildTimerClickListener l){
        timerListener   = l;   
    }

    public void setOnCaptionClickListener(TimeSaverView.OnChildCaptionClickListener l){
        captionListener = l;
    }

    public static class ViewHolder{
        public String               uid             = null;
        public TextView             tvCaption       = null;
        public TextView             tvClient        = null;
        public TextView             tvMatter        = null;
        public FormattedChronometer chTime          = null;
        public ImageView            imgState        = null;
        public LinearLayout         layCaption      = null;
        public LinearLayout         layTime         = null;

        /**
         * -1 marks a position not yet assigned; uid likewise stays null until something sets it.
         */
        public int groupPosition = -1;
        public int childPosition = -1;
    }
}

/*
 * Inflates a narrative row with a caption and a single-line detail text. Both views, plus a slot
 * for a narrative id, go into a ViewHolder set as this view's tag for binding code to fill.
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
 * @brief View for narrative item
 *
 */
public class NarrativeCell extends LinearLayout
{
    private ViewHolder holder;
    
    /**
     * @class ViewHolder
     * @brief ViewHolder for element cell
     */
    public static class ViewHolder {
        public TextView tvCaption;
        public TextView tvDetail;
        /**
         * Not set here; the code that binds the row fills it.
         */
        public String narrativeId;
    }
    
    public NarrativeCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        
        View view = inflater.inflate(R.layout.narrative_cell, this);
        
        holder = new ViewHolder(); //it holds info about the controls
        
        holder.tvCaption = (TextView)view.findViewById(R.id.tvCaption);
        holder.tvDetail = (TextView)view.findViewById(R.id.tvDetail);
        // Single-line mode keeps the detail to one line in the row, however long the text is.
        holder.tvDetail.setSingleLine(true);
        setTag(holder);
    }

}

/*
 * Inflates one row of a conflict list and attaches a ViewHolder as the row's tag, so code that
 * reuses the row can reach its text views without looking them up again. The two field labels get
 * translated captions followed by a colon.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

public class ConflictEntryCell extends LinearLayout {


    public ConflictEntryCell(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	initControl();
    }

    private void initControl() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.entry_conflict_cell, this);

		if ( holder == null ) 
			holder = new ViewHolder();
		
        holder.tvCaption = (TextView) v.findViewById(R.id.tvCaption);
        holder.tvLocalValue = (TextView) v.findViewById(R.id.tvLocalEntryValue);
        holder.tvServerValue = (TextView) v.findViewById(R.id.tvServerEntryValue);
        holder.tvServerLabel = (TextView) v.findViewById(R.id.tvServerEntryLabel);
        // Both label views are checked for null, so a layout without them still works. The caption
        // and value views get no text here.
        if (holder.tvServerLabel != null) {
        	holder.tvServerLabel.setText(
        			TranslationsManager.getInstance().getTString(
    						TranslationCaptions.CONFLICT_SERVER_FIELD_CAPTION) + ":");
        }

        holder.tvLocalLabel = (TextView) v.findViewById(R.id.tvLocalEntryLabel);
        if (holder.tvLocalLabel != null){
        	holder.tvLocalLabel.setText(
        			TranslationsManager.getInstance().getTString(
    						TranslationCaptions.CONFLICT_LOCAL_FIELD_CAPTION) + ":");
        }
	        
		this.setTag(holder);
	}

    public static class ViewHolder {
        public TextView tvCaption;
        public TextView tvLocalValue;
        public TextView tvServerValue;
        public TextView tvLocalLabel;
        public TextView tvServerLabel;
        /**
         * The entry ids are not set in this class; they travel with the tag.
         */
        public String localEntryId;
        public String serverEntryId;
    }

    private ViewHolder holder;
}

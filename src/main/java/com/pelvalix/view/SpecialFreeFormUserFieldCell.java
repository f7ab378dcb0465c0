/*
 * Shows a caption and free text in a row, and edits that text in a two-button dialog opened by
 * tapping the row or the value. The text passes through unchanged: setValue shows it, and
 * saveValue hands the displayed text and the row position to the listener. If setMaxLength was
 * given a positive length before the tap, the dialog field accepts at most that many characters.
 * Only the OK button copies the dialog text back and saves it.
 */
package com.pelvalix.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;

public class SpecialFreeFormUserFieldCell extends LinearLayout implements IUserFieldCell, View.OnClickListener {
	public static class ViewHolder implements UserFieldValCell.IViewHolder {
		public TextView tvCaption;
		public EditText edValue;
	}
	
	private TextView captionTv;
	/**
	 * Display only; editing happens in the dialog.
	 */
	private TextView editText;
	private OnUserFieldChangedListener listener = null;
	private int position;
	/**
	 * Defaults to -1; any value of 0 or less leaves the input length unlimited.
	 */
	private int maxLength = -1;
	private Context context;
	
	public SpecialFreeFormUserFieldCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.user_field_freeform_cell_for_entry, this);
        captionTv = (TextView) view.findViewById(R.id.tvCaption);
        editText = (TextView) view.findViewById(R.id.edValue);
        editText.setOnClickListener(this);
        LinearLayout lay = (LinearLayout) view.findViewById(R.id.special_field_layout);
        lay.setOnClickListener(this);
	}
	
	public void setCaption(String caption) {
		captionTv.setText(caption);
	}
	
	public void setValue(String value) {
		// A null value leaves the previous text in place instead of clearing it.
		if (value != null) {
		    editText.setText(value);
	    }
	}

	public String getValue() {
		return editText.getText().toString();
	}
	/**
	 * 
	 * @param position
	 *            - set item position in field list
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	/**
	 * 
	 * @return position of this custom view in field list
	 */
	public int getPosition() {
		return position;
	}
	/**
	 *  value change listener
	 * @param l
	 */
	public void setOnUserFieldChangedListener(OnUserFieldChangedListener l) {
		listener = l;
	}
	
	public void saveValue() {
		if (listener != null) {
			// Sends the displayed text as it is, including an empty string.
			listener.onChanged(position, editText.getText().toString());
		}
	}
	
	/**
	 * onClick reads this value, so it only affects dialogs opened after the call.
	 */
	public void setMaxLength(int len) {
		maxLength = len;
	}

	@Override
	public void onClick(View v) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each tap creates a new dialog view, filled with the current text and with the cursor at
		// its end.
		View view = inflater.inflate(R.layout.dialog_user_field_freeform_cell_for_entry, null);		
        final ViewHolder holder = new ViewHolder();
        holder.edValue = (EditText) view.findViewById(R.id.edValue);
        holder.edValue.setText(editText.getText());
        holder.edValue.setSelection((holder.edValue.getText()).length()); 
        
        if (maxLength > 0) {
        	InputFilter[] filterArray = new InputFilter[1];
        	filterArray[0] = new InputFilter.LengthFilter(maxLength);        	
            // setFilters replaces the field's filter list, so the length filter becomes the only
            // one on it.
            holder.edValue.setFilters(filterArray);
        }
            
		final BaseAlertDialog builder = new BaseAlertDialog(getContext(), captionTv.getText().toString(),
        		BaseAlertDialog.DialogType.BUTTON_TWO, view);
        builder.setButton(DialogInterface.BUTTON_NEGATIVE,
				TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.hideKeyboard(getWindowToken(), getContext());
						dialog.dismiss();
					}
				});
        builder.setButton(DialogInterface.BUTTON_POSITIVE,
				TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK copies the dialog text into the row before saveValue reads it; Cancel
						// and Back only close the dialog.
						editText.setText(holder.edValue.getText());
						saveValue();
						dialog.dismiss();
						Utils.hideKeyboard(getWindowToken(), getContext());
					}
				});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {            
            @Override
            public void onCancel(DialogInterface dialog) {            	
                dialog.dismiss();                
            }
        });
        holder.edValue.setOnFocusChangeListener(new OnFocusChangeListener() {
        	@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
		        	// Keeps the soft keyboard shown while the field has focus.
		        	builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
        });
        
        builder.setCancelable(true);
        // Back closes the dialog without saving, and touches outside it are ignored.
        builder.setCanceledOnTouchOutside(false);                           
        builder.show();        
	}
}

/*
 * Shows a caption and a whole-number value in a row, and edits it in a two-button dialog opened by
 * tapping the row or the value. Values stay plain longs in strings. getValidLong clamps them
 * against optional min and max bounds, both in setValue and again in saveValue, before the
 * listener gets the row position and the text. A TextWatcher in the dialog reduces typing to a
 * bare long, and only the OK button writes the result back and saves it.
 */
package com.pelvalix.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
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

public class SpecialIntFieldUserFieldCell extends LinearLayout implements IUserFieldCell, View.OnClickListener {
	public static class ViewHolder implements UserFieldValCell.IViewHolder {
		public TextView tvCaption;
		public EditText edValue;
	}
	
	private TextView captionTv;
	/**
	 * Display only; input happens in the dialog.
	 */
	private TextView editText;
	private OnUserFieldChangedListener listener = null;
	private int position;
	/**
	 * A maxValue of 0 or less means no upper bound. minValue is always applied, so with the
	 * defaults negative numbers are raised to 0.
	 */
	private long maxValue = 0;
	private long minValue = 0;
	private Context context;
	
	public SpecialIntFieldUserFieldCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.user_field_int_field_cell_for_entry, this);
        captionTv = (TextView) view.findViewById(R.id.tvCaption);
        editText = (TextView) view.findViewById(R.id.edValue);
        editText.setOnClickListener(this);
        LinearLayout lay = (LinearLayout) view.findViewById(R.id.special_field_layout);
        lay.setOnClickListener(this);
	}
	
	/**
	 * Text that cannot be parsed, including null and empty text, counts as 0 before clamping. With
	 * bounds 1 to 99, "150" gives 99 and "abc" gives 1.
	 */
	private Long getValidLong(String value) {
		Long val = 0L;
		try {
		    val = Long.parseLong(value);
		} catch (NumberFormatException nfe) {}

    	if (maxValue > 0 && val > maxValue) {
    		val = maxValue;
    	} else {
	    	if (val < minValue) {
	    		val = minValue;
	    	}    		
    	}
    	return val;		
	}
	
	public void setCaption(String caption) {
		captionTv.setText(caption);
	}
	
	public void setValue(String value) {
		// Invalid or out-of-range input is shown as the clamped number, not as the raw string.
		editText.setText(getValidLong(value).toString());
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
	
	/**
	 * 
	 * @param maxValue - set max value for this int value field
	 */
	public void setMaxValue(long maxValue) {
    	this.maxValue = maxValue;
    }
	
	/**
	 * 
	 * @param minValue - set min value for this int value field
	 */
	public void setMinValue(long minValue) {
    	this.minValue = minValue;
    }
			
	public void saveValue() {
		if (listener != null) {
			// Clamps again because, after OK, the displayed text is whatever the dialog held.
			listener.onChanged(position, getValidLong(editText.getText().toString()).toString());
		}
	}

	@Override
	public void onClick(View v) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each tap creates a new dialog view, filled with the current text and with the cursor at
		// its end.
		View view = inflater.inflate(R.layout.dialog_user_field_int_field_cell_for_entry, null);		
        final ViewHolder holder = new ViewHolder();
        holder.edValue = (EditText) view.findViewById(R.id.edValue);
        holder.edValue.setText(editText.getText());
        holder.edValue.setSelection((holder.edValue.getText()).length()); 
        
    	holder.edValue.addTextChangedListener(new TextWatcher() {
    		private String lastValue = null;
		    private String newValue = null;
		    
		    @Override
		    public void onTextChanged(CharSequence s,int start,int before,int count) {
		    	String value = s.toString();
		    	// Empty text and a doubled zero both become "0".
		    	if (value.equalsIgnoreCase("") || (value.equalsIgnoreCase("00"))) {
		    		newValue = "0";
		    	} else {
		    		Long val = 0L;
		    		try {
		    		    // Parsing strips leading zeros, so "007" becomes "7". Text that is not a
		    		    // long, such as a lone "-" or too many digits, becomes "0".
		    		    val = Long.parseLong(value);
		    		} catch (NumberFormatException nfe) {}
		    		newValue = Long.toString(val);

		    		// Writing the text back re-enters the watcher. Once the normalized text
		    		// matches the text before the change, nothing is rewritten, which ends the
		    		// nested calls. beforeTextChanged sets lastValue before this method runs.
		    		if (lastValue.equalsIgnoreCase(newValue)) {
		    			newValue = null;
		    		}
		    	}
		    }
		    
		    @Override
		    public void beforeTextChanged(CharSequence s,int start,int count,int after) {
		    	lastValue = s.toString();
		    }
		    
		    @Override
		    public void afterTextChanged(Editable s) {
		        if (newValue != null) {
		            s.replace(0, s.length(), newValue);
		        }
		    }
		});        
    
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
						// OK copies the raw dialog text into the row. saveValue sends a clamped
						// value, but the row keeps the text as typed.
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
        
        // Back closes the dialog without saving, and touches outside it are ignored.
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(false);                           
        builder.show();        
	}
}

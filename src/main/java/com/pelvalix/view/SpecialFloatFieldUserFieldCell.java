/*
 * Shows a caption and a read-only decimal value in a row, and opens a two-button dialog for
 * editing when the row or the value is tapped. Values come in and go out as whole hundredths in
 * strings. setValue divides by 100 for display, and saveValue multiplies back before passing the
 * text and the row position to the listener. Optional min and max bounds, also given in
 * hundredths, are applied in both directions through getValidDouble. A TextWatcher on the dialog
 * field reduces typing to digits with at most one point, and only the OK button copies the edited
 * text back and saves it.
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

import java.text.DecimalFormat;

public class SpecialFloatFieldUserFieldCell extends LinearLayout implements IUserFieldCell, View.OnClickListener {
	/**
	 * Holds the dialog's input field; onClick fills in only edValue.
	 */
	public static class ViewHolder implements UserFieldValCell.IViewHolder {
		public TextView tvCaption;
		public EditText edValue;
	}
	
	private TextView captionTv;
	/**
	 * Display only: editing happens in the dialog, so taps on this view open onClick.
	 */
	private TextView editText;
	private OnUserFieldChangedListener listener = null;
	private int position;
	/**
	 * Bounds are kept in units, not hundredths. A maxValue of 0 or less turns off the upper clamp,
	 * but minValue is always applied, so the default floor is 0.
	 */
	private double maxValue = .0;
	private double minValue = .0;
	private Context context;
	
	public SpecialFloatFieldUserFieldCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.user_field_float_field_cell_for_entry, this);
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
		// Falls back to the minimum when the text is not a whole number, for example null or
		// "12.5"; "1234" becomes 12.34.
		double dblValue = minValue;
		try {
			dblValue = Long.parseLong(value) / 100.0;
		} catch (NumberFormatException nfe) {}
		// Goes through a string so the same clamping that saveValue uses is applied before
		// display.
		editText.setText(formatDouble(getValidDouble(Double.toString(dblValue))));
	}

	/**
	 * Normalizes the part before the point: "007" gives "7", and empty text, non-numeric text or
	 * digits too long for a long give "0".
	 */
	private String validateIntPart(String strLong) {
		Long longVal = 0L;
		try {
			longVal = Long.parseLong(strLong.toString()); 
		} catch (NumberFormatException nfe) {}		
		return Long.toString(longVal);
	}

	private double getValidDouble(String strDbl) {
		double val = 0.0;
		try {
			val = Double.parseDouble(strDbl);
		} catch (NumberFormatException nfe) {}
		
    	// With maxValue 50.00, an entry of 75 becomes 50.00. Text that fails to parse starts at 0
    	// and is then raised to minValue if needed.
    	if (maxValue > 0 && val > maxValue) {
    		val = maxValue;
    	} else {
	    	if (val < minValue) {
	    		val = minValue;
	    	}    		
    	}
    	return val;
	}
	
	private static String formatDouble(double dblVal) {
		// Always shows two decimals. The comma swap keeps a dot separator in locales whose format
		// uses a comma, so getValidDouble can parse the text again.
		return new DecimalFormat("0.00").format(dblVal).replace(",", ".");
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
	 * @param maxValue - set max value for this float value field
	 */
	public void setMaxValue(long maxValue) {
    	this.maxValue = maxValue / 100.0;
    }
	
	/**
	 * 
	 * @param minValue - set min value for this float value field
	 */
	public void setMinValue(long minValue) {
    	this.minValue = minValue / 100.0;
    }
			
	public void saveValue() {
		// Nothing is sent without a listener. Otherwise the displayed text is clamped and scaled,
		// so "12.34" is sent as "1234", and Math.round absorbs floating error such as 1233.9999.
		if (listener != null) {
			// value is stored in hundredths
			long val = Math.round(getValidDouble(getValue()) * 100.0);
			listener.onChanged(position, Long.toString(val));
		}
	}

	@Override
	public void onClick(View v) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each tap inflates a new dialog view, fills it with the current text and places the
		// cursor at its end.
		View view = inflater.inflate(R.layout.dialog_user_field_float_field_cell_for_entry, null);		
        final ViewHolder holder = new ViewHolder();
        holder.edValue = (EditText) view.findViewById(R.id.edValue);
        holder.edValue.setText(editText.getText());
        holder.edValue.setSelection((holder.edValue.getText()).length()); 
        
    	holder.edValue.addTextChangedListener(new TextWatcher() {
    		// lastValue is the text before each change, captured in beforeTextChanged. newValue is
    		// the normalized text that afterTextChanged writes back, or null for no rewrite.
    		private String lastValue = "";
		    private String newValue = null;
		    
		    @Override
		    public void onTextChanged(CharSequence s,int start,int before,int count) {
		    	String value = s.toString();
		    	// Empty text and a doubled zero both collapse to "0".
		    	if (value.equalsIgnoreCase("") || (value.equalsIgnoreCase("00"))) {
		    		newValue = "0";
		    	} else {
			    	if (value.equalsIgnoreCase(".")) {
			    		newValue = "0.";
			    	} else {
			        	if (value.contains(".")) {
			        		// String.split drops a trailing empty piece, so "1." gives one element
			        		// and keeps its point. ".5" gives an empty first element and becomes
			        		// "0.5", and "1.2.3" falls to the last branch and becomes "0.2".
			        		String[] arr = value.split("\\.");
			        		if (arr[0] != null && arr.length == 1) {
			        			newValue = validateIntPart(arr[0]) + ".";
			        		} else if (arr[0] != null && arr.length == 2) {
			        			newValue = validateIntPart(arr[0]) + "." + arr[1];
			        		} else {
			        			newValue = "0." + arr[1];
			        		}      		
			        	} else {
			        		newValue = validateIntPart(value);
			        	}
		        	}		    		
		    	}
		    	// Writing the text back fires this watcher again. Once the normalized text equals
		    	// the text before the change, the rewrite is skipped, which ends the nested calls.
		    	// Typing "05" rewrites it to "5", and a later pass sees no difference and stops.
		    	if (lastValue.equalsIgnoreCase(newValue) && !value.equalsIgnoreCase("00") && !value.equalsIgnoreCase("")) {
		    		newValue = null;
		        }		    	

		    }
		    
		    @Override
		    public void beforeTextChanged(CharSequence s,int start,int count,int after) {
		    	lastValue = s.toString();
		    }
		    
		    @Override
		    public void afterTextChanged(Editable s) {
		        if (newValue != null) {
		            s.replace(0, s.length(), newValue, 0, newValue.length());
		        }
		    }
		});        
    
		// The dialog title is the caption currently shown in the row.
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
						// OK copies the dialog text into the row as typed, without formatting, and
						// saveValue then clamps and scales it. Cancel leaves the row untouched.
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
        // Keeps the soft keyboard shown while the field has focus.
        holder.edValue.setOnFocusChangeListener(new OnFocusChangeListener() {
        	@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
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

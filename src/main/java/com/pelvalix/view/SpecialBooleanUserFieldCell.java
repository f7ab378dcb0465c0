package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

/**
 * Field cell that shows a boolean user field as a checkbox and stores it as "Y" or "N". Views live
 * in a ViewHolder kept as the view tag, and every accessor reads them from there. Each checkbox
 * change, whether from a tap or from setValue, goes through saveValue to the listener with the
 * holder's position and the new value.
 */
public class SpecialBooleanUserFieldCell extends LinearLayout implements IUserFieldCell {

	/**
	 * Compared without regard to case in setValue, so "y" also checks the box.
	 */
	private static String TRUE_VALUE = "Y";
	private static String FALSE_VALUE = "N";

	private OnUserFieldChangedListener listener = null;
	private Context context;

	public static class ViewHolder implements UserFieldValCell.IViewHolder {
		public TextView tvCaption;
		public CheckBox cbValue;
		/**
		 * -1 until setPosition is called, and saveValue reports whatever value it holds.
		 */
		public int position = -1;
	}

	public SpecialBooleanUserFieldCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.user_field_boolean_field_cell_for_entry, this);
		ViewHolder holder = new ViewHolder();
		holder.tvCaption = (TextView) v.findViewById(R.id.tvCaption);
		holder.cbValue = (CheckBox) v.findViewById(R.id.cbValue);
		setTag(holder);

		// setChecked only fires this listener when the state actually changes, so setValue reports
		// a change only when it flips the box.
		holder.cbValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveValue();
			}
		});

	}

	@Override
	public void setCaption(String caption) {
		ViewHolder holder = (ViewHolder) getTag();
		holder.tvCaption.setText(caption);
	}

	@Override
	public void setValue(String value) {
		ViewHolder holder = (ViewHolder) getTag();
		boolean bVal = false;
		// Null, empty or any other text leaves the box unchecked, which getValue then reports as
		// "N".
		if (TRUE_VALUE.equalsIgnoreCase(value)) {
			bVal = true;
		}
		holder.cbValue.setChecked(bVal);
	}

	@Override
	public String getValue() {
		ViewHolder holder = (ViewHolder) getTag();
		return (holder.cbValue.isChecked()) ? TRUE_VALUE : FALSE_VALUE;
	}

	@Override
	public void setPosition(int position) {
		ViewHolder holder = (ViewHolder) getTag();
		holder.position = position;
	}

	@Override
	public int getPosition() {
		ViewHolder holder = (ViewHolder) getTag();
		return holder.position;
	}

	@Override
	public void setOnUserFieldChangedListener(OnUserFieldChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void saveValue() {
		// With no listener, the change is only kept in the checkbox.
		if (listener != null) {
			ViewHolder holder = (ViewHolder) getTag();
			listener.onChanged(holder.position, getValue());
		}
	}
}

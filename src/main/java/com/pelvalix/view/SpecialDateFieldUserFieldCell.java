package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Field cell that shows a date user field as read-only text under a caption. Views live in a
 * ViewHolder kept as the view tag, and each accessor reads them from there. The text field is the
 * only store of the value: setValue writes it, filling in today's date when given null, and
 * getValue returns whatever text it currently shows.
 */
public class SpecialDateFieldUserFieldCell extends LinearLayout implements IUserFieldCell {

	private OnUserFieldChangedListener listener = null;
	private Context context;

	public static class ViewHolder implements UserFieldValCell.IViewHolder {
		public TextView tvCaption;
		public TextView tvValue;
		/**
		 * -1 until setPosition is called.
		 */
		public int position = -1;
	}

	public SpecialDateFieldUserFieldCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.user_field_date_field_cell_for_entry, this);
		ViewHolder holder = new ViewHolder();
		holder.tvCaption = (TextView) v.findViewById(R.id.tvCaption);
		holder.tvValue = (TextView) v.findViewById(R.id.tvValue);
		setTag(holder);
	}

	@Override
	public void setCaption(String caption) {
		ViewHolder holder = (ViewHolder) getTag();
		holder.tvCaption.setText(caption);
	}

	@Override
	public void setValue(String value) {
		ViewHolder holder = (ViewHolder) getTag();
		// A null value becomes today's date, e.g. "2000-01-31" in the form yyyy-MM-dd, so getValue
		// after this never returns an empty string for a null input. Any other string, including
		// an empty one, is shown as given without checking its format.
		if (value == null) {
			Date today = DateUtil.getNow();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			value = sdf.format(today);
		}
		holder.tvValue.setText(value);
	}

	@Override
	public String getValue() {
		ViewHolder holder = (ViewHolder) getTag();
		// Returns the displayed text, so a value shown in another format comes back unchanged.
		return holder.tvValue.getText().toString();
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
	}
}

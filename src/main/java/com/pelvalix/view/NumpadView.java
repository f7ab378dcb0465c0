/*
 * On-screen keypad that edits one time value in an inner clearable text field, either as HH:mm
 * clock time (MODE_DF) or as decimal hours with one or two places (MODE_NUM_ONE, MODE_NUM_TWO).
 * Digit and separator keys append characters only after canAppendText accepts them, and the add
 * keys step the current value by fixed amounts. Two cached values, date and decimalHours, mirror
 * the text; typing sets them to null or -1 so addTime and getTime parse the text again first. The
 * selected flag makes the next digit replace the whole text instead of extending it.
 */
package com.pelvalix.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvalix.app.R;
import com.pelvalix.utils.Constants;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NumpadView extends LinearLayout implements android.view.View.OnClickListener {

	public static final int MODE_DF = 0;
	public static final int MODE_NUM_ONE = 1;
	public static final int MODE_NUM_TWO = 2;
	private static final String TAG = NumpadView.class.getName();
	/**
	 * Fixed at construction; it decides the separator, the parser and which addTime overload each
	 * add key uses.
	 */
	private int currentMode;

	private ClearableEditText timeEt;
	private TextActionsCallback textActionsCallback;
	private SimpleDateFormat dateFormat;
	/**
	 * Null means the clock text was edited by hand and must be parsed again before use.
	 */
	private Date date;
	private Calendar calendar;
	
	/**
	 * -1 marks the decimal text as edited, so addTime and getTime parse it again; any other value
	 * is taken as current.
	 */
	private double decimalHours;
	private DecimalFormat decimalFormat;
	/**
	 * True while the whole text counts as highlighted: after setup, after an add key, or when the
	 * field reports a selection.
	 */
	private boolean selected = false;

	public interface TextActionsCallback {
		void textCleared();
		void textSelected();
	}

	public NumpadView(final Context context, AttributeSet attrs, long initTime, int mode) {
		super(context, attrs);
		setup(context, initTime, mode);
	}

	public NumpadView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, -1, 0);
	}

	private void setup(final Context context, long initTime, int mode) {
		currentMode = mode;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.time_saver_numpad, this);
		((Button) v.findViewById(R.id.btn_0)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_1)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_2)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_3)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_4)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_5)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_6)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_7)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_8)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_9)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_add_01)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_add_10)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_add_25)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_add_50)).setOnClickListener(this);
		((Button) v.findViewById(R.id.btn_add_1)).setOnClickListener(this);
		
		Button btnColon = (Button) v.findViewById(R.id.btn_colon);
		// The separator key shows ':' for clock time and '.' for decimal hours, matching what
		// canAppendText checks for.
		if (mode == MODE_DF) {
			btnColon.setText(":");
		} else {
			btnColon.setText(".");
		}
		btnColon.setOnClickListener(this);

		textActionsCallback = new TextActionsCallback() {
			@Override
			public void textSelected() {
				selected = true;
			}

			@Override
			public void textCleared() {
				date = null;
				decimalHours = 0;
			}
		};
		// The initial value is shown highlighted, so the first digit typed replaces it.
		selected = true;
		timeEt = (ClearableEditText) v.findViewById(R.id.et_time);
		timeEt.setCallback(textActionsCallback);
		setDate(initTime);
	}

	/**
	 * initTime is milliseconds; in MODE_DF it is treated as an instant and shown as HH:mm in the
	 * server time zone, otherwise it is converted to hours, e.g. 5,400,000 / 3,600,000 = 1.5,
	 * shown as "1.5" or "1.50".
	 */
	private void setDate(long initTime) {
		if (currentMode == MODE_DF) {
			date = new Date(initTime);
			// Calendar and formatter share the server time zone, so adding to and reading from the
			// calendar matches what the formatter shows.
			calendar = Calendar.getInstance(ServerSettingsManager.getDefaultTimeZone());
			dateFormat = new SimpleDateFormat("HH:mm");
			dateFormat.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
			
			Spannable s = Spannable.Factory.getInstance().newSpannable(dateFormat.format(date));
			// The grey background shows that the value is selected.
			s.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, s.length(), 0);
			timeEt.setText(s);
		} else if (currentMode == MODE_NUM_ONE) {
			decimalHours = (double)initTime/(1000*60*60);
			decimalFormat = new DecimalFormat("0.0");
			final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            // Forces '.' as the decimal separator whatever the locale, so formatted text can be
            // parsed again by Double.valueOf and matches the '.' key.
            dfs.setDecimalSeparator('.');
            decimalFormat.setDecimalFormatSymbols(dfs);
            
            Spannable s = Spannable.Factory.getInstance().newSpannable(decimalFormat.format(decimalHours));
			s.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, s.length(), 0);
			
			timeEt.setText(s);
		} else {
			decimalHours = (double)initTime/(1000*60*60);
			decimalFormat = new DecimalFormat("0.00");
			final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            decimalFormat.setDecimalFormatSymbols(dfs);
            
            Spannable s = Spannable.Factory.getInstance().newSpannable(decimalFormat.format(decimalHours));
			s.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, s.length(), 0);
			
			timeEt.setText(s);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_01:
			// Each add key moves the value by the same amount in both modes: 36 s = 0.01 h, 6 min
			// = 0.1 h, 15 min = 0.25 h, 30 min = 0.5 h, 60 min = 1 h.
			if (currentMode == MODE_DF) {
				addTime(Calendar.SECOND, 36);
			} else {
				addTime(0.01);
			}
			break;
		case R.id.btn_add_10:
			if (currentMode == MODE_DF) {
				addTime(Calendar.MINUTE, 6);
			} else {
				addTime(0.1);
			}
			break;
		case R.id.btn_add_25:
			if (currentMode == MODE_DF) {
				addTime(Calendar.MINUTE, 15);
			} else {
				addTime(0.25);
			}
			break;
		case R.id.btn_add_50:
			if (currentMode == MODE_DF) {
				addTime(Calendar.MINUTE, 30);
			} else {
				addTime(0.5);
			}
			break;
		case R.id.btn_add_1:
			if (currentMode == MODE_DF) {
				addTime(Calendar.MINUTE, 60);
			} else {
				addTime(1.0);
			}
			break;
		case R.id.btn_1:
			numBtnClick("1");
			break;
		case R.id.btn_2:
			numBtnClick("2");
			break;
		case R.id.btn_3:
			numBtnClick("3");
			break;
		case R.id.btn_4:
			numBtnClick("4");
			break;
		case R.id.btn_5:
			numBtnClick("5");
			break;
		case R.id.btn_6:
			numBtnClick("6");
			break;
		case R.id.btn_7:
			numBtnClick("7");
			break;
		case R.id.btn_8:
			numBtnClick("8");
			break;
		case R.id.btn_9:
			numBtnClick("9");
			break;
		case R.id.btn_0:
			numBtnClick("0");
			break;
		case R.id.btn_colon:
			if (currentMode == MODE_DF) {
				if (canAppendText(timeEt.getText().toString(), ":", ":")) {
					timeEt.setText(timeEt.getText() + ":");
				}
			} else {
				if (canAppendText(timeEt.getText().toString(), ".", ".")) {
					timeEt.setText(timeEt.getText() + ".");
				}
			}
			break;
		}
	}

	/**
	 * The first digit after a selection clears the text and the caches; later digits are appended.
	 * Both paths need canAppendText to accept the digit.
	 */
	private void numBtnClick(String clickedNum) {
		String separatorToCompare;
		if (currentMode == MODE_DF) {
			separatorToCompare = ":";
		} else {
			separatorToCompare = ".";
		}
		if (selected) {
			// Checks against an empty start because the digit will replace the text, not follow
			// it.
			if (canAppendText("", clickedNum, separatorToCompare)) {
				timeEt.setText("");
				date = null;
				decimalHours = -1;
				selected = false;
				timeEt.setText(timeEt.getText() + clickedNum);
			}
		} else {
			if (canAppendText(timeEt.getText().toString(), clickedNum, separatorToCompare)) {
				decimalHours = -1;
				timeEt.setText(timeEt.getText() + clickedNum);
			}
		}

	}

	/**
	 * Returns whether append may follow start. Hours allow at most two digits and a value up to
	 * 24, e.g. "2"+"5" is refused. After "24:" only "0" is allowed. Minutes must stay below 60,
	 * e.g. "10:6"+"0" is refused. MODE_NUM_ONE allows one decimal digit, the other modes two.
	 */
	private boolean canAppendText(String start, String append, String separatorToCompare) {
		if (start.contains(separatorToCompare)) {
			if (append.equals(separatorToCompare)) {
				return false;
			}
			// split drops trailing empty strings, so "10:" gives one part, and the digit-count
			// checks below only apply once a digit follows the separator.
			String[] parts = start.split("\\" + separatorToCompare);
			if (start.equals("24" + separatorToCompare) && !append.equals("0")) {
				return false;
			}
			if (parts.length == 2 && parts[1].length() == 1 && currentMode == MODE_NUM_ONE) {
				return false;
			}
			if (parts.length == 2 && parts[1].length() == 1 && currentMode == MODE_DF
					&& Integer.valueOf(parts[1] + append) >= 60) {
				return false;
			} else if (parts.length == 2 && parts[1].length() == 2) {
				return false;
			}
		} else {
			// The text may not begin with a separator.
			if (start.length() == 0 && append.equals(separatorToCompare)) {
				return false;
			} else if (start.length() == 1 && !append.equals(separatorToCompare) && Integer.valueOf(start + append) > 24) {
				return false;
			} else if (start.length() == 2 && !append.equals(separatorToCompare)) {
				return false;
			}

		}
		return true;
	}

	// Add time when current mode is MODE DF
	private void addTime(int type, int time) {
		// A null date means the text was typed, so it is padded into a parsable HH:mm: "" becomes
		// "00:00", "7" becomes "7:00", "7:" becomes "7:00". A ParseException is logged and leaves
		// the text unchanged.
		try {
			if (date == null) {
				String text = timeEt.getText().toString();
				if (text.length() == 0) {
					text = "00:00";
				} else if (!text.contains(":")) {
					text += ":00";
				} else if (text.indexOf(":") + 1 == text.length()) { // time is '00:'
					text += "00";
				}
				date = dateFormat.parse(text);
			}
			calendar.setTime(date);
			// The calendar carries the value past midnight, and only HH:mm is shown, so "23:30"
			// plus 60 minutes reads "00:30".
			calendar.add(type, time);
			date = calendar.getTime();
			selected = true;
			timeEt.setText(dateFormat.format(calendar.getTime()));
		} catch (ParseException e) {
			Logger.getLogger().error(TAG, e);
		}
	}
	
	// Add time when current mode is MODE NUM ONE or MODE NUM TWO
	private void addTime(double time) {
		// Parses the typed text when the cache is invalid; empty text counts as 0 and "3." parses
		// as 3.0.
		if (Double.compare(decimalHours, -1) == 0) {
			String text = timeEt.getText().toString();
			if (text.length() == 0) {
				decimalHours = 0;
			} else {
				decimalHours = Double.valueOf(text);
			}
		}
		decimalHours += time;
		// Past Constants.HOUR_PER_DAY, the whole hours are dropped and only the fraction is kept,
		// e.g. 25.25 becomes 0.25.
		if (Double.compare(decimalHours, Constants.HOUR_PER_DAY) > 0) {
			decimalHours -= (int)decimalHours;
		}
		selected = true;
		timeEt.setText(decimalFormat.format(decimalHours));
	}

	// Get time from date/decimalHours (depends on mode)
	public long getTime() {
		// Returns 0 if the clock text cannot be parsed.
		long res = 0L;
		if (currentMode == MODE_DF) {
			try {
				if (date == null) {
					String text = timeEt.getText().toString();
					if (text.length() == 0) {
						text = "00:00";
					} else if (!text.contains(":")) {
						text += ":00";
					} else if (text.indexOf(":") + 1 == text.length()) { // time is '00:'
						text += "00";
					}
					date = dateFormat.parse(text);
				}
				calendar.setTime(date);
				// Only hour and minute count, giving milliseconds from midnight, e.g. "07:30"
				// gives (7*3600 + 30*60) * 1000 = 27,000,000.
				res = (calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60) * 1000; 
			} catch (ParseException e) {
				Logger.getLogger().error(TAG, e);
			}
		} else {
			if (Double.compare(decimalHours, -1) == 0) {
				String text = timeEt.getText().toString();
				if (text.length() == 0) {
					decimalHours = 0;
				} else {
					decimalHours = Double.valueOf(text);
				}
			}
			// Hours to milliseconds, e.g. 1.5 gives 5,400,000; the cast truncates any fraction of
			// a millisecond.
			res = (long) (decimalHours * 60 * 60 * 1000);
		}
		return res;
	}
	
	public String getText() {
		return timeEt.getText().toString();
	}
}

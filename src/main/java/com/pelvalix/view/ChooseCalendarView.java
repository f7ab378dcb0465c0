/*
 * Dialog body for choosing a date range with From and To pickers, a label showing the day count
 * between them, and Set/Cancel buttons whose listeners the caller attaches. The starting calendars
 * come from the caller, or default to the first and last day of the current month. The view
 * listens to both pickers: each change is written into the matching Calendar and the count is
 * refreshed. A change that makes the range negative moves the other picker to the chosen date.
 * getCalendarFrom and getCalendarTo return the Calendar objects this view updates in place.
 */
package com.pelvalix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

import org.holoeverywhere.widget.DatePicker;

public class ChooseCalendarView extends LinearLayout 
    implements DatePicker.OnDateChangedListener {

    private DatePicker dpFrom;
    private DatePicker dpTo;
    private Button btnSet;
    private Button btnCancel;
    private TextView tvDifferentDays;
    private Calendar calendarDPFrom;
    private Calendar calendarDPTo;

    public ChooseCalendarView(Context context, Calendar calendarFrom,
        Calendar calendarTo) {
        super(context);

        initControls(context, calendarFrom, calendarTo);

    }

    private void initControls(Context context, Calendar calendarFrom,
        Calendar calendarTo) {
        final LayoutInflater systemService = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View root = systemService.inflate(R.layout.choosedate_dialog_layout,
            ChooseCalendarView.this);
        dpFrom = (DatePicker) root.findViewById(R.id.dpChooseDateFrom);
        dpTo = (DatePicker) root.findViewById(R.id.dpChooseDateTo);
        tvDifferentDays = (TextView) findViewById(R.id.tvDifferentDays);

        // The caller's Calendars are kept by reference, so later picker changes also change the
        // objects the caller passed in.
        calendarDPFrom = calendarFrom;
        calendarDPTo = calendarTo;

        btnSet = (Button) findViewById(R.id.btnChooseDateDialogOk);
        btnCancel = (Button) findViewById(R.id.btnChooseDateDialogCancel);

        setDataPickerCalendarDate();
        
        this.setBackgroundResource(R.color.Dialog_background);
        
        showCalendarView();
    }

    private void setDataPickerCalendarDate() {
        // A missing bound defaults to the current month in a Locale.US calendar.
        if (calendarDPFrom == null) {
            calendarDPFrom = Utils
                .getCalendarWithFirstDayOfMonth(Calendar.getInstance(
                    Locale.US));
        }

        if (calendarDPTo == null) {
            calendarDPTo = Utils
                .getCalendarWithLastDayOfMonth(Calendar.getInstance(
                    Locale.US));
        }

        // init both sets each picker's date and registers this view as its date-changed listener,
        // which is how onDateChanged receives both pickers.
        dpFrom.init(calendarDPFrom.get(Calendar.YEAR),
            calendarDPFrom.get(Calendar.MONTH),
            calendarDPFrom.get(Calendar.DAY_OF_MONTH), this);

        dpTo.init(calendarDPTo.get(Calendar.YEAR),
            calendarDPTo.get(Calendar.MONTH),
            calendarDPTo.get(Calendar.DAY_OF_MONTH), this);

        tvDifferentDays.setText(Utils.getDifferentDays(calendarDPFrom,
            calendarDPTo) + " days");

    }

    public void changeOrientation(int orientation) {
        // The pickers are stacked in portrait and placed side by side in landscape; whether the
        // calendar view is shown is decided again afterwards.
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutChooseDate);

        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            layout.setOrientation(LinearLayout.VERTICAL);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            layout.setOrientation(LinearLayout.HORIZONTAL);
            break;
        default:
            break;
        }

        showCalendarView();
    }

    @SuppressLint("NewApi")
    private void showCalendarView() {
        // The pickers' calendar view needs Honeycomb or later, so older versions keep the picker
        // default.
        if (UIUtils.hasHoneycomb()) {
            // Calendar views are shown only on screens with a diagonal over 8.5 inches.
            if (getDiagonal() > 8.5) {
                dpFrom.setCalendarViewShown(true);
                dpTo.setCalendarViewShown(true);
            } else {
                dpFrom.setCalendarViewShown(false);
                dpTo.setCalendarViewShown(false);
            }
        }
    }

    private float getDiagonal() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The physical size in inches is pixels divided by dpi: 1280x800 at 160 dpi is 8 by 5
        // inches, a diagonal of sqrt(89), about 9.43.
        float x = dm.widthPixels / dm.xdpi;
        float y = dm.heightPixels / dm.ydpi;

        float diagonal = FloatMath.sqrt(x * x + y * y);

        return diagonal;
    }

    public Calendar getCalendarFrom() {
        return calendarDPFrom;
    }

    public Calendar getCalendarTo() {
        return calendarDPTo;
    }

    public void setClickForButtonSet(OnClickListener onClickButtonSet) {
        if (btnSet != null) {
            btnSet.setOnClickListener(onClickButtonSet);
        }
    }

    public void setClickForButtonCancel(OnClickListener onClickButtonCancel) {
        if (btnCancel != null) {
            btnCancel.setOnClickListener(onClickButtonCancel);
        }
    }

    @Override
    public void onDateChanged(DatePicker picker, int year, int monthOfYear,
        int dayOfMonth) {
        // The picker's id selects which bound to update; a missing Calendar is created first so
        // set has a target.
        switch (picker.getId()) {
            case R.id.dpChooseDateFrom:
                if (calendarDPFrom == null) {
                    calendarDPFrom = Calendar.getInstance(Locale.US);
                }
                
                calendarDPFrom.set(year, monthOfYear, dayOfMonth);
                break;

            case R.id.dpChooseDateTo:
                if (calendarDPTo == null) {
                    calendarDPTo = Calendar.getInstance(Locale.US);
                }

                calendarDPTo.set(year, monthOfYear, dayOfMonth);
                
                break;
    
            default:
                break;
        }
        
        // A negative count means From is after To; in that case the label is not updated here.
        int different = Utils.getDifferentDays(calendarDPFrom, calendarDPTo);
        if (different >= 0) {
            tvDifferentDays.setText(different + " days");
        } else {
            // The range became negative: move the other picker
            // to the chosen date
            switch (picker.getId()) {
                case R.id.dpChooseDateFrom:
                    dpTo.updateDate(year, monthOfYear, dayOfMonth);
                    break;

                case R.id.dpChooseDateTo:
                    dpFrom.updateDate(year, monthOfYear, dayOfMonth);
                    break;
        
                default:
                    break;
            }
        }
        
    }
}

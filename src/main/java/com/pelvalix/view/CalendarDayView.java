/*
 * Draws one day of a month grid: the day number, three time totals from a CalendarDay, a timer
 * icon while its timer runs, and a background chosen from month membership, week position, today
 * and selection. Text sizes scale with the cell height and the device orientation. A cell can be
 * reused by calling setCalendarDay, setBackgroundType and setCount, then updateData for new text
 * and background. A new count only changes text sizes on the next updateView.
 */
package com.pelvalix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.CalendarDay;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

public class CalendarDayView extends CalendarCellView {

    public static enum CalendarDayBackground {
        DAY, DAY_LAST_WEEK, WEEK, LAST_WEEK
    };

    public static enum CalendarDaySelect {
        SELECT, NO_SELECT, NEVER_SELECT
    };

    private CalendarDay cDay;
    private CalendarDayBackground backgroundType;

    private TextView tvCalendarDay;

    /** The day number's colour as the cell was made, given back to a reused cell's current-month day. */
    private ColorStateList dayColors;

    private ImageView ivDayTimer;

    private int count = 0;

    private CalendarDaySelect selectType = CalendarDaySelect.NEVER_SELECT;

    public CalendarDayView(Context context, CalendarDay _cDay, CalendarDaySelect _selectType,
            int _width, int _height, CalendarDayBackground _backgroundType, int count) {
        super(context, null, R.layout.calendar_day_gridcell);
        init(_cDay, _selectType, _width, _height, _backgroundType, count);
    }

    private void init(CalendarDay _cDay,
            CalendarDaySelect _selectType, int _width, int _height,
            CalendarDayBackground _backgroundType, int _count) {
        backgroundType = _backgroundType;
        cDay = _cDay;
        this.selectType = _selectType;
        count = _count;
        // updateView must run first because it finds tvCalendarDay. The default colours are then
        // read before setBackground can repaint the number for a day outside the month.
        updateView(_width, _height, mCurOrientation);
        dayColors = tvCalendarDay.getTextColors();
        setData();
        setBackground();
    }

    @Override
    public void updateView(int width, int height, int orientation) {
        super.updateView(width, height, orientation);
        // Height is stored after the base call, so the base compares the new height with the
        // previous one before this overwrites it.
        this.height = height;
        setTvCalendarDay((TextView) findViewById(R.id.calendar_day));
        setIvDayTimer((ImageView) findViewById(R.id.ivDayTimer));
        setLayoutParams();
    }

    private void setLayoutParams() {
        // Reads the device orientation rather than the orientation argument and keeps it for the
        // next comparison; any other value leaves text sizes unchanged.
        mCurOrientation = mContext.getResources().getConfiguration().orientation;

        switch (mCurOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setPortraitLayoutParams();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setLandscapeLayoutParams();
                break;
        }
    }
    
    private void setLandscapeLayoutParams() {
        float itemSize;
        float numberSize;
        // height / 5 is integer division: for height 103, items get 20 px and the number 41.2 px;
        // with count 32, items get about 15.8 px and the number 34 px.
        itemSize = (float) (height / 5);
        numberSize = (float) (height / 2.5);
        if (count == 32) {
            itemSize = (float) (height / 6.5);
            numberSize = (float) (height / 3);
        }
        
        tvCalendarDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize);
        
        tvConvertedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        tvReleasedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        tvUnreleasedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
    }

    private void setPortraitLayoutParams() {
        float itemSize;
        float numberSize;
        // Items share 70% of the height split five ways and the number gets 30% split two ways.
        // For height 200, items get 28 px and the number 30 px, or about 21.5 px and 24 px when
        // count is 32.
        itemSize = (float) (height * 0.7 / 5);
        numberSize = (float) (height * 0.3 / 2);
        if (count == 32) {
            itemSize = (float) (height * 0.7 / 6.5);
            numberSize = (float) (height * 0.3 / 2.5);
        }
        
        tvCalendarDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize);
        
        tvConvertedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        tvReleasedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
        tvUnreleasedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize);
    }

    private void setData() {
        // With no CalendarDay nothing changes, and with no date the previous day number stays.
        if (null != cDay) {
            if (null != cDay.getDate())
                tvCalendarDay.setText("" + cDay.getDate().get(Calendar.DAY_OF_MONTH));

            // Each total shows only when its own flag is set and is cleared otherwise, so a reused
            // cell drops the previous day's values.
            if (cDay.isEnterForConverted()) {
                tvConvertedCalendar.setText(DateUtil.longToTimeString(cDay.getConverted()));
            } else
                tvConvertedCalendar.setText("");

            if (cDay.isEnterForUnReleased()) {
                tvUnreleasedCalendar.setText(DateUtil.longToTimeString(cDay.getUnReleased()));
            } else
                tvUnreleasedCalendar.setText("");

            if (cDay.getIsEntryFor()) {
                tvReleasedCalendar.setText(DateUtil.longToTimeString(cDay.getReleased()));
            } else
                tvReleasedCalendar.setText("");
        }
    }

    private void setBackground() {
        LinearLayout rootLinearLayout = (LinearLayout) findViewById(R.id.llRootCalendarDay);

        // Later setBackgroundResource calls replace earlier ones. The month background is set
        // first, today's highlight replaces it, and SELECT or NO_SELECT replace both; NEVER_SELECT
        // keeps them.
        CalendarDay.TypeDay dayType = cDay.getTypeDay();
        switch (dayType) {
            case CURRENT_MONTH:
                // Every background type other than DAY gets the last-day-of-week drawable.
                if (backgroundType == CalendarDayBackground.DAY)
                    rootLinearLayout.setBackgroundResource(R.drawable.current_month_day);
                else
                    rootLinearLayout.setBackgroundResource(R.drawable.current_month_last_day_week);
                // Restores the colours saved at creation, undoing the other-month colour a reused
                // cell may carry.
                tvCalendarDay.setTextColor(dayColors);
                break;
            case NOT_CURRENT_MONTH:
                if (backgroundType == CalendarDayBackground.DAY)
                    rootLinearLayout.setBackgroundResource(R.drawable.not_current_month_day);
                else
                    rootLinearLayout.setBackgroundResource(R.drawable.not_current_month_last_day_week);
                tvCalendarDay.setTextColor(mContext.getResources().getColor(
                        R.color.Calendar_other_month_dey));
                break;
        }

        Calendar today = Calendar.getInstance(Locale.US);
        today.setTimeZone(DateUtil.getLocalTimeZone());
        if (Utils.compareCalendarWithOutTimeZone(cDay.getDate(), today))
            rootLinearLayout.setBackgroundResource(R.drawable.background_cell_current_day_calendar);

        if (cDay != null && cDay.isTimerRun()) {
            getIvDayTimer().setVisibility(View.VISIBLE);

        } else {
            getIvDayTimer().setVisibility(View.GONE);
        }

        switch (selectType) {
            case SELECT:
                if (backgroundType == CalendarDayBackground.DAY)
                    rootLinearLayout.setBackgroundResource(R.drawable.current_month_day);
                else
                    rootLinearLayout.setBackgroundResource(R.drawable.current_month_last_day_week);
                break;
            case NO_SELECT:
                if (backgroundType == CalendarDayBackground.DAY)
                    rootLinearLayout.setBackgroundResource(R.drawable.not_current_month_day);
                else
                    rootLinearLayout.setBackgroundResource(R.drawable.not_current_month_last_day_week);
                break;
        }
    }

    /**
     * Refreshes text and background without re-inflating or resizing.
     */
    public void updateData() {
        setData();
        setBackground();
    }

    public void setCalendarDay(CalendarDay calendarDay) {
        cDay = calendarDay;
    }

    public CalendarDay getCalendarDay() {
        return cDay;
    }

    public void setBackgroundType(CalendarDayBackground backgroundType) {
        this.backgroundType = backgroundType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public TextView getTvCalendarDay() {
        return tvCalendarDay;
    }

    public void setTvCalendarDay(TextView tvCalendarDay) {
        this.tvCalendarDay = tvCalendarDay;
    }

    public ImageView getIvDayTimer() {
        return ivDayTimer;
    }

    public void setIvDayTimer(ImageView ivDayTimer) {
        this.ivDayTimer = ivDayTimer;
    }
}

/*
 * Shows one week's summary in a calendar grid cell: a localized week caption with the week number
 * (landscape only) and three time totals (converted, unreleased, released) taken from a
 * CalendarDay and formatted by DateUtil.longToTimeString. The constructor calls init, which sizes
 * the text from the cell height, fills the text views, then picks a background drawable.
 * updateView can be called again with a new size to re-derive text sizes. updateData re-applies
 * the data and background after the caller swaps the day or background type through the setters.
 */
package com.pelvalix.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.CalendarDay;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

public class CalendarWeekView extends CalendarCellView {
    private TextView tvWeekNumber;
    private CalendarDay cDay;
    private CalendarDayView.CalendarDayBackground backgroundType;

    public CalendarWeekView(Context _context, CalendarDay _cDay,
        int _width, int _height, CalendarDayView.CalendarDayBackground _backgroundType) {
        super(_context, null, R.layout.calendar_week_gridcell);
        init(_cDay, _width, _height, _backgroundType);
    }

    private void init(CalendarDay _cDay,
        int _width, int _height, CalendarDayView.CalendarDayBackground _backgroundType) {
        backgroundType = _backgroundType;
        cDay = _cDay;
        // updateView must run before setData because it is what looks up tvWeekNumber, which
        // setData writes to in landscape without a null check.
        updateView(_width, _height, mCurOrientation);
        setData(mContext);
        setBackground();
    }

    @Override
    public void updateView(int width, int height, int orientation) {
        super.updateView(width, height, orientation);
        // The stored height is what both sizing rules below divide, so it must be set before
        // setLayoutParams runs.
        this.height = height;

        setTvWeekNumber((TextView)findViewById(R.id.tvWeekNumber));
        setLayoutParams();
    }

    private void setLayoutParams() {
        // The orientation is re-read from the current configuration instead of using the argument,
        // and it is saved in mCurOrientation; any other orientation value leaves text sizes
        // unchanged.
        mCurOrientation = mContext.getResources().getConfiguration().orientation;
        switch (mCurOrientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            setLandscapeLayoutParams();
            break;
        case Configuration.ORIENTATION_PORTRAIT:
            setPortraitLayoutParams();
            break;
        default:
            break;
        }
    }

    private void setLandscapeLayoutParams() {
        // Landscape text is a fifth of the cell height, e.g. a 100 px cell gives 20 px text.
        float other = height / 5;
        if (tvWeekNumber != null) {
            tvWeekNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, other);
        }
        tvConvertedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, other);
        tvReleasedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, other);
        tvUnreleasedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, other);
    }

    private void setPortraitLayoutParams() {
        // Portrait uses 70% of the landscape size, e.g. a 100 px cell gives 14 px text; the week
        // number is not resized because its text is only set in landscape.
        float other = (float)(height * 0.7 / 5.0);
        tvConvertedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, other);
        tvReleasedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, other);
        tvUnreleasedCalendar.setTextSize(TypedValue.COMPLEX_UNIT_PX, other);
    }

    private void setData(Context context) {
        if (cDay != null) {
            if (cDay.getDate() != null) {
                // The week caption is written only in landscape; in portrait tvWeekNumber keeps
                // whatever text it already had.
                if (context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                    String weekCaption = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.WEEK_CALENDAR_CAPTION) + "\n";
                    // The cast to int prints the week number without a decimal part, below the
                    // caption on a second line.
                    tvWeekNumber.setText(weekCaption + (int) cDay.getWeek());
                }
            }
            // Show the converted calendar time
            if (cDay.isEnterForConverted()) {
                tvConvertedCalendar.setText(DateUtil.longToTimeString(
                    cDay.getConverted()));
            } else {
                // Each total is blanked when its flag is off, so a cell refreshed with a new day
                // never keeps the previous day's value.
                tvConvertedCalendar.setText("");
            }

            // Show the unreleased calendar time
            if (cDay.isEnterForUnReleased()) {
                tvUnreleasedCalendar.setText(DateUtil.longToTimeString(
                    cDay.getUnReleased()));
            } else {
                tvUnreleasedCalendar.setText("");
            }

            // Show the released calendar time
            if (cDay.getIsEntryFor()) {
                tvReleasedCalendar.setText(DateUtil.longToTimeString(
                    cDay.getReleased()));
            } else {
                tvReleasedCalendar.setText("");
            }
        }
    }

    private void setBackground() {
        // Only WEEK and LAST_WEEK set a drawable; any other type leaves the current background as
        // it is.
        switch (backgroundType) {
        case WEEK:
            setBackgroundResource(R.drawable.week);
            break;
        case LAST_WEEK:
            setBackgroundResource(R.drawable.last_week);
            break;

        default:
            break;
        }
    }

    /**
     * The setters only store values, so callers must call this afterwards to show a new day or
     * background type.
     */
    public void updateData() {
        setData(mContext);
        setBackground();
    }

    public void setCalendarDay(CalendarDay calendarDay) {
        this.cDay = calendarDay;
    }

    public CalendarDay getCalendarDay() {
        return cDay;
    }

    public void setBackgroundType(CalendarDayView.CalendarDayBackground backgroundType) {
        this.backgroundType = backgroundType;
    }


    public TextView getTvWeekNumber() {
        return tvWeekNumber;
    }


    public void setTvWeekNumber(TextView tvWeekNumber) {
        this.tvWeekNumber = tvWeekNumber;
    }
}

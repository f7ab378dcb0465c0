/*
 * Base for calendar grid cells: it inflates a given layout into itself, finds the three time text
 * views (converted, released, unreleased) and colours them from the current theme. Subclasses must
 * call updateView before those views are used. The subclasses, not this class, store height and
 * mCurOrientation for the next comparison.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.Theme;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;

import java.sql.SQLException;

public abstract class CalendarCellView extends LinearLayout {
    private static final String TAG = CalendarDayView.class.getSimpleName();

    protected Context mContext;

    /** Resource which contains inflated view hierarchy */
    private int mLayoutRes;

    protected TextView tvUnreleasedCalendar;
    protected TextView tvReleasedCalendar;
    protected TextView tvConvertedCalendar;

    /**
     * Height from the last updateView, used to decide whether to re-inflate; subclasses set it.
     */
    protected int height;

    protected int mCurOrientation;

    private ThemesManager mThemesManager;

    public CalendarCellView(Context context, AttributeSet attrs, int layout) {
        // The attrs argument is not passed on, and a failed theme lookup is only logged.
        super(context, null);

        try {
            mThemesManager = ThemesManager.getInstance();
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }

        mContext = context;
        mLayoutRes = layout;
        inflate();
    }

    private void inflate() {
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout as children of this cell.
        inflater.inflate(mLayoutRes, this);
    }

    /** Have to invoke on each orientation change */
    public void updateView(int width, int height, int orientation) {
        /*
         * The hierarchy is re-created only when the orientation or the height changed
         */
        if (mCurOrientation != orientation || height != this.height) {
            removeAllViews();
            inflate();
        }

        // These are looked up on every call because re-inflating replaces the old views.
        setTvUnreleasedCalendar((TextView) findViewById(R.id.tvUnreleasedCalendar));
        setTvReleasedCalendar((TextView) findViewById(R.id.tvReleasedCalendar));
        setTvConvertedCalendar((TextView) findViewById(R.id.tvConvertedCalendar));
        updateColors();
    }

    private void updateColors() {
        // Each target maps to a colour in the current theme, so a theme change shows on the next
        // updateView.
        Theme theme = mThemesManager.getCurrentTheme();
        tvConvertedCalendar.setTextColor(theme.get(Color.Target.CONVERTED));
        tvReleasedCalendar.setTextColor(theme.get(Color.Target.RELEASED));
        tvUnreleasedCalendar.setTextColor(theme.get(Color.Target.UNRELEASED));
    }

    private void setTvUnreleasedCalendar(TextView tvUnreleasedCalendar) {
        this.tvUnreleasedCalendar = tvUnreleasedCalendar;
    }

    private void setTvReleasedCalendar(TextView tvReleasedCalendar) {
        this.tvReleasedCalendar = tvReleasedCalendar;
    }

    private void setTvConvertedCalendar(TextView tvConvertedCalendar) {
        this.tvConvertedCalendar = tvConvertedCalendar;
    }
}

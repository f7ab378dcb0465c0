/*
 * A compound LinearLayout that shows a statistics panel: three time totals (unreleased, released,
 * converted), an entry count for the period and a synchronization timestamp. Both constructors
 * fetch the ThemesManager singleton, then inflate the layout, bind the child TextViews, set
 * captions and apply theme colors. Callers push values in through the setters. changeOrientation
 * resizes the text and, on non-tablets, rebuilds each caption/value pair. Captions and the count
 * line share state: formatterPeriodCount and count let updateTarnslations redraw the count
 * whenever captions change.
 */
package com.pelvalix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.Theme;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implementing OnThemeChangedListener lets a ThemesManager notify this view. The callback only
 * recolors the labels and does not touch layout or text.
 */
public class EntryListStatisticView extends LinearLayout implements ThemesManager.OnThemeChangedListener {

    private static final String TAG = EntryListStatisticView.class.getSimpleName();

    private TextView tvUnreleasedValue;
    private TextView tvReleasedValue;
    private TextView tvConvertedValue;
    private TextView tvPeriodCount;
    private TextView tvDate;

    private TextView tvUnreleased;
    private TextView tvReleased;
    private TextView tvConverted;

    /**
     * Built in updateTarnslations as the translated caption plus ": %d". initControls calls
     * updateTarnslations before any setter can run, so this is set before setPeriodCount first
     * reads it.
     */
    private String formatterPeriodCount;

	/**
	 * Holds the last count passed to setPeriodCount so updateTarnslations can redraw it with a new
	 * caption. Before any call it is 0, so the first render shows the caption followed by ": 0".
	 */
	private int count = 0;

    /**
     * Stays null when getInstance throws SQLException, because that exception is only logged.
     */
    private ThemesManager mThemesManager;

    public EntryListStatisticView(Context context) {
        super(context);
        // The theme manager must be obtained before initControls, because initControls ends with
        // updateColors, which reads the current theme from it.
        try {
            mThemesManager = ThemesManager.getInstance();
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        this.initControls(context);
    }

    public EntryListStatisticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            mThemesManager = ThemesManager.getInstance();
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        this.initControls(context);
    }

    /**
     * Inflating with this as root attaches the layout's children directly to this view, so
     * findViewById on this and on the returned view find the same widgets. Every label field must
     * be bound before the two update calls below, since both write into them.
     */
    private void initControls(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.entrylist_statistic_layout, this);

        tvUnreleasedValue = (TextView)view.findViewById(R.id.tvUnreleasedValue);
        tvReleasedValue = (TextView)view.findViewById(R.id.tvReleasedValue);
        tvConvertedValue = (TextView)view.findViewById(R.id.tvConvertedValue);
        tvPeriodCount = (TextView)view.findViewById(R.id.tvPeriodCount);
        tvDate = (TextView)view.findViewById(R.id.tvDate);

        tvReleased = (TextView)view.findViewById(R.id.tvReleasedStatisticConst);
        tvUnreleased = (TextView)view.findViewById(R.id.tvUnreleasedStatisticConst);
        tvConverted = (TextView)view.findViewById(R.id.tvConvertedStatisticConst);

        this.updateTarnslations();

        this.updateColors();
    }

    /**
     * Text sizes are reapplied on every call, including for tablets. Only non-tablets get
     * rearranged. Orientation values other than portrait or landscape match no case and leave the
     * arrangement as it was.
     */
    public void changeOrientation(int newOrientation) {
        this.changeTextSize();

        if (!UIUtils.isTablet(getContext())) {
            switch (newOrientation) {
                case Configuration.ORIENTATION_PORTRAIT: {
                    portraitOrientation();
                    break;
                }
                case Configuration.ORIENTATION_LANDSCAPE: {
                    landscapeOrientation();
                    break;
                }
            }
        }
    }

    /**
     * Stacks each group vertically with the value above its caption, centered, and with no left
     * margin on the value. The local caption variables use the same ids that initControls bound,
     * so they refer to the same widgets as the fields.
     */
    private void portraitOrientation() {
        LinearLayout layoutUnreleased = (LinearLayout) findViewById(R.id.layoutUnreleasedStatisticConst);
        LinearLayout layoutReleased = (LinearLayout) findViewById(R.id.layoutReleasedStatisticConst);
        LinearLayout layoutConverted = (LinearLayout) findViewById(R.id.layoutConvertedStatisticConst);

        layoutUnreleased.setOrientation(LinearLayout.VERTICAL);
        layoutReleased.setOrientation(LinearLayout.VERTICAL);
        layoutConverted.setOrientation(LinearLayout.VERTICAL);

        TextView tvUnreleased = (TextView) findViewById(R.id.tvUnreleasedStatisticConst);
        TextView tvReleased = (TextView) findViewById(R.id.tvReleasedStatisticConst);
        TextView tvConverted = (TextView) findViewById(R.id.tvConvertedStatisticConst);

        LinearLayout.LayoutParams paramsUnreleasedValue =
                (LinearLayout.LayoutParams) tvUnreleasedValue.getLayoutParams();
        LinearLayout.LayoutParams paramsReleasedValue =
                (LinearLayout.LayoutParams) tvReleasedValue.getLayoutParams();
        LinearLayout.LayoutParams paramsConvertedValue =
                (LinearLayout.LayoutParams) tvConvertedValue.getLayoutParams();

        paramsUnreleasedValue.setMargins(0, 0, 0, 0);
        paramsReleasedValue.setMargins(0, 0, 0, 0);
        paramsConvertedValue.setMargins(0, 0, 0, 0);

        tvUnreleasedValue.setLayoutParams(paramsUnreleasedValue);
        tvReleasedValue.setLayoutParams(paramsReleasedValue);
        tvConvertedValue.setLayoutParams(paramsConvertedValue);

        tvUnreleasedValue.setGravity(Gravity.CENTER_HORIZONTAL);
        tvReleasedValue.setGravity(Gravity.CENTER_HORIZONTAL);
        tvConvertedValue.setGravity(Gravity.CENTER_HORIZONTAL);

        tvUnreleased.setGravity(Gravity.CENTER_HORIZONTAL);
        tvReleased.setGravity(Gravity.CENTER_HORIZONTAL);
        tvConverted.setGravity(Gravity.CENTER_HORIZONTAL);

        // Children are removed before being re-added because adding a view that still has a parent
        // throws IllegalStateException. Re-adding them also sets the new order inside each group.
        layoutUnreleased.removeAllViews();
        layoutReleased.removeAllViews();
        layoutConverted.removeAllViews();

        layoutUnreleased.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
        layoutReleased.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
        layoutConverted.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);

        // In portrait the value goes first, so it sits above its caption.
        layoutUnreleased.addView(tvUnreleasedValue);
        layoutUnreleased.addView(tvUnreleased);

        layoutReleased.addView(tvReleasedValue);
        layoutReleased.addView(tvReleased);

        layoutConverted.addView(tvConvertedValue);
        layoutConverted.addView(tvConverted);
    }

    /**
     * Lays each group out in a row with the caption on the left and the value after it. Each value
     * is pushed right by a left margin taken from resources and vertically centered.
     */
    private void landscapeOrientation() {
        LinearLayout layoutUnreleased = (LinearLayout) findViewById(R.id.layoutUnreleasedStatisticConst);
        LinearLayout layoutReleased = (LinearLayout) findViewById(R.id.layoutReleasedStatisticConst);
        LinearLayout layoutConverted = (LinearLayout) findViewById(R.id.layoutConvertedStatisticConst);

        layoutUnreleased.setOrientation(LinearLayout.HORIZONTAL);
        layoutReleased.setOrientation(LinearLayout.HORIZONTAL);
        layoutConverted.setOrientation(LinearLayout.HORIZONTAL);

        TextView tvUnreleased = (TextView) findViewById(R.id.tvUnreleasedStatisticConst);
        TextView tvReleased = (TextView) findViewById(R.id.tvReleasedStatisticConst);
        TextView tvConverted = (TextView) findViewById(R.id.tvConvertedStatisticConst);

        LinearLayout.LayoutParams paramsUnreleasedValue =
                (LinearLayout.LayoutParams) tvUnreleasedValue.getLayoutParams();
        LinearLayout.LayoutParams paramsReleasedValue =
                (LinearLayout.LayoutParams) tvReleasedValue.getLayoutParams();
        LinearLayout.LayoutParams paramsConvertedValue =
                (LinearLayout.LayoutParams) tvConvertedValue.getLayoutParams();

        // applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so this is just the
        // pixel value from getDimension, truncated to int. For example, 12.7 px becomes a 12 px
        // margin.
        int dimen = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.unreleased_statistic_value_margin_left), getResources().getDisplayMetrics());

        paramsUnreleasedValue.setMargins(dimen, 0, 0, 0);
        paramsReleasedValue.setMargins(dimen, 0, 0, 0);
        paramsConvertedValue.setMargins(dimen, 0, 0, 0);

        tvUnreleasedValue.setLayoutParams(paramsUnreleasedValue);
        tvReleasedValue.setLayoutParams(paramsReleasedValue);
        tvConvertedValue.setLayoutParams(paramsConvertedValue);

        tvUnreleasedValue.setGravity(Gravity.CENTER_VERTICAL);
        tvReleasedValue.setGravity(Gravity.CENTER_VERTICAL);
        tvConvertedValue.setGravity(Gravity.CENTER_VERTICAL);

        tvUnreleased.setGravity(Gravity.CENTER_VERTICAL);
        tvReleased.setGravity(Gravity.CENTER_VERTICAL);
        tvConverted.setGravity(Gravity.CENTER_VERTICAL);

        layoutUnreleased.removeAllViews();
        layoutReleased.removeAllViews();
        layoutConverted.removeAllViews();

        // In landscape the caption is added first, which is the reverse of the portrait order.
        layoutUnreleased.addView(tvUnreleased);
        layoutUnreleased.addView(tvUnreleasedValue);

        layoutReleased.addView(tvReleased);
        layoutReleased.addView(tvReleasedValue);

        layoutConverted.addView(tvConverted);
        layoutConverted.addView(tvConvertedValue);
    }

    /**
     * Applies three size groups, each read through Utils.getDimen and interpreted as sp: one for
     * the three values, one for their captions, and one shared by the period count and the date.
     */
    private void changeTextSize() {
        float dimenValueTextSize = Utils.getDimen(getResources(), R.dimen.entrylist_statistic_total);
        tvUnreleasedValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenValueTextSize);
        tvReleasedValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenValueTextSize);
        tvConvertedValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenValueTextSize);

        float dimenConstTextSize = Utils.getDimen(getResources(), R.dimen.entrylist_statistic_unreleased_statistic_const);

        TextView tvUnreleasedConst = (TextView) findViewById(R.id.tvUnreleasedStatisticConst);
        TextView tvReleasedConst = (TextView) findViewById(R.id.tvReleasedStatisticConst);
        TextView tvConvertedConst = (TextView) findViewById(R.id.tvConvertedStatisticConst);

        tvUnreleasedConst.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenConstTextSize);
        tvReleasedConst.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenConstTextSize);
        tvConvertedConst.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenConstTextSize);

        float dimenPeriodCountTextSize = Utils.getDimen(getResources(), R.dimen.entrylist_statistic_period_count);

        TextView tvPeriodCount = (TextView) findViewById(R.id.tvPeriodCount);
        TextView tvDate = (TextView) findViewById(R.id.tvDate);

        tvPeriodCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenPeriodCountTextSize);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimenPeriodCountTextSize);
    }

    /**
     * Stores the count first, so updateTarnslations can redraw it later. Locale.US keeps the
     * digits ASCII whatever the device locale is; for example, caption X and 5 render as "X: 5".
     */
    public void setPeriodCount(int entriesCount){
		count = entriesCount;
		tvPeriodCount.setText(String.format(Locale.US,formatterPeriodCount,entriesCount));
	}

	/**
	 * The value is passed to DateUtil.longToTimeString and shown as returned. The released and
	 * converted setters below work the same way.
	 */
	public void setUnreleasedValue(long value) {
        tvUnreleasedValue.setText(DateUtil.longToTimeString(value));
	}

    public void setReleasedValue(long value) {
        tvReleasedValue.setText(DateUtil.longToTimeString(value));
    }

    public void setConvertedValue(long value) {
        tvConvertedValue.setText(DateUtil.longToTimeString(value));
    }

    /**
     * A null argument means the current moment. A non-null Calendar passed by the caller has its
     * time zone changed in place. The pattern uses a 12-hour clock with an AM/PM marker; for
     * example, 14:05:09 prints as 02:05:09 followed by the default locale's PM text.
     */
    @SuppressLint("SimpleDateFormat")
	public void setSynchronizeDate(Calendar cal) {
        if (cal == null) {
            cal = Calendar.getInstance();
        }

        cal.setTimeZone(DateUtil.getLocalTimeZone());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        // The formatter's own time zone decides the printed wall-clock time, since format works on
        // the Date instant taken from the calendar.
        sdf.setTimeZone(DateUtil.getLocalTimeZone());

        String dateTime = sdf.format(cal.getTime());

        tvDate.setText(String.format("%s",dateTime));
    }

    @Override
    public void onThemeChanged(Theme theme) {
        this.updateColors();
    }

    /**
     * Rebuilds the count format and redraws the count with the stored value. For each caption it
     * then uses the translation if one exists, otherwise the server setting if it is non-null, and
     * otherwise still calls getTString for the missing key. The converted caption uses a nested
     * else, but it follows the same order.
     */
    public void updateTarnslations(){
        formatterPeriodCount = TranslationsManager.getInstance().getTString(TranslationCaptions.PERIOD_COUNT_CAPTION) + ": %d";
        setPeriodCount(count);

        String slReleased;
        if( TranslationsManager.getInstance().existsTranslation(TranslationCaptions.RELEASED_CAPTION) ){
            tvReleased.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.RELEASED_CAPTION));
        }
        else if( (slReleased = ServerSettingsManager.getReleased()) != null ){
            tvReleased.setText(slReleased);
        }
        else{
            tvReleased.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.RELEASED_CAPTION));
        }

        String slUnreleased;
        if( TranslationsManager.getInstance().existsTranslation(TranslationCaptions.UNRELEASED_CAPTION) ){
            tvUnreleased.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.UNRELEASED_CAPTION));
        }
        else if( (slUnreleased = ServerSettingsManager.getUnreleased()) != null ){
            tvUnreleased.setText(slUnreleased);
        }
        else{
            tvUnreleased.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.UNRELEASED_CAPTION));
        }

        if( TranslationsManager.getInstance().existsTranslation(TranslationCaptions.CONVERTED_CAPTION) ){
            tvConverted.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONVERTED_CAPTION));
        }
        else{
            String slConverted = ServerSettingsManager.getConverted();
            if( slConverted != null ){
                tvConverted.setText(slConverted);
            }
            else{
                tvConverted.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONVERTED_CAPTION));
            }
        }
    }

    /**
     * Each value and its caption take one color per target from the current theme, so a pair
     * always matches.
     */
    private void updateColors() {
        Theme theme = mThemesManager.getCurrentTheme();

        tvUnreleasedValue.setTextColor(theme.get(Color.Target.UNRELEASED));
        tvUnreleased.setTextColor(theme.get(Color.Target.UNRELEASED));

        tvReleasedValue.setTextColor(theme.get(Color.Target.RELEASED));
        tvReleased.setTextColor(theme.get(Color.Target.RELEASED));

        tvConvertedValue.setTextColor(theme.get(Color.Target.CONVERTED));
        tvConverted.setTextColor(theme.get(Color.Target.CONVERTED));
    }
}

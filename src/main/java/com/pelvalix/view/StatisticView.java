/*
 * Shows three time totals (unreleased, released, converted), a period entry count and a
 * synchronize timestamp inside an inflated layout, and switches between a stacked portrait
 * arrangement and a side-by-side landscape one. The constructors fetch the ThemesManager
 * singleton, then inflate the layout, cache the TextViews, apply captions and apply theme colors,
 * in that order, because the caption and color code both write to the cached fields. Callers push
 * values through the set methods, and updateTranslations and onThemeChanged re-render captions and
 * colors later. Both orientation methods rebuild the same three row layouts and finish with the
 * shared text sizing.
 */
package com.pelvalix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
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

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class that represents statistic view
 */
public class StatisticView extends LinearLayout implements ThemesManager.OnThemeChangedListener {

    private static final String TAG = StatisticView.class.getSimpleName();
    /**
     * Last entry count passed to setPeriodCount, kept so updateTranslations can redraw the count
     * with a newly loaded caption; it is 0 until a caller sets it.
     */
    private int count = 0;
    private TextView tvUnreleasedValue;
    private TextView tvReleasedValue;
    private TextView tvConvertedValue;
    private TextView tvDate;
    private TextView tvPeriodCount;
    /**
     * Format string built by updateTranslations as the translated caption plus ": %d". It must be
     * assigned before setPeriodCount runs, since String.format with a null format throws.
     */
    private String formatterPeriodCount;
	private TextView tvReleased;
	private TextView tvUnreleased;
	private TextView tvConverted;
    private Resources res;
    /**
     * Stays null if getInstance throws SQLException, which is only logged.
     */
    private ThemesManager mThemesManager;

    public StatisticView(Context context) {
        super(context);

        try {
            mThemesManager = ThemesManager.getInstance();
        } catch (SQLException ex) {
            Logger.getLogger().error(TAG, ex);
        }

        initControls(context);
    }

    public StatisticView(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            mThemesManager = ThemesManager.getInstance();
        } catch (SQLException ex) {
            Logger.getLogger().error(TAG, ex);
        }

        initControls(context);
    }

    /**
     * Initialize custom view layout
     *
     * @param context Context of the view
     */
    private void initControls(Context context) {
        // Load the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout, so v is this view and the lookups below search its tree.
        View v = inflater.inflate(R.layout.statistic_layout, this);

        tvUnreleasedValue = (TextView) v.findViewById(R.id.tvUnreleasedValue);
        tvReleasedValue = (TextView) v.findViewById(R.id.tvReleasedValue);
        tvConvertedValue = (TextView) v.findViewById(R.id.tvConvertedValue);
        tvPeriodCount = (TextView) v.findViewById(R.id.tvPeriodCount);
        tvDate = (TextView) v.findViewById(R.id.tvDate);

        // Kept for the orientation methods, which read dimension resources each time they run.
        res = context.getResources();

        tvReleased = (TextView) v.findViewById(R.id.tvReleased);
        tvUnreleased = (TextView) v.findViewById(R.id.tvUnreleased);
        tvConverted = (TextView) v.findViewById(R.id.tvConverted);

		// Captions come first so formatterPeriodCount exists before any caller reaches
		// setPeriodCount; both calls need every TextView field above to be assigned already.
		updateTranslations();
        updateColors();
    }

    /**
     * Stacks each value above its caption: rows turn vertical, value margins are cleared, captions
     * align to the top, and each row's children are re-added value first.
     */
    public void portraitOrientation(){
        LinearLayout layoutUnreleased = (LinearLayout)findViewById(R.id.layoutUnreleased);
        LinearLayout layoutReleased = (LinearLayout)findViewById(R.id.layoutReleased);
        LinearLayout layoutConverted = (LinearLayout)findViewById(R.id.layoutConverted);

        layoutUnreleased.setOrientation(VERTICAL);
        layoutReleased.setOrientation(VERTICAL);
        layoutConverted.setOrientation(VERTICAL);

        LinearLayout.LayoutParams lp;
        // Margins are edited on the existing params and set back so the view requests a new layout
        // pass.
        lp = (LinearLayout.LayoutParams) tvUnreleasedValue.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        tvUnreleasedValue.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) tvReleasedValue.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        tvReleasedValue.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) tvConvertedValue.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        tvConvertedValue.setLayoutParams(lp);

        // These local lookups return the same views cached in the fields, because the ids match
        // those used in initControls.
        TextView tvConverted = (TextView)findViewById(R.id.tvConverted);
        tvConverted.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.converted_statistic_const));

        TextView tvReleased = (TextView)findViewById(R.id.tvReleased);
        tvReleased.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.released_statistic_const));

        TextView tvUnreleased = (TextView)findViewById(R.id.tvUnreleased);
        tvUnreleased.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.unreleased_statistic_const));

        tvConverted.setGravity(Gravity.TOP);
        tvReleased.setGravity(Gravity.TOP);
        tvUnreleased.setGravity(Gravity.TOP);

        // removeAllViews must come first, because addView throws IllegalStateException for a child
        // that still has a parent; removal also lets the child order be changed.
        layoutConverted.removeAllViews();
        layoutConverted.addView(tvConvertedValue);
        layoutConverted.addView(tvConverted);

        layoutReleased.removeAllViews();
        layoutReleased.addView(tvReleasedValue);
        layoutReleased.addView(tvReleased);

        layoutUnreleased.removeAllViews();
        layoutUnreleased.addView(tvUnreleasedValue);
        layoutUnreleased.addView(tvUnreleased);

        // Shared sizing for the count, date, total and value texts, identical in both
        // orientations.
        changeSizeText();
    }

    /**
     * Puts each caption left of its value in a horizontal row, with each row centered vertically
     * in its parent.
     */
    public void landscapeOrientation(){
        LinearLayout layoutUnreleased = (LinearLayout)findViewById(R.id.layoutUnreleased);
        LinearLayout layoutReleased = (LinearLayout)findViewById(R.id.layoutReleased);
        LinearLayout layoutConverted = (LinearLayout)findViewById(R.id.layoutConverted);

        layoutUnreleased.setOrientation(HORIZONTAL);
        layoutReleased.setOrientation(HORIZONTAL);
        layoutConverted.setOrientation(HORIZONTAL);

        // With COMPLEX_UNIT_PX, applyDimension returns the pixel value from getDimension
        // unchanged, so this only truncates it to int; for example 12.6px becomes 12.
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.unreleased_statistic_value_margin_left), res.getDisplayMetrics());
        int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.calendar_statistic_margin_right), res.getDisplayMetrics());

        LinearLayout.LayoutParams lp;
        lp = (LinearLayout.LayoutParams) tvUnreleasedValue.getLayoutParams();
        lp.setMargins(marginLeft, 0, 0, 0);
        tvUnreleasedValue.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) tvReleasedValue.getLayoutParams();
        lp.setMargins(marginLeft, 0, 0, 0);
        tvReleasedValue.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) tvConvertedValue.getLayoutParams();
        // Only the converted value also gets a right margin.
        lp.setMargins(marginLeft, 0, marginRight, 0);
        tvConvertedValue.setLayoutParams(lp);

        TextView tvConverted = (TextView)findViewById(R.id.tvConverted);
        tvConverted.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.converted_statistic_const));

        TextView tvReleased = (TextView)findViewById(R.id.tvReleased);
        tvReleased.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.released_statistic_const));

        TextView tvUnreleased = (TextView)findViewById(R.id.tvUnreleased);
        tvUnreleased.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.unreleased_statistic_const));

        layoutConverted.removeAllViews();
        layoutConverted.addView(tvConverted );
        layoutConverted.addView(tvConvertedValue);

        // Gravity set on the row's own LayoutParams positions the row inside its parent; the cast
        // requires that parent to be a LinearLayout.
        LinearLayout.LayoutParams lpl = (LinearLayout.LayoutParams) layoutConverted.getLayoutParams();
        lpl.gravity = Gravity.CENTER_VERTICAL;
        layoutConverted.setLayoutParams(lpl);

        layoutReleased.removeAllViews();
        layoutReleased.addView(tvReleased);
        layoutReleased.addView(tvReleasedValue);

        lpl = (LinearLayout.LayoutParams) layoutReleased.getLayoutParams();
        lpl.gravity = Gravity.CENTER_VERTICAL;
        layoutReleased.setLayoutParams(lpl);

        layoutUnreleased.removeAllViews();
        layoutUnreleased.addView(tvUnreleased);
        layoutUnreleased.addView(tvUnreleasedValue);

        lpl = (LinearLayout.LayoutParams) layoutUnreleased.getLayoutParams();
        lpl .gravity = Gravity.CENTER_VERTICAL;
        layoutUnreleased.setLayoutParams(lpl);

        changeSizeText();
    }

    /**
     * Sizes are read in pixels from dimension resources. Period count and date share one size, and
     * the total label and all three values share another; tvTotal is looked up only here.
     */
    private void changeSizeText(){

        TextView tvPeriodCount = (TextView)findViewById(R.id.tvPeriodCount);
        TextView tvDate = (TextView)findViewById(R.id.tvDate);
        TextView tvTotal = (TextView)findViewById(R.id.tvTotal);

        tvPeriodCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.period_count));
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.period_count));
        tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.total));
        tvConvertedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.total));
        tvReleasedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.total));
        tvUnreleasedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.total));

    }

    public void setPeriodCount(int entriesCount){
        count = entriesCount;
        // Locale.US keeps the digits ASCII whatever the device locale; for example, the caption
        // "Entries" and 7 give "Entries: 7".
        tvPeriodCount.setText(String.format(Locale.US, formatterPeriodCount, entriesCount));
    }

    public void setUnreleasedValue(long amount){
        // Formatting of the amount is left to DateUtil.longToTimeString; the three value setters
        // differ only in their target view.
        tvUnreleasedValue.setText(DateUtil.longToTimeString(amount));
    }

    public void setReleasedValue(long amount){
        tvReleasedValue.setText(DateUtil.longToTimeString(amount));
    }

    public void setConvertedValue(long amount){
        tvConvertedValue.setText(DateUtil.longToTimeString(amount));
    }

    @SuppressLint("SimpleDateFormat")
    public void setSynchronizeDate(Calendar calendar){

        // A null calendar means the current time.
        if(calendar == null){
            calendar = Calendar.getInstance();
        }

        // This changes the time zone on the caller's Calendar object itself.
        calendar.setTimeZone(DateUtil.getLocalTimeZone());
        // hh is the 12-hour clock and a is the AM/PM marker, so hour 14 prints as 02 followed by
        // PM. With no explicit Locale, the marker text follows the default locale, which the lint
        // suppression above acknowledges.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        sdf.setTimeZone(DateUtil.getLocalTimeZone());
        String dateTime = sdf.format(calendar.getTime());
        tvDate.setText(String.format("%s", dateTime));

    }

    @Override
    public void onThemeChanged(Theme currentTheme) {
        // The passed theme is ignored; updateColors reads the current theme from the manager
        // again.
        updateColors();
    }

    /**
     * Public so callers can redraw captions after translations change. It also re-renders the
     * period count with the saved count, using the new format.
     */
    public void updateTranslations(){
        formatterPeriodCount = TranslationsManager.getInstance().getTString(TranslationCaptions.PERIOD_COUNT_CAPTION) +  ": %d";
        setPeriodCount(count);

        String slReleased;
        // A server-provided caption is used only when no translation exists for the key and the
        // server value is non-null. Because of short-circuiting, the server setting is read only
        // when the translation is missing.
        if(!TranslationsManager.getInstance().existsTranslation(TranslationCaptions.RELEASED_CAPTION) && (slReleased =ServerSettingsManager.getReleased()) !=null ) {
            tvReleased.setText(slReleased);
        }else{
            tvReleased.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.RELEASED_CAPTION));
        }

        String slUnreleased;
        if(!TranslationsManager.getInstance().existsTranslation(TranslationCaptions.UNRELEASED_CAPTION) && (slUnreleased = ServerSettingsManager.getUnreleased())!=null){
            tvUnreleased.setText(slUnreleased);
        }else{
            tvUnreleased.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.UNRELEASED_CAPTION));
        }

        String slConverted;
        // Same rule as the two captions above, written in inverted form: an existing translation,
        // or a null server value, selects the translated caption.
        if(TranslationsManager.getInstance().existsTranslation(TranslationCaptions.CONVERTED_CAPTION) || (slConverted = ServerSettingsManager.getConverted())== null){
            tvConverted.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONVERTED_CAPTION));
        }else{
            tvConverted.setText(slConverted);
        }
    }

    /**
     * Changes colors of current view via current theme
     */
    private void updateColors() {
        // Each caption shares its value's color, taken from the theme entry for that target.
        Theme currentTheme = mThemesManager.getCurrentTheme();

        tvUnreleasedValue.setTextColor(currentTheme.get(Color.Target.UNRELEASED));
        tvUnreleased.setTextColor(currentTheme.get(Color.Target.UNRELEASED));

        tvReleasedValue.setTextColor(currentTheme.get(Color.Target.RELEASED));
        tvReleased.setTextColor(currentTheme.get(Color.Target.RELEASED));

        tvConvertedValue.setTextColor(currentTheme.get(Color.Target.CONVERTED));
        tvConverted.setTextColor(currentTheme.get(Color.Target.CONVERTED));
    }
}

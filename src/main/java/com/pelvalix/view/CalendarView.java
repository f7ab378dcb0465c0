/*
 * Shows one month as a grid of day cells with a weekly total cell after each week, plus a month
 * title and a statistics panel, and loads the figures from the database off the UI thread.
 * initData creates the adapter and starts the first load. A fling moves the adapter one month and
 * reloads through updateCalendar. Each load cancels the previous UpdateCalendarData task, copies
 * the saved filter into FilterManager, queries the month's entries, builds the cells and month
 * totals, then hands both to the adapter and StatisticView on the UI thread. The statisticTotal
 * field carries the totals from the background step to onPostExecute.
 */
package com.pelvalix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalix.adapters.CalendarAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.utils.CalendarDay;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.OnItemClickCalendarListener;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.StatisticTotal;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UpdateData;
import com.pelvalix.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout implements GestureDetector.OnGestureListener {

    private static final String TAG = "CalendarView";

    /**
     * Fling thresholds in pixels and pixels per second; onFling needs both the distance and the
     * speed along one axis to exceed them.
     */
    public static final int SWIPE_MIN_DISTANCE = 120;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public static final int SWIPE_MAX_OFF_PATH = 250;

    /**
     * Bundle key for the last synchronization time in milliseconds; a missing key reads as 0,
     * which is shown as the epoch.
     */
    public static final String P_SAVE_SYNCHRONIZE_DATE = "synchronize_date";

    public boolean isEntryForReleased = false, isEntryForUnreleased = false, isEntryForConverted = false;

    private CalendarAdapter adapter;
    private TextView tvCalendarDatePeriod;
    private TextView tvSun, tvMon, tvTue, tvWed, tvThu, tvFri, tvSat, tvTotal;
    private GridView gvCalendar;
    private View layout = null;
    private GestureDetector gDetector;
    /**
     * Latest load task, kept so that a newer request can cancel it.
     */
    private UpdateCalendarData updateTask;
    private OnItemClickCalendarListener onItemClickCalendar;
    private OnRefreshActionButtonState onRefreshActionButtonState;
    private OnChangeCalendarBundle onChangeCalendarBundle;
    
    private StatisticView statisticView;
    
    /**
     * Month last passed to updateCalendar(Calendar); it stays null until then, because initData
     * loads through updateCalendar() without a month.
     */
    private Calendar monthCalendar;
	/**
	 * Written by setStatisticData on the background thread and read by updateStatistiView in
	 * onPostExecute.
	 */
	private StatisticTotal statisticTotal;

    public interface OnRefreshActionButtonState {
	public void onRefresh(boolean start);
    }

    public interface OnChangeCalendarBundle {

	/**
	 * Calls from this class pass null for start and end.
	 */
	public void onChange(Calendar calendarMonth, Calendar start, Calendar end);
    }

    public CalendarView(Context context) {
	super(context);
	init(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init(context);
    }

    private void init(Context context) {
	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	layout = inflater.inflate(R.layout.calendar_view_layout, this);

	// view calendar day of week
	tvCalendarDatePeriod = (TextView) layout.findViewById(R.id.tvCalendarDatePeriod);
	tvSun = (TextView) layout.findViewById(R.id.tvSun);
	tvMon = (TextView) layout.findViewById(R.id.tvMon);
	tvTue = (TextView) layout.findViewById(R.id.tvTue);
	tvWed = (TextView) layout.findViewById(R.id.tvWed);
	tvThu = (TextView) layout.findViewById(R.id.tvThu);
	tvFri = (TextView) layout.findViewById(R.id.tvFri);
	tvSat = (TextView) layout.findViewById(R.id.tvSat);
	tvTotal = (TextView) layout.findViewById(R.id.tvTotal);
	statisticView = (StatisticView) layout.findViewById(R.id.viewStatistic);
	gvCalendar = (GridView) layout.findViewById(R.id.calendar);
	
	// Runs before any adapter or month exists, which is why updateTranslations checks both for
	// null.
	updateTranslations();

	// Gets every touch from dispatchTouchEvent; this view is its listener, so flings reach
	// onFling.
	gDetector = new GestureDetector(getContext(), this);

    }

    /**
     * Must run before changeOrientation, which reads the adapter without a null check.
     */
    public void initData(Calendar currentDate) {
	adapter = new CalendarAdapter(getContext(), currentDate);
	gvCalendar.setAdapter(adapter);
	gvCalendar.setOnItemClickListener(calendarItemClick);
	setCalendarPeriod(currentDate, null, null);
	updateCalendar();
    }
    
    public void updateTranslations(){	
	tvSun.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.SUNDAY_CAPTION));
	tvMon.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.MONDAY_CAPTION));
	tvTue.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.TUESDAY_CAPTION));
	tvWed.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.WEDNESDAY_CAPTION));
	tvThu.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.THUSDAY_CAPTION));
	tvFri.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FRIDAY_CAPTION)); 
	tvSat.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.SATURDAY_CAPTION));
	tvTotal.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.TOTAL_CALENDAR_CAPTION));
	statisticView.updateTranslations();
	
	// Redraws the cells so they pick up the new captions; the adapter is null before initData.
	CalendarAdapter adapter = (CalendarAdapter) gvCalendar.getAdapter();
	if (adapter != null) {
	    adapter.notifyDataSetChanged();
	}

	if (tvCalendarDatePeriod != null && monthCalendar != null) {
	    tvCalendarDatePeriod.setText(Utils.getFormattedCalendarMonth(monthCalendar));
	}   
    }

    /**
     * Change orientation of month calendar view
     * 
     * @param orientation
     *            Configuration.ORIENTATION_PORTRAIT or
     *            Configuration.ORIENTATION_LANDSCAPE
     */
    public void changeOrientation(int orientation) {
	// Any other value leaves the layout as it is but still applies the padding and passes the
	// value to the adapter.
	switch (orientation) {
	case Configuration.ORIENTATION_PORTRAIT:
	    statisticView.portraitOrientation();
	    portraitCalendar();
	    break;
	case Configuration.ORIENTATION_LANDSCAPE:
	    statisticView.landscapeOrientation();
	    landscapeCalendar();
	    break;
	default:
	    break;
	}

	int margin_between = (int) Utils.getDimen(getResources(), R.dimen.calendar_margin_choose_period);
	tvCalendarDatePeriod.setPadding(0, margin_between, 0, margin_between);
	
	ImageView ivTriangle = (ImageView)findViewById(R.id.ivCalendarTitleTriangle);
	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivTriangle.getLayoutParams();
	
	layoutParams.setMargins(0, 0, 0, margin_between);
	ivTriangle.setLayoutParams(layoutParams);

	// Throws if initData has not set an adapter yet.
	CalendarAdapter adapter = (CalendarAdapter) getGvCalendar().getAdapter();
	adapter.setOrientation(orientation);
    }

    private void portraitCalendar() {
	LinearLayout llCalendar = (LinearLayout) findViewById(R.id.llCalendar);
	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llCalendar.getLayoutParams();

	layoutParams.setMargins(0, 0, 0, 0);
	llCalendar.setLayoutParams(layoutParams);
	llCalendar.setBackgroundResource(R.drawable.calendar_background_vertical);
    }

    private void landscapeCalendar() {
	LinearLayout llCalendar = (LinearLayout) findViewById(R.id.llCalendar);
	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llCalendar.getLayoutParams();

	// Converting a pixel value to pixels returns it unchanged, so this is the dimension exactly as
	// getDimension returns it.
	int paddingSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
		getResources().getDimension(R.dimen.calendar_margin_statistic), getResources().getDisplayMetrics());

	layoutParams.setMargins(paddingSide, 0, paddingSide, 0);
	llCalendar.setLayoutParams(layoutParams);
	llCalendar.setBackgroundResource(R.drawable.calendar_background_horizontal);
    }

    // ////////////////////////////////////////////////////////////////////////////////
    //
    // TouchEvent, OnClick or onGestureListener
    //
    // ////////////////////////////////////////////////////////////////////////////////

    public void setOnClickChooseDatePeriod(View.OnClickListener onClickListener) {
	layout.findViewById(R.id.rlCalendarDatePeriod).setOnClickListener(onClickListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
	// The detector sees every event before normal dispatch, so a fling is caught even when it
	// starts on a grid cell. The super result is returned, so the grid still receives its own
	// clicks.
	gDetector.onTouchEvent(ev);
	return super.dispatchTouchEvent(ev);
    }

    public TextView getTvCalendarDatePeriod() {
	return tvCalendarDatePeriod;
    }

    public GridView getGvCalendar() {
	return gvCalendar;
    }

    public CalendarAdapter getAdapter() {
	return adapter;
    }

    @Override
    public boolean onDown(MotionEvent e) {
	return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	try {
	    // Works on a copy, so the increment below does not move the adapter's date; the adapter
	    // changes its own month through scroll.
	    Calendar curCalendar = (Calendar) adapter.getDate().clone();
	    // right to left swipe
	    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		adapter.scroll(true);
		Utils.incrementMonthCalendar(curCalendar);
		Analytics.trackTimesheetMonth("Month Change","1");
	    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		adapter.scroll(false);
		Utils.decrementMonthCalendar(curCalendar);
		Analytics.trackTimesheetMonth("Month Change","-1");
	    } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
		adapter.scroll(true);
		Utils.incrementMonthCalendar(curCalendar);
		Analytics.trackTimesheetMonth("Month Change","1");
	    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
		adapter.scroll(false);
		Utils.decrementMonthCalendar(curCalendar);
		Analytics.trackTimesheetMonth("Month Change","-1");
	    }

	    // Runs even when no branch matched. In that case curCalendar is the adapter's unchanged
	    // month and that month is reloaded. Any exception in the block is logged, and the fling is
	    // reported as not consumed.
	    setCalendarPeriod(curCalendar, null, null);
	    updateCalendar(curCalendar);
	} catch (Exception e) {
	    Logger.getLogger().error(TAG, e);
	}
	return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
	return false;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    //
    // Update calendar
    //
    // ////////////////////////////////////////////////////////////////////////////////

    private class UpdateCalendarData extends AsyncTask<Calendar, Void, Void> {

	private static final String TAG = "UpdateCalendarData";

	/**
	 * Day and weekly-total cells built in the background; null if the load threw.
	 */
	private ArrayList<CalendarDay> listDays;
	private Calendar date = null;
	/**
	 * Number of fetched entries, shown as the period count.
	 */
	private int entriesCount = 0;

	@Override
	protected void onPreExecute() {
	    // Global busy flag, set here on the UI thread and cleared in onPostExecute.
	    UpdateData.isUpdateCalendarViewTaskBusy = true;
	    if (onRefreshActionButtonState != null) {
		onRefreshActionButtonState.onRefresh(true);
	    }
	    super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Calendar... params) {
	    try {
		Calendar calendarFrom;
		// Without a month argument, as from updateCalendar(), the current month is loaded.
		if (params != null && params.length > 0 && params[0] != null) {
		    calendarFrom = Utils.getCalendarWithFirstDayOfMonth(params[0]);
		} else {
		    calendarFrom = Utils.getCalendarWithFirstDayOfMonth(Calendar.getInstance(Locale.US));
		}

		Calendar calendarTo = Utils.getCalendarWithLastDayOfMonth(calendarFrom);

		// Stretches the range from the start of the first day to the end of the last day.
		// Switching the time zone after setTime keeps the instant but changes how later field
		// reads, such as WEEK_OF_YEAR in the day builder, are computed.
		calendarFrom.setTime(DateUtil.getDateStart(calendarFrom.getTime()));
		calendarFrom.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		calendarTo.setTime(DateUtil.getDateEnd(calendarTo.getTime()));

		// The cast throws ClassCastException if the DAO returns another List type; that exception
		// is caught below.
		ArrayList<Entry> listEntry = (ArrayList<Entry>) getAllEntryForPeriod(calendarFrom, calendarTo);
		if (listEntry == null) {
		    listEntry = new ArrayList<Entry>();
		}
		entriesCount = listEntry.size();

		listDays = getCalendarDaysListForListEntry(listEntry, calendarFrom, calendarTo);
		if(listDays == null) {
		    setStatisticData(new ArrayList<CalendarDay>());
		} else {
		    setStatisticData(listDays);
		}

	    } catch (SQLException ex) {
		Logger.getLogger().error(TAG, ex);
	    } catch (NullPointerException e) {
		Logger.getLogger().error(TAG, e);
	    } catch (ClassCastException e) {
		Logger.getLogger().error(TAG, e);
	    }

	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	    // A null list and an empty list both reach the adapter as an empty list, so cells from the
	    // previous month are cleared.
	    if (adapter != null && listDays != null && listDays.size() > 0) {		
		adapter.updateData(listDays, date);
	    } else if (adapter != null) {
		adapter.updateData(new ArrayList<CalendarDay>(), date);
	    }
	    updateStatistiView(entriesCount);
	    if (onRefreshActionButtonState != null) {
		onRefreshActionButtonState.onRefresh(false);
	    }
	    // If the task was cancelled, AsyncTask calls onCancelled instead of this method, so a
	    // cancelled task's result never reaches the adapter.
	    UpdateData.isUpdateCalendarViewTaskBusy = false;
	    super.onPostExecute(result);
	}
    }

    /**
     * Updates the title and notifies the listener; start and end are passed through as given.
     */
    public void setCalendarPeriod(Calendar calendarMonth, Calendar start, Calendar end) {
	tvCalendarDatePeriod.setText(Utils.getFormattedCalendarMonth(calendarMonth));
	if (onChangeCalendarBundle != null) {
	    onChangeCalendarBundle.onChange(calendarMonth, start, end);
	}
    }

    public StatisticView getStatisticView() {
	return statisticView;
    }

    /**
     * Shows the latest statisticTotal and does nothing before the first computation.
     */
    private void updateStatistiView(int entriesCount) {
	if (statisticTotal != null && statisticView != null) {
	    statisticView.setReleasedValue(statisticTotal.totalReleased);
	    statisticView.setUnreleasedValue(statisticTotal.totalUnReleased);
	    statisticView.setConvertedValue(statisticTotal.totalConverted);
	    statisticView.setPeriodCount(entriesCount);
	    
	    long time = 0;
	    if(BaseActivity.getBundle() != null){
	    	time = BaseActivity.getBundle().getLong(P_SAVE_SYNCHRONIZE_DATE, 0);
	    }
	    // With no bundle or no saved key the time is 0, which gives the epoch in the server time
	    // zone.
	    Calendar lastSyncDate = Calendar.getInstance(ServerSettingsManager.getDefaultTimeZone());
	    lastSyncDate.setTimeInMillis(time);
	    
	    statisticView.setSynchronizeDate(lastSyncDate);
	}
    }
    
    @SuppressLint("NewApi")
    public void updateCalendar() {
	if (tvCalendarDatePeriod != null && monthCalendar != null) {
	    tvCalendarDatePeriod.setText(Utils.getFormattedCalendarMonth(monthCalendar));
	}
	
	// Cancelling the older task keeps a slower load of the previous month from overwriting this
	// one; cancel(true) may interrupt its background thread.
	if (updateTask != null && !updateTask.isCancelled()) {
	    updateTask.cancel(true);
	}
	
	updateTask = new UpdateCalendarData();
	    // Must come before execute, because the background query and the day builder both read the
	    // filter from FilterManager.
	    FilterManager.getFilterManager().setFilter(PreferenceMapper.getFilter(getContext()));
	updateTask.execute();
    }

    @SuppressLint("NewApi")
    public void updateCalendar(Calendar calendar) {
	// Remembered so that updateTranslations can redraw the title in a new language.
	monthCalendar = calendar;
	if (tvCalendarDatePeriod != null && monthCalendar != null) {
	    tvCalendarDatePeriod.setText(Utils.getFormattedCalendarMonth(monthCalendar));
	}

	if (updateTask != null && !updateTask.isCancelled()) {
	    updateTask.cancel(true);
	}
	updateTask = new UpdateCalendarData();
	Calendar[] mass = { calendar };
	    FilterManager.getFilterManager().setFilter(PreferenceMapper.getFilter(getContext()));
	updateTask.execute(mass);
    }

    /**
     * Only TOTAL cells are summed. The amounts of day cells are already inside their weekly
     * totals, so adding the day cells as well would count each amount twice.
     */
    private void setStatisticData(ArrayList<CalendarDay> dataList) {
	long totalReleased = 0, totalUnReleased = 0, totalConverted = 0;

	for(int i = 0; i < dataList.size(); i++){
	    CalendarDay day = dataList.get(i);
	    if(day.getTypeDay() == CalendarDay.TypeDay.TOTAL){
		totalReleased += day.getReleased();
		totalUnReleased += day.getUnReleased();
		totalConverted += day.getConverted();
	    }      
	}
	
	statisticTotal = new StatisticTotal(totalReleased, totalUnReleased, totalConverted);
    }

    /**
     * Runs on the background thread in three passes: entries go into day cells and weekly flags,
     * then the days of the month are listed in order with a total cell after each week, then
     * amounts are written into those total cells.
     */
    private static ArrayList<CalendarDay> getCalendarDaysListForListEntry(ArrayList<Entry> listEntry, Calendar calendarFrom, Calendar calendarTo) throws SQLException {
	// The filter flags decide which amounts count. An entry skipped by all three flags still marks
	// its day's date and timer state.
	boolean isFilterReleased = FilterManager.getFilterManager().getFilter().isReleased();
	boolean isFilterUnReleased = FilterManager.getFilterManager().getFilter().isUnReleased();
	boolean isFilterConverted = FilterManager.getFilterManager().getFilter().isConverted();

	Calendar currentCalendar = (Calendar) calendarFrom.clone();
	SparseArray<CalendarDay> arrMonth = new SparseArray<CalendarDay>();
	SparseArray<StatisticTotal> weekTotals = new SparseArray<StatisticTotal>();
	
	List<CalendarDay> weekList = new ArrayList<CalendarDay>();

	// Entry dates are read in UTC, so each entry's day number and week come from its UTC date.
	Calendar calendarInit = Calendar.getInstance(DateUtil.getLocalTimeZone(), Locale.US);
	calendarInit.setTimeZone(DateUtil.UTC);

	for (int i = 0; i < listEntry.size(); i++) {
	    Entry entry = listEntry.get(i);

	    // calendar for entry
	    calendarInit.setTime(entry.getWorkdate());
	    // The day of month, 1 to 31, keys the bucket, so all entries on one date share a single
	    // cell.
	    int day = calendarInit.get(Calendar.DAY_OF_MONTH);

	    // add new day to month list
	    CalendarDay entryCalendarDay;
	    if(arrMonth.get(day) != null){
		entryCalendarDay = arrMonth.get(day);
	    } else {
		entryCalendarDay = new CalendarDay();
		arrMonth.put(day, entryCalendarDay);
	    }    
	    entryCalendarDay.setDate((Calendar)calendarInit.clone());
	    
	    // add col total by week
	    int week = calendarInit.get(Calendar.WEEK_OF_YEAR);
	    StatisticTotal statisticWeek;
	    if(weekTotals.get(week) != null){
		statisticWeek = weekTotals.get(week);
	    } else {
		statisticWeek = new StatisticTotal();
		weekTotals.put(week, statisticWeek);
	    }
	    
	    // The three checks are independent. A converted entry that is not released adds its amount
	    // to both converted and unreleased, while released counts only entries that are released
	    // and not converted.
	    if (isFilterConverted && entry.isConverted()) {	
		statisticWeek.hasTotalConverted = true;
		entryCalendarDay.setEnterForConverted(true);
		long amount = entry.getAmount();
		entryCalendarDay.setConverted(entryCalendarDay.getConverted() + amount);
	    }

	    if (isFilterUnReleased && !entry.isReleased()) {
		statisticWeek.hasTotalUnReleased = true;
		entryCalendarDay.setEnterForUnReleased(true);
		long amount = entry.getAmount();
		entryCalendarDay.setUnReleased(entryCalendarDay.getUnReleased() + amount);
	    }
	    
	    if (isFilterReleased && entry.isReleased() && !entry.isConverted()) {
		statisticWeek.hasTotalReleased = true;
		entryCalendarDay.setIsEntryFor(true);
		long amount = entry.getAmount();
		entryCalendarDay.setReleased(entryCalendarDay.getReleased() + amount);
	    }
	    
	    if(entry.isTimerRun()){
		entryCalendarDay.setIsTimerRun(true);
	    }
	}
	
	// get count day in month
	int countDays = Utils.getDifferentDays(calendarFrom, calendarTo);

	List<CalendarDay> listDays = new ArrayList<CalendarDay>();
	for (int j = 1; j <= countDays; j++) {	
	    
	    CalendarDay monthCalendarDay;
	    // Days with no entries get an empty cell, so the grid has a cell for every date.
	    if(arrMonth.get(j) != null){
		monthCalendarDay = arrMonth.get(j);
	    } else {
		monthCalendarDay = new CalendarDay();
	    }
	    
	    // The date from the running calendar replaces the UTC date set in the first pass.
	    monthCalendarDay.setDate((Calendar)currentCalendar.clone());
	    monthCalendarDay.setTypeDay(CalendarDay.TypeDay.CURRENT_MONTH);
	    listDays.add(monthCalendarDay);
	    
	    int weekNumber = currentCalendar.get(Calendar.WEEK_OF_YEAR);
	    StatisticTotal statisticWeek;
	    if(weekTotals.get(weekNumber) != null){
		statisticWeek = weekTotals.get(weekNumber);
	    } else {
		statisticWeek = new StatisticTotal();
		weekTotals.put(weekNumber, statisticWeek);
	    }
	    // Weekly amounts come only from this loop, keyed by the week of currentCalendar.
	    statisticWeek.totalConverted += monthCalendarDay.getConverted();
	    statisticWeek.totalReleased += monthCalendarDay.getReleased();
	    statisticWeek.totalUnReleased += monthCalendarDay.getUnReleased();

	    // Example: a 30-day month that begins on a Wednesday gets total cells after days 4, 11,
	    // 18, 25 and 30, so the list has 35 cells.
	    if (isDataWeek(currentCalendar)) {
		CalendarDay totalDay = new CalendarDay((Calendar)currentCalendar.clone(), CalendarDay.TypeDay.TOTAL);
		totalDay.setWeek(currentCalendar.get(Calendar.WEEK_OF_YEAR));
		listDays.add(totalDay);
		weekList.add(totalDay);
	    }

	    Utils.incrementDayCalendar(currentCalendar);
	}
	
	arrMonth.clear();

	// set data for total by week
	for(int i = 0; i < weekList.size(); i++){
	    CalendarDay totalDay = weekList.get(i);
	    int currentWeek = totalDay.getDate().get(Calendar.WEEK_OF_YEAR);
	    // The default covers a week that was never stored and gives zero totals and no flags.
	    StatisticTotal statisticWeek = weekTotals.get(currentWeek, new StatisticTotal());
	    
	    totalDay.setConverted(statisticWeek.totalConverted);
	    totalDay.setReleased(statisticWeek.totalReleased);
	    totalDay.setUnReleased(statisticWeek.totalUnReleased);
	    
	    totalDay.setIsEntryFor(statisticWeek.hasTotalReleased);
	    totalDay.setEnterForConverted(statisticWeek.hasTotalConverted);
	    totalDay.setEnterForUnReleased(statisticWeek.hasTotalUnReleased);
	}
	
	weekList.clear();

	// The cast holds because listDays is created as an ArrayList above.
	return (ArrayList<CalendarDay>) listDays;
    }

    /**
     * True on Saturdays and on the month's last day, so a week cut off by the end of the month
     * still gets a total cell. A last day that is a Saturday yields one cell, not two.
     */
    private static boolean isDataWeek(Calendar calendar) {
	return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
		|| calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private List<Entry> getAllEntryForPeriod(Calendar calendarFrom, Calendar calendarTo) throws SQLException {
	// Uses the same FilterManager filter as the day builder, so the fetched entries and the
	// counted amounts follow one filter state.
	return (DatabaseHelper.getHelper().getEntryDAO().getEntryByFilter(
		FilterManager.getFilterManager().getFilter(), calendarFrom.getTime(),
		calendarTo.getTime(),false));

    }

    private AdapterView.OnItemClickListener calendarItemClick = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    if (onItemClickCalendar != null) {
		
		// Clicks are ignored when there is no listener, no adapter or no item at that position.
		if(adapter == null || adapter.getItem(position) == null){
		    return;
		}
		
		switch(adapter.getItem(position).getTypeDay()){
		case TOTAL:
		    {
		    // A total cell opens a seven-day range, from the first day of its week as
		    // Utils.getCalendarWithFirstDayOfWeek returns it through six days later.
		    Calendar from = Utils.getCalendarWithFirstDayOfWeek(adapter.getItem(position).getDate());
		    Calendar to = (Calendar)from.clone();
		    to.add(Calendar.DATE, 6);
		    onItemClickCalendar.onItemClickCalendar(from, to);
		    }
		    break;
		// A day cell, whether in the shown month or not, sends its own date with no end.
		case CURRENT_MONTH:
	    case NOT_CURRENT_MONTH:
		onItemClickCalendar.onItemClickCalendar(adapter.getItem(position).getDate(), null);
		    break;
		}
	    }
	}
    };

    public OnItemClickCalendarListener getOnItemClickCalendar() {
	return onItemClickCalendar;
    }

    public void setOnItemClickCalendar(OnItemClickCalendarListener onItemClickCalendar) {
	this.onItemClickCalendar = onItemClickCalendar;
    }

    public void setOnRefreshActionButtonState(OnRefreshActionButtonState onRefreshActionButtonState) {
	this.onRefreshActionButtonState = onRefreshActionButtonState;
    }

    public void setOnChangeCalendarBundle(OnChangeCalendarBundle change) {
	this.onChangeCalendarBundle = change;
    }
}

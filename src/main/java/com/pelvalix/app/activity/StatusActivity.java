/*
 * Shows a read-only status screen: counts of clients, matters, user fields, entries and unsynced
 * entries from the local database, plus the stored timekeeper, operator and device id, the server
 * poll interval, database size, app version and last sync time. onCreate inflates the layout, then
 * initControls binds the value views and sets the translated captions, then loadData fills each
 * value view from its own getter. Most getters turn their source into display text and return an
 * empty string when a lookup fails or yields null, so one missing value leaves a blank field
 * instead of stopping the screen. The up arrow simply finishes the activity.
 */
package com.pelvalix.app.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class StatusActivity extends BaseActivity {
	private static final String TAG = "StatusActivity";
	
	/**
	 * Value views bound by initControls; they stay null until then, so loadData must not run
	 * before it.
	 */
	private TextView tvClient = null;
	private TextView tvMatter = null;
	private TextView tvUdfs = null;
	private TextView tvTimekeeper = null;
	private TextView tvOperator = null;
	private TextView tvLastSyncTime = null;
	private TextView tvEntries = null;
	private TextView tvPendingEntries = null;
	private TextView tvPollInterval = null;
	private TextView tvStorageSize = null;
	private TextView tvVersion = null;
	private TextView tvId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_activity_layout);
		// Standard navigation with the home-as-up arrow; pressing that arrow is handled in
		// onMenuItemSelected.
		getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getBaseActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Order matters: the layout must be set before views are looked up, and the fields must be
		// bound before loadData writes to them.
		initControls();
		loadData();
	}
	
	private void initControls()
	{
		tvClient = (TextView) findViewById(R.id.tvClient);
		tvMatter = (TextView) findViewById(R.id.tvMatter);
		tvUdfs = (TextView) findViewById(R.id.tvUdfs);
		tvTimekeeper = (TextView) findViewById(R.id.tvTimekeeper);
		tvOperator = (TextView) findViewById(R.id.tvOperator);
		tvLastSyncTime = (TextView) findViewById(R.id.tvLastSyncTime);
		tvEntries = (TextView) findViewById(R.id.tvEntries);
		tvPendingEntries = (TextView) findViewById(R.id.tvPendingEntries);
		tvPollInterval = (TextView) findViewById(R.id.tvPoolInterval);
		tvStorageSize = (TextView) findViewById(R.id.tvStoreSize);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvId = (TextView) findViewById(R.id.tvId);
		
		updateTranslations();
	}

	@Override
	public void updateTranslations() {
		super.updateTranslations();
		
		TextView tvDatabase_information_caption = (TextView)findViewById(R.id.tvDatabase_information_caption);
		tvDatabase_information_caption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_DATABASE_INFORMATION_CAPTION));
		TextView tvClientCaption = (TextView)findViewById(R.id.tvClientCaption);
		tvClientCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_CLIENT_CAPTION));
		TextView tvMatterCaption = (TextView)findViewById(R.id.tvMatterCaption);
		tvMatterCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_MATTER_CAPTION));
		TextView tvUDFsCaption = (TextView)findViewById(R.id.tvUDFsCaption);
		tvUDFsCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_UDFS_CAPTION));
		
		TextView tvUserInformation = (TextView)findViewById(R.id.tvUserInformation);
		tvUserInformation.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_USER_INFORMATION_CAPTION));
		TextView tvTimekeeperCaption = (TextView)findViewById(R.id.tvTimekeeperCaption);
		tvTimekeeperCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_TIMEKEEPER_CAPTION));
		TextView tvOperatorCaption = (TextView)findViewById(R.id.tvOperatorCaption);
		tvOperatorCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_OPERATOR_CAPTION));
		
		TextView tvSynchroniaztionInformationCaption = (TextView)findViewById(R.id.tvSynchroniaztionInformationCaption);
		tvSynchroniaztionInformationCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_SYNCHRONIZATION_INFORMATION_CAPTION));
		TextView tvLastSyncTimeCaption = (TextView)findViewById(R.id.tvLastSyncTimeCaption);
		tvLastSyncTimeCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_LAST_SYNC_TIME_CAPTION));
		TextView tvEntriesCaption = (TextView)findViewById(R.id.tvEntriesCaption);
		tvEntriesCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_ENTRIES_CAPTION));
		TextView tvPendingEntriesCaption = (TextView)findViewById(R.id.tvPendingEntriesCaption);		
		// The pending caption is two translated captions joined by one space, for example
		// "Pending" and "Entries" give "Pending Entries".
		tvPendingEntriesCaption.setText(String.format("%s %s", TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_PENDING_CAPTION),
																TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_ENTRIES_CAPTION)));
		TextView tvPollIntervalCaption = (TextView)findViewById(R.id.tvPollIntervalCaption);
		tvPollIntervalCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_POLL_INTERVAL_CAPTION));
		TextView tvStoreSizeCaption = (TextView)findViewById(R.id.tvStoreSizeCaption);
		tvStoreSizeCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_STORE_SIZE_CAPTION));
		TextView tvVersionTitleCaption = (TextView)findViewById(R.id.tvVersionTitleCaption);
		tvVersionTitleCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_VERSION_CAPTION));
		TextView tvVersionCaption = (TextView)findViewById(R.id.tvVersionCaption);
		tvVersionCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_VERSION_LOW_CAPTION));
		TextView tvDteIdentifierCaption = (TextView)findViewById(R.id.tvDteIdentifierCaption);
		tvDteIdentifierCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_DTE_IDENTIFICATOR_CAPTION));
		TextView tvIdCaption = (TextView)findViewById(R.id.tvIdCaption);
		tvIdCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.STATUS_ID_CAPTION));
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for every item, handled or not, so each menu event is reported as consumed;
		// only home does anything.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish(); break;
		}
		return true;
	}
	
	private void loadData()
	{
		tvClient.setText(getClientsCount());
		tvMatter.setText(getMattersCount());
		tvUdfs.setText(getUserDataFielsdCount());
		tvTimekeeper.setText(getTimekeeper());
		tvOperator.setText(getOperator());
		tvLastSyncTime.setText(getLastSyncTime());
		tvEntries.setText(getEntriesCount());
		tvPendingEntries.setText(getPendingEntries());
		tvPollInterval.setText(getPollInterval());
		tvStorageSize.setText(getStorageSize());
		tvVersion.setText(getVersion());
		tvId.setText(getId());
	}

	private String getPollInterval() {
		// Integer division truncates, so 90500 ms shows as "90" rather than 90.5.
		return Long.toString(ServerSettingsManager.pollMillis() / 1000);
	}

	private String getPendingEntries()
	{
		// Like the other counts, this falls back to an empty string on SQLException, so a failed
		// query does not look like nothing pending.
		String entries = "";
		try {
			// Count of entries the entry DAO reports as not yet synced.
			long result = DatabaseHelper.getHelper().getEntryDAO().getCountNoSyncEntries();
			entries = String.valueOf(result);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return entries;
	}
	
	private String getStorageSize()
	{
		// Divides by 1000, not 1024, and casts first so the fraction is kept: 2,560,500 becomes
		// 2560.5.
		double databaseSizeKb = (double)DatabaseHelper.getHelper().getDatabaseSize() / 1000;	// get value in Kb
		// Without an explicit Locale, String.format uses the device default, so the decimal
		// separator may be a comma; 2560.5 prints as "2560.50".
		return String.format("%.2f", databaseSizeKb);
	}
	
	private String getId()
	{
		String id = PreferenceMapper.getDeviceId(this);
		// A null stored id becomes an empty string so setText never receives null.
		return (id == null) ? "" : id;
	}
	
	private String getClientsCount()
	{
		String result = "";
		try {
			// Same pattern as the other DAO counts: the number as text, or blank if the query
			// throws.
			long count = DatabaseHelper.getHelper().getClientDAO().countOf();
			result = Long.toString(count);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return result;
	}

	private String getMattersCount()
	{
		String result = "";
		try {
			long count = DatabaseHelper.getHelper().getMatterDAO().countOf();
			result = Long.toString(count);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return result;
	}
	
	private String getUserDataFielsdCount() {
		String result = "";
		try {
			long count = DatabaseHelper.getHelper().getUserFieldDAO().countOf();
			result = Long.toString(count);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return result;
	}

	private String getTimekeeper()
	{
		String timeKeeper = PreferenceMapper.getTimekeeper(this);
		// Null preference becomes an empty string, matching getId and getOperator.
		return (timeKeeper == null) ? "" : timeKeeper;
	}
	
	private String getOperator()
	{
		String operator = PreferenceMapper.getOperator(this);
		return (operator == null) ? "" : operator;
	}
	
	private String getEntriesCount()
	{
		try {
			long count = DatabaseHelper.getHelper().getEntryDAO().getEntriesCount();
			// A negative count is treated as no value and falls through to the empty string, the
			// same as a failed query.
			if(count >= 0){
				return Long.toString(count);
			}
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return "";
	}
	
	private String getVersion() {
		try {
			// Reads versionName from this app's own package info with no extra flags; a null name
			// or NameNotFoundException both give an empty string.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (version != null) {
				return version;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.getLogger().error(TAG, e);
		}
		return "";
	}

	private String getLastSyncTime() {
		// Reads "synchronize_date" from the base activity's bundle, defaulting to 0; zero or
		// negative means no recorded sync, and the current time is shown instead of a blank.
		long timeInMillis = getBundle().getLong("synchronize_date", 0);
		Date date = null;
		if (timeInMillis > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
			calendar.setTimeInMillis(timeInMillis);
			date = calendar.getTime();
		} else
			date = DateUtil.getNow();

		// Pattern gives day, full month name, year, two spaces, then a 12-hour time with seconds
		// and an AM/PM marker.
		return DateUtil.getStringDateTime(date, "dd MMMM y  hh:mm:ss a");
	}
}

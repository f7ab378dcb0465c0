/*
 * Exposes server-provided settings as typed values. Each public getter looks up one key through
 * getSetting, which serves it from a shared in-memory map or loads it from the settings table
 * through DatabaseHelper and then stores it in the map. Values come from the Settings entity's
 * name field and are converted by getBooleanFromString, Integer.parseInt or a plain string return,
 * with a per-getter fallback when the row is absent or unparseable. updateCache lets callers push
 * a changed Settings row so later reads skip the database. Separately, the class sets the JVM
 * default time zone and saves registration query parameters from an incoming intent into
 * preferences.
 */
package com.pelvalix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Settings;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ServerSettingsManager {

	private static final String TAG = "ServerSettingsManager";

	/**
	 * Keyed by setting id. Entries are only added or overwritten, by getSetting and updateCache,
	 * and never removed; every access locks on the map itself.
	 */
	private static final HashMap<String, Settings> mCache = new HashMap<String, Settings>();

	private static final String DEFAULT_TIME_ZONE = "GTM+0";
	/**
	 * Set lazily by getDefaultTimeZone and reused after that.
	 */
	private static TimeZone timeZone = null;

	private static final String NOTEMPS = "notemps";

	private static final String FORCEONEMPTYONLY = "forceonemptyonly";
	private static final String NOSECONDS = "noseconds";
	private static final String HIDETRANSFER = "hidetransfer";
	private static final String NO_COPY_FIELDS = "nocopyfields";

	private static final String CAPITALIZE_FIRST_LETTER = "capitalizefirstletter";
	
	private static final String ALLOW_RETURNS = "allowreturns";

	private static final String MASTER_ROW = "master";

	private static final String TK_NARR_CODES = "tknarrcodes";

	private static final String NOUNRELEASE = "nounrelease";
	private static final String NODELETECONVERTED = "nodeleteconverted";
	private static final String NODELETERELEASED = "nodeletereleased";

	private static final String MAXLENGTHU = "maxlengthu";

	private static final String ENPL = "enpl";
	private static final String ENFL = "enfl";
	private static final String REPL = "repl";
	private static final String REFL = "refl";
	private static final String UN_RELEASED_LABEL = "ursl";

	private static final String CONVERTED_LABEL = "cosl";
	private static final String RELEASED_LABEL = "resl";

	private static final String TRUE_VALUE = "y";
	private static final String FALSE_VALUE = "n";
	private static final String NARRATIVE_CORRECTION = "";

	private static final String MAX_HOUR_PER_DAY = "daymax";

	private static final String DAYMAXWARN = "daymaxwarn";
	private static final String ENABLE_EBH = "enableebh";

	private static final String POLL_SECONDS = "pollseconds";

	private static final String LOCAC_DATA_TRANSFER_ONLY = "temptransferonly";

	private static final String USE_CUSTOM_COLUMNS = "usecustomcolumns";

	private static final String TENTHS_ONLY = "tenthsonly";
	private static final String DISPLAY_HHMM = "displayhhmm";

	private static final String PASSWOR_REQUIRED_ID = "passwordrequired";

	private static final String MAX_CHANGE_PASSWORD_TRIALS = "maxchangepasswordtrials";
	private static final String UNIQUE_TEMP_NUMBERS_PER_TYPE = "uniquetempnumberspertype";
	
	/**
	 * Like the other flag getters, returns false when the row is missing or its name is anything
	 * other than the true marker.
	 */
	public static boolean noTemps() {
		Settings noTempsSetting = getSetting(NOTEMPS);
		return noTempsSetting != null &&
				getBooleanFromString(noTempsSetting.getName());
	}

	public static boolean hideTransfer() {
		Settings noTempsSetting = getSetting(HIDETRANSFER);
		return noTempsSetting != null &&
				getBooleanFromString(noTempsSetting.getName());
	}

	/**
	 * Returns the raw row, or null when it is absent or while data is being cleared.
	 */
	public static Settings masterRow() {
		return getSetting(MASTER_ROW);
	}

	/**
	 * Saves the device zone into DateUtil before replacing the process-wide default. Swapping the
	 * two steps would hand DateUtil DEFAULT_TIME_ZONE instead of the device zone.
	 */
	public static void setDefaultTimeZone() {
		DateUtil.setLocalTimeZone(TimeZone.getDefault());
		TimeZone.setDefault(TimeZone.getTimeZone(DEFAULT_TIME_ZONE));
	}

	public static TimeZone getDefaultTimeZone(){
		if (timeZone != null) {
			return timeZone;
		}
		timeZone =  TimeZone.getTimeZone(DEFAULT_TIME_ZONE);
		return timeZone;
	}

	/**
	 * Integer.MIN_VALUE stands for "not configured" when the row is missing or its name is not an
	 * integer, so callers must test for it before using the count.
	 */
	public static int maxChangePasswordTrials() {
		Settings s = getSetting(MAX_CHANGE_PASSWORD_TRIALS);
		if (s != null) {
			try {
				String name = s.getName();
				return Integer.parseInt(name);
			} catch (NumberFormatException e) {
			}
		}
		return Integer.MIN_VALUE;
	}

	public static boolean isTkNarrCodes() {
		Settings tkNarrCodes = getSetting(TK_NARR_CODES);
		if (tkNarrCodes != null) {
			String name = tkNarrCodes.getName();
			return getBooleanFromString(name);
		}
		return false;
	}

	public static boolean isPasswordRequired() {
		Settings isPasswordRequired = getSetting(PASSWOR_REQUIRED_ID);
		if (isPasswordRequired != null) {
			String name = isPasswordRequired.getName();
			return getBooleanFromString(name);
		}
		return false;
	}
	public static List<String> noCopyFields() {
		Settings noCopyFields = getSetting(NO_COPY_FIELDS);
		if (noCopyFields != null) {
			String name = noCopyFields.getName();
			if (name != null) {
				// Splits on single spaces, so "a b" gives [a, b]; the list from Arrays.asList is
				// fixed-size. Returns null, not an empty list, when the row or its name is absent.
				return Arrays.asList(name.split(" "));
			}
		}
		return null;
	}


	public static boolean displayHHMM() {
		Settings displayHHMM = getSetting(DISPLAY_HHMM);
		if (displayHHMM != null) {
			String name = displayHHMM.getName();
			return getBooleanFromString(name);
		}
		return false;
	}


	public static boolean tenthsOnly() {
		Settings s = getSetting(TENTHS_ONLY);
		return s != null && getBooleanFromString(s.getName());
	}

	public static boolean isNarrativeCorrection() {
		Settings isNarrativeCorrection = getSetting(NARRATIVE_CORRECTION);
		if (isNarrativeCorrection != null) {
			String name = isNarrativeCorrection.getName();
			return getBooleanFromString(name);
		}
		return false;
	}

	public static long pollMillis() {
		Settings pollSeconds = getSetting(POLL_SECONDS);
		if (pollSeconds != null) {
			try {
				String name = pollSeconds.getName();
				// Converts seconds to milliseconds, so "30" gives 30000. A missing or non-numeric
				// value falls back to 120000, which is two minutes.
				return Integer.parseInt(name) * 1000;
			} catch (NumberFormatException e) {
			}
		}
		// Default
		return 120000;
	}


	public static boolean isTempDataTransferOnly() {
		Settings isTempDataTransferOnly = getSetting(LOCAC_DATA_TRANSFER_ONLY);
		if (isTempDataTransferOnly != null) {
			String name = isTempDataTransferOnly.getName();
			return getBooleanFromString(name);
		}
		// Unlike the other flags, a missing row means true; a present row is parsed the normal
		// way.
		return true;
	}


	public static boolean isNoUnrelease() {
		Settings isNoUnrelease = getSetting(NOUNRELEASE);
		if (isNoUnrelease != null) {
			String name = isNoUnrelease.getName();
			return getBooleanFromString(name);
		}
		return false;
	}

	public static boolean isNoDeleteConverted() {
		Settings isNoDeleteConverted = getSetting(NODELETECONVERTED);
		if (isNoDeleteConverted != null) {
			String name = isNoDeleteConverted.getName();
			return getBooleanFromString(name);
		}
		return false;
	}

	public static boolean isNoDeleteReleased() {
		Settings isNoDeleteReleased = getSetting(NODELETERELEASED);
		if (isNoDeleteReleased != null) {
			String name = isNoDeleteReleased.getName();
			return getBooleanFromString(name);
		}
		return false;
	}

	/**
	 * Returns null when the row or its name is missing, otherwise the stored label.
	 */
	public static String getUnreleased() {
		Settings unrealsedLabelSetting = getSetting(UN_RELEASED_LABEL);
		if (unrealsedLabelSetting == null) {
			// default result
			return null;
		}

		if (unrealsedLabelSetting.getName() != null) {
			return unrealsedLabelSetting.getName();
		}
		// default result
		return null;
	}

	public static String getConverted() {
		Settings convertedLabelSetting = getSetting(CONVERTED_LABEL);
		if (convertedLabelSetting == null) {
			// default result
			return null;
		}

		if (convertedLabelSetting.getName() != null) {
			return convertedLabelSetting.getName();
		}
		// default result
		return null;
	}

	public static String getReleased() {
		Settings releasedLabelSetting = getSetting(RELEASED_LABEL);
		if (releasedLabelSetting == null) {
			// default result
			return null;
		}

		if (releasedLabelSetting.getName() != null) {
			return releasedLabelSetting.getName();
		}
		// default result
		return null;
	}


	/**
	 * Integer.MAX_VALUE is the fallback for a missing or unparseable row. Integer.parseInt(null)
	 * also throws NumberFormatException, so a null name ends in the same fallback.
	 */
	public static int getReleasedEntryAfterDayLimit() {
		Settings releasedEntryAfterDayLimitSetting = getSetting(REFL);
		int releasedEntryAfterDayLimit = Integer.MAX_VALUE;
		if (releasedEntryAfterDayLimitSetting != null) {
			try {
				releasedEntryAfterDayLimit = Integer.parseInt(releasedEntryAfterDayLimitSetting.getName());
			} catch (NumberFormatException e) {
			}
		}
		return releasedEntryAfterDayLimit;
	}

	public static int getReleasedEntryBeforeDayLimit() {

		Settings releasedEntryBeforeDayLimitSetting = getSetting(REPL);
		int releasedEntryBeforeDayLimit = Integer.MAX_VALUE;
		if (releasedEntryBeforeDayLimitSetting != null) {
			try {
				releasedEntryBeforeDayLimit = Integer.parseInt(releasedEntryBeforeDayLimitSetting.getName());
			} catch (NumberFormatException e) {
			}
		}
		return releasedEntryBeforeDayLimit;
	}

	/**
	 * Checks the name for null explicitly, but the result matches the release variants:
	 * Integer.MAX_VALUE unless the name parses.
	 */
	public static int getCreateEntryAfterDayLimit() {

		Settings createEntryAfterDayLimitSetting = getSetting(ENFL);
		int createEntryAfterDayLimit = Integer.MAX_VALUE;
		if (createEntryAfterDayLimitSetting != null
				&& createEntryAfterDayLimitSetting.getName() != null) {
			try {
				createEntryAfterDayLimit = Integer.parseInt(createEntryAfterDayLimitSetting.getName());
			} catch (NumberFormatException e) {
			}
		}
		return createEntryAfterDayLimit;
	}


	public static int getCreateEntryBeforeDayLimit() {

		Settings createEntryAfterDayLimitSetting = getSetting(ENPL);
		int createEntryBeforeDayLimit = Integer.MAX_VALUE;

		if (createEntryAfterDayLimitSetting != null
				&& createEntryAfterDayLimitSetting.getName() != null) {
			try {
				createEntryBeforeDayLimit = Integer.parseInt(createEntryAfterDayLimitSetting.getName());
			} catch (NumberFormatException e) {
			}
		}
		return createEntryBeforeDayLimit;

	}


	/**
	 * Builds the key by appending the index to the prefix, so index 3 reads "maxlengthu3". Returns
	 * -1 when the row is absent or non-numeric.
	 */
	public static int getMaxLengthU(int index) {
		Settings findSetting = getSetting(MAXLENGTHU + index);

		int findValue = -1;

		if (findSetting != null && findSetting.getName() != null) {
			try {
				findValue = Integer.parseInt(findSetting.getName());
			} catch (NumberFormatException e) {
			}
		}
		return findValue;
	}

	/**
	 * Always returns false without consulting any setting.
	 */
	public static boolean displayTimeDurationForEntry() {
		// should we hide time inputs on Entry entry?
		return false;
	}

	/**
	 * Falls back to Constants.HOUR_PER_DAY when the row is missing or not an integer.
	 */
	public static int getMaxHourPerDay() {
		Settings maxHourPerDaySetting = getSetting(MAX_HOUR_PER_DAY);
		if (maxHourPerDaySetting != null) {
			try {
				return Integer.parseInt(maxHourPerDaySetting.getName());
			} catch (NumberFormatException e) {
			}
		}
		return Constants.HOUR_PER_DAY;
	}

	/**
	 * Reads a local preference rather than a server setting: true only when the duration input
	 * mode stored there is 0.
	 */
	public static boolean isDisplayTime(Context context) {
		int durrationInputText = PreferenceMapper.getDurrationInputText(context);
		return durrationInputText == 0;
	}

	/**
	 * Returns Integer.MAX_VALUE when the row is unset or non-numeric.
	 */
	public static int dayMaxWarn() {
		Settings dayMaxWarnSetting = getSetting(DAYMAXWARN);
		if (dayMaxWarnSetting != null) {
			try {
				String name = dayMaxWarnSetting.getName();
				return Integer.parseInt(name);
			} catch (NumberFormatException e) {
			}
		}
		return Integer.MAX_VALUE;
	}

	public static boolean isCustomColumnsInUse() {
		Settings useCustomColumnsSettings = getSetting(USE_CUSTOM_COLUMNS);
		if (useCustomColumnsSettings != null) {
			String name = useCustomColumnsSettings.getName();
			return getBooleanFromString(name);
		}
		return false;
	}

	public static boolean isEbhEnabled() {
		Settings s = getSetting(ENABLE_EBH);
		return s != null && getBooleanFromString(s.getName());
	}

	public static boolean uniqueTempNumbersPerType() {
		Settings s = getSetting(UNIQUE_TEMP_NUMBERS_PER_TYPE);
		return s != null && getBooleanFromString(s.getName());
	}

	public static boolean noSeconds() {
		Settings s = getSetting(NOSECONDS);
		return s != null && getBooleanFromString(s.getName());
	}

	public static boolean capitalizeFirstLetter() {
		Settings s = getSetting(CAPITALIZE_FIRST_LETTER);
		return s != null && getBooleanFromString(s.getName());
	}

	public static boolean allowReturns() {
		Settings s = getSetting(ALLOW_RETURNS);
		return s != null && getBooleanFromString(s.getName());
	}

	public static boolean forceOnEmptyOnly() {
		Settings s = getSetting(FORCEONEMPTYONLY);
		return s != null && getBooleanFromString(s.getName());
	}

	/**
	 * The lookup and the store each lock the map separately, and the database read runs outside
	 * the lock, so two threads can both miss and load the same key; the later put wins. While
	 * UpdateData.isClearingData is set, a miss returns null without querying or caching. A null
	 * row is stored too, but because get then returns null, the next call queries again.
	 * SQLException is logged and yields null.
	 */
	private static Settings getSetting(String key) {
		Settings ret = null;
		synchronized (mCache) {
			ret = mCache.get(key);
		}
		try {
			if (ret == null) {
				if (!UpdateData.isClearingData) {
					ret = DatabaseHelper.getHelper().getSettingsDao().getDataById(key);
					synchronized (mCache) {
						mCache.put(key, ret);
					}
				}
			}
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return ret;
	}

	/**
	 * Only a case-insensitive match of TRUE_VALUE, "y" or "Y", yields true. FALSE_VALUE, any other
	 * text and null all yield false.
	 */
	private static boolean getBooleanFromString(String str) {
		if (str != null) {
			if (str.equalsIgnoreCase(TRUE_VALUE)) {
				return true;
			}
			if (str.equalsIgnoreCase(FALSE_VALUE)) {
				return false;
			}
			if (str.equalsIgnoreCase("")) {
				return false;
			}
		}
		return false;
	}

	private static String getUrlForWebService(Context mContext) {
		return PreferenceMapper.getUrl(mContext);
	}

	/**
	 * Reads the registration parameters from the intent URI and saves them.
	 */
	public static boolean doRegistration(Context mContext, Intent intent) {

		// Uri.getQueryParameter returns null for a parameter absent from the URI, and that null is
		// passed on to PreferenceMapper unchanged.
		Uri myURI = intent.getData();
		Boolean intentValid = false;

		// now that we have the full URI for the intent received, and handled by
		// the current activity
		if (myURI != null) {
			// these are the parameters of the query
			String sd = myURI.getQueryParameter("tk");
			String api = myURI.getQueryParameter("po");
			String email = myURI.getQueryParameter("mail");
			String db = myURI.getQueryParameter("db");
			String url = myURI.getQueryParameter("url");

			PreferenceMapper.putDataBaseAliase(mContext, db);
			PreferenceMapper.putMail(mContext, email);
			PreferenceMapper.putTimekeeper(mContext, sd);
			PreferenceMapper.putOperator(mContext, api);
			PreferenceMapper.putUrl(mContext, url);
			// Becomes true whenever the intent carries a data URI, even if some or all of the
			// parameters were missing.
			intentValid = true;
		}

		return intentValid;

	}

	/**
	 * Adds or replaces the cached row under its id, so the getters return it without reading the
	 * database. The setting must not be null, since getId is called on it.
	 */
	public static void updateCache(Settings setting) {
		synchronized (mCache) {
			mCache.put(setting.getId(), setting);
		}
	}
}

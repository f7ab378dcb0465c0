/*
 * Reads and writes the app's persisted settings through static helpers over the default
 * SharedPreferences of the given Context. Each put method opens an editor, stores one value under
 * one of the public key constants and commits at once, and each getter reads the same key with a
 * fixed default for when it is absent. putFilter and getFilter spread one Filter over several keys
 * and rebuild it, filling gaps with the current month and every flag on. getDeviceId derives a
 * repeatable UUID from telephony, account and Build details. The class holds no state of its own,
 * so every call goes back to the preferences store.
 */
package com.pelvalix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PreferenceMapper {

	private static final String TAG = "PreferenceMapper";

	/**
	 * The key strings below are the names actually stored on the device, so changing a value
	 * leaves data saved under the old name unreadable; several differ from their constant names.
	 * This one holds an int lock state, not a boolean, read with getInt by getLockState.
	 */
	public final static String F_IS_LOCKED = "IS_LOCKED";

	public final static String F_IS_DEBUG_MODE = "IS_DEBUG_MODE";

	/**
	 * Holds an int despite the IS prefix; it is written with putInt and read with getInt, so
	 * storing another type under this key would make getVerboseLevel throw ClassCastException.
	 */
	public final static String F_IS_VERBOSE_LEVEL = "IS_VERBOSE_LEVEL";
	
	public final static String F_IS_REGISTERED = "IS_REGISTERED";

	public final static String F_IS_INITIALIZED = "F_IS_INITIALIZED";
	
	/**
	 * Stores whatever text the caller passes; no hashing happens in this class.
	 */
	public final static String F_PASSWORD_HASH = "HASH";

	public final static String F_INVALID_PASSWORD_INPUT_COUNT = "INVALID_PASSWORD_INPUT_COUNT";

	public final static String F_INVALID_OLD_PASSWORD_INPUT_COUNT = "INVALID_OLD_PASSWORD_INPUT_COUNT";
	
	public final static String F_DEVICE_ID = "device_id";

	/**
	 * Stored under the key "AUTORIZED", written by putAppAutorized and read by isAppAutorized.
	 */
	public final static String F_IS_APP_AUTORYZED = "AUTORIZED";
	
	/**
	 * Stored as epoch milliseconds by putFilter; when absent, getFilter uses the last day of the
	 * current month.
	 */
	public final static String F_FILTER_ENDDATE = "FILTER_ENDDATE";

	/**
	 * Stored as epoch milliseconds by putFilter; when absent, getFilter uses the first day of the
	 * current month.
	 */
	public final static String F_FILTER_STARTDATE = "FILTER_STARTDATE";

	/**
	 * Holds a Filter.FilterBy constant name, parsed back with valueOf.
	 */
	public final static String F_FILTER_FILTERBY = "FILTER_FILTERBY";

	public final static String F_REGISTRATION_ID = "REGISTRATION_ID";

	public final static String F_DURRATION_INPUT_TEXT = "DURRATION_INPUT_TEXT";
	
	public final static String F_IS_DURATION_TEXT_INPUT = "IS_DURATION_TEXT_INPUT";
	
	public final static String F_IS_NARRATIVE_CORRECTION = "IS_NARRATIVE_CORRECTION";

	public final static String F_OPERATOR = "operator";

	public final static String F_TIMEKEEPER = "timekeeper";

	public final static String F_MAIL = "mail";

	public final static String F_URL = "uri";

	public final static String F_LOCAL_CLIENT_ID = "client_local_id";

	public final static String F_LOCAL_MATTER_ID = "matter_local_id";

	public final static String F_DATABASE_ALIAS = "database";
	
	/**
	 * Backs putIsFirsRun and isFirstRun, whose names differ from the stored key "first_update".
	 */
	public final static String F_IS_FIRST_UPDATE = "first_update";

	/**
	 * This and the next two flags default to true in getFilter, so an empty store shows every
	 * category.
	 */
	public final static String F_IS_FILTER_RELEASED = "IS_FILTER_RELEASED";

	public final static String F_IS_FILTER_UNRELEASED = "IS_FILTER_UNRELEASED";

	public final static String F_IS_FILTER_CONVERTED = "IS_FILTER_CONVERTED";

	public final static String F_FILTER_OPERATOR = "FILTER_OPERATOR";
	
	public final static String F_DTE_ID= "dte_id";

	public final static String F_IS_DEMO="is_demo";
	
	/**
	 * Every accessor goes through this, so all keys share the app's default preferences file; a
	 * null context fails here.
	 */
	private static SharedPreferences getSharedPrefs(Context context) {
	
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Stores the given flag under F_IS_REGISTERED; a null Boolean throws NullPointerException when
	 * unboxed for putBoolean, as in the other Boolean setters.
	 */
	public static void putIsRegistered(Context context, Boolean isDebug){

		SharedPreferences pref = getSharedPrefs(context);
		// commit() writes to storage before returning; its success flag is not passed back to the
		// caller.
		pref.edit().putBoolean(F_IS_REGISTERED, isDebug).commit();
	}
	
	public static boolean isRegistered(Context context){

		// Defaults to false, so a fresh install reads as not registered.
		return getSharedPrefs(context).getBoolean(F_IS_REGISTERED, false);
	}
	
	public static void putIsInitialized(Context context, Boolean isInitialized){

		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putBoolean(F_IS_INITIALIZED, isInitialized).commit();
	}
	
	public static boolean isInitialized(Context context){

		// Defaults to false until putIsInitialized stores true.
		return getSharedPrefs(context).getBoolean(F_IS_INITIALIZED, false);
	}
	
	
	public static void putIsDebugMode(Context context, Boolean isDebug){

		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putBoolean(F_IS_DEBUG_MODE, isDebug).commit();
	}
	
	public static boolean isDebugMode(Context context){

		return getSharedPrefs(context).getBoolean(F_IS_DEBUG_MODE, false);
	}

	public static void putPasswordHash(Context context, String pass){

		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putString(F_PASSWORD_HASH, pass).commit();
	}

	
	/**
	 * Stores the count exactly as given; the caller is responsible for incrementing or resetting
	 * it.
	 */
	public static void putInvalidOldPasswordInputCount(Context context ,int count){
	
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putInt(F_INVALID_OLD_PASSWORD_INPUT_COUNT, count).commit();
	}
	
	public static int getInvalidOldPasswordInputCount(Context context){
	
		// Returns 0 when nothing has been stored yet.
		return getSharedPrefs(context).getInt(F_INVALID_OLD_PASSWORD_INPUT_COUNT,0);
	}
	
	public static void putInvalidPasswordInputCount(Context context ,int count){
	
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putInt(F_INVALID_PASSWORD_INPUT_COUNT, count).commit();
	}
	
	public static int getInvalidPasswordInputCount(Context context){
	
		return getSharedPrefs(context).getInt(F_INVALID_PASSWORD_INPUT_COUNT,0);
	}
	
	public static String getPasswordHash(Context context){
	
		// Returns null when no hash has been stored, unlike most string getters here, which
		// default to an empty string.
		return getSharedPrefs(context).getString(F_PASSWORD_HASH, null);
	}


	
	public static void putIsDemo(Context context, Boolean isDemo){

		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putBoolean(F_IS_DEMO, isDemo).commit();
	}
	
	public static boolean isDemo(Context context){

		return getSharedPrefs(context).getBoolean(F_IS_DEMO, false);
	}

	public static void putRegistrationId(Context context, String reg_id){

		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putString(F_REGISTRATION_ID, reg_id).commit();
	}
	
	public static String getRegistrationId(Context context){

		// Defaults to an empty string rather than null when no id was saved.
		return getSharedPrefs(context).getString(F_REGISTRATION_ID, "");
	}

	public static void putFilter(Context context, Filter filter) {

		// A null context skips the whole save; a null filter or a null getFilterBy() throws
		// NullPointerException.
		if (context != null) {
			SharedPreferences pref = getSharedPrefs(context);
			// Save the FilterBy Value!
			pref.edit().putString(F_FILTER_FILTERBY, filter.getFilterBy().name()).commit();

			// If the StartDate is not null...
			if (filter.getStartDate() != null) {
				// Save the StartDate Value as a Long!!!
				pref.edit().putLong(F_FILTER_STARTDATE, filter.getStartDate().getTime()).commit();
			} else {
				// Removing the key instead of storing a marker lets getFilter fall back to the
				// first day of the current month.
				pref.edit().remove(F_FILTER_STARTDATE).commit();
			}

			// If the EndDate is not null...
			if (filter.getEndDate() != null) {
				// Save the EndDate Value as a Long!!!
				pref.edit().putLong(F_FILTER_ENDDATE, filter.getEndDate().getTime()).commit();
			} else {
				// Removing the key lets getFilter fall back to the last day of the current month.
				pref.edit().remove(F_FILTER_ENDDATE).commit();
			}
			
			// Passing a null operator to putString removes the key, so getFilter then reads "-1".
			pref.edit().putString(F_FILTER_OPERATOR, filter.getOperator()).commit();
			
			// Each flag is committed on its own, so the filter is saved through seven separate
			// commits rather than one.
			pref.edit().putBoolean(F_IS_FILTER_RELEASED, filter.isReleased()).commit();
			pref.edit().putBoolean(F_IS_FILTER_UNRELEASED, filter.isUnReleased()).commit();
			pref.edit().putBoolean(F_IS_FILTER_CONVERTED, filter.isConverted()).commit();
		}
	}

	public static Filter getFilter(Context context) {

		// With an empty store the result has all three flags true, operator "-1", FilterBy.MONTH,
		// and the first and last day of the current month as its dates.
		Filter filter = new Filter();
		SharedPreferences pref = getSharedPrefs(context);
				
		filter.setReleased(pref.getBoolean(F_IS_FILTER_RELEASED, true));
		filter.setUnReleased(pref.getBoolean(F_IS_FILTER_UNRELEASED, true));
		filter.setConverted(pref.getBoolean(F_IS_FILTER_CONVERTED, true));
		
		filter.setOperator(pref.getString(F_FILTER_OPERATOR, "-1"));
		
		// valueOf throws IllegalArgumentException if the stored text matches no FilterBy constant;
		// putFilter stores name(), so its own writes read back cleanly.
		filter.setFilterBy(Filter.FilterBy.valueOf(pref.getString(F_FILTER_FILTERBY, Filter.FilterBy.MONTH.name())));
		
		// The default is computed on every call even when a value is stored, because it is a
		// method argument. A stored 1700000000000, for example, becomes a Date for that
		// millisecond.
		filter.setStartDate(new Date(pref.getLong(F_FILTER_STARTDATE, Utils
				.getCalendarWithFirstDayOfMonth(Calendar.getInstance(Locale.US)).getTimeInMillis())));
		filter.setEndDate(new Date(pref.getLong(F_FILTER_ENDDATE, Utils
				.getCalendarWithLastDayOfMonth(Calendar.getInstance(Locale.US)).getTimeInMillis())));

		return filter;
	}
	
	public static void putDurrationInputText(Context context ,int durration){
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putInt(F_DURRATION_INPUT_TEXT, durration).commit();
	}
	
	public static int getDurrationInputText(Context context){
		
		// Defaults to 1, not 0, when no duration has been saved.
		return getSharedPrefs(context).getInt(F_DURRATION_INPUT_TEXT,1);
	}
	
	public static void putVerboseLevel(Context context ,int verbose){
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putInt(F_IS_VERBOSE_LEVEL, verbose).commit();
	}
	
	public static int getVerboseLevel(Context context){
		
		// Defaults to 0 when no verbose level has been stored.
		return getSharedPrefs(context).getInt(F_IS_VERBOSE_LEVEL,0);
	}
	
	public static void putIsNarrativeCorrection(Context context ,boolean isCorrection){
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putBoolean(F_IS_NARRATIVE_CORRECTION, isCorrection).commit();
	}
	
	public static boolean isNarrativeCorrection(Context context){
		
		// Defaults to false until putIsNarrativeCorrection stores true.
		return getSharedPrefs(context).getBoolean(F_IS_NARRATIVE_CORRECTION,false);
	}

	public static void putIsDurationTextInput(Context context ,boolean isDuration){
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putBoolean(F_IS_DURATION_TEXT_INPUT, isDuration).commit();
	}
	
	public static boolean isDurationTextInput(Context context){
		
		return getSharedPrefs(context).getBoolean(F_IS_DURATION_TEXT_INPUT,false);
	}
	
	public static void putAppAutorized(Context context ,boolean isAutorized){
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putBoolean(F_IS_APP_AUTORYZED, isAutorized).commit();
	}
	
	public static void putOperator(Context context , String operatorName) {
	
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putString(F_OPERATOR, operatorName).commit();
	}
	
	public static void putLocalClientId(Context context , int id) {
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putInt(F_LOCAL_CLIENT_ID, id).commit();
	}
	
	
	public static void putLocalMatterId(Context context , int id) {
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putInt(F_LOCAL_MATTER_ID, id).commit();
	}
	
	public static void putTimekeeper(Context context , String timekeeper) {
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putString(F_TIMEKEEPER, timekeeper).commit();
	}
	
	
	public static void putMail(Context context , String mail) {
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putString(F_MAIL, mail).commit();
	}
	
	/**
	 * Writes F_IS_FIRST_UPDATE, which isFirstRun reads with a default of false.
	 */
	public static void putIsFirsRun(Context context , boolean isFirst) {
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putBoolean(F_IS_FIRST_UPDATE, isFirst).commit();
	}
	
	public static void putDataBaseAliase(Context context , String alias) {
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putString(F_DATABASE_ALIAS, alias).commit();
		
	}
	
	public static void putUrl(Context context , String url) {
		
		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putString(F_URL, url).commit();
		
	}

	public static String getOperator(Context context ) {
		
		return getSharedPrefs(context).getString(F_OPERATOR, "");
	}
	
	public static int getLocalClientId(Context context ) {
		
		// Returns 0 when no id has been saved, so callers cannot tell that case apart from a
		// stored 0.
		return getSharedPrefs(context).getInt(F_LOCAL_CLIENT_ID, 0);
	}
	
	public static int getLocalMatterId(Context context ) {
		
		return getSharedPrefs(context).getInt(F_LOCAL_MATTER_ID, 0);
	}
	
	public static String getTimekeeper(Context context ) {
		
		return getSharedPrefs(context).getString(F_TIMEKEEPER, "");
	}
	
	public static String getMail(Context context ) {
		
		return getSharedPrefs(context).getString(F_MAIL, "");
	}
	
	/**
	 * Reads the alias written by putDataBaseAliase, with an empty string as default.
	 */
	public static String getDataBasaAlias(Context context) {
		
		return getSharedPrefs(context).getString(F_DATABASE_ALIAS, "");
	}
	
	public static String getUrl(Context context) {
		
		return getSharedPrefs(context).getString(F_URL, "");
	}
	
	public static boolean isFirstRun(Context context ) {
		
		return getSharedPrefs(context).getBoolean(F_IS_FIRST_UPDATE, false);
	}
	
	public static void putLockState(Context context ,int lockState) {

		SharedPreferences pref = getSharedPrefs(context);
		pref.edit().putInt(F_IS_LOCKED, lockState).commit();
	}
		
	public static int getLockState(Context context) {

		// An absent key yields AccountManager.NON_LOCKED_STATE.
		return getSharedPrefs(context).getInt(F_IS_LOCKED, AccountManager.NON_LOCKED_STATE);
	}
	
	public static boolean isAppAutorized(Context context ) {

		return getSharedPrefs(context).getBoolean(F_IS_APP_AUTORYZED, false);
	}
	public static void putDteId(Context context, String id) {
		SharedPreferences pref = PreferenceMapper.getSharedPrefs(context);
		pref.edit().putString(F_DTE_ID, id).commit();
	}
	
	public static String getDteId(Context context) {
		return getSharedPrefs(context).getString(F_DTE_ID, "");
	}
	
	/**
	 * Deletes any key, including ones not defined in this class; a missing key causes no write at
	 * all.
	 */
	public static void remove(Context context , String field) {
		
		SharedPreferences pref = getSharedPrefs(context);
		if(pref.contains(field))
			pref.edit().remove(field).commit();
	}
	
	public static String  getDeviceId(Context context)
	{	
		  TelephonyManager tmg = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		  String deviceIMEI = tmg.getDeviceId();

		  String userMail = SystemUtils.getAccountEmail(context);
		  // Joins the device id, account email and Build fields with no separator; a null part
		  // appears as the text "null", so hashing still proceeds.
		  String deviceInfoString = deviceIMEI + userMail + Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.ID + Build.MANUFACTURER +
				    Build.MODEL+Build.PRODUCT;

		  // nameUUIDFromBytes gives an MD5-based UUID, so the same inputs always yield the same
		  // id; getBytes uses the platform default charset.
		  UUID uid = UUID.nameUUIDFromBytes(deviceInfoString.getBytes());
			
		  // In debug mode a fixed identifier is returned in place of the derived one, although the
		  // derived one is still computed above.
		  return isDebugMode(context) ? "68405AB0-0CAD-462A-9EE6-45B4BD572A91" : uid.toString();
		  
	}


}

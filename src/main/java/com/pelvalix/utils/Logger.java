/*
 * Sends messages to Crashlytics and, when there is a non-null description or an exception with a
 * message, also saves them as EventLog rows through DatabaseHelper. setLogger(context) creates the
 * one shared instance, and getLogger returns null until setLogger has been called. debug goes to
 * Crashlytics only. A failed database save is caught inside saveToDb and does not reach the
 * caller.
 */
package com.pelvalix.utils;

import android.content.Context;
import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.EventLog;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.Date;

public class Logger {
	private static final String TAG = "Logger";

	public static enum LogType {
		VERBOSE,
		EVENT,
		WARNING,
		ERROR,
		NONE
	}
	
	private Context context = null;
	
	/**
	 * Each call to setLogger replaces this with a new instance.
	 */
	private static Logger logger = null;

	public Logger(Context context) {
		this.context = context;
	}

	public static Logger getLogger() {
		return logger;
	}

	public static void setLogger(Context context) {
		logger = new Logger(context);
	}

    /**
     * The exception goes to Crashlytics even when it is null or has no message. A database row,
     * including the full stack trace text from Log.getStackTraceString, is written only when a
     * message exists.
     */
    public void error(String tag, Exception e)
    {
        Crashlytics.logException(e);
        if (e != null && e.getMessage() != null)
        {
            EventLog log = new EventLog();
            log.setDate(getDate());
            log.setTag(tag);
            log.setDescription(e.getMessage());
            log.setType(LogType.ERROR);
            log.setStackTrace(parseStackTrace(e));
            saveToDb(context, log);
        }
    }
	
    public void error(String tag, String description)
    {
        Crashlytics.log(description);
        if (description != null)
        {
            EventLog log = new EventLog();
            log.setDate(getDate());
            log.setTag(tag);
            log.setDescription(description);
            log.setType(LogType.ERROR);
            saveToDb(context, log);
        }
    }

    public void error(String description)
    {
        Crashlytics.log(description);
        if (description != null)
        {
            EventLog log = new EventLog();
            log.setDate(getDate());
            log.setDescription(description);
            log.setType(LogType.ERROR);
            saveToDb(context, log);
        }
    }
    
    /**
     * Unlike error(tag, description), this overload does not store the tag on the saved row.
     */
    public void warning(String tag, String description)
    {
        Crashlytics.log(description);
        if (description != null)
        {
            EventLog log = new EventLog();
            log.setDate(getDate());
            log.setDescription(description);
            log.setType(LogType.WARNING);
            saveToDb(context, log);
        }
  	}
    
    public void warning(String description)
    {
        Crashlytics.log(description);
        if (description != null)
        {
            EventLog log = new EventLog();
            log.setDate(getDate());
            log.setDescription(description);
            log.setType(LogType.WARNING);
            saveToDb(context, log);
        }
  	}

    public void event(String description)
    {
        Crashlytics.log(description);
        if (description != null)
        {
            EventLog log = new EventLog();
            log.setDate(getDate());
            log.setDescription(description);
            log.setType(LogType.EVENT);
            saveToDb(context, log);
        }
    }

    public void verbose(String description)
    {
        Crashlytics.log(description);
        if (description != null)
        {
            EventLog log = new EventLog();
            log.setDate(getDate());
            log.setDescription(description);
            log.setType(LogType.VERBOSE);
            saveToDb(context, log);
        }
    }

    /**
     * Writes no database row.
     */
    public void debug(String description)
    {
        Crashlytics.log(description);
    }

    private static String parseStackTrace(Exception e)
	{
        return Log.getStackTraceString(e);		
	}
	
	/**
	 * Returns the current moment as a Date.
	 */
	private static Date getDate()
	{
		Calendar calendar = Calendar.getInstance();		
		    calendar.setTimeZone(DateUtil.getLocalTimeZone());
		return calendar.getTime();
	}
	
	/**
	 * createOrUpdate saves the row. Any exception is caught and gives false, and the callers in
	 * this class ignore the result.
	 */
	private static boolean saveToDb(Context context, EventLog log)
	{
		boolean result = false;

		try
		{
			DatabaseHelper.getHelper()
					.getEventLogsDAO().createOrUpdate(log);
			result = true;
		}
		catch (Exception e)
		{
 		}
		
		return result;
	}	
}

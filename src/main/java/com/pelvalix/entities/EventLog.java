/*
 * Maps one logged event to an ORMLite row: a generated integer id, an optional tag, a
 * Logger.LogType, a timestamp, a required description and an optional stack trace, with plain
 * accessors.
 */
package com.pelvalix.entities;

import com.pelvalix.utils.Logger;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = EventLog.TABLE_NAME)
public class EventLog {
	public static final String TABLE_NAME = "EventLogs";

	public static final String F_ID = "id";
	public static final String F_TAG = "tag";
	public static final String F_TYPE = "type";
	public static final String F_DATE = "date";
	public static final String F_DESCRIPTION = "description";
	public static final String F_STACK_TRACE = "stack_trace";
	
	/**
	 * Stays -1 until ORMLite assigns the generated id when the row is created.
	 */
	@DatabaseField(columnName = F_ID, generatedId = true, dataType = DataType.INTEGER, canBeNull = false)
	private int id = -1;
	
	@DatabaseField(columnName = F_TAG, dataType = DataType.STRING, canBeNull = true)
	private String tag = null;
	
	/**
	 * ENUM_INTEGER stores the constant's ordinal, so reordering LogType changes the meaning of
	 * rows already saved.
	 */
	@DatabaseField(columnName = F_TYPE, dataType = DataType.ENUM_INTEGER, canBeNull = false)
	private Logger.LogType type = null;
	
	/**
	 * Date and description are non-null columns, so creating a row with either unset fails.
	 */
	@DatabaseField(columnName = F_DATE, dataType = DataType.DATE, canBeNull = false)
	private Date date = null;
	
	@DatabaseField(columnName = F_DESCRIPTION, dataType = DataType.STRING, canBeNull = false)
	private String description = null;
	
	@DatabaseField(columnName = F_STACK_TRACE, dataType = DataType.STRING, canBeNull = true)
	private String stackTrace = null;

	public EventLog() {
		super();
	}
	
	/**
	 * Builds an event that carries only an id.
	 */
	public EventLog(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Logger.LogType getType() {
		return type;
	}

	public void setType(Logger.LogType type) {
		this.type = type;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}

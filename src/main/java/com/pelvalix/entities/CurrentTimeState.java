/*
 * ORMLite entity that holds a timekeeper reference and an integer autoRef value under a
 * database-generated integer id. The class only stores and exposes these fields.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CurrentTimeState")
public class CurrentTimeState {
    public final static String F_ID = "Id";
    public final static String F_TIMEKEEPER = "timekeeper";
    public final static String F_AUTOREF = "autoRef";

    /**
     * generatedId lets the database assign the id on create. A new object keeps 0 until it is
     * inserted.
     */
    @DatabaseField(canBeNull = false, columnName = F_ID, dataType = DataType.INTEGER, generatedId = true)
    private int Id;

    /**
     * Persisted as the timekeeper's id column only. Auto-refresh is not set, so a loaded
     * Timekeeper has just its id filled.
     */
    @DatabaseField(columnName = F_TIMEKEEPER, foreign = true)
    private Timekeeper timekeeper;

    @DatabaseField(columnName = F_AUTOREF, dataType = DataType.INTEGER)
    private int autoref = 0;

    public CurrentTimeState() {
        /* Empty constructor is needed for ORMLite */
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public Timekeeper getTimekeeper() {
        return timekeeper;
    }

    public void setTimekeeper(Timekeeper timekeeper) {
        this.timekeeper = timekeeper;
    }

    public int getAutoref() {
        return autoref;
    }

    public void setAutoref(int autoref) {
        this.autoref = autoref;
    }
}

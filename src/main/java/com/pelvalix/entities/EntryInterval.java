/*
 * Time span belonging to an Entry, persisted with ORMLite and passed between Android components as
 * a Parcelable. In interval mode, startStamp and stopStamp are stamps and the duration is their
 * difference. Otherwise startStamp itself holds an amount, and isIncrement sets its sign. The
 * duration lives in the unpersisted time field, which calculateTime refreshes and which
 * setStopStamp, calculateStop and getTime (for open intervals) trigger.
 */
package com.pelvalix.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalix.utils.DateUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "EntryInterval")
public class EntryInterval implements Parcelable {

    public final static String TABLE_NAME = EntryInterval.class.getSimpleName();

    public static final String F_START_STAMP = "startStamp";
    public static final String F_STOP_STAMP = "stopStamp";
    public static final String F_IS_INCREMENT = "isIncrement";

    public static final String F_ENTRY = "entry_id";
    public static final String F_ID = "id";
    public static final String F_IS_INTERVAL = "isInterval";
    /**
     * Marker for an unset stamp. It is also written as the column default, so rows without a stamp
     * read back as -1 rather than 0.
     */
    public static final long STAMP_UNDEFINED = -1;
    @DatabaseField(canBeNull = false, columnName = F_START_STAMP, dataType = DataType.LONG, defaultValue = "" + STAMP_UNDEFINED)
    private long startStamp = STAMP_UNDEFINED;

    @DatabaseField(canBeNull = false, columnName = F_STOP_STAMP, dataType = DataType.LONG, defaultValue = "" + STAMP_UNDEFINED)
    private long stopStamp = STAMP_UNDEFINED;

    /**
     * Not a database column. After a row is loaded it stays 0 until calculateTime runs, directly
     * or through setStopStamp or calculateStop.
     */
    private long time = 0;

    @DatabaseField(canBeNull = false, columnName = F_IS_INTERVAL, dataType = DataType.BOOLEAN)
    private boolean isInterval;

    @DatabaseField(canBeNull = false, columnName = F_ID, dataType = DataType.LONG, generatedId = true)
    private long Id;

    @DatabaseField(canBeNull = false, columnName = F_IS_INCREMENT, dataType = DataType.BOOLEAN)
    private boolean isIncrement;

    @DatabaseField(columnName = F_ENTRY, foreign = true)
    private Entry entry;

    public EntryInterval() {
    }

    public EntryInterval(long start, long end, boolean isInterval, Entry entry) {
        this.startStamp = start;
        this.stopStamp = end;
        this.isInterval = isInterval;
        this.setEntry(entry);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other misaligns every later value.
     */
    public EntryInterval(Parcel p) {
        this.Id = p.readLong();
        this.startStamp = p.readLong();
        this.stopStamp = p.readLong();
        this.time = p.readLong();
        this.isIncrement = p.readByte() == 1;
        this.isInterval = p.readByte() == 1;
        this.entry = p.readParcelable(Entry.class.getClassLoader());
    }

    public void setStartStamp(long stamp) {
        this.startStamp = stamp;
    }

    public void setStopStamp(long stamp) {
        this.stopStamp = stamp;
        calculateTime();
    }

    public long getStartStamp() {
        return startStamp;
    }

    public long getStopStamp() {
        return stopStamp;
    }

    public Date getStartTime() {
        return new Date();
    }

    public Date getStopTime() {
        return new Date();
    }

    /**
     * Only open intervals are recomputed on each call, so a running interval grows between calls.
     * Closed ones return the cached value.
     */
    public long getTime() {
        if (isOpened()) {
            calculateTime();
        }
        return this.time;
    }

    public boolean isIsIncrement() {
        return isIncrement;
    }

    public void setIsIncrement(boolean isIncrement) {
        this.isIncrement = isIncrement;
    }

    public boolean isInterval() {
        return this.isInterval;
    }

    public void setInterval(boolean isInterval) {
        this.isInterval = isInterval;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public Entry getEntry() {
        return entry;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }

    /**
     * An unset stop (-1) or a stop of 0 counts as open, but only in interval mode.
     */
    public boolean isOpened() {
        return this.stopStamp <= 0 && isInterval();
    }

    /**
     * For a closed interval, start 1000 and stop 4000 give 3000. When stop is below a positive
     * start, the interval is running. Elapsed time then comes from the current short stamp, plus
     * the gap between the entry's workdate and today's midnight, reduced modulo one day in
     * milliseconds. With both stamps at -1, the first branch gives 0.
     */
    public void calculateTime() {
        if (isInterval()) {
            if (stopStamp >= startStamp) {
                this.time = stopStamp - startStamp;
            } else if (startStamp > 0) {
                this.time = (DateUtil.getShotTimeStamp() - startStamp)
                        + (DateUtil.stripDate(new Date()).getTime() - entry.getWorkdate().getTime());
                this.time = this.time % 86400000;
            } else {
                this.time = 0;
            }
        } else {
            if (isIncrement) {
                this.time = this.startStamp;
            } else {
                this.time = -this.startStamp;
            }
        }
    }

    /**
     * Sets stop from the computed duration. For example, a non-interval start of 5000 gives stop
     * 10000 when incrementing and 0 when not.
     */
    public void calculateStop() {
        this.calculateTime();
        this.stopStamp = this.startStamp + this.time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.Id);
        dest.writeLong(this.startStamp);
        dest.writeLong(this.stopStamp);
        dest.writeLong(this.time);
        dest.writeByte((byte) (this.isIncrement ? 1 : 0));
        dest.writeByte((byte) (this.isInterval ? 1 : 0));
        // The entry is nested as a Parcelable and read back in the Parcel constructor with Entry's
        // own class loader.
        dest.writeParcelable(this.entry, flags);
    }

    public static final Parcelable.Creator<EntryInterval> CREATOR = new Parcelable.Creator<EntryInterval>() {
        public EntryInterval createFromParcel(Parcel in) {
            return new EntryInterval(in);
        }

        public EntryInterval[] newArray(int size) {
            return new EntryInterval[size];
        }
    };

    @Override
    public String toString() {
        String result = "Start: " + startStamp + ", End: " + stopStamp
                + ", Time: " + time;
        return result;
    }
}

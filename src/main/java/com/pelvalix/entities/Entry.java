/*
 * Entry is an ORMLite-mapped time entry row that can be created fresh, copied from another entry
 * or built from a template, and passed between Android components through a Parcel. Its amount is
 * derived in two stages: getRoundingParams gathers a round increment, round type and billable from
 * the entry's user field values, then from its matter, client, timekeeper, operator and server
 * settings, and calculateAmount applies them to the total interval time read through
 * EntryIntervalParser. Most methods read and write through the shared DatabaseHelper DAOs, log SQL
 * failures and carry on. workPastMidnight uses the copy constructor to split an entry at midnight,
 * closing the old interval and saving a next-day entry.
 */
package com.pelvalix.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.fragments.EntryIntervalsFragment;
import com.pelvalix.timer.EntryTimer;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.EntryConflictValidation;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.UserFieldValuesProcessor;
import com.pelvalix.utils.Utils;
import com.pelvalix.webservice.EntryIntervalParser;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Each instance is one row of the Entries table; fields inherited from GenericEntry, such as
 * narrative, client, matter and the dates, are parceled and copied here alongside the ones
 * declared below.
 */
@DatabaseTable(tableName = Entry.TABLE_NAME)
public class Entry extends GenericEntry implements Parcelable, Cloneable {

    private static final String TAG = "Entry";

    public static final String TABLE_NAME = "Entries";
    public static final String F_ID = "id";
    public static final String F_TEST = "test_field";
    public static final String F_TIMER_RUN = "timer_run";
    public static final String F_TOTAL_TIME = "total_time";
    public static final String F_SELF_EDIT = "self_edit";
    public static final String F_ENTRY_WARNING = "entry_warning";
    public static final String OLD_OPENED_ENTRY_ID_PARAM = "old_opened_entry_id_param";
    /**
     * Index names are built from TABLE_NAME, for example Entries_workdate_index.
     */
    public static final String WORKDATE_INDEX_NAME = TABLE_NAME + "_workdate_index";
    public static final String OPERATOR_WORKDATE_INDEX_NAME = TABLE_NAME + "_operator_workdate_index";
    public static final String TIMEKEEPER_WORKDATE_INDEX_NAME = TABLE_NAME + "_timekeeper_workdate_index";
    public static final String CLIEN_MATTER_INDEX_NAME = TABLE_NAME + "_clien_matter_index";

    /**
     * Created lazily by getTimer; it is not a database column and is not written to the Parcel, so
     * a parceled or reloaded entry starts with no timer.
     */
    private EntryTimer timer = null;

    // Database Fields
    @DatabaseField(columnName = "workdate", dataType = DataType.DATE)
    private Date workdate;

    /**
     * Stored in the total_time column; calculateAmount neither reads nor writes it, as it works
     * from the intervals and sets amount instead.
     */
    @DatabaseField(columnName = "total_time", dataType = DataType.DOUBLE)
    private double totalTime;

    @DatabaseField(columnName = "timer_run", dataType = DataType.BOOLEAN)
    private boolean isTimerRun;

    @DatabaseField(columnName = "self_edit", dataType = DataType.BOOLEAN)
    private boolean selfEdit;

    @DatabaseField(columnName = "entry_warning", dataType = DataType.BOOLEAN)
    private boolean isEntryWarning;

    /**
     * Lazy foreign collection of the link rows whose entry column points at this entry; ORMLite
     * fills it when the entry is loaded through a DAO, while the constructors replace it with a
     * plain ArrayList that is not saved on its own.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "entry")
    private Collection<UserFieldValueCollection> ufref;

    @DatabaseField(columnName = "conflicted", dataType = DataType.BOOLEAN)
    private boolean isConflicted;
    private int duration;

    private boolean isSelect;

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor, which must
     * read values in the same order writeToParcel writes them.
     */
    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(final Parcel in) {
            return new Entry(in);
        }

        @Override
        public Entry[] newArray(final int size) {
            return new Entry[size];
        }
    };

    /**
     * Sets the realized and convert dates to DateUtil's default, stamps the entry, modify and work
     * dates with the current time, and assigns a random UUID so a new entry has its key before its
     * first insert.
     */
    public Entry() {
        super();
        realizedDate = DateUtil.getDefaultDate();
        convertDate = DateUtil.getDefaultDate();
        entryDate = DateUtil.getNow();
        modifyDate = DateUtil.getNow();
        setWorkdate(DateUtil.getNow());
        id = UUID.randomUUID().toString();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side without the other shifts every later read. Amount travels as a double and is cast back
     * to long.
     */
    public Entry(Parcel out) {
        super();
        setId(out.readString());
        setNarrative(out.readString());
        setSynchronized(out.readByte() == 1);
        setCreatedInTimesaver(out.readByte() == 1);
        setRealizedDate(new Date(out.readLong()));
        setOriginapplication(out.readString());
        setAutoRef(out.readLong());
        // Timekeeper and billable are rebuilt from their ids alone, while client, matter and
        // operator are refreshed from the database below.
        setTimekeeper(new Timekeeper(out.readString()));
        setWorkdate(new Date(out.readLong()));
        setAmount((long) out.readDouble());
        setExpense(out.readByte() == 1);
        setReleased(out.readByte() == 1);
        setConverted(out.readByte() == 1);
        setConvertDate(new Date(out.readLong()));
        setEntryDate(new Date(out.readLong()));
        setModifyDate(new Date(out.readLong()));
        setStatus(out.readString());
        setDeleted(out.readByte() == 1);
        setReleasable(out.readByte() == 1);
        setIntervals(out.readString());
        setApplication(out.readString());

        // Each related object is rebuilt from its id and refreshed; if the refresh throws, the
        // error is logged and that reference stays unset, but the string has already been
        // consumed, so later reads keep their place.
        try {
            Client client = new Client(out.readString());
            DatabaseHelper.getHelper().getClientDAO().refresh(client);
            setClient(client);
        } catch (Exception e) {
            Logger.getLogger().error(TAG, e);
        }
        try {
            // The matter is keyed by the pid string that writeToParcel takes from getPid.
            Matter matter = new Matter(out.readString());
            DatabaseHelper.getHelper().getMatterDAO().refresh(matter);
            setMatter(matter);
        } catch (Exception e) {
            Logger.getLogger().error(TAG, e);
        }
        try {
            Operator operator = new Operator(out.readString());
            DatabaseHelper.getHelper().getOperatorDAO().refresh(operator);
            setOperator(operator);
        } catch (Exception e) {
            Logger.getLogger().error(TAG, e);
        }

        // These four flags come last, matching the order of the writes near the end of
        // writeToParcel.
        setEnryWarning(out.readByte() == 1);
        setSelfEdit(out.readByte() == 1);
        setConflicted(out.readByte() == 1);
        setTimerRun(out.readByte() == 1);

        setBillable(new Billable(out.readString()));

    }

    /**
     * Builds a follow-on entry from an existing one with a new UUID, amount 0, not synchronized,
     * not deleted, not releasable and no interval string. The narrative, flags, timekeeper,
     * client, matter, operator and billable references are shared with the source object, not
     * duplicated. Entry, modify and work dates come from the source; workPastMidnight moves the
     * workdate afterwards.
     */
    public Entry(Entry oldEntry) {
        super();
        this.narrative = oldEntry.narrative;
        this.isSynchronized = false;
        this.isCreatedInTimesaver = true;
        this.originapplication = oldEntry.originapplication;
        this.autoRef = oldEntry.autoRef;
        this.timekeeper = oldEntry.timekeeper;
        this.isExpense = oldEntry.isExpense;
        this.released = oldEntry.released;
        this.converted = oldEntry.converted;
        this.deleted = false;
        this.releasable = false;
        // Assigned directly rather than through setIntervals, because that override ignores null.
        this.intervals = null;
        this.application = oldEntry.application;
        this.clientRef = oldEntry.clientRef;
        this.matter = oldEntry.matter;
        this.operator = oldEntry.operator;
        this.billable = oldEntry.billable;
        this.id = UUID.randomUUID().toString();
        this.amount = 0;
        realizedDate = DateUtil.getDefaultDate();
        convertDate = DateUtil.getDefaultDate();
        Calendar calendar = Calendar.getInstance(DateUtil.getLocalTimeZone());
        calendar.setTimeZone(DateUtil.UTC);
        calendar.clear(Calendar.ZONE_OFFSET);

        this.entryDate = oldEntry.getEntryDate();
        this.modifyDate = oldEntry.getModifyDate();
        setWorkdate(oldEntry.getWorkdate());

        // Each user field link becomes a new object pointing at this entry with the same value and
        // level; the new links are only held in memory here, and a link whose refresh fails is
        // logged and left out.
        Collection<UserFieldValueCollection> collection = new ArrayList<UserFieldValueCollection>();
        for (UserFieldValueCollection ufc : oldEntry.getUserFieldValuesCollection()) {
            UserFieldValueCollection newUfc = new UserFieldValueCollection();
            try {
                DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().refresh(ufc);
                newUfc.setEntry(this);
                newUfc.setUserFieldValue(ufc.getUserFieldValue());
                newUfc.setLevel(ufc.getLevel());
                collection.add(newUfc);
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
        }
        setUserFieldValuesCollection(collection);
        // Runs the interval parser on this entry and saves the intervals it parses to the
        // database.
        setDurationTimeFromTemplate(this);

    }

    /**
     * Creates an entry from a template with a fresh id, copying its narrative, references, flags
     * and amount. isTimekeeperTemplate picks one of two paths: a timekeeper template dates the
     * entry today, builds missing client and matter references from the template ids and writes
     * user field links straight to the database, while any other template takes its workdate from
     * the current filter range, keeps the links in memory and saves the template's intervals.
     */
    public Entry(EntryTemplate entryTemplate, boolean isTimekeeperTemplate) {

        super();
        this.narrative = entryTemplate.narrative;
        // Unlike the copy constructor, a template-built entry starts marked as synchronized.
        this.isSynchronized = true;
        this.isCreatedInTimesaver = true;
        this.originapplication = entryTemplate.originapplication;
        this.autoRef = entryTemplate.autoRef;
        this.timekeeper = entryTemplate.timekeeper;
        this.isExpense = entryTemplate.isExpense;
        this.released = entryTemplate.released;
        this.converted = entryTemplate.converted;
        this.deleted = false;
        this.releasable = entryTemplate.releasable;
        this.application = entryTemplate.application;

        this.clientRef = entryTemplate.getClientRef();
        this.clientId = entryTemplate.clientId;
        this.matter = entryTemplate.getMatter();
        this.matterId = entryTemplate.matterId;
        this.operator = entryTemplate.operator;
        this.billable = entryTemplate.billable;
        this.id = UUID.randomUUID().toString();
        this.amount = entryTemplate.getAmount();

        realizedDate = DateUtil.getDefaultDate();
        convertDate = DateUtil.getDefaultDate();

        // The calendar is created in the local zone and switched to UTC; its time becomes the
        // entry and modify dates and, for timekeeper templates, the workdate.
        Calendar calendar = Calendar.getInstance(DateUtil.getLocalTimeZone());
        calendar.setTimeZone(DateUtil.UTC);
        calendar.clear(Calendar.ZONE_OFFSET);

        this.entryDate = calendar.getTime();
        this.modifyDate = calendar.getTime();

        if (isTimekeeperTemplate) {

            // Client and matter references are built from raw ids only when the template has no
            // loaded object; the matter needs both ids, because its key comes from
            // Matter.createPid(matterId, clientId).
            if (this.clientRef == null && entryTemplate.clientId != null) {
                this.clientRef = new Client(entryTemplate.clientId);
            }
            if (this.matter == null && entryTemplate.matterId != null && entryTemplate.clientId != null) {
                this.matter = new Matter(Matter.createPid(entryTemplate.matterId, entryTemplate.clientId));
            }

            setWorkdate(DateUtil.stripDate(calendar));
        } else {
            // The workdate comes from DateUtil.getWorkDate applied to the active filter's start
            // and end dates, so this path depends on FilterManager holding a filter.
            setWorkdate(DateUtil.getWorkDate(FilterManager.getFilterManager().getFilter().getStartDate(),
                    FilterManager.getFilterManager().getFilter().getEndDate()));
        }

        Collection<UserFieldValueCollection> collection = new ArrayList<UserFieldValueCollection>();
        for (UserFieldValueCollection ufc : entryTemplate.getUserFieldValueCollection()) {
            UserFieldValueCollection newUfc = new UserFieldValueCollection();
            try {
                DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().refresh(ufc);
                newUfc.setEntry(this);
                newUfc.setUserFieldValue(ufc.getUserFieldValue());
                newUfc.setLevel(ufc.getLevel());

                // Timekeeper-template links are inserted at once, so the in-memory collection
                // stays empty on that path; on the other path the links are only collected and are
                // saved by the caller.
                if (!isTimekeeperTemplate) {
                    collection.add(newUfc);
                } else {
                    DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().create(newUfc);
                }
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
        }
        setUserFieldValuesCollection(collection);
        // Reloads this entry's columns from the database by id; a SQL failure is logged and
        // construction continues with the values set above.
        try {
            DatabaseHelper.getHelper().getEntryDAO().refresh(this);
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }

        // Only non-timekeeper templates copy the template's interval string and save its parsed
        // intervals to the database through EntryIntervalParser.
        if (!isTimekeeperTemplate) {
            this.intervals = entryTemplate.getIntervals();
            EntryIntervalParser entryIntervalParser = new EntryIntervalParser(this);
            entryIntervalParser.saveIntervalsToDB(entryIntervalParser.getListIntervals());

        }

    }

    /**
     * Narrows the return type of super.clone to Entry so callers need no cast.
     */
    @Override
    public Entry clone() throws CloneNotSupportedException {
        return (Entry) super.clone();
    }

    /**
     * Splits a running entry at midnight. The given interval is attached to a copy of the old
     * entry dated one day later and inserted; the old entry's opened interval is stopped at the
     * end of its workdate; the old entry's timer flag is cleared and it is marked unsynchronized;
     * then the new entry gets an amount and is saved with its user field links. If the old entry
     * cannot be loaded, nothing is written.
     */
    public static void workPastMidnight(EntryInterval interval, String oldEntryId) {
        Entry oldEntry = null;
        try {
            oldEntry = DatabaseHelper.getHelper().getEntryDAO().getDataById(oldEntryId);
        } catch (SQLException e1) {
            Logger.getLogger().error(TAG, e1);
        }
        if (oldEntry != null) {
            Entry newEntry = new Entry(oldEntry);
            Calendar workdate = Calendar.getInstance();
            workdate.setTime(oldEntry.getWorkdate());
            Utils.incrementDayCalendar(workdate);
            // The new workdate is the old one plus a day via Utils.incrementDayCalendar, and
            // setWorkdate strips it again.
            newEntry.setWorkdate(workdate.getTime());
            interval.setEntry(newEntry);

            // The interval is bound to the new entry and its time computed before the insert, so
            // the later amount calculation, which reads intervals from the database, includes it.
            interval.calculateTime();
            EntryInterval oldInterval = null;
            try {
                DatabaseHelper.getHelper().getIntervalsDAO().create(interval);
                // The opened interval is looked up after the insert; if the insert or the lookup
                // throws, oldInterval stays null.
                oldInterval = DatabaseHelper.getHelper().getIntervalsDAO().getOpenedInterval(oldEntry);
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }

            // Stop stamp derived from the end of the old workdate via DateUtil.getDateEnd and
            // getShotTimeStamp; the same value also closes the old entry's interval string below.
            long oldIntervalStopStamp = DateUtil.getShotTimeStamp(DateUtil.getDateEnd(oldEntry.workdate));
            if (oldInterval != null) {
                oldInterval.setStopStamp(oldIntervalStopStamp);
            }

            try {
                DatabaseHelper.getHelper().getIntervalsDAO().update(oldInterval);
                oldEntry.setTimerRun(false);

                // Keeps the old entry's stored interval string in step with its interval row by
                // closing it at the same stamp.
                oldEntry.setIntervals(EntryIntervalParser.closeInterval(oldEntry.getIntervals(),
                        oldIntervalStopStamp));
                oldEntry.setSynchronized(false);
                DatabaseHelper.getHelper().getEntryDAO().update(oldEntry);

                UserFieldValuesProcessor userFieldValuesProcessor = new UserFieldValuesProcessor();
                // Rounding parameters are resolved from the old entry's user field values and
                // references; the new entry shares those client, matter and operator references.
                List<UserFieldValue> listEntryValues = userFieldValuesProcessor.getEntryListsWithCodes(oldEntry, null);

                RoundingParams roundingParams = oldEntry.getRoundingParams(listEntryValues);
                // Besides the amount, this also sets the new entry's billable to the one just
                // resolved.
                newEntry.calculateAndSetAmount(roundingParams);
                EntryIntervalParser entryIntervalParser = new EntryIntervalParser(newEntry);
                // The interval string is rebuilt from the database rows, which now include the
                // interval inserted above.
                newEntry.setIntervals(entryIntervalParser.getIntervalsFromDB());
                // The entry row is created before its user field links, so each link row refers to
                // an entry that already exists.
                DatabaseHelper.getHelper().getEntryDAO().create(newEntry);
                Collection<UserFieldValueCollection> newEntryUFs = newEntry.getUserFieldValuesCollection();
                if (newEntryUFs != null) {
                    for (UserFieldValueCollection ufc : newEntryUFs) {
                        DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().create(ufc);
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }

        }
    }

    /**
     * Parses the given entry's interval string into interval objects and saves them to the
     * database.
     */
    private void setDurationTimeFromTemplate(Entry entry) {
        EntryIntervalParser entryIntervalParser = new EntryIntervalParser(entry);
        entryIntervalParser.saveIntervalsToDB(entryIntervalParser.getListIntervals());
    }

    /**
     * No file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them; dates go out as epoch
     * milliseconds and related objects as id strings, or null when absent.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(getNarrative());
        dest.writeByte((byte) (isSynchronized() ? 1 : 0));
        dest.writeByte((byte) (isCreatedInTimesaver ? 1 : 0));
        if (getRealizedDate() != null) {
            dest.writeLong(getRealizedDate().getTime());
        }
        dest.writeString(getOriginapplication());
        dest.writeLong(getAutoRef());
        dest.writeString(getTimekeeper() != null ? getTimekeeper().getId() : null);
        if (getWorkdate() != null) {
            dest.writeLong(getWorkdate().getTime());
        }

        dest.writeDouble(getAmount());
        dest.writeByte((byte) (isExpense ? 1 : 0));
        dest.writeByte((byte) (isReleased() ? 1 : 0));
        dest.writeByte((byte) (isConverted() ? 1 : 0));
        if (getConvertDate() != null) {
            dest.writeLong(getConvertDate().getTime());
        }
        if (getEntryDate() != null) {
            dest.writeLong(getEntryDate().getTime());
        }
        if (getModifyDate() != null) {
            dest.writeLong(getModifyDate().getTime());
        }
        dest.writeString(getStatus());
        dest.writeByte((byte) (isDeleted() ? 1 : 0));
        dest.writeByte((byte) (isReleasable() ? 1 : 0));

        dest.writeString(getIntervals());
        dest.writeString(getApplication());

        Client client = getClientRef();
        dest.writeString(client != null ? client.getId() : null);
        Matter matter = getMatter();
        // The matter is written by pid rather than by getId, matching the Matter(String) lookup on
        // the reading side.
        dest.writeString(matter != null ? matter.getPid() : null);

        dest.writeString(getOperator() != null ? getOperator().getId() : null);

        dest.writeByte((byte) (isEntryWarning() ? 1 : 0));
        dest.writeByte((byte) (isSelfEdit() ? 1 : 0));
        dest.writeByte((byte) (isConflicted() ? 1 : 0));
        dest.writeByte((byte) (isTimerRun() ? 1 : 0));

        // billable is dereferenced directly, so it has to be set before parceling; calculateAmount
        // stores the always non-null billable that getRoundingParams returns.
        dest.writeString(billable.getId());

    }

    /**
     * Returns the live collection, either ORMLite's lazy foreign collection or the list a
     * constructor set; it is null on an entry built with the default constructor and never loaded.
     */
    public Collection<UserFieldValueCollection> getUserFieldValuesCollection() {
        return ufref;
    }

    public void setUserFieldValuesCollection(Collection<UserFieldValueCollection> ufref) {
        this.ufref = ufref;
    }

    public boolean isSelfEdit() {
        return selfEdit;
    }

    /**
     * Rebuilds the interval string from this entry's interval rows in the database, stores it on
     * the entry and returns it.
     */
    public String parseInterval() {
        EntryIntervalParser entryIntervalParser = new EntryIntervalParser(this);
        intervals = entryIntervalParser.getIntervalsFromDB();
        return intervals;
    }

    public void setSelfEdit(boolean selfEdit) {
        this.selfEdit = selfEdit;
    }

    public boolean isConflicted() {
        return isConflicted;
    }

    public int getDuration() {
        if (duration >= 0) {
            return 888888;
        }
        return duration;

    }

    public void setConflicted(boolean isConflicted) {
        this.isConflicted = isConflicted;
    }

    /**
     * Ignores null, so a null argument leaves the current interval string in place; code that has
     * to clear it assigns the field directly, as the copy constructor does.
     */
    @Override
    public void setIntervals(String intervals) {
        if (intervals != null) {
            super.setIntervals(intervals);
        }
    }

    /**
     * Resolves the round increment, round type and billable in order of precedence. User field
     * values come first, with the highest level number winning; fields still negative are then
     * filled from the matter, the client, the timekeeper, the operator and the server master
     * settings, in that order. Billables from every source go into a map from which
     * checkBillableStatus picks one. Unresolved fields default to increment 0, type 0 and a
     * Billable with an empty id, so no part of the result is left unset.
     */
    public RoundingParams getRoundingParams(List<UserFieldValue> listuserField) {
        RoundingParams roundingParams = new RoundingParams();

        HashMap<String, Billable> billableStatuses = new HashMap<String, Billable>();

        // incrementLevelM and typeLevelM start at 0, so a value only wins when its level number is
        // positive and strictly greater than the earlier winner's; ties keep the first value seen.
        // With levels 1, 3 and 3, the first level-3 value wins.
        if (listuserField != null && listuserField.size() > 0) {
            int incrementLevelM = 0;
            int typeLevelM = 0;
            for (UserFieldValue uf : listuserField) {
                if (uf.getName() != null) {

                    try {
                        // A value with -1 for its increment or type, or with no billable, is
                        // completed from its stored row by pid, and all three fields are then
                        // overwritten from that row.
                        if (uf.getRoundIncrement() == -1 || uf.getRoundType() == -1
                                || uf.getBillable() == null) {
                            if (uf.getPId() != null) {
                                UserFieldValue tempUf = new UserFieldValue(uf.getPId());
                                DatabaseHelper.getHelper().getUserFieldValueDAO().refresh(tempUf);
                                uf.setRoundIncrement(tempUf.getRoundIncrement());
                                uf.setRoundType(tempUf.getRoundType());
                                uf.setBillable(tempUf.getBillable());
                            }
                        }
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                    // When the value's own level string yields no level number, the level of its
                    // parent user field is used instead.
                    int ufLevelNumber = UserField.getLevelNumber(uf.getLevel());
                    if (ufLevelNumber < 0)
                        ufLevelNumber = UserField.getLevelNumber(uf.getUserField().getLevel());
                    if (uf.getRoundIncrement() >= 0) {
                        if (ufLevelNumber > incrementLevelM) {
                            roundingParams.setRoundIncrement(uf.getRoundIncrement());
                            incrementLevelM = ufLevelNumber;
                        }
                    }
                    if (uf.getRoundType() >= 0) {
                        if (ufLevelNumber > typeLevelM) {
                            roundingParams.setRoundType(uf.getRoundType());
                            typeLevelM = ufLevelNumber;
                        }
                    }
                    if (uf.getBillable() != null) {
                        try {
                            DatabaseHelper.getHelper().getBillableDAO().refresh(uf.getBillable());
                        } catch (SQLException e) {
                            Logger.getLogger().error(TAG, e);
                        }
                        if (uf.getBillable() != null) {

                            // User field billables are keyed by level string, so two values at the
                            // same level overwrite each other and the later one stays.
                            String lvl = uf.getLevel();
                            if (lvl == null)
                                lvl = uf.getUserField().getLevel();
                            billableStatuses.put(lvl, uf.getBillable());
                        }
                    }
                }
            }
        }
        // The fallbacks share one try block: a SQL failure while refreshing the matter, client,
        // timekeeper or operator skips every later fallback, though values found so far are kept.
        try {

            Matter matter = getMatter();
            if (matter != null) {
                DatabaseHelper.getHelper().getMatterDAO().refresh(matter);
                // Each fallback fills only fields that are still negative, so earlier sources win;
                // a matter increment of 360 keeps a client increment of 900 from applying.
                if (roundingParams.getRoundIncrement() < 0 && matter.getRoundIncrement() >= 0) {
                    roundingParams.setRoundIncrement(matter.getRoundIncrement());
                }
                if (roundingParams.getRoundType() < 0 && matter.getRoundType() >= 0) {
                    roundingParams.setRoundType(matter.getRoundType());
                }
                if (matter.getBillable() != null) {
                    try {
                        DatabaseHelper.getHelper().getBillableDAO().refresh(matter.getBillable());
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                    if (matter.getBillable() != null) {
                        // Billables from the fixed sources are stored under the keys "ma", "cl",
                        // "tk", "op" and "mr", which Billable.validationPriority ranks when
                        // categories tie.
                        billableStatuses.put("ma", matter.getBillable());
                    }

                }
            }
            Client client = getClientRef();
            if (client != null) {
                DatabaseHelper.getHelper().getClientDAO().refresh(client);

                if (roundingParams.getRoundIncrement() < 0 && client.getRoundIncrement() >= 0) {
                    roundingParams.setRoundIncrement(client.getRoundIncrement());
                }
                if (roundingParams.getRoundType() < 0 && client.getRoundType() >= 0) {
                    roundingParams.setRoundType(client.getRoundType());
                }
                if (client.getBillable() != null) {
                    try {
                        DatabaseHelper.getHelper().getBillableDAO().refresh(client.getBillable());
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                    if (client.getBillable() != null) {
                        billableStatuses.put("cl", client.getBillable());
                    }

                    // The client's billable is also merged into roundingParams through
                    // checkBillable; the billable chosen by checkBillableStatus below then
                    // replaces that value.
                    roundingParams.checkBillable(client.getBillable());

                }

            }
            Timekeeper timekeeper = getTimekeeper();
            if (timekeeper != null) {
                DatabaseHelper.getHelper().getTimekeeperDAO().refresh(timekeeper);

                if (roundingParams.getRoundIncrement() < 0 && timekeeper.getRoundIncrement() >= 0) {
                    roundingParams.setRoundIncrement(timekeeper.getRoundIncrement());
                }
                if (roundingParams.getRoundType() < 0 && timekeeper.getRoundType() >= 0) {
                    roundingParams.setRoundType(timekeeper.getRoundType());
                }
                if (timekeeper.getBillable() != null) {
                    try {
                        DatabaseHelper.getHelper().getBillableDAO().refresh(timekeeper.getBillable());
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                    if (timekeeper.getBillable() != null) {
                        billableStatuses.put("tk", timekeeper.getBillable());
                    }
                }
            }
            Operator operator = getOperator();
            if (operator != null) {
                DatabaseHelper.getHelper().getOperatorDAO().refresh(operator);

                if (roundingParams.getRoundIncrement() < 0 && operator.getRoundIncrement() >= 0) {
                    roundingParams.setRoundIncrement(operator.getRoundIncrement());
                }
                if (roundingParams.getRoundType() < 0 && operator.getRoundType() >= 0) {
                    roundingParams.setRoundType(operator.getRoundType());
                }
                if (operator.getBillable() != null) {
                    try {
                        DatabaseHelper.getHelper().getBillableDAO().refresh(operator.getBillable());
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                    if (operator.getBillable() != null) {
                        billableStatuses.put("op", operator.getBillable());
                    }
                }
            }

            Settings settings = ServerSettingsManager.masterRow();
            if (settings != null) {
                if (roundingParams.getRoundIncrement() < 0 && settings.getRoundIncrement() >= 0) {
                    roundingParams.setRoundIncrement(settings.getRoundIncrement());
                }
                if (roundingParams.getRoundType() < 0 && settings.getRoundType() >= 0) {
                    roundingParams.setRoundType(settings.getRoundType());
                }
                if (settings.getBillable() != null) {
                    try {
                        DatabaseHelper.getHelper().getBillableDAO().refresh(settings.getBillable());
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                    if (settings.getBillable() != null) {
                        billableStatuses.put("mr", settings.getBillable());
                    }

                }

            }
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        // The chosen billable is set first, and only then does each still-unset field take its
        // default.
        roundingParams.setBillable(checkBillableStatus(billableStatuses));

        if (roundingParams.getRoundIncrement() < 0) {
            roundingParams.setRoundIncrement(0);
        }
        if (roundingParams.getRoundType() < 0) {
            roundingParams.setRoundType(0);
        }

        if (roundingParams.getBillable() == null) {
            roundingParams.setBillable(new Billable(""));
        }
        return roundingParams;
    }

    /**
     * Picks one billable from the collected map. The winner has the highest index of its category
     * id in Billable.categoryPriority, looking up "0" for a billable with no category; among equal
     * category indexes, the key with the highest index in Billable.validationPriority wins. An
     * empty map gives null. The result is a new Billable carrying only the winner's id, with its
     * category a new Billable holding the category id, which is null when the winner has no
     * category.
     */
    private Billable checkBillableStatus(HashMap<String, Billable> bills) {
        String category = null;
        String billable = null;
        // Both positions start at -1, the value indexOf returns for a missing item, so a first
        // billable whose category and key both fall outside the priority lists is not taken.
        int curCatPosition = -1;
        int curBillPosition = -1;
        Set<String> keys = bills.keySet();
        // HashMap iteration order is unspecified, and ties keep the first billable seen, so when
        // two entries have equal category and key positions the winner depends on that order.
        for (String key : keys) {
            Billable b = bills.get(key);
            int catPosition;
            if (b.getCategory() == null) {
                catPosition = Billable.categoryPriority.indexOf("0");

            } else
                catPosition = Billable.categoryPriority.indexOf(b.getCategory().getId());

            int billPosition = Billable.validationPriority.indexOf(key);
            if (catPosition > curCatPosition) {
                if (b.getCategory() == null) {
                    category = null;
                } else
                    category = b.getCategory().getId();
                billable = b.getId();
                curBillPosition = billPosition;
                curCatPosition = catPosition;
            } else if (catPosition == curCatPosition) {
                if (billPosition > curBillPosition) {
                    if (b.getCategory() == null) {
                        category = null;
                    } else
                        category = b.getCategory().getId();
                    billable = b.getId();
                    curBillPosition = billPosition;
                    curCatPosition = catPosition;
                }
            }

        }
        Billable result;
        if (billable == null) {
            result = null;
        } else {
            result = new Billable(billable);
            result.setCategory(new Billable(category));
        }
        return result;

    }

    /**
     * Increments in seconds: roundNearestTenthQuarter uses 360 as a tenth of an hour and 900 as a
     * quarter hour, 36 is the fallback when no positive increment is set, and roundDuration2 swaps
     * 36 for 60.
     */
    private enum RoundIncrement {
        INCREMENT_36(36), INCREMENT_60(60), INCREMENT_360(360), INCREMENT_900(900);

        private int value = -1;

        RoundIncrement(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Codes match the roundType values held in RoundingParams and the numeric cases in
     * roundDuration; each constant's ordinal equals its code, which roundDuration2 relies on when
     * it indexes RoundType.values().
     */
    private enum RoundType {
        ROUND_UP(0), ROUND_DOWN(1), ROUND_HALF_WAY(2), NEVER_ZERO_ROUND_DOWN(3), NEVER_ZERO_ROUND_HALF_WAY(4), NEAREST_TENTH_QUARTER(
                5);

        private int code = -1;

        RoundType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * Holds the rounding result; -1 in either int field means not yet resolved, which
     * getRoundingParams tests with < 0 before each fallback.
     */
    public static class RoundingParams {
        private int roundIncrement = -1;
        private int roundType = -1;
        private Billable billable = null;

        public RoundingParams() {

        }

        public RoundingParams(int roundIncrement, int roundType, Billable billable) {

            this.roundIncrement = roundIncrement;
            this.roundType = roundType;
            this.billable = billable;
        }

        public int getRoundIncrement() {
            return roundIncrement;
        }

        public void setRoundIncrement(int roundIncrement) {
            this.roundIncrement = roundIncrement;
        }

        public int getRoundType() {
            return roundType;
        }

        public void setRoundType(int roundType) {
            this.roundType = roundType;
        }

        public Billable getBillable() {
            return this.billable;
        }

        public void setBillable(Billable billable) {
            this.billable = billable;
        }

        /**
         * When this side holds a billable with an id, the ids are compared; otherwise it matches
         * only a null billable or one without an id.
         */
        public boolean equalsBillable(Billable b) {
            return (billable != null && billable.getId() != null) ? billable.getId().equals(b.getId())
                    : (b == null || b.getId() == null);
        }

        /**
         * Overloads Object.equals with a RoundingParams parameter, so it runs only where called
         * with that static type, not in hash-based collections.
         */
        public boolean equals(RoundingParams p) {
            return this.roundIncrement == p.getRoundIncrement() && this.roundType == p.getRoundType()
                    && equalsBillable(p.getBillable());
        }

        /**
         * Refreshes b from the database, logging any failure, then replaces the held billable with
         * the one Billable.processPriority picks from the current billable and b.
         */
        public void checkBillable(Billable b) {
            if (b != null) {
                try {
                    DatabaseHelper.getHelper().getBillableDAO().refresh(b);
                } catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }

                if (b != null) {
                    Billable resolvedBillable = Billable.processPriority(getBillable(), b);
                    setBillable(resolvedBillable);
                }
            }
        }
    }

    /**
     * Takes a duration in milliseconds and returns seconds rounded to a multiple of
     * roundIncrements by the given type; calculateAmount converts the result back. For 100000 ms
     * (100 s) at increment 36 the remainder is 28: round up gives 108, round down 72, and half way
     * 108 because 28 >= 18. An increment of 0 returns the seconds unrounded, and
     * NEAREST_TENTH_QUARTER ignores the increment.
     */
    public long roundDuration(int roundIncrements, int roundType, long duration) {
        // Integer division drops anything below a second, so 1999 ms counts as 1 s.
        long durationSeconds = duration / 1000;
        long roundDuration = durationSeconds;
        if ((roundType == RoundType.NEAREST_TENTH_QUARTER.getCode())) {
            roundDuration = roundNearestTenthQuarter(durationSeconds);
        } else {

            if (roundIncrements != 0) {
                long fraction = durationSeconds % roundIncrements;

                switch (roundType) {
                    // Code 0 and any unknown code round up; an exact multiple is left as it is.
                    default:
                        if (fraction != 0) {
                            roundDuration = (roundIncrements - fraction) + durationSeconds;
                        }
                        break;
                    case 1:
                        roundDuration = durationSeconds - fraction;
                        break;
                    case 2:
                        if (fraction >= roundIncrements / 2) {
                            roundDuration = (roundIncrements - fraction) + durationSeconds;
                        } else
                            roundDuration = durationSeconds - fraction;
                        break;
                    // 20 s at increment 36 rounds down to 0 and is lifted to 36.
                    case 3:
                        roundDuration = durationSeconds - fraction;
                        if (roundDuration == 0) {
                            roundDuration = roundIncrements;
                        }
                        break;
                    // Rounds up from half the increment: at 36, 18 s becomes 36, while 17 s rounds
                    // down to 0 and is lifted to 36.
                    case 4:
                        if (fraction >= roundIncrements / 2) {
                            roundDuration = (roundIncrements - fraction) + durationSeconds;
                        } else {
                            roundDuration = durationSeconds - fraction;
                            if (roundDuration == 0) {
                                roundDuration = roundIncrements;
                            }
                        }
                        break;
                }
            }
            if (roundDuration == 0 && (roundType == RoundType.NEVER_ZERO_ROUND_DOWN.getCode() || roundType == RoundType.NEVER_ZERO_ROUND_HALF_WAY.getCode())) {
                roundDuration = roundIncrements;
            }
        }
        return roundDuration;
    }

    /**
     * Offers the same rounding modes as roundDuration, dispatched by enum ordinal, and returns an
     * exact multiple unchanged except for zero in the never-zero modes. An increment of 36 becomes
     * 60 when displayTimeDurationForEntry is set, so 100 s rounds up to 120 instead of 108.
     * roundIncrement must be non-zero, since it divides the duration, and roundType must be 0 to
     * 5; NEAREST_TENTH_QUARTER reaches the default branch and returns the seconds unrounded.
     */
    public long roundDuration2(int roundIncrement, int roundType, long duration) {
        long durationSeconds = duration / 1000;
        long roundDuration = durationSeconds;
        if (roundIncrement == RoundIncrement.INCREMENT_36.getValue() && ServerSettingsManager.displayTimeDurationForEntry()) {
            roundIncrement = RoundIncrement.INCREMENT_60.getValue();
        }
        long rest = durationSeconds % roundIncrement;
        if (rest == 0) {
            // a zero duration is lifted to one increment in the never-zero modes
            if (durationSeconds == 0 && (roundType == RoundType.NEVER_ZERO_ROUND_DOWN.getCode() || roundType == RoundType.NEVER_ZERO_ROUND_HALF_WAY.getCode())) {
                roundDuration = roundIncrement;
            }
        } else
            switch (RoundType.values()[roundType]) {
                case ROUND_UP:
                    roundDuration = durationSeconds + (roundIncrement - rest);
                    break;
                case ROUND_DOWN:
                    roundDuration = durationSeconds - rest;
                    break;
                case ROUND_HALF_WAY:
                    if (roundIncrement / 2 <= rest)
                        roundDuration = durationSeconds + (roundIncrement - rest);
                    else
                        roundDuration = durationSeconds - rest;
                    break;
                case NEVER_ZERO_ROUND_DOWN:
                    // Falls back to one increment when rounding down reaches zero: 20 s at
                    // increment 60 gives 60.
                    if (durationSeconds - rest != 0)
                        roundDuration = durationSeconds - rest;
                    else
                        roundDuration = roundIncrement;
                    break;
                case NEVER_ZERO_ROUND_HALF_WAY:
                    // The half-way threshold uses integer division, so it is 18 for an increment
                    // of 36 and 30 for 60.
                    if (roundIncrement / 2 <= rest) {
                        roundDuration = durationSeconds + (roundIncrement - rest);
                    } else if (durationSeconds - rest != 0) {
                        roundDuration = durationSeconds - rest;
                    } else
                        roundDuration = roundIncrement;
                    break;
                default:
                    break;
            }

        return roundDuration;

    }


    /**
     * Resolves rounding from the given user field values and rounds the entry's stored interval
     * time; the result is in milliseconds, and the entry's billable is updated along the way.
     */
    public long calculateAmount(List<UserFieldValue> listuserField) {

        return calculateAmount(listuserField, null, null);
    }

    /**
     * Rounds the stored interval time with already-resolved parameters; the round increment inside
     * params may be overwritten when tenths-only display applies.
     */
    public long calculateAmount(RoundingParams roundingParams) {

        return calculateAmount(roundingParams, null, null);
    }

    /**
     * @deprecated use method calculateAmount(RoundingParams)
     */
    @Deprecated
    public long calculateAndSetAmount(RoundingParams roundingParams) {
        long duration = calculateAmount(roundingParams);
        // Stores the computed milliseconds as the entry's amount, on top of the billable set
        // during the calculation.
        setAmount(duration);
        return duration;
    }

    /**
     * @deprecated use method calculateAmount(List<UserFieldValue> listuserField)
     */
    @Deprecated
    public long calculateAndSetAmount(List<UserFieldValue> listuserField) {
        long duration = calculateAmount(listuserField);
        setAmount(duration);
        return duration;
    }

    // Snaps to a nearby quarter hour, otherwise rounds to the nearest tenth of an hour (values in seconds).
    private long roundNearestTenthQuarter(long duration) {
        long unroundedDuration = duration;
        // overUsing is the remainder past the last tenth of an hour and deltaMinute the remainder
        // past the last quarter hour; a duration that is an exact tenth or an exact quarter is
        // returned unchanged.
        long overUsing = unroundedDuration % RoundIncrement.INCREMENT_360.getValue();
        long deltaMinute = unroundedDuration % RoundIncrement.INCREMENT_900.getValue();
        if (overUsing != 0 && deltaMinute != 0) {

            // Worked cases: 920 s is 20 s past a quarter, within 36, so it drops to 900; 880 s is
            // 20 s short of a quarter and 880 + 72 >= 900, so it rises to 900; 950 s is 50 s past
            // a quarter, neither rule applies, and its tenth remainder 230 >= 180 rounds it up to
            // 1080.
            if (deltaMinute <= RoundIncrement.INCREMENT_36.getValue())
                duration -= deltaMinute;
            else if (Math.abs(deltaMinute) + RoundIncrement.INCREMENT_36.getValue() * 2 >= RoundIncrement.INCREMENT_900
                    .getValue()) {
                // deltaMinute is negative only for a negative duration, since Java's remainder
                // takes the sign of the dividend.
                if (deltaMinute > 0)
                    duration = duration - deltaMinute + RoundIncrement.INCREMENT_900.getValue();
                else
                    duration = duration - deltaMinute - RoundIncrement.INCREMENT_900.getValue();

            } else {
                if (Math.abs(overUsing) >= RoundIncrement.INCREMENT_360.getValue() / 2)
                    duration = duration - overUsing + RoundIncrement.INCREMENT_360.getValue();
                else
                    duration -= overUsing;
            }

        }
        return duration;
    }

    /**
     * Calculates the rounded amount in milliseconds. The given intervals are used only when both they and
     * the manual adjustment are non-null; otherwise the intervals stored for this entry are used.
     */
    public long calculateAmount(List<UserFieldValue> listuserField, List<EntryInterval> listIntervalsIn,
                                EntryInterval manualInterval) {

        RoundingParams params = getRoundingParams(listuserField);
        return calculateAmount(params, listIntervalsIn, manualInterval);
    }

    /**
     * Sets the entry's billable from params, sums the time, forces a 360 s increment when HH:MM
     * display is off and tenths-only is on, rounds, and returns milliseconds. A non-positive
     * increment falls back to 36 s: 100000 ms with increment 0 and type 0 rounds to 108 s and
     * returns 108000.
     */
    private long calculateAmount(RoundingParams params, List<EntryInterval> listIntervalsIn,
                                 EntryInterval manualInterval) {
        setBillable(params.getBillable());
        long duration = 0;
        if (listIntervalsIn != null && manualInterval != null) {
            duration = EntryIntervalParser.getTotalTime(listIntervalsIn, manualInterval);
        } else {
            EntryIntervalParser intervalParser = new EntryIntervalParser(this);
            duration = intervalParser.getTotalTime();
        }

        // This changes the caller's params object, so a RoundingParams reused after this call
        // carries the 360 increment.
        if (!ServerSettingsManager.displayHHMM() && ServerSettingsManager.tenthsOnly()) {
            params.setRoundIncrement(RoundIncrement.INCREMENT_360.getValue());
        }
        long dur;
        if (params.getRoundIncrement() > 0) {
            dur = roundDuration(params.getRoundIncrement(), params.getRoundType(), duration);
        } else {
            dur = roundDuration(RoundIncrement.INCREMENT_36.getValue(), params.getRoundType(), duration);
        }
        return dur * 1000;
    }

    public boolean isTimerRun() {
        return isTimerRun;
    }

    public void setTimerRun(boolean isTimerRun) {
        this.isTimerRun = isTimerRun;
    }

    public boolean isEntryWarning() {
        return isEntryWarning;
    }

    public void setEnryWarning(boolean isEnryWarning) {
        this.isEntryWarning = isEnryWarning;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * Checks for a timer without creating one, unlike getTimer.
     */
    public boolean hasTimer() {
        return this.timer != null;
    }

    /**
     * Creates the timer on first use, bound to this entry, and returns that same instance
     * afterwards until setTimer replaces it.
     */
    public EntryTimer getTimer() {
        if (this.timer == null) {
            this.timer = new EntryTimer(this);
        }
        return this.timer;
    }

    public void setTimer(EntryTimer timer) {
        this.timer = timer;
    }

    public Date getWorkdate() {
        return workdate;
    }

    /**
     * Every workdate, including those set by the constructors, passes through DateUtil.stripDate
     * before it is stored.
     */
    public void setWorkdate(Date workdate) {
        this.workdate = DateUtil.stripDate(workdate);
    }

    @Override
    public String toString() {
        return "ID: " + id + " isTimerRun: " + (isTimerRun() ? "true" : "false") + " isReleased: " + isReleased()
                + " isConverted:" + isConverted();
    }

    /**
     * Compares an in-memory entry with its stored row by id. efc is checked against the stored
     * entry's current interval string from EntryIntervalsFragment; when efc is null or matches,
     * the entries and their user field links are compared through EntryConflictValidation, but
     * only when both link collections exist. It returns true for a null entry, a missing row, a
     * SQL error or a link collection present on only one side, and false when both collections are
     * null.
     */
    public static boolean wasChanged(Entry entry, String efc) {
        boolean changed = true;
        if (entry != null) {
            try {
                Entry dbEntry = DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
                if (dbEntry != null) {

                    String intervals = EntryIntervalsFragment.getEntryCurrentIntervals(dbEntry);
                    if (efc != null && !efc.equals(intervals)) {
                        return true;
                    } else {
                        Collection<UserFieldValueCollection> dbUFVCol = dbEntry.getUserFieldValuesCollection();
                        Collection<UserFieldValueCollection> eUFVCol = entry.getUserFieldValuesCollection();

                        if (dbUFVCol != null && eUFVCol != null) {
                            // The collections are copied into lists for EntryConflictValidation;
                            // isConflictEntries is reached only inside this branch.
                            List<UserFieldValueCollection> dbList = new ArrayList<UserFieldValueCollection>(dbUFVCol);
                            List<UserFieldValueCollection> eList = new ArrayList<UserFieldValueCollection>(eUFVCol);
                            if (dbList != null && eList != null) {

                                if (EntryConflictValidation.isConflictEntries(dbEntry, entry)
                                        || EntryConflictValidation.isConflictUserField(dbList, eList)) {
                                    return true;
                                }
                            }
                        } else if ((dbUFVCol != null && eUFVCol == null) || (dbUFVCol == null && eUFVCol != null)) {
                            return true;
                        }
                        changed = false;
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
        }
        return changed;
    }
}

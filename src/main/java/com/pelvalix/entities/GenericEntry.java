/*
 * Abstract base holding every column shared by entry-like ORMLite tables, plus the column-name
 * constants that subclasses and queries use. Subclass tables inherit these mapped fields. Client
 * and matter are held both as foreign references and as plain string ids. When a reference is null
 * but its id is set, getClientRef and getMatter build a minimal object from the id and cache it.
 * clone is a shallow Object.clone copy.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public abstract class GenericEntry implements Cloneable {
	/**
	 * Written into the application field of entries built by EntryTemplate.createCurrentEntry.
	 */
	public static final String APPLICATION = "DTE Axiom for Android";
	/**
	 * Written into originapplication by EntryTemplate.createCurrentEntry.
	 */
	public static final String ORIGIN_APPLICATION = "Android";
	public static final String F_ID = "id";
	public static final String F_AUTOREF = "autoref";
	public static final String F_BILLING = "billing";
	public static final String F_LAST_MODIFIED_BY = "lastmodifiedby";
	public static final String F_SYNCHRONIZED = "isSynchronized";
	public static final String F_CONFLICT = "conflicted";
	public static final String F_CONFLICTED_ID = "conflicted_id";
	public static final String F_VERSION = "version";
	public static final String F_NARRATIVE = "narrative";
	public static final String F_APPLICATION = "application";
	public static final String F_CLIENT = "client";
	public static final String F_MATTER = "matter";
	public static final String F_UF_REF = "userfields";
	public static final String F_OPERATOR = "operator";
	public static final String F_TIMEKEEPER = "timekeeper";
	public static final String F_AMOUNT = "amount";
	public static final String F_RELEASED_DATE = "releasedate";
	public static final String F_WORK_DATE = "workdate";
	public static final String F_CONVERT_DATE = "convertdate";
	public static final String F_ENTRY_DATE = "entrydate";
	public static final String F_MODIFY_DATE = "modifydate";
	public static final String F_ORIGINAL_APPLICATION = "originapplication";
	public static final String F_STATUS = "status";
	public static final String F_EBILLING_STATUS = "ebillingstatus";
	public static final String F_RELEASABLE = "releasable";
	public static final String F_RELEASED = "released";
	public static final String F_DELETED = "deleted";
	public static final String F_CONVERTED = "converted";
	public static final String F_ISEXPENSE = "isExpense";
	public static final String F_INTERVALS = "intervals";
	public static final String F_CREATED_IN_TIMESAVER = "createdintimesaver";
	public static final String F_BILLABLE = "billable";

	/**
	 * String primary key that is not generated, so callers must set it before saving;
	 * EntryTemplate's copying constructor uses a random UUID.
	 */
	@DatabaseField(canBeNull = false, id = true, columnName = F_ID, dataType = DataType.STRING)
	protected String id;
	
	/**
	 * Non-null sync flag; EntryTemplate.createCurrentEntry clears it after linking a new entry.
	 */
	@DatabaseField(canBeNull = false, columnName = F_SYNCHRONIZED, dataType = DataType.BOOLEAN)
	protected boolean isSynchronized;
	
	@DatabaseField(canBeNull = true, columnName = F_CONFLICTED_ID, dataType = DataType.STRING)
	protected String conflictedId;
	
	@DatabaseField(columnName = F_AUTOREF, dataType = DataType.LONG)
	protected long autoRef;
	
	@DatabaseField(columnName = F_VERSION, dataType = DataType.STRING)
	protected String version;
	
	@DatabaseField(columnName = F_NARRATIVE, dataType = DataType.STRING)
	protected String narrative;
	
	@DatabaseField(columnName = F_APPLICATION, dataType = DataType.STRING)
	protected String application;
	
	/**
	 * foreignAutoRefresh makes ORMLite load the whole client row whenever an entry is read.
	 */
	@DatabaseField(columnName = F_CLIENT, foreign = true, foreignAutoRefresh = true)
	protected Client clientRef;
	
	/**
	 * Without a columnName, ORMLite names this column after the field; it feeds getClientRef when
	 * clientRef is null.
	 */
	@DatabaseField(dataType = DataType.STRING)
	protected String clientId = null;
	
	/**
	 * Feeds getMatter, together with clientId, when matter is null.
	 */
	@DatabaseField(dataType = DataType.STRING)
	protected String matterId = null;
	
	@DatabaseField(columnName = F_MATTER, foreign = true, foreignAutoRefresh = true)
	protected Matter matter;
	
	/**
	 * Without auto-refresh, a loaded operator has only its id filled.
	 */
	@DatabaseField(columnName = F_OPERATOR, foreign = true)
	protected Operator operator;
	
	/**
	 * foreignAutoCreate inserts a timekeeper that has no id yet when the entry is created, and
	 * auto-refresh loads it fully on read.
	 */
	@DatabaseField(columnName = F_TIMEKEEPER, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	protected Timekeeper timekeeper;
	
	@DatabaseField(columnName = F_LAST_MODIFIED_BY, foreign = true)
	protected Operator lastModifiedBy;
	
	@DatabaseField(columnName = F_BILLING, dataType = DataType.BOOLEAN)
	protected boolean billing;
	
	@DatabaseField(columnName = F_AMOUNT, dataType = DataType.LONG)
	protected long amount;
	
	/**
	 * The realizedDate field is stored in the releasedate column.
	 */
	@DatabaseField(columnName = F_RELEASED_DATE, dataType = DataType.DATE)
	protected Date realizedDate;
	
	@DatabaseField(columnName = F_CONVERT_DATE, dataType = DataType.DATE)
	protected Date convertDate;
	
	@DatabaseField(columnName = F_ENTRY_DATE, dataType = DataType.DATE)
	protected Date entryDate;
	
	@DatabaseField(columnName = F_MODIFY_DATE, dataType = DataType.DATE)
	protected Date modifyDate;
	
	@DatabaseField(columnName = F_ORIGINAL_APPLICATION, dataType = DataType.STRING)
	protected String originapplication;
	
	@DatabaseField(columnName = F_STATUS, dataType = DataType.STRING)
	protected String status;
	
	/**
	 * LONG_STRING keeps text that can outgrow an ordinary string column.
	 */
	@DatabaseField(columnName = F_EBILLING_STATUS, dataType = DataType.LONG_STRING)
	protected String eBillingStatus;
	
	@DatabaseField(columnName = F_RELEASABLE, dataType = DataType.BOOLEAN)
	protected boolean releasable;
	
	@DatabaseField(canBeNull = false, columnName = F_RELEASED, dataType = DataType.BOOLEAN)
	protected boolean released;
	
	@DatabaseField(columnName = F_DELETED, dataType = DataType.BOOLEAN)
	protected boolean deleted;
	
	@DatabaseField(canBeNull = false, columnName = F_ISEXPENSE, dataType = DataType.BOOLEAN)
	protected boolean isExpense;
	
	/**
	 * Encoded interval list, as produced by EntryIntervalParser.intervalsToEncodedString in
	 * EntryTemplate.
	 */
	@DatabaseField(columnName = F_INTERVALS, dataType = DataType.STRING)
	protected String intervals;
	
	@DatabaseField(columnName = F_CREATED_IN_TIMESAVER, dataType = DataType.BOOLEAN)
	protected boolean isCreatedInTimesaver;
	
	/**
	 * EntryTemplate.F_CONVERTED resolves to this class's inherited constant, the "converted"
	 * column.
	 */
	@DatabaseField(columnName = EntryTemplate.F_CONVERTED, dataType = DataType.BOOLEAN)
    protected boolean converted;
	
	@DatabaseField(columnName = F_BILLABLE, foreign = true)
	protected Billable billable = null;
	

	
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public boolean isExpense() {
        return isExpense;
    }

    /**
     * Shallow copy: the clone shares client, matter, operator, timekeeper, billable and Date
     * objects with the original, so mutating one of them affects both.
     */
    @Override
    protected GenericEntry clone() throws CloneNotSupportedException {
        return (GenericEntry) super.clone();
    }

    public void setExpense(boolean isExpense) {
        this.isExpense = isExpense;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }

    public boolean isReleased() {
        return released;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public long getAutoRef() {
        return autoRef;
    }

    public void setAutoRef(long autoRef) {
        this.autoRef = autoRef;
    }

    public Timekeeper getTimekeeper() {
        return timekeeper;
    }

    public void setTimekeeper(Timekeeper timekeeper) {
        this.timekeeper = timekeeper;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public boolean isConverted() {
        return converted;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getEBillingStatus() {
        return eBillingStatus;
    }

    public void setEBillingStatus(String eBillingStatus) {
        this.eBillingStatus = eBillingStatus;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isReleasable() {
        return releasable;
    }

    public void setReleasable(boolean releasable) {
        this.releasable = releasable;
    }

    public String getIntervals() {
        return intervals;
    }

    public void setIntervals(String intervals) {
        this.intervals = intervals;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    /**
     * When clientRef is null but clientId is set, builds a Client from the id and caches it, so
     * later calls return the same object; it is not saved. If both are null, the result is null.
     */
    public Client getClientRef() {
        if (clientRef == null && clientId != null) {
            clientRef = new Client(clientId);
        }
        return clientRef;
    }

    /**
     * Does not touch clientId, so the reference and the stored id can disagree.
     */
    public void setClient(Client clientRef) {
        this.clientRef = clientRef;
    }

    /**
     * When matter is null but matterId is set, builds a Matter keyed by createPid and caches it.
     * For example, matterId "M1" with clientId "C7" gives pid "M1/C7"; with clientId null, string
     * concatenation gives "M1/null".
     */
    public Matter getMatter() {
        if (matter == null && matterId != null) {
            matter = new Matter(Matter.createPid(matterId, clientId));
            matter.setId(matterId);
        }
        return matter;
    }

    public void setMatter(Matter matter) {
        this.matter = matter;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Date getRealizedDate() {
        return realizedDate;
    }

    public void setRealizedDate(Date realizedDate) {
        this.realizedDate = realizedDate;
    }

    public Date getConvertDate() {
        return convertDate;
    }

    public void setConvertDate(Date convertDate) {
        this.convertDate = convertDate;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getOriginapplication() {
        return originapplication;
    }

    public void setOriginapplication(String originapplication) {
        this.originapplication = originapplication;
    }

    public boolean isCreatedInTimesaver() {
        return isCreatedInTimesaver;
    }

    public void setCreatedInTimesaver(boolean isCreatedInTimesaver) {
        this.isCreatedInTimesaver = isCreatedInTimesaver;
    }

    public String getConflictedId() {
        return conflictedId;
    }

    public void setConflictedId(String conflictedId) {
        this.conflictedId = conflictedId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

	public Operator getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(Operator lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public boolean isBilling() {
		return billing;
	}

	public void setBilling(boolean billing) {
		this.billing = billing;
	}

	public Billable getBillable() {
		return billable;
	}

	public void setBillable(Billable billable) {
		this.billable = billable;
	}

    public String getClientId() {
        return clientId;
    }

    /**
     * A cached clientRef is kept, so a later getClientRef does not reflect the new id.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMatterId() {
        return matterId;
    }

    /**
     * A cached matter is kept, so getMatter does not rebuild it from the new id.
     */
    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }
    
}

/*
 * Maps an entry template to its ORMLite table, adding color, nickname, caption, work date, group
 * and a user-template flag to the columns inherited from GenericEntry. The copying constructor
 * clones an Entry's fields into a new template under a fresh id. It also saves copies of the
 * entry's user-field value links that point at the template, and keeps only intervals that are not
 * intervals or have a positive stop stamp. Each template caches one current entry:
 * createCurrentEntry builds and saves it, writes its id into status in braces and updates the
 * template row, while getCurrentEntry loads it back lazily through the entry DAO.
 */
package com.pelvalix.entities;

import android.graphics.Color;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.webservice.EntryIntervalParser;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable(tableName = EntryTemplate.TABLE_NAME)
public class EntryTemplate extends GenericEntry {
    private static final String TAG = "EntryTemplate";
	
	public static final String F_NICKNAME = "nickname";
	public static final String F_COLOR = "color";
	public static final String F_CAPTION = "caption";
	public static final String F_GROUP = "group";
	public static final String F_USER_ENTRY_TEMPLATE = "user_entry_template";

	public static final String TABLE_NAME = "EntryTemplates";
	
	@DatabaseField(columnName = F_COLOR, dataType = DataType.INTEGER)
	private int color;
	
	@DatabaseField(columnName = F_NICKNAME, dataType = DataType.STRING)
	private String nickname;
	
	@DatabaseField(columnName = F_CAPTION, dataType = DataType.STRING)
	private String caption;
	
	@DatabaseField(columnName = F_WORK_DATE, dataType = DataType.DATE)
	protected Date workdate;
	
	@DatabaseField(columnName = F_GROUP, dataType = DataType.STRING)
	private String group;
	
	/**
	 * Required column; templates built by the no-argument constructor start as false, while the
	 * copying constructor sets true.
	 */
	@DatabaseField(columnName = F_USER_ENTRY_TEMPLATE, dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean isUserTemplate = false;
	
	// not stored
	@ForeignCollectionField(eager = false, foreignFieldName = "entrytemplate")
	private Collection<UserFieldValueCollection> ufreft;
	/**
	 * Cache of the entry made from this template; it has no DatabaseField annotation, so ORMLite
	 * never writes it. It is filled by createCurrentEntry, getCurrentEntry or setCurrentEntry.
	 */
	private Entry currentEntry = null;
	
	/**
	 * No-argument constructor that ORMLite uses to build rows it reads; new templates start white.
	 */
	public EntryTemplate() {
		super();
		setColor(Color.WHITE);
	}
	
	/**
	 * Copies the entry's fields but takes a new random id, the current time as modify date and the
	 * user-template flag.
	 */
	public EntryTemplate(Entry entry) {
		setApplication(entry.getApplication());
		setAutoRef(entry.getAutoRef());
		setClient(entry.getClientRef());
		setConvertDate(entry.getConvertDate());
		setCreatedInTimesaver(entry.isCreatedInTimesaver());
		setDeleted(entry.isDeleted());
		setEntryDate(entry.getEntryDate());
		// The id is set before the loop below because each copied link row refers to this
		// template.
		setId(UUID.randomUUID().toString());
		setMatter(entry.getMatter());
		setModifyDate(DateUtil.getNow());
		setNarrative(entry.getNarrative());
		setOperator(entry.getOperator());
		setOriginapplication(entry.getOriginapplication());
		setReleasable(entry.isReleasable());
		setAmount(entry.amount);
		setStatus(entry.getStatus());
		setTimekeeper(entry.getTimekeeper());
        setWorkdate(entry.getWorkdate());
        setUserTemplate(true);
        setBillable(entry.getBillable());
		
		// Each source link is refreshed so its value and level are loaded before being copied into
		// a new row owned by this template. A failing link is logged and skipped, so the template
		// can end up with fewer links than the entry.
		for (UserFieldValueCollection ufc : entry.getUserFieldValuesCollection()) {
			UserFieldValueCollection newUfc = new UserFieldValueCollection();
			try {
			    DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().refresh(ufc);
				newUfc.setEntryTemplate(this);
				newUfc.setUserFieldValue(ufc.getUserFieldValue());
				newUfc.setLevel(ufc.getLevel());
				DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().create(newUfc);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
		}
		EntryIntervalParser intervalParser = new EntryIntervalParser(entry);
        List<EntryInterval> intervals = intervalParser.getListIntervals();
        List<EntryInterval> resultIntervals = new ArrayList<EntryInterval>();
        
        for (int i = 0; i < intervals.size(); i++) {
            EntryInterval interval = intervals.get(i);
            // && binds before ||, so every non-interval item is kept, and an interval is kept only
            // once stopped: an interval whose stop stamp is 0 is dropped.
            if (interval.isInterval() && interval.getStopStamp() > 0 || !interval.isInterval()) {
                resultIntervals.add(interval);
            }
        }
        setIntervals(EntryIntervalParser.intervalsToEncodedString(resultIntervals));
		// Color is reset to white whatever the entry held.
		setColor(Color.WHITE);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	
	public Collection<UserFieldValueCollection> getUserFieldValueCollection() {
		return ufreft;
	}

	public void setUserFieldValueCollection(Collection<UserFieldValueCollection> ufreft) {
		this.ufreft = ufreft;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Date getWorkdate() {
        return workdate;
    }

    public void setWorkdate(Date workdate) {
        this.workdate = workdate;
    }

    public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

    public boolean isUserTemplate() {
        return isUserTemplate;
    }

    public void setUserTemplate(boolean isUserTemplate) {
        this.isUserTemplate = isUserTemplate;
    }

    /**
     * Builds the current entry only when none is cached; otherwise it returns the cached one with
     * no database work. The new entry is saved, the template's status becomes "{id}" of that
     * entry, and the template is flagged unsynchronized and updated. SQL errors are only logged,
     * and the entry is still returned.
     */
    public Entry createCurrentEntry() {
	    if (currentEntry == null) {
	        currentEntry = new Entry(this, true);
	        currentEntry.setOriginapplication(GenericEntry.ORIGIN_APPLICATION);
            currentEntry.setApplication(GenericEntry.APPLICATION);
	        saveCurrentEntryToDB();
	        status = entryToTemplateStatus(currentEntry);
	        setSynchronized(false);
	        try {
	            DatabaseHelper.getHelper().getEntryTemplateDAO().update(this);
	        } catch (SQLException e) {
	            Logger.getLogger().error(TAG, e);
	        }
	    }
	    return currentEntry;
	}
	
	/**
	 * For example, an entry id "abc" gives "{abc}".
	 */
	public String entryToTemplateStatus(Entry entry) {
	    return "{" + entry.getId() + "}";
	}
	
	/**
	 * Drops the first and last characters without checking that they are braces: "{abc}" gives
	 * "abc". Null or anything up to two characters long, such as "{}", gives "".
	 */
	public String getEntryIdFromStatus() {
	    String result = "";
	    if (status != null && status.length() > 2) {
	        result = status.substring(1, status.length() - 1);
	    }
	    return result;
	}
	
	/**
	 * If loading returns null or fails, the cache stays null and the next call queries again.
	 */
	public Entry getCurrentEntry() {
	    if (currentEntry == null) {
	        currentEntry = loadCurrentEntryFromDatabase();
	    }
	    return currentEntry;
	}
	
	/**
	 * A null current entry is logged, not thrown.
	 */
	private void saveCurrentEntryToDB() {
	    if (currentEntry != null) {
	        try {
	            DatabaseHelper.getHelper().getEntryDAO().saveEntry(currentEntry);
	        } catch (SQLException e) {
	            Logger.getLogger().error(TAG, e);
	        }
	    } else {
	        Logger.getLogger().error(TAG, "Current entry is null. Saving impossible");
	    }
	}
	
	/**
	 * Returns null when the query throws.
	 */
	private Entry loadCurrentEntryFromDatabase() {
	    Entry result = null;
	    try {
	        result = DatabaseHelper.getHelper().getEntryDAO().getCurrentEntryForTemplate(this);
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
	    return result;
	}
	
	/**
	 * Replaces the cache without saving; createCurrentEntry will then return this entry instead of
	 * building one.
	 */
	public void setCurrentEntry(Entry currentEntry) {
	    this.currentEntry = currentEntry;
	}
}

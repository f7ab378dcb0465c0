/*
 * Holds the columns shared by several ORMLite entity tables, and subclasses such as UserFieldValue
 * inherit them. Each annotated field maps to the column named by one of the F_ constants, and
 * subclasses reuse those names for their own columns. Besides the accessors, it parses
 * single-letter flag strings into a boolean and into the two nested enums. getCollection groups a
 * collection of user-field links into per-level buckets and caches the result in the instance. The
 * billable category and that cache are plain fields, not columns, so they are lost when a row is
 * reloaded.
 */
package com.pelvalix.entities;

import com.pelvalix.datalayer.DatabaseHelper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Validation {
    /**
     * Only this letter counts as true in parseStringBoolean, compared without regard to case.
     */
    private static final String STRING_TRUE_VALUE = "Y";


    /**
     * Column names; UserFieldValue reuses F_ID and F_LEVEL for its own annotated fields, so
     * renaming one changes the schema of subclasses as well.
     */
    public static final String F_ID = "id";
    public static final String F_LEVEL = "level";
    public static final String F_VALSET = "valset";
    public static final String F_NAME = "name";
    public static final String F_LIST = "list";
    public static final String F_PASSWORD = "password";
    public static final String F_RANK = "rank";
    public static final String F_OFFICE = "office";
    public static final String F_TEAM = "team";
    public static final String F_PRACTICE_GROUP = "practicegroup";
    public static final String F_EBILLING = "ebilling";
    public static final String F_DEFAULT_VALUE = "defaultvalue";
    public static final String F_ENTRY_TYPE = "entrytype";
    public static final String F_RIGHTSLEVEL = "rightslevel";
    public static final String F_FORCECODE = "forcecode";
    public static final String F_MAX_NARRATIVE = "maximalnarrative";
    public static final String F_MIN_NARRATIVE = "minimalnarrative";
    public static final String F_ROUND_INCREMENT = "roundincrement";
    public static final String F_ROUND_TYPE = "roundtype";
    public static final String F_DEFAULT_LOGIN = "defaultlogin";
    public static final String F_NOTE = "note";
    public static final String F_LINK = "links";
    public static final String F_FORCECODE_COMMENT = "forcecodecomment";
    public static final String F_RESTRICTED_MESSAGE = "restrictedmessage";
    public static final String F_UNRESTRICTED = "unrestricted";
    public static final String F_RESTRICTED = "restricted";
    public static final String F_MAX_COMMENT = "maximalcomment";
    public static final String F_MIN_COMMENT = "minimalcomment";
    public static final String F_BILLABLE = "billable";
    public static final String F_INTERVALS_ONLY = "intervalsonly";
    public static final String F_NOT_RELEASABLE = "notreleasable";
    public static final String F_START_DATE = "startdate";
    public static final String F_END_DATE = "enddate";
    public static final String F_INCLUDE = "include";
    public static final String F_EXCLUDE = "exclude";
    public static final String F_DELETE = "deleted";
    public static final String F_CHILD_ITEMS_NUMBER = "childitemsnumber";
    public static final String F_CUSTOM_COLUMNS = "customcolumns";
    public static final String F_DISPLAY_GROUPS = "displaygroups";
    public static final String F_DICTIONARIES = "dictionaries";

    /**
     * Not annotated, so it is never written to or read from the database; getBillableCategory
     * supplies a default while it is null.
     */
    private Billable.Category billableCategory;

    /**
     * Returns true only for "Y" or "y"; any other text, such as "N" or "yes", gives false. The
     * argument must not be null, because equalsIgnoreCase is called on it.
     */
    public static boolean parseStringBoolean(String strVal) {
        return strVal.equalsIgnoreCase(STRING_TRUE_VALUE);
    }

    public Billable.Category getBillableCategory() {
        // Falls back to Billable.Category.Billable, so callers never see null, for example right
        // after a row has been loaded.
        return billableCategory != null ? billableCategory : Billable.Category.Billable;
    }

    public void setBillableCategory(Billable.Category billableCategory) {
        this.billableCategory = billableCategory;
    }

    @DatabaseField(columnName = F_CHILD_ITEMS_NUMBER, dataType = DataType.INTEGER)
    protected int childItemsNumber = 0;
    @DatabaseField(columnName = F_DEFAULT_VALUE, dataType = DataType.STRING)
    protected String defaultValue;

    /**
     * ENUM_STRING stores the constant's name, such as DISABLE, not the single letter that
     * EbillingValue.parse reads. The initializers here apply to objects built in code before any
     * load.
     */
    @DatabaseField(columnName = F_EBILLING, dataType = DataType.ENUM_STRING)
    protected EbillingValue ebilling = EbillingValue.DISABLE;
    @DatabaseField(columnName = F_ENTRY_TYPE, dataType = DataType.ENUM_STRING)
    protected EntryTypeValue entryType = EntryTypeValue.ALL;

    @DatabaseField(columnName = F_START_DATE, dataType = DataType.DATE)
    protected Date startDate;

    @DatabaseField(columnName = F_END_DATE, dataType = DataType.DATE)
    protected Date endDate;
    @DatabaseField(columnName = F_FORCECODE_COMMENT, dataType = DataType.STRING)
    protected String forcecodeComment;
    @DatabaseField(columnName = F_RANK, dataType = DataType.STRING)
    protected String rank;
    @DatabaseField(columnName = F_RESTRICTED, dataType = DataType.STRING)
    protected String restricted;
    @DatabaseField(columnName = F_RESTRICTED_MESSAGE, dataType = DataType.STRING)
    protected String restrictedMessage;
    @DatabaseField(columnName = F_UNRESTRICTED, dataType = DataType.STRING)
    protected String unrestricted;
    /**
     * Primitive int columns start at 0 in a new object and cannot hold null.
     */
    @DatabaseField(columnName = F_RIGHTSLEVEL, dataType = DataType.INTEGER)
    protected int rightsLevel = 0;
    @DatabaseField(columnName = F_MAX_COMMENT, dataType = DataType.INTEGER)
    protected int maximalComment = 0;
    @DatabaseField(columnName = F_MIN_COMMENT, dataType = DataType.INTEGER)
    protected int minimalComment = 0;
    @DatabaseField(columnName = F_DEFAULT_LOGIN, dataType = DataType.STRING)
    protected String defaultlogin = null;
    @DatabaseField(columnName = F_INCLUDE, dataType = DataType.STRING)
    protected String include;
    @DatabaseField(columnName = F_EXCLUDE, dataType = DataType.STRING)
    protected String exclude;
    @DatabaseField(columnName = F_TEAM, dataType = DataType.STRING)
    protected String team;
    @DatabaseField(columnName = F_PASSWORD, dataType = DataType.STRING)
    protected String password;
    @DatabaseField(columnName = F_PRACTICE_GROUP, dataType = DataType.STRING)
    protected String practiceGroup;
    /**
     * Foreign column: ORMLite stores only the Billable's id, and a loaded object has just that id
     * filled in until it is refreshed.
     */
    @DatabaseField(columnName = F_BILLABLE, foreign = true)
    protected Billable billable = null;
    @DatabaseField(columnName = F_OFFICE, dataType = DataType.STRING)
    protected String office;
    @DatabaseField(columnName = F_DISPLAY_GROUPS, dataType = DataType.STRING)
    protected String displayGroups;
    @DatabaseField(columnName = F_DICTIONARIES, dataType = DataType.STRING)
    protected String dictionaries;
    @DatabaseField(columnName = F_FORCECODE, dataType = DataType.STRING)
    protected String force_code = null;
    @DatabaseField(columnName = F_NOTE, dataType = DataType.STRING)
    protected String note = null;
    @DatabaseField(columnName = F_LINK, dataType = DataType.STRING)
    protected String links = null;
    @DatabaseField(columnName = F_MAX_NARRATIVE, dataType = DataType.INTEGER)
    protected int maxNarrative = 0;
    @DatabaseField(columnName = F_MIN_NARRATIVE, dataType = DataType.INTEGER)
    protected int minNarrative = 0;
    @DatabaseField(columnName = F_NAME, dataType = DataType.STRING)
    protected String name = null;
    /**
     * These two start at -1 rather than 0, unlike the other int columns; UserFieldValue.copy
     * carries both values over unchanged.
     */
    @DatabaseField(columnName = F_ROUND_INCREMENT, dataType = DataType.INTEGER)
    protected int roundIncrement = -1;
    @DatabaseField(columnName = F_ROUND_TYPE, dataType = DataType.INTEGER)
    protected int roundType = -1;
    @DatabaseField(columnName = F_LIST, dataType = DataType.STRING)
    protected String list = "";
    @DatabaseField(columnName = F_NOT_RELEASABLE, dataType = DataType.BOOLEAN)
    protected boolean notReleasable;
    @DatabaseField(columnName = F_INTERVALS_ONLY, dataType = DataType.BOOLEAN)
    protected boolean intervalsOnly;
    @DatabaseField(columnName = F_DELETE, dataType = DataType.BOOLEAN)
    protected boolean delete = false;
    @DatabaseField(columnName = F_VALSET, dataType = DataType.STRING)
    protected String valset;
    /**
     * Cache for getCollection and not a column. Once built, it is returned for every later
     * non-null argument, even a different collection.
     */
    private List<UserFieldLevelCollection> filteredUserFieldList;


    public String getForce_code() {
        return force_code;
    }

    public void setForce_code(String force_code) {
        this.force_code = force_code;
    }

    public int getMaxNarrative() {
        return maxNarrative;
    }

    public void setMaxNarrative(int maxNarrative) {
        this.maxNarrative = maxNarrative;
    }

    public int getMinNarrative() {
        return minNarrative;
    }

    public void setMinNarrative(int minNarrative) {
        this.minNarrative = minNarrative;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
        return billable;
    }

    public void setBillable(Billable billable) {
        this.billable = billable;
    }

    public void setList(String val) {
        list = val;
    }

    public String getList() {
        return list;
    }


    // Groups the user fields by level; the result is cached after the first call
    protected List<UserFieldLevelCollection> getCollection(Collection<UserFieldCollection> ufList_t) {
        List<UserFieldLevelCollection> retList;
        // A null argument gives a fresh empty list on each call and leaves the cache unset, so a
        // later call can still build it.
        if (ufList_t == null) {
            retList = new ArrayList<>();
        } else if (filteredUserFieldList != null) {
            retList = filteredUserFieldList;
        } else {

            // Groups are formed from runs of equal consecutive levels, so the input should already
            // be ordered by level; levels A, B, A produce a separate group for each run.
            filteredUserFieldList = new ArrayList<>();
            String level = null;
            // The starting group has a null level and is added when the first level change is
            // seen. For input levels A, A, B the result is therefore [null-level group with no
            // fields, A with two fields, B with one]. If the first item's level is null, items
            // join this group instead. An empty collection yields one group whose field list is
            // null.
            UserFieldLevelCollection data = new UserFieldLevelCollection();
            for (UserFieldCollection item : ufList_t) {
                // Null-safe inequality: a change is detected when exactly one side is null or when
                // the two strings differ.
                if (level == null ? item.getUserFieldLevel() != null : !level.equals(item.getUserFieldLevel())) {
                    filteredUserFieldList.add(data);
                    level = item.getUserFieldLevel();
                    data = new UserFieldLevelCollection();
                    data.setLevel(level);
                    // Only the first item of each run is refreshed, which loads its foreign
                    // UserField's columns beyond the id; later items in the run are added as they
                    // were loaded. A SQLException is printed and the unrefreshed field is still
                    // used.
                    try {
                        DatabaseHelper.getHelper().getUserFieldDAO().refresh(item.getUserField());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // A field without its own level takes the group's level, which changes the
                    // shared UserField object itself, not a copy.
                    if(item.getUserField().getLevel()==null)
                        item.getUserField().setLevel(level);
                    data.addUserField(item.getUserField());
                } else
                    data.addUserField(item.getUserField());
            }
            // Adds the last open group, which the loop never flushes because a group is added only
            // when the next level starts.
            filteredUserFieldList.add(data);
            retList = filteredUserFieldList;
        }
        return retList;
    }


    /**
     * This class maps no id column; UserFieldValue overrides this method to return its own id
     * field.
     */
    public String getId() {
        return null;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLinks() {
        return links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String getDefaultlogin() {
        return defaultlogin;
    }

    public void setDefaultlogin(String defaultlogin) {
        this.defaultlogin = defaultlogin;
    }


    public String getInclude() {
        return include;
    }

    public void setInclude(String include) {
        this.include = include;
    }


    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }


    public int getMinimalComment() {
        return minimalComment;
    }

    public void setMinimalComment(int minimalcomment) {
        this.minimalComment = minimalcomment;
    }

    public int getMaximalComment() {
        return maximalComment;
    }

    public void setMaximalComment(int maximalcomment) {
        this.maximalComment = maximalcomment;
    }


    public Date getEndDate() {
        return endDate;
    }


    public void setEndDate(Date enddate) {
        this.endDate = enddate;
    }


    public Date getStartDate() {
        return startDate;
    }


    public void setStartDate(Date startdate) {
        this.startDate = startdate;
    }


    public String getUnrestricted() {
        return unrestricted;
    }

    public void setUnrestricted(String unrestricted) {
        this.unrestricted = unrestricted;
    }


    public String getRestricted() {
        return restricted;
    }

    public void setRestricted(String restricted) {
        this.restricted = restricted;
    }


    public int getRightsLevel() {
        return rightsLevel;
    }

    public void setRightsLevel(int rightsLevel) {
        this.rightsLevel = rightsLevel;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }


    public String getForcecodeComment() {
        return forcecodeComment;
    }

    public void setForcecodeComment(String forcecodeComment) {
        this.forcecodeComment = forcecodeComment;
    }


    public String getRestrictedMessage() {
        return restrictedMessage;
    }

    public void setRestrictedMessage(String restrictedMessage) {
        this.restrictedMessage = restrictedMessage;
    }

    public String getDictionaries() {
        return dictionaries;
    }

    public void setDictionaries(String dictionaries) {
        this.dictionaries = dictionaries;
    }

    public String getDisplayGroups() {
        return displayGroups;
    }

    public void setDisplayGroups(String displayGroups) {
        this.displayGroups = displayGroups;
    }

    public EntryTypeValue getEntryType() {
        return entryType;
    }

    public void setEntryType(EntryTypeValue entryType) {
        this.entryType = entryType;
    }

    public boolean isIntervalsOnly() {
        return intervalsOnly;
    }

    public void setIntervalsOnly(boolean intervalsOnly) {
        this.intervalsOnly = intervalsOnly;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getValset() {
        return valset;
    }

    public void setValset(String valset) {
        this.valset = valset;
    }

    public boolean isNotReleasable() {
        return notReleasable;
    }

    public void setNotReleasable(boolean notReleasable) {
        this.notReleasable = notReleasable;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getPracticeGroup() {
        return practiceGroup;
    }

    public void setPracticeGroup(String practiceGroup) {
        this.practiceGroup = practiceGroup;
    }

    public int getChildItemsNumber() {
        return childItemsNumber;
    }

    public void setChildItemsNumber(int childItemsNumber) {
        this.childItemsNumber = childItemsNumber;
    }

    public EbillingValue getEbilling() {
        return ebilling;
    }

    public void setEbilling(EbillingValue ebilling) {
        this.ebilling = ebilling;
    }

    /**
     * One bucket of getCollection's result: a level and the user fields of that run. The list
     * stays null until addUserField or setListUserFilds is called, so readers must handle null.
     */
    public static class UserFieldLevelCollection {
        private String level;
        private List<UserField> listUserFilds;

        public UserFieldLevelCollection() {
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public List<UserField> getListUserFilds() {
            return listUserFilds;
        }

        /**
         * Creates the list on the first add; the same UserField can be added more than once and is
         * kept each time.
         */
        public void addUserField(UserField item) {
            if (this.listUserFilds == null) {
                this.listUserFilds = new ArrayList<>();
            }
            listUserFilds.add(item);
        }

        public void setListUserFilds(List<UserField> listUserFilds) {
            this.listUserFilds = listUserFilds;
        }
    }

    /**
     * Parsed from single letters: "Y" gives ENABLE, "W" gives WARNING, and anything else gives
     * DISABLE, all without regard to case. A null argument throws, because equalsIgnoreCase is
     * called on it.
     */
    public enum EbillingValue {
        ENABLE, DISABLE, WARNING;

        private static final String ENABLE_VALUE = "Y";
        private static final String WARNING_VALUE = "W";

        public static EbillingValue parse(String strValue) {
            if (strValue.equalsIgnoreCase(ENABLE_VALUE))
                return ENABLE;
            else if (strValue.equalsIgnoreCase(WARNING_VALUE))
                return WARNING;
            else
                return DISABLE;
        }
    }

    public enum EntryTypeValue {
        TIME, EXPENSE, ALL;
        private static final String TYPE_EXPENSE = "E";
        private static final String TYPE_TIME = "T";

        /**
         * "T" gives TIME and "E" gives EXPENSE, ignoring case; anything else falls through to ALL,
         * so "e" gives EXPENSE and "X" gives ALL. The argument must not be null.
         */
        public static EntryTypeValue parse(String strValue) {
            if (strValue.equalsIgnoreCase(TYPE_TIME))
                return TIME;
            else if (strValue.equalsIgnoreCase(TYPE_EXPENSE))
                return EXPENSE;
            else
                return ALL;
        }
    }
}

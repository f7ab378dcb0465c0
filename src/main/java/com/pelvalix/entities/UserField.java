/*
 * Persists a user field definition with its code in Id and its primary key in pId, plus a level
 * string and a lazy collection of the values that refer to it. Two static helpers read the level
 * number that follows the "u" prefix. getFullLevelName maps numbers 1 to 20 to a translated
 * caption, and getLevelNumber returns the raw number. SpecialFormattedFields lists the special
 * formats a field can take and checks whether a name is one of them.
 */
package com.pelvalix.entities;

import com.pelvalix.utils.Logger;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = UserField.TABLE_NAME)
public class UserField extends Validation {

    private static final String TAG = "UserField";

    public static final String USER_FIELD_LEVEL_PREFIX = "u";
    public static final String TABLE_NAME = "UserField";

    public static final String F_ID = "Id";
    public static final String F_FULL_ID = "pId";

    @DatabaseField(columnName = F_ID, canBeNull = false, dataType = DataType.STRING)
    private String Id;

    /**
     * The primary key is kept separately from the code in Id.
     */
    @DatabaseField(columnName = F_FULL_ID, canBeNull = false, dataType = DataType.STRING, id = true)
    private String pId;

    @DatabaseField(columnName = "level")
    private String uf_level;

    /**
     * Loaded lazily from UserFieldValue rows whose uf_ref field points to this field.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "uf_ref")
    private Collection<UserFieldValue> ufValues;

    // not storing in DB
    private boolean invalid = false;
    private boolean defaultList = false;

    public UserField() {
    }

    /**
     * Note the order: the first argument goes into pId and the second into Id. uf_level is not set
     * here.
     */
    public UserField(String level, String code) {
        this.setPid(level);
        this.setId(code);
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getPid() {
        return pId;
    }

    public void setPid(String id) {
        this.pId = id;
    }

    public String getLevel() {
        return uf_level;
    }

    public void setLevel(String ufLavel) {
        uf_level = ufLavel;
    }

    public Collection<UserFieldValue> getUfValues() {
        return ufValues;
    }

    public void setUfValues(Collection<UserFieldValue> ufValue) {
        this.ufValues = ufValue;
    }

    public static String getFullLevelName(String level) {
        String res = "";

        if (level != null && !level.equalsIgnoreCase("")) {
            // The number is read from just after the first "u". For example, "u3" parses to 3 and
            // yields the caption for ENTRY_USERFIELD3_CAPTION.
            if (level.contains(USER_FIELD_LEVEL_PREFIX)) {
                try {
                    int levelNumber = Integer.valueOf(
                            level.substring(level.indexOf(USER_FIELD_LEVEL_PREFIX) + 1));
                    // Numbers outside 1 to 20 give an empty string, as does a level without "u" or
                    // with non-numeric text, the latter after the NumberFormatException is logged.
                    res = levelNumber <= 20 && levelNumber >= 1 ? TranslationsManager.getInstance().getTString(
                            TranslationCaptions.valueOf(String.format("ENTRY_USERFIELD%s_CAPTION",
                                    levelNumber))) : "";
                } catch (NumberFormatException e) {
                    Logger.getLogger().error(TAG, e);
                }
            }
        }

        return res;
    }

    public static int getLevelNumber(String levelName) {
        // Null gives -1. Otherwise the text after the first "u" is parsed, so "u7" gives 7 and "7"
        // also gives 7, because indexOf returns -1. Non-numeric text throws NumberFormatException,
        // which is not caught here.
        if (levelName == null)
            return -1;

        return Integer.valueOf(levelName.substring(levelName.indexOf(USER_FIELD_LEVEL_PREFIX) + 1));
    }

    @Override
    public String toString() {
        // childItemsNumber is inherited and appears as the "clilds" count.
        return String.format("[id:%s pid:%s level:%s clilds:%s]", Id, pId, uf_level, childItemsNumber);
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isDefaultList() {
        return defaultList;
    }

    public void setDefaultList(boolean defaultList) {
        this.defaultList = defaultList;
    }

    // ----------------- Special Formatting For User Field ---------------------//
    public enum SpecialFormattedFields {
        NONE,
        FREEFORM,
        INTFIELD,
        DATEFIELD,
        FLOATFIELD,
        BOOLEANFIELD;

        /**
         * Returns true only for an exact, case-sensitive constant name, such as "DATEFIELD" but
         * not "datefield". A null name gives false.
         */
        public static boolean contain(String fieldName) {
            boolean result = false;
            if (fieldName != null) {
                try {
                    // valueOf throws IllegalArgumentException for an unknown name. That exception
                    // is swallowed, leaving the result false.
                    if (valueOf(fieldName) != null) {
                        result = true;
                    }
                } catch (IllegalArgumentException e) {
                }
            }
            return result;
        }
    }
}

/*
 * Maps one row of the UserFieldValues table through ORMLite, keyed by pId. To the inherited
 * Validation columns it adds a link to its UserField, a level, and a lazily loaded collection of
 * UserFieldCollection rows. Alongside these columns it carries in-memory state (the entered value,
 * a special format type and invalid or cleared flags) that is never stored. compareTo and
 * getCaption both prefer the value's own level and fall back to the linked UserField. copy builds
 * a new instance that shares the same referenced objects.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = UserFieldValue.TABLE_NAME)
    public class UserFieldValue extends Validation implements Comparable<UserFieldValue> {
    private static final String TAG = UserFieldValue.class.getSimpleName();
    public static final String TABLE_NAME = "UserFieldValues";
    public static final String DEFAULT_USER_FIELD_LOGIN = "*";

    public static final String F_USERFIELD_REF = "uf_ref";
    public static final String F_USERFIELD_VALUE_REF = "ufv_ref";
    public static final String F_P_ID = "pId";

    /**
     * Primary key column; it must be set before the row is saved, because the column cannot be
     * null.
     */
    @DatabaseField(columnName = F_P_ID, id = true, dataType = DataType.STRING, canBeNull = false)
    private String pId = null;
    @DatabaseField(columnName = Validation.F_ID, dataType = DataType.STRING)
    private String Id = null;
    /**
     * Foreign reference: after a load only the UserField's id is filled in unless the object is
     * refreshed, so its other fields may be empty.
     */
    @DatabaseField(columnName = F_USERFIELD_REF, foreign = true)
    private UserField uf_ref = null;
    @DatabaseField(columnName = Validation.F_LEVEL, dataType = DataType.STRING)
    private String level = null;
    /**
     * These fields carry no DatabaseField annotation, so they live only in memory and return to
     * their initial values whenever the row is loaded again.
     */
    private String value = null;
    private UserField.SpecialFormattedFields specialFormattedType = UserField.SpecialFormattedFields.NONE;
    private boolean invalid = false;
    private boolean cleared = false;
    private boolean childrenCleared = false;


    /**
     * Not eager, so ORMLite supplies a lazy collection that queries the database when it is
     * iterated rather than when the row is read.
     */
    @ForeignCollectionField(columnName = F_USERFIELD_VALUE_REF, eager = false)
    private Collection<UserFieldCollection> ufv_ref = null;


    public UserFieldValue() {
    }

    public UserFieldValue(String pId) {
        setpId(pId);
    }

    public UserFieldValue(String pId, String id) {
        setpId(pId);
        setId(id);
    }

    @Override
    public String getId() {
        return Id;
    }


    public void setId(String id) {
        Id = id;
    }

    public UserField getUserField() {
        return uf_ref;
    }

    public void setUserField(UserField userField) {
        this.uf_ref = userField;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getPId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }

    public Collection<UserFieldCollection> getUfv_ref() {
        return ufv_ref;
    }

    public void setUfv_ref(Collection<UserFieldCollection> ufv_ref) {
        this.ufv_ref = ufv_ref;
    }

    @Override
    public String toString() {
        return String.format("[id:%s pid:%s level:%s name:%s ufPid:%s]", Id, pId, level, name,
                uf_ref == null ? null : uf_ref.getPid());
    }

    @Override
    public int compareTo(UserFieldValue another) {
        // A level number of -1 means this level did not resolve, so the linked UserField's level
        // is tried instead. E.g. own level resolving to 2 against another whose own level gives -1
        // and whose UserField gives 3: 2 < 3, so -1 is returned. Two values compare equal when
        // both stay at -1.
        int lvl1 = UserField.getLevelNumber(this.level);
        if (lvl1 == -1 && getUserField() != null) {
            lvl1 = UserField.getLevelNumber(this.getUserField().getLevel());
        }
        int lvl2 = UserField.getLevelNumber(another.getLevel());
        if (lvl2 == -1 && another.getUserField() != null) {
            lvl2 = UserField.getLevelNumber(another.getUserField().getLevel());
        }
        return lvl1 > lvl2 ? 1 : (lvl1 < lvl2 ? -1 : 0);
    }

    /**
     * Priority: the UserField's note when it is non-empty; otherwise the full name of this value's
     * level, or of the UserField's level when this level is null.
     */
    public static String getCaption(UserFieldValue ufv) {
        String caption;
        if (ufv.getUserField() != null) {
            if (ufv.getUserField().getNote() == null || ufv.getUserField().getNote().isEmpty()) {
                if (ufv.getLevel() != null) {
                    caption = UserField.getFullLevelName(ufv.getLevel());
                } else {
                    caption = UserField.getFullLevelName(ufv.getUserField().getLevel());
                }

            } else {
                caption = ufv.getUserField().getNote();
            }
        } else {// no user field ref, fall back to the value's own level
            caption = UserField.getFullLevelName(ufv.getLevel());
        }
        return caption;
    }

    /**
     * Shallow copy: uf_ref, ufv_ref and billable are shared with the source. value,
     * specialFormattedType, the three flags, and Validation columns such as ebilling or the dates
     * are not copied and keep their defaults.
     */
    public UserFieldValue copy() {
        UserFieldValue ufv = new UserFieldValue();
        ufv.setId(this.Id);
        ufv.setBillable(this.billable);
        ufv.setDefaultlogin(this.defaultlogin);
        ufv.setDelete(this.delete);
        ufv.setForce_code(this.force_code);
        ufv.setList(this.list);
        ufv.setLevel(this.level);
        ufv.setLinks(this.links);
        ufv.setMaxNarrative(this.maxNarrative);
        ufv.setMinNarrative(this.minNarrative);
        ufv.setName(this.name);
        ufv.setNote(this.note);
        ufv.setpId(this.pId);
        ufv.setRoundIncrement(this.roundIncrement);
        ufv.setRoundType(this.roundType);
        ufv.setUfv_ref(this.ufv_ref);
        ufv.setUserField(this.uf_ref);
        return ufv;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public UserField.SpecialFormattedFields getSpecialFormattedType() {
        return specialFormattedType;
    }

    public void setSpecialFormattedType(UserField.SpecialFormattedFields specialFormattedType) {
        this.specialFormattedType = specialFormattedType;
    }
    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    public boolean isChildrenCleared() {
        return childrenCleared;
    }

    public void setChildrenCleared(boolean childrenCleared) {
        this.childrenCleared = childrenCleared;
    }

}

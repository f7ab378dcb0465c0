package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "UserFieldCollection")
public class UserFieldCollection {

    public static final String F_ID = "Id";
    public static final String F_USERFIELDS = "uf_ref";
    public static final String F_USERFIELDLAVEL = "user_field_level";
    public static final String F_CLIENT = "client_ref";
    public static final String F_MATTER = "matter_ref";
    public static final String F_TIMEKEEPER = "timekeeper_ref";
    public static final String F_OPERATOR = "operator_ref";
    public static final String F_UFV_REF = "ufv_ref";

    /**
     * Assigned by the database on insert, so a new row's id is only meaningful after it has been
     * created.
     */
    @DatabaseField(columnName = F_ID, generatedId = true, dataType = DataType.LONG,
            canBeNull = false)
    private long id;

    /**
     * Stored in the uf_ref column as the referenced field's primary key, which for UserField is
     * its pId.
     */
    @DatabaseField(columnName = F_USERFIELDS, foreign = true)
    private UserField uf_ref;

    @DatabaseField(columnName = F_CLIENT, foreign = true)
    private Client client_ref;

    /**
     * The field name timekeeper_ref must stay as it is, because Timekeeper's foreign collection
     * names it in foreignFieldName.
     */
    @DatabaseField(columnName = F_TIMEKEEPER, foreign = true)
    private Timekeeper timekeeper_ref;

    @DatabaseField(columnName = F_MATTER, foreign = true)
    private Matter matter_ref;

    /**
     * The only Operator-typed field here, so Operator's collection, which names no foreign field,
     * resolves to it.
     */
    @DatabaseField(columnName = F_OPERATOR, foreign = true)
    private Operator operator_ref;

    @DatabaseField(columnName = F_UFV_REF, foreign = true)
    private UserFieldValue ufv_ref;

    /**
     * Required: inserting a row with a null level fails the NOT NULL constraint.
     */
    @DatabaseField(columnName = F_USERFIELDLAVEL, canBeNull = false,
            dataType = DataType.STRING)
    private String userFieldLevel;

    public UserFieldCollection() {
    }

    public UserField getUserField() {
        return uf_ref;
    }

    public void setUserField(UserField ufRef) {
        uf_ref = ufRef;
    }

    public Client getClient() {
        return client_ref;
    }

    public void setClient(Client clientRef) {
        client_ref = clientRef;
    }

    public String getUserFieldLevel() {
        return userFieldLevel;
    }

    public void setUserFieldLevel(String userFieldLevel) {
        this.userFieldLevel = userFieldLevel;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Matter getMatter() {
        return matter_ref;
    }

    public void setMatter(Matter matter_ref) {
        this.matter_ref = matter_ref;
    }

    public Timekeeper getTimekeeper() {
        return timekeeper_ref;
    }

    public void setTimekeeper(Timekeeper timekeeper_ref) {
        this.timekeeper_ref = timekeeper_ref;
    }

    public Operator getOperator_ref() {
        return operator_ref;
    }

    public void setOperator_ref(Operator operator_ref) {
        this.operator_ref = operator_ref;
    }

    public UserFieldValue getUfv_ref() {
        return ufv_ref;
    }

    public void setUfv_ref(UserFieldValue ufv_ref) {
        this.ufv_ref = ufv_ref;
    }

}

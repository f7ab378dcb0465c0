package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named extra value sent by the server for a validation row (matter, client, timekeeper or
 * operator). Not a Validation: the table gets none of the Validation columns.
 */
@DatabaseTable(tableName = CustomColumns.TABLE_NAME)
public class CustomColumns {

    public static final String TABLE_NAME = "CustomColumns";

    public static final String F_ID = "id";
    public static final String F_VALIDATION_ID = "validation_id";
    public static final String F_NAME = "name";
    public static final String F_VALUE = "value";

    /**
     * Derived from the validation id and the name each time either is set, so that saving the same
     * column again with createOrUpdate replaces the stored row instead of adding another one.
     */
    @DatabaseField(canBeNull = false, columnName = F_ID, dataType = DataType.INTEGER, id = true)
    private int id;

    /**
     * Stored upper-cased, as the lookups upper-case the id they search for.
     */
    @DatabaseField(columnName = F_VALIDATION_ID, dataType = DataType.STRING)
    private String validationId;

    @DatabaseField(columnName = F_NAME, dataType = DataType.STRING)
    private String name;

    @DatabaseField(columnName = F_VALUE, dataType = DataType.STRING)
    private String value;

    public CustomColumns() {
        generateId();
    }

    public void setValidationId(String validationId) {
        this.validationId = validationId != null ? validationId.toUpperCase() : null;
        generateId();
    }

    public void setName(String name) {
        this.name = name;
        generateId();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Hash of validation id and name, separated by a character neither contains, so "AB" + "C"
     * and "A" + "BC" give different ids.
     */
    private void generateId() {
        id = (String.valueOf(validationId) + '\0' + String.valueOf(name)).hashCode();
    }
}

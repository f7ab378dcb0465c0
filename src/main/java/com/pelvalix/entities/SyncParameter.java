/*
 * Stores two long auto-reference counters, one for entries and one for validations, in the
 * SyncParameter table.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SyncParameter")
public class SyncParameter {

    public static final String F_ID = "id";
    public static final String F_ENTRY_REF = "entry_autoref";
    public static final String F_VALIDATION_REF = "validation_ref";

    @DatabaseField(columnName = F_ENTRY_REF, dataType = DataType.LONG)
    private long entryAutoRef;

    @DatabaseField(columnName = F_VALIDATION_REF, dataType = DataType.LONG)
    private long validationAutoRef;

    /**
     * Defaults to 1, so every instance made with the no-arg constructor maps to the same primary
     * key row unless setId changes it.
     */
    @DatabaseField(columnName = F_ID, dataType = DataType.INTEGER, id = true)
    private int id = 1;

    public SyncParameter() {
    }

    public long getEntryAutoRef() {
        return entryAutoRef;
    }

    public void setEntryAutoRef(long autoref) {
        this.entryAutoRef = autoref;

    }

    public long getValidationAutoRef() {
        return validationAutoRef;
    }

    public void setValidationAutoRef(long autoref) {
        this.validationAutoRef = autoref;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}

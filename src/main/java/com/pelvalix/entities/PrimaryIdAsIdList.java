/*
 * Gives entities a composite primary key built from their id and their list. setId and setList
 * both call generatePrimaryId, so the key follows whichever of them is set last.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public abstract class PrimaryIdAsIdList extends Validation {


    public static final String F_PRIMARY_ID = "primaryId";

    @DatabaseField(columnName = "id",
            canBeNull = false, dataType = DataType.STRING)
    private String id;

    @DatabaseField(columnName = PrimaryIdAsIdList.F_PRIMARY_ID,
            canBeNull = false, dataType = DataType.STRING, id = true)
    private String primaryId;

    /**
     * Sets only the primary key. The id column stays null until setId is called.
     */
    public PrimaryIdAsIdList(String id) {
        primaryId = id;
    }

    public PrimaryIdAsIdList() {
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;

        generatePrimaryId();
    }

    @Override
    public void setList(String list) {
        super.setList(list);

        generatePrimaryId();
    }

    private void generatePrimaryId() {
        // The key is rebuilt only once both parts are non-null. For example, id "A1" and list "L2"
        // give "A1/L2".
        if (id != null && list != null) {
            primaryId = id + '/' + list;
        }
    }

    public String getPrimaryId() {
        return primaryId;
    }

}

/*
 * Maps a settings record to the Settings table, keyed by a string id. All other state comes from
 * Validation.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Settings.TABLE_NAME)
public class Settings extends Validation {

    public static final String TABLE_NAME = "Settings";

    @DatabaseField(dataType = DataType.STRING, columnName = "id",
            canBeNull = false, id = true)
    private String Id;

    /**
     * Delegates to setId, so the id is the same as one set later by the setter.
     */
    public Settings(String id) {
        this.setId(id);
    }

    public Settings() {
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

}

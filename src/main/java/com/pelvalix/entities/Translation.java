package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One translated caption. The language is kept in the inherited list column and the translated
 * text in the inherited name column. Only id and caption are declared here: the upgrade path adds
 * the Validation columns to an older Translations table and nothing more, so any further column
 * would be missing after an upgrade.
 */
@DatabaseTable(tableName = Translation.TABLE_NAME)
public class Translation extends Validation {

    public static final String TABLE_NAME = "Translations";

    public static final String F_CAPTION = "caption";

    /**
     * List followed by caption, with no separator, for example "EN_US" + "status". This is the key
     * the translation lookups build.
     */
    @DatabaseField(canBeNull = false, columnName = F_ID, dataType = DataType.STRING, id = true)
    private String id = null;

    @DatabaseField(columnName = F_CAPTION, dataType = DataType.STRING)
    private String caption;

    public Translation() {
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Builds the id from the list and the caption once both have been read. An unset list counts
     * as "", so a caption sent without a language is keyed by the caption alone. Without a caption
     * nothing is set, and the save fails on the missing id.
     */
    public void generateId() {
        if (caption != null) {
            setId((getList() != null ? getList() : "") + caption);
        }
    }
}

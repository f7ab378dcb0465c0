/*
 * ORMLite entity for one theme colour. Its id is built from the theme text followed by the Target
 * name. setTheme and setTarget recompute the id once both are set, so they can be called in either
 * order. getList and getName expose the theme and the value through the Validation base type.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Color.TABLE_NAME)
public class Color extends Validation {

    public static enum Target {
        BILLABLE, NONBILLABLE, OTHER, UNRELEASED, RELEASED, CONVERTED, UNRELEASABLE, RUNNINGTIMER,
        ERRONEOUS;
    	
 	   public static int count()
 	   {
 	       return values().length;
 	   }
	};

    public final static String TABLE_NAME = "Color";

    private final static String F_THEME = "theme";
    private final static String F_TARGET = "target";
    private final static String F_VALUE = "value";

    @DatabaseField(canBeNull = false, columnName = "id", dataType = DataType.STRING, id = true)
    private String id = null;

    @DatabaseField(columnName = F_THEME, dataType = DataType.STRING)
    private String theme;

    /**
     * Stored as the enum name. An unrecognised name read from the database maps to ERRONEOUS
     * instead of failing the load.
     */
    @DatabaseField(columnName = F_TARGET, dataType = DataType.ENUM_STRING, unknownEnumName = "ERRONEOUS")
    private Target target;

    @DatabaseField(columnName = F_VALUE, dataType = DataType.STRING)
    private String value;

    public void setId(String id) {
        this.id = id;
    }

    public String getTheme() {
        return theme;
    }

    @Override
    public String getList() {
        return getTheme();
    }

    public void setTheme(String theme) {
        this.theme = theme;
        if (getTarget() != null)
            setId(generateId());
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
        if (getTheme() != null)
            setId(generateId());
    }

    /**
     * Both theme and target must be non-null here. For example, theme "dark" with target BILLABLE
     * gives "darkBILLABLE".
     */
    private String generateId() {
        return getTheme() + getTarget().name();
    }

    /**
     * Strips one leading '#' and keeps the stripped form in the field. So "#FF0000" is returned as
     * "FF0000" and stays that way for later calls.
     */
    public String getValue() {
        if (value != null && value.startsWith("#"))
        {
            value = value.substring(1);
        }
        return value;
    }

    @Override
    public String getName() {
        return getValue();
    }

    public void setValue(String value) {
        this.value = value;
    }
}

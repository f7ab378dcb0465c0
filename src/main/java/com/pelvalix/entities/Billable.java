/*
 * ORMLite entity for billable codes, each of which may point at another Billable row as its
 * category. processPriority picks the winner of two billables by ranking their category ids
 * through equalCategory. isValid checks an id against the table through the shared database
 * helper's billable DAO.
 */
package com.pelvalix.entities;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.utils.Logger;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DatabaseTable(tableName = Billable.TABLE_NAME)
public class Billable extends Validation {
    private static final String TAG = Billable.class.getSimpleName();

    /**
     * Category ids. equalCategory ranks only the last three, so INVALID or any other id gets index
     * -1 and loses every comparison against a ranked one.
     */
    public static final String INVALID = "0";
    public static final String BILLABLE = "1";
    public static final String NON_BILLABLE = "2";
    public static final String PERSONAL = "3";

    public static final String EMPTY_BILLABLE_ID = "";
    public static final String TABLE_NAME = "Billable";
    public final static String F_CATEGORY = "category";
    public final static String F_TYPE = "type";

    public static final List<String> validationPriority = Arrays.asList("mr", "op", "tk", "cl", "ma",
            "u1", "u2", "u3", "u4", "u5", "u6", "u7", "u8", "u9", "u10", "u11", "u12", "u13", "u14",
            "u15", "u16", "u17", "u18", "u19", "u20");

    public static final List<String> categoryPriority = 
    		Arrays.asList(INVALID, BILLABLE, NON_BILLABLE, PERSONAL);

    public enum Category {
        Billable, NonBillable, Other
    }

    public enum BillableType{
        NONE, STATUS, CATEGORY
    }

    @DatabaseField(canBeNull = false, columnName = "id", dataType = DataType.STRING, id = true)
    private String id = null;

    /**
     * Stored as the referenced row's id. Auto-refresh is not set, so after a load
     * getCategory().getId() is filled but the category's own fields may be unset.
     */
    @DatabaseField(columnName = F_CATEGORY, foreign = true)
    private Billable category = null;

    @DatabaseField(columnName = F_TYPE, dataType = DataType.ENUM_INTEGER)
    private BillableType type = BillableType.NONE;

    public Billable(){
    }
    
    public Billable(String id) {
    	this.id = id;
    }

    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BillableType getType() {
        return type;
    }

    public void setType(BillableType type) {
        this.type = type;
    }

    public Billable getCategory() {
        return category;
    }

    public void setCategory(Billable category) {
        this.category = category;
    }

    /**
     * Any SQLException is logged and reported as false, so a database failure looks the same as an
     * unknown id.
     */
    public static boolean isValid(String s) {
    	boolean result;
        try {
            result = DatabaseHelper.getHelper().getBillableDAO().isExist(s);
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
            result = false;
        }
        return result;
    }
    
    @Override
    public String toString() {
        return (category ==null) ? "ID:" + id + " Category:null" : "ID:" + id + 
        		" Category:" + category.getId();
    }

    /**
     * A null input loses to a non-null one, and a billable without a category loses to one with a
     * category. When both categories are null, b1 wins. Otherwise the higher category rank wins
     * and ties go to b1. For example, b1 in category "1" (rank 0) against b2 in "3" (rank 2)
     * returns b2.
     */
    public static Billable processPriority(Billable b1, Billable b2){
        if (b1==null && b2==null)
            return null;
        if (b1==null)
            return b2;
        if (b2 == null || (b1.getCategory() == null && b2.getCategory() == null))
            return b1;
        if (b1.getCategory() == null)
            return b2;
        if (b2.getCategory() == null)
            return b1;
        String b1Category = b1.getCategory().getId();
        String b2Category = b2.getCategory().getId();
        int eq = equalCategory(b1Category, b2Category);
        if (eq == 0 || eq > 0)
            return b1;
        else
            return b2;
    }

    private static int equalCategory(String c1, String c2){
        ArrayList<String> priority = new ArrayList<String>();
        priority.add(BILLABLE);
        priority.add(NON_BILLABLE);
        priority.add(PERSONAL);
        int c1Index = priority.indexOf(c1);
        int c2Index = priority.indexOf(c2);
        // Returns 1, 0 or -1 by list position. For example, NON_BILLABLE (index 1) against
        // BILLABLE (index 0) gives 1.
        return c1Index > c2Index ? 1 : c1Index == c2Index ? 0 : -1;
    }
}

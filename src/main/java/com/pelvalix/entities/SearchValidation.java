/*
 * Holds search criteria for a field: its key, a prefix, a substring and a list, all as strings
 * with plain getters and setters. The F_ constants name these four properties, and the class
 * carries no ORMLite mapping, so it is not stored as a table.
 */
package com.pelvalix.entities;

public class SearchValidation {

    public static final String F_FIELD_KEY = "fieldkey";
    public static final String F_STARTWITH = "startwith";
    public static final String F_CONTAINS = "contains";
    public static final String F_LIST = "list";

    private String fieldkey;
    private String startwith;
    private String contains;
    private String list;

    public String getFieldkey() {
        return fieldkey;
    }

    public void setFieldkey(String fieldkey) {
        this.fieldkey = fieldkey;
    }

    public String getStartwith() {
        return startwith;
    }

    public void setStartwith(String startwith) {
        this.startwith = startwith;
    }

    public String getContains() {
        return contains;
    }

    public void setContains(String contains) {
        this.contains = contains;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }
}

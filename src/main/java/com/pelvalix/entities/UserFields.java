/*
 * Plain holder for a user-field level, with client, matter, operator and timekeeper references
 * kept as strings and a collection of UserField objects. Nothing here is annotated for ORMLite, so
 * the class is not mapped to a table by itself.
 */
package com.pelvalix.entities;

import java.util.Collection;

public class UserFields {



    /**
     * Instance constants rather than static ones, so reading them needs an object; none of them is
     * referenced by the accessors below.
     */
    public final String F_ID ="Id";
    public final String F_USERFIELDLAVEL ="user_field_lavel";
    public final String F_CLIENT ="client_ref";
    public final String F_Matter ="matter_ref";
    public final String F_OPERATOR ="operator_ref";
    public final String F_TIMEKEEPER ="timeckeeper_ref";
    public final String F_USERFIELDS="userfield_ref";



    private int id;

    private String userFiledLavel;

    private String clientRef;

    private String matterRef;

    private String operatorRef;

    private String timeckeeperRef;

    /**
     * Only setUfRef assigns this; it stays null until that is called, and getUfRef returns
     * whatever collection was passed in.
     */
    private Collection<UserField> ufRef;


    public Collection<UserField> getUfRef() {
        return ufRef;
    }

    public void setUfRef(Collection<UserField> ufRef) {
        this.ufRef = ufRef;
    }

    public String getTimeckeeperRef() {
        return timeckeeperRef;
    }

    public void setTimeckeeperRef(String timeckeeperRef) {
        this.timeckeeperRef = timeckeeperRef;
    }

    public String getOperatorRef() {
        return operatorRef;
    }

    public void setOperatorRef(String operatorRef) {
        this.operatorRef = operatorRef;
    }

    public String getMatterRef() {
        return matterRef;
    }

    public void setMatterRef(String matterRef) {
        this.matterRef = matterRef;
    }

    public String getClientRef() {
        return clientRef;
    }

    public void setClientRef(String clientRef) {
        this.clientRef = clientRef;
    }

    public String getUserFiledLavel() {
        return userFiledLavel;
    }

    public void setUserFiledLavel(String userFiledLavel) {
        this.userFiledLavel = userFiledLavel;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

/*
 * Persists a timekeeper in the Timekeepers table under a string id. It links to one client as a
 * foreign object and to two lazy foreign collections. The matters are those whose tk_ref field
 * points here, and the user field links are UserFieldCollection rows whose timekeeper_ref field
 * points here. getUserFieldCollection passes that second collection to the inherited
 * getCollection.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Timekeeper.TABLE_NAME)
public class Timekeeper extends Validation {

    public static final String TABLE_NAME = "Timekeepers";

    public static final String F_UF_REF_E = "ufref_e";
    public static final String F_UF_REF_T = "ufref_t";

    public static final String F_CLIENT_REF = "clientRef";
    public static final String F_MATTER_REF = "matterRef";

    @DatabaseField(dataType = DataType.STRING, columnName = "id",
            canBeNull = false, id = true)
    private String Id;

    /**
     * Stored as the client's id. Until it is refreshed, this object may hold only that id.
     */
    @DatabaseField(foreign = true)
    private Client client;

    /**
     * Lazy: the Matter rows are queried on iteration, matched by their tk_ref foreign field.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "tk_ref")
    private Collection<Matter> matter;

    /**
     * Matched through the timekeeper_ref field of UserFieldCollection, which is queried on
     * iteration.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "timekeeper_ref")
    private Collection<UserFieldCollection> ufList_t;

    public Timekeeper(String id) {
        this.setId(id);
    }

    public Timekeeper() {
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Collection<Matter> getMatter() {
        return matter;
    }

    public void setMatter(Collection<Matter> matter) {
        this.matter = matter;
    }

    public Collection<UserFieldCollection> getUserfiledCollection() {
        return ufList_t;
    }

    public void setUserfiledCollection(Collection<UserFieldCollection> ufList_t) {
        this.ufList_t = ufList_t;
    }

    public String getDefaultlogin() {
        return defaultlogin;
    }

    public void setDefaultlogin(String defaultlogin) {
        this.defaultlogin = defaultlogin;
    }

    public List<UserFieldLevelCollection> getUserFieldCollection() {
        return getCollection(ufList_t);
    }
}

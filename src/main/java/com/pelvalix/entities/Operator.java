/*
 * Persists an operator keyed by a string id in the Operators table, together with its user field
 * links. The links are held in a lazy ORMLite foreign collection of UserFieldCollection rows.
 * Those rows point back through their Operator-typed field, operator_ref, and
 * getUserFieldCollection hands the collection to the inherited getCollection for conversion into
 * level collections.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Operator.TABLE_NAME)
public class Operator extends Validation {

    public static final String TABLE_NAME = "Operators";
    public static final String F_UF_REF_T = "ufref_t";

    @DatabaseField(dataType = DataType.STRING, columnName = "id",
            canBeNull = false, id = true)
    private String Id;

    /**
     * Without a foreignFieldName, ORMLite joins this collection through the Operator-typed foreign
     * field of UserFieldCollection. Being lazy, it is queried when it is iterated.
     */
    @ForeignCollectionField(eager = false)
    private Collection<UserFieldCollection> ufList_t;

    public Operator(String id) {
        this.setId(id);
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public Operator() {
    }

    //---------------- User Fields -----------------//
    public Collection<UserFieldCollection> getUserfiledCollection() {
        return ufList_t;
    }

    public void setUserfiledCollection(Collection<UserFieldCollection> ufList_t) {
        this.ufList_t = ufList_t;
    }

    public List<UserFieldLevelCollection> getUserFieldCollection() {
        return getCollection(ufList_t);
    }
}

/*
 * ORMLite entity for a client row keyed by a string id. It carries a local-origin flag, a creation
 * date and a lazily loaded collection of UserFieldCollection rows that link back through their
 * client_ref field. getUserFieldCollection passes that collection through the inherited
 * getCollection helper.
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = Client.TABLE_NAME)
public class Client extends Validation {
    public final static String TABLE_NAME = "Clients";
    public final static String F_UF_REF_E = "ufref_e";
    public final static String F_UF_REF_T = "ufref_t";
    public final static String F_IS_LOCAL = "isLocal";
    public final static String F_CREATE_DATE = "create_date";

    @DatabaseField(canBeNull = false, columnName = "id", dataType = DataType.STRING, id = true)
    private String id;

    /**
     * Lazy collection: ORMLite queries the child rows only when the collection is iterated, so the
     * connection source must still be usable at that point.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "client_ref")
    private Collection<UserFieldCollection> ufList_t;

    @DatabaseField(canBeNull = false, columnName = F_IS_LOCAL, dataType = DataType.BOOLEAN)
    private boolean isLocal;

    /**
     * Defaults to the moment the object is constructed. This also happens when ORMLite builds the
     * object for a load, before it overwrites the field with the stored column value.
     */
    @DatabaseField(columnName = F_CREATE_DATE, dataType = DataType.DATE)
    private Date createDate = new Date();

	public Client(String id) {
        this.setId(id);
    }

    public Client() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Collection<UserFieldCollection> getUserfieldCollection() {
    	return ufList_t;
    }
    
    public void setUserfieldCollection(Collection<UserFieldCollection> ufList_t) {
    	this.ufList_t = ufList_t;
    }
    
    public List<UserFieldLevelCollection> getUserFieldCollection() {
        return getCollection(ufList_t);
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}

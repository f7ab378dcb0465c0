/*
 * Maps a matter to an ORMLite row keyed by a composite pid, "id/clientId" from createPid, with the
 * plain id in its own column. It holds a client reference, a local flag, a creation date, a
 * timekeeper reference and a lazily loaded user-field collection. compareTo orders matters only by
 * whether their ids contain "$" or "&".
 */
package com.pelvalix.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = Matter.TABLE_NAME)
public class Matter extends Validation implements Comparable<Matter> {
	public static final String TABLE_NAME = "Matters";
	public static final String F_ISLOCAL = "islocal";
	public static final String F_CREATE_DATE = "create_date";
	public static final String F_UF_REF_T = "ufref_t";
	public static final String F_UF_REF_E = "ufref_e";
	public static final String F_TIMEKEEPER_REF = "tk_ref";
    public static final String F_CLIENT = "client";
    public static final String F_P_ID = "pid";
    
    public static final String CLIEN_INDEX_NAME = "Matter_clien_index_name";
    public static final String CLIEN_PID_INDEX_NAME = "Matter_clien_pid_index_name";

	/**
	 * The pid is the primary key, so two matters with the same id under different clients are
	 * separate rows.
	 */
	@DatabaseField(columnName = F_P_ID, dataType = DataType.STRING, canBeNull = false, id = true)
	private String pid;
	
	@DatabaseField(columnName = "id", dataType = DataType.STRING, canBeNull = false)
	private String id;
	
	@DatabaseField(columnName = F_ISLOCAL, dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean islocal;
	

	@DatabaseField(columnName = F_CREATE_DATE, dataType = DataType.DATE)
	private Date createDate = new Date();

	@DatabaseField(columnName = F_CLIENT, foreign = true)
	private Client client;
	
	/**
	 * Lazy collection of UserFieldCollection rows whose matter_ref field points at this matter.
	 */
	@ForeignCollectionField(eager = false, foreignFieldName = "matter_ref")
	private Collection<UserFieldCollection> ufref_t;
	
	@DatabaseField(columnName = F_TIMEKEEPER_REF, foreign = true)
	private Timekeeper tk_ref;
	
	@Override
	public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Matter(String pid) {
        this.pid = pid;
    }
	
	public Matter() {
	    super();
	}
	  
			 
	public Collection<UserFieldCollection> getUserfieldCollection() {
		return ufref_t;
	}

	public void setUserfieldCollection(Collection<UserFieldCollection> ufref_t) {
		this.ufref_t = ufref_t;
	}
	
	/**
	 * Passes the lazy collection to the inherited getCollection.
	 */
	public List<UserFieldLevelCollection> getUserFieldCollection() {
		return getCollection(ufref_t);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public boolean isIsLocal() {
		return islocal;
	}

	public void setIslocal(boolean islocal) {
		this.islocal = islocal;
	}
	
	public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
    
    @Override
    public String toString() {
        return "PID:" + pid;
    }

    /**
     * Ids containing "$" or "&" sort first: "A$1" against "B" gives -1, and the reverse gives 1.
     * Two ids that are both marked or both unmarked compare as 0, so order within each group is
     * left to the sort. Both ids must be non-null.
     */
    @Override
    public int compareTo(Matter another) {
        int result = 0;
        
        boolean mine = getId().contains("$") || getId().contains("&");
        boolean theirs = another.getId().contains("$") || another.getId().contains("&");
        if (mine == theirs) {
            result = 0;
        } else if (mine) {
            result = -1;
        } else if (theirs) {
            result = 1;
        }
        
        return result;
    }
    
    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * For example, "M1" and "C7" give "M1/C7"; a null part becomes the text "null".
     */
    public static String createPid(String id, String client_id) {
        return id + "/" + client_id;
    }
}

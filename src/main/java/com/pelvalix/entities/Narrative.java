/*
 * Stores reusable narrative codes and uses them to add force codes to a time entry's narrative
 * text. updateEntryNarrativeCode starts from the entry's narrative and handles the timekeeper,
 * then the client, then the matter, then each user field value, in that order. Each force code is
 * resolved by getForceCode and merged by putForceCodeToNarrative, so appended codes follow the
 * same order. A code is either given inline after a caret or looked up as another Narrative row by
 * code, whose note supplies the text.
 */
package com.pelvalix.entities;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.utils.Logger;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DatabaseTable(tableName = Narrative.TABLE_NAME)
public class Narrative extends PrimaryIdAsIdList {

    public static final String TABLE_NAME = "Narrative";

    public static final String F_SYNCHRONIZED = "isSynchronized";
    public static final String F_PRIVATE = "isprivate";
    public static final String F_NARRATIVE_MODIFY = "narrative_modity";
    public static final String F_NARRATIVE = "narrative";
    public static final String F_OWNER = "owner";
    public static final String F_TO_BE_DELETE = "tobedeleted";

    public static final String RETURN = "<br>";
    /**
     * Matches the RETURN tag in any letter case, for example <BR> or <Br>.
     */
    public static final String RETURN_REGEX = "(?i)<br>";

    private static final String FC_REGEX_PATTERN = "\\b%s\\b";

    @DatabaseField(dataType =
            DataType.BOOLEAN, columnName = Narrative.F_SYNCHRONIZED, canBeNull = false)
    private boolean isSynchronized;

    @DatabaseField(dataType =
            DataType.BOOLEAN, columnName = Narrative.F_PRIVATE, canBeNull = false)
    private boolean isprivate;

    @DatabaseField(dataType =
            DataType.DATE, columnName = Narrative.F_NARRATIVE_MODIFY)
    private Date modify;

    /**
     * The super constructor puts this value into the primary key only, so the id column stays null
     * until setId is called.
     */
    public Narrative(String id) {
        super(id);
    }

    public Narrative() {
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public boolean isPrivate() {
        return isprivate;
    }

    public void setIsprivate(boolean isprivate) {
        this.isprivate = isprivate;
    }

    public Date getModify() {
        return modify;
    }

    public void setModify(Date modify) {
        this.modify = modify;
    }

    public String toString() {
        return "Code:" + getId() + " Text:" + note;
    }

    public static void updateEntryNarrativeCode(Entry entry, List<UserFieldValue> ufList)
            throws SQLException {

        if (entry == null)
            return;

        // Updates build on this local copy, and the entry is written back only once, at the end.
        String narrative = entry.getNarrative();

        if (entry.getTimekeeper() != null) {
            // Refreshing reloads the timekeeper from the database, so the force code comes from
            // stored data rather than from a foreign object that may hold only its id.
            DatabaseHelper.getHelper().getTimekeeperDAO().refresh(entry.getTimekeeper());
            String fcId = entry.getTimekeeper().getForce_code();
            if (fcId != null) {
                String fc = getForceCode(fcId);
                narrative = putForceCodeToNarrative(narrative, fc);
            }
        }

        Client client = entry.getClientRef();
        if (client != null) {
            DatabaseHelper.getHelper().getClientDAO().refresh(client);
            String fcId = client.getForce_code();
            if (fcId != null) {
                String fc = getForceCode(fcId);
                narrative = putForceCodeToNarrative(narrative, fc);
            }
        }

        Matter matter = entry.getMatter();
        if (matter != null) {
            DatabaseHelper.getHelper().getMatterDAO().refresh(matter);
            String fcId = matter.getForce_code();
            if (fcId != null) {
                String fc = getForceCode(fcId);
                narrative = putForceCodeToNarrative(narrative, fc);
            }
        }

        // An empty or null list skips the user field pass without changing the text.
        if (ufList != null && ufList.size() > 0) {
            narrative = updateNarrativeForUDFs(narrative, ufList);
        }

        // The result is null only when the entry had no narrative and no code resolved, because
        // any resolved code turns a null narrative into that code.
        if (narrative != null)
            entry.setNarrative(narrative);
    }

    private static String putForceCodeToNarrative(String n, String fc) {
        String narrative = n;
        // A null code, from a failed or empty lookup, leaves the narrative unchanged.
        if (fc != null) {
            if (narrative == null)
                narrative = fc;
            else {
                // Each angle-bracket tag becomes a (.*) wildcard and the rest is read as regex
                // syntax. For example, "Call <name> re" becomes "Call (.*) re", which matches
                // "call Ann re lease" case-insensitively, so nothing is appended.
                Pattern pattern = Pattern.compile(fc.replaceAll("\\<.*?>", "(.*)"),
                        Pattern.CASE_INSENSITIVE);
                Matcher match = pattern.matcher(narrative);
                if (!match.find()) {
                    // The code is appended after one space only when no match was found.
                    narrative += " " + fc;
                }
            }
        }
        return narrative;
    }

    private static String getForceCode(String fcId) {
        String res = null;
        // A leading caret marks an inline code: "^Review file" yields "Review file" with no
        // database lookup.
        boolean inline = fcId.startsWith("^");
        if (inline) {
            res = fcId.substring(1);
        } else {
            Narrative nc;
            try {
                // Any other value is a narrative code. A missing row, a row without a note or a
                // SQLException all give null.
                nc = DatabaseHelper.getHelper().getNarrativeDAO().getByCode(fcId);
                if (nc != null) {
                    if (nc.getNote() != null) {
                        res = nc.getNote();
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger().error("Narrative.updateNarativeCode()", e);
            }
        }
        return res;
    }

    private static String updateNarrativeForUDFs(String n, List<UserFieldValue> ufList) {
        String narrative = n;

        for (int i = 0; i < ufList.size(); i++) {
            UserFieldValue ufv = ufList.get(i);

            // Values are handled in list order. A null value, a null name or a null force code
            // skips that item.
            if (ufv != null && ufv.getName() != null && ufv.getForce_code() != null) {
                String fcId = ufv.getForce_code();
                if (fcId != null) {
                    String fc = getForceCode(fcId);
                    narrative = putForceCodeToNarrative(narrative, fc);
                }
            }
        }

        return narrative;
    }
}

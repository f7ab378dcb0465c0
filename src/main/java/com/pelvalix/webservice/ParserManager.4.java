package com.pelvalix.webservice;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Settings;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.google.gson.stream.JsonReader;
import java.sql.SQLException;

/**
 * Reads flat JSON objects from a Gson JsonReader into entities and persists them. Every database
 * and parse failure is logged under the "ParserManager" tag and swallowed, so callers never see an
 * exception.
 */
public class ParserManager {
    
    /**
     * Deletes user field collection rows that reference the given entity. The reference column
     * name depends on the runtime type.
     */
    private void removeLink(Object object) {
        String name = null;
        String id = null;
        
        if (object instanceof Operator) {
            name = "operator_ref";
            id = ((Operator)object).getId();
        } else if (object instanceof Timekeeper) {
            name = "timekeeper_ref";
            id = ((Timekeeper)object).getId();
        } else if (object instanceof Client) {
            name = "client_ref";
            id = ((Client)object).getId();
        } else if (object instanceof Matter) {
            // Matter, UserFieldValue and UserField are keyed by their pid rather than by getId, so
            // the stored reference must use the same key.
            name = "matter_ref";
            id = ((Matter)object).getPid();
        } else if (object instanceof UserFieldValue) {
            name = "ufv_ref";
            id = ((UserFieldValue)object).getPId();
        } else if (object instanceof UserField) {
            name = "uf_ref";
            id = ((UserField)object).getPid();
        }
        
        // Does nothing for a type not listed above or for an entity whose key is null.
        if (name != null && id != null) {
            try {
                DatabaseHelper.getHelper().getUserFieldCollectionDAO().deleteByObjectId(name, id);
            } catch (SQLException e) {
                // A failed delete is only logged, so the caller cannot tell whether the links are
                // gone.
                Logger.getLogger().error("ParserManager", e);
            }
        }
    } 
    
    /**
     * Upserts a timekeeper. A null name means the record is stored flagged for deletion rather
     * than removed.
     */
    private void saveTimekeeperToDB(Timekeeper timekeeper) {       
        if (timekeeper.getName() == null) {
            // This overrides any delete flag already on the entity, but only in the true
            // direction. A named timekeeper keeps whatever flag it had.
            timekeeper.setDelete(true);
        }
        try {
            DatabaseHelper.getHelper().getTimekeeperDAO().createOrUpdate(timekeeper);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }
    
    /**
     * Precondition: the reader is positioned just inside a JSON object, after beginObject. This
     * method never calls beginObject or endObject, so the caller must consume the closing brace.
     * If an exception is thrown partway through, the reader is left mid-object and nothing is
     * saved.
     */
    public void parseNarrative(JsonReader reader, boolean isPrivate) {
        
        Narrative narrative = new Narrative();
        // Narratives built from parsed input are stored with the synchronized flag already set.
        narrative.setSynchronized(true);
        narrative.setIsprivate(isPrivate);
        
        try {
            // Field names are matched case-insensitively, so "Name" and "NAME" both hit the name
            // branch. If a field repeats, the last value wins.
            while (reader.hasNext()) {
                String fieldName =  reader.nextName();
                
                if (fieldName.equalsIgnoreCase("list")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setList(reader.nextString());
                    } else {
                        // The null token must still be consumed, or the next nextName call fails
                        // on a value. The field keeps whatever default Narrative gives it.
                        reader.skipValue();
                    }
                    continue;
                } 
                if (fieldName.equalsIgnoreCase("note")) {
                    if (!peekValueIsNull(reader)) {
                        // Only the exact tag "<br>" is replaced, in any letter case. For example,
                        // "a<BR>b" becomes "a\nb", but "<br/>" and "<br />" are kept as is.
                        // parseSettings does not do this replacement.
                        narrative.setNote(reader.nextString().replaceAll("(?i)<br>", "\n"));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("id")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setId(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("name")) {
                    // An explicit non-null name clears the delete flag. An explicit null name sets
                    // it. So the name field alone decides deletion for the parsed record.
                    if (!peekValueIsNull(reader)) {
                        narrative.setDelete(false);
                        narrative.setName(reader.nextString());
                    } else {
                        narrative.setDelete(true);
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("roundincrement")) {
                    if (!peekValueIsNull(reader)) {
                        // Gson's nextInt also accepts a quoted number such as "15". A non-integer
                        // or out-of-range value throws, which aborts the whole object through the
                        // catch below.
                        narrative.setRoundIncrement(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("roundtype")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setRoundType(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("minimalnarrative")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setMinNarrative(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("maximalnarrative")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setMaxNarrative(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("billable")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setBillable(new Billable(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("links")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setLinks(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("forcecode")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setForce_code(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("minimalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setMinimalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("maximalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setMaximalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("startdate")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setStartDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("enddate")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setEndDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("include")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setInclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                
                if (fieldName.equalsIgnoreCase("exclude")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setExclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("restricted")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setRestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("unrestricted")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setUnrestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("rightslevel")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setRightsLevel(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("defaultvalue")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setDefaultValue(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("forcecodecomment")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setForcecodeComment(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("restrictedmessage")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setRestrictedMessage(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("dictionaries")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setDictionaries(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("intervalsonly")) {
                    if (!peekValueIsNull(reader)) {
                        // nextBoolean accepts only a JSON true or false literal. A quoted "true"
                        // throws and the narrative is not saved.
                        boolean value = reader.nextBoolean();
                        narrative.setIntervalsOnly(value);
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("displaygroups")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setDisplayGroups(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("entrytype")) {
                    if (!peekValueIsNull(reader)) {
                        String type = reader.nextString();
                        narrative.setEntryType(Validation.EntryTypeValue.parse(type));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("password")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setPassword(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("valset")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setValset(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("notreleasable")) {
                    if (!peekValueIsNull(reader)) {
                        boolean value = reader.nextBoolean();
                        narrative.setNotReleasable(value);
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("rank")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setRank(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("office")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setOffice(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("team")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setTeam(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("practicegroup")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setPracticeGroup(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("childitemsnumber")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setChildItemsNumber(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("ebilling")) {
                    if (!peekValueIsNull(reader)) {
                        String value = reader.nextString();
                        narrative.setEbilling(Validation.EbillingValue.parse(value));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                
                // Unknown fields are skipped, including nested objects or arrays, so the reader
                // stays aligned on the next name.
                reader.skipValue();
            }
            // Saving happens only after every field has been read. A failure in any single field
            // discards the entire narrative.
            saveNarrativeToDB(narrative);
        } catch (Exception ex) {
            // Catches Exception rather than only IOException, because nextInt, nextBoolean and the
            // parse helpers can throw unchecked exceptions.
            Logger.getLogger().error("ParserManager", ex);
        }   
    }
    
    /**
     * Upserts a narrative. A null name at save time forces the delete flag, whatever parsing set.
     * The record is still written, not removed.
     */
    public void saveNarrativeToDB(Narrative narrative) {     
        if (narrative.getName() == null) {
            narrative.setDelete(true);
        }
        try {
            // createOrUpdate writes the row whether or not it already exists. A SQLException is
            // logged and not rethrown.
            DatabaseHelper.getHelper().getNarrativeDAO().createOrUpdate(narrative);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }
    
    /**
     * Same reader contract as parseNarrative: the reader must already be inside the object, and
     * the closing brace is left for the caller. The field set mirrors parseNarrative, so a new
     * field usually needs adding in both.
     */
    public void parseSettings(JsonReader reader) {
        
        // Unlike a narrative, a setting gets no privacy or synchronized flag here.
        Settings setting = new Settings();
        
        try {
            while (reader.hasNext()) {
                String fieldName =  reader.nextName();
                
                if (fieldName.equalsIgnoreCase("list")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setList(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                } 
                if (fieldName.equalsIgnoreCase("note")) {
                    if (!peekValueIsNull(reader)) {
                        // The note is stored verbatim. "<br>" tags are not turned into newlines as
                        // they are for narratives.
                        setting.setNote(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("id")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setId(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("name")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setDelete(false);
                        setting.setName(reader.nextString());
                    } else {
                        // A null name marks this setting for deletion. A later non-null name in
                        // the same object clears the mark again.
                        setting.setDelete(true);
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("roundincrement")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setRoundIncrement(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("roundtype")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setRoundType(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("minimalnarrative")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setMinNarrative(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("maximalnarrative")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setMaxNarrative(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("billable")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setBillable(new Billable(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("links")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setLinks(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("forcecode")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setForce_code(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("minimalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setMinimalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("maximalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setMaximalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("startdate")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setStartDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("enddate")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setEndDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("include")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setInclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                
                if (fieldName.equalsIgnoreCase("exclude")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setExclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("restricted")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setRestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("unrestricted")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setUnrestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("rightslevel")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setRightsLevel(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("defaultvalue")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setDefaultValue(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("forcecodecomment")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setForcecodeComment(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("restrictedmessage")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setRestrictedMessage(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("dictionaries")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setDictionaries(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("intervalsonly")) {
                    if (!peekValueIsNull(reader)) {
                        boolean value = reader.nextBoolean();
                        setting.setIntervalsOnly(value);
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("displaygroups")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setDisplayGroups(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("entrytype")) {
                    if (!peekValueIsNull(reader)) {
                        String type = reader.nextString();
                        setting.setEntryType(Validation.EntryTypeValue.parse(type));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("password")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setPassword(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("valset")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setValset(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("notreleasable")) {
                    if (!peekValueIsNull(reader)) {
                        boolean value = reader.nextBoolean();
                        setting.setNotReleasable(value);
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("rank")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setRank(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("office")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setOffice(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("team")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setTeam(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("practicegroup")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setPracticeGroup(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("childitemsnumber")) {
                    if (!peekValueIsNull(reader)) {
                        setting.setChildItemsNumber(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (fieldName.equalsIgnoreCase("ebilling")) {
                    if (!peekValueIsNull(reader)) {
                        String value = reader.nextString();
                        setting.setEbilling(Validation.EbillingValue.parse(value));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                
                // Any field not handled above is skipped, so new server fields do not break
                // parsing.
                reader.skipValue();
            }
            // The database write comes before the cache update. The cache changes only if parsing
            // finished and saveSettingsToDB returned without throwing.
            saveSettingsToDB(setting);
            ServerSettingsManager.updateCache(setting);
        } catch (Exception ex) {
            // On any failure neither the database nor the settings cache is touched by this
            // object.
            Logger.getLogger().error("ParserManager", ex);
        }   
    }

}

package com.pelvalix.webservice;

import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.SyncParameter;
import com.pelvalix.entities.Translation;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.j256.ormlite.dao.BaseDaoImpl;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class ParserManager {

    /**
     * Records one autoref in the single sync-parameter row. The validation and entry refs share
     * that row, so the other field keeps its stored value.
     */
    private void saveAutoref(long autorefValue, boolean isValidation) {
        try {
            // May return null when no row exists yet; a fresh object is created and saved below in
            // that case.
            SyncParameter param = DatabaseHelper.getHelper().getSyncParameterDao().getSyncParam();
            if (param == null) {
                param = new SyncParameter();
            }

            if (isValidation) {
                param.setValidationAutoRef(autorefValue);
            } else {
                param.setEntryAutoRef(autorefValue);
            }

            // createOrUpdate inserts the row the first time and updates it afterwards.
            DatabaseHelper.getHelper().getSyncParameterDao().createOrUpdate(param);
        } catch (SQLException e) {
            // A database error is only logged, so parsing continues without the autoref stored.
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Reads the validation response as one top-level object and saves its arrays inside a single
     * ORMLite batch on the user-field DAO. The stream must be UTF-8 JSON. No error reaches the
     * caller; every exception is logged here.
     */
    public void parseValidation(InputStream in, final boolean withAutoref) {
        Logger.getLogger().event("Start parsing.");
        try {
            final JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            reader.beginObject();
            // The reader is declared final because the anonymous Callable reads it. All saves done
            // by the parse helpers happen inside this batch call.
            DatabaseHelper.getHelper().getUserFieldDAO().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    while (reader.hasNext()) {
                        // The first name of each group is read and discarded; only the order of
                        // tokens matters here.
                        reader.nextName();

                        // get value for autoref parameter;
                        if (withAutoref) {
                            // This runs on every pass of the loop, so when withAutoref is set each
                            // group must open with a number that fits in a long. It is saved as
                            // the validation autoref before the next name is consumed.
                            long longValue = reader.nextLong();
                            saveAutoref(longValue, true);
                            reader.nextName();
                        }

                        // These reads assume the shape number, name, any value, name. For example,
                        // "n": 5, "x": "abc", "items": [...]. Any other layout throws, and parsing
                        // stops.
                        if (reader.peek() == JsonToken.NUMBER) {
                            // skip the numeric value and the field following it
                            reader.skipValue();
                            reader.nextName();
                            reader.skipValue();
                            reader.nextName();
                        }

                        // The reader must now be positioned on the value of a validation array.
                        parseAndSaveValidationArray(reader);

                        // An optional trailing pair is handled once per group. Only
                        // "relatedvalidation" (case-sensitive) is parsed as a second array.
                        if (reader.peek() == JsonToken.NAME) {
                            String name = reader.nextName();
                            if ("relatedvalidation".equals(name)) {
                                parseAndSaveValidationArray(reader);
                            } else {
                                // Any other trailing value is skipped, so an extra field does not
                                // break the next pass. The loop then reads the following name as a
                                // new group.
                                reader.skipValue();
                            }
                        }
                    }
                    return null;
                }
            });
            // This is reached only if the batch finished without throwing.
            reader.endObject();
        } catch (Exception ex) {
            // A failure anywhere ends parsing at that point. Rows saved before it are not removed
            // here.
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Reads the fields of one translation object; the caller has already entered the object and
     * closes it afterwards. Field names match case-insensitively. A null value is skipped, so that
     * property keeps its default. Unknown names are skipped too.
     */
    private static void parseTranslation(JsonReader reader) {
        Translation translation = new Translation();
        try {
            while (reader.hasNext()) {
                String field = reader.nextName();
                if ("id".equalsIgnoreCase(field)) {
                    if (!peekValueIsNull(reader)) {
                        // The id is stored lowercased as the caption; for example, "ABC" is stored
                        // as "abc".
                        translation.setCaption(reader.nextString().toLowerCase());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if ("list".equalsIgnoreCase(field)) {
                    if (!peekValueIsNull(reader)) {
                        // The list value is stored uppercased; for example, "abc" is stored as
                        // "ABC".
                        translation.setList(reader.nextString().toUpperCase());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if ("name".equalsIgnoreCase(field)) {
                    if (!peekValueIsNull(reader)) {
                        translation.setName(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("minimalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        // nextInt accepts a number or a numeric string but throws on a fraction or
                        // a value outside int range. The exception is caught below and the
                        // translation is not saved.
                        translation.setMinimalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("maximalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setMaximalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("startdate")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setStartDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("enddate")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setEndDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("include")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setInclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("exclude")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setExclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("restricted")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setRestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("unrestricted")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setUnrestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("rightslevel")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setRightsLevel(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("defaultvalue")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setDefaultValue(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("forcecodecomment")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setForcecodeComment(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("restrictedmessage")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setRestrictedMessage(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("dictionaries")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setDictionaries(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("intervalsonly")) {
                    if (!peekValueIsNull(reader)) {
                        // nextBoolean accepts only a JSON true or false. A quoted "true" throws
                        // and drops this translation.
                        boolean ob = reader.nextBoolean();
                        translation.setIntervalsOnly(ob);
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("displaygroups")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setDisplayGroups(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("entrytype")) {
                    if (!peekValueIsNull(reader)) {
                        String object = reader.nextString();
                        translation.setEntryType(Validation.EntryTypeValue.parse(object));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("password")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setPassword(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("valset")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setValset(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("notreleasable")) {
                    if (!peekValueIsNull(reader)) {
                        boolean ob = reader.nextBoolean();
                        translation.setNotReleasable(ob);
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("rank")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setRank(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("office")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setOffice(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("team")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setTeam(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("practicegroup")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setPracticeGroup(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("childitemsnumber")) {
                    if (!peekValueIsNull(reader)) {
                        translation.setChildItemsNumber(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("ebilling")) {
                    if (!peekValueIsNull(reader)) {
                        String object = reader.nextString();
                        translation.setEbilling(Validation.EbillingValue.parse(object));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                // unknown field
                reader.skipValue();
            }
            // The ID is set only after every field is read and before the save.
            translation.generateId();
            // saveValidationToDb marks the row as deleted when no name was read.
            saveValidationToDb(DatabaseHelper.getHelper().getTranslationDAO(), translation);
        } catch (Exception ex) {
            // After a failure the reader may stop partway through this object. The caller's next
            // read starts from that position.
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Reads one color object using the same field set as parseTranslation. Here, though, "list"
     * fills the theme, "id" the target and "name" the value.
     */
    private static void parseColor(JsonReader reader) {
        try {
            Color color = new Color();
            while (reader.hasNext()) {
                String field = reader.nextName();
                if ("list".equalsIgnoreCase(field)) {
                    if (!peekValueIsNull(reader)) {
                        color.setTheme(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                // Unlike "list" and the remaining fields, "id" and "name" match case-sensitively.
                // "ID" or "Name" falls through to the unknown-field skip.
                if ("id".equals(field)) {
                    if (!peekValueIsNull(reader)) {
                        try {
                            String value = reader.nextString();
                            // The name is uppercased to match the enum constants; for example,
                            // "abc" is looked up as ABC. Any name without a constant becomes
                            // ERRONEOUS rather than failing the whole color.
                            color.setTarget(Color.Target.valueOf(value.toUpperCase()));
                        } catch (IllegalArgumentException ee) {
                            // unknown target name
                            color.setTarget(Color.Target.ERRONEOUS);
                        }
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if ("name".equals(field)) {
                    if (!peekValueIsNull(reader)) {
                        color.setValue(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("minimalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        color.setMinimalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("maximalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        color.setMaximalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("startdate")) {
                    if (!peekValueIsNull(reader)) {
                        color.setStartDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("enddate")) {
                    if (!peekValueIsNull(reader)) {
                        color.setEndDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("include")) {
                    if (!peekValueIsNull(reader)) {
                        color.setInclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("exclude")) {
                    if (!peekValueIsNull(reader)) {
                        color.setExclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("restricted")) {
                    if (!peekValueIsNull(reader)) {
                        color.setRestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("unrestricted")) {
                    if (!peekValueIsNull(reader)) {
                        color.setUnrestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("rightslevel")) {
                    if (!peekValueIsNull(reader)) {
                        color.setRightsLevel(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("defaultvalue")) {
                    if (!peekValueIsNull(reader)) {
                        color.setDefaultValue(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("forcecodecomment")) {
                    if (!peekValueIsNull(reader)) {
                        color.setForcecodeComment(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("restrictedmessage")) {
                    if (!peekValueIsNull(reader)) {
                        color.setRestrictedMessage(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("dictionaries")) {
                    if (!peekValueIsNull(reader)) {
                        color.setDictionaries(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("intervalsonly")) {
                    if (!peekValueIsNull(reader)) {
                        boolean ob = reader.nextBoolean();
                        color.setIntervalsOnly(ob);
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("displaygroups")) {
                    if (!peekValueIsNull(reader)) {
                        color.setDisplayGroups(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("entrytype")) {
                    if (!peekValueIsNull(reader)) {
                        String object = reader.nextString();
                        color.setEntryType(Validation.EntryTypeValue.parse(object));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("password")) {
                    if (!peekValueIsNull(reader)) {
                        color.setPassword(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("valset")) {
                    if (!peekValueIsNull(reader)) {
                        color.setValset(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("notreleasable")) {
                    if (!peekValueIsNull(reader)) {
                        boolean ob = reader.nextBoolean();
                        color.setNotReleasable(ob);
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("rank")) {
                    if (!peekValueIsNull(reader)) {
                        color.setRank(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("office")) {
                    if (!peekValueIsNull(reader)) {
                        color.setOffice(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("team")) {
                    if (!peekValueIsNull(reader)) {
                        color.setTeam(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("practicegroup")) {
                    if (!peekValueIsNull(reader)) {
                        color.setPracticeGroup(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("childitemsnumber")) {
                    if (!peekValueIsNull(reader)) {
                        color.setChildItemsNumber(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if (field.equalsIgnoreCase("ebilling")) {
                    if (!peekValueIsNull(reader)) {
                        String object = reader.nextString();
                        color.setEbilling(Validation.EbillingValue.parse(object));
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                // unknown field
                reader.skipValue();
            }
            // No generateId call is made here, so the color is saved with whatever ID its fields
            // or constructor give it.
            saveValidationToDb(DatabaseHelper.getHelper().getColorDAO(), color);
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Shared save step for every Validation subtype.
     */
    private static <T extends Validation, ID> void saveValidationToDb(BaseDaoImpl<T, ID> dao, T validation) {
        // A null name means the record is kept but flagged for deletion; nothing is removed from
        // the table here. A record that does have a name clears any earlier flag.
        validation.setDelete(validation.getName() == null);
        try {
            // createOrUpdate matches on the ID, so a repeated record overwrites the stored one.
            dao.createOrUpdate(validation);
        } catch (SQLException e) {
            // Errors are only logged. The caller cannot tell that the save failed.
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Inserts or replaces the template by its ID. A database error is logged and otherwise
     * ignored.
     */
    public void saveEntryTemplate(EntryTemplate entryTemplate) {
        try {
            DatabaseHelper.getHelper().getEntryTemplateDAO().createOrUpdate(entryTemplate);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Saves an incoming entry but keeps the modify date already stored locally, so a server copy
     * does not overwrite it.
     */
    public void saveEntryToDB(Entry entry) {
        try {
            // retrieve entry from DataBase
            Entry oldEntry = DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
            // if modify date is set
            if (oldEntry != null && oldEntry.getModifyDate() != null) {
                // This applies only when a stored entry exists and has a date. Otherwise the
                // incoming entry's own modify date is saved as it arrives.
                entry.setModifyDate(oldEntry.getModifyDate());
            }
            // Inserts a new entry or replaces the stored one with the same ID.
            DatabaseHelper.getHelper().getEntryDAO().createOrUpdate(entry);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Parse input stream with json object and save all data.
     *
     * @param in        incoming input stream
     * @param listEntry list entry
     * @throws java.io.UnsupportedEncodingException
     */
    public void parseEntriesData(InputStream in, final List<Entry> listEntry) throws UnsupportedEncodingException {
        try {
            // The reader reads the stream as UTF-8.
            final JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            reader.beginObject();

            // The entries and templates are saved inside a single ORMLite batch on the entry DAO.
            DatabaseHelper.getHelper().getEntryDAO().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    while (reader.hasNext()) {
                        // The name before each ref is read and discarded.
                        reader.nextName();
                        // The value must be an int or a numeric string. Anything else throws and
                        // ends the whole parse.
                        int entryref = reader.nextInt();
                        Log.v("ParserManager", "Entryref=" + entryref);
                        // Only a positive ref is saved as the entry autoref and followed by
                        // reading the two arrays. A ref of zero or less leaves them unread, so the
                        // next pass finds their names where it expects another name and number.
                        // For example, {"r": 42, "e": [{...}], "t": [{...}]} stores 42 and then
                        // reads one entry and one template.
                        if (entryref > 0) {
                            saveAutoref(entryref, false);
                            // Entries come first; their name is ignored.
                            reader.nextName();
                            // parse entries
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // Each element must be an object; the helper reads only its
                                // fields.
                                reader.beginObject();
                                parseEntry(reader, listEntry);
                                reader.endObject();
                            }
                            reader.endArray();

                            // parse templates
                            reader.nextName();
                            // Templates come second, right after the entries array; their name is
                            // ignored as well.
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                parseEntryTemplate(reader);
                                reader.endObject();
                            }
                            reader.endArray();
                        }
                    }
                    return null;
                }
            });
            // This is reached only when the batch completed. A failure skips this call and the
            // close below.
            reader.endObject();
            reader.close();
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }
}

package com.pelvalix.webservice;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.CustomColumns;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.google.gson.stream.JsonReader;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ParserManager {

    /***********************************************************************/
    /***********************************************************************/
    /***********************************************************************/
    /************************
     * GENERAL MATTER FIELDS */
    /***********************************************************************/
    /***********************************************************************/
    /***********************************************************************/

    private static Date getDateByString(String date) {

        // Parses a timestamp like "2024-03-05T14:30:00" into a Date. The pattern carries no zone,
        // so the text is read as wall-clock time in the server's default zone. A new formatter is
        // built on every call because SimpleDateFormat keeps mutable state and cannot be shared
        // between threads.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The zone must be set before parse(). With the JVM zone instead, the same string would
        // give a different instant on hosts set to other zones.
        formatter.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
        Date dateDB = null;
        try {
            // DateFormat.parse(String) stops at the end of the pattern and ignores the rest of the
            // text. So "2024-03-05T14:30:00.000Z" still parses, and the milliseconds and the
            // trailing "Z" are dropped rather than honoured. The formatter is lenient by default,
            // so out-of-range parts such as month 13 roll over into the next year instead of
            // failing.
            dateDB = formatter.parse(date);
        } catch (ParseException e) {
            // A malformed date is only logged and not rethrown. The caller gets null and the
            // entity's date ends up null, while the rest of the record is still saved.
            Logger.getLogger().error("ParserManager", e);
        }
        // Callers pass only non-null strings; each one checks peekValueIsNull before reading.
        return dateDB;

    }

    /**
     * Reads the fields of one matter object and persists it. The reader must already be inside the
     * object (beginObject done by the caller), and closing the object is left to the caller. Field
     * names match case-insensitively, and any name not listed below is consumed with skipValue so
     * the stream stays aligned. Any exception ends the parse, is logged and is not rethrown, so
     * the caller never sees a failure.
     */
    public void parseMatter(JsonReader reader) {

        Matter matter = new Matter();
        // Custom columns are buffered rather than saved at once because their key is the matter's
        // pid. That pid needs both "id" and "list", which may come after "customcolumns" in the
        // object. If a column name repeats, the last value wins.
        Map<String, String> customsColumnsMap = new HashMap<>();

        try {
            // Each branch must consume exactly one value, either by reading it or by calling
            // skipValue. Otherwise the next nextName() fails.
            while (reader.hasNext()) {
                String fieldname = reader.nextName();
                // For a matter, "list" carries the owning client's id. An empty string leaves the
                // client unset, so the pid is then built with a null client id.
                if (fieldname.equalsIgnoreCase("list")) {
                    if (!peekValueIsNull(reader)) {
                        String clientId = reader.nextString();
                        if (clientId.length() > 0) {
                            matter.setClient(new Client(clientId));
                        }
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("id")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setId(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("name")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setName(reader.nextString());
                    } else {
                        // A JSON null name marks the matter for deletion. saveMatterToDB also sets
                        // the flag when "name" never appears at all.
                        matter.setDelete(true);
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("roundincrement")) {
                    if (!peekValueIsNull(reader)) {
                        // Gson's nextInt also accepts a quoted number such as "15". A non-numeric
                        // string throws, which aborts the whole matter through the outer catch.
                        matter.setRoundIncrement(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("roundtype")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setRoundType(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("minimalnarrative")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setMinNarrative(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("maximalnarrative")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setMaxNarrative(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("links")) {
                    if (!peekValueIsNull(reader)) {
                        String links = reader.nextString();
                        matter.setLinks(links);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("billable")) {
                    if (!peekValueIsNull(reader)) {
                        // nextString also returns numbers and booleans in their text form. So
                        // "billable": 1 and "billable": "1" reach the Billable constructor the
                        // same way.
                        Billable billable = new Billable(reader.nextString());
                        matter.setBillable(billable);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("forcecode")) {
                    if (!peekValueIsNull(reader)) {
                        String force_code = reader.nextString();
                        matter.setForce_code(force_code);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("customcolumns")) {
                    // Individual column values may be null and are skipped. The column object
                    // itself is entered with beginObject, so it must be a JSON object.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (!peekValueIsNull(reader)) {
                            String value = reader.nextString();
                            customsColumnsMap.put(name, value);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else if (fieldname
                        .equalsIgnoreCase("minimalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setMinimalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("maximalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setMaximalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("startdate")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setStartDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("enddate")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setEndDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("include")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setInclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("exclude")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setExclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("restricted")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setRestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("unrestricted")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setUnrestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("rightslevel")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setRightsLevel(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("defaultvalue")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setDefaultValue(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("forcecodecomment")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setForcecodeComment(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("restrictedmessage")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setRestrictedMessage(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("dictionaries")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setDictionaries(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("intervalsonly")) {
                    if (!peekValueIsNull(reader)) {
                        // nextBoolean accepts only a JSON true or false. A quoted "true" throws
                        // and aborts the matter.
                        boolean value = reader.nextBoolean();
                        matter.setIntervalsOnly(value);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("displaygroups")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setDisplayGroups(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("entrytype")) {
                    if (!peekValueIsNull(reader)) {
                        String type = reader.nextString();
                        // The raw text is converted by Validation.EntryTypeValue.parse. An
                        // exception thrown there ends the parse like any other read error.
                        matter.setEntryType(Validation.EntryTypeValue.parse(type));
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("password")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setPassword(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("valset")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setValset(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("notreleasable")) {
                    if (!peekValueIsNull(reader)) {
                        boolean value = reader.nextBoolean();
                        matter.setNotReleasable(value);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("rank")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setRank(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("office")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setOffice(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("team")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setTeam(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("practicegroup")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setPracticeGroup(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("childitemsnumber")) {
                    if (!peekValueIsNull(reader)) {
                        matter.setChildItemsNumber(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("ebilling")) {
                    if (!peekValueIsNull(reader)) {
                        String value = reader.nextString();
                        matter.setEbilling(Validation.EbillingValue.parse(value));
                    } else {
                        reader.skipValue();
                    }
                } else
                    reader.skipValue();
            }

            // The pid can only be computed after the loop, when both id and client have been read.
            // Every custom column below depends on it.
            if (matter.getClient() != null)
                matter.setPid(Matter.createPid(matter.getId(), matter.getClient().getId()));
            else
                matter.setPid(Matter.createPid(matter.getId(), null));

            // Columns are written before the matter itself. A failure in saveCustomColumn skips
            // the link handling and the matter save for this record.
            for (Map.Entry<String, String> entry : customsColumnsMap.entrySet()) {
                CustomColumns customColumn = new CustomColumns();
                customColumn.setValidationId(matter.getPid());
                // Both name and value are upper-cased with the default locale, so lookups against
                // these rows must compare in upper case.
                customColumn.setName(entry.getKey().toUpperCase());
                customColumn.setValue(entry.getValue().toUpperCase());
                saveCustomColumn(customColumn);
            }

            // Only spaces are stripped before the emptiness test. "   " counts as empty and goes
            // to removeLink, while a tab or newline counts as content and goes to parseLink.
            if (matter.getLinks() != null && matter.getLinks().replaceAll(" ", "").length() > 0) {
                parseLink(matter.getLinks(), matter);
            } else {
                removeLink(matter);
            }

            // This runs last so that the pid and any link changes made above are included in the
            // saved row.
            saveMatterToDB(matter);

        } catch (Exception ex) {
            // The catch covers IOException and runtime errors from the reader and the setters. A
            // bad record is logged and parsing of later records can go on.
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Creates or updates the matter row. A matter whose name was never set is stored with the
     * delete flag rather than skipped.
     */
    private void saveMatterToDB(Matter matter) {
        if (matter.getName() == null)
            matter.setDelete(true);
        try {
            // A database failure is logged and swallowed, so parseMatter finishes normally either
            // way.
            DatabaseHelper.getHelper().getMatterDAO().createOrUpdate(matter);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /***********************************************************************/
    /***********************************************************************/
    /***********************************************************************/
    /**********************
     * GENERAL CLIENT FIELDS */
    /***********************************************************************/
    /***********************************************************************/
    /***********************************************************************/

    public void parseClients(JsonReader reader) {

        // Reads the fields of one client object and persists it. As with parseMatter, the reader
        // must already be inside the object, the caller closes it, and errors are logged rather
        // than thrown. Unlike the matter path, a null name does not set the delete flag here. Here
        // "list" is stored as a plain value on the client rather than read as a parent id.
        Client client = new Client();

        try {
            // Each branch consumes exactly one value, so the reader stays positioned on the next
            // name.
            while (reader.hasNext()) {
                String fieldname = reader.nextName();
                if (fieldname.equalsIgnoreCase("list")) {
                    if (!peekValueIsNull(reader)) {
                        client.setList(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("id")) {
                    if (!peekValueIsNull(reader)) {
                        client.setId(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("name")) {
                    if (!peekValueIsNull(reader)) {
                        client.setName(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("roundincrement")) {
                    if (!peekValueIsNull(reader)) {
                        client.setRoundIncrement(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("roundtype")) {
                    if (!peekValueIsNull(reader)) {
                        client.setRoundType(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("minimalnarrative")) {
                    if (!peekValueIsNull(reader)) {
                        client.setMinNarrative(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("maximalnarrative")) {
                    if (!peekValueIsNull(reader)) {
                        client.setMaxNarrative(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("links")) {
                    if (!peekValueIsNull(reader)) {
                        String links = reader.nextString();
                        client.setLinks(links);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("billable")) {
                    if (!peekValueIsNull(reader)) {
                        Billable billable = new Billable(reader.nextString());
                        client.setBillable(billable);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("forcecode")) {
                    if (!peekValueIsNull(reader)) {
                        String force_code = reader.nextString();
                        client.setForce_code(force_code);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("customcolumns")) {
                    // Client columns are saved as they are read, not buffered, so they are stored
                    // even if a later field fails and the client itself is never saved.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (!peekValueIsNull(reader)) {
                            String value = reader.nextString();
                            CustomColumns customColumn = new CustomColumns();
                            // The column key is the client id read so far. "id" must come before
                            // "customcolumns" in the JSON, or the columns are keyed with whatever
                            // id the client held at that moment.
                            customColumn.setValidationId(client.getId());
                            // Name and value are upper-cased with the default locale, matching the
                            // matter columns.
                            customColumn.setName(name.toUpperCase());
                            customColumn.setValue(value.toUpperCase());
                            saveCustomColumn(customColumn);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else if (fieldname
                        .equalsIgnoreCase("minimalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        client.setMinimalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("maximalcomment")) {
                    if (!peekValueIsNull(reader)) {
                        client.setMaximalComment(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("startdate")) {
                    if (!peekValueIsNull(reader)) {
                        client.setStartDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("enddate")) {
                    if (!peekValueIsNull(reader)) {
                        client.setEndDate(getDateByString(reader.nextString()));
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("include")) {
                    if (!peekValueIsNull(reader)) {
                        client.setInclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("exclude")) {
                    if (!peekValueIsNull(reader)) {
                        client.setExclude(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("restricted")) {
                    if (!peekValueIsNull(reader)) {
                        client.setRestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("unrestricted")) {
                    if (!peekValueIsNull(reader)) {
                        client.setUnrestricted(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("rightslevel")) {
                    if (!peekValueIsNull(reader)) {
                        client.setRightsLevel(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("defaultvalue")) {
                    if (!peekValueIsNull(reader)) {
                        client.setDefaultValue(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("forcecodecomment")) {
                    if (!peekValueIsNull(reader)) {
                        client.setForcecodeComment(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("restrictedmessage")) {
                    if (!peekValueIsNull(reader)) {
                        client.setRestrictedMessage(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("dictionaries")) {
                    if (!peekValueIsNull(reader)) {
                        client.setDictionaries(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("intervalsonly")) {
                    if (!peekValueIsNull(reader)) {
                        boolean value = reader.nextBoolean();
                        client.setIntervalsOnly(value);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("displaygroups")) {
                    if (!peekValueIsNull(reader)) {
                        client.setDisplayGroups(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("entrytype")) {
                    if (!peekValueIsNull(reader)) {
                        String type = reader.nextString();
                        client.setEntryType(Validation.EntryTypeValue.parse(type));
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("password")) {
                    if (!peekValueIsNull(reader)) {
                        client.setPassword(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("valset")) {
                    if (!peekValueIsNull(reader)) {
                        client.setValset(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("notreleasable")) {
                    if (!peekValueIsNull(reader)) {
                        boolean value = reader.nextBoolean();
                        client.setNotReleasable(value);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("rank")) {
                    if (!peekValueIsNull(reader)) {
                        client.setRank(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("office")) {
                    if (!peekValueIsNull(reader)) {
                        client.setOffice(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("team")) {
                    if (!peekValueIsNull(reader)) {
                        client.setTeam(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("practicegroup")) {
                    if (!peekValueIsNull(reader)) {
                        client.setPracticeGroup(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname
                        .equalsIgnoreCase("childitemsnumber")) {
                    if (!peekValueIsNull(reader)) {
                        client.setChildItemsNumber(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("ebilling")) {
                    if (!peekValueIsNull(reader)) {
                        String value = reader.nextString();
                        client.setEbilling(Validation.EbillingValue.parse(value));
                    } else {
                        reader.skipValue();
                    }
                } else
                    reader.skipValue();
            }

            // The blank test strips spaces only. A value of only spaces removes the client's
            // links, and any other content is handed to parseLink.
            if (client.getLinks() != null && client.getLinks().replaceAll(" ", "").length() > 0) {
                parseLink(client.getLinks(), client);
            } else {
                removeLink(client);
            }

            // The save comes after link handling, so the stored client reflects the links just
            // parsed or removed.
            saveClientToDB(client);

        } catch (Exception ex) {
            // A failure anywhere above is logged and not rethrown. Columns already written by the
            // customcolumns branch stay in place.
            Logger.getLogger().error("ParserManager", ex);
        }
    }

}

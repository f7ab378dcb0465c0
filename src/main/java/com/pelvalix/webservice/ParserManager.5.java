package com.pelvalix.webservice;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.CustomColumns;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Settings;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldCollection;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.sql.SQLException;

public class ParserManager {

    private void saveOperatorInDB(Operator operator) {
        // This covers objects with no "name" field at all, which the parser never marks. A named
        // operator keeps whatever delete flag parsing left.
        if (operator.getName() == null) {
            operator.setDelete(true);
        }
        // Failures are logged and swallowed, so callers cannot tell whether the row was written.
        try {
            DatabaseHelper.getHelper().getOperatorDAO().createOrUpdate(operator);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    private void saveCustomColumn(CustomColumns customColumn) {
        try {
            DatabaseHelper.getHelper().getCustomColumnsDAO().createOrUpdate(customColumn);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * As with operators, a settings row without a name is saved flagged for deletion rather than
     * skipped.
     */
    private void saveSettingsToDB(Settings setting) {
        if (setting.getName() == null) {
            setting.setDelete(true);
        }
        try {
            DatabaseHelper.getHelper().getSettingsDao().createOrUpdate(setting);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Reads the name/value pairs of an operator object that the caller has already opened with
     * beginObject, and does not consume the closing brace. Every branch must consume exactly one
     * value, by reading it or by calling skipValue, or the reader falls out of step with the
     * stream.
     */
    private void parseOperator(JsonReader reader) {
        Operator operator = new Operator();
        // Any exception abandons this operator without saving it, but custom columns saved earlier
        // in the loop stay in the database.
        try {
            while (reader.hasNext()) {
                String fieldName = reader.nextName();
                if (fieldName.equalsIgnoreCase("links")) {
                    if (!peekValueIsNull(reader)) {
                        String links = reader.nextString();
                        operator.setLinks(links);
                    } else {
                        reader.skipValue();
                    }
                } else if (fieldName.equalsIgnoreCase("note")) {
                    if (!peekValueIsNull(reader))
                        operator.setNote(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("links")) {
                    if (!peekValueIsNull(reader))
                        operator.setLinks(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("id")) {
                    if (!peekValueIsNull(reader))
                        operator.setId(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("name")) {
                    // An explicit null name marks the operator for deletion, and a later non-null
                    // name clears that mark again. A missing name is caught in saveOperatorInDB
                    // instead.
                    if (!peekValueIsNull(reader)) {
                        operator.setDelete(false);
                        operator.setName(reader.nextString());
                    } else {
                        operator.setDelete(true);
                        reader.skipValue();
                    }
                } else if (fieldName.equalsIgnoreCase("list")) {
                    if (!peekValueIsNull(reader))
                        operator.setList(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("roundincrement")) {
                    if (!peekValueIsNull(reader))
                        operator.setRoundIncrement(reader.nextInt());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("roundtype")) {
                    if (!peekValueIsNull(reader))
                        operator.setRoundType(reader.nextInt());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("minimalnarrative")) {
                    if (!peekValueIsNull(reader))
                        operator.setMinNarrative(reader.nextInt());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("maximalnarrative")) {
                    if (!peekValueIsNull(reader))
                        operator.setMaxNarrative(reader.nextInt());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("billable")) {
                    if (!peekValueIsNull(reader))
                        operator.setBillable(new Billable(reader.nextString()));
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("forcecode")) {
                    if (!peekValueIsNull(reader))
                        operator.setForce_code(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("customcolumns")) {
                    // A JSON null here makes beginObject throw, which the outer catch logs, so
                    // this operator is dropped and never saved.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        fieldName = reader.nextName();
                        if (!peekValueIsNull(reader)) {
                            CustomColumns customColumn = new CustomColumns();
                            // Each custom column is saved the moment it is read and takes whatever
                            // id has been parsed so far, so "id" must come before "customcolumns"
                            // in the object or the column gets no validation id.
                            customColumn.setValidationId(operator.getId());
                            // Names and values are stored upper-cased, so later lookups against
                            // these columns must compare in upper case.
                            customColumn.setName(fieldName.toUpperCase());
                            customColumn.setValue(reader.nextString().toUpperCase());
                            saveCustomColumn(customColumn);
                        } else
                            reader.skipValue();
                    }
                    reader.endObject();
                } else if (fieldName.equalsIgnoreCase("minimalcomment")) {
                    if (!peekValueIsNull(reader))
                        operator.setMinimalComment(reader.nextInt());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("maximalcomment")) {
                    if (!peekValueIsNull(reader))
                        operator.setMaximalComment(reader.nextInt());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("startdate")) {
                    if (!peekValueIsNull(reader))
                        operator.setStartDate(getDateByString(reader.nextString()));
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("enddate")) {
                    if (!peekValueIsNull(reader))
                        operator.setEndDate(getDateByString(reader.nextString()));
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("include")) {
                    if (!peekValueIsNull(reader))
                        operator.setInclude(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("exclude")) {
                    if (!peekValueIsNull(reader))
                        operator.setExclude(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("restricted")) {
                    if (!peekValueIsNull(reader))
                        operator.setRestricted(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("unrestricted")) {
                    if (!peekValueIsNull(reader))
                        operator.setUnrestricted(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("rightslevel")) {
                    if (!peekValueIsNull(reader))
                        operator.setRightsLevel(reader.nextInt());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("defaultvalue")) {
                    if (!peekValueIsNull(reader))
                        operator.setDefaultValue(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("forcecodecomment")) {
                    if (!peekValueIsNull(reader))
                        operator.setForcecodeComment(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("restrictedmessage")) {
                    if (!peekValueIsNull(reader))
                        operator.setRestrictedMessage(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("dictionaries")) {
                    if (!peekValueIsNull(reader))
                        operator.setDictionaries(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("intervalsonly")) {
                    if (!peekValueIsNull(reader)) {
                        boolean value = reader.nextBoolean();
                        operator.setIntervalsOnly(value);
                    } else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("displaygroups")) {
                    if (!peekValueIsNull(reader))
                        operator.setDisplayGroups(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("entrytype")) {
                    if (!peekValueIsNull(reader)) {
                        String type = reader.nextString();
                        operator.setEntryType(Validation.EntryTypeValue.parse(type));
                    } else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("password")) {
                    if (!peekValueIsNull(reader))
                        operator.setPassword(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("valset")) {
                    if (!peekValueIsNull(reader))
                        operator.setValset(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("notreleasable")) {
                    if (!peekValueIsNull(reader)) {
                        boolean value = reader.nextBoolean();
                        operator.setNotReleasable(value);
                    } else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("rank")) {
                    if (!peekValueIsNull(reader))
                        operator.setRank(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("office")) {
                    if (!peekValueIsNull(reader))
                        operator.setOffice(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("team")) {
                    if (!peekValueIsNull(reader))
                        operator.setTeam(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("practicegroup")) {
                    if (!peekValueIsNull(reader))
                        operator.setPracticeGroup(reader.nextString());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("childitemsnumber")) {
                    if (!peekValueIsNull(reader))
                        operator.setChildItemsNumber(reader.nextInt());
                    else
                        reader.skipValue();
                } else if (fieldName.equalsIgnoreCase("ebilling")) {
                    if (!peekValueIsNull(reader)) {
                        String value = reader.nextString();
                        operator.setEbilling(Validation.EbillingValue.parse(value));
                    } else
                        reader.skipValue();
                } else {
                    reader.skipValue();
                }
            }

            // Links made only of spaces count as empty, so "  " goes to removeLink rather than
            // parseLink.
            if (operator.getLinks() != null && operator.getLinks().replaceAll(" ", "").length() > 0)
                parseLink(operator.getLinks(), operator);
            else
                removeLink(operator);
            saveOperatorInDB(operator);

        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Consumes the remaining pairs of the current object but not its closing brace, so the caller
     * must still call endObject.
     */
    private void skipObject(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
    }

    /**
     * Rebuilds the user field collection rows of one value from its links string.
     */
    public void parseUserFieldCollectionForUFV(UserFieldValue ufv) {
        String links = ufv.getLinks();
        try {
            // Clearing the old rows first keeps a rerun from piling up duplicates. If the delete
            // fails, the new rows are still created alongside the old ones.
            DatabaseHelper.getHelper().getUserFieldCollectionDAO().deleteByObjectId("ufv_ref", ufv.getPId());
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
        if (links != null) {
            // ';' and ',' are treated as the same separator.
            links = links.replaceAll(";", ",");
            String[] tokens = links.split(",");
            for (String token : tokens) {
                // matches() tests the whole token, so a token with spaces around it, such as "
                // u1t=ab", is ignored. Both the 'u' and 'w' prefixes are accepted.
                if (token.matches("(u|w)\\d{1,2}t=\\w*")) {
                    String[] lavelWithVal = token.split("=");
                    // A token with an empty value such as "u1t=" splits into a single element,
                    // because split drops trailing empty strings, so it is skipped here.
                    if (lavelWithVal.length >= 2) {
                        String level = lavelWithVal[0];
                        // Drops the leading letter and the trailing 't'. For example, "w12t" gives
                        // "12", and the level becomes "u12" whatever the prefix was.
                        String num = level.substring(1, level.length() - 1);
                        level = 'u' + num;
                        // The pipe is escaped because split takes a regex.
                        String[] ufRef = lavelWithVal[1].split("\\|");
                        for (String item : ufRef) {
                            // The key is the item followed by the level, so "w12t=ab" gives a user
                            // field "abu12" with the name "ab".
                            UserField uf = new UserField(item + level, item);
                            uf.setLevel(level);
                            UserFieldCollection ufc = new UserFieldCollection();
                            ufc.setUserField(uf);
                            ufc.setUfv_ref(ufv);
                            ufc.setUserFieldLevel(level);
                            // A failed insert is logged and the remaining items are still
                            // processed.
                            try {
                                DatabaseHelper.getHelper().getUserFieldCollectionDAO().create(ufc);
                            } catch (SQLException e) {
                                Logger.getLogger().error("ParserManager", e);
                            }
                        }
                    }
                }
            }
        }
    }
}

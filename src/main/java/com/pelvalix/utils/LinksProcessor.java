/*
 * Turns user fields whose pid points at other data into concrete UserField records loaded through
 * DatabaseHelper, for a given Entry. A pid containing "|" lists alternatives that are tried in
 * order. A pid containing "$" holds a bracketed "($type.column)" reference whose value, read from
 * the entry's timekeeper, client, matter or operator or else from a custom column, becomes the
 * start of the real pid. Any other pid is loaded directly with the level appended. parseMasterRow
 * builds level collections from a comma-separated string, and both
 * getLinkedUserFieldFromValidationsCollection overloads pass each field through getLinkedUF and
 * key the results by level.
 */
package com.pelvalix.utils;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.CustomColumns;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldCollection;
import com.pelvalix.entities.Validation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LinksProcessor {

    private static final String TAG = "LinksUtils";

    /**
     * "|" is checked first, so a pid with both markers is treated as a list of alternatives, and
     * each alternative may itself use "$". The pid must not be null.
     */
    public UserField getLinkedUF(UserField uf, Entry entry) {
        UserField resultUf;
        if (uf.getPid().contains("|")) {
            resultUf = getAlternativeUserField(uf, entry);
        } else if (uf.getPid().contains("$")) {
            resultUf = getCompositeUserField(uf, entry);
        } else {
            resultUf = getSingleUserField(uf);
        }
        return resultUf;
    }

    /**
     * Splits on "|" (escaped, because split takes a regex). For example, pid "A|B" with level "u1"
     * tries "Au1" and then "Bu1". A non-zero refresh result is treated as found. The first
     * alternative found ends the loop: it is returned if its name is a special formatted field or
     * it has child items, and otherwise the result is null and the remaining alternatives are not
     * tried.
     */
    private UserField getAlternativeUserField(UserField uf, Entry entry) {
        UserField resultUf = null;
        String[] ufRefs = uf.getPid().split("\\|");
        for (String ufId : ufRefs) {
            if (ufId.contains("$")) {
                // The temporary field carries the parent's level, because getLinkedUFWithDollar
                // appends the level to the pid it builds.
                UserField uftemp = new UserField(ufId, null);
                uftemp.setLevel(uf.getLevel());
                resultUf = getLinkedUFWithDollar(uftemp, entry);
                if (resultUf == null) {
                    // An unresolved reference is replaced by a new empty UserField, so the checks
                    // below do not see null.
                    resultUf = new UserField();
                }
            } else {
                resultUf = new UserField(String.format("%s%s", ufId, uf.getLevel()), null);
            }
            try {
                if (resultUf.getPid() != null) {
                    if (DatabaseHelper.getHelper().getUserFieldDAO().refresh(resultUf) != 0) {
                        // Locale.US keeps the upper-casing independent of the device locale; in
                        // Turkish, for example, "i" would become a dotted capital.
                        if (UserField.SpecialFormattedFields.contain(resultUf.getName().toUpperCase(Locale.US))) {
                            break;
                        } else {
                            if (resultUf.getChildItemsNumber() > 0) {
                                break;
                            } else {
                                resultUf = null;
                                break;
                            }
                        }
                    } else {
                        if (resultUf != null) {
                            // Clearing the pid lets the next alternative replace this result, or,
                            // if none matches, lets the block after the loop mark it invalid.
                            resultUf.setPid(null);
                        }
                    }
                }
            } catch (SQLException e) {
                // After a database error the loop goes on to the next alternative, keeping the
                // current result until then.
                Logger.getLogger().error(TAG, e);
            }
        }
        // When nothing matched, the caller gets a non-null field marked invalid, with the parent's
        // level and an empty pid, rather than null.
        if (resultUf != null && resultUf.getPid() == null) {
            resultUf.setLevel(uf.getLevel());
            resultUf.setPid("");
            resultUf.setInvalid(true);
        }
        return resultUf;
    }

    /**
     * Looks up pid plus level, for example "CODE" with level "u2" gives "CODEu2". The refresh
     * result is ignored, so this always returns a field and never marks it invalid, even when no
     * row is found.
     */
    private UserField getSingleUserField(UserField uf) {
        UserField resultUf = new UserField();
        resultUf.setPid(String.format("%s%s", uf.getPid(), uf.getLevel()));
        try {
            DatabaseHelper.getHelper().getUserFieldDAO().refresh(resultUf);
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        resultUf.setLevel(uf.getLevel());
        return resultUf;
    }

    /**
     * Applies the same rules as a single alternative step: null when the row exists but is neither
     * a special formatted field nor has child items, and an invalid placeholder when the row is
     * missing.
     */
    private UserField getCompositeUserField(UserField uf, Entry entry) {
        UserField resultUf = getLinkedUFWithDollar(uf, entry);
        if (resultUf == null) {
            resultUf = new UserField();
        }
        try {
            if (resultUf.getPid() != null) {
                if (DatabaseHelper.getHelper().getUserFieldDAO().refresh(resultUf) != 0) {
                    if (!UserField.SpecialFormattedFields.contain(resultUf.getName().toUpperCase(Locale.US))
                            && resultUf.getChildItemsNumber() <= 0) {
                        resultUf = null;
                    }
                } else {
                    if (resultUf != null) {
                        resultUf.setPid(null);
                    }
                }
            }
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        if (resultUf != null && resultUf.getPid() == null) {
            resultUf.setLevel(uf.getLevel());
            resultUf.setPid("");
            resultUf.setInvalid(true);
        }
        return resultUf;
    }

    /**
     * Example: pid "($cl.office)LIST" with level "u1" gives type "cl" and column "office". If the
     * client's office is "ny", the result pid is "NY" + "LIST" + "u1" = "NYLISTu1". Text before
     * "(" is dropped, and the column is everything after the first "." inside the brackets. A pid
     * without "$" is returned unchanged. The result is null when the brackets are missing or out
     * of order, the content does not start with "$" or has no ".", or no value can be found.
     */
    private UserField getLinkedUFWithDollar(UserField uf, Entry entry) {
        if (uf != null && uf.getPid() != null) {
            if (uf.getPid().contains("$")) {
                String pid = uf.getPid();
                int startBracket = pid.indexOf("(");
                int endBracket = pid.indexOf(")");
                if (startBracket != -1 && endBracket != -1 && startBracket <= endBracket) {
                    String insideBrackets = pid.substring((startBracket + 1), endBracket);
                    if (insideBrackets.startsWith("$") && insideBrackets.indexOf(".") != -1) {
                        String type = insideBrackets.substring(insideBrackets.indexOf("$") + 1, insideBrackets.indexOf("."));
                        String column = insideBrackets.substring(insideBrackets.indexOf(".") + 1, insideBrackets.length());
                        String columnValue = getPermanentColumnValue(entry, type, column);
                        // If the related record has no such built-in column, the value is looked
                        // for as a custom column keyed by that record's id (the pid, for a
                        // matter). For an unknown type the id stays null.
                        if (columnValue == null) {
                            String id = null;
                            if (type.equalsIgnoreCase("tk")) {
                                if (entry.getTimekeeper() != null) {
                                    id = entry.getTimekeeper().getId();
                                }
                            } else if (type.equalsIgnoreCase("cl")) {
                                Client client = entry.getClientRef();
                                if (client != null) {
                                    id = client.getId();
                                }
                            } else if (type.equalsIgnoreCase("ma")) {
                                Matter matter = entry.getMatter();
                                if (matter != null) {
                                    id = matter.getPid();
                                }
                            } else if (type.equalsIgnoreCase("op")) {
                                if (entry.getOperator() != null) {
                                    id = entry.getOperator().getId();
                                }
                            }
                            columnValue = getCustomColomnValue(id, column);
                            if (columnValue == null) {
                                // Setting uf to null makes the next block skip building a pid and
                                // makes the method return null.
                                uf = null;
                            }
                        }
                        if (uf != null) {
                            String text = pid.substring(endBracket + 1, pid.length());
                            // The value is upper-cased with the default locale, unlike the
                            // Locale.US calls elsewhere in this class.
                            String listId = columnValue.toUpperCase() + text;
                            UserField result = new UserField();
                            result.setPid(listId + uf.getLevel());
                            uf = result;
                        }
                    } else {
                        uf = null;
                    }
                } else {
                    uf = null;
                }
            }
        } else {
            uf = null;
        }
        return uf;
    }

    /**
     * Reloads the related record from the database before reading the column, so the value is
     * current. It returns null for an unknown type, a missing related record, or a column that is
     * unknown or empty. After a database error it still reads the in-memory object.
     */
    private String getPermanentColumnValue(Entry entry, String type, String column) {
        String s = null;
        Validation validation = null;
        try {
            if (type.equalsIgnoreCase("tk")) {
                if (entry.getTimekeeper() != null) {
                    DatabaseHelper.getHelper().getTimekeeperDAO().refresh(entry.getTimekeeper());
                    validation = entry.getTimekeeper();
                }
            } else if (type.equalsIgnoreCase("cl")) {
                Client client = entry.getClientRef();
                if (client != null) {
                    DatabaseHelper.getHelper().getClientDAO().refresh(client);
                    validation = client;
                }
            } else if (type.equalsIgnoreCase("ma")) {
                Matter matter = entry.getMatter();
                if (matter != null) {
                    DatabaseHelper.getHelper().getMatterDAO().refresh(matter);
                    validation = matter;
                }
            } else if (type.equalsIgnoreCase("op")) {
                if (entry.getOperator() != null) {
                    DatabaseHelper.getHelper().getOperatorDAO().refresh(entry.getOperator());
                    validation = entry.getOperator();
                }
            } else {
                return s;
            }
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        if (validation != null) {
            s = getColumnFromValidation(validation, column);
        }
        return s;
    }

    /**
     * Matches column names without regard to case and converts numeric properties with
     * Integer.toString. An unrecognised name gives null, which makes the caller fall back to a
     * custom column.
     */
    private String getColumnFromValidation(Validation v, String column) {
        return column.equalsIgnoreCase("childitemsnumber") ? Integer.toString(v.getChildItemsNumber())
                : column.equalsIgnoreCase("defaultlogin") ? v.getDefaultlogin()
                : column.equalsIgnoreCase("defaultvalue") ? v.getDefaultValue()
                : column.equalsIgnoreCase("dictionaries") ? v.getDictionaries()
                : column.equalsIgnoreCase("displaygroups") ? v.getDisplayGroups()
                : column.equalsIgnoreCase("exclude") ? v.getExclude()
                : column.equalsIgnoreCase("forcecode") ? v.getForce_code()
                : column.equalsIgnoreCase("forcecodecomment") ? v.getForcecodeComment()
                : column.equalsIgnoreCase("id") ? v.getId()
                : column.equalsIgnoreCase("include") ? v.getInclude()
                : column.equalsIgnoreCase("links") ? v.getLinks()
                : column.equalsIgnoreCase("list") ? v.getList()
                : column.equalsIgnoreCase("maximalcomment") ? Integer.toString(v.getMaximalComment())
                : column.equalsIgnoreCase("maximalnarrative") ? Integer.toString(v.getMaxNarrative())
                : column.equalsIgnoreCase("minimalcomment") ? Integer.toString(v.getMinimalComment())
                : column.equalsIgnoreCase("minimalnarrative") ? Integer.toString(v.getMinNarrative())
                : column.equalsIgnoreCase("name") ? v.getName()
                : column.equalsIgnoreCase("note") ? v.getNote()
                : column.equalsIgnoreCase("office") ? v.getOffice()
                : column.equalsIgnoreCase("password") ? v.getPassword()
                : column.equalsIgnoreCase("practicegroup") ? v.getPracticeGroup()
                : column.equalsIgnoreCase("rank") ? v.getRank()
                : column.equalsIgnoreCase("restricted") ? v.getRestricted()
                : column.equalsIgnoreCase("restrictedmessage") ? v.getRestrictedMessage()
                : column.equalsIgnoreCase("rightslevel") ? Integer.toString(v.getRightsLevel())
                : column.equalsIgnoreCase("roundincrement") ? Integer.toString(v.getRoundIncrement())
                : column.equalsIgnoreCase("roundtype") ? Integer.toString(v.getRoundType())
                : column.equalsIgnoreCase("team") ? v.getTeam()
                : column.equalsIgnoreCase("unrestricted") ? v.getUnrestricted()
                : column.equalsIgnoreCase("valset") ? v.getValset()
                : null;
    }

    /**
     * Returns null when there is no matching custom column, when its value is null, or when the
     * query fails.
     */
    private String getCustomColomnValue(String id, String column) {
        CustomColumns customColumn = null;
        try {
            customColumn = DatabaseHelper.getHelper().getCustomColumnsDAO()
                    .getCustomColumn(id, column);
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        return (customColumn != null && customColumn.getValue() != null) ? customColumn.getValue()
                : null;
    }

    /**
     * Example: "u3t=ABC,w5t=DEF,x1=G" gives two collections, with level "u3" holding pid "ABC" and
     * level "u5" holding pid "DEF". "x1=G" is skipped because its level does not end in "t", and a
     * token with no "=" is skipped. A "w" prefix is rewritten to "u". Each collection holds
     * exactly one field. A null input returns null; no matches return an empty list.
     */
    public List<Validation.UserFieldLevelCollection> parseMasterRow(String master) {
        if (master == null)
            return null;
        List<Validation.UserFieldLevelCollection> result = new ArrayList<Validation.UserFieldLevelCollection>();
        String[] tokens = master.split(",");
        for (String s : tokens) {
            String[] lavelWithVal = s.split("=");
            if (lavelWithVal.length < 2) {
                continue;
            }
            String level = lavelWithVal[0];
            if (level.substring(level.length() - 1, level.length()).equalsIgnoreCase("t")) {
                String prefix = level.substring(0, 1);
                if (prefix.equalsIgnoreCase("u") || prefix.equalsIgnoreCase("w")) {
                    String num = level.substring(1, level.length() - 1);
                    level = "u" + num;
                    String pid = lavelWithVal[1];
                    UserField uf = new UserField(pid, null);
                    uf.setLevel(level);
                    Validation.UserFieldLevelCollection uflc = new Validation.UserFieldLevelCollection();
                    uflc.setLevel(level);
                    uflc.addUserField(uf);
                    result.add(uflc);
                }
            }
        }
        return result;
    }

    /**
     * Only the first non-null field in each collection is resolved, because the loop breaks after
     * it. A later collection with the same level overwrites the earlier entry. Returns null for a
     * null or empty list; the map may be empty when nothing resolves.
     */
    public Map<String, UserField> getLinkedUserFieldFromValidationsCollection(List<Validation.UserFieldLevelCollection> ufc,
                                                                              Entry entry) {
        if (ufc != null && ufc.size() > 0) {
            Map<String, UserField> validationLists = new HashMap<String, UserField>();
            for (Validation.UserFieldLevelCollection item : ufc) {
                if (item.getListUserFilds() != null && item.getListUserFilds().size() > 0) {
                    for (Iterator<UserField> userFieldIterator = item.getListUserFilds().iterator();
                         userFieldIterator.hasNext(); ) {
                        UserField uf = userFieldIterator.next();
                        if (uf != null) {
                            UserField linkedUserField = getLinkedUF(uf, entry);
                            if (linkedUserField != null) {
                                String level = uf.getLevel();
                                linkedUserField.setLevel(level);
                                validationLists.put(level, linkedUserField);
                            }
                            break;
                        }
                    }
                }
            }
            return validationLists;
        }
        return null;
    }

    /**
     * Writes the collection's level onto the caller's own UserField before resolving it. Fields
     * that resolve to null are left out of the map.
     */
    public Map<String, UserField> getLinkedUserFieldFromValidationsCollection(
            Collection<UserFieldCollection> userFieldsCollection, Entry entry) {
        if (userFieldsCollection != null && userFieldsCollection.size() >= 1) {
            Map<String, UserField> linkedUserFields = new HashMap<String, UserField>(
                    userFieldsCollection.size());
            for (UserFieldCollection userFieldCollection : userFieldsCollection) {
                String level = userFieldCollection.getUserFieldLevel();
                UserField uf = userFieldCollection.getUserField();
                uf.setLevel(level);
                UserField linkedUserField = getLinkedUF(uf, entry);
                if (linkedUserField != null) {
                    linkedUserFields.put(level, linkedUserField);
                }
            }
            return linkedUserFields;
        }
        return null;
    }
}

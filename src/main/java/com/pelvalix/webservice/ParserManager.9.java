package com.pelvalix.webservice;

import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.utils.EntryConflictValidation;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationsManager;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ParserManager {
    /**
     * Multiplier applied to each incoming "amount" value in parseEntry before it is stored on the
     * entry.
     */
    private int millisecond;

    /**
     * Reads the members of one entry object whose opening brace the caller has already consumed,
     * then stores the entry and its intervals and user field links. Keys match case-insensitively,
     * JSON nulls and unknown keys are skipped, and any exception is logged and swallowed, so a
     * failed entry is not saved and the reader may be left partway through the object.
     */
    public void parseEntry(JsonReader reader, List<Entry> listEntries) {
        Entry entry = new Entry();
        entry.setSynchronized(true);
        List<UserFieldValueCollection> listUF = new ArrayList<>();
        String nextName;
        try {
            while (reader.hasNext()) {
                nextName = reader.nextName();
                if (nextName.equalsIgnoreCase("billable")) {
                    // A null value must still be consumed with skipValue, or the next nextName
                    // call would fail on the pending value.
                    if (!peekValueIsNull(reader)) {
                        entry.setBillable(new Billable(reader.nextString()));
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("intervals")) {
                    if (!peekValueIsNull(reader)) {
                        String intervals = reader.nextString();
                        entry.setIntervals(intervals);
                    }else
                        reader.skipValue();
                }else if (nextName.equalsIgnoreCase("id")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setId(reader.nextString());
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("autoref")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setAutoRef(reader.nextLong());
                        Log.v("ParserManager", String.format("Entry id=%s, autoref=%s", entry.getId(), entry.getAutoRef()));
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("amount")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setAmount(reader.nextLong() * millisecond);
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("operator")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setOperator(new Operator(reader.nextString()));
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("timekeeper")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setTimekeeper(new Timekeeper(reader.nextString()));
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("client")) {
                    if (!peekValueIsNull(reader)) {
                        String id = reader.nextString();
                        if (id.length() > 0) {
                            // An id starting with "$" carries its display name as "id:name". For
                            // example, "$12:Smith" gives id "$12" and name "Smith", and "$12"
                            // gives an empty name. A name containing ':' keeps only the text
                            // before its next colon.
                            if (id.startsWith("$")) {
                                String name;
                                String[] client = id.split(":");
                                id = client[0];
                                if (client.length > 1) {
                                    name = client[1];
                                } else {
                                    name = "";
                                }

                                Client newClient = new Client(id);
                                newClient.setName(name);
                                newClient.setLocal(true);
                                entry.setClient(newClient);
                                // A local client is written right away. A non-"$" client is only
                                // referenced by id and is never written here.
                                DatabaseHelper.getHelper().getClientDAO().createOrUpdate(newClient);
                            } else {
                                entry.setClient(new Client(id));
                                entry.setClientId(id);
                            }
                        }
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("matter")) {
                    if (!peekValueIsNull(reader)) {
                        String matterId = reader.nextString();
                        if (matterId.length() > 0) {
                            // A "$" matter is not saved here because its pid and client depend on
                            // the "client" key, which may come later in the object. It is saved
                            // after the loop.
                            if (matterId.substring(0, 1).equalsIgnoreCase("$")) {
                                String matterName;
                                String[] parts = matterId.split(":");
                                matterId = parts[0];
                                if (parts.length > 1) {
                                    matterName = parts[1];
                                } else {
                                    matterName = "";
                                }

                                Matter matter = new Matter();
                                matter.setId(matterId);
                                matter.setName(matterName);
                                matter.setIslocal(true);
                                entry.setMatter(matter);
                            } else {
                                Matter matter = new Matter();
                                matter.setId(matterId);
                                entry.setMatter(matter);
                                entry.setMatterId(matterId);
                            }
                        }
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("originapplication")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setOriginapplication(reader.nextString());
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("createdintimesaver")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setCreatedInTimesaver(reader.nextBoolean());
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("narrative")) {
                    if (!peekValueIsNull(reader)) {
                        // Each "<br>" in any letter case becomes a newline.
                        entry.setNarrative(reader.nextString().replaceAll("(?i)<br>", "\n"));
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("userfields")) {
                    // Each member is keyed by level name and holds a user field value id. Null or
                    // empty ids add no link. The links are only collected here and are saved once
                    // the conflict outcome is known.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        nextName = reader.nextName();
                        if (!peekValueIsNull(reader)) {
                            String userFildValuId = reader.nextString();
                            if (!userFildValuId.isEmpty()) {
                                UserFieldValueCollection ufvc = new UserFieldValueCollection();
                                UserFieldValue ufv = new UserFieldValue(userFildValuId, userFildValuId);
                                ufvc.setLevel(nextName);
                                ufvc.setUserFieldValue(ufv);
                                ufvc.setEntry(entry);
                                listUF.add(ufvc);
                            }
                        }else
                            reader.skipValue();
                    }
                    reader.endObject();

                } else if (nextName.equalsIgnoreCase("workdate")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setWorkdate(getDateByString(reader.nextString()));
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("released")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setReleased(reader.nextBoolean());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("releasedate")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setRealizedDate(getDateByString(reader.nextString()));
                    }else
                        reader.skipValue();
                }else if (nextName.equalsIgnoreCase("releasedate")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setRealizedDate(getDateByString(reader.nextString()));
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("converted")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setConverted(reader.nextBoolean());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("convertdate")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setConvertDate(getDateByString(reader.nextString()));
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("entrydate")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setEntryDate(getDateByString(reader.nextString()));
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("modifydate")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setModifyDate(getDateByString(reader.nextString()));
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("status")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setStatus(reader.nextString());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("ebillingstatus")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setEBillingStatus(reader.nextString());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("deleted")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setDeleted(reader.nextBoolean());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("conflicted")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setConflicted(reader.nextBoolean());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("application")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setApplication(reader.nextString());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("releasable")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setReleasable(reader.nextBoolean());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("lastmodifiedby")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setLastModifiedBy(new Operator(reader.nextString()));
                    }
                    else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("billing")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setBilling(reader.nextBoolean());
                    }else
                        reader.skipValue();
                } else if (nextName.equalsIgnoreCase("version")) {
                    if (!peekValueIsNull(reader)) {
                        entry.setVersion(reader.nextString());
                    }else
                        reader.skipValue();
                } else {
                    reader.skipValue();
                }
            }//close while
            // From here on, every key has been read, so the matter handling below does not depend
            // on the order of the keys in the JSON.
            Client currentClient = entry.getClientRef();
            Matter matter = entry.getMatter();

            if (matter != null) {
                String matterPid;
                if (currentClient == null){
                    // With no client, the pid is built from the matter id alone.
                    matterPid = Matter.createPid(matter.getId(), null);
                }else{
                    matterPid = Matter.createPid(matter.getId(), currentClient.getId());
                }

                matter.setPid(matterPid);
                entry.setMatterId(matter.getId());
            }

            if (matter != null && matter.getId().startsWith("$")) {
                if (currentClient != null && currentClient.getId() != null) {
                    matter.setClient(currentClient);
                }
                // createIfNotExists leaves an existing local matter with the same id unchanged.
                DatabaseHelper.getHelper().getMatterDAO().createIfNotExists(matter);
            }

            // This is the stored copy of the same entry, if one exists. A blank Entry stands in
            // when there is none, so the checks below always have an object to query.
            Entry tmpEntry = DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
            if (tmpEntry == null){
                tmpEntry = new Entry();
            }
            // Existing user field links for this entry are removed before new ones are written,
            // unless the server copy is flagged as conflicted.
            if(!entry.isConflicted())
                try {
                    DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().deleteUserFiledValueCollection(entry);
                } catch (SQLException ex) {
                    Logger.getLogger().error("ParserManager", ex);
                }

            // When neither copy is conflicted, the server's user fields replace the local ones and
            // the entry's conflict flags are cleared.
            if (!entry.isConflicted() && !tmpEntry.isConflicted()) {
                saveUFForEntry(entry, listUF);
            } else {
                boolean isConflict = false;
                if (tmpEntry != null) {
                    if (!tmpEntry.isConflicted()) {
                        isConflict = isConflictEntries(tmpEntry, entry);
                        if (!isConflict) {
                            List<UserFieldValueCollection> localUfcList = new ArrayList<>(tmpEntry.getUserFieldValuesCollection());
                            isConflict = isConflictUserField(localUfcList, listUF);
                        }
                    }else{
                        isConflict = true;
                    }
                }

                // && binds tighter than ||. When a listEntries list is given and the stored copy
                // is not in it, this always counts as a conflict.
                if((tmpEntry != null && tmpEntry.isConflicted()) || listEntries != null && !isExistInList(listEntries, tmpEntry)){
                    isConflict = true;
                }
                // In a conflict, the stored copy stays under its own id and is flagged as
                // conflicted. The server version is saved as a separate entry that points back
                // through conflictedId. Reusing the id of an existing conflicted entry makes
                // repeated syncs overwrite that one copy instead of adding new ones.
                if (isConflict) {
                    tmpEntry.setConflicted(true);
                    tmpEntry.setSynchronized(true);
                    Entry conflictedEntry = DatabaseHelper.getHelper().getEntryDAO().getConflictedEntry(tmpEntry.getId());
                    DatabaseHelper.getHelper().getEntryDAO().update(tmpEntry);
                    String conflictedEntryUuid;
                    if (conflictedEntry == null) {
                        conflictedEntryUuid = UUID.randomUUID().toString();
                    } else {
                        conflictedEntryUuid = conflictedEntry.getId();
                    }
                    entry.setId(conflictedEntryUuid);
                    entry.setConflictedId(tmpEntry.getId());

                    // The entry's id has just changed, so each link is re-pointed before it is
                    // saved.
                    for (UserFieldValueCollection ufc : listUF) {
                        ufc.setEntry(entry);
                        saveUserFieldValueLink(ufc, ParserManager.LinkType.ENTTRY);
                    }
                } else {
                    saveUFForEntry(entry, listUF);
                }
            }
            // Intervals are saved before calculateAndSetAmount runs, so the calculation sees them
            // and the timer flag.
            EntryIntervalParser testPaser = new EntryIntervalParser(entry);
            testPaser.saveIntervalsToDB(testPaser.getListIntervals());
            entry.setTimerRun(testPaser.isEntryRun());
            entry.calculateAndSetAmount((List) null);


            // The entry is saved last so that its final id and conflict flags are the ones
            // written.
            saveEntryToDB(entry);
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Saving through this path always clears the entry's conflict state before the links are
     * written.
     */
    private void saveUFForEntry(Entry entry, List<UserFieldValueCollection> listUF){
        entry.setConflictedId(null);
        entry.setConflicted(false);
        for (UserFieldValueCollection ufc : listUF) {
            saveUserFieldValueLink(ufc, ParserManager.LinkType.ENTTRY);
        }
    }

    private void saveUFForEntryTemplate(EntryTemplate entry, List<UserFieldValueCollection> listUF){
        for (UserFieldValueCollection ufc : listUF) {
            saveUserFieldValueLink(ufc, LinkType.ENTRYTEMPLATE);
        }
    }

    /**
     * Only the UserFieldValue of each collection is compared. The level held in each collection is
     * not passed on.
     */
    private boolean isConflictUserField(List<UserFieldValueCollection> localEntryUF, List<UserFieldValueCollection> serverEntryUF) {
        List<UserFieldValue> localUFV = new ArrayList<>();
        List<UserFieldValue> serverUFV = new ArrayList<>();
        for (UserFieldValueCollection ufc : localEntryUF) {
            localUFV.add(ufc.getUserFieldValue());
        }
        for (UserFieldValueCollection ufc : serverEntryUF) {
            serverUFV.add(ufc.getUserFieldValue());
        }
        return EntryConflictValidation.isUserfieldConflict(localUFV, serverUFV);

    }

    /**
     * A difference in any one of these fields counts as a conflict. The order only decides which
     * check ends the search first.
     */
    private boolean isConflictEntries(Entry localEntry, Entry serverEntry) {

        if (EntryConflictValidation.isAmountConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isClientConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isConvertedConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isDeletedConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isIntervalConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isMatterConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isNarrativeConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isOperatorConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isReleasedConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isTimekeeperConflict(localEntry, serverEntry)) {
            return true;
        } else if (EntryConflictValidation.isWorkDateConflict(localEntry, serverEntry)) {
            return true;
        }

        return false;
    }

    /**
     * The constant names must match the type strings sent by the server exactly, because valueOf
     * is case-sensitive. NAN marks any type that is not recognised.
     */
    private enum ObjectType {
        tk, op, ma, cl, uf, ufVal, settings, pnc, nc, NAN, bi, bicat, color, tr
    }

    /**
     * Each array element is an object whose first member's value names its type. The matching
     * parser reads the rest of the members. Theme and translation reloads and the saving of status
     * billables happen once, after the whole array has been read.
     */
    private void parseAndSaveValidationArray(JsonReader reader) throws IOException, SQLException {
        reader.beginArray();
        List<Billable> listBillable = new ArrayList<>();
        boolean needReloadColor = false;
        boolean needReloadTranslations = false;
        while (reader.hasNext()) {
            reader.beginObject();
            reader.nextName();
            String val = reader.nextString();
            ObjectType type = null;
            String level = null;
            int number;
            // "lN" keys are user fields and "uN" keys are user field values of level N
            if (val.matches("l\\d|l\\d\\d")) {
                type = ObjectType.uf;
                number = Integer.valueOf(val.substring(1, val.length()));
                // Both "l" and "u" keys map to a "u"-prefixed level, so a user field and its
                // values share one level key. For example, "l12" gives "u12".
                level = String.format(Locale.US, "u%d", number);
            }else{
                if (val.matches("u\\d|u\\d\\d")){
                    type = ObjectType.ufVal;
                    number = Integer.valueOf(val.substring(1, val.length()));
                    level = String.format(Locale.US, "u%d", number);
                }
            }
            if(type == null){
                try{
                    // A string that is neither "l"/"u" plus one or two digits nor a constant name
                    // falls back to NAN, and its object is skipped.
                    type = ObjectType.valueOf(val);
                }catch (Exception ex){
                    type = ObjectType.NAN;
                }
            }

            switch (type) {
                case uf:
                    parseUserField(reader, level);
                    break;
                case ufVal:
                    parseUserValue(reader, level);
                    break;
                case op:
                    parseOperator(reader);
                    break;
                case ma:
                    parseMatter(reader);
                    break;
                case cl:
                    parseClients(reader);
                    break;
                case settings:
                    parseSettings(reader);
                    // Settings change what the translations depend on, so they also trigger a
                    // translation reload.
                    needReloadTranslations = true;
                    break;
                case nc:
                    parseNarrative(reader, false);
                    break;
                case pnc:
                    parseNarrative(reader, true);
                    break;
                case NAN:
                    skipObject(reader);
                    break;
                case tk:
                    parseTimekeeper(reader);
                    break;
                case bi:
                    Billable b = parseBillable(reader, Billable.BillableType.STATUS);
                    listBillable.add(b);
                    break;
                case bicat:
                    parseBillable(reader, Billable.BillableType.CATEGORY);
                    break;
                case color:
                    parseColor(reader);
                    needReloadColor = true;
                    break;
                case tr:
                    parseTranslation(reader);
                    needReloadTranslations = true;
                    break;
                default:
                    skipObject(reader);
                    break;
            }
            // Each parser must stop at the last member of its element, or this endObject fails.
            reader.endObject();
        }
        reader.endArray();
        if (needReloadColor) {
            ThemesManager.reload();
        }
        if (needReloadTranslations) {
            TranslationsManager.reload();
        }
        for (Billable bil : listBillable) {
            saveValidationToDb(DatabaseHelper.getHelper().getBillableDAO(), bil);
        }
    }

    /**
     * Kinds of target a user field value link can belong to.
     */
    public static enum LinkType {

        MATTER, TIMEKEEPER, CLIENT, ENTTRY, ENTRYTEMPLATE, OPERATOR, MASTER_ROW, UF, UFV
    }

}//end of class

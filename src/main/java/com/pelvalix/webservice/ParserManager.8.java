package com.pelvalix.webservice;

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
import com.pelvalix.utils.Logger;
import com.google.gson.stream.JsonReader;
import java.util.ArrayList;
import java.util.List;

public class ParserManager {


    /**
     * Reads the name/value pairs of a template object the caller has already opened, and leaves
     * the closing brace to the caller. Unknown names are skipped. Names are matched
     * case-insensitively. Any exception is logged and swallowed. Since saving happens only after
     * the loop, a parse failure saves nothing.
     */
    public void parseEntryTemplate(JsonReader jsonReader) {
        EntryTemplate entryTemplate = new EntryTemplate();
        List<UserFieldValueCollection> listUF = new ArrayList<>();
        // Every template built here is flagged as synchronized before any field is read.
        entryTemplate.setSynchronized(true);

        try {

            while (jsonReader.hasNext()) {

                String name = jsonReader.nextName();

                if (name.equalsIgnoreCase("billable")) {

                    // A null value must still be consumed with skipValue. Otherwise the reader
                    // would be positioned on a value when nextName is next called.
                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setBillable(new Billable(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("intervals")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setIntervals(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("nickname")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setNickname(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("color")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setColor(jsonReader.nextInt());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("id")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setId(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("autoref")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setAutoRef(jsonReader.nextLong());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("operator")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setOperator(new Operator(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("timekeeper")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setTimekeeper(new Timekeeper(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("client")) {

                    if (!peekValueIsNull(jsonReader)) {

                        String clientId = jsonReader.nextString();
                        // An empty client string leaves the template without a client.
                        if (clientId.length() > 0) {

                            // An id starting with "$" marks a local client in the form "$id:name".
                            // For example, "$12:Smith" gives id "$12" and name "Smith". "$12"
                            // alone gives an empty name, and in "$12:a:b" only "a" becomes the
                            // name.
                            if (clientId.substring(0, 1).equalsIgnoreCase("$")) {

                                String clientName = "";
                                String[] clientData = clientId.split(":");
                                clientId = clientData[0];

                                if (clientData.length > 1)
                                    clientName = clientData[1];

                                Client client = new Client(clientId);
                                client.setName(clientName);
                                client.setLocal(true);
                                entryTemplate.setClient(client);
                                // A local client is persisted at once, while a local matter waits
                                // until after the loop so it can be linked to its client.
                                DatabaseHelper.getHelper().getClientDAO().createIfNotExists(client);

                            } else {
                                // Only non-local clients set the plain client id. A local client
                                // is kept solely as a reference.
                                entryTemplate.setClient(new Client(clientId));
                                entryTemplate.setClientId(clientId);
                            }

                        }
                    } else {
                        jsonReader.skipValue();
                    }
                } else if (name.equalsIgnoreCase("matter")) {

                    if (!peekValueIsNull(jsonReader)) {
                        String matterId = jsonReader.nextString();

                        // An empty matter string leaves the template without a matter.
                        if (matterId.length() > 0) {

                            // Uses the same "$id:name" local format as client.
                            if (matterId.substring(0, 1).equalsIgnoreCase("$")) {

                                String matterName = "";
                                String[] matterData = matterId.split(":");
                                matterId = matterData[0];

                                if (matterData.length > 1)
                                    matterName = matterData[1];

                                Matter matter = new Matter();
                                matter.setId(matterId);
                                matter.setName(matterName);
                                matter.setIslocal(true);
                                entryTemplate.setMatter(matter);

                            } else {

                                Matter newMatter = new Matter();
                                newMatter.setId(matterId);
                                entryTemplate.setMatter(newMatter);
                                entryTemplate.setMatterId(matterId);
                            }
                        }
                    } else {
                        jsonReader.skipValue();
                    }
                } else if (name.equalsIgnoreCase("originapplication")) {

                    if (!peekValueIsNull(jsonReader)) {
                        entryTemplate.setOriginapplication(jsonReader.nextString());
                    } else {
                        jsonReader.skipValue();
                    }
                } else if (name.equalsIgnoreCase("createdintimesaver")) {

                    if (!peekValueIsNull(jsonReader)) {
                        entryTemplate.setCreatedInTimesaver(jsonReader.nextBoolean());
                    } else {
                        jsonReader.skipValue();
                    }
                } else if (name.equalsIgnoreCase("narrative")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setNarrative(jsonReader.nextString().replaceAll("(?i)<br>", "\n"));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("caption")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setCaption(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("group")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setGroup(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("userfields")) {

                    // Each key in this object is a level and each value a user field id. The id is
                    // passed as both constructor arguments. Null and empty ids add nothing.
                    jsonReader.beginObject();

                    while (jsonReader.hasNext()) {

                        String keyLevel = jsonReader.nextName();

                        if (!peekValueIsNull(jsonReader)) {
                            String ufId = jsonReader.nextString();

                            if (!ufId.isEmpty()) {

                                UserFieldValueCollection ufRef = new UserFieldValueCollection();
                                UserFieldValue uf = new UserFieldValue(ufId, ufId);
                                ufRef.setLevel(keyLevel);
                                ufRef.setUserFieldValue(uf);
                                // Each collection points back at the same template instance that
                                // is saved below.
                                ufRef.setEntryTemplate(entryTemplate);
                                listUF.add(ufRef);
                            }

                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                } else if (name.equalsIgnoreCase("workdate")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setWorkdate(getDateByString(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("released")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setReleased(jsonReader.nextBoolean());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("releasedate")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setRealizedDate(getDateByString(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("releasedate")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setRealizedDate(getDateByString(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("converted")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setConverted(jsonReader.nextBoolean());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("convertdate")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setConvertDate(getDateByString(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("entrydate")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setEntryDate(getDateByString(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("modifydate")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setModifyDate(getDateByString(jsonReader.nextString()));
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("status")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setStatus(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("deleted")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setDeleted(jsonReader.nextBoolean());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("application")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setApplication(jsonReader.nextString());
                    else
                        jsonReader.skipValue();
                } else if (name.equalsIgnoreCase("releasable")) {

                    if (!peekValueIsNull(jsonReader))
                        entryTemplate.setReleasable(jsonReader.nextBoolean());
                    else
                        jsonReader.skipValue();
                } else
                    jsonReader.skipValue();
            }

            // Client and matter may arrive in either order, so they are linked only once the whole
            // object has been read. The pid needs both ids.
            Client cl = entryTemplate.getClientRef();
            Matter matter = entryTemplate.getMatter();

            if (matter != null && cl != null) {
                matter.setPid(Matter.createPid(matter.getId(), cl.getId()));
                entryTemplate.setMatterId(matter.getId());
            }

            // The matter id is never null here because it comes from nextString. A local matter is
            // stored only after its client has been attached.
            if (matter != null && matter.getId().startsWith("$")) {
                if (cl != null && cl.getId() != null)
                    matter.setClient(cl);

                DatabaseHelper.getHelper().getMatterDAO().createIfNotExists(matter);
            }

            // User fields are saved before the template itself. Both share the one template object
            // built above.
            saveUFForEntryTemplate(entryTemplate, listUF);
            saveEntryTemplate(entryTemplate);

        } catch (Exception e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Matches by id, ignoring case. A null entry, a null id or a null list gives false, and null
     * elements or elements with null ids are passed over.
     */
    private boolean isExistInList(List<Entry> list, Entry entry) {

        if (entry == null || entry.getId() == null)
            return false;

        if (list == null)
            return false;

        for (Entry e : list) {
            if (e != null && e.getId() != null && e.getId().equalsIgnoreCase(entry.getId())) {
                return true;
            }
        }

        return false;
    }

}

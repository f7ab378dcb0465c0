// Stands in for the app's web service, which can't be had here: the in-memory state and the work
// behind each web method (registrations, passwords, locks, validation data, entries, templates).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * State of one stand-in server: the registration ids it issued (from the data file), the devices
 * registered with them, and per database the validation elements (each with the validation ref it
 * was published in) and the uploaded entries and templates (each with the entry ref it was stored
 * in). All public methods are synchronized on the store.
 */
public final class ServiceStore {

    /** An HTTP status and the JSON object to send back (zlib-compressed by the server). */
    public static final class Reply {
        public final int status;
        public final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** An issued registration id and, once RegisterDevice(Demo) succeeded, its device. */
    private static final class Registration {
        String id, database, timekeeper, operator, mail;
        String passwordMode;        // null, "Required" or "RequiredNew" (the link's password param)
        String passwordHash;        // MD5 hex the client sent (or the data file gave); null = none set
        boolean passwordRequired;
        boolean demo;
        boolean registered;
        boolean locked;
        String deviceId;
        long lastEntryRef;          // the entryref last sent to this registration
    }

    /** One validation element: the element as sent (type first) and the ref it was published in. */
    private static final class Record {
        final String key;
        final long ref;
        final JsonObject element;

        Record(String key, long ref, JsonObject element) {
            this.key = key;
            this.ref = ref;
            this.element = element;
        }
    }

    /** One stored entry or template: the object as it is sent back, its entry ref and uploader. */
    private static final class Item {
        final JsonObject json;
        final long serial;
        final String uploadedBy;

        Item(JsonObject json, long serial, String uploadedBy) {
            this.json = json;
            this.serial = serial;
            this.uploadedBy = uploadedBy;
        }
    }

    private static final class Database {
        final String alias;
        JsonObject demo;                                  // {timekeeper, operator} when demo is served
        final List<Record> validation = new ArrayList<>(); // ordered by ref
        long valRef;
        final Map<String, Item> entries = new LinkedHashMap<>();
        final Map<String, Item> templates = new LinkedHashMap<>();
        long entrySerial;

        Database(String alias) {
            this.alias = alias;
        }
    }

    private static final int DEFAULT_SEARCH_LIMIT = 30;

    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final Map<String, Database> databases = new LinkedHashMap<>();

    /** Loads the data file (see validation-data.json for its layout). */
    public ServiceStore(Path dataFile) throws IOException {
        JsonObject root;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
        JsonObject dbs = obj(root, "databases");
        if (dbs != null) {
            for (Map.Entry<String, JsonElement> e : dbs.entrySet()) {
                Database db = new Database(e.getKey());
                JsonObject def = e.getValue().getAsJsonObject();
                db.demo = obj(def, "demo");
                JsonArray validation = def.has("validation") ? def.getAsJsonArray("validation") : new JsonArray();
                List<Record> loaded = new ArrayList<>();
                for (JsonElement el : validation) {
                    JsonObject src = el.getAsJsonObject();
                    long ref = src.has("ref") ? src.get("ref").getAsLong() : 1;
                    JsonObject element = new JsonObject();
                    element.addProperty("type", str(src, "type"));
                    for (Map.Entry<String, JsonElement> m : src.entrySet()) {
                        if (!m.getKey().equals("type") && !m.getKey().equals("ref")) {
                            element.add(m.getKey(), m.getValue().deepCopy());
                        }
                    }
                    loaded.add(new Record(recordKey(element), ref, element));
                }
                loaded.sort(Comparator.comparingLong(rec -> rec.ref)); // stable: file order within a ref
                for (Record rec : loaded) {
                    put(db, rec);
                }
                databases.put(db.alias.toUpperCase(Locale.ROOT), db);
            }
        }
        JsonArray regs = root.has("registrations") ? root.getAsJsonArray("registrations") : new JsonArray();
        for (JsonElement el : regs) {
            JsonObject o = el.getAsJsonObject();
            addRegistration(str(o, "registrationid"), str(o, "database"), str(o, "timekeeper"), str(o, "operator"),
                    str(o, "mail"), str(o, "password"), str(o, "passwordhash"),
                    o.has("passwordrequired") ? o.get("passwordrequired").getAsBoolean() : null);
        }
    }

    // ------------------------------------------------------------------ admin / test API

    /**
     * Issues a registration id (as a registration link would). passwordMode is null, "Required" or
     * "RequiredNew"; passwordRequired null means: required when a mode is given or the database's
     * passwordrequired setting is "y".
     */
    public synchronized void addRegistration(String registrationId, String database, String timekeeper,
                                             String operator, String mail, String passwordMode,
                                             String passwordHash, Boolean passwordRequired) {
        Registration reg = new Registration();
        reg.id = registrationId;
        reg.database = database;
        reg.timekeeper = timekeeper;
        reg.operator = operator;
        reg.mail = mail;
        reg.passwordMode = passwordMode;
        reg.passwordHash = passwordHash;
        if (passwordRequired != null) {
            reg.passwordRequired = passwordRequired;
        } else {
            Database db = database == null ? null : databases.get(database.toUpperCase(Locale.ROOT));
            reg.passwordRequired = passwordMode != null || (db != null && "y".equalsIgnoreCase(setting(db, "passwordrequired")));
        }
        registrations.put(key(registrationId), reg);
    }

    /** Registration ids issued by the data file or addRegistration, in order (demo ones excluded). */
    public synchronized List<String> issuedRegistrationIds() {
        List<String> ids = new ArrayList<>();
        for (Registration r : registrations.values()) {
            if (!r.demo) {
                ids.add(r.id);
            }
        }
        return ids;
    }

    /** The registration link query values: tk, op, mail, db and password (null when absent). */
    public synchronized Map<String, String> registrationParams(String registrationId) {
        Registration r = registrations.get(key(registrationId));
        if (r == null) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("tk", r.timekeeper);
        m.put("op", r.operator);
        m.put("mail", r.mail == null ? "user@firm.example" : r.mail);
        m.put("db", r.database);
        m.put("password", r.passwordMode);
        return m;
    }

    public synchronized boolean isRegistered(String registrationId) {
        Registration r = registrations.get(key(registrationId));
        return r != null && r.registered;
    }

    public synchronized boolean isLocked(String registrationId) {
        Registration r = registrations.get(key(registrationId));
        return r != null && r.locked;
    }

    /** The password hash the server holds for the registration, or null. */
    public synchronized String passwordHash(String registrationId) {
        Registration r = registrations.get(key(registrationId));
        return r == null ? null : r.passwordHash;
    }

    /** Lifts a lock set by LockDevice. Returns false for an unknown registration id. */
    public synchronized boolean unlock(String registrationId) {
        Registration r = registrations.get(key(registrationId));
        if (r == null) {
            return false;
        }
        r.locked = false;
        return true;
    }

    /** Locks a registration as LockDevice would. Returns false for an unknown registration id. */
    public synchronized boolean lock(String registrationId) {
        Registration r = registrations.get(key(registrationId));
        if (r == null) {
            return false;
        }
        r.locked = true;
        return true;
    }

    /** Number of entries stored for a database (deleted ones included). */
    public synchronized int entryCount(String database) {
        Database db = databases.get(key(database));
        return db == null ? 0 : db.entries.size();
    }

    /** A copy of the stored entry with that id, or null. */
    public synchronized JsonObject entry(String database, String id) {
        Database db = databases.get(key(database));
        Item it = db == null ? null : db.entries.get(id);
        return it == null ? null : it.json.deepCopy();
    }

    /** A copy of the stored template with that id, or null. */
    public synchronized JsonObject template(String database, String id) {
        Database db = databases.get(key(database));
        Item it = db == null ? null : db.templates.get(id);
        return it == null ? null : it.json.deepCopy();
    }

    /** The current validation ref of a database (0 when unknown). */
    public synchronized long validationRef(String database) {
        Database db = databases.get(key(database));
        return db == null ? 0 : db.valRef;
    }

    // ------------------------------------------------------------------ dispatch

    /**
     * Runs one web method. method is the last path segment; the three header values identify the
     * caller; body is the inflated JSON request.
     */
    public synchronized Reply handle(String method, String dbHeader, String deviceHeader, String regHeader,
                                     JsonObject body) {
        switch (method) {
            case "RegisterDevice":
                return registerDevice(dbHeader, deviceHeader, regHeader, body);
            case "RegisterDeviceDemo":
                return registerDeviceDemo(dbHeader, deviceHeader, regHeader, body);
            case "ConfirmPassword":
                return confirmPassword(deviceHeader, regHeader, body);
            case "ChangePassword":
                return changePassword(deviceHeader, regHeader, body);
            case "LockDevice":
                return lockDevice(deviceHeader, regHeader, body);
            case "AdminUnlock":
                return unlock(firstNonNull(str(body, "registrationid"), regHeader))
                        ? ok() : error(404, "DTE_UNKNOWN_REGISTRATION");
            case "SynchronizeValidation":
            case "SynchronizeEntries":
            case "SearchValidation":
            case "GetValidationForEntries":
                break;
            default:
                return error(404, "DTE_UNKNOWN_METHOD");
        }
        Registration reg = registrations.get(key(regHeader));
        if (reg == null || !reg.registered) {
            return error(403, "DTE_NOT_REGISTERED");
        }
        if (reg.deviceId != null && deviceHeader != null && !reg.deviceId.equalsIgnoreCase(deviceHeader)) {
            return error(403, "DTE_REGISTERED_TO_ANOTHER_DEVICE");
        }
        Database db = databases.get(key(dbHeader));
        if (db == null || !db.alias.equalsIgnoreCase(reg.database)) {
            return error(403, "DTE_WRONG_DATABASE");
        }
        if (reg.locked) {
            return error(423, "DTE_DEVICE_LOCKED");
        }
        if (reg.passwordRequired && reg.passwordHash == null) {
            return error(428, "DTE_PASSWORD_REQUIRED");
        }
        switch (method) {
            case "SynchronizeValidation":
                return synchronizeValidation(reg, db, body);
            case "SynchronizeEntries":
                return synchronizeEntries(reg, db, body);
            case "SearchValidation":
                return searchValidation(reg, db, body);
            default:
                return validationForEntries(reg, db, body);
        }
    }

    // ------------------------------------------------------------------ account methods

    private Reply registerDevice(String dbHeader, String deviceHeader, String regHeader, JsonObject body) {
        String regId = firstNonNull(str(body, "registrationid"), regHeader);
        String deviceId = firstNonNull(str(body, "deviceid"), deviceHeader);
        String password = str(body, "password");
        Registration reg = registrations.get(key(regId));
        if (reg == null || reg.demo) {
            return error(403, "DTE_UNKNOWN_REGISTRATION");
        }
        if (dbHeader != null && !dbHeader.isEmpty() && !dbHeader.equalsIgnoreCase(reg.database)) {
            return error(403, "DTE_WRONG_DATABASE");
        }
        if (deviceId == null || deviceId.isEmpty()) {
            return error(403, "DTE_NO_DEVICE_ID");
        }
        if (password != null) {
            if (reg.passwordHash == null || "RequiredNew".equalsIgnoreCase(reg.passwordMode)) {
                reg.passwordHash = password;          // a new password
            } else if (!reg.passwordHash.equalsIgnoreCase(password)) {
                return status(1, "Password does not match");
            }
        } else if (reg.passwordHash != null && "Required".equalsIgnoreCase(reg.passwordMode)) {
            return status(1, "Password required");
        }
        // Registering (again) binds the registration to this device and lifts a lock.
        reg.registered = true;
        reg.deviceId = deviceId;
        reg.locked = false;
        reg.lastEntryRef = 0;
        return ok();
    }

    private Reply registerDeviceDemo(String dbHeader, String deviceHeader, String regHeader, JsonObject body) {
        String regId = firstNonNull(str(body, "registrationid"), regHeader);
        String deviceId = firstNonNull(str(body, "deviceid"), deviceHeader);
        Database db = databases.get(key(dbHeader));
        if (db == null || db.demo == null) {
            return error(425, "DTE_DEMO_NOT_SUPPORTED");
        }
        if (regId == null || regId.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            return error(403, "DTE_MISSING_IDS");
        }
        Registration reg = registrations.get(key(regId));
        if (reg != null && !reg.demo) {
            return error(403, "DTE_REGISTRATION_IN_USE");
        }
        if (reg == null) {
            reg = new Registration();
            reg.id = regId;
            reg.demo = true;
            registrations.put(key(regId), reg);
        }
        reg.database = db.alias;
        reg.timekeeper = str(db.demo, "timekeeper");
        reg.operator = str(db.demo, "operator");
        reg.registered = true;
        reg.deviceId = deviceId;
        reg.locked = false;
        reg.passwordRequired = false;
        JsonObject o = statusBody(0, "OK");
        o.addProperty("operator", reg.operator);
        o.addProperty("timekeeper", reg.timekeeper);
        return new Reply(200, o);
    }

    /** Account calls (other than registration) need a registered id, from the registered device. */
    private Object accountCaller(String deviceHeader, String regHeader, JsonObject body) {
        Registration reg = registrations.get(key(firstNonNull(str(body, "registrationid"), regHeader)));
        if (reg == null || !reg.registered) {
            return error(403, "DTE_NOT_REGISTERED");
        }
        if (reg.deviceId != null && deviceHeader != null && !reg.deviceId.equalsIgnoreCase(deviceHeader)) {
            return error(403, "DTE_REGISTERED_TO_ANOTHER_DEVICE");
        }
        return reg;
    }

    private Reply confirmPassword(String deviceHeader, String regHeader, JsonObject body) {
        Object caller = accountCaller(deviceHeader, regHeader, body);
        if (caller instanceof Reply) {
            return (Reply) caller;
        }
        Registration reg = (Registration) caller;
        if (reg.locked) {
            return error(423, "DTE_DEVICE_LOCKED");
        }
        String password = str(body, "password");
        if (password == null || password.isEmpty()) {
            return status(1, "Password missing");
        }
        // ConfirmPassword sets a password where none is set; it does not replace one.
        if (reg.passwordHash != null && !reg.passwordHash.equalsIgnoreCase(password)) {
            return status(1, "A password is already set");
        }
        reg.passwordHash = password;
        return ok();
    }

    private Reply changePassword(String deviceHeader, String regHeader, JsonObject body) {
        Object caller = accountCaller(deviceHeader, regHeader, body);
        if (caller instanceof Reply) {
            return (Reply) caller;
        }
        Registration reg = (Registration) caller;
        if (reg.locked) {
            return error(423, "DTE_DEVICE_LOCKED");
        }
        if (reg.passwordHash == null) {
            return error(428, "DTE_PASSWORD_REQUIRED");
        }
        String oldPassword = str(body, "oldpassword");
        String newPassword = str(body, "newpassword");
        if (oldPassword == null || !reg.passwordHash.equalsIgnoreCase(oldPassword)) {
            return status(1, "Old password does not match");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return status(1, "New password missing");
        }
        reg.passwordHash = newPassword;
        return ok();
    }

    private Reply lockDevice(String deviceHeader, String regHeader, JsonObject body) {
        Object caller = accountCaller(deviceHeader, regHeader, body);
        if (caller instanceof Reply) {
            return (Reply) caller;
        }
        ((Registration) caller).locked = true;
        return ok();
    }

    // ------------------------------------------------------------------ validation

    private Reply synchronizeValidation(Registration reg, Database db, JsonObject body) {
        long valref = body.has("valref") && !body.get("valref").isJsonNull() ? body.get("valref").getAsLong() : -1;
        if (body.has("narrativecodes") && body.get("narrativecodes").isJsonArray()) {
            for (JsonElement el : body.getAsJsonArray("narrativecodes")) {
                if (el.isJsonObject()) {
                    storeNarrative(db, el.getAsJsonObject());
                }
            }
        }
        boolean all = valref <= 0 || valref > db.valRef;
        JsonArray out = new JsonArray();
        for (Record rec : db.validation) {
            if ((all || rec.ref > valref) && visible(reg, rec.element) && (!all || !isDeletion(rec.element))) {
                out.add(forDevice(reg, rec.element));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("valref", db.valRef);   // must come first: the client reads a number first
        o.add("validation", out);
        return new Reply(200, o);
    }

    /** An uploaded narrative code becomes an nc / pnc element with a new validation ref. */
    private void storeNarrative(Database db, JsonObject n) {
        String id = str(n, "id");
        if (id == null || id.isEmpty()) {
            return;
        }
        boolean isPrivate = n.has("isprivate") && n.get("isprivate").isJsonPrimitive() && n.get("isprivate").getAsBoolean();
        boolean delete = n.has("tobedeleted") && n.get("tobedeleted").isJsonPrimitive() && n.get("tobedeleted").getAsBoolean();
        JsonObject element = new JsonObject();
        element.addProperty("type", isPrivate ? "pnc" : "nc");
        element.addProperty("id", id);
        element.addProperty("list", str(n, "owner"));
        if (!delete) {
            element.addProperty("name", id);   // a non-null name keeps it; none marks it deleted
        }
        String text = str(n, "narrative");
        element.addProperty("note", text == null ? "" : text);
        put(db, new Record(recordKey(element), db.valRef + 1, element));
    }

    private Reply searchValidation(Registration reg, Database db, JsonObject body) {
        int limit = body.has("searchlimit") ? body.get("searchlimit").getAsInt() : DEFAULT_SEARCH_LIMIT;
        if (limit <= 0) {
            limit = DEFAULT_SEARCH_LIMIT;
        }
        int page = body.has("searchpage") ? Math.max(0, body.get("searchpage").getAsInt()) : 0;
        boolean related = !body.has("sendrelatedvalidation") || body.get("sendrelatedvalidation").getAsBoolean();
        Set<Record> found = new LinkedHashSet<>();
        JsonArray filters = body.has("filters") && body.get("filters").isJsonArray() ? body.getAsJsonArray("filters") : new JsonArray();
        for (Record rec : db.validation) {
            if (isDeletion(rec.element) || !visible(reg, rec.element)) {
                continue;
            }
            for (JsonElement f : filters) {
                if (f.isJsonObject() && matches(rec.element, f.getAsJsonObject())) {
                    found.add(rec);
                    break;
                }
            }
        }
        List<Record> hits = new ArrayList<>(found);
        int from = Math.min(hits.size(), page * limit);
        int to = Math.min(hits.size(), from + limit);
        JsonArray out = new JsonArray();
        JsonArray rel = new JsonArray();
        Set<Record> relatedSeen = new LinkedHashSet<>();
        for (Record rec : hits.subList(from, to)) {
            out.add(forDevice(reg, rec.element));
            if (related) {
                Record parent = parentOf(db, rec.element);
                if (parent != null && !found.contains(parent) && relatedSeen.add(parent)) {
                    rel.add(forDevice(reg, parent.element));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("searchpage", page);   // number, name, value, name: the client skips these two pairs
        o.addProperty("searchlimit", limit);
        o.add("validation", out);
        o.add("relatedvalidation", rel);
        return new Reply(200, o);
    }

    /** One search filter: fieldkey (element type), list, contains, startwith; all given ones must hold. */
    private static boolean matches(JsonObject element, JsonObject filter) {
        String type = str(element, "type");
        String fieldkey = str(filter, "fieldkey");
        if (fieldkey != null) {
            if (!fieldkey.equalsIgnoreCase(type)) {
                return false;
            }
        } else if (!type.equals("cl") && !type.equals("ma") && !type.equals("nc") && !type.equals("pnc")
                && !type.matches("u\\d{1,2}")) {
            return false;
        }
        String list = str(filter, "list");
        if (list != null && !list.equalsIgnoreCase(str(element, "list"))) {
            return false;
        }
        String contains = lower(str(filter, "contains"));
        if (contains != null && !contains.isEmpty()) {
            if (!lowerOrEmpty(str(element, "id")).contains(contains) && !lowerOrEmpty(str(element, "name")).contains(contains)
                    && !lowerOrEmpty(str(element, "note")).contains(contains)) {
                return false;
            }
        }
        String start = lower(str(filter, "startwith"));
        if (start != null && !start.isEmpty()) {
            if (!lowerOrEmpty(str(element, "id")).startsWith(start) && !lowerOrEmpty(str(element, "name")).startsWith(start)) {
                return false;
            }
        }
        return true;
    }

    /** The client of a matter, or the user field (l<N>) of a user field value (u<N>). */
    private static Record parentOf(Database db, JsonObject element) {
        String type = str(element, "type");
        String list = str(element, "list");
        if (list == null) {
            return null;
        }
        String parentType;
        if (type.equals("ma")) {
            parentType = "cl";
        } else if (type.matches("u\\d{1,2}")) {
            parentType = "l" + type.substring(1);
        } else {
            return null;
        }
        for (Record rec : db.validation) {
            if (parentType.equals(str(rec.element, "type")) && list.equalsIgnoreCase(str(rec.element, "id"))
                    && !isDeletion(rec.element)) {
                return rec;
            }
        }
        return null;
    }

    private Reply validationForEntries(Registration reg, Database db, JsonObject body) {
        Set<Record> found = new LinkedHashSet<>();
        JsonArray ids = body.has("entries") && body.get("entries").isJsonArray() ? body.getAsJsonArray("entries") : new JsonArray();
        for (JsonElement idEl : ids) {
            if (!idEl.isJsonPrimitive()) {
                continue;
            }
            String id = idEl.getAsString();
            Item it = db.entries.get(id);
            if (it == null) {
                it = db.templates.get(id);
            }
            if (it == null || !visible(reg, it)) {
                continue;
            }
            String client = str(it.json, "client");
            String matter = str(it.json, "matter");
            for (Record rec : db.validation) {
                String type = str(rec.element, "type");
                if (isDeletion(rec.element)) {
                    continue;
                }
                if (type.equals("cl") && client != null && client.equalsIgnoreCase(str(rec.element, "id"))) {
                    found.add(rec);
                } else if (type.equals("ma") && matter != null && matter.equalsIgnoreCase(str(rec.element, "id"))
                        && (client == null || client.equalsIgnoreCase(str(rec.element, "list")))) {
                    found.add(rec);
                    Record parent = parentOf(db, rec.element);
                    if (parent != null) {
                        found.add(parent);
                    }
                }
            }
        }
        JsonArray out = new JsonArray();
        for (Record rec : found) {
            out.add(forDevice(reg, rec.element));
        }
        JsonObject o = new JsonObject();
        o.add("validation", out);
        return new Reply(200, o);
    }

    // ------------------------------------------------------------------ entries and templates

    private Reply synchronizeEntries(Registration reg, Database db, JsonObject body) {
        long known = body.has("entryref") && !body.get("entryref").isJsonNull()
                ? body.get("entryref").getAsLong() : reg.lastEntryRef;
        if (known > db.entrySerial) {
            known = 0;   // a ref this server never gave (e.g. it restarted): send everything
        }
        Set<String> postedEntries = storeItems(reg, db, body, "entries", db.entries);
        Set<String> postedTemplates = storeItems(reg, db, body, "templates", db.templates);
        if (db.entrySerial <= 0) {
            JsonObject o = new JsonObject();
            o.addProperty("entryref", 0);   // nothing stored: the client then reads no arrays
            return new Reply(200, o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("entryref", db.entrySerial);
        o.add("entries", changed(reg, db.entries, known, postedEntries));
        o.add("templates", changed(reg, db.templates, known, postedTemplates));
        reg.lastEntryRef = db.entrySerial;
        return new Reply(200, o);
    }

    /** Stores the posted objects under their ids with a new entry ref; returns the ids stored. */
    private Set<String> storeItems(Registration reg, Database db, JsonObject body, String name, Map<String, Item> into) {
        Set<String> ids = new LinkedHashSet<>();
        if (!body.has(name) || !body.get(name).isJsonArray()) {
            return ids;
        }
        for (JsonElement el : body.getAsJsonArray(name)) {
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject json = el.getAsJsonObject().deepCopy();
            String id = str(json, "id");
            if (id == null || id.isEmpty()) {
                continue;
            }
            long serial = ++db.entrySerial;
            json.addProperty("autoref", serial);
            normalizeUserFields(db, json);
            into.remove(id);
            into.put(id, new Item(json, serial, reg.id));
            ids.add(id);
        }
        return ids;
    }

    /** Items posted now, plus the visible ones stored after ref known (no deleted ones on a full download). */
    private JsonArray changed(Registration reg, Map<String, Item> items, long known, Set<String> posted) {
        List<Item> list = new ArrayList<>();
        for (Item it : items.values()) {
            boolean deleted = it.json.has("deleted") && it.json.get("deleted").isJsonPrimitive()
                    && it.json.get("deleted").getAsBoolean();
            if (posted.contains(str(it.json, "id"))
                    || (visible(reg, it) && (known > 0 ? it.serial > known : !deleted))) {
                list.add(it);
            }
        }
        list.sort(Comparator.comparingLong(it -> it.serial));
        JsonArray out = new JsonArray();
        for (Item it : list) {
            out.add(it.json.deepCopy());
        }
        return out;
    }

    /**
     * The client uploads a user field value by its id but reads it back as the value's key
     * (id + list + level): turn ids the validation data knows into that key.
     */
    private static void normalizeUserFields(Database db, JsonObject json) {
        if (!json.has("userfields") || !json.get("userfields").isJsonObject()) {
            return;
        }
        JsonObject ufs = json.getAsJsonObject("userfields");
        for (Map.Entry<String, JsonElement> e : ufs.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) {
                continue;
            }
            String level = e.getKey();
            String value = e.getValue().getAsString();
            for (Record rec : db.validation) {
                if (level.equalsIgnoreCase(str(rec.element, "type")) && value.equals(str(rec.element, "id"))) {
                    String list = str(rec.element, "list");
                    e.setValue(new JsonPrimitive(value + (list == null ? "" : list) + level));
                    break;
                }
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Adds or replaces a validation element; the database's validation ref follows the newest. */
    private static void put(Database db, Record rec) {
        db.validation.removeIf(r -> r.key.equals(rec.key));
        db.validation.add(rec);
        db.valRef = Math.max(db.valRef, rec.ref);
    }

    private static String recordKey(JsonObject element) {
        String type = str(element, "type");
        if ("nc".equals(type) || "pnc".equals(type)) {
            type = "narrative";   // the client keys both by id/list
        }
        return type + "|" + str(element, "id") + "|" + lower(str(element, "list"));
    }

    /** Private narrative codes go only to their owner (the device's timekeeper or operator). */
    private static boolean visible(Registration reg, JsonObject element) {
        if (!"pnc".equals(str(element, "type"))) {
            return true;
        }
        String owner = str(element, "list");
        return owner == null || owner.equalsIgnoreCase(reg.timekeeper) || owner.equalsIgnoreCase(reg.operator);
    }

    /** Entries and templates: the uploader's, or those of the device's operator or timekeeper (demo: own only). */
    private static boolean visible(Registration reg, Item it) {
        if (reg.id.equalsIgnoreCase(it.uploadedBy)) {
            return true;
        }
        if (reg.demo) {
            return false;
        }
        String op = str(it.json, "operator");
        String tk = str(it.json, "timekeeper");
        return (op != null && op.equalsIgnoreCase(reg.operator)) || (tk != null && tk.equalsIgnoreCase(reg.timekeeper));
    }

    /** An element without a name tells the client to delete it (colours and translations excepted). */
    private static boolean isDeletion(JsonObject element) {
        String type = str(element, "type");
        if ("color".equals(type) || "tr".equals(type)) {
            return false;
        }
        return !element.has("name") || element.get("name").isJsonNull();
    }

    /** The element as sent to this device: the passwordrequired setting follows the registration. */
    private static JsonObject forDevice(Registration reg, JsonObject element) {
        JsonObject copy = element.deepCopy();
        if ("settings".equals(str(copy, "type")) && "passwordrequired".equalsIgnoreCase(str(copy, "id"))) {
            copy.addProperty("name", reg.passwordRequired ? "y" : "n");
        }
        return copy;
    }

    private static String setting(Database db, String id) {
        for (Record rec : db.validation) {
            if ("settings".equals(str(rec.element, "type")) && id.equalsIgnoreCase(str(rec.element, "id"))) {
                return str(rec.element, "name");
            }
        }
        return null;
    }

    private static Reply ok() {
        return status(0, "OK");
    }

    /** HTTP 200 with a body statuscode (0 = OK, 1 = password does not match). */
    private static Reply status(int statusCode, String message) {
        return new Reply(200, statusBody(statusCode, message));
    }

    /** An error status; the body repeats it, since account calls take their status from the body. */
    static Reply error(int httpStatus, String reason) {
        return new Reply(httpStatus, statusBody(httpStatus, reason));
    }

    private static JsonObject statusBody(int statusCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statuscode", statusCode);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject obj(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonObject() ? o.getAsJsonObject(name) : null;
    }

    static String str(JsonObject o, String name) {
        if (o == null || !o.has(name)) {
            return null;
        }
        JsonElement e = o.get(name);
        return e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String key(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    private static String lowerOrEmpty(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }
}

package com.pelvalix.webservice;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.DemoParamsResponse;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.SearchValidation;
import com.pelvalix.entities.ServiceOperationResponse;
import com.pelvalix.entities.SyncParameter;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class handle the serialize and deserialized object 
 * for requests and response of the service
 */
public class ParserManager {
	
	private static final String TAG = "ParserManager";
	/**
	 * The pattern has no zone field; the zone is set on each formatter from ServerSettingsManager.
	 */
	private static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	private static final String FILTERS = "filters";
	private static final String SEARCHLIMIT = "searchlimit";
	private static final int SEARCH_LIMIT = 30;
	
	private static final String VAL_REF = "valref";
	private static final String NARRATIVE_CODE = "narrativecodes";
	private static final String RECENTDAYS = "recentdays";
	
	private Gson gson = null;
	
	private final String REGISTRATION_ID = "registrationid";
	private final String DEVICE_ID = "deviceid";
	private final String PASSWORD = "password";
	private final String NEW_PASS = "newpassword";
	private final String OLD_PASS = "oldpassword";
	
	private int millisecond = 1000;
	
	public ParserManager()
	{
		GsonBuilder gsonbuilder=new GsonBuilder();
		// This format only affects Gson's own Date serialization. Dates built into JsonObjects
		// here are already strings from getStringByDate.
		gsonbuilder.setDateFormat(DATEFORMAT);
		gson = gsonbuilder.create();

	}
	
	/**
	 * Reads statuscode and message from a JSON object. Returns null if the stream cannot be
	 * wrapped or any IOException occurs, including malformed JSON.
	 */
	public ServiceOperationResponse parseAccountOperationResponse(InputStream inputstream)
	{
		ServiceOperationResponse informedResponse = null;
		
		JsonReader jReader;
		try {
			jReader = new JsonReader(new InputStreamReader(inputstream, "UTF-8"));
		} catch (Exception e) {
			Logger.getLogger().error(TAG, e);
			return informedResponse;
		}
		
		try
		{
			ServiceOperationResponse parsedResponse = new ServiceOperationResponse();
			
			jReader.beginObject();
			while(jReader.hasNext())
			{
				String key = jReader.nextName();
				
				if(key.equalsIgnoreCase("statuscode"))
				{
					if(!peekValueIsNull(jReader))
					{
						parsedResponse.setStatusCode(jReader.nextInt());
					}
					else
					{
						// A JSON null must still be consumed, or the next nextName() would fail.
						jReader.skipValue();
					}
				}
				else if(key.equalsIgnoreCase("message"))
				{
					if(!peekValueIsNull(jReader))
					{
						parsedResponse.setMessage(jReader.nextString());
					}
					else
					{
						jReader.skipValue();
					}
				}
				else
				{
					// Unknown keys are skipped so extra server fields do not break parsing.
					jReader.skipValue();
				}
			}
			// only a completely read response is returned
			informedResponse = parsedResponse;
		}
		catch (IOException ioexeception) {
			Logger.getLogger().error(TAG, ioexeception);
		}
		return informedResponse;
	}
	
	/**
	 * Same contract as parseAccountOperationResponse, with operator and timekeeper added.
	 */
	public DemoParamsResponse parseDemoParamsResponse(InputStream inputstream)
	{
		DemoParamsResponse informedResponse = null;
		
		JsonReader jReader;
		try {
			jReader = new JsonReader(new InputStreamReader(inputstream, "UTF-8"));
		} catch (Exception e) {
			Logger.getLogger().error(TAG, e);
			return informedResponse;
		}
		
		try
		{
			DemoParamsResponse parsedResponse = new DemoParamsResponse();
			
			jReader.beginObject();
			while(jReader.hasNext())
			{
				String key = jReader.nextName();
				
				if(key.equalsIgnoreCase("statuscode"))
				{
					if(!peekValueIsNull(jReader))
					{
						parsedResponse.setStatusCode(jReader.nextInt());
					}
					else
					{
						jReader.skipValue();
					}
				}
				else if(key.equalsIgnoreCase("message"))
				{
					if(!peekValueIsNull(jReader))
					{
						parsedResponse.setMessage(jReader.nextString());
					}
					else
					{
						jReader.skipValue();
					}
				}
				else if(key.equalsIgnoreCase("operator"))
				{
					if(!peekValueIsNull(jReader))
					{
						parsedResponse.setOperator(jReader.nextString());
					}
					else
					{
						jReader.skipValue();
					}
				}
				else if(key.equalsIgnoreCase("timekeeper"))
				{
					if(!peekValueIsNull(jReader))
					{
						parsedResponse.setTimekeeper(jReader.nextString());
					}
					else
					{
						jReader.skipValue();
					}
				}
				else
				{
					jReader.skipValue();
				}
			}
			// only a completely read response is returned
			informedResponse = parsedResponse;
		}
		catch (IOException ioexeception)
		{
			Logger.getLogger().error(TAG, ioexeception);
		}
		return informedResponse;
	}

	/**
	 * Request builders return null and log when a required field is null. Callers must handle a
	 * null result.
	 */
	public String getConfirmPasswordJsonRequest(String registrationId, String password)
	{
		String json = null;
		JsonObject jobject = new JsonObject();
		if(registrationId != null)
			jobject.addProperty(REGISTRATION_ID, registrationId);
		if(password != null)
			jobject.addProperty(PASSWORD, password);
		if(jobject.has(REGISTRATION_ID) && jobject.has(PASSWORD))
			json = jobject.toString();
		else
			Logger.getLogger().error(TAG, "getConfirmPasswordJsonRequest: some fields are null");

		return json;
	}
	
	public String getChangePaswordJsonRequest(String registrationId, String oldPassword, String newPassword)
	{
		String json = null;
		JsonObject jobject = new JsonObject();
		if(registrationId != null)
			jobject.addProperty(REGISTRATION_ID, registrationId);
		if(oldPassword != null)
			jobject.addProperty(OLD_PASS, oldPassword);
		if(newPassword != null)
			jobject.addProperty(NEW_PASS, newPassword);
		if(jobject.has(REGISTRATION_ID) && jobject.has(OLD_PASS) && jobject.has(NEW_PASS))
			json = jobject.toString();
		else
			Logger.getLogger().error(TAG, "getConfirmPasswordJsonRequest: some fields are null");

		return json;
	}
	
	public String getLockingJsonRequest(String registrationId)
	{
		String json = null;
		JsonObject jobject = new JsonObject();
		if(registrationId != null)
			jobject.addProperty(REGISTRATION_ID, registrationId);
		if(jobject.has(REGISTRATION_ID))
			json = jobject.toString();
		else
			Logger.getLogger().error(TAG, "getConfirmPasswordJsonRequest: some fields are null");

		return json;
	}
	
	public String getDemoParamsRequest(String registrationId, String deviceId)
	{
		String json = null;
		JsonObject jobject = new JsonObject();
		if(deviceId != null)
			jobject.addProperty(DEVICE_ID, deviceId);
		if(registrationId != null)
			jobject.addProperty(REGISTRATION_ID, registrationId);
		if(jobject.has(REGISTRATION_ID) && jobject.has(DEVICE_ID))
			json = jobject.toString();
		else
			Logger.getLogger().error(TAG, "getDemoParamsRequest: some fields are null");

		return json;
	}
	
	public String getRegistrationJsonRequest(String registrationId, String deviceId, String password)
	{
		String json = null;
		JsonObject jobject = new JsonObject();
		if(registrationId != null)
			jobject.addProperty(REGISTRATION_ID, registrationId);
		if(deviceId != null)
			jobject.addProperty(DEVICE_ID, deviceId);
		if(password != null)
			jobject.addProperty(PASSWORD, password);
		// Password is optional for registration; only registrationId and deviceId are required.
		if(jobject.has(REGISTRATION_ID) && jobject.has(DEVICE_ID))
			json = jobject.toString();
		else
			Logger.getLogger().error(TAG, "getConfirmPasswordJsonRequest: some fields are null");

		return json;
	}
	
	/**
	 * parse search json request
	 * @param search
	 * @return JsonObject
	 */
	public JsonObject parseToJsonSearchObject(SearchValidation search)
	{
		JsonObject jobject = new JsonObject();
		
		if(search.getContains() != null)
			jobject.addProperty("contains", search.getContains());
		if(search.getList() != null)
			jobject.addProperty("list", search.getList());
		if(search.getStartwith() != null)
			jobject.addProperty("startwith", search.getStartwith());
		// fieldkey is always written, as JSON null when absent; the other filters are left out
		// when null.
		jobject.addProperty("fieldkey", search.getFieldkey());
		
		return jobject;
	}
	
	/**
	 * parse list of entry ids to a Json object holding an entries array
	 * @param list of entry ids
	 * @return Json string
	 */
	public String parseEntriesIdToJsonArray(List<String> list)
	{
		JsonObject jobject = new JsonObject();
		JsonArray jArray = new JsonArray();
		// A null or empty list yields "{}" with no "entries" key.
		if(list != null && list.size() > 0)
		{
			for(String item : list)
			{
				JsonPrimitive jItem = new JsonPrimitive(item);
				jArray.add(jItem);
			}
			jobject.add("entries", jArray);
		}
		
		return jobject.toString();
	}
	
	/**
	 * parse a list of search to a Json request with a filters array
	 * @param searchList
	 * @return Json string
	 */
	public String parseToJsonSearchObject(List<SearchValidation> searchList)
	{
		JsonObject jobject = new JsonObject();
		
		JsonArray jArraySearch = new JsonArray();
		
		// searchList must not be null; an empty list sends an empty filters array.
		for(SearchValidation search: searchList)
		{
			jArraySearch.add(parseToJsonSearchObject(search));
		}
		jobject.add(FILTERS, jArraySearch);
		jobject.addProperty(SEARCHLIMIT, SEARCH_LIMIT);
		// Always asks for the first page of at most SEARCH_LIMIT (30) results.
		jobject.addProperty("searchpage", 0);
		jobject.addProperty("sendrelatedvalidation", true);
		return jobject.toString();
	}
		
	
	/**
	 * Create and Entry Json object
	 * @param entry
	 * @return JsonObject entry
	 */
	private JsonObject parseToJsonObject(Entry entry)
	{
		// Building the JSON also writes the entry's intervals to the database, so serializing an
		// entry is not read-only and repeats that write on every call.
		EntryIntervalParser entryParser = new EntryIntervalParser(entry);
		entryParser.saveIntervalsToDB(entryParser.getListIntervals());
		JsonObject jEntry = new JsonObject();
		
		jEntry.addProperty("id", entry.getId());
		
		jEntry.addProperty("application", entry.getApplication());
		
		Client client = entry.getClientRef();
		
		if(client != null)
		{
			if(client.isLocal())
			{
				// A local client is sent as "id:name", for example "7:Smith". A server-known
				// client is sent by id alone. Matter below follows the same rule.
				jEntry.addProperty("client", String.format("%s:%s", client.getId(), client.getName()));
			}
			else
			{
				jEntry.addProperty("client", client.getId());
			}
		}
		
		
		jEntry.addProperty("convertdate", getStringByDate(entry.getConvertDate(), true));
		
		jEntry.addProperty("converted", entry.isConverted());
		
		jEntry.addProperty("autoref", entry.getAutoRef());
		
		if(entry.getBillable() != null && entry.getBillable().getId() != null)
			jEntry.addProperty("billable", entry.getBillable().getId());

		jEntry.addProperty("createdintimesaver", entry.isCreatedInTimesaver());
		
		jEntry.addProperty("deleted", entry.isDeleted());
		
		jEntry.addProperty("entrydate", getStringByDate(entry.getEntryDate(), true));
		
		jEntry.addProperty("intervals", entry.getIntervals());
		//get matter ref
		Matter matter = entry.getMatter();
		
		if(matter != null)
		{
			if(matter.isIsLocal())
			{
				jEntry.addProperty("matter", String.format("%s:%s", matter.getId(), matter.getName()));
			}
			else
			{
				jEntry.addProperty("matter", matter.getId());
			}
		}
		
		jEntry.addProperty("modifydate", getStringByDate(entry.getModifyDate(), true));
		
		if(entry.getNarrative() != null)
			jEntry.addProperty("narrative", entry.getNarrative().replaceAll("\\r\\n|\\r|\\n", "<br>"));
		
		// The stored amount is divided by 1000 before sending. For example, 90000 is sent as 90.
		jEntry.addProperty("amount", entry.getAmount()/millisecond);
		
		jEntry.addProperty("originapplication", entry.getOriginapplication());
		
		if(entry.getOperator() != null)
			jEntry.addProperty("operator", entry.getOperator().getId());
		
		jEntry.addProperty("releasable", entry.isReleasable());
		
		jEntry.addProperty("released", entry.isReleased());
		
		jEntry.addProperty("releasedate", getStringByDate(entry.getRealizedDate(), true));
		
		if(entry.getStatus() != null)
			jEntry.addProperty("status", entry.getStatus());
		
		if(entry.getLastModifiedBy() != null && entry.getLastModifiedBy().getId() != null)
			jEntry.addProperty("lastmodifiedby", entry.getLastModifiedBy().getId());
		
		if(entry.getVersion() != null)
			jEntry.addProperty("version", entry.getVersion());
		
		if(entry.getTimekeeper() != null)
			jEntry.addProperty("timekeeper", entry.getTimekeeper().getId());

		JsonObject ufArray = new JsonObject();
		
		for(UserFieldValueCollection item:entry.getUserFieldValuesCollection())
		{
			UserFieldValue value = item.getUserFieldValue();
			if(value != null)
			{
				try {
					// The value is reloaded from the database before its level and id are read. On
					// SQLException the error is logged and the in-memory values are used.
					DatabaseHelper.getHelper().getUserFieldValueDAO().refresh(value);
				} catch (SQLException e) {
					Logger.getLogger().error(TAG, e);
				}
				
				// When the refresh leaves no level, the value falls back to its PId and the
				// collection item's level. It is sent only if both level and id end up non-null.
				if(value.getLevel() == null)
				{
					value.setId(value.getPId());
					value.setLevel(item.getLevel());
				}
					
				if(value.getLevel() != null && value.getId() != null)
				{
					// Values are keyed by level, so a later value with the same level replaces the
					// earlier one in the object.
					ufArray.addProperty(item.getUserFieldValue().getLevel(), item.getUserFieldValue().getId());
				}
			}
		}
		jEntry.add("userfields", ufArray);
		
		jEntry.addProperty("workdate", getStringByDate(entry.getWorkdate(), false));
		
		return jEntry;
	}
	
	/**
	 * Create an entry template to Json
	 * @param template
	 * @return Entry Template as Json string
	 */
	public String parseEntryTemplte(EntryTemplate template)
	{
		return parseToJsonObject(template).toString();
	}
	
	/**
	 * Create a list of Entry Templates 
	 * @param listTemplate
	 * @return List of Entry Templates in Json array
	 */
	public JsonArray parseEntryTemplates(List<EntryTemplate> listTemplate)
	{
		JsonArray entryTemplateArray = null;
		// Returns null, not an empty array, for a null or empty list.
		if(listTemplate != null && listTemplate.size() > 0)
		{
			entryTemplateArray = new JsonArray();
			for(EntryTemplate entryTemplate: listTemplate)
			{
				entryTemplateArray.add(parseToJsonObject(entryTemplate));
			}
		}
		return entryTemplateArray;
	}
	
	private JsonObject parseToJsonObject(EntryTemplate template)
	{
		JsonObject jEntry = new JsonObject();
		
		jEntry.addProperty("id", template.getId());
		
		jEntry.addProperty("application", template.getApplication());
		
		Client client = template.getClientRef();
		
		if(client != null)
		{
			if(client.isLocal())
			{
				jEntry.addProperty("client", String.format("%s:%s", client.getId(), client.getName()));
			}
			else
			{
				jEntry.addProperty("client", client.getId());
			}
		}
		//get matter ref
		Matter matter = template.getMatter();
		
		if(matter != null)
		{
			if(matter.isIsLocal())
			{
				jEntry.addProperty("matter", String.format("%s:%s", matter.getId(), matter.getName()));
			}
			else
			{
				jEntry.addProperty("matter", matter.getId());
			}
		}
		
		jEntry.addProperty("caption", template.getCaption());
		
		jEntry.addProperty("group", template.getGroup());
		
		jEntry.addProperty("autoref", template.getAutoRef());
		
		if(template.getBillable() != null && template.getBillable().getId() != null)
			jEntry.addProperty("billable", template.getBillable().getId());
		
		jEntry.addProperty("nickname", template.getNickname());
		
		jEntry.addProperty("color", template.getColor());
		
		jEntry.addProperty("convertdate", getStringByDate(template.getConvertDate(), true));
		
		jEntry.addProperty("converted", template.isConverted());
		
		jEntry.addProperty("createdintimesaver", template.isCreatedInTimesaver());
		
		jEntry.addProperty("deleted", template.isDeleted());
		
		jEntry.addProperty("entrydate", getStringByDate(template.getEntryDate(), true));
				
		jEntry.addProperty("intervals", template.getIntervals());
		
		jEntry.addProperty("modifydate", getStringByDate(template.getModifyDate(), true));
		
		// Unlike an entry, a template always sends "narrative", as an empty string when it has
		// none.
		jEntry.addProperty("narrative", (template.getNarrative() != null ? template.getNarrative().replaceAll("\\r\\n|\\r|\\n", "<br>") : ""));
		
		jEntry.addProperty("originapplication", template.getOriginapplication());
		
		if(template.getOperator() != null)
			jEntry.addProperty("operator", template.getOperator().getId());
		
		jEntry.addProperty("releasable", template.isReleasable());
		
		jEntry.addProperty("released", template.isReleased());
		
		jEntry.addProperty("releasedate", getStringByDate(template.getRealizedDate(), true));
		
		// addProperty with a null String adds JSON null, so "status" is always present for
		// templates. For entries it is omitted when null.
		jEntry.addProperty("status", template.getStatus());
		
		if(template.getTimekeeper() != null)
			jEntry.addProperty("timekeeper", template.getTimekeeper().getId());
		
		//userfields fields
		if(template.getUserFieldValueCollection() != null)
		{
			JsonObject ufArray = new JsonObject();
			for(UserFieldValueCollection item:template.getUserFieldValueCollection())
			{
				try {
					DatabaseHelper.getHelper().getUserFieldValueDAO().refresh(item.getUserFieldValue());
				} catch (SQLException e) {
					Logger.getLogger().error(TAG, e);
				}	
				if(item.getUserFieldValue().getLevel() != null)
					ufArray.addProperty(item.getUserFieldValue().getLevel(), item.getUserFieldValue().getId());
			}
			jEntry.add("userfields",  ufArray);
		}
		
		jEntry.addProperty("workdate", getStringByDate(template.getWorkdate(), false));
		
		return jEntry;
	}
	
	/**
	 * Create a entry object to Json
	 * @param entry
	 * @return Entry as Json string
	 */
	public String parseEntryToJson(Entry entry)
	{
		JsonObject jEntry = parseToJsonObject(entry);
		return gson.toJson(jEntry);
	}
	
	/**
	 * Create an Json object with list of entries and list of templates
	 * @param listEntry
	 * @param listTemplate
	 * @return Json string with a list of entries and list of templates
	 */
	public String parseEntriesWithEntryTemplate(List<Entry> listEntry, List<EntryTemplate> listTemplate)
	{
		JsonObject jobject = new JsonObject();
		// entryref is sent only together with entries, and is -1 when no sync parameter exists.
		if(listEntry != null && listEntry.size() > 0)
		{
			jobject.add("entries",  parseListEntries(listEntry));
			jobject.addProperty("entryref", getAutoref());
		}
		if(listTemplate != null && listTemplate.size() > 0)
		{
			jobject.add("templates",  parseEntryTemplates(listTemplate));
		}
		return jobject.toString();
	}
	
	public JsonObject parseNarrativeToJsonObject(Narrative narrative)
	{
		JsonObject jNarrative = new JsonObject();
		jNarrative.addProperty("id", narrative.getId());
		jNarrative.addProperty("isprivate", narrative.isPrivate());
		jNarrative.addProperty("narrative", narrative.getNote() != null ? narrative.getNote().replaceAll("\\r\\n|\\r|\\n", "<br>"):"");
		jNarrative.addProperty("tobedeleted", narrative.isDelete());
		jNarrative.addProperty("owner", narrative.getList());
		return jNarrative;
	}
	
	public String parseNarrativeToJsonString(Narrative narrative)
	{
		return parseNarrativeToJsonObject(narrative).toString();
	}

	public String parseNarrativeToJsonObject(List<Narrative> narrativeList)
	{
		
		JsonObject jobject = new JsonObject();
		JsonArray listNarratives = new JsonArray();
		for(Narrative narrative: narrativeList)
		{
			listNarratives.add(parseNarrativeToJsonObject(narrative));
		}
		SyncParameter valRef= null;
		try {
			valRef = DatabaseHelper.getHelper().getSyncParameterDao().getSyncParam();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
			e.printStackTrace();
		}
		// A missing sync parameter or a database error sends valref -1.
		if(valRef != null)
			jobject.addProperty(VAL_REF, valRef.getValidationAutoRef());
		else
			jobject.addProperty(VAL_REF, -1);
		jobject.add(NARRATIVE_CODE,  listNarratives);	
		jobject.addProperty(RECENTDAYS,  60);	
		return jobject.toString();
	}
	
	/**
	 * gets the sync parameter entry autoref if exist
	 * defaults to -1
	 * @return
	 */
	private long getAutoref()
	{
		// -1 is returned when no sync parameter is stored or the query fails.
		long autoRef = -1;

		SyncParameter valRef;
		try {
			valRef = DatabaseHelper.getHelper().getSyncParameterDao().getSyncParam();
			if(valRef != null)
				autoRef = valRef.getEntryAutoRef();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}

		return autoRef;
	}
	
	/**
	 * gets a list of entries to json array
	 * @param listEntries
	 * @return Json array of entries
	 */
	private JsonArray parseListEntries(List<Entry> listEntries)
	{
		JsonArray entries = new JsonArray();
		for(Entry item: listEntries)
		{
			entries.add(parseToJsonObject(item));
		}
		return entries;
	}
	
	private static boolean peekValueIsNull(JsonReader reader)
	{
		boolean isNull = false;
		
		try {
			// An IOException while peeking is logged and reported as non-null, so the caller's
			// next read hits the error.
			if(reader.peek() == JsonToken.NULL)
				isNull = true;
		} catch (IOException e) {
			Logger.getLogger().error(TAG, e);
		}
		
		return isNull;
	}
	
	private boolean peekValueIsNull(JsonReader reader, boolean showError)
	{
		boolean isNull = false;
		
		try {
			if(reader.peek() == JsonToken.NULL)
				isNull = true;
		} catch (IOException e) {
			if(showError)
				Logger.getLogger().error(TAG, e);
		}
		
		return isNull;
	}

	private String getStringByDate(Date date, boolean withTime)
	{
		// A null date is replaced by the DateUtil default, so every date field is always sent as a
		// string.
		if(date == null)
			date = DateUtil.getDefaultDate();
		SimpleDateFormat dateFormat = null;
		
		if(withTime)
		{
			// A new SimpleDateFormat is made on each call because instances are not thread-safe
			// and must not be shared.
			dateFormat = new SimpleDateFormat(DATEFORMAT);
			dateFormat.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			return dateFormat.format(cal.getTime());  
		}
		else
		{
			dateFormat = new SimpleDateFormat(DATEFORMAT);
			dateFormat.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// Hour, minute and second are cleared on a Calendar in the default time zone, while
			// the formatter uses the server time zone. Milliseconds stay but are not in the
			// pattern.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			return dateFormat.format(cal.getTime());  
		}
	}
}

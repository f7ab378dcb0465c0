/*
 * Converts between the web service's JSON and the app's entities in both directions. Request
 * builders assemble account, search, entry, template and narrative payloads as Gson trees and
 * return them as text, reading sync counters and user field values from the database on the way.
 * Downloads are streamed: parseValidation and parseEntriesData walk the outer structure inside a
 * DAO batch task and pass each object to a type-specific parser, which skips nulls and unknown
 * keys, derives keys, rewrites custom-column and link rows and saves the record. The SyncParameter
 * row carries the validation and entry autoref counters, and dates use yyyy-MM-dd'T'HH:mm:ss in
 * ServerSettingsManager's default time zone.
 */
package com.pelvalix.webservice;

import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.CustomColumns;
import com.pelvalix.entities.DemoParamsResponse;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.SearchValidation;
import com.pelvalix.entities.ServiceOperationResponse;
import com.pelvalix.entities.Settings;
import com.pelvalix.entities.SyncParameter;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.entities.Translation;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldCollection;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.EntryConflictValidation;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationsManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.j256.ormlite.dao.BaseDaoImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * This class handle the serialize and deserialized object 
 * for requests and response of the service
 *
 * Turns streamed JSON objects into entities and stores them through the DatabaseHelper DAOs. SQL
 * failures are logged and swallowed, so callers never see a failed save.
 *
 * Reads flat JSON objects from a Gson JsonReader into entities and persists them. Every database
 * and parse failure is logged under the "ParserManager" tag and swallowed, so callers never see an
 * exception.
 *
 * Reads user fields and user field values from a streaming JsonReader and stores each one through
 * the DAOs. Keys are matched case-insensitively; unlisted keys are skipped.
 */
public class ParserManager {
	
	/**
	 * Used by the Logger calls in the request and response half of the class. The parsers further
	 * down pass the same literal "ParserManager" directly, so every log line from this class
	 * carries one tag whichever style a method uses.
	 */
	private static final String TAG = "ParserManager";
	/**
	 * Pattern for every date this class sends and the Gson date format: four-digit year, month and
	 * day, a literal T, then 24-hour hour, minutes and seconds, with no zone and no milliseconds.
	 * getDateByString repeats the same pattern as a literal, so the two must change together or
	 * dates stop round-tripping.
	 */
	private static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	/**
	 * Keys of the search request built by parseToJsonSearchObject(List). SEARCH_LIMIT fixes the
	 * page size sent under searchlimit at 30 results. That builder never varies it, nor the page
	 * number it sends beside it.
	 */
	private static final String FILTERS = "filters";
	private static final String SEARCHLIMIT = "searchlimit";
	private static final int SEARCH_LIMIT = 30;
	
	/**
	 * Keys of the narrative upload built by parseNarrativeToJsonObject(List): valref carries the
	 * stored validation autoref, narrativecodes holds the narrative array and recentdays holds the
	 * fixed value 60.
	 */
	private static final String VAL_REF = "valref";
	private static final String NARRATIVE_CODE = "narrativecodes";
	private static final String RECENTDAYS = "recentdays";
	
	/**
	 * Built once in the constructor and kept for the object's lifetime. Within this class it
	 * serializes only the finished entry tree in parseEntryToJson. Every value there is already a
	 * string, number or boolean, so the configured date format has no effect on that output.
	 */
	private Gson gson = null;
	
	/**
	 * Property names shared by the account request builders. Each builder adds a key only when its
	 * argument is non-null, then uses has() on the required keys to decide between returning text
	 * and returning null.
	 */
	private final String REGISTRATION_ID = "registrationid";
	private final String DEVICE_ID = "deviceid";
	private final String PASSWORD = "password";
	private final String NEW_PASS = "newpassword";
	private final String OLD_PASS = "oldpassword";
	
	/**
	 * Scale between the amount on the wire and the stored amount. parseEntry multiplies the
	 * received value by it and parseToJsonObject(Entry) divides the stored value by it. A wire
	 * value of 90 is therefore stored as 90000 and sent back as 90.
	 */
	private int millisPerSecond = 1000;
	
	/**
	 * Each ParserManager holds its own Gson instance and no other mutable state besides the fixed
	 * scale factor, so the parsing methods depend only on their arguments and the database.
	 */
	public ParserManager()
	{
		GsonBuilder gsonbuilder=new GsonBuilder();
		gsonbuilder.setDateFormat(DATEFORMAT);
		gson = gsonbuilder.create();

	}
	
	/**
	 * Reads one top-level object with optional statuscode and message members. It returns null
	 * when the UTF-8 reader cannot be built or an IOException occurs part way, so a non-null
	 * result means the whole object was read. Other keys and JSON nulls are skipped. Only
	 * IOException is caught, so a statuscode that Gson cannot read as an int escapes to the caller
	 * as a runtime exception.
	 */
	public ServiceOperationResponse parseAccountOperationResponse(InputStream inputstream)
	{
		ServiceOperationResponse informedResponse = null;
		
		JsonReader jReader;
		// The reader is built in its own try so that a failure here returns null before any
		// parsing starts, instead of sharing the parse loop's handler.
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
				
				// Keys are compared without regard to case, so StatusCode and STATUSCODE both land
				// here. When a key repeats, the later value overwrites the earlier one.
				if(key.equalsIgnoreCase("statuscode"))
				{
					// peekValueIsNull logs a peek failure and answers false. The following nextInt
					// then meets the same broken stream and its IOException ends the parse with a
					// null result.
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
				else
				{
					// skipValue discards the whole value, including any nested object or array, so
					// the reader stays on the next member name for the following hasNext.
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
	 * Same scheme as parseAccountOperationResponse, adding operator and timekeeper strings. A null
	 * result means the stream could not be opened or was not read to the end, and unknown keys and
	 * JSON nulls leave fields at their defaults.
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
					// The operator and timekeeper values are kept as plain strings on the
					// response; no Operator or Timekeeper entity is built or stored from them
					// here.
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
	 * Builds {"registrationid":…,"password":…}. If either argument is null the error is logged and
	 * null is returned, so callers must check before sending. The password is copied into the body
	 * exactly as passed in.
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
	
	/**
	 * All three values are required. A null newPassword, for example, leaves the newpassword key
	 * absent, the has() check fails, and the method logs and returns null.
	 */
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
	
	/**
	 * Returns {"registrationid":…}, or null after logging when the id is null.
	 */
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
	
	/**
	 * Both values are required. Because deviceid is added first, it also comes first in the output
	 * text; the server side is expected to read keys by name, not position.
	 */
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
	
	/**
	 * Only registrationid and deviceid are required. The password is included when non-null and
	 * simply left out otherwise, so a registration without a password still produces a request
	 * body.
	 */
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
		// contains, list and startwith are added only when non-null, while fieldkey is added
		// unconditionally, so every filter object carries a fieldkey member. The JsonObject is
		// returned rather than text so the list overload can nest it.
		JsonObject jobject = new JsonObject();
		
		if(search.getContains() != null)
			jobject.addProperty("contains", search.getContains());
		if(search.getList() != null)
			jobject.addProperty("list", search.getList());
		if(search.getStartwith() != null)
			jobject.addProperty("startwith", search.getStartwith());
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
		// With a null or empty list the result is the text {} with no entries key at all.
		// Otherwise each id becomes a string element, so ids a and b give {"entries":["a","b"]};
		// duplicates are sent as given.
		JsonObject jobject = new JsonObject();
		JsonArray jArray = new JsonArray();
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
		// Wraps each filter from the single-search overload in the filters array and adds fixed
		// paging: searchlimit 30, searchpage 0 and sendrelatedvalidation true. An empty list still
		// yields a filters key holding an empty array.
		JsonObject jobject = new JsonObject();
		
		JsonArray jArraySearch = new JsonArray();
		
		for(SearchValidation search: searchList)
		{
			jArraySearch.add(parseToJsonSearchObject(search));
		}
		jobject.add(FILTERS, jArraySearch);
		jobject.addProperty(SEARCHLIMIT, SEARCH_LIMIT);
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
		// Before serializing, the entry's intervals are parsed and written to the database, so
		// every call has a database side effect. This also runs once per entry through
		// parseListEntries and parseEntryToJson.
		EntryIntervalParser entryParser = new EntryIntervalParser(entry);
		entryParser.saveIntervalsToDB(entryParser.getListIntervals());
		JsonObject jEntry = new JsonObject();
		
		jEntry.addProperty("id", entry.getId());
		
		jEntry.addProperty("application", entry.getApplication());
		
		Client client = entry.getClientRef();
		
		// A client flagged local is sent as id:name, so id $5 with name Local becomes "$5:Local",
		// the shape parseEntry splits at the colon when it reads a dollar-prefixed id back. Other
		// clients are sent by id alone, and a null client leaves the key out.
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
		
		
		// Dates go through getStringByDate, so a null convert date is sent as DateUtil's default
		// date rather than omitted or sent as JSON null. The same holds for every other date
		// member of the entry.
		jEntry.addProperty("convertdate", getStringByDate(entry.getConvertDate(), true));
		
		jEntry.addProperty("converted", entry.isConverted());
		
		jEntry.addProperty("autoref", entry.getAutoRef());
		
		// billable is sent only when both the reference and its id exist, so a Billable with a
		// null id is treated like no billable.
		if(entry.getBillable() != null && entry.getBillable().getId() != null)
			jEntry.addProperty("billable", entry.getBillable().getId());

		jEntry.addProperty("createdintimesaver", entry.isCreatedInTimesaver());
		
		jEntry.addProperty("deleted", entry.isDeleted());
		
		jEntry.addProperty("entrydate", getStringByDate(entry.getEntryDate(), true));
		
		jEntry.addProperty("intervals", entry.getIntervals());
		//get matter ref
		Matter matter = entry.getMatter();
		
		// Matters use the same rule as clients: local ones as id:name, others by id, and no key at
		// all when the entry has no matter.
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
		
		// Every line break form, CR LF, CR alone and LF alone, becomes <br>. The alternation lists
		// \r\n first so a Windows pair turns into one <br>, not two. A null narrative leaves the
		// key out entirely.
		if(entry.getNarrative() != null)
			jEntry.addProperty("narrative", entry.getNarrative().replaceAll("\\r\\n|\\r|\\n", "<br>"));
		
		// The stored amount is divided by millisPerSecond on the way out, so a stored 90000 is
		// sent as 90.
		jEntry.addProperty("amount", entry.getAmount()/millisPerSecond);
		
		jEntry.addProperty("originapplication", entry.getOriginapplication());
		
		if(entry.getOperator() != null)
			jEntry.addProperty("operator", entry.getOperator().getId());
		
		jEntry.addProperty("releasable", entry.isReleasable());
		
		jEntry.addProperty("released", entry.isReleased());
		
		// releasedate is filled from getRealizedDate; parseEntry's releasedate branch writes the
		// same field back through setRealizedDate.
		jEntry.addProperty("releasedate", getStringByDate(entry.getRealizedDate(), true));
		
		if(entry.getStatus() != null)
			jEntry.addProperty("status", entry.getStatus());
		
		// lastmodifiedby needs both the operator reference and its id; otherwise the key is
		// omitted.
		if(entry.getLastModifiedBy() != null && entry.getLastModifiedBy().getId() != null)
			jEntry.addProperty("lastmodifiedby", entry.getLastModifiedBy().getId());
		
		if(entry.getVersion() != null)
			jEntry.addProperty("version", entry.getVersion());
		
		if(entry.getTimekeeper() != null)
			jEntry.addProperty("timekeeper", entry.getTimekeeper().getId());

		// Built as an object, not an array, keyed by user field level, e.g. {"u1":"A7","u3":"B2"}.
		// Two collections with the same level leave only the later id, because JsonObject replaces
		// an existing member.
		JsonObject ufArray = new JsonObject();
		
		for(UserFieldValueCollection item:entry.getUserFieldValuesCollection())
		{
			UserFieldValue value = item.getUserFieldValue();
			if(value != null)
			{
				try {
					// Each value is refreshed from its database row so that level and id reflect
					// what is stored. A failed refresh is logged and the value is used as it
					// stood.
					DatabaseHelper.getHelper().getUserFieldValueDAO().refresh(value);
				} catch (SQLException e) {
					Logger.getLogger().error(TAG, e);
				}
				
				// When the value still has no level after the refresh, its id is taken from its
				// pid and its level from the collection row, so the pair can still be sent.
				if(value.getLevel() == null)
				{
					value.setId(value.getPId());
					value.setLevel(item.getLevel());
				}
					
				// Values still lacking a level or id after both steps are left out of userfields
				// without any log entry.
				if(value.getLevel() != null && value.getId() != null)
				{
					ufArray.addProperty(item.getUserFieldValue().getLevel(), item.getUserFieldValue().getId());
				}
			}
		}
		jEntry.add("userfields", ufArray);
		
		// workdate is the only entry date sent without a time part: getStringByDate zeroes hour,
		// minute and second in the server zone, so 14:35:20 goes out as 00:00:00 of the same
		// server-zone day.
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
		// Serializes one template to text. Unlike the entry serializer, the template path writes
		// no intervals; it touches the database only to refresh user field values.
		return parseToJsonObject(template).toString();
	}
	
	/**
	 * Create a list of Entry Templates 
	 * @param listTemplate
	 * @return List of Entry Templates in Json array
	 */
	public JsonArray parseEntryTemplates(List<EntryTemplate> listTemplate)
	{
		// Returns null, not an empty array, for a null or empty list. Callers that embed the
		// result must allow for that, or, as parseEntriesWithEntryTemplate does, call it only with
		// a non-empty list.
		JsonArray entryTemplateArray = null;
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
	
	/**
	 * Template counterpart of the entry serializer: the same client and matter encoding, plus
	 * caption, group, nickname and color, but no amount, lastmodifiedby or version, no interval
	 * parsing and no pid fallback for user field values.
	 */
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
		
		// Unlike entries, a missing narrative is sent as an empty string rather than omitted,
		// after the same line-break-to-<br> conversion.
		jEntry.addProperty("narrative", (template.getNarrative() != null ? template.getNarrative().replaceAll("\\r\\n|\\r|\\n", "<br>") : ""));
		
		jEntry.addProperty("originapplication", template.getOriginapplication());
		
		if(template.getOperator() != null)
			jEntry.addProperty("operator", template.getOperator().getId());
		
		jEntry.addProperty("releasable", template.isReleasable());
		
		jEntry.addProperty("released", template.isReleased());
		
		jEntry.addProperty("releasedate", getStringByDate(template.getRealizedDate(), true));
		
		// status is written even when null, which Gson's addProperty stores as a JSON null member
		// rather than leaving the key out.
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
		
		// Like entries, the template workdate is sent as midnight of its server-zone day.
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
		// The tree is rendered through the shared Gson instance rather than its own toString.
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
		// Keys appear only for non-empty lists, so two empty lists give {}. entryref is added
		// together with entries and carries the stored entry autoref, or -1 when none is stored or
		// it cannot be read.
		JsonObject jobject = new JsonObject();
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
	
	/**
	 * Serializes one narrative. The note uses the same line-break-to-<br> conversion as entries,
	 * with a null note sent as an empty string. owner carries the narrative's list value and
	 * tobedeleted its delete flag.
	 */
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

	/**
	 * Wraps the narratives with the stored validation autoref, or -1 when no sync parameter row
	 * exists or reading it fails, plus a fixed recentdays of 60. A null list throws in the loop
	 * before anything else is built.
	 */
	public String parseNarrativeToJsonObject(List<Narrative> narrativeList)
	{
		
		JsonObject jobject = new JsonObject();
		JsonArray listNarratives = new JsonArray();
		for(Narrative narrative: narrativeList)
		{
			listNarratives.add(parseNarrativeToJsonObject(narrative));
		}
		// The validation counter read here is the one saveAutoref stores when a validation
		// download carries an autoref.
		SyncParameter valRef= null;
		try {
			valRef = DatabaseHelper.getHelper().getSyncParameterDao().getSyncParam();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
			e.printStackTrace();
		}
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
		// Starts at -1 so that both a missing SyncParameter row and a SQL failure yield -1; only a
		// stored row replaces it.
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
		// Each element goes through parseToJsonObject(Entry), so building this array also writes
		// every entry's intervals to the database.
		JsonArray entries = new JsonArray();
		for(Entry item: listEntries)
		{
			entries.add(parseToJsonObject(item));
		}
		return entries;
	}
	
	/**
	 * Reports whether the next value is JSON null without consuming it. Parsers call it first
	 * because Gson's nextString and nextInt throw on a null token. A peek failure is logged and
	 * reported as not null, leaving the following read to fail. Static so the static translation
	 * and color parsers can use it.
	 */
	private static boolean peekValueIsNull(JsonReader reader)
	{
		boolean isNull = false;
		
		try {
			if(reader.peek() == JsonToken.NULL)
				isNull = true;
		} catch (IOException e) {
			Logger.getLogger().error(TAG, e);
		}
		
		return isNull;
	}
	
	/**
	 * Same check with optional logging of a peek failure. parseBillable passes false for its id
	 * and list fields, so a failure there surfaces only through the read that follows.
	 */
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
		// A null date is replaced by DateUtil's default date, so date keys are always present in
		// the output.
		if(date == null)
			date = DateUtil.getDefaultDate();
		SimpleDateFormat dateFormat = null;
		
		if(withTime)
		{
			// With the time part, the Calendar only carries the instant unchanged; the formatter's
			// server time zone alone decides which hour and day are printed.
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

			// Here the Calendar must use the server zone too. Otherwise midnight would be set in
			// the device zone and, once the formatter converts to the server zone, print as some
			// other hour or even another day.
			Calendar cal = Calendar.getInstance(ServerSettingsManager.getDefaultTimeZone());
			cal.setTime(date);
			// Hour, minute and second are cleared on a Calendar in the server time zone, the one
			// the formatter uses. Milliseconds stay but are not in the pattern.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			return dateFormat.format(cal.getTime());  
		}
	}

    /***********************************************************************/
    /***********************************************************************/
    /***********************************************************************/
    /************************
     * GENERAL MATTER FIELDS */
    /***********************************************************************/
    /***********************************************************************/
    /***********************************************************************/

    private static Date getDateByString(String date) {

        // Parsing uses the server time zone, mirroring getStringByDate, so a value read and sent
        // back unchanged keeps its text. Text the pattern cannot parse is logged and gives null,
        // which the setter then receives. DateFormat.parse stops at the end of the pattern, so
        // trailing milliseconds or a zone suffix are ignored rather than rejected.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
        Date dateDB = null;
        try {
            dateDB = formatter.parse(date);
        } catch (ParseException e) {
            Logger.getLogger().error("ParserManager", e);
        }
        return dateDB;

    }

    /**
     * Reads one matter object whose opening brace and type tag the caller has consumed, stopping
     * before its closing brace. Fields go on a fresh Matter, and list names the owning client.
     * Afterwards, in order, the pid is derived, custom columns are stored under it, link rows are
     * rebuilt and the matter is saved. Any exception is logged and the matter dropped, while
     * columns or links written before the failure stay.
     */
    public void parseMatter(JsonReader reader) {

        Matter matter = new Matter();
        Map<String, String> customsColumnsMap = new HashMap<>();

        try {
            while (reader.hasNext()) {
                String fieldname = reader.nextName();
                if (fieldname.equalsIgnoreCase("list")) {
                    if (!peekValueIsNull(reader)) {
                        String clientId = reader.nextString();
                        // An empty list string leaves the matter with no client, which changes the
                        // pid computed after the loop.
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
                    // A JSON null name marks the matter deleted here; saveMatterToDB would set the
                    // same flag later anyway, because the name stays null.
                    if (!peekValueIsNull(reader)) {
                        matter.setName(reader.nextString());
                    } else {
                        matter.setDelete(true);
                        reader.skipValue();
                    }
                } else if (fieldname.equalsIgnoreCase("roundincrement")) {
                    if (!peekValueIsNull(reader)) {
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
                    // Columns are collected into the map under their JSON names and written after
                    // the loop, once the pid exists. A JSON null column value is dropped, and a
                    // repeated column name keeps its last value.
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
                    // Dates go through getDateByString, so unparseable text stores null instead of
                    // aborting the matter.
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
                        // nextBoolean accepts only true or false tokens; a quoted "true" throws
                        // and ends this matter through the outer catch.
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

            // The pid is derived from the matter id together with the client id when a client was
            // read, and with null otherwise. It must be set before the next steps, because
            // saveCustomColumns and removeLink both key on it.
            if (matter.getClient() != null)
                matter.setPid(Matter.createPid(matter.getId(), matter.getClient().getId()));
            else
                matter.setPid(Matter.createPid(matter.getId(), null));

            saveCustomColumns(matter.getPid(), customsColumnsMap);

            // Links that are null, empty or only spaces mean the matter has no user field links,
            // so its existing rows are deleted. Otherwise parseLink replaces them; it deletes the
            // old rows itself first.
            if (matter.getLinks() != null && matter.getLinks().replaceAll(" ", "").length() > 0) {
                parseLink(matter.getLinks(), matter);
            } else {
                removeLink(matter);
            }

            // The matter row is written last, after its custom columns and links.
            saveMatterToDB(matter);

        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * A matter whose name never arrived is stored with the delete flag set rather than removed, so
     * it remains a database row. createOrUpdate inserts or updates by the database id; a SQL error
     * is logged and the matter is not stored.
     */
    private void saveMatterToDB(Matter matter) {
        if (matter.getName() == null)
            matter.setDelete(true);
        try {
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

        // Reads one client with the same field set as matters, except that list is kept as a plain
        // string instead of becoming a parent reference. There is no pid step: custom columns and
        // links are keyed by the client id.
        Client client = new Client();
        Map<String, String> customsColumnsMap = new HashMap<>();

        try {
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
                        // Only the billable's id is kept, as a bare Billable reference; nothing
                        // about it is stored by this branch.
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
                    // Client columns are buffered and saved after the loop, once the client id
                    // is known.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (!peekValueIsNull(reader)) {
                            customsColumnsMap.put(name, reader.nextString());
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

            // Columns are written before the client row. If no id was read they are stored with a
            // null validation id, and removeLink below does nothing, since it requires a non-null
            // id.
            saveCustomColumns(client.getId(), customsColumnsMap);

            // The same empty-or-spaces test as for matters decides between replacing the links and
            // deleting them.
            if (client.getLinks() != null && client.getLinks().replaceAll(" ", "").length() > 0) {
                parseLink(client.getLinks(), client);
            } else {
                removeLink(client);
            }

            saveClientToDB(client);

        } catch (Exception ex) {
            // A failure anywhere above is logged and not rethrown. Columns already written stay
            // in place.
            Logger.getLogger().error("ParserManager", ex);
        }
    }


	/**
	 * Same rule as the other savers: no name means the row is kept but flagged deleted;
	 * createOrUpdate stores it by database id.
	 */
	private void saveClientToDB(Client client) {
		if (client.getName() == null) {
			client.setDelete(true);
		}
		try {
			DatabaseHelper.getHelper().getClientDAO().createOrUpdate(client);
		} catch (SQLException e) {
			Logger.getLogger().error("ParserManager", e);
		}
	}

	/**
	 * Rebuilds the user field link rows of one owner from a comma-separated links string. Each
	 * token is split at '='. The left part becomes u plus the characters between its first and
	 * last character: u1t=ABC gives level u1 and user field pid ABC, and w12t=XY gives level u12,
	 * since u and w both map to u. A token starting with any other letter returns at once, leaving
	 * later tokens unread while earlier ones are already saved.
	 */
	public void parseLink(String link, Object data) {
		// Old links for this owner are deleted first, so the string fully replaces what was
		// stored.
		removeLink(data);
		// Tokens are not trimmed, so a space after a comma becomes the token's first character and
		// fails the u or w test.
		String tokens[] = link.split(",");

		for (String s : tokens) {
			// split drops trailing empty parts, so u1t= yields one part and is skipped by the
			// length check; a=b=c yields three, of which only the first two are used.
			String levelWithVal[] = s.split("=");
			if (levelWithVal.length >= 2) {
				String level = levelWithVal[0];
				// A left part shorter than two characters, such as u alone, makes the end index
				// smaller than the start and throws StringIndexOutOfBoundsException. The parsers
				// in this class call this method inside their catch-all handlers.
				String num = level.substring(1, level.length() - 1);
				level = level.substring(0, 1);
				if (level.equalsIgnoreCase("u") || level.equalsIgnoreCase("w")) {
					level = "u" + num;
				} else {
					return;
				}
				UserFieldCollection ufc = new UserFieldCollection();
				ufc.setUserFieldLevel(level);
				UserField uf = new UserField();
				uf.setPid(levelWithVal[1]);
				ufc.setUserField(uf);
				// The owner is attached by its runtime type. Any other type produces a link row
				// with level and user field set but no owner reference.
				if (data instanceof Client) {
					ufc.setClient((Client) data);
				} else if (data instanceof Matter) {
					ufc.setMatter((Matter) data);
				} else if (data instanceof Timekeeper) {
					ufc.setTimekeeper((Timekeeper) data);
				} else if (data instanceof Operator) {
					ufc.setOperator_ref((Operator) data);
				} else if (data instanceof UserFieldValue) {
					ufc.setUfv_ref((UserFieldValue) data);
				}
				saveUserFieldLink(ufc);
			}
		}
	}

	/**
	 * Writes one link row with createOrUpdate. A SQL error is logged and only that row is lost;
	 * parseLink goes on with the next token.
	 */
	private void saveUserFieldLink(UserFieldCollection uf) {
		try {
			DatabaseHelper.getHelper().getUserFieldCollectionDAO().createOrUpdate(uf);
		} catch (SQLException e) {
			Logger.getLogger().error("ParserManager", e);
		}
	}

	/**
	 * Stores one entry or template user field value link through its DAO with createOrUpdate; SQL
	 * errors are logged and not passed on.
	 */
	@SuppressWarnings("unused")
	private void saveUserFieldValueLink(UserFieldValueCollection ufv, LinkType type) {
		try {
			DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().createOrUpdate(ufv);
		} catch (SQLException e) {
			Logger.getLogger().error("ParserManager", e);
		}
	}

	/**
	 * Reads one billable of the given type; list names its category, held as a bare Billable with
	 * only an id. STATUS billables are returned unsaved because parseAndSaveValidationArray
	 * collects and saves them after the array; other types are saved here. There is no catch-all,
	 * so an IOException or a bad number escapes and ends the whole array.
	 */
	public Billable parseBillable(JsonReader reader, Billable.BillableType type) throws IOException {
		Billable currentBillable;
		currentBillable = new Billable();
		currentBillable.setType(type);
		while (reader.hasNext()) {

			String fieldName = reader.nextName();
			if (fieldName.equalsIgnoreCase("id")) {
				// Peek failures on id and list are not logged here; the read that follows reports
				// them by throwing.
				if (!peekValueIsNull(reader, false)) {
					currentBillable.setId(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("list")) {
				if (!peekValueIsNull(reader, false)) {
					currentBillable.setCategory(new Billable(reader.nextString()));
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("name")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setName(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("links")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setLinks(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("minimalcomment")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setMinimalComment(reader.nextInt());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("maximalcomment")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setMaximalComment(reader.nextInt());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("startdate")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setStartDate(getDateByString(reader.nextString()));
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("enddate")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setEndDate(getDateByString(reader.nextString()));
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("include")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setInclude(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("exclude")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setExclude(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("restricted")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setRestricted(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("unrestricted")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setUnrestricted(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("rightslevel")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setRightsLevel(reader.nextInt());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("defaultvalue")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setDefaultValue(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("forcecodecomment")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setForcecodeComment(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("restrictedmessage")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setRestrictedMessage(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("dictionaries")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setDictionaries(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("intervalsonly")) {
				if (!peekValueIsNull(reader)) {
					boolean value = reader.nextBoolean();
					currentBillable.setIntervalsOnly(value);
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("displaygroups")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setDisplayGroups(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("entrytype")) {
				if (!peekValueIsNull(reader)) {
					String entryType = reader.nextString();
					currentBillable.setEntryType(Validation.EntryTypeValue.parse(entryType));
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("password")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setPassword(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("valset")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setValset(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("notreleasable")) {
				if (!peekValueIsNull(reader)) {
					boolean value = reader.nextBoolean();
					currentBillable.setNotReleasable(value);
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("rank")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setRank(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("office")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setOffice(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("team")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setTeam(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("practicegroup")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setPracticeGroup(reader.nextString());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("childitemsnumber")) {
				if (!peekValueIsNull(reader)) {
					currentBillable.setChildItemsNumber(reader.nextInt());
				} else {
					reader.skipValue();
				}
			} else if (fieldName.equalsIgnoreCase("ebilling")) {
				if (!peekValueIsNull(reader)) {
					String value = reader.nextString();
					currentBillable.setEbilling(Validation.EbillingValue.parse(value));
				} else {
					reader.skipValue();
				}
			} else {
				reader.skipValue();
			}
			// This check runs after every field, so once any field has been read the id is at
			// least an empty string. An object with no fields never enters the loop and keeps a
			// null id.
			if (currentBillable.getId() == null)
				currentBillable.setId("");
		}
		// Calling equals on the constant means a null type does not throw; it counts as not STATUS
		// and the billable is saved.
		if (!Billable.BillableType.STATUS.equals(type)) {
			try {
				saveValidationToDb(DatabaseHelper.getHelper().getBillableDAO(), currentBillable);
			} catch (SQLException e) {
				Logger.getLogger().error("ParserManager", e);
			}
		}
		return currentBillable;
	}

	/**
	 * Reads one timekeeper. note is the field timekeepers have that matters and clients do not
	 * read. Despite the throws clause, every exception inside is caught and logged, and the
	 * timekeeper is then not saved.
	 */
	public void parseTimekeeper(JsonReader reader) throws IOException {
		Timekeeper timekeeper = new Timekeeper();
		Map<String, String> customsColumnsMap = new HashMap<>();
		try {
			while (reader.hasNext()) {

				String fieldName = reader.nextName();
				if (fieldName.equalsIgnoreCase("list")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setList(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("id")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setId(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("links")) {
					if (!peekValueIsNull(reader)) {
						String links = reader.nextString();
						timekeeper.setLinks(links);
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("name")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setName(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("note")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setNote(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("roundincrement")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setRoundIncrement(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("roundtype")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setRoundType(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("minimalnarrative")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setMinNarrative(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("maximalnarrative")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setMaxNarrative(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("billable")) {
					if (!peekValueIsNull(reader)) {
						// The billable is recorded only as a reference by id, as for the other
						// validation types.
						timekeeper.setBillable(new Billable(reader.nextString()));
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("forcecode")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setForce_code(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("customcolumns")) {
					// each property of the nested object is stored as an upper-cased custom column
					reader.beginObject();
					while (reader.hasNext()) {
						fieldName = reader.nextName();
						if (!peekValueIsNull(reader)) {
							// Buffered and saved after the loop, once the timekeeper id is known.
							// Gson's nextString also accepts a JSON number and returns its text,
							// which is then upper-cased like any other value.
							customsColumnsMap.put(fieldName, reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if (fieldName.equalsIgnoreCase("minimalcomment")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setMinimalComment(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("maximalcomment")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setMaximalComment(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("startdate")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setStartDate(getDateByString(reader.nextString()));
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("enddate")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setEndDate(getDateByString(reader.nextString()));
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("include")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setInclude(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("exclude")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setExclude(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("restricted")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setRestricted(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("unrestricted")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setUnrestricted(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("rightslevel")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setRightsLevel(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("defaultvalue")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setDefaultValue(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("forcecodecomment")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setForcecodeComment(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("restrictedmessage")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setRestrictedMessage(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("dictionaries")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setDictionaries(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("intervalsonly")) {
					if (!peekValueIsNull(reader)) {
						boolean value = reader.nextBoolean();
						timekeeper.setIntervalsOnly(value);
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("displaygroups")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setDisplayGroups(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("entrytype")) {
					if (!peekValueIsNull(reader)) {
						String type = reader.nextString();
						timekeeper.setEntryType(Validation.EntryTypeValue.parse(type));
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("password")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setPassword(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("valset")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setValset(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("notreleasable")) {
					if (!peekValueIsNull(reader)) {
						boolean value = reader.nextBoolean();
						timekeeper.setNotReleasable(value);
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("rank")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setRank(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("office")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setOffice(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("team")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setTeam(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("practicegroup")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setPracticeGroup(reader.nextString());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("childitemsnumber")) {
					if (!peekValueIsNull(reader)) {
						timekeeper.setChildItemsNumber(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("ebilling")) {
					if (!peekValueIsNull(reader)) {
						String value = reader.nextString();
						timekeeper.setEbilling(Validation.EbillingValue.parse(value));
					} else {
						reader.skipValue();
					}
				} else {
					reader.skipValue();
				}
			}
			// Order matters: columns use the id, parseLink and removeLink key on timekeeper_ref
			// with the same id, and the timekeeper row is written last.
			saveCustomColumns(timekeeper.getId(), customsColumnsMap);
			if (timekeeper.getLinks() != null && timekeeper.getLinks().replaceAll(" ", "").length() > 0) {
				parseLink(timekeeper.getLinks(), timekeeper);
			} else {
				removeLink(timekeeper);
			}
			saveTimekeeperToDB(timekeeper);
		} catch (Exception ex) {
			Logger.getLogger().error("ParserManager", ex);
		}
	}
    
    /**
     * Deletes every user field link whose owner column matches the object; a Timekeeper with id 42
     * deletes the rows whose timekeeper_ref is 42. Matters are matched by their pid and user field
     * values by their PId. Objects of other types, or with a null id, delete nothing.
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
            name = "matter_ref";
            id = ((Matter)object).getPid();
        } else if (object instanceof UserFieldValue) {
            name = "ufv_ref";
            id = ((UserFieldValue)object).getPId();
        } else if (object instanceof UserField) {
            name = "uf_ref";
            id = ((UserField)object).getPid();
        }
        
        if (name != null && id != null) {
            try {
                DatabaseHelper.getHelper().getUserFieldCollectionDAO().deleteByObjectId(name, id);
            } catch (SQLException e) {
                Logger.getLogger().error("ParserManager", e);
            }
        }
    } 
    
    /**
     * As with the other savers, a missing name is stored as a deleted flag rather than a removed
     * row.
     */
    private void saveTimekeeperToDB(Timekeeper timekeeper) {       
        if (timekeeper.getName() == null) {
            timekeeper.setDelete(true);
        }
        try {
            DatabaseHelper.getHelper().getTimekeeperDAO().createOrUpdate(timekeeper);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }
    
    /**
     * Reads one narrative code; isPrivate separates the pnc and nc tags of the validation array.
     * The narrative is marked synchronized before any field is read. Notes arrive with <br> tags
     * that become newlines again, undoing the conversion parseNarrativeToJsonObject applies on the
     * way out.
     */
    public void parseNarrative(JsonReader reader, boolean isPrivate) {
        
        Narrative narrative = new Narrative();
        narrative.setSynchronized(true);
        narrative.setIsprivate(isPrivate);
        
        try {
            while (reader.hasNext()) {
                String fieldName =  reader.nextName();
                
                if (fieldName.equalsIgnoreCase("list")) {
                    if (!peekValueIsNull(reader)) {
                        narrative.setList(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                } 
                if (fieldName.equalsIgnoreCase("note")) {
                    if (!peekValueIsNull(reader)) {
                        // (?i) makes the match case-insensitive, so <BR> and <Br> also become
                        // newlines; forms such as <br/> or <br /> do not match and stay as text.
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
                    if (!peekValueIsNull(reader)) {
                        // A present name clears the delete flag and a JSON null sets it, so the
                        // last name key decides when the object repeats it.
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
                
                reader.skipValue();
            }
            // No links or custom columns are processed for narratives; the links string is only
            // stored on the record.
            saveNarrativeToDB(narrative);
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }   
    }
    
    /**
     * Public so callers outside the parsing path can store a narrative with the same delete-flag
     * rule; SQL errors are logged, not thrown.
     */
    public void saveNarrativeToDB(Narrative narrative) {     
        if (narrative.getName() == null) {
            narrative.setDelete(true);
        }
        try {
            DatabaseHelper.getHelper().getNarrativeDAO().createOrUpdate(narrative);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }
    
    /**
     * Reads one settings record, stores it, then hands the same object to
     * ServerSettingsManager.updateCache, whose default time zone drives every date conversion in
     * this class. The array dispatcher also schedules a translations reload after a settings
     * record.
     */
    public void parseSettings(JsonReader reader) {
        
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
                        // A present name clears the delete flag, a JSON null sets it;
                        // saveSettingsToDB sets it again if no name was read at all.
                        setting.setDelete(false);
                        setting.setName(reader.nextString());
                    } else {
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
                
                reader.skipValue();
            }
            saveSettingsToDB(setting);
            // saveSettingsToDB logs and absorbs its own SQL error, so the cache is updated even
            // when the row was not stored; only an exception during parsing skips this step.
            ServerSettingsManager.updateCache(setting);
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }   
    }


    /**
     * Operators follow the same rule: no name means stored as deleted.
     */
    private void saveOperatorInDB(Operator operator) {
        if (operator.getName() == null) {
            operator.setDelete(true);
        }
        try {
            DatabaseHelper.getHelper().getOperatorDAO().createOrUpdate(operator);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Saves the columns read for one record under its id. Both name and value are upper-cased
     * with the default locale, so lookups against these rows must compare in upper case.
     */
    private void saveCustomColumns(String validationId, Map<String, String> columns) {
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            // An empty map writes nothing, so a record sent without customcolumns keeps any rows
            // stored earlier for its id. A column {"region":"north"} is stored with name REGION
            // and value NORTH.
            CustomColumns customColumn = new CustomColumns();
            customColumn.setValidationId(validationId);
            customColumn.setName(entry.getKey().toUpperCase());
            customColumn.setValue(entry.getValue().toUpperCase());
            saveCustomColumn(customColumn);
        }
    }

    /**
     * A failed column write is logged and the loop in saveCustomColumns goes on with the next
     * column.
     */
    private void saveCustomColumn(CustomColumns customColumn) {
        try {
            DatabaseHelper.getHelper().getCustomColumnsDAO().createOrUpdate(customColumn);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Settings without a name are stored flagged as deleted, like every validation type here.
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
     * Reads one operator; the field set mirrors timekeepers, including note and customcolumns.
     * Columns and links are keyed by the operator id, through the operator_ref link column.
     */
    private void parseOperator(JsonReader reader) {
        Operator operator = new Operator();
        Map<String, String> customsColumnsMap = new HashMap<>();
        // Any exception abandons this operator without saving it, but custom columns saved before
        // the failure stay in the database.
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
                    if (!peekValueIsNull(reader)) {
                        // A present name clears the delete flag and a JSON null sets it, as for
                        // narratives and settings.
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
                    reader.beginObject();
                    while (reader.hasNext()) {
                        fieldName = reader.nextName();
                        if (!peekValueIsNull(reader)) {
                            // Buffered and saved after the loop, once the operator id is known.
                            customsColumnsMap.put(fieldName, reader.nextString());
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

            // Columns first, then links, then the operator row, all keyed by the id read above.
            saveCustomColumns(operator.getId(), customsColumnsMap);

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
     * Consumes the remaining name and value pairs of an object but not its closing brace, leaving
     * endObject to the caller as every type-specific parser does. Nested values are skipped whole.
     */
    private void skipObject(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
    }

    /**
     * Rebuilds the links of one user field value from its links string. Existing ufv_ref rows for
     * its PId are deleted first, even when links is null. Semicolons count as commas. Only tokens
     * of the form u or w, one or two digits, t, '=', then word characters are used: u3t=ABC gives
     * level u3 and a UserField built from ABCu3 and ABC. New rows use create, not createOrUpdate.
     */
    public void parseUserFieldCollectionForUFV(UserFieldValue ufv) {
        String links = ufv.getLinks();
        try {
            DatabaseHelper.getHelper().getUserFieldCollectionDAO().deleteByObjectId("ufv_ref", ufv.getPId());
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
        if (links != null) {
            links = links.replaceAll(";", ",");
            String[] tokens = links.split(",");
            for (String token : tokens) {
                if (token.matches("(u|w)\\d{1,2}t=\\w*")) {
                    String[] lavelWithVal = token.split("=");
                    // u3t= still matches the pattern, but split drops the empty value, so it
                    // yields one part and is skipped here.
                    if (lavelWithVal.length >= 2) {
                        String level = lavelWithVal[0];
                        String num = level.substring(1, level.length() - 1);
                        level = 'u' + num;
                        String[] ufRef = lavelWithVal[1].split("\\|");
                        for (String item : ufRef) {
                            UserField uf = new UserField(item + level, item);
                            uf.setLevel(level);
                            UserFieldCollection ufc = new UserFieldCollection();
                            ufc.setUserField(uf);
                            ufc.setUfv_ref(ufv);
                            ufc.setUserFieldLevel(level);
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
	
	 /**
	  * Reads one user field value at the given level, which the array dispatcher derives as u plus
	  * digits. After the fields, list names the parent user field and the pid becomes id plus list
	  * plus level. The value row is stored before its links are rebuilt, because removeLink and
	  * parseLink key on the pid set just before.
	  */
	 public void parseUserValue(JsonReader reader, String level){
	     UserFieldValue userFieldValue = new UserFieldValue();
	     userFieldValue.setLevel(level);
	     try {
				while (reader.hasNext()) {
				   String fieldName = reader.nextName();
				   if (fieldName.equalsIgnoreCase("list")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setList(reader.nextString());
					   } else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("note")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setNote(reader.nextString());
					   } else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("id")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setId(reader.nextString());
					   } else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("name")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setName((reader.nextString()));
					   } else {
						   reader.skipValue();
					   }
				   }else if (fieldName.equalsIgnoreCase("roundincrement")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setRoundIncrement(reader.nextInt());
					   } else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("roundtype")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setRoundType(reader.nextInt());
					   } else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("links")) {
					   if (!peekValueIsNull(reader)) {
						   String links = reader.nextString();
						   userFieldValue.setLinks(links);
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("minimalnarrative")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setMinNarrative(reader.nextInt());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("maximalnarrative")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setMaxNarrative(reader.nextInt());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("billable")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setBillable(new Billable((reader.nextString())));
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("forcecode")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setForce_code(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("defaultlogin")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setDefaultlogin(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("minimalcomment")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setMinimalComment(reader.nextInt());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("maximalcomment")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setMaximalComment(reader.nextInt());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("startdate")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setStartDate(getDateByString(reader.nextString()));
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("enddate")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setEndDate(getDateByString(reader.nextString()));
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("include")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setInclude(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("exclude")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setExclude(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("restricted")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setRestricted(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("unrestricted")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setUnrestricted(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("rightslevel")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setRightsLevel(reader.nextInt());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("defaultvalue")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setDefaultValue(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("forcecodecomment")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setForcecodeComment(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("restrictedmessage")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setRestrictedMessage(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("dictionaries")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setDictionaries(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("intervalsonly")) {
					   if (!peekValueIsNull(reader)) {
						   boolean value = reader.nextBoolean();
						   userFieldValue.setIntervalsOnly(value);
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("displaygroups")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setDisplayGroups(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("entrytype")) {
					   if (!peekValueIsNull(reader)) {
							String type = reader.nextString();
							userFieldValue.setEntryType(Validation.EntryTypeValue.parse(type));
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("password")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setPassword(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("valset")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setValset(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("notreleasable")) {
					   if (!peekValueIsNull(reader)) {
						   boolean value = reader.nextBoolean();
						   userFieldValue.setNotReleasable(value);
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("rank")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setRank(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("office")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setOffice(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("team")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setTeam(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("practicegroup")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setPracticeGroup(reader.nextString());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("childitemsnumber")) {
					   if (!peekValueIsNull(reader)) {
						   userFieldValue.setChildItemsNumber(reader.nextInt());
					   }  else {
						   reader.skipValue();
					   }
				   } else if (fieldName.equalsIgnoreCase("ebilling")) {
					   if (!peekValueIsNull(reader)) {
						   String value = reader.nextString();
						   userFieldValue.setEbilling(Validation.EbillingValue.parse(value));
					   }  else {
						   reader.skipValue();
					   }
				   } else {
				   	reader.skipValue();
				   }

			    }

			    // An empty list gives no parent, yet the pid still concatenates it as empty text:
			    // id A1 with list "" at level u2 gives A1u2, the same as with no list. With list
			    // CL the parent UserField is built from CLu2 and CL and the pid is A1CLu2.
			    if (userFieldValue.getList() != null && !userFieldValue.getList().isEmpty()) {
					userFieldValue.setUserField(new UserField(userFieldValue.getList() + level, userFieldValue.getList()));
			    } else {
			    	userFieldValue.setUserField(null);
			    }
			    if(userFieldValue.getList()!=null) {
					userFieldValue.setpId(userFieldValue.getId() + userFieldValue.getList() + level);
				}else {
					userFieldValue.setpId(userFieldValue.getId() + level);

				}

			    // Stored before the link step so the value row exists when links point at it.
			    saveUserFieldValue(userFieldValue);
			    if (userFieldValue.getLinks() != null && userFieldValue.getLinks().replaceAll(" ", "").length() > 0 ){
			    	parseLink(userFieldValue.getLinks(),userFieldValue);
			    } else {
			    	removeLink(userFieldValue);
			    }
			} catch (Exception ex){
					Logger.getLogger().error("ParserManager", ex);
			}

	 }

	/**
	 * Replaces the row rather than updating it: when idExistsAll reports the pid, that row is
	 * deleted and the value created fresh, so no column of the old row survives. A failure after
	 * the delete leaves no row for the pid.
	 */
	private void saveUserFieldValue(UserFieldValue userFieldValue) {

		// values without a name are stored flagged as deleted
		if(userFieldValue.getName() == null){
			userFieldValue.setDelete(true);
		} else {
			userFieldValue.setDelete(false);
		}
		try {
			String pid = userFieldValue.getPId();
			boolean is = DatabaseHelper.getHelper().
					getUserFieldValueDAO().idExistsAll(pid);

			if (is){
				DatabaseHelper.getHelper().
						getUserFieldValueDAO().deleteById(pid);
			}

			DatabaseHelper.getHelper().
					getUserFieldValueDAO().create(userFieldValue);
		} catch (SQLException e) {
			 Logger.getLogger().error("ParserManager", e);
		}
	}

	/**
	 * Reads one user field definition at the given level. The list value is read and discarded.
	 * The pid is id plus level, so id 7 at level u3 gives 7u3, and is set only when an id key
	 * arrives. Links are stored as text only; existing link rows of user fields are left as they
	 * are.
	 */
	public void parseUserField(JsonReader reader, String level){
		UserField userField = new UserField();
		userField.setLevel(level);
		try {
			while (reader.hasNext()) {
				String fieldName = reader.nextName();
				if (fieldName.equalsIgnoreCase("list")) {
					if (!peekValueIsNull(reader)) {
						reader.nextString();
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("Id")) {
					if (!peekValueIsNull(reader)) {
						userField.setId(reader.nextString());
						// The pid is computed as soon as the id is read, so the level passed in
						// must be final before parsing starts.
						userField.setPid(userField.getId()+level);
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("name")) {
					if (!peekValueIsNull(reader)) {
						userField.setName((reader.nextString()));
					} else {
						reader.skipValue();
					}
				}else if (fieldName.equalsIgnoreCase("note")) {
					if (!peekValueIsNull(reader)) {
						userField.setNote(reader.nextString());
					} else {
						reader.skipValue();
					}
				}else if (fieldName.equalsIgnoreCase("roundincrement")) {
					if (!peekValueIsNull(reader)) {
						userField.setRoundIncrement(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("roundtype")) {
					if (!peekValueIsNull(reader)) {
						userField.setRoundType(reader.nextInt());
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("minimalnarrative")) {
					if (!peekValueIsNull(reader)) {
						userField.setMinNarrative(reader.nextInt());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("maximalnarrative")) {
					if (!peekValueIsNull(reader)) {
						userField.setMaxNarrative(reader.nextInt());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("billable")) {
					if (!peekValueIsNull(reader)) {
						userField.setBillable(new Billable((reader.nextString())));
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("links")) {
					if (!peekValueIsNull(reader)) {
						userField.setLinks(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("forcecode")) {
					if (!peekValueIsNull(reader)) {
						userField.setForce_code(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("minimalcomment")) {
					if (!peekValueIsNull(reader)) {
						userField.setMinimalComment(reader.nextInt());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("maximalcomment")) {
					if (!peekValueIsNull(reader)) {
						userField.setMaximalComment(reader.nextInt());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("startdate")) {
					if (!peekValueIsNull(reader)) {
						userField.setStartDate(getDateByString(reader.nextString()));
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("enddate")) {
					if (!peekValueIsNull(reader)) {
						userField.setEndDate(getDateByString(reader.nextString()));
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("include")) {
					if (!peekValueIsNull(reader)) {
						userField.setInclude(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("exclude")) {
					if (!peekValueIsNull(reader)) {
						userField.setExclude(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("restricted")) {
					if (!peekValueIsNull(reader)) {
						userField.setRestricted(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("unrestricted")) {
					if (!peekValueIsNull(reader)) {
						userField.setUnrestricted(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("rightslevel")) {
					if (!peekValueIsNull(reader)) {
						userField.setRightsLevel(reader.nextInt());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("defaultvalue")) {
					if (!peekValueIsNull(reader)) {
						userField.setDefaultValue(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("forcecodecomment")) {
					if (!peekValueIsNull(reader)) {
						userField.setForcecodeComment(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("restrictedmessage")) {
					if (!peekValueIsNull(reader)) {
						userField.setRestrictedMessage(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("dictionaries")) {
					if (!peekValueIsNull(reader)) {
						userField.setDictionaries(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("intervalsonly")) {
					if (!peekValueIsNull(reader)) {
						boolean value = reader.nextBoolean();
						userField.setIntervalsOnly(value);
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("displaygroups")) {
					if (!peekValueIsNull(reader)) {
						userField.setDisplayGroups(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("entrytype")) {
					if (!peekValueIsNull(reader)) {
						String type = reader.nextString();
						userField.setEntryType(Validation.EntryTypeValue.parse(type));
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("password")) {
					if (!peekValueIsNull(reader)) {
						userField.setPassword(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("valset")) {
					if (!peekValueIsNull(reader)) {
						userField.setValset(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("notreleasable")) {
					if (!peekValueIsNull(reader)) {
						boolean value = reader.nextBoolean();
						userField.setNotReleasable(value);
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("rank")) {
					if (!peekValueIsNull(reader)) {
						userField.setRank(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("office")) {
					if (!peekValueIsNull(reader)) {
						userField.setOffice(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("team")) {
					if (!peekValueIsNull(reader)) {
						userField.setTeam(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("practicegroup")) {
					if (!peekValueIsNull(reader)) {
						userField.setPracticeGroup(reader.nextString());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("childitemsnumber")) {
					if (!peekValueIsNull(reader)) {
						userField.setChildItemsNumber(reader.nextInt());
					}  else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("ebilling")) {
					if (!peekValueIsNull(reader)) {
						String value = reader.nextString();
						userField.setEbilling(Validation.EbillingValue.parse(value));
					}  else {
						reader.skipValue();
					}
				} else {
					reader.skipValue();
				}
			}
			saveUserFiled(userField);

		} catch (Exception ex){
			Logger.getLogger().error("ParserManager", ex);
		}

	}

	/**
	 * Stores the user field with createOrUpdate, flagging it deleted when no name arrived; SQL
	 * errors are logged.
	 */
	private void saveUserFiled(UserField userField) {

		if(userField.getName() == null){
			userField.setDelete(true);
		}

		try {
			DatabaseHelper.getHelper().
					getUserFieldDAO().createOrUpdate(userField);
		} catch (SQLException e) {
			Logger.getLogger().error("ParserManager", e);
		}
	}



    /**
     * Stores one sync counter in the SyncParameter row that getSyncParam returns, creating the row
     * on first use. isValidation picks the validation counter, read back by
     * parseNarrativeToJsonObject, over the entry counter, read back by getAutoref. The other
     * counter keeps its stored value.
     */
    private void saveAutoref(long autorefValue, boolean isValidation) {
        try {
            SyncParameter param = DatabaseHelper.getHelper().getSyncParameterDao().getSyncParam();
            if (param == null) {
                param = new SyncParameter();
            }

            if (isValidation) {
                param.setValidationAutoRef(autorefValue);
            } else {
                param.setEntryAutoRef(autorefValue);
            }

            DatabaseHelper.getHelper().getSyncParameterDao().createOrUpdate(param);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Entry point for a validation download. The body is one object. Each pass reads a member
     * name, the autoref number when requested, skips an extra number, name and value group when
     * present, then parses a validation array and an optional relatedvalidation array. Everything
     * runs inside one callBatchTasks call on the user field DAO. Any exception is logged and ends
     * the parse, and the stream is not closed here.
     */
    public void parseValidation(InputStream in, final boolean withAutoref) {
        Logger.getLogger().event("Start parsing.");
        try {
            final JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            reader.beginObject();
            DatabaseHelper.getHelper().getUserFieldDAO().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    while (reader.hasNext()) {
                        reader.nextName();

                        // get value for autoref parameter;
                        if (withAutoref) {
                            // With withAutoref the first value must be a number. It is stored as
                            // the validation autoref before the next member name is read.
                            long longValue = reader.nextLong();
                            saveAutoref(longValue, true);
                            reader.nextName();
                        }

                        if (reader.peek() == JsonToken.NUMBER) {
                            // skip the numeric value and the field following it
                            reader.skipValue();
                            reader.nextName();
                            reader.skipValue();
                            reader.nextName();
                        }

                        // The reader now sits on the array's opening bracket;
                        // parseAndSaveValidationArray consumes everything through the closing
                        // bracket.
                        parseAndSaveValidationArray(reader);

                        // A following name other than relatedvalidation has its value skipped.
                        // When the object ends instead, hasNext turns false and the loop stops.
                        if (reader.peek() == JsonToken.NAME) {
                            String name = reader.nextName();
                            if ("relatedvalidation".equals(name)) {
                                parseAndSaveValidationArray(reader);
                            } else {
                                reader.skipValue();
                            }
                        }
                    }
                    return null;
                }
            });
            // Reached only when the batch task returns normally; an exception inside it skips
            // straight to the log.
            reader.endObject();
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Reads one translation. The id becomes the caption in lower case and list is stored in upper
     * case, so lookups must use those cases. generateId runs after all fields are read, and the
     * row is saved through the generic validation saver, which sets the delete flag from the name.
     */
    private static void parseTranslation(JsonReader reader) {
        Translation translation = new Translation();
        try {
            while (reader.hasNext()) {
                String field = reader.nextName();
                if ("id".equalsIgnoreCase(field)) {
                    if (!peekValueIsNull(reader)) {
                        // Lower-casing uses the default locale, as does the upper-casing of list
                        // below.
                        translation.setCaption(reader.nextString().toLowerCase());
                    } else {
                        reader.skipValue();
                    }
                    continue;
                }
                if ("list".equalsIgnoreCase(field)) {
                    if (!peekValueIsNull(reader)) {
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
            translation.generateId();
            saveValidationToDb(DatabaseHelper.getHelper().getTranslationDAO(), translation);
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Reads one theme color: list is the theme name, id the target element and name the value. id
     * and name are compared case-sensitively with equals, so keys such as Id or NAME fall through
     * to the skip at the end, while the other keys ignore case.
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
                if ("id".equals(field)) {
                    if (!peekValueIsNull(reader)) {
                        try {
                            String value = reader.nextString();
                            // The target text is upper-cased before valueOf, so target text in any
                            // case maps to its constant, and unknown text becomes ERRONEOUS rather
                            // than dropping the color.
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
            // The color is saved through the generic saver, so a missing name flags it deleted;
            // the dispatcher reloads themes after the array.
            saveValidationToDb(DatabaseHelper.getHelper().getColorDAO(), color);
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Shared saver for validation types: the delete flag is set when the name is null and cleared
     * otherwise, so a record that arrives with a name again restores one that was flagged. Static
     * so the static parsers can call it.
     */
    private static <T extends Validation, ID> void saveValidationToDb(BaseDaoImpl<T, ID> dao, T validation) {
        validation.setDelete(validation.getName() == null);
        try {
            dao.createOrUpdate(validation);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Stores a template with createOrUpdate; SQL errors are logged and not thrown.
     */
    public void saveEntryTemplate(EntryTemplate entryTemplate) {
        try {
            DatabaseHelper.getHelper().getEntryTemplateDAO().createOrUpdate(entryTemplate);
        } catch (SQLException e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * A modify date already stored for this id replaces the one just parsed, so a download never
     * moves the local modify date. The parsed value survives only when no stored entry exists or
     * it has no modify date.
     */
    public void saveEntryToDB(Entry entry) {
        try {
            // retrieve entry from DataBase
            Entry oldEntry = DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
            // if modify date is set
            if (oldEntry != null && oldEntry.getModifyDate() != null) {
                entry.setModifyDate(oldEntry.getModifyDate());
            }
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
        // Per top-level member the stream holds an entryref number followed, when it is above
        // zero, by a named entries array and a named templates array. The entryref is saved as the
        // entry autoref before the arrays are read. When it is zero or negative only the number is
        // consumed for that member.
        try {
            final JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            reader.beginObject();

            // All entry and template saves run inside one callBatchTasks call on the entry DAO;
            // each parser opens its own DAO calls within that task.
            DatabaseHelper.getHelper().getEntryDAO().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    while (reader.hasNext()) {
                        reader.nextName();
                        int entryref = reader.nextInt();
                        Log.v("ParserManager", "Entryref=" + entryref);
                        if (entryref > 0) {
                            saveAutoref(entryref, false);
                            reader.nextName();
                            // parse entries
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                // Each parseEntry call must stop before the object's closing brace
                                // so endObject here can consume it; listEntry is passed through
                                // for the conflict check.
                                parseEntry(reader, listEntry);
                                reader.endObject();
                            }
                            reader.endArray();

                            // parse templates
                            reader.nextName();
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
            reader.endObject();
            // Closing the JsonReader also closes the underlying stream. This happens only on
            // success; after an exception the caller's stream is left open.
            reader.close();
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }


    /**
     * Reads one entry template, marked synchronized before parsing. Client and matter values
     * starting with $ are local records sent as id:name: the client is inserted at once with
     * createIfNotExists and the matter after the loop. User fields arrive as an object of level to
     * value id, are buffered, and their link rows are saved before the template row.
     */
    public void parseEntryTemplate(JsonReader jsonReader) {
        EntryTemplate entryTemplate = new EntryTemplate();
        List<UserFieldValueCollection> listUF = new ArrayList<>();
        entryTemplate.setSynchronized(true);

        try {

            while (jsonReader.hasNext()) {

                String name = jsonReader.nextName();

                if (name.equalsIgnoreCase("billable")) {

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
                        if (clientId.length() > 0) {

                            // The text is split at colons, so $5:Local gives id $5 and name Local
                            // and a bare $5 gives an empty name; a name containing a colon keeps
                            // only its first piece. createIfNotExists leaves a stored local client
                            // unchanged, whereas parseEntry overwrites it with createOrUpdate.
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
                                DatabaseHelper.getHelper().getClientDAO().createIfNotExists(client);

                            } else {
                                // Remote clients are referenced by id only; no client row is
                                // written here.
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

                        if (matterId.length() > 0) {

                            // Local matters are built here but stored only after the loop, when
                            // the client is known and can be attached.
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

                    jsonReader.beginObject();

                    while (jsonReader.hasNext()) {

                        String keyLevel = jsonReader.nextName();

                        if (!peekValueIsNull(jsonReader)) {
                            String ufId = jsonReader.nextString();

                            // Empty ids are dropped. Each other id becomes a link row keyed by the
                            // level name, such as u2, with a UserFieldValue built from the id in
                            // both constructor arguments.
                            if (!ufId.isEmpty()) {

                                UserFieldValueCollection ufRef = new UserFieldValueCollection();
                                UserFieldValue uf = new UserFieldValue(ufId, ufId);
                                ufRef.setLevel(keyLevel);
                                ufRef.setUserFieldValue(uf);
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

            Client cl = entryTemplate.getClientRef();
            Matter matter = entryTemplate.getMatter();

            // The matter pid is derived only when both a matter and a client were read. A template
            // matter without a client keeps no pid, unlike parseEntry, which falls back to
            // createPid with null.
            if (matter != null && cl != null) {
                matter.setPid(Matter.createPid(matter.getId(), cl.getId()));
                entryTemplate.setMatterId(matter.getId());
            }

            // A local matter is inserted once; createIfNotExists keeps an already stored one
            // unchanged, and the client is attached only when it has an id.
            if (matter != null && matter.getId().startsWith("$")) {
                if (cl != null && cl.getId() != null)
                    matter.setClient(cl);

                DatabaseHelper.getHelper().getMatterDAO().createIfNotExists(matter);
            }

            // The user field links are written before the template row; both happen inside the
            // caller's batch task.
            saveUFForEntryTemplate(entryTemplate, listUF);
            saveEntryTemplate(entryTemplate);

        } catch (Exception e) {
            Logger.getLogger().error("ParserManager", e);
        }
    }

    /**
     * Case-insensitive id lookup; a null list, entry or entry id gives false, and null elements in
     * the list are passed over.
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

    /**
     * Reads one server entry, marks it synchronized and reconciles it with the stored copy of the
     * same id. When neither side is flagged conflicted, the stored user field links are replaced.
     * Otherwise the copies are compared; on a conflict the local row is flagged and the received
     * entry becomes a separate row, pointing back to the local id. Intervals are then written and
     * the entry saved.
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
                        // Amounts arrive scaled down; multiplying by millisPerSecond restores the
                        // stored unit, so 90 becomes 90000.
                        entry.setAmount(reader.nextLong() * millisPerSecond);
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
                            // Local clients are written with createOrUpdate at once, so the name
                            // carried in the id:name text replaces a stored one.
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
                            // Local matters keep the $ id and the name after the colon, and are
                            // inserted after the loop once the client is known.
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
                        entry.setNarrative(reader.nextString().replaceAll("(?i)<br>", "\n"));
                    }else
                        reader.skipValue();
                }
                else if (nextName.equalsIgnoreCase("userfields")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        nextName = reader.nextName();
                        if (!peekValueIsNull(reader)) {
                            String userFildValuId = reader.nextString();
                            // Empty ids are dropped. Others become link rows keyed by level, held
                            // in listUF until the conflict handling below decides which entry id
                            // they belong to.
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
            Client currentClient = entry.getClientRef();
            Matter matter = entry.getMatter();

            // Unlike templates, a matter always gets a pid: with the client id when one was read,
            // otherwise createPid with null. matterId is also refreshed from the matter here.
            if (matter != null) {
                String matterPid;
                if (currentClient == null){
                    matterPid = Matter.createPid(matter.getId(), null);
                }else{
                    matterPid = Matter.createPid(matter.getId(), currentClient.getId());
                }

                matter.setPid(matterPid);
                entry.setMatterId(matter.getId());
            }

            // A local matter is inserted only if absent, with the client attached when it has an
            // id.
            if (matter != null && matter.getId().startsWith("$")) {
                if (currentClient != null && currentClient.getId() != null) {
                    matter.setClient(currentClient);
                }
                DatabaseHelper.getHelper().getMatterDAO().createIfNotExists(matter);
            }

            // The stored copy is looked up by the received id before anything changes. When none
            // exists a new, empty Entry is used so the flag checks below have an object to read.
            Entry tmpEntry = DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
            if (tmpEntry == null){
                tmpEntry = new Entry();
            }
            // Existing user field links for this entry are removed before new ones are written,
            // unless either copy is flagged as conflicted.
            if(!entry.isConflicted() && !tmpEntry.isConflicted())
                try {
                    DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().deleteUserFiledValueCollection(entry);
                } catch (SQLException ex) {
                    Logger.getLogger().error("ParserManager", ex);
                }

            // Neither copy is conflicted, so the received links are saved and saveUFForEntry
            // clears the conflict fields on the received entry.
            if (!entry.isConflicted() && !tmpEntry.isConflicted()) {
                saveUFForEntry(entry, listUF);
            } else {
                // A stored copy not yet flagged is compared first on entry fields, then on user
                // field values; a stored copy already flagged counts as a conflict outright.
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

                // A conflict is also forced when a list of local entries was passed and the stored
                // copy's id is not in it, compared without regard to case.
                if((tmpEntry != null && tmpEntry.isConflicted()) || listEntries != null && !isExistInList(listEntries, tmpEntry)){
                    isConflict = true;
                }
                if (isConflict) {
                    // The local row is flagged conflicted and synchronized and updated in place
                    // before the received entry takes a different id.
                    tmpEntry.setConflicted(true);
                    tmpEntry.setSynchronized(true);
                    Entry conflictedEntry = DatabaseHelper.getHelper().getEntryDAO().getConflictedEntry(tmpEntry.getId());
                    DatabaseHelper.getHelper().getEntryDAO().update(tmpEntry);
                    String conflictedEntryUuid;
                    // Reusing the id returned by getConflictedEntry lets saveEntryToDB's
                    // createOrUpdate overwrite that copy instead of adding another; otherwise a
                    // random UUID starts a new row.
                    if (conflictedEntry == null) {
                        conflictedEntryUuid = UUID.randomUUID().toString();
                    } else {
                        conflictedEntryUuid = conflictedEntry.getId();
                    }
                    entry.setId(conflictedEntryUuid);
                    entry.setConflictedId(tmpEntry.getId());

                    // The buffered links are pointed at the received entry under its new id and
                    // saved; the local entry's own links were not deleted on this path.
                    for (UserFieldValueCollection ufc : listUF) {
                        ufc.setEntry(entry);
                        saveUserFieldValueLink(ufc, ParserManager.LinkType.ENTTRY);
                    }
                } else {
                    saveUFForEntry(entry, listUF);
                }
            }
            // Intervals are parsed and stored for the entry's final id, which after a conflict is
            // the copy's id. The run flag and the amount are then set on the entry before it is
            // saved.
            EntryIntervalParser testPaser = new EntryIntervalParser(entry);
            testPaser.saveIntervalsToDB(testPaser.getListIntervals());
            entry.setTimerRun(testPaser.isEntryRun());
            entry.calculateAndSetAmount((List) null);


            saveEntryToDB(entry);
        } catch (Exception ex) {
            Logger.getLogger().error("ParserManager", ex);
        }
    }

    /**
     * Saves the buffered links and clears the received entry's conflict id and flag, so an entry
     * stored this way is no longer tied to a conflict copy.
     */
    private void saveUFForEntry(Entry entry, List<UserFieldValueCollection> listUF){
        entry.setConflictedId(null);
        entry.setConflicted(false);
        for (UserFieldValueCollection ufc : listUF) {
            saveUserFieldValueLink(ufc, ParserManager.LinkType.ENTTRY);
        }
    }

    /**
     * Template links are saved as given; templates have no conflict handling.
     */
    private void saveUFForEntryTemplate(EntryTemplate entry, List<UserFieldValueCollection> listUF){
        for (UserFieldValueCollection ufc : listUF) {
            saveUserFieldValueLink(ufc, LinkType.ENTRYTEMPLATE);
        }
    }

    /**
     * Reduces both collection lists to their values, local first and server second, and leaves the
     * comparison to EntryConflictValidation.isUserfieldConflict.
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
     * Checks amount, client, converted, deleted, intervals, matter, narrative, operator, released,
     * timekeeper and work date in that order and stops at the first difference; any one is enough
     * for the copies to conflict.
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
     * Type tags of the validation array elements, matched by exact, case-sensitive name. NAN is
     * the fallback for any unmatched tag. uf and ufVal are normally reached through the lN and uN
     * level patterns checked before this lookup.
     */
    private enum ObjectType {
        tk, op, ma, cl, uf, ufVal, settings, pnc, nc, NAN, bi, bicat, color, tr
    }

    /**
     * Consumes one array of validation objects. In each object the first property's value is the
     * type tag and the rest goes to the matching parser, after which endObject closes it. Theme
     * and translation reloads and the saving of status billables wait until the whole array is
     * read, so each runs at most once per array.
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
                // Integer.valueOf drops leading zeros, so l07 gives level u7, the same as l7;
                // Locale.US keeps the digits ASCII whatever the device locale.
                number = Integer.valueOf(val.substring(1, val.length()));
                level = String.format(Locale.US, "u%d", number);
            }else{
                if (val.matches("u\\d|u\\d\\d")){
                    type = ObjectType.ufVal;
                    number = Integer.valueOf(val.substring(1, val.length()));
                    level = String.format(Locale.US, "u%d", number);
                }
            }
            // Any other tag must equal an ObjectType name exactly. valueOf throws for unknown or
            // differently cased text, such as TK, which then becomes NAN and the object is
            // skipped.
            if(type == null){
                try{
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
                    // Settings records also trigger the translations reload, as translation
                    // records do.
                    parseSettings(reader);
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
                    // Status billables are only collected here; they are saved after the loop,
                    // once the array has been read.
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
            reader.endObject();
        }
        reader.endArray();
        // Reloads run after the array's closing bracket, so the managers read the complete set of
        // colors or translations written above.
        if (needReloadColor) {
            ThemesManager.reload();
        }
        if (needReloadTranslations) {
            TranslationsManager.reload();
        }
        // Status billables are saved after the reloads, through the same generic saver that
        // CATEGORY billables use in parseBillable.
        for (Billable bil : listBillable) {
            saveValidationToDb(DatabaseHelper.getHelper().getBillableDAO(), bil);
        }
    }

    /**
     * Owner kinds for user field value links; within this class only ENTTRY and ENTRYTEMPLATE are
     * passed, to saveUserFieldValueLink.
     */
    public static enum LinkType {

        MATTER, TIMEKEEPER, CLIENT, ENTTRY, ENTRYTEMPLATE, OPERATOR, MASTER_ROW, UF, UFV
    }

}//end of class

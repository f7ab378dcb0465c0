/*
 * Builds a map of user fields for a time entry, keyed by level, by layering sources in rising
 * priority: default list values from the database, the links in the master settings row, then the
 * entry's operator, timekeeper, client and matter. Each source is merged over the result so far,
 * so a later source replaces an earlier one at the same level. One LinksProcessor, created on
 * first use and kept in a field across calls, parses the settings string and resolves each linked
 * collection against the entry. getSpecialFormattedField separately maps a field's name to an enum
 * constant.
 */
package com.pelvalix.utils;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Settings;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.Validation;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserFieldsProcessor {
	private static final String TAG = "UserFieldValueUtil";
	
	/**
	 * Created lazily by getLinksProcessor and then reused for every later lookup by this instance.
	 */
	private LinksProcessor linksProcessor = null;
	
	/**
	 * Returns Map of UserField entities linked to current entry, keyed by level
	 * **/
	  public Map<String, UserField> getRegularLinkedUserFieldsForEntry(Entry entry){
		  Map<String, UserField> totalUserFields = new HashMap<String, UserField>();
		  // This may be null when there are no default values or the query failed; margeUserFields
		  // skips a null map.
		  Map<String, UserField> defaultUserFields = getDefaultUserFieldList();
		  margeUserFields(totalUserFields, defaultUserFields);
		  
		  Settings masterRow = ServerSettingsManager.masterRow();
		  if (masterRow != null){
			  String masterRowStr = masterRow.getLinks();
			  // Only a links string longer than three characters is parsed, and all spaces are
			  // removed before parsing.
			  if (masterRowStr != null && masterRowStr.length() > 3 ){				  
				  linksProcessor = getLinksProcessor();
				  List<Validation.UserFieldLevelCollection> masterRowCollection = linksProcessor.parseMasterRow(masterRowStr.replaceAll(" ", ""));
				  Map<String, UserField> masterRowUserFields = linksProcessor.getLinkedUserFieldFromValidationsCollection(masterRowCollection, entry);
				  margeUserFields(totalUserFields, masterRowUserFields);
			  }
		  }
		  
		  // Refreshing reloads the operator from the database before its collection is read; if
		  // the refresh fails, the error is logged and the operator object as already held is
		  // still used.
		  if (entry.getOperator()!=null && entry.getOperator().getId()!=null){
			  try {
				DatabaseHelper.getHelper().getOperatorDAO().refresh(entry.getOperator());
			} catch (SQLException sqle) {
				Logger.getLogger().error(TAG, sqle);
			}
			  linksProcessor = getLinksProcessor();
			  Map<String, UserField> operatorUserFields = linksProcessor.getLinkedUserFieldFromValidationsCollection(entry.getOperator().getUserFieldCollection(), entry);
			  margeUserFields(totalUserFields, operatorUserFields);
		  }
		  // The timekeeper gets the same refresh, with the same fallback when an SQLException is
		  // logged.
		  if (entry.getTimekeeper()!=null && entry.getTimekeeper().getId() != null){
			  try {
				DatabaseHelper.getHelper().getTimekeeperDAO().refresh(entry.getTimekeeper());
			} catch (SQLException sqle) {
				Logger.getLogger().error(TAG, sqle);
			}
			  linksProcessor = getLinksProcessor();
			  Map<String, UserField> timekeeperUserFields = linksProcessor.getLinkedUserFieldFromValidationsCollection(entry.getTimekeeper().getUserFieldCollection(), entry);
			  margeUserFields(totalUserFields, timekeeperUserFields);
		  }
		  // Client and matter are not refreshed, so their collections are used exactly as loaded
		  // on the entry.
		  Client client = entry.getClientRef();
		  if (client != null){
			  linksProcessor = getLinksProcessor();
			  Map<String, UserField> clientUserFields = linksProcessor.getLinkedUserFieldFromValidationsCollection(client.getUserFieldCollection(), entry);
			  margeUserFields(totalUserFields, clientUserFields);
		  }
		  Matter matter = entry.getMatter();
		  if (matter != null){
			  linksProcessor = getLinksProcessor();
			  Map<String, UserField> matterUserFields = linksProcessor.getLinkedUserFieldFromValidationsCollection(matter.getUserFieldCollection(), entry);
			  margeUserFields(totalUserFields, matterUserFields);
		  }
		  return totalUserFields;
	  }
	  
	  /**
	   * Compares two lists of UserField entities uses "level" attribute as key parameter
	   * If List1 and List2 have the same keys - value in List1 replaces by value in List2
	   * **/
	  public void margeUserFields(Map<String, UserField> lists, Map<String, UserField> morePriorityLists){
		  // A null map adds nothing. Otherwise every level in the higher-priority map ends up
		  // holding its field: merging {A: f2, B: f3} into {A: f1} gives {A: f2, B: f3}.
		  if (morePriorityLists != null){
			  Set<String> levels = morePriorityLists.keySet();
			  for (String level: levels){
				  UserField field = morePriorityLists.get(level);
				  if (!lists.containsKey(level)){
					  lists.put(level, morePriorityLists.get(level));
				  } else{
					  UserField uf = morePriorityLists.get(level);
					  lists.remove(level);
					  lists.put(level, uf);
				  }
			  }
		  }
	  }
	  
	  
	  /**
	   * Retrieves default list of user field values from database
	   * Creates from this list Map with level as a key
	   * **/
	  private Map<String, UserField> getDefaultUserFieldList(){
		  List<UserFieldValue> values = null;
		  try {
			values = DatabaseHelper.getHelper().getUserFieldValueDAO().getDefaultListValues();
		} catch (SQLException sqle) {
			Logger.getLogger().error(TAG, sqle);
		}
		  Map<String, UserField> defaultUserFields = null;
		  // A null or empty result yields null rather than an empty map.
		  if (values != null && values.size() >= 1){
			  defaultUserFields = new HashMap<String, UserField>(values.size());
			  for (UserFieldValue value: values){
				  String level = value.getLevel();
				  // Values are counted per level. For example, three values at level "1" and one
				  // at level "2" give two default-list fields with child counts 3 and 1.
				  if (defaultUserFields.containsKey(level)){
					  UserField userField = defaultUserFields.get(level);
					  userField.setChildItemsNumber(userField.getChildItemsNumber()+1);
				  } else {
					  UserField userField = new UserField();
					  userField.setDefaultList(true);
					  userField.setChildItemsNumber(1);
					  userField.setLevel(level);
					  defaultUserFields.put(level, userField);
				  }
			  }
			  // The list from the DAO is emptied once it has been counted; only the counts are
			  // kept.
			  values.clear();
		  }
		  return defaultUserFields;
	  }
	  
	  /**
	   * Returns the constant whose name equals the field's upper-cased name. A null field, a null
	   * name or a name with no matching constant all give NONE.
	   */
	  public UserField.SpecialFormattedFields getSpecialFormattedField(UserField userField){
		  UserField.SpecialFormattedFields field = UserField.SpecialFormattedFields.NONE;
		  if (userField != null){
			  if (userField.getName() != null){
				  try{
					  field = UserField.SpecialFormattedFields.valueOf(userField.getName().toUpperCase());
				  } catch (IllegalArgumentException iae){
					  field = UserField.SpecialFormattedFields.NONE;
				  }
			  } 
		  }
		  return field;
	  }
	  
	  private LinksProcessor getLinksProcessor(){
		  if (linksProcessor == null){
			  linksProcessor = new LinksProcessor();
		  }
		  return linksProcessor;
	  }
}

/*
 * Builds and trims the user field values attached to an entry, with every working map keyed by
 * level string. getEntryListsWithCodes takes values from a caller's list or from the entry, then
 * walks the linked user fields level by level from the lowest, recursively pairing each field with
 * a value, replacing values that belong to another field and removing values that depend on a
 * replaced or cleared one. A value's own links can add fields during the walk, and the next level
 * is recomputed from the current key set at each step, so added levels are visited too. Values
 * left without a field are then dropped or flagged, and the result is sorted. The two helper
 * processors are created on first use and kept per instance.
 */
package com.pelvalix.utils;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserField.SpecialFormattedFields;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.entities.Validation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserFieldValuesProcessor {

	private static final String TAG = "UserFieldValueUtils";
	
	private UserFieldsProcessor userFieldsProcessor = null;
	
	private LinksProcessor linksProcessor = null;	
	
	
/**	
 * Return information about UserFieldValues that assigned to Entry	
 *
 * @param entry the source entry
 * @param tempEntryValues the temp entry values
 * @return the entry lists with codes
 */
	public List<UserFieldValue> getEntryListsWithCodes(Entry entry, List<UserFieldValue> tempEntryValues) {
		Map<String, UserFieldValue> entryValues;
		// A non-empty caller list takes priority over the values stored on the entry; the map is
		// never null after the check below.
		if (tempEntryValues != null && tempEntryValues.size() > 0) {
			entryValues = userFieldValueListToMap(tempEntryValues);
		} else {
			entryValues = getEntryUserFieldValues(entry);
			
		}
		
		if (entryValues == null) {
			entryValues = new ConcurrentHashMap<String, UserFieldValue>();
		} 
		
		UserFieldsProcessor userFieldsProcessor = getUserFieldProcessor();
		Map<String, UserField> regularLinkedUserFields = 
															userFieldsProcessor.getRegularLinkedUserFieldsForEntry(entry);
		
		String minLevel = getMinimalLevel(regularLinkedUserFields.keySet());
		
		// With no linked fields every value is dropped, and the empty map still comes back as an
		// empty list rather than null.
		if (regularLinkedUserFields != null && regularLinkedUserFields.size() >= 1) {
			// The walk starts at the lowest level and climbs; unlinked values are removed only
			// afterwards, once fields added during the walk are in the map.
			composeUserFieldsWithValues(entry, regularLinkedUserFields, entryValues, minLevel);
			removeUnlinkedUserfieldValues(entry, regularLinkedUserFields, entryValues);
		} else {
			entryValues.clear();
		}
		
		List<UserFieldValue> resultList = userFieldValueMapToList(entryValues);
		
		if (resultList == null) {
			resultList = new ArrayList<UserFieldValue>();
		}
		
		return resultList;
	}

	private void composeUserFieldsWithValues(Entry entry, 
																						Map<String, UserField> userFields,
																						Map<String, UserFieldValue> values,
																						String nextLevel) {
		
		UserFieldValue value = null;
		
		if (values != null) {
			value = values.get(nextLevel);
		}
		
		// nextLevel must be a key of userFields, because the field is dereferenced without a
		// check.
		UserField userField = userFields.get(nextLevel);
		
		String levelForProcessing = null;
		if (userField.isInvalid()) {
			String invalidLevel = nextLevel;
			Set<String> levels = userFields.keySet();
			// The next level is taken before the invalid one is removed, because getNextLevel
			// finds a level by its position among the keys and would return null for a missing
			// one, ending the walk early.
			levelForProcessing = getNextLevel(levels, nextLevel);
			userFields.remove(invalidLevel);
			values.remove(invalidLevel);
		} else  if (value != null && value.isCleared()) {
			// A cleared value stays in the map but its dependents are removed; once removal runs,
			// setChildrenCleared marks it so later walks skip this step. Its links are not merged,
			// so levels depending on it are not added.
			if (! value.isChildrenCleared()) {
				if (value.isInvalid()) {
					value.setInvalid(false);
				}
				removeClearedValueLinkedUserFields(entry, values, value);
			}
			Set<String> levels = userFields.keySet();
			levelForProcessing = getNextLevel(levels, nextLevel);
			if (levelForProcessing != null) {
				composeUserFieldsWithValues(entry, userFields, values, levelForProcessing);
			}
			return;
		} else {
			// A value with neither pId nor field, such as one built by getEntryUserFieldValues,
			// gets its pId rebuilt and is reloaded from the database; a failed reload marks it
			// invalid.
			if (value != null && value.getPId() == null && value.getUserField() == null) {
				value = restoreUserFieldValueWithPid(value, userField);
				refreshUserFieldValue(value);
			}
			value = composeUserFieldWithValue(entry, values, value, userField);
			
			// Only ordinary values carry links: the fields their validations point to are merged
			// into userFields so the walk can reach those new levels.
			if (value != null && value.getSpecialFormattedType() == UserField.SpecialFormattedFields.NONE) {
				LinksProcessor linksProcessor = getLinksProcessor();
				Map<String, UserField> valueLinkedLists = 
								linksProcessor.getLinkedUserFieldFromValidationsCollection(value.getUfv_ref(), entry);
				UserFieldsProcessor userFieldsProcessor = getUserFieldProcessor();
				userFieldsProcessor.margeUserFields(userFields, valueLinkedLists);
			}
			
			if (value != null) {
				// The value is stored under its own level, replacing whatever was kept for that
				// level.
				if (! values.containsKey(value.getLevel())) {
					values.put(value.getLevel(), value);
				} else {
					{ // remove old
						String innerLevel = value.getLevel();
						values.remove(innerLevel);
						values.put(innerLevel, value);
					}
				}
			}
		
			Set<String> levels= userFields.keySet();
			levelForProcessing = getNextLevel(levels, nextLevel);
		}
		if (levelForProcessing != null) {
			composeUserFieldsWithValues(entry,  userFields, values, levelForProcessing);
		}
	}

	private void removeUnlinkedUserfieldValues(Entry entry,  Map<String, UserField> userFields,
																						Map<String, UserFieldValue> values) {
		// values is a ConcurrentHashMap on every path from getEntryListsWithCodes, and its weakly
		// consistent iteration allows the removals inside this loop.
		Set<String> levels= values.keySet();
		for (String level : levels) {
			if (!userFields.containsKey(level)) {
				UserFieldValue value = values.get(level);
				if (value != null) {
					if (value.getUserField() != null) {
						// A valid value at an unlinked level is removed with its dependents; an
						// invalid one that has a field is kept, flagged invalid, and given a
						// placeholder field with empty pid and id.
						if (!value.isInvalid()) {
							removeClearedValueLinkedUserFields(entry, values, value);
							values.remove(level);
						} else {
							UserField invalidValueUserField = new UserField();
							invalidValueUserField.setPid("");
							invalidValueUserField.setId("");
							value.setInvalid(true);
							value.setUserField(invalidValueUserField);
						}
					} else {
						removeClearedValueLinkedUserFields(entry, values, value);
						values.remove(level);
					}
				}
			}
		}
	}


	/**
	 * Compose UserField with its UserFielValue.
	 *
	 * @param entry the entry
	 * @param values the values
	 * @param value the value
	 * @param userField the user field
	 * @return the composed value
	 */
	private UserFieldValue composeUserFieldWithValue(Entry entry, Map<String, UserFieldValue> values,
																	UserFieldValue value, UserField userField) {
		
		UserFieldValue composedValue;
		// Cases are checked in order: special formatted fields first, then a missing value
		// (default-list or regular lookup), then a value without a field, which adopts this one.
		if (value == null && userField == null) {
			composedValue = null;
		} else if ((userField == null) && (value != null)) {
			composedValue = value;
		} else {
			UserField.SpecialFormattedFields specialFormattedField = 
							getUserFieldProcessor().getSpecialFormattedField(userField);
			
			if (specialFormattedField != UserField.SpecialFormattedFields.NONE) {
				composedValue =  getSpecialFormattedUserFieldValue(userField, value, specialFormattedField);
			} else if (value == null) {
				if (userField.isDefaultList()) {
					composedValue =  getDefaultUserFieldValue(userField);
				} else {
					composedValue =  getUserFieldValue(userField);
				}
			} else if (value.getUserField() == null) {
				value.setUserField(userField);
				composedValue =  value;
			} else if (!userField.isDefaultList()) {
				// For a regular field, a value whose field pid differs, ignoring case, belongs to
				// another field, so its dependents are removed and a fresh value is looked up;
				// userField's pid must be non-null here.
				String valueUserFieldPid = value.getUserField().getPid();
				String userFieldPid = userField.getPid();
				if (!userFieldPid.equalsIgnoreCase(valueUserFieldPid)) {
					removeClearedValueLinkedUserFields(entry, values, value);
					value = getUserFieldValue(userField);
				}
				value.setUserField(userField);
				composedValue = value;
			} else if (!value.getUserField().isDefaultList()) {
				removeClearedValueLinkedUserFields(entry, values, value);
				composedValue =  getUserFieldValue(userField);
			} else {
				value.setUserField(userField);
				composedValue = value;
			}
		}
		
		return composedValue;
	}

	
	/**
	 * Gets the special formated user field value such as taskCode, activityCode.
	 *
	 * @param userField the user field
	 * @param value the value
	 * @param specialField the special field
	 * @return the special formated user field value
	 */
	private UserFieldValue getSpecialFormattedUserFieldValue(UserField userField, 
																													 UserFieldValue value,
																													 SpecialFormattedFields specialField) {
		if (value == null) {
			value = getEmptyValueWithUserField(userField);
			value.setUserField(userField);
			value.setSpecialFormattedType(specialField);
		} else if (value.getUserField() == null) {
			value.setUserField(userField);
			value.setSpecialFormattedType(specialField);
			// A value without a field holds its code in id, which is copied into its value.
			value.setValue(value.getId());
		} else {
			SpecialFormattedFields valueSpecialField = 
							getUserFieldProcessor().getSpecialFormattedField(value.getUserField());
			
			// A value formatted for another special type is replaced by an empty one for this
			// field.
			if (valueSpecialField != specialField) {
				value = getEmptyValueWithUserField(userField);
			}
			
			value.setSpecialFormattedType(specialField);
		}
		
		return value;
	}

	private UserFieldValue getUserFieldValue(UserField userField) {
		UserFieldValue value = null;
		try {
			// A field with exactly one child item uses that single value, otherwise the DAO's
			// default value; a query error or no result falls back to an empty value at the
			// field's level.
			if (userField.getChildItemsNumber() == 1) {
				value =  DatabaseHelper.getHelper()
								.getUserFieldValueDAO().getSingleValueForUserField(userField);
			} else {
				value =  DatabaseHelper.getHelper()
								.getUserFieldValueDAO().getDefaultValueForUserField(userField);
			}
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		
		if (value == null) {
			value =  getEmptyValueWithUserField(userField);
		} else {
			value.setUserField(userField);
		}
		
		return value;
	}

	private UserFieldValue getDefaultUserFieldValue(UserField userField) {
		UserFieldValue value = null;
		// Returns null for a field that is not a default list; composeUserFieldWithValue calls it
		// only after checking isDefaultList.
		if (userField.isDefaultList()) {
			try {
				if (userField.getChildItemsNumber() == 1) {
					value = DatabaseHelper.getHelper()
									.getUserFieldValueDAO().getSingleValueForDefaultUserField(userField);
				} else {
					value = DatabaseHelper.getHelper()
										.getUserFieldValueDAO().getDefaultValueForDefaultUserField(userField);
				}
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
			
			if (value == null) {
				value = getEmptyValueWithUserField(userField);
			} else {
				value.setUserField(userField);
			}
		}
		return value;
	}
	
	private UserFieldValue getEmptyValueWithUserField(UserField userField) {
		if (userField == null) {
			return null;
		}
	
		UserFieldValue value = new UserFieldValue();
		value.setLevel(userField.getLevel());
		value.setUserField(userField);
		return value;
	}
	
	public static Comparator<String> levelComporator = new Comparator<String>() {

		@Override
		public int compare(String level1, String level2) {
			Logger.getLogger().debug("UserFieldValueUtilslevelComporator compare " + level1 + " and" + level2);
			// Levels are ordered by the number getLevelNumber extracts, not by string order; two
			// levels with the same number compare as equal.
			int levelNumber1 = UserField.getLevelNumber(level1);
			int levelNumber2 = UserField.getLevelNumber(level2);
			return levelNumber1 == levelNumber2 ? 0 : levelNumber1 > levelNumber2 ? 1 : -1; 
		}
	};
	
	private String getMinimalLevel(Collection<String> levels) {
		String min;
		if (levels == null || levels.size() < 1) {
			min = null;
		} else  {
			// An empty or null set yields null instead of letting Collections.min throw
			// NoSuchElementException.
			min = Collections.min(levels, levelComporator);
		}
		return min;
	}
	
	private String getNextLevel(Collection<String> levels, String level) {
		String nextLevel = null;
		if (levels == null || level == null) {
			return null;
		}
		
		// The copy is sorted on every call; a level that is absent or already the highest gives
		// null, which ends the walk: with levels numbered 1, 2 and 3, the next after 2 is 3 and
		// after 3 is null.
		List<String> levelsList = new ArrayList<String>(levels);
		Collections.sort(levelsList, levelComporator);
		int currentLevelIndex = levelsList.indexOf(level);
		
		if (currentLevelIndex >= 0 && (currentLevelIndex + 1) < levelsList.size()) {
			nextLevel = levelsList.get(currentLevelIndex + 1);
		}
		
		return nextLevel;
	}
	
	private int refreshUserFieldValue(UserFieldValue value) {
		int result = -1;
		if (value != null) {
			try {
				result = DatabaseHelper.getHelper().getUserFieldValueDAO().refresh(value);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
			 
			// A refresh touching no row, or an SQL error leaving result at -1, marks the value
			// invalid; a null value returns -1 untouched.
			if (result < 1) {
				value.setInvalid(true);
			}
		}
		
		return result;
	}
	
	private UserFieldValue restoreUserFieldValueWithPid(UserFieldValue value, UserField userField) {
		if (value == null) {
			return null;
		}
		
		String pId;
		if (userField != null && userField.getId() != null) {
			String userFieldId = userField.getId(); 
			String valueId = value.getId(); 
			String valueLevel = value.getLevel(); 
			// The pId is a plain concatenation of value id, field id and level, so id v, field id
			// f and level L give vfL; without a field id it is id then level.
			pId = String.format("%s%s%s", valueId, userFieldId, valueLevel);
		} else {
			String valueId = value.getId(); 
			String valueLevel = value.getLevel(); 
			pId = String.format("%s%s", valueId, valueLevel);
		}
		
		value.setpId(pId);
		return value;
		
	}
	
	private Map<String, UserFieldValue> getEntryUserFieldValues(Entry entry) {
		Collection<UserFieldValueCollection> ufvs = entry.getUserFieldValuesCollection();
		
		Map<String, UserFieldValue> values;
		if (ufvs != null && ufvs.size() > 0) {
			values = new ConcurrentHashMap<String, UserFieldValue>(ufvs.size());
			for (UserFieldValueCollection ufv : ufvs) {
				String level = ufv.getLevel();
				UserFieldValue value = ufv.getUserFieldValue();
				if (value != null) {
					// The stored pId moves into id and pId is cleared, which later sends the value
					// through restoreUserFieldValueWithPid; each value takes its collection's
					// level, and a repeated level overwrites the earlier value.
					value.setId(value.getPId());
					value.setpId(null);
					value.setLevel(level);
					values.put(level, value);
				}
			}
		} else {
			values = null;
		}
		
		return values;
	}
	
 private static Map<String, UserFieldValue> userFieldValueListToMap(List<UserFieldValue> value) {
	Map<String, UserFieldValue> values;
	if (value == null) {
		values = null;
	} else {
		// ConcurrentHashMap rejects null keys, so every value needs a level; a repeated level
		// keeps the last value.
		values = new ConcurrentHashMap<String, UserFieldValue>();
		for (UserFieldValue ufv : value) {
			String level = ufv.getLevel();
			values.put(level, ufv);
		}
	}
	return values;
 }
 
 private static List<UserFieldValue> userFieldValueMapToList(Map<String, UserFieldValue> value) {
		List<UserFieldValue> values;
		// Returns null for an empty map, which callers replace when they need a list; sorting uses
		// UserFieldValue's natural order.
		if (value == null || value.size() < 1) {
			values = null;
		} else {
			values = new ArrayList<UserFieldValue>(value.values());
			Collections.sort(values);
		}
		
		return values;
	}
 
 public void removeClearedValueLinkedUserFields(Entry entry, Map<String, UserFieldValue> values , 
																	UserFieldValue clearedValue) {
	 // Stops when there is no value or it has no references, which is where the recursion ends.
	 if (clearedValue == null || clearedValue.getUfv_ref() == null || clearedValue.getUfv_ref().size() < 1) {
		 return;
	 }
	 
	 LinksProcessor linksProcessor = getLinksProcessor();
	 Map<String, UserField> userFieldsForClearing =
					 linksProcessor.getLinkedUserFieldFromValidationsCollection(clearedValue.getUfv_ref(), entry);
	 
	 if (userFieldsForClearing == null) {
		 return;
	 }
	 
	 Set<String> levels = userFieldsForClearing.keySet();
	 
	 // Each linked level's own dependents are removed before the level itself, so the whole chain
	 // below the cleared value leaves the map in place.
	 for (String level : levels) {
		 UserFieldValue linkedValue = values.get(level);
		 removeClearedValueLinkedUserFields(entry, values, linkedValue);
		 values.remove(level);
	 }
	 
	 clearedValue.setChildrenCleared(true);
 }
  
  public static List<UserFieldValue> removeLinkedVeluesForClearedValidationCollection(
					List<UserFieldValue> values,
					List<Validation.UserFieldLevelCollection> collectionForRemoving, 
					Entry entry) {
	  if (values == null || values.size() < 1 || collectionForRemoving == null 
					  || collectionForRemoving.size() < 1) {
		  return values;
	  }
	  
	  UserFieldValuesProcessor valueProcessor = new UserFieldValuesProcessor();
	  LinksProcessor linksProcessor = new LinksProcessor();
	  
	  Map<String, UserField> userFieldsForRemoving = linksProcessor.getLinkedUserFieldFromValidationsCollection(
	  			collectionForRemoving, entry);
	  
	  Map<String, UserFieldValue> valuesMap = userFieldValueListToMap(values);
	  
	  // Values at the linked levels themselves stay in the list flagged for deletion, while the
	  // values depending on them are removed from the map.
	  Set<String> levels = userFieldsForRemoving.keySet();
	  
	  for (String level : levels) {
		  UserFieldValue valueForRemoving = valuesMap.get(level);
		  valueProcessor.removeClearedValueLinkedUserFields(entry, valuesMap, valueForRemoving);
		  // a level may have no value or may already have been removed as a linked value
		  if (valueForRemoving != null) {
			  valueForRemoving.setDelete(true);
		  }
	  }
	  
	  // A map emptied by the removals gives null here, not an empty list.
	  values = userFieldValueMapToList(valuesMap);
	  
	  return values;
  }
  
  private UserFieldsProcessor getUserFieldProcessor() {
  	// Created on first use and reused for this instance's later calls.
  	if (userFieldsProcessor == null) {
  		userFieldsProcessor = new UserFieldsProcessor();
  	}
  	return userFieldsProcessor;
  }
  
  private LinksProcessor getLinksProcessor() {
  	if (linksProcessor == null) {
  		linksProcessor = new LinksProcessor();
  	}
  	return linksProcessor;
  }
}

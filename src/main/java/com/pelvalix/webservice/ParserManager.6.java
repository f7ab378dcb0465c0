package com.pelvalix.webservice;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;
import com.google.gson.stream.JsonReader;
import java.sql.SQLException;

/**
 * Reads user fields and user field values from a streaming JsonReader and stores each one through
 * the DAOs. Keys are matched case-insensitively; unlisted keys are skipped.
 */
public class ParserManager {
	
	 /**
	  * Reads the remaining name/value pairs of an object the caller has already entered. It never
	  * calls beginObject or endObject, so the caller must open the object before the call and
	  * close it afterwards.
	  */
	 public void parseUserValue(JsonReader reader, String level){
	     UserFieldValue userFieldValue = new UserFieldValue();
	     userFieldValue.setLevel(level);
	     try {
				while (reader.hasNext()) {
				   String fieldName = reader.nextName();
				   if (fieldName.equalsIgnoreCase("list")) {
					   // A JSON null is consumed with skipValue so the reader moves past it, and
					   // the property keeps its default. Every key below follows the same pattern.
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
						   // Gson's nextString also accepts a JSON number and returns its text, so
						   // an id sent as 7 is read as "7".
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
						   // nextInt throws when the value is not an integer, e.g. 2.5 or "abc".
						   // The catch at the end then drops the whole object unsaved.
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
						   // nextBoolean accepts only the literals true and false. A quoted "true"
						   // throws and ends parsing of this object.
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
				   	// Unknown keys are skipped whole, including nested objects and arrays, so the
				   	// next nextName call lands on a name.
				   	reader.skipValue();
				   }

			    }

			    // A missing or empty list leaves the value without a parent UserField. Otherwise
			    // the parent key is list + level, e.g. "A" + "2" = "A2".
			    if (userFieldValue.getList() != null && !userFieldValue.getList().isEmpty()) {
					userFieldValue.setUserField(new UserField(userFieldValue.getList() + level, userFieldValue.getList()));
			    } else {
			    	userFieldValue.setUserField(null);
			    }
			    if(userFieldValue.getList()!=null) {
					// The key joins id, list and level as text, e.g. id "7", list "A", level "2"
					// gives "7A2". An empty list gives "7" + "" + "2" = "72", the same key as when
					// no list arrived. If no id was read, Java string concatenation writes the
					// text "null", e.g. "nullA2".
					userFieldValue.setpId(userFieldValue.getId() + userFieldValue.getList() + level);
				}else {
					userFieldValue.setpId(userFieldValue.getId() + level);

				}

			    // SQLException is caught inside saveUserFieldValue, so the links below are still
			    // handled even when storing the value failed.
			    saveUserFieldValue(userFieldValue);
			    // A links string made only of spaces counts as empty: "  " becomes "" after
			    // replaceAll, so removeLink is called instead of parseLink.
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
	 * Replaces any stored row with the same pId by deleting and then creating it, rather than
	 * updating in place. If create throws after the delete has run, the old row stays removed and
	 * the SQLException is only logged.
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
	 * Reads the current object's pairs into a UserField and saves it. The same caller rules apply
	 * as in parseUserValue: the object must already be open and is left unclosed.
	 */
	public void parseUserField(JsonReader reader, String level){
		UserField userField = new UserField();
		userField.setLevel(level);
		try {
			while (reader.hasNext()) {
				String fieldName = reader.nextName();
				if (fieldName.equalsIgnoreCase("list")) {
					if (!peekValueIsNull(reader)) {
						// The list value is read only to move the reader past it; it is not stored
						// on the field.
						reader.nextString();
					} else {
						reader.skipValue();
					}
				} else if (fieldName.equalsIgnoreCase("Id")) {
					if (!peekValueIsNull(reader)) {
						userField.setId(reader.nextString());
						// Pid is id + level, e.g. "7" + "2" = "72". Unlike a value's key, list is
						// not part of it. If no non-null Id arrives, Pid is never set here.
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
			// Saving happens only if every pair was read without an exception.
			saveUserFiled(userField);

		} catch (Exception ex){
			Logger.getLogger().error("ParserManager", ex);
		}

	}

	/**
	 * Only a missing name changes the delete flag. A present name leaves the flag as the new
	 * UserField holds it, unlike saveUserFieldValue, which clears it explicitly.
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


}

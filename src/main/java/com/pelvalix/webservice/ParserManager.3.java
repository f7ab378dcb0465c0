package com.pelvalix.webservice;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.CustomColumns;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldCollection;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Turns streamed JSON objects into entities and stores them through the DatabaseHelper DAOs. SQL
 * failures are logged and swallowed, so callers never see a failed save.
 */
public class ParserManager {

	public enum LinkType {
		MATTER, TIMEKEEPER, CLIENT, ENTTRY, ENTRYTEMPLATE, OPERATOR, MASTER_ROW, UF, UFV
	}

	private void saveClientToDB(Client client) {
		// A client without a name is still written, but it is flagged for deletion instead of
		// being dropped.
		if (client.getName() == null) {
			client.setDelete(true);
		}
		try {
			DatabaseHelper.getHelper().getClientDAO().createOrUpdate(client);
		} catch (SQLException e) {
			Logger.getLogger().error("ParserManager", e);
		}
	}

	public void parseLink(String link, Object data) {
		// Existing links for this entity are cleared first, so the string replaces the stored
		// links instead of adding to them.
		removeLink(data);
		// The format is comma-separated key=value pairs, for example "u12]=A,w3]=B". Spaces around
		// a token stay part of the key or value.
		String tokens[] = link.split(",");

		for (String s : tokens) {
			String levelWithVal[] = s.split("=");
			// A token without "=" is skipped. Anything after a second "=" is ignored, since only
			// the first two parts are read.
			if (levelWithVal.length >= 2) {
				String level = levelWithVal[0];
				// The key must have at least two characters, or substring throws. The first and
				// last characters are dropped: "w12]" gives num "12" and level "u12".
				String num = level.substring(1, level.length() - 1);
				level = level.substring(0, 1);
				if (level.equalsIgnoreCase("u") || level.equalsIgnoreCase("w")) {
					level = "u" + num;
				} else {
					// A key starting with anything other than u or w ends the whole parse. Links
					// saved from earlier tokens stay, and later tokens are ignored.
					return;
				}
				UserFieldCollection ufc = new UserFieldCollection();
				ufc.setUserFieldLevel(level);
				UserField uf = new UserField();
				uf.setPid(levelWithVal[1]);
				ufc.setUserField(uf);
				// The link points back to its owner. An owner of any other type is stored with no
				// owner reference set.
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

	private void saveUserFieldLink(UserFieldCollection uf) {
		try {
			DatabaseHelper.getHelper().getUserFieldCollectionDAO().createOrUpdate(uf);
		} catch (SQLException e) {
			Logger.getLogger().error("ParserManager", e);
		}
	}

	@SuppressWarnings("unused")
	private void saveUserFieldValueLink(UserFieldValueCollection ufv, LinkType type) {
		try {
			DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().createOrUpdate(ufv);
		} catch (SQLException e) {
			Logger.getLogger().error("ParserManager", e);
		}
	}

	/**
	 * Builds one billable of the given type from the current object's fields. It is stored unless
	 * the type is STATUS.
	 */
	public Billable parseBillable(JsonReader reader, Billable.BillableType type) throws IOException {
		Billable currentBillable;
		currentBillable = new Billable();
		currentBillable.setType(type);
		// Reads only the fields of an object the caller has already opened. The loop stops at the
		// closing brace without consuming it, so the caller must call endObject.
		while (reader.hasNext()) {

			// Field names match case-insensitively. Unknown fields are skipped so the reader stays
			// aligned on the next name.
			String fieldName = reader.nextName();
			if (fieldName.equalsIgnoreCase("id")) {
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
					// Gson's nextInt also accepts a quoted integer. A fractional or non-numeric
					// value throws.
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
					// Gson's nextBoolean needs a real JSON boolean, so a quoted "true" throws.
					// Here that escapes parseBillable, because it is not an IOException.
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
				// Skipping a whole unknown value, nested objects and arrays included, keeps the
				// loop on a name token.
				reader.skipValue();
			}
			// The id is only filled in inside the loop. An empty object leaves it null, while any
			// object with fields ends up with at least "".
			if (currentBillable.getId() == null)
				currentBillable.setId("");
		}
		// STATUS billables are built and returned but never written to the database.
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
	 * Builds one timekeeper from the current object's fields, then stores its user-field links and
	 * the timekeeper itself.
	 */
	public void parseTimekeeper(JsonReader reader) throws IOException {
		Timekeeper timekeeper = new Timekeeper();
		// Any exception, including a malformed value, is logged here, and the timekeeper is then
		// neither linked nor saved. The reader may be left partway through the object.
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
					// Every property of the nested object becomes a custom column. A null value is
					// skipped rather than stored.
					while (reader.hasNext()) {
						fieldName = reader.nextName();
						if (!peekValueIsNull(reader)) {
							CustomColumns customColumn = new CustomColumns();
							// This uses the id read so far. If "id" comes after "customcolumns" in
							// the JSON, these columns get the id the timekeeper had before it.
							customColumn.setValidationId(timekeeper.getId());
							customColumn.setName(fieldName.toUpperCase());
							// Gson's nextString also accepts a JSON number and returns its text,
							// which is then upper-cased like any other value.
							customColumn.setValue(reader.nextString().toUpperCase());
							saveCustomColumn(customColumn);
						} else {
							reader.skipValue();
						}
					}
					// This closes the nested customcolumns object so the outer loop resumes on the
					// next timekeeper field.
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
			// A links value of only spaces counts as no links and clears any stored ones.
			// parseLink also clears them before writing the new set.
			if (timekeeper.getLinks() != null && timekeeper.getLinks().replaceAll(" ", "").length() > 0) {
				parseLink(timekeeper.getLinks(), timekeeper);
			} else {
				removeLink(timekeeper);
			}
			// Links are written before the timekeeper row itself.
			saveTimekeeperToDB(timekeeper);
		} catch (Exception ex) {
			Logger.getLogger().error("ParserManager", ex);
		}
	}
}

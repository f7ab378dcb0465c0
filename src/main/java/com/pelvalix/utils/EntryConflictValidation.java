/*
 * Decides whether a local and a server copy of an entry differ, one field at a time.
 * isConflictEntries ORs the per-field checks and stops at the first conflict; user fields are
 * compared separately through isConflictUserField. When either entry is null, every per-field
 * check reports no conflict. Text fields treat null as empty and ignore case. Linked records
 * compare by id, ignoring case, and it counts as a conflict when only one side has a link.
 */
package com.pelvalix.utils;

import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntryConflictValidation {

	/**
	 * Unwraps each collection to its UserFieldValue before comparing; a null list throws
	 * NullPointerException at iterator().
	 */
	public static boolean isConflictUserField(List<UserFieldValueCollection> localUf, List<UserFieldValueCollection> serverUf) {
		List<UserFieldValue> localUfList = new ArrayList<UserFieldValue>();
		List<UserFieldValue> serverUfList = new ArrayList<UserFieldValue>();

		Iterator<UserFieldValueCollection> it = localUf.iterator();
		while (it.hasNext()) {
			UserFieldValueCollection c = it.next();
			localUfList.add(c.getUserFieldValue());
		}
		it = serverUf.iterator();

		while (it.hasNext()) {
			UserFieldValueCollection c = it.next();
			serverUfList.add(c.getUserFieldValue());
		}
		return isUserfieldConflict(localUfList, serverUfList);
	}

	/**
	 * Because of short-circuiting, later checks, and any exception they could throw, are skipped
	 * once an earlier check finds a conflict.
	 */
	public static boolean isConflictEntries(Entry local, Entry server) {
		return (isAmountConflict(local, server) || isClientConflict(local, server) || isConvertedConflict(local, server)
				|| isDeletedConflict(local, server) || isIntervalConflict(local, server) || isMatterConflict(local, server)
				|| isNarrativeConflict(local, server) || isOperatorConflict(local, server) || isReleasedConflict(local, server)
				|| isTimekeeperConflict(local, server) || isWorkDateConflict(local, server));
	}

	/**
	 * Lists of different sizes always conflict. Otherwise every local value needs a server value
	 * with the same PId, ignoring case and order. Membership is checked one way only, so local [A,
	 * A] against server [A, B] reports no conflict, and two empty lists report none.
	 */
	public static boolean isUserfieldConflict(List<UserFieldValue> localUserFields, List<UserFieldValue> serverUserFileds) {
		boolean result = true;

		if (localUserFields.size() == serverUserFileds.size()) {
			Iterator<UserFieldValue> ufit = localUserFields.iterator();

			while (ufit.hasNext()) {
				UserFieldValue ufVal = ufit.next();

				if (!isExistInList(serverUserFileds, ufVal)) {
					return true;
				}
			}
			result = false;
		}

		return result;
	}

	/**
	 * Server values that are null or have no PId are skipped. A null value yields a null id, which
	 * equalsIgnoreCase never matches, so it counts as missing.
	 */
	private static boolean isExistInList(List<UserFieldValue> list, UserFieldValue value) {
		Iterator<UserFieldValue> it = list.iterator();
		boolean result = false;
		while (it.hasNext()) {
			UserFieldValue val = it.next();
			if (val == null || val.getPId() == null) {
				continue;
			} else {
				String id = null;
				if (value == null) {
					id = null;
				} else {
					id = value.getPId();
				}
				if (val.getPId().equalsIgnoreCase(id)) {
					result = true;
					break;
				}

			}
		}
		return result;
	}

	public static boolean isDeletedConflict(Entry localEntry, Entry serverEntry) {
		boolean result = false;
		if ((localEntry != null) && (serverEntry != null)) {
			result = localEntry.isDeleted() != serverEntry.isDeleted();
		}
		return result;
	}

	public static boolean isIntervalConflict(Entry localEntry, Entry serverEntry) {
		boolean result = false;
		if ((localEntry != null) && (serverEntry != null)) {
			String localInterval = localEntry.getIntervals();
			String serverInterval = serverEntry.getIntervals();
			// Null intervals count as empty, so null against "" is not a conflict.
			if (localInterval == null) {
				localInterval = "";
			}
			if (serverInterval == null) {
				serverInterval = "";
			}
			result = !serverInterval.equalsIgnoreCase(localInterval);
		}
		return result;
	}

	public static boolean isConvertedConflict(Entry localEntry, Entry serverEntry) {
		boolean result = false;
		if ((localEntry != null) && (serverEntry != null)) {
			result = localEntry.isConverted() != serverEntry.isConverted();
		}
		return result;
	}

	public static boolean isReleasedConflict(Entry localEntry, Entry serverEntry) {
		boolean result = false;
		if ((localEntry != null) && (serverEntry != null)) {
			result = localEntry.isReleased() != serverEntry.isReleased();
		}
		return result;
	}

	public static boolean isAmountConflict(Entry localEntry, Entry serverEntry) {
		boolean result = false;
		if ((localEntry != null) && (serverEntry != null)) {
			result = localEntry.getAmount() != serverEntry.getAmount();
		}
		return result;
	}

	public static boolean isNarrativeConflict(Entry localEntry, Entry serverEntry) {
		boolean result = false;
		if ((localEntry != null) && (serverEntry != null)) {
			String localNrr = localEntry.getNarrative();
			String serverNrr = serverEntry.getNarrative();
			if (localNrr == null) {
				localNrr = "";
			}
			if (serverNrr == null) {
				serverNrr = "";
			}
			result = !serverNrr.equalsIgnoreCase(localNrr);
		}
		return result;
	}

	public static boolean isWorkDateConflict(Entry localEntry, Entry serverEntry) {
		// Starts as a conflict, which is cleared only when both dates match, both are null, or an
		// entry is null.
		boolean result = true;
		if ((localEntry != null) && (serverEntry != null)) {
			if (localEntry.getWorkdate() != null && serverEntry.getWorkdate() != null) {
				// compareTo works to the millisecond, so the same day at different times still
				// conflicts.
				if (localEntry.getWorkdate().compareTo(serverEntry.getWorkdate()) == 0) {
					result = false;
				}
			} else if ((localEntry.getWorkdate() == null) && (serverEntry.getWorkdate() == null)) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isTimekeeperConflict(Entry localEntry, Entry serverEntry) {
		boolean result = true;
		if ((localEntry != null) && (serverEntry != null)) {
			if (localEntry.getTimekeeper() != null && serverEntry.getTimekeeper() != null) {
				// A null server id makes equalsIgnoreCase return false, counting as a conflict; a
				// null local id throws NullPointerException.
				if (localEntry.getTimekeeper().getId().equalsIgnoreCase(serverEntry.getTimekeeper().getId())) {
					result = false;
				}
			} else if ((localEntry.getTimekeeper() == null) && (serverEntry.getTimekeeper() == null)) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isOperatorConflict(Entry localEntry, Entry serverEntry) {
		boolean result = true;
		if ((localEntry != null) && (serverEntry != null)) {
			if (localEntry.getOperator() != null && serverEntry.getOperator() != null) {
				if (localEntry.getOperator().getId().equalsIgnoreCase(serverEntry.getOperator().getId())) {
					result = false;
				}
			} else if ((localEntry.getOperator() == null) && (serverEntry.getOperator() == null)) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isMatterConflict(Entry localEntry, Entry serverEntry) {
		boolean result = true;
		if ((localEntry != null) && (serverEntry != null)) {
			Matter localMatter = localEntry.getMatter();
			Matter serverMatter = serverEntry.getMatter();
			// Both ids must be set here. Matters with a missing id fall to the else branch, which
			// clears the conflict only when both matters are null.
			if (localMatter != null && serverMatter != null && localMatter.getId() != null && serverMatter.getId() != null) {
				if (localMatter.getId().equalsIgnoreCase(serverMatter.getId())) {
					result = false;
				}
			} else if ((localMatter == null) && (serverMatter == null)) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isClientConflict(Entry localEntry, Entry serverEntry) {
		boolean result = true;
		if ((localEntry != null) && (serverEntry != null)) {
			Client localClient = localEntry.getClientRef();
			Client serverClient = serverEntry.getClientRef();
			if (localClient != null && serverClient != null) {
				if (localClient.getId().equalsIgnoreCase(serverClient.getId())) {
					result = false;
				}
			} else if ((localClient == null) && (serverClient == null)) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
}

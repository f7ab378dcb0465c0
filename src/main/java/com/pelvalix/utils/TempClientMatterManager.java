/*
 * Allocates temporary client and matter ids of the form "$" followed by a number, one above the
 * highest such id already stored. When uniqueTempNumbersPerType is off, client and matter ids
 * share one pool, so a new client id also skips numbers used by matters, and the reverse.
 * SQLExceptions from the DAOs are rethrown unchecked.
 */
package com.pelvalix.utils;

import com.pelvalix.datalayer.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

public class TempClientMatterManager {

	private static TempClientMatterManager mInstance = null;
	/**
	 * Matches "$" followed by one or more digits and nothing else, such as "$12" but not "$1a" or
	 * "12".
	 */
	private static final Pattern sTempIdPattern = Pattern.compile("^\\$\\d+$");

	public static TempClientMatterManager getInstance() {
		if (mInstance == null) {
			mInstance = new TempClientMatterManager();
		}
		return mInstance;
	}

	public String getTempClientId() {
		try {
			List<String> existingIds = DatabaseHelper.getHelper().getClientDAO().getTempIds();
			if (!ServerSettingsManager.uniqueTempNumbersPerType()) {
				existingIds.addAll(DatabaseHelper.getHelper().getMatterDAO().getTempIds(null));
			}
			return nextTempId(existingIds);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public String getTempMatterId(String clientId) {
		try {
			List<String> existingIds = DatabaseHelper.getHelper().getMatterDAO().getTempIds(clientId);
			if (!ServerSettingsManager.uniqueTempNumbersPerType()) {
				existingIds.addAll(DatabaseHelper.getHelper().getClientDAO().getTempIds());
			}
			return nextTempId(existingIds);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ignores ids that do not match the pattern. From ["$3", "$10", "ABC"] the highest number is
	 * 10, giving "$11"; with no matching id the result is "$1".
	 */
	private String nextTempId(List<String> existingIds) {
		int lastTempNumber = 0;
		for (String existingId : existingIds) {
			if (sTempIdPattern.matcher(existingId).matches()) {
				int number = Integer.valueOf(existingId.substring(1));
				if (number > lastTempNumber) {
					lastTempNumber = number;
				}
			}
		}
		return "$" + Integer.toString(lastTempNumber + 1);
	}

	public void cleanTempClientsAndMatters() {
		try {
			DatabaseHelper.getHelper().getClientDAO().deleteOldTempClients();
			DatabaseHelper.getHelper().getMatterDAO().deleteOldTempMatters();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}

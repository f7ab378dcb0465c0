package com.pelvalix.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import android.util.Patterns;

/**
 * Small lookups of device state.
 */
public class SystemUtils {

	private static final String TAG = SystemUtils.class.getSimpleName();

	public SystemUtils() {
	}

	/**
	 * Returns the name of the first account on the device that looks like an e-mail address, or
	 * null when there is none or the accounts cannot be read. The value is part of the device id,
	 * so the same device must give the same answer on every run.
	 */
	public static String getAccountEmail(Context context) {
		if (context == null) {
			return null;
		}
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			if (accounts != null) {
				for (Account account : accounts) {
					if (account != null && account.name != null
							&& Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
						return account.name;
					}
				}
			}
		} catch (SecurityException e) {
			// Reading accounts needs GET_ACCOUNTS on older systems.
			Log.w(TAG, "Accounts cannot be read", e);
		}
		return null;
	}
}

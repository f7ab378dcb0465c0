/*
 * Turns UI captions into localized text. A caption's name finds a string resource through the
 * activity context. That resource text, lowercased and prefixed with the upper-cased default
 * locale, keys an in-memory cache that is filled from the translation table, with the resource
 * text itself as the fallback. setContext must be called before lookups, because without a context
 * getTString returns null. reload re-reads the cached keys from the database, re-checks whether
 * the locale has its own rows, and then notifies listeners on the UI thread.
 */
package com.pelvalix.utils;

import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Translation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TranslationsManager {
	private static final String TAG = "TranslationsManager";
	private static TranslationsManager instance = null;
	/**
	 * Keys are the upper-cased locale followed by the lowercased default text, so with locale
	 * en_US and resource text "Save" the key is "EN_USsave".
	 */
	private Map<String, String> translationStrings = null;
	private BaseActivity context = null;
	private final List<OnTranslationsChangedListener> listeners = new ArrayList<OnTranslationsChangedListener>();
	/**
	 * Decides whether getDBString looks up ids prefixed with the locale or bare ids. It is
	 * recomputed only in setContext and readFromDb, not on each lookup.
	 */
	private boolean hasLanguage = false;

	private TranslationsManager() {
		translationStrings = new HashMap<String, String>();
	}

	public static TranslationsManager getInstance() {
		if (instance == null) {
			instance = new TranslationsManager();
		}

		return instance;
	}

	public void setContext(BaseActivity context) {
		Logger.getLogger().debug("TranslationsManagersetContext():" + context);
		this.context = context;
		this.hasLanguage = this.hasLanguageSet();
	}

	private boolean hasLanguageSet() {
		String language = Locale.getDefault().toString().toUpperCase();
		boolean has = false;
		try {
			Logger.getLogger().debug("TranslationsManagerDatabase helper:"
					+ DatabaseHelper.getHelper());
			has = DatabaseHelper.getHelper().getTranslationDAO()
					.hasLanguageSet(language);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return has;
	}

	public String getTString(TranslationCaptions caption) {
		String language = Locale.getDefault().toString().toUpperCase();
		String defaultStr = getDefaultString(caption.name().toLowerCase());
		if (defaultStr == null) {
			return null;
		}

		String key = language + defaultStr.toLowerCase();
		String result;
		// A cached entry is reused only when its value is non-null; otherwise the database is
		// asked again.
		if (translationStrings.containsKey(key)) {
			result = translationStrings.get(key);
			if (result != null) {
				return result;
			}
		}
		result = getDBString(language, defaultStr);

		// Untranslated captions fall back to the resource text and are cached, so later calls for
		// them skip the database.
		if (result == null) {
			result = defaultStr;
		}
		if (result != null) {
			translationStrings.put(key, result);
		}
		return result;
	}

	public boolean existsTranslation(TranslationCaptions caption) {
		String language = Locale.getDefault().toString().toUpperCase();
		String defaultStr = getDefaultString(caption.name().toLowerCase());
		String key = language + defaultStr.toLowerCase();

		boolean result;
		// getTString caches fallbacks, so a cached value equal to the default text does not count
		// as a translation, and the database is queried instead.
		if (translationStrings.containsKey(key)
				&& !defaultStr.equals(translationStrings.get(key))) {
			result = true;
		} else {
			String tr = getDBString(language, defaultStr);
			if (tr != null) {
				result = true;
				translationStrings.put(key, tr);
			} else {
				result = false;
			}
		}

		return result;
	}

	private String getDBString(String language, String id) {
		String result = null;
		// Single quotes are doubled and the id is lowercased, so "Don't" becomes "don''t".
		id = unescape(id).toLowerCase();

		try {
			Translation translation = null;
			// When the locale has its own rows, the id becomes, for example, "EN_USsave";
			// otherwise it is just "save".
			if (hasLanguage) {
				String key = String.format("%s%s", language, id);
				translation = DatabaseHelper.getHelper().getTranslationDAO()
						.getById(key);
			} else {
				translation = DatabaseHelper.getHelper().getTranslationDAO()
						.getById(id);
			}
			if (translation != null) {
				result = translation.getName();
			}
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		return result;
	}

	/**
	 * Doubles single quotes in the given string.
	 */
	private String unescape(String str) {
		return str.replaceAll("'", "''");
	}

	/**
	 * Looks up the string resource with the given name, or returns null when
	 * there is no context or no such resource.
	 */
	private String getDefaultString(String key) {
		String s = null;
		if (context != null) {
			int resId = context.getResources().getIdentifier(key, "string",
					context.getPackageName());
			if (resId > 0)
				s = (String) context.getResources().getText(resId);
		}

		return s;
	}

	public static void reload() {
		if (instance != null) {
			instance.readFromDb();
		}
	}

	private void readFromDb() {
		synchronized (translationStrings) {
			// The locale-prefixed cache keys are sent to getByIds. The map is cleared only when
			// that query succeeds, so a failed query keeps the old entries. Refilled entries are
			// keyed by each translation's caption.
			Set<String> keys = translationStrings.keySet();
			List<Translation> translations = null;
			try {
				translations = DatabaseHelper.getHelper().getTranslationDAO()
						.getByIds(keys);
			} catch (SQLException e) {
				Logger.getLogger().error(TAG, e);
			}
			if (translations != null) {
				translationStrings.clear();
				for (Translation translation : translations) {
					translationStrings.put(translation.getCaption(),
							translation.getName());
				}
			}
		}
		this.hasLanguage = this.hasLanguageSet();
		this.notifyTranslationsChanged();
	}

	private void notifyTranslationsChanged() {
		// Without a context, no listener is notified, because the callbacks are posted through the
		// activity's UI thread.
		if (context != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (OnTranslationsChangedListener listener : TranslationsManager.this.listeners) {
						listener.onTranslationsChanged();
					}
				}
			});
		}
	}

	public void addOnTranslationsChangedListener(
			OnTranslationsChangedListener l) {
		// Adding a listener that is already registered has no effect, so each listener is called
		// once per reload.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeOnTranslationsChangedListener(
			OnTranslationsChangedListener l) {
		listeners.remove(l);
	}

	/**
	 * Listener notified on the UI thread after translations are reloaded.
	 */
	public interface OnTranslationsChangedListener {

		/**
		 * On translations changed.
		 */
		void onTranslationsChanged();
	}
}

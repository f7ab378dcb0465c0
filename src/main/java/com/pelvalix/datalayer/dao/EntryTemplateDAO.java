package com.pelvalix.datalayer.dao;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provides an interaction with entry templates
 *
 */
public class EntryTemplateDAO extends BaseDao<EntryTemplate, String> {

	/**
	 * Group names are compared ignoring case. Groups such as "Work" and "work" therefore share one
	 * TreeMap key and merge into a single list.
	 */
	private final Comparator<String> templateGroupComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareToIgnoreCase(rhs);
		}
	};

	/**
	 * Default constructor
	 * 
	 * @param connectionSource
	 *            an instance of ConnectionSource
	 * @param dataClass
	 *            matching class
	 * @throws SQLException
	 */
	public EntryTemplateDAO(ConnectionSource connectionSource, Class<EntryTemplate> dataClass) throws
			SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Get default entry template
	 * 
	 * @return default {@link com.pelvalix.entities.EntryTemplate} object
	 * @throws SQLException
	 */
	public EntryTemplate getDefaultEntryTemplate() throws SQLException {

		// Rows flagged user_entry_template are the template saved from an entry. Only the first
		// one is returned.
		EntryTemplate template = queryBuilder().where().eq("user_entry_template", true).queryForFirst();

		return template;
	}

	/**
	 * Save the {@link com.pelvalix.entities.EntryTemplate} from specified
	 * {@link com.pelvalix.entities.Entry} object
	 * 
	 * @param entry
	 *            {@link com.pelvalix.entities.Entry} object.
	 * @throws SQLException
	 */
	public void saveEntryAsTemplate(Entry entry) throws SQLException {

		if (entry != null) {
			EntryTemplate entryTemplate = new EntryTemplate(entry);

			List<EntryTemplate> list = queryForEq("user_entry_template", true);

			if (list.size() != 0) {
				// The old template's field values are removed before its row goes, so none are
				// left behind. Only the first user template's values are removed, but every user
				// template row is deleted.
				DatabaseHelper.getHelper().getUserFieldValueCollectionDAO()
						.deleteUserFiledValueCollection(list.get(0));
				DeleteBuilder<EntryTemplate, String> deleteBuilder = deleteBuilder();
				deleteBuilder.where().eq("user_entry_template", true);
				deleteBuilder.delete();
			}

			// The new template is created after the delete, so there is only ever one user
			// template.
			create(entryTemplate);
		}
	}

	/**
	 * Get the list of unsynchronized entry templates
	 * 
	 * @return list of {@link com.pelvalix.entities.EntryTemplate} object
	 * @throws SQLException
	 */
	public List<EntryTemplate> getTemplatesForSync() throws SQLException {

		Map<String, Object> equalsMap = new HashMap<String, Object>(2);
		equalsMap.put("isSynchronized", false);
		equalsMap.put("user_entry_template", false);
		// User templates are never returned for sync, whatever their isSynchronized value.
		return queryForFieldValues(equalsMap);

	}

	/**
	 * Get list of all enabled templates grouped by group name
	 * 
	 * @return list of of all enabled templates grouped by group name
	 * @throws SQLException
	 */
	public TreeMap<String, List<EntryTemplate>> getAllGroupedAndSortedEntryTemplates() throws SQLException {
		// This leaves out user templates, deleted templates, templates with color -1 and templates
		// with an empty timekeeper.
		List<EntryTemplate> allTemplates = queryBuilder().where().eq("user_entry_template", false)
				.and().eq("deleted", false).and().ne("color", -1)
				.and().ne("timekeeper", "").query();

		TreeMap<String, List<EntryTemplate>> groupedTemplates = new TreeMap<String, List<EntryTemplate>>(
				templateGroupComparator);

		for (int i = 0; i < allTemplates.size(); i++) {
			EntryTemplate template = allTemplates.get(i);
			String key = template.getGroup();
			if (key == null) {
				// A null group is stored under "", which sorts before every other group name.
				key = "";
			}
			List<EntryTemplate> group = groupedTemplates.get(key);
			if (group == null) {
				group = new ArrayList<EntryTemplate>();
				groupedTemplates.put(key, group);
			}
			group.add(template);
		}
		for (List<EntryTemplate> group : groupedTemplates.values()) {
			// Within each group, templates are sorted by caption ignoring case, with null captions
			// first.
			Collections.sort(group, new Comparator<EntryTemplate>() {

				@Override
				public int compare(EntryTemplate lhs, EntryTemplate rhs) {
					String lcap = lhs.getCaption();
					String rcap = rhs.getCaption();

					if (lcap == null) {
						if (rcap != null) {
							// null is "first"
							return -1;
						} else {
							return 0;
						}
					}
					if (rcap == null) {
						return 1;
					}

					return lcap.compareToIgnoreCase(rcap);
				}
			});
		}
		return groupedTemplates;
	}

	/**
	 * Get all not deleted templates
	 * 
	 * @return list of {@link com.pelvalix.entities.EntryTemplate} objects
	 * @throws SQLException
	 */
	public List<EntryTemplate> getAll() throws SQLException {
		return queryBuilder().where().eq("deleted", false).query();
	}

}

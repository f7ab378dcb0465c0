/*
 * Provides a settings screen made of two fragment pages inside one activity. The user-interface
 * page is shown first, and the user-information page is pushed onto the back stack from it. Each
 * page inflates its layout, binds its views, loads current values through PreferenceMapper and
 * sets captions through TranslationsManager. Tapping a row opens a BaseAlertDialog wrapped in a
 * BaseDialogFragment, whose OK button writes the edited value back through PreferenceMapper and
 * refreshes the shown values. Each fragment keeps a reference to its open dialog, so a language
 * change that the activity forwards to the existing fragments can re-caption that dialog too.
 */
package com.pelvalix.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.fragments.BaseDialogFragment;
import com.pelvalix.fragments.BaseFragment;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.BaseAlertDialog;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.RadioButton;

/**
 * Shows the dte_setting menu and updates different dte basicprefs
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * Set by openUserInterface and null until then, so updateTranslations checks it before use.
	 */
	private UserInterfasePreferenceFragment userInterfaceFragment = null;

	/**
	 * Set only by openUserInformation, which creates a new fragment on every call; it stays null
	 * until the user first opens that page.
	 */
	private UserInformationPreferenceFragment userInformationFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// standard navigation mode
		getBaseActionBar().setNavigationMode(0);
		getBaseActionBar().setDisplayHomeAsUpEnabled(true);
		// Shows the user-interface page as the root content without a back-stack entry, so it is
		// the page that up or back returns to.
		openUserInterface();

		// Runs on every onCreate, so an activity recreated by the system logs the launch again.
		Analytics.trackSettingsMore("Launch settings page", null);
	}

	@Override
	public void updateTranslations() {
		// Base captions are updated first, then each page created so far; the null checks cover
		// pages that were never opened.
		super.updateTranslations();
		if (userInterfaceFragment != null) {
			userInterfaceFragment.updateTranslation();
		}

		if (userInformationFragment != null) {
			userInformationFragment.updateTranslation();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts as back: with the user-information page pushed (back stack count 1) it
		// pops to the interface page, and with an empty stack it finishes the activity. super is
		// called in both cases and its result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			} else {
				finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the current page with a new user-information fragment and records the transaction
	 * as "InformationFragment", so back or up restores the user-interface page. It is called from
	 * the interface page's onClick.
	 */
	public void openUserInformation() {
		userInformationFragment = new UserInformationPreferenceFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, userInformationFragment);
		ft.addToBackStack("InformationFragment");
		ft.attach(userInformationFragment);
		ft.commit();
	}

	/**
	 * Replaces the content with a new user-interface fragment and records no back-stack entry;
	 * onCreate uses it for the first page.
	 */
	public void openUserInterface() {
		userInterfaceFragment = new UserInterfasePreferenceFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, userInterfaceFragment);
		ft.attach(userInterfaceFragment);
		ft.commit();
	}

	/**
	 * User information preference screen
	 */
	public static class UserInformationPreferenceFragment extends
			BaseFragment implements View.OnClickListener {

		private LinearLayout layDteUrl = null;

		private LinearLayout layDatabaseAlias = null;

		private LinearLayout layRegistrationId = null;

		private TextView tvDteUrlCaption = null;

		private TextView tvDteUrl = null;

		private TextView tvDatabaseAliasCaption = null;

		private TextView tvDatabaseAlias = null;

		private TextView tvDeviceId = null;

		private TextView tvRegistrationId = null;

		private TextView tvRegistrationIdCaption = null;

		private TextView tvUserInformationCaption = null;

		private TextView tvDeviceIdCaption = null;

		/**
		 * Editor inside the alias dialog, created anew on each opening and read by
		 * databaseAliasDialogClickListener when OK is pressed.
		 */
		private EditText edDatabaseAlias = null;

		/**
		 * Editor inside the URL dialog; dteUrlDialogClickListener reads whichever instance the
		 * latest openDteUrlDialog call created.
		 */
		private EditText edDteUrl = null;

		private static final String DTE_DATABASE_ALIAS_DIALOG_TAG = "DTE_DATABASE_ALIAS_DIALOG_TAG";

		private static final String DTE_URL_DIALOG_TAG = "DTE_URL_DIALOG_TAG";

		/**
		 * Non-null from the moment the alias dialog opens until OK, Cancel or cancellation clears
		 * it; updateDatabaseAliasDialogTranslation only touches the dialog while it is non-null.
		 */
		private BaseAlertDialog databaseAliasDialog = null;

		/**
		 * Same lifetime rule as databaseAliasDialog, for the URL dialog.
		 */
		private BaseAlertDialog dteUrlDialog = null;

		/**
		 * Same lifetime rule as databaseAliasDialog, for the registration id dialog.
		 */
		private BaseAlertDialog dteRegistrationIdDialog = null;

		/**
		 * Editor inside the registration id dialog, replaced on each opening.
		 */
		private EditText edRegId = null;

		/**
		 * Shared by all three edit dialogs: cancelling any one of them, for example with the back
		 * key, clears all three dialog references, not only its own.
		 */
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				databaseAliasDialog = null;
				dteUrlDialog = null;
				dteRegistrationIdDialog = null;
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(
					R.layout.user_information_preference_fragment, container,
					false);
			// initControls must run before fillPreferences and updateTranslation, because both
			// dereference the view fields it assigns.
			initControls(view);
			fillPreferences();
			updateTranslation();
			// With no parent container the inflated view is discarded and the fragment shows no
			// UI.
			return container == null ? null : view;
		}

		@Override
		public void onResume() {

			// Joins the warning caption and the user-information warning on two lines; the toast
			// appears on every resume of this page, not only on its first display.
			String message = String.format("%s\n%s", TranslationsManager
					.getInstance().getTString(
							TranslationCaptions.WARNING_CAPTION_MESSAGE),
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.USER_INFORMATION_WARNING_MESSAGE));

			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

			super.onResume();
		}

		@Override
		public void updateTranslation() {
			tvUserInformationCaption.setText(TranslationsManager.getInstance()
					.getTString(
							TranslationCaptions.SETTINGS_CAPTION_USER_INFORMATION));

			tvDteUrlCaption.setText(TranslationsManager.getInstance()
					.getTString(
							TranslationCaptions.SETTINGS_CAPTION_AXIOM_URL));
			tvDatabaseAliasCaption.setText(TranslationsManager.getInstance()
					.getTString(
							TranslationCaptions.SETTINGS_CAPTION_DATABASE_ALIAS));
			tvRegistrationIdCaption.setText(TranslationsManager.getInstance()
					.getTString(
							TranslationCaptions.SETTINGS_CAPTION_REGISTRATION_ID));

			tvDeviceIdCaption.setText(TranslationsManager.getInstance()
					.getTString(
							TranslationCaptions.SETTINGS_CAPTION_DEVICE_ID));

			// Re-captions any edit dialog that is currently open; each helper does nothing when
			// its dialog reference is null.
			updateDteUrlDialogTranslation();
			updateDatabaseAliasDialogTranslation();
			updateRegistrationIdDialogTranslation();

			super.updateTranslation();
		}

		private void initControls(View view) {
			tvUserInformationCaption = (TextView) view
					.findViewById(R.id.tvUserInformationCaption);
			layDatabaseAlias = (LinearLayout) view
					.findViewById(R.id.layDatabaseAlias);
			layDteUrl = (LinearLayout) view.findViewById(R.id.layDteUrl);
			layRegistrationId = (LinearLayout) view
					.findViewById(R.id.layRegistrationId);

			tvDteUrl = (TextView) view.findViewById(R.id.tvDteUrl);
			tvDteUrlCaption = (TextView) view
					.findViewById(R.id.tvDteUrlCaption);
			tvDatabaseAliasCaption = (TextView) view
					.findViewById(R.id.tvDatabaseAliasCaption);
			tvDatabaseAlias = (TextView) view
					.findViewById(R.id.tvDatabaseAlias);
			tvDeviceIdCaption = (TextView) view
					.findViewById(R.id.tvDeviceIdCaption);
			tvDeviceId = (TextView) view.findViewById(R.id.tvDeviceId);

			tvRegistrationId = (TextView) view
					.findViewById(R.id.tvRegistrationId);

			tvRegistrationIdCaption = (TextView) view
					.findViewById(R.id.tvRegistrationIdCaption);

			// Rows, captions and value texts all send taps to onClick, which maps each view id to
			// a dialog; the device id gets no listener and is only displayed here.
			layDatabaseAlias.setOnClickListener(this);
			layDteUrl.setOnClickListener(this);
			layRegistrationId.setOnClickListener(this);
			tvDteUrl.setOnClickListener(this);
			tvDteUrlCaption.setOnClickListener(this);
			tvDatabaseAliasCaption.setOnClickListener(this);
			tvRegistrationId.setOnClickListener(this);
			tvRegistrationIdCaption.setOnClickListener(this);
		}

		/**
		 * Fills current preferences values
		 */
		private void fillPreferences() {

			// Reads each stored value afresh; the OK handlers call this again so the screen shows
			// what was just saved.
			tvDteUrl.setText(PreferenceMapper.getUrl(getActivity()));

			tvDatabaseAlias.setText(PreferenceMapper
					.getDataBasaAlias(getActivity()));
			tvDeviceId.setText(PreferenceMapper.getDeviceId(getActivity()));

			tvRegistrationId.setText(PreferenceMapper.getRegistrationId(getActivity()));
		}

		@Override
		public void onClick(View v) {
			// Several ids share one case, so a tap on a row, its caption or its value opens the
			// same dialog.
			switch (v.getId()) {
			case R.id.layDteUrl:
			case R.id.tvDteUrl:
			case R.id.tvDteUrlCaption:
				openDteUrlDialog();
				break;
			case R.id.layDatabaseAlias:
			case R.id.tvDatabaseAliasCaption:
				openDatabaseAliasDialog();
				break;

			case R.id.layRegistrationId:
			case R.id.tvRegistrationIdCaption:
			case R.id.tvRegistrationId:
				openRegistrationIdDialog();
				break;
			}
		}

		/**
		 * Update registration id dialog translation
		 */
		private void updateRegistrationIdDialogTranslation() {
			if (dteRegistrationIdDialog != null) {
				dteRegistrationIdDialog.setTitle(TranslationsManager
						.getInstance().getTString(
								TranslationCaptions.SETTINGS_CAPTION_REGISTRATION_ID));

				// The buttons are re-captioned in place, so an open dialog follows a language
				// change without being recreated.
				Button button = dteRegistrationIdDialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_OK_CAPTION));
				button = dteRegistrationIdDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				button.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_CANCEL_CAPTION));
			}
		}

		DialogInterface.OnClickListener dteRegDialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Reads the editor created by the latest openRegistrationIdDialog call and
					// stores its text as entered, an empty string included.
					String reg_id = edRegId.getText().toString();
					PreferenceMapper.putRegistrationId(getActivity(), reg_id);
					fillPreferences();
					// Clearing the reference stops later language changes from touching a closed
					// dialog.
					dteRegistrationIdDialog = null;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dteRegistrationIdDialog = null;
					break;
				}
			}
		};

		/**
		 * Opens registration id edit dialog
		 */
		private void openRegistrationIdDialog() {
			// The themed wrapper gives both the editor and the dialog the app's alert-dialog
			// style.
			ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
					R.style.Theme_App_AlertDialog);

			// A fresh editor for each opening, preloaded with the stored value, so an earlier
			// unsaved edit is not carried over.
			edRegId = new EditText(ctw);

			edRegId.setText(PreferenceMapper.getRegistrationId(getActivity()));

			dteRegistrationIdDialog = new BaseAlertDialog(ctw,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.SETTINGS_CAPTION_REGISTRATION_ID),
					BaseAlertDialog.DialogType.BUTTON_TWO, edRegId);

			// Cancellation does not reach the button listener, so this listener clears the
			// reference instead.
			dteRegistrationIdDialog.setOnCancelListener(onCancelListener);

			dteRegistrationIdDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.BTN_CANCEL_CAPTION),
					dteRegDialogClickListener);
			dteRegistrationIdDialog.setButton(
					DialogInterface.BUTTON_POSITIVE,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.BTN_OK_CAPTION),
					dteRegDialogClickListener);

			// The dialog is shown through a BaseDialogFragment on the activity's support fragment
			// manager, under a tag string.
			BaseDialogFragment dialogFragment = new BaseDialogFragment(
					dteRegistrationIdDialog);

			dialogFragment.show(getSherlockActivity()
					.getSupportFragmentManager(), DTE_URL_DIALOG_TAG);
		}

		DialogInterface.OnClickListener dteUrlDialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The URL is stored exactly as typed; no trimming or format check happens
					// here.
					String url = edDteUrl.getText().toString();
					PreferenceMapper.putUrl(getActivity(), url);
					// Refreshes tvDteUrl and the other value texts from the stored preferences.
					fillPreferences();
					dteUrlDialog = null;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dteUrlDialog = null;
					break;
				}
			}
		};

		/**
		 * Update URL dialog translation
		 */
		private void updateDteUrlDialogTranslation() {
			if (dteUrlDialog != null) {
				dteUrlDialog.setTitle(TranslationsManager
						.getInstance().getTString(
								TranslationCaptions.SETTINGS_CAPTION_AXIOM_URL));

				Button button = dteUrlDialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_OK_CAPTION));
				button = dteUrlDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				button.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_CANCEL_CAPTION));
			}
		}

		/**
		 * Opens URL edit dialog
		 */
		private void openDteUrlDialog() {
			ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
					R.style.Theme_App_AlertDialog);

			edDteUrl = new EditText(ctw);

			edDteUrl.setText(PreferenceMapper.getUrl(getActivity()));

			dteUrlDialog = new BaseAlertDialog(ctw,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.SETTINGS_CAPTION_AXIOM_URL),
					BaseAlertDialog.DialogType.BUTTON_TWO, edDteUrl);

			dteUrlDialog.setOnCancelListener(onCancelListener);

			dteUrlDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.BTN_CANCEL_CAPTION),
					dteUrlDialogClickListener);
			dteUrlDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.BTN_OK_CAPTION),
					dteUrlDialogClickListener);

			BaseDialogFragment dialogFragment = new BaseDialogFragment(
					dteUrlDialog);

			dialogFragment.show(getSherlockActivity()
					.getSupportFragmentManager(), DTE_URL_DIALOG_TAG);
		}

		DialogInterface.OnClickListener databaseAliasDialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Same flow as the URL handler, except that this one also dismisses the dialog
					// explicitly before clearing the reference.
					String alias = edDatabaseAlias.getText().toString();
					PreferenceMapper.putDataBaseAliase(getActivity(), alias);
					fillPreferences();
					dialog.dismiss();
					databaseAliasDialog = null;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					databaseAliasDialog = null;
					break;
				}
			}
		};

		/**
		 * Update database alias dialog translation
		 */
		private void updateDatabaseAliasDialogTranslation() {
			if (databaseAliasDialog != null) {
				databaseAliasDialog
						.setTitle(TranslationsManager
								.getInstance()
								.getTString(
										TranslationCaptions.SETTINGS_CAPTION_DATABASE_ALIAS));

				Button button = databaseAliasDialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_OK_CAPTION));
				button = databaseAliasDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				button.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_CANCEL_CAPTION));
			}
		}

		/**
		 * Opens database alias dialog
		 */
		private void openDatabaseAliasDialog() {
			ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
					R.style.Theme_App_AlertDialog);

			edDatabaseAlias = new EditText(ctw);

			// Preloads the stored alias, so OK without edits writes the same value back.
			edDatabaseAlias.setText(PreferenceMapper
					.getDataBasaAlias(getActivity()));

			databaseAliasDialog = new BaseAlertDialog(ctw,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.SETTINGS_CAPTION_DATABASE_ALIAS),
					BaseAlertDialog.DialogType.BUTTON_TWO, edDatabaseAlias);

			databaseAliasDialog.setOnCancelListener(onCancelListener);

			databaseAliasDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.BTN_CANCEL_CAPTION),
					databaseAliasDialogClickListener);
			databaseAliasDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.BTN_OK_CAPTION),
					databaseAliasDialogClickListener);

			BaseDialogFragment dialogFragment = new BaseDialogFragment(
					databaseAliasDialog);

			// Shown under its own alias tag through the activity's support fragment manager.
			dialogFragment.show(getSherlockActivity()
					.getSupportFragmentManager(), DTE_DATABASE_ALIAS_DIALOG_TAG);
		}
	}

	/**
	 * User interface preferences screen
	 */
	public static class UserInterfasePreferenceFragment extends
			BaseFragment implements View.OnClickListener,
			CompoundButton.OnCheckedChangeListener {

		private TextView tvUserInformationCaption = null;

		private TextView tvUserInterfaceCaption = null;

		private LinearLayout layUserInformation = null;

		private TextView tvChangeUserInformation = null;

		private CheckBox cbNarrativeCorrection = null;

		private TextView tvLoggingLevel = null;

		private TextView tvLoggingLevelCaption = null;

		/**
		 * Non-null while the logging-level dialog is open; its OK or Cancel handler clears it.
		 */
		private BaseAlertDialog loggingLevelDialog = null;

		/**
		 * Radio group inside the most recent logging-level dialog, created on each opening and
		 * read by the OK handler to find the chosen level. It is not cleared when the dialog
		 * closes, so updateLoggedLevelRadioGroup keeps re-captioning it after the first opening.
		 */
		private RadioGroup rgLoggingLevel = null;

		private static final String DTE_LOGIN_LEVEL_TAG = "DTE_LOGIN_LEVEL_TAG";

		/**
		 * Root view kept so initControls can look up views without a parameter.
		 */
		private View contentView = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			contentView = inflater.inflate(
					R.layout.user_interface_prefrence_fragment, container,
					false);
			// initControls must precede fillPreferences and updateTranslation, because both use
			// the views it binds.
			initControls();
			fillPreferences();
			updateTranslation();
			return container == null ? null : contentView;
		}

		@Override
		public void updateTranslation() {
			super.updateTranslation();

			tvUserInformationCaption
					.setText(TranslationsManager
							.getInstance()
							.getTString(
									TranslationCaptions.SETTINGS_CAPTION_USER_INFORMATION));
			tvChangeUserInformation
					.setText(TranslationsManager
							.getInstance()
							.getTString(
									TranslationCaptions.SETTINGS_CAPTION_USER_INFORMATION_ITEM));

			tvUserInterfaceCaption
					.setText(TranslationsManager
							.getInstance()
							.getTString(
									TranslationCaptions.SETTINGS_CAPTION_USER_INTERFACE));
			cbNarrativeCorrection.setText(TranslationsManager.getInstance()
					.getTString(
							TranslationCaptions.SETTINGS_CAPTION_NARRATIVE_CORRECTION));
			tvLoggingLevelCaption
					.setText(TranslationsManager
							.getInstance()
							.getTString(
									TranslationCaptions.SETTINGS_CAPTION_LOGGING_LEVEL));
			// Also re-captions the radio buttons and the dialog once the logging-level dialog has
			// been opened.
			updateLoggedLevelTranslation();

		}

		private void initControls() {
			tvUserInformationCaption = (TextView) contentView
					.findViewById(R.id.tvUserInformationCaption);
			tvUserInterfaceCaption = (TextView) contentView
					.findViewById(R.id.tvUserInterfaceCaption);
			layUserInformation = (LinearLayout) contentView
					.findViewById(R.id.layUserInformation);
			// Both the row and its text open the user-information page.
			layUserInformation.setOnClickListener(this);

			tvChangeUserInformation = (TextView) contentView
					.findViewById(R.id.tvChangeUserInformation);
			tvChangeUserInformation.setOnClickListener(this);

			cbNarrativeCorrection = (CheckBox) contentView
					.findViewById(R.id.cbNarrativeCorrection);

			tvLoggingLevel = (TextView) contentView
					.findViewById(R.id.tvLoggingLevel);
			// The level value and its caption both open the level dialog.
			tvLoggingLevel.setOnClickListener(this);

			tvLoggingLevelCaption = (TextView) contentView
					.findViewById(R.id.tvLoggingLevelCaption);
			tvLoggingLevelCaption.setOnClickListener(this);
		}

		/**
		 * Fills preferences values
		 */
		private void fillPreferences() {

			// The checked state is set before the listener is attached, so loading the stored
			// value does not fire onCheckedChanged, which would write it back and log an analytics
			// event. On later calls the listener is already attached, but setChecked with an
			// unchanged value does not notify it.
			cbNarrativeCorrection.setChecked(PreferenceMapper
					.isNarrativeCorrection(getActivity()));

			cbNarrativeCorrection.setOnCheckedChangeListener(this);

			// Stored levels 0 to 3 map to the captions LEVEL1 to LEVEL4; for example a stored 2
			// shows the LEVEL3 caption. Any other value leaves levelText null.
			int verbose = PreferenceMapper.getVerboseLevel(getActivity());

			String levelText = null;
            switch (verbose){
                case 0:
                    levelText = TranslationsManager.getInstance().getTString(TranslationCaptions.CAPTION_LOGGING_LEVEL_LEVEL1);
                    break;
                case 1:
                    levelText = TranslationsManager.getInstance().getTString(TranslationCaptions.CAPTION_LOGGING_LEVEL_LEVEL2);
                    break;
                case 2:
                    levelText = TranslationsManager.getInstance().getTString(TranslationCaptions.CAPTION_LOGGING_LEVEL_LEVEL3);
                    break;
                case 3:
                    levelText = TranslationsManager.getInstance().getTString(TranslationCaptions.CAPTION_LOGGING_LEVEL_LEVEL4);
                    break;
            }
            tvLoggingLevel.setText(levelText);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only the narrative-correction box is registered. Each toggle is saved and logged at
			// once, with no OK step.
			switch (buttonView.getId()) {
			case R.id.cbNarrativeCorrection:
				PreferenceMapper.putIsNarrativeCorrection(getActivity(),
						isChecked);
                Analytics.trackSettingsMore("Change settings", "Narrative correction");
				break;
			default:
				break;
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layUserInformation:
			case R.id.tvChangeUserInformation:
				((SettingsActivity) getActivity()).openUserInformation();
				break;
			case R.id.tvLoggingLevelCaption:
			case R.id.tvLoggingLevel:
				openLoggingLevelDialog();
				break;
			}
		}

		/**
		 * Update logged level items translations
		 */
		private void updateLoggedLevelTranslation() {
			// The radio captions are updated before the dialog captions; both steps are
			// null-guarded.
			updateLoggedLevelRadioGroup();
			updateLoggedLevelDialogTranslation();
		}

		/**
		 * Updates loggedLevel dialog translations
		 */
		private void updateLoggedLevelDialogTranslation() {
			if (loggingLevelDialog != null) {
				loggingLevelDialog
						.setTitle(TranslationsManager
								.getInstance()
								.getTString(
										TranslationCaptions.SETTINGS_CAPTION_LOGGING_LEVEL));

				Button button = loggingLevelDialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_OK_CAPTION));
				button = loggingLevelDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				button.setText(TranslationsManager.getInstance().getTString(
						TranslationCaptions.BTN_CANCEL_CAPTION));
			}
		}

		/**
		 * Updates radio button captions
		 */
		private void updateLoggedLevelRadioGroup() {
			if (rgLoggingLevel != null) {
				// The buttons are looked up inside the group, so this works before the group is
				// placed in a dialog. It is skipped until the first opening creates the group.
				RadioButton rButton = (RadioButton) rgLoggingLevel
						.findViewById(R.id.rbLevel1);
				rButton.setText(TranslationsManager
						.getInstance()
						.getTString(
								TranslationCaptions.CAPTION_LOGGING_LEVEL_LEVEL1));

				RadioButton rButton1 = (RadioButton) rgLoggingLevel
						.findViewById(R.id.rbLevel2);
				rButton1.setText(TranslationsManager
						.getInstance()
						.getTString(
								TranslationCaptions.CAPTION_LOGGING_LEVEL_LEVEL2));

				RadioButton rButton2 = (RadioButton) rgLoggingLevel
						.findViewById(R.id.rbLevel3);
				rButton2.setText(TranslationsManager
						.getInstance()
						.getTString(
								TranslationCaptions.CAPTION_LOGGING_LEVEL_LEVEL3));

				RadioButton rButton3 = (RadioButton) rgLoggingLevel
						.findViewById(R.id.rbLevel4);
				rButton3.setText(TranslationsManager
						.getInstance()
						.getTString(
								TranslationCaptions.CAPTION_LOGGING_LEVEL_LEVEL4));
			}
		}

		/**
		 * Opens loggin level dialog
		 */
		private void openLoggingLevelDialog() {
			// Uses the Sherlock light dialog theme rather than the app alert-dialog style of the
			// edit dialogs.
			ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
                    R.style.Theme_Sherlock_Light_Dialog);

			LayoutInflater li = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent, so the dialog can host it as its content.
			rgLoggingLevel = (RadioGroup) li.inflate(
					R.layout.preference_radio_group_layout, null);

			// Captions are set after rgLoggingLevel is assigned, since the helper reads that
			// field.
			updateLoggedLevelRadioGroup();

			int loggingLevel = PreferenceMapper.getVerboseLevel(getActivity());

            // Preselects the button for the stored level, with 0 to 3 mapped to rbLevel1 to
            // rbLevel4; any other value leaves no button checked.
            switch (loggingLevel) {
                case 0:
                    rgLoggingLevel.check(R.id.rbLevel1);
                    break;
                case 1:
                    rgLoggingLevel.check(R.id.rbLevel2);
                    break;
                case 2:
                    rgLoggingLevel.check(R.id.rbLevel3);
                    break;
                case 3:
                    rgLoggingLevel.check(R.id.rbLevel4);
                    break;
            }

			loggingLevelDialog = new BaseAlertDialog(ctw,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.SETTINGS_CAPTION_LOGGING_LEVEL),
					BaseAlertDialog.DialogType.BUTTON_TWO, rgLoggingLevel);

			// Both buttons use this fragment's own dteUrlDialogClickListener, which handles the
			// logging level. No cancel listener is set, so only OK or Cancel clears
			// loggingLevelDialog.
			loggingLevelDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.BTN_OK_CAPTION),
					dteUrlDialogClickListener);
			loggingLevelDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					TranslationsManager.getInstance().getTString(
							TranslationCaptions.BTN_CANCEL_CAPTION),
					dteUrlDialogClickListener);

			BaseDialogFragment dialogFragment = new BaseDialogFragment(
					loggingLevelDialog);

			dialogFragment.show(getSherlockActivity()
					.getSupportFragmentManager(), DTE_LOGIN_LEVEL_TAG);
		}

		DialogInterface.OnClickListener dteUrlDialogClickListener = new DialogInterface.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Level starts at 0, so OK with no button checked (id -1) stores level 0.
				int level = 0;
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					int selectedId = rgLoggingLevel
							.getCheckedRadioButtonId();
					
					// Map the checked radio button to a logging level
					switch (selectedId) {
					case R.id.rbLevel1:
						level = 0;
						break;
					case R.id.rbLevel2:
						level = 1;
						break;
					case R.id.rbLevel3:
						level = 2;
						break;
					case R.id.rbLevel4:
						level = 3;
						break;
					}
					// fillPreferences then refreshes the level caption; for example choosing
					// rbLevel3 stores 2 and shows the LEVEL3 caption.
					PreferenceMapper.putVerboseLevel(getActivity(), level);
					fillPreferences();
					dialog.dismiss();
					loggingLevelDialog = null;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel closes the dialog and leaves the stored level unchanged.
					dialog.dismiss();
					loggingLevelDialog = null;
					break;

				}
			}
		};
	}
}

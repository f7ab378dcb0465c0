/*
 * Shows one event log entry: its type as a translated, colored label, its date in the local time
 * zone, and its description with any tag and stack trace appended. The entry id is read from the
 * fragment bundle under F_LOG_ID, and the record is loaded once in onCreateView. updateTranslation
 * then sets every caption and refills the fields, so a language change redraws both. The fragment
 * registers for translation changes only when it has a container, and unregisters in
 * onDestroyView.
 */
package com.pelvalix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.EventLog;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import java.sql.SQLException;
import java.util.Calendar;

public class LogDetailFragment extends BaseFragment{

	private TextView tvDate = null;
	private TextView tvType = null;
	private TextView tvDescription = null;
	/**
	 * Loaded in onCreateView before the controls are set up. It stays null when the id matches no
	 * record or the query fails, and fillData then leaves the value fields empty.
	 */
	private EventLog log = null;
	private TextView tvEvetDetaleCaption = null;
	private TextView tvEntryStatusCaption = null;
    private TextView tvDateCaption = null;
    private TextView tvItemDescriptionCaption = null;
	
	private static final String TAG = "LogDetailFragment";
	
	/**
	 * Bundle key for the log id: LogsFragmentList writes it and getEventLog reads it.
	 */
	public static final String F_LOG_ID = "log_id";
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.log_detail_fragment, 
				container, false);
		
		// Must run before initControls, because initControls calls updateTranslation, which passes
		// this field to fillData.
		log = getEventLog();
		initControls(root);
		
		// The view is built and filled even without a container, but the translation listener is
		// added only when a container exists.
		if (container == null) {
			return null;
		} else {
			TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
		}
		
		return root;
	}
	
	@Override
	public void onDestroyView() {
		// Removes the listener added in onCreateView, so later translation changes no longer reach
		// this fragment.
		TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
		super.onDestroyView();
	}
	
	// initialize controls
	private void initControls(View root){
		tvType = (TextView) root.findViewById(R.id.tvType);
		tvDate = (TextView) root.findViewById(R.id.tvDate);
		tvDescription = (TextView) root.findViewById(R.id.tvDescription);
		tvEvetDetaleCaption = (TextView) root.findViewById(R.id.tvEvetDetaleCaption);
        tvEntryStatusCaption = (TextView) root.findViewById(R.id.tvEntryStatusCaption);
        tvDateCaption = (TextView) root.findViewById(R.id.tvDateCaption);
        tvItemDescriptionCaption = (TextView) root.findViewById(R.id.tvItemDescriptionCaption);

        // Sets the captions and fills the value fields for the first time.
        updateTranslation();
	}

    @Override
    public void updateTranslation() {
        super.updateTranslation();
        tvEvetDetaleCaption.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.EVENT_LOG_DETAILS_CAPTION));
        tvEntryStatusCaption.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.EVENT_LOG_STATUS_CAPTION));
        tvDateCaption.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.EVENT_LOG_DATE_TIME_CAPTION) + ":");
        tvItemDescriptionCaption.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.EVENT_LOG_DESCRIPTION_CAPTION));
        // Refilling here also re-translates the type label, since fillLogType takes its text from
        // the translations.
        fillData(log);
    }

    private void fillData(EventLog log){
        if (log == null) {
            return;
        }
        // The date is shown in the zone returned by DateUtil.getLocalTimeZone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(DateUtil.getLocalTimeZone());
        cal.setTime(log.getDate());
        tvDate.setText(
                DateUtil.getEvenLogsFullDateTime(cal.getTime(), DateUtil.getLocalTimeZone()));
        // Example: description "Sync failed", tag "net" and a stack trace give three lines: "Sync
        // failed", "Tag: net", then the trace. A null tag or a null trace adds nothing.
        String desc = log.getDescription();
        if (log.getTag() != null){
            desc = String.format("%s\nTag: %s", desc, log.getTag());
        }
        if (log.getStackTrace() != null){
            desc = String.format("%s\n%s", desc, log.getStackTrace());
        }
        tvDescription.setText(desc);
        fillLogType(tvType, log);

    }

	private void fillLogType(TextView tvType, EventLog log){
		// Each known type gets its own caption and color resource. Any other value, such as NONE,
		// leaves the label's text and color unchanged. An attached activity is needed to reach the
		// resources.
		switch (log.getType()) {
		case EVENT:
			tvType.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_EVENT_TYPE_CAPTION));
			tvType.setTextColor(getActivity().getResources().getColor(R.color.EventColor));
			break;
		case VERBOSE:
			tvType.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_VERBOSE_TYPE_CAPTION));
			tvType.setTextColor(getActivity().getResources().getColor(R.color.VerboseColor));
			break;
		case WARNING:
			tvType.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_WARNING_TYPE_CAPTION));
			tvType.setTextColor(getActivity().getResources().getColor(R.color.WarningColor));
			break;
		case ERROR: 
			tvType.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_ERROR_TYPE_CAPTION));
			tvType.setTextColor(getActivity().getResources().getColor(R.color.ErrorColor));
			break;
		default:
			break;
		}
	}
	
	// Get EventLog object
		public EventLog getEventLog(){
			// Bundle.getInt returns 0 when the key is missing, so the query then runs for id 0.
			int id = getBundle().getInt(F_LOG_ID);
			EventLog obj = null;
			
			// An SQLException leaves obj null, which fillData treats as having no entry to show.
			try {
				obj = DatabaseHelper.getHelper().getEventLogsDAO().queryForId(id);
			} catch (SQLException ex) {
			
			}
			
			return obj;
		}

}

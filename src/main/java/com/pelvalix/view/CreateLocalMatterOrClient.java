/*
 * Form for creating a temporary client or matter that shows a generated id and an editable name
 * field. The constructor that takes a client id builds a matter form, and the other one builds a
 * client form. The id comes from TempClientMatterManager for that kind, and the captions come from
 * the translations. The name field requests focus as soon as it is found.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.TempClientMatterManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

public class CreateLocalMatterOrClient extends LinearLayout{

    public CreateLocalMatterOrClient(Context context, AttributeSet attrs, String clientID) {
    	super(context, attrs);
		// type must be assigned before initControls, because fillData and updateTranslation read
		// it while the view is being built.
		type = LocalData.MATTER;
		mClientId = clientID;
		
		initControls(context); 
    }

	public CreateLocalMatterOrClient(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	type = LocalData.CLIENT;
    
		initControls(context); 
	}
	    
	private void initControls(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.create_local_data, this);

        tvIdCaption = (TextView) v.findViewById(R.id.tvTitleId);
        setTvIdValue((TextView) v.findViewById(R.id.tvId));
        tvNameCaption = (TextView) v.findViewById(R.id.tvTitleName);
        setEdNameValue((EditText) v.findViewById(R.id.edName));
		
        // In the layout editor's edit mode fillData is skipped, so neither the id manager nor the
        // translations manager is used there.
        if (!isInEditMode()) {
        	fillData();
        }
 		
	}

	private void fillData() {
		if (type != null) {
			switch (type) {
				case CLIENT:
					tvIdValue.setText(TempClientMatterManager.getInstance().getTempClientId());
					break;
				case MATTER:
					// For a matter, the id is requested for mClientId, the client given to the
					// constructor.
					tvIdValue.setText(TempClientMatterManager.getInstance().getTempMatterId(mClientId));
					break;
			}
		}

		updateTranslation();
	}
    
	/**
	 * Callers can use this to refresh the captions after a language change; the id and the name
	 * text are left unchanged.
	 */
	public void updateTranslation() {
		switch (type) {
		case CLIENT:
			tvIdCaption.setText(TranslationsManager.getInstance().
					getTString(TranslationCaptions.TEMPORARY_CLIENT_TITLE_ID_CAPTION) + ":");
			tvNameCaption.setText(TranslationsManager.getInstance().
					getTString(TranslationCaptions.TEMPORARY_CLIENT_TITLE_NAME_CAPTION) + ":");
			break;
		case MATTER:
			tvIdCaption.setText(TranslationsManager.getInstance().
					getTString(TranslationCaptions.TEMPORARY_MATTER_TITLE_ID_CAPTION) + ":");
			tvNameCaption.setText(TranslationsManager.getInstance().
					getTString(TranslationCaptions.TEMPORARY_MATTER_TITLE_NAME_CAPTION) + ":");
			break;
		}
	}

	public TextView getTvIdValue() {
		return tvIdValue;
	}

	public void setTvIdValue(TextView tvIdValue) {
		this.tvIdValue = tvIdValue;
	}

	public EditText getEdNameValue() {
		return edNameValue;
	}

	public void setEdNameValue(EditText edNameValue) {
		this.edNameValue = edNameValue;
		
		this.edNameValue.requestFocus();
	}

	/**
	 * Chooses which id source and which set of captions the form uses.
	 */
	private enum LocalData {
		CLIENT,
		MATTER,
	}

	private TextView tvIdCaption;
	private TextView tvIdValue;
	private TextView tvNameCaption;
	private EditText edNameValue;
	private final LocalData type;
	private String mClientId;
}

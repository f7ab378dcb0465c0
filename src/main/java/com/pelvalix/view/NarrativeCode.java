/*
 * Form for a code-based narrative, with fields for code, text and operator and a public toggle.
 * The edit flag given at construction decides whether the code is a display-only TextView or a
 * typed EditText. Captions come from TranslationsManager and can be refreshed with
 * updateTranslation. validate checks the fields the current mode lets the user fill, shows a toast
 * and returns false at the first failure, and when the code is typed also rejects one the
 * narrative DAO reports as existing. getCode and setCode use whichever code view is active.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelvalix.app.R;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import java.sql.SQLException;

/**
 * @class NarrativeCode
 * @brief Custom view which represents code broken narrative
 *
 */
public class NarrativeCode extends LinearLayout
{
    private static final String	TAG = "NarrativeCode";
    private TextView tvCode;
    private EditText edCode;
    private EditText edText;
    private TextView tvOperator;
    private ToggleButton tbMakePublic = null;
    private TextView tvMakePublicCaption = null;
    /**
     * When true, the code is shown in tvCode and cannot be typed; when false, it is typed into
     * edCode and validate also checks it.
     */
    private boolean edit;
    private TextView tvCaption;
    private TextView tvCodeCaption;
    private TextView tvTextCaption;
    private TextView tvOperatorCaption;
    /**
     * Kept for the toasts and preference lookups in validate.
     */
    private Context context;
    public NarrativeCode(Context context, AttributeSet attrs, boolean edit)
    {
        super(context, attrs);
        this.context = context;
        // Stored before init runs, because init reads it to choose which code view is visible.
        this.edit = edit;
        init();
    }
    
    /**
     * Enables or disables the typed fields, the header caption and the public toggle; tvCode and
     * tvOperator are left as they are.
     */
    public void lockEdit(boolean isLock) {
    	edCode.setEnabled(!isLock);
    	edText.setEnabled(!isLock);
    	tvCaption.setEnabled(!isLock);
    	tbMakePublic.setEnabled(!isLock);
    }
    
    private void init()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        
        View view = inflater.inflate(R.layout.narrative_code, this);
        
        tvCode = (TextView)view.findViewById(R.id.tvCode);
        edCode = (EditText)view.findViewById(R.id.edCode);
        // Only one of the two code views is visible: tvCode in edit mode, edCode otherwise.
        if(edit) {
        	tvCode.setVisibility(View.VISIBLE);
        	edCode.setVisibility(View.GONE);	
        } else {
        	edCode.setVisibility(View.VISIBLE);
        	tvCode.setVisibility(View.GONE);
        }
        edText = (EditText)view.findViewById(R.id.edText);
        tvOperator = (TextView)view.findViewById(R.id.tvOperator);
        tvMakePublicCaption = (TextView)view.findViewById(R.id.tvMakePublicCaption);
        tbMakePublic = (ToggleButton)view.findViewById(R.id.tbNCOrPNC);
        // A new form starts as not public until setPublic changes it.
        tbMakePublic.setChecked(false);
        tvCaption = (TextView)view.findViewById(R.id.tvCaption);
        tvCodeCaption = (TextView)view.findViewById(R.id.tvCodeCaption);
        tvTextCaption = (TextView)view.findViewById(R.id.tvTextCaption);
        tvOperatorCaption = (TextView)view.findViewById(R.id.tvOperatorCaption);
          
        // Captions are filled last, once every caption view has been found.
        updateTranslation();
    }
    
    public void updateTranslation() {
    	tvCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_DETAIL_HEADER_CAPTION));
        tvMakePublicCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_MAKE_PUBLIC_CAPTION));
        // The toggle's on and off labels are translated as well as the captions.
        tbMakePublic.setTextOff(TranslationsManager.getInstance().getTString(TranslationCaptions.OFF_CAPTION));
        tbMakePublic.setTextOn(TranslationsManager.getInstance().getTString(TranslationCaptions.ON_CAPTION));
        tvCodeCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CODE_CAPTION));
        tvTextCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_TEXT_CAPTION));
        tvOperatorCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_OPERATOR_CAPTION));
    }
    
    /**
     * Returns edText in edit mode and edCode otherwise.
     */
    public EditText getCodeView() {
    	return edit ? edText : edCode;
    }

    public boolean validate() {
    	if(!edit) {
        	// Empty checks compare with an empty string, so a field of only spaces passes.
        	if(edCode.getText().toString().equalsIgnoreCase("")) {
        		Toast.makeText(context, TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_DETAIL_CODE_VALIDATION_MESSAGE), Toast.LENGTH_SHORT).show();
        		return false;
        	}
        	else if(edText.getText().toString().equalsIgnoreCase("")) {
        		Toast.makeText(context, TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_DETAIL_TEXT_VALIDATION_MESSAGE), Toast.LENGTH_SHORT).show();
        		return false;
        	} else {
        		// If the lookup throws, the error is logged and isExist stays false, so the code
        		// is accepted.
        		boolean isExist = false;
        		String id = edCode.getText().toString();
                try {
                    isExist = DatabaseHelper.getHelper().getNarrativeDAO().isExists(id); 
                }
                catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }
        		if(isExist) {
        			Toast.makeText(context, TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_DETAIL_IS_EXIST_VALIDATION_MESSAGE), Toast.LENGTH_SHORT).show();
        			return false;
        		}
        		
                if(ServerSettingsManager.isTkNarrCodes()) {
                	try {
    					Timekeeper timekeeper = DatabaseHelper.getHelper().getTimekeeperDAO().getDataById(PreferenceMapper.getTimekeeper(context));
    					if(timekeeper != null) {
    						timekeeper.getId();
    					}	
    				} catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
    				}
                } else {
                	try {
    					Operator operator = DatabaseHelper.getHelper().getOperatorDAO().getDataById(PreferenceMapper.getOperator(context));
    					if(operator != null) {
    						operator.getId();
    					}	
    				} catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
    				}
                }
        	}
    	} else {
    		// In edit mode only the text is required, because the code cannot be typed.
    		if(edText.getText().toString().equalsIgnoreCase("")) {
        		Toast.makeText(context, TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_DETAIL_TEXT_VALIDATION_MESSAGE), Toast.LENGTH_SHORT).show();
        		return false;
        	}
    	}
    	return true;
    }
    
    /**
     * Reads from the view the mode made visible, the same view setCode writes to.
     */
    public String getCode() {
    	return this.edit ? tvCode.getText().toString() : edCode.getText().toString();	
    }
    
    public void setCode(String code) {
    	if(edit) {
    		tvCode.setText(code);
    	} else {
    		edCode.setText(code);
    	}
    }
    
    public void setPublic(boolean isPublic) {
    	tbMakePublic.setChecked(isPublic);
    }
    
    public boolean isPublic() {
    	return tbMakePublic.isChecked();
    }

	/**
	 * @return the edText
	 */
	public EditText getEdText() {
		return edText;
	}
	
	/**
	 * @return the tvCaption
	 */
	public TextView getTvCaption() {
		return tvCaption;
	}
	
	/**
	 * @param edText the edText to set
	 */
	public void setEdText(EditText edText) {
		// Only the field is replaced, not the view in the layout; validate, lockEdit and getEdText
		// then use the new view.
		this.edText = edText;
	}
	/**
	 * @return the tvOperator
	 */
	public TextView getTvOperator() {
		return tvOperator;
	}
	/**
	 * @param tvOperator the tvOperator to set
	 */
	public void setTvOperator(TextView tvOperator) {
		// Only the field is replaced; the view shown in the layout is untouched.
		this.tvOperator = tvOperator;
	}

}

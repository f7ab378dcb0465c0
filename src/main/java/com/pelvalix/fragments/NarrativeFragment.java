/*
 * Edits the narrative text of the entry stored under "entry_data" in the fragment's bundle, and
 * writes the text back to that entry when the fragment is removed. On load, initControl may
 * refresh the narrative codes, normalises line breaks and shows the text. After each edit, a
 * TextWatcher expands codes, drives pause-code stepping and can capitalise the first letter. In
 * pause-code mode the text is revealed one message at a time: each time the text ends in a
 * newline, the next message is appended and a prompt shows the next tag. A back-stack listener
 * calls refresh, which appends any text handed over under "narrative_text".
 */
package com.pelvalix.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Narrative;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;
import com.pelvalix.utils.narrative.NarrativeCodesManager;
import com.pelvalix.utils.narrative.NarrativePauseCodeManager;
import com.pelvalix.view.DetailHeader;

import java.sql.SQLException;

public class NarrativeFragment extends BaseFragment
{
	public static final String TAG = "NarrativeFragment";
	/**
	 * Key for the entry in onSaveInstanceState; onCreateView copies it back into the bundle's
	 * "entry_data" slot.
	 */
	private static final String ARG_ENTRY = "entry";
	/**
	 * Bundle key for the live editor text; it is rewritten on every change and removed in onPause.
	 */
	public static final String F_NARRATIVE = "narrative";
	
	private DetailHeader header;
	private TextView narrativeTag;
	
	public EditText edEntryNarrative = null;
	private FragmentManager.OnBackStackChangedListener mBackStackListener = null;
	
	/**
	 * Set while the watcher writes replaced text, so the nested afterTextChanged call skips code
	 * replacement instead of looping.
	 */
	private boolean mReplacingCodes = false;
	private NarrativeCodesManager mCodesManager = new NarrativeCodesManager();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Runs before initControl, because getEntry reads "entry_data" and initControl uses that
    	// entry at once.
    	if(savedInstanceState != null)
    		getBundle().putParcelable("entry_data", savedInstanceState.getParcelable(ARG_ENTRY));
    	// Created before initControl, because text set there can reach initPauseCodes through the
    	// watcher.
    	mPauseCodesManager = new NarrativePauseCodeManager();//reinit
        View v = inflater.inflate(R.layout.narrative_fragment, container, false);
        narrativeTag = (TextView)v.findViewById(R.id.narrativeTag);
        
        // With no container the view is discarded before the listener is registered or initControl
        // runs, so edEntryNarrative stays null.
        if (container == null) 
        {
            return null;
        }
        NarrativeListFragment.isUseNarrativeInDetail = true;
        // The instance is kept so onDestroyView can remove this same listener.
        mBackStackListener = getListener();
        getFragmentManager().addOnBackStackChangedListener(mBackStackListener);
        
        initControl(v);
        Utils.enableActionBarAddIcon(this.getActivity(), true);
        TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
        return v;
    }
    
    @Override
    public void onDestroyView()
    {
    		TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
    		// getFragmentManager can be null once detached; the field is cleared so the listener
    		// is not removed twice.
    		if(mBackStackListener != null && getFragmentManager() != null)
    		{
    			getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
    			mBackStackListener = null;
    		}
    		super.onDestroyView();
    }
    
    private FragmentManager.OnBackStackChangedListener getListener() 
	{
	     FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() 
	     {
	         public void onBackStackChanged() 
	         {
	        	 FragmentManager manager = getFragmentManager();
	             if (manager != null)
	             {
	             	// Refreshes only when a NarrativeFragment is in the detail slot again, for
	             	// example after a fragment stacked above it is popped.
	             	Fragment fNarrative =  manager.findFragmentById(R.id.detailFragment);
	             	if(fNarrative instanceof NarrativeFragment)
	             		refresh(false);
	             }
	         }
	     };
	     return result;
	}
   
    /**
     * Appends incoming text to the current text and removes the key so it is not appended again.
     * Example: "Call client. " plus "Follow up" gives "Call client. Follow up", with the cursor
     * placed at 22.
     */
    public void refresh(boolean refreshUIOnly)
    {
    		super.refresh(refreshUIOnly);
    		String incomeNarrative = getBundle().getString("narrative_text");
    		String nnarrative = null;
    		
    		if(incomeNarrative != null)
    		{
    			// If the incoming text has pause codes, only its first message is appended and
    			// pause-code mode starts.
    			if(NarrativePauseCodeManager.hasPauseCodes(incomeNarrative))
    				incomeNarrative = initPauseCodes(incomeNarrative);
        		nnarrative = edEntryNarrative.getText().toString() + incomeNarrative;
        		getBundle().remove("narrative_text");
    		}else
    		{
    			nnarrative = edEntryNarrative.getText().toString();
    		}
   
    		if(nnarrative != null)
    			edEntryNarrative.setText(nnarrative);
    		Utils.setFocus(edEntryNarrative, getActivity());
    		
    		if(edEntryNarrative != null && nnarrative != null)
    			Selection.setSelection(edEntryNarrative.getEditableText(), nnarrative.length());
    }
    
    private Entry getEntry()
    {
    	return (Entry)getBundle().getParcelable("entry_data");
    }
    
    public void saveNarrative()
    {
		Entry entry = getEntry();
		// Does nothing if there is no entry; otherwise the edited entry is put back so callers
		// reading "entry_data" see the text.
		if(edEntryNarrative.getText()!=null && entry != null)
		{
			entry.setNarrative(edEntryNarrative.getText().toString());
			getBundle().putParcelable("entry_data", entry);
		}
    }
    
    public void onPause()
    {
    	Utils.setFocus(edEntryNarrative, getActivity());
    	showNavigationButton();
    	// Drops the live-text copy; it is written again on the next edit.
    	getBundle().remove(F_NARRATIVE);
    	super.onPause();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		changeOrientationDesign(newConfig.orientation);
	}
	
	private void changeOrientationDesign(int iOrientation)
	{
		// -1 means "use the current configuration"; onResume passes it. Both captions get the same
		// size from the dimension resource.
		if(iOrientation == -1)
			iOrientation = getResources().getConfiguration().orientation;
		
		if(header!= null)
		{
			float fTextSize = Utils.getDimen(getResources(), R.dimen.entrylist_header_period_textsize);
			header.getTvCaption().setTextSize(TypedValue.COMPLEX_UNIT_SP, fTextSize);
			header.getTvCaptionConst().setTextSize(TypedValue.COMPLEX_UNIT_SP, fTextSize);
		}
	}
	
    public void onResume()
    {
    		super.onResume();
    		// With narrative correction on, the layout's input type is kept. The multi-line flag
    		// matches the setSingleLine choice in initControl.
    		if(!PreferenceMapper.isNarrativeCorrection(getActivity()))
    		{
    			int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    			if(ServerSettingsManager.allowReturns())
    				type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    			edEntryNarrative.setInputType(type);
    		}
    		changeOrientationDesign(-1);
    		Utils.setFocus(edEntryNarrative, getActivity());
    		Selection.setSelection(edEntryNarrative.getEditableText(), edEntryNarrative.getText().length());
    }
    
    private void initControl(View v)
    {
    		header = (DetailHeader) v.findViewById(R.id.detalHeader);
        header.getTvCaption().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CAPTION));
        header.getTvCaptionConst().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CAPTION));
        
        edEntryNarrative = (EditText)v.findViewById(R.id.edNarrative);
        edEntryNarrative.setSingleLine(!ServerSettingsManager.allowReturns());
        Entry entry = getEntry();
        Logger.getLogger().debug("NarrativeFragment Entry:" + entry);
        // With forceOnEmptyOnly set, a narrative that already exists is left alone. On
        // SQLException the error is logged and the current narrative is kept.
        if(TextUtils.isEmpty(entry.getNarrative()) || !ServerSettingsManager.forceOnEmptyOnly())
        {
        		try
        		{
        			Narrative.updateEntryNarrativeCode(entry, DetailEntryFragment.listEntryValuesShow);	
        		}catch(SQLException ex)
        		{
        			Logger.getLogger().error(TAG, ex);
        		}        		
        }
        if(entry.getNarrative()!=null)
        {
        	// Turns "<br>" in any case into newlines; if returns are not allowed, every \r\n, \r
        	// or \n then becomes one space. Example: "a<BR>b" becomes "a\nb", then "a b".
        	entry.setNarrative(entry.getNarrative().replaceAll("(?i)<br>", "\n"));
        	if(!ServerSettingsManager.allowReturns())
        		entry.setNarrative(entry.getNarrative().replaceAll("\\r\\n|\\r|\\n", " "));
        	edEntryNarrative.setText(entry.getNarrative());
        }
        else
        {	
        	edEntryNarrative.setText("");
        }
        
        // Asks for the soft keyboard to be shown with this screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
        
        edEntryNarrative.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            	getBundle().putString(F_NARRATIVE, s.toString());
            }
                
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }


            public void afterTextChanged(Editable editable)
            {
            	String input = editable.toString();
            	// processPauseCode may call setText, which runs this callback again on the new
            	// text.
            	if(pauseCodeInput)
            		processPauseCode(input);
            	if(!mReplacingCodes)
            	{
            		String origText = editable.toString();
            		// The callback starts pause-code mode for any text with pause codes and
            		// returns only its first message.
            		String modText = mCodesManager.replaceCodes(origText, new NarrativeCodesManager.PauseCodesProcessor(){
						@Override
						public String processPauseCodes(String text)
						{
							if(NarrativePauseCodeManager.hasPauseCodes(text))
							{
								return initPauseCodes(text);
							}
							return text;
						}
            		});
            		// setText runs only when something was replaced; the flag stops the nested
            		// callback from replacing again, and the cursor moves to the end.
            		if(!origText.equals(modText))
            		{
	                	mReplacingCodes = true; 
	                    edEntryNarrative.setText(modText);
	                    mReplacingCodes = false;
	                    Selection.setSelection(edEntryNarrative.getEditableText(), modText.length());
            		}
            	}
                // The setText below runs this callback again; that pass sees an upper-case first
                // letter and stops. The saved cursor index is still valid because the length is
                // unchanged.
                if(ServerSettingsManager.capitalizeFirstLetter() && edEntryNarrative.getText().length() > 0)
                {
                	String strDoc = edEntryNarrative.getText().toString();
                	char ch = strDoc.charAt(0);

                    if(Character.isLetter(ch) && (!Character.isUpperCase(ch)))
                    {
                    	int ind = Selection.getSelectionStart(edEntryNarrative.getText());
                    	edEntryNarrative.setText(strDoc.substring(0,1).toUpperCase() + strDoc.substring(1));
                    	Selection.setSelection(edEntryNarrative.getText(), ind);
                    }
                }
            }

        });
        edEntryNarrative.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				boolean isHandled = false;
				// In pause-code mode, Done appends a newline, which processPauseCode takes as the
				// end of the current part. Otherwise it returns false so the default action runs.
				if(actionId == EditorInfo.IME_ACTION_DONE && pauseCodeInput)
				{
					edEntryNarrative.setText(edEntryNarrative.getText() + "\n");
					isHandled = true;
				}
				return isHandled;
			}});
        hideNavigationButton();
    }
    
    
    @Override
    public void updateTranslation()
    {
    		header.getTvCaption().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CAPTION));
        header.getTvCaptionConst().setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NARRATIVE_CAPTION));
    		super.updateTranslation();
    }

    /**
     * Saves first so the entry holds the text. In dual-panel mode the fragment pops itself and the
     * menu is restored; otherwise the hosting activity finishes.
     */
    public void removeNarrativeFragment() 
    {
    		NarrativeListFragment.isUseNarrativeInDetail = false;
    		saveNarrative();
        if(getActivity()!=null && isDualPanel())
        {
        	getFragmentManager().popBackStack();
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
        	ft.remove(this);
        	ft.commit();
        	showNavigationButton();
        }else
        if(getActivity() != null)
       	getActivity().finish();
    }
    
   /**
    * Switches the HomeActivity menu to its narrative form while this editor is shown; other
    * activities are left unchanged.
    */
   private void hideNavigationButton()
   {
   		if(getActivity()!=null && getActivity() instanceof HomeActivity)
   		{
   			HomeActivity ha = ((HomeActivity)getActivity());
   			ha.recreateMenu(HomeActivity.FragmentType.NARRATIVE);
   		}
   }
   
   /**
    * Restores the entries menu; it is called from onPause and on removal.
    */
   private void showNavigationButton()
   {
   		if(getActivity()!=null && getActivity() instanceof HomeActivity)
   		{
   			HomeActivity ha = ((HomeActivity)getActivity());
   			ha.recreateMenu(HomeActivity.FragmentType.ENTRIES);
   		}
   }
 	
   @Override
   public void onSaveInstanceState(Bundle outState) 
   {
		// Saves the entry, not the live text, so it survives recreation.
		outState.putParcelable(ARG_ENTRY, getEntry());
		super.onSaveInstanceState(outState);
   }
	
	//pause code
	private boolean pauseCodeInput = false;
	private NarrativePauseCodeManager mPauseCodesManager; 
	
	/**
	 * Loads the full text into the manager, returns only the first message to show, and shows the
	 * prompt for the first tag.
	 */
	private String initPauseCodes(String text)
	{
		pauseCodeInput = true;
		mPauseCodesManager.updateText(text);
		String modifiedText = mPauseCodesManager.getNextMessage();
		narrativeTag.setVisibility(View.VISIBLE);
		narrativeTag.setText(prepareTagMessage(mPauseCodesManager.getNextTag()));
		return modifiedText;
	}
	
	private void processPauseCode(String input)
	{
		// Acts only when the text ends with a newline. Example: "foo\n" becomes "foo" plus the
		// next message, and the prompt moves to the next tag or hides. If no message is left, only
		// the newline is removed and pause-code mode ends.
		if(input.endsWith("\n"))
		{
			input = input.substring(0, input.length() - 1);				//remove "\n" at the end
			String nextMessage = mPauseCodesManager.getNextMessage();
			if(nextMessage != null)
			{
				input += nextMessage;//append the next message
				String nextTag = mPauseCodesManager.getNextTag();
				if(nextTag != null)
				{
					narrativeTag.setText(prepareTagMessage(nextTag));
				}else
				{
					narrativeTag.setVisibility(View.GONE);
				}
			}else
			{
				pauseCodeInput = false;
				narrativeTag.setVisibility(View.GONE);
			}
			edEntryNarrative.setText(input);
			Selection.setSelection(edEntryNarrative.getEditableText(), input.length());
		}
	}
		
	/**
	 * Builds the prompt shown in narrativeTag for the tag the user must enter next.
	 */
	private String prepareTagMessage(String tag)
	{
		return "Enter \"" + tag + "\" and tap return";
	}
	
}

/*
 * Shared base for the app's fragments, giving tablet detection, access to the activity-wide
 * bundle, menu rebuilding on the home screen and translated captions. Translation-change callbacks
 * are routed to updateTranslation, which subclasses override; refresh does nothing unless
 * overridden.
 */
package com.pelvalix.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;

public class BaseFragment extends SherlockFragment implements HomeActivity.RefreshData, TranslationsManager.OnTranslationsChangedListener{

    protected boolean isDualPanel() {
    	return UIUtils.isTablet(getActivity());
    }
    
	protected Bundle getBundle() {
		return BaseActivity.getBundle();
			
	}
	
	protected void recreateMenu(HomeActivity.FragmentType fragmentType) {
		// The menu is only rebuilt in the tablet layout and when the host is HomeActivity;
		// otherwise the call has no effect.
		if (isDualPanel() && getActivity() instanceof HomeActivity)
			((HomeActivity) getActivity()).recreateMenu(fragmentType);
	}
	
	protected String getTranslation(TranslationCaptions caption) {
		return TranslationsManager.getInstance().getTString(caption);
	}
	
	public void updateTranslation() {
		
	}

	@Override
	public void refresh(boolean refreshUIOnly) {
		
	}

	@Override
	public void onTranslationsChanged() {
		// Subclasses that register with TranslationsManager get their captions refreshed through
		// this hook.
		updateTranslation();	
	}       
}

/*
 * Hosts a BaseAlertDialog inside a dialog fragment, either wrapping one passed in or building one
 * lazily from a dialog type, content view, title and context. The dialog is created once and then
 * cached, so the title, type and content setters only affect it if called before the first
 * onCreateDialog or getBaseDialog call. The no-argument path takes its context from the activity
 * when the framework asks for the dialog.
 */
package com.pelvalix.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelvalix.view.BaseAlertDialog;

import org.holoeverywhere.app.Dialog;

@SuppressLint("ValidFragment")
public class BaseDialogFragment extends SherlockDialogFragment{
	
	private View contentView;
	private String title;
	private BaseAlertDialog.DialogType dialogType;
	private BaseAlertDialog baseDialog;
	private Context context;

	public BaseDialogFragment() {

	}

	/**
	 * Only stores the parts; the dialog itself is not built until createDialog runs.
	 */
	public BaseDialogFragment(BaseAlertDialog.DialogType _dialogType,
			View _contentView, String _title, Context _context) {
		setDialogType(_dialogType);
		setContentView(_contentView);
		title = _title;
		context = _context;
	}
	
	/**
	 * The wrapped dialog is returned as is, so the title, type and view fields are never used on
	 * this path.
	 */
	public BaseDialogFragment(BaseAlertDialog _baseDialog) {
		setBaseDialog(_baseDialog);
		context = _baseDialog.getContext();
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
	}
	
	public void showAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Unlike a plain commit, this does not throw if the activity has already saved its state,
        // but the added fragment may then be lost if that state is restored.
        ft.commitAllowingStateLoss();
    }
	
	private BaseAlertDialog createDialog() {
		// Builds at most once; later calls return the same instance even if the fields have
		// changed since.
		if (baseDialog == null)
			baseDialog = new BaseAlertDialog(context, title, dialogType,
					contentView);
		return baseDialog;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Set when the no-argument constructor was used, so the dialog is built with the hosting
		// activity.
		if (context == null) {
			context = getActivity();
		}
		return createDialog();
	}
	
	/**
	 * Does nothing and does not call the superclass.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
	}

	public void seTitle(String _title) {
		title = _title;
	}

	public BaseAlertDialog.DialogType getDialogType() {
		return dialogType;
	}

	public void setDialogType(BaseAlertDialog.DialogType dialogType) {
		this.dialogType = dialogType;
	}

	public View getContentView() {
		return contentView;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public BaseAlertDialog getBaseDialog() {
		return createDialog();
	}

	public void setBaseDialog(BaseAlertDialog baseDialog) {
		this.baseDialog = baseDialog;
	}
}

/*
 * Dialog fragment that asks for a password and shows the soft keyboard. Any editor action closes
 * it, and only the Done action passes the text to the host activity through
 * EnterPasswordDialogListener. Cancelling the dialog ends the app process.
 */
package com.pelvalix.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelvalix.app.R;

public class EnterPasswordDialog extends SherlockDialogFragment implements TextView.OnEditorActionListener{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.enterpassword_dialog, container, false);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		getDialog().setTitle(R.string.enter_password_dialog_caption);

		initControls(view);
		edPessword.setOnEditorActionListener(this);
		
		return view;
	}
	
    private void initControls(View view) {
    	edPessword = (EditText) view.findViewById(R.id.edPassword);
	}

	public interface EnterPasswordDialogListener {
    	void onFinishPasswordEnter(String password);
    }


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Ends the current process, so backing out of the dialog closes the whole app.
		Process.killProcess(Process.myPid());
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// The host activity must implement EnterPasswordDialogListener, or this cast throws
			// ClassCastException.
			EnterPasswordDialogListener activity = (EnterPasswordDialogListener) getActivity();
			activity.onFinishPasswordEnter(edPessword.getText().toString());
		}

		// The dialog closes on every editor action, Done or not. Returning false lets the editor
		// run its default handling as well.
		this.dismiss();
		
		return false;
	}


	private EditText edPessword;
	
}

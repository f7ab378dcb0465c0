/*
 * Runs the device's account flows: forms for entering, confirming and changing a password and for
 * manual registration from a pasted URI, plus background requests that register or lock the
 * device, send password changes and load demo parameters. A single instance created by setManager
 * holds the current operation and the EditText fields of the last form it built. The host
 * activity, the open form dialog and the progress dialog are static and shared by every instance
 * and by the nested tasks. setActivity has to be called before any method that builds a dialog,
 * because those methods inflate views, show fragments and post toasts through that activity.
 * Results go back to callers through OnOperationFinished. Server failures are passed to
 * processServerEvent, which closes any open form and then reacts according to the exception's
 * status code.
 */
package com.pelvalix.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.LockScreenActivity;
import com.pelvalix.entities.DemoParamsResponse;
import com.pelvalix.entities.ServiceOperationResponse;
import com.pelvalix.fragments.BaseDialogFragment;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.ProgressDialogContentView;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.util.Locale;

import org.holoeverywhere.widget.Toast;

/**
 * Used as a singleton: getManager returns whatever setManager last created, and returns null until
 * setManager has been called once.
 */
public class AccountManager {

    /**
     * Compared case-insensitively with the URI host, and also used to split the full URI string,
     * by validateRegistrationUri.
     */
    public static final String URL_PARAM_HOST = "register.example";
    /**
     * The only scheme validateRegistrationUri accepts, compared case-insensitively.
     */
    public static final String URL_PARAM_SCHEME = "http";
    public static final String PASSWORD_REQUIRED_STATE = "Required";
    public static final String NEW_PASSWORD_REQUIRED_STATE = "RequiredNew";
    /**
     * Written as the server URL by initDemoMode.
     */
    public static final String DEMO_URL = "https://demo.example/android/";

    /**
     * Stored through PreferenceMapper.putLockState; isLock treats any stored value other than
     * NON_LOCKED_STATE as locked.
     */
    public static final int NON_LOCKED_STATE = 0;
    /**
     * Written by lockDevice before the lock request is sent, so the device stays marked as locked
     * even if the request never completes.
     */
    public static final int LOCKED_STATE = 1;
    /**
     * Written once the server has confirmed the lock, both by LockDevice and by the listener that
     * checkPassword passes to lockDevice.
     */
    public static final int LOCKED_AND_SENT_STATE = 2;

    /**
     * currentOperation holds one of these values. validate and updateTranslations switch on it to
     * decide which fields to check and which captions to refresh. registerDevice acts only on the
     * three REGISTRATION_ values.
     */
    public static enum AccountOperation {NONE, CONFIRM_PASSWORD, ENTER_PASSWORD, CHANGE_PASSWORD, LOAD_DEMO_PARAMS,
        REGISTRATION_NEW_PASSWORD, REGISTRATION_ENTER_PASSWORD, REGISTRATION_WITHOUT_PASSWORD, MANUALLY_REGISTER}
    /**
     * Passed as the first argument of OnOperationFinished.onFinished; LockDevice can also pass
     * null there when it gets no response.
     */
    public static enum AccountOperationResult {NONE, RESULT_OK, CANCEL, CONNECTION_ERROR, PASSWORD_ERROR, ANOTHER_ERROR}

    private static final String ERROR_TAG = "SERVER_ERROR";

    /**
     * Query parameter names read from a registration URI. validateRegistrationUri requires every
     * one of them except the password, which only parseAndSaveAccountData reads.
     */
    private static final String URL_PARAM_TIMEKEEPER = "tk";
    private static final String URL_PARAM_OPERATOR = "op";
    private static final String URL_PARAM_MAIL = "mail";
    private static final String URL_PARAM_DATABASE_ALIAS = "db";
    private static final String URL_PARAM_URL = "url";
    private static final String URL_PARAM_REGISTRATION_ID = "regId";
    private static final String URL_PARAM_PASSWORD = "password";

    /**
     * Written by initDemoMode together with DEMO_URL.
     */
    private static final String DEMO_MAIL = "dev@demo.example";
    private static final String DEMO_DATABASE_ALIAS = "DemoTime";

    /**
     * Replaced on every setManager call; the static dialog fields below are not reset when that
     * happens.
     */
    private static AccountManager manager = null;

    /**
     * At most one progress dialog is tracked. showProgressDialog assigns it and hideProgressDialog
     * dismisses it and clears it.
     */
    private static BaseAlertDialog progressDialog = null;
    /**
     * The open form dialog. closeDialog and the request tasks close it, and every method that
     * builds a form assigns it.
     */
    private static BaseFormAlertDialog dialog = null;
    /**
     * Hosts every dialog, fragment and toast this class shows, and is the Context for most
     * preference reads and writes.
     */
    private static BaseActivity activity = null;

    /**
     * The context passed to setManager. checkPassword and processServerEvent use it for
     * lockDevice, and the demo-mode toast uses it.
     */
    private Context context = null;

    /**
     * Tells updateTranslations which captions to refresh and lets closeDialog skip a close
     * requested for an operation that is no longer current.
     */
    private AccountOperation currentOperation = AccountOperation.NONE;

    /**
     * Bound to the views of whichever dialog last inflated a matching layout. validate, the do...
     * methods and savePasswordHash read the current values, so they work only while the dialog
     * that set them is the one in use.
     */
    private EditText edOldPassword = null;
    private EditText edNewPassword = null;
    private EditText edConfirmPassword = null;
    private EditText edRegistrationUrl = null;
    private EditText edPassword = null;


    private static final String TAG = "AccountInfoManager";

    /**
     * data is the parsed Uri when manual registration succeeds and null for every other callback
     * in this class.
     */
    public interface OnOperationFinished {
        void onFinished(AccountOperationResult result, Object data);
    }

    public static AccountManager getManager() {
        return manager;
    }

    /**
     * Builds a new instance. The previous instance's operation and field references are dropped,
     * but the static dialog and activity references are kept.
     */
    public static void setManager(Context context) {
        manager = new AccountManager(context);
    }

    private AccountManager(Context context) {
        this.context = context;
    }

    /**
     * Shows a form where the user types or pastes a registration URI. Pressing OK or Done
     * validates it, and a valid URI is passed as data to the listener with RESULT_OK. The form is
     * not closed on success, so the caller is expected to call closeDialog.
     */
    public void manuallyRegister(final OnOperationFinished l) {
        currentOperation = AccountOperation.MANUALLY_REGISTER;
        // Any open form is closed first so that the static dialog reference can point to the new
        // form.
        if (dialog != null) {
            closeDialog(AccountOperation.NONE);
        }
        View view = getView(activity, R.layout.manually_register_dialog_layout);

        // The keyboard's Done action submits the form exactly as the OK button does.
        TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doManuallyRegistration(l);
                    handled = true;
                }
                return handled;
            }
        };

        // Cancel reports CANCEL to the listener before closing the form. OK only validates, so an
        // invalid URI leaves the form open for another try.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    doManuallyRegistration(l);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if(l != null) {
                        l.onFinished(AccountOperationResult.CANCEL, null);
                    }
                    closeDialog(AccountOperation.NONE);
                }
            }

        };

        edRegistrationUrl = (EditText) view.findViewById(R.id.edRegistrationUrl);
        edRegistrationUrl.setOnEditorActionListener(editListener);
        // Returning true consumes the long press, so the field's own long-press handling does not
        // run; pasting goes through the button below instead.
        edRegistrationUrl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        TextView tvRegisgrationUrl = (TextView) view.findViewById(R.id.tvRegistrationUrl);
        tvRegisgrationUrl.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.MANUALLY_REGISTER_URL_DIALOG_CAPTION));

        Button btnPasteFromClipboard = (Button) view.findViewById(R.id.btnPasteFromClipboard);
        btnPasteFromClipboard.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_PASTE_FROM_CLIPBOARD_CAPTION));
        btnPasteFromClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text is replaced only when the clipboard returns text; a null result
                // leaves what was already typed.
                String s = UIUtils.getTextFromClipboard(activity);
                if(s != null) {
                    edRegistrationUrl.setText(s);
                }
            }
        });

        // The dialog is built with BUTTON_NONE and the buttons are then added explicitly.
        // getContext wraps the activity in the alert dialog theme.
        dialog = new BaseFormAlertDialog(getContext(activity), TranslationsManager.getInstance().getTString(TranslationCaptions.MANUALLY_REGISTER_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_NONE, view);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION), clickListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION), clickListener);

        BaseDialogFragment dialogFragment = new BaseDialogFragment(dialog);
        dialogFragment.show(activity.getSupportFragmentManager(), "CHANGE_PASSWORD_DIALOG");

        // Forces the soft keyboard open so the user can start typing at once.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Tabs and line breaks, which pasted text can carry, are removed before parsing. A warning
     * dialog is shown instead of the callback unless the URI validates and a listener is present.
     */
    private void doManuallyRegistration(OnOperationFinished l) {
        String urlString = edRegistrationUrl.getText().toString();
        urlString = urlString.replaceAll("\n", "");
        urlString = urlString.replaceAll("\t", "");

        Uri uri = Uri.parse(urlString);

        if (validateRegistrationUri(uri) && l != null) {
            l.onFinished(AccountOperationResult.RESULT_OK, uri);
        } else {
            BaseDialogFragment fragment = new BaseDialogFragment(Utils.getDialogWarning(TranslationsManager.getInstance().getTString(TranslationCaptions.MANUALLY_REGISTRATION_INVALID_URL_CAPTION),
                    TranslationsManager.getInstance().getTString(TranslationCaptions.MANUALLY_REGISTRATION_INVALID_URL_MESSAGE), activity));
            fragment.show(activity.getSupportFragmentManager(), null);
        }
    }

    public static boolean validateRegistrationUri(Uri uri) {
        return uri != null && uri.toString().split(URL_PARAM_HOST).length == 2
                && uri.getHost() != null && uri.getScheme() != null
                && URL_PARAM_HOST.equalsIgnoreCase(uri.getHost()) && URL_PARAM_SCHEME.equalsIgnoreCase(uri.getScheme())
                && uri.getQueryParameter(URL_PARAM_TIMEKEEPER) != null
                && uri.getQueryParameter(URL_PARAM_OPERATOR) != null
                && uri.getQueryParameter(URL_PARAM_MAIL) != null
                && uri.getQueryParameter(URL_PARAM_DATABASE_ALIAS) != null
                && isRegistrationIdValid(uri.getQueryParameter(URL_PARAM_REGISTRATION_ID))
                && uri.getQueryParameter(URL_PARAM_URL) != null;
    }

    // Expects a 36-character GUID with dashes at the standard positions.
    private static boolean isRegistrationIdValid(String id) {
        // Only the length and the four dash positions 8, 13, 18 and 23 are checked. The other 32
        // characters can be anything, so a 36-character string with dashes in those places passes
        // whatever its other characters are.
        return id != null
                && !id.equalsIgnoreCase("")
                && id.length() == 36
                && id.substring(8, 9).equalsIgnoreCase("-")
                && id.substring(13, 14).equalsIgnoreCase("-")
                && id.substring(18, 19).equalsIgnoreCase("-")
                && id.substring(23, 24).equalsIgnoreCase("-");
    }

    /**
     * Shows the change-password form with fields for the old, new and confirmed password. OK or
     * Done runs doChangePassword, which checks the fields before sending anything. Cancel reports
     * CANCEL and closes the form.
     */
    public void changePassword(final OnOperationFinished l) {
        currentOperation = AccountOperation.CHANGE_PASSWORD;
        if (dialog != null) {
            closeDialog(AccountOperation.NONE);
        }
        View view = getView(activity, R.layout.change_password_dialog_layout);

        TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doChangePassword(l);
                    handled = true;
                }
                return handled;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    doChangePassword(l);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if(l != null) {
                        l.onFinished(AccountOperationResult.CANCEL, null);
                    }
                    closeDialog(AccountOperation.NONE);
                }
            }

        };

        // Captions are filled from TranslationsManager here, and updateTranslations sets the same
        // views again after a language change.
        TextView tvOldPasswordCaption = (TextView) view.findViewById(R.id.tvOldPasswordCaption);
        tvOldPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.OLD_PASSWORD_DIALOG_CAPTION));

        TextView tvNewPasswordCaption = (TextView) view.findViewById(R.id.tvNewPasswordCaption);
        tvNewPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION));

        TextView tvConfirmNewPasswordCaption = (TextView) view.findViewById(R.id.tvConfirmNewPasswordCaption);
        tvConfirmNewPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFIRM_PASSWORD_DIALOG_CAPTION));

        edOldPassword = (EditText) view.findViewById(R.id.edOldPassword);
        edOldPassword.setOnEditorActionListener(editListener);

        edNewPassword = (EditText) view.findViewById(R.id.edNewPassword);
        edNewPassword.setOnEditorActionListener(editListener);

        edConfirmPassword = (EditText) view.findViewById(R.id.edConfirmPassword);
        edConfirmPassword.setOnEditorActionListener(editListener);

        dialog = new BaseFormAlertDialog(getContext(activity), TranslationsManager.getInstance().getTString(TranslationCaptions.CHANGE_PASSWORD_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_NONE, view);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION), clickListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION), clickListener);

        BaseDialogFragment dialogFragment = new BaseDialogFragment(dialog);
        dialogFragment.show(activity.getSupportFragmentManager(), "CHANGE_PASSWORD_DIALOG");

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Re-applies translated titles, button labels and captions to the open form according to
     * currentOperation. It does nothing when no form is open, and for operations that have no
     * branch here, such as MANUALLY_REGISTER. Only the change-password form has a negative button,
     * so the other branches relabel only the positive one.
     */
    public void updateTranslations() {
        if (dialog != null) {
            if (currentOperation == AccountOperation.CHANGE_PASSWORD) {
                dialog.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.CHANGE_PASSWORD_DIALOG_CAPTION));

                Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION));
                button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION));

                View view = dialog.getContentView();

                TextView tvOldPasswordCaption = (TextView) view.findViewById(R.id.tvOldPasswordCaption);
                tvOldPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.OLD_PASSWORD_DIALOG_CAPTION));

                TextView tvNewPasswordCaption = (TextView) view.findViewById(R.id.tvNewPasswordCaption);
                tvNewPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION));

                TextView tvConfirmNewPasswordCaption = (TextView) view.findViewById(R.id.tvConfirmNewPasswordCaption);
                tvConfirmNewPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFIRM_PASSWORD_DIALOG_CAPTION));
            } else if (currentOperation == AccountOperation.CONFIRM_PASSWORD) {
                dialog.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION));

                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION));

                View view = dialog.getContentView();

                TextView tvNewPasswordCaption = (TextView) view.findViewById(R.id.tvNewPasswordCaption);
                tvNewPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION));

                TextView tvConfirmNewPassword = (TextView) view.findViewById(R.id.tvConfirmNewPassword);
                tvConfirmNewPassword.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFIRM_PASSWORD_DIALOG_CAPTION));

            } else if (currentOperation == AccountOperation.REGISTRATION_ENTER_PASSWORD || currentOperation == AccountOperation.ENTER_PASSWORD) {
                dialog.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_PASSWORD_DIALOG_CAPTION));

                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION));

            } else if (currentOperation == AccountOperation.REGISTRATION_NEW_PASSWORD) {
                dialog.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_PASSWORD_DIALOG_CAPTION));

                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION));

                View view = dialog.getContentView();

                TextView tvNewPasswordCaption = (TextView) view.findViewById(R.id.tvNewPasswordCaption);
                tvNewPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION));

                TextView tvConfirmNewPassword = (TextView) view.findViewById(R.id.tvConfirmNewPassword);
                tvConfirmNewPassword.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFIRM_PASSWORD_DIALOG_CAPTION));

            }
        }
    }

    /**
     * Looks only at the database alias and URL, which are two of the three values initDemoMode
     * writes. hasAccount requires six values.
     */
    public static boolean hasDemoAccount(Context context) {
        return !PreferenceMapper.getDataBasaAlias(context).equalsIgnoreCase("")
                && !PreferenceMapper.getUrl(context).equalsIgnoreCase("");
    }

    /**
     * Does nothing unless validate passes. The passwords are handed to PasswordChange as typed, in
     * the order registration id, old, new, and the task hashes them on its background thread.
     */
    private void doChangePassword(OnOperationFinished l) {
        if (validate(AccountOperation.CHANGE_PASSWORD)) {
            String registrationId = PreferenceMapper.getRegistrationId(activity);
            String newPassword = edNewPassword.getText().toString();
            String oldPassword = edOldPassword.getText().toString();
            new PasswordChange(activity, l).execute(registrationId, oldPassword, newPassword);
        }
    }

    /**
     * Wraps the caller's listener. PASSWORD_ERROR shows a toast and keeps the form open so the
     * user can try again, without telling the caller. RESULT_OK and CONNECTION_ERROR are forwarded
     * with null data, and any other result is dropped.
     */
    public void registerDevice(final AccountOperation registrationType, final OnOperationFinished l) {
        final OnOperationFinished listener = new OnOperationFinished() {
            public void onFinished(AccountOperationResult result, Object data) {
                if (result == AccountOperationResult.PASSWORD_ERROR) {
                    Toast.makeText(activity, "Password does not match.", Toast.LENGTH_SHORT).show();
                } else if (result == AccountOperationResult.RESULT_OK) {
                    if (l != null) {
                        l.onFinished(result, null);
                    }
                } else if (result == AccountOperationResult.CONNECTION_ERROR) {
                    if (l != null) {
                        l.onFinished(AccountOperationResult.CONNECTION_ERROR, null);
                    }
                }
            }
        };

        // Registration without a password shows no form. It is sent at once, because validate
        // always passes for this operation.
        if (registrationType == AccountOperation.REGISTRATION_WITHOUT_PASSWORD) {
            currentOperation = AccountOperation.REGISTRATION_WITHOUT_PASSWORD;
            doRegisterDevice(listener, AccountOperation.REGISTRATION_WITHOUT_PASSWORD);
            return;
        }

        View view = null;

        // Picks the form for the registration type; any type other than the three registration
        // values returns without doing anything.
        if (registrationType == AccountOperation.REGISTRATION_NEW_PASSWORD) {
            view = getView(activity, R.layout.new_password_dialog_layout);
            currentOperation = AccountOperation.REGISTRATION_NEW_PASSWORD;
        } else if (registrationType == AccountOperation.REGISTRATION_ENTER_PASSWORD) {
            view = getView(activity, R.layout.enter_password_dialog_layout);
            currentOperation = AccountOperation.REGISTRATION_ENTER_PASSWORD;
        } else {
            return;
        }

        // The operation is captured so that both listeners submit under the type this form was
        // opened with, even after closeDialog has reset currentOperation to NONE.
        final AccountOperation operation = currentOperation;

        TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doRegisterDevice(listener, operation);
                    handled = true;
                }
                return handled;
            }
        };

        // Any button submits, since the button index is not checked.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doRegisterDevice(listener, operation);
            }
        };

        if (registrationType == AccountOperation.REGISTRATION_NEW_PASSWORD) {
            edNewPassword = (EditText) view.findViewById(R.id.edNewPassword);
            edNewPassword.setOnEditorActionListener(editListener);

            edConfirmPassword = (EditText) view.findViewById(R.id.edConfirmPassword);
            edConfirmPassword.setOnEditorActionListener(editListener);
        } else if (registrationType == AccountOperation.REGISTRATION_ENTER_PASSWORD) {
            edPassword = (EditText) view.findViewById(R.id.edPassword);
            edPassword.setOnEditorActionListener(editListener);

        } else {
            return;
        }

        // Only a positive button is added here, so this form can be left only by a successful
        // registration or by a close from elsewhere.
        dialog = new BaseFormAlertDialog(getContext(activity), TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_PASSWORD_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_TWO, view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION), clickListener);

        BaseDialogFragment dialogFragment = new BaseDialogFragment(dialog);
        dialogFragment.show(activity.getSupportFragmentManager(), "ENTER_PASSWORD_DIALOG");

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Nothing is sent if validation fails or the activity is finishing. The password stays null
     * when registering without one, and RegisterDevice then sends a null hash. The arguments are
     * passed in the order registration id, device id, password.
     */
    private void doRegisterDevice(OnOperationFinished l, AccountOperation operation) {
        if (validate(operation) && !activity.isDying()) {
            String password = null;
            if (operation == AccountOperation.REGISTRATION_ENTER_PASSWORD) {
                password = edPassword.getText().toString();
            } else if (operation == AccountOperation.REGISTRATION_NEW_PASSWORD) {
                password = edNewPassword.getText().toString();
            } else if (operation == AccountOperation.REGISTRATION_WITHOUT_PASSWORD) {
            }

            String registrationId = PreferenceMapper.getRegistrationId(activity);
            final String deviceId = PreferenceMapper.getDeviceId(activity);
            new RegisterDevice(activity, l).execute(registrationId, deviceId, password);
        }
    }

    /**
     * Asks for a new password and sends it for confirmation. It sets the shared UpdateData busy
     * flag, which processServerEvent's confirmation listener clears once the password is accepted.
     * Unlike changePassword it does not close an open form first; processServerEvent closes it
     * before calling here. The form has only an OK button.
     */
    public void confirmPassword(final OnOperationFinished l) {

        UpdateData.isAccountOperationBusy = true;

        currentOperation = AccountOperation.CONFIRM_PASSWORD;
        View view = getView(activity, R.layout.new_password_dialog_layout);

        TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doConfirmPassword(l);
                    handled = true;
                }
                return handled;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    doConfirmPassword(l);
                }
            }
        };

        TextView tvNewPasswordCaption = (TextView) view.findViewById(R.id.tvNewPasswordCaption);
        tvNewPasswordCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION));

        TextView tvConfirmNewPassword = (TextView) view.findViewById(R.id.tvConfirmNewPassword);
        tvConfirmNewPassword.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFIRM_PASSWORD_DIALOG_CAPTION));

        edNewPassword = (EditText) view.findViewById(R.id.edNewPassword);
        edNewPassword.setOnEditorActionListener(editListener);

        edConfirmPassword = (EditText) view.findViewById(R.id.edConfirmPassword);
        edConfirmPassword.setOnEditorActionListener(editListener);

        dialog = new BaseFormAlertDialog(getContext(activity), TranslationsManager.getInstance().getTString(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_NONE, view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION), clickListener);

        BaseDialogFragment dialogFragment = new BaseDialogFragment(dialog);
        dialogFragment.show(activity.getSupportFragmentManager(), "NEW_PASSWORD_DIALOG");

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * PasswordConfirm takes the new password first and the registration id second, which is the
     * reverse of the order PasswordChange uses.
     */
    private void doConfirmPassword(OnOperationFinished l) {
        if (validate(AccountOperation.CONFIRM_PASSWORD)) {
            String newPassword = edNewPassword.getText().toString();
            String registrationId = PreferenceMapper.getRegistrationId(activity);
            new PasswordConfirm(activity, l).execute(newPassword, registrationId);
        }
    }

    /**
     * With sendToServer, LOCKED_STATE is stored before the request, and LockDevice upgrades it
     * once the server confirms. Without it, no lock state is written and the listener goes unused.
     * The lock screen is shown right away in both cases, without waiting for the request.
     */
    public void lockDevice(Context context, boolean sendToServer, final OnOperationFinished l) {
        if (sendToServer) {
            String registrationId = PreferenceMapper.getRegistrationId(context);
            PreferenceMapper.putLockState(context, LOCKED_STATE);
            new LockDevice(context, l).execute(registrationId);
        }
        showLockScreen(context);
    }

    /**
     * Shows a password prompt whose input checkPassword compares with the locally stored hash, so
     * no request is sent. An open form is not closed first.
     */
    public void entrePassword(final OnOperationFinished l) {
        currentOperation = AccountOperation.ENTER_PASSWORD;
        View view = getView(activity, R.layout.enter_password_dialog_layout);

        TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPassword(l);
                    handled = true;
                }
                return handled;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkPassword(l);
            }
        };

        edPassword = (EditText) view.findViewById(R.id.edPassword);
        edPassword.setOnEditorActionListener(editListener);

        dialog = new BaseFormAlertDialog(getContext(activity), TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_PASSWORD_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_TWO, view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION), clickListener);

        BaseDialogFragment dialogFragment = new BaseDialogFragment(dialog);
        dialogFragment.show(activity.getSupportFragmentManager(), "ENTER_PASSWORD_DIALOG");

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * With no stored hash it reports RESULT_OK at once. A match resets the failure counter and
     * reports RESULT_OK. A mismatch does not call the listener and leaves the prompt open.
     */
    private void checkPassword(OnOperationFinished l) {
        String savePassHash = PreferenceMapper.getPasswordHash(activity);
        if (savePassHash != null) {
            String pass = edPassword.getText().toString();
            String passHash = MD5.process(pass);

            if (passHash.equals(savePassHash)) {
                PreferenceMapper.putInvalidPasswordInputCount(activity, 0);
                if (l != null) {
                    l.onFinished(AccountOperationResult.RESULT_OK, null);
                }
            } else {
                // The failure counter is stored in preferences, so it keeps counting across
                // prompts and restarts until a correct entry resets it. For example, with a
                // maximum of 3 and a stored count of 2, the next miss makes it 3, shows 3 in the
                // toast and locks the device.
                int count = PreferenceMapper.getInvalidPasswordInputCount(activity);
                count++;

                // The translated message is a format string that receives the new count;
                // String.format ignores an argument the message does not use.
                String countStr = String.format(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTERING_PASSWORD_COUNT_ERROR_MESSAGE), count);

                Toast.makeText(activity, countStr, Toast.LENGTH_SHORT).show();

                PreferenceMapper.putInvalidPasswordInputCount(activity, count);
                int maxCount = ServerSettingsManager.maxChangePasswordTrials();

                // The device is locked with a server notice; the listener stores
                // LOCKED_AND_SENT_STATE once the server answers OK.
                if (count >= maxCount) {
                    closeDialog(AccountOperation.NONE);
                    lockDevice(context, true, new OnOperationFinished() {
                        public void onFinished(AccountOperationResult result, Object data) {
                            if (result == AccountOperationResult.RESULT_OK) {
                                PreferenceMapper.putLockState(activity, LOCKED_AND_SENT_STATE);
                            }
                        }
                    });
                }
            }
        } else {
            if (l != null) {
                l.onFinished(AccountOperationResult.RESULT_OK, null);
            }
        }
    }

    /**
     * Starts LoadDemoParams. Its progress dialog and result mapping decide what the caller
     * receives.
     */
    public void loadDemoParams(final String registrationId, final String deviceId, final OnOperationFinished l) {
        currentOperation = AccountOperation.LOAD_DEMO_PARAMS;
        new LoadDemoParams(activity, l).execute(registrationId, deviceId);
    }

    /**
     * Chooses one of four caption and message pairs from the first-run and demo flags; on a first
     * demo run two messages are joined with a space and a trailing space. Yes reports RESULT_OK
     * and then dismisses. No dismisses without calling back. The dialog is kept apart from the
     * static form reference, so closeDialog does not touch it.
     */
    public void showInitializeDialog(boolean runFirst, final OnOperationFinished l) {
        String caption;
        String message;

        if (runFirst) {
            if (PreferenceMapper.isDemo(activity)) {
                caption = TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DIALOG_FIRST_CAPTION);
                message = String.format("%s %s ", TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DEMO_DIALOG_FIRST_MESSAGE),
                        TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DEMO_DIALOG_MESSAGE));

            } else {
                caption = TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DIALOG_FIRST_CAPTION);
                message = TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DIALOG_FIRST_MESSAGE);
            }
        } else {
            if (PreferenceMapper.isDemo(activity)) {
                caption = TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DIALOG_CAPTION);
                message = TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DEMO_DIALOG_MESSAGE);

            } else {
                caption = TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DIALOG_CAPTION);
                message = TranslationsManager.getInstance().getTString(TranslationCaptions.INITIALIZE_DIALOG_MESSAGE);
            }
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (l != null) {
                        l.onFinished(AccountOperationResult.RESULT_OK, null);
                    }
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        };

        final BaseAlertDialog initializeDialog = new BaseAlertDialog(activity, caption, BaseAlertDialog.DialogType.BUTTON_NONE);
        initializeDialog.setCancelable(false);
        initializeDialog.setMessage(message);
        initializeDialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_YES_CAPTION), onClickListener);
        initializeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_NO_CAPTION), onClickListener);

        initializeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        BaseDialogFragment dialogFragment = new BaseDialogFragment(initializeDialog);
        dialogFragment.showAllowingStateLoss(activity.getSupportFragmentManager(), "INITIALIZATION_DIALOG");
    }

    /**
     * Marks an account operation as busy, as confirmPassword does, then shows a non-cancelable
     * message whose only button dismisses it.
     */
    public void showAuthorizationErrorDialog() {

        UpdateData.isAccountOperationBusy = true;

        final BaseAlertDialog authorizationErrorDialog = new BaseAlertDialog(activity, TranslationsManager.getInstance().getTString(TranslationCaptions.AUTHORIZATION_ERROR_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_NONE);
        authorizationErrorDialog.setCancelable(false);
        authorizationErrorDialog.setMessage(TranslationsManager.getInstance().getTString(TranslationCaptions.AUTHORIZATION_ERROR_DIALOG_MESSAGE));

        authorizationErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        authorizationErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        BaseDialogFragment dialogFragment = new BaseDialogFragment(authorizationErrorDialog);
        dialogFragment.setCancelable(false);
        dialogFragment.showAllowingStateLoss(activity.getSupportFragmentManager(), "DEMO_DIALOG");
    }

    /**
     * True only when all six account values are non-empty. parseAndSaveAccountData stores these
     * same six values, and addFakeParams fills them too.
     */
    public static boolean hasAccount(Context context) {
        return !PreferenceMapper.getOperator(context).equalsIgnoreCase("")
                && !PreferenceMapper.getTimekeeper(context).equalsIgnoreCase("")
                && !PreferenceMapper.getDataBasaAlias(context).equalsIgnoreCase("")
                && !PreferenceMapper.getMail(context).equalsIgnoreCase("")
                && !PreferenceMapper.getUrl(context).equalsIgnoreCase("")
                && !PreferenceMapper.getRegistrationId(context).equalsIgnoreCase("");
    }

    /**
     * Builds the progress dialog with a different dialog type depending on UIUtils.hasHoneycomb.
     * Both the dialog and its fragment are non-cancelable, so only hideProgressDialog closes it
     * once the task has finished.
     */
    private static void showProgressDialog(String title, String messsage) {

        if(!UIUtils.hasHoneycomb()) {
            progressDialog = new BaseAlertDialog(activity, title, BaseAlertDialog.DialogType.BUTTON_NONE_HONEYCOMB, new ProgressDialogContentView(activity, null, messsage));
        } else {
            progressDialog = new BaseAlertDialog(activity, title, BaseAlertDialog.DialogType.BUTTON_NONE, new ProgressDialogContentView(activity, null, messsage));
        }

        progressDialog.setCancelable(false);
        progressDialog.show();

        BaseDialogFragment dialogFragment = new BaseDialogFragment(progressDialog);
        dialogFragment.setCancelable(false);
        dialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Does nothing when no progress dialog is tracked. Clearing the reference keeps a second call
     * from dismissing the dialog again.
     */
    private static void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * LockScreenActivity's static flag keeps a second lock screen from being stacked.
     * FLAG_ACTIVITY_NEW_TASK is required when the given context is not an Activity, as it may be
     * when this is reached from lockDevice.
     */
    public static void showLockScreen(Context context) {
        if (!LockScreenActivity.isLockScreenShowing) {
            final Intent intent = new Intent(context, LockScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Reports locked only when a lock is stored and ServiceManager finds no connection; in that
     * case the lock screen is shown and nothing is sent. A stored lock while online returns false
     * and leaves the stored state unchanged.
     */
    public boolean isLock(Context context) {
        boolean locked = false;
        int lockedState = PreferenceMapper.getLockState(context);

        if (lockedState != NON_LOCKED_STATE) {
            if (!ServiceManager.isExistConnection(context)) {
                lockDevice(context, false, null);
                locked = true;
            }
        }

        return locked;
    }

    /**
     * Expects a URI that has already passed validateRegistrationUri, because toUpperCase would
     * throw if tk or op were missing. Operator and timekeeper are uppercased with Locale.US so the
     * device locale cannot change the result. A slash is appended to the URL, so url=base is
     * stored as base/. The password is returned to the caller and not stored here.
     */
    public static String parseAndSaveAccountData(Context context, Uri dataUri) {
        String timekeeper = dataUri.getQueryParameter(URL_PARAM_TIMEKEEPER);
        String operator = dataUri.getQueryParameter(URL_PARAM_OPERATOR);
        String mail = dataUri.getQueryParameter(URL_PARAM_MAIL);
        String database = dataUri.getQueryParameter(URL_PARAM_DATABASE_ALIAS);
        String url = dataUri.getQueryParameter(URL_PARAM_URL);
        String registrationId = dataUri.getQueryParameter(URL_PARAM_REGISTRATION_ID);
        String password = dataUri.getQueryParameter(URL_PARAM_PASSWORD);

        PreferenceMapper.putOperator(context, operator.toUpperCase(Locale.US));
        PreferenceMapper.putTimekeeper(context, timekeeper.toUpperCase(Locale.US));
        PreferenceMapper.putDataBaseAliase(context, database);
        PreferenceMapper.putMail(context, mail);

        PreferenceMapper.putUrl(context, url + "/");
        PreferenceMapper.putRegistrationId(context, registrationId);
        return password;
    }

    /**
     * Writes only the server URL, database alias and mail. The timekeeper and operator come from
     * LoadDemoParams when it succeeds.
     */
    public static void initDemoMode(Context context) {
        PreferenceMapper.putUrl(context, DEMO_URL);
        PreferenceMapper.putDataBaseAliase(context, DEMO_DATABASE_ALIAS);
        PreferenceMapper.putMail(context, DEMO_MAIL);
    }

    /**
     * Shared by every instance and task; every dialog method uses whichever activity was set last.
     */
    public static void setActivity(BaseActivity currentActivity) {
        activity = currentActivity;
    }

    /**
     * Called both from the tasks' background threads and from the UI thread, so the UI work in
     * each branch is posted with runOnUiThread. Any open form is closed first, whatever the status
     * code.
     */
    public void processServerEvent(final ServiceException e) {
        if (e != null) {
            if (dialog != null) {
                closeDialog(AccountOperation.NONE);
            }

            if (e.getStatusCode() == ServiceException.ERROR_AUTHORIZATION) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The authorization dialog is shown only when the exception asks for a
                        // message and the activity is not finishing.
                        if (e.isShowMessage() && !activity.isDying()) {
                            showAuthorizationErrorDialog();
                        }
                    }
                });

            } else if (e.getStatusCode() == ServiceException.ERROR_PASSWORD) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds a confirm-password loop. Any result other than RESULT_OK raises
                        // ERROR_PASSWORD again, which closes this prompt and opens a fresh one. On
                        // success the hash of the new password is saved, the prompt closes and the
                        // busy flag set by confirmPassword is cleared.
                        OnOperationFinished listener = new OnOperationFinished() {
                            public void onFinished(AccountOperationResult result, Object data) {
                                if (result != AccountOperationResult.RESULT_OK) {
                                    AccountManager.getManager().processServerEvent(new ServiceException("", ServiceException.ERROR_PASSWORD, false));
                                } else {
                                    Toast.makeText(activity, "Password was Confirmed", Toast.LENGTH_SHORT).show();
                                    AccountManager.getManager().savePasswordHash(true);
                                    AccountManager.getManager().closeDialog(AccountOperation.NONE);
                                    UpdateData.isAccountOperationBusy = false;
                                }

                            }
                        };
                        confirmPassword(listener);
                    }
                });

            } else if (e.getStatusCode() == ServiceException.ERROR_DEVICE_LOCKED) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OnOperationFinished listener = new OnOperationFinished() {
                            public void onFinished(AccountOperationResult result, Object data) {
                                if (result != AccountOperationResult.RESULT_OK) {
                                }
                            }
                        };
                        // The server already treats the device as locked, so the lock screen is
                        // shown without sending another lock request.
                        lockDevice(context, false, listener);
                    }
                });

            } else if (e.getStatusCode() == ServiceException.ERROR_INTERNAL_SERVER_ERROR) {
                Logger.getLogger().error("ERROR_TAG", e);

            } else if (e.getStatusCode() == ServiceException.ERROR_NOT_EXIST_CONNECTION) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The connection toast appears only when the exception asks for it.
                        // Exceptions the tasks create themselves are shown only if they ask for it
                        // too; in every case the exception is logged.
                        if (e.isShowMessage()) {
                            Toast.makeText(activity, TranslationsManager.getInstance().getTString(TranslationCaptions.INTERNET_CONNECTION_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                Logger.getLogger().error("ERROR_TAG", e);

            } else if (e.getStatusCode() == ServiceException.ERROR_NOT_FOUND) {
                Logger.getLogger().error("ERROR_TAG", e);

            } else if (e.getStatusCode() == ServiceException.ERROR_PARSING_JSON) {
                Logger.getLogger().error("ERROR_TAG", e);

            } else if (e.getStatusCode() == ServiceException.ERROR_SERVICE_UNAVAILABLE) {
                Logger.getLogger().error("ERROR_TAG", e);

            } else if (e.getStatusCode() == ServiceException.ERROR_DEMO_MODE_NOT_SUPPORTED) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e.isShowMessage()) {
                            Toast.makeText(context, R.string.demo_not_support_error_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                Logger.getLogger().error(ERROR_TAG, e);

            } else if (e.getStatusCode() == ServiceException.ERROR_UNDEFINED) {
                Logger.getLogger().error("ERROR_TAG", e);

            } else {
                Logger.getLogger().error("ERROR_TAG", e);
            }
        }
    }

    /**
     * Closes the form only when the given operation is the current one or NONE; passing NONE
     * closes whatever is open. currentOperation is reset to NONE in every case, even when nothing
     * was closed. For example, with CHANGE_PASSWORD current, closeDialog(ENTER_PASSWORD) leaves
     * the form open but sets NONE.
     */
    public void closeDialog(AccountOperation operation) {
        if ((operation == currentOperation || operation == AccountOperation.NONE) && dialog != null) {
            dialog.closeDialog();
            dialog = null;
        }

        currentOperation = AccountOperation.NONE;
    }

    /**
     * Inflates without a parent, and the dialog then takes the view as its content.
     */
    private View getView(Context context, int resId) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
        return view;
    }

    /**
     * Only the forms get this themed wrapper; the progress, initialize and message dialogs are
     * built on the activity directly.
     */
    private ContextThemeWrapper getContext(BaseActivity activity) {
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.Theme_App_AlertDialog);
        return context;
    }

    private void showValidationError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks run in order and stop at the first failure, which is reported in one toast. For
     * example, with a new password of abc and a confirmation of abd, both fields are non-empty, so
     * the mismatch message is shown. The fields for the operation must already be bound by its
     * form. Operations with no case here are logged and treated as invalid.
     */
    private boolean validate(AccountOperation operation) {
        boolean valid = true;
        switch (operation) {
            case REGISTRATION_NEW_PASSWORD:
            case CONFIRM_PASSWORD:
                if (edNewPassword.getText().toString().length() <= 0) {
                    showValidationError(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_NEW_PASSWORD_ERROR_MESSAGE));
                    valid = false;
                } else if (edConfirmPassword.getText().toString().length() <= 0) {
                    showValidationError(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_CONFIRN_PASSWORD_ERROR_MESSAGE));
                    valid = false;
                } else if (!edConfirmPassword.getText().toString().equals(edNewPassword.getText().toString())) {
                    showValidationError(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFIRM_NOT_EQUAL_NEW_PASSWORD_ERROR_MESSAGE));
                    valid = false;
                }
                break;
            case CHANGE_PASSWORD:
                if (edOldPassword.getText().toString().length() <= 0) {
                    showValidationError(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_OLD_PASSWORD_ERROR_MESSAGE));
                    valid = false;
                } else if (edNewPassword.getText().toString().length() <= 0) {
                    showValidationError(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_NEW_PASSWORD_ERROR_MESSAGE));
                    valid = false;
                } else if (edConfirmPassword.getText().toString().length() <= 0) {
                    showValidationError(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_CONFIRN_PASSWORD_ERROR_MESSAGE));
                    valid = false;
                } else if (!edConfirmPassword.getText().toString().equals(edNewPassword.getText().toString())) {
                    showValidationError(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFIRM_NOT_EQUAL_NEW_PASSWORD_ERROR_MESSAGE));
                    valid = false;
                }
                break;
            case REGISTRATION_WITHOUT_PASSWORD:
                break;
            case REGISTRATION_ENTER_PASSWORD:
            case ENTER_PASSWORD:
                if (edPassword.getText().toString().length() <= 0) {
                    showValidationError(TranslationsManager.getInstance().getTString(TranslationCaptions.ENTER_PASSWORD_ERROR_MESSAGE));
                    valid = false;
                }
                break;

            default:
                Logger.getLogger().error(TAG, "Undefine account operation");
                valid = false;
                break;
        }
        return valid;
    }

    /**
     * With newPass and a bound new-password field, the hash of that field is stored. Otherwise the
     * hash of the single password field is stored if that field is bound. checkPassword later
     * compares its MD5.process hash of the typed password with this stored value.
     */
    public void savePasswordHash(boolean newPass) {
        String pass;
        String hash;
        if (newPass && edNewPassword != null) {
            pass = edNewPassword.getText().toString();
            if (pass != null) {
                hash = MD5.process(pass);
                PreferenceMapper.putPasswordHash(activity, hash);
            }
        } else {
            if (edPassword != null) {
                pass = edPassword.getText().toString();
                if (pass != null) {
                    hash = MD5.process(pass);
                    PreferenceMapper.putPasswordHash(activity, hash);
                }
            }
        }

    }

    /**
     * Offers only a try-again button, which reports RESULT_OK so the caller can retry. The other
     * click branch and a cancel report CANCEL. Each path dismisses the dialog itself.
     */
    public void showRegistrationWithoutPassOfflineDialog(final OnOperationFinished l) {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (l != null) {
                        l.onFinished(AccountOperationResult.RESULT_OK, null);
                    }
                    dialog.dismiss();
                } else {
                    if (l != null) {
                        l.onFinished(AccountOperationResult.CANCEL, null);
                    }
                    dialog.dismiss();
                }
            }
        };

        BaseAlertDialog RegistrationErrorDialog = new BaseAlertDialog(activity, TranslationsManager.getInstance().getTString(TranslationCaptions.INTERNET_CONNECTION_ERROR_CAPTION), BaseAlertDialog.DialogType.BUTTON_NONE);
        RegistrationErrorDialog.setCancelable(false);
        RegistrationErrorDialog.setMessage(TranslationsManager.getInstance().getTString(TranslationCaptions.INTERNET_CONNECTION_ERROR_MESSAGE));
        RegistrationErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_TRY_AGAIN_CAPTION), onClickListener);

        RegistrationErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (l != null) {
                    l.onFinished(AccountOperationResult.CANCEL, null);
                }
                dialog.dismiss();
            }
        });

        BaseDialogFragment dialogFragment = new BaseDialogFragment(RegistrationErrorDialog);
        dialogFragment.showAllowingStateLoss(activity.getSupportFragmentManager(), "INITIALIZATION_DIALOG");
    }

    /**
     * Removes seven stored preference entries by key, the demo flag among them; no other stored
     * value is touched here.
     */
    public static void clearAccountData(Context context) {
        PreferenceMapper.remove(context, "operator");
        PreferenceMapper.remove(context, "timekeeper");
        PreferenceMapper.remove(context, "database");
        PreferenceMapper.remove(context, "mail");
        PreferenceMapper.remove(context, "uri");
        PreferenceMapper.remove(context, "REGISTRATION_ID");
        PreferenceMapper.remove(context, "is_demo");
    }

    /**
     * The isDismissed flag gates every dismissal. dismiss() is ignored until closeDialog sets the
     * flag, so a plain dismiss, such as one caused by a button press, leaves the form open after a
     * failed validation. closeDialog sets the flag and dismisses once; later calls do nothing.
     */
    public static class BaseFormAlertDialog extends BaseAlertDialog {
        private boolean isDismissed = false;

        public BaseFormAlertDialog(Context context, String title, BaseAlertDialog.DialogType type, View _contentView) {
            super(context, title, type, _contentView);
        }

        public boolean isDismissed() {
            return isDismissed;
        }

        public void closeDialog() {
            if (!isDismissed) {
                isDismissed = true;
                dismiss();
            }
        }

        @Override
        public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
            super.setButton(whichButton, text, listener);
        }

        @Override
        public void dismiss() {
            if (isDismissed) {
                super.dismiss();
            }
        }
    }

    /**
     * Static, so it keeps no reference to an AccountManager instance; server errors still reach
     * the current manager through getManager.
     */
    private static class LockDevice extends AsyncTask<String, Void, ServiceOperationResponse> {
        private Context context = null;
        private OnOperationFinished listener;

        public LockDevice(Context context, OnOperationFinished l) {
            super();
            this.context = context;
            listener = l;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ServiceOperationResponse doInBackground(String... params) {
            String registrationId = params[0];
            ServiceOperationResponse response = null;
            // A ServiceException is passed to processServerEvent from this background thread, and
            // null is returned.
            try {
                response = ServiceManager.sendLockingRequest(context, registrationId);
            } catch (ServiceException e) {
                AccountManager.getManager().processServerEvent(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ServiceOperationResponse response) {
            // Lock state and callbacks are handled only when a listener was given. OK stores
            // LOCKED_AND_SENT_STATE and reports RESULT_OK. A failure whose exception is a missing
            // connection reports CONNECTION_ERROR. Other failures produce no callback, and a null
            // response reports a null result.
            if (listener != null) {
                if (response != null) {
                    if (response.getStatusCode() == ServiceException.STATUS_OK) {
                        PreferenceMapper.putLockState(context, LOCKED_AND_SENT_STATE);
                        listener.onFinished(AccountOperationResult.RESULT_OK, null);
                    } else {
                        if (response.getException() != null && response.getException().getStatusCode() == ServiceException.ERROR_NOT_EXIST_CONNECTION) {
                            listener.onFinished(AccountOperationResult.CONNECTION_ERROR, null);
                        }
                    }
                } else {
                    listener.onFinished(null, null);
                }
            }
            super.onPostExecute(response);
        }
    }

    /**
     * An inner class, so it can reach the static form reference. A progress dialog stays up while
     * the request runs.
     */
    private class RegisterDevice extends AsyncTask<String, Void, ServiceOperationResponse> {
        private Context context = null;
        private OnOperationFinished listener = null;

        public RegisterDevice(Context context, OnOperationFinished l) {
            super();
            this.context = context;
            this.listener = l;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(TranslationsManager.getInstance().getTString(TranslationCaptions.SYNCHRONIZATION_TITLE_CAPTION), TranslationsManager.getInstance().getTString(TranslationCaptions.SENDING_DATA_PROGRESS_MESSAGE));
            super.onPreExecute();
        }

        @Override
        protected ServiceOperationResponse doInBackground(String... params) {
            String registrationId = params[0];
            String deviceId = params[1];
            String password = params[2];
            String passwordHash = null;

            // The password is hashed on the background thread. A null password, as used for
            // registration without one, is sent as a null hash.
            if (password != null) {
                passwordHash = MD5.process(password);
            }

            ServiceOperationResponse result = null;
            try {
                result = ServiceManager.sendRegistrationDeviceRequest(context, registrationId, deviceId, passwordHash);
            } catch (ServiceException e) {
                AccountManager.getManager().processServerEvent(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ServiceOperationResponse result) {
            hideProgressDialog();
            if (listener != null) {
                // OK marks the device as registered and reports RESULT_OK. A password mismatch
                // reports PASSWORD_ERROR and leaves the form open. A missing connection or a null
                // result reports CONNECTION_ERROR and raises a connection event, which also closes
                // the form. Any other status only raises an event with that status. Without a
                // listener the form is simply closed.
                if (result != null) {
                    if (result.getStatusCode() == ServiceException.STATUS_OK) {
                        PreferenceMapper.putIsRegistered(context, true);
                        listener.onFinished(AccountOperationResult.RESULT_OK, null);
                    } else if (result.getStatusCode() == ServiceException.ERROR_PASSWORD_NOT_MATCH) {
                        listener.onFinished(AccountOperationResult.PASSWORD_ERROR, null);
                    } else {
                        if (result.getException() != null
                                && result.getException().getStatusCode() == ServiceException.ERROR_NOT_EXIST_CONNECTION) {
                            listener.onFinished(AccountOperationResult.CONNECTION_ERROR, null);
                            AccountManager.getManager().processServerEvent(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));
                        } else {
                            AccountManager.getManager().processServerEvent(new ServiceException(result.getMessage(), result.getStatusCode(), false));
                        }
                    }
                } else {
                    listener.onFinished(AccountOperationResult.CONNECTION_ERROR, null);
                    AccountManager.getManager().processServerEvent(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));
                }
            } else {
                if (dialog != null) {
                    dialog.closeDialog();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the hash of the new password. CONNECTION_ERROR is the only failure delivered to the
     * listener. In the processServerEvent loop that failure raises ERROR_PASSWORD again, which
     * reopens the prompt.
     */
    private class PasswordConfirm extends AsyncTask<String, Void, ServiceOperationResponse> {
        private Context context = null;
        private OnOperationFinished listener = null;

        public PasswordConfirm(Context context, OnOperationFinished l) {
            super();
            this.context = context;
            this.listener = l;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(TranslationsManager.getInstance().getTString(TranslationCaptions.SYNCHRONIZATION_TITLE_CAPTION), TranslationsManager.getInstance().getTString(TranslationCaptions.SENDING_DATA_PROGRESS_MESSAGE));
            super.onPreExecute();
        }

        @Override
        protected ServiceOperationResponse doInBackground(String... params) {
            String newPassword = params[0];
            String registrationId = params[1];
            String newPasswordHash = MD5.process(newPassword);
            ServiceOperationResponse responce = null;
            try {
                responce = ServiceManager.sendPasswordConfirmationRequest(context, registrationId, newPasswordHash);
            } catch (ServiceException e) {
                AccountManager.getManager().processServerEvent(e);
            }
            return responce;
        }

        @Override
        protected void onPostExecute(ServiceOperationResponse result) {
            hideProgressDialog();
            if (listener != null) {
                // A non-OK result without a connection exception goes only to processServerEvent,
                // so the listener gets no callback and the loop waits.
                if (result != null) {
                    if (result.getStatusCode() == ServiceException.STATUS_OK) {
                        listener.onFinished(AccountOperationResult.RESULT_OK, null);
                    } else {
                        if (result.getException() != null
                                && result.getException().getStatusCode() == ServiceException.ERROR_NOT_EXIST_CONNECTION) {
                            listener.onFinished(AccountOperationResult.CONNECTION_ERROR, null);
                            AccountManager.getManager().processServerEvent(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));
                        } else {
                            AccountManager.getManager().processServerEvent(new ServiceException(result.getMessage(), result.getStatusCode(), false));
                        }
                    }
                } else {
                    AccountManager.getManager().processServerEvent(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));
                    listener.onFinished(AccountOperationResult.CONNECTION_ERROR, null);
                }
                super.onPostExecute(result);
            } else {
                if (dialog != null) {
                    dialog.closeDialog();
                }
            }
        }
    }

    /**
     * Both passwords are hashed in the background and sent along with the registration id.
     */
    private class PasswordChange extends AsyncTask<String, Void, ServiceOperationResponse> {
        private Context context = null;
        private OnOperationFinished listener = null;

        public PasswordChange(Context context, OnOperationFinished l) {
            super();
            this.context = context;
            this.listener = l;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(TranslationsManager.getInstance().getTString(TranslationCaptions.SYNCHRONIZATION_TITLE_CAPTION), TranslationsManager.getInstance().getTString(TranslationCaptions.SENDING_DATA_PROGRESS_MESSAGE));
            super.onPreExecute();
        }

        @Override
        protected ServiceOperationResponse doInBackground(String... params) {
            String registrationId = params[0];
            String oldPassword = params[1];
            String newPassword = params[2];
            String oldPasswordHash = MD5.process(oldPassword);
            String newPasswordHash = MD5.process(newPassword);
            ServiceOperationResponse result;
            try {
                result = ServiceManager.sendChangePasswordRequest(context, registrationId, oldPasswordHash, newPasswordHash);

            } catch (ServiceException e) {
                result = new ServiceOperationResponse();
                result.setMessage(e.getMessage());
                result.setStatusCode(e.getStatusCode());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ServiceOperationResponse result) {
            hideProgressDialog();
            // The listener is the caller's own, so PASSWORD_ERROR reaches it directly and is not
            // handled here. Statuses other than OK, no connection and password mismatch only reach
            // processServerEvent.
            if (listener != null) {
                if (result.getStatusCode() == ServiceException.STATUS_OK) {
                    listener.onFinished(AccountOperationResult.RESULT_OK, null);
                } else if (result.getStatusCode() == ServiceException.ERROR_NOT_EXIST_CONNECTION) {
                    listener.onFinished(AccountOperationResult.CONNECTION_ERROR, null);
                    AccountManager.getManager().processServerEvent(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));
                } else if (result.getStatusCode() == ServiceException.ERROR_PASSWORD_NOT_MATCH) {
                    listener.onFinished(AccountOperationResult.PASSWORD_ERROR, null);
                } else {
                    AccountManager.getManager().processServerEvent(new ServiceException(result.getMessage(), result.getStatusCode(), false));
                }
            } else {
                if (dialog != null) {
                    dialog.closeDialog();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * The progress dialog uses the same translated text for its title and its message.
     */
    private class LoadDemoParams extends AsyncTask<String, Void, DemoParamsResponse> {
        private Context context = null;
        private OnOperationFinished listener = null;

        public LoadDemoParams(Context context, OnOperationFinished l) {
            super();
            this.context = context;
            this.listener = l;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(TranslationsManager.getInstance().getTString(TranslationCaptions.LOADING_DEMO_PARAMS_PROGRESS_MESSAGE),
                    TranslationsManager.getInstance().getTString(TranslationCaptions.LOADING_DEMO_PARAMS_PROGRESS_MESSAGE));
            super.onPreExecute();
        }

        @Override
        protected DemoParamsResponse doInBackground(String... params) {
            String registrationId = params[0];
            String deviceId = params[1];
            DemoParamsResponse response;
            try {
                response = ServiceManager.sendDemoParamsRequest(context, registrationId, deviceId);
            } catch (ServiceException e) {
                response = new DemoParamsResponse();
                response.setException(e);
                response.setMessage(e.getMessage());
                response.setStatusCode(e.getStatusCode());
            }
            return response;
        }

        @Override
        protected void onPostExecute(DemoParamsResponse result) {
            hideProgressDialog();
            if (listener != null) {
                // On OK the timekeeper and operator from the server are stored, which completes
                // the values initDemoMode wrote. A connection failure passes the original
                // exception on. Other failures, including a null result, report ANOTHER_ERROR, and
                // only a non-null failure raises a server event.
                if (result != null) {
                    if (result.getStatusCode() == ServiceException.STATUS_OK) {
                        PreferenceMapper.putTimekeeper(context, result.getTimekeeper());
                        PreferenceMapper.putOperator(context, result.getOperator());
                        listener.onFinished(AccountOperationResult.RESULT_OK, null);
                    } else {
                        if (result.getException() != null
                                && result.getException().getStatusCode() == ServiceException.ERROR_NOT_EXIST_CONNECTION) {
                            listener.onFinished(AccountOperationResult.CONNECTION_ERROR, null);
                            AccountManager.getManager().processServerEvent(result.getException());

                        } else {
                            listener.onFinished(AccountOperationResult.ANOTHER_ERROR, null);
                            AccountManager.getManager().processServerEvent(new ServiceException(result.getMessage(), result.getStatusCode(), false));
                        }
                    }
                } else {
                    listener.onFinished(AccountOperationResult.ANOTHER_ERROR, null);
                }
                super.onPostExecute(result);
            } else {
                if (dialog != null) {
                    dialog.closeDialog();
                }
            }
        }

    }

    /**
     * Turns on the debug flag and fills every value hasAccount checks with fixed non-empty demo
     * values. The operator is stored exactly as written, without the uppercasing
     * parseAndSaveAccountData applies.
     */
    public static void addFakeParams(Context context) {
        PreferenceMapper.putIsDebugMode(context, true);
        PreferenceMapper.putOperator(context, "Demo.User");
        PreferenceMapper.putTimekeeper(context, "TKDEMO");
        PreferenceMapper.putDataBaseAliase(context, "DemoTime");
        PreferenceMapper.putMail(context, "dev@demo.example");
        PreferenceMapper.putUrl(context, "https://demo.example/android/");
        PreferenceMapper.putRegistrationId(context, "00000000-0000-0000-0000-000000000000");
    }

}

/*
 * Alert dialog with a custom title view, a theme chosen by DialogType and an optional content
 * view. Callers may set a DialogSize, and for NUMPAD a width, before calling show(). show() then
 * resizes the window to match and restyles the positive and negative buttons.
 */
package com.pelvalix.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.pelvalix.app.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;

public class BaseAlertDialog extends org.holoeverywhere.app.AlertDialog {

    /**
     * NONE leaves the window wrapping its content; NUMPAD also reads width, which is 0 unless
     * setWidth was called.
     */
    private DialogSize dialogSize = DialogSize.NONE;

    private int width;

    private View contentView;

    public BaseAlertDialog(Context context, String title, DialogType type) {
        super(context, type.getCode());
        setCustomTitle(new DialogCustomTitle(context, null, title));
    }

    /**
     * The layout is inflated with no parent, and getContentView returns null for dialogs built
     * this way.
     */
    public BaseAlertDialog(Context context, String title, DialogType type, int idResourceContentView) {
        super(context, type.getCode());
        setCustomTitle(new DialogCustomTitle(context, null, title));
        setView(getLayoutInflater().inflate(idResourceContentView, null));
    }

    public BaseAlertDialog(Context context, String title, DialogType type, View _contentView) {
        // Only this constructor accepts a null type, falling back to the BUTTON_NONE theme.
        super(context, type == null ? DialogType.BUTTON_NONE.getCode() : type.getCode());
        setCustomTitle(new DialogCustomTitle(context, null, title));
        contentView = _contentView;
        setView(_contentView);
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        super.setButton(whichButton, text, listener);
    }

    @Override
    public Button getButton(int whichButton) {
        return super.getButton(whichButton);
    }

    /**
     * Both buttons get the same colour, 16sp text and selector background; the null checks skip a
     * button that does not exist.
     */
    private void styleButton() {
        android.widget.Button btnPositive = getButton(AlertDialog.BUTTON_POSITIVE);
        android.widget.Button btnNegative = getButton(AlertDialog.BUTTON_NEGATIVE);

        if (btnNegative != null) {
            btnNegative.setTextColor(getContext().getResources().getColor(R.color.Dialog_button_background));
            btnNegative.setTextSize(16f);
            btnNegative.setBackgroundResource(R.drawable.selector_button_dialog);
        }
        if (btnPositive != null) {
            btnPositive.setTextColor(getContext().getResources().getColor(R.color.Dialog_button_background));
            btnPositive.setTextSize(16f);
            btnPositive.setBackgroundResource(R.drawable.selector_button_dialog);
        }
    }

    public static enum DialogType {
        /**
         * Each constant carries a style resource that the constructors pass to the superclass as
         * the dialog theme.
         */
        BUTTON_NONE_HONEYCOMB(R.style.Theme_App_AlertDialog_NoneButton), BUTTON_NONE(
                R.style.Theme_App_Dialog_NoneButton), BUTTON_ONE(R.style.Theme_App_Dialog_OneButton), BUTTON_TWO(
                R.style.Theme_App_Dialog);

        private int code = -1;

        DialogType(int _code) {
            code = _code;
        }

        public int getCode() {
            return code;
        }
    }

    public static enum DialogSize {
        NONE, FILTER, TIMESAVER, NUMPAD
    }

    public void setDialogSize(DialogSize _dialogSize) {
        this.dialogSize = _dialogSize;
    }

    private WindowManager.LayoutParams getDialogPosition() {
        // Starts from the window's current attributes and resets both dimensions to wrap content,
        // so only the size chosen in show() differs.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return lp;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void show() {
        // Sizing and button styling run after super.show(), once the window and its buttons exist;
        // FILTER gives 450 by 800 pixels and TIMESAVER 500 by 1000.
        super.show();
        WindowManager.LayoutParams lp = getDialogPosition();
        switch (dialogSize) {
            case FILTER:
                lp.width = 450;
                lp.height = 800;
                break;
            case TIMESAVER:
                lp.width = 500;
                lp.height = 1000;
                break;
            case NUMPAD:
                lp.width = width;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                break;
            default:
                break;
        }
        getWindow().setAttributes(lp);
        styleButton();
    }
}

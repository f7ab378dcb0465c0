/*
 * A one-button alert that shows a ConflictDetailView with the local and server values, and an OK
 * button that dismisses it. updateTranslation re-applies the button text and the two caption texts
 * from TranslationsManager, so an open dialog can follow a change of language.
 */
package com.pelvalix.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

public class ConflictDetailDialog extends BaseAlertDialog {

    public ConflictDetailDialog(Context context, String title,
        String local, String server, boolean isShowLocalServer) {
        super(context, title, DialogType.BUTTON_ONE);
        
        ConflictDetailView view = new ConflictDetailView(context, local, server,
            isShowLocalServer);
        
        setView(view);
        
        setButton(BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(
            TranslationCaptions.BTN_OK_CAPTION), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConflictDetailDialog.this.dismiss();
            }
        });
    }

    public void updateTranslation() {
        getButton(BUTTON_POSITIVE).setText(TranslationsManager.getInstance()
            .getTString(TranslationCaptions.BTN_OK_CAPTION));
        
        ConflictDetailView view = (ConflictDetailView)getContentView();
        // The captions are found by id inside the content view and refreshed here, next to the
        // button text.
        TextView tvConflictDetailCaptionLocal = (TextView)view.findViewById(
            R.id.tvConflictDetailCaptionLocal);
        tvConflictDetailCaptionLocal.setText(TranslationsManager.getInstance()
            .getTString(TranslationCaptions.CONFLICT_LOCAL_CAPTION));
        
        TextView tvConflictDetailCaptionServer = (TextView)view.findViewById(
            R.id.tvConflictDetailCaptionServer);
        tvConflictDetailCaptionServer.setText(TranslationsManager.getInstance()
            .getTString(TranslationCaptions.CONFLICT_SERVER_CAPTION));
    }

}

/*
 * Builds a scrollable panel that shows the local and server versions of a conflicting value, each
 * under a translated caption. The constructor inflates the layout into this view, then runs its
 * visibility steps in order. A null local or server value hides that pair of caption and text. The
 * final isShowLocalServer block sets the captions, and when the flag is false it shows only the
 * local text.
 */
package com.pelvalix.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

public class ConflictDetailView extends ScrollView {

	public ConflictDetailView(Context context, String local, String server, boolean isShowLocalServer) {
		super(context);

		initControls(context, local, server, isShowLocalServer);
	}

	/**
	 * The layout is inflated with this view as the root, so findViewById on the returned view
	 * finds children already attached to this ScrollView.
	 */
	private void initControls(Context context, String local, String server, boolean isShowLocalServer) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.conflict_detail_dialog_layout, this);

		TextView tvConflictDetailCaptionLocal = (TextView) v.findViewById(R.id.tvConflictDetailCaptionLocal);
		tvConflictDetailCaptionLocal.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_LOCAL_CAPTION));
		TextView tvConflictDetailLocal = (TextView) v.findViewById(R.id.tvConflictDetailLocal);
		TextView tvConflictDetailCaptionServer = (TextView) v.findViewById(R.id.tvConflictDetailCaptionServer);
		tvConflictDetailCaptionServer.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONFLICT_SERVER_CAPTION));
		TextView tvConflictDetailServer = (TextView) v.findViewById(R.id.tvConflictDetailServer);

		// The flag is set only when local is null and is cleared again when server is present, so
		// it stays true only when both values are null.
		boolean showOnlyTitle = false;

		if (local == null) {
			tvConflictDetailCaptionLocal.setVisibility(View.GONE);
			tvConflictDetailLocal.setVisibility(View.GONE);
			showOnlyTitle = true;
		}
		else  {
			tvConflictDetailCaptionLocal.setVisibility(View.VISIBLE);
			tvConflictDetailLocal.setText(local);
		}
			

		if (server == null) {
			tvConflictDetailCaptionServer.setVisibility(View.GONE);
			tvConflictDetailServer.setVisibility(View.GONE);
		}
		else {
			tvConflictDetailCaptionServer.setVisibility(View.VISIBLE);
			tvConflictDetailServer.setText(server);		
			showOnlyTitle = false;
		}
		
		if (showOnlyTitle) {
			tvConflictDetailCaptionServer.setVisibility(View.GONE);
			tvConflictDetailCaptionLocal.setVisibility(View.GONE);
		}

		// Both branches set both captions, so the captions end up following this flag alone. For
		// example, local "A", server null and true give two visible captions, the text "A" and a
		// hidden server text.
		if (isShowLocalServer) {
			tvConflictDetailCaptionServer.setVisibility(View.VISIBLE);
			tvConflictDetailCaptionLocal.setVisibility(View.VISIBLE);
		}
		else {
			tvConflictDetailCaptionServer.setVisibility(View.GONE);
			tvConflictDetailCaptionLocal.setVisibility(View.GONE);
			tvConflictDetailLocal.setVisibility(View.VISIBLE);
			tvConflictDetailServer.setVisibility(View.GONE);			
		}

	}

}

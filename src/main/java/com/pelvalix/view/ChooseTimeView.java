/*
 * Lets the user choose the start and stop of an interval with two time pickers and translated
 * captions. Times are exchanged as milliseconds since midnight: getStartTime and getEndTime
 * compute them from the pickers' hours and minutes, and setTime delegates to
 * EntryIntervalsFragment.setTimeForTimePicker. setDefaultTime puts both pickers at 12:00.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.fragments.EntryIntervalsFragment;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import org.holoeverywhere.widget.TimePicker;

public class ChooseTimeView extends LinearLayout {
    private TimePicker tpStart;
    private TimePicker tpStop;
    
    private final int DEF_HOUR = 12; 
    private final int DEF_MIN = 0;
    
    private TextView tvStratCaption = null;
    private TextView tvStopCaption = null;

    public ChooseTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService( 
            Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.choose_time, this);
        
        initControls(view);
    }

    private void initControls(View view) {
        tpStart = (TimePicker)view.findViewById(R.id.tpStart);
        tpStop = (TimePicker)view.findViewById(R.id.tpStop);
        tvStratCaption = (TextView)view.findViewById(R.id.tvStartCaption);
        tvStopCaption = (TextView)view.findViewById(R.id.tvStopCaption);
        // Captions are set once here; calling updateTranslations again refreshes them in the
        // current language.
        updateTranslations();
    }

    public void updateTranslations() {
        if (tvStopCaption != null) {
            tvStopCaption.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.INTERVAL_STOP_CAPTION));
        }
        
        if (tvStratCaption != null) {
            tvStratCaption.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.INTERVAL_START_CAPTION));    
        }
    }
    
    public int getStartTime() {
        // For example 09:15 gives (32400 + 900)*1000 = 33 300 000; the largest value, 23:59, is 86
        // 340 000, within int range.
        int time = (tpStart.getCurrentHour() * 3600 + tpStart.getCurrentMinute() * 60) * 1000;
        return time;
    }
    
    public void setTime(long startTime, long endTime) {
        EntryIntervalsFragment.setTimeForTimePicker(tpStart, startTime);
        EntryIntervalsFragment.setTimeForTimePicker(tpStop, endTime);
    }
    
    public void setDefaultTime() {

        // Start and stop get the same default, so the default interval has zero length.
        tpStart.setCurrentHour(DEF_HOUR);
        tpStart.setCurrentMinute(DEF_MIN);

        tpStop.setCurrentHour(DEF_HOUR);
        tpStop.setCurrentMinute(DEF_MIN);
    }
    
    public long getEndTime() {
        // The arithmetic is done in int before widening to long, the same as getStartTime, with
        // the same range.
        long time = (tpStop.getCurrentHour() * 3600 + tpStop.getCurrentMinute() * 60) * 1000;
        return time;
    }
}

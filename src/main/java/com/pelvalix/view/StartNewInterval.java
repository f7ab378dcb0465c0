/*
 * Shows a button and a formatted chronometer for timing an interval, and tracks whether the timer
 * is running. Callers attach the button's click handler with setClick and change state through
 * setInterval. setInterval sets the elapsed time, starts or stops the chronometer, recolors it and
 * records when the run began. The button shows a start-new caption until the first setInterval
 * call and a stop or start caption after that, and updateTranslations reapplies it from the
 * current translations.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelvalix.app.R;
import com.pelvalix.entities.Color;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import java.sql.SQLException;

public class StartNewInterval extends RelativeLayout{
	private static final String TAG = StartNewInterval.class.getSimpleName();
    private Button btnStartNewInterval;
    private FormattedChronometer tvStartNewInterval;
    private boolean isRun = false;
	/**
	 * Stays true until setInterval is first called, and picks the initial button caption.
	 */
	private boolean isFirsRun = true;
	/**
	 * Start time of the running interval, in the units DateUtil.getShotTimeStamp returns. It is
	 * set only when setInterval starts the timer, so it keeps its last value while stopped.
	 */
	private long mStartStamp;
	private ThemesManager mThemesManager;
    
	public StartNewInterval(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If the theme lookup throws SQLException, the error is only logged and mThemesManager
        // stays null.
        try {
			mThemesManager = ThemesManager.getInstance();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
        initControls(context);
    }
    
    public StartNewInterval(Context context){
        super(context);
        try {
			mThemesManager = ThemesManager.getInstance();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
        initControls(context);
    }
    
    private void initControls(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.interval_start_new, this);
        btnStartNewInterval = (Button)root.findViewById(R.id.btnStartNewInterval);
        tvStartNewInterval  = (FormattedChronometer) root.findViewById(R.id.tvStartnewInterval);
        // Runs while isFirsRun is still true, so the first caption is the start-new one.
        updateTranslations();
    }
    
    public void setClick(OnClickListener listner){
        // A null listener is ignored, so any listener set earlier stays in place.
        if(btnStartNewInterval != null && listner != null)
            btnStartNewInterval.setOnClickListener(listner);
    }
    
    public void setButtonText(String buttonText){
        if(buttonText != null)
            btnStartNewInterval.setText(buttonText);
    }
        
	private void setStatus(boolean mIsRunning) {
		isFirsRun = false;
		isRun = mIsRunning;
		if (mIsRunning) {
			btnStartNewInterval.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_INTERVAL_STOP_CAPTION));
		} else {
			btnStartNewInterval.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_INTERVAL_START_CAPTION));
		}
	}
    
    public String getInterval(){
        // Returns the literal text "null" when the layout has no chronometer view.
        return tvStartNewInterval != null ? tvStartNewInterval.getText().toString() : "null";
    }
    
    public void setInterval(long intervalTime, boolean mIsRunning) {
        if(tvStartNewInterval != null){
        	tvStartNewInterval.setTime(intervalTime);
        }
        setStatus(mIsRunning);
        if (mIsRunning) {
       		// Moves the start back so elapsed time carries on. With a timestamp of 100000 and an
       		// intervalTime of 30000 in the same units, the stored start is 70000.
       		mStartStamp = DateUtil.getShotTimeStamp() - intervalTime;
			tvStartNewInterval.start();
			// Running time uses the theme's running-timer color; stopped time uses a fixed
			// resource color.
			tvStartNewInterval.setTextColor(mThemesManager.getCurrentTheme().get(Color.Target.RUNNINGTIMER));
		} else {
			tvStartNewInterval.stop();
			tvStartNewInterval.setTextColor(getContext().getResources().getColor(R.color.Detail_matter_matterlist_cell_detail));
		}
    }
		
    public void updateTranslations() {
    	// Chooses the same captions as setStatus, based on isFirsRun and isRun.
    	if (isFirsRun) {
    		btnStartNewInterval.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_START_NEW_INTERVALS_CAPTION));
    	} else {
    		if (isRun) {
    			btnStartNewInterval.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_INTERVAL_STOP_CAPTION));
    		} else {
    			btnStartNewInterval.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_INTERVAL_START_CAPTION));
    		}    		
    	}
    }

	public long getStartStamp() {
		return mStartStamp;
	}

	public boolean isRunning() {
		return isRun;
	}
}

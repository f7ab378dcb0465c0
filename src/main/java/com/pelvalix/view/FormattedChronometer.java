package com.pelvalix.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

import java.util.Locale;

/**
 * A version of {@link Chronometer} which displays the elapsed time
 * as HH:MM:SS.
 * 
 */
public class FormattedChronometer extends Chronometer {
    
	/**
	 * Last displayed elapsed time in milliseconds, kept signed. start() resumes from it.
	 */
	private long mCurTime;
	
    public FormattedChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly because the override below always throws.
        super.setOnChronometerTickListener(new OnChronometerTickListener() {
                @Override public void onChronometerTick(Chronometer c) {
		            setFormattedTime();
		        }
		    });
    }
    
    /**
     * Setting a tick listener is not supported by this class because
     * it uses its own listener to format the text; therefore
     * calling this method always throws
     * {@link UnsupportedOperationException}.
     * 
     * @param listener the event listener
     * 
     * @throws UnsupportedOperationException
     */
    @Override public void setOnChronometerTickListener(OnChronometerTickListener listener)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Set the time for the chronometer. That is, update the display so
     * that it appears like the specified number of milliseconds have
     * elapsed. This method can be used even while the chronometer is
     * running.
     * 
     * @param ms the number of milliseconds to display
     */
    public void setTime(long ms)
    {
        // A base of now minus ms makes the elapsed time read exactly ms.
        setBase(SystemClock.elapsedRealtime() - ms);
        setFormattedTime(ms);
    }
    
    /**
     * Sets the text of this control to match the difference between
     * the {@link SystemClock#elapsedRealtime()} value (the current time)
     * and the {@link #getBase() base} time of the chronometer. If
     * the difference is negative (for example, because the chronometer
     * has not yet started and the base is in the future), prepend a
     * minus sign before the visual representation of the duration.
     */
    private void setFormattedTime()
    {
    	long milis = SystemClock.elapsedRealtime() - getBase(); 
        setFormattedTime(milis);
    }
    
    private void setFormattedTime(long milis)
    {
    	boolean isNegative = milis < 0; 
        setText(formatTime(Math.abs(milis), isNegative));
        mCurTime = milis;
    }
    
    
    private static String formatTime(long duration, boolean isNegative)
    {
        StringBuilder recycle = new StringBuilder();
        
        if (isNegative) recycle.append('-');
        // Example: 3725000 ms gives 1 h, 2 min, 5 s, so "01:02:05". Hours do not wrap, so 100
        // hours shows as "100".
        long sec = (duration / 1000) % 60;
        long min = (duration / 60000) % 60;
        long hour = (duration / 3600000);
        // Locale.US keeps the digits ASCII whatever the device locale is.
        recycle.append(String.format(Locale.US, "%02d", hour)).append(':');
        recycle.append(String.format(Locale.US, "%02d", min)).append(':');
        recycle.append(String.format(Locale.US, "%02d", sec));
        return recycle.toString();
    }
	@Override
	public void start() {
		// Rebases on the last shown time, so time spent stopped is not counted and any base set
		// earlier is replaced. Before any tick or setTime, this starts from 00:00:00.
		setTime(mCurTime);
		super.start();
		
	} 
}

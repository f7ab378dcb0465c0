/*
 * Lets the user enter a duration as "HH:mm" and returns it in milliseconds. init inflates the
 * layout, attaches a watcher that inserts the colon after two typed characters, focuses the field
 * and shows the constructor's date if one was given. setCurTime and getInputTime both use
 * ServerSettingsManager's default time zone, so a value formatted into the field parses back to
 * the same hours and minutes.
 */
package com.pelvalix.view;

import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvalix.app.R;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChangeTotalTimeEditText extends LinearLayout {
    // Constants
    private static final String TAG = "ChangeTotalTimeEditText";
    
    private EditText edTime;
    private Date date;
    
    public void setCurTime(Date date) {
        if (date != null) {
            // Formatting in the same zone that getInputTime parses with keeps the round trip
            // exact; a null date leaves the field untouched.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
            
            edTime.setText(sdf.format(date));
        }
    }

    public ChangeTotalTimeEditText(Context context, AttributeSet attrs, Date date) {
        super(context, attrs);
        // The date is stored before init because init ends by passing it to setCurTime; the
        // two-argument constructor leaves it null, so the field starts empty.
        this.date = date;
        init(context);
    }
      
    public ChangeTotalTimeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService( 
            Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.change_time_edittext_layout, this);
        
        
        edTime = (EditText)view.findViewById(R.id.edChangeTime);
        
        edTime.addTextChangedListener(new TextWatcher() {
            private boolean deleting;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
                // A change counts as deleting when fewer characters are inserted than removed,
                // e.g. a backspace has count 1 and after 0.
                deleting = after < count;
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String time = s.toString();
                // Typing "08" becomes "08:". The append fires afterTextChanged again with length
                // 3, so it does not repeat. Deleting back to two characters leaves the colon off.
                if (time.length() == 2 && !deleting) {
                    // append the hours/minutes separator
                    s.append(":");
                }
            }
        });

        edTime.requestFocus();
        
        setCurTime(date);
    }
    
    public IBinder getEdBinder() {
        return edTime.getWindowToken();
    }
    
    public long getInputTime() {
        // Text that does not parse, such as "" or "8", is logged and yields 0.
        Date date = null;
        String strDate = edTime.getText().toString();
        if (strDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
            try {
                // SimpleDateFormat is lenient by default, so "08:75" is read as 09:15.
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                Logger.getLogger().error(TAG, e);
            }
        }
        
        // Reading the fields in the parsing zone undoes the zone offset: "08:30" gives (8*3600 +
        // 30*60)*1000 = 30 600 000 ms.
        Calendar calendar = Calendar.getInstance(ServerSettingsManager.getDefaultTimeZone());
        long time = 0;
        if (date != null) {
            calendar.setTime(date);
            time = (calendar.get(Calendar.HOUR_OF_DAY) * 3600
                + calendar.get(Calendar.MINUTE) * 60) * 1000;
        }
        return time;
    }   
}

/*
 * Inflates a caption and value row and stores a ViewHolder with both TextViews as the cell's tag.
 * Its IUserFieldCell methods keep no state: the setters ignore their arguments, getValue returns
 * null and getPosition returns -1.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

public class UserFieldValCell extends LinearLayout implements IUserFieldCell{

    private Context context;

    public UserFieldValCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init(){
        LayoutInflater inflater   = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = inflater.inflate(R.layout.user_field_value_cell_for_entry, this);

        ViewHolder holder = new ViewHolder();
        holder.tvCaption    = (TextView)view.findViewById(R.id.tvCaption);
        // The holder's detail field is bound to the view with id tvValue.
        holder.tvDetail     = (TextView)view.findViewById(R.id.tvValue);



        this.setTag(holder);
    }
    /**
     * Declares no members; ViewHolder implements it as a marker type.
     */
    public interface IViewHolder{

    }

    public static class ViewHolder implements IViewHolder{
        public TextView tvCaption;
        public TextView tvDetail;
    }

    @Override
    public void setCaption(String caption) {

    }

    @Override
    public void setValue(String value) {

    }

    /**
     * No value is stored, so this always returns null, just as getPosition below always returns
     * -1.
     */
    @Override
    public String getValue(){ return null; }

    @Override
    public void setPosition(int pos) {

    }

    @Override
    public int getPosition(){ return -1; }

    @Override
    public void setOnUserFieldChangedListener(OnUserFieldChangedListener listener) {

    }

    @Override
    public void saveValue() {

    }

}

/*
 * Contract for a user-field cell. It shows a caption, holds a string value that can be read, set
 * and saved, keeps a list position, and reports value edits and focus changes by index to a
 * listener.
 */
package com.pelvalix.view;

import android.view.View;

public interface IUserFieldCell {
	
	public void setCaption(String caption);
	public String getValue();
	public void setValue(String value);
	public Object getTag();
	public void setOnUserFieldChangedListener(OnUserFieldChangedListener listener);
	public int getPosition();
	public void setPosition(int position);
	public void saveValue();
	
	/**
	 * @class OnUserFieldChangedListener
	 * @brief Interface for control changed listener
	 *
	 */
	public	interface OnUserFieldChangedListener {
		/**
		 * onChanged
		 * @param index
		 */
		public void onChanged(int index, String value);
		public void onChangeFocus(int index, View view);
	}

}

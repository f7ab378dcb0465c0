/*
 * Callback through which an implementer is given a boolean state for its view pager.
 */
package com.pelvalix.utils;

public interface StateViewPagerListener {
	void setStateViewPager(boolean state);
}

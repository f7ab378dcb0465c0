/*
 * Declares one callback for code that reacts when intervals are invalidated.
 */
package com.pelvalix.timer;

public interface IntervalsInvalidatedListener {
	void onIntervalsInvalidated();
}

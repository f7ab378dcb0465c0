/*
 * Mutable holder for released, unreleased and converted totals plus a timer flag. The has* flags
 * start false and neither constructor sets them, so they must be set separately.
 */
package com.pelvalix.utils;

public class StatisticTotal {
	
	public long totalReleased = 0;
	public long totalUnReleased = 0;
	public long totalConverted = 0;
	public boolean isTimerRun = false;
	
	public boolean hasTotalReleased = false;
	public boolean hasTotalUnReleased = false;
	public boolean hasTotalConverted = false;
	
	public StatisticTotal(long totalReleased, long totalUnReleased, long totalConverted) {
		super();
		this.totalReleased = totalReleased;
		this.totalUnReleased = totalUnReleased;
		this.totalConverted = totalConverted;
	}

	public StatisticTotal() {
		super();
	}
}

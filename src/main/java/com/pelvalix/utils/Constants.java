/*
 * Holds shared static integer constants: hours per day, two rounding-increment defaults and a poll
 * period.
 */
package com.pelvalix.utils;

public class Constants {

	public static final int HOUR_PER_DAY = 24;
	public static final int ROUND_INCREMENT_DEFAULT_VAL1 = 36;
	public static final int ROUND_INCREMENT_DEFAULT_VAL2 = 60;
	public static final int defaultPollSeconds = 30;

}

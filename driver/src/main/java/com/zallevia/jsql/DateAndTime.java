/*
 * Holds one date-time value as a Calendar plus a separate nanosecond field. The value can come
 * from a JDBC Date, Time or Timestamp, from a text string, or from little-endian byte buffers in
 * several TDS date and time layouts. It converts back to JDBC objects, to formatted strings and to
 * TDS integer encodings. Every constructor zeroes the calendar's MILLISECOND field, so the
 * fraction of a second is carried only by nanos. Day counts are converted with a Julian-day-number
 * formula (daysFromAD) and its inverse (rawToDate).
 */
package com.zallevia.jsql;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

class DateAndTime {

	/**
	 * Tried in this order by parse: each one replaces every {sep} placeholder in a regex and
	 * format pair, so a single string must use one separator throughout.
	 */
	private static final String[] dateSeparators = new String[] {
		"/", "-", "."
	};
	
	/**
	 * Each regex is paired with the SimpleDateFormat pattern of the same shape; these only check
	 * digit counts, and value ranges are checked earlier in parseDateAndTime.
	 */
	private static final String
		dateYMDRegexp = "\\d{4}{sep}\\d{1,2}{sep}\\d{1,2}",
		dateMDYRegexp = "\\d{1,2}{sep}\\d{1,2}{sep}\\d{4}",
		timeHMRegexp = "\\d{1,2}:\\d{1,2}",
		timeHMSRegexp = "\\d{1,2}:\\d{1,2}:\\d{1,2}",
		timeHMSmSRegexp = "\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1,3}",
		timeHMSmSnSRegexp = "\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1,9}",
		dateYMDPat = "yyyy{sep}MM{sep}dd",
		dateMDYPat = "MM{sep}dd{sep}yyyy",
		timeHMPat = "HH:mm",
		timeHMSPat = "HH:mm:ss",
		timeHMSmSPat = "HH:mm:ss.SSS";
	
	private final Calendar calendar;
	/**
	 * Whole sub-second part in nanoseconds, milliseconds included, because the calendar's
	 * MILLISECOND field is kept at zero.
	 */
	private final int nanos;

	DateAndTime(Date x, Calendar cal) {
		// The caller's calendar is cloned so that setTime and the field resets below do not change
		// it.
		calendar = (cal != null) ? (Calendar)cal.clone() : Calendar.getInstance();
		calendar.setTime(x);
		nanos = 0;
		resetTime(calendar);
	}

	DateAndTime(java.sql.Time x, Calendar cal, boolean useTimeAsSQLDateTime) {
		calendar = (cal != null) ? (Calendar)cal.clone() : Calendar.getInstance();
		calendar.setTime(x);
		// Milliseconds move into nanos before the field is cleared, e.g. 250 ms becomes
		// 250,000,000.
		nanos = calendar.get(Calendar.MILLISECOND) * 1000000;
		resetDate(calendar, useTimeAsSQLDateTime);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	DateAndTime(Timestamp x, Calendar cal) {
		calendar = (cal != null) ? (Calendar)cal.clone() : Calendar.getInstance();
		calendar.setTime(x);
		// getNanos already includes the milliseconds, so MILLISECOND is cleared next to avoid
		// counting them twice.
		nanos = x.getNanos();
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Takes over cal without cloning and changes it; a nanos of 0 falls back to the calendar's own
	 * milliseconds.
	 */
	private DateAndTime(Calendar cal, int nanos) {
		calendar = cal;
		this.nanos = (nanos == 0) ? calendar.get(Calendar.MILLISECOND) * 1000000 : nanos;
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private DateAndTime(Calendar cal) {
		calendar = cal;
		nanos = calendar.get(Calendar.MILLISECOND) * 1000000;
		calendar.set(Calendar.MILLISECOND, 0);
	}

	static DateAndTime parseDateAndTime(String value, boolean useTimeAsSQLDateTime) {
		// These local patterns shadow the static fields and add range checks: month 1-12, day
		// 1-31, hour 0-23, minute and second 0-59.
		final String
			dateYMDRegexp = "[0-9]{4}[/\\-\\.]([1-9]|0[1-9]|1[0-2])[/\\-\\.]([1-9]|0[1-9]|[1-2][0-9]|3[0-1])",
			dateMDYRegexp = "([1-9]|0[1-9]|1[0-2])[/\\-\\.]([1-9]|0[1-9]|[1-2][0-9]|3[0-1])[/\\-\\.][0-9]{4}",
			time24Regexp = "([0-9]|[0-1][0-9]|2[0-3]):([0-9]|[0-5][0-9])($|:([0-9]|[0-5][0-9])(\\.[0-9]{1,9})?)";
		
		String trimValue = value.trim();
		// The outer match allows an optional date, then a space, start or end, then an optional
		// time; an empty string also passes here, falls through to parseDateTime and ends in
		// IllegalArgumentException.
		if(trimValue.matches("^(" + dateYMDRegexp + "|" + dateMDYRegexp + ")?( |^|$)(" + time24Regexp + ")?$")) {
			if(trimValue.matches("^(" + dateYMDRegexp + "|" + dateMDYRegexp + ")$")) {
				return parseDate(trimValue);
			} else if(trimValue.matches("^(" + time24Regexp + ")$")) {
				return parseTime(trimValue, useTimeAsSQLDateTime);
			} else {
				return parseDateTime(trimValue);
			}
		} else {
			throw new IllegalArgumentException("Can not parse " + value);
		}
	}
	
	static DateAndTime fromDateBytes(byte[] buffer, int position, int len, Calendar cal) {
		int value = 0;
		// Assembles up to four bytes little-endian into a day count from 0001-01-01.
		for(int i = position, offset = 0; i < position + len; i++, offset += 8) {
			value |= (buffer[i] & 0xff) << offset;
		}
		int[] date = rawToDate(value);
		Calendar calendar;
		if(cal == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = (Calendar)cal.clone();
		}
		calendar.set(Calendar.YEAR, date[0]);
		// Calendar months are zero-based, as rawToDate returns them.
		calendar.set(Calendar.MONTH, date[1]);
		calendar.set(Calendar.DAY_OF_MONTH, date[2]);
		resetTime(calendar);
		return new DateAndTime(calendar);
	}
	
	static DateAndTime fromTimeBytes(byte[] buffer, int position, int len, int scale, Calendar cal, boolean useTimeAsSQLDateTime) {
		long value = datetime2Raw(buffer, position, len);
		long[] time = rawToTime(value, scale);
		Calendar calendar;
		if(cal == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = (Calendar)cal.clone();
		}
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		// All seconds since midnight go into SECOND; a lenient calendar carries them into hours
		// and minutes, e.g. 3725 becomes 01:02:05.
		calendar.set(Calendar.SECOND, (int)time[0]);
		calendar.set(Calendar.MILLISECOND, 0);
		resetDate(calendar, useTimeAsSQLDateTime);
		return new DateAndTime(calendar, (int)time[1]);
	}
	
	static DateAndTime fromDateTime2Bytes(byte[] buffer, int position, int len, int scale, Calendar cal) {
		// The time bytes come first and the last three bytes hold the day count.
		long rawTime = datetime2Raw(buffer, position, len - 3);
		int rawDate = (int)datetime2Raw(buffer, position + len - 3, 3);
		int[] date = rawToDate(rawDate);
		// a full-length value with scale 0 is read with the default scale 7
		long[] time = rawToTime(rawTime, (len == 8 && scale == 0) ? 7 : scale);
		Calendar calendar;
		if(cal == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = (Calendar)cal.clone();
		}
		calendar.set(Calendar.YEAR, date[0]);
		calendar.set(Calendar.MONTH, date[1]);
		calendar.set(Calendar.DAY_OF_MONTH, date[2]);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, (int)time[0]);
		calendar.set(Calendar.MILLISECOND, 0);
		return new DateAndTime(calendar, (int)time[1]);
	}
	
	static DateAndTime fromDateTimeOffsetBytes(byte[] buffer, int position, int len, int scale, Calendar cal) {
		long rawTime = datetime2Raw(buffer, position, len - 5);
		int rawDate = (int)datetime2Raw(buffer, position + len - 5, 3);
		// The two bytes after the date are a signed offset in minutes.
		short offset = (short)datetime2Raw(buffer, position + len - 5 + 3, 2);
		int[] date = rawToDate(rawDate);
		long[] time = rawToTime(rawTime, (len == 10 && scale == 0) ? 7 : scale);
		Calendar calendar;
		if(cal == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = (Calendar)cal.clone();
		}
		calendar.setTimeZone(new SimpleTimeZone(offset * 60 * 1000, ""));
		calendar.set(Calendar.YEAR, date[0]);
		calendar.set(Calendar.MONTH, date[1]);
		calendar.set(Calendar.DAY_OF_MONTH, date[2]);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		// Adding the offset as minutes turns the stored UTC time into wall time in the fixed
		// offset zone set above, e.g. offset 120 and 3600 seconds give 03:00.
		calendar.set(Calendar.MINUTE, offset);
		calendar.set(Calendar.SECOND, (int)time[0]);
		calendar.set(Calendar.MILLISECOND, 0);
		return new DateAndTime(calendar, (int)time[1]);
	}
	
	static DateAndTime fromDateTimeBytes(byte[] buffer, int position, int len, Calendar cal) {
		int days = 0;
		int time = 0;
		// The first half holds days since 1900-01-01 and the bytes four further on hold the time
		// in 1/300-second ticks; the fixed +4 fits an eight-byte value.
		for(int i = position, offset = 0; i < position + len / 2; i++, offset += 8) {
			days |= (buffer[i] & 0xff) << offset;
			time |= (buffer[i + 4] & 0xff) << offset;
		}
		// 18000 ticks make one minute (300 per second times 60).
		int minutes = time / 18000;
		float ticks = time % 18000;
		int seconds = (int)(ticks / 300f);
		ticks -= seconds * 300f;
		int nanoSecs = (int)((ticks / 300f) * 1000000000f);
		
		// Rounds to whole milliseconds, upward only above half, e.g. 151 remaining ticks give
		// about 503,333,333 ns, which becomes 503,000,000.
		int subMilliNanos = (nanoSecs % 1000000);
		if (subMilliNanos > 0) {
			nanoSecs = (nanoSecs / 1000000) * 1000000;
			if (subMilliNanos > 500000) {
				nanoSecs = nanoSecs + 1000000;
			}
		}
		
		Calendar calendar;
		if(cal == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = (Calendar)cal.clone();
		}
		calendar.set(Calendar.YEAR, 1900);
		calendar.set(Calendar.MONTH, 0);
		// Days count from zero, so day 0 is January 1; the calendar carries larger values into
		// later months and years.
		calendar.set(Calendar.DAY_OF_MONTH, days + 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, 0);
		return new DateAndTime(calendar, nanoSecs);
	}
	
	static DateAndTime fromSmallDateTimeBytes(byte[] buffer, int position, int len, Calendar cal) {
		int days = 0;
		int minutes = 0;
		for(int i = position, offset = 0; i < position + len / 2; i++, offset += 8) {
			days |= (buffer[i] & 0xff) << offset;
			// Two bytes of days since 1900-01-01 followed, two bytes on, by minutes since
			// midnight.
			minutes |= (buffer[i + 2] & 0xff) << offset;
		}
		
		Calendar calendar;
		if(cal == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = (Calendar)cal.clone();
		}
		calendar.set(Calendar.YEAR, 1900);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, days + 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new DateAndTime(calendar);
	}

	private static DateAndTime parseDate(String value) {
		// The anchored keys exclude each other, so HashMap iteration order does not change which
		// one matches.
		Map<String, String> patterns = new HashMap<String, String>();
		patterns.put("^" + dateYMDRegexp + "$", dateYMDPat);
		patterns.put("^" + dateMDYRegexp + "$", dateMDYPat);
		java.util.Date date = parse(value, patterns, dateSeparators);
		if(date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			resetTime(calendar);
			return new DateAndTime(calendar);
		} else {
			throw new IllegalArgumentException("Can not parse " + value);
		}
	}
	
	private static DateAndTime parseTime(String value, boolean useTimeAsSQLDateTime) {
		Map<String, String> patterns = new HashMap<String, String>();
		int nanos = 0;
		patterns.put("^" + timeHMRegexp + "$", timeHMPat);
		patterns.put("^" + timeHMSRegexp + "$", timeHMSPat);
		// SSS reads digits as a millisecond count, so a 1-9 digit fraction is cut off here and
		// right-padded to nine digits, e.g. "1234" gives 123400000.
		if(value.matches("^" + timeHMSmSnSRegexp + "$")) {
			int dividing = value.lastIndexOf('.');
			String nanosS = value.substring(dividing + 1);
			nanos = Integer.parseInt(nanosS + "000000000".substring(0, 9 - nanosS.length()));
			value = value.substring(0, dividing);
		} else {
			patterns.put("^" + timeHMSmSRegexp + "$", timeHMSmSPat);
		}
		// The two-argument parse is used because time patterns have no separator placeholder.
		java.util.Date date = parse(value, patterns);
		if(date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			resetDate(calendar, useTimeAsSQLDateTime);
			return new DateAndTime(calendar, nanos);
		} else {
			throw new IllegalArgumentException("Can not parse " + value);
		}
	}
	
	private static DateAndTime parseDateTime(String value) {
		Map<String, String> patterns = new HashMap<String, String>();
		int nanos = 0;
		patterns.put("^" + dateYMDRegexp + " " + timeHMRegexp + "$", dateYMDPat + " " + timeHMPat);
		patterns.put("^" + dateMDYRegexp + " " + timeHMRegexp + "$", dateMDYPat + " " + timeHMPat);
		patterns.put("^" + dateYMDRegexp + " " + timeHMSRegexp + "$", dateYMDPat + " " + timeHMSPat);
		patterns.put("^" + dateMDYRegexp + " " + timeHMSRegexp + "$", dateMDYPat + " " + timeHMSPat);
		// The separator is turned into a character class just for this check, since the fraction
		// must be split off before a pattern is chosen.
		if(value.matches("^(" + dateYMDRegexp.replace("{sep}", "[/\\-\\.]") + "|" + dateMDYRegexp.replace("{sep}", "[/\\-\\.]") + ") " + timeHMSmSnSRegexp + "$")) {
			int dividing = value.lastIndexOf('.');
			String nanosS = value.substring(dividing + 1);
			nanos = Integer.parseInt(nanosS + "000000000".substring(0, 9 - nanosS.length()));
			value = value.substring(0, dividing);
		} else {
			patterns.put("^" + dateYMDRegexp + " " + timeHMSmSRegexp + "$", dateYMDPat + " " + timeHMSmSPat);
			patterns.put("^" + dateMDYRegexp + " " + timeHMSmSRegexp + "$", dateMDYPat + " " + timeHMSmSPat);
		}
		java.util.Date date = parse(value, patterns, dateSeparators);
		if(date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return new DateAndTime(calendar, nanos);
		} else {
			throw new IllegalArgumentException("Can not parse " + value);
		}
	}

	private static java.util.Date parse(String value, Map<String, String> patterns, String[] dateSeparators) {
		try {
			for(String separator : dateSeparators) {
				for(Map.Entry<String, String> pattern : patterns.entrySet()) {
					// The separator is backslash-escaped in the regex and inserted literally in
					// the format; the first matching pair is parsed and a ParseException yields
					// null.
					if(value.matches(pattern.getKey().replace("{sep}", "\\" + separator))) {
						return new SimpleDateFormat(pattern.getValue().replace("{sep}", separator)).parse(value);
					}
				}
			}
		} catch(ParseException e) {
			//ignore
		}
		return null;
	}
	
	private static java.util.Date parse(String value, Map<String, String> patterns) {
		try {
			for(Map.Entry<String, String> pattern : patterns.entrySet()) {
				if(value.matches(pattern.getKey())) {
					return new SimpleDateFormat(pattern.getValue()).parse(value);
				}
			}
		} catch(ParseException e) {
			//ignore
		}
		return null;
	}
	
	/**
	 * Returns the Julian day number for a zero-based month; January and February count as months
	 * 11 and 12 of the previous year, e.g. (1, 0, 1) gives 1,721,426.
	 */
	private static int daysFromAD(int year, int month, int day) {
		int a = (14 - month - 1) / 12;
		int y = year + 4800 - a;
		int m = month + 1 + 12 * a - 3;
		return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
	}
	
	private static void resetDate(Calendar cal, boolean useTimeAsSQLDateTime) {
		// Time values are pinned to January 1 of 1900 or of 1970, keeping the time of day.
		if(useTimeAsSQLDateTime) {
			cal.set(Calendar.YEAR, 1900);
		} else {
			cal.set(Calendar.YEAR, 1970);
		}
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
	}
	
	private static void resetTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Inverts daysFromAD for a day count from 0001-01-01, e.g. 0 yields {1, 0, 1}, with a
	 * zero-based month.
	 */
	private static int[] rawToDate(int value) {
		int a = value + daysFromAD(1, 0, 1) + 32044;
		int b = (4 * a + 3) / 146097;
		int c = a - (146097 * b) / 4;
		int d = (4 * c + 3) / 1461;
		int e = c - (1461 * d) / 4;
		int m = (5 * e + 2) / 153;
		int year = 100 * b + d - 4800 + m / 10;
		int month = m + 3 - 12 * (m / 10) - 1;
		int day = e - (153 * m + 2) / 5 + 1;
		return new int[] {
			year, month, day
		};
	}

	/**
	 * The raw value counts units of 10^-scale seconds, e.g. 3725123 at scale 3 gives 3725 seconds
	 * and 123,000,000 ns.
	 */
	private static long[] rawToTime(long value, int scale) {		
		int pow = (int)Math.pow(10, scale);
		long seconds = (int)(value / pow);
		long nanos = (value % pow) * (long)Math.pow(10, 9 - scale);
		return new long[] {
			seconds, nanos
		};
	}
	
	private static long datetime2Raw(byte[] buffer, int position, int len) {
		long raw = 0L;
		for(int i = position, offset = 0; i < position + len; i++, offset += 8) {
			// Uses 0xffL so that shifts up to 56 bits stay within a long.
			raw |= (buffer[i] & 0xffL) << offset;
		}
		return raw;
	}

	@Override
	public String toString() {
		return toString(Types.TIMESTAMP);
	}
	
	public Date getDate() {
		// Works on a clone so this value keeps its time of day.
		Calendar calendar = (Calendar)this.calendar.clone();
		resetTime(calendar);
		return new Date(calendar.getTimeInMillis());
	}
	
	public Time getTime() {
		Calendar c = (Calendar)calendar.clone();
		c.set(Calendar.YEAR, 1970);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Restores whole milliseconds from nanos; the instant is then read in the JVM default zone
		// before the year becomes 1900.
		c.set(Calendar.MILLISECOND, nanos / 1000000);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(c.getTimeInMillis());
		cal2.set(Calendar.YEAR, 1900);
		return new Time(cal2.getTimeInMillis());
	}
	
	public Timestamp getTimestamp() {
		// The calendar millis hold no milliseconds, so setNanos supplies the whole fraction.
		Timestamp timestamp = new Timestamp(calendar.getTimeInMillis());
		timestamp.setNanos(nanos);
		return timestamp;
	}

	public String toString(int type) {
		switch(type) {
			case Types.DATE:
				return String.format("%1$tF", calendar);
			case Types.TIME:
				// The fraction is printed as nine digits with trailing zeros removed, e.g.
				// 120,000,000 gives ".12" and 0 gives ".0".
				return String.format("%1$tT", calendar) + "." + ((nanos == 0) ? "0" : String.format("%09d", nanos).replaceAll("0*$", ""));
			case Types.TIMESTAMP:
				return String.format("%1$tF %1$tT", calendar) + "." + ((nanos == 0) ? "0" : String.format("%09d", nanos).replaceAll("0*$", ""));
			default:
				return "";
		}
	}

	int toTdsDate() {
		// Days since 0001-01-01, the count rawToDate reads back.
		return daysSince(1, 0, 1);
	}

	int[] toTdsDateTime() {
		if(calendar.get(Calendar.YEAR) < 1753) {
			throw new IllegalArgumentException("Value out of January 1, 1753");
		}
		int days = daysSince(1900, 0, 1);
		long nanoseconds = (calendar.get(Calendar.SECOND) +
				calendar.get(Calendar.MINUTE) * 60 + 
				calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) * 1000000000L + nanos;
		// Nanoseconds times 3 over 10^7 equals 1/300-second ticks, e.g. 1.5 seconds gives 450.
		int time = (int)Math.round(((double)nanoseconds * 3) / 10000000);
		return new int[] {
			days, time
		};
	}

	short[] toTdsSmallDateTime() {
		// MONTH is zero-based, so 5 is June.
		if(calendar.get(Calendar.YEAR) < 1900 ||
				calendar.get(Calendar.YEAR) > 2079 ||
				(calendar.get(Calendar.YEAR) == 2079 &&
				(calendar.get(Calendar.MONTH) > 5 ||
				(calendar.get(Calendar.MONTH) == 5 && calendar.get(Calendar.DAY_OF_MONTH) > 6)))) {
			throw new IllegalArgumentException("Value out of January 1, 1900, through June 6, 2079"); 
		}
		// Counts above 32,767 become negative shorts but keep their low 16 bits.
		short days = (short)daysSince(1900, 0, 1);
		short minutes = (short)(calendar.get(Calendar.MINUTE) +
				calendar.get(Calendar.HOUR_OF_DAY) * 60);
		return new short[] {
			days, minutes
		};
	}
	
	long toTdsTime() {
		long seconds = calendar.get(Calendar.SECOND) + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60;
		// Counts 100-nanosecond units, e.g. 3725 s and 150 ns give 37,250,000,002.
		return seconds * 10000000 + Math.round(nanos / 100d);
	}
	
	long getTimeInMillis() {
		return calendar.getTimeInMillis() + nanos / 1000000;
	}
	
	private int daysSince(int y1, int m1, int d1) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return daysFromAD(year, month, day) - daysFromAD(y1, m1, d1);
	}

}

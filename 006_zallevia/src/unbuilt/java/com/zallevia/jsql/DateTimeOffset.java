package com.zallevia.jsql;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * Container for datetimeoffset SQL type.
 */
public class DateTimeOffset {
	/**
	 * Offset range minimum.
	 */
	private final static short OFFSET_MIN = -840;

	/**
	 * Offset range maximum.
	 */
	private final static short OFFSET_MAX = 840;

	/**
	 * Date and time.
	 */
	private DateAndTime dateAndTime;

	/**
	 * Offset in minutes.
	 */
	private short offset;

	/**
	 * Constructs a new instance using the specified value and offset
	 * from GMT.
	 * 
	 * @param value datetimeoffset value.
	 * @param offset offset from GMT in minutes (-840 to 840 minutes). 
	 * @throws IllegalArgumentException when specified offset parameter is
	 * out of range (-840 to 840 minutes).
	 */
	public DateTimeOffset(Timestamp value, short offset) {
		if (offset < OFFSET_MIN || offset > OFFSET_MAX) {
			throw new IllegalArgumentException();
		}
		this.offset = offset;
		// SimpleTimeZone takes its raw offset in milliseconds, so -300 minutes becomes
		// -18,000,000. The zone has no DST rules, so the calendar always applies exactly this
		// offset.
		this.dateAndTime = new DateAndTime(value, Calendar.getInstance(new SimpleTimeZone(offset * 60 * 1000, "")));
	}

	/**
	 * Constructs a new instance using the specified value and calendar
	 * (from which to read GMT offset).
	 * 
	 * @param value date and time.
	 * @param timezone timezone with GMT offsets.
	 */
	public DateTimeOffset(Timestamp value, Calendar timezone) {
		// ZONE_OFFSET plus DST_OFFSET, taken at the calendar's current time, converted from
		// milliseconds to minutes; 3,600,000 + 3,600,000 gives 120. The result is then rebuilt as
		// a fixed zone without DST.
		offset = (short)((timezone.get(Calendar.ZONE_OFFSET) + timezone.get(Calendar.DST_OFFSET)) / (60 * 1000));
		dateAndTime = new DateAndTime(value, Calendar.getInstance(new SimpleTimeZone(offset * 60 * 1000, "")));
	}

	/**
	 * Constructs a new instance using the specified internal value and
	 * offset from GMT.
	 * 
	 * @param dateAndTime date and time.
	 * @param offset offset from GMT in minutes (-840 to 840 minutes). 
	 */
	DateTimeOffset(DateAndTime dateAndTime, short offset) {
		this.dateAndTime = dateAndTime;
		this.offset = offset;
	}

	/**
	 * Creates a string in format "yyyy-mm-dd hh:mm:ss.fffffff +/-hh:mm".
	 * Date and time are based on GMT offset without DST.
	 * 
	 * @return string representation of datetimeoffset value.
	 */
	@Override
	public String toString() {
		// The capacity fits the whole suffix " +hh:mm", which is seven characters.
		StringBuilder offsetPostfics = new StringBuilder(7);

		// append sign
		offsetPostfics.append(' ');
		if (offset < 0) {
			offsetPostfics.append('-');
		} else {
			offsetPostfics.append('+');
		}

		// For an offset of -330 this gives hh 5 and mm 30, so the suffix is " -05:30". The largest
		// offset, 840, gives " +14:00".
		int minutes = Math.abs(offset);
		int hh = minutes / 60;
		int mm = minutes % 60;

		// append hh
		if (hh < 10) {
			offsetPostfics.append('0');
		}
		offsetPostfics.append(hh);
		offsetPostfics.append(':');

		// append mm
		if (mm < 10) {
			offsetPostfics.append('0');
		}
		offsetPostfics.append(mm);

		return dateAndTime.toString(93) + offsetPostfics.toString();
	}

	/**
	 * Returns date and time for this datetimeoffset instance.
	 * 
	 * @return date and time represented as a Timestamp object.
	 */
	public Timestamp getTimestamp() {
		return dateAndTime.getTimestamp();
	}

	/**
	 * Returns GMT offset for this datetimeoffset instance.
	 * 
	 * @return GMT offset in minutes.
	 */
	public short getOffset() {
		return offset;
	}

	/**
	 * Returns internal date and time object for this datetimeoffset instance.
	 * 
	 * @return internal date and time representation.
	 */
	DateAndTime getDateAndTime() {
		return dateAndTime;
	}
}

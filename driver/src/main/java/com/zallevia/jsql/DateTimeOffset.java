package com.zallevia.jsql;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * The class represents to SQL Server datetimeoffset data type. It consists of two parts: abbreviated ISO
 * date &amp; time (see java.sql.Timestamp &amp; DateAndTime) and an offset of local time from UTC.  
 * <code>DateTimeOffset</code> contains a java.sql.TimesTamp, which is converted to UTC taking into account the offset. 
 */

public class DateTimeOffset {

    /**
     * Allowed offsets run from -840 to 840 minutes, that is plus or minus 14 hours.
     */
    private static final short OFFSET_MIN = (short) (-14 * 60);
    private static final short OFFSET_MAX = (short) (14 * 60);
    private DateAndTime dateAndTime;
    private short offset;   // in minutes

    /**
     * Constructs DateTimeOffset from a java.sql.Timestamp, which represents a local time.
     * @param localDateTime Initial datetime as a java.sql.Timestamp
     * @param offset The offset value in minutes to UTC time which a local time has.
     */
    public DateTimeOffset(Timestamp localDateTime, short offset) {
        // An out-of-range offset is rejected before any field is set.
        if (offset < OFFSET_MIN || offset > OFFSET_MAX) {
            throw new IllegalArgumentException();
        }
        this.offset = offset;
        // The calendar uses a fixed zone in milliseconds with no DST rules. For example, 330
        // minutes becomes 330*60*1000 = 19,800,000 ms.
        this.dateAndTime = new DateAndTime(localDateTime, 
            Calendar.getInstance(new SimpleTimeZone(offset * 60 * 1000, "")));
    }

    /**
     * Constructs DateTimeOffset from a java.sql.Timestamp, which represents a local time.
     * @param localDateTime Initial datetime as a java.sql.Timestamp
     * @param localCal The Calendar whose zone and DST offsets a local time has.
     */
    public DateTimeOffset(Timestamp localDateTime, Calendar localCal) {       
        // Zone plus DST milliseconds divided by 60000 gives minutes, for example (3,600,000 +
        // 3,600,000) / 60000 = 120. This constructor applies no range check.
        this.offset = (short) ((localCal.get(Calendar.ZONE_OFFSET) + localCal.get(Calendar.DST_OFFSET)) / 60000);
        this.dateAndTime = new DateAndTime(localDateTime, 
            Calendar.getInstance(new SimpleTimeZone(offset * 60 * 1000, "")));
    }
    
    /**
     * Takes both values as given, with no range check.
     */
    DateTimeOffset(DateAndTime dateAndTime, short offset) {
        this.dateAndTime = dateAndTime;
        this.offset = offset;
    }
    
    static DateTimeOffset fromOffsetDateTime(OffsetDateTime odt) {
        Timestamp ts = Timestamp.from(odt.toInstant());
        // Integer division drops any leftover seconds of the offset. Offsets beyond plus or minus
        // 14 hours reach the public constructor and throw IllegalArgumentException.
        short minutes = (short)(odt.getOffset().getTotalSeconds() / 60);
        return new DateTimeOffset(ts, minutes);
    }

    static DateTimeOffset fromZonedDateTime(ZonedDateTime zdt) {
        Timestamp ts = Timestamp.from(zdt.toInstant());
        short minutes = (short)(zdt.getOffset().getTotalSeconds() / 60);
        return new DateTimeOffset(ts, minutes);
    }

    static DateTimeOffset fromOffsetTime(OffsetTime ot, boolean isSQLTime) {
        // The time is anchored to 1900-01-01 when isSQLTime is set, otherwise to 1970-01-01.
        LocalDate ld = isSQLTime 
            ? LocalDate.of(1900, Month.JANUARY, 1) : LocalDate.of(1970, Month.JANUARY, 1);

        OffsetDateTime odt = ot.atDate(ld);
        Timestamp ts = Timestamp.from(odt.toInstant());
        short minutes = (short)(odt.getOffset().getTotalSeconds() / 60);
        return new DateTimeOffset(ts, minutes);
    }
    
    @Override
    public String toString() {
        // Builds the 7-character suffix " +hh:mm", for example -330 gives " -05:30".
        StringBuilder sb = new StringBuilder(7);
        sb.append(' ');
        if (this.offset < 0) {
            sb.append('-');
        } else {
            sb.append('+');
        }
        int minutes = this.offset >= 0 ? this.offset : -this.offset;
        int hh = minutes / 60;
        int mm = minutes % 60;
        if (hh < 10) {
            sb.append('0');
        }
        sb.append(hh);
        sb.append(':');
        if (mm < 10) {
            sb.append('0');
        }
        sb.append(mm);
        return dateAndTime.toString(93) + sb.toString();
    }

    /**
     * Returns local datetime as a java.sql.Timestamp.
     * @return Local date &amp; time in TimeZone specified by <code>offset</code>.
     */
    public Timestamp getTimestamp() {
        return dateAndTime.getTimestamp();
    }
    
    /**
     * Returns the offset  to the time zone in minutes.
     * @return Offset to current time zone in minutes.
     */
    public short getOffset() {
        return offset;
    }

     /**
     * Converts local datetime and offset to java.time.OffsetDateTime.
     * @return Object which encapsulates wrapped SQL datetimeffset value in a combination
     * of local date, time (including nanoseconds) and zone offset.
     */
    OffsetDateTime toOffsetDateTime() {
        Instant i = getTimestamp().toInstant();
        // Minutes are turned back into seconds, for example -480 gives -28800. The instant is kept
        // and only shown at the stored offset.
        ZoneOffset zo = ZoneOffset.ofTotalSeconds(getOffset()*60);
        return OffsetDateTime.ofInstant(i, zo);
    }
    /**
     * Converts local date &amp; time and offset to java.time.OffsetTime.
     * @return  An OffsetTime instance.
     */
    OffsetTime toOffsetTime() {
        Instant i = getTimestamp().toInstant();
        ZoneOffset zo = ZoneOffset.ofTotalSeconds(getOffset()*60);
        return OffsetTime.ofInstant(i, zo);
    }
     /**
     * Converts local datetime offset to java.time.ZonedDateTime. Note that datetimeoffset sets zone offset only.
     * @return  Zoned datetime as a ZonedDateTime.
     */  
    ZonedDateTime toZonedDateTime() {
        Instant i = getTimestamp().toInstant();
        ZoneOffset zo = ZoneOffset.ofTotalSeconds(getOffset()*60);
        return ZonedDateTime.ofInstant(i, zo);
    }

    DateAndTime getDateAndTime() {
        return dateAndTime;
    }
    
}

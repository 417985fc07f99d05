/*
 * Checks that the shared Gson from SocketUtils writes a Dates object to JSON and reads it back
 * with each Joda value, the java.sql.Time and the null field unchanged.
 */
package com.company.product.socket.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

class SocketUtilsTest
{
    static class Dates
    {
        DateTime      dateTime      = new DateTime(2026, 12, 12, 10, 30, 15, 250, DateTimeZone.UTC);
        LocalDate     localDate     = new LocalDate(2026, 2, 28);
        /**
         * The 5 milliseconds make the ISO text 2026-12-12T23:59:01.005, so the round trip must
         * keep the fraction.
         */
        LocalDateTime localDateTime = new LocalDateTime(2026, 12, 12, 23, 59, 1, 5);
        Time          time          = Time.valueOf("07:08:09");
        DateTime      none          = null;
    }

    @Test
    void jodaAndSqlTimeValuesTravelThroughTheSharedGson()
    {
        Dates sent = new Dates();
        String json = SocketUtils.getSharedGsonInstance().toJson(sent);
        Dates read = SocketUtils.getSharedGsonInstance().fromJson(json, Dates.class);

        assertEquals(sent.dateTime, read.dateTime);
        assertEquals(sent.localDate, read.localDate);
        assertEquals(sent.localDateTime, read.localDateTime);
        // Compared through toString, so only the HH:mm:ss text must survive, not the millisecond
        // value.
        assertEquals("07:08:09", read.time.toString());
        assertEquals(null, read.none);
    }
}

/*
 * Pins TimeFormat.format's m:ss output: leftover milliseconds are dropped (9999 gives 0:09) and
 * minutes never roll into hours (3601000 gives 60:01).
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void formatsMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:09", TimeFormat.format(9999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("60:01", TimeFormat.format(3601000));
    }
}

/*
 * Unit tests for the DateUtils boundary checks, period overlap and range intersection. Dates are
 * built at local midnight, so converting back to LocalDate lands on the intended day.
 */
package kd.taxc.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    private static Date day(String text) {
        // Uses the same default zone as DateUtils, so the round trip keeps the calendar day.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void monthSeasonAndYearBoundaries() {
        assertTrue(DateUtils.isFirstOrLastDay("end", LocalDate.parse("2024-02-29")));
        assertFalse(DateUtils.isFirstOrLastDay("end", LocalDate.parse("2024-02-28")));
        // October 1 is a quarter start; November 1 starts a month but not a quarter.
        assertTrue(DateUtils.isSeasonStartDay(day("2024-10-01")));
        assertFalse(DateUtils.isSeasonStartDay(day("2024-11-01")));
        assertTrue(DateUtils.isSeasonEndDay(day("2024-09-30")));
        // August 31 ends a month but not a quarter.
        assertFalse(DateUtils.isSeasonEndDay(day("2024-08-31")));
        assertTrue(DateUtils.isYearEndDay(day("2024-12-31")));
        assertFalse(DateUtils.isYearStartDay(day("2024-02-01")));
    }

    @Test
    void periodsThatShareADayOverlapAndAnEmptyEndIsOpen() {
        // The third period shares 2024-06-30 with the first, so a single shared day counts as
        // overlap even when the pair is not adjacent in the list.
        assertTrue(DateUtils.overlapping(Arrays.asList("2024-01-01 2024-06-30", "2024-08-01 2024-09-30", "2024-06-30 2024-07-31")));
        assertFalse(DateUtils.overlapping(Arrays.asList("2024-01-01 2024-06-30", "2024-07-01 2024-12-31")));
        // The open end of the second range does not help, because its start 2024-07-01 falls after
        // the first range ends.
        assertNull(DateUtils.getIntersectionDate(day("2024-01-01"), day("2024-06-30"), day("2024-07-01"), null));
        // With both ends null, the result's end stays null and the later start, 2025-01-01, wins.
        assertArrayEquals(new Date[]{day("2025-01-01"), null}, DateUtils.getIntersectionDate(day("2024-01-01"), null, day("2025-01-01"), null));
    }
}

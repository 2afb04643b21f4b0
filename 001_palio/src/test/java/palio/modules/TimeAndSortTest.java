/*
 * Tests that run without a server. They cover how RowsComparator orders one column of Object[]
 * rows, how numbers read from an in-memory H2 database compare, and the static helpers of Util and
 * Time. Dates are built from a cleared Calendar, so they fall at local midnight and equal the
 * dates Time returns.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.util.RowsComparator;

public class TimeAndSortTest {

    /**
     * Takes a month from 1 to 12. Calendar counts months from 0, hence month - 1. clear() drops
     * the current time of day, so two calls for the same day give equal dates.
     */
    private static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    /**
     * Puts each value in the second cell of a two-cell row, sorts the rows by column 1 and reads
     * that column back. A null flag leaves the comparator's default in place. Example:
     * sorted(true, null, null, 2L, null, 1L) gives 1, 2, null.
     */
    private static Object[] sorted(Boolean ascending, Boolean nullsLast, Boolean caseSensitive, Object... values) {
        List<Object> rows = new ArrayList<Object>();
        for (Object value : values) {
            rows.add(new Object[] { "x", value });
        }
        Collections.sort(rows, new RowsComparator(1L, ascending, nullsLast, caseSensitive));
        Object[] column = new Object[values.length];
        for (int i = 0; i < column.length; i++) {
            column[i] = ((Object[]) rows.get(i))[1];
        }
        return column;
    }

    @Test
    public void nullsByDefaultSortAsLargestValues() {
        // Without a nullsLast flag, null acts as the largest value: it comes last when ascending
        // and first when descending.
        assertArrayEquals(new Object[] { 1L, 2L, null }, sorted(true, null, null, 2L, null, 1L));
        assertArrayEquals(new Object[] { null, 2L, 1L }, sorted(false, null, null, 2L, null, 1L));
    }

    @Test
    public void nullsLastFlagHoldsWhateverTheDirection() {
        // With the flag set, null stays at the end (true) or the start (false) whichever way the
        // values run.
        assertArrayEquals(new Object[] { 2L, 1L, null }, sorted(false, true, null, null, 1L, 2L));
        assertArrayEquals(new Object[] { null, 1L, 2L }, sorted(true, false, null, 2L, 1L, null));
    }

    @Test
    public void caseInsensitiveTreatsCaseVariantsAsEqual() {
        // Case-insensitively, "A" and "a" compare equal, and Collections.sort is stable, so they
        // keep their input order. Case-sensitively, "a" sorts before "A".
        assertArrayEquals(new Object[] { "A", "a", "b" }, sorted(true, null, false, "b", "A", "a"));
        assertArrayEquals(new Object[] { "a", "A", "b" }, sorted(true, null, true, "b", "A", "a"));
    }

    @Test
    public void databaseNumbersKeepFractionsAndSortByValue() throws PalioException {
        // A named in-memory H2 database in Oracle mode, private to this test.
        SQLConnectable db = new SQLConnectable("t", "jdbc:h2:mem:sort;MODE=Oracle", "sa", "");
        db.write("create table t (x number)", null);
        db.write("insert into t values (6), (5.5), (5)", null);
        List<Object[]> rows = db.read("select x from t", null);
        Collections.sort(rows, new RowsComparator(0L, true, null, null));
        // Whole numbers from the NUMBER column arrive as Long and 5.5 as BigDecimal. The
        // comparator orders the mixed types by value.
        assertArrayEquals(new Object[] { 5L, new BigDecimal("5.5"), 6L }, new Object[] { rows.get(0)[0], rows.get(1)[0], rows.get(2)[0] });
    }

    @Test
    public void moneyAmountsInWords() throws PalioException {
        assertEquals("one thousand two hundred thirty four dollars, fifty six cents", Util.formatMoneyAmountUsingWords("1234.56", "USD", "en"));
        assertEquals("dwa złote, zero groszy", Util.formatMoneyAmountUsingWords_PL("2"));
    }

    @Test
    public void createMapRefusesKeysAndValuesOfOtherLengths() {
        try {
            // One key with zero values is refused with this exact message.
            Util.createMap(new Object[] { "a" }, new Object[0]);
            fail("map created");
        } catch (PalioException e) {
            assertEquals("Wrong type or number of arguments", e.getMessage());
        }
    }

    @Test
    public void shiftCarriesIntoNextMonthRollWraps() throws PalioException {
        // In the leap year 2024, one day from 31 January carries into 1 February. One month from
        // the same date lands on 29 February, and "Months" is accepted as a unit. A roll by one
        // day wraps within January to 1 January.
        assertEquals(date(2024, 2, 1), Time.shift(date(2024, 1, 31), "day", 1L));
        assertEquals(date(2024, 2, 29), Time.shift(date(2024, 1, 31), "Months", 1L));
        assertEquals(date(2024, 1, 1), Time.roll(date(2024, 1, 31), "day", 1L));
    }

    @Test(expected = PalioException.class)
    public void unknownUnitIsRefused() throws PalioException {
        // A unit name the methods do not know throws PalioException.
        Time.shift(new Date(), "fortnight", 1L);
    }

    @Test
    public void daysRunFromMondayToSunday() {
        // 1 January 2024 is a Monday, so it gives 1, and Sunday 7 January gives 7. weekDates of
        // that Sunday runs from Monday the 1st at index 0 to the Sunday at index 6.
        assertEquals(Long.valueOf(1), Time.dayOfWeek(date(2024, 1, 1)));
        assertEquals(Long.valueOf(7), Time.dayOfWeek(date(2024, 1, 7)));
        assertEquals("niedziela", Time.nameOfDayPL(date(2024, 1, 7)));
        Object[] week = Time.weekDates(date(2024, 1, 7));
        assertEquals(Arrays.asList(date(2024, 1, 1), date(2024, 1, 7)), Arrays.asList(week[0], week[6]));
    }
}

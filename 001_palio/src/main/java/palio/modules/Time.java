package palio.modules;

import java.util.Calendar;
import java.util.Date;

import palio.PalioException;

/**
 * Date helpers. Days of the week run from Monday (1) to Sunday (7).
 * Units of {@link #shift} and {@link #roll} (any case, optional plural "s"):
 * year, month, week, day, hour, minute, second, millisecond.
 */
public class Time {

    private static final String[] DAYS_PL = { "poniedziałek", "wtorek", "środa",
            "czwartek", "piątek", "sobota", "niedziela" };

    public static Date addDay(Date date) throws PalioException {
        return shift(date, "day", 1L);
    }

    public static Date addDays(Date date, Long days) throws PalioException {
        return shift(date, "day", days);
    }

    public static Date addWeek(Date date) throws PalioException {
        return shift(date, "week", 1L);
    }

    public static Date addWeeks(Date date, Long weeks) throws PalioException {
        return shift(date, "week", weeks);
    }

    /** The current date and time moved by amount units. */
    public static Date shift(String unit, Long amount) throws PalioException {
        return shift(new Date(), unit, amount);
    }

    /**
     * The date moved by amount units; larger fields change as needed (Jan 31 + 1 day = Feb 1).
     * @return null for a null date or amount
     */
    public static Date shift(Date date, String unit, Long amount) throws PalioException {
        return move(date, unit, amount, false);
    }

    /**
     * The date with one field moved by amount units, wrapping within the larger field
     * (Jan 31 rolled by 1 day = Jan 1).
     * @return null for a null date or amount
     */
    public static Date roll(Date date, String unit, Long amount) throws PalioException {
        return move(date, unit, amount, true);
    }

    /** Today's day of the week, 1 (Monday) to 7 (Sunday). */
    public static Long dayOfWeek() {
        return dayOfWeek(new Date());
    }

    /** The date's day of the week, 1 (Monday) to 7 (Sunday); null for null. */
    public static Long dayOfWeek(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return Long.valueOf((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
    }

    /**
     * @param names the names of the days, Monday first
     * @return the name of the date's day; null when the date is null or names has no such entry
     */
    public static Object nameOfDay(Date date, Object[] names) {
        Long day = dayOfWeek(date);
        return day == null || names == null || names.length < day ? null : names[day.intValue() - 1];
    }

    /** The Polish name of the date's day (e.g. "poniedziałek"); null for null. */
    public static String nameOfDayPL(Date date) {
        return (String) nameOfDay(date, DAYS_PL);
    }

    /** The seven dates (midnight) from Monday to Sunday of the date's week; null for null. */
    public static Object[] weekDates(Date date) {
        Long day = dayOfWeek(date);
        if (day == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1 - day.intValue());
        Object[] dates = new Object[7];
        for (int i = 0; i < 7; i++) {
            dates[i] = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    private static Date move(Date date, String unit, Long amount, boolean roll) throws PalioException {
        int field = field(unit);
        if (date == null || amount == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (roll) {
            cal.roll(field, amount.intValue());
        } else {
            cal.add(field, amount.intValue());
        }
        return cal.getTime();
    }

    private static int field(String unit) throws PalioException {
        String name = unit == null ? "" : unit.trim().toLowerCase();
        if (name.endsWith("s")) {
            name = name.substring(0, name.length() - 1);
        }
        switch (name) {
            case "year": return Calendar.YEAR;
            case "month": return Calendar.MONTH;
            case "week": return Calendar.WEEK_OF_YEAR;
            case "day": return Calendar.DAY_OF_MONTH;
            case "hour": return Calendar.HOUR_OF_DAY;
            case "minute": return Calendar.MINUTE;
            case "second": return Calendar.SECOND;
            case "millisecond": return Calendar.MILLISECOND;
            default: throw new PalioException("Unknown time unit: " + unit);
        }
    }
}

/*
 * Converts between Date and LocalDate in the system default time zone and answers calendar
 * questions: month, quarter and year boundaries, formatting, overlap of text periods, and
 * intersection of date ranges. The boundary checks convert to LocalDate first and share
 * isFirstOrLastDay. The Date-returning helpers go back through LocalDate, which drops the time of
 * day.
 */
package kd.taxc.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

/**
 * 日期工具
 */
public class DateUtils {

    public static LocalDate date2LocalDate(Date date) {
        // The calendar day depends on the JVM default zone, so one instant can map to different
        // days on differently configured servers. A null date throws NullPointerException.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date localDate2Date(LocalDate localDate) {
        // Midnight at the start of the day, in the default zone.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * "start"：是否月初1号；"end"：是否月末最后1天
     */
    public static boolean isFirstOrLastDay(String type, LocalDate date) {
        // Any type other than "start", including null, is treated as "end".
        if ("start".equals(type)) {
            return date.getDayOfMonth() == 1;
        }
        // lengthOfMonth accounts for leap years: 2024-02-29 is an end day, but 2024-02-28 is not.
        return date.getDayOfMonth() == date.lengthOfMonth();
    }

    public static String format(Date date) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. A null
        // date gives an empty string.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 期间（"yyyy-MM-dd yyyy-MM-dd"，起 止）两两之间是否有共同的日子
     */
    public static boolean overlapping(List<String> periods) {
        // Each pair is compared once, since j starts after i, and the loop returns on the first
        // overlap. Fewer than two periods give false.
        for (int i = 0; i < periods.size(); i++) {
            String[] period = periods.get(i).split(" ");
            for (int j = i + 1; j < periods.size(); j++) {
                String[] other = periods.get(j).split(" ");
                // Plain text comparison works because yyyy-MM-dd text sorts in date order. Two
                // closed ranges overlap when each starts no later than the other ends. So a period
                // ending 2024-06-30 and another starting 2024-06-30 overlap.
                if (period[0].compareTo(other[1]) <= 0 && other[0].compareTo(period[1]) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Date getDayFirst(Date date) {
        // Drops the time part by converting to LocalDate and back to local midnight.
        return localDate2Date(date2LocalDate(date));
    }

    /**
     * 两个期间的交集{起, 止}，无交集返回null；起或止为空视为不限
     */
    public static Date[] getIntersectionDate(Date begin1, Date end1, Date begin2, Date end2) {
        // Takes the later of the two starts, with null meaning unbounded. If begin1 is null,
        // begin2 is taken even when it is also null.
        Date begin = begin1 == null || (begin2 != null && begin2.after(begin1)) ? begin2 : begin1;
        // Takes the earlier of the two ends, with null again meaning open-ended.
        Date end = end1 == null || (end2 != null && end2.before(end1)) ? end2 : end1;
        // The range can only be empty when both bounds exist. Example: starts 2024-01-01 and
        // 2024-07-01, with ends 2024-06-30 and null, give begin 2024-07-01 and end 2024-06-30, so
        // the result is null.
        if (begin != null && end != null && begin.after(end)) {
            return null;
        }
        // Either bound in the result may be null, meaning that side is open.
        return new Date[]{begin, end};
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        // withDayOfMonth(1) moves to the first day of the same month before formatting with the
        // caller's pattern.
        return new SimpleDateFormat(pattern).format(localDate2Date(date2LocalDate(date).withDayOfMonth(1)));
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        LocalDate day = date2LocalDate(date);
        return new SimpleDateFormat(pattern).format(localDate2Date(day.withDayOfMonth(day.lengthOfMonth())));
    }

    public static boolean isMonthStartDay(Date date) {
        return isFirstOrLastDay("start", date2LocalDate(date));
    }

    public static boolean isMonthEndDay(Date date) {
        return isFirstOrLastDay("end", date2LocalDate(date));
    }

    public static boolean isSeasonStartDay(Date date) {
        // Months 1, 4, 7 and 10 leave remainder 1 when divided by 3, so these first days are
        // quarter starts.
        return isMonthStartDay(date) && date2LocalDate(date).getMonthValue() % 3 == 1;
    }

    public static boolean isSeasonEndDay(Date date) {
        // Months 3, 6, 9 and 12 divide evenly by 3, so their last days are quarter ends.
        return isMonthEndDay(date) && date2LocalDate(date).getMonthValue() % 3 == 0;
    }

    public static boolean isYearStartDay(Date date) {
        // Day-of-year 1 is January 1 in every year.
        return date2LocalDate(date).getDayOfYear() == 1;
    }

    public static boolean isYearEndDay(Date date) {
        return isMonthEndDay(date) && date2LocalDate(date).getMonthValue() == 12;
    }
}

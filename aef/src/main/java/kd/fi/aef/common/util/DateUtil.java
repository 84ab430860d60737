/*
 * Parses text into java.util.Date for query filters and computes month bounds relative to today as
 * yyyy-MM-dd text.
 */
package kd.fi.aef.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具：月份边界为 yyyy-MM-dd 文本。
 */
public class DateUtil {
    public static Date stringToDate(String text, String pattern) {
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made per call; a parse failure
            // becomes a KDBizException carrying the parser's message.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 上月第一天
     */
    public static String getBeforeFirstMonthdate() {
        return LocalDate.now().minusMonths(1).withDayOfMonth(1).toString();
    }

    /**
     * 上月最后一天
     */
    public static String getBeforeLastMonthdate() {
        // Day 1 of this month minus one day, which handles months of 28, 29, 30 and 31 days alike.
        return LocalDate.now().withDayOfMonth(1).minusDays(1).toString();
    }

    /**
     * 上上月第一天
     */
    public static String getBBeforeFirstMonthdate() {
        return LocalDate.now().minusMonths(2).withDayOfMonth(1).toString();
    }

    /**
     * 上上月最后一天
     */
    public static String getBBeforeLastMonthdate() {
        // Day 1 of last month minus one day gives the last day of the month before last; on any
        // day of month M it yields the last day of M-2.
        return LocalDate.now().minusMonths(1).withDayOfMonth(1).minusDays(1).toString();
    }
}

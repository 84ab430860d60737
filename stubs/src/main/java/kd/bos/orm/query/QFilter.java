// Stand-in for the host platform: a query condition (=, <, <=, >, >=, in) tested on the rows in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        Object field = row.get(property);
        if (field instanceof DynamicObject) {
            field = ((DynamicObject) field).getPkValue();
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            for (Object v : values) {
                if (field != null && compare(field, v) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (field == null || value == null) {
            return false;
        }
        int c = compare(field, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            // Any operator other than =, <, <=, >, >= and in throws IllegalArgumentException here,
            // while the platform QFilter also accepts others such as like and !=.
            default:
                throw new IllegalArgumentException(cp);
        }
    }

    /** Dates with dates, numbers (and booleans as 1/0) with numbers, else as text. */
    private static int compare(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        String x = a instanceof Boolean ? ((Boolean) a ? "1" : "0") : String.valueOf(a);
        String y = b instanceof Boolean ? ((Boolean) b ? "1" : "0") : String.valueOf(b);
        try {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = String.valueOf(v);
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }
}

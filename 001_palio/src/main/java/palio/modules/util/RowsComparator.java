package palio.modules.util;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import palio.Current;
import palio.Instance;

/**
 * Orders rows (Object[]) by one column. Strings are compared with a Collator for the current
 * instance's locale (the default locale outside a request), numbers of two classes (Long, BigDecimal)
 * by value, other values as Comparable.
 * A null flag takes its default: ascending; nulls ordered as the largest values (last when
 * ascending, first when descending); case sensitive.
 */
public class RowsComparator implements Comparator<Object> {

    private final int column;
    private final boolean ascending;
    private final Boolean nullsLast;
    private final Collator collator;

    /**
     * @param nullsLast true: nulls at the end, false: nulls at the start, whatever the direction
     * @param caseSensitive false: strings differing only in case are equal
     */
    public RowsComparator(Long columnNumber, Boolean ascending, Boolean nullsLast, Boolean caseSensitive) {
        this.column = columnNumber.intValue();
        this.ascending = ascending == null || ascending.booleanValue();
        this.nullsLast = nullsLast;
        Current current = Instance.getCurrent();
        this.collator = Collator.getInstance(current != null ? current.getInstance().getLocale() : Locale.getDefault());
        this.collator.setStrength(Boolean.FALSE.equals(caseSensitive) ? Collator.SECONDARY : Collator.TERTIARY);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compare(Object row1, Object row2) {
        Object a = ((Object[]) row1)[column];
        Object b = ((Object[]) row2)[column];
        if (a == null || b == null) {
            if (a == b) {
                return 0;
            }
            boolean last = nullsLast != null ? nullsLast.booleanValue() : ascending;
            return (a == null) == last ? 1 : -1;
        }
        int result = a instanceof String && b instanceof String ? collator.compare(a, b)
                : a instanceof Number && b instanceof Number && a.getClass() != b.getClass()
                ? new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()))
                : ((Comparable) a).compareTo(b);
        return ascending ? result : -result;
    }
}

/*
 * Provides a Palio script module of helper functions for arrays, byte arrays, lists, maps,
 * strings, images and serialized objects, registered under the name "util" when the class loads.
 * Most methods are static and work only on their arguments, and many return null, FALSE or an
 * empty value for a null container instead of throwing. The money-in-words code is the one part
 * with shared state: a static block fills per-language word tables, and
 * formatMoneyAmountUsingWords reads them through append1000 and pluralityMode, three digits at a
 * time. A few methods depend on the running instance: collator sorts and sorted maps take the
 * current locale, loremIpsum prints to the current writer, and the table-based createThumbnail
 * reads image bytes through the instance's data connector before scaling them.
 */
package palio.modules;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import org.apache.commons.codec.binary.Base64;

import palio.Constants;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.modules.core.Module;
import palio.modules.util.RowsComparator;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * The instance-bound methods (the List sorts, the table-based createThumbnail, isConnectorExist)
 * need a constructed module, while everything else can be called without one.
 */
public class Util extends Module implements Constants {

    private static final String VERSION = "1.7.1";

    static {
        // Runs once when the class is loaded, so the module is known to ModuleManager before any
        // instance is built; the last argument is passed through unchanged.
        ModuleManager.registerModule("util", Util.class, 2);
    }

    public Util(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        // The value reported for this module comes only from the VERSION constant above.
        return VERSION;
    }

    // array functions ----------------------------------------------

    @PalioMethod(predictable = true)
    public static List asList(Object[] table) {
        // The returned list is fixed-size and backed by the array: set writes through to table,
        // while add or remove throw UnsupportedOperationException.
        return Arrays.asList(table);
    }

    @PalioMethod(predictable = true)
    public static LinkedList asList(Collection collection) {
        // Copies the elements into a new LinkedList, so later changes to either collection do not
        // affect the other.
        return new LinkedList(collection);
    }

    @PalioMethod(predictable = true)
    public static Object get(Object[] table, Long index) {
        // index must not be null; an index at or past the end, or a null table, yields null rather
        // than an exception.
        int intNr = index.intValue();
        return table != null && table.length > intNr ? table[intNr]
                : null;
    }

    /**
     * index is not null
     */
    public static void set(Object[] table, Long index, Object value) {
        // Out-of-range writes and a null table are ignored silently, so callers get no signal that
        // nothing was stored.
        int intNr = index.intValue();
        if (table != null && table.length > intNr) {
            table[intNr] = value;
        }
    }

    @PalioMethod(predictable = true)
    public static Long length(Object[] table) {
        // Boxes the length so a null table can be reported as null, which differs from a length of
        // 0.
        return table != null ? Long.valueOf(table.length) : null;
    }

    @PalioMethod(predictable = true)
    public static Long find(Object[] table, Object object) {
        // Returns the index of the first element equal to object, judged by object.equals, so
        // object must not be null; a null table or no match gives null.
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                if (object.equals(table[i])) {
                    return Long.valueOf(i);
                }
            }
        }
        return null;
    }

    @PalioMethod(predictable = true)
    public static Long find(List list, Object object) {
        // The counter advances in the for-update, after each failed comparison, so it always holds
        // the index of the element just compared.
        long counter = 0;
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext(); counter++) {
                if (object.equals(it.next())) {
                    return Long.valueOf(counter);
                }
            }
        }
        return null;
    }

    @PalioMethod(predictable = true)
    public static Long indexOf(List list, Object object) {
        // Unlike find, a missing object gives -1 wrapped in a Long rather than null, and
        // List.indexOf also accepts a null object.
        return list != null ? Long.valueOf(list.indexOf(object)) : null;
    }

    /**
     * traktuje string przez Collator
     */
    public static void sort(Object[] table) {
        // Only table[0] decides the ordering: with a String first, every element must be a String
        // for the locale collator; otherwise natural ordering is used and all elements must be
        // mutually Comparable.
        if (table.length > 0 && table[0] instanceof String)
            Arrays.sort(table, Collator.getInstance(Instance
                    .getCurrent().getInstance().getLocale()));
        else
            Arrays.sort(table);
    }

    /**
     * traktuje string przez Collator
     */
    public static void sort(Object[] table, String lang) {
        // Same as sort(Object[]), but the collator uses the locale built from lang instead of the
        // current instance's locale.
        if (table.length > 0 && table[0] instanceof String)
            Arrays.sort(table, Collator
                    .getInstance(new Locale(lang)));
        else
            Arrays.sort(table);
    }

    @PalioMethod(predictable = true)
    public static Object[] reverse(Object[] table) {
        // Builds a new array and leaves table unchanged; len counts down from the end, so for [a,
        // b, c] the loop fills rev with c, b, a.
        int len = table.length;
        Object[] rev = new Object[len];
        for (int i = 0; i < rev.length; i++) {
            len--;
            rev[i] = table[len];
        }
        return rev;
    }

    // byteTable functions ---------------------------------------

    @PalioMethod(predictable = true)
    public static Long get(byte[] table, Long index) {
        // Unlike the Object[] overload, this one also rejects negative indexes; a stored byte is
        // sign-extended, so 0xFF comes back as -1.
        int intIndex = index.intValue();
        return table != null && intIndex < table.length && intIndex >= 0 ? new Long(
                table[intIndex])
                : null;
    }

    /**
     * assert: index is not null, value is not null
     */
    public static void set(byte[] table, Long index, Long value) {
        // value.byteValue keeps only the low eight bits, so 300 is stored as 44 and 255 as -1.
        int intIndex = index.intValue();
        if (table != null && intIndex < table.length && intIndex >= 0) {
            table[intIndex] = value.byteValue();
        }
    }

    @PalioMethod(predictable = true)
    public static Long length(byte[] value) {
        return value != null ? Long.valueOf(value.length) : null;
    }

    @PalioMethod(predictable = true)
    public static byte[] emptyByteTable(Long length) {
        // A null or negative length gives an empty array instead of throwing
        // NegativeArraySizeException.
        if (length == null || length < 0) {
            return new byte[0];
        } else {
            return new byte[length.intValue()];
        }
    }

    @PalioMethod(predictable = true)
    public static byte[] emptyByteTable(Long length, Long initValue) {
        if (length == null || length < 0) {
            return new byte[0];
        } else {
            // initValue is read even when length is 0, so it must be non-null whenever length is
            // non-negative; like set, it keeps only the low eight bits.
            byte initValueByte = initValue.byteValue();
            byte[] ret = new byte[length.intValue()];
            for (int i = 0; i < length.intValue(); i++) {
                ret[i] = initValueByte;
            }
            return ret;
        }
    }

    @PalioMethod(predictable = true)
    public static Object[] toLongTable(byte[] byteTable) {
        if (byteTable == null) {
            return null;
        }
        // Each byte becomes a signed Long, so the output stays in the range -128 to 127.
        Object[] longTable = new Object[byteTable.length];
        for (int i = 0; i < byteTable.length; i++) {
            longTable[i] = Long.valueOf(byteTable[i]);
        }
        return longTable;
    }

    @PalioMethod(predictable = true)
    public static Object[] toLongTable(Object[] table) {
        if (table == null)
            return null;

        Object[] retval = new Object[table.length];
        for (int i = 0; i < table.length; i++) {
            // Parses each element's toString, so a Long, an Integer or the string "12" all give
            // 12L; nulls stay null, and text such as "1.5" throws NumberFormatException.
            retval[i] = table[i] == null ? null : Long.valueOf(table[i]
                    .toString());
        }
        return retval;
    }

    @PalioMethod(predictable = true)
    public static byte[] toByteTable(Object[] longTable) {
        if (longTable == null) {
            return null;
        }
        byte[] byteTable = new byte[longTable.length];
        for (int i = 0; i < longTable.length; i++) {
            // Each element must be a Long (any other type throws ClassCastException) and is
            // narrowed to its low byte, the reverse of toLongTable(byte[]) for values in byte
            // range.
            byteTable[i] = ((Long) longTable[i]).byteValue();
        }
        return byteTable;
    }

    @PalioMethod(predictable = true)
    @SuppressWarnings("unchecked")
    public static LinkedList emptyList() {
        return new LinkedList();
    }

    @PalioMethod(predictable = true)
    public static Long length(Collection list) {
        // As with the array overloads, a null collection gives null rather than 0.
        return list != null ? Long.valueOf(list.size()) : null;
    }

    @SuppressWarnings("unchecked")
    public static void add(Collection list1, Collection list2) {
        // list1 is modified in place and must not be null; neither collection is null-checked
        // here, unlike the Map version of add.
        list1.addAll(list2);
    }

    @SuppressWarnings("unchecked")
    public static void add(Collection list, Object object) {
        // Adds to the end for lists; for sets, a duplicate leaves the collection unchanged.
        list.add(object);
    }

    @PalioMethod(predictable = true)
    public static void remove(Collection list, Object object) {
        // Removes at most one element equal to object; removeAll removes every match.
        list.remove(object);
    }

    @PalioMethod(predictable = true)
    public static void removeIndex(List list, Long index) {
        // intValue selects List.remove(int); passing the Long itself would call remove(Object) and
        // delete an element equal to the number instead of the one at that position.
        list.remove(index.intValue());
    }

    @PalioMethod(predictable = true)
    public static void removeAll(Collection list, Object object) {
        // A null object is ignored, because the loop below compares with object.equals.
        if (object == null) {
            return;
        }
        for (Iterator it = list.iterator(); it.hasNext();)
            if (object.equals(it.next())) {
                // Removing through the iterator keeps the iteration valid; list.remove inside this
                // loop would throw ConcurrentModificationException.
                it.remove();
            }
    }

    @PalioMethod(predictable = true)
    public static List subList(List list, Long from, Long to) {
        if (list == null) {
            return null;
        }
        // A null bound means the start or end of the list; the result is a view backed by list, so
        // changes to one show in the other.
        return list.subList(from != null ? from.intValue() : 0, to != null? to.intValue() : list.size());
    }

    @PalioMethod(predictable = true)
    public static Object[] asArray(Collection list) {
        // toArray returns a new array, so later changes to the collection are not reflected in it.
        return list.toArray();
    }

    @PalioMethod(predictable = true)
    public static void reverse(List list) {
        // Reverses the list in place and returns nothing, unlike the array overload, which returns
        // a reversed copy.
        Collections.reverse(list);
    }

    /**
     * Zakladam, ze kazdy element list jest Object[]
     */
    @PalioMethod(predictable = true)
    public static LinkedList getColumn(Collection list, Long columnNumber) {
        // An empty input gives null rather than an empty list, so callers must check for null.
        if (list == null || list.isEmpty()) {
            return null;
        }

        LinkedList result = new LinkedList();
        for (Iterator it = list.iterator(); it.hasNext();) {
            // Each element must be an Object[] long enough to hold columnNumber; otherwise this
            // throws ClassCastException or ArrayIndexOutOfBoundsException.
            Object[] obj = (Object[]) it.next();
            result.add(obj[columnNumber.intValue()]);
        }
        return result;
    }

    /**
     *  Zwaraca jednakze liste przekazana jako parametr
     */
    @PalioMethod(predictable = true)
    public List sort(
            List list,
            Long columnNumber,
            Boolean ascentSort,
            Boolean nullsLast,
            Boolean caseSensitive) {

        // The four arguments go straight to RowsComparator, which decides how columns, nulls and
        // case are compared.
        RowsComparator comparator =
            new RowsComparator(columnNumber,
                ascentSort,
                nullsLast,
                caseSensitive);

        // Collections.sort is stable, so rows with equal keys keep their relative order, and the
        // list is sorted in place before being returned.
        Collections.sort(list, comparator);
        return list;
    }

    @PalioMethod(predictable = true)
    public List sort(List list, Long columnNumber) {
        // Passes TRUE for ascending and leaves the null and case options as null for
        // RowsComparator to interpret.
        RowsComparator comparator =
            new RowsComparator(columnNumber,
                Boolean.TRUE, null, null);

        Collections.sort(list, comparator);
        return list;
    }

    @PalioMethod(predictable = true)
    public static Boolean isEmpty(Collection list) {
        // A null collection counts as empty, so this returns TRUE for both null and a zero-size
        // collection.
        return list != null && !list.isEmpty() ? Boolean.FALSE
                : Boolean.TRUE;
    }

    /**
     * Tylko dla parametru klasy Collection.
     */
    @PalioMethod(predictable = true)
    public static Boolean isNotEmpty(Collection list) {
        // Negates the result of isEmpty through Logic.not, so a null collection gives FALSE.
        return Logic.not(isEmpty(list));
    }

    @PalioMethod(predictable = true)
    public static Boolean isEmpty(Map map) {
        // Treats null the same as an empty map, matching the Collection overload.
        return map == null || map.isEmpty();
    }

    @PalioMethod(predictable = true)
    public static Boolean isNotEmpty(Map map) {
        return map != null && !map.isEmpty();
    }

    /**
     * list not null
     */
    @PalioMethod(predictable = true)
    public static Object get(List list, Long index) {
        // No bounds check: an index outside 0 to size-1 throws IndexOutOfBoundsException.
        return list.get(index.intValue());
    }

    /**
     * assert: list and index not null
     */
    public static void set(List list, Long index, Object value) {
        // Replaces the element at the position and does not grow the list; an out-of-range index
        // throws.
        list.set(index.intValue(), value);
    }

    /**
     * Rekurencyjnie szuka obiektu object w strukturze in
     *
     * @param in moze byc strukturą dowolnie zagniezdzoną. Dopuszczalne beda
     *           klasy implementujące java.util.Collection albo java.lang.Object[]
     * @param object obiekt, który stara sie znaleźć
     * @return null gdy obiekt nie zostanie znaleziony lub ktorys z parametrow
     *         jest null, w przeciwnym razie kolekcja lub tablica,
     *         w której obiekt się bezposrednio znajduje
     */
    @PalioMethod(predictable = true)
    public static Object deepFind(Object in, Object object) {

        // Any value that is neither a Collection nor an Object[] ends the search on that branch
        // with null, so only those two container kinds are descended into.
        if (in == null || object == null) {
            return null;
        }

        if (in instanceof Collection) {
            return _deepFind((Collection) in, object);
        }

        if (in instanceof Object[]) {
            return _deepFind((Object[]) in, object);
        }

        return null;
    }

    private static Object _deepFind(Object[] in, Object obj) {

        if (in == null) {
            return null;
        }


        // Arrays are scanned from the last element back to the first, while collections go front
        // to back; for nested [[x], x] the array returns the outer array at index 1, but a list of
        // the same shape returns the inner [x].
        for (int i = in.length - 1; i >= 0; i--) {

            //szuka w tablicy
            if (obj.equals(in[i])) {
                // Each element is checked for equality before its contents are searched, so a
                // direct match wins over a match deeper inside that same element.
                return in;
            }

            //szuka w elemencie tablicy
            Object retval = deepFind(in[i], obj);
            if (retval != null) {
                return retval;
            }
        }

        return null;
    }

    private static Object _deepFind(Collection in, Object obj) {

        if (in == null) {
            return null;
        }

        Iterator i = in.iterator();
        while (i.hasNext()) {

            // Elements are visited in iterator order, so the first containing branch found is the
            // one returned.
            Object next = i.next();
            //szuka w kolekcji
            if (obj.equals(next)) {
                return in;
            }

            //szuka w elemencie kolekcji
            Object retval = deepFind(next, obj);
            if (retval != null) {
                return retval;
            }
        }

        return null;
    }

    // map functions ---------------------------------------------

    @PalioMethod(predictable = true)
    public static Long size(Map map) {
        // Null for a null map; otherwise the entry count boxed as a Long.
        return map != null ? Long.valueOf(map.size()) : null;
    }

    @SuppressWarnings("unchecked")
    public static void add(Map map1, Map map2) {
        if (map1 == null || map2 == null) {
            return;
        }
        // Copies every entry of map2 into map1, overwriting values for keys already present.
        map1.putAll(map2);
    }

    @SuppressWarnings("unchecked")
    public static void add(Map map, Object key, Object value) {
        if (map == null) {
            return;
        }
        // Behaves the same as put: a null map is ignored, and an existing key gets its value
        // replaced.
        map.put(key, value);
    }

    @PalioMethod(predictable = true)
    public static Boolean contains(List list, Object obj) {
        if (list == null) {
            return Boolean.FALSE;
        }
        // A null list gives FALSE; matching uses equals through List.contains.
        return Boolean.valueOf(list.contains(obj));
    }

    @PalioMethod(predictable = true)
    public static Boolean containsKey(Map map, Object key) {
        if (map == null) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(map.containsKey(key));
    }

    @PalioMethod(predictable = true)
    public static Boolean containsValue(Map map, Object value) {
        if (map == null) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(map.containsValue(value));
    }

    @PalioMethod(predictable = true)
    public static Collection mapValues(Map map) {
        if (map == null) {
            return null;
        }

        // Returns the map's live values view, not a copy, so removing from it removes entries from
        // the map.
        return map.values();
    }

    @PalioMethod(predictable = true)
    public static Object[] mapKeys(Map map) {
        if (map == null) {
            return null;
        }
        // Unlike mapValues, this copies the keys into a new array; for a HashMap their order is
        // unspecified.
        return map.keySet().toArray();
    }

    public static void put(Map map, Object key, Object value) {
        if (map == null) return;
        map.put(key, value);
    }

    @PalioMethod(predictable = true)
    public static Object get(Map map, Object key) {
        if (map == null) return null;
        return map.get(key);
    }

    public static void remove(Map map, Object key) {
        if (map == null) return;
        map.remove(key);
    }

    @PalioMethod(predictable = true)
    public static HashMap createMap(Object[] keys, Object[] values)
            throws PalioException {

        // A null array counts as zero entries, so two nulls, or a null and an empty array, give an
        // empty map.
        int key_count = (keys != null) ? keys.length : 0;
        int value_count = (values != null) ? values.length : 0;

        // Keys and values are paired by position, so different lengths cannot be matched and are
        // reported as a wrong argument.
        if (key_count != value_count) {
            throw new PalioException(Messages
                    .getLabel("Error.WrongArgumentType"));
        }
        if (key_count == 0) {
            return new HashMap();
        }

        // The capacity is chosen so that key_count entries stay under the 0.75 load factor without
        // rehashing; 6 keys give 9, which HashMap rounds up to 16 with a threshold of 12.
        HashMap map = new HashMap((key_count * 4) / 3 + 1, 0.75f);
        for (int i = 0; i < key_count; i++) {
            // A repeated key keeps the value from its last position, so the map can hold fewer
            // entries than keys.
            map.put(keys[i], values[i]);
        }
        return map;
    }

    @PalioMethod(predictable = true)
    public static HashMap createMap(String[] paramNames) {
        if (paramNames == null) {
            return new HashMap();
        }

        int size = paramNames.length;
        HashMap map = new HashMap((size * 4) / 3 + 1, 0.75f);
        for (int i = 0; i < size; i++) {
            String paramName = paramNames[i];
            // Each name is looked up through Palio.getParam and stored under that same name, so
            // duplicate names collapse to one entry.
            Object value = Palio.getParam(paramName);
            map.put(paramName, value);
        }
        return map;
    }

    @PalioMethod(predictable = true)
    public static HashMap emptyMap() {
        return new HashMap();
    }

    @PalioMethod(predictable = true)
    public static TreeMap emptySortedMap() {
        // Keys must be Strings, because the Collator compares its arguments as strings; keys the
        // collator treats as equal share one entry.
        return new TreeMap(Collator.getInstance(Instance.getCurrent()
                .getInstance().getLocale()));
    }

    @PalioMethod(predictable = true)
    public static TreeMap emptySortedMap(String lang) {
        // lang becomes the locale for the collator, so ordering follows that language's rules
        // rather than the instance's.
        return new TreeMap(Collator.getInstance(new Locale(lang)));
    }

    /**
     * @return empty table if length is null or is < 0
     */
    @PalioMethod(predictable = true)
    public static Object[] emptyTable(Long tableLength) {
        if (tableLength == null || tableLength < 0) {
            return new Object[0];
        } else {
            // Elements start as null; emptyTable(length, initValue) fills them instead.
            return new Object[tableLength.intValue()];
        }
    }

    /**
     * @return empty table if length is null or is < 0
     */
    @PalioMethod(predictable = true)
    public static Object[] emptyTable(Long tableLength, Object initValue) {
        if (tableLength == null || tableLength < 0) {
            return new Object[0];
        } else {
            Object[] table = new Object[tableLength.intValue()];
            for (int i = 0; i < tableLength.intValue(); i++) {
                // Every slot gets the same initValue reference, so a mutable value is shared by
                // all elements.
                table[i] = initValue;
            }
            return table;
        }
    }

    // utilities -----------------------------------------------------------------

    /**
     * bytes moze byc pusta.
     */
    @PalioMethod(predictable = true)
    public static String base64(byte[] bytes) {
        // Encodes with commons-codec; a null array gives null instead of throwing.
        return bytes != null ? Base64.encodeBase64String(bytes) : null;
    }

    @PalioMethod(predictable = true)
    public static String convertSearchStr(String str) {
        // replace wild cards:
        // * - any string of characters
        // ? - any single character
        str = str.replaceAll("\\*", "%").replaceAll("\\?", "_");
        return str;
    }

    /**
     * Przebieg funkcji
     * - jesli nie ma czesci sciezki (znaku \ lub /) zwraca nie zmieniony fileName
     * - jesli po ostatniej czesci sciezki nie ma zadnych znakow, zwraca null
     * - w pozostalych przypadkach zwraca czesc fileName za ostatnia czescia sciezki
     *
     * @param fileName nazwa pliku (z sciezka (lub bez) ale nie URL). fileName moze byc null.
     * @return zwraca null gdy fileName jest null lub konczy sie znakiem \ lub /
     */
    @PalioMethod(predictable = true)
    public static String removePath(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Both separators are checked and the later one wins, so "C:\dir/file.txt" splits at the
        // slash (position 6) and yields "file.txt".
        int position = fileName.lastIndexOf('\\');
        if (fileName.lastIndexOf('/') > position) {
            position = fileName.lastIndexOf('/');
        }
        // After the increment, 0 means neither separator was found (lastIndexOf gave -1), so the
        // name is returned as is.
        if (++position == 0) {
            return fileName;
        }
        // A name ending in a separator, such as "dir/", leaves nothing after it and gives null.
        if (position == fileName.length()) {
            return null;
        }
        return fileName.substring(position);
    }

    /**
     * Picks the index of a word form in the three-element tables: 1 gives 0, a last digit of 2 to
     * 4 gives 1 unless the last two digits are 12 to 14, and everything else (including 0, 5, 11
     * and 13) gives 2; for example 22 gives 1 and 12 gives 2.
     */
    private static int pluralityMode(int amount) {
        // 0 - jednej
        // 1 - mnogiej
        // 2 - conajmniejszej
        if (amount == 0) {
            return 2;
        } else if (amount == 1) {
            return 0;
        } else if (amount % 10 >= 2 && amount % 10 <= 4) {
            // Among last digits 2 to 4, this test is false only for 12, 13 and 14, which take form
            // 2.
            if (amount % 100 <= 10
                    || amount % 100 >= 20)
                return 1;
            else
                return 2;
        } else {
            return 2;
        }
    }

    // amount musi byc z przedziału 0 - 999
    // latest oznacz, ze jest to ostatnia czesc liczby; wtedy jesli amount == 0
    // wstawia sam opis (np. "zlotych"), a w przeciwnym razie nic.
    private static void append1000(StringBuilder buf, final int theAmount, String lang,
            final String[] descr, final boolean latest) {
        // theAmount is kept unchanged for the plural choice, while amount is reduced digit by
        // digit as words are written.
        int amount = theAmount;
        // A zero group adds nothing in front of the larger units, so 1000000 prints no empty
        // thousands; only the last group writes the currency word alone.
        if (amount == 0) {
            if (latest) {
                buf.append(descr[2]);
            }
            return;
        }

        // xyy
        if (amount >= 100) {
            // For 245 this writes the hundreds word for 2 and leaves 45 for the lines below.
            buf.append(numbers_100x.get(lang)[amount / 100]).append(' ');
            amount %= 100;
        }

        // yy (zakres 0 - 99)
        if (amount > 0 && amount < 20) {
            buf.append(numbers_0_19.get(lang)[amount]).append(' ');
        } else {
            int amount_tmp = amount / 10;
            if (amount_tmp != 0) {
                buf.append(numbers_10x.get(lang)[amount_tmp]).append(' ');
            }

            amount_tmp = amount % 10;
            if (amount_tmp != 0) {
                buf.append(numbers_0_19.get(lang)[amount_tmp]).append(' ');
            }
        }

        // The form depends on the whole group value, so 245 złoty ends "złotych" and 234 thousand
        // ends "tysiące".
        buf.append(descr[pluralityMode(theAmount)]);
        // Only non-final groups add a trailing space, so the dollars part ends without one before
        // ", " is appended.
        if (!latest) {
            buf.append(' ');
        }
    }

    /**
     * Each table is keyed by language code; the digit tables hold one word per index, and the
     * 1000/1000000/1000000000 tables hold the three forms indexed by pluralityMode.
     */
    static private Map<String, String[]> numbers_0_19 = new HashMap<String, String[]>(
            2);
    static private Map<String, String[]> numbers_10x = new HashMap<String, String[]>(
            2);
    static private Map<String, String[]> numbers_100x = new HashMap<String, String[]>(
            2);
    static private Map<String, String[]> numbers_1000 = new HashMap<String, String[]>(
            2);
    static private Map<String, String[]> numbers_1000000 = new HashMap<String, String[]>(
            2);
    static private Map<String, String[]> numbers_1000000000 = new HashMap<String, String[]>(
            2);

    // Map<jezyk, taka samaMAPA(waluta, tablica[zloty, zlote, zlotych]>)
    static private Map<String, Map<String, String[]>> money_dollars = new HashMap<String, Map<String, String[]>>(
            2);

    // Map<jezyk, taka samaMAPA(waluta, tablica[grosz, grosze, groszy]>)
    static private Map<String, Map<String, String[]>> money_cents = new HashMap<String, Map<String, String[]>>(
            2);

    static {
        // Fills the "pl" and "en" entries; a language or currency not set here makes
        // formatMoneyAmountUsingWords fail on a null lookup, so the only usable currencies are
        // PLN, EUR, USD and GBP.
        Map<String, String[]> dollars, cents;
        dollars = new HashMap<String, String[]>(4);
        money_dollars.put("pl", dollars);
        cents = new HashMap<String, String[]>(4);
        money_cents.put("pl", cents);

        // Index 0 holds "zero" for whole-zero amounts, while append1000 never reads index 0 from
        // these digit tables.
        numbers_0_19.put("pl", new String[]{"zero", "jeden", "dwa", "trzy",
                    "cztery", "pięć", "sześć", "siedem", "osiem",
                    "dziewięć", "dziesięć", "jedenaście", "dwanaście",
                    "trzynaście", "czternaście", "piętnaście", "szesnaście",
                    "siedemnaście", "osiemnaście", "dziewiętnaście",});

        numbers_10x.put("pl", new String[]{"zero", "dziesięć", "dwadzieścia",
                    "trzydzieści", "czterdzieści", "pięćdziesiąt",
                    "sześćdziesiąt", "siedemdziesiąt", "osiemdziesiąt",
                    "dziewięćdziesiąt",});

        numbers_100x.put("pl", new String[]{"zero", "sto", "dwieście",
                    "trzysta", "czterysta", "pięćset", "sześćset", "siedemset",
                    "osiemset", "dziewięćset",});

        numbers_1000.put("pl", new String[]{"tysiąc", "tysiące", "tysięcy",});
        numbers_1000000.put("pl", new String[]{"milion", "miliony", "milionów",});
        numbers_1000000000.put("pl", new String[]{"miliard", "miliardy",
                    "miliardów",});

        dollars.put("PLN", new String[]{"złoty", "złote", "złotych",});
        cents.put("PLN", new String[]{"grosz", "grosze", "groszy",});
        dollars.put("EUR", new String[]{"euro", "euro", "euro",});
        cents.put("EUR", new String[]{"eurocent", "eurocenty", "eurocentów",});
        dollars.put("USD", new String[]{"dolar", "dolary", "dolarów",});
        cents.put("USD", new String[]{"cent", "centy", "centów",});
        dollars.put("GBP", new String[]{"funt", "funty", "funtów",});
        cents.put("GBP", new String[]{"pens", "pensy", "pensów",});

        dollars = new HashMap<String, String[]>(4);
        money_dollars.put("en", dollars);
        cents = new HashMap<String, String[]>(4);
        money_cents.put("en", cents);

        numbers_0_19.put("en", new String[]{"zero", "one", "two", "three",
                    "four", "five", "six", "seven", "eight", "nine", "ten",
                    "eleven", "twelve", "thirteen", "fourteen", "fifteen",
                    "sixteen", "seventeen", "eighteen", "nineteen",});

        numbers_10x.put("en", new String[]{"zero", "ten", "twenty", "thirty",
                    "forty", "fifty", "sixty", "seventy", "eighty", "ninety",});

        numbers_100x.put("en", new String[]{"zero", "one hundred", "two hundred", "three hundred",
                    "four hundred", "five hundred", "six hundred", "seven hundred", "eight hundred", "nine hundred",});

        // English scale words are the same in all three forms, so the plural choice has no effect
        // on them.
        numbers_1000.put("en", new String[]{"thousand", "thousand", "thousand",});
        numbers_1000000.put("en", new String[]{"million", "million", "million",});
        numbers_1000000000.put("en", new String[]{"billion", "billion",
                    "billion",});

        dollars.put("PLN", new String[]{"zloty", "zlotys", "zlotys",});
        cents.put("PLN", new String[]{"cent", "cents", "cents",});
        dollars.put("EUR", new String[]{"euro", "euros", "euros",});
        cents.put("EUR", new String[]{"cent", "cents", "cents",});
        dollars.put("USD", new String[]{"dollar", "dollars", "dollars",});
        cents.put("USD", new String[]{"cent", "cents", "cents",});
        dollars.put("GBP", new String[]{"pound", "pounds", "pounds",});
        // English cent words differ only between form 0 and the rest, so 1 gives "penny" and 2 or
        // 5 give "pence".
        cents.put("GBP", new String[]{"penny", "pence", "pence",});
    }

    public static String formatMoneyAmountUsingWords(String number, String type,
            final String lang) {
        // type defaults to PLN; lang must be "pl" or "en", because only those tables are filled.
        StringBuilder buf = new StringBuilder(512);
        if (type == null) {
            type = "PLN";
        }
        int dollars, cents;
        try {
            int dot;
            // The part before the dot becomes the whole units; without a dot the whole string is
            // parsed and the cents are 0.
            if ((dot = number.indexOf('.')) != -1) {
                dollars = Integer.parseInt(number.substring(0, dot));
                String fraction = number.substring(dot + 1, number.length());
                // The fraction is padded with "0" and cut to two digits: "12.5" gives 50 cents and
                // "12.345" gives 34, with no rounding; "12." leaves an empty fraction, which
                // parseInt rejects.
                cents = Integer.parseInt(fraction.isEmpty() ? fraction : (fraction + "0").substring(0, 2));
            } else {
                dollars = Integer.parseInt(number);
                cents = 0;
            }
        } catch (NumberFormatException ex) {
            // Unparsable input returns this fixed English text instead of throwing, whatever the
            // language.
            return "incorrect amount";
        }

        if (dollars == 0) {
            buf.append(numbers_0_19.get(lang)[0]).append(' ').append(money_dollars.get(lang).get(type)[2]);
        } else {
            // Splits into four groups of three digits: 1234567 gives 567, then 234, then 1, then
            // 0, which are written as billions, millions, thousands and currency in that order.
            int dollars_1000 = dollars % 1000;
            dollars /= 1000;
            int dollars_1000000 = dollars % 1000;
            dollars /= 1000;
            int dollars_1000000000 = dollars % 1000;
            dollars /= 1000;
            int dollars_1000000000000 = dollars % 1000;
            append1000(buf, dollars_1000000000000, lang, numbers_1000000000.get(lang), false);
            append1000(buf, dollars_1000000000, lang, numbers_1000000.get(lang), false);
            append1000(buf, dollars_1000000, lang, numbers_1000.get(lang), false);
            // Only the last group is latest, so in Polish 1234567 PLN reads "jeden milion dwieście
            // trzydzieści cztery tysiące pięćset sześćdziesiąt siedem złotych".
            append1000(buf, dollars_1000, lang, money_dollars.get(lang).get(type), true);
        }
        buf.append(", ");
        if (cents == 0) {
            buf.append(numbers_0_19.get(lang)[0]).append(' ').append(money_cents.get(lang).get(type)[2]);
        } else {
            // cents never exceeds 99 here, so append1000 writes only the tens and units words,
            // followed by the matching cent form.
            append1000(buf, cents, lang, money_cents.get(lang).get(type), true);
        }
        return buf.toString();
    }

    public static String formatMoneyAmountUsingWords(BigDecimal amount,
            String type,
            String lang)
            throws PalioException {

        try {
            // setScale(2) without a rounding mode throws ArithmeticException when more than two
            // decimals are set, and that is rethrown as a PalioException.
            return formatMoneyAmountUsingWords(
                amount.setScale(2).toString(), type, lang);
        } catch (Throwable e) {
            throw PalioException.putException(e);
        }
    }

    public static String formatMoneyAmountUsingWords_PL(String number, String type) {
        // Fixes the language to Polish; type still falls back to PLN when null.
        return formatMoneyAmountUsingWords(number, type, "pl");
    }

    public static String formatMoneyAmountUsingWords_PL(BigDecimal amount)
            throws PalioException {

        try {
            // Uses the one-argument String overload, so the currency is PLN.
            return formatMoneyAmountUsingWords_PL(
                    amount.setScale(2).toString());
        } catch (Throwable e) {
            throw PalioException.putException(e);
        }
    }

    public static String formatMoneyAmountUsingWords_PL(String number) {
        // Always formats as Polish złoty.
        return formatMoneyAmountUsingWords_PL(number, "PLN");
    }

    public static String formatMoneyAmountUsingWords_PL(BigDecimal amount, String type)
            throws PalioException {

        try {
            // Same scaling and exception wrapping as the three-argument BigDecimal overload, with
            // Polish words.
            return formatMoneyAmountUsingWords_PL(
                amount.setScale(2).toString(), type);
        } catch (Throwable e) {
            throw PalioException.putException(e);
        }
    }

    public static String getParamType(Object param) {

        if (param == null) {
            return null;
        }
        //byte[] moźe się przydać
        if (param instanceof byte[]) {
            return "byte[]";
        } else if (param instanceof Object[]) {
            return "Object[]";
        }

        String className = param.getClass().getName();
        int dotPos = className.lastIndexOf('.');
        // Everything after the last dot is kept, so a nested class keeps its Outer$Inner form.
        return dotPos < 0 ? className : className.substring(dotPos + 1);
    }

    public static String getParamType(Object param, Boolean returnFullTypeName) {

        // returnFullTypeName is unboxed here and must not be null; FALSE gives the short name from
        // the overload above.
        if (!returnFullTypeName) {
            return getParamType(param);
        }

        if (param == null) {
            return null;
        } else if (param instanceof byte[]) { //byte[] moźe się przydać
            return "java.lang.byte[]";
        } else if (param instanceof Object[]) {
            return "java.lang.Object[]";
        }

        return param.getClass().getName();
    }

    // image utilities --------------------------------------------------------

    public byte[] createThumbnail(
            String tableName,
            String columnName,
            Long id,
            Long width,
            Long height,
            Long quality,
            Long interpolationType) throws PalioException {

        try {
            // Reads one row and takes its first column as the image bytes; any failure, including
            // a non-byte[] value, is rethrown as a PalioException.
            byte[] imageBytes = (byte[]) instance
                    .getDataConnector()
                    .readLine(
                    "select " + columnName +
                    " from " + tableName +
                    " where id = " + id)[0];

            return createThumbnail(
                    imageBytes,
                    width,
                    height,
                    quality,
                    interpolationType);
        } catch (Exception e) {
            throw new PalioException(e);
        }

    }

    public boolean isConnectorExist(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME)
    String connectorName) {
        // Delegates to the module's instance, so it answers for this instance's connectors only.
        return instance.isConnectorExist(connectorName);
    }

    public static byte[] createThumbnail(
            byte[] imageBytes,
            Long width,
            Long height,
            Long quality,
            Long interpolationType) throws PalioException {

        try {
            Object valueInterpolation = null;
            // 1 selects bilinear and 2 bicubic; any other value, including 0, falls back to
            // nearest neighbour. interpolationType must not be null.
            switch (interpolationType.intValue()) {
                case 1:
                    valueInterpolation =
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                    break;
                case 2:
                    valueInterpolation =
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                    break;
                default:
                    valueInterpolation =
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                    break;
            }
            Image image = Toolkit.getDefaultToolkit().createImage(
                    imageBytes);

            // Toolkit images load asynchronously, so waitForID blocks until the image is loaded;
            // without it the width and height below could still be -1.
            MediaTracker mediaTracker = new MediaTracker(new Container());
            mediaTracker.addImage(image, 0);
            mediaTracker.waitForID(0);

            int thumbWidth = width.intValue();
            int thumbHeight = height.intValue();
            double thumbRatio = (double) thumbWidth / (double) thumbHeight;

            int imageWidth = image.getWidth(null);
            int imageHeight = image.getHeight(null);
            double imageRatio = (double) imageWidth / (double) imageHeight;

            // Keeps the source aspect ratio inside the requested box: for a 100x100 box and a
            // 400x200 image, 1 < 2, so the height becomes 100 / 2 = 50 and the thumbnail is
            // 100x50.
            if (thumbRatio < imageRatio) {
                thumbHeight = (int) (thumbWidth / imageRatio);
            } else {
                thumbWidth = (int) (thumbHeight * imageRatio);
            }

            // Draw the scaled image
            BufferedImage thumbImage = new BufferedImage(
                    thumbWidth,
                    thumbHeight,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics2D = thumbImage.createGraphics();
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    valueInterpolation);
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            graphics2D.drawImage(image, 0, 0,
                    thumbWidth, thumbHeight, null);

            // Write the scaled image to the outputstream
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Takes the first writer registered for the "jpg" suffix, so the output is always JPEG
            // whatever the input format.
            ImageWriter writer = ImageIO.getImageWritersBySuffix(
                    "jpg").next();
            ImageWriteParam params = writer.getDefaultWriteParam();
            params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

            // Clamps quality to 0..100 before scaling it to the 0.0..1.0 range; 150 becomes 1.0
            // and -5 becomes 0.0.
            int qualityInt = Math.max(0, Math.min(quality.intValue(), 100));
            params.setCompressionQuality(((float) qualityInt) / 100);

            MemoryCacheImageOutputStream memOut = new MemoryCacheImageOutputStream(out);
            writer.setOutput(memOut);

            writer.write(thumbImage);

            // Closing memOut flushes its cached data into out, so it must happen before
            // out.toByteArray below; closing the ByteArrayOutputStream itself has no effect.
            memOut.close();
            out.close();
            graphics2D.dispose();
            writer.dispose();

            return out.toByteArray();

        } catch (Exception e) {
            throw new PalioException(e);
        }
    }

    // --------------------------------------------

    @PalioMethod(predictable = true)
    public static void loremIpsum(Long count, Long seed) {
        if (count == null) {
            return;
        }
        PrintWriter out = Instance.getCurrent().getWriter();
        int l = loremIpsum.length;
        int i = count.intValue() - 1;
        // The seed only picks the starting sentence: with 13 sentences, seed 15 starts at index 2,
        // and each later sentence follows in order, wrapping back to 0.
        int index = seed != null ? Math.abs(seed.intValue()) % l : 0;
        // i counts down the remaining sentences; a count of 0 or less prints nothing.
        for (; i >= 0; i--) {
            out.print(loremIpsum[index]);
            if (++index == l) {
                index = 0;
            }
            // The space is written only between sentences, so the output has no trailing space.
            if (i > 0) {
                out.print(" ");
            }
        }
    }

    @PalioMethod(predictable = true)
    public static void loremIpsum(Long count) {
        if (count == null) {
            return;
        }
        int l = loremIpsum.length;
        // Each sentence is drawn independently at random, so repeats are possible and the output
        // changes on every call.
        Random r = new Random();
        PrintWriter out = Instance.getCurrent().getWriter();
        int i = count.intValue() - 1;
        for (; i >= 0; i--) {
            out.print(loremIpsum[r.nextInt(l)]);
            if (i > 0) {
                out.print(" ");
            }
        }
    }

    @PalioMethod(predictable = true)
    public static void loremIpsum() {
        // Delegates to the seeded overload with the constants LONG_THREE and LONG_ZERO as count
        // and seed, so the output is the same on each call.
        loremIpsum(LONG_THREE, LONG_ZERO);
    }

    /**
     * Sentence pool shared by the loremIpsum overloads; its length sets the wrap-around point of
     * the seeded variant.
     */
    static private String[] loremIpsum = new String[]{
        "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do "
        + "eiusmod tempor incididunt ut labore et dolore magna aliqua.",
        "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris "
        + "nisi ut aliquip ex ea commodo consequat.",
        "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum "
        + "dolore eu fugiat nulla pariatur.",
        "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia "
        + "deserunt mollit anim id est laborum.",
        "Hanc ego cum teneam sententiam, quid est cur verear, ne ad eam non "
        + "possim accommodare Torquatos nostros?",
        "Sed de clarorum hominum factis illustribus et gloriosis satis hoc "
        + "loco dictum sit.",
        "Eademque ratione ne temperantiam quidem propter se expetendam esse "
        + "dicemus, sed quia pacem animis afferat et eos quasi concordia quadam "
        + "placet ac leniat.",
        "Temperantia est enim, quae in rebus aut expetendis aut fugiendis ut "
        + "rationem sequamur monet.",
        "Nec enim satis est iudicare quid faciendum non faciendumve sit, sed "
        + "stare etiam oportet in eo, quod sit iudicatum.",
        "Quae enim cupiditates a natura proficiscuntur, facile explentur "
        + "sine ulla iniuria, quae autem inanes sunt, iis parendum non est.",
        "Nihil enim desiderabile concupiscunt, plusque in ipsa iniuria detrimenti "
        + "est quam in iis rebus emolumenti, quae pariuntur iniuria.",
        "Itaque ne iustitiam quidem recte quis dixerit per se ipsam optabilem, "
        + "sed quia iucunditatis vel plurimum afferat.",
        "Nam diligi et carum esse iucundum est propterea, quia tutiorem "
        + "vitam et voluptatem pleniorem efficit."
    };

    @PalioMethod(predictable = true)
    @SuppressWarnings("unchecked")
    public static LinkedList getChildren(Collection rows, Object rootId) {
        // Copies the rows into a LinkedList and starts collecting descendants of rootId without
        // the root row itself.
        if (rows == null || rows.size() == 0 || rootId == null) {
            return null;
        }
        return getChildren(new LinkedList(rows), new LinkedList(),
                rootId, false);
    }


    @PalioMethod(predictable = true)
    @SuppressWarnings("unchecked")
    public static LinkedList getChildren(Collection rows, Object rootId,
            Boolean includeRoot) {

        if (rows == null || rows.size() == 0 || rootId == null) {
            return null;
        }
        // Same as the two-argument form, but when includeRoot is TRUE the row whose id equals
        // rootId is also collected; includeRoot must not be null.
        return getChildren(new LinkedList(rows), new LinkedList(),
                rootId, includeRoot);
    }


    @PalioMethod(predictable = true)
    @SuppressWarnings("unchecked")
    private static LinkedList getChildren(LinkedList in, LinkedList out,
            Object parentId, boolean includeRoot) {

        // Each row is an Object[] with its id at index 0 and its parent id at index 1; the whole
        // list is rescanned for every parent, depth first.
        for (Iterator i = in.iterator(); i.hasNext();) {
            Object[] e = (Object[]) i.next();
            // includeRoot is true only in the top call, so the root row is added where it appears
            // in the list: for rows (1,null),(2,1),(3,2),(4,1) and root 1 the result is 1,2,3,4,
            // but listing the root last would put it last.
            if (includeRoot && parentId.equals(e[0])) {
                out.add(e);
            }
            if (parentId.equals(e[1])) {
                out.add(e);
                // Recursing right after adding a child places all of that child's descendants
                // before its next sibling, giving pre-order output.
                getChildren(in, out, e[0], false);
            }
        }
        return out;
    }



    // DEPRECATED Methods -----------------------------------------------------

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static String urlEncode(String s) {
        if (s == null) {
            return null;
        }
        // The initial capacity only sizes the builder; Utils.urlEncode appends into it and it
        // grows as needed.
        StringBuilder buf = new StringBuilder(3 * s.length());
        Utils.urlEncode(s, buf, 0);
        return buf.toString();
    }

    @PalioMethod(predictable = true)
    public static String urlDecode(String s) {
        if (s == null) {
            return null;
        }

        // Decoding is done entirely by Utils.urlDecode; this method only turns null input into a
        // null result.
        return Utils.urlDecode(s);
    }

    @PalioMethod(predictable = true)
    public static String urlEncodeAll(String s) {
        if (s == null) {
            return null;
        }
        // Unlike urlEncode, this calls the one-argument Utils.urlEncode and returns its result
        // directly.
        return Utils.urlEncode(s);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use length() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long listLen(Collection list) {
        // Same result as length(Collection) but boxed with new Long instead of Long.valueOf.
        return list != null ? new Long(list.size()) : null;
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use size() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long mapSize(Map map) {
        return map != null ? new Long(map.size()) : null;
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long dateToMillis(Date date) {
        // Milliseconds since the epoch, or null for a null date.
        return (date == null) ? null : new Long(date.getTime());
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long dateToMillis() {
        return new Long(System.currentTimeMillis());
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use get() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object tableGet(Object[] values, Long nr) {
        // Same behaviour as get(Object[], Long): nr must not be null and an index past the end
        // gives null.
        int intNr = nr.intValue();
        return values != null && values.length > intNr ? values[intNr]
                : null;
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use set() instead.
     */
    @Deprecated
    public static void tableSet(Object[] values, Long nr, Object value) {
        // Same as set(Object[], Long, Object): writes past the end or into a null array are
        // ignored.
        int intNr = nr.intValue();
        if (values != null && values.length > intNr) {
            values[intNr] = value;
        }
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use length() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long tableLen(Object[] values) {
        return values != null ? new Long(values.length) : null;
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use length() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long binaryLen(byte[] value) {
        return value != null ? new Long(value.length) : null;
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static String getDateFormat() {
        // Both this and defaultDateFormat return the current instance's date format string.
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static String defaultDateFormat() {
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    @Deprecated
    public static Date sysDate() {
        return new Date();
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use containsKey() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Boolean mapContains(Map map, Object key) {
        // Unlike containsKey, a null map is not checked here and throws NullPointerException.
        return map.containsKey(key);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use get() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object mapGet(Map map, Object key) {
        // This and getFromMap do the same lookup, without the null-map check that get(Map, Object)
        // has.
        return map.get(key);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use put() or add() instead.
     */
    @Deprecated
    public static void putIntoMap(Map map, Object key, Object value) {
        // Same as put(Map, ...) except that a null map throws instead of being ignored.
        map.put(key, value);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use remove() instead.
     */
    @Deprecated
    public static void removeFromMap(Map map, Object key) {
        // No null-map check, unlike remove(Map, Object).
        map.remove(key);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use get() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object getFromMap(Map map, Object key) {
        return map.get(key);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_addDay() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date addDay(Date date) throws PalioException {
        // The deprecated date helpers from here on only forward their arguments to Time and return
        // its result unchanged.
        return Time.addDay(date);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_addDays() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date addDays(Date date, Long days) throws PalioException {
        return Time.addDays(date, days);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_addWeek() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date addWeek(Date date) throws PalioException {
        return Time.addWeek(date);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_addWeeks() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date addWeeks(Date date, Long weeks) throws PalioException {
        return Time.addWeeks(date, weeks);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_shift() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date shiftCurrentDate(String unit, Long amount) throws PalioException {
        // The one-date form shifts the current date, while shiftDate below shifts the date it is
        // given.
        return Time.shift(unit, amount);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_shift() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date shiftDate(Date date, String unit, Long amount) throws PalioException {
        return Time.shift(date, unit, amount);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_dayOfWeek() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long getDayOfWeek() {
        return Time.dayOfWeek();
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_dayOfWeek() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long getDayOfWeek(Date date) {
        return Time.dayOfWeek(date);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_nameOfDay() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object getNameOfDay(Date date, Object[] names) {
        // Passes the caller's names array to Time.nameOfDay, which picks the entry for the date's
        // weekday.
        return Time.nameOfDay(date, names);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_nameOfDayPL() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static String getNameOfDayPL(Date date) {
        return Time.nameOfDayPL(date);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_roll() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date rollDate(Date date, String unit, Long amount) throws PalioException {
        return Time.roll(date, unit, amount);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use Time_weekDates().
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object[] getWeekDates(Date date) {
        return Time.weekDates(date);
    }

    /**
     * @deprecated Function is deprecated and shouldn't be used.
     *             Use find() instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long tableFind(Object[] table, Object object) {
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                // Same search as find(Object[], Object): object must be non-null and the first
                // equal element's index is returned.
                if (object.equals(table[i])) {
                    return Long.valueOf(i);
                }
            }
        }
        return null;
    }

    // Byte to string -------------------------------------------------------------
    @PalioMethod(predictable = true)
    public static String toHexString(byte[] bytes) {
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (byte c : bytes) {
            // Adding 256 maps negative bytes to 128..255, so -1 becomes 255 and prints "ff"; bytes
            // must not be null.
            int b = (c < 0) ? 256 + c : c;
            // Integer.toHexString drops leading zeros, so a value below 16 gets a "0" pad: 10
            // prints "0a".
            if (b < 16) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(b));
        }
        return buf.toString();
    }

    @PalioMethod(predictable = true)
    public static String toHexString(byte[] bytes, String delim) {
        // The capacity assumes two hex digits plus one delimiter per byte; delim must not be null.
        StringBuffer buf = new StringBuffer(bytes.length * (2 + delim.length()));
        for (int i = 0; i < bytes.length; i++) {
            int b = (bytes[i] < 0) ? 256 + bytes[i] : bytes[i];
            // The delimiter goes only between bytes, so {10, -1} with ":" gives "0a:ff".
            if (i > 0) {
                buf.append(delim);
            }
            if (b < 16) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(b));
        }
        return buf.toString();
    }

    // Serialization ---------------------------------------------------------------
    /**
     * @deprecated method is deprecated and shouldn't be used.
     *             Use serializeWrite instead.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static byte[] serialize(Object object) throws IOException {
        // Forwards to serializeWrite, so both produce the same bytes and throw the same
        // IOException.
        return serializeWrite(object);
    }

    @PalioMethod(predictable = true)
    public static byte[] serializeWrite(Object object) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(4096);
        ObjectOutputStream os = new ObjectOutputStream(byteOut);
        // Serializes the whole object graph; a member that is not Serializable throws
        // NotSerializableException, an IOException the caller sees directly.
        os.writeObject(object);
        byte[] result = byteOut.toByteArray();
        os.close();
        return result;
    }

    @PalioMethod(predictable = true)
    public static Object serializeRead(byte[] array) throws IOException,
            ClassNotFoundException {
        // Reads back one object written by serializeWrite or writeObject; a class missing from the
        // classpath raises ClassNotFoundException.
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(
                array));
        Object result = is.readObject();
        is.close();
        return result;
    }

    @PalioMethod(predictable = true)
    public static byte[] writeObject(Object object) throws PalioException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            // Same serialization as serializeWrite, but every failure is wrapped in a
            // PalioException with a message prefix, and the stream is not closed.
            new ObjectOutputStream(out).writeObject(object);
            return out.toByteArray();
        } catch (Throwable e) {
            throw PalioException.putException("Can't write Object: ", e);
        }
    }

    @PalioMethod(predictable = true)
    public String globalParamsAsString() {
        // Reads from the current instance rather than this module's instance field.
        return Instance.getCurrent().getParamsAsString();
    }

    @Override
    protected void initModuleTranslations() throws PalioException {
    }

}

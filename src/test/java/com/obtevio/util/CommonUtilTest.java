/*
 * Checks CommonUtil's quickSort, date and time formatting with the optional timezone fix,
 * width-limited abbreviation with "..", and single replacement of a placeholder. The quick-sort
 * cases wrap values in Key, a minimal Sortable, and sorted() returns the whole vector as text.
 * That way the entries outside the sorted range are checked too. Times are built in UTC, and
 * dateAndTime sets UserProfile's fix flag and hour shift before each format; these settings are
 * global, so the timezone test clears the flag when it ends.
 */
package com.obtevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtevio.Phone;
import com.obtevio.database.Sortable;
import com.obtevio.database.UserProfile;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommonUtilTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(); // fonts need the emulated device
        // With UTC as the default, the times built from a Calendar format as the same wall-clock
        // values on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Holds one value and returns it as the key quickSort compares.
     */
    static final class Key implements Sortable {
        final Object key;

        Key(Object key) {
            this.key = key;
        }

        public Object getSortKey() {
            return key;
        }
    }

    private static Vector keys(Object[] values) {
        Vector v = new Vector();
        for (int i = 0; i < values.length; i++) {
            v.addElement(new Key(values[i]));
        }
        return v;
    }

    /**
     * Sorts from index from up to, but not including, to. The result lists every element, so
     * entries outside the range show that they were left alone.
     */
    private static String sorted(Vector v, int from, int to, int order, int type) {
        CommonUtil.quickSort(v, from, to, order, type);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            b.append(((Key) v.elementAt(i)).key).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void quickSortOrdersByKeyTypeAndDirectionWithinRange() {
        // Order 1 sorts ascending and -1 descending; key type 0 compares the values as strings and
        // 1 as Long values.
        Object[] words = {"pear", "apple", "fig", "apple", "kiwi", "banana"};
        assertEquals("apple apple banana fig kiwi pear", sorted(keys(words), 0, 6, 1, 0));
        assertEquals("pear kiwi fig banana apple apple", sorted(keys(words), 0, 6, -1, 0));
        // times a month apart differ by more than an int holds
        long day = 86400000L;
        // 40 days is 3,456,000,000 ms and 75 days is 6,480,000,000 ms, both above
        // Integer.MAX_VALUE (2,147,483,647).
        Object[] times = {new Long(40 * day), new Long(3), new Long(40 * day), new Long(0), new Long(75 * day)};
        assertEquals("0 3 3456000000 3456000000 6480000000", sorted(keys(times), 0, 5, 1, 1));
        assertEquals("6480000000 3456000000 3456000000 3 0", sorted(keys(times), 0, 5, -1, 1));
        // the end index is exclusive
        Object[] range = {new Long(9), new Long(8), new Long(7), new Long(6), new Long(5)};
        // Only indexes 1 to 3 (8, 7, 6) are sorted, giving 6 7 8; the 9 before them and the 5
        // after them stay where they are.
        assertEquals("9 6 7 8 5", sorted(keys(range), 1, 4, 1, 1));
        // The fixed seed repeats the same 60 values on each run; drawn from 0 to 19, they hold
        // many duplicates.
        Random random = new Random(7);
        Object[] many = new Object[60];
        for (int i = 0; i < many.length; i++) {
            many[i] = new Long(random.nextInt(20));
        }
        Vector v = keys(many);
        CommonUtil.quickSort(v, 0, v.size(), 1, 1);
        for (int i = 1; i < v.size(); i++) {
            long a = ((Long) ((Key) v.elementAt(i - 1)).key).longValue();
            long b = ((Long) ((Key) v.elementAt(i)).key).longValue();
            assertTrue("order at " + i, a <= b);
        }
    }

    /**
     * Builds the UTC time for that day of May 2024. The third setOptions argument switches the fix
     * on or off, and shift is the number of hours it adds.
     */
    private static String dateAndTime(int day, int hour, int minute, int shift, boolean fix) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, minute);
        UserProfile.setOptions((byte) 0, (byte) 0, fix, (byte) 0);
        UserProfile.setTimezoneHours((byte) shift);
        long t = c.getTime().getTime();
        return CommonUtil.formatDate(t) + " " + CommonUtil.formatTime(t);
    }

    @Test
    public void timezoneFixShiftsHoursAndCrossesMidnight() {
        // With the fix off, the shift of 3 changes nothing.
        assertEquals("2024-05-10 22:30", dateAndTime(10, 22, 30, 3, false));
        // With the fix on, 10:05 plus 3 hours gives 13:05.
        assertEquals("2024-05-10 13:05", dateAndTime(10, 10, 5, 3, true));
        // 22:30 plus 3 hours passes midnight: 01:30 on the 11th.
        assertEquals("2024-05-11 01:30", dateAndTime(10, 22, 30, 3, true));
        // 01:30 minus 3 hours goes back to 22:30 on the 9th.
        assertEquals("2024-05-09 22:30", dateAndTime(10, 1, 30, -3, true));
        // Turns the fix off again for the other tests.
        UserProfile.setOptions((byte) 0, (byte) 0, false, (byte) 0);
    }

    @Test
    public void abbreviateTextShortensWithDots() {
        Font font = Font.getDefaultFont();
        String text = "Hello world";
        assertEquals(text, CommonUtil.abbreviateText(text, font, font.stringWidth(text)));
        // Keeps as many leading characters as fit with ".." after them in the given width.
        assertEquals("Hell..", CommonUtil.abbreviateText(text, font, font.stringWidth("Hell..")));
        assertEquals("..", CommonUtil.abbreviateText(text, font, font.stringWidth("..")));
        // A width too small even for ".." gives null.
        assertNull(CommonUtil.abbreviateText(text, font, font.stringWidth("..") - 1));
    }

    @Test
    public void replaceFirstOccurrenceReplacesOnlyTheFirst() {
        assertEquals("a b ${n}", CommonUtil.replaceFirstOccurrence("a ${n} ${n}", "${n}", "b"));
        assertEquals("7 New SMS", CommonUtil.replaceFirstOccurrence("${num} New SMS", "${num}", "7"));
        assertEquals("no key", CommonUtil.replaceFirstOccurrence("no key", "${n}", "b"));
    }
}

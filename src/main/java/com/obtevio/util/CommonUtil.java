/*
 * Static helpers shared across the app: an in-place quicksort over a Vector of Sortable items,
 * date and time formatting that can shift the hour by the user profile's timezone setting, text
 * fitting for LCDUI drawing, and first-match placeholder replacement. formatDate and formatTime
 * each run applyTimeZoneOffset on a new Calendar before reading its fields, so one timestamp gives
 * a matching date and time.
 */
package com.obtevio.util;

import com.obtevio.database.Sortable;
import com.obtevio.database.UserProfile;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CommonUtil {
    private static final Object GMT_OFFSET_LOCK = new Object();


    private CommonUtil() {
    }

    /**
     * Sorts the range [startIndex, endIndex); the end index is exclusive. sortOrder multiplies each
     * comparison, so its sign sets the direction. sortType picks the key type: 0 for String keys, 1
     * for Long keys. Every element must be Sortable with a key of that type.
     */
    public static void quickSort(Vector vector, int startIndex, int endIndex, int sortOrder, int sortType) {
        if (startIndex >= endIndex) return;
        // baseIndex tracks where the pivot element sits now; swaps can move the pivot, and the
        // code below follows it so every comparison uses the same element.
        int baseIndex = (startIndex + endIndex) / 2;
        int i = startIndex;
        int j = endIndex - 1;
        while (true) {
            // i moves right over elements that sort at or before the pivot but never past it; once
            // i stops, j moves left over elements that sort at or after the pivot but never below
            // it.
            if (compareItems((Sortable) vector.elementAt(i), (Sortable) vector.elementAt(baseIndex), sortOrder, sortType) <= 0 && i < baseIndex) {
                ++i;
                continue;
            }
            while (compareItems((Sortable) vector.elementAt(baseIndex), (Sortable) vector.elementAt(j), sortOrder, sortType) <= 0 && baseIndex < j) {
                --j;
            }
            // i stops at or before baseIndex and j at or after it, so i >= j means both reached
            // the pivot and it is in its final place; each side is then sorted without it. For
            // keys 3,1,2 and sortOrder 1 the pivot is 1 at index 1; 3 and 1 swap, the pivot moves
            // to index 0, and 3,2 is sorted next, giving 1,2,3.
            if (i >= j) {
                quickSort(vector, startIndex, baseIndex, sortOrder, sortType);
                quickSort(vector, baseIndex + 1, endIndex, sortOrder, sortType);
                return;
            }
            swapElements(vector, i, j);
            // If the swap moved the pivot, baseIndex follows it to its new index.
            if (i == baseIndex) {
                baseIndex = j;
            } else if (baseIndex == j) {
                baseIndex = i;
            }
        }
    }

    /**
     * Returns a signed difference scaled by sortOrder, not just -1, 0 or 1, and only its sign is
     * used. Any other sortType makes every pair equal, which leaves the range in its current
     * order.
     */
    private static long compareItems(Sortable first, Sortable second, int sortOrder, int sortType) {
        switch (sortType) {
            case 0:
                return sortOrder * ((String) first.getSortKey()).compareTo((String) second.getSortKey());
            case 1:
                return sortOrder * ((Long) first.getSortKey() - (Long) second.getSortKey());
        }
        return 0;
    }

    private static void swapElements(Vector vector, int firstIndex, int secondIndex) {
        Object temp = vector.elementAt(firstIndex);
        vector.setElementAt(vector.elementAt(secondIndex), firstIndex);
        vector.setElementAt(temp, secondIndex);
    }

    public static String formatDate(long dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(dateTime));
        applyTimeZoneOffset(calendar);
        // Gives year-month-day with month and day padded to two digits; Calendar.MONTH counts from
        // 0, hence the +1.
        String dateStr = "" + calendar.get(Calendar.YEAR);
        dateStr = dateStr + "-" + padTwoDigits(calendar.get(Calendar.MONTH) + 1);
        dateStr = dateStr + "-" + padTwoDigits(calendar.get(Calendar.DATE));
        return dateStr;
    }

    public static String formatTime(long dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(dateTime));
        applyTimeZoneOffset(calendar);
        // Uses the 24-hour HOUR_OF_DAY field, so the result reads like "09:05".
        String timeStr = padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
        timeStr = timeStr + ":" + padTwoDigits(calendar.get(Calendar.MINUTE));
        return timeStr;
    }

    /**
     * The hour shift from getTimezoneHours() applies only with the timezone fix on. If the shifted hour
     * passes 23 or drops below 0, the date moves by one day.
     */
    private static void applyTimeZoneOffset(Calendar calendar) {
        if (UserProfile.getInstance().isTimezoneFix()) {
            int hour;
            if ((hour = calendar.get(Calendar.HOUR_OF_DAY) + UserProfile.getInstance().getTimezoneHours()) > 23) {
                calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
                hour -= 24;
            } else if (hour < 0) {
                calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
                hour += 24;
            }
            calendar.set(Calendar.HOUR_OF_DAY, hour);
        }
    }


    public static void drawTextLine(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y + 1, anchor);
    }

    public static int getLineHeight(Font font) {
        return font.getHeight() + 2;
    }


    /**
     * Returns text unchanged when it fits; otherwise it drops one trailing character at a time and
     * adds ".." until the result fits in maxWidth. If even ".." alone is too wide, the result is
     * null.
     */
    public static String abbreviateText(String text, Font font, int maxWidth) {
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        }

        int attemptLength = text.length();

        while (attemptLength >= 0) {
            String candidate = text.substring(0, attemptLength) + "..";
            if (font.stringWidth(candidate) <= maxWidth) {
                return candidate;
            }
            --attemptLength;
        }

        return null;
    }

    public static int getDoubleCharWidth(Font font) {
        return font.charWidth('A') * 2;
    }

    private static String padTwoDigits(int value) {
        return value < 10 ? "0" + value : "" + value;
    }

    /**
     * Only the first match of key is replaced, and text without key comes back as is; "${times}
     * Times" with value "2" gives "2 Times".
     */
    public static String replaceFirstOccurrence(String text, String key, String value) {
        int startIdx = 0;
        if ((startIdx = text.indexOf(key)) >= 0) {
            return text.substring(0, startIdx) + value + text.substring(startIdx + key.length());
        }
        return text;
    }

    public static void logException(Throwable e) {
        e.toString();
    }
}

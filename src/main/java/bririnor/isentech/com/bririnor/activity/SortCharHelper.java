/*
 * String helpers for lines that start with a sort character and, when ordered, their 1-based
 * position number, written plainly ("3") or zero-padded ("03"). They test for that prefix, strip
 * it, and drop empty lines from the end of a list. One shared instance comes from getInstance. The
 * three list methods change the list passed in and return that same list.
 */
package bririnor.isentech.com.bririnor.activity;

import android.text.TextUtils;

import java.util.ArrayList;

import bririnor.isentech.com.bririnor.BaseSortHelper;
import bririnor.isentech.com.bririnor.util.Logger;

public class SortCharHelper extends BaseSortHelper {
    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * once, and the JVM's class-initialization rules make that thread-safe.
     */
    private static class InstanceHolder {
        private static final SortCharHelper instance = new SortCharHelper();
    }

    public final String TAG = "MainMethod";
    /**
     * When true, isSortCharAdded logs each value it checks under TAG.
     */
    public boolean isDebug = false;

    public static SortCharHelper getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Returns the first character only when it encodes, in the platform default charset, to one
     * byte with a value from 33 to 47 other than 40 and 41. For example "#x" gives "#", while "ax"
     * (97) gives null. An empty item gives null, a first character that encodes to several bytes
     * gives null, and a null item throws NullPointerException.
     */
    public String getFirstSpecialChar(String item) {
        String specialChar = null;
        if (item.length() >= 1) {
            specialChar = item.substring(0, 1);
            byte[] byteArray = specialChar.getBytes();
            int length = byteArray == null ? 0 : byteArray.length;
            if (length == 1) {
                int byteValue = byteArray[0];
                if (byteValue > 32 && byteValue < 48 && byteValue != 40 && byteValue != 41) {

                } else {
                    specialChar = null;
                }
            } else {
                specialChar = null;
            }
        }
        return specialChar;
    }


    /**
     * With index below 2 and a non-empty firstChar, firstChar comes back unchanged. Otherwise
     * it comes back only if both values are non-blank and equal, else null. index 2 with
     * "#","#" gives "#"; with sortChar "." it gives null.
     */
    public String matchSortChar(String sortChar, String firstChar, int index) {
        if (index >= 2 || TextUtils.isEmpty(firstChar)) {
            // Trimming only decides whether a value is blank; the equality test uses the untrimmed
            // strings, so " #" and "#" do not match.
            int i = firstChar == null ? 0 : firstChar.trim().length();
            if (i == 0) {
                firstChar = null;
            } else {
                i = sortChar != null ? sortChar.trim().length() : 0;
                if (i == 0) {
                    firstChar = null;
                } else if (!firstChar.equals(sortChar)) {
                    firstChar = null;
                }
            }
        }
        return firstChar;
    }

    public ArrayList<String> stripSortPrefix(ArrayList<String> array, boolean remove_sortChar, boolean ordered) {
        // Returned unchanged when null, empty, or when neither flag asks for any stripping.
        if (array == null || array.size() == 0 || !ordered && !remove_sortChar) {
            return array;
        }

        int length = array.size();
        for (int i = 1; i <= length; ++i) {
            String item = array.get(i - 1);
            if (remove_sortChar) {
                // Drops exactly one character, so the sort char is taken to be one character long;
                // an empty item throws here.
                item = item.substring(1);
            }
            // Positions 1 to 9 accept either form: with both flags set, "#01a" at position 1
            // becomes "01a" and then "a", and "#2b" at position 2 becomes "2b" and then "b".
            if (ordered && i < 10) {
                if (item.startsWith(0 + String.valueOf(i))) {
                    item = item.substring(2);
                } else if (item.startsWith(String.valueOf(i))) {
                    item = item.substring(1);
                }

            } else if (ordered && i > 9) {
                // From position 10 on, exactly two characters go when the item starts with the
                // number, e.g. "12b" at position 12 becomes "b".
                if (item.startsWith(String.valueOf(i))) {
                    item = item.substring(2);
                }
            }
            array.set(i - 1, item);
        }
        return array;
    }

    /**
     * @param index  the order of the char
     * @param sort_c the sort char
     * @param value  the result check
     *
     * @return whether perfect match specified order and sort char
     */
    public boolean isSortCharAdded(String value, String sort_c, int index) {
        // index arrives 0-based and becomes the 1-based number expected in the text.
        index += 1;
        if (sort_c != null && value != null && value.startsWith(sort_c)) {
            value = value.substring(sort_c.length());
        }
        if (isDebug) {
            Logger.error(TAG, index + " ,  checkIsAddSortChar str = " + value);
        }
        if (!TextUtils.isEmpty(value)) {
            String str = String.valueOf(index);
            boolean isMatch;
            // Value "#03x" with sort_c "#" and index 2 checks "03x" against position 3 and
            // matches. At position 10 only "10…" matches, since no padding is allowed there.
            if (index < 10) {
                isMatch = value.startsWith(str) || value.startsWith(0 + str);
            } else {
                isMatch = value.startsWith(str);
            }
            return isMatch;
        }

        // An empty or null value, after the prefix is stripped, counts as a match.
        return true;

    }


    /**
     * remove list of string from tail of list when string is empty
     *
     * @param str_array the list of strings
     *
     * @return a list of strings with the last elements removed which are empty.
     */
    public ArrayList<String> removeTrailingEmpty(ArrayList<String> str_array) {
        if (str_array == null || str_array.size() == 0) {
            return str_array;
        }

        // The clone is only read; removing from the end never shifts the indices still to be
        // visited.
        ArrayList<String> temp = (ArrayList<String>) str_array.clone();
        int index = str_array.size() - 1;
        while (index >= 0 && temp.get(index).isEmpty()) {
            str_array.remove(index);
            index--;
        }
        return str_array;
    }


    public ArrayList<String> removeMatchingPrefix(ArrayList<String> array, String sort_c, boolean has_r_n, boolean ordered) {
        if (array == null || array.size() == 0) return array;

        ArrayList<String> temp = (ArrayList<String>) array.clone();
        int totalCount = array.size();
        // Walks from the end and stops at the first line with content. With sort_c "#", both flags
        // true and ["#1a","#2",""], "" is removed, "#2" minus "#2" is empty and removed, and "#1a"
        // leaves "a", so the loop stops with ["#1a"].
        for (int i = totalCount - 1; i >= 0; --i) {

            String line = temp.get(i);
            // totalCount stays the original size, so padding is decided by the list length before
            // any removal.
            String sortChar = buildSortChar(sort_c, i, totalCount, has_r_n, ordered);
            if (line.startsWith(sortChar)) {
                line = line.substring(sortChar.length());
            }
            if (line.isEmpty()) {
                array.remove(i);
            } else {
                break;
            }
        }
        return array;
    }


    public String buildSortChar(String sort_c, int index, int size, boolean has_r_n, boolean ordered) {
        index += 1;
        if (!has_r_n) {
            // When has_r_n is false the given sort_c is ignored and "r\r\n" is used as the base.
            sort_c = "r\r\n";
        }
        if (ordered) {
            // Pads to two digits only when the list has 10 or more entries: sort_c "#" at index 4
            // gives "#05" for size 12 and "#5" for size 5.
            if (size >= 10) {
                sort_c += (index < 10 ? "0" : "") + String.valueOf(index);
            } else {
                sort_c += String.valueOf(index);
            }
        }
        return sort_c;
    }
}

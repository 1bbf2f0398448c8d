/*
 * Checks SortCharHelper, taken through its shared instance, on the sort character that may lead
 * each text line: which punctuation counts, how it must repeat from line to line, how a number
 * after it is checked and stripped, and which rows at the end are dropped. Each test calls the
 * helper directly with literal inputs and compares the result.
 */
package bririnor.isentech.com.bririnor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SortCharHelperTest {
    private final SortCharHelper helper = SortCharHelper.getInstance();

    /**
     * Wraps the items in a resizable ArrayList, so they compare equal by content with the lists
     * the helper returns and the helper may change them.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void onlyPunctuationFromBangToSlashButParenthesesIsASortCharacter() {
        assertEquals("#", helper.getFirstSpecialChar("#abc"));
        assertEquals("/", helper.getFirstSpecialChar("/"));
        // '(' lies between '!' and '/' yet is expected to give null, as is the full-width '。',
        // which is outside ASCII; an empty string also gives null.
        assertNull(helper.getFirstSpecialChar("(x"));
        assertNull(helper.getFirstSpecialChar("abc"));
        assertNull(helper.getFirstSpecialChar("。a"));
        assertNull(helper.getFirstSpecialChar(""));
    }

    @Test
    public void fromTheThirdLineTheSortCharacterMustMatchTheOneBefore() {
        // The third argument is the line index: at 0 the given character is returned even though
        // the first argument is empty, while at 2 the first argument must equal it, so '.' against
        // '#' gives null.
        assertEquals("#", helper.matchSortChar("", "#", 0));
        assertEquals("#", helper.matchSortChar("#", "#", 2));
        assertNull(helper.matchSortChar(".", "#", 2));
        assertNull(helper.matchSortChar("#", null, 1));
    }

    @Test
    public void numbersAreCheckedAndStrippedByPosition() {
        // The number after the character must equal the position plus one, and a leading zero is
        // allowed: position 1 accepts 02 and 2 but not 3, and position 9 accepts 10 with no
        // character given.
        assertTrue(helper.isSortCharAdded("#02x", "#", 1));
        assertTrue(helper.isSortCharAdded("#2x", "#", 1));
        assertFalse(helper.isSortCharAdded("#3x", "#", 1));
        // A bare character with no number is also accepted, here at position 4.
        assertTrue(helper.isSortCharAdded("#", "#", 4));
        assertTrue(helper.isSortCharAdded("10x", null, 9));

        // With both flags true the character and its number are removed; with the second flag
        // false only the character goes, leaving '1a'; with both false the list comes back
        // unchanged.
        assertEquals(list("a", "b", "c"), helper.stripSortPrefix(list("#1a", "#02b", "#3c"), true, true));
        assertEquals(list("1a", "b"), helper.stripSortPrefix(list("#1a", "#b"), true, false));
        assertEquals(list("#1a"), helper.stripSortPrefix(list("#1a"), false, false));
    }

    @Test
    public void onlyTrailingHeadOnlyOrEmptyRowsAreDropped() {
        // Only empty rows at the end go: the empty row between 'a' and 'b' stays, and a list of
        // nothing but empty rows becomes empty.
        assertEquals(list("a", "", "b"), helper.removeTrailingEmpty(list("a", "", "b", "", "")));
        assertEquals(list(), helper.removeTrailingEmpty(list("", "")));

        // '.3' holds only the character and a number, so it is dropped along with the empty row
        // after it, while the leading empty row stays because rows follow it.
        assertEquals(list("", "a"), helper.removeMatchingPrefix(list("", "a", ".3", ""), ".", true, true));
        // Index 2 is numbered 3 and padded to two digits with a total of 12; with a total of 5 and
        // the second flag false, only the character is left.
        assertEquals(".03", helper.buildSortChar(".", 2, 12, true, true));
        assertEquals(".", helper.buildSortChar(".", 2, 5, true, false));
        assertEquals("r\r\n3", helper.buildSortChar(".", 2, 5, false, true));
    }
}

/*
 * Sorts a string list in place by CommonUtils.comparePinyinOrder and returns the same list. A null
 * list, or one with fewer than two elements, comes back untouched.
 */
package bririnor.isentech.com.bririnor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StringListSorter {
    public static ArrayList<String> sortByPinyin(ArrayList<String> datas) {
        int size = datas == null ? 0 : datas.size();
        if (size < 2) {
            return datas;
        }
        Comparator<String> cmp = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {

                int order = comparePinyin(lhs, rhs);
                return order;

            }

            public int comparePinyin(String lhs, String rhs) {
                return CommonUtils.comparePinyinOrder(lhs, rhs);
            }
        };

        // Collections.sort is stable, so strings that compare equal keep their input order.
        Collections.sort(datas, cmp);
        return datas;
    }
}

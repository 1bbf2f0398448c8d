package bririnor.isentech.com.bririnor.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtils {

    /**
     * Read once per process. 0 means not yet read.
     */
    private static float cachedDensity = 0;

    public static int dpToPx(Context context, int dp) {
        if (cachedDensity == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            cachedDensity = outMetrics.density;
        }
        // Truncates: density 2.75 times 10 dp is 27.5, which becomes 27 px.
        return (int) (cachedDensity * dp);
    }

    public static String getStackTrace(final Throwable throwable) {
        StringBuffer strBuff = new StringBuffer();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);

        Throwable t = throwable.getCause();
        while (t != null) {
            t.printStackTrace(pw);
            t = t.getCause();
        }
        pw.close();
        // Line breaks become CRLF. If the trace text is empty, the message is returned instead.
        strBuff.append(sw.toString().replaceAll("\n", "\r\n"));
        String re = strBuff.toString();
        if (TextUtils.isEmpty(re)) {
            re = throwable.getMessage();
        }
        return re;
    }

    /**
     * Null or empty strings sort after non-empty ones. At the first differing position, a char for
     * which PinyinHelper.toHanyuPinyinStringArray returns null sorts after one for which it does not; otherwise char codes
     * decide. With equal prefixes, the shorter string comes first.
     */
    public static int comparePinyinOrder(final String lhs, final String rhs) {
        if (TextUtils.isEmpty(lhs)) {
            return TextUtils.isEmpty(rhs) ? 0 : 1;
        }
        if (TextUtils.isEmpty(rhs)) {
            return -1;
        }
        int len1 = lhs.length();
        int len2 = rhs.length();
        int count = Math.min(len1, len2);
        char[] lhsChars = lhs.toCharArray();
        char[] rhsChars = rhs.toCharArray();

        int k = 0;
        int limit = count + k;
        while (k < limit) {
            char c1 = lhsChars[k];
            char c2 = rhsChars[k];

            Object p1 = PinyinHelper.toHanyuPinyinStringArray(c1);
            Object p2 = PinyinHelper.toHanyuPinyinStringArray(c2);

            if (p1 == null && p2 != null) {
                return 1;
            } else if (p1 != null && p2 == null) {
                return -1;
            } else if (c1 != c2) {
                return c1 - c2;
            }

            k++;
        }
        return len1 - len2;
    }

    /**
     * For each char with a non-empty PinyinHelper.toHanyuPinyinStringArray result, the first element is appended before the
     * char itself. Other chars are copied as is. If the exception is thrown, the partial text is
     * kept. Empty input or an empty result gives "#".
     */
    public static String toPinyinInitials(String text, HanyuPinyinOutputFormat format) {
        if (!TextUtils.isEmpty(text)) {
            int length = text.length();
            StringBuilder sbInitials = new StringBuilder();
            try {
                for (int n = 0; n < length; n++) {
                    char c = text.charAt(n);
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
                    if (pinyins == null || pinyins.length == 0) {
                        sbInitials.append(c);
                    } else {
                        sbInitials.append(pinyins[0]).append(c);
                    }
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (sbInitials.length() > 0) {
                return sbInitials.toString();
            } else {
                return "#";
            }
        }
        return "#";
    }
}

/*
 * Compares two strings by their pinyin initials, built with one lazily created lowercase pinyin4j
 * format kept in a static field.
 */
package bririnor.isentech.com.bririnor.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;

public class Signer {
    private static HanyuPinyinOutputFormat codec;

    public static int sign(String auth, String desc) {
        // The format is created only on the first call; initCodec also assigns the field itself,
        // so later calls reuse it.
        if (codec == null) codec = initCodec();
        return CommonUtils.comparePinyinOrder(CommonUtils.toPinyinInitials(auth, codec), CommonUtils.toPinyinInitials(desc, codec));
    }

    private static HanyuPinyinOutputFormat initCodec() {
        codec = new HanyuPinyinOutputFormat();
        codec.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        return codec;
    }
}

/*
 * Formats dates and numbers as text: dates use a SimpleDateFormat pattern in the default locale
 * and time zone, and numbers use a DecimalFormat pattern that falls back to "0.00" when empty.
 * With "0.000", 5.0 becomes "5.000".
 */
package bririnor.isentech.com.bririnor.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {
    public static String formatDate(String string, long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat(string);
        Date resultDate = new Date(timeInMillis);
        String resultTime = sdf.format(resultDate);
        return resultTime;
    }
    public static String formatNumber(Double pNumber, String pattern){
        String afterFomat;
        if(TextUtils.isEmpty(pattern)){
            pattern = "0.00";
        }
        DecimalFormat decimalFormat=new DecimalFormat(pattern);
        afterFomat = decimalFormat.format(pNumber);
        return afterFomat;
    }
}

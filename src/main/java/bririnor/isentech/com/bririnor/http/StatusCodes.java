/*
 * Assigns ids from a counter in declaration order: requestVersion 0, requestOther 1,
 * languageChange 2.
 */
package bririnor.isentech.com.bririnor.http;

public class StatusCodes {
    private static int counter = 0;
    /** 版本更新 */
    public static int requestVersion = counter++;
    public static int requestOther  = counter++;
    public static int languageChange  = counter++;

}

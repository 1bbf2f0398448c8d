/*
 * Holds one public, mutable static string key shared across the app.
 */
package bririnor.isentech.com.bririnor.config;

public class Constants {
    public static String key = "12345678";
}

/*
 * Names the JSON field read as a response's status code.
 */
package bririnor.isentech.com.bririnor.http;

public class JsonKeys {

    /**
     * 返回数据中的状态字段
     */
    public static String statusKey = "status";

}

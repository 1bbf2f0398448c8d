package bririnor.isentech.com.bririnor.entry;

/**
 * 设备的信息
 */
public class DeviceEntry {

}

/*
 * Contract for finding, authenticating and driving one device, with true or false for actions and
 * strings for discovery and info.
 */
package bririnor.isentech.com.bririnor.network;

public interface DeviceController {
    /* 广播发现设备, 返回应答第二行 */
    String ping();

    /* 设备认证 */
    boolean authenticate();

    /* 发送操作指令 */
    boolean sendCommand(String cmd);

    /* 获取详细信息 */
    String getInfo();

    /* 打开设备 */
    boolean open();

    /* 关闭设备 */
    boolean close();

    /* 设备是否空闲 */
    boolean isIdle();
}

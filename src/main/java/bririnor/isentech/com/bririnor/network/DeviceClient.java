/*
 * Talks to a device over UDP with short text commands. Each call sends through a new UdpClient
 * from local port 10000 to port 6688. Each reply is split on CRLF, and its first line is checked
 * against a fixed token such as openok or statok. A missing or mismatched reply gives false or
 * null. Queries wait 5 seconds; commands, open and close wait 60. Calls must not overlap, since
 * each binds the same local port.
 */
package bririnor.isentech.com.bririnor.network;

public class DeviceClient implements DeviceController {
    String address;

    /**
     * Leaves address unset; every method except ping sends to address.
     */
    public DeviceClient() {
    }

    public DeviceClient(String address) {
        this.address = address;
    }

    @Override
    public String ping() {
        UdpClient udpClient = new UdpClient(10000, 6688, System.getProperty("device.broadcast", "255.255.255.255"));
        String s = udpClient.sendAndReceive("ping\r\n", 5000);    // 尝试发现设备(广播)
        if (s != null) {
            String[] ss = s.split("\r\n");
            // For example, "pingok\r\nX" returns X, while a bare "pingok" has one line and returns
            // null.
            if ("pingok".equals(ss[0]) && ss.length > 1)
                return ss[1];
        }
        return null;
    }

    @Override
    public boolean authenticate() {
        UdpClient udpClient = new UdpClient(10000, 6688, address);
        String auth = udpClient.sendAndReceive("auth_DoitAX_001\r\n", 5000);    // 发送认证字符串, 请求认证
        if (auth != null) {
            String[] ss = auth.split("\r\n");
            return "authok".equals(ss[0]);    // pass
        }
        return false;
    }

    @Override
    public boolean sendCommand(String cmd) {
        UdpClient udpClient = new UdpClient(10000, 6688, address);
        // cmd goes out as given with no CRLF added, unlike the fixed commands; a null or empty cmd
        // returns false.
        String resp = udpClient.sendAndReceive(cmd, 60000);    // 发送指令, 等待服务器返回
        if (resp != null) {
            String[] ss = resp.split("\r\n");
            return "sok".equals(ss[0]);    // pass
        }
        return false;
    }

    @Override
    public String getInfo() {
        UdpClient udpClient = new UdpClient(10000, 6688, address);
        String resp = udpClient.sendAndReceive("g\r\n", 5000);    // 获取详细信息
        if (resp != null) {
            String[] ss = resp.split("\r\n");
            // On success the whole raw reply is returned, including its gok first line.
            return "gok".equals(ss[0]) ? resp : null;
        }
        return null;
    }

    @Override
    public boolean open() {
        UdpClient udpClient = new UdpClient(10000, 6688, address);
        String resp = udpClient.sendAndReceive("open\r\n", 60000);    // 打开设备
        if (resp != null) {
            String[] ss = resp.split("\r\n");
            return "openok".equals(ss[0]);    // pass
        }
        return false;
    }

    @Override
    public boolean close() {
        UdpClient udpClient = new UdpClient(10000, 6688, address);
        String resp = udpClient.sendAndReceive("close\r\n", 60000);    // 关闭设备
        if (resp != null) {
            String[] ss = resp.split("\r\n");
            return "closeok".equals(ss[0]);    // pass
        }
        return false;
    }

    @Override
    public boolean isIdle() {
        boolean flag = false;
        UdpClient udpClient = new UdpClient(10000, 6688, address);
        String resp = udpClient.sendAndReceive("stat\r\n", 5000);    // 查询设备空闲状态
        if (resp != null) {
            String[] ss = resp.split("\r\n");
            // Only "statok" followed by a second line of exactly "1" means idle; no reply, a
            // missing line or any other value gives false.
            if ("statok".equals(ss[0]) && ss.length > 1) {
                flag = "1".equals(ss[1]);
            }
        }
        return flag;
    }
}

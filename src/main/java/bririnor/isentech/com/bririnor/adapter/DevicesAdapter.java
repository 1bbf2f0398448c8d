/*
 * Passes the found device addresses to the single-text rows of WifiListAdapter.
 */
package bririnor.isentech.com.bririnor.adapter;

import java.util.List;

/**
 * Rows of the found devices' addresses.
 */
public class DevicesAdapter extends WifiListAdapter {

    public void setDevices(List<String> devices) {
        replaceItems(devices);
    }
}

/*
 * Stand-in for the HTTP DNS service's resolver, which is served nowhere reachable. It resolves
 * through the system resolver, in the background as the service does, and keeps what it found.
 * The system property "httpdns.hosts" ("host=address,...") points a host at another address, such
 * as 127.0.0.1:8089 for the ad platform stand-in on this machine.
 */
package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsService {
    private final Map<String, String> addresses = new ConcurrentHashMap<>();

    HttpDnsService() {
        for (String pair : System.getProperty("httpdns.hosts", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                addresses.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    /** Resolves the given hosts ahead of their first use. */
    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolve(host);
        }
    }

    /** Whether expired addresses may be used: what is found here is kept and never expires. */
    public void setExpiredIPEnabled(boolean expiredEnabled) {
    }

    /** The host's address, or null while it is still being looked up. */
    public String getIpByHostAsync(String host) {
        String address = addresses.get(host);
        if (address == null) {
            resolve(host);
        }
        return address;
    }

    private void resolve(final String host) {
        new Thread() {
            @Override
            public void run() {
                try {
                    addresses.putIfAbsent(host, InetAddress.getByName(host).getHostAddress());
                } catch (Exception e) {
                    // not found: the caller keeps the host name
                }
            }
        }.start();
    }
}

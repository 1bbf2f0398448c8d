/*
 * Stand-in for the HTTP DNS service's entry point, which is served nowhere reachable: hands out
 * the one resolver, HttpDnsService.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

public class HttpDns {
    private static HttpDnsService resolver;

    /**
     * The context and account id are ignored here; the library sets the service up for that
     * account.
     */
    public static synchronized HttpDnsService getService(Context context, String accountId) {
        if (resolver == null) {
            resolver = new HttpDnsService();
        }
        return resolver;
    }
}

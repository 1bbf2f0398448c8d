/*
 * Stand-in for the HTTP DNS service's entry point, which is served nowhere reachable: hands out
 * the one resolver, g.
 */
package com.a.a.a.a;

import android.content.Context;

public class d {
    private static g resolver;

    public static synchronized g a(Context context, String accountId) {
        if (resolver == null) {
            resolver = new g();
        }
        return resolver;
    }
}

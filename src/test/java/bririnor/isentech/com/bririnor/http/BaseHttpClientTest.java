/*
 * Checks the URLs that ResultHttpClient builds and the posting throttle of PushUserContentHttp.
 * appendParams gets maps whose order is fixed. buildUrl's output is matched as a whole, and its
 * signature is decrypted back to the timestamp with Constants.key. shouldPost is driven through
 * the 'wifi_ad' preferences that PrefsUtils.markContentPosted writes.
 */
package bririnor.isentech.com.bririnor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import bririnor.isentech.com.bririnor.config.Constants;
import bririnor.isentech.com.bririnor.util.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class BaseHttpClientTest {

    @Test
    public void appendParamsJoinsWithTheRightSeparator() {
        ResultHttpClient client = new ResultHttpClient();
        // LinkedHashMap keeps a before b, so the expected query string is fixed; with a plain
        // HashMap the order would depend on hashing.
        HashMap<String, String> params = new LinkedHashMap<>();
        // An empty map leaves the URL unchanged, with no '?' added.
        assertEquals("http://h/a.do", client.appendParams("http://h/a.do", params));
        params.put("a", "1");
        params.put("b", "2");
        assertEquals("http://h/a.do?a=1&b=2", client.appendParams("http://h/a.do", params));
        // A URL that already has a query gets '&' before the new pairs, and a trailing '&' is not
        // doubled.
        assertEquals("http://h/a.do?x=0&a=1&b=2", client.appendParams("http://h/a.do?x=0", params));
        assertEquals("http://h/a.do?x=0&a=1&b=2", client.appendParams("http://h/a.do?x=0&", params));
    }

    @Test
    public void buildUrlAddsTheCommonParametersAndTheTimestampsSignature() throws Exception {
        String url = new ResultHttpClient().buildUrl(RuntimeEnvironment.getApplication(), "http://h/a.do?x=0");
        // The common parameters are expected in this fixed order after the caller's own. Group 1
        // captures the timestamp and group 2 the hex signature, so the two can be checked against
        // each other.
        Matcher m = Pattern.compile("http://h/a\\.do\\?x=0&isApple=0&ver_name=1\\.0&ver_value=1&app_type=routerads"
                + "&timestamp=(\\d+)&signnature=([0-9a-f]+)").matcher(url);
        assertTrue(url, m.matches());

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The signature is expected to be the timestamp encrypted with AES/ECB/PKCS5Padding under
        // the first 16 bytes of the key; Arrays.copyOf pads a shorter key with zeros.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(Constants.key.getBytes("utf-8"), 16), "AES"));
        // Each pair of hex characters becomes one byte. A 13-digit millisecond timestamp pads to
        // one 16-byte block, which is 32 hex characters.
        byte[] signature = new byte[m.group(2).length() / 2];
        for (int i = 0; i < signature.length; i++) {
            signature[i] = (byte) Integer.parseInt(m.group(2).substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals(m.group(1), new String(cipher.doFinal(signature), "utf-8"));
    }

    @Test
    public void contentsArePostedAtMostOnceInTenSeconds() {
        PushUserContentHttp push = new PushUserContentHttp(RuntimeEnvironment.getApplication());
        assertTrue(push.shouldPost());
        PrefsUtils.markContentPosted();
        assertFalse(push.shouldPost());
        // Setting the stored time 11 s in the past, beyond the 10 s window, makes shouldPost pass
        // again; commit writes at once, so the next check sees the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences("wifi_ad", Activity.MODE_PRIVATE).edit()
                .putLong("content_last_post", System.currentTimeMillis() - 11000).commit();
        assertTrue(push.shouldPost());
    }
}

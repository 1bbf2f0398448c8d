/*
 * Produces a hex string for outgoing text by AES-encrypting it with a key derived from Constants.
 */
package bririnor.isentech.com.bririnor.crypto;

import java.util.Arrays;

import bririnor.isentech.com.bririnor.config.Constants;

public class Signer {

    /**
     * Encrypts text with AesCipher under Constants.key, zero-padded to the 16 bytes AES needs, and
     * returns the result hex-encoded.
     */
    public static String sign(String text) throws Exception {
        byte[] key = Arrays.copyOf(Constants.key.getBytes("utf-8"), 16);
        StringBuilder hex = new StringBuilder();
        for (byte b : AesCipher.encrypt(text.getBytes("utf-8"), key)) {
            // Each byte becomes two lowercase hex digits, so -1 gives "ff" and the result is twice
            // as long as the ciphertext.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

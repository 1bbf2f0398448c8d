/*
 * Encrypts a byte array with AES in ECB mode and PKCS5 padding, wrapping the raw key bytes in a
 * SecretKeySpec. Every JCA failure is passed on to the caller.
 */
package bririnor.isentech.com.bririnor.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCipher {


    private static Key buildKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }

    public static byte[] encrypt(byte[] input, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key secretKeySpec = buildKey(key);
        // PKCS5 padding always adds at least one byte, so a 20-byte input gives 32 bytes and a
        // 16-byte input also gives 32. A key whose length AES does not accept makes init throw
        // InvalidKeyException.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

        return cipher.doFinal(input);
    }
}

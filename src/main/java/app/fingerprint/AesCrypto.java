package app.fingerprint;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.share.AppUtils;

/**
 * password-based encryption/decryption.
 */

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class AesCrypto {
    /**
     * Password used for the key derivation.
     */
    static public final char[] password = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    /**
     * Derive a key from a password and salt.  The key is used directly to
     * encrypt content.
     */
    static public byte[] deriveKey(String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Get an instance of the key generated
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        // The key specification needs the password, salt bytes and a key length
        PBEKeySpec keySpec = new PBEKeySpec(password, salt.getBytes(), 1000, 256);
        return keyFactory.generateSecret(keySpec).getEncoded();
    }

    /**
     * Encrypt a plaintext string using a key derived from the given salt and return a
     * hex string of the encrypted data.
     */
    static public String encrypt(String salt, String plaintext) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key = deriveKey(salt);
        byte[] clear = plaintext.getBytes();

        // Create a secret key with the derived key's bytes
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        /*but we have 3 possible errors:
            InvalidKeyException Thrown if init is called without a parameter specification and the underlying cipher requires a parameter; ...
            IllegalBlockSizeException - if this cipher is a block cipher, no padding has been requested (only in encryption mode), and the total input length of the data processed by this cipher is not a multiple of block size; or if this encryption algorithm is unable to process the input data provided.
            BadPaddingException - if this cipher is in decryption mode, and (un)padding has been requested, but the decrypted data is not bounded by the appropriate padding bytes
            */
        return encrypted == null ? "" : toHexString(encrypted);
    }

    /**
     * Decrypt Hex encoded ciphertext
     */
    static public String decrypt(String salt, String ciphertext) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (AppUtils.isNullOrEmpty(ciphertext)) {
            return null;
        }

        byte[] key = deriveKey(salt);
        int len = ciphertext.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; ++i) {
            data[i] = Integer.valueOf(ciphertext.substring(i * 2, (i * 2) + 2), 16).byteValue();
        }

        // Create a secret key with the derived key's bytes
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        byte[] decrypted = cipher.doFinal(data);

        return new String(decrypted);
    }

    /**
     * Produce hex string from byte array
     */
    private static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        final String HEX_DIGITS = "0123456789ABCDEF";
        final int nbBits = 4;
        final int mask = (1 << nbBits) - 1;
        StringBuffer sbuf = new StringBuffer(2 * data.length);
        for (int i = 0; i < data.length; i++) {
            sbuf.append(HEX_DIGITS.charAt((data[i] >> nbBits) & mask));
            sbuf.append(HEX_DIGITS.charAt(data[i] & mask));
        }
        return sbuf.toString();
    }
}

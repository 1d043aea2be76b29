package com.jalroria.aios.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Base64DES {

    /**
     * encrypt: DES-encrypt data, then Base64 it. Otherwise Base64-decode data, then DES-decrypt it.
     * The DES key is the first 8 bytes of key. mode holds the android.util.Base64 flags (callers
     * pass 0, Base64.DEFAULT). charset is that of key and plain text (null: UTF-8); transformation
     * is the cipher's (null: DES/ECB/PKCS5Padding).
     */
    public static String base64des(String key, String data, boolean encrypt, int mode,
                                   String charset, String transformation) throws Exception {
        if (charset == null) {
            charset = "UTF-8";
        }
        if (transformation == null) {
            transformation = "DES/ECB/PKCS5Padding";
        }
        // Only bytes 0-7 of the key are used. A key of fewer than 8 bytes in charset throws, and a
        // longer one is cut, e.g. "abcdefghij" keys as "abcdefgh".
        SecretKeySpec desKey = new SecretKeySpec(key.getBytes(charset), 0, 8, "DES");
        Cipher cipher = Cipher.getInstance(transformation);
        if (encrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            return Base64.encodeToString(cipher.doFinal(data.getBytes(charset)), mode);
        }
        cipher.init(Cipher.DECRYPT_MODE, desKey);
        // A wrong key or altered text throws here, and the caller must handle that.
        return new String(cipher.doFinal(Base64.decode(data, mode)), charset);
    }
}

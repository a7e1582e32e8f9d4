// Stand-in for the maker's com.fendeto.crypto.TJCrypto (library not available). It decrypts what
// `openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:<mac>` writes: Base64 of "Salted__", 8 bytes of salt
// and the AES-256-CBC cipher text, key and IV from PBKDF2-HMAC-SHA256 (10000 iterations) of the MAC.
package com.fendeto.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class TJCrypto {
    private final String password;

    public TJCrypto(String mac) throws InvalidKeySpecException, IOException {
        if (mac == null || mac.isEmpty()) {
            throw new IOException("no MAC address");
        }
        this.password = mac;
    }

    public String decrypt(String text) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(text.trim());
        if (data.length < 16 || !new String(data, 0, 8, StandardCharsets.US_ASCII).equals("Salted__")) {
            throw new GeneralSecurityException("not OpenSSL salted data");
        }
        byte[] salt = Arrays.copyOfRange(data, 8, 16);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 48 * 8);
        byte[] keyIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}

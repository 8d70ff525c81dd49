package com.pelvivo.receiptpter;

import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the invoice number and random code for the invoice QR code: AES-128 CBC with PKCS5
 * padding under the seller's 32-hex-digit key and a fixed IV, returned as Base64.
 */
public class InvoiceQRCreater {
    private static final byte[] IV = Base64.getDecoder().decode("Dt8lyToo17X/XkXaQvihuA==");
    private final SecretKeySpec key;

    public InvoiceQRCreater(String aesKey) throws Exception {
        // Exactly 32 hex digits give the 16 key bytes AES-128 needs. Null or any other form is
        // refused here rather than at encrypt time.
        if (aesKey == null || !aesKey.matches("[0-9A-Fa-f]{32}"))
            throw new IllegalArgumentException("AES 金鑰須為 32 位十六進位數字");
        key = new SecretKeySpec(HexFormat.of().parseHex(aesKey), "AES");
    }

    public String encode(String text, String charset) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        // The charset fixes the plaintext bytes, so the same text under another charset gives a
        // different result.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(charset)));
    }
}

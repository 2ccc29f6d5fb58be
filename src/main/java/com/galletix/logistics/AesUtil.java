package com.galletix.logistics;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts each line of the export files: AES/ECB/PKCS5Padding over the UTF-8 text, Base64 on one
 * line.
 */
public class AesUtil {

	/** The key's UTF-8 bytes are fitted to 16: longer keys are cut, shorter ones zero-padded. */
	public static String AesEncrypt(String text, String key) throws Exception {
		byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}

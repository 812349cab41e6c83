package net.zenlevik.vpn.cert;

import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved certificate passwords and the saved VPN password with AES and the key below.
 * The output is Base64 of the random IV followed by the cipher text: plain ASCII with no quote, so
 * it fits in an SQL string.
 */
public class ArrayCrypto {
	private static final String Tag = "ArrayCrypto";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] { 0x41, 0x72, 0x72, 0x61, 0x79, 0x4c,
			0x33, 0x56, 0x50, 0x4e, 0x2d, 0x63, 0x65, 0x72, 0x74, 0x21 }, "AES");

	public static String getEncrypted(String plain) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
			byte[] text = cipher.doFinal(plain.getBytes("UTF-8"));
			byte[] out = Arrays.copyOf(iv, iv.length + text.length);
			System.arraycopy(text, 0, out, iv.length, text.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(Tag, "getEncrypted " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns null when the text is not one that getEncrypted made.
	 */
	public static String getDecrypted(String encrypted) {
		try {
			byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			Log.e(Tag, "getDecrypted " + e.getMessage());
			return null;
		}
	}
}

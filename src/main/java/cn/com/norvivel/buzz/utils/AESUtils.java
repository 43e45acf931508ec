/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a fixed key and a
 * fixed IV. The cipher text is carried as unwrapped base64. Text is encoded as UTF-8 in both
 * directions, so decrypt reverses encrypt exactly.
 */
package cn.com.norvivel.buzz.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the app's own key; the cipher text is stored as base64 text.
 */
public class AESUtils {

	/**
	 * AES needs a 16-byte key here and CBC a 16-byte IV; both ASCII strings give 16 bytes each.
	 */
	private static final byte[] KEY = "NorvivelBuzzKey!".getBytes();
	private static final byte[] IV = "BuzzNorvivel0102".getBytes();

	public static String encrypt(String plain) throws Exception {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String encrypted) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
	}

	private static Cipher cipher(int mode) throws Exception {
		// A new Cipher is built on each call. With a fixed key and IV, the same plain text always
		// gives the same cipher text.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}
}

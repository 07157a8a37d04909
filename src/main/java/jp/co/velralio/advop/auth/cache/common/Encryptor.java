/*
 * Encrypts and decrypts strings with AES/CBC and hashes them with SHA-256, always returning Base64
 * text. execEncode and execDecode both get their key from generateKey, which derives it from the
 * calling app's package name and SALT, and both build the IV from SALT, so text encoded in one
 * package decodes only in that package. Checked crypto exceptions are logged and rethrown as
 * RuntimeException.
 */
package jp.co.velralio.advop.auth.cache.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class Encryptor {
	private static final String TAG = "Auth:CA_ENC";
	private static Encryptor mInstance = new Encryptor();
	private Handler mHandler;
	
	private Encryptor() {
		mHandler = new Handler(Looper.getMainLooper());
	}

	public static Encryptor getInstance() {
		return mInstance;
	}


    // encode key(package name + salt)
	private static final byte[] SALT = {(byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08};
	/**
	 * Text goes to bytes in the platform default charset, is padded to whole 16-byte blocks and
	 * encrypted; a 5-byte string gives 16 bytes of ciphertext, which encodeToBASE64 turns into 24
	 * characters plus a line break.
	 */
	public String execEncode(Context context, String target_pkg, String target_str) throws PackageManager.NameNotFoundException {
    	SecretKey key = generateKey(context, target_pkg);
    	byte[] encrypted;
		try {
	    	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    	// The IV is SALT resized by Arrays.copyOf to the cipher's block size; execDecode
	    	// builds it the same way, and a different IV would decrypt the first block wrongly.
	    	cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(SALT, cipher.getBlockSize())));
			encrypted = cipher.doFinal(target_str.getBytes());
			return encodeToBASE64(encrypted);
		} catch (NoSuchAlgorithmException e) {
			Log.i(TAG, "execEncode e:" + e);
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			Log.i(TAG, "execEncode e:" + e);
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			Log.i(TAG, "execEncode e:" + e);
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			Log.i(TAG, "execEncode e:" + e);
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			Log.i(TAG, "execEncode e:" + e);
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			Log.i(TAG, "execEncode e:" + e);
			throw new RuntimeException(e);
		} // end catch
	} // end execEncode


	/**
	 * Reverses execEncode; text under another package's key or altered text usually fails padding
	 * and surfaces as RuntimeException, while malformed Base64 throws IllegalArgumentException
	 * from decodeFromBASE64, which is not caught here.
	 */
	public String execDecode(Context context, String target_pkg, String target_str) throws PackageManager.NameNotFoundException {
    	SecretKey key = generateKey(context, target_pkg);
		byte[] decrypted;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(SALT, cipher.getBlockSize())));
			decrypted = cipher.doFinal(decodeFromBASE64(target_str));
			String ret = new String(decrypted);
			return ret;
		} catch (NoSuchAlgorithmException e) {
			Log.i(TAG, "execDecode e:" + e);
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			Log.i(TAG, "execDecode e:" + e);
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			Log.i(TAG, "execDecode e:" + e);
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			Log.i(TAG, "execDecode e:" + e);
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			Log.i(TAG, "execDecode e:" + e);
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			Log.i(TAG, "execDecode e:" + e);
			throw new RuntimeException(e);
		} // end catch
	} // end execDecode
	
	
	// encode key(package name + salt)
	public SecretKey generateKey(Context context, String target_pkg) throws PackageManager.NameNotFoundException {
		// Changing the password source, SALT, the 1024 iterations or the 256-bit length changes
		// the key, so anything already stored by execEncode would no longer decode.
		char[] pass = generatePassword(context).toCharArray();
		KeySpec keyspec = new PBEKeySpec(pass, SALT, 1024, 256);
		try {
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC"); 
			return skf.generateSecret(keyspec);
		} catch (NoSuchAlgorithmException e) {
			Log.i(TAG, "generateKey e:" + e);
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.i(TAG, "generateKey e:" + e);
			throw new RuntimeException(e);
		} // end catch
	} // end generateKey

	// password is the own package name
	public String generatePassword(Context context) {
		return context.getPackageName();
	}
	
    // create hash
	public String createHash(String str) {
		// A 32-byte digest gives 44 Base64 characters, eleven 3-byte groups with the last padded
		// by one '=', followed by the line break Base64.DEFAULT adds.
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(str.getBytes());
			return encodeToBASE64(digest);
		} catch (NoSuchAlgorithmException e) {
			Log.i(TAG, "createHash e:" + e);
			throw new RuntimeException(e);
		} // end catch
	} // end createHash

    // create URL-safe hash
	public String createSafeHash(String str) {
		// Same digest as createHash but with '-' and '_' in place of '+' and '/' and no trailing
		// line break, so the two never return equal strings for one input.
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(str.getBytes());
			return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			Log.i(TAG, "createHash e:" + e);
			throw new RuntimeException(e);
		} // end catch
	} // end createSafeHash

	// byte[] to String
	public String encodeToBASE64(byte[] target) {
		return Base64.encodeToString(target, Base64.DEFAULT);
	} // end encodeToBASE64

	// String to byte[]
	public byte[] decodeFromBASE64(String target){
		return Base64.decode(target, Base64.DEFAULT);
	} // end decodeFromBASE64
}

package dvns.crypt;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Twofish streams for data at rest, by Bouncy Castle. The key is the SHA-256 hash of the
 * password, the mode is CFB-128 without padding, and each stream starts with its own random
 * 16 byte IV.
 */
public class Twofish
{
	private static final int IVLEN = 16;

	/**
	 * Writes a new IV to out and returns a stream that encrypts onto out. Closing it writes the
	 * last partial block and closes out.
	 */
	public static OutputStream createOutputStream(OutputStream out, String passwd) throws Exception
	{
		byte[] iv = new byte[IVLEN];
		new SecureRandom().nextBytes(iv);
		out.write(iv);
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, passwd, iv));
	}

	/**
	 * Reads the IV from in and returns a stream that decrypts the rest. A wrong password is not
	 * detected here; it yields garbage.
	 */
	public static InputStream createInputStream(InputStream in, String passwd) throws Exception
	{
		byte[] iv = new byte[IVLEN];
		new DataInputStream(in).readFully(iv);
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, passwd, iv));
	}

	private static Cipher cipher(int mode, String passwd, byte[] iv) throws Exception
	{
		// The JCE classes keep all of Bouncy Castle in one jar, whichever bcprov comes first on
		// the classpath (iText brings in bcprov-jdk14); mixing the jars' signed packages fails.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(passwd.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("Twofish/CFB/NoPadding", new BouncyCastleProvider());
		c.init(mode, new SecretKeySpec(key, "Twofish"), new IvParameterSpec(iv));
		return c;
	}
}

// Working replacement for the maker's crypto library, which no registry serves:
// only the members that SecureHttpServletResponse_WebLogic calls, done by BouncyCastle's provider.
package com.initech.core.crypto;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class INICipher {
	static final BouncyCastleProvider BC = new BouncyCastleProvider();

	// alg is a transformation such as "SEED/CBC/PKCS5Padding"; the provider name is not used.
	public static SecretKey Symmetric_makeSessionKey(byte[] key, String alg, String provider) throws Exception {
		SecretKey sk = new SecretKeySpec(key, alg.split("/")[0]);
		Cipher.getInstance(alg, BC).init(Cipher.ENCRYPT_MODE, sk); // throws on a wrong key length or an unknown alg
		return sk;
	}

	public static byte[] Symmetric_encrypt(Key key, byte[] iv, String alg, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(alg, BC);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}

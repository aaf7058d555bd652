// Working replacement for the maker's crypto library, which no registry serves:
// only the member that SecureHttpServletResponse_WebLogic calls, done by BouncyCastle's provider.
package com.initech.core.crypto;

import java.security.MessageDigest;

public class INIMessageDigest {
	// alg is a name such as "SHA256"
	public static byte[] doDigest(byte[] data, String alg) throws Exception {
		return MessageDigest.getInstance(alg, INICipher.BC).digest(data);
	}
}

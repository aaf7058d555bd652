// Working replacement for the maker's crypto library, which no registry serves:
// only the member that SecureHttpServletResponse_WebLogic calls, done by the JDK's SecureRandom.
package com.initech.core.crypto;

import java.security.SecureRandom;

public class INISecureRandom {
	private final SecureRandom random = new SecureRandom();

	public byte[] doSecureRandom(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}
}

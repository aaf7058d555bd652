// Working replacement for the maker's Base64 utility, which no registry serves:
// only the members that SecureHttpServletResponse_WebLogic calls, done by the JDK's Base64.
package com.initech.core.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Util {
	// The text is broken into lines with the system line separator, as makeJavaScript splits it on that.
	public static byte[] encode(byte[] data) throws IOException {
		return Base64.getMimeEncoder(64, System.getProperty("line.separator").getBytes()).encode(data);
	}

	// Line breaks are accepted.
	public static byte[] decode(byte[] data) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}

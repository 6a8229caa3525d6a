/*
 * Stand-in for the kObjects Base64 library, which no package registry serves: the two calls that
 * comms/NodeJsGwHandler makes, handed on to java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Characters outside the Base64 alphabet (such as the '\0' padding of a read buffer) are skipped. */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text.replaceAll("[^A-Za-z0-9+/=]", ""));
	}
}

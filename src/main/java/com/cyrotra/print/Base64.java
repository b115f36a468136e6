/*
 * Wraps the JDK's standard Base64 encoder and decoder as byte-array and String helpers.
 */
package com.cyrotra.print;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}

}

package com.zalnoren.util.encode;

/**
 * Base64 decoding, as HTTP Basic credentials need it.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param data
	 *            Base64 encoded bytes
	 * @return the decoded bytes
	 */
	public static byte[] decode(final byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}

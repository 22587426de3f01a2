package com.draradex.locationengine.lib.util;

/**
 * Decode buffer for Base64Decoder. state 0..5 is the position in the quantum, 6 a failed decode;
 * bits holds the pending input bits.
 */
final class Base64DecodeBuffer extends DecodeBuffer {
	/**
	 * Lookup by byte value: 0..63 for the standard alphabet, -1 for whitespace, -2 for '=' and
	 * -3 for anything else.
	 */
	private static final int[] TABLE = new int[256];

	static {
		java.util.Arrays.fill(TABLE, -3);
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int i = 0; i < 64; i++)
			TABLE[alphabet.charAt(i)] = i;
		TABLE[' '] = TABLE['\t'] = TABLE['\r'] = TABLE['\n'] = -1;
		TABLE['='] = -2;
	}

	public int state;

	public int bits;

	public int[] table = TABLE;

	public Base64DecodeBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
}

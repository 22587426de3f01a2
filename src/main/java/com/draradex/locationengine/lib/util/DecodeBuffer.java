package com.draradex.locationengine.lib.util;

/**
 * length counts the valid bytes from index 0 and never exceeds buffer.length.
 */
abstract class DecodeBuffer {
	/**
	 * All decode buffers ultimately contain this buffer.  Decode results will be
	 * written into this buffer.  The amount of data in the buffer is indicated
	 * by the 'length' variable.
	 */
	public byte[] buffer;

	/**
	 * The number of valid bytes in the buffer.
	 */
	public int length;
}

package com.draradex.locationengine.lib.util;

/** Decodes base-64 text into bytes. */
public class Base64Decoder {
	/**
	 * Base64Decoder only has static members, so it is never instantiated.
	 */
	private Base64Decoder() {
	}


	/**
	 * Decodes a base-64 encoded string into a byte array.
	 * @throw IllegalArgumentException if string is not valid base-64
	 * @arg s is the string holding the base 64 data.
	 * @return byte[] holding the decoded binary data.
	 */
	public static byte[] decode(String s) {
		byte[] chars = s.getBytes();
		int offset = 0;
		int length = chars.length;

		// prepare decode buffer to be large enough to hold the result
		Base64DecodeBuffer decoder = new Base64DecodeBuffer(new byte[(length*3)/4]);

		if (!internalDecode(chars, offset, length, decoder))
			throw new IllegalArgumentException("bad base-64");

		byte[] result = null;

		// When the output fills the whole buffer it is returned without a copy. For example, 8
		// characters with no padding fill all 6 bytes.
		if (decoder.length == decoder.buffer.length)
			result = decoder.buffer;
		else {
			result = new byte[decoder.length];
			System.arraycopy(decoder.buffer, 0, result, 0, decoder.length);
		}

		return result;
	}

	/**
	 * Decodes base-64 encoded character array in a byte array, output to the given buffer.
	 * @arg chars is the string of characters holding the base 64 data.
	 * @arg offset is the index of the first input character to convert.
	 * @arg length is the number of input characters to convert.
	 * @arg buffer holds the converted bytes.  If the destination, starting at the
	 * offset for the number of byte required, is at least 3/4 as large of the input
	 * then no bounds are checked when writing to the destination.
	 * @return false if the input is not valid base-64.
	 */
	private static boolean internalDecode(final byte[] chars, int offset, int length, Base64DecodeBuffer buffer) {
		// State 6 marks a failed decode. It sticks, so a buffer that failed once fails on every
		// later call.
		if (buffer.state == 6)
			return false;

		// set up some local variables for faster access
		int state = buffer.state;
		int bits = buffer.bits;
		byte[] dest = buffer.buffer;
		int[] lookup = buffer.table;
		int dpos = 0;

		// convert until no more bytes or an invalid character is found
		int value;

		int limit = offset + length;
		boolean fast = true;

		while (offset < limit) {
			if (state == 0) {
				// Tight triads loop, try to use to consume as many four-byte groups
				// at once.  Breaks when trouble is likely.  4 bytes in = 3 bytes out.

				// pre-adjust length so that fast never trips over length
				// boundary, Uses two conditionals per decoded quantum.
				fast = (offset + 4) <= limit;

				while (fast) {
					// Lookup entries are negative for '=', skippable and invalid characters. The
					// OR therefore turns negative if any of the four is not a data character, and
					// the slow path below handles that group.
					bits = (lookup[chars[offset] & 0xff] << 18) |
						(lookup[chars[offset+1] & 0xff] << 12) |
						(lookup[chars[offset+2] & 0xff] << 6) |
						(lookup[chars[offset+3] & 0xff] << 0);

					if (bits >= 0) {
						dest[dpos+2] = (byte)bits;
						dest[dpos+1] = (byte)(bits >> 8);
						dest[dpos] = (byte)(bits >> 16);
						dpos += 3;
						offset += 4;

						fast = (offset + 4) <= limit;
					}
					else
						break;
				}

				if (offset >= limit)
					break;
			}

			// In the slow path, -1 marks a skippable character, -2 marks '=', and any other
			// negative value is invalid.
			value = lookup[chars[offset++] & 0xff];

			switch (state) {
			case 0:
				// first quantum byte, anything but a skippable character fails
				if (value < 0) {
					if (value != -1) {
						buffer.state = 6;
						return false;
					}
				} else {
					bits = value;
					state++;
				}
				break;

			case 1:
				// second quantum byte, once first byte ok can't accept '='s
				if (value < 0) {
					if (value != -1) {
						buffer.state = 6;
						return false;
					}
				} else {
					bits = (bits << 6) | value;
					state++;
				}
				break;

			case 2:
				// third quantum byte, '=' here ends the data
				if (value < 0) {
					if (value == -2) {
						// '=' ends the input, write the one remaining byte
						dest[dpos] = (byte)(bits >> 4);
						// Two characters give 12 bits. The top 8 form the byte and the low 4 are
						// padding. State 4 then requires a second '='.
						state = 4;
						dpos++;
					} else if (value != -1) {
						buffer.state = 6;
						return false;
					}
				} else {
					bits = (bits << 6) | value;
					state++;
				}
				break;

			case 3:
				// fourth byte of the quantum:  ok to write buffered output
				if (value < 0) {
					if (value == -2) {
						// '=' ends the input, write the two remaining bytes
						dest[dpos+1] = (byte)(bits >> 2);
						// Three characters give 18 bits. bits >> 10 is the first byte, bits >> 2
						// the second, and the low 2 bits are padding.
						dest[dpos] = (byte)(bits >> 10);
						dpos += 2;
						// After state 5 only skippable characters may follow.
						state = 5;
					} else {
						if (value != -1) {
							buffer.state = 6;
							return false;
						}
					}
				} else {
					bits = (bits << 6) | value;
					dest[dpos+2] = (byte)bits;
					dest[dpos+1] = (byte)(bits >> 8);
					dest[dpos] = (byte)(bits >> 16);

					dpos = dpos + 3;
					state = 0;
				}
				break;

			case 4:
				// should see second '=', freak out if anything else
				if (value < 0) {
					if (value == -2) {
						state++;
					} else if (value != -1) {
						buffer.state = 6;
						return false;
					}
				} else {
					// can't have data after '='
					buffer.state = 6;
					return false;
				}
				break;

			case 5:
				// end of base-64 data:  can't have anything after '='s
				if (value != -1) {
					buffer.state = 6;
					return false;
				}
				break;

			default:
				break;
			}
		}

		// if run out of data before seeing all of the expected base 64 then
		// unless expected end of input, bail out
		switch (state) {
		case 1:
			// only one character of the quantum seen, bad data
			buffer.state = 6;
			return false;

		case 2:
			// for decoding only one character, maybe ok
			dest[dpos++] = (byte)(bits >> 4);
			break;

		case 3:
			// three characters seen, write the two remaining bytes
			dest[dpos++] = (byte)(bits >> 10);
			dest[dpos++] = (byte)(bits >> 2);
			break;

		case 4:
			// one '=' seen, insufficient data, bail out
			buffer.state = 6;
			return false;

		default:
			break;
		}

		// save state in buffers so decode can be resumed later
		buffer.state = state;
		// At most 3 bytes are written per 4 input characters, so the (length*3)/4 buffer from
		// decode always fits.
		buffer.length = dpos;
		return true;
	}
}

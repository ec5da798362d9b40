/*
 * Decodes and encodes Base64 over a byte range by sizing an output buffer and passing it to
 * Base64Decoder or Base64Encoder, whose flags control padding and line breaks.
 */
package com.ralrolor.mobihelp.util;

import java.io.UnsupportedEncodingException;

public class Base64 {
	private Base64() { }

	public static byte[] decode(String str, int flags) {
		// getBytes uses the platform's default charset.
		return decode(str.getBytes(), flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		return decode(input, 0, input.length, flags);
	}

	public static byte[] decode(byte[] input, int offset, int len, int flags) {
		// len*3/4 is an upper bound, since four input chars give at most three bytes. Padding
		// leaves the output shorter: 4 chars ending in == fill 1 of 3 bytes, and the result is
		// trimmed to decoder.op.
		Base64Decoder decoder = new Base64Decoder(flags, new byte[len*3/4]);

		if (!decoder.process(input, offset, len, true)) {
			throw new IllegalArgumentException("bad base-64");
		}

		if (decoder.op == decoder.output.length) {
			return decoder.output;
		} else {
			byte[] temp = new byte[decoder.op];
			System.arraycopy(decoder.output, 0, temp, 0, decoder.op);
			return temp;
		}
	}

	public static byte[] encode(byte[] input, int flags) {
		return encode(input, 0, input.length, flags);
	}

	public static byte[] encode(byte[] input, int offset, int len, int flags) {
		Base64Encoder encoder = new Base64Encoder(flags, null);

		// Exact output size. For len 5, 5/3*4 = 4; adding 4 with padding gives 8, adding 3 without
		// gives 7. Line breaks add one terminator (two with CR) per started block of 57 input
		// bytes, so len 100 adds 2 or 4.
		int output_len = len / 3 * 4;

		if (encoder.do_padding) {
			if (len % 3 > 0) {
				output_len += 4;
			}
		} else {
			switch (len % 3) {
				case 0: break;
				case 1: output_len += 2; break;
				case 2: output_len += 3; break;
			}
		}

		if (encoder.do_newline && len > 0) {
			output_len += (((len-1) / 57) + 1) *
					(encoder.do_cr ? 2 : 1);
		}

		encoder.output = new byte[output_len];
		encoder.process(input, offset, len, true);

		assert encoder.op == output_len;

		return encoder.output;
	}

	public static String encodeToString(byte[] input, int flags) {
		try {
			return new String(encode(input, flags), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}

package com.ralrolor.mobihelp.util;

/**
 * Base64 encoder behind Base64.encode. The whole input is expected in one process call with
 * finish set; output must already be sized by the caller.
 */
public class Base64Encoder {

	// Flags, shared with Base64Decoder.
	public static final int NO_PADDING = 1;
	public static final int NO_WRAP = 2;
	public static final int CRLF = 4;
	public static final int URL_SAFE = 8;

	// 19 groups of 3 input bytes make one 76-character line.
	private static final int LINE_GROUPS = 19;

	private static final byte[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private static final byte[] URL_SAFE_ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

	public byte[] output;
	public int op;
	final boolean do_padding;
	final boolean do_newline;
	final boolean do_cr;
	private final byte[] alphabet;

	public Base64Encoder(int flags, byte[] output) {
		this.output = output;
		do_padding = (flags & NO_PADDING) == 0;
		do_newline = (flags & NO_WRAP) == 0;
		do_cr = (flags & CRLF) != 0;
		alphabet = (flags & URL_SAFE) == 0 ? ALPHABET : URL_SAFE_ALPHABET;
	}

	private void newline() {
		if (do_cr) {
			output[op++] = '\r';
		}
		output[op++] = '\n';
	}

	public boolean process(byte[] input, int offset, int len, boolean finish) {
		int p = offset;
		int end = offset + len;
		int lineGroups = 0;
		while (end - p >= 3) {
			int v = ((input[p] & 0xff) << 16) | ((input[p + 1] & 0xff) << 8) | (input[p + 2] & 0xff);
			p += 3;
			output[op++] = alphabet[(v >> 18) & 0x3f];
			output[op++] = alphabet[(v >> 12) & 0x3f];
			output[op++] = alphabet[(v >> 6) & 0x3f];
			output[op++] = alphabet[v & 0x3f];
			if (do_newline && ++lineGroups == LINE_GROUPS) {
				newline();
				lineGroups = 0;
			}
		}
		if (finish) {
			int rest = end - p;
			if (rest > 0) {
				int v = (input[p] & 0xff) << 16;
				if (rest == 2) {
					v |= (input[p + 1] & 0xff) << 8;
				}
				output[op++] = alphabet[(v >> 18) & 0x3f];
				output[op++] = alphabet[(v >> 12) & 0x3f];
				if (rest == 2) {
					output[op++] = alphabet[(v >> 6) & 0x3f];
				} else if (do_padding) {
					output[op++] = '=';
				}
				if (do_padding) {
					output[op++] = '=';
				}
				lineGroups++;
			}
			// The last line also ends with a line break.
			if (do_newline && lineGroups > 0) {
				newline();
			}
		}
		return true;
	}
}

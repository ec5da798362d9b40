package com.ralrolor.mobihelp.util;

/**
 * Base64 decoder behind Base64.decode. Reads both the standard and the URL-safe alphabet, skips
 * line breaks and spaces, and stops at the first '='. The whole input is expected in one process
 * call with finish set.
 */
public class Base64Decoder {

	public byte[] output;
	public int op;

	public Base64Decoder(int flags, byte[] output) {
		this.output = output;
	}

	private static int valueOf(int c) {
		if (c >= 'A' && c <= 'Z') return c - 'A';
		if (c >= 'a' && c <= 'z') return c - 'a' + 26;
		if (c >= '0' && c <= '9') return c - '0' + 52;
		if (c == '+' || c == '-') return 62;
		if (c == '/' || c == '_') return 63;
		return -1;
	}

	/**
	 * Returns false for a character outside the alphabet or a dangling single character.
	 */
	public boolean process(byte[] input, int offset, int len, boolean finish) {
		int bits = 0;
		int count = 0;
		for (int i = offset; i < offset + len; i++) {
			int c = input[i] & 0xff;
			if (c == '=') {
				break;
			}
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
				continue;
			}
			int v = valueOf(c);
			if (v < 0) {
				return false;
			}
			bits = (bits << 6) | v;
			if (++count == 4) {
				output[op++] = (byte) (bits >> 16);
				output[op++] = (byte) (bits >> 8);
				output[op++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		if (!finish) {
			return true;
		}
		switch (count) {
			case 1:
				return false;
			case 2:
				output[op++] = (byte) (bits >> 4);
				break;
			case 3:
				output[op++] = (byte) (bits >> 10);
				output[op++] = (byte) (bits >> 2);
				break;
			default:
				break;
		}
		return true;
	}
}

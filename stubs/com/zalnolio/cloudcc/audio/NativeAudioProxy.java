package com.zalnolio.cloudcc.audio;

/**
 * Stands in for the SDK's native (JNI) voice codec, whose library can't be had. A small lossy
 * codec of its own design: each 320-byte frame of 16-bit little-endian PCM (160 samples at 8 kHz)
 * becomes a 32-byte block: the frame's peak as a 2-byte scale, then the means of 40 groups of 4
 * samples, each quantised to 6 bits against that scale and packed 4 to 3 bytes. Decoding
 * interpolates the 40 points back to 160 samples.
 */
public class NativeAudioProxy {

	private static final int FRAME = 320, BLOCK = 32, POINTS = 40;

	/** Encodes whole frames of in[0..inLen) while they fit in out; returns the bytes written. */
	public int Audio_encode_NB(byte[] in, int inLen, byte[] out, int outLen) {
		int frames = Math.min(inLen / FRAME, outLen / BLOCK);
		for (int f = 0; f < frames; f++) {
			int[] p = new int[POINTS];
			int peak = 1;
			for (int k = 0; k < POINTS; k++) {
				int sum = 0;
				for (int j = 0; j < 4; j++) {
					int o = f * FRAME + (k * 4 + j) * 2;
					sum += (short) ((in[o] & 0xff) | (in[o + 1] << 8));
				}
				p[k] = sum / 4;
				peak = Math.max(peak, Math.abs(p[k]));
			}
			int o = f * BLOCK;
			out[o] = (byte) (peak >> 8);
			out[o + 1] = (byte) peak;
			long bits = 0;
			for (int k = 0; k < POINTS; k++) {
				bits = (bits << 6) | (Math.round(p[k] * 31f / peak) + 32);
				if (k % 4 == 3) {
					int b = o + 2 + (k / 4) * 3;
					out[b] = (byte) (bits >> 16);
					out[b + 1] = (byte) (bits >> 8);
					out[b + 2] = (byte) bits;
					bits = 0;
				}
			}
		}
		return frames * BLOCK;
	}

	/** Decodes whole blocks of in[0..inLen) while they fit in out; returns the bytes written. */
	public int Audio_decode_NB(byte[] in, int inLen, byte[] out, int outLen) {
		int frames = Math.min(inLen / BLOCK, outLen / FRAME);
		for (int f = 0; f < frames; f++) {
			int o = f * BLOCK;
			int peak = ((in[o] & 0xff) << 8) | (in[o + 1] & 0xff);
			float[] p = new float[POINTS];
			for (int k = 0; k < POINTS; k++) {
				int b = o + 2 + (k / 4) * 3;
				int bits = ((in[b] & 0xff) << 16) | ((in[b + 1] & 0xff) << 8) | (in[b + 2] & 0xff);
				p[k] = (((bits >> (6 * (3 - k % 4))) & 0x3f) - 32) * peak / 31f;
			}
			for (int i = 0; i < FRAME / 2; i++) {
				float x = Math.max(0, Math.min(POINTS - 1, (i - 1.5f) / 4));
				int k = Math.min((int) x, POINTS - 2);
				int v = Math.round(p[k] + (p[k + 1] - p[k]) * (x - k));
				v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
				out[f * FRAME + i * 2] = (byte) v;
				out[f * FRAME + i * 2 + 1] = (byte) (v >> 8);
			}
		}
		return frames * FRAME;
	}
}

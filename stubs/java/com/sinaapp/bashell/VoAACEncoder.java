/*
 * A plain stand-in for the native AAC encoder (com.sinaapp.bashell.VoAACEncoder, a JNI library that
 * no package serves), written from this project's caller RecordUtil. It does not compress: Enc
 * returns the PCM it is given, framed with an ADTS header when Init asked for ADTS, so the file
 * RecordUtil writes is a sequence of ADTS frames of 16-bit PCM, not real AAC audio.
 */
package com.sinaapp.bashell;

public class VoAACEncoder {

	private static final int[] RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
			16000, 12000, 11025, 8000, 7350 };

	private int rateIndex;
	private int channels;
	private boolean adts;

	public int Init(int sampleRate, int bitRate, short channels, short adts) {
		rateIndex = 11;
		for (int i = 0; i < RATES.length; i++) {
			if (RATES[i] == sampleRate) {
				rateIndex = i;
			}
		}
		this.channels = channels;
		this.adts = adts != 0;
		return 0;
	}

	public byte[] Enc(byte[] pcm) {
		if (!adts) {
			return pcm.clone();
		}
		int length = pcm.length + 7;
		byte[] frame = new byte[length];
		frame[0] = (byte) 0xFF; // sync word
		frame[1] = (byte) 0xF1; // MPEG-4, no CRC
		frame[2] = (byte) ((1 << 6) | (rateIndex << 2) | (channels >> 2)); // AAC LC
		frame[3] = (byte) (((channels & 3) << 6) | (length >> 11));
		frame[4] = (byte) (length >> 3);
		frame[5] = (byte) (((length & 7) << 5) | 0x1F);
		frame[6] = (byte) 0xFC;
		System.arraycopy(pcm, 0, frame, 7, pcm.length);
		return frame;
	}

	public int Uninit() {
		return 0;
	}
}

/*
 * Holds the audio transfer mode as one of three int constants, defaulting to WAN TCP; the setter
 * accepts any int.
 */
package com.zalnolio.cloudcc.audio;

public class AudioTransferMode {

	public static final int AUDIO_TRANSFER_MODE_LAN_TCP = 0;

	public static final int AUDIO_TRANSFER_MODE_UDP = 1;

	public static final int AUDIO_TRANSFER_MODE_WAN_TCP = 2;
	private int transferMode = AUDIO_TRANSFER_MODE_WAN_TCP;

	public int getAudioTransferMode() {
		return this.transferMode;
	}

	public synchronized void setAudioTransferMode(int audioTransferMode) {
		this.transferMode = audioTransferMode;
	}
}

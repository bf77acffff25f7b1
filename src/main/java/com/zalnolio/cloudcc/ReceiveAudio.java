package com.zalnolio.cloudcc;

/**
 * audio can receive
 */
public interface ReceiveAudio {

	/**
	 * receive audio data
	 * 
	 * @param data
	 *            audio data
	 */
	void onReceiveAudioData(byte[] data);
}

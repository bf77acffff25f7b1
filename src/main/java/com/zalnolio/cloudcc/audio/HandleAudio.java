/*
 * Callbacks given to the audio threads: one sends captured audio, one plays queued audio.
 */
package com.zalnolio.cloudcc.audio;

public interface HandleAudio {

	public abstract void sendAudio();

	public abstract void playAudio();
}

/*
 * Plays encoded audio as 8000 Hz mono 16-bit PCM: each 32-byte block is decoded by
 * NativeAudioProxy into a 320-byte frame and written to a streaming AudioTrack. play, pause and
 * stop drive the track state, and playEncodeAudioData writes only while it is playing; after
 * release, the next play recreates the track.
 */
package com.zalnolio.cloudcc.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

import com.zalnolio.cloudcc.CCHelperLogger;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class CCAudioTrack {
	/**
	 * Length of one encoded block; CCAudioTrackQueue cuts incoming data into blocks of this size.
	 */
	public static final int ENCODE_BLOCK_LEN = 32;

	private AudioTrack track;
	private NativeAudioProxy decoder;

	private byte[] decodeBuffer;

	private int minBufferSize;

	private CCHelperLogger logger = CCHelperLogger.getInstance();

	/**
	 * One decoded frame: 320 bytes is 160 samples, 20 ms at 8000 Hz mono 16-bit.
	 */
	private int mFrameSize = 320;

	public CCAudioTrack() {
		initTrack();
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private void initTrack() {
		minBufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		track = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
				AudioTrack.MODE_STREAM);

		decodeBuffer = new byte[mFrameSize];
		decoder = new NativeAudioProxy();

	}

	private boolean checkTrack() {
		if (track == null) {
			track = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
					AudioTrack.MODE_STREAM);
		}
		if (AudioTrack.STATE_INITIALIZED == track.getState()) {
			return true;
		}
		return false;
	}

	public boolean isPlaying() {
		return ((track != null) && AudioTrack.PLAYSTATE_PLAYING == track
				.getPlayState());
	}

	public boolean isPaused() {
		return ((track != null) && AudioTrack.PLAYSTATE_PAUSED == track
				.getPlayState());
	}

	public void play() {
		if (checkTrack() && !isPlaying()) {
			track.play();
		}
	}

	public void stop() {
		if (track != null) {
			track.stop();
		}
	}

	public void pause() {
		if (checkTrack() && isPlaying()) {
			track.pause();
		}
	}

	public synchronized void release() {
		if (track != null) {
			track.release();
			track = null;
		}
	}

	/**
	 * Always decodes exactly ENCODE_BLOCK_LEN bytes, so callers pass whole 32-byte blocks; the
	 * clone keeps the returned frame separate from the shared decodeBuffer.
	 */
	private byte[] decodeAudio(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}

		decoder.Audio_decode_NB(data, ENCODE_BLOCK_LEN, decodeBuffer,
				mFrameSize);

		return decodeBuffer.clone();
	}

	/**
	 * A block passed while the track is not playing is dropped without being decoded.
	 */
	public  synchronized void playEncodeAudioData(byte data[]) {
		logger.d("playEncodeAudioData");
		if (isPlaying()) {
			logger.d("playEncodeAudioData is playing");
			byte[] audio = decodeAudio(data);
			if (audio != null) {
				if (audio.length == 0) {
					return;
				}
				track.write(audio, 0, audio.length);
				track.flush();
			}
		}
	}

}

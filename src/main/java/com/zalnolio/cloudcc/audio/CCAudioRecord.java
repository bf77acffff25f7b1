/*
 * Captures 16-bit PCM at 8000 Hz from the microphone and encodes it through NativeAudioProxy. The
 * constructor builds the AudioRecord and buffers; startRecord and stopRecord switch capture on and
 * off, and getEncodeData blocks until a full buffer is read, then returns the encoded bytes. After
 * releaseRecord, the next startRecord creates a fresh device through checkRecorder.
 */
package com.zalnolio.cloudcc.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.zalnolio.cloudcc.CCHelperLogger;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class CCAudioRecord {

	private AudioRecord recorder;
	private NativeAudioProxy encoder;

	private byte[] recordBuffer;
	private byte[] encodeBuffer;

	private int minBufferSize;
	private int bufferSize;

	private CCHelperLogger logger = CCHelperLogger.getInstance();

	/**
	 * The capture buffer holds eight of these frames: 8 * 320 = 2560 bytes per read.
	 */
	private int mFrameSize = 320;
	/**
	 * The encode output buffer is 8 * 32 = 256 bytes.
	 */
	private int encodeBlockLen = 32;

	public CCAudioRecord() {
		initRecorder();
	}

	private void initRecorder() {
		minBufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT);
		logger.e("mRecordMinBufferSize is " + minBufferSize);

		// The device buffer is raised to at least 2560 bytes; a platform minimum above that is
		// kept and only logged.
		if (minBufferSize < mFrameSize * 8) {
			minBufferSize = mFrameSize * 8;
		} else {
			logger.e("mRecordMinBufferSize is error " + minBufferSize);
		}

		bufferSize = mFrameSize * 8;

		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

		recordBuffer = new byte[this.bufferSize];

		encodeBuffer = new byte[encodeBlockLen * 8];

		encoder = new NativeAudioProxy();
	}

	/**
	 * Recreates the recorder after releaseRecord and reports whether it initialized; startRecord
	 * does nothing when it did not.
	 */
	private boolean checkRecorder() {
		if (recorder == null) {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
		}

		if (AudioRecord.STATE_INITIALIZED == recorder.getState()) {
			return true;
		}
		return false;
	}

	public boolean isRecording() {
		return ((recorder != null) && AudioRecord.RECORDSTATE_RECORDING == recorder
				.getRecordingState());
	}

	public void startRecord() {
		if (checkRecorder() && !isRecording()) {
			recorder.startRecording();
		}
	}

	public void stopRecord() {
		if (isRecording() && recorder != null) {
			recorder.stop();
		}
	}

	public synchronized void releaseRecord() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Returns null when not recording, on a read error, on interrupt, when capture stopped before
	 * a full 2560-byte read, or when the encoder reports no output; otherwise a new array of
	 * exactly the encoded length.
	 */
	public synchronized byte[] getEncodeData() {
		if (!isRecording()) {
			return null;
		}

		// keep reading until a full frame buffer has been captured
		int sizeRead = 0;
		while (isRecording()) {
			sizeRead = recorder.read(recordBuffer, 0, bufferSize);
			if (sizeRead < 0) {
				return null;
			}
			if (sizeRead == bufferSize) {
				break;
			}
			try {
				// A short read is discarded and the buffer is read again from offset 0 after 30
				// ms.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		}
		// Recording stopped before a full read: the buffer holds no whole frame.
		if (sizeRead != bufferSize) {
			return null;
		}

		int size = encoder.Audio_encode_NB(recordBuffer, bufferSize, encodeBuffer,
				encodeBuffer.length);

		if (size < 1) {
			return null;
		}

		// A new array keeps the result from being overwritten by the next call into encodeBuffer.
		byte[] data = new byte[size];
		System.arraycopy(encodeBuffer, 0, data, 0, size);

		return data;
	}

}

/*
 * Singleton that ties microphone capture and speaker playback together: init builds the recorder,
 * track, queue and transfer mode, startAudio launches a send thread and a play thread, and both
 * threads are handed the shared handleAudio object. Encoded microphone frames leave through the
 * registered listener, while received data enters through addAudioData and is drained on the play
 * side. audioMode and voiceOn decide which side runs, and setAudioMode and toggleVoice pause or
 * resume the threads and open or close the devices to match. stop ends threads and devices, and
 * release also frees the devices, so init must run again before reuse.
 */
package com.zalnolio.cloudcc.audio;

import com.zalnolio.cloudcc.CCHelperLogger;
import com.zalnolio.cloudcc.thread.AudioPlayThread;
import com.zalnolio.cloudcc.thread.AudioSendThread;

public class AudioManager {

	private CCAudioRecord audioRecord;
	private CCAudioTrack audioTrack;
	private CCAudioTrackQueue audioTrackQueue;
	private AudioTransferMode transferMode;

	private CCHelperLogger logger = CCHelperLogger.getInstance();

	private AudioSendThread sendThread;
	private AudioPlayThread playThread;

	private static AudioManager instance = null;

	private AudioManager() {
	}

	private OnHandleAudioDataListener listener;

	public void setOnHandleAudioDataListener(OnHandleAudioDataListener listener) {
		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	public interface OnHandleAudioDataListener {
		void onSendAudioData(byte[] data);
	}

	/**
	 * Locking on the class makes the lazy creation happen once even when several threads call at
	 * the same time.
	 */
	public static AudioManager getInstance() {
		synchronized (AudioManager.class) {
			if (instance == null) {
				instance = new AudioManager();
			}
			return instance;
		}
	}

	/**
	 * Must run before the transfer-mode accessors, which use transferMode without a null check.
	 */
	public void init() {
		this.audioRecord = new CCAudioRecord();
		this.audioTrack = new CCAudioTrack();
		this.audioTrackQueue = new CCAudioTrackQueue();
		this.transferMode = new AudioTransferMode();
	}

	/**
	 * Threads and devices are stopped before the native objects are released, and queued playback
	 * blocks are dropped.
	 */
	public void release() {
		stop();
		releaseAudio();
		if (this.audioTrackQueue != null) {
			this.audioTrackQueue.clear();
			this.audioTrackQueue = null;
		}
	}

	public void stop() {
		stopRecording();
		stopTrack();
		stopSendThread();
		stopPlayThread();
	}

	public int getAudioTransferMode() {
		return this.transferMode.getAudioTransferMode();
	}

	public void setAudioTransferMode(int audioTransferMode) {
		this.transferMode.setAudioTransferMode(audioTransferMode);
	}

	/**
	 * Only an actual change calls switchMode; the stored mode also decides how startSendThread and
	 * startPlayThread start their threads later.
	 */
	public void setAudioMode(int audioMode) {
		if (this.audioMode != audioMode) {
			this.audioMode = audioMode;
			switchMode(this.audioMode);
		}
	}

	/**
	 * Each start method first stops any live thread of its kind, so a second call restarts the
	 * threads rather than adding more.
	 */
	public void startAudio() {
		startSendThread();
		startPlayThread();
	}

	public void addAudioData(byte[] data) {
		if (this.audioTrackQueue != null) {
			this.audioTrackQueue.addDataToQueue(data);
		}
	}

	private void releaseAudio() {
		releaseTrack();
		releaseRecorder();
	}

	/**
	 * Defaults to AUDIO_MODE_SEND, so the play thread starts paused unless the mode is changed
	 * first.
	 */
	private int audioMode = 0;
	public static final int AUDIO_MODE_SEND = 0;
	public static final int AUDIO_MODE_PLAY = 1;
	public static final int AUDIO_MODE_SEND_PLAY = 2;

	private boolean voiceOn = true;

	/**
	 * Only the send side reacts, and only in modes that send; in AUDIO_MODE_PLAY the flag is just
	 * stored and applied by a later switchMode or startSendThread.
	 */
	public void toggleVoice(boolean isVoiceOn) {
		voiceOn = isVoiceOn;
		if (voiceOn) {
			if (audioMode == AUDIO_MODE_SEND || audioMode == AUDIO_MODE_SEND_PLAY) {
				resumeSendThread();
			}
		} else {
			if (audioMode == AUDIO_MODE_SEND || audioMode == AUDIO_MODE_SEND_PLAY) {
				pauseSendThread();
			}
		}
	}

	/**
	 * In AUDIO_MODE_PLAY the send thread is paused only when the voice is on, because with the
	 * voice off it is already paused; AUDIO_MODE_SEND_PLAY resumes only threads that are paused
	 * and leaves running ones alone.
	 */
	private void switchMode(int mode) {
		logger.d("switchAudioMode:" + mode);
		switch (mode) {
		case AUDIO_MODE_SEND:
			if (voiceOn) {
				resumeSendThread();
			}

			pausePlayThread();
			break;
		case AUDIO_MODE_PLAY:
			if (voiceOn) {
				pauseSendThread();
			}
			resumePlayThread();
			break;
		case AUDIO_MODE_SEND_PLAY:
			if (sendThread != null && sendThread.isPaused()) {
				if (voiceOn) {
					resumeSendThread();
				}
			}
			if (playThread != null && playThread.isPaused()) {
				resumePlayThread();
			}
			break;

		default:
			break;
		}
	}

	private void startRecording() {
		if (audioRecord != null) {
			audioRecord.startRecord();
		}
	}

	private void stopRecording() {
		if (audioRecord != null) {
			audioRecord.stopRecord();
		}
	}

	private void releaseRecorder() {
		if (audioRecord != null) {
			audioRecord.releaseRecord();
			audioRecord = null;
		}
	}

	private void startSendThread() {
		stopSendThread();
		sendThread = new AudioSendThread();
		// In AUDIO_MODE_PLAY, or with the voice off, the microphone stays closed and the thread
		// starts paused.
		if (AudioManager.AUDIO_MODE_PLAY != this.audioMode && voiceOn) {
			startRecording();
		} else {
			sendThread.pauseWork();
		}
		sendThread.setHandleAudio(handleAudio);
		sendThread.start();
	}

	/**
	 * The field is cleared only when the thread was alive; interrupt wakes it from any blocking
	 * sleep or wait so it can act on halt.
	 */
	private void stopSendThread() {
		if (sendThread != null && sendThread.isAlive()) {
			sendThread.setHandleAudio(null);
			sendThread.halt();
			sendThread.interrupt();
			sendThread = null;
		}
	}

	/**
	 * Stopping the microphone first makes a getEncodeData call in progress leave its read loop and
	 * return null instead of blocking; the log lines time each step.
	 */
	private void pauseSendThread() {
		if (sendThread != null && sendThread.isAlive()) {
			logger.d("pauseAudioSendThread start->" + System.currentTimeMillis());
			stopRecording();
			logger.d("pauseAudioSendThread start1->" + System.currentTimeMillis());
			sendThread.pauseWork();
			logger.d("pauseAudioSendThread start2->" + System.currentTimeMillis());
			sendThread.interrupt();
			logger.d("pauseAudioSendThread end->" + System.currentTimeMillis());
		}
	}

	private void resumeSendThread() {
		if (sendThread != null && sendThread.isAlive()) {
			startRecording();
			sendThread.resumeWork();
		}
	}

	/**
	 * Both threads get this handler: sendAudio pulls one encoded frame from the recorder and
	 * passes it to the listener, playAudio takes one queued block and plays it.
	 */
	private HandleAudio handleAudio = new HandleAudio() {

		@Override
		public void sendAudio() {
			// Fields are copied into locals so a concurrent release that nulls them cannot cause a
			// null dereference between the check and the use.
			CCAudioRecord record = audioRecord;
			if (record != null && record.isRecording()) {
				byte[] data = record.getEncodeData();
				if (data != null) {
					if (data.length == 0) {
						return;
					}
					if (listener != null) {
						listener.onSendAudioData(data);
					}
				}
			}
		}

		@Override
		public void playAudio() {
			CCAudioTrackQueue queue = audioTrackQueue;
			CCAudioTrack track = audioTrack;
			if (queue != null) {
				if (!queue.isEmpty()) {
					// The block is removed even when the track is not playing, so data that
					// arrives while playback is stopped is discarded rather than kept.
					byte[] data = queue.removeFirst();
					if (track != null && track.isPlaying()) {
						track.playEncodeAudioData(data);
					}
				}
			}
		}
	};

	/**
	 * Clearing the queue first drops blocks gathered while playback was stopped, so playback
	 * resumes with fresh data.
	 */
	private void startTrack() {
		if (this.audioTrackQueue != null) {
			this.audioTrackQueue.clear();
		}
		if (this.audioTrack != null) {
			this.audioTrack.play();
		}
	}

	private void stopTrack() {
		if (this.audioTrack != null) {
			this.audioTrack.stop();
		}
	}

	private void releaseTrack() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * The track is opened in every mode except AUDIO_MODE_SEND; in send-only mode the thread
	 * starts paused.
	 */
	private void startPlayThread() {
		stopPlayThread();
		playThread = new AudioPlayThread();
		if (AudioManager.AUDIO_MODE_SEND != this.audioMode) {
			startTrack();
		} else {
			playThread.pauseWork();
		}
		playThread.setHandleAudio(handleAudio);
		playThread.start();
	}

	private void stopPlayThread() {
		if (playThread != null && playThread.isAlive()) {
			playThread.setHandleAudio(null);
			playThread.halt();
			playThread.interrupt();
			playThread = null;
		}
	}

	/**
	 * Mirrors pauseSendThread: the speaker is stopped before the thread is paused and interrupted.
	 */
	private void pausePlayThread() {
		if (playThread != null && playThread.isAlive()) {
			stopTrack();
			playThread.pauseWork();
			playThread.interrupt();
		}
	}

	private void resumePlayThread() {
		if (playThread != null && playThread.isAlive()) {
			logger.d("resumeAudioPlayThread:" + System.currentTimeMillis());
			startTrack();
			playThread.resumeWork();
		}
	}
}

/*
 * Buffers received encoded audio as 32-byte blocks in a synchronized FIFO list capped at 16
 * blocks; addDataToQueue fills it and the play side drains it with removeFirst.
 */
package com.zalnolio.cloudcc.audio;

import com.zalnolio.cloudcc.CCHelperLogger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CCAudioTrackQueue {
	private List<byte[]> queue;

	public CCAudioTrackQueue() {
		queue = Collections.synchronizedList(new LinkedList<byte[]>());
	}

	private CCHelperLogger logger = CCHelperLogger.getInstance();

	public void addDataToQueue(byte data[]) {
		if (data == null || data.length == 0) {
			return;
		}

		// split the data into fixed-size encoded blocks; the oldest block is dropped once 16 are queued
		int count = data.length / CCAudioTrack.ENCODE_BLOCK_LEN;
		for (int i = 0; i < count; i++) {
			byte[] block = new byte[CCAudioTrack.ENCODE_BLOCK_LEN];
			System.arraycopy(data, i * CCAudioTrack.ENCODE_BLOCK_LEN, block, 0,
					CCAudioTrack.ENCODE_BLOCK_LEN);

			if (queue.size() >= 16) {
				logger.d("skip received it!!!!");
				try {
					queue.remove(0);
				} catch (Exception e) {
					e.printStackTrace();
					logger.e("mTrackQueue removeFirst Error");
				}
			}
			queue.add(block);
		}
	}

	/**
	 * Returns null when the queue is empty.
	 */
	public byte[] removeFirst() {
		if (!queue.isEmpty()) {
			return queue.remove(0);
		}
		return null;
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public void clear() {
		queue.clear();
	}
}

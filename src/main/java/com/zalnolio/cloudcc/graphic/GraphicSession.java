package com.zalnolio.cloudcc.graphic;

/**
 * What one screen-sharing session holds: the scale the server asked for, the largest frame in bytes
 * (0 or less: no limit) and whether the floating view's video button is paused.
 */
public class GraphicSession {
	final int scale;
	final int maxSize;
	volatile boolean paused = false;

	GraphicSession(int scale, int maxSize) {
		this.scale = scale;
		this.maxSize = maxSize;
	}
}

package com.zalnolio.cloudcc.graphic;

import android.graphics.Bitmap;

import com.zalnolio.cloudcc.CCHelperActivityManager;
import com.zalnolio.cloudcc.CCHelperLogger;

import java.io.ByteArrayOutputStream;

/**
 * Takes the screen shot, scales it by the session's scale and sends it as a JPEG frame of at most
 * the session's frame size. Called on the graphic send thread.
 */
public class GraphicHandle {
	private CCHelperLogger logger = CCHelperLogger.getInstance();
	private CCHelperGraphicConnector connector;
	private GraphicSession session;
	private volatile boolean stopped = false;

	public GraphicHandle(CCHelperGraphicConnector connector, GraphicSession session) {
		this.connector = connector;
		this.session = session;
	}

	public void start() {
		if (stopped || session.paused) {
			return;
		}
		Bitmap screen = CCHelperActivityManager.getInstance().getScreenShot();
		if (screen == null) {
			return;
		}
		if (session.scale > 1) {
			screen = Bitmap.createScaledBitmap(screen, Math.max(1, screen.getWidth() / session.scale),
					Math.max(1, screen.getHeight() / session.scale), true);
		}
		// Lowers the quality until the frame fits; a frame that does not fit even then is dropped.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int quality = 90; quality > 0; quality -= 20) {
			out.reset();
			screen.compress(Bitmap.CompressFormat.JPEG, quality, out);
			if (session.maxSize <= 0 || out.size() <= session.maxSize) {
				if (!stopped) {
					connector.sendFrame(out.toByteArray());
				}
				return;
			}
		}
		logger.e("frame larger than " + session.maxSize);
	}

	public void stop() {
		stopped = true;
	}
}

package com.zalnolio.cloudcc;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.InfoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Base for TCP connections. Connecting runs on an AsyncTask and writes run on a HandlerThread;
 * reads run on whatever thread calls receiveCommand.
 */
public abstract class Connector {

	protected Socket socket;

	protected DataOutputStream outputStream;

	protected DataInputStream inputStream;

	protected HandlerThread sendThread;

	protected SendHandler sendHandler;

	protected CCHelperLogger logger = CCHelperLogger.getInstance();

	protected boolean released = false;

	public Connector() {
	}

	/**
	 * Connect to specific ip and port.
	 * 
	 * @param ip
	 *            address to connect to
	 * @param port
	 *            port to connect to
	 */
	public void connect(String ip, int port) {
		// An invalid address is only logged. onConnectStatus is not called, so the subclass hears
		// nothing.
		if (!TextUtils.isEmpty(ip) && InfoUtil.isAvailableIp(ip)) {
			logger.d("start connect task");
			released = false;
			new ConnectTask().execute(ip, String.valueOf(port));
		} else {
			logger.e("Ip address is invalid!");
		}
	}

	/**
	 * Release sockets and sendThread, if there is any.
	 */
	public void release() {
		// Locks the same monitor as SendHandler, so streams are never closed in the middle of a
		// write.
		synchronized (this) {
			released = true;
			if (sendThread != null) {
				sendThread.quit();
				sendThread = null;
			}
			sendHandler = null;

			try {
				if (socket != null) {
					socket.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			socket = null;
			outputStream = null;
			inputStream = null;
		}
	}

	/**
	 * Queues the bytes for writing on the send thread.
	 * 
	 * @param obj
	 *            bytes to send
	 */
	protected void sendBytes(byte[] obj) {
		// Before a connect succeeds or after release there is no handler, and the bytes are
		// dropped silently.
		if (sendHandler != null) {
			Message message = sendHandler.obtainMessage();
			message.obj = obj;
			message.sendToTarget();
		}
	}

	/**
	 * byte[0-1] 消息类型, byte[2-5] 消息体长度, 消息体
	 */
	protected void sendMessage(int type, byte[] body) {
		byte[] msgBuffer = new byte[6 + body.length];
		System.arraycopy(InfoUtil.shortToBytes((short) type), 0, msgBuffer, 0, 2);
		System.arraycopy(InfoUtil.intToBytes(body.length), 0, msgBuffer, 2, 4);
		System.arraycopy(body, 0, msgBuffer, 6, body.length);
		sendBytes(msgBuffer);
	}

	/**
	 * Passes the input stream to onReceive(); on failure reports status 1
	 * and rethrows.
	 * 
	 * @throws IOException
	 *             when reading fails
	 */
	public void receiveCommand() throws IOException {
		logger.d("Thread " + Thread.currentThread().getName()
				+ " receiveCommand!");
		InputStream is = inputStream;
		if (is != null) {
			try {
				onReceive(is);
			} catch (IOException e) {
				e.printStackTrace();
				// Status 1 is reported before the exception reaches the caller, only while the stream
				// that failed is still this connector's: release() and a reconnect replace it.
				synchronized (this) {
					if (!released && is == inputStream) {
						onConnectStatus(1);
					}
				}
				throw e;
			}
		}
	}

	/**
	 * Reads exactly len bytes from the stream into b.
	 * 
	 * @param is
	 *            stream to read from
	 * @param b
	 *            target buffer
	 * @param len
	 *            number of bytes to read
	 * @return true once all bytes are read
	 * @throws IOException
	 *             when the stream ends or reading fails
	 */
	protected boolean readFully(final InputStream is, final byte[] b,
			final int len) throws IOException {
		synchronized (is) {
			int remain = len;
			int offset = 0;
			// read() may return fewer bytes than asked, so loop until len bytes are in. With len 0
			// it returns true without reading.
			while (remain > 0) {
				int count = is.read(b, offset, remain);
				logger.d(Thread.currentThread().getName()
						+ ":read byte count->" + count);
				if (count == -1) {
					throw new IOException(
							"Socket connection is disconnected, return -1.");
				} else {
					remain -= count;
					offset += count;
				}
			}
		}
		return true;
	}

	/**
	 * Subclass impl this method to handle connection state: 0 when connected,
	 * 1 when receiving or sending fails, 2 when connecting fails.
	 * 
	 * @param status
	 *            connection status
	 */
	protected abstract void onConnectStatus(final int status);

	/**
	 * Subclass impl this method to handle parsing inputstream.
	 * When connected successfully, you can call receiveCommand() method.
	 * 
	 * @return has received properly or not.
	 */
	protected abstract boolean onReceive(InputStream inputStream)
			throws IOException;

	/**
	 * Connects to the ip and port given by the caller, then creates sendThread
	 * for sending. The result is reported through onConnectStatus(int).
	 */
	private class ConnectTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			return connectSocket(params);
		}

		protected Void connectSocket(String... params) {

			String ip = params[0];
			int port = Integer.valueOf(params[1]);

			// Drops any previous socket and send thread so a reconnect starts clean. This sets
			// released to true, which is cleared again once connected.
			release();

			socket = new Socket();

			InetSocketAddress address = new InetSocketAddress(ip, port);

			try {
				socket.setTcpNoDelay(true);
			} catch (SocketException e1) {
				e1.printStackTrace();
				logger.e("" + e1.getMessage());
			}

			try {

				// 5 s connect timeout. Failure reports status 2 and leaves no send thread.
				socket.connect(address, 5000);
				outputStream = new DataOutputStream(socket.getOutputStream());
				inputStream = new DataInputStream(socket.getInputStream());
			} catch (IOException e) {

				e.printStackTrace();
				onConnectStatus(2);
				return null;
			}

			released = false;

			// release() above always clears sendThread, so each connect gets a new thread.
			if (sendThread == null) {
				sendThread = new HandlerThread("udp_send_thread");
				sendThread.start();
				sendHandler = new SendHandler(sendThread.getLooper());
			}

			onConnectStatus(0);
			logger.d(Connector.this.toString() + ":connect Success!");
			return null;
		}

	}

	protected class SendHandler extends Handler {

		public SendHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			synchronized (Connector.this) {
				byte[] b = (byte[]) message.obj;

				// Null or empty messages are skipped. A write failure reports status 1 but keeps
				// the send thread running.
				if (outputStream != null && b != null && b.length != 0) {
					try {
						logger.d(getClass().getName() + ":sendMessageBySocket");
						if (outputStream != null) {
							outputStream.write(b);
							outputStream.flush();
						}
					} catch (IOException e) {
						e.printStackTrace();
						logger.e("send message exception.");
						onConnectStatus(1);
					}
				}
			}
		}

	}
}

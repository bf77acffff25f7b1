package com.zalnolio.cloudcc.cmd;

import android.content.Context;

import com.zalnolio.cloudcc.CCHelperService;
import com.zalnolio.cloudcc.Connector;
import com.zalnolio.cloudcc.HeartTimer;
import com.zalnolio.cloudcc.R;
import com.zalnolio.cloudcc.message.MessageData;
import com.zalnolio.cloudcc.message.MessageType;
import com.zalnolio.cloudcc.thread.ReceiveThread;
import com.zalnolio.cloudcc.utils.InfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The server's command channel: registers, runs the commands of cc_shell_cmd_list once the server
 * is ready and sends each output (stdout and stderr) in the 2-byte type / 4-byte length frame.
 */
public class CmdManager extends Connector implements HeartTimer.OnHeartTimerListener {

	public static final int CMD_PORT = 8093;

	private Context context;
	private ReceiveThread receiveThread;
	private HeartTimer heartTimer = new HeartTimer(InfoUtil.HEART_TIMER_DELAY, InfoUtil.HEART_TIMER_PERIOD);

	public CmdManager(Context context) {
		this.context = context;
		heartTimer.setOnHeartTimerListener(this);
	}

	public void startCommand(String serverIp) {
		stopCommand();
		connect(serverIp, CMD_PORT);
	}

	public void stopCommand() {
		heartTimer.cancel();
		if (receiveThread != null) {
			receiveThread.halt();
			receiveThread = null;
		}
		release();
	}

	@Override
	public void onSendHeart() {
		sendMessage(MessageType.TYPE_CMD_HEART_BEAT, new byte[0]);
	}

	private byte[] runCommand(String cmd) {
		try {
			Process process = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			process.waitFor();
			return out.toByteArray();
		} catch (Exception e) {
			return String.valueOf(e.getMessage()).getBytes();
		}
	}

	@Override
	protected boolean onReceive(InputStream is) throws IOException {
		byte[] head = new byte[6];
		readFully(is, head, 6);
		int length = InfoUtil.bytesToInt(head, 2);
		readFully(is, new byte[length], length);
		switch (InfoUtil.bytesToShort(head, 0)) {
		case MessageType.TYPE_CMD_RECEIVE_LOG_READY:
			for (String cmd : context.getResources().getStringArray(R.array.cc_shell_cmd_list)) {
				sendMessage(MessageType.TYPE_CMD_SEND_TO_SERVER, runCommand(cmd));
			}
			break;
		case MessageType.TYPE_CMD_RECEIVE_LOG_STOP:
		case MessageType.TYPE_CMD_RECEIVE_LOG_DESTROY:
			stopCommand();
			break;
		}
		return true;
	}

	@Override
	protected void onConnectStatus(int status) {
		// 0 comes on the connect task's thread, 1 on the receive or send thread.
		if (status == 0) {
			sendMessage(MessageType.TYPE_CMD_REGISTER_TO_SERVER, Arrays.copyOf(
					InfoUtil.stringToBytes(CCHelperService.mUserId, MessageData.LENGTH_CLIENT_ID),
					MessageData.LENGTH_CLIENT_ID));
			receiveThread = new ReceiveThread(this);
			receiveThread.setName("CmdReceiveThread");
			receiveThread.start();
			heartTimer.start();
		} else if (!released) {
			stopCommand();
		}
	}
}

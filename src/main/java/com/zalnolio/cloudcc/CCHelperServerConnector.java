/*
 * Builds and parses a length-prefixed binary protocol over the socket that the Connector
 * superclass manages. The send methods pack each frame by hand: a two-byte type, usually a
 * big-endian four-byte length, then the body. onReceive reads one incoming message per call on the
 * reading thread and decodes its fields by type. It never calls the listener directly; each result
 * is posted to the Handler as a Message with a numeric code plus a Bundle, obj or arg1, and the
 * Handler calls the OnServerConnectorListener on its own thread. The codes used by onConnectStatus
 * and the post helpers must match the Handler's switch cases; codes 0 to 2 are not posted anywhere
 * in this class's own code.
 */
package com.zalnolio.cloudcc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.message.MessageType;
import com.zalnolio.cloudcc.utils.DeviceInfo;
import com.zalnolio.cloudcc.utils.InfoUtil;
import com.zalnolio.cloudcc.utils.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class CCHelperServerConnector extends Connector {

	/**
	 * Receives every callback, always on the Handler's thread. Null is allowed: each dispatch case
	 * checks it, and messages that arrive while it is null are dropped, not queued.
	 */
	private OnServerConnectorListener listener;

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs this connector. That thread must have a Looper, and all listener callbacks run on
	 * it, not on the socket reading thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (null != listener) {
					listener.onServerConnected();
				}
				break;
			case 1:
				// The inherited released flag makes the socket exception reach the listener at
				// most once: the first code 1 sets it and later ones are ignored. Nothing in this
				// class clears it again.
				if (null != listener && !released) {
					released = true;
					listener.onServerSocketException();
				}
				break;
			case 2:
				if (null != listener) {
					listener.onServerConnectedFailed();
				}
				break;
			case 3:
				handleLoginMessage(msg);
				break;
			case 4:
				if (null != listener) {
					listener.onServerAudioData((byte[]) msg.obj);
				}
				break;
			case 5:
				if (null != listener) {
					listener.onStartSendAudio();
				}
				break;
			case 6:
				if (null != listener) {
					listener.onStopSendAudio();
				}
				break;
			case 7:
				handleVideoMessage(msg);
				break;
			case 8:
				if (null != listener) {
					listener.onDeviceInfoRequest();
				}
				break;
			case 9:
				if (null != listener) {
					listener.onSatisfactionRequest();
				}
				break;
			case 10:
				if (null != listener) {
					listener.onCmdRequest();
				}
				break;
			case 11:
				if (null != listener) {
					listener.onInputMessage((String) msg.obj);
				}
				break;
			case 12:
				if (null != listener) {
					listener.onProviderNatAddress((String) msg.obj, msg.arg1);
				}
				break;
			case 13:
				if (null != listener) {
					listener.onProviderUdpDetectResult(msg.arg1 == 1);
				}
				break;
			case 14:
				if (null != listener) {
					listener.onProviderLeave();
				}
				break;
			case 15:
				if (null != listener) {
					listener.onFileTransferRequest();
				}
				break;
			case 16:
				if (null != listener) {
					listener.onSwitchProvider();
				}
				break;
			case 17:
				if (null != listener) {
					// arg1 holds the company type that postSwitchCompany widened from a short, so
					// the cast restores it. This case has no break and reaches default, which only
					// breaks.
					listener.onSwitchCompay((short)msg.arg1,(String)msg.obj);
				}
			default:
				break;
			}
		}
	};

	/**
	 * Unpacks the Bundle built by postLoginResult. Optional keys fall back to null or -1, the same
	 * sentinels postLoginResult uses to leave a key out, so a real value of -1 looks the same as
	 * an absent one.
	 */
	private void handleLoginMessage(Message msg) {
		if (msg != null) {
			Bundle b = msg.getData();
			if (b != null) {
				short result = b.getShort("result");
				String provider = null;
				if (b.containsKey(MessageType.BUNDLE_PROVIDER_ID)) {
					provider = b.getString(MessageType.BUNDLE_PROVIDER_ID);
				}

				String providerIp = null;
				if (b.containsKey(MessageType.BUNDLE_PROVIDER_IP)) {
					providerIp = b.getString(MessageType.BUNDLE_PROVIDER_IP);
				}

				short scheme = -1;
				if (b.containsKey("scheme")) {
					scheme = b.getShort("scheme");
				}

				short osType = -1;
				if (b.containsKey("os_type")) {
					osType = b.getShort("os_type");
				}

				if (null != listener) {
					listener.onLoginRespond(result, provider, providerIp,
							scheme, osType);
				}
			}
		}
	}

	/**
	 * Reads the three ints put by postVideoRequest. A missing key would read as 0 through
	 * Bundle.getInt, but postVideoRequest always sets all three.
	 */
	private void handleVideoMessage(Message msg) {
		Bundle b = msg.getData();
		if (b != null) {
			int remote_inputmethod = b.getInt("remote_inputmethod");
			int graphic_scale = b.getInt("graphic_scale");
			int remote_max_size = b.getInt("remote_max_size");
			if (null != listener) {
				listener.onVideoRequest(remote_inputmethod, graphic_scale,
						remote_max_size);
			}
		}
	}

	/**
	 * 设置连接服务器状态回调
	 * 
	 * @param listener
	 *            tcp收到消息处理回调
	 */
	public void setOnServerConnectorListener(OnServerConnectorListener listener) {

		// Passing null clears the listener, so later messages are discarded.
		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	/**
	 * 连接服务器
	 * 
	 */
	public void connectServer(String mHost, int mPort) {
		// Forwards to the inherited connect.
		connect(mHost, mPort);
	}

	/**
	 * 发送登录消息
	 * <p>
	 * byte[0-1] 消息类型
	 * </p>
	 * <p>
	 * byte[2-5] 消息体长度
	 * </p>
	 * 
	 * @param packageName
	 *            包名
	 * @param accountId
	 *            账号
	 * @param model
	 *            机型
	 * @param osVersion
	 *            Android版本号
	 * @param channel
	 *            分类
	 * @param appVersion
	 *            SDK 版本号
	 */
	public void sendLoginMessage(String packageName, String accountId,
			String model, String osVersion, String channel, String appVersion) {

		// Logs every login field in plain text, including the account id.
		logger.d("sendLoginMessage:" + packageName + "/" + accountId + "/"
				+ model + "/" + osVersion + "/" + channel + "/" + appVersion);
		// Returns without sending anything when the package name or the model is empty, because
		// both are written as variable-length fields. The other string arguments go through
		// InfoUtil.stringToBytes with fixed widths.
		if (TextUtils.isEmpty(packageName)) {
			logger.e("PackageName is empty!");
			return;
		} else if (TextUtils.isEmpty(model)) {
			logger.e("model is empty!");
			return;
		}

		// Account, OS version, MAC, SDK version and channel use fixed widths of 32, 32, 18, 32 and
		// 16 bytes. Each arraycopy below copies exactly that many bytes, so stringToBytes must
		// return at least that width.
		byte[] account_id = InfoUtil.stringToBytes(accountId, 32);
		byte[] app_name = null;
		try {
			app_name = packageName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			app_name = packageName.getBytes();
		}

		byte[] machine_name = null;
		try {
			machine_name = model.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			machine_name = model.getBytes();
		}

		byte[] user_id = null;
		// The user id comes from the static CCHelperService.mUserId, not from a parameter. When it
		// is empty it is sent as a zero length with no bytes.
		String userName = CCHelperService.mUserId;
		if (!TextUtil.isEmpty(userName)) {
			try {
				user_id = userName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				user_id = userName.getBytes();
			}
		}
		byte[] os_Version = InfoUtil.stringToBytes(osVersion, 32);
		String macNameString = DeviceInfo.getBTMac();
		byte[] mac = InfoUtil.stringToBytes(macNameString, 18);

		byte[] sdk_version = InfoUtil.stringToBytes(appVersion, 32);

		byte[] classification = InfoUtil.stringToBytes(channel, 16);

		// The 36 fixed bytes are the 6-byte header, 18 bytes of MAC and three 4-byte length
		// fields. Example: a 5-byte model, an 11-byte package and no user id give
		// 32+5+32+32+16+10+11+36 = 174 bytes.
		int nLength = 32 + // 账号
				machine_name.length + // 机型
				32 + // os版本
				32 + // sdk_version
				16 + // class
				10 + // reserve
				app_name.length + // 包名
				36; // 消息头、mac及长度字段

		if (user_id != null)
			nLength += user_id.length;// 用户ID

		byte[] msgBuffer = new byte[nLength];
		msgBuffer[0] = (byte) 11;
		msgBuffer[1] = (byte) 0x01;

		// The length field excludes the 2-byte type and the 4-byte length itself. In the example
		// it is 174 - 6 = 168, written big-endian into bytes 2 to 5.
		int loginContentLen = msgBuffer.length - 2 - 4;

		msgBuffer[2] = (byte) (loginContentLen >> 24);
		msgBuffer[3] = (byte) (loginContentLen >> 16);
		msgBuffer[4] = (byte) (loginContentLen >> 8);
		msgBuffer[5] = (byte) (loginContentLen);

		// The body order is account, OS version, MAC, then length-prefixed model, package and user
		// id, then SDK version and channel. Changing this order or any width breaks the server's
		// parsing.
		int offset = 6;
		System.arraycopy(account_id, 0, msgBuffer, offset, 32);
		offset += 32;
		System.arraycopy(os_Version, 0, msgBuffer, offset, 32);
		offset += 32;
		System.arraycopy(mac, 0, msgBuffer, offset, 18);
		offset += 18;
		int temp = machine_name.length;
		msgBuffer[offset++] = (byte) (temp >> 24);
		msgBuffer[offset++] = (byte) (temp >> 16);
		msgBuffer[offset++] = (byte) (temp >> 8);
		msgBuffer[offset++] = (byte) (temp);
		System.arraycopy(machine_name, 0, msgBuffer, offset, machine_name.length);
		offset += machine_name.length;
		temp = app_name.length;

		msgBuffer[offset++] = (byte) (temp >> 24);
		msgBuffer[offset++] = (byte) (temp >> 16);
		msgBuffer[offset++] = (byte) (temp >> 8);
		msgBuffer[offset++] = (byte) (temp);
		System.arraycopy(app_name, 0, msgBuffer, offset, app_name.length);
		offset += app_name.length;

		if (user_id == null)
			temp = 0;
		else
			temp = user_id.length;

		msgBuffer[offset++] = (byte) (temp >> 24);
		msgBuffer[offset++] = (byte) (temp >> 16);
		msgBuffer[offset++] = (byte) (temp >> 8);
		msgBuffer[offset++] = (byte) (temp);

		if (temp > 0)
			System.arraycopy(user_id, 0, msgBuffer, offset, temp);

		offset += temp;

		System.arraycopy(sdk_version, 0, msgBuffer, offset, 32);
		offset += 32;

		System.arraycopy(classification, 0, msgBuffer, offset, 16);
		offset += 16;

		// The last 10 reserved bytes are only skipped, so they stay zero from the array
		// allocation. offset is now exactly msgBuffer.length.
		offset += 10;
		sendBytes(msgBuffer);
	}

	/**
	 * 发送数据,0号通道
	 * 
	 * @param audioData
	 */
	public void sendAudioRecordData(byte[] audioData) {
		// Empty or null audio is dropped without sending.
		if (audioData == null || audioData.length == 0) {
			return;
		}

		// An outer frame of type 0x0030 wraps an inner frame of type 0x0080 with its own length.
		// For 100 audio bytes the buffer is 112 bytes; the outer length is 106, which is the inner
		// 2-byte type, 4-byte length and 100 bytes of data.
		byte[] msgBuffer = new byte[audioData.length + 12];
		msgBuffer[0] = (byte) 0;
		msgBuffer[1] = (byte) 0x30;

		int length = audioData.length + 6;

		msgBuffer[2] = (byte) (length >> 24);
		msgBuffer[3] = (byte) (length >> 16);
		msgBuffer[4] = (byte) (length >> 8);
		msgBuffer[5] = (byte) (length);

		msgBuffer[6] = (byte) 0;
		msgBuffer[7] = (byte) 0x80;

		msgBuffer[8] = (byte) (audioData.length >> 24);
		msgBuffer[9] = (byte) (audioData.length >> 16);
		msgBuffer[10] = (byte) (audioData.length >> 8);
		msgBuffer[11] = (byte) (audioData.length);

		int offset = 12;
		System.arraycopy(audioData, 0, msgBuffer, offset, audioData.length);
		offset += audioData.length;
		sendBytes(msgBuffer);
	}

	/**
	 * Client -> Server
	 * <p>
	 * 等待call me back
	 * </p>
	 */
	public void sendWaitMessage() {
		logger.d("send wait message to server");
		// Wait and no-wait share one message type and differ only in the single payload byte: 1 to
		// wait, 0 to cancel.
		sendMessage(MessageType.TYPE_CLIENT_RETURN_SERVER_WAIT, new byte[] { 1 });
	}

	/**
	 * Client -> Server
	 * <p>
	 * 取消等待,不用call me back
	 * </p>
	 */
	public void sendNoWaitMessage() {
		logger.d("send no wait message to server");
		sendMessage(MessageType.TYPE_CLIENT_RETURN_SERVER_WAIT, new byte[] { 0 });
	}

	/**
	 * 发送心跳包
	 */
	public void sendHeartBeat() {
		logger.d("send heartbeat to server");
		// The heartbeat uses an empty payload, so only the type and whatever header sendMessage
		// adds go out.
		sendMessage(MessageType.TYPE_HEART_BEAT, new byte[0]);
	}

	/**
	 * 发送语音质量探测结果
	 * 
	 */
	public void sendAudioDetectResult(byte path_type, byte detect_result) {
		logger.d("sendAudioDetectResult path:" + path_type + " mode:"
				+ detect_result);
		// A fixed 6-byte frame of type 0x0009. Path and result take bytes 2 and 3, where other
		// frames put their length field, and bytes 4 and 5 are left as zero.
		byte[] msgBuffer = new byte[6];
		msgBuffer[0] = (byte) 0;
		msgBuffer[1] = (byte) 9;
		msgBuffer[2] = path_type;
		msgBuffer[3] = detect_result;
		msgBuffer[4] = (byte) 0;
		msgBuffer[5] = (byte) 0;
		sendBytes(msgBuffer);
	}

	/**
	 * 发送设备信息
	 * 
	 * @param deviceInfoData
	 */
	public void sendDeviceInfo(byte[] deviceInfoData) {
		// Null or empty device data is not sent.
		if (deviceInfoData == null || deviceInfoData.length == 0) {
			return;
		}
		// Uses outer type 0x0030 like the audio frame, but the length here counts only the device
		// bytes and no inner header is added. The caller must supply the data already in its
		// inner-frame form.
		byte[] msgBuffer = new byte[6 + deviceInfoData.length];
		msgBuffer[0] = (byte) 0;
		msgBuffer[1] = (byte) 0x30;

		int length = deviceInfoData.length;
		msgBuffer[2] = (byte) (length >> 24);
		msgBuffer[3] = (byte) (length >> 16);
		msgBuffer[4] = (byte) (length >> 8);
		msgBuffer[5] = (byte) (length);

		int offset = 6;
		System.arraycopy(deviceInfoData, 0, msgBuffer, offset,
				deviceInfoData.length);
		offset += deviceInfoData.length;
		sendBytes(msgBuffer);
	}

	/**
	 * 满意度打分
	 * 
	 * @param scores
	 */
	public void sendSatisfactionScores(int scores) {
		sendMessage(MessageType.TYPE_CLIENT_TO_SERVER_SATISFACTION,
				InfoUtil.intToBytes(scores));
	}

	/**
	 * 发送返回 SCREEN_SHARE 消息
	 */
	public void sendReturnMessageForShareScreen(boolean mShareScreen) {
		logger.d("send return message for sharedscreen :" + mShareScreen);
		// 13 bytes: outer type 0x0030 with length 7, which is the inner 2-byte type 0x004E, a
		// 4-byte inner length of 1, then one flag byte. The flag is 1 to share the screen and 0
		// not to.
		byte[] msgBuffer = new byte[13];
		msgBuffer[0] = 0;
		msgBuffer[1] = 0x30;
		msgBuffer[2] = 0;
		msgBuffer[3] = 0;
		msgBuffer[4] = 0;
		msgBuffer[5] = 0x07;
		msgBuffer[6] = 0;
		msgBuffer[7] = 0x4E;
		msgBuffer[8] = 0;
		msgBuffer[9] = 0;
		msgBuffer[10] = 0;
		msgBuffer[11] = 1;
		if (mShareScreen) {
			msgBuffer[12] = 1;
		} else {
			msgBuffer[12] = 0;
		}
		sendBytes(msgBuffer);
	}

	/**
	 * 请求开启关闭视频
	 * 
	 * @param paused
	 */
	public void sendToggleVideoMsg(boolean paused) {
		logger.d("sendToggleVideoMsg :" + paused);
		int msgType;
		if (paused) {
			msgType = MessageType.TYPE_CLIENT_SEND_PAUSE_VIDEO;
		} else {
			msgType = MessageType.TYPE_CLIENT_SEND_RESUME_VIDEO;
		}

		// Pause and resume are told apart only by message type; neither carries a payload.
		sendMessage(msgType, new byte[0]);
	}

	@Override
	protected boolean onReceive(InputStream is) throws IOException {
		boolean readResult = false;

		// Locking on the stream keeps two threads from interleaving reads of one message's header
		// and body.
		synchronized (is) {
			logger.d("Thread " + Thread.currentThread().getName()
					+ " decodeServerMessage");
			// These scratch buffers are reused across fields within one message: buff for 4-byte
			// lengths and ints, buff2 for shorts, buff3 for the 16-byte provider name and buff4
			// for 50-byte address blocks.
			byte[] type = new byte[2];
			byte[] buff = new byte[4];
			byte[] buff2 = new byte[2];
			byte[] buff3 = new byte[16];
			byte[] buff4 = new byte[50];
			int length;
			boolean ret = readFully(is, type, 2);
			if (!ret) {
				return readResult;
			}
			short msgType = InfoUtil.bytesToShort(type, 0);
			logger.d("Incoming ServerMessage Type is:" + msgType);

			String providerIp = null;
			String provider = null;
			short result = -1;
			short scheme = -1;
			short osType = -1;

			switch (msgType) {
			case MessageType.TYPE_SERVER_RETURN_CLIENT_LOGIN:
				// Server Return Message about give client login result
				logger.d("TYPE_SERVER_RETURN_CLIENT_LOGIN");
				ret = readFully(is, buff, 4);
				if (!ret) {
					return readResult;
				}
				length = InfoUtil.bytesToInt(buff, 0);
				ret = readFully(is, buff2, 2);
				if (!ret) {
					return readResult;
				}
				result = InfoUtil.bytesToShort(buff2, 0);
				// length tracks the unread part of the body. Each fixed field subtracts its size,
				// and any remainder is skipped at the end.
				length -= 2;
				logger.d("Incoming ServerMessage result is:" + result);
				switch (result) {
				case MessageType.RESULT_SERVER_RETURN_CLIENT_PROVIDER_FAIL:
				case MessageType.RESULT_SERVER_RETURN_CLIENT_PROVIDER_BUSY:
				case MessageType.RESULT_SERVER_RETURN_CLIENT_NOT_PAY:
				case MessageType.RESULT_SERVER_RETURN_CLIENT_LOGIN_SUCCESS:
					break;
				case MessageType.RESULT_SERVER_RETURN_CLIENT_PROVIDER_SUCCESS:
					// Only a provider success carries more fields: a 16-byte name, a 50-byte
					// address block, then scheme, OS type and 4 reserved bytes, 74 bytes in all
					// after the result. Other results carry only the result code.
					ret = readFully(is, buff3, 16);
					if (!ret) {
						return readResult;
					}

					// new String uses the platform default charset. trim strips padding of NUL and
					// other characters at or below a space.
					provider = new String(buff3).trim();
					logger.d("Incoming ServerMessage provider is:" + provider);
					length -= 16;
					ret = readFully(is, buff4, 50);
					if (!ret) {
						logger.d("read provider ip error return.");
						return readResult;
					}
					length -= 50;
					// Byte 0 of the address block is read but not used. The remaining 49 bytes
					// hold the address text, and anything from the first '%' on is cut off; for
					// example "fe80::1%wlan0" becomes "fe80::1".
					byte addressType = buff4[0];
					providerIp = new String(buff4, 1, buff4.length - 1).trim();
					providerIp = providerIp.split("%")[0];
					logger.d("Incoming ServerMessage provider ip" + providerIp);
					byte[] buff_scheme = new byte[2];
					ret = readFully(is, buff_scheme, 2);
					if (!ret) {
						return readResult;
					}
					scheme = InfoUtil.bytesToShort(buff_scheme, 0);
					logger.d("ScreenShot Capture Scheme is " + scheme);
					length -= 2;
					byte[] os_type = new byte[2];
					ret = readFully(is, os_type, 2);
					if (!ret) {
						return readResult;
					}
					osType = InfoUtil.bytesToShort(os_type, 0);
					logger.d("Provider OS Type is " + osType);
					length -= 2;
					byte[] reserve = new byte[4];
					ret = readFully(is, reserve, 4);
					if (!ret) {
						return readResult;
					}
					length -= 4;
					break;
				default:
					// Login Result Other
					break;
				}

				// Read the reserve bytes.
				if (length > 0) {
					byte[] data = readBytes(is, length);
					if (data == null) {
						return readResult;
					}
				}
				// Every login result reaches the listener. Fields not present in the message stay
				// null or -1, and postLoginResult leaves those out of the Bundle.
				postLoginResult(result, provider, providerIp, scheme, osType);
				break;
			case MessageType.TYPE_SERVER_RETURN_CLIENT_VOICE:
				logger.d("TYPE_SERVER_RETURN_CLIENT_VOICE");
				// 0x0080
				ret = readFully(is, buff, 4);
				if (!ret) {
					return readResult;
				}
				length = InfoUtil.bytesToInt(buff, 0);
				// A negative declared length makes readBytes return null, which ends this call as
				// a failed read.
				byte[] data = readBytes(is, length);
				if (data == null) {
					return readResult;
				}
				postServerAudio(data);
				break;
			case MessageType.TYPE_REQUEST_SATISFACTION:
				// Messages with no body are passed on only as a status code to the Handler.
				onConnectStatus(9);
				break;
			case MessageType.TYPE_DEVICE_INFO_REQUEST:
				onConnectStatus(8);
				break;
			case MessageType.TYPE_CMD_RECEIVE_LOG_NOTICE:
				onConnectStatus(10);
				break;
			case MessageType.TYPE_REQUEST_VIDEO:
				// The video request reads a 4-byte length, a 2-byte input-method flag, a 2-byte
				// scale and a 4-byte max size, then skips any leftover. For example, a declared
				// length of 10 leaves 10-2-2-4 = 2 bytes to discard.
				ret = readFully(is, buff, 4);
				if (!ret) {
					return readResult;
				}

				length = InfoUtil.bytesToInt(buff, 0);
				byte[] buff_inputmethod_short = new byte[2];
				ret = readFully(is, buff_inputmethod_short, 2);
				if (!ret) {
					return readResult;
				}
				length -= 2;
				short remote_inputmethod = InfoUtil.bytesToShort(
						buff_inputmethod_short, 0);
				logger.d("support remote inputmethod : "
						+ remote_inputmethod);
				byte[] buff_grap_scale = new byte[2];
				ret = readFully(is, buff_grap_scale, 2);
				if (!ret) {
					return readResult;
				}
				length -= 2;
				short graphic_scale = InfoUtil.bytesToShort(buff_grap_scale, 0);
				logger.d("support graphic scaled");
				// buff is reused for the max size now that the length has already been decoded
				// from it.
				ret = readFully(is, buff, 4);
				if (!ret) {
					return readResult;
				}
				int remote_max_size = InfoUtil.bytesToInt(buff, 0);
				length -= 4;
				if (length > 0) {
					byte[] reserve2 = readBytes(is, length);
					if (reserve2 == null) {
						return readResult;
					}
				}
				postVideoRequest(remote_inputmethod, graphic_scale,
						remote_max_size);
				break;
			case MessageType.TYPE_SWITCH_COMPANY:
				// Unlike most types, this one has no length field: it is exactly a 2-byte company
				// type followed by a 50-byte address block, parsed the same way as the provider
				// address.
				ret = readFully(is, buff2, 2);
				if(!ret){
					return readResult;
				}
				
				short companyType = InfoUtil.bytesToShort(buff2, 0);
				
				ret = readFully(is, buff4, 50);
				if (!ret) {
					logger.d("read company server ip error return.");
					return readResult;
				}
				byte aType = buff4[0];
				String serverString = new String(buff4, 1, buff4.length - 1).trim();
				serverString = serverString.split("%")[0];
				logger.d("Incoming company server ip"+ serverString);
				postSwitchCompany(companyType,serverString);
				
				break;
			case MessageType.TYPE_SERVER_RETURN_PROVIDER_RESPOND:
				// The body is two single bytes, path and result. Only path 1 reaches the listener,
				// and any nonzero result counts as reachable; other paths are read and dropped.
				byte[] pathTypeBuff = new byte[1];
				ret = readFully(is, pathTypeBuff, 1);
				if (!ret) {
					return readResult;
				}
				byte pathType = pathTypeBuff[0];
				logger.d("Incoming ServerMessage path is:" + pathType);
				byte[] detectResultBuff = new byte[1];
				ret = readFully(is, detectResultBuff, 1);
				if (!ret) {
					logger.d("read provider ip error return.");
					return readResult;
				}
				byte detectResult = detectResultBuff[0];
				logger.d("Incoming ServerMessage mode is:" + detectResult);
				if (pathType == 1) {
					postUdpDetectResult(detectResult != (byte) 0x00);
				}
				break;
			case MessageType.TYPE_INPUT_METHOD_STRING:
				logger.d("TYPE_INPUT_METHOD_STRING");
				ret = readFully(is, buff, 4);
				if (!ret) {
					return readResult;
				}
				int string_length = InfoUtil.bytesToInt(buff, 0);
				// The string bytes are decoded with the platform default charset, so their
				// encoding must match the device default.
				byte[] string = readBytes(is, string_length);
				if (string == null) {
					return readResult;
				}
				postInputMessage(new String(string));
				break;
			case MessageType.TYPE_SERVER_RETURN_PROVIDER_IP_PORT:
				byte[] buff5 = new byte[50];
				// A 50-byte address block with no length prefix, followed by a 2-byte port.
				ret = readFully(is, buff5, 50);
				if (!ret) {
					return readResult;
				}
				byte addressType = buff5[0];
				providerIp = new String(buff5, 1, buff5.length - 1).trim();
				providerIp = providerIp.split("%")[0];
				logger.d("Incoming ServerMessage providerIp is:" + providerIp);
				byte[] port = new byte[2];
				ret = readFully(is, port, 2);
				if (!ret) {
					logger.d("read provider ip error return.");
					return readResult;
				}
				// The port is read as a two-byte short and passed through
				// InfoUtil.getUnsignedShort, and that result goes to the listener in arg1.
				int portInt = InfoUtil.getUnsignedShort(InfoUtil.bytesToShort(
						port, 0));
				logger.d("server return providerip:" + providerIp + " port:"
						+ portInt);
				postNatAddress(providerIp, portInt);
				break;
			case MessageType.TYPE_PROVIDER_LEAVE:
				onConnectStatus(14);
				break;
			case MessageType.TYPE_SWITCH_PROVIDER:
				onConnectStatus(16);
				break;
			case MessageType.TYPE_TOLISTENING:
				logger.d("get 0x45 -> " + System.currentTimeMillis());
				// TYPE_TOLISTENING maps to code 6, which stops sending audio. TYPE_TOSPEAKING
				// below maps to 5, which starts it.
				onConnectStatus(6);
				break;
			case MessageType.TYPE_TOSPEAKING:
				onConnectStatus(5);
				break;
			case MessageType.TYPE_FILE_TRANSFER_REQUIRE_CLIENT_CONNECT:
				onConnectStatus(15);
				break;
			default:
				// An unknown type is only logged, and the method still returns true.
				logger.e("Receive Message Type Error......");
				break;
			}
			return true;
		}
	}


	/**
	 * Reads exactly length bytes in chunks of at most 8192, so a large declared length does not
	 * allocate a chunk buffer of that size. For example, 20000 bytes are read as 8192, 8192 and
	 * 3616. A length of 0 returns an empty array; a negative length or a short read returns null.
	 */
	private byte[] readBytes(InputStream i, int length) throws IOException {
		if (length < 0) {
			return null;
		}
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			if (!readFully(i, chunk, n)) {
				return null;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	protected void onConnectStatus(int status) {
		// Sends a bare code to the Handler; the listener call then runs on the Handler's thread.
		handler.obtainMessage(status).sendToTarget();
	}

	private void postServerAudio(byte[] data) {
		// The byte array is passed as obj as it is, without a copy.
		Message msg = handler.obtainMessage(4);
		msg.obj = data;
		msg.sendToTarget();
	}

	private void postLoginResult(short result, String provider,
			String provider_ip, short scheme, short os_type) {
		// Optional fields are added to the Bundle only when they differ from the sentinels: null
		// strings, or -1 for scheme and OS type. handleLoginMessage restores those defaults.
		Message msg = handler.obtainMessage(3);
		Bundle b = new Bundle();
		b.putShort("result", result);

		if (null != provider) {
			b.putString(MessageType.BUNDLE_PROVIDER_ID, provider);
		}

		if (null != provider_ip) {
			b.putString(MessageType.BUNDLE_PROVIDER_IP, provider_ip);
		}

		if (-1 != scheme) {
			b.putShort("scheme", scheme);
		}

		if (-1 != os_type) {
			b.putShort("os_type", os_type);
		}

		msg.setData(b);
		msg.sendToTarget();
	}

	private void postVideoRequest(int remote_inputmethod, int graphic_scale,
			int remote_max_size) {
		Message msg = handler.obtainMessage(7);
		Bundle b = new Bundle();
		b.putInt("remote_inputmethod", remote_inputmethod);
		b.putInt("graphic_scale", graphic_scale);
		b.putInt("remote_max_size", remote_max_size);
		msg.setData(b);
		msg.sendToTarget();
	}
	
	private void postInputMessage(String message){
		Message msg = handler.obtainMessage(11);
		msg.obj = message;
		msg.sendToTarget();
	}

	private void postNatAddress(String address, int port) {
		Message msg = handler.obtainMessage(12);
		msg.obj = address;
		msg.arg1 = port;
		msg.sendToTarget();
	}

	private void postUdpDetectResult(boolean reachable) {
		Message msg = handler.obtainMessage(13);
		msg.arg1 = reachable ? 1 : 0;
		msg.sendToTarget();
	}

	private void postSwitchCompany(short type, String ip) {
		Message msg = handler.obtainMessage(17);
		msg.obj = ip;
		// The short type is widened into arg1; code 17 in the Handler narrows it back.
		msg.arg1 = type;
		msg.sendToTarget();
	}

	/**
	 * Callback contract for decoded server events. Every method is invoked from the Handler, so
	 * implementations run on the thread that created the connector.
	 */
	public interface OnServerConnectorListener {
		/**
		 * 连接成功
		 */
		public void onServerConnected();

		/**
		 * 连接失败
		 */
		public void onServerConnectedFailed();

		/**
		 * 登录返回数据
		 * 
		 * @param result
		 * @param provider_name
		 * @param provider_ip
		 * @param scheme_
		 * @param os_type_
		 */
		public void onLoginRespond(short result, String provider_name,
				String provider_ip, short scheme_, short os_type_);

		/**
		 * 接收到服务器端数据,服务器回复消息
		 * <p>
		 * byte[] 音频数据
		 * </p>
		 * <p>
		 * byte[0-1] int16_t
		 * </p>
		 * <p>
		 * byte[2-5] int32_t
		 * </p>
		 * <p>
		 * byte[6] Raw data
		 * </p>
		 * 注：byte[2-5]表示byte[6]的长度
		 * 
		 * @param audioData
		 */
		public void onServerAudioData(byte[] audioData);

		/**
		 * 通知socket异常
		 */
		public void onServerSocketException();

		/**
		 * 开始发送录音数据
		 */
		public void onStartSendAudio();

		/**
		 * 停止发送录音数据
		 */
		public void onStopSendAudio();

		/**
		 * 收到开启关闭视频消息
		 * 
		 * @param remote_inputmethod
		 *            远程输入法
		 * @param graphic_scale
		 *            图片缩小比例
		 * @param maxFrameSize
		 *            图片传输大小
		 */
		public void onVideoRequest(int remote_inputmethod, int graphic_scale,
				int maxFrameSize);

		/**
		 * 获取客户端相关数据
		 */
		public void onDeviceInfoRequest();

		/**
		 * 评价满意度
		 */
		public void onSatisfactionRequest();

		/**
		 * 收到执行命令请求
		 */
		public void onCmdRequest();

		/**
		 * 对方输入的一段文字
		 * 
		 * @param inputMethodMessage
		 */
		public void onInputMessage(String inputMethodMessage);

		/**
		 * 收到对端udp端口返回消息
		 * 
		 * @param address_
		 * @param port_
		 */
		public void onProviderNatAddress(String address_, int port_);

		/**
		 * 收到对方探测结果通知
		 * 
		 * @param isReachable
		 */
		public void onProviderUdpDetectResult(boolean isReachable);

		/**
		 * 文件传输请求
		 */
		public void onFileTransferRequest();

		/**
		 * 通知对端切换
		 */
		public void onSwitchProvider();

		/**
		 * 对端离开
		 */
		public void onProviderLeave();
		
		
		/**
		 * 切换到其他企业服务器
		 */
		public void onSwitchCompay(short type,String ip);
	}
}

package com.zalnolio.cloudcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;

import com.zalnolio.cloudcc.CCHelperServerConnector.OnServerConnectorListener;
import com.zalnolio.cloudcc.message.DeviceMessages;
import com.zalnolio.cloudcc.message.MessageType;
import com.zalnolio.cloudcc.thread.CCHelperServerReceiveThread;
import com.zalnolio.cloudcc.utils.CCHelperCommon;
import com.zalnolio.cloudcc.utils.InfoUtil;
import com.zalnolio.cloudcc.utils.SharedPreferencesUtils;

/**
 * manages the connection to the server: login, the server's requests and the heartbeat
 */
public class CCHelperServerManager extends ServerManager implements
		OnServerConnectorListener {
	/**
	 * TCP port of the server
	 */
	public static final int SERVER_PORT = 8090;
	/**
	 * channel sent with the login
	 */
	private static final String CHANNEL = "android";

	private static CCHelperServerManager instance;

	private String serverIp;
	private SharedPreferencesUtils preferences = new SharedPreferencesUtils();
	private HeartTimer heartTimer;
	private RatingDialog ratingDialog;
	private Dialog busyDialog;
	private Handler handler = new Handler();

	public static CCHelperServerManager getInstance() {
		synchronized (CCHelperServerManager.class) {
			if (instance == null) {
				instance = new CCHelperServerManager();
			}
			return instance;
		}
	}

	private CCHelperServerManager() {
	}

	@Override
	public void init(Context context) {
		this.context = context;
		connector = new CCHelperServerConnector();
		((CCHelperServerConnector) connector)
				.setOnServerConnectorListener(this);
		heartTimer = new HeartTimer(InfoUtil.HEART_TIMER_DELAY,
				InfoUtil.HEART_TIMER_PERIOD);
		heartTimer.setOnHeartTimerListener(new HeartTimer.OnHeartTimerListener() {
			@Override
			public void onSendHeart() {
				if (connector != null) {
					((CCHelperServerConnector) connector).sendHeartBeat();
				}
			}
		});
	}

	@Override
	public void release() {
		if (connector != null) {
			((CCHelperServerConnector) connector)
					.setOnServerConnectorListener(null);
		}
		stop();
		context = null;
		connector = null;
	}

	@Override
	public void stop() {
		if (heartTimer != null) {
			heartTimer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
		if (busyDialog != null) {
			busyDialog.dismiss();
			busyDialog = null;
		}
		if (ratingDialog != null) {
			ratingDialog.dismiss();
			ratingDialog = null;
		}
		super.stop();
	}

	/**
	 * connects to the server; the login is sent once connected
	 * 
	 * @param serverIp
	 *            server IP
	 */
	public void startConnectServer(String serverIp) {
		logger.d("Server Manager startConnectServer serverIp=" + serverIp);
		this.serverIp = serverIp;
		preferences.setServerIp(context, serverIp);
		stop();
		if (connector != null) {
			((CCHelperServerConnector) connector).connectServer(serverIp,
					SERVER_PORT);
		}
	}

	/**
	 * the voice path is set up: heartbeats start
	 */
	public void loginSuccess() {
		if (heartTimer != null) {
			heartTimer.start();
		}
	}

	public void sendAudioDetectResult(byte mode, byte result) {
		if (connector != null) {
			((CCHelperServerConnector) connector).sendAudioDetectResult(mode,
					result);
		}
	}

	public void sendReturnMessageForShareScreen(boolean result) {
		if (connector != null) {
			((CCHelperServerConnector) connector)
					.sendReturnMessageForShareScreen(result);
		}
	}

	public void sendToggleVideoMsg(boolean paused) {
		if (connector != null) {
			((CCHelperServerConnector) connector).sendToggleVideoMsg(paused);
		}
	}

	public void sendAudioRecordData(byte[] data) {
		if (connector != null) {
			((CCHelperServerConnector) connector).sendAudioRecordData(data);
		}
	}

	protected void startReceiveThread() {
		stopReceiveThread();
		if (connector != null) {
			receiveThread = new CCHelperServerReceiveThread(connector);
			receiveThread.start();
		}
	}

	private void broadcast(Intent intent) {
		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	private void broadcastServerFailed(int code) {
		Intent intent = new Intent(CCHelperCommon.ACTION_SERVER_FAILED);
		intent.putExtra(CCHelperCommon.EXTRA_SERVER_FAILED_NAME, code);
		broadcast(intent);
	}

	private void broadcastLoginRespond(int code) {
		Intent intent = new Intent(CCHelperCommon.ACTION_LOGIN_RESPOND);
		intent.putExtra(CCHelperCommon.EXTRA_LOGIN_RESPOND, code);
		broadcast(intent);
	}

	/**
	 * a system window, so the dialog can show from the service's application context
	 */
	private void showSystemDialog(Dialog dialog) {
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		dialog.show();
	}

	private void showBusyDialog() {
		if (context == null) {
			return;
		}
		busyDialog = new AlertDialog.Builder(context,
				AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.cc_app_name)
				.setMessage(R.string.cc_provider_busy)
				.setCancelable(false)
				.setPositiveButton(R.string.cc_wait,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								busyDialog = null;
								if (connector != null) {
									((CCHelperServerConnector) connector)
											.sendWaitMessage();
								}
							}
						})
				.setNegativeButton(R.string.cc_not_wait,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								busyDialog = null;
								if (connector != null) {
									((CCHelperServerConnector) connector)
											.sendNoWaitMessage();
								}
								// Ends the session once the message has had time to leave.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										CCHelperManager.getInstance().stop();
									}
								}, 500);
							}
						}).create();
		showSystemDialog(busyDialog);
	}

	@Override
	public void onServerConnected() {
		if (connector != null && context != null) {
			((CCHelperServerConnector) connector).sendLoginMessage(
					InfoUtil.getAppPackageName(context),
					InfoUtil.getMD5Id(context), InfoUtil.getModel(),
					Build.VERSION.RELEASE, CHANNEL,
					CCHelper.getInstance().getVersion());
			startReceiveThread();
		}
	}

	@Override
	public void onServerConnectedFailed() {
		broadcastServerFailed(ConnectionListener.CONNECT_FAILED);
	}

	@Override
	public void onLoginRespond(short result, String provider_name,
			String provider_ip, short scheme_, short os_type_) {
		logger.d("server login respond " + result);
		switch (result) {
		case MessageType.RESULT_SERVER_RETURN_CLIENT_PROVIDER_SUCCESS:
			preferences.setProvider(context, provider_name);
			preferences.setScreenShotScheme(context, scheme_);
			preferences.setProviderOSType(context, os_type_);
			Intent intent = new Intent(
					CCHelperCommon.ACTION_AUDIO_MODE_DETECT);
			intent.putExtra(CCHelperCommon.EXTRA_PROVIDER_IP, provider_ip);
			intent.putExtra(CCHelperCommon.EXTRA_SERVER_IP, serverIp);
			broadcast(intent);
			break;
		case MessageType.RESULT_SERVER_RETURN_CLIENT_PROVIDER_BUSY:
			broadcastLoginRespond(ConnectionListener.PROVIDER_BUSY);
			showBusyDialog();
			break;
		case MessageType.RESULT_SERVER_RETURN_CLIENT_NOT_PAY:
			broadcastLoginRespond(ConnectionListener.NOT_PAY);
			break;
		case MessageType.RESULT_SERVER_RETURN_CLIENT_PROVIDER_AVAILABLE:
		case MessageType.RESULT_SERVER_RETURN_CLIENT_LOGIN_SUCCESS:
			// logged in, a provider success follows
			break;
		default:
			broadcastLoginRespond(ConnectionListener.USER_PWD_ERROR);
			break;
		}
	}

	@Override
	public void onServerAudioData(byte[] audioData) {
		if (receiveAudio != null) {
			receiveAudio.onReceiveAudioData(audioData);
		}
	}

	@Override
	public void onServerSocketException() {
		broadcastServerFailed(ConnectionListener.DISCONNECTED);
	}

	@Override
	public void onStartSendAudio() {
		Intent intent = new Intent(CCHelperCommon.ACTION_AUDIO_PLAY);
		intent.putExtra(CCHelperCommon.EXTRA_AUDIO_PLAY, false);
		broadcast(intent);
	}

	@Override
	public void onStopSendAudio() {
		Intent intent = new Intent(CCHelperCommon.ACTION_AUDIO_PLAY);
		intent.putExtra(CCHelperCommon.EXTRA_AUDIO_PLAY, true);
		broadcast(intent);
	}

	@Override
	public void onVideoRequest(int remote_inputmethod, int graphic_scale,
			int maxFrameSize) {
		preferences.setRemoteInputMethodSupport(context, remote_inputmethod);
		preferences.setGraphicScaleSupport(context, graphic_scale);
		Intent intent = new Intent(CCHelperCommon.ACTION_START_VIDEO);
		intent.putExtra(CCHelperCommon.EXTRA_VIDEO_SCALE, graphic_scale);
		intent.putExtra(CCHelperCommon.EXTRA_VIDEO_MAX_SIZE, maxFrameSize);
		broadcast(intent);
	}

	@Override
	public void onDeviceInfoRequest() {
		if (connector != null) {
			((CCHelperServerConnector) connector).sendDeviceInfo(DeviceMessages
					.getInstance().getDeviceInfoBytes());
		}
	}

	@Override
	public void onSatisfactionRequest() {
		if (context == null) {
			return;
		}
		if (ratingDialog != null) {
			ratingDialog.dismiss();
		}
		ratingDialog = new RatingDialog(context);
		ratingDialog.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				if (connector != null) {
					((CCHelperServerConnector) connector)
							.sendSatisfactionScores(Math.round(rating));
				}
				if (ratingDialog != null) {
					ratingDialog.dismiss();
					ratingDialog = null;
				}
			}
		});
		ratingDialog.show();
	}

	@Override
	public void onCmdRequest() {
		broadcast(new Intent(CCHelperCommon.ACTION_COMMAND_REQUEST));
	}

	/**
	 * types the text into the focused field of the resumed activity
	 */
	@Override
	public void onInputMessage(String inputMethodMessage) {
		Activity activity = CCHelperActivityManager.getInstance()
				.getResumedActivity();
		View focus = activity == null ? null : activity.getWindow()
				.getCurrentFocus();
		if (focus instanceof EditText) {
			EditText editText = (EditText) focus;
			int start = Math.max(Math.min(editText.getSelectionStart(),
					editText.getSelectionEnd()), 0);
			int end = Math.max(Math.max(editText.getSelectionStart(),
					editText.getSelectionEnd()), 0);
			editText.getText().replace(start, end, inputMethodMessage);
		} else {
			logger.e("no focused text field for remote input");
		}
	}

	@Override
	public void onProviderNatAddress(String address_, int port_) {
		Intent intent = new Intent(
				CCHelperCommon.ACTION_PROVIDER_NAT_ADDRESS);
		intent.putExtra(CCHelperCommon.EXTRA_PROVIDER_IP, address_);
		intent.putExtra(CCHelperCommon.EXTRA_PROVIDER_PORT, port_);
		broadcast(intent);
	}

	@Override
	public void onProviderUdpDetectResult(boolean isReachable) {
		Intent intent = new Intent(
				CCHelperCommon.ACTION_PROVIDER_UDP_DETECT);
		intent.putExtra(CCHelperCommon.EXTRA_PROVIDER_UDP_DETECT_RESULT, isReachable);
		broadcast(intent);
	}

	@Override
	public void onFileTransferRequest() {
		logger.d("file transfer is not supported");
	}

	@Override
	public void onSwitchProvider() {
		broadcast(new Intent(CCHelperCommon.ACTION_SWITCH_PROVIDER));
	}

	@Override
	public void onProviderLeave() {
		broadcast(new Intent(CCHelperCommon.ACTION_PROVIDER_LEAVE));
	}

	/**
	 * saves the company id and reconnects to the company's server
	 */
	@Override
	public void onSwitchCompay(short type, String ip) {
		preferences.setCompanyId(context, type);
		stop();
		final Intent intent = new Intent(CCHelperCommon.ACTION_SERVER_IP);
		intent.putExtra(CCHelperCommon.EXTRA_SERVER_IP, ip);
		// After 1 s, as for a provider switch, so the old connection's end is reported first
		// (to a released connector, which drops it) and not against the new one.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				broadcast(intent);
			}
		}, 1000);
	}
}

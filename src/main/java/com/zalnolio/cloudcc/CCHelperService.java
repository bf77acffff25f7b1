/*
 * Runs a session from command intents: handleIntent maps each action onto the broker, server,
 * provider, UDP, graphic, audio and command managers. The audio transport is chosen in stages by
 * later intents: TCP through the provider, else a UDP test via the server, else TCP through the
 * server. Each chosen path sets the transfer mode and receiver, then onLoginSuccess goes
 * foreground, starts capture, tells the server and shows the floating controls with a wake lock.
 * serverIp, saved at the audio-mode detect step, is reused by UDP detect, video, commands and the
 * reconnect after a provider switch. stopAll tears every manager down, both on destroy and during
 * a switch.
 */
package com.zalnolio.cloudcc;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.zalnolio.cloudcc.audio.AudioManager;
import com.zalnolio.cloudcc.audio.AudioTransferMode;
import com.zalnolio.cloudcc.cmd.CmdManager;
import com.zalnolio.cloudcc.graphic.CCHelperGraphicManager;
import com.zalnolio.cloudcc.utils.CCHelperCommon;

public class CCHelperService extends Service {

	/**
	 * Static so CCHelperServerUdpManager can derive its connection id from it; set only by
	 * ACTION_START_CONNECT, so it is null before that intent arrives.
	 */
	public static String mUserId;

	private CCHelperLogger logger = CCHelperLogger.getInstance();

	private TopView topView;

	private PowerManager.WakeLock wakeLock;
	private CmdManager cmdManager;

	/**
	 * Set only by ACTION_AUDIO_MODE_DETECT; if a UDP detect comes first, connectServer(null)
	 * broadcasts a connect failure.
	 */
	private String serverIp;

	private Dialog stopDialog;
	private ProgressDialog switchProgressDialog;

	private boolean voiceOn = true;

	/**
	 * True from switchProvider until the restart or a cancel; while set, ACTION_STOP_CONNECT is
	 * ignored so the service survives the switch.
	 */
	private boolean switching = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				restartServerConnect();
				break;
			}
		};
	};

	/**
	 * One receiver shared by every transport: whichever manager carries incoming audio is handed
	 * this, and all of it lands in AudioManager.
	 */
	private ReceiveAudio receiveAudio = new ReceiveAudio() {
		@Override
		public void onReceiveAudioData(byte[] data) {
			AudioManager.getInstance().addAudioData(data);
		}
	};

	private View.OnClickListener stopClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Dismissing the showing dialog first keeps repeated taps from stacking dialogs.
			if (stopDialog != null && stopDialog.isShowing()) {
				stopDialog.dismiss();
			}

			stopDialog = CCHelperService.this.createStopDialog();
			stopDialog.show();
		}
	};

	private View.OnClickListener voiceToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The icon is chosen from the old state before flipping: with voice on, the tap shows
			// the off icon, then voiceOn becomes false and voice is toggled off.
			if (view != null && view instanceof ImageButton) {
				((ImageButton) view)
						.setImageResource(voiceOn ? R.drawable.cc_voip_off
								: R.drawable.cc_voip_on);
				voiceOn = !voiceOn;
				AudioManager.getInstance().toggleVoice(voiceOn);
			}
		}
	};

	private View.OnClickListener videoToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CCHelperService.this.topView.setVideoToggleButtonState(!CCHelperService.this.topView.isPaused());
			CCHelperServerManager.getInstance().sendToggleVideoMsg(CCHelperService.this.topView.isPaused());
			CCHelperGraphicManager.getInstance().setPaused(CCHelperService.this.topView.isPaused());
		}
	};

	public CCHelperService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		stopForeground(true);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Not reference counted: one release in hideFloatingView undoes however many acquires
		// showFloatingView made.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getName());
		wakeLock.setReferenceCounted(false);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		// A pending reconnect from a provider switch is cancelled so it cannot fire after
		// destruction.
		handler.removeMessages(0);
		this.stopAll();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Because onStartCommand is overridden without calling super, the framework does not reach
	 * onStart through it; both routes lead to handleIntent.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// START_STICKY lets the system restart the service with a null intent, which handleIntent
		// logs and ignores.
		return START_STICKY;
	}

	private void handleIntent(final Intent intent) {
		if (intent == null) {
			logger.d("Intent for handleCommand is null");
			return;
		}

		String action = intent.getAction();
		if (CCHelperCommon.ACTION_START_CONNECT.equals(action)) {
			String brokerIp = intent.getStringExtra(CCHelperCommon.EXTRA_NAME_BROKER_IP);
			// Missing extras fall back to defaults here and below: broker port 8080, provider port
			// -1, video scale 1 and max size -1.
			int brokerPort = intent.getIntExtra(CCHelperCommon.EXTRA_NAME_BROKER_PORT, 8080);
			mUserId = intent.getStringExtra(CCHelperCommon.EXTRA_NAME_USER_ID);

			this.startConnect(brokerIp, brokerPort);
		} else if (CCHelperCommon.ACTION_START_CONNECT_SERVER.equals(action)) {
			String serverIp = intent.getStringExtra(CCHelperCommon.EXTRA_SERVER_IP);
			this.startConnectServer(serverIp);
		} else if (CCHelperCommon.ACTION_STOP_CONNECT.equals(action)) {
			this.stopConnect();
		} else if (CCHelperCommon.ACTION_AUDIO_MODE_DETECT.equals(action)) {
			String providerIp = intent.getStringExtra(CCHelperCommon.EXTRA_PROVIDER_IP);
			String serverIp = intent.getStringExtra(CCHelperCommon.EXTRA_SERVER_IP);
			this.startProviderConnect(providerIp, serverIp);
		} else if (CCHelperCommon.ACTION_AUDIO_TCP_P2P.equals(action)) {
			this.startTcpAudio();
		} else if (CCHelperCommon.ACTION_AUDIO_UDP_DETECT.equals(action)) {
			this.startUdpDetect();
		} else if (CCHelperCommon.ACTION_AUDIO_UDP_DETECT_FAILED.equals(action)) {
			this.switchToServerAudio();
		} else if (CCHelperCommon.ACTION_AUDIO_UDP_DETECT_SUCCESS.equals(action)) {
			this.startUdpAudio();
		} else if (CCHelperCommon.ACTION_PLAY_AUDIO.equals(action)) {
			boolean result = intent.getBooleanExtra(CCHelperCommon.EXTRA_AUDIO_PLAY, false);
			this.setAudioMode(result);
		} else if (CCHelperCommon.ACTION_PROVIDER_NAT_ADDRESS.equals(action)) {
			String ip = intent.getStringExtra(CCHelperCommon.EXTRA_PROVIDER_IP);
			int port = intent.getIntExtra(CCHelperCommon.EXTRA_PROVIDER_PORT, -1);
			this.setProviderNatAddress(ip, port);
		} else if (CCHelperCommon.ACTION_PROVIDER_UDP_DETECT.equals(action)) {
			boolean result = intent.getBooleanExtra(
					CCHelperCommon.EXTRA_PROVIDER_UDP_DETECT_RESULT, false);
			this.handleProviderUdpResult(result);
		} else if (CCHelperCommon.ACTION_START_VIDEO.equals(action)) {
			int scale = intent.getIntExtra(CCHelperCommon.EXTRA_VIDEO_SCALE, 1);
			int maxSize = intent.getIntExtra(CCHelperCommon.EXTRA_VIDEO_MAX_SIZE, -1);
			logger.d("CCHelperService ACTION_START_VIDEO scale=" + scale + " maxSize=" + maxSize);
			this.startVideo(scale, maxSize);
		} else if (CCHelperCommon.ACTION_VIDEO_CONNECT_RESULT.equals(action)) {
			boolean result = intent.getBooleanExtra(CCHelperCommon.EXTRA_VIDEO_CONNECT_RESULT,
					false);
			this.handleVideoConnectResult(result);
		} else if (CCHelperCommon.ACTION_SWITCH_PROVIDER.equals(action)) {
			switchProvider();
		} else if (CCHelperCommon.ACTION_COMMAND_REQUEST.equals(action)) {
			startCommand();
		}
	}

	/**
	 * Order: floating view and wake lock go first, then the command session, then each manager;
	 * the UDP manager's stop keeps its connector for later use.
	 */
	private void stopAll() {
		hideFloatingView();
		stopCommand();

		CCHelperBrokerManager.getInstance().stop();
		CCHelperServerManager.getInstance().stop();
		CCHelperProviderManager.getInstance().stop();
		CCHelperServerUdpManager.getInstance().stop();

		CCHelperGraphicManager.getInstance().stop();

		AudioManager.getInstance().stop();
	}

	/**
	 * Callers use mode 0 for the provider TCP stage and 1 for the UDP stage, with result 1 for
	 * success: (0,1) TCP chosen, (0,0) UDP test starts, (1,1) UDP chosen, (1,0) fallback to server
	 * TCP.
	 */
	private void sendAudioDetectResult(byte mode, byte result) {
		CCHelperServerManager.getInstance().sendAudioDetectResult(mode, result);
	}

	private void startConnect(final String brokerAddress, final int brokerPort) {
		logger.i("startConnect brokerIp=" + brokerAddress + " brokerPort="
				+ brokerPort);
		CCHelperBrokerManager.getInstance()
				.startConnect(brokerAddress, brokerPort);
	}

	private void startConnectServer(final String serverIp) {
		logger.i("startConnectServer serverIp=" + serverIp);
		CCHelperServerManager.getInstance().startConnectServer(serverIp);
	}

	private void stopConnect() {
		logger.i("stopConnect");
		if (!switching) {
			stopSelf();
		}
	}

	/**
	 * handleIntent runs on the main thread, so the provider connect is moved to its own thread;
	 * serverIp is saved first for the later stages.
	 */
	private void startProviderConnect(final String providerIp,
			final String serverIp) {
		this.serverIp = serverIp;
		new Thread(new Runnable() {
			@Override
			public void run() {
				CCHelperProviderManager.getInstance().connectProvider(
						providerIp);
			}
		}).start();
	}

	private void startTcpAudio() {
		sendAudioDetectResult((byte) 0, (byte) 1);
		AudioManager.getInstance().setAudioTransferMode(AudioTransferMode.AUDIO_TRANSFER_MODE_LAN_TCP);
		CCHelperProviderManager.getInstance().setReceiveAudio(receiveAudio);

		onLoginSuccess();
	}

	/**
	 * Shared end of all three audio paths, reached after the transfer mode and receiver are set.
	 */
	private void onLoginSuccess() {
		showForegroundNotification();
		startAudioCapture();
		CCHelperServerManager.getInstance().loginSuccess();
		showFloatingView();
	}

	private void showForegroundNotification() {
		// Tapping the notification restarts this service with an action-less intent, which matches
		// no branch in handleIntent.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				new Intent(this, CCHelperService.class), 0);
		final Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.cc_ic_launcher)
				.setTicker(getText(R.string.cc_float_view_text))
				.setContentTitle(getText(R.string.cc_float_view_text))
				.setContentText(getText(R.string.cc_float_view_text))
				.setContentIntent(pendingIntent).build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(1111, notification);
	}

	private void startAudioCapture() {
		AudioManager audioManager = AudioManager.getInstance();
		audioManager.setOnHandleAudioDataListener(new AudioManager.OnHandleAudioDataListener() {

			@Override
			public void onSendAudioData(byte[] data) {
				// The mode is read for every chunk, so setting a new transfer mode reroutes later
				// audio without re-registering; an unknown mode drops the chunk.
				int audioTransferMode = AudioManager.getInstance()
						.getAudioTransferMode();
				// 0: provider TCP, 1: server UDP, 2: server TCP
				switch (audioTransferMode) {
				case AudioTransferMode.AUDIO_TRANSFER_MODE_LAN_TCP:
					CCHelperProviderManager.getInstance().sendAudioRecordData(
							data);
					break;
				case AudioTransferMode.AUDIO_TRANSFER_MODE_UDP:
					CCHelperServerUdpManager.getInstance().sendAudioRecordData(
							data);
					break;
				case AudioTransferMode.AUDIO_TRANSFER_MODE_WAN_TCP:
					CCHelperServerManager.getInstance()
							.sendAudioRecordData(data);
					break;
				}

			}
		});
		audioManager.startAudio();
	}

	private void showFloatingView() {
		// The view and its listeners are built once and reused across logins and switches.
		if (topView == null) {
			topView = new TopView(getApplicationContext());
			topView.setStopOnClickListener(stopClickListener);
			topView.setVoiceToggleOnClickListener(voiceToggleListener);
			topView.setVideoToggleOnClickListener(videoToggleListener);
		}
		WindowManager windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// addView throws if the view is already attached; that is printed and ignored, and the
		// wake lock is still acquired.
		try {
			windowManager.addView(topView, topView.getWindowManagerLayoutParams());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	private void hideFloatingView() {
		WindowManager windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// removeView throws when the view was never added or topView is null; that is printed and
		// ignored so the wake lock is still released.
		try {
			windowManager.removeView(topView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	private void setVideoButtonEnabled(boolean enabled) {
		if (topView != null) {
			topView.setVideoToggleButtonEnabled(enabled);
		}
	}

	private void startUdpDetect() {
		// Reports the provider TCP stage as failed, then tests UDP against the saved serverIp.
		sendAudioDetectResult((byte) 0, (byte) 0);
		CCHelperServerUdpManager.getInstance().connectServer(serverIp);
	}

	private void startUdpAudio() {
		sendAudioDetectResult((byte) 1, (byte) 1);
		AudioManager.getInstance().setAudioTransferMode(AudioTransferMode.AUDIO_TRANSFER_MODE_UDP);
		CCHelperServerUdpManager.getInstance().setReceiveAudio(receiveAudio);

		onLoginSuccess();
	}

	private void switchToServerAudio() {
		sendAudioDetectResult((byte) 1, (byte) 0);
		// The UDP manager is stopped first so its timers, receive thread and receiver are cleared
		// before server TCP takes over.
		CCHelperServerUdpManager.getInstance().stop();
		AudioManager.getInstance().setAudioTransferMode(AudioTransferMode.AUDIO_TRANSFER_MODE_WAN_TCP);
		CCHelperServerManager.getInstance().setReceiveAudio(receiveAudio);

		onLoginSuccess();
	}

	private void setAudioMode(boolean play) {
		if (play) {
			AudioManager.getInstance().setAudioMode(AudioManager.AUDIO_MODE_PLAY);
		} else {
			AudioManager.getInstance().setAudioMode(AudioManager.AUDIO_MODE_SEND);
		}
	}

	private void setProviderNatAddress(String ip, int port) {
		CCHelperServerUdpManager.getInstance().setProviderNatAddress(ip, port);
	}

	private void handleProviderUdpResult(boolean result) {
		CCHelperServerUdpManager.getInstance()
				.handleProviderUdpConnectionResult(result);
	}

	private void startVideo(int scale, int maxSize) {
		logger.d("CCHelperService startVideo scale=" + scale + " maxSize=" + maxSize);
		CCHelperGraphicManager.getInstance().startVideo(serverIp, scale, maxSize);
	}

	private void handleVideoConnectResult(final boolean result) {
		// A failed video connect stops the graphic manager; either way the button follows the
		// result and the server is told.
		if (!result) {
			CCHelperGraphicManager.getInstance().stop();
		}
		setVideoButtonEnabled(result);
		CCHelperServerManager.getInstance().sendReturnMessageForShareScreen(result);
	}

	private void switchProvider() {
		// The flag is set before stopAll so stop requests during the switch are ignored; removing
		// message 0 first leaves a single reconnect, 1 s later.
		switching = true;
		setSwitchProgressVisible(true);
		stopAll();
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	private void restartServerConnect() {
		// Ends the switch: clears the flag, dismisses the progress dialog and reconnects to the
		// server saved in serverIp.
		switching = false;
		setSwitchProgressVisible(false);
		startConnectServer(serverIp);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Dialog createStopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(R.string.cc_stop_service)
				.setTitle(R.string.cc_app_name).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// OK does not stop anything here; it broadcasts ACTION_STOP_SERVICE within
						// this package to receivers holding the CCHelperManager permission.
						Intent intent = new Intent(
								CCHelperCommon.ACTION_STOP_SERVICE);
						intent.setPackage(getApplicationContext()
								.getPackageName());
						sendBroadcast(intent, CCHelperManager.permission(CCHelperService.this));
					}
				}).setNegativeButton(android.R.string.cancel, null);
		Dialog dialog = builder.create();
		// Built on the service context, so TYPE_PHONE puts the dialog in a system overlay window
		// instead of an activity window.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		return dialog;
	}

	private ProgressDialog createSwitchProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this,
				AlertDialog.THEME_HOLO_LIGHT);
		dialog.setMessage(getString(R.string.cc_switch_provider_dialog_msg));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (switching) {
					switching = false;
				}
				// No reconnect after a cancelled switch.
				handler.removeMessages(0);
				// The cancel is reported as a server failure with code DISCONNECTED (2).
				Intent intent = new Intent(
						CCHelperCommon.ACTION_SERVER_FAILED);
				intent.setPackage(getApplicationContext().getPackageName());
				intent.putExtra(CCHelperCommon.EXTRA_SERVER_FAILED_NAME, ConnectionListener.DISCONNECTED);
				sendBroadcast(intent, CCHelperManager.permission(CCHelperService.this));
			}
		});
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		return dialog;
	}

	private void setSwitchProgressVisible(boolean result) {
		// Created lazily; hiding dismisses and drops the dialog so the next switch builds a fresh
		// one, and hiding with none shown creates one only to dismiss it.
		if (switchProgressDialog == null) {
			switchProgressDialog = createSwitchProgressDialog();
		}

		if (switchProgressDialog != null) {
			if (result) {
				switchProgressDialog.show();
			} else {
				switchProgressDialog.dismiss();
				switchProgressDialog = null;
			}
		}
	}

	private void startCommand() {
		// The CmdManager is created once and reused until stopCommand drops it.
		if (cmdManager == null) {
			cmdManager = new CmdManager(getApplicationContext());
		}
		cmdManager.startCommand(serverIp);
	}

	private void stopCommand() {
		if (cmdManager != null) {
			cmdManager.stopCommand();
			cmdManager = null;
		}
	}

}

/*
 * Coordinates a connection session between the app and a background service. startConnect either
 * asks an HTTP endpoint for a broker address on a worker thread or takes one directly, validates
 * it, and sends the service a start command. Progress and failures come back as broadcasts, which
 * the receiver either relays to the service as the next command or turns into handler messages
 * that call the ConnectionListener. register must come before any connect because every command
 * needs the stored context, and unregister stops the session before dropping it. The connecting
 * flag is the shared state that rejects a second start until a failure or stop clears it.
 */
package com.zalnolio.cloudcc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.CCHelperCommon;
import com.zalnolio.cloudcc.utils.InfoUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CCHelperManager {
	private static CCHelperManager instance;
	private CCHelperLogger logger = CCHelperLogger.getInstance();
	private Context context;
	private ConnectionListener listener;
	/**
	 * Overwritten by the three-argument startConnect once an address passes validation, and then
	 * put into the start intent.
	 */
	private String brokerIp = "203.0.113.2";
	private int brokerPort = 8080;
	/**
	 * Last server address accepted by startServerConnect.
	 */
	private String serverIp;
	/**
	 * Set by startConnect and cleared by stop and by message 4; while it is true, further
	 * startConnect calls only report ALREADY_STARTED.
	 */
	private boolean connecting;
	/**
	 * Created without a Looper, this Handler binds to the thread that first builds the singleton,
	 * so all listener callbacks run there. The what codes come from the post methods below: 0
	 * broker failure, 1 server failure, 2 login result, 3 already started, 4 broker query failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				notifyBrokerFailed(msg.arg1);
				break;
			case 1:
				notifyServerFailed(msg.arg1);
				break;
			case 2:
				notifyLoginRespond(msg.arg1);
				break;
			case 3:
				if (listener != null) {
					listener.onLoginRespond(ConnectionListener.ALREADY_STARTED);
				}
				break;
			case 4:
				// Unlike codes 0 and 1, this clears the flag without calling stop;
				// BrokerQueryThread posts it before any start command reaches the service.
				connecting = false;
				if (listener != null) {
					listener.onBrokerFailed(ConnectionListener.CANNOT_GET_BROKER_ADDRESS);
				}
				break;
			}
		}
	};

	/**
	 * Routes the service's broadcasts. Failure and login events become handler messages, and stage
	 * results are relayed to the service as the next command. No scheduler handler is given at
	 * registration, so onReceive runs on the main thread.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CCHelperCommon.ACTION_BROKER_FAILED.equals(action)) {
				// A missing extra yields -1 here and for the server failure code and provider
				// port; a missing login code yields 0.
				int code = intent.getIntExtra(CCHelperCommon.EXTRA_BROKER_FAILED_NAME, -1);
				postBrokerFailed(code);
			} else if (CCHelperCommon.ACTION_SERVER_IP.equals(action)) {
				String ip = intent.getStringExtra(CCHelperCommon.EXTRA_SERVER_IP);
				startServerConnect(ip);
			} else if (CCHelperCommon.ACTION_SERVER_FAILED.equals(action)) {
				int code = intent.getIntExtra(CCHelperCommon.EXTRA_SERVER_FAILED_NAME, -1);
				postServerFailed(code);
			} else if (CCHelperCommon.ACTION_LOGIN_RESPOND.equals(action)) {
				int code = intent.getIntExtra(CCHelperCommon.EXTRA_LOGIN_RESPOND, 0);
				postLoginRespond(code);
			} else if (CCHelperCommon.ACTION_AUDIO_MODE_DETECT.equals(action)) {
				String providerIp = intent.getStringExtra(CCHelperCommon.EXTRA_PROVIDER_IP);
				String muteIp = intent.getStringExtra(CCHelperCommon.EXTRA_SERVER_IP);
				sendAudioModeDetect(providerIp, muteIp);
			} else if (CCHelperCommon.ACTION_TCP_P2P_SUCCESS.equals(action)) {
				// A working TCP peer link completes login, and a failed one falls back to UDP
				// detection. Both UDP outcomes then also report LOGIN_SUCCESS, through
				// sendUdpDetectFailed or sendUdpDetectSuccess.
				sendTcpP2p();
			} else if (CCHelperCommon.ACTION_TCP_P2P_FAILED.equals(action)) {
				sendUdpDetect();
			} else if (CCHelperCommon.ACTION_TCP_P2P_DISCONNECTED.equals(action)) {
				// A dropped TCP or UDP link is reported as a server failure, which also ends the
				// session in notifyServerFailed.
				postServerFailed(ConnectionListener.DISCONNECTED);
			} else if (CCHelperCommon.ACTION_SERVER_UDP_RESPOND_TIMEOUT.equals(action) || CCHelperCommon.ACTION_SERVER_UDP_CONNECT_FAILED.equals(action)) {
				sendUdpDetectFailed();
			} else if (CCHelperCommon.ACTION_SERVER_UDP_SUCCESS.equals(action)) {
				sendUdpDetectSuccess();
			} else if (CCHelperCommon.ACTION_SERVER_UDP_DISCONNECT.equals(action)) {
				postServerFailed(ConnectionListener.DISCONNECTED);
			} else if (CCHelperCommon.ACTION_AUDIO_PLAY.equals(action)) {
				boolean play = intent.getBooleanExtra(CCHelperCommon.EXTRA_AUDIO_PLAY, false);
				sendPlayAudio(play);
			} else if (CCHelperCommon.ACTION_PROVIDER_NAT_ADDRESS.equals(action)) {
				String providerIp = intent.getStringExtra(CCHelperCommon.EXTRA_PROVIDER_IP);
				int providerPort = intent.getIntExtra(CCHelperCommon.EXTRA_PROVIDER_PORT, -1);
				sendProviderNatAddress(providerIp, providerPort);
			} else if (CCHelperCommon.ACTION_PROVIDER_UDP_DETECT.equals(action)) {
				boolean result = intent.getBooleanExtra(CCHelperCommon.EXTRA_PROVIDER_UDP_DETECT_RESULT, false);
				sendProviderUdpDetect(result);
			} else if (CCHelperCommon.ACTION_PROVIDER_LEAVE.equals(action)) {
				// Provider leaving, video disconnect and the stop-service broadcast all end the
				// session the same way, with no listener callback.
				stop();
			} else if (CCHelperCommon.ACTION_START_VIDEO.equals(action)) {
				// Scale defaults to 1 and maxSize to -1 when the broadcast omits them; both are
				// forwarded unchanged.
				int scale = intent.getIntExtra(CCHelperCommon.EXTRA_VIDEO_SCALE, 1);
				int maxSize = intent.getIntExtra(CCHelperCommon.EXTRA_VIDEO_MAX_SIZE, -1);
				logger.d("CCHelperManager ACTION_START_VIDEO scale=" + scale + " maxSize=" + maxSize);
				sendStartVideo(scale, maxSize);
			} else if (CCHelperCommon.ACTION_VIDEO_CONNECT_RESULT.equals(action)) {
				boolean result = intent.getBooleanExtra(CCHelperCommon.EXTRA_VIDEO_CONNECT_RESULT, false);
				sendVideoConnectResult(result);
			} else if (CCHelperCommon.ACTION_VIDEO_DISCONNECT.equals(action)) {
				stop();
			} else if (CCHelperCommon.ACTION_STOP_SERVICE.equals(action)) {
				stop();
			} else if (CCHelperCommon.ACTION_SWITCH_PROVIDER.equals(action)) {
				sendSwitchProvider();
			} else if (CCHelperCommon.ACTION_COMMAND_REQUEST.equals(action)) {
				sendCommandRequest();
			}
		}
	};

	public static CCHelperManager getInstance() {
		synchronized (CCHelperManager.class) {
			if (instance == null) {
				instance = new CCHelperManager();
			}

			return instance;
		}
	}

	private CCHelperManager() {
	}

	/**
	 * Every broker or server failure ends the session; the listener is told before the stop
	 * command is sent.
	 */
	private void notifyBrokerFailed(int code) {
		if (listener != null) {
			listener.onBrokerFailed(code);
		}
		stop();
	}

	private void notifyServerFailed(int code) {
		if (listener != null) {
			listener.onServerFailed(code);
		}
		stop();
	}

	private void notifyLoginRespond(int code) {
		if (listener != null) {
			listener.onLoginRespond(code);
		}

		// Only these two login codes end the session; any other code, including LOGIN_SUCCESS,
		// leaves it running.
		if (code == ConnectionListener.USER_PWD_ERROR || ConnectionListener.NOT_PAY == code) {
			stop();
		}
	}

	/**
	 * Failures are posted rather than handled directly, so the listener always hears about them on
	 * the handler's thread, even when they come from BrokerQueryThread or from validation.
	 */
	private void postBrokerFailed(int code) {
		Message msg = handler.obtainMessage(0);
		msg.arg1 = code;
		msg.sendToTarget();
	}

	private void postServerFailed(int code) {
		Message msg = handler.obtainMessage(1);
		msg.arg1 = code;
		msg.sendToTarget();
	}

	private void postLoginRespond(int code) {
		Message msg = handler.obtainMessage(2);
		msg.arg1 = code;
		msg.sendToTarget();
	}

	/**
	 * Posts code 3, which reports ALREADY_STARTED without touching connecting or the running
	 * session.
	 */
	private void postLoginFailed() {
		handler.obtainMessage(3).sendToTarget();
	}

	private void postBrokerQueryFailed() {
		handler.obtainMessage(4).sendToTarget();
	}

	/**
	 * An empty or malformed address fails with IP_ADDRESS_INVALID, and message 1 then also stops
	 * the session. A valid address is remembered and passed to the service.
	 */
	private void startServerConnect(String serverIp) {
		if (TextUtils.isEmpty(serverIp)) {
			logger.e("serverIp is empty!");
			postServerFailed(ConnectionListener.IP_ADDRESS_INVALID);
		} else if (!InfoUtil.isAvailableIp(serverIp)) {
			logger.e("serverIp is invalid!");
			postServerFailed(ConnectionListener.IP_ADDRESS_INVALID);
		} else {
			this.serverIp = serverIp;
			Intent intent = new Intent(CCHelperCommon.ACTION_START_CONNECT_SERVER);
			intent.setComponent(new ComponentName(context, CCHelperService.class));
			intent.putExtra(CCHelperCommon.EXTRA_SERVER_IP, this.serverIp);
			context.startService(intent);
		}
	}

	/**
	 * Each send method below wraps one broadcast's data in an explicit intent for CCHelperService,
	 * so only that service gets it; with no context, nothing is sent.
	 */
	private void sendAudioModeDetect(String providerIp, String muteIp) {
		Intent intent = new Intent(CCHelperCommon.ACTION_AUDIO_MODE_DETECT);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra(CCHelperCommon.EXTRA_PROVIDER_IP, providerIp);
		intent.putExtra(CCHelperCommon.EXTRA_SERVER_IP, muteIp);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendTcpP2p() {
		Intent intent = new Intent(CCHelperCommon.ACTION_AUDIO_TCP_P2P);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}

		// Posted rather than called, so the listener sees LOGIN_SUCCESS after the current
		// broadcast has been handled.
		postLoginRespond(ConnectionListener.LOGIN_SUCCESS);
	}

	private void sendUdpDetect() {
		Intent intent = new Intent(CCHelperCommon.ACTION_AUDIO_UDP_DETECT);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendUdpDetectFailed() {
		Intent intent = new Intent(CCHelperCommon.ACTION_AUDIO_UDP_DETECT_FAILED);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}

		postLoginRespond(ConnectionListener.LOGIN_SUCCESS);
	}

	private void sendUdpDetectSuccess() {
		Intent intent = new Intent(CCHelperCommon.ACTION_AUDIO_UDP_DETECT_SUCCESS);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}

		postLoginRespond(ConnectionListener.LOGIN_SUCCESS);
	}

	private void sendPlayAudio(boolean play) {
		Intent intent = new Intent(CCHelperCommon.ACTION_PLAY_AUDIO);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra(CCHelperCommon.EXTRA_AUDIO_PLAY, play);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendProviderNatAddress(String providerIp, int providerPort) {
		Intent intent = new Intent(CCHelperCommon.ACTION_PROVIDER_NAT_ADDRESS);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra(CCHelperCommon.EXTRA_PROVIDER_IP, providerIp);
		intent.putExtra(CCHelperCommon.EXTRA_PROVIDER_PORT, providerPort);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendProviderUdpDetect(boolean result) {
		Intent intent = new Intent(CCHelperCommon.ACTION_PROVIDER_UDP_DETECT);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra(CCHelperCommon.EXTRA_PROVIDER_UDP_DETECT_RESULT, result);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendStartVideo(int scale, int maxSize) {
		Intent intent = new Intent(CCHelperCommon.ACTION_START_VIDEO);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra(CCHelperCommon.EXTRA_VIDEO_SCALE, scale);
		intent.putExtra(CCHelperCommon.EXTRA_VIDEO_MAX_SIZE, maxSize);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendVideoConnectResult(boolean result) {
		Intent intent = new Intent(CCHelperCommon.ACTION_VIDEO_CONNECT_RESULT);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra(CCHelperCommon.EXTRA_VIDEO_CONNECT_RESULT, result);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendSwitchProvider() {
		Intent intent = new Intent(CCHelperCommon.ACTION_SWITCH_PROVIDER);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendCommandRequest() {
		Intent intent = new Intent(CCHelperCommon.ACTION_COMMAND_REQUEST);
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}
	}

	/**
	 * Must run before any startConnect: it stores the context that every command uses and
	 * subscribes the receiver to all the service broadcasts. Passing permission(context) as the
	 * broadcast permission means only senders that hold it are delivered.
	 */
	void register(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(CCHelperCommon.ACTION_BROKER_FAILED);
		filter.addAction(CCHelperCommon.ACTION_LOGIN_RESPOND);
		filter.addAction(CCHelperCommon.ACTION_SERVER_FAILED);
		filter.addAction(CCHelperCommon.ACTION_SERVER_IP);
		filter.addAction(CCHelperCommon.ACTION_AUDIO_MODE_DETECT);
		filter.addAction(CCHelperCommon.ACTION_TCP_P2P_SUCCESS);
		filter.addAction(CCHelperCommon.ACTION_TCP_P2P_FAILED);
		filter.addAction(CCHelperCommon.ACTION_TCP_P2P_DISCONNECTED);
		filter.addAction(CCHelperCommon.ACTION_SERVER_UDP_RESPOND_TIMEOUT);
		filter.addAction(CCHelperCommon.ACTION_SERVER_UDP_CONNECT_FAILED);
		filter.addAction(CCHelperCommon.ACTION_SERVER_UDP_SUCCESS);
		filter.addAction(CCHelperCommon.ACTION_SERVER_UDP_DISCONNECT);
		filter.addAction(CCHelperCommon.ACTION_AUDIO_PLAY);
		filter.addAction(CCHelperCommon.ACTION_PROVIDER_NAT_ADDRESS);
		filter.addAction(CCHelperCommon.ACTION_PROVIDER_UDP_DETECT);
		filter.addAction(CCHelperCommon.ACTION_PROVIDER_LEAVE);
		filter.addAction(CCHelperCommon.ACTION_START_VIDEO);
		filter.addAction(CCHelperCommon.ACTION_VIDEO_CONNECT_RESULT);
		filter.addAction(CCHelperCommon.ACTION_VIDEO_DISCONNECT);
		filter.addAction(CCHelperCommon.ACTION_STOP_SERVICE);
		filter.addAction(CCHelperCommon.ACTION_SWITCH_PROVIDER);
		filter.addAction(CCHelperCommon.ACTION_COMMAND_REQUEST);

		this.context.registerReceiver(receiver, filter, permission(context), null);
	}

	/**
	 * The signature permission of the app's manifest that the SDK's own broadcasts are sent and
	 * received with, so that no other app can send or read them.
	 */
	public static String permission(Context context) {
		return context.getPackageName() + ".permission.CLOUDCC";
	}

	/**
	 * Requires a prior register, because context is dereferenced. stop runs first, while context
	 * is still set, so the stop command reaches the service.
	 */
	void unregister() {
		stop();
		context.unregisterReceiver(receiver);
		context = null;
	}

	/**
	 * Sets connecting before the thread starts, so a second call during the HTTP query is rejected
	 * with ALREADY_STARTED. The thread resolves the broker and hands over to the three-argument
	 * overload.
	 */
	public void startConnect(String userId) {
		if (connecting) {
			logger.d("Already start");
			postLoginFailed();
		} else {
			connecting = true;
			new BrokerQueryThread(userId).start();
		}
	}

	public void startConnect(String brokerIp, String userId) {
		// Uses the literal port 8080 rather than the brokerPort field.
		startConnect(brokerIp, 8080, userId);
	}

	/**
	 * Checks run in order: empty address, malformed address, then a port range of 0 to 65535
	 * inclusive. For example, port 70000 fails with IP_PORT_INVALID, and message 0 then calls
	 * stop. If context is null, no branch runs and nothing is reported.
	 */
	public void startConnect(String brokerIp, int brokerPort, String userId) {
		if (connecting) {
			logger.d("Already start");
			postLoginFailed();
		} else {
			if (TextUtils.isEmpty(brokerIp)) {
				logger.e("serverIp is empty!");
				postBrokerFailed(ConnectionListener.IP_ADDRESS_INVALID);
			} else if (!InfoUtil.isAvailableIp(brokerIp)) {
				logger.e("serverIp is invalid!");
				postBrokerFailed(ConnectionListener.IP_ADDRESS_INVALID);
			} else if (brokerPort < 0 || brokerPort > 65535) {
				logger.e(brokerPort + " is invalid!");
				postBrokerFailed(ConnectionListener.IP_PORT_INVALID);
			} else if (context != null) {
				this.brokerIp = brokerIp;
				this.brokerPort = brokerPort;
				Intent intent = new Intent(CCHelperCommon.ACTION_START_CONNECT);
				intent.setClass(context, CCHelperService.class);
				intent.putExtra(CCHelperCommon.EXTRA_NAME_BROKER_IP, this.brokerIp);
				intent.putExtra(CCHelperCommon.EXTRA_NAME_BROKER_PORT, this.brokerPort);
				intent.putExtra(CCHelperCommon.EXTRA_NAME_USER_ID, userId);
				context.startService(intent);
				// Set only after the start command is sent, so the validation failures above leave
				// connecting unchanged until stop clears it.
				connecting = true;
			}
		}
	}

	public void setConnectionListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void stop() {
		// Cleared even when there is no context, so a later startConnect is accepted.
		connecting = false;
		// After unregister (context null) no service is left to stop.
		if (context != null) {
			Intent intent = new Intent(CCHelperCommon.ACTION_STOP_CONNECT);
			intent.setClass(context, CCHelperService.class);
			context.startService(intent);
		}
	}

	// 向服务端查询 broker 地址,成功后再发起连接
	private class BrokerQueryThread extends Thread {

		private String queryUrl = "http://www.helper-sdk.example/indexs.php?m=app&a=query_broker";
		private String projectName = "AppSdk";
		private String userId;

		public BrokerQueryThread(String userId) {
			this.userId = userId;
		}

		/**
		 * POSTs a form holding only project_name and expects a JSON body whose "data" value holds
		 * broker_ip and broker_port. Every failure along the way posts message 4, which clears
		 * connecting and reports CANNOT_GET_BROKER_ADDRESS. That covers a request exception, a
		 * non-200 status, an unreadable body, a missing key or bad JSON.
		 */
		@Override
		public void run() {
			DefaultHttpClient client = new DefaultHttpClient();
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("project_name", projectName));
			UrlEncodedFormEntity postEntity = null;
			try {
				postEntity = new UrlEncodedFormEntity(paramList, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				logger.e("" + e.getMessage());
			}
			HttpPost post = new HttpPost(queryUrl);
			post.setEntity(postEntity);
			HttpResponse response = null;
			try {
				response = client.execute(post);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				logger.e("" + e.getMessage());
				postBrokerQueryFailed();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				logger.e("" + e.getMessage());
				postBrokerQueryFailed();
				return;
			}
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				String jsonString = null;
				try {
					jsonString = EntityUtils.toString(response.getEntity());
				} catch (IllegalStateException e) {
					e.printStackTrace();
					postBrokerQueryFailed();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					postBrokerQueryFailed();
					return;
				}

				JSONObject json = null;
				try {
					json = new JSONObject(jsonString);
					// getString turns the value into text, so data is parsed again as its own JSON
					// object; broker_port is also read as text and converted with Integer.valueOf.
					String dataJson = json.getString("data");
					JSONObject data = new JSONObject(dataJson);
					if (data.has("broker_ip") && data.has("broker_port")) {
						String brokerIp = data.getString("broker_ip");
						int brokerPort = Integer.valueOf(data.getString("broker_port"));
						// The flag must be cleared first, or the overload would see the query's
						// own start as already running and reject it.
						connecting = false;
						startConnect(brokerIp, brokerPort, userId);
					} else {
						postBrokerQueryFailed();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					postBrokerQueryFailed();
					return;
				}

				logger.d("json is " + json.toString());

			} else {
				postBrokerQueryFailed();
			}
		}
	}
}

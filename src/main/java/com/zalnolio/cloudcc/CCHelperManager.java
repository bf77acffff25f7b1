package com.zalnolio.cloudcc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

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
	private String brokerIp = "203.0.113.2";
	private int brokerPort = 8080;
	private String serverIp;
	private boolean connecting;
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
					listener.onLoginRespond(4);
				}
				break;
			case 4:
				connecting = false;
				if (listener != null) {
					listener.onBrokerFailed(5);
				}
				break;
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnolio.cloudcc.action_broker_failed".equals(action)) {
				int code = intent.getIntExtra("broker_failed", -1);
				postBrokerFailed(code);
			} else if ("com.zalnolio.cloudcc.action_server_ip".equals(action)) {
				String ip = intent.getStringExtra("server_ip");
				startServerConnect(ip);
			} else if ("com.zalnolio.cloudcc.action_server_failed".equals(action)) {
				int code = intent.getIntExtra("server_failed", -1);
				postServerFailed(code);
			} else if ("com.zalnolio.cloudcc.action_login_respond".equals(action)) {
				int code = intent.getIntExtra("login_respond", 0);
				postLoginRespond(code);
			} else if ("com.zalnolio.cloudcc.action_audio_mode_detect".equals(action)) {
				String providerIp = intent.getStringExtra("provider_ip");
				String muteIp = intent.getStringExtra("server_ip");
				sendAudioModeDetect(providerIp, muteIp);
			} else if ("com.zalnolio.cloudcc.action_tcp_p2p_success".equals(action)) {
				sendTcpP2p();
			} else if ("com.zalnolio.cloudcc.action_tcp_p2p_failed".equals(action)) {
				sendUdpDetect();
			} else if ("com.zalnolio.cloudcc.action_tcp_p2p_disconnected".equals(action)) {
				postServerFailed(2);
			} else if ("com.zalnolio.cloudcc.action_server_udp_respond_timeout".equals(action) || "com.zalnolio.cloudcc.action_server_udp_connect_failed".equals(action)) {
				sendUdpDetectFailed();
			} else if ("com.zalnolio.cloudcc.action_server_udp_success".equals(action)) {
				sendUdpDetectSuccess();
			} else if ("com.zalnolio.cloudcc.action_server_udp_disconnect".equals(action)) {
				postServerFailed(2);
			} else if ("com.zalnolio.cloudcc.action_audio_play".equals(action)) {
				boolean play = intent.getBooleanExtra("audio_play", false);
				sendPlayAudio(play);
			} else if ("com.zalnolio.cloudcc.action_provider_nat_address".equals(action)) {
				String providerIp = intent.getStringExtra("provider_ip");
				int providerPort = intent.getIntExtra("provider_port", -1);
				sendProviderNatAddress(providerIp, providerPort);
			} else if ("com.zalnolio.cloudcc.action_provider_udp_detect".equals(action)) {
				boolean result = intent.getBooleanExtra("provider_udp_detect_result", false);
				sendProviderUdpDetect(result);
			} else if ("com.zalnolio.cloudcc.action_provider_leave".equals(action)) {
				stop();
			} else if ("com.zalnolio.cloudcc.action_start_video".equals(action)) {
				int scale = intent.getIntExtra("video_scale", 1);
				int maxSize = intent.getIntExtra("video_max_size", -1);
				logger.d("CCHelperManager ACTION_START_VIDEO scale=" + scale + " maxSize=" + maxSize);
				sendStartVideo(scale, maxSize);
			} else if ("com.zalnolio.cloudcc.action_video_connect_result".equals(action)) {
				boolean result = intent.getBooleanExtra("video_connect_result", false);
				sendVideoConnectResult(result);
			} else if ("com.zalnolio.cloudcc.action_video_disconnect".equals(action)) {
				stop();
			} else if ("com.zalnolio.cloudcc.action_stop_service".equals(action)) {
				stop();
			} else if ("com.zalnolio.cloudcc.action_switch_provider".equals(action)) {
				sendSwitchProvider();
			} else if ("com.zalnolio.cloudcc.action_command_request".equals(action)) {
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

		if (code == 0 || 2 == code) {
			stop();
		}
	}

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

	private void postLoginFailed() {
		handler.obtainMessage(3).sendToTarget();
	}

	private void postBrokerQueryFailed() {
		handler.obtainMessage(4).sendToTarget();
	}

	private void startServerConnect(String serverIp) {
		if (TextUtils.isEmpty(serverIp)) {
			logger.e("serverIp is empty!");
			postServerFailed(3);
		} else if (!InfoUtil.isAvailableIp(serverIp)) {
			logger.e("serverIp is invalid!");
			postServerFailed(3);
		} else {
			this.serverIp = serverIp;
			Intent intent = new Intent("com.zalnolio.cloudcc.action_start_connect_server");
			intent.setComponent(new ComponentName(context, CCHelperService.class));
			intent.putExtra("server_ip", this.serverIp);
			context.startService(intent);
		}
	}

	private void sendAudioModeDetect(String providerIp, String muteIp) {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_mode_detect");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra("provider_ip", providerIp);
		intent.putExtra("server_ip", muteIp);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendTcpP2p() {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_tcp_p2p");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}

		postLoginRespond(3);
	}

	private void sendUdpDetect() {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_udp_detect");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendUdpDetectFailed() {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_udp_detect_failed");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}

		postLoginRespond(3);
	}

	private void sendUdpDetectSuccess() {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_audio_udp_detect_success");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}

		postLoginRespond(3);
	}

	private void sendPlayAudio(boolean play) {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_play_audio");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra("audio_play", play);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendProviderNatAddress(String providerIp, int providerPort) {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_provider_nat_address");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra("provider_ip", providerIp);
		intent.putExtra("provider_port", providerPort);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendProviderUdpDetect(boolean result) {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_provider_udp_detect");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra("provider_udp_detect_result", result);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendStartVideo(int scale, int maxSize) {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_start_video");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra("video_scale", scale);
		intent.putExtra("video_max_size", maxSize);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendVideoConnectResult(boolean result) {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_video_connect_result");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		intent.putExtra("video_connect_result", result);
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendSwitchProvider() {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_switch_provider");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}
	}

	private void sendCommandRequest() {
		Intent intent = new Intent("com.zalnolio.cloudcc.action_command_request");
		intent.setComponent(new ComponentName(context, CCHelperService.class));
		if (context != null) {
			context.startService(intent);
		}
	}

	void register(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalnolio.cloudcc.action_broker_failed");
		filter.addAction("com.zalnolio.cloudcc.action_login_respond");
		filter.addAction("com.zalnolio.cloudcc.action_server_failed");
		filter.addAction("com.zalnolio.cloudcc.action_server_ip");
		filter.addAction("com.zalnolio.cloudcc.action_audio_mode_detect");
		filter.addAction("com.zalnolio.cloudcc.action_tcp_p2p_success");
		filter.addAction("com.zalnolio.cloudcc.action_tcp_p2p_failed");
		filter.addAction("com.zalnolio.cloudcc.action_tcp_p2p_disconnected");
		filter.addAction("com.zalnolio.cloudcc.action_server_udp_respond_timeout");
		filter.addAction("com.zalnolio.cloudcc.action_server_udp_connect_failed");
		filter.addAction("com.zalnolio.cloudcc.action_server_udp_success");
		filter.addAction("com.zalnolio.cloudcc.action_server_udp_disconnect");
		filter.addAction("com.zalnolio.cloudcc.action_audio_play");
		filter.addAction("com.zalnolio.cloudcc.action_provider_nat_address");
		filter.addAction("com.zalnolio.cloudcc.action_provider_udp_detect");
		filter.addAction("com.zalnolio.cloudcc.action_provider_leave");
		filter.addAction("com.zalnolio.cloudcc.action_start_video");
		filter.addAction("com.zalnolio.cloudcc.action_video_connect_result");
		filter.addAction("com.zalnolio.cloudcc.action_video_disconnect");
		filter.addAction("com.zalnolio.cloudcc.action_stop_service");
		filter.addAction("com.zalnolio.cloudcc.action_switch_provider");
		filter.addAction("com.zalnolio.cloudcc.action_command_request");

		this.context.registerReceiver(receiver, filter, permission(context), null);
	}

	/**
	 * The signature permission of the app's manifest that the SDK's own broadcasts are sent and
	 * received with, so that no other app can send or read them.
	 */
	public static String permission(Context context) {
		return context.getPackageName() + ".permission.CLOUDCC";
	}

	void unregister() {
		stop();
		context.unregisterReceiver(receiver);
		context = null;
	}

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
		startConnect(brokerIp, 8080, userId);
	}

	public void startConnect(String brokerIp, int brokerPort, String userId) {
		if (connecting) {
			logger.d("Already start");
			postLoginFailed();
		} else {
			if (TextUtils.isEmpty(brokerIp)) {
				logger.e("serverIp is empty!");
				postBrokerFailed(3);
			} else if (!InfoUtil.isAvailableIp(brokerIp)) {
				logger.e("serverIp is invalid!");
				postBrokerFailed(3);
			} else if (brokerPort < 0 || brokerPort > 65535) {
				logger.e(brokerPort + " is invalid!");
				postBrokerFailed(4);
			} else if (context != null) {
				this.brokerIp = brokerIp;
				this.brokerPort = brokerPort;
				Intent intent = new Intent("com.zalnolio.cloudcc.action_start_connect");
				intent.setClass(context, CCHelperService.class);
				intent.putExtra("broker_ip", this.brokerIp);
				intent.putExtra("broker_port", this.brokerPort);
				intent.putExtra("user_id", userId);
				context.startService(intent);
				connecting = true;
			}
		}
	}

	public void setConnectionListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void stop() {
		connecting = false;
		// After unregister (context null) no service is left to stop.
		if (context != null) {
			Intent intent = new Intent("com.zalnolio.cloudcc.action_stop_connect");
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
					String dataJson = json.getString("data");
					JSONObject data = new JSONObject(dataJson);
					if (data.has("broker_ip") && data.has("broker_port")) {
						String brokerIp = data.getString("broker_ip");
						int brokerPort = Integer.valueOf(data.getString("broker_port"));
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

package com.zalnolio.cloudcc;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;

import com.zalnolio.cloudcc.audio.AudioManager;
import com.zalnolio.cloudcc.graphic.CCHelperGraphicManager;
import com.zalnolio.cloudcc.message.DeviceMessages;
import com.zalnolio.cloudcc.utils.DeviceInfo;
import com.zalnolio.cloudcc.utils.InfoUtil;
import com.zalnolio.cloudcc.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * sdk initialization class,uninitialized may lead to some features can not be
 * used
 */
public class CCHelper {
	/**
	 * Lazily created singleton; getInstance creates it under the class lock.
	 */
	private static CCHelper instance;
	private CCHelperLogger logger;
	private Context context;

	/**
	 * Application lifecycle callback
	 */
	private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
		// Stopped activities leave the list, so it only holds activities that are currently
		// started.
		@Override
		public void onActivityStopped(Activity activity) {
			CCHelperActivityManager.getInstance().removeActivity(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			CCHelperActivityManager.getInstance().addActivity(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle arg1) {

		}

		@Override
		public void onActivityResumed(Activity activity) {
			CCHelperActivityManager.getInstance().setResumedActivity(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Clears only if the paused activity is still the recorded one, so an activity that
			// has already resumed is not wiped.
			CCHelperActivityManager.getInstance().clearResumedActivity(
					activity);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Drops the activity's custom screen shot callback so the map does not keep destroyed
			// activities.
			CCHelperActivityManager.getInstance()
					.removeScreenShotCallbackForActivity(activity);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle arg1) {

		}
	};

	private CCHelper() {
		logger = CCHelperLogger.getInstance();
	}

	public static CCHelper getInstance() {
		synchronized (CCHelper.class) {
			if (instance == null) {
				instance = new CCHelper();
			}
			return instance;
		}
	}

	/**
	 * initializes the sdk modules
	 * 
	 * @param context
	 *            must be application Context
	 * @see #release
	 */
	public void init(Context context) {
		if (context == null) {
			logger.ee("init failed: application context is null");
			return;
		}

		// Must be an Application: the lifecycle callbacks are registered on it, and release casts
		// the stored context back to Application.
		if (!(context instanceof Application)) {
			logger.ee("init failed: context is not application context");
			return;
		}

		// Kept only so release can unregister the callbacks.
		this.context = context;
		// register this device in the background
		new AutoRegisterThread(context).start();
		// register application life cycle callback
		((Application) context)
				.registerActivityLifecycleCallbacks(lifecycleCallbacks);

		// init sdk module
		CCHelperManager.getInstance().register(context);
		CCHelperBrokerManager.getInstance().init(context);
		CCHelperServerManager.getInstance().init(context);
		CCHelperProviderManager.getInstance().init(context);
		CCHelperServerUdpManager.getInstance().init(context);
		
		// Initialization CCHelperGraphicManager
		CCHelperGraphicManager.getInstance().init(context);

		AudioManager.getInstance().init();

		// read device info
		DeviceMessages.getInstance().readDeviceInfo(context);
	}

	/**
	 * Only valid after a successful init, because the stored context is cast to Application to
	 * unregister the callbacks.
	 */
	public void release() {
		((Application) context)
				.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		CCHelperManager.getInstance().unregister();
		CCHelperBrokerManager.getInstance().release();
		CCHelperServerManager.getInstance().release();
		CCHelperProviderManager.getInstance().release();
		CCHelperServerUdpManager.getInstance().release();

		CCHelperGraphicManager.getInstance().release();

		AudioManager.getInstance().release();

		context = null;

		
	}

	/**
	 * get sdk version
	 * 
	 * @return string sdk version
	 */
	public String getVersion() {
		return "0.1.0";
	}

	/**
	 * enables or disables debug logging
	 * 
	 * @param beDebug
	 *            if true logger debug msg
	 */
	public void setDebugMode(boolean beDebug) {
		// Sets a static flag, so it affects every user of the logger, not just this instance.
		CCHelperLogger.setDebug(beDebug);
	}

	/**
	 * registers the device once with the vendor server
	 */
	private class AutoRegisterThread extends Thread {
		private Context context;

		private String registerUrl = "http://www.vendor.example/indexs.php?m=app&a=auto_register";

		public AutoRegisterThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// Registration succeeds at most once per install. The flag is saved only after a
			// successful reply, so any failure is retried on the next init.
			if (context != null) {
				// whether have autoregister
				SharedPreferencesUtils sharedPreferenceUtil = new SharedPreferencesUtils();
				boolean autoRegister = sharedPreferenceUtil
						.getAutoRegister(context);
				if (!autoRegister) {

					// params
					String model = DeviceInfo.getModel();
					String btMac = DeviceInfo.getBTMac();
					String device_id = InfoUtil.getDeviceId(context);
					String packageName = InfoUtil.getAppPackageName(context);
					String appName = InfoUtil.getAppName(context);

					DefaultHttpClient httpClient = new DefaultHttpClient();

					// params pack
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					NameValuePair nPair1 = new BasicNameValuePair("model", model);
					NameValuePair nPair2 = new BasicNameValuePair("btmac", btMac);
					NameValuePair nPair3 = new BasicNameValuePair("device_id",
							device_id);
					NameValuePair nPair4 = new BasicNameValuePair(
							"package_name", packageName);
					NameValuePair nPair5 = new BasicNameValuePair("app_name",
							appName);

					params.add(nPair1);
					params.add(nPair2);
					params.add(nPair3);
					params.add(nPair4);
					params.add(nPair5);

					// entity
					UrlEncodedFormEntity entity = null;
					try {
						// UTF-8 is always supported by Java, so this catch is not expected to run.
						entity = new UrlEncodedFormEntity(params, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						logger.e(e1.getMessage() + "");
					}

					HttpPost httpPost = new HttpPost(registerUrl);
					httpPost.setEntity(entity);

					// send the request.
					HttpResponse response;
					// Network or protocol errors end the thread without saving the flag.
					try {
						response = httpClient.execute(httpPost);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						logger.e(e.getMessage() + "");
						return;
					} catch (IOException e) {
						e.printStackTrace();
						logger.e(e.getMessage() + "");
						return;
					}
					boolean autoregisterFlag = false;
					String jsonStr;
					// Only HTTP 200 with a body of exactly "1" or "3" counts as registered. Any
					// other status or body leaves the flag unset.
					if (response.getStatusLine().getStatusCode() == 200) {
						try {
							jsonStr = EntityUtils.toString(response.getEntity());
						} catch (IllegalStateException e) {
							e.printStackTrace();
							return;
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
						if (jsonStr.equals("1") || jsonStr.equals("3")) {
							autoregisterFlag = true;
						}
					}
					if (autoregisterFlag && context != null) {
						sharedPreferenceUtil.setAutoRegister(context, true);
					}

				}
			}
		}
	}
}

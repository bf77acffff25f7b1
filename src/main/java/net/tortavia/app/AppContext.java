package net.tortavia.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.velsaro.app.bean.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: login state, network state and the HTTP calls to the back end.
 */
public class AppContext extends Application {
	private RequestQueue requestQueue;

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	/** The uid the login keeps in the default preferences, 0 when nobody is logged in. */
	public int getLoginUid() {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("login_uid", 0);
	}

	/**
	 * The copy cached under cacheKey unless isRefresh or there is none; else the reply of url,
	 * with "refresh_time" (epoch seconds) added, cached when its "type" is true.
	 */
	public JSONObject getJSONObject(String cacheKey, String url, boolean isRefresh,
			HashMap<String, Object> params) throws AppException {
		SharedPreferences cache = getSharedPreferences("json_cache", Context.MODE_PRIVATE);
		String text = cache.getString(cacheKey, null);
		try {
			if (isRefresh || text == null) {
				JSONObject json = new JSONObject(http(url, params));
				json.put("refresh_time", System.currentTimeMillis() / 1000);
				if (json.optBoolean("type", false)) {
					cache.edit().putString(cacheKey, json.toString()).commit();
				}
				return json;
			}
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new AppException(0, e);
		}
	}

	/** Posts params to url and reads the reply's type and msg; no caller sends files. */
	public Result getResult(String url, HashMap<String, Object> params, Map<String, File> files)
			throws AppException {
		try {
			return Result.parse(new JSONObject(http(url, params)));
		} catch (JSONException e) {
			throw new AppException(0, e);
		}
	}

	/** GET through Volley; the listener gets the reply on the main thread, or null on error. */
	public void httpGet(String url, HashMap<String, String> params,
			final Response.Listener<JSONObject> listener) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		requestQueue.add(new JsonObjectRequest(url + "?" + encode(params), listener,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onResponse(null);
					}
				}));
	}

	/**
	 * POSTs params as a form to url (GET when params is null) and returns the reply body. A
	 * status other than 200 throws an AppException with that code.
	 */
	public String http(String url, Map<String, ?> params) throws AppException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (params != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(encode(params).getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new AppException(code, null);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			throw new AppException(0, e);
		}
	}

	/** Form encoding; null values are left out. */
	private static String encode(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (e.getValue() != null) {
					sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}

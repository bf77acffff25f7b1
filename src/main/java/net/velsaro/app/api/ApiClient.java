package net.velsaro.app.api;

import android.os.Bundle;

import java.util.HashMap;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the back end that give more than a cached JSON object.
 */
public class ApiClient {
	private static final String LOGIN_URL = "http://api.health.example/action/json_201411/login.jsp";

	/** The forecast of a 9-digit city code. */
	public static Weather getWeather(AppContext app, int cityCode) throws AppException {
		try {
			JSONObject info = new JSONObject(app.http(
					"http://api.health.example/action/json/weather.jsp?citycode=" + cityCode, null))
					.getJSONObject("weatherinfo");
			Weather weather = new Weather();
			weather.city = info.getString("city");
			weather.temp1 = info.getString("temp1");
			weather.temp2 = info.getString("temp2");
			weather.weather1 = info.optString("weather1");
			weather.wind1 = info.optString("wind1");
			weather.fl1 = info.optString("fl1");
			weather.img1 = info.optString("img1");
			return weather;
		} catch (JSONException e) {
			throw new AppException(0, e);
		}
	}

	/** Saves the member's region. */
	public static Result changeFamilyAdd(AppContext app, int memUserid, int province, int city,
			int area) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "changeFamilyAdd");
		params.put("memuserid", memUserid);
		params.put("province", province);
		params.put("city", city);
		params.put("area", area);
		return app.getResult("http://health.example/action/json/yishihu.jsp", params, null);
	}

	public static Bundle mobileRegisterUser(AppContext app, String mobile, String password,
			String verifyCode) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "mobileregister");
		params.put("mobile", mobile);
		params.put("password", password);
		params.put("verifycode", verifyCode);
		return register(app, params);
	}

	public static Bundle RegisterUser(AppContext app, String name, String password, Double lat,
			Double lng) throws AppException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "register");
		params.put("username", name);
		params.put("password", password);
		params.put("lat", lat);
		params.put("lng", lng);
		return register(app, params);
	}

	/** statusCode (the HTTP status), msg, type and userid of a registration. */
	private static Bundle register(AppContext app, HashMap<String, Object> params)
			throws AppException {
		Bundle data = new Bundle();
		try {
			JSONObject json = new JSONObject(app.http(LOGIN_URL, params));
			data.putInt("statusCode", 200);
			data.putString("msg", json.optString("msg"));
			data.putBoolean("type", Result.parse(json).OK());
			data.putString("userid", json.optString("userid"));
		} catch (AppException e) {
			if (e.getCode() == 0) {
				throw e;
			}
			data.putInt("statusCode", e.getCode());
		} catch (JSONException e) {
			throw new AppException(0, e);
		}
		return data;
	}
}

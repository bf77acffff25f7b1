package net.velsaro.app.bean;

import org.json.JSONObject;

/**
 * The back end's answer to an action: {type, msg}, type true, 1 or "true" when it succeeded.
 */
public class Result {
	private boolean ok;
	private String message;

	public static Result parse(JSONObject json) {
		Result result = new Result();
		String type = json.optString("type");
		result.ok = "true".equals(type) || "1".equals(type);
		result.message = json.optString("msg");
		return result;
	}

	public boolean OK() {
		return ok;
	}

	public String getMessage() {
		return message;
	}
}

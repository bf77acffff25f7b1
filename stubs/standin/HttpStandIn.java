/*
 * Stands in for the servers the code calls over HTTP and that can't be had: the app's web back end
 * (health.example, api.health.example: family data, care tasks, SMS codes and registration, blood-pressure
 * history, weather by city code) and the SDK's two vendor URLs (www.vendor.example auto_register,
 * www.helper-sdk.example query_broker). One HTTP server on 127.0.0.1:80 (stubs/hosts points those names here)
 * answers each action from an in-memory store seeded from stubs/standin/http-store.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class HttpStandIn {
	/** The one server of the JVM, kept where every copy of this class (one per Robolectric sandbox) finds it. */
	private static final String KEY = "standin.HttpStandIn.server";
	private static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static final Random random = new Random();
	private static JSONObject store;

	/** Binds 127.0.0.1:80 once per JVM and points it at this copy of the class and its store. */
	public static void start() {
		synchronized (System.getProperties()) {
			if (store == null) {
				reset();
			}
			HttpServer server = (HttpServer) System.getProperties().get(KEY);
			try {
				if (server == null) {
					server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
					server.start();
					System.getProperties().put(KEY, server);
				} else {
					server.removeContext("/");
				}
				server.createContext("/", HttpStandIn::handle);
			} catch (BindException e) {
				System.err.println("HttpStandIn: 127.0.0.1:80 is taken, the server there keeps serving");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** Reloads the seed and clears the request log. */
	public static synchronized void reset() {
		requests.clear();
		try {
			store = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/http-store.json")), UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static JSONObject store() {
		return store;
	}

	/** "METHOD /path[?query][ body]", newest last. */
	public static List<String> requests() {
		return requests;
	}

	public static void main(String[] args) {
		start();
		System.out.println("HttpStandIn serving http://127.0.0.1:80/ (run clients with -Djdk.net.hosts.file=stubs/hosts)");
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
				+ (body.isEmpty() ? "" : " " + body));
		Map<String, String> p = new HashMap<String, String>();
		parse(query, p);
		parse(body, p);
		String action = p.containsKey("a") ? p.get("a") : p.getOrDefault("action", "");
		Object reply;
		int status = 200;
		synchronized (HttpStandIn.class) {
			try {
				reply = answer(path.substring(path.lastIndexOf('/') + 1) + ":" + action, p);
				if (reply == null) {
					status = 404;
					reply = "{\"type\":false,\"msg\":\"not found\"}";
				}
			} catch (JSONException | RuntimeException e) {
				status = 400;
				reply = "{\"type\":false,\"msg\":\"bad request\"}";
			}
		}
		byte[] out = reply.toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				(reply instanceof JSONObject ? "application/json" : "text/plain") + ";charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	/** The reply (a JSONObject, or a String for the vendor's plain answers); null for an unknown route. */
	private static Object answer(String route, Map<String, String> p) throws JSONException {
		switch (route) {
		case "yishihu.jsp:getUserFamilySelf":
			return family(p.get("userid"));
		case "yishihu.jsp:changeFamilyAdd":
			return changeFamilyAdd(p);
		case "task.jsp:gettask":
			return getTask(p.get("userid"));
		case "task.jsp:opttask":
			return optTask(p);
		case "weather.jsp:":
			JSONObject weather = store.getJSONObject("weather").optJSONObject(String.valueOf(p.get("citycode")));
			return weather == null ? null : new JSONObject().put("weatherinfo", weather);
		case "login.jsp:getverify":
			return getVerify(p.get("mobile"));
		case "login.jsp:mobileregister":
			return mobileRegister(p);
		case "login.jsp:register":
			return register(p);
		case "bloodpressure.jsp:getbpdatalist":
			return bpList(p.get("foruserid"), p.get("starttime"), p.get("endtime"));
		case "indexs.php:auto_register":
			return autoRegister(p);
		case "indexs.php:query_broker":
			JSONObject broker = store.getJSONObject("brokers").optJSONObject(String.valueOf(p.get("project_name")));
			return new JSONObject().put("data", broker == null ? new JSONObject() : broker);
		default:
			return null;
		}
	}

	private static JSONObject result(boolean ok, String msg) throws JSONException {
		return new JSONObject().put("type", ok).put("msg", msg);
	}

	private static JSONObject user(String key, String value) {
		JSONArray users = store.optJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.optJSONObject(i).optString(key).equals(value)) {
				return users.optJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject family(String userid) throws JSONException {
		JSONArray families = store.getJSONArray("families");
		for (int i = 0; i < families.length(); i++) {
			JSONArray members = families.getJSONObject(i).getJSONArray("memArray");
			for (int j = 0; j < members.length(); j++) {
				if (members.getJSONObject(j).optString("mem_userid").equals(userid)) {
					return result(true, "成功").put("fs_id", families.getJSONObject(i).getInt("fs_id"))
							.put("memArray", members);
				}
			}
		}
		return result(false, "没有家庭数据");
	}

	private static JSONObject changeFamilyAdd(Map<String, String> p) throws JSONException {
		boolean found = false;
		JSONArray families = store.getJSONArray("families");
		for (int i = 0; i < families.length(); i++) {
			JSONArray members = families.getJSONObject(i).getJSONArray("memArray");
			for (int j = 0; j < members.length(); j++) {
				if (members.getJSONObject(j).optString("mem_userid").equals(p.get("memuserid"))) {
					members.getJSONObject(j).put("mem_province", Integer.parseInt(p.get("province")))
							.put("mem_city", Integer.parseInt(p.get("city")))
							.put("mem_area", Integer.parseInt(p.get("area")));
					found = true;
				}
			}
		}
		return found ? result(true, "修改成功") : result(false, "成员不存在");
	}

	private static JSONObject getTask(String userid) throws JSONException {
		JSONObject task = store.getJSONObject("tasks").optJSONObject(String.valueOf(userid));
		return task == null ? result(false, "暂无任务")
				: new JSONObject(task.toString()).put("type", true).put("msg", "成功");
	}

	private static JSONObject optTask(Map<String, String> p) throws JSONException {
		JSONObject task = store.getJSONObject("tasks").optJSONObject(String.valueOf(p.get("userid")));
		if (task == null || !task.optString("content_user_id").equals(p.get("content_user_id"))) {
			return result(false, "任务不存在");
		}
		task.put("opt_type", Integer.parseInt(p.get("opt_type")));
		return result(true, "操作成功");
	}

	private static JSONObject getVerify(String mobile) throws JSONException {
		if (mobile == null || !mobile.matches("1\\d{10}")) {
			return result(false, "手机号码格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		store.getJSONObject("verify").put(mobile, code);
		System.out.println("HttpStandIn: SMS to " + mobile + ": " + code);
		return result(true, "验证码已发送");
	}

	private static JSONObject mobileRegister(Map<String, String> p) throws JSONException {
		String mobile = p.get("mobile");
		JSONObject codes = store.getJSONObject("verify");
		if (user("mobile", mobile) != null) {
			return result(false, "该手机号已注册");
		}
		if (mobile == null || !codes.optString(mobile, "-").equals(p.get("verifycode"))) {
			return result(false, "验证码错误");
		}
		codes.remove(mobile);
		return newUser(new JSONObject().put("mobile", mobile).put("password", p.get("password")));
	}

	private static JSONObject register(Map<String, String> p) throws JSONException {
		if (user("username", p.get("username")) != null) {
			return result(false, "用户名已存在");
		}
		return newUser(new JSONObject().put("username", p.get("username")).put("password", p.get("password"))
				.put("lat", p.get("lat")).put("lng", p.get("lng")));
	}

	private static JSONObject newUser(JSONObject user) throws JSONException {
		int userid = store.getInt("next_userid");
		store.put("next_userid", userid + 1);
		store.getJSONArray("users").put(user.put("userid", userid));
		return result(true, "注册成功").put("userid", userid);
	}

	/** The readings whose bp_time date lies in [start, end]; a missing or empty bound leaves that side open. */
	private static JSONObject bpList(String userid, String start, String end) throws JSONException {
		if (user("userid", userid) == null) {
			return result(false, "用户不存在");
		}
		JSONArray list = store.getJSONObject("bp").optJSONArray(userid), inRange = new JSONArray();
		for (int i = 0; list != null && i < list.length(); i++) {
			String date = list.getJSONObject(i).optString("bp_time").split(" ")[0];
			if ((start == null || start.isEmpty() || date.compareTo(start) >= 0)
					&& (end == null || end.isEmpty() || date.compareTo(end) <= 0)) {
				inRange.put(list.getJSONObject(i));
			}
		}
		return result(true, "成功").put("jsonarray", inRange);
	}

	/** "1" for a new device (recorded), "3" for a known one, "0" without a device id. */
	private static String autoRegister(Map<String, String> p) throws JSONException {
		String id = p.get("device_id");
		JSONArray devices = store.getJSONArray("devices");
		if (id == null || id.isEmpty()) {
			return "0";
		}
		for (int i = 0; i < devices.length(); i++) {
			if (devices.getJSONObject(i).optString("device_id").equals(id)) {
				return "3";
			}
		}
		JSONObject device = new JSONObject();
		for (String key : new String[] { "device_id", "model", "btmac", "package_name", "app_name" }) {
			device.put(key, p.get(key));
		}
		devices.put(device);
		return "1";
	}
}

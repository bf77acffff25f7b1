/*
 * Shows a weather summary and a care task card for the family member held in
 * MyFamily.currentMember. onCreate parses the family JSON from the fragment arguments and derives
 * an int city code. onCreateView binds the views, then either renders a known Weather or starts
 * LoadWeatherAsynctask, and either renders the task or calls loadTask. loadTask and optTask run
 * network calls on plain threads and post their results to the shared handler, keyed by message
 * code; the handler stores the task, redraws the card and reloads after a successful operation.
 * changeData swaps the member and repeats the weather step, so it must only run after onCreateView
 * has bound the views.
 */
package net.velsaro.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

import jk.tortavia.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.tortavia.app.ui.AddFamilyMember;
import net.tortavia.app.ui.FriendSterNew;
import net.tortavia.app.ui.MyFamily;
import net.tortavia.app.ui.PhoneCareService;
import net.tortavia.app.ui.TweetDetailsNew;
import net.hanyou.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.bean.Weather;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentShenghuo extends Fragment {

	private TextView tvCity;
	private TextView tvTemperature;
	private TextView tvWeather;
	private TextView tvWind;
	private ImageView ivWeather;
	private TextView tvMissionContent;
	private TextView tvMissionTitle;
	private ImageView ivMissionLogo;
	private Button btnNow;
	private Button btnLater;

	private AppContext app;
	/**
	 * Current member JSON, source of the province, city and area ids and of mem_mobile for the
	 * dial action.
	 */
	private JSONObject dataObject;
	private Context context;
	private Weather weather;
	private String[] proviceNames;
	/**
	 * Packed location key used both for the weatherMap lookup and as the weather request argument.
	 */
	private int cityCode;
	/**
	 * Server refresh time of the last task, in seconds since the epoch.
	 */
	private long refreshTime;

	/**
	 * Weather per city code, filled by LoadWeatherAsynctask so a later changeData to the same city
	 * skips the network.
	 */
	private SparseArray<Weather> weatherMap;
	/**
	 * Parsed fragment argument; only its fs_id is read, when opening AddFamilyMember.
	 */
	private JSONObject familyDataObject;
	/**
	 * Last task response delivered to the handler; click listeners read it when pressed, not when
	 * created.
	 */
	private JSONObject taskDataObject;
	private BitmapManager bmpManager;
	
	/**
	 * Stores the raw JSON text under "arguments"; it is parsed in onCreate.
	 */
	public static FragmentShenghuo newInstance(String dataString) {

		FragmentShenghuo fc = new FragmentShenghuo();
		Bundle b = new Bundle();
		b.putString("arguments", dataString);
		fc.setArguments(b);
		return fc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.logo_default1));
		weatherMap = new SparseArray<Weather>();
		proviceNames = new String[Weather.map.keySet().size()];
		Weather.map.keySet().toArray(proviceNames);

		try {
			familyDataObject = new JSONObject(getArguments().getString(
					"arguments"));
			// If currentMember is null, the optInt call below throws, and the NullPointerException
			// catch absorbs it, leaving dataObject null so onCreateView starts no weather load.
			dataObject = MyFamily.currentMember;
			// City code combines province, city and area ids
			cityCode = dataObject.optInt("mem_province", 10101) * 10000
					+ dataObject.optInt("mem_city", 1) * 100
					+ dataObject.optInt("mem_area", 0);
			weather = weatherMap.get(cityCode);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = inflater.getContext();
		app = (AppContext) context.getApplicationContext();
		View v = inflater.inflate(R.layout.my_family_index, null);
		tvCity = (TextView) v.findViewById(R.id.family_tv_city);
		tvTemperature = (TextView) v.findViewById(R.id.family_tv_temperature);
		tvWeather = (TextView) v.findViewById(R.id.family_tv_weather);
		tvWind = (TextView) v.findViewById(R.id.family_tv_wind);
		ivWeather = (ImageView) v.findViewById(R.id.family_iv_weather);
		tvMissionContent = (TextView) v
				.findViewById(R.id.family_tv_mission_content);
		tvMissionTitle = (TextView) v.findViewById(R.id.family_tv_mission_title);
		ivMissionLogo = (ImageView) v.findViewById(R.id.family_iv_mission_logo);
		btnNow = (Button) v.findViewById(R.id.family_btn_now);
		btnLater = (Button) v.findViewById(R.id.family_btn_later);
		
		if (weather != null) {
			tvCity.setText(" " + weather.city);
			// Temperatures arrive as text such as "30℃"; after stripping the sign, parseInt throws
			// if anything else remains. With temp1 "30℃" and temp2 "22℃", the label reads
			// "22℃~30℃", lower value first.
			int temp1 = Integer.parseInt(weather.temp1.replace("℃", ""));
			int temp2 = Integer.parseInt(weather.temp2.replace("℃", ""));
			if (temp2 < temp1) {
				tvTemperature.setText(weather.temp2 + "~" + weather.temp1);
			} else {
				tvTemperature.setText(weather.temp1 + "~" + weather.temp2);
			}

			tvWeather.setText(weather.weather1);
			tvWind.setText(weather.wind1 + "，风力" + weather.fl1);
			ivWeather.setImageResource(Weather.getImageResid(weather.img1));
		} else if (dataObject != null) {
			// The background load fills weather and weatherMap, then onPostExecute draws the same
			// fields as this branch.
			new LoadWeatherAsynctask().execute(cityCode);
		}
		
		// opt_type 0 shows one button that sends opt type 2 with message code 131114; 1 hides both
		// buttons; 2 shows two buttons sending opt type 1 (131113) and 0 (131115). Any other value
		// leaves the views as inflated.
		if (taskDataObject != null && taskDataObject.optBoolean("type",false)) {
			tvMissionTitle.setText(taskDataObject.optString("title"));
			String imgUrl = taskDataObject.optString("pic_file");
			if (!StringUtils.isEmpty(imgUrl)&&imgUrl.startsWith("http://")) {
				bmpManager.loadBitmap(imgUrl, ivMissionLogo);
			}
			if (taskDataObject.optInt("opt_type",0) ==  0) {
				tvMissionContent.setText(taskDataObject.optString("summary"));
				btnNow.setVisibility(View.VISIBLE);
				btnLater.setVisibility(View.GONE);
				btnNow.setText("现在就去");
				btnLater.setText("下次再去");
				btnNow.setOnClickListener(getOptListener(taskDataObject.optInt("content_user_id"),
						2, 131114));
			} else if (taskDataObject.optInt("opt_type",0) == 1) {
				tvMissionContent.setText("完成关爱分享！");
				btnNow.setVisibility(View.GONE);
				btnLater.setVisibility(View.GONE);
			}else if (taskDataObject.optInt("opt_type",0) == 2) {
				tvMissionContent.setText("完成关爱分享了吗？");
				btnNow.setVisibility(View.VISIBLE);
				btnLater.setVisibility(View.VISIBLE);
				btnNow.setText("完成了");
				btnLater.setText("还没有");
				btnNow.setOnClickListener(getOptListener(taskDataObject.optInt("content_user_id"),
						1, 131113));
				btnLater.setOnClickListener(getOptListener(taskDataObject.optInt("content_user_id"),
						0, 131115));
			}
		}else{
			// isRefresh false is passed to getJSONObject with a key built from the login uid; the
			// handler may later reload with true.
			loadTask(false);
		}
		return v;
	}
	
	/**
	 * Must follow onCreateView, since it writes to the bound views; a null newObject throws at the
	 * first optInt.
	 */
	public void changeData(JSONObject newObject) {
		dataObject = newObject;
		cityCode = dataObject.optInt("mem_province", 10101) * 10000
				+ dataObject.optInt("mem_city", 1) * 100
				+ dataObject.optInt("mem_area", 0);
		weather = weatherMap.get(cityCode);
		if (weather != null) {
			tvCity.setText(" " + weather.city);
			int temp1 = Integer.parseInt(weather.temp1.replace("℃", ""));
			int temp2 = Integer.parseInt(weather.temp2.replace("℃", ""));
			if (temp2 < temp1) {
				tvTemperature.setText(weather.temp2 + "~" + weather.temp1);
			} else {
				tvTemperature.setText(weather.temp1 + "~" + weather.temp2);
			}

			tvWeather.setText(weather.weather1);
			tvWind.setText(weather.wind1 + "，风力" + weather.fl1);
			ivWeather.setImageResource(Weather.getImageResid(weather.img1));
		} else if (dataObject != null) {
			new LoadWeatherAsynctask().execute(cityCode);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 131112://gettask
				// obj is null when the request threw, and then the card is left unchanged.
				if (msg.obj != null) {
					taskDataObject = (JSONObject) msg.obj;
					if (taskDataObject.optBoolean("type",false)) {
						tvMissionTitle.setText(taskDataObject.optString("title"));
						String imgUrl = taskDataObject.optString("pic_file");
						if (!StringUtils.isEmpty(imgUrl)&&imgUrl.startsWith("http://")) {
							bmpManager.loadBitmap(imgUrl, ivMissionLogo);
						}
						if (taskDataObject.optInt("opt_type",0) ==  0) {
							tvMissionContent.setText(taskDataObject.optString("summary"));
							btnNow.setVisibility(View.VISIBLE);
							btnLater.setVisibility(View.GONE);
							btnNow.setText("现在就去");
							btnLater.setText("下次再去");
							btnNow.setOnClickListener(getOptListener(taskDataObject.optInt("content_user_id"),
									2, 131114));
						} else if (taskDataObject.optInt("opt_type",0) == 1) {
							tvMissionContent.setText("完成关爱分享！");
							btnNow.setVisibility(View.GONE);
							btnLater.setVisibility(View.GONE);
						}else if (taskDataObject.optInt("opt_type",0) == 2) {
							tvMissionContent.setText("完成分享了吗？");
							btnNow.setVisibility(View.VISIBLE);
							btnLater.setVisibility(View.VISIBLE);
							btnNow.setText("完成了");
							btnLater.setText("还没有");
							btnNow.setOnClickListener(getOptListener(taskDataObject.optInt("content_user_id"),
									1, 131113));
							btnLater.setOnClickListener(getOptListener(taskDataObject.optInt("content_user_id"),
									0, 131115));
						}
						
						// Reload the task from the server when the cached one is older than 12 hours
						long currentTime = new Date().getTime();
						// A missing refresh_time defaults to now, giving an age of 0 and no
						// reload. Example: a task refreshed 50000 s ago exceeds 43200 s, so it is
						// reloaded with isRefresh true when the network is connected.
						refreshTime = taskDataObject.optLong("refresh_time",currentTime/1000);
						if ((currentTime/1000-refreshTime) > (3600*12) && app.isNetworkConnected()) {
							loadTask(true);
						}
					}else{
						// type false means the server rejected the request; its msg is shown, or
						// the generic error string.
						Util.toastS(context, taskDataObject.optString("msg",getString(R.string.unknow_error)));
					}
				}
				break;
			// All three operation codes reload the task on success; only 131113 also shows the
			// server message.
			case 131113:
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					Util.toastS(context, result.getMessage());
					if (result.OK()) {
						loadTask(true);
					}
				}
				break;
			case 131114:
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					if (result.OK()) {
						loadTask(true);
					}
				}
				break;
			case 131115:
				if (msg.obj != null) {
					Result result = (Result) msg.obj;
					if (result.OK()) {
						loadTask(true);
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Captures the content id, the opt type to send and the message code the reply will carry. A
	 * click does nothing until both the task and member JSON are present.
	 */
	private View.OnClickListener getOptListener(final int contentId,
			final int optType,final int action) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (taskDataObject != null && dataObject != null) {
					if (optType == 2) {
						// Only opt type 2 opens a screen first, chosen by jump_type; for example
						// jump_type 2 with jump_id 42 passes the tweet extra {"art_id":42}.
						switch (taskDataObject.optInt("jump_type", 0)) {
						case 0:
							String tel = dataObject.optString("mem_mobile");
							if (StringUtils.isEmpty(tel)) {
								// Without a stored mobile number the dialer opens empty instead of
								// with a tel: URI.
								startActivity(new Intent(Intent.ACTION_DIAL));
							} else {
								startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + tel)));
							}
							break;
						case 1:
							Intent intent1 = new Intent(context, FriendSterNew.class);
							intent1.putExtra("fsid",taskDataObject.optInt("jump_id"));
							startActivity(intent1);
							break;
						case 2:
							Intent intent2 = new Intent(context, TweetDetailsNew.class);
							intent2.putExtra("tweet","{\"art_id\":"+taskDataObject.optInt("jump_id")+"}");
							startActivity(intent2);
							break;
						case 3:
							Intent intent3 = new Intent(context, PhoneCareService.class);
							// The page address carries the login uid as a query parameter.
							intent3.putExtra("http","http://health.example/html/conncern/market_index.html?userid="+ app.getLoginUid());
							intent3.putExtra("title", "关爱超市");
							startActivity(intent3);
							break;
						case 4:
							// familyDataObject is null when the argument JSON failed to parse in
							// onCreate.
							if (familyDataObject != null) {
								Intent intent4 = new Intent(context, AddFamilyMember.class);
								intent4.putExtra("fsid",familyDataObject.optInt("fs_id"));
								startActivity(intent4);
							}else{
								Util.toastS(context, "没有家庭数据");
							}
							break;
						default:
							break;
						}
					}
					// Sent after the jump for every jump_type, including unknown ones, and for
					// every opt type.
					optTask(contentId, optType,action);
				}
			}
		};
	}

	/**
	 * Fetches the current task on a worker thread and always delivers message 131112, with obj
	 * null if the call threw.
	 */
	public void loadTask(final boolean isRefresh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(131112);
				String key = "gettask" + app.getLoginUid();
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "gettask");
						put("userid", app.getLoginUid());
						put("pic", "all");
					}
				};
				try {
					msg.obj = app
							.getJSONObject(key,
									"http://health.example/action/json/task.jsp",
									isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * The caller's action becomes the message code, so the handler can tell which button produced
	 * the Result.
	 */
	private void optTask(final int contentId, final int optType,final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(action);
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "opttask");
						put("userid", app.getLoginUid());
						put("content_user_id", contentId);
						put("opt_type", optType);
					}
				};
				try {
					msg.obj = app.getResult("http://health.example/action/json/task.jsp",params, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * doInBackground writes the fragment's weather field on a worker thread and onPostExecute
	 * reads it on the UI thread; the Boolean result is not consulted. Loads start only while
	 * weather is null, so a thrown AppException leaves it null and the failure toast appears.
	 */
	private class LoadWeatherAsynctask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (weather != null) {
				tvCity.setText(" " + weather.city);
				int temp1 = Integer.parseInt(weather.temp1.replace("℃", ""));
				int temp2 = Integer.parseInt(weather.temp2.replace("℃", ""));
				if (temp2 < temp1) {
					tvTemperature.setText(weather.temp2 + "~" + weather.temp1);
				} else {
					tvTemperature.setText(weather.temp1 + "~" + weather.temp2);
				}

				tvWeather.setText(weather.weather1);
				tvWind.setText(weather.wind1 + "，风力" + weather.fl1);
				ivWeather.setImageResource(Weather.getImageResid(weather.img1));
			}else{
				Util.toastS(context, "天气加载失败");
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				weather = ApiClient.getWeather(app, params[0]);
				// Caches the fetched weather under the requested city code for later changeData
				// calls.
				weatherMap.append(params[0], weather);
				return true;
			} catch (AppException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}

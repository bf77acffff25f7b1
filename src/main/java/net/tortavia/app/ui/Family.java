/*
 * Shows a dashboard for one family member at a time: the member's weather, avatar, display name,
 * an emotion slider driven by the health score, health-data cards and a daily task. loadData,
 * loadTask and optTask run network calls on plain threads and post their results as numbered
 * messages to the Handler built in onCreate, which updates views on the UI thread. A member picked
 * from the sliding menu list becomes currentMember and is drawn by changePage, which reads the
 * shared weather cache, padWeightLeft and currentImgRes. The views and the handler must exist
 * before the first loads start, so onCreate binds them first and loads last.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.SlidingMenu;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jk.tortavia.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.hanyou.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Weather;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;
import net.velsaro.app.widget.FamilyPopupWindow;
import net.velsaro.app.widget.HealthDataPopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Family extends BaseActivity implements MainHost.OnTabActivityResultListener {
	private SlidingMenu slidingMenu;
	private PullToRefreshScrollView pullScrollView;
	private ListView listView;
	private JSONArray familyArray;
	/** 当前 **/
	private static JSONObject currentMember;

	private JSONObject familyDataObject;
	private JSONObject taskDataObject;

	private TextView tvNick;
	private ImageView ivIcon;
	private View viewContent;
	private ImageView ivEmotion;
	private TextView tvPadLeft;
	private TextView tvPadRight;
	private TextView tvTemperature;
	private TextView tvWeather;
	private TextView tvWind;
	private TextView tvCity;

	private LinearLayout llContainer;

	private AppContext app;

	/**
	 * Target left weight of the emotion pad, from 0 to 900 in steps of 225, chosen from the health
	 * score. A released drag animates back to this value.
	 */
	private int padWeightLeft = 225;

	/**
	 * Last drawable set on ivEmotion, so changeEmotion swaps the image only when the pad enters a
	 * different band.
	 */
	private int currentImgRes = R.drawable.happy1;

	private LinearLayout llMission;
	private View missionContent;
	private ImageView ivMissionLogo;
	private TextView tvMissionTitle;
	private TextView tvMissionContent;

	/**
	 * Server refresh time in seconds since the epoch. The family and task handlers both overwrite
	 * it.
	 */
	private long refreshTime;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private HealthDataPopupWindow healthDataPopupWindow;

	private FamilyPopupWindow menuWindow;

	/**
	 * Weather cache keyed by the combined city code, so returning to a member whose area was
	 * already fetched draws without a network call.
	 */
	private SparseArray<Weather> weatherMap;

	private Weather weather;

	/**
	 * Province keys of Weather.map, used as the items of the first city-picker dialog.
	 */
	private String[] proviceNames;
	/**
	 * Written both by changePage on the UI thread and by LoadWeatherAsynctask in the background.
	 */
	private int cityCode;

	private BitmapManager bmpManager;

	private Handler handler;

	/**
	 * Set when the user picks a city in the dialog. It makes the weather task also save the new
	 * address and show the server's reply, and onPostExecute clears it.
	 */
	private boolean changeCity;
	
	/**
	 * Holds per-user switches keyed as userid followed by service_..._on, which getRemindView
	 * checks before building a card.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplication();
		sp = getSharedPreferences("user_data", Context.MODE_PRIVATE);
		setContentView(R.layout.menu_frame);
		slidingMenu = (SlidingMenu) findViewById(R.id.slidingmenulayout);
		listView = (ListView) findViewById(R.id.family_listview);
		tvNick = (TextView) findViewById(R.id.family_menber_txt_name);
		ivIcon = (ImageView) findViewById(R.id.family_img_icon);

		weatherMap = new SparseArray<Weather>();
		// The array is sized from the key set first, so toArray fills it instead of allocating a
		// new one.
		proviceNames = new String[Weather.map.keySet().size()];
		Weather.map.keySet().toArray(proviceNames);

		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.logo_default1));

		pullScrollView = (PullToRefreshScrollView) findViewById(R.id.family_pull_scroll_view);

		pullScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// A pull-down passes true as the refresh flag to AppContext.getJSONObject,
						// while the first loads in onCreate pass false.
						loadData(true);
						loadTask(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}
				});

		final ScrollView scrollView = pullScrollView.getRefreshableView();
		scrollView.setVerticalScrollBarEnabled(false);
		// Because a root is given, inflate attaches family_content to the scroll view and returns
		// that root. The lookups that follow therefore search its children.
		viewContent = LayoutInflater.from(this).inflate(
				R.layout.family_content, scrollView);
		ivEmotion = (ImageView) viewContent.findViewById(R.id.family_img_happy);
		tvPadLeft = (TextView) viewContent
				.findViewById(R.id.family_txt_happy_left);
		tvPadRight = (TextView) viewContent
				.findViewById(R.id.family_txt_happy_right);
		tvTemperature = (TextView) viewContent
				.findViewById(R.id.family_tv_temperature);
		tvWeather = (TextView) viewContent.findViewById(R.id.family_tv_weather);
		tvWind = (TextView) viewContent.findViewById(R.id.family_tv_wind);
		tvCity = (TextView) viewContent.findViewById(R.id.family_tv_city);
		llMission = (LinearLayout) viewContent
				.findViewById(R.id.family_ll_mission);

		// The default mission view is built once and kept in missionContent, so the task handler
		// can put it back after a completed or check layout has replaced it.
		llMission.removeAllViews();
		missionContent = LayoutInflater.from(this).inflate(
				R.layout.mission_content, null);

		ivMissionLogo = (ImageView) missionContent
				.findViewById(R.id.family_iv_mission_logo);
		tvMissionTitle = (TextView) missionContent
				.findViewById(R.id.family_tv_mission_title);
		tvMissionContent = (TextView) missionContent
				.findViewById(R.id.family_tv_mission_content);

		llMission.addView(missionContent);

		llContainer = (LinearLayout) viewContent
				.findViewById(R.id.family_ll_container);

		// Created on the UI thread with no looper argument, so handleMessage runs there. Every
		// background thread in this class reports through it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 131081:
					// msg.obj is null when the fetch threw, because loadData sends the message
					// anyway.
					if (msg.obj != null) {
						familyDataObject = (JSONObject) msg.obj;
						if (familyDataObject.optBoolean("type", false)) {
							long time = new Date().getTime();
							// A missing refresh_time defaults to now, so data without it counts as
							// fresh. For example, data stamped 50000 s ago exceeds 43200 and
							// triggers a forced reload when online.
							refreshTime = familyDataObject.optLong(
									"refresh_time", time / 1000);
							// reload from the server when the cached data is older than half a day
							if (time / 1000 - refreshTime > 43200L
									&& app.isNetworkConnected()) {
								loadData(true);
							}
							pullScrollView.setLastUpdatedLabel(dateFormat
									.format(new Date(refreshTime * 1000)));

							// familyArray must be set before getCurrentMember, which searches it.
							familyArray = familyDataObject
									.optJSONArray("memArray");
							currentMember = getCurrentMember(currentMember);
							changePage(currentMember);
							listView.setAdapter(new FamilyItemAdapter());
						} else {
							Util.toastS(Family.this, familyDataObject.optString(
									"msg", getString(R.string.unknow_error)));
						}
					} else {
						Util.toastS(Family.this, R.string.load_failed);
					}
					// Ends the pull indicator on every branch, including failures.
					pullScrollView.onPullDownRefreshComplete();
					break;
				case 131087:
					// arg1 is the pad's left weight from 0 to 900, and the right pad gets the
					// remainder, so the two always total 900.
					changeEmotion(msg.arg1);
					tvPadLeft.setLayoutParams(new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.FILL_PARENT, msg.arg1));
					tvPadRight.setLayoutParams(new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.FILL_PARENT, 900 - msg.arg1));
					break;
				// opt_type chooses the mission area: 0 shows the task title, summary and picture,
				// 1 shows mission_complete, and 2 shows mission_check. Any other value leaves the
				// area unchanged.
				case 131112:
					if (msg.obj != null) {
						taskDataObject = (JSONObject) msg.obj;
						if (taskDataObject.optBoolean("type", false)) {
							if (taskDataObject.optInt("opt_type", 0) == 0) {
								// Clearing first matters because a view can have only one parent,
								// and missionContent may still be attached from an earlier load.
								llMission.removeAllViews();
								llMission.addView(missionContent);
								tvMissionTitle.setText(taskDataObject
										.optString("title"));
								tvMissionContent.setText(taskDataObject
										.optString("summary"));
								String imgUrl = taskDataObject
										.optString("pic_file");
								if (!StringUtils.isEmpty(imgUrl)
										&& imgUrl.startsWith("http://")) {
									bmpManager.loadBitmap(imgUrl,
											ivMissionLogo);
								}
							} else if (taskDataObject.optInt("opt_type", 0) == 1) {
								llMission.removeAllViews();
								llMission.addView(LayoutInflater.from(
										Family.this).inflate(
										R.layout.mission_complete, null));
							} else if (taskDataObject.optInt("opt_type", 0) == 2) {
								llMission.removeAllViews();
								llMission.addView(LayoutInflater.from(
										Family.this).inflate(
										R.layout.mission_check, null));
							}
							long time = new Date().getTime();
							refreshTime = taskDataObject.optLong(
									"refresh_time", time / 1000);
							if (time / 1000 - refreshTime > 43200L
									&& app.isNetworkConnected()) {
								loadTask(true);
							}
						} else {
							Util.toastS(
									Family.this,
									taskDataObject.optString("msg",
											getString(R.string.unknow_error)));
						}
					}
					break;
				// These three codes are the what values passed to optTask by the complete, not-yet
				// and act-now buttons. Only the complete result shows the server message, and all
				// three reload tasks on success.
				case 131113:
					if (msg.obj != null) {
						net.velsaro.app.bean.Result result = (net.velsaro.app.bean.Result) msg.obj;
						Util.toastS(Family.this, result.getMessage());
						if (result.OK()) {
							loadTask(true);
						}
					}
					break;
				case 131114:
					if (msg.obj != null) {
						net.velsaro.app.bean.Result result = (net.velsaro.app.bean.Result) msg.obj;
						if (result.OK()) {
							loadTask(true);
						}
					}
					break;
				case 131115:
					if (msg.obj != null) {
						net.velsaro.app.bean.Result result = (net.velsaro.app.bean.Result) msg.obj;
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

		ivEmotion.setOnTouchListener(new View.OnTouchListener() {
			int padLeft;
			float startX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the pull-to-refresh scroll view from taking over the drag while the
				// emotion image is moved.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					// A drag starts from the current target, not from where a previous animation
					// stopped.
					padLeft = padWeightLeft;
					break;
				case MotionEvent.ACTION_MOVE:
					float thisMoveX = event.getX();
					// Each move adds the finger's x-delta in pixels directly to the weight, one
					// unit per pixel, clamped to 0..900.
					float dis = thisMoveX - startX;
					startX = thisMoveX;
					padLeft = (int) (padLeft + dis);
					if (padLeft < 0) {
						padLeft = 0;
					}
					if (padLeft > 900) {
						padLeft = 900;
					}
					changeEmotion(padLeft);
					break;
				case MotionEvent.ACTION_UP:
					// animate the pad back to the position given by the health score
					new Thread(new Runnable() {
						@Override
						public void run() {
							while ((padWeightLeft - padLeft) != 0) {
								int dis = padWeightLeft - padLeft;
								if (dis > 0 && dis < 100) {
									dis = 100;
								}
								if (dis < 0 && dis > -100) {
									dis = -100;
								}
								padLeft += dis / 10;
								if (dis > 0 && padLeft > padWeightLeft) {
									padLeft = padWeightLeft;
								}
								if (dis < 0 && padLeft < padWeightLeft) {
									padLeft = padWeightLeft;
								}
								// Each frame goes through the handler because views may be touched
								// only on the UI thread. arg1 carries a copy of padLeft.
								Message msg = new Message();
								msg.what = 131087;
								msg.arg1 = padLeft;
								handler.sendMessage(msg);
								try {
									// The pause shrinks with the gap but never drops below 12 ms,
									// because the gap is at least 100.
									Thread.sleep(Math.abs(dis) / 50 + 10);
								} catch (InterruptedException e) {
									e.printStackTrace();
									break;
								}
							}
						}
					}).start();
					break;
				}
				// Consumes every event, so the image gets the whole gesture.
				return true;
			}
		});

		// Started only after the handler and all views exist, because the results are delivered to
		// them.
		loadData(false);
		loadTask(false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows carry their member object as the tag set in FamilyItemAdapter.getView.
				// Choosing the shown member again only closes the menu.
				if (!currentMember.equals(view.getTag())) {
					currentMember = (JSONObject) view.getTag();
					changePage(currentMember);
				}
				slidingMenu.showContent();
			}
		});

		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// Tells MainHost whether this screen needs the back key, which onKeyDown uses to
				// close the open menu.
				MainHost.needBackKey = true;
			}
		});

		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				MainHost.needBackKey = false;
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jk.tortavia.com.cn.PROFILE");
		// Listens for the PROFILE broadcast. An int extra action of 131080 forces a family reload,
		// and other values are ignored. It is unregistered in onDestroy.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getIntExtra("action", 0)) {
				case 131080:
					loadData(true);
					break;
				default:
					break;
				}
			}
		};
		registerReceiver(mReceiver, intentFilter);
	}

	private BroadcastReceiver mReceiver;

	/**
	 * Returns the entry in the freshly loaded familyArray whose mem_userid matches the previous
	 * selection. With no previous selection, or no match, it falls back to the first member.
	 */
	private JSONObject getCurrentMember(JSONObject object) {
		JSONObject jsonObject;
		if (object != null) {
			for (int i = 0; i < familyArray.length(); i++) {
				jsonObject = familyArray.optJSONObject(i);
				if (jsonObject.optInt("mem_userid") == object
						.optInt("mem_userid")) {
					return jsonObject;
				}
			}
			return familyArray.optJSONObject(0);
		} else {
			return familyArray.optJSONObject(0);
		}
	}

	private void changePage(JSONObject memberData) {
		// Packs the address as province * 10000 + city * 100 + area. For example, province 12,
		// city 3 and area 4 give 120304, which LoadWeatherAsynctask splits back apart.
		cityCode = memberData.optInt("mem_province", 10101) * 10000
				+ memberData.optInt("mem_city", 1) * 100
				+ memberData.optInt("mem_area", 0);
		weather = weatherMap.get(cityCode);
		if (weather == null) {
			// On a cache miss the task fetches the weather, stores it and draws it in
			// onProgressUpdate.
			new LoadWeatherAsynctask().execute(cityCode);
		} else {
			tvCity.setText(weather.city + " ");
			// Both temperatures have ℃ stripped for comparison and are shown lower first. For
			// example, 12℃ and 5℃ display as 5℃~12℃.
			int temp1 = Integer.parseInt(weather.temp1.replace("℃", ""));
			int temp2 = Integer.parseInt(weather.temp2.replace("℃", ""));
			if (temp2 < temp1) {
				tvTemperature.setText(weather.temp2 + "~" + weather.temp1);
			} else {
				tvTemperature.setText(weather.temp1 + "~" + weather.temp2);
			}
			tvWeather.setText(weather.weather1);
			tvWind.setText(weather.wind1 + "，风力" + weather.fl1);
		}

		String imgUrl = memberData.optString("mem_headpic");
		if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
			bmpManager.loadBitmap(imgUrl, ivIcon);
		} else {
			ivIcon.setImageResource(R.drawable.logo_default1);
		}
		// imgUrl is reused to hold the display name: fs_name, else mem_mobile, else 游客 followed by
		// the user id.
		imgUrl = memberData.optString("fs_name");
		if (StringUtils.isEmpty(imgUrl)) {
			imgUrl = memberData.optString("mem_mobile");
		}
		if (StringUtils.isEmpty(imgUrl)) {
			imgUrl = "游客" + memberData.optInt("mem_userid");
		}
		tvNick.setText(imgUrl);

		// Score bands map to pad positions: 80 and above gives 0, 60 gives 225, 40 gives 450, 20
		// gives 675, and anything lower gives 900. A score of 65 lands at 225 with happy1, and a
		// missing score counts as 0, which gives 900.
		int number = memberData.optInt("health", 0);
		if (number >= 80) {
			padWeightLeft = 0;
			currentImgRes = R.drawable.xingfen1;
			ivEmotion.setImageResource(currentImgRes);
		} else if (number >= 60) {
			padWeightLeft = 225;
			currentImgRes = R.drawable.happy1;
			ivEmotion.setImageResource(currentImgRes);
		} else if (number >= 40) {
			padWeightLeft = 450;
			currentImgRes = R.drawable.wuliao1;
			ivEmotion.setImageResource(currentImgRes);
		} else if (number >= 20) {
			padWeightLeft = 675;
			currentImgRes = R.drawable.fennu1;
			ivEmotion.setImageResource(currentImgRes);
		} else {
			padWeightLeft = 900;
			currentImgRes = R.drawable.nanguo1;
			ivEmotion.setImageResource(currentImgRes);
		}
		changeEmotion(padWeightLeft);

		llContainer.removeAllViews();
		// Cards are built only for entries whose code is 0, and a missing code reads as -1, so
		// those entries are skipped. getRemindView may return null. A missing or empty array shows
		// a placeholder that opens BindDevice.
		JSONArray dataArray = memberData.optJSONArray("shujuArr");
		if (dataArray != null && dataArray.length() > 0) {
			JSONObject object;
			View view;
			for (int i = 0; i < dataArray.length(); i++) {
				object = dataArray.optJSONObject(i);
				if (object.optInt("code", -1) == 0) {
					view = getRemindView(
							object, memberData.optInt("mem_userid"));
					if (view != null) {
						llContainer.addView(view);
					}
				}
			}
		} else {
			View emptyView = LayoutInflater.from(this).inflate(
					R.layout.family_empty_view, null);
			LinearLayout linearLayout = (LinearLayout) emptyView
					.findViewById(R.id.empty_ll_container);
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Family.this, BindDevice.class));
				}
			});
			llContainer.addView(emptyView);
		}
	}

	/**
	 * The type string chooses the card layout and its target screen. Each type is shown unless the
	 * preference userid + service_..._on is false, and the switch defaults to true. Unknown types
	 * and disabled types return null. All built cards share the time and status fields set at the
	 * end.
	 */
	private View getRemindView(final JSONObject dataObject, final int userid) {
		View view = null;
		if ("xueya".equals(dataObject.optString("type"))) {
			if (!sp.getBoolean(userid + "service_pressure_on", true)) {
				return view;
			}
			view = LayoutInflater.from(this).inflate(
					R.layout.blood_pressure_manager, null);
			TextView tv;
			tv = (TextView) view.findViewById(R.id.remind_tv_sbp);
			tv.setText(dataObject.optString("bp_sbp"));
			tv = (TextView) view.findViewById(R.id.remind_tv_dbp);
			tv.setText(dataObject.optString("bp_dbp"));
			tv = (TextView) view.findViewById(R.id.remind_tv_heartrate);
			tv.setText(dataObject.optString("bp_pulse"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Family.this, BloodPressure.class));
				}
			});
		} else if ("xuetang".equals(dataObject.optString("type"))) {
			if (!sp.getBoolean(userid + "service_glucose_on", true)) {
				return view;
			}
			view = LayoutInflater.from(this).inflate(
					R.layout.blood_glucose_manager, null);
			TextView tv = (TextView) view
					.findViewById(R.id.remind_tv_bloodglucose);
			tv.setText(dataObject.optString("bloodglucose"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Family.this, BloodGlucose.class));
				}
			});
		} else if ("sport".equals(dataObject.optString("type"))) {
			if (!sp.getBoolean(userid + "service_sports_on", true)) {
				return view;
			}
			view = LayoutInflater.from(this).inflate(R.layout.sports_manager,
					null);
			TextView tv;
			tv = (TextView) view.findViewById(R.id.remind_tv_steps);
			tv.setText(dataObject.optString("bushu"));
			tv = (TextView) view.findViewById(R.id.remind_tv_distance);
			tv.setText(dataObject.optString("distance"));
			tv = (TextView) view.findViewById(R.id.remind_tv_calorie);
			tv.setText(dataObject.optString("kcal"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Family.this, Sports.class));
				}
			});
		} else if ("sleep".equals(dataObject.optString("type"))) {
			if (!sp.getBoolean(userid + "service_sleep_on", true)) {
				return view;
			}
			view = LayoutInflater.from(this).inflate(R.layout.sleep_manager,
					null);
			TextView tv;
			tv = (TextView) view.findViewById(R.id.remind_tv_effective);
			tv.setText(dataObject.optString("sleep_youxiao"));
			tv = (TextView) view.findViewById(R.id.remind_tv_total);
			tv.setText(dataObject.optString("sleep_zong"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Family.this, Sleep.class));
				}
			});
		} else {
			return view;
		}
		TextView tv = (TextView) view.findViewById(R.id.remind_tv_time);
		tv.setText(dataObject.optString("time"));
		tv = (TextView) view.findViewById(R.id.remind_tv_status);
		// Status defaults to 正常 and has line breaks stripped, so it stays on one line.
		tv.setText(dataObject.optString("status", "正常").replace("\n", "")
				.replace("\r", ""));
		return view;
	}

	/**
	 * Sets the pad weights and changes the image only within ±45 of the five anchor positions 0,
	 * 225, 450, 675 and 900. Between bands the last image stays, so 240 shows happy1 while 300
	 * keeps whatever image was shown before.
	 */
	private void changeEmotion(float padLeft) {
		tvPadLeft.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, padLeft));
		tvPadRight.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, 900 - padLeft));

		if (padLeft >= 855 && padLeft <= 900) {
			if (currentImgRes != R.drawable.nanguo1) {
				currentImgRes = R.drawable.nanguo1;
				ivEmotion.setImageResource(currentImgRes);
			}
		} else if (padLeft >= 630 && padLeft <= 720) {
			if (currentImgRes != R.drawable.fennu1) {
				currentImgRes = R.drawable.fennu1;
				ivEmotion.setImageResource(currentImgRes);
			}
		} else if (padLeft >= 405 && padLeft <= 495) {
			if (currentImgRes != R.drawable.wuliao1) {
				currentImgRes = R.drawable.wuliao1;
				ivEmotion.setImageResource(currentImgRes);
			}
		} else if (padLeft >= 180 && padLeft <= 270) {
			if (currentImgRes != R.drawable.happy1) {
				currentImgRes = R.drawable.happy1;
				ivEmotion.setImageResource(currentImgRes);
			}
		} else if (padLeft >= 0 && padLeft <= 45) {
			if (currentImgRes != R.drawable.xingfen1) {
				currentImgRes = R.drawable.xingfen1;
				ivEmotion.setImageResource(currentImgRes);
			}
		}
		ivEmotion.invalidate();
	}

	/**
	 * Dispatches clicks by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.family_tv_city:
			// Two-level picker: provinces first, then that province's cities from Weather.map.
			// Index i in cityNames matches cityCode[i] because keySet and values of the same map
			// iterate in the same order.
			new AlertDialog.Builder(this).setItems(proviceNames,
					new DialogInterface.OnClickListener() {
						private Integer[] cityCode;
						private String[] cityNames;

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cityNames = new String[Weather.map.get(
									proviceNames[which]).keySet().size()];
							cityCode = new Integer[Weather.map.get(
									proviceNames[which]).keySet().size()];
							Weather.map.get(proviceNames[which]).keySet()
									.toArray(cityNames);
							Weather.map.get(proviceNames[which]).values()
									.toArray(cityCode);
							new AlertDialog.Builder(Family.this).setItems(
									cityNames, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											tvCity.setText(cityNames[which]
													+ " ");
											// Must be set before execute, so the background task
											// sees it and saves the new address.
											changeCity = true;
											new LoadWeatherAsynctask()
													.execute(cityCode[which]);
										}
									}).show();
						}
					}).show();
			break;
		case R.id.family_ib_menu:
			slidingMenu.showMenu(true);
			break;
		case R.id.family_ib_data:
			showDataDialog(this);
			break;
		case R.id.family_ib_add:
			showAddMenu(this);
			break;
		case R.id.family_ll_add_service:
			if (currentMember != null) {
				Intent intent = new Intent(this, AddService.class);
				intent.putExtra("userid", currentMember.optInt("mem_userid"));
				// Request code 3 makes onActivityResult run changePage again, which re-reads the
				// per-user switches in getRemindView.
				startActivityForResult(intent, 3);
			}
			break;
		case R.id.family_btn_complete:
			if (taskDataObject != null) {
				// optTask's second argument is the opt_type sent to the server. Its third argument
				// is the message code that the handler's matching case receives.
				optTask(taskDataObject.optInt("content_user_id"), 1, 131113);
			}
			break;
		case R.id.family_btn_notyet:
			if (taskDataObject != null) {
				optTask(taskDataObject.optInt("content_user_id"), 0, 131115);
			}
			break;
		case R.id.family_btn_now:
			if (taskDataObject != null && currentMember != null) {
				Intent intent;
				// jump_type 0 dials the member's mobile, or opens an empty dialer when there is
				// none. 1 opens the friend group given by jump_id, 2 opens an article, 3 opens a
				// web page tagged with the login uid, and 4 adds a family member when family data
				// exists. Other values open nothing.
				switch (taskDataObject.optInt("jump_type", 0)) {
				case 0:
					String tel = currentMember.optString("mem_mobile");
					if (StringUtils.isEmpty(tel)) {
						intent = new Intent(Intent.ACTION_DIAL);
					} else {
						intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
								+ tel));
					}
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(this, FriendSterNew.class);
					intent.putExtra("fsid", taskDataObject.optInt("jump_id"));
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(this, TweetDetailsNew.class);
					intent.putExtra(
							"tweet",
							"{\"art_id\":" + taskDataObject.optInt("jump_id")
									+ "}");
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(this, PhoneCareService.class);
					intent.putExtra("http",
							"http://health.example/html/conncern/market_index.html"
							+ "?userid=" + app.getLoginUid());
					intent.putExtra("title", "关爱超市");
					startActivity(intent);
					break;
				case 4:
					if (familyDataObject != null) {
						intent = new Intent(this, AddFamilyMember.class);
						intent.putExtra("fsid", familyDataObject.optInt("fs_id"));
						startActivity(intent);
					} else {
						Util.toastS(this, "没有家庭数据");
					}
					break;
				}
				// Reported for every jump_type, even when nothing was opened.
				optTask(taskDataObject.optInt("content_user_id"), 2, 131114);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 3:
			if (resultCode == RESULT_OK) {
				changePage(currentMember);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 家庭数据dialog
	 */
	public void showDataDialog(Activity context) {
		healthDataPopupWindow = new HealthDataPopupWindow(this,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.family_ll_sports:// 运动
							startActivity(new Intent(Family.this, Sports.class));
							break;
						case R.id.family_ll_sleep:// 睡眠
							startActivity(new Intent(Family.this, Sleep.class));
							break;
						case R.id.family_ll_bloodpressure:// 血压
							startActivity(new Intent(Family.this,
									BloodPressure.class));
							break;
						case R.id.family_ll_bloodglucose:// 血糖
							startActivity(new Intent(Family.this,
									BloodGlucose.class));
							break;
						}
						// Every click closes the popup, including clicks on ids that match no
						// case.
						healthDataPopupWindow.dismiss();
					}
				});

		View view = findViewById(R.id.family_ib_data);
		// Shifts the popup left so its right edge ends 10 px left of the anchor's right edge. For
		// example, a 300 px popup on a 60 px button is moved by -250.
		int xoffInPixels = healthDataPopupWindow.getWidth() - view.getWidth()
				+ 10;
		healthDataPopupWindow.showAsDropDown(view, -xoffInPixels, 0);
	}

	public void showAddMenu(Activity context) {
		menuWindow = new FamilyPopupWindow(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.family_ll_addperson:
					if (familyDataObject != null) {
						Intent intent = new Intent(Family.this,
								AddFamilyMember.class);
						intent.putExtra("fsid", familyDataObject.optInt("fs_id"));
						startActivity(intent);
					} else {
						Util.toastS(Family.this, "没有家庭数据");
					}
					break;
				case R.id.family_ll_invite:
					if (familyDataObject != null) {
						Intent intent = new Intent(Family.this,
								InviteFriend.class);
						intent.putExtra("friendsterId",
								familyDataObject.optInt("fs_id"));
						startActivity(intent);
					} else {
						Util.toastS(Family.this, "没有家庭数据");
					}
					break;
				case R.id.family_ll_binding:
					startActivity(new Intent(Family.this, BindDevice.class));
					break;
				}
				menuWindow.dismiss();
			}
		});

		View view = findViewById(R.id.family_ib_add);
		int xoffInPixels = menuWindow.getWidth() - view.getWidth() + 10;
		menuWindow.showAsDropDown(view, -xoffInPixels, 0);
	}

	public void loadData(final boolean isRefresh) {
		new Thread() {
			public void run() {
				// A message taken from the handler carries code 131081 back. If getJSONObject
				// throws, obj stays null and the handler shows a load-failed toast.
				Message msg = handler
						.obtainMessage(131081);
				// The cache key includes the login uid, so cached data is kept per account.
				String key = "getUserFamilySelf" + app.getLoginUid();
				// An anonymous HashMap subclass whose initializer fills in the request parameters.
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getUserFamilySelf");
						put("userid", app.getLoginUid());
						put("pic", "all");
					}
				};
				try {
					msg.obj = app
							.getJSONObject(
									key,
									"http://health.example/action/json/yishihu.jsp",
									isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void loadTask(final boolean isRefresh) {
		new Thread() {
			public void run() {
				Message msg = handler
						.obtainMessage(131112);
				String key = "gettask" + app.getLoginUid();
				HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "gettask");
						put("userid", app.getLoginUid());
						put("pic", "all");
					}
				};
				try {
					msg.obj = app.getJSONObject(key,
							"http://health.example/action/json/task.jsp", isRefresh, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even on failure. The task case ignores a null obj, so a failed task load
				// shows nothing.
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void optTask(final int contentId, final int optType,
			final int action) {
		new Thread() {
			public void run() {
				// The caller's action value becomes the message code, which tells the handler
				// which button produced the result.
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
					// Uses getResult with no cache key, so each operation goes to the server.
					msg.obj = app.getResult(
							"http://health.example/action/json/task.jsp", params, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private class LoadWeatherAsynctask extends
			AsyncTask<Integer, Integer, Boolean> {
		net.velsaro.app.bean.Result result;

		@Override
		protected void onPostExecute(Boolean result) {
			if (result && changeCity) {
				Util.toastS(Family.this, this.result.getMessage());
				changeCity = false;
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (weather != null) {
				tvCity.setText(weather.city + " ");
				int temp1 = Integer.parseInt(weather.temp1.replace("℃", ""));
				int temp2 = Integer.parseInt(weather.temp2.replace("℃", ""));
				if (temp2 < temp1) {
					tvTemperature.setText(weather.temp2 + "~" + weather.temp1);
				} else {
					tvTemperature.setText(weather.temp1 + "~" + weather.temp2);
				}
				tvWeather.setText(weather.weather1);
				tvWind.setText(weather.wind1 + "，风力" + weather.fl1);
			} else {
				Util.toastS(Family.this, "天气加载失败");
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// Writes the activity's shared cityCode and weather fields, which onProgressUpdate
				// then reads on the UI thread.
				cityCode = params[0];
				weather = ApiClient.getWeather(app, cityCode);
				weatherMap.append(cityCode, weather);
				// Draws the weather before the optional address save, so the display updates even
				// if that save fails.
				publishProgress(0);
				if (changeCity) {
					// city code layout: province * 10000 + city * 100 + area
					int province = cityCode / 10000;
					// Reverses the packing from changePage: 120304 gives province 12, city 1203 -
					// 1200 = 3 and area 120304 - 120000 - 300 = 4.
					int city = (cityCode / 100 - province * 100);
					int area = (cityCode - province * 10000 - city * 100);
					result = ApiClient.changeFamilyAdd(app,
							currentMember.optInt("mem_userid"), province, city,
							area);
					// Updates the local member too, so the next changePage computes the same city
					// code.
					currentMember.put("mem_province", province);
					currentMember.put("mem_city", city);
					currentMember.put("mem_area", area);
				}
				return true;
			} catch (AppException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached on AppException or JSONException, so onPostExecute shows no address toast.
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The menu key toggles the sliding menu. The back key only closes an open menu, and
			// otherwise falls through to the default handling.
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent(true);
			} else {
				slidingMenu.showMenu(true);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent(true);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class FamilyItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return familyArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return familyArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// The member's mem_userid doubles as the row id.
			return getItem(position).optInt("mem_userid");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(Family.this).inflate(
					R.layout.family_list_item, null);
			final JSONObject jsonObject = getItem(position);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.family_item_iv_icon);
			String imgUrl = jsonObject.optString("mem_headpic");
			if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
				bmpManager.loadBitmap(imgUrl, imageView);
			} else {
				imageView.setImageResource(R.drawable.logo_default1);
			}
			TextView textView = (TextView) view
					.findViewById(R.id.family_item_tv_name);
			imgUrl = jsonObject.optString("fs_name");
			if (StringUtils.isEmpty(imgUrl)) {
				imgUrl = jsonObject.optString("mem_mobile");
			}
			if (StringUtils.isEmpty(imgUrl)) {
				imgUrl = "游客" + jsonObject.optInt("mem_userid");
			}
			textView.setText(imgUrl);
			// onItemClick reads this tag to get the member for the row.
			view.setTag(jsonObject);
			return view;
		}
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}

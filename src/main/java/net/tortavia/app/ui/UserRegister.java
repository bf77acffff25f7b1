/*
 * Runs a two-tab registration screen: one tab registers by mobile number with an SMS verification
 * code, the other by user name or email with a password and the device's coordinates. Every click
 * goes through onClick, which switches tabs, toggles password visibility, opens the terms or login
 * screens, requests a code or starts a registration. Network work runs on worker threads and
 * reports back through two Handlers built in init: handler starts the resend countdown, and
 * mHandler shows the server message and moves on to PerfectUserInfo. The fields mstrRet, userid,
 * lat and lng carry results between those threads and callbacks.
 */
package net.tortavia.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.InputType;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.tortavia.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.AppException;
import net.hanyou.util.Util;
import net.velsaro.app.api.ApiClient;
import net.velsaro.app.bean.Result;
import net.velsaro.app.common.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Acts as the click listener for every wired view and as the checked-change listener for both
 * terms checkboxes, so each callback tells its sources apart by view id or reference.
 */
public class UserRegister extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

	private Button user_register_button,user_register_button_mobile ;
	private LinearLayout ll_user_register,ll_user_register_mobile ;
	private AppContext app;
	private CheckBox cb_register_tiaokuan,cb_register_tiaokuan_mobile ;
	private EditText  et_register_password,et_register_password_mobile
	,et_register_username,et_register_username_mobile;
	private  ImageView  iv_reg_isvisible, iv_mobilereg_isvisible;
	private RadioButton radio_tab1,radio_tab2;
	private TextView tv_login ,register_tv_login,register_tv_login_mobile,tv_title
					,tv_register_mobile_tiaokuan,tv_register_mobile_tiaokuan_mobile ;
	/**
	 * Visibility state for the mobile tab's password only; the user-name tab keeps its state in
	 * the password field's tag instead.
	 */
	Boolean isvisible = false;
	/**
	 * Created in initview and started from handler once a code request succeeds.
	 */
	private TimeCount time;
	private EditText et_register_yzm ;
	private Button user_getmsg_button;
	/**
	 * Written on a worker thread before the message is sent and read by mHandler when that message
	 * arrives, so the text must be set before sendMessage.
	 */
	String mstrRet = "";
	/**
	 * Seeded from the launching Intent, replaced by the id a successful registration returns, then
	 * forwarded to PerfectUserInfo.
	 */
	private String userid =  "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initview, because every findViewById there looks inside
		// it.
		setContentView(R.layout.user_register);
		init();
		initview();

	}
	/**
	 * Seeds lat and lng from the provider's last known fix, then subscribes locationListener for
	 * updates at most every 2000 ms or 10 m of movement.
	 */
	private void getLocation(){
		 //获取地理位置管理器  
	     String serviceName = Context.LOCATION_SERVICE;  
	     LocationManager lm = (LocationManager) getSystemService(serviceName); 
	     //创建criteria对象，设置相关参数  
	     Criteria criteria = new Criteria(); 
	     criteria.setAccuracy(Criteria.ACCURACY_FINE);//高精度  
	     criteria.setAltitudeRequired(false);//无海拔要求  
	     criteria.setBearingRequired(false);//无方位要求  
	     criteria.setCostAllowed(true);//允许产生资费  
	     criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗  
	     String provider = LocationManager.NETWORK_PROVIDER;
	     if(provider== null){
	    	 location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);///获取location对象 
	    	 lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);//第二个参数为最小时间，第三个参数为最小修改的距离
	     }else{
	    	 location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);///获取location对象 
	    	 lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);//第二个参数为最小时间，第三个参数为最小修改的距离
	     }
	     // getLastKnownLocation returns null when the provider has no cached fix; the update below
	     // ignores null, so lat and lng stay 0.0 until the listener reports.
	     updateWithNewLocation(location);
	     
	}
	/**
	 * Both are 0.0 until a fix arrives; register1 reads them when the user taps register, not when
	 * they change.
	 */
	double lat,lng;
	Location location;
    /**
     * The same instance must reach removeUpdates in onDestroy, or updates would keep arriving
     * after the activity is gone.
     */
    private final LocationListener locationListener = new LocationListener() {  
        public void onLocationChanged(Location location) {  
            updateWithNewLocation(location);  
        }  

        public void onProviderDisabled(String provider){  
            // Passing null keeps the last coordinates, because updateWithNewLocation only writes
            // on a non-null fix.
            updateWithNewLocation(null);  
        }  

        public void onProviderEnabled(String provider){ }  

        public void onStatusChanged(String provider, int status,  
            Bundle extras){ }  
    };  
	
    private void updateWithNewLocation(Location location){  

        if(location != null) {  
            lat = location.getLatitude();  
            lng = location.getLongitude();  
        }   
    }  

	/**
	 * Unsubscribes the listener registered in getLocation before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}
    
	/**
	 * Looks up the views of both tabs and makes this activity the listener for each one; it relies
	 * on init having already run only for the handlers, not for any view.
	 */
	private void initview() {
		radio_tab1 = (RadioButton) findViewById(R.id.radio_tab1);
		radio_tab2 = (RadioButton) findViewById(R.id.radio_tab2);
		ll_user_register = (LinearLayout) findViewById(R.id.ll_user_register);
		ll_user_register_mobile= (LinearLayout) findViewById(R.id.ll_user_register_mobile);
		radio_tab1.setOnClickListener(this);
		radio_tab2.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(this);
		register_tv_login = (TextView) findViewById(R.id.register_tv_login);
		register_tv_login_mobile= (TextView) findViewById(R.id.register_tv_login_mobile);
		
		user_register_button_mobile=(Button) findViewById(R.id.user_register_button_mobile);
		user_register_button=(Button) findViewById(R.id.user_register_button);
		cb_register_tiaokuan_mobile = (CheckBox) findViewById(R.id.cb_register_tiaokuan_mobile);
		cb_register_tiaokuan = (CheckBox) findViewById(R.id.cb_register_tiaokuan);
		//手机注册设置显隐密码
		iv_mobilereg_isvisible = (ImageView) findViewById(R.id.iv_mobilereg_isvisible);
		iv_mobilereg_isvisible.setOnClickListener(this);	
	//用户名注册设置显隐密码
		iv_reg_isvisible = (ImageView) findViewById(R.id.iv_reg_isvisible);
		iv_reg_isvisible.setOnClickListener(this);	
		tv_register_mobile_tiaokuan_mobile = (TextView) findViewById(R.id.tv_register_mobile_tiaokuan_mobile);
		tv_register_mobile_tiaokuan_mobile.setOnClickListener(this);
		tv_register_mobile_tiaokuan = (TextView) findViewById(R.id.tv_register_mobile_tiaokuan);
		tv_register_mobile_tiaokuan.setOnClickListener(this);
		cb_register_tiaokuan_mobile.setOnCheckedChangeListener(this);
		cb_register_tiaokuan.setOnCheckedChangeListener(this);
		register_tv_login_mobile.setOnClickListener(this);
		register_tv_login.setOnClickListener(this);
		user_register_button_mobile.setOnClickListener(this);
		user_register_button.setOnClickListener(this);
		//手机注册
		et_register_username_mobile = (EditText) findViewById(R.id.et_register_username_mobile);
		//用户名注册
		et_register_username = (EditText) findViewById(R.id.et_register_username);
		et_register_yzm=(EditText) findViewById(R.id.et_register_yzm);
		et_register_password_mobile = (EditText) findViewById(R.id.et_register_password_mobile);
		et_register_password = (EditText) findViewById(R.id.et_register_password);
		// The tag starts as false because the iv_reg_isvisible case casts getTag to Boolean and
		// unboxes it; with no tag that unboxing would fail.
		et_register_password.setTag(false);
		// 60000 ms total with a tick each 1000 ms, so the code button stays locked for about a
		// minute.
		time = new TimeCount(60000, 1000);
		user_getmsg_button=(Button) findViewById(R.id.user_getmsg_button);
		user_getmsg_button.setOnClickListener(this);
	}
	private Handler mHandler = null;
	 
	/**
	 * Builds both Handlers on the main thread so their handleMessage runs there and may touch
	 * views and show toasts.
	 */
	private void init() {
		// Null when the Intent carries no such extra; it then stays null unless a registration
		// succeeds.
		userid =getIntent().getStringExtra("userid");
		getLocation();

		app=(AppContext) getApplication();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes come from the register threads: 1 means success with a new user id, 2
				// means the server answered without success, and 3 means a request error. All
				// three show mstrRet, but only 1 navigates.
				if (msg.what >= 1) {
					Toast.makeText(app, mstrRet, Toast.LENGTH_LONG).show();
					if(msg.what == 1)
					{
						Intent intent = new Intent(UserRegister.this, PerfectUserInfo.class);
						intent.putExtra("userid", userid);
						startActivity(intent);
					}
				}
			}
		};
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The case value must match the code getVerifyCode passes to obtainMessage; other
				// codes fall through to the base handler.
				switch (msg.what) {
				case 131087: {
					Result res = ((Result) msg.obj);
					// obj stays null when getResult threw, so the generic load-failed text is
					// shown instead of a server message.
					Util.toastS(UserRegister.this, res == null ? getString(R.string.load_failed) : res.getMessage());
					// The countdown starts only on an OK result, so a failed request leaves the
					// button free to retry at once.
					if(res != null && res.OK())
						time.start();
				}
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Lifts the main-thread policy so network calls made directly on the UI thread, as in
		// getyzm, are not rejected.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
	/**
	 * Hides both panels first so that exactly one is shown: 1 is the mobile panel and 2 is the
	 * user-name panel; any other index leaves both hidden.
	 */
	private void setCurPoint(int index) {
		ll_user_register_mobile.setVisibility(View.GONE);
		ll_user_register.setVisibility(View.GONE);
		if (index == 1)
			ll_user_register_mobile.setVisibility(View.VISIBLE);
		if (index == 2)
			ll_user_register.setVisibility(View.VISIBLE);
	}
	/**
	 * Any sender other than the user-name checkbox is treated as the mobile checkbox. Unchecking
	 * greys out the matching register button and makes it unclickable, and checking restores it.
	 */
	@SuppressLint("ResourceAsColor")
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView==cb_register_tiaokuan){
			onCheckedChanged1(buttonView, isChecked);
			return;
		}
		if(isChecked==true){
			user_register_button_mobile.setBackgroundResource(R.drawable.login_selector);
			user_register_button_mobile.setClickable(true);
		}else{
			user_register_button_mobile.setBackgroundResource(R.color.register_disable_bg);
			user_register_button_mobile.setClickable(false);
		}
		
	}
	/**
	 * Same enable and disable rule as the mobile branch, applied to the user-name register button.
	 */
	@SuppressLint("ResourceAsColor")
	public void onCheckedChanged1(CompoundButton buttonView, boolean isChecked) {
		if(isChecked==true){
			user_register_button.setBackgroundResource(R.drawable.login_selector);
			user_register_button.setClickable(true);
		}else{
			user_register_button.setBackgroundResource(R.color.register_disable_bg);
			user_register_button.setClickable(false);
		}
			
	}
	
	//获取手机验证 
	private Handler handler=null;
	/**
	 * Runs the code request off the UI thread. The message is obtained before the call so that it
	 * is still sent, with a null obj, if getResult throws.
	 */
	public void getVerifyCode(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Message msg = handler.obtainMessage(131087);
				final HashMap<String, Object> params = new HashMap<String, Object>() {
					{
						put("action", "getverify");
						put("opt", 1);
						put("mobile", et_register_username_mobile.getText().toString().trim());

					}
				};
				try {
					msg.obj = app.getResult("http://api.health.example/action/json_201411/login.jsp", params, null);
				}
				catch (final Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}

		}).start();
	}

	   /**
	    * Sends a blocking POST on the calling thread with the number in both the query string and
	    * the form body, then reads and discards the body. It shows toasts, so it has to be called
	    * on the main thread.
	    */
	   public void getyzm(){
	        final String httpUrl = "http://api.health.example/action/json/login.jsp?action=getverify&opt=1&mobile="+et_register_username_mobile.getText().toString().trim();
	        //创建HttpPost对象
	        HttpPost httpRequest =new HttpPost(httpUrl);
	        //设置HTTP POST请求参数必须用NameValuePair对象
	        List <NameValuePair> params=new ArrayList <NameValuePair>();        
	        params.add(new BasicNameValuePair("mobile", et_register_username_mobile.getText().toString().trim()));
	    
	            HttpEntity httpentity = null;
				try {
					httpentity = new UrlEncodedFormEntity(params, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	        //设置请求对象
	        httpRequest.setEntity(httpentity);
	        //使用execute方法发送HTTP POST请求，并返回HttpResponse对象
	        HttpClient httpclient=new DefaultHttpClient();
	        HttpResponse httpResponse=null;
			try {
				httpResponse = httpclient.execute(httpRequest);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}//请求成功并得到响应结果
	        // Only an HTTP 200 with a response counts as sent; an exception leaves httpResponse
	        // null and lands in the error toast.
	        if(httpResponse != null && httpResponse.getStatusLine().getStatusCode()==200)
	        {
				try {
					EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            Toast.makeText(UserRegister.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
	        }
	        else
	        {
	            Toast.makeText(UserRegister.this, "请求错误", Toast.LENGTH_SHORT).show();
	        }
	    }	
	
	
	//手机注册处理
	public void registerThread(final String name,final String password,final String yzm,
			final Handler handler){
		// Runs on a worker thread. A statusCode of 200 yields code 2, or code 1 with the returned
		// userid when type is true; any other status yields 3. An AppException also sends 3, after
		// mstrRet is set.
		int nRet = 0; 
			Bundle data = null;
			try {
			 data = ApiClient.mobileRegisterUser(app,name,password,yzm);
			 Message msg = new Message();
			 nRet = data.getInt("statusCode");
			 if (nRet==200) {
				 mstrRet = data.getString("msg");
				 msg.what = 2;
				 if(data.getBoolean("type")){
					 msg.what = 1;
					 userid =  data.getString("userid");
				 }
			 } else {
				 msg.what = 3;
				 mstrRet = "请求错误";
			 }
	 
			 handler.sendMessage(msg);
			 
			 } catch (AppException e1) {
			 e1.printStackTrace();
			 mstrRet = "请求错误";
			 handler.sendEmptyMessage(3);
			 }
			
	} 
	//用户名注册处理
	public void registerThread1(final String name,final String password,final Double lat,final Double lng,
			final Handler handler){
			// Unlike the mobile path, this reads msg and type without checking statusCode. It
			// sends 1 with a new userid when type is true and 2 otherwise, and sends 3 on
			// AppException.
			Bundle data = null;
			try {
			 data = ApiClient.RegisterUser(app,name,password,lat,lng);
			 Message msg = new Message();
			 mstrRet = data.getString("msg"); 
			 msg.what = 2;
			 if(data.getBoolean("type")){
			       msg.what = 1;
				   userid =  data.getString("userid");
				   }
	 
			 handler.sendMessage(msg);
			 
			 } catch (AppException e1) {
			 e1.printStackTrace();
			 mstrRet = "请求错误";
			 handler.sendEmptyMessage(3);
			 }
	}

	//手机注册
	public void register() {
		// Validation and the field reads run on the UI thread, so the worker only gets plain
		// strings and never touches the views.
		if (checkEdit() == false)
			return;
		String name = et_register_username_mobile.getText().toString().trim();
		String password = et_register_password_mobile.getText().toString().trim();
		String yzm = et_register_yzm.getText().toString().trim();
		new Thread(new Runnable() {
			@Override
			public void run() {
				registerThread(name,password,yzm,mHandler);
			}
		}).start();
	}
	//用户名注册
	public void register1() {
				// lat and lng are boxed when the thread runs; without a fix they are sent as 0.0.
				if (checkEdit1() == false)
					return;
				System.out.println(lat+"地理位置"+lng);
				String name = et_register_username.getText().toString().trim();
				String password = et_register_password.getText().toString().trim();
				new Thread(new Runnable() {
					@Override
					public void run() {
						registerThread1(name,password,lat,lng,mHandler);
					}
				}).start();
	}
	//手机注册验证
	public boolean checkEdit() {
		// Checks run in order and stop at the first failure, each with its own toast. The number
		// must be 11 digits starting with 1 (for example 13800000000), the password 4 to 30
		// characters, the code non-empty, and the terms box checked.
		String name = et_register_username_mobile.getText().toString().trim();
		if (name.isEmpty()) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			if (!name.matches("1\\d{10}")) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		int len = name.length();
		if (len < 4 || len > 30) {
			Toast.makeText(this, "用户名长度只能为4~30个字符", Toast.LENGTH_SHORT).show();
			return false;
		}

		String password = et_register_password_mobile.getText().toString().trim();
		if (password.isEmpty()) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			len = password.length();
			if (len < 4 || len > 30) {
				Toast.makeText(this, "密码必须为4~30个字符之间", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		String yzm = et_register_yzm.getText().toString().trim();
		if (yzm.isEmpty()) {
			Toast.makeText(this, "验证码有误", Toast.LENGTH_SHORT).show();
			return false;
		} 		
		if (!cb_register_tiaokuan_mobile.isChecked()) {// 服务条款
			Toast.makeText(this, "请阅读并且同意《Hi.茉莉服务条款》", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	/***
	 * 是否包含特殊字符
	 * @param str
	 * @return
	 */
    public  static boolean hasSpecialCharacter(final String str){
	    // Uses find, so a single listed character anywhere makes it true; the set includes space
	    // and full-width punctuation. Underscore, '@', '.' and '-' are not listed, so names shaped
	    // like an email still pass.
	    String regEx ="[`~!#$%^&*()+=|{}':;',\\[\\]<>/?~！#￥%……&*（）——+|{}【】‘；：”“’，、？ ]";  
	    Pattern p = Pattern.compile(regEx);  
	    Matcher m = p.matcher(str);  
	    return m.find();
    }	
	//用户名注册验证
	public boolean checkEdit1() {
		// Order is empty name, special characters, user-name or email shape, name length 4 to 30,
		// then password empty, length 6 to 30, interior spaces and the terms box. Example: "ab"
		// passes isUserName but then fails the length check because 2 < 4. Trimming means only
		// inner spaces can trip the space check.
		String strUserName = et_register_username.getText().toString().trim();
		String psw = et_register_password.getText().toString().trim();
		if(StringUtils.isEmpty(strUserName)){
		Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		return false;
		}else{
			if(hasSpecialCharacter(strUserName)){
				Toast.makeText(this, "用户名只支持中英文、数字、下划线及邮箱", Toast.LENGTH_SHORT).show();
				return false;
			}else if (!(isUserName(strUserName)||isEmail(strUserName))) {
				Toast.makeText(this, "用户名只能为字母数字各下划线的组合，或者为您的Email", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		if(strUserName.length() < 4)
		{
		Toast.makeText(this, "用户名长度至少为4", Toast.LENGTH_SHORT).show();
		return false;
		}else if(strUserName.length() > 30)
		{
			Toast.makeText(this, "用户名长度最多为30", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(StringUtils.isEmpty(psw))
		{
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if(psw.length() < 6)
		{
			Toast.makeText(this, "密码长度至少为6", Toast.LENGTH_SHORT).show();
			return false;
		}else if(psw.length() > 30)
		{
			Toast.makeText(this, "密码长度最多为30", Toast.LENGTH_SHORT).show();
			return false;
		}else if(psw.contains(" "))
		{
			Toast.makeText(this, "密码不能包含空格", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if(cb_register_tiaokuan.isChecked()==false){//服务条款
			Toast.makeText(this, "请阅读并且同意《Hi.茉莉服务条款》", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	/**
	 * One switch handles every wired view by id; ids not listed are ignored.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_title://返回
			finish();
			break;
		case R.id.radio_tab1:
			System.out.println("radio_tab1");
			setCurPoint(1);
			break;
		case R.id.radio_tab2:
			System.out.println("radio_tab2");
			setCurPoint(2);
			break;
		case R.id.user_getmsg_button://获取手机验证 
			// Only emptiness is checked here; the 11-digit format is enforced later by checkEdit
			// when registering.
			if (et_register_username_mobile.getText().toString().trim().equals("")) {
				Toast.makeText(UserRegister.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			getVerifyCode();
			break;
		case R.id.iv_mobilereg_isvisible://手机注册显隐密码
			// Switches the input type between the visible-password and masked variations and swaps
			// the eye icon to match, flipping isvisible each time.
			if(!isvisible ){//密码隐藏
				et_register_password_mobile.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				iv_mobilereg_isvisible.setBackgroundResource(R.drawable.ico_eye_open);
				isvisible = true;
			}else{//密码显示
				et_register_password_mobile.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
				iv_mobilereg_isvisible.setBackgroundResource(R.drawable.ico_eye_close); 
				isvisible = false;
			}
			break;
		case R.id.user_register_button_mobile://手机注册
			register();
			break;
		case R.id.tv_register_mobile_tiaokuan_mobile://《Hi.茉莉用户服务条款》 
			intent = new Intent(UserRegister.this,Clause.class);
			startActivity(intent);
			break;
		case R.id.register_tv_login_mobile://登陆
			intent = new Intent(UserRegister.this,UserLogin.class);
			startActivity(intent);
			break;
		case R.id.iv_reg_isvisible://用户名注册显隐密码
			// The tag holds the current state and is negated after the switch, so each tap
			// alternates masked and visible.
			boolean bVisible = (Boolean)et_register_password.getTag();
			if(!bVisible ){//密码隐藏
				
				et_register_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				iv_reg_isvisible.setBackgroundResource(R.drawable.ico_eye_open);
				
			}else{//密码显示
				et_register_password.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
				iv_reg_isvisible.setBackgroundResource(R.drawable.ico_eye_close); 
				
			}
			et_register_password.setTag(!bVisible);
			break;
		case R.id.user_register_button://用户名注册
			register1();
			break;
		case R.id.tv_register_mobile_tiaokuan://《Hi.茉莉用户服务条款》 
			intent = new Intent(UserRegister.this,Clause.class);
			startActivity(intent);
			break;
		case R.id.register_tv_login://登陆

			intent = new Intent(UserRegister.this,UserLogin.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/** 
	* 判断字符串是否是用户名 
	* 1、不能全是数字（可能会构成Email 格式）
	* 2、严格遵循只能字母、数字和下划线，而且只能以字母开头
	* @param str 字符串 
	* @return 如果是用户名，则返回true 
	*/ 
	public static boolean isUserName(String str)
	{
		// Requires a leading letter followed by at least one letter, digit or underscore. For
		// example "user_1" matches, while "1user" and the single letter "a" do not.
		String strPattern = "^[a-zA-Z][a-zA-Z0-9_]+$"; 
		Pattern p = Pattern.compile(strPattern); 
		Matcher m = p.matcher(str); 
		return m.matches(); 
	} 
	
	/** 
	* 判断字符串是否是email地址 
	* @param strEmail 字符串 
	* @return 如果是email地址，则返回true 
	*/ 
	public static boolean isEmail(String strEmail) { 
		String strPattern = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$"; 
		Pattern p = Pattern.compile(strPattern); 
		Matcher m = p.matcher(strEmail); 
		return m.matches(); 
	} 

	/**
	 * Click span whose action depends on the event code: only code 3 opens UserLogin, and any
	 * other code does nothing.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mUrl;
		private int mnEvent = 0;

		MyURLSpan(String url, int event) {
			mUrl = url;
			mnEvent = event;
		}

		@Override
		public void onClick(View widget) {
			Intent intent;
			if (mnEvent == 3) {
				intent = new Intent(UserRegister.this, UserLogin.class);
				startActivity(intent);
			}
		}
	}
/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
	/**
	 * Locks the code button for the whole countdown and restores its label and clickability when
	 * it ends.
	 */
	public TimeCount(long millisInFuture, long countDownInterval) {
	super(millisInFuture, countDownInterval);

	}
	@Override
	public void onFinish() {// 计时完毕时触发
	user_getmsg_button.setText("获取手机验证");
	user_getmsg_button.setClickable(true);
	}
	/**
	 * Shows whole seconds left by integer division; for example 59500 ms displays 59.
	 */
	@Override
	public void onTick(long millisUntilFinished){// 计时过程显示
	user_getmsg_button.setClickable(false);
	user_getmsg_button.setText(millisUntilFinished /1000+"秒");
	}
	}	
}

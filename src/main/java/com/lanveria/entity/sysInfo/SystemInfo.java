/*
 * Gathers app, device, network, SIM, location and push details and writes each one under a group
 * and key through AppActivity.dict_set_string or dict_set_int, mostly under the system_info group.
 * init runs the app-level steps in a fixed order. The phone, IMEI hash, MAC address and signature
 * steps are not part of init and must be called on their own. Some methods write on the calling
 * thread, while others post their writes with Game.mGame.runOnLuaThread, so those values land
 * later. clear drops the system_info and socket_info groups, and sendGameSocketStatus publishes
 * the two static socket fields into socket_info.
 */
package com.lanveria.entity.sysInfo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.APNUtil;
import com.lanveria.entity.common.utils.ChannelUtil;
import com.lanveria.entity.common.utils.GameSetting;
import com.lanveria.entity.common.utils.SimUtil;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.login.PhoneHelper;
import com.lanveria.made.AppActivity;
import com.lanveria.texaspoker.LanveriaApp;

import java.util.Locale;

public class SystemInfo {

	public final static String KEY_SYSTEM_INFO="system_info"; // KEY_SYSTEM_INFO  系统信息-分组key 

	public final static String KEY_VERSION_CODE = "versionCode";  // 版本号
	public final static String KEY_VERSION_NAME = "versionName";  // 版本名
	public final static String KEY_PHP_VERSION_NAME = "phpVersionName";  // 拆分后的版本名
	public final static String KEY_PACKAGE_NAME="package_name"; // 应用包名
	public final static String KEY_NET_TYPE="sys_net_type"; // 网络类型

	public final static  String KEY_SYS_IME="sys_phone_imei"; // 获取手机IMEI
	public final static  String KEY_SYS_IMEID="sys_phone_imeiid"; // imei运算获取得key

	public final static  String KEY_DEVICE_DETAILS="device_details"; // 设备详情
	public final static  String KEY_ANDROID_RELEASE="android_release"; // 获取手机版本
	public final static  String KEY_ANDROID_SDK = "android_sdk";

	public final static  String KEY_LONGITUDE="sys_longitude"; // 获取经度
	public final static  String KEY_LATITUDE="sys_latitude"; // 获取纬度

	public final static  String KEY_CHANNEL_NUM="channelNo"; //包编号
	public final static  String KEY_CHANNEL_KEY="appKey"; //包key

	public final static  String KEY_SIM_CODE="simOperatorCode"; // 运营商标识
	public final static  String KEY_SIM_NAME="simOperatorName"; // 运营商名称
	public final static  String KEY_SIM_INFO="sim_info"; //sim卡信息
	public final static String KEY_PHONE_NUMBER = "phone_number";

	public final static  String KEY_MAC_ADDRESS="sys_phone_mac_address"; // 获取MAC地址
	public final static  String KEY_PHONE_MODEL="phone_model"; // 获取机型
	public final static  String KEY_DEBUG_MODE="debug_mode"; // debug模式
	public final static  String KEY_LOGIN_METHOD="login_method"; // 登录模式
	public final static  String KEY_HASH_SIGNATURES="sys_hash_signatures"; // hash签名key

	public final static String KEY_NEY_TYPE_CODE = "net_type_code"; //网络code

	public final static String KEY_PUSH_CLIENTID = "push_clientid";
	public final static String KEY_PUSH_RULEID = "push_rule_id";
	public final static String KEY_PUSH_SENDER = "push_sender_msg";
	public final static String KEY_PUSH_EXTRA = "push_sender_extra";

	public final static String GROUP_SOCKET_INFO = "socket_info";
	public final static String KEY_SOCKET_STATE = "game_socket_status";
	public final static String KEY_SOCKET_TIME = "last_socket_time";

	public static final String KEY_URL_ACTION = "action_url_login";

	/**
	 * Nothing in this class assigns these fields; sendGameSocketStatus reads them when its posted
	 * task runs, not when it is called, so that is when the values are taken.
	 */
	public static int gameSocketStatus;
	public static long lastSocketTime;

	/**
	 * All steps run on the calling thread, but initRuleId and initActionUrl only queue their
	 * writes on the Lua thread, so those keys may appear after init returns.
	 */
	public void init(){	
		initAppInfo();				// 初始化应用程序信息
		initNetType();				// 初始化网络类型
		initChannel();				// 初始化渠道信息
		initLocation();				// 初始化经纬度信息
		initAndroidRelease();		// 初始化系统版本
		initAndroidSDK();	
		initPhoneModel();
		initRuleId();				//初始化Rule id
		initActionUrl();
	}
	
	public void initActionUrl(){
		// Without a URL action parameter nothing is written or called. Otherwise the posted task
		// reads the parameter again when it runs, stores it under action_url_login and then calls
		// fans_Reward within the same task.
		if(Game.mGame.getUrlActionParam() != null){
			Game.mGame.runOnLuaThread(new Runnable(){
				
				@Override
				public void run() {
					//dict_set_string (父key , 子key , String )
					AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_URL_ACTION, Game.mGame.getUrlActionParam());
					AppActivity.call_lua("fans_Reward");
				}
			});
		}
	}
	
	/**
	 * Groups the IMEI, SIM operator, SIM info and phone number steps; init does not call this.
	 */
	public void initPhoneInfo(){
		initSysImei();
		initSimOperatorCode();
		initSimOperatorName();
		initSimInfo();
		initPhoneNumber();
	}

	/**
	 * Publishes the version, package name, login method and debug flag under the system_info
	 * group. Also sets the LanveriaApp version fields that getPhpVersionName falls back to.
	 */
	public void initAppInfo() {
		PackageManager pack = Game.mGame.getPackageManager();
		PackageInfo packInfo = null;
		try {
			String packName=AppActivity.mActivity.getPackageName();
			packInfo = pack.getPackageInfo(packName, 0);
			String versionName = packInfo.versionName;
			int versionCode = packInfo.versionCode;
			String packageName = packInfo.packageName;
			LanveriaApp.versionName = versionName;
			LanveriaApp.versionCode = versionCode;
			// The LanveriaApp fields are assigned before any dictionary write, so they keep their
			// values even if the later meta-data lookup in this block throws
			// NameNotFoundException.
			LanveriaApp.phpVersionName = getPhpVersionName(versionName);

			AppActivity.dict_set_int(KEY_SYSTEM_INFO, KEY_VERSION_CODE, versionCode);
			AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_VERSION_NAME, versionName);
			AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PHP_VERSION_NAME,getPhpVersionName(versionName));
			AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PACKAGE_NAME, packageName);
			// Reads the integer meta-data entry loginMethod through a second package lookup; if
			// that lookup throws, the catch skips the debug flag write below.
			AppActivity.dict_set_int(KEY_SYSTEM_INFO, KEY_LOGIN_METHOD, (Integer) Game.mGame.getPackageManager().getApplicationInfo(Game.mGame.getPackageName(), PackageManager.GET_META_DATA).metaData.get("loginMethod"));
			// Writes 1 when the FLAG_DEBUGGABLE bit is set in the application flags, otherwise 0.
			AppActivity.dict_set_int(KEY_SYSTEM_INFO, KEY_DEBUG_MODE,Game.mGame.getApplicationInfo() != null && (Game.mGame.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0  ? 1 : 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("", e.toString());
		}
	}

	/**
	 * Adds 2 to the part before the first dot and keeps the rest, e.g. "3.2.1" gives "5.2.1". The
	 * name must contain a dot after a numeric prefix. A null argument uses LanveriaApp.versionName
	 * instead.
	 */
	public String getPhpVersionName(String versionName) {
		if(versionName==null){
			versionName=LanveriaApp.versionName;
		}
		// For "10.4" the index is 2, major is "10" and rest is ".4", so the result is "12.4"; rest
		// keeps its leading dot.
		int index=versionName.indexOf(".");
		String major=versionName.substring(0, index);
		String rest=versionName.substring(index);
		int version=Integer.parseInt(major);
		version=version+2;
		return version+rest;
	}

	public void initNetType() {
		AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_NET_TYPE , APNUtil.getApnName(Game.mGame));
	}

	public void initSysImei() {
		String imei=PhoneHelper.getInstance().getImei();
		// An empty IMEI writes nothing and leaves any earlier value in place. A non-empty one is
		// stored twice, the second time as device_id in the android_app_info group.
		if("".equals(imei))
			return;
		AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SYS_IME , imei);
		AppActivity.dict_set_string("android_app_info", "device_id" , imei);
	}

	public void initSysImeiId() {
		// Stores the result of PhoneHelper.imeiHash under sys_phone_imeiid; init does not call
		// this.
		AppActivity.dict_set_string(SystemInfo.KEY_SYSTEM_INFO, SystemInfo.KEY_SYS_IMEID, PhoneHelper.getInstance().imeiHash());
	}

	public void initChannel() {
		ChannelUtil.setChannel(Game.mGame);
	}

	public void initSimOperatorCode() {
		String str=SimUtil.getSimOperatorCode();
		// A null operator code is stored as an empty string, so this key is always written.
		AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SIM_CODE , (str==null)? "":str);
	}

	public void initMacAddress() {
		String str=PhoneHelper.getInstance().getMacAddress();
		// A null MAC skips the write entirely, unlike the SIM code, which falls back to an empty
		// string.
		if(str!= null)
			AppActivity.dict_set_string(KEY_SYSTEM_INFO,KEY_MAC_ADDRESS , str);
	}

	public void initSimOperatorName() {
		// Upper-cases the operator name with the default locale before storing it.
		String str=SimUtil.getOperatorName().toUpperCase(Locale.getDefault());
		AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SIM_NAME , str);
	}

	public void initRuleId(){
		// These literals match KEY_SYSTEM_INFO, KEY_PUSH_RULEID, KEY_PUSH_SENDER and
		// KEY_PUSH_EXTRA.
		final String luaPathsStr = "system_info";
		final String ruleIdKeyStr = "push_rule_id";
		final String senderKeyStr = "push_sender_msg";
		final String extraKeyStr = "push_sender_extra";
		// Each value defaults to "0" when it is not saved in GameSetting. The values are read here
		// on the calling thread and captured as finals; only the writes are posted to the Lua
		// thread.
		final String ruleId = GameSetting.getString("ruleId","0");
		final String sender = GameSetting.getString("push_sender","0");
		final String extra = GameSetting.getString("push_ext","0");
		Log.i("lua", "initRuleId ruleId = "+ruleId);
		Log.i("lua", "initRuleId sender = "+sender);
		Log.i("lua", "initRuleId extra = "+extra);
		Game.mGame.runOnLuaThread(new Runnable() {

			@Override
			public void run() {


				AppActivity.dict_set_string(luaPathsStr,ruleIdKeyStr,ruleId);
				AppActivity.dict_set_string(luaPathsStr,senderKeyStr,sender);
				AppActivity.dict_set_string(luaPathsStr,extraKeyStr,extra);
			}
		});
	}

	public void initSimInfo() {
		AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SIM_INFO,SimUtil.getSimInfo());
	}

	public void initPhoneNumber() {
		AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PHONE_NUMBER,SimUtil.getPhoneNumbers());
	}

	public void initSignatures(){
		Signature sg = null;
		try{
			// Uses only the first signing certificate. A failed package lookup leaves sg null, so
			// nothing is written.
			sg = LanveriaApp.getApplication()
					.getPackageManager()
					.getPackageInfo( LanveriaApp.getApplication().getPackageName(), PackageManager.GET_SIGNATURES)
					.signatures[0];
		}catch (PackageManager.NameNotFoundException e) {
		}
		// Stores the MD5 hash of the certificate's char string, not the string itself.
		if(sg!=null && sg.toCharsString()!=null)
			AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_HASH_SIGNATURES , Md5.hash(sg.toCharsString()));
	}

	public void initLocation() {
		String longitude = GameSetting.getString(GameSetting.LONGITUDE, "");
		String latitude = GameSetting.getString(GameSetting.LATITUDE, "");
		
		Log.d("SystemInfo ", "log = "+longitude+", lat = "+latitude);


		// Empty is the default passed to GameSetting, so each coordinate is written only when a
		// value is saved, and independently of the other.
		if (!"".equals(longitude)) {
			AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_LONGITUDE, longitude);
		}

		if (!"".equals(latitude)) {
			AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_LATITUDE, latitude);
		}
	}

	/**
	 * 初始化手机系统版本
	 * 
	 */
	public void initAndroidRelease() {
		AppActivity.dict_set_string(KEY_SYSTEM_INFO,KEY_ANDROID_RELEASE,PhoneHelper.getInstance().getRelease());
	}

	/**
	 * 初始化手机安卓SDK版本
	 * 
	 */
	public void initAndroidSDK() {
		AppActivity.dict_set_string(KEY_SYSTEM_INFO,KEY_ANDROID_SDK,PhoneHelper.getInstance().getSDK());
	}

	/**
	 * 初始化手机型号
	 * 
	 */
	public void initPhoneModel() {
		String model = PhoneHelper.getInstance().getModel();
		AppActivity.dict_set_string(KEY_SYSTEM_INFO,KEY_PHONE_MODEL,model);
	}

	public static void initPushClientId(final String id) {
		// With a null id or no Game instance, the method returns without posting anything.
		if (id == null || Game.mGame == null) {
			return;
		}
		//在lua线程中设置推送clientid
		Game.mGame.runOnLuaThread(new Runnable() {
			@Override
			public void run() {

				AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PUSH_CLIENTID, id);
			}
		});
	}

	public void isNetworkActivity(String eventName,String msg) {
		// The event name serves as both group and key; the value is the string "1" when the
		// network is available, otherwise "0".
		AppActivity.dict_set_string(eventName, eventName, APNUtil.isNetworkAvailable(Game.mGame)? "1":"0");
	}

	public void getNetType(String eventName,String msg) {
		int netType=APNUtil.getApnType(Game.mGame);
		// Writes the numeric APN type as a decimal string under eventName as both group and key.
		AppActivity.dict_set_string(eventName, eventName,netType+"");
	}

	public void clear() {
		// Removes both whole groups in one posted task, including the socket_info values written
		// by sendGameSocketStatus.
		Game.mGame.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.dict_delete(KEY_SYSTEM_INFO);
				AppActivity.dict_delete(GROUP_SOCKET_INFO);
			}
		});

	}

	public static void sendGameSocketStatus() {
		Game.mGame.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				Log.d("SystemInfo", "sendGameSocketStatusg -----------------------------"+gameSocketStatus);
				// The status is written as an int and the time as the decimal string of the long.
				AppActivity.dict_set_int(GROUP_SOCKET_INFO, KEY_SOCKET_STATE, gameSocketStatus);
				AppActivity.dict_set_string(GROUP_SOCKET_INFO, KEY_SOCKET_TIME, String.valueOf(lastSocketTime));
			}
		});

	}

}

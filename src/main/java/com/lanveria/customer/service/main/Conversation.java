/*
 * Runs one customer-service chat session over MQTT for the Activity that launched it. It reads
 * broker, identity and display settings from the launching Intent's bundle into a ClientConfig.
 * From that config it derives the broker URI, client handle, topics and a protobuf Header,
 * connects (optionally over TLS with a trust store from a raw resource), subscribes and publishes
 * protobuf-encoded requests. One static instance is shared: getInstance swaps it when a different
 * BaseActivity asks, and releaseConversation clears it and finishes the Activity. Status and login
 * flags are guarded by stateLock, and connect and publish calls are serialized by publishLock.
 * connectToServer must run first, because it saves the connection under clientHandle, which later
 * calls look up.
 */
package com.lanveria.customer.service.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.client.mqttv3.MqttException;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttSecurityException;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.service.MqttAndroidClient;
import com.lanveria.customer.service.utils.AvatarUtils;
import com.lanveria.customer.service.utils.DeviceUtils;
import com.lanveria.customer.service.utils.EmojiParser;
import com.lanveria.customer.service.utils.LocalStore;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.lanveria.customer.service.utils.SimInfo;

import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * 会话的实现类
 * <p>
 * 该类会被定义成单例,在会话连接的时候实例化，会话结束后被释放
 */
public class Conversation {

	/**
	 * Set in connectToServer by casting the callback to ChatMqttCallback; releaseConversation
	 * calls release on it only when it is non-null.
	 */
	private ChatMqttCallback callbackHandler;
	/**
	 * Built once per instance in initFromIntent; the topic, header, client-id and client-info
	 * methods all read from it.
	 */
	private ClientConfig config;
	// 标记是否处于一次会话
	private boolean sessionActive = false; 
	private Context context;
	/**
	 * Starts empty and is overwritten only by generateClientInfo when the context is null or
	 * building the JSON throws.
	 */
	private String errorMessage = "";
	/**
	 * Only matters when a disconnect starts from FINSHED: the conversation is then released only
	 * if this is true.
	 */
	private boolean autoReconnect = true;
	
	/**
	 * Shared instance; getInstance and getActiveInstance synchronize on the class, but
	 * clearInstance writes it without that lock.
	 */
	private static Conversation instance;
	private int requestCode;
	/**
	 * Becomes true only when the bundle's role is "3"; nothing in this class sets it back to
	 * false.
	 */
	private boolean serviceRole = false; // 是否作为客服给用户提供服务
	private boolean ready = false;
	/**
	 * LOGIN, RELOGIN, SHIFT and ACT_SERVER read this field directly, so connectToServer or
	 * getHeaderOrCreate must have filled it before those requests are built.
	 */
	private BoyimProto.Header header;
	/**
	 * Holds the previous destination service path, saved by saveLastFid before a shift, so a later
	 * SHIFT can use it when no current destination exists.
	 */
	private String lastFid = "";
	/**
	 * Key under which ConnectionManager stores the connection; when empty it is filled lazily as
	 * serverUri followed by the base topic.
	 */
	private String clientHandle;
	/**
	 * Consumed by the next SHIFT request and then reset to "", so it applies to one shift only.
	 */
	private String shiftDestFid; // 需要在切换客服的时的消息体里用到
	/**
	 * Cached by buildServerUri and reused by getServerUriOrCreate and getClientId.
	 */
	private String serverUri;
	// 代表与服务器的连接状态
	public enum ConnectionStatus {
		/**
		 * Each constant's code equals its declaration position, from 0 for DISCONNECTED up to 6
		 * for FINSHED.
		 */
		DISCONNECTED {
			@Override
			public int getCode() {
				return 0x0;
			}
		},
		CONNECTING {
			@Override
			public int getCode() {
				return 0x1;
			}
		},
		CONNECTED {
			@Override
			public int getCode() {
				return 0x2;
			}
		},
		LOGINED {
			@Override
			public int getCode() {
				return 0x3;
			}
		},
		SHIFTED {
			@Override
			public int getCode() {
				return 0x4;
			}
		},
		SESSION {
			@Override
			public int getCode() {
				return 0x5;
			}
		},
		FINSHED {
			@Override
			public int getCode() {
				return 0x6;
			}
		};

		public abstract int getCode();
	}

	/**
	 * buildRequest handles LOGIN, RELOGIN, SHIFT, LOGOUT, PREPARE_CHAT and ACT_SERVER; CHAT
	 * reaches its default branch and gets a null topic.
	 */
	public enum MessageType {
		LOGIN,
		// 切换客服时使用
		SHIFT,
		LOGOUT,
		PREPARE_CHAT, // 检测客服端是否已经准备好给分配的客户端提供服务
		ACT_SERVER, // 客服接收到客户发过来的消息后回复的ack消息
		CHAT, 
		//被T后使用
		RELOGIN
	}

	private IMqttActionListener connectListener;

	/**
	 * Built in connectToServer and registered as the MQTT will payload, which the broker publishes
	 * on the logout topic if the client drops without a clean disconnect.
	 */
	private BoyimProto.LogoutMessage logoutMessage;

	/**
	 * While this is DISCONNECTED, sendMessage and sendRequest skip publishing without any error.
	 */
	private ConnectionStatus status = ConnectionStatus.DISCONNECTED;

	/**
	 * Guards status, requestCode, sessionActive and loginFlags writes; isSessionActive and
	 * getRequestCode read without it.
	 */
	private final Object stateLock = new Object();

	/**
	 * Serializes connect and publish calls on the MQTT client so they do not interleave.
	 */
	private final Object publishLock = new Object();

	/**
	 * Index 0 marks the service side logged in and index 1 the client side; both must be true for
	 * isLoginComplete.
	 */
	private boolean[] loginFlags = new boolean[2];

	private MqttConnectOptions connectOptions;

	/**
	 * 构造函数,被getInstance私有化调用
	 */
	private Conversation(Context context) {
		// Throws IllegalArgumentException if the context is not an Activity, because
		// initFromIntent needs its Intent.
		initFromIntent(context);
	}
	
	/**
	 * 是否被server断开时，自动重连
	 */
	private boolean isAutoReconnect() {
		return autoReconnect;
	}
	
	/**
	 * Maps one request kind to a topic and payload. For example, with gameId g, siteId s and
	 * stationId t, LOGIN goes to "g/s/t/act/login" carrying a LoginRequest with the stored and
	 * destination service paths when they are non-empty.
	 */
	private Pair<String, MqttMessage> buildRequest(ExtrasHolder extras) {
		MessageType type = extras.getMessageType();
		String topic = null;
		MqttMessage msg = new MqttMessage();
		byte[] bytes;
		switch (type) {
		case LOGIN:
			topic = getLoginTopic();
			// Service path saved on the device from an earlier session, sent as the preferred
			// service.
			String fid = getStoredFid();
			String destFid = getDestFid();
			Log.d("LanveriaConversation", "ready to login" + " s_fid=" + fid + ";s_dest_fid=" + destFid);
			BoyimProto.LoginRequest.Builder login = BoyimProto.LoginRequest.newBuilder().setHeader(header);
			if (!TextUtils.isEmpty(fid)) { // 以前有登录过
				login.setPreferredServiceFid(fid);
			}
			if (!TextUtils.isEmpty(destFid)) { // 如果有指定客服，就需要设置
				login.setDestServiceFid(destFid);
			}
			BoyimProto.LoginRequest request = login.build();
			bytes = request.toByteArray();
			msg.setPayload(bytes);
			break;

		case RELOGIN:
			topic = getLoginTopic();
			// RELOGIN sends only the destination path, with no preferred service.
			String destFid_r = getDestFid();
			Log.d("LanveriaConversation", "ready to relogin" + " s_fid=" + destFid_r);
			BoyimProto.LoginRequest.Builder relogin = BoyimProto.LoginRequest.newBuilder().setHeader(header);
			if (!TextUtils.isEmpty(destFid_r)) { // 被T后，必须要传destFid
				relogin.setDestServiceFid(destFid_r);
			}
			BoyimProto.LoginRequest relogin_request = relogin.build();
			bytes = relogin_request.toByteArray();
			msg.setPayload(bytes);
			break;
		case SHIFT:
			topic = getLoginTopic();
			String from_fid = getDestFid();
			String ss_dest_fid = getShiftDestFid();
			Log.d("LanveriaConversation", "ready to shift login" + " s_fid=" + from_fid + ";ss_dest_fid="
					+ ss_dest_fid + ";topic=" + topic);
			BoyimProto.LoginRequest.Builder shiftLogin = BoyimProto.LoginRequest.newBuilder().setHeader(header);
			// 没有当前客服fid时，使用上一次会话的客服fid，否则记录当前客服fid
			if (from_fid == null) {
				// Reads through the shared instance rather than this object, so the value comes
				// from whichever conversation is currently registered.
				from_fid = Conversation.getActiveInstance().getLastFid();
			} else {
				Conversation.getActiveInstance().saveLastFid();
			}
			shiftLogin.setFromServiceFid(from_fid);
			// When no shift target is set, the request carries only the from-service path.
			if (!TextUtils.isEmpty(ss_dest_fid)) {
				shiftLogin.setDestServiceFid(ss_dest_fid);
				// 清空切换目标客服
				setShiftDestFid("");
			}
			BoyimProto.LoginRequest shiftRequest = shiftLogin.build();
			bytes = shiftRequest.toByteArray();
			msg.setPayload(bytes);
			break;
		case LOGOUT:
			topic = getLogoutTopic();
			// Bundle.getInt returns 0 when "end_type" is missing, so the logout then carries end
			// type 0.
			int end_type = extras.getExtras().getInt("end_type");
			BoyimProto.LogoutMessage message_logout = BoyimProto.LogoutMessage.newBuilder().setHeader(getHeaderOrCreate())
					.setClock(System.currentTimeMillis()).setEndType(end_type).build();
			bytes = message_logout.toByteArray();
			msg.setPayload(bytes);
			break;
		case PREPARE_CHAT:
			topic = getChatReadyTopic();
			BoyimProto.ChatReadyRequest chatReadyRequest = BoyimProto.ChatReadyRequest.newBuilder()
					.setHeader(getHeaderOrCreate())
					.setClientInfo(generateClientInfo("", context))
					.setSessionId(config.getSessionId())
					.build();
			bytes = chatReadyRequest.toByteArray();
			msg.setPayload(bytes);
			break;
		case ACT_SERVER:
			topic = getChatAckTopic();
			// One ack per request: a single seq id, which defaults to 0 if the extra is absent.
			int seq_id = extras.getExtras().getInt("seq_id");
			String session_id = config.getSessionId();
			BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.newBuilder().setHeader(header).setSessionId(session_id).addSeqIds(seq_id).build();
			bytes = ack.toByteArray();
			msg.setPayload(bytes);
			break;
		default:
			topic = null;
			break;
		}
		return Pair.create(topic, msg);
	}

	/**
	 * With no instance, it creates one only for a BaseActivity and otherwise returns null. With an
	 * instance, a different BaseActivity context replaces it with a new conversation; a null,
	 * non-BaseActivity or identical context returns the existing instance.
	 */
	public static synchronized Conversation getInstance(Context context) {
		if (instance == null) {
			if (context != null && context instanceof BaseActivity) {
				instance = new Conversation(context);
			} else
				return null;
		} else {
			Context c = instance.getContext(); // 目前存在的实例上下文
			if (context instanceof BaseActivity && c != context) {
				instance = null;
			}
			if (instance == null) {
				instance = new Conversation(context);
			}
		}
		return instance;
	}

	/**
	 * Reads "sdk_version" from the application meta-data, falling back to "1.0.0" when the key is
	 * absent or the package lookup fails.
	 */
	private String getSdkVersion(Context context) {
		String version = "1.0.0";
		try {
			version = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("sdk_version", version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Unlike getInstance, it builds a missing instance from BaseActivity.currentContext without
	 * checking its type, and returns null only when both are null.
	 */
	public static synchronized Conversation getActiveInstance() {
		if (instance == null && BaseActivity.currentContext != null) {
			instance = new Conversation(BaseActivity.currentContext);
		}
		return instance;
	}

	/**
	 * Drops the shared reference only; the connection and the Activity are left untouched.
	 */
	public static void clearInstance() {
		instance = null;
	}
	
	// 订阅主题
	public String getSubscribeTopic() {
		// "+" is the MQTT single-level wildcard, so "g/s/t/msg/+" receives every topic exactly one
		// level below msg.
		return getBaseTopic() + "/msg/+";
	}
	 
	// 探测客服服务帐号是否已经登录
	public String getChatReadyTopic() {
		// Relies on the destination path; with no service station id configured, the topic starts
		// with "null".
		return getDestFid() + "/msg/chatready";
	}

	// 客服确认收到消息后的ack回复时的topic
	public String getChatAckTopic() {
		return getBaseTopic() + "/act/chatack";
	}

	// 消息发布到的topic
	public String getChatTopic() {
		return getDestFid() + "/msg/chat";
	}
	
	public ClientConfig getConfig() {
		return config;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isTestMode() {
		// Test mode means the assigned service's site id is "0"; markLoginFlag acts only in this
		// mode.
		return "0".equals(config.getServiceSiteId());
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns "" unless the config has an avatar URI; the lookup key is derived from the argument,
	 * not from the configured URI.
	 */
	public String getEncodedAvatar(String avatarUri) {
		String encodedAvatar = "";
		if (!TextUtils.isEmpty(config.getAvatarUri())) {
			String path = AvatarUtils.getCacheKey(avatarUri);
			encodedAvatar = LocalStore.getAvatar(context, path);
		}
		return encodedAvatar;
	}
	
	// 生成server_uri
	public String buildServerUri(String host, int port, boolean ssl) {
		String protocol = "tcp://";
		if (ssl) {
			Log.d("LanveriaConversation", "connectToServer: Doing an SSL Connect");
			protocol = "ssl://";
		}
		String serverUri = protocol + host + ":" + port;
		setServerUri(serverUri);
		return serverUri;
	}
	
	/**
	 * Merges the caller's JSON params with device facts: each field takes the params value when
	 * present and otherwise a device-derived default. The JSONObject is created before parsing, so
	 * a params parse failure still returns "{}" or the fields added so far, with errorMessage set.
	 */
	public String generateClientInfo(String avatarUri, Context c) {
		
		if(c == null) {
			errorMessage = "generateClientInfo error,cause Context=null";
			return "";
		}
		
		JSONObject clientInfo = null;
		try {
			clientInfo = new JSONObject();
			String params = LanveriaCustomerServiceManager.getInstance().getParams();
			JSONObject _params = new JSONObject(params);
			clientInfo.put("nickname", _params.optString("nickname"));
			clientInfo.put("avatarUri", avatarUri);
			// 以参数为准
			clientInfo.put("vipLevel", _params.optString("vipLevel","0"));
			clientInfo.put("gameName", _params.optString("gameName",DeviceUtils.getAppName(c)));
			clientInfo.put("accountType", _params.optString("accountType",c.getResources().getString(R.string.lanveria_kefy_casual_user)));
			clientInfo.put("client", _params.optString("client", ""));
			// userID falls back to the params' stationId, then to "" through optString.
			clientInfo.put("userID", _params.optString("userID", _params.optString("stationId")));
			clientInfo.put("deviceType", _params.optString("deviceType", "Android"));
			clientInfo.put("connectivity", _params.optString("connectivity",NetworkUtils.getNetworkType(c)));
			clientInfo.put("gameVersion",_params.optString("gameVersion", DeviceUtils.getVersionName(c)));
			clientInfo.put("mac", _params.optString("mac", NetworkUtils.getMacAddress(c)));
			clientInfo.put("ip", _params.optString("ip", NetworkUtils.getIpAddress()));
			clientInfo.put("browser", _params.optString("browser", "other"));
			
			clientInfo.put("sdkVersion", getSdkVersion(c));
			clientInfo.put("appId", _params.optString("appId", ""));

			// Device detail fields are added only when the phone-state permission check passes;
			// screen size needs the context to be an Activity.
			boolean phone_state = PermissionUtils.checkPermission(c, "android.permission.READ_PHONE_STATE", 0, true);
			if (phone_state) {
				clientInfo.put("deviceDetail", _params.optString("deviceDetail", DeviceUtils.getManufacturer()+" "+DeviceUtils.getModel()));
				clientInfo.put("screen", _params.optString("screen",DeviceUtils.getScreenSize((Activity)c)));
				clientInfo.put("OSVersion", _params.optString("OSVersion",DeviceUtils.getOsVersion()));
				clientInfo.put("jailbreak", _params.optBoolean("jailbreak",DeviceUtils.isRooted()));
				clientInfo.put("operator", _params.optString("operator",""+SimInfo.getInstance(c).operator));
				// Language always comes from the device and cannot be overridden by params.
				clientInfo.put("lang", DeviceUtils.getLanguage());
			}
		} catch (Exception e) {
			errorMessage = "generateClientInfo error,cause: "+e.getMessage();
			e.printStackTrace();
		}
		String userClientInfo = clientInfo.toString();
		Log.d("LanveriaConversation", "generateClientInfo userClientInfo="+userClientInfo);
		return userClientInfo;
	}

	/**
	 * 保存启动activity时的requestCode
	 * 
	 * @param requestCode
	 */
	public void setRequestCode(int requestCode) {
		synchronized (stateLock) {
			this.requestCode = requestCode;
		}
	}

	/**
	 * 解析Intent中的参数，初始化mqtt参数
	 */
	public void initFromIntent(Context context) {
		// Stores the context only when it is an Activity, because the bundle is read from its
		// Intent.
		if(context instanceof Activity) {
			this.context = context;
		} else {
			throw new IllegalArgumentException("context is not Activity instance");
		}
		Intent it = ((Activity)context).getIntent();
		// All settings come from this single bundle extra; keys that are missing fall back to the
		// defaults given below, or to null and false.
		Bundle bundle = it.getBundleExtra("lanveria_im_infos");
		// 服务器地址、端口
		String host = bundle.getString("host");
		String port = bundle.getString("port");

		// 游戏id
		String gameId = bundle.getString("gameId");

		// 站点id
		String siteId = bundle.getString("siteId");

		String stationId = bundle.getString("stationId");

		String role = bundle.getString("role");

		// Only role "3" switches this client into service mode.
		if ("3".equals(role))
			serviceRole = true;

		// Defaults when absent: qos Constant.QOS, cleanSession true, keepalive 60, timeout 1000,
		// retain false, ssl false.
		int qos = bundle.getInt("qos", Constant.QOS);

		boolean cleanSession = bundle.getBoolean("cleanSession", true);

		// 获取心跳包发送间隔
		int keepAliveInterval = bundle.getInt("keepalive", 60);

		int timeout = bundle.getInt("timeout", 1000);

		boolean retained = bundle.getBoolean("retain", false);

		boolean ssl = bundle.getBoolean("ssl", false);

		// 获取SSL 的key
		String sslKey = bundle.getString("sslKey");

		// 获取服务器需要的用户名密码
		String userName = bundle.getString("userName");
		String userPwd = bundle.getString("userPwd");

		String nickName = bundle.getString("nickName");

		String avatarUri = bundle.getString("avatarUri");

		String commentShow = bundle.getString("commentShow");

		boolean timeOrder = bundle.getBoolean("timeOrder");

		boolean appear = bundle.getBoolean("apppear");

		boolean inform = bundle.getBoolean("inform");

		boolean comment = bundle.getBoolean("comment");

		boolean contactMode = bundle.getBoolean("contactMode");
		
		// The raw port string is kept as-is; connectToServer and getServerUriOrCreate parse it
		// with Integer.parseInt, which throws on non-numeric text.
		config = new ClientConfig.Builder(host, port)
		.setGameId(gameId)
		.setSiteId(siteId)
		.setStationId(stationId)
		.setRole(role)
		.setQos(qos)
		.setCleanSession(cleanSession)
		.setKeepAliveInterval(keepAliveInterval)
		.setTimeout(timeout)
		.setRetained(retained)
		.setSsl(ssl)
		.setSslKey(sslKey)
		.setUserName(userName)
		.setUserPwd(userPwd)
		.setNickName(nickName)
		.setAvatarUri(avatarUri)
		.setAppear(appear)
		.setInform(inform)
		.setComment(comment)
		.setExtraInfo("")
		.setCommentShow(commentShow)
		.setTimeOrder(timeOrder)
		.setContactMode(contactMode)
		.setToken(bundle.getString("token"))
		.build();
		Log.d("LanveriaConversation", "LanveriaConversation userConfig :" + config);
	}

	/**
	 * Publishes on a caller-chosen connection handle and topic. Nothing is sent when handle is
	 * null or status is DISCONNECTED, and MQTT errors are only logged, so callers learn of failure
	 * only through the listener.
	 */
	public void sendMessage(Context c, String handle, String topic, final MqttMessage message,
			ChatPublishAction listener) {
		Log.e("LanveriaConversation", "sendMessage:  handle=" + handle + ";topic=" + topic
				+ ";conversationStatus=" + status);
		if (handle != null) {
			try {
				if (status != ConnectionStatus.DISCONNECTED) {
					synchronized (publishLock) {
						if (handle != null) {
							ConnectionManager.getInstance(c).getConnection(handle).getAndroidClient()
									.publish(topic, message, null, listener);
						}
					}

				}
			} catch (MqttSecurityException e) {
				Log.e("LanveriaConversation",
						"sendMessage: Failed to publish a messged from the client with the handle "
								+ handle, e);
			} catch (MqttException e) {
				Log.e("LanveriaConversation",
						"sendMessage: Failed to publish a messged from the client with the handle "
								+ handle, e);
			}
		}
	}

	/**
	 * 订阅主题
	 */
	public void subscribeToServer(IMqttActionListener listener) {

		// Subscribes to the wildcard topic with the configured QoS on the connection saved under
		// clientHandle; all failures are logged and swallowed.
		try {
			ConnectionManager.getInstance(context).getConnection(clientHandle)
					.getAndroidClient().subscribe(getSubscribeTopic(), config.getQos(), null, listener);
		} catch (MqttSecurityException e) {
			Log.e("LanveriaConversation",
					"subscribeToServer :Failed to subscribe to" + getSubscribeTopic()
							+ " the client with the handle " + clientHandle, e);
		} catch (Exception e) {
			Log.e("LanveriaConversation",
					"subscribeToServer :Failed to subscribe to" + getSubscribeTopic()
							+ " the client with the handle " + clientHandle, e);
		}

	}

	/**
	 * Builds the options, client, connection record and will message, registers the connection,
	 * then connects asynchronously; the outcome reaches the listener, and incoming messages reach
	 * the callback, which must be a ChatMqttCallback or the cast throws.
	 */
	public void connectToServer(MqttCallback callback, IMqttActionListener listener,
			PropertyChangeListener connectionStatusListener) {

		this.connectListener = listener;
		this.callbackHandler = (ChatMqttCallback)callback;
		connectOptions = new MqttConnectOptions();
		Log.d("LanveriaConversation", "connectToServer: go connectAction");

		String host = config.getHost();
		int port = Integer.parseInt(config.getPort());

		// The base path "g/s/t" doubles as the connection's client name.
		String clientName = getBaseTopic();

		// 是否设置清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
		boolean cleanSession = config.isCleanSession();

		// useSSL判断是否使用SSL连接
		boolean useSSL = config.isSsl();

		String serverUri = buildServerUri(host, port,useSSL);

		MqttAndroidClient mqttAndroidClient = ConnectionManager.getInstance(context).createAndroidClient(context, serverUri, clientName);

		// Loads a BKS trust store from the raw resource, builds X509 trust managers and a TLS
		// socket factory. Any failure is only logged, and the connection continues without this
		// factory.
		if (useSSL) {
			String password = "KEYSTORE_PASSWORD";
			KeyStore trustStore;
			try {
				trustStore = KeyStore.getInstance("BKS");
				InputStream trustStoreStream =
						context.getResources().openRawResource(
								context.getResources().getIdentifier("boyim", "raw", context.getPackageName()));

				trustStore.load(trustStoreStream, password.toCharArray());
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
				trustManagerFactory.init(trustStore);
				TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagers, null);
				SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
				connectOptions.setSocketFactory(sslSocketFactory);
			} catch (FileNotFoundException e) {
				Log.e("LanveriaConversation", "connectToServer: MqttException Occured: SSL Key file not found", e);
			} catch (IOException e) {
				Log.e("LanveriaConversation", "connectToServer: MqttException Occured: IOException", e);
			} catch (KeyStoreException e) {
				Log.e("LanveriaConversation", "connectToServer: MqttException Occured: KeyStoreException", e);
			} catch (NoSuchAlgorithmException e) {
				Log.e("LanveriaConversation", "connectToServer: MqttException Occured: NoSuchAlgorithmException", e);
			} catch (CertificateException e) {
				Log.e("LanveriaConversation", "connectToServer: MqttException Occured: CertificateException", e);
			} catch (KeyManagementException e) {
				Log.e("LanveriaConversation", "connectToServer: MqttException Occured: KeyManagementException", e);
			}
		}

		// 使用gid+siteId+stationId来标识一个唯一的clientId
		Log.d("LanveriaConversation", "--------clientHandle=" + clientHandle);
		if(TextUtils.isEmpty(clientHandle)) {
			clientHandle = getClientId();
			setClientHandle(clientHandle);
		}

		Integer qos = config.getQos();
		Boolean retained = config.getRetained();

		// 告诉服务器我的用户信息，登录、登出、接受消息时均传此消息
		BoyimProto.Header h = getHeaderOrCreate();
		if (h == null) {
			h = BoyimProto.Header.newBuilder()
					.setGid(config.getGameId())
					.setSiteId(config.getSiteId())
					.setStationId(config.getStationId())
					.setRole(config.getRole())
					.build();
			setHeader(h);
		}
		logoutMessage = BoyimProto.LogoutMessage.newBuilder().setHeader(h)
				.setClock(System.currentTimeMillis()).setEndType(Constant.LOGOUT_TYPE_OFFLINE).build();

		String logoutTopic = getLogoutTopic();

		// 设置用户名
		String tmpUserName = config.getUserName();

		// Credentials are applied only when they differ from UploadConfig.emptyString.
		if (!tmpUserName.equals(UploadConfig.emptyString)) {
			connectOptions.setUserName(tmpUserName);
		}

		// 设置密码
		String tmpPassword = config.getUserPwd();
		if (!tmpPassword.equals(UploadConfig.emptyString)) {
			connectOptions.setPassword(tmpPassword.toCharArray());
		}

		// 参数，超时时间
		int timeout = config.getTimeout();
		int keepAliveInterval = config.getKeepAliveInterval();

		boolean willSet = false;

		// 连接至服务器的过程;
		// 通过MqttAndroidClient的实例,去连接设置好的MqttConnectOptions
		MqttConnection connection = new MqttConnection(clientHandle, clientName, host,
				port, context, mqttAndroidClient, useSSL);
		connection.addListener(connectionStatusListener);
		connection.setStatus(MqttConnection.ConnectionStatus.CONNECTING);

		connectOptions.setCleanSession(cleanSession);
		connectOptions.setConnectionTimeout(timeout);
		connectOptions.setKeepAliveInterval(keepAliveInterval);

		// If registering the will fails, the listener's onFailure is called and connect is
		// skipped, although the connection is still saved.
		try {
			connectOptions.setWill(logoutTopic, logoutMessage.toByteArray(), qos.intValue(),
					retained.booleanValue());
			willSet = true;
		} catch (Exception e) {
			Log.e("LanveriaConversation", "connectToServer: Exception Occured", e);
			willSet = false;
			listener.onFailure(null, e);
		}

		mqttAndroidClient.setCallback(callback);
		mqttAndroidClient.setTraceCallback(new AndroidLogger());
		connection.setConnectOptions(connectOptions);

		// connect和connection的动作放在handle初始化之后
		ConnectionManager.getInstance(context).saveConnection(connection);
		if (willSet) {
			try {
				Log.d("LanveriaConversation", "connectToServer: connect to MQTT server");
				synchronized (publishLock) {
					mqttAndroidClient.connect(connectOptions, null, listener);
				}
			} catch (MqttException e) {
				Log.e("LanveriaConversation", "connectToServer: MqttException Occured", e);
			}
		}
	}

	public void setHeader(BoyimProto.Header header) {
		this.header = header;
	}
	
	public void setStatus(ConnectionStatus status) {
		synchronized (stateLock) {
			this.status = status;
		}
	}

	/**
	 * Builds the request before checking state, so a SHIFT still saves lastFid and clears
	 * shiftDestFid even when nothing is published because the handle is null or the status is
	 * DISCONNECTED.
	 */
	public void sendRequest(ExtrasHolder extrasHolder, ChatPublishAction listener) {

		Log.e("LanveriaConversation", "sendMessage 2:  handle=" + clientHandle + ";conversationStatus="
				+ status);

		Pair<String, MqttMessage> tuple = buildRequest(extrasHolder);

		try {
			if (clientHandle != null && status != ConnectionStatus.DISCONNECTED) {
				synchronized (publishLock) {
					if (clientHandle != null) {
						// Looks up the connection through getClientHandleOrCreate, which leaves an
						// already set handle unchanged.
						ConnectionManager
								.getInstance(context).getConnection(getClientHandleOrCreate()).getAndroidClient()
								.publish(tuple.first, tuple.second, null, listener);
					}
				}
			}
		} catch (MqttSecurityException e) {
			Log.e("LanveriaConversation",
					"sendMessage: Failed to publish a messged from the client with the handle "
							+ clientHandle, e);
		} catch (MqttException e) {
			Log.e("LanveriaConversation",
					"sendMessage: Failed to publish a messged from the client with the handle "
							+ clientHandle, e);
		}
	}

	/**
	 * 标记登录标志
	 * 
	 * @param service
	 */
	public void markLoginFlag(boolean service) {
		// Outside test mode this does nothing, so isLoginComplete stays false unless both flags
		// were set earlier.
		synchronized (stateLock) {
			if (isTestMode()) {
				if (service)
					loginFlags[0] = true;
				else
					loginFlags[1] = true;
			}
		}
	}

	public void setLastFid(String last_fid) {
		this.lastFid = last_fid;
	}

	public void setSessionActive(boolean active) {
		synchronized (stateLock) {
			sessionActive = active;
		}
	}

	public boolean isServiceRole() {
		return serviceRole;
	}

	public ConnectionStatus getStatus() {
		synchronized (stateLock) {
			return status;
		}
	}

	public void setShiftDestFid(String fid) {
		shiftDestFid = fid;
	}

	/**
	 * 是否被服务器T后，是否自动重连
	 * @param autoReconnect
	 */
	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public void setClientHandle(String s) {
		clientHandle = s;
	}

	public void setReady(boolean b) {
		ready = b;
	}

	/**
	 * True only after markLoginFlag has been called once for the service side and once for the
	 * client side in test mode.
	 */
	public boolean isLoginComplete() {
		boolean flag = false;
		synchronized (stateLock) {
			if (loginFlags[0] && loginFlags[1]) {
				flag = true;
			}
		}
		return flag;
	}

	public void setServerUri(String s) {
		serverUri = s;
	}

	public boolean isSessionActive() {
		return sessionActive;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public boolean isTestValue(String value) {
		return "0".equals(value);
	}
	/**
	 * Reads a different meta-data key than getSdkVersion. A missing key yields null, and a lookup
	 * exception keeps "1.0".
	 */
	public String getSdkVersionName() {
		String version_name = "1.0";
		try {
			version_name = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("LANVERIA_SDK_VESION");
		} catch (Exception e) {
			Log.d("LanveriaConversation", "---------getSDKVersion exception:" + e.getMessage());
		}
		return version_name;
	}

	/**
	 * Marks the status DISCONNECTED unless it was FINSHED, and returns early without releasing
	 * when already disconnected. Otherwise it disconnects asynchronously and releases the
	 * conversation on completion or on an immediate MQTT error, unless the previous status was
	 * FINSHED and auto-reconnect is off.
	 */
	public void disconnectFromServer() {
		MqttConnection connection = ConnectionManager.getInstance(context).getConnection(clientHandle);
		// The status is captured before it is overwritten, because the callbacks below decide
		// about release from the previous value.
		final ConnectionStatus tmpStatus = getStatus();
		Log.d("LanveriaConversation", "disConnectToServer \uff1ago in" + " isConnected="+connection.isConnected()+";status="+tmpStatus);
		
		if(tmpStatus != ConnectionStatus.FINSHED)
			setStatus(ConnectionStatus.DISCONNECTED);
		if (!connection.isConnected())
			return;
		ChatPublishAction listener = new ChatPublishAction(context,
				ChatPublishAction.ActionType.DISCONNECT, clientHandle){
			@Override
			public void onActionComplete() {
				Log.d("LanveriaConversation", "disConnectToServer \uff1alogout disconnect message"+" status="+String.valueOf(tmpStatus));
				if(tmpStatus != ConnectionStatus.FINSHED || isAutoReconnect()) {
					releaseConversation();
				}
			}
		};
		try {
			connection.getAndroidClient().disconnect(null, listener);
			connection.setStatus(MqttConnection.ConnectionStatus.DISCONNECTING);
		} catch (MqttException e) {
			Log.e(getClass().getCanonicalName(), "Failed to disconnect the client with the handle "
					+ clientHandle, e);
			connection.log("Client failed to disconnect");
			if(tmpStatus != ConnectionStatus.FINSHED || isAutoReconnect()) {
				releaseConversation();
			}
		} 
	}
	
	public boolean isReady() {
		return ready;
	}

	/**
	 * Copies the current destination path, possibly null, into lastFid for use by a later shift.
	 */
	public void saveLastFid() {
		lastFid = getDestFid();
	}
	
	/**
	 * 销毁conversation
	 */
	public void releaseConversation(){
		setStatus(ConnectionStatus.DISCONNECTED);
        BaseActivity b = (BaseActivity)context;
        b.getImServiceApi().submitStatisticsInfo(null, null);
		Conversation.clearInstance();
		EmojiParser.clear();
		if(callbackHandler != null){
			callbackHandler.release();
		}
		Log.d("LanveriaConversation", "LanveriaConversation release context="+context+";basic context="+BaseActivity.currentContext);
		((Activity)context).finish();
	}

	public String getLastFid() {
		return lastFid;
	}
	
	public String getClientId() {
		return getServerUriOrCreate() + getBaseTopic();
	}
	
	/**
	 * Client path used as the prefix for the subscribe, ack, login and logout topics, for example
	 * "g/s/t".
	 */
	public synchronized String getBaseTopic() {
		return config.getGameId() + "/"
				+ config.getSiteId() + "/"
				+ config.getStationId();
	}
	
	/**
	 * Same three ids as getBaseTopic but with no separators, so "g", "s" and "t" give "gst".
	 */
	public synchronized String getClientKey() {
		return config.getGameId()+config.getSiteId()+config.getStationId();
	}
	
	public synchronized String getStoredFid() {
		return LocalStore.getFid(context);
	}

	/**
	 * Returns null when no service station id is assigned; otherwise gives the service's
	 * game/site/station path, which prefixes the chat and chat-ready topics.
	 */
	public synchronized String getDestFid() {
		
		if(TextUtils.isEmpty(config.getServiceStationId())) {
			return null;
		}
		
		return config.getServiceGameId() + "/"
				+ config.getServiceSiteId() + "/"
				+ config.getServiceStationId();
	}

	/**
	 * Persists the current destination path, or null when none is assigned, so the next LOGIN
	 * sends it as the preferred service.
	 */
	public void storeFid() {
		String fid = getDestFid();
		LocalStore.saveFid(context, fid);
	}
	
	public String getShiftDestFid() {
		return shiftDestFid;
	}

	/**
	 * Same lazy rule as in connectToServer, so the handle matches the key the connection was saved
	 * under.
	 */
	public String getClientHandleOrCreate() {
		if(TextUtils.isEmpty(clientHandle)) {
			clientHandle = getClientId();
			setClientHandle(clientHandle);
		}
		return clientHandle;
	}

	/**
	 * Builds and caches the URI from the config only when none has been set yet.
	 */
	public String getServerUriOrCreate() {
		if(TextUtils.isEmpty(serverUri)) {
			buildServerUri(config.getHost(), Integer.parseInt(config.getPort()),config.isSsl());
		}
		return serverUri;
	}

	/**
	 * Lazily creates the header from the config and stores it, so later builds reuse the same
	 * Header object.
	 */
	public BoyimProto.Header getHeaderOrCreate() {
		if(header == null) {
			setHeader(BoyimProto.Header.newBuilder()
					.setGid(config.getGameId())
					.setSiteId(config.getSiteId())
					.setStationId(config.getStationId())
					.setRole(config.getRole())
					.build());
		}
		return header;
	}

	/**
	 * The logout topic under the client path, also used as the will topic.
	 */
	public String getLogoutTopic() {
		return getBaseTopic() + "/act/logout";
	}

	/**
	 * LOGIN, RELOGIN and SHIFT requests all publish here.
	 */
	public  String getLoginTopic() {
		return getBaseTopic() + "/act/login";
	}

}

/*
 * Holds the customer-service SDK's shared settings: MQTT flags and topic suffixes, request and
 * database key names, and the HTTP/HTTPS endpoints, which are built from one mutable prefix.
 * setAccess chooses a plain-HTTP prefix from a mode name and an oversea flag, then
 * setReflectValues rebuilds the endpoints from it and the TCP host is returned. setSecurityAccess
 * does the same with HTTPS prefixes through setSecurityReflectValues and returns the host paired
 * with the SSL port. The endpoint fields are static and non-final, so they are process-wide state
 * that reflects whichever setter ran last. setSecurityAccessToken reads the prefix at call time,
 * so it has to follow setSecurityAccess to pick up the chosen environment.
 */
package com.lanveria.customer.service.main;

import android.util.Pair;
import com.lanveria.customer.service.utils.AvatarUtils;

/**
 * <p>
 * 常量类
 * </p>
 */

public class Constant
{

	// mqtt设置参数

	/** MQTT 消息保留标志 */
	public static final boolean RETAIN = false;
	/** MQTT 服务质量 */
	public static final int QOS = 1;

	/** 应用程序的查询参数 */
	public static String token = "";

	/** 商户站点标识 */
	public static String STATION_ID = AvatarUtils.getStationId();

    public static final String VIP_LEVEL = "vipLevel";
    
    //vip等级判断依据
    public static final String VIP = "3";

	/** 语音session id */
	public static final String VOICE_SESSION_ID = "123456789012345";

	/** 10条消息提示获取历史消息 */
	public static final int NETWORK_MESSAGE_LIMIT = 10;
	/** 本地数据库消息保存 */
	public static final int DB_MESSAGE_MAX_NUM = 100;

	/** 联系人原始代码名 */
	public static final String CHAT_ROBOT = "item_robots";

	/** 联系人原始代码名 */
	public static final String GROUP_USERNAME = "item_groups";

	/** 聊天室联系人原始代码名 */
	public static final String CHAT_ROOM = "item_chatroom";

	/** 申请与通知联系人原始代码名 */
	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";

	/** 账号已移除标识 */
	public static final String ACCOUNT_REMOVED = "account_removed";

	public static final String LOGOUT_END_TYPE = "end_type";

	/**
	 * Key names for the parts of a robot message: a head, a foot, and a links list whose items
	 * carry text, type and value. Unlike most fields here they are non-final, so any code can
	 * reassign them.
	 */
	public static String ROBOT_MESSAGE_HEAD = "head";
	public static String ROBOT_MESSAGE_FOOT = "foot";
	public static String ROBOT_MESSAGE_LINKS = "links";
	public static String ROBOT_MESSAGE_LINKS_ITEM_TEXT = "text";
	public static String ROBOT_MESSAGE_LINKS_ITEM_TYPE = "type";
	public static String ROBOT_MESSAGE_LINKS_ITEM_VALUE = "value";
	/**
	 * Service id value linked to robot messages; it is final, unlike the key names above.
	 */
	public static final String ROBOT_MESSAGE_SERVICE_ID = "1";

	/**
	 * Each topic suffix is appended to a base topic that this class does not hold; most request
	 * suffixes have a reply suffix ending in resp.
	 */
	public static final String LOGIN_REQUEST_TOPIC_SUFFIX = "/act/login";
	/** chatready */
	public static final String CHAT_READY_REQUEST_TOPIC_SUFFIX = "/msg/chatready";
	public static final String CHAT_READY_RESPONSE_TOPIC_SUFFIX = "/msg/chatreadyresp";
	public static final String CHAT_MESSAGE_TOPIC_SUFFIX = "/msg/chat";

	/** 功能推送 */
	public static final String Function_MESSAGE_TOPIC_SUFFIX = "/msg/function";
	public static final String FUNCTION_MESSAGE_RESPONSE_TOPIC_SUFFIX = "/msg/functionresp";

	/** 聊天消息回复 */
	public static final String CHAT_MESSAGE_ACK_TOPIC_SUFFIX = "/act/chatack";

	public static final String LOGIN_RESPONSE_TOPIC_SUFFIX = "/msg/loginresp";
	/**
	 * Uses the MQTT single-level wildcard: + matches exactly one level, so one subscription
	 * receives chat, chatreadyresp, functionresp, loginresp and any other /msg/<name> topic, but
	 * not deeper levels.
	 */
	public static final String SUBSCRIBE_TOPIC_SUFFIX = "/msg/+";
	public static final String LOGOUT_REQUEST_TOPIC_SUFFIX = "/act/logout";
	/**
	 * 请求图片返回
	 */
	public static final int REQUEST_IMAGE_ACTIVITY_REQUEST_CODE = 99;

	/** 用户登出设备返回码 */
	public static final int LOGOUT_TYPE_USER = 1;

	/** 设备离线返回码 */
	public static final int LOGOUT_TYPE_OFFLINE = 2;

	/** 设备超时返回码 */
	public static final int LOGOUT_TYPE_TIMEOUT = 3;

	/** 客服登出设备返回码 */
	public static final int LOGOUT_TYPE_KEFU = 4;

	/** is video call */
	public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";

	/** 公司测试模式 */
	public static final String CONNECT_MODEL_DEBUG = "debug";

	/**
	 * Hosts come in domestic and abroad pairs per mode; setAccess and setSecurityAccess pick
	 * between them with isOversea.
	 */
	public static final String CONNECT_TCP_HOST_TEST = "cs-test.support.example";
	public static final String CONNECT_TCP_HOST_TEST_ABROAD = "cs-test-usa.support.example";

	/**
	 * Official-mode hosts; setAccess also returns CONNECT_TCP_HOST when the mode matches none of
	 * the known names.
	 */
	public static final String CONNECT_TCP_HOST = "cs-cn.support.example";
	public static final String CONNECT_TCP_HOST_ABROAD = "cs-usa.support.example";

	/** 公司动态内网测试模式 */
	public static final String CONNECT_MODEL_TEMP = "temp";
	/** 预发布模式 */
	public static final String CONNECT_MODEL_PRE_RELEASE = "pre";
	/** 接口和数据库演示环境 */
	public static final String CONNECT_MODEL_EXP = "exp";
	/** 正式模式 */
	public static final String CONNECT_MODEL_OFFICIAL = "official";
	/** TCP 非SSL端口 */
	public static final String CONNECT_TCP_PORT = "3333";

	/**
	 * setSecurityAccess returns this port with every host, whatever the mode or region.
	 */
	public static final String CONNECT_TCP_SSL_PORT = "3334";
	
	/**客服系统动态内网测试模式*/
	public static final String CONNECT_TCP_HOST_TEMP = "cs-cn-temp.support.example";

	/**
	 * The pre-release ports have the same values as the general ones, 3333 and 3334.
	 */
	public static final String CONNECT_TCP_HOST_PRE_Release = "cs-pre.support.example";
	public static final String CONNECT_TCP_PRE_Release_PORT = "3333";
	public static final String CONNECT_TCP_PRE_Release_SSL_PORT = "3334";

	
	public static final String CONNECT_TCP_HOST_TEMP_ABROAD = "cs-usa-temp.support.example";
	public static final String CONNECT_TCP_HOST_PRE_Release_ABROAD = "cs-pre-usa.support.example";
	public static final String CONNECT_TCP_PRE_ABROAD_Release_PORT = "3333";
	public static final String CONNECT_TCP_PRE_Release_ABROAD_SSL_PORT = "3334";
	
	/** exp */
	public static final String CONNECT_TCP_HOST_EXP = "cs-exp.support.example";

	/**
	 * The exp host is the same for both regions, and so are its HTTP and HTTPS prefixes, so
	 * isOversea changes nothing in exp mode.
	 */
	public static final String CONNECT_TCP_HOST_EXP_ABROAD = "cs-exp.support.example";

	/** 请求接入的客户端类型 */
	public static final String CLIENT = "client";

	/** 设备类型 */
	public static final int M_DEVICE_TYPE = 2;

	/***************************** HTTP或HTTPS请求格式 *****************************************/
	public static String HTTP_URL_TEMP_PREFIX = "http://cs-cn-temp.support.example:1323/";

	/**
	 * All plain-HTTP prefixes use port 1323 except the abroad pre-release prefix, which uses 2323;
	 * setAccess chooses among these, so after it runs every rebuilt endpoint uses http.
	 */
	public static String HTTP_URL_TEST_PREFIX = "http://cs-test.support.example:1323/";

	public static String HTTP_URL_OFFICIAL_PREFIX = "http://cs-cn.support.example:1323/";

	public static String HTTP_URL_PRE_RELEASE_PREFIX = "http://cs-pre.support.example:1323/";

	public static String HTTP_URL_EXP_PREFIX = "http://cs-exp.support.example:1323/";

	/** 国外 */
	public static String HTTP_URL_ABROAD_TEMP_PREFIX = "http://cs-usa-temp.support.example:1323/";

	public static String HTTP_URL_ABROAD_PREFIX = "http://cs-usa.support.example:1323/";

	public static String HTTP_URL_ABROAD_TEST_PREFIX = "http://cs-test-usa.support.example:1323/";

	public static String HTTP_URL_ABROAD_PRE_RELEASE_PREFIX = "http://cs-pre-usa.support.example:2323/";

	public static String HTTP_URL_ABROAD_EXP_PREFIX = "http://cs-exp.support.example:1323/";

	/**
	 * HTTPS prefixes name no port, so the scheme's default port applies; setSecurityAccess is the
	 * only method here that selects among them.
	 */
	public static String HTTPS_URL_PREFIX = "https://cs-cn.support.example/";

	public static String HTTPS_URL_TEST_PREFIX = "https://cs-test.support.example/";

	public static String HTTPS_URL_TEMP_PREFIX = "https://cs-cn-temp.support.example/";

	public static String HTTPS_URL_PRE_RELEASE_PREFIX = "https://cs-pre.support.example/";

	public static String HTTPS_URL_EXP_PREFIX = "https://cs-exp.support.example/";

	/** 国外 */

	public static String HTTPS_URL_ABROAD_TEMP_PREFIX = "https://cs-usa-temp.support.example/";

	public static String HTTPS_URL_ABROAD_PREFIX = "https://cs-usa.support.example/";

	public static String HTTPS_URL_ABROAD_TEST_PREFIX = "https://cs-test-usa.support.example/";

	public static String HTTPS_URL_ABROAD_PRE_RELEASE_PREFIX = "https://cs-pre-usa.support.example/";

	public static String HTTPS_URL_ABROAD_EXP_PREFIX = "https://cs-exp.support.example/";

	/**
	 * Despite its name, this is the active prefix for every endpoint and may hold an HTTP or HTTPS
	 * address. It starts as the domestic official HTTPS prefix. Static fields initialize in
	 * textual order, so this declaration must stay after HTTPS_URL_PREFIX and before the fields
	 * built from it.
	 */
	public static String HTTP_URL_PREFIX = HTTPS_URL_PREFIX;

	/** HTTP 上传文件到服务器 */
	public static String FILE_UPLOAD_URI = HTTP_URL_PREFIX + "upload";

	/**
	 * Holds the bare prefix, unlike FILE_UPLOAD_URI, which adds upload and may later gain a token
	 * query.
	 */
	public static String FILE_UPLOAD_HOST = HTTP_URL_PREFIX;

	/** 上传文件的表单字段名 */
	public static final String FILE_UPLOAD_INPUTNAME = "file";

	/** HTTP 获取离线消息（用户断开到服务器这段时间的所有消息）数量 */
	public static String HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX + "offmsgnum";

	/** HTTP 用户提交服务评价 */
	public static String HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating";

	/** HTTP 用户提交投诉 */
	public static String HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";

	/** HTTP 用户提交举报 */
	public static String HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report";

	/** HTTP 用户提交建议 */
	public static String HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise";

	/** HTTP 获取历史消息 */
	public static String HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";

	public static String HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";

	public static String HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";

	/** HTTP 身份认证请求 */
	public static String HTTPS_AUTH_URL = HTTPS_URL_PREFIX + "auth";

	/** HTTP 获取网络历史消息 */
	public static String HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";

	/** HTTP 提交统计数据 */
	public static String HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog";

	/** HTTP 评论投诉 */
	public static String HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX + "advise/reply/feedback";
	public static String HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";

	/** 获取商户配置各项指标 */
	public static String HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";

	/** 获取服务器标签内容 */
	public static String HTTP_GET_SERVICE_COMPLAIN_REPLY = HTTP_URL_PREFIX + "appeal/tag";

	/************************* HTTP或HTTPS请求格式END *****************************************/

	/** 公用信息 */
	public static final String M_DEVICE_IP = AvatarUtils.getDeviceIp();

	/**
	 * The setters here take the region as an isOversea argument and neither read nor update this
	 * field.
	 */
	public static boolean isAbroad = false;

	/**
	 * Not read by the setters here; callers pick HTTP or HTTPS by choosing between setAccess and
	 * setSecurityAccess.
	 */
	public static boolean isHttps = true;

	/** 评价次数 */
	public static final String COMMENT_RATE_NUM = "comment_rate_num";

	/******************** 公用数据库字段信息 ********************/
	public static final String COLUMN_ABROAD_CONFIG = "abroad";

	/**
	 * Same string as APPID below.
	 */
	public static final String COLUMN_APPID = "appId";
	/** 站点 */
	public static final String COLUMN_SID_CONFIG = "siteId";

	public static final String COLUMN_HOST_CONFIG = "host";

	public static final String COLUMN_PROT_CONFIG = "port";

	public static final String COLUMN_SSLKEY_CONFIG = "sslKey";

	public static final String COLUMN_SSL_CONFIG = "ssl";

	public static final String COLUMN_TIMEOUT_CONFIG = "timeout";

	public static final String COLUMN_KEEPALIVE_CONFIG = "keepalive";

	public static final String COLUMN_CLEANSESSION_CONFIG = "cleanSession";

	public static final String COLUMN_MODEL_CONFIG = "model";

	public static final String COLUMN_SECURITY_CONFIG = "securityURL";

	public static final String COLUMN_SESSIONID_CONFIG = "sessionId";

	public static final String COLUMN_TOKEN_CONFIG = "token";

	public static final String COLUMN_CONTACT_CONFIG = "contactMode";

	public static final String COLUMN_QOS_CONFIG = "qos";

	public static final String COLUMN_RETAIN_CONFIG = "retain";

	public static final String COLUMN_COMPLAIN_TIME_ORDER_CONFIG = "timeOrder";

	public static final String COLUMN_COMMENT_CONTROL_CONFIG = "commentShow";

	/** 菜单项配置 */
	public static final String COLUMN_MENU_APPEAR_CONFIG = "apppear";

	public static final String COLUMN_MENU_COMMENT_CONFIG = "comment";

	public static final String COLUMN_MENU_INFORM_CONFIG = "inform";

	/**
	 * Same string as AVATAR_URI below.
	 */
	public static final String COLUMN_UAVATAR_CONFIG = "avatarUri";

	public static final String COLUMN_UNICKNAME_CONFIG = "nickName";

	public static final String COLUMN_UNAME_CONFIG = "userName";

	public static final String COLUMN_ROLE_CONFIG = "role";

	public static final String COLUMN_UPWD_CONFIG = "userPwd";

	public static final String COLUMN_STATIONID_CONFIG = "stationId";

	/** 是否开启调试模式 */
	public static final String COLUMN_DEBUG_CONFIG = "debug";

	public static final String COLUMN_GID_CONFIG = "gameId";

	/** 联网模式 */
	public static final String CONNECTIVITY = "connectivity";

	// 版本号
	/** SDK 版本 */
	public static final String SDK_VERSION = "sdkVersion";

	/** 操作系统版本 */
	public static final String OS_VERSION = "OSVersion";

	/** 连接设备ip */
	public static final String IP = "ip";

	/** 设备MAC地址 */
	public static final String MAC = "mac";

	/** 是否越狱状态 */
	public static final String JAILBREAK = "jailbreak";

	/** 手机屏幕的分辨率 */
	public static final String SCREEN = "screen";

	/** 电信运营商 */
	public static final String OPERATOR = "operator";

	/** 客服soket链接需要一个用户唯一标识 */
	public static final String USER_ID = "userID";

	/** app */
	public static final String APPID = "appId";

	/** 游戏名称 */
	public static final String GAME_NAME = "gameName";

	/** 游戏版本 */
	public static final String GAME_VERSION = "gameVersion";

	/** 手机昵称 */
	public static final String NICKNAME = "nickname";

	/** 地区信息 */
	public static final String LANG = "lang";

	/** 自定鹅 机型的详细信息 */
	public static final String DEVICE_DETAIL = "deviceDetail";

	/** 头像地址 */
	public static final String AVATAR_URI = "avatarUri";

	/** 手机类型 */
	public static final String DEVICE_TYPE = "deviceType";
	
	/** 账号类型 */
	public static final String ACCOUNT_TYPE = "accountType";
	/** 用于统计客户端打开的网页的类型 */
	public static final String BROWSER = "browser";

	/**
	 * 按连接模式切换HTTP地址，并返回对应的TCP主机
	 */
	public static String setAccess(String mode, boolean isOversea)
	{

		// 测试环境
		if (CONNECT_MODEL_DEBUG.equals(mode))
		{
			// Calling equals on the constant keeps a null mode from throwing; a null or unknown
			// mode falls through to the final return. Example: debug with isOversea true sets the
			// abroad test prefix, rebuilds the endpoints, and returns the abroad test host.
			setDebug(isOversea);
			return isOversea ? CONNECT_TCP_HOST_TEST_ABROAD
					: CONNECT_TCP_HOST_TEST;
		}
		// 预发布环境
		else if (CONNECT_MODEL_PRE_RELEASE.equals(mode))
		{
			setPreRelease(isOversea);
			return isOversea ? CONNECT_TCP_HOST_PRE_Release_ABROAD
					: CONNECT_TCP_HOST_PRE_Release;
		}
		// 临时环境
		else if(CONNECT_MODEL_TEMP.equals(mode)){
			setTempEnv(isOversea);
			return isOversea ? CONNECT_TCP_HOST_TEMP_ABROAD
					: CONNECT_TCP_HOST_TEMP;
		}
		// 外网正式环境
		else if (CONNECT_MODEL_OFFICIAL.equals(mode))
		{
			setOffical(isOversea);
			return isOversea ? CONNECT_TCP_HOST_ABROAD : CONNECT_TCP_HOST;
		}
		// 体验服
		else if (CONNECT_MODEL_EXP.equals(mode))
		{
			setExpEnv(isOversea);
			return isOversea ? CONNECT_TCP_HOST_EXP_ABROAD
					: CONNECT_TCP_HOST_EXP;
		}
		
		// For an unknown or null mode, isOversea is ignored, and HTTP_URL_PREFIX and the endpoints
		// keep whatever values they already had.
		return CONNECT_TCP_HOST;
		
	}

	/**
	 * 设置取值域名信息
	 * 
	 * @param isOversea
	 *            海内外
	 */
	private static void setTempEnv(boolean isOversea)
	{
		HTTP_URL_PREFIX = isOversea ? HTTP_URL_ABROAD_TEMP_PREFIX
				: HTTP_URL_TEMP_PREFIX;
		// Must come after the prefix assignment, because setReflectValues reads HTTP_URL_PREFIX
		// when called; in the reverse order the endpoints would be built from the old prefix.
		setReflectValues();
	}
	/**
	 * 设置取值域名信息
	 * 
	 * @param isOversea
	 *            海内外
	 */
	private static void setDebug(boolean isOversea)
	{
		HTTP_URL_PREFIX = isOversea ? HTTP_URL_ABROAD_TEST_PREFIX
				: HTTP_URL_TEST_PREFIX;
		setReflectValues();
	}

	/**
	 * 设置取值域名信息
	 * 
	 * @param isOversea
	 *            海内外
	 */
	public static void setOffical(boolean isOversea)
	{
		// Public, unlike the other environment setters, so the official prefix can be set without
		// going through setAccess.
		HTTP_URL_PREFIX = isOversea ? HTTP_URL_ABROAD_PREFIX
				: HTTP_URL_OFFICIAL_PREFIX;
		setReflectValues();
	}

	/**
	 * 设置取值域名信息
	 * 
	 * @param isOversea
	 *            海内外
	 */
	private static void setPreRelease(boolean isOversea)
	{
		HTTP_URL_PREFIX = isOversea ? HTTP_URL_ABROAD_PRE_RELEASE_PREFIX
				: HTTP_URL_PRE_RELEASE_PREFIX;
		setReflectValues();
	}

	/**
	 * 外网体验服
	 * 
	 * @param isOversea
	 */
	private static void setExpEnv(boolean isOversea)
	{
		HTTP_URL_PREFIX = isOversea ? HTTP_URL_ABROAD_EXP_PREFIX
				: HTTP_URL_EXP_PREFIX;
		setReflectValues();
	}

	/**
	 * 设置动态的域名值
	 */
	private static void setReflectValues()
	{
		FILE_UPLOAD_URI = HTTP_URL_PREFIX + "upload";

		/** HTTP 上传文件的主机 */
		FILE_UPLOAD_HOST = HTTP_URL_PREFIX;

		/** 获取离线消息（用户断开到服务器这段时间的所有消息）数量 */
		HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX + "offmsgnum";

		/** HTTP 用户提交服务评价 */
		HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating";

		/** HTTP 用户提交申诉 */
		HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";

		/** HTTP 用户提交举报 */
		HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report";

		/** HTTP 用户提交建议 */
		HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise";

		/** HTTP 获取历史消息 */
		HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";

		HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";

		HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";

		/** HTTP 获取网络历史消息 */
		HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";

		/** HTTP 提交统计数据 */
		HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog";

		/** HTTP 评论投诉 */
		HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX
				+ "advise/reply/feedback";
		HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";

		/** 获取商户配置各项指标 */
		HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";

		/** 获取服务器标签内容 */
		HTTP_GET_SERVICE_COMPLAIN_REPLY = HTTP_URL_PREFIX + "appeal/tag";
	}

	/**
	 * 安全校验接入设置URL信息
	 * 
	 * @param mode
	 *            连接模式
	 * @param isOversea
	 *            海内外
	 * @return TCP 主机和 SSL 端口
	 */
	public static Pair<String, String> setSecurityAccess(String mode,
			boolean isOversea)
	{
		// Starts as the domestic official host, which is what an unknown or null mode returns; in
		// that case HTTP_URL_PREFIX is not changed, but the endpoints are still rebuilt from it.
		String host = "cs-cn.support.example";
		// 测试环境
		if (CONNECT_MODEL_DEBUG.equals(mode))
		{
			if (isOversea)
			{
				HTTP_URL_PREFIX = HTTPS_URL_ABROAD_TEST_PREFIX;
				host = CONNECT_TCP_HOST_TEST_ABROAD;
			}
			else
			{
				HTTP_URL_PREFIX = HTTPS_URL_TEST_PREFIX;
				host = CONNECT_TCP_HOST_TEST;
			}
		}
		// 预发布环境
		else if (CONNECT_MODEL_PRE_RELEASE.equals(mode))
		{
			if (isOversea)
			{
				HTTP_URL_PREFIX = HTTPS_URL_ABROAD_PRE_RELEASE_PREFIX;
				host = CONNECT_TCP_HOST_PRE_Release_ABROAD;
			}
			else
			{
				HTTP_URL_PREFIX = HTTPS_URL_PRE_RELEASE_PREFIX;
				host = CONNECT_TCP_HOST_PRE_Release;
			}

		}
		// 临时环境
		else if(CONNECT_MODEL_TEMP.equals(mode)){
			if (isOversea)
			{
				HTTP_URL_PREFIX = HTTPS_URL_ABROAD_TEMP_PREFIX;
				host = CONNECT_TCP_HOST_TEMP_ABROAD;
			}
			else
			{
				HTTP_URL_PREFIX = HTTPS_URL_TEMP_PREFIX;
				host = CONNECT_TCP_HOST_TEMP;
			}
		}
		// 外网正式环境
		else if (CONNECT_MODEL_OFFICIAL.equals(mode))
		{
			if (isOversea)
			{
				HTTP_URL_PREFIX = HTTPS_URL_ABROAD_PREFIX;
				host = CONNECT_TCP_HOST_ABROAD;
			}
			else
			{
				HTTP_URL_PREFIX = HTTPS_URL_PREFIX;
				host = CONNECT_TCP_HOST;
			}
		}
		// 体验服
		else if (CONNECT_MODEL_EXP.equals(mode))
		{
			HTTP_URL_PREFIX = isOversea ? HTTPS_URL_ABROAD_EXP_PREFIX
					: HTTPS_URL_EXP_PREFIX;
			host = isOversea ? CONNECT_TCP_HOST_EXP_ABROAD
					: CONNECT_TCP_HOST_EXP;
		}

		// Runs for every mode, so the endpoints always match the current prefix. It also rebuilds
		// HTTPS_AUTH_URL from that prefix, but it leaves FILE_UPLOAD_URI and the rating, report,
		// advise and statistics endpoints unchanged; setSecurityAccessToken sets those.
		setSecurityReflectValues();
		// Example: mode official with isOversea false returns the pair (cs-cn.support.example,
		// 3334).
		return new Pair<String, String>(host, CONNECT_TCP_SSL_PORT);
	}

	/**
	 * 未授权之前，不可能存在这个token ，用于上传文件接口
	 * 
	 * @param token
	 */
	public static void setSecurityAccessToken(String token)
	{
		FILE_UPLOAD_URI = HTTP_URL_PREFIX + "upload" + "?" + "token=" + token;
		HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating" + "?"
				+ "token=" + token;
		HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report" + "?" + "token="
				+ token;
		HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise" + "?" + "token="
				+ token;
		HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog" + "?"
				+ "token=" + token;

	}

	/**
	 * 安全验证的防护域名
	 */
	private static void setSecurityReflectValues()
	{

		/** HTTP 上传文件的主机 */
		FILE_UPLOAD_HOST = HTTP_URL_PREFIX;

		/** HTTP 身份认证请求 */
		HTTPS_AUTH_URL = HTTP_URL_PREFIX + "auth";

		/** 获取离线消息（用户断开到服务器这段时间的所有消息）数量 */
		HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX + "offmsgnum";

		/** HTTP 获取历史消息 */
		HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";
		HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";
		HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";

		/** HTTP 获取网络历史消息 */
		HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";

		HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";
		HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX
				+ "advise/reply/feedback";

		/** HTTP 用户提交申诉 */
		HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";
		/** 获取商户配置各项指标 */
		HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";

		/** 获取服务器标签内容 */
		HTTP_GET_SERVICE_COMPLAIN_REPLY = HTTP_URL_PREFIX + "appeal/tag";
	}
}

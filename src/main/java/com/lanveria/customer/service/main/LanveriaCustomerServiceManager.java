/*
 * Keeps one shared client entry point for the customer-service chat: it stores the connection and
 * account ids, fetches which feature tabs to show, opens a chat screen, and queries offline
 * message counts. The usual order is: setEnvParams(Context, String) stores the ids and picks a
 * host/port pair. In secure mode it then requests a token, and getDynamicInfo runs only after that
 * token arrives; otherwise getDynamicInfo runs at once. A code-0 dynamic-info response fills
 * infoConfig and persists its flags. enterChat later reads the ids, pair, token and tab config to
 * build a Bundle and start a chat activity. The offline-count methods check the same ids and
 * report through a LanveriaCustomerServiceCallBack.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lanveria.customer.service.activity.NormalChatActivity;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.ImServiceApi;
import com.lanveria.customer.service.utils.LocalStore;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds all state, so ids written by setEnvParams are what enterChat,
 * getDynamicInfo(String) and the no-id getOfflineMsgNum overloads read later.
 */
public class LanveriaCustomerServiceManager {

    private static final String TAG = LanveriaCustomerServiceManager.class.getSimpleName();
    /**
     * Stays null until a code-0 dynamic-info response, or until enterChat builds it from stored
     * flags.
     */
    private DynamicTabConfig infoConfig = null;
    /**
     * Becomes true only after a code-0 dynamic-info response; once true, enterChat no longer looks
     * at stored flags or params for the tab switches.
     */
    private boolean getDynamicInfoSuccess = false;
    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile LanveriaCustomerServiceManager mManager;
    private LanveriaCustomerServiceCallBack mLanveriaCustomerServiceCallBack;

    /**
     * Host and port for the chat connection; null means enterChat uses the default host with
     * Constant.CONNECT_TCP_SSL_PORT, and a JSON error in setEnvParams resets it to null.
     */
    private Pair<String, String> pair = null;
    private boolean isSsl = true;

    private String SDK_VERSION = "2.0";
    /**
     * Last params string passed to enterChat, readable through getParams.
     */
    private volatile String params;
    /**
     * The three ids start empty, so checkArgValidate fails until setEnvParams has stored non-empty
     * values.
     */
    private String gid = "";
    private String siteId = "";
    private String stationId = "";
    /**
     * Filled only by a successful token response; in non-secure mode, or before the async response
     * arrives, enterChat sends "" as the token.
     */
    private String accessToken = "";
    /**
     * Saved by setEnvParams(Context, String) so the async callback of getDynamicInfo(String) has a
     * context for persisting flags.
     */
    private Context mContext;


    private LanveriaCustomerServiceManager() {
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so any null or empty id gives false.
     */
    private boolean checkArgValidate(String gid, String sid, String stationId) {
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(sid) || TextUtils.isEmpty(stationId))
            return false;
        return true;
    }

    /**
     * The first check skips locking once the instance exists; the second, inside the lock, stops
     * two threads that both saw null from each creating one.
     */
    public static LanveriaCustomerServiceManager getInstance() {
        if (mManager == null) {
            synchronized (LanveriaCustomerServiceManager.class) {
                if (mManager == null) {
                    mManager = new LanveriaCustomerServiceManager();
                }
            }
        }
        return mManager;
    }

    /**
     * Starts the secure-mode chain: a non-empty token is stored, handed to Constant, and passed to
     * getDynamicInfo. An error, an empty token or bad JSON is only logged, so no dynamic info is
     * fetched and enterChat falls back to stored flags or params.
     */
    private void getSecurityToken() {
        ImServiceApi.requestSecretToken(gid, siteId, stationId, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getSecretToken onError:" + e);
            }

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getSecretToken onResponse");
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing "token" key yields the "" default, which the next check treats as
                    // failure.
                    String token = object.optString("token", "");
                    if (!"".equals(token)) {
                        Log.d(TAG, "getSecretToken success");
                        accessToken = token;
                        Constant.setSecurityAccessToken(accessToken);
                        getDynamicInfo(accessToken);
                    } else {
                        Log.d(TAG, "getSecretToken failed");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getSecretToken onResponse exception:" + e.getMessage());
                }
            }
        });
    }


    /**
     * When the stored ids are invalid, returns without opening a screen and reports code 1. Any
     * exception, such as malformed params JSON, is reported as -1. Both go to the registered
     * callback if one is set.
     */
    public synchronized void enterChat(Context context, String params) {
        Log.d(TAG, "enterChat params=" + params);
        try {
            // Stored before parsing, so getParams returns the string even when it is not valid
            // JSON.
            setParams(params);
            JSONObject jobj = new JSONObject(params);
            // The default role "2" is not "3", so it leads to NormalChatActivity.
            String role = jobj.optString("role", "2");
            String avatarUri = jobj.optString("avatarUri");
            String nickName = jobj.optString("nickname");
            boolean debugMode = jobj.optBoolean("debug", false);
            String mode = jobj.optString("commentShow", "email");
            boolean timeOrder = jobj.optBoolean("timeOrder", true);
            String appId = jobj.optString("appId", "");
            boolean contactMode = jobj.optBoolean("contactMode", true);

            // Checks the ids stored by setEnvParams; params cannot supply them.
            if (!checkArgValidate(gid, siteId, stationId)) {
                if (mLanveriaCustomerServiceCallBack != null) {
                    mLanveriaCustomerServiceCallBack.onError(1, "kefusdk arguments is invalidate");
                }
                return;
            }

            boolean isAppeal = true;
            boolean isReport = true;
            boolean isAdvise = true;
            // Picks the tab-switch source in order: the network result, else flags earlier saved
            // through LocalStore. Because of the short-circuit, loadFlags runs only when the
            // network fetch has not succeeded. If neither source is there, the params keys are
            // used.
            if (getDynamicInfoSuccess || DynamicTabConfig.loadFlags(context)) {
                if (!getDynamicInfoSuccess) {
                    //网络请求数据失败，读SP数据
                    Log.d(TAG, "getDynamicInfo from network failed,try load from sp.");
                    // Builds a config from the loaded flags only when none exists yet in this
                    // instance; otherwise the existing infoConfig is read below.
                    if (infoConfig == null)
                        infoConfig = DynamicTabConfig.fromFlags(true);
                    else
                        DynamicTabConfig.fromFlags(false);
                }
                isAppeal = infoConfig.isAppeal();
                isReport = infoConfig.isReport();
                isAdvise = infoConfig.isAdvise();
            } else {
                // The "apppear" default depends on the id: gid "1" or "2" gives true, any other
                // gid gives false. For example, gid "5" with no "apppear" key gives isAppeal
                // false. "inform" and "comment" default to true for every gid.
                if ("1".equals(gid) || "2".equals(gid))
                    isAppeal = jobj.optBoolean("apppear", true);
                else
                    isAppeal = jobj.optBoolean("apppear", false);
                isReport = jobj.optBoolean("inform", true);
                isAdvise = jobj.optBoolean("comment", true);
            }

            Bundle bundle = new Bundle();
            // pair is null when setEnvParams never set it or its JSON failed, so the default host
            // and secure port are used.
            bundle.putString("host", pair == null ? "cs-cn.kefu-service.example" : pair.first);
            bundle.putString("port", pair == null ? Constant.CONNECT_TCP_SSL_PORT : pair.second);
            bundle.putString("gameId", gid);
            bundle.putString("siteId", siteId);
            bundle.putString("role", role);
            bundle.putString("stationId", stationId);
            bundle.putString("avatarUri", avatarUri);
            bundle.putInt("qos", Constant.QOS);
            bundle.putBoolean("cleanSession", true);
            // Fixed connection settings shared by every chat: keepalive 60 and timeout 1000 in
            // this overload.
            bundle.putInt("keepalive", 60);
            bundle.putInt("timeout", 1000);
            bundle.putBoolean("retain", false);
            bundle.putBoolean("ssl", isSsl);
            bundle.putString("sslKey", "");
            bundle.putString("userName", "");
            bundle.putString("userPwd", "");
            bundle.putBoolean("debug", debugMode);
            bundle.putString("nickName", nickName);
            bundle.putString("commentShow", mode);
            bundle.putBoolean("timeOrder", timeOrder);
            // Sent as stored at this moment; a token request still in flight does not update a
            // Bundle already built.
            bundle.putString("token", accessToken);
            bundle.putString("appId", appId);
            bundle.putBoolean("apppear", isAppeal);
            bundle.putBoolean("inform", isReport);
            bundle.putBoolean("comment", isAdvise);
            bundle.putBoolean("contactMode", contactMode);

            Log.d(TAG, "current host: " + bundle.getString("host"));
            Log.d(TAG, "current port: " + bundle.getString("port"));
            Log.d(TAG, "current url: " + Constant.HTTP_URL_PREFIX);
            Intent intent;
            // Role "3" opens VipChatActivity; every other value, including the default "2", opens
            // NormalChatActivity.
            if ("3".equals(role)) {
                intent = new Intent(context, VipChatActivity.class);
            } else {
                intent = new Intent(context, NormalChatActivity.class);
            }
            // The whole Bundle travels under the single extra key "lanveria_im_infos", which the
            // chat activities must read.
            intent.putExtra("lanveria_im_infos", bundle);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            if (mLanveriaCustomerServiceCallBack != null) {
                mLanveriaCustomerServiceCallBack.onError(-1, "program appear exception:" + e.getMessage());
            }
        }
    }


    /**
     * Same flow as the other enterChat, except it reports through the given callBack, logs under
     * "kefu_sdk" and sets timeout 300. On the invalid-id path callBack is called without a null
     * check, so it is expected to be non-null.
     */
    public synchronized void enterChat(Context context, String params, LanveriaCustomerServiceCallBack callBack) {
        Log.d("kefu_sdk", "enterChat params=" + params);
        try {
            setParams(params);
            JSONObject jobj = new JSONObject(params);
            String role = jobj.optString("role", "2");
            String avatarUri = jobj.optString("avatarUri");
            String nickName = jobj.optString("nickname");
            boolean debugMode = jobj.optBoolean("debug", false);
            String mode = jobj.optString("commentShow", "email");
            boolean timeOrder = jobj.optBoolean("timeOrder", true);
            String appId = jobj.optString("appId", "");
            boolean contactMode = jobj.optBoolean("contactMode", true);

            if (!checkArgValidate(gid, siteId, stationId)) {
                callBack.onError(1, "kefusdk arguments is invalidate");
                return;
            }

            boolean isAppeal = true;
            boolean isReport = true;
            boolean isAdvise = true;
            if (getDynamicInfoSuccess || DynamicTabConfig.loadFlags(context)) {
                if (!getDynamicInfoSuccess) {
                    //网络请求数据失败，读SP数据
                    Log.d(TAG, "getDynamicInfo from network failed,try load from sp.");
                    if (infoConfig == null)
                        infoConfig = DynamicTabConfig.fromFlags(true);
                    else
                        DynamicTabConfig.fromFlags(false);
                }
                isAppeal = infoConfig.isAppeal();
                isReport = infoConfig.isReport();
                isAdvise = infoConfig.isAdvise();
            } else {
                if ("1".equals(gid) || "2".equals(gid))
                    isAppeal = jobj.optBoolean("apppear", true);
                else
                    isAppeal = jobj.optBoolean("apppear", false);
                isReport = jobj.optBoolean("inform", true);
                isAdvise = jobj.optBoolean("comment", true);
            }

            Bundle bundle = new Bundle();
            bundle.putString("host", pair == null ? "cs-cn.kefu-service.example" : pair.first);
            bundle.putString("port", pair == null ? Constant.CONNECT_TCP_SSL_PORT : pair.second);
            bundle.putString("gameId", gid);
            bundle.putString("siteId", siteId);
            bundle.putString("role", role);
            bundle.putString("stationId", stationId);
            bundle.putString("avatarUri", avatarUri);
            bundle.putInt("qos", Constant.QOS);
            bundle.putBoolean("cleanSession", true);
            bundle.putInt("keepalive", 60);
            // 300 here, while the overload without a callback uses 1000.
            bundle.putInt("timeout", 300);
            bundle.putBoolean("retain", false);
            bundle.putBoolean("ssl", isSsl);
            bundle.putString("sslKey", "");
            bundle.putString("userName", "");
            bundle.putString("userPwd", "");
            bundle.putBoolean("debug", debugMode);
            bundle.putString("nickName", nickName);
            bundle.putString("commentShow", mode);
            bundle.putBoolean("timeOrder", timeOrder);
            bundle.putString("token", accessToken);
            bundle.putString("appId", appId);
            bundle.putBoolean("apppear", isAppeal);
            bundle.putBoolean("inform", isReport);
            bundle.putBoolean("comment", isAdvise);
            bundle.putBoolean("contactMode", contactMode);

            Log.d(TAG, "current host: " + bundle.getString("host"));
            Log.d(TAG, "current port: " + bundle.getString("port"));
            Log.d(TAG, "current url: " + Constant.HTTP_URL_PREFIX);
            Intent intent;
            if ("3".equals(role)) {
                intent = new Intent(context, VipChatActivity.class);
            } else {
                intent = new Intent(context, NormalChatActivity.class);
            }
            intent.putExtra("lanveria_im_infos", bundle);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onError(-1, "program appear exception:" + e.getMessage());
            }
        }
    }


    protected void setParams(String params) {
        this.params = params;
    }

    protected String getParams() {
        return params;
    }

    /**
     * Always returns the fixed "2.0" set on the field.
     */
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public void setLanveriaCustomerServiceCallBack(LanveriaCustomerServiceCallBack callBack) {
        mLanveriaCustomerServiceCallBack = callBack;
    }

    /**
     * Writes the same field as setLanveriaCustomerServiceCallBack, so the last call of either
     * wins.
     */
    @Deprecated
    public void setCallback(LanveriaCustomerServiceCallBack callBack) {
        mLanveriaCustomerServiceCallBack = callBack;
    }

    public LanveriaCustomerServiceCallBack getLanveriaCustomerServiceCallBack() {
        return mLanveriaCustomerServiceCallBack;
    }

    /**
     * Needs the keys ssl, abroad, model, gameId, siteId and stationId. getBoolean and getString
     * throw on a missing key, and the catch then resets isSsl to true and pair to null. Values
     * assigned before the failing key stay set: if "stationId" is missing, Constant flags, gid and
     * siteId are already updated while stationId keeps its old value.
     */
    public void setEnvParams(Context context, String params) {
        // Stored first so the later getDynamicInfo(String) callback can persist flags with it.
        this.mContext = context;
        try {
            JSONObject obj = new JSONObject(params);
            boolean ssl = obj.getBoolean("ssl");
            boolean isAbroad = obj.getBoolean("abroad");
            Constant.isAbroad = isAbroad;
            Constant.isHttps = ssl;
            String env = obj.getString("model");
            this.gid = obj.getString("gameId");
            this.siteId = obj.getString("siteId");
            this.stationId = obj.getString("stationId");
            isSsl = ssl;
            // Secure mode gets its host and port from Constant.setSecurityAccess and waits for the
            // token before fetching dynamic info; plain mode pairs the host with CONNECT_TCP_PORT
            // and fetches at once with a null token.
            if (ssl) {
                pair = Constant.setSecurityAccess(env, isAbroad);
                //获取IM接入安全校验的accessToken
                getSecurityToken();
                //注意：获取到accessToken之后再获取动态界面信息
            } else {
                String host = Constant.setAccess(env, isAbroad);
                if ("pre".equals(env)) {
                }
                String prot = Constant.CONNECT_TCP_PORT;//普通port
                pair = new Pair<>(host, prot);
                getDynamicInfo(null);//非安全接入直接获取动态界面信息
            }
        } catch (JSONException e) {
            isSsl = true;
            pair = null;
            Log.d(TAG, "setEnvParams error: " + e.getMessage());
        }
    }

    /**
     * 设置环境参数
     *
     * @param params hosts:区服;
     *               ssl:是否安全连接；
     */
    public void setEnvParams(String params, boolean ssl, boolean isAbroad) {
        // Unlike the JSON overload, this only sets transport and host/port. It leaves the ids and
        // mContext as they were and starts no token or dynamic-info request, so enterChat still
        // needs ids set elsewhere.
        isSsl = ssl;
        Constant.isAbroad = isAbroad;
        Constant.isHttps = ssl;
        if (ssl) {
            pair = Constant.setSecurityAccess(params, isAbroad);
        } else {
            String host = Constant.setAccess(params, isAbroad);
            if ("pre".equals(params)) {
            }

            String prot = Constant.CONNECT_TCP_PORT;//普通port
            pair = new Pair<>(host, prot);
        }
    }


    /**
     * 设置动态界面信息
     */
    public synchronized void getDynamicInfo(String token) {
        // Runs asynchronously. Only a code-0 response replaces infoConfig, sets the success flag
        // and persists flags with mContext; onError or any other code leaves earlier state as it
        // was, so enterChat keeps using its fallbacks.
        Log.d(TAG, "getDynamicInfo gid=" + gid + ",sid=" + siteId + ",stationId=" + stationId);

        ImServiceApi.fetchDynamicInfoWithToken(gid, siteId, stationId, token, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getDynamicInfo onError:" + e);
            }

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getDynamicInfo onResponse:" + response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    // A response without "code" defaults to -1 and is treated as failure.
                    int code = jobj.optInt("code", -1);
                    String desc = jobj.optString("desc");
                    Log.d(TAG, "getDynamicInfo onResponse desc:" + desc);
                    if (code == 0) {
                        JSONObject data = jobj.optJSONObject("data");
                        JSONObject modules = data.optJSONObject("modules");
                        // Each module switch is read as an int, and optInt gives 0 when a key is
                        // absent.
                        int advice = modules.optInt("advise");
                        int appear = modules.optInt("appeal");
                        int inform = modules.optInt("report");
                        int chat = modules.optInt("chat");
                        int bot = modules.optInt("bot");

                        if (mLanveriaCustomerServiceCallBack != null) {
                            // The raw modules JSON goes to the registered callback before the
                            // local config is rebuilt from it.
                            mLanveriaCustomerServiceCallBack.onGetDynamicInfo(modules.toString());
                        }

                        infoConfig = new DynamicTabConfig.Builder().setReport(inform).setAppeal(appear).setAdvise(advice).setChat(chat).setBot(bot).build();
                        getDynamicInfoSuccess = true;
                        // Saved through LocalStore so DynamicTabConfig.loadFlags can supply these
                        // switches when a later network fetch has not succeeded.
                        LocalStore.saveDynamicInfoFlags(mContext, infoConfig.toFlagString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置动态界面信息
     */
    public synchronized void getDynamicInfo(final Context context, String gid, String sid, String stationId) {
        // Uses the given ids rather than the stored ones, sends a token only in HTTPS mode, and
        // persists flags with the given context.
        Log.d(TAG, "getDynamicInfo gid=" + gid + ",sid=" + sid + ",stationId=" + stationId);
        // On a code-0 response this updates infoConfig, the success flag and the registered
        // callback the same way as getDynamicInfo(String); it does not touch the stored ids.
        ImServiceApi.getDynamicInfo(gid, sid, stationId, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getDynamicInfo onError:" + e);
            }

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getDynamicInfo onResponse:" + response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    int code = jobj.optInt("code", -1);
                    String desc = jobj.optString("desc");
                    Log.d(TAG, "getDynamicInfo onResponse desc:" + desc);
                    if (code == 0) {
                        JSONObject data = jobj.optJSONObject("data");
                        JSONObject modules = data.optJSONObject("modules");
                        int advice = modules.optInt("advise");
                        int appear = modules.optInt("appeal");
                        int inform = modules.optInt("report");
                        int chat = modules.optInt("chat");
                        int bot = modules.optInt("bot");

                        if (mLanveriaCustomerServiceCallBack != null) {
                            mLanveriaCustomerServiceCallBack.onGetDynamicInfo(modules.toString());
                        }
                        infoConfig = new DynamicTabConfig.Builder().setReport(inform).setAppeal(appear).setAdvise(advice).setChat(chat).setBot(bot).build();
                        getDynamicInfoSuccess = true;
                        LocalStore.saveDynamicInfoFlags(context, infoConfig.toFlagString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the stored ids and the registered callback; with no callback set it only logs and
     * returns, so nothing reports the failure.
     */
    public void getOfflineMsgNum() {
        //空判断
        if (mLanveriaCustomerServiceCallBack == null){
            Log.d(TAG, "manager getOfflineMsgNum callback is null,please call setCallback() or setLanveriaCustomerServiceCallBack() method");
            return;
        }

        /**
         * 判断请求参数是否都为非空，否则不请求
         */
        if (!checkArgValidate(gid, siteId, stationId)) {
            mLanveriaCustomerServiceCallBack.onError(1, "kefusdk arguments is invalidate in obtain offline messages");
            return;
        }
        getOfflineMsgs(gid, siteId, stationId, mLanveriaCustomerServiceCallBack);
    }

    /**
     * Checks the given ids instead of the stored ones, but still reports through the registered
     * callback.
     */
    public void getOfflineMsgNum(String gid, String sid, String stationId) {
        //空判断
        if (mLanveriaCustomerServiceCallBack == null){
            Log.d(TAG, "manager getOfflineMsgNum callback is null,please call setCallback() or setLanveriaCustomerServiceCallBack() method");
            return;
        }

        /**
         * 判断请求参数是否都为非空，否则不请求
         */
        if (!checkArgValidate(gid, sid, stationId)) {
            mLanveriaCustomerServiceCallBack.onError(1, "kefusdk arguments is invalidate in obtain offline messages");
            return;
        }
        getOfflineMsgs(gid, sid, stationId, mLanveriaCustomerServiceCallBack);
    }

    /**
     * Uses the stored ids but reports to the given callBack, so it works without a registered
     * callback.
     */
    public void getOfflineMsgNum(LanveriaCustomerServiceCallBack callBack) {
        //空判断
        if (callBack == null){
            Log.d(TAG, "manager getOfflineMsgNum callback is null");
            return;
        }

        /**
         * 判断请求参数是否都为非空，否则不请求
         */
        if (!checkArgValidate(gid, siteId, stationId)) {
            callBack.onError(1, "kefusdk arguments is invalidate in obtain offline messages");
            return;
        }

        getOfflineMsgs(gid, siteId, stationId, callBack);
    }

    /**
     * Public and does no id checks itself; callBack must be non-null because both paths call it. A
     * network error reports code 1, and code 0 reports the count. Any other code or bad JSON only
     * logs or prints, so the caller gets no callback.
     */
    public void getOfflineMsgs(String gid, String sid, String stationId, final LanveriaCustomerServiceCallBack callBack) {
        ImServiceApi.getOfflineMessageNum(gid, sid, stationId, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getOfflineMsgNum onError:" + e);
                callBack.onError(1, "getOfflineMsgNum onError:" + e);
            }

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "manager getOfflineMsgNum onResponse:" + response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    int code = jobj.optInt("code", -1);
                    String desc = jobj.optString("desc");
                    Log.d(TAG, "manager getOfflineMsgNum onResponse desc:" + desc);
                    if (code == 0) {
                        // A missing "num" gives 0: a response of {"code":0} calls
                        // onGetUnreadMsgNum(0).
                        int offlineMsgNum = jobj.optInt("num", 0);
                        Log.d(TAG, "manager getOfflineMsgNum onResponse offlineMsgNum:" + offlineMsgNum);
                        callBack.onGetUnreadMsgNum(offlineMsgNum);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Wraps the customer-service chat's HTTP requests and its media upload and download flow for one
 * Activity. It uses the Conversation singleton, that Activity, and the Activity's MessageAdapter
 * when the Activity is a BaseActivity. Static methods join gid, siteId and stationId into a
 * slash-separated fid to fetch offline counts, tokens and dynamic info; getDynamicInfo chains a
 * token request first when HTTPS is on and no token is cached. Instance methods read ids and the
 * token from the session config, submit appeals, advice, reports, ratings and connection
 * statistics as JSON, and page history lists. Media goes through uploadMessageFile to
 * UploadCallback, which drives the chat line and calls publishMessage on success, while
 * DownloadCallback shows received files and acknowledges their sequence id over MQTT.
 */
package com.lanveria.customer.service.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Status;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.inform.InformTypeResolver;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.Conversation;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.model.AdviceDomain;
import com.lanveria.customer.service.model.AdviceHistoryDomain;
import com.lanveria.customer.service.model.AppealDomain;
import com.lanveria.customer.service.model.ChatHistoryDomain;
import com.lanveria.customer.service.model.CommentAdditionDomain;
import com.lanveria.customer.service.model.ConnectionStatDomain;
import com.lanveria.customer.service.model.InformHistoryDomain;
import com.lanveria.customer.service.model.RatingDomain;
import com.lanveria.customer.service.model.ReportDomain;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.builder.GetBuilder;
import com.lanveria.customer.service.okhttp.builder.PostFormBuilder;
import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImServiceApi {

    /**
     * Shared Conversation from getInstance(activity). Nearly every request reads gid, site id,
     * client id, session id or token from its config at call time, so that config must be filled
     * before these methods are used.
     */
    protected Conversation session;
    /**
     * Set only when the Activity is a BaseActivity, and read once in the constructor. It otherwise
     * stays null, yet publishing, message creation, history loading, downloads and upload progress
     * all call methods on it.
     */
    private MessageAdapter chatAdapter;
    private Activity activity;
    /**
     * Static, so one counter is shared by every ImServiceApi instance and every upload. It is 0
     * while the next failing voice upload may retry, becomes 1 once that retry starts, and returns
     * to 0 whenever onError ends without retrying.
     */
    private static int uploadRetryCount = 0;

    /**
     * Binds the helper to one Activity. The adapter reference is copied here once, so these
     * methods keep using this adapter even if the Activity later returns a different one.
     */
    public ImServiceApi(Activity activity) {
        this.activity = activity;
        session = Conversation.getInstance(activity);
        if (activity instanceof BaseActivity) {
            BaseActivity mActivity = (BaseActivity) activity;
            chatAdapter = mActivity.getChatAdapter();
        }
    }

    /**
     * Builds a ChatMessageAck holding the session header, the session id and this single seqId,
     * then sends its bytes on the chat-ack topic. The send goes through
     * Conversation.getActiveInstance(), not through the session field. DownloadCallback calls this
     * only after a downloaded file has been put on screen.
     */
    private void sendAck(long seqId) {
        BoyimProto.Header header = session.getHeaderOrCreate();
        BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.newBuilder().setHeader(header)
                .setSessionId(session.getConfig().getSessionId()).addSeqIds(seqId).build();
        MqttMessage ackMsg = new MqttMessage();
        ackMsg.setPayload(ack.toByteArray());
        Conversation.getActiveInstance().sendMessage(activity, session.getClientHandleOrCreate(), session.getChatAckTopic(), ackMsg, null);
    }

    /**
     * 查询离线消息数量
     *
     * @param gid       游戏id
     * @param siteId    渠道号
     */
    public static void getOfflineMessageNum(String gid, String siteId, String stationId, StringCallback callback) {
        // The fid joins the three ids with slashes in this order, e.g. gid "20", siteId "1",
        // stationId "5" give "20/1/5". A null id appears as the text "null", because StringBuilder
        // appends it that way.
        StringBuilder fid = new StringBuilder();
        fid.append(gid);
        fid.append("/");
        fid.append(siteId);
        fid.append("/");
        fid.append(stationId);
        // A null callback is replaced by one that only logs. On code 0 it reads "num" (0 when
        // absent) and logs it, and the count reaches no caller or Activity.
        if (callback == null)
            callback = new StringCallback() {
                public void handleResponse(String response) {
                    Log.d("IMFileUploadHelper", "getOfflineMsgNum onResponse:" + response);
                    try {
                        JSONObject data = new JSONObject(response);
                        // A default of -1 makes a missing or non-numeric code count as failure, so
                        // the success branch needs an explicit 0 from the server.
                        int code = data.optInt("code", -1);
                        Log.d("IMFileUploadHelper", "getOfflineMsgNum onResponse desc:" + data.optString("desc"));
                        if (code == 0) {
                            int num = data.optInt("num", 0);
                            Log.d("IMFileUploadHelper", "getOfflineMsgNum onResponse offlineMsgNum:" + num);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Object response) {
                    handleResponse((String) response);
                }

                @Override
                public void onError(Call call, Exception e) {
                    Log.d("IMFileUploadHelper", "getOfflineMsgNum onError:" + e);
                }
            };
        // A GET with fid as its only query parameter. No token is attached here, unlike the token
        // paths of getDynamicInfo.
        OkHttpUtils.get().url(Constant.HTTP_OBTAIN_OFFLINE_MESSAGES).addParams("fid", fid.toString()).build().execute(callback);
    }

    /**
     * Sends the same request getDynamicInfo sends when a token is cached, but with a token
     * supplied by the caller. It skips the check of Constant.isHttps and leaves Constant.token
     * unchanged.
     */
    public static void fetchDynamicInfoWithToken(String gid, String siteId, String stationId, String token, StringCallback callback) {
        Log.d("IMFileUploadHelper", "gid: " + gid + ";site_id: " + siteId + ";station_id: " + stationId);
        OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
                .addParams("fid", gid + "/" + siteId + "/" + stationId).addParams("token", token).build()
                .execute(callback);
    }

    /**
     * True once Constant.token holds a non-empty string. In this file only handleTokenResponse
     * sets that value, after a successful auth reply.
     */
    public static boolean hasToken() {
        return !TextUtils.isEmpty(Constant.token);
    }

    /**
     * Posts gid, site_id and station_id as form fields to the auth URL and hands the raw reply to
     * the caller. The token is not stored here, so hasToken is unaffected.
     */
    public static void requestSecretToken(String gid, String siteId, String stationId, StringCallback callback) {
        Log.d("IMFileUploadHelper", "gid: " + gid + ";siteId: " + siteId + ";stationId: " + stationId);
        OkHttpUtils.post().url(Constant.HTTPS_AUTH_URL).addParams("gid", gid)
                .addParams("site_id", siteId).addParams("station_id", stationId)
                .build().execute(callback);
    }

    /**
     * Storing the token in Constant.token makes hasToken true, so later getDynamicInfo calls skip
     * the auth round trip. The same token is passed to setSecurityAccessToken. A missing or empty
     * "token" leaves both unchanged, and the callback gets onError instead of the dynamic info.
     */
    private static void handleTokenResponse(String response, StringBuilder fid, StringCallback callback) {
        Log.d("IMFileUploadHelper", "getSecretToken onResponse");
        try {
            JSONObject data = new JSONObject(response);
            // With "" as the default, a missing "token" key and an empty token value take the same
            // failure branch.
            String token = data.optString("token", "");
            Log.d("IMFileUploadHelper", "getSecretToken onResponse token received");
            if (!"".equals(token)) {
                Log.d("IMFileUploadHelper", "getSecretToken success");
                Constant.token = token;
                Constant.setSecurityAccessToken(token);
                // The chained GET reuses the caller's callback, so the caller receives the
                // dynamic-info reply exactly as if it had asked for it directly.
                OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI).addParams("fid", fid.toString())
                        .addParams("token", Constant.token).build().execute(callback);
            } else {
                Log.d("IMFileUploadHelper", "getSecretToken failed");
                // Both arguments are null here, so a caller's onError must accept a null Call and
                // a null Exception.
                callback.onError(null, null);
            }
        } catch (Exception e) {
            Log.d("IMFileUploadHelper", "getSecretToken onResponse exception:" + e.getMessage());
            // A reply that is not JSON lands here and reaches the caller's onError with the parse
            // exception but no Call.
            callback.onError(null, e);
        }
    }

    /**
     * fid has the form "gid/siteId/stationId", e.g. "1001/7/3". In HTTPS mode with no cached
     * token, a token is fetched first and the dynamic info request is chained from that response
     * with the same callback. If the token request errors or returns no token, the caller's
     * callback gets onError. Plain HTTP mode sends no token.
     */
    public static void getDynamicInfo(String gid, String siteId, String stationId, StringCallback callback) {
        Log.d("IMFileUploadHelper", "getDynamicInfo, gid: " + gid + ";site_id: " + siteId + ";station_id: " + stationId);
        // Declared final because the anonymous token callback captures it. That callback also
        // captures the callback parameter, which must therefore not be reassigned in this method.
        final StringBuilder fid = new StringBuilder();
        fid.append(gid);
        fid.append("/");
        fid.append(siteId);
        fid.append("/");
        fid.append(stationId);

        // Three paths follow. HTTPS without a cached token does the auth POST and then the GET;
        // HTTPS with a token does the GET with it; plain HTTP does the GET with fid only.
        if (Constant.isHttps) {
            if (!hasToken()) {
                OkHttpUtils.post().url(Constant.HTTPS_AUTH_URL).addParams("gid", gid)
                        .addParams("site_id", siteId).addParams("station_id", stationId)
                        .build().execute(new StringCallback() {

                    public void handleResponse(String response) {
                        handleTokenResponse(response, fid, callback);
                    }

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.e("IMFileUploadHelper", "getDynamicInfo, getToken onError");
                        callback.onError(call, e);
                    }
                });
            } else {
                // Cached-token path: a single GET, no auth round trip.
                OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI).addParams("fid", fid.toString())
                        .addParams("token", Constant.token).build().execute(callback);
            }
        } else {
            OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
                    .addParams("fid", fid.toString()).build().execute(callback);
        }
    }

    /**
     * Fills an existing message for sending; it creates no new one. The current time in
     * milliseconds serves as both seqId and msgTime, so two messages filled in the same
     * millisecond get the same seqId. The type is the enum's numeric value sent as a string, and
     * msg is the JSON text handleUploadResponse builds. The status is set to CREATE and the
     * adapter is refreshed, but no MQTT send happens in this method.
     */
    public MqttMessage publishMessage(MqttMessage message, String msg) {
        Log.d("IMFileUploadHelper", "publish message: " + msg + ";adapter=" + chatAdapter);
        BoyimProto.Header header = session.getHeaderOrCreate();
        long seqId = System.currentTimeMillis();
        BoyimProto.ChatMessage chat = BoyimProto.ChatMessage.newBuilder().setHeader(header).setSeqId(seqId)
                .setType("" + message.getType().getValue()).setMsg(msg).setSessionId(session.getConfig().getSessionId()).build();
        message.setStatus(MqttMessage.Status.CREATE);
        message.setPayload(chat.toByteArray());
        message.setMsgTime(seqId);
        message.direct = MqttMessage.Direct.SEND;
        // The sender is the session's client key, which lets the adapter treat this message as one
        // of the user's own.
        message.setFrom(session.getClientKey());
        chatAdapter.notifyDataSetChanged();
        return message;
    }


    /**
     * Builds the local chat line for an outgoing message and adds it to the adapter at once, so it
     * is on screen before any upload finishes. The caller gets back the same object the adapter
     * holds.
     */
    public MqttMessage createPublishMessage(String msg, Status status, Type type) {
        Log.d("IMFileUploadHelper", "createPublishMessage publish message: " + msg);
        MqttMessage message = new MqttMessage();
        // For IMAGE and VOICE, msg is a local file path turned into a file Uri. For TXT and any
        // other type, msg is the text body itself.
        switch (type) {
            case IMAGE:
                message.setSourceUri(Uri.fromFile(new File(msg)));
                break;
            case VOICE:
                message.setSourceUri(Uri.fromFile(new File(msg)));
                // Creating a VOICE message requires the Activity to be a VipChatActivity;
                // otherwise the cast throws. The length comes from its most recent recording.
                VipChatActivity chatActivity = (VipChatActivity) activity;
                message.setVoiceLength(chatActivity.getRecordedVoiceLength());
                break;
            case TXT:
            default:
                // setType(type) below overwrites this, so the final type is always the argument,
                // including on the default path.
                message.setType(Type.TXT);
                message.setTextMessageBody(msg);
        }
        message.setType(type);
        message.setStatus(status);
        message.setMsgTime(System.currentTimeMillis());
        message.direct = MqttMessage.Direct.SEND;
        // UploadCallback.onBefore depends on this add when an upload starts without a message.
        chatAdapter.addMessage(message);
        chatAdapter.notifyDataSetChanged();
        return message;
    }

    /**
     * Requests one page of the user's appeals. start and limit are sent as decimal strings
     * together with gid, site_id, client_id and the token.
     */
    public void obtainUserAppealHistory(int start, int limit, StringCallback callback) {
        Log.d("IMFileUploadHelper", "obtainUserAppealHistroy ready config:" + session.getConfig());
        // A null callback is replaced by a default that copies each returned record into an
        // AppealDomain and logs it. Nothing is returned to the caller or the Activity.
        if (callback == null) {
            callback = new StringCallback() {
                public void handleResponse(String response) {
                    Log.d("IMFileUploadHelper", "obtainUserAppealHistroy onResponse:" + response);
                    try {
                        JSONObject data = new JSONObject(response);
                        int code = data.optInt("code", -1);
                        Log.d("IMFileUploadHelper", "obtainUserAppealHistroy onResponse desc:" + data.optString("desc"));
                        if (code == 0) {
                            JSONArray jsonArray = data.optJSONArray("data");
                            Log.d("IMFileUploadHelper", "obtainUserAppealHistroy success data=" + jsonArray);
                            handleAppeals(jsonArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Object response) {
                    handleResponse((String) response);
                }

                @Override
                public void onError(Call call, Exception e) {
                    Log.d("IMFileUploadHelper", "obtainUserAppealHistroy onError:" + e);
                }

                // A null or empty data array does nothing.
                private void handleAppeals(JSONArray jsonArray) {
                    if (jsonArray == null)
                        return;

                    String gid;
                    String client_id;
                    String reply;
                    int id, device_type, lost_mid, lost_chip, last_chip, bank;
                    String lost_time, first_login_time, last_login_time, ip;

                    int count = jsonArray.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            try {
                                // A non-object entry gives a null item, so the next optString
                                // throws. The per-item catch prints that error and the loop moves
                                // on to the next entry.
                                JSONObject item = jsonArray.optJSONObject(i);
                                gid = item.optString("gid");
                                client_id = item.optString("client_id");
                                gid = item.optString("gid");
                                id = item.optInt("id");
                                device_type = item.optInt("device_type");
                                lost_mid = item.optInt("lost_mid");
                                lost_time = item.optString("lost_time");
                                lost_chip = item.optInt("lost_chip");
                                first_login_time = item.optString("first_login_time");
                                last_login_time = item.optString("last_login_time");
                                ip = item.optString("ip");
                                last_chip = item.optInt("last_chip");
                                bank = item.optInt("bank");
                                reply = item.optString("reply");
                                AppealDomain appealDomain = new AppealDomain();
                                appealDomain.setGid(gid);
                                appealDomain.setClientId(client_id);
                                // site_id is read straight from the item, unlike the other fields,
                                // which go through locals first.
                                appealDomain.setSiteId(item.optString("site_id"));
                                appealDomain.setId(id);

                                appealDomain.setDeviceType(device_type);
                                appealDomain.setLostMid(lost_mid);
                                appealDomain.setLostTime(lost_time);
                                appealDomain.setLostChip(lost_chip);
                                appealDomain.setFirstLoginTime(first_login_time);
                                appealDomain.setLastLoginTime(last_login_time);
                                appealDomain.setIp(ip);
                                appealDomain.setLastChip(last_chip);
                                appealDomain.setBank(bank);
                                appealDomain.setReply(reply);
                                Log.d("IMFileUploadHelper", "obtainUserAppealHistroy setReply=" + appealDomain);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
        }
        // All ids and the token are taken from the session config when this line runs, not when
        // the callback was built.
        OkHttpUtils.get().url(Constant.HTTP_SUBMIT_APPEAL_HISTORY_URI).addParams("gid", session.getConfig().getGid())
                .addParams("site_id", session.getConfig().getSiteId()).addParams("client_id", session.getConfig().getClientId())
                .addParams("start", start + "").addParams("limit", limit + "").addParams("token", session.getConfig().getToken())
                .build().execute(callback);
    }

    // add comment rating
    public void submitCommentRating(int rate, Bundle infos, StringCallback callback) {
        // infos must be non-null because it is logged and read here. Bundle.getInt returns 0 for
        // an absent key, so a missing reply_id or advise_id becomes 0 in the URL path.
        Log.d("IMFileUploadHelper", "submitUserCommentRating ready infos:" + infos.toString() + ",rate: " + rate);
        int reply_id = infos.getInt("reply_id");
        int advise_id = infos.getInt("advise_id");

        try {
            JSONObject json = new JSONObject();
            // is_resolved is always sent as 1; only the rating value changes between calls.
            json.put("is_resolved", 1);
            json.put("rating", rate);
            if (callback == null) {
                callback = new StringCallback() {
                    public void handleResponse(String response) {
                        Log.d("IMFileUploadHelper", "submitUserRating onResponse:" + response);
                        try {
                            JSONObject data = new JSONObject(response);
                            int code = data.optInt("code", -1);
                            Log.d("IMFileUploadHelper", "submitUserRating onResponse desc:" + data.optString("desc"));
                            if (code == 0) {
                                Log.d("IMFileUploadHelper", "submitUserRating success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("IMFileUploadHelper", "submitUserRating onError:" + e);
                    }
                };
            }
            // The path carries advise_id and then reply_id, followed by the session token as a
            // query parameter. For example, advise 12 and reply 40 give ".../12/40?token=" plus
            // the token.
            StringBuilder url = new StringBuilder();
            url.append(Constant.HTTP_SUBMIT_COMMENT_RATING_URI);
            url.append("/");
            url.append(advise_id);
            url.append("/");
            url.append(reply_id);
            url.append("?");
            url.append("token");
            url.append("=");
            url.append(session.getConfig().getToken());
            // This request is an HTTP PUT with a JSON body, while the other submissions in this
            // class use POST.
            OkHttpUtils.put().url(url.toString()).mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .requestBody(json.toString()).build().execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the file of a received IMAGE or VOICE message into the matching local folder, with
     * the file name taken from the uri. Any other type returns without a request. seqId travels
     * into DownloadCallback, which acknowledges it only after a successful download.
     */
    public void downloadFile(long seqId, final String uri, MqttMessage msg) {
        Log.d("IMFileUploadHelper", "downloadFile ------uri=" + uri + ";type=" + msg);
        // An empty or null uri only shows a toast. No download runs, no line is added and no ack
        // is sent.
        if (TextUtils.isEmpty(uri)) {
            Toast.makeText(activity, "uri is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("fid", session.getBaseTopic());
        params.put("session_id", session.getConfig().getSessionId());
        DownloadCallback downloadCallback = null;
        // The request is built before the type is checked, with fid, session_id and the
        // "downloadFile" tag. For types that get no callback it is simply not executed.
        RequestCall downloadCall = OkHttpUtils.get().tag("downloadFile").url(uri).params(params).build();
        // msg must be non-null; its type decides between the picture folder and the voice folder.
        switch (msg.getType()) {
            case IMAGE: {
                downloadCallback = new DownloadCallback(seqId, IMFileHelper.getPictureDir(activity).getAbsolutePath(), IMFileHelper.getFileNameByUri(uri), msg);
                break;
            }
            case VOICE:
                downloadCallback = new DownloadCallback(seqId, IMFileHelper.getVoiceDir(activity).getAbsolutePath(), IMFileHelper.getFileNameByUri(uri), msg);
                break;
        }
        if (downloadCallback == null) {
            return;
        }
        downloadCall.execute(downloadCallback);
    }

    /**
     * Posts an appeal as JSON. needEditAppeal picks the URL: false posts to the appeal URL, and
     * true adds "/" and the appeal id, e.g. id 57 gives ".../57?token=" plus the token. Both
     * branches send the same body with the same method; only the path differs.
     */
    public void submitAppeal(AppealDomain appeal, boolean needEditAppeal, StringCallback callback, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("gid", session.getConfig().getGid());
            json.put("site_id", session.getConfig().getSiteId());
            json.put("client_id", session.getConfig().getClientId());
            // device_type comes from Constant.M_DEVICE_TYPE, not from the appeal object, so the
            // device type stored in the appeal is not what gets sent.
            json.put("device_type", Constant.M_DEVICE_TYPE);
            json.put("lost_mid", appeal.getLostMid());
            json.put("lost_time", appeal.getLostTime());
            json.put("lost_chip", appeal.getLostChip());
            json.put("first_login_time", appeal.getFirstLoginTime());
            json.put("last_login_time", appeal.getLastLoginTime());
            json.put("ip", appeal.getIp());
            json.put("last_chip", appeal.getLastChip());
            json.put("bank", appeal.getBank());
            // client_info is built by the session from an empty string and the given Context.
            json.put("client_info", session.generateClientInfo("", context));
            StringBuilder sb = new StringBuilder();
            RequestCall requestCall;
            if (!needEditAppeal) {
                sb.append(Constant.HTTP_SUBMIT_APPEAL_URI);
                sb.append("?");
                sb.append("token");
                sb.append("=");
                sb.append(session.getConfig().getToken());
                requestCall = OkHttpUtils.postString().url(sb.toString()).mediaType(MediaType.parse("application/json; charset=utf-8")).content(json.toString()).build();
            } else {
                sb.append(Constant.HTTP_SUBMIT_APPEAL_URI);
                sb.append("/");
                sb.append(appeal.getId());
                sb.append("?");
                sb.append("token");
                sb.append("=");
                sb.append(session.getConfig().getToken());
                requestCall = OkHttpUtils.postString().url(sb.toString()).mediaType(MediaType.parse("application/json; charset=utf-8")).content(json.toString()).build();
            }
            requestCall.execute(callback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the advice as JSON to the advise URL. No token is added to the URL, unlike appeals,
     * and the full body is logged before sending. The callback is passed through as given, with no
     * default.
     */
    public void submitAdvice(AdviceDomain advice, StringCallback callback, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("gid", session.getConfig().getGid());
            json.put("site_id", session.getConfig().getSiteId());
            json.put("client_id", session.getConfig().getClientId());
            json.put("content", advice.getContent());
            json.put("phone", advice.getPhone());
            json.put("advise_type", advice.getAdviseType());
            json.put("mail", advice.getMail());
            json.put("pic", advice.getPic());
            json.put("client_info", session.generateClientInfo("", context));
            Log.d("IMFileUploadHelper", "submitUserAdvise content:" + json.toString());
            OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_ADVISE_URI).mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(json.toString()).build().execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a follow-up reply on an advice thread. The URL path uses the addition's own id, and
     * the body carries advise_id, the reply text and from_client.
     */
    public void submitAdditionalComment(CommentAdditionDomain infos, String reply, StringCallback callback) {
        Log.d("IMFileUploadHelper", "submitUserCommentRating ready IMUserCommentAdditionDomain:" + infos.toString() + ",feedback: " + reply);
        int id = infos.getId();
        int advise_id = infos.getAdviseId();

        try {
            JSONObject json = new JSONObject();
            json.put("reply", reply);
            json.put("advise_id", advise_id);
            // from_client is always 1 on this path.
            json.put("from_client", 1);
            if (callback == null) {
                callback = new StringCallback() {
                    public void handleResponse(String response) {
                        Log.d("IMFileUploadHelper", "submitAdditionalComment onResponse:" + response);
                        try {
                            JSONObject data = new JSONObject(response);
                            int code = data.optInt("code", -1);
                            Log.d("IMFileUploadHelper", "submitAdditionalComment onResponse desc:" + data.optString("desc"));
                            if (code == 0) {
                                Log.d("IMFileUploadHelper", "submitAdditionalComment success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("IMFileUploadHelper", "submitAdditionalComment onError:" + e);
                    }
                };
            }
            // The URL is the addition URI, "/", the id and the token query, e.g. id 8 gives
            // ".../8?token=" plus the token.
            StringBuilder url = new StringBuilder();
            url.append(Constant.HTTP_SUBMIT_ADDITION_COMMENT_URI);
            url.append("/");
            url.append(id);
            url.append("?");
            url.append("token");
            url.append("=");
            url.append(session.getConfig().getToken());
            OkHttpUtils.postString().url(url.toString()).mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(json.toString()).build().execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one record about the current connection to the locally stored conn_log history and
     * uploads the whole history. The store is cleared only by the default callback after code 0. A
     * failed upload, or any caller-supplied callback, leaves the saved history in place, so the
     * next call sends it again with one more record.
     */
    public void submitStatisticsInfo(ConnectionStatDomain statInfos, StringCallback callback) {
        JSONObject currentConnEntity = null;
        JSONObject statisticHistory;
        JSONArray connLogs;
        boolean hasHistory = false;
        try {
            currentConnEntity = new JSONObject();
            // clock is in whole seconds; integer division drops the milliseconds, e.g. 5,250 ms
            // becomes 5.
            currentConnEntity.put("clock", System.currentTimeMillis() / 1000);
            currentConnEntity.put("gid", session.getConfig().getGid());
            currentConnEntity.put("sid", session.getConfig().getSiteId());
            currentConnEntity.put("mid", session.getConfig().getClientId());
            currentConnEntity.put("connectivity", NetworkUtils.getConnectivity(activity));
            currentConnEntity.put("ip", NetworkUtils.getIpAddress());
            currentConnEntity.put("deviceType", "Android");
            currentConnEntity.put("deviceDetail", DeviceUtils.getManufacturer() + " " + DeviceUtils.getModel());
            currentConnEntity.put("osVersion", DeviceUtils.getOsVersion());
            currentConnEntity.put("sdkVersion", session.getSdkVersionName());
            // success records whether the session is active at the moment of this call, as 1 or 0.
            currentConnEntity.put("success", session.isSessionActive() ? 1 : 0);
            currentConnEntity.put("retries", session.getRequestCode());
            currentConnEntity.put("exceptionInfo", session.getErrorMessage());

        } catch (Exception e) {
            // If building any field fails, the new record is dropped, but stored history can still
            // be sent below.
            Log.d("IMFileUploadHelper", "------submitStatisticsInfo create current Conn Entiry error:" + e.getMessage());
            currentConnEntity = null;
        }
        String statisticHistoryJson = LocalStore.getStatisticHistory(activity);
        Log.d("IMFileUploadHelper", "------submitStatisticsInfo statisticHistory:" + statisticHistoryJson);
        try {
            if (!TextUtils.isEmpty(statisticHistoryJson)) {
                statisticHistory = new JSONObject(statisticHistoryJson);
                // getJSONArray throws if conn_log is missing or is not an array. The catch below
                // then starts from an empty history, so that stored content is not sent and the
                // next save overwrites it.
                connLogs = statisticHistory.getJSONArray("conn_log");
                if (connLogs == null) {
                    connLogs = new JSONArray();
                } else {
                    hasHistory = true;
                }
            } else {
                statisticHistory = new JSONObject();
                connLogs = new JSONArray();
            }
        } catch (Exception e) {
            Log.d("IMFileUploadHelper", "------submitStatisticsInfo obtain history record error:" + e.getMessage());
            statisticHistory = new JSONObject();
            connLogs = new JSONArray();
        }
        // Nothing is sent when the new record failed and no stored history was found.
        if (currentConnEntity == null && !hasHistory) {
            Log.d("IMFileUploadHelper", "------submitStatisticsInfo excetpion sence,no history and current ocure excetption");
            return;
        }
        if (currentConnEntity != null) {
            connLogs.put(currentConnEntity);
        }
        try {
            statisticHistory.put("conn_log", connLogs);
            String json = statisticHistory.toString();
            if (callback == null) {
                // The default callback is the only code here that clears the stored history, and
                // only after a code 0 reply.
                callback = new StringCallback() {
                    public void handleResponse(String response) {
                        Log.d("IMFileUploadHelper", "submitStatisticsInfo onResponse:" + response);
                        try {
                            JSONObject data = new JSONObject(response);
                            int code = data.optInt("code", -1);
                            Log.d("IMFileUploadHelper", "submitStatisticsInfo onResponse desc:" + data.optString("desc"));
                            if (code == 0) {
                                Log.d("IMFileUploadHelper", "submitStatisticsInfo success");
                                // remove history
                                LocalStore.clearStatisticHistory(activity);
                            } else {

                                Log.d("IMFileUploadHelper", "submitStatisticsInfo failed");
                            }
                        } catch (Exception e) {

                            Log.d("IMFileUploadHelper", "submitStatisticsInfo onResponse exception:" + e.getMessage());

                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("IMFileUploadHelper", "submitStatisticsInfo onError:" + e);
                    }
                };
            }
            Log.d("IMFileUploadHelper", "submitStatisticsInfo ready json:" + json);
            // The merged history is saved before the request, so it stays stored if the request or
            // the reply fails.
            LocalStore.saveStatisticHistory(activity, json);
            OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_STATISTICAL_MESSAGE_URI)
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(json).build().execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a report as JSON with the session ids and client info. No token is added to the URL,
     * and the callback is passed through as given, with no default.
     */
    public void submitReport(ReportDomain report, StringCallback callback, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("gid", session.getConfig().getGid());
            json.put("site_id", session.getConfig().getSiteId());
            json.put("client_id", session.getConfig().getClientId());
            json.put("report_mid", report.getReportMid());
            json.put("report_data", report.getReportData());
            json.put("report_type", report.getReportType());
            json.put("report_content", report.getReportContent());
            json.put("report_pics", report.getReportPics());
            json.put("client_info", session.generateClientInfo("", context));
            OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_REPORT_URI).mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(json.toString()).build().execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts three rating scores for the current session together with session_id and the session's
     * destination service fid.
     */
    public void submitRating(RatingDomain rating, StringCallback callback) {
        Log.d("IMFileUploadHelper", "submitUserRating ready config:" + session.getConfig());
        try {
            JSONObject json = new JSONObject();
            json.put("gid", session.getConfig().getGid());
            json.put("site_id", session.getConfig().getSiteId());
            json.put("client_id", session.getConfig().getClientId());
            json.put("session_id", session.getConfig().getSessionId());
            json.put("service_fid", session.getDestFid());
            json.put("respond_rating", rating.getRespondRating());
            json.put("attitude_rating", rating.getAttitudeRating());
            json.put("experience_rating", rating.getExperienceRating());
            if (callback == null) {
                callback = new StringCallback() {
                    public void handleResponse(String response) {
                        Log.d("IMFileUploadHelper", "submitUserRating onResponse:" + response);
                        try {
                            JSONObject data = new JSONObject(response);
                            int code = data.optInt("code", -1);
                            Log.d("IMFileUploadHelper", "submitUserRating onResponse desc:" + data.optString("desc"));
                            if (code == 0) {
                                Log.d("IMFileUploadHelper", "submitUserRating success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        Log.d("IMFileUploadHelper", "submitUserRating onError:" + e);
                    }
                };
            }
            OkHttpUtils.postString().url(Constant.HTTP_SUBMIT_RATING_URI).mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(json.toString()).build().execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a file for a chat line that already exists. This method, uploadMediaFile and
     * uploadMessageFile are all synchronized on this instance, so their setup never interleaves
     * for one ImServiceApi.
     */
    public synchronized void uploadFile(MqttMessage message, File file, Type type) {
        uploadMessageFile(message, file, type);
    }

    /**
     * The same auth POST as requestSecretToken, with ids taken from the session config; the
     * config's client id is sent as station_id. The token in the reply is not stored here.
     */
    public void requestAuth(StringCallback callback) {
        String gid = session.getConfig().getGid();
        String siteId = session.getConfig().getSiteId();
        String stationId = session.getConfig().getClientId();
        Log.d("IMFileUploadHelper", "gid: " + gid + ";site_id: " + siteId + ";station_id: " + stationId);
        OkHttpUtils.post().url(Constant.HTTPS_AUTH_URL).addParams("gid", gid)
                .addParams("site_id", siteId).addParams("station_id", stationId)
                .build().execute(callback);
    }

    /**
     * upload file to server, its message is created when the upload starts
     */
    public synchronized void uploadMediaFile(File file, Type type) {
        // Passing a null message makes UploadCallback.onBefore build the chat line on the UI
        // thread before the upload request is sent.
        uploadMessageFile(null, file, type);
    }

    /**
     * upload avatar to server
     */
    public void uploadAvatarImage(File file, StringCallback callback) {
        Log.d("IMFileUploadHelper", "uploadAvatarImage FileUploadCallback file:" + file.getName());
        // A missing file shows a toast and returns, and the callback is never called.
        if (!file.exists()) {
            Toast.makeText(activity, "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("fid", session.getBaseTopic());
        paramsMap.put("session_id", session.getConfig().getSessionId());
        // sign carries the same base topic as fid.
        paramsMap.put("sign", session.getBaseTopic());
        Log.d("IMFileUploadHelper", "uploadAvatarImage jobj=" + new JSONObject(paramsMap).toString());
        File fileUpload = file;
        String uri = Constant.FILE_UPLOAD_URI;
        PostFormBuilder postFromBuilder = null;
        // Only when Constant.isAbroad is set is the image compressed first. The copy is written
        // next to the original, e.g. "face.png" becomes "face_compressd.png", and the original is
        // sent if compression fails.
        if (Constant.isAbroad) {
            Log.d("IMFileUploadHelper", "uploadFile file:" + file.getName());
            String fileNameStr = file.getName();
            String fileNames[] = fileNameStr.split("\\.");
            String fileNamePath = file.getParent() + "/" + fileNames[0] + "_compressd." + fileNames[1];
            File compressedFile = new File(fileNamePath);
            if (ImageUtils.compressImage(file.getAbsolutePath(), compressedFile.getAbsolutePath())) {
                fileUpload = compressedFile;
            }
            // The form part keeps the original file name even when the compressed file's bytes are
            // sent.
            postFromBuilder = OkHttpUtils.post().addFile("file", file.getName(), fileUpload);
        } else {
            postFromBuilder = OkHttpUtils.post().addFile("file", file.getName(), file);
        }
        postFromBuilder.url(uri).params(paramsMap).headers(null).build().execute(callback);
    }

    /**
     * @param seqId     开始消息ID
     * @param limit     获取数量
     * @param callback  回调
     */
    public void obtainNetworkHistory(String seqId, int limit, StringCallback callback, int cachemark) {
        Log.d("IMFileUploadHelper", "obtainNetworkHistroy ready start:" + seqId + ";time=" + System.currentTimeMillis());
        // A null callback is replaced by one that turns the page into MqttMessages, sorts them by
        // time and passes them to the BaseActivity through onHistoryLoaded. A non-zero code, a
        // parse error, a network error or missing data calls onHistoryLoadFailed instead, so this
        // path needs the Activity to be a BaseActivity.
        if (callback == null) {
            callback = new StringCallback() {
                public void handleResponse(String response) {
                    try {
                        JSONObject data = new JSONObject(response);
                        int code = data.optInt("code", -1);
                        Log.d("IMFileUploadHelper", "obtainNetworkHistroy onResponse desc:" + data.optString("desc"));
                        if (code == 0) {
                            JSONArray jsonArray = data.optJSONArray("data");
                            handleHistory(jsonArray, cachemark);
                        } else {
                            ((BaseActivity) activity).onHistoryLoadFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((BaseActivity) activity).onHistoryLoadFailed();
                    }
                }

                @Override
                public void onError(Call call, Exception e) {
                    ((BaseActivity) activity).onHistoryLoadFailed();
                    Log.d("IMFileUploadHelper", "obtainNetworkHistroy onError:" + e);
                }

                @Override
                public void onResponse(Object response) {
                    handleResponse((String) response);
                }

                // Gets cachemark as a parameter and passes it unchanged to onHistoryLoaded, so the
                // Activity can match the reply to its request.
                private void handleHistory(JSONArray jsonArray, int cachemark) {
                    if (jsonArray == null) {
                        ((BaseActivity) activity).onHistoryLoadFailed();
                        return;
                    }

                    // list stays null for an empty data array, and onHistoryLoaded then receives
                    // null rather than an empty list.
                    List<MqttMessage> list = null;

                    int id, msg_type, from_client;
                    String session_id, service_id, msg;
                    long seq_id, clock;

                    int count = jsonArray.length();
                    if (count > 0) {
                        list = new ArrayList<MqttMessage>();
                        for (int i = 0; i < count; i++) {
                            try {
                                JSONObject item = jsonArray.optJSONObject(i);
                                // Entries that are not JSON objects are skipped without counting
                                // as a failure.
                                if (item == null)
                                    continue;
                                id = item.optInt("id");
                                session_id = item.optString("session_id");
                                service_id = item.optString("service_id");
                                from_client = item.optInt("from_client");
                                seq_id = item.optLong("seq_id");
                                msg_type = item.optInt("msg_type");
                                msg = item.optString("msg");
                                clock = item.optLong("clock");
                                ChatHistoryDomain domain = new ChatHistoryDomain.Builder().id(id).sessionId(session_id).serviceId(service_id).fromClient(from_client)
                                        .seqId(seq_id).msgType(msg_type).msg(msg).clock(clock).build();
                                Log.d("IMFileUploadHelper", "obtainNetworkHistroy i=" + i + "; domain=" + domain);
                                // ChatMessageFactory turns each server record into a chat line. A
                                // record that throws is printed and skipped, and the rest
                                // continue.
                                MqttMessage mqttMessage = ChatMessageFactory.createMessage(activity, domain);
                                list.add(mqttMessage);
                                // For each item with msg_type 2, the read-external-storage
                                // permission is checked with request code 101.
                                if (msg_type == 2) {
                                    PermissionUtils.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 101, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The cache key is the msgTime of the last item in server order, taken
                        // before sorting. For example, items timed 300, 100 and 200 give the key
                        // "200".
                        MqttMessage cacheMsg = list.get(list.size() - 1);
                        chatAdapter.setCacheKey(cacheMsg.getMsgTime() + "");
                        // Sorted ascending by msgTime, so that example becomes 100, 200, 300.
                        // Collections.sort is stable, so items with equal times keep their server
                        // order.
                        Collections.sort(list, new Comparator<MqttMessage>() {
                            @Override
                            public int compare(MqttMessage lhs, MqttMessage rhs) {
                                return compareByTime(lhs, rhs);
                            }

                            private int compareByTime(MqttMessage lhs, MqttMessage rhs) {
                                return Long.valueOf(lhs.getMsgTime()).compareTo(Long.valueOf(rhs.getMsgTime()));
                            }

                        });
                    }
                    ((BaseActivity) activity).onHistoryLoaded(list, cachemark);
                }
            };
        }
        // seq_id is sent exactly as the caller gives it, limit as a decimal string, plus the
        // session ids and token.
        OkHttpUtils.get().url(Constant.HTTP_NETWORK_HISTORY_MESSAGE_URI).addParams("gid", session.getConfig().getGid())
                .addParams("site_id", session.getConfig().getSiteId()).addParams("client_id", session.getConfig().getClientId())
                .addParams("seq_id", seqId).addParams("limit", limit + "")
                .addParams("token", session.getConfig().getToken()).build().execute(callback);
    }

    /**
     * Requests one page of the user's reports, sending start and limit as decimal strings with the
     * session ids and token.
     */
    public void obtainUserInformHistory(int start, int limit, StringCallback callback) {
        Log.d("IMFileUploadHelper", "obtainUserInformHistroy ready config:" + session.getConfig());
        // A null callback is replaced by one that turns each record into an InformHistoryDomain
        // and logs it. Nothing is passed on to the caller or the Activity.
        if (callback == null) {
            callback = new StringCallback() {
                public void handleResponse(String response) {
                    Log.d("IMFileUploadHelper", "obtainUserInformHistroy onResponse:" + response);
                    try {
                        JSONObject data = new JSONObject(response);
                        int code = data.optInt("code", -1);
                        Log.d("IMFileUploadHelper", "obtainUserInformHistroy onResponse desc:" + data.optString("desc"));
                        if (code == 0) {
                            JSONArray jsonArray = data.optJSONArray("data");
                            Log.d("IMFileUploadHelper", "obtainUserInformHistroy success data=" + jsonArray);
                            handleInforms(jsonArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Object response) {
                    handleResponse((String) response);
                }

                @Override
                public void onError(Call call, Exception e) {
                    Log.d("IMFileUploadHelper", "obtainUserInformHistroy onError:" + e);
                }

                private void handleInforms(JSONArray jsonArray) {
                    if (jsonArray == null)
                        return;

                    String gid;
                    String client_id;
                    String report_mid;
                    String report_content;
                    String report_pics;
                    String reply;
                    int id, report_type;
                    long clock;

                    int count = jsonArray.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            try {
                                // A non-object entry makes item null and the next read throws. The
                                // per-item catch keeps the loop going.
                                JSONObject item = jsonArray.optJSONObject(i);
                                gid = item.optString("gid");
                                client_id = item.optString("client_id");
                                gid = item.optString("gid");
                                id = item.optInt("id");
                                report_mid = item.optString("report_mid");
                                report_type = item.optInt("report_type");
                                report_content = item.optString("report_content");
                                report_pics = item.optString("report_pics");
                                clock = item.optLong("clock");
                                reply = item.optString("reply");

                                // The numeric report_type is stored as the string form of
                                // InformTypeResolver.fromCode.
                                InformHistoryDomain informHistoryDomain = new InformHistoryDomain.Builder(gid, client_id, gid)
                                        .id(id).reportMid(report_mid).reportType(InformTypeResolver.fromCode(report_type).toString())
                                        .reportContent(report_content).reportPics(report_pics).clock(clock).reply(reply).build();
                                Log.d("IMFileUploadHelper", "obtainUserInformHistroy domain=" + informHistoryDomain);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
        }
        OkHttpUtils.get().url(Constant.HTTP_SUBMIT_REPORT_HISTORY_URI).addParams("gid", session.getConfig().getGid())
                .addParams("site_id", session.getConfig().getSiteId()).addParams("client_id", session.getConfig().getClientId())
                .addParams("start", start + "").addParams("limit", limit + "").addParams("token", session.getConfig().getToken())
                .build().execute(callback);
    }

    /**
     * Uploads a chat image or voice file as the multipart field "file", together with the base
     * topic and session id, and lets UploadCallback drive the chat line. message may be null, in
     * which case the callback creates the line.
     */
    public synchronized void uploadMessageFile(MqttMessage message, File file, Type type) {
        // A missing file shows a toast and returns, so no chat line is created and no callback
        // runs.
        if (!file.exists()) {
            Toast.makeText(activity, "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("fid", session.getBaseTopic());
        paramsMap.put("session_id", session.getConfig().getSessionId());
        Log.d("IMFileUploadHelper", "uploadFile jobj=" + new JSONObject(paramsMap).toString() + ";file=" + file + ";service fid=" + session.getDestFid());
        File fileUpload = null;
        String uri = Constant.FILE_UPLOAD_URI;
        // An image is compressed into a sibling file, e.g. "/x/pic.jpg" becomes
        // "/x/pic_compressd.jpg". If compression fails, the original file is sent unchanged.
        if (type.equals(Type.IMAGE)) {
            Log.d("IMFileUploadHelper", "uploadFile file:" + file.getName());
            String fileNameStr = file.getName();
            String fileNames[] = fileNameStr.split("\\.");
            String fileNamePath = file.getParent() + "/" + fileNames[0] + "_compressd." + fileNames[1];
            File compressedFile = new File(fileNamePath);
            if (ImageUtils.compressImage(file.getAbsolutePath(), compressedFile.getAbsolutePath())) {
                fileUpload = compressedFile;
            } else {
                fileUpload = file;
            }
        } else if (type.equals(Type.VOICE)) {
            fileUpload = file;
        }
        // The callback gets the original path and the path actually sent. onAfter compares them to
        // find a temporary copy, and a voice retry re-uploads from the original path.
        OkHttpUtils.post().addFile("file", fileUpload.getName(), fileUpload).url(uri).params(paramsMap).headers(null)
                .build().execute(new UploadCallback(message, file.getAbsolutePath(), fileUpload.getAbsolutePath(), type));
    }

    /**
     * gid and site_id are always sent; the token is added only when the session config says one is
     * required. The reply goes straight to the callback.
     */
    public void obtainServiceComplainReply(StringCallback callback) {
        GetBuilder builder = null;
        if (session.getConfig().isTokenRequired()) {
            builder = OkHttpUtils.get().url(Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY).addParams("gid", session.getConfig()
                    .getGid()).addParams("site_id", session.getConfig().getSiteId());
            builder.addParams("token", session.getConfig().getToken());
        } else {
            builder = OkHttpUtils.get().url(Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY).addParams("gid", session.getConfig()
                    .getGid()).addParams("site_id", session.getConfig().getSiteId());
        }
        builder.build().execute(callback);
    }

    /**
     * Requests one page of the user's advice entries, sending start and limit as decimal strings
     * with the session ids and token.
     */
    public void obtainUserAdviceHistory(int start, int limit, StringCallback callback) {
        Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy ready config:" + session.getConfig());
        // A null callback is replaced by one that turns each record into an AdviceHistoryDomain
        // and logs it. Nothing reaches the caller or the Activity.
        if (callback == null) {
            callback = new StringCallback() {
                public void handleResponse(String response) {
                    Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy onResponse:" + response);
                    try {
                        JSONObject data = new JSONObject(response);
                        int code = data.optInt("code", -1);
                        Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy onResponse desc:" + data.optString("desc"));
                        if (code == 0) {
                            JSONArray jsonArray = data.optJSONArray("data");
                            Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy success data=" + jsonArray);
                            handleAdvices(jsonArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Object response) {
                    handleResponse((String) response);
                }

                @Override
                public void onError(Call call, Exception e) {
                    Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy onError:" + e);
                }

                private void handleAdvices(JSONArray jsonArray) {
                    if (jsonArray == null)
                        return;

                    String gid;
                    String client_id;
                    String advise_content;
                    String phone;
                    String mail;
                    String reply;
                    int id;
                    long clock;
                    long reply_clock;

                    int count = jsonArray.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            try {
                                // A non-object entry makes item null and the next read throws. The
                                // catch logs it and the loop continues.
                                JSONObject item = jsonArray.optJSONObject(i);
                                gid = item.optString("gid");
                                client_id = item.optString("client_id");
                                gid = item.optString("gid");
                                id = item.optInt("id");
                                advise_content = item.optString("content");
                                phone = item.optString("phone");
                                mail = item.optString("mail");
                                clock = item.optLong("clock");
                                reply = item.optString("reply");
                                reply_clock = item.optLong("reply_clock");
                                AdviceHistoryDomain domain = new AdviceHistoryDomain.AdviseItemBuilder(gid, client_id, gid).id(id).content(advise_content)
                                        .phone(phone).mail(mail).clock(clock).replyClock(reply_clock).reply(reply).build();
                                Log.d("IMFileUploadHelper", "obtainUserAdviceHistroy domain=" + domain);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
        }
        OkHttpUtils.get().url(Constant.HTTP_SUBMIT_ADVISE_HISTORY_URI).addParams("gid", session.getConfig().getGid())
                .addParams("site_id", session.getConfig().getSiteId()).addParams("client_id", session.getConfig().getClientId())
                .addParams("start", start + "").addParams("limit", limit + "").addParams("token", session.getConfig().getToken())
                .build().execute(callback);
    }

    /**
     * Receives a finished media download. The folder and file name go to FileCallBack, and the
     * response object is the downloaded File. The handler attaches that File to the message, shows
     * the line and acknowledges messageId.
     */
    protected class DownloadCallback extends FileCallBack {
        private MqttMessage message;
        /**
         * The sequence id from downloadFile, acknowledged to the server after the file is shown.
         */
        private long messageId;

        public DownloadCallback(long messageId, String localDir, String fileName, MqttMessage message) {
            super(localDir, fileName);
            this.messageId = messageId;
            this.message = message;
        }

        /**
         * Download progress is ignored, so the chat line appears only once the whole file has
         * arrived.
         */
        @Override
        public void inProgress(float progress, long total) {
        }

        /**
         * On error the message is neither shown nor acknowledged; the error is only logged.
         */
        @Override
        public void onError(Call call, Exception e) {
            Log.e("IMFileUploadHelper", "onError :" + e.getMessage());
        }

        @Override
        public void onBefore(Request request) {
            super.onBefore(request);
        }

        @Override
        public void onResponse(Object response) {
            // The response is cast to File, the type FileCallBack delivers for a finished
            // download.
            handleDownloaded((File) response);
        }

        public void handleDownloaded(File file) {
            Log.e("IMFileUploadHelper", "onResponse :" + file.getAbsolutePath());
            // A VOICE file also has its playback length read from the file. The new Uri replaces
            // any earlier source Uri on the message.
            switch (message.getType()) {
                case IMAGE:
                    Uri uri = Uri.fromFile(file);
                    message.setSourceUri(uri);
                    break;
                case VOICE:
                    Uri voiceUri = Uri.fromFile(file);
                    message.setSourceUri(voiceUri);
                    int voiceLength = VoiceUtils.getVoiceLength(file);
                    message.setVoiceLength(voiceLength);
                    break;
            }
            // The server's history, loaded meanwhile, may show the line already.
            if (!((BaseActivity) activity).isShown(message)) {
                chatAdapter.addMessage(message);
            }
            chatAdapter.notifyDataSetChanged();
            // The ack goes out after the adapter refresh, once per downloaded file, even when the
            // line was already on screen.
            sendAck(messageId);
        }
    }


    /**
     * Follows one upload from start to finish. onBefore ensures there is a chat line and
     * inProgress updates its percentage. handleUploadResponse publishes on success, onError
     * retries a voice upload once or marks the line failed, and onAfter deletes a temporary
     * compressed image.
     */
    private class UploadCallback extends StringCallback {

        /**
         * localPath is the file the user picked; compressedPath is the file that was actually
         * uploaded, which is the same path when nothing was compressed.
         */
        private String localPath, compressedPath;
        private MqttMessage message;
        /**
         * Holds the server's name for the uploaded file. It is reset to "" when the reply cannot
         * be parsed.
         */
        private String remoteFileName = "";
        private MqttMessage.Type fileType;

        public UploadCallback(MqttMessage message, String localPath, String compressedPath, Type fileType) {
            this.message = message;
            this.fileType = fileType;
            this.localPath = localPath;
            this.compressedPath = compressedPath;
        }

        @Override
        public void inProgress(float progress) {
            message.setStatus(MqttMessage.Status.INPROGRESS);
            // progress is multiplied by 100 and truncated to an int, e.g. 0.375 gives 37.
            message.setCurUploadLenght((int) (progress * 100));
            chatAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(Call call, Exception e) {
            Log.e("IMFileUploadHelper", "FileUploadCallback onError:" + e);
            // Only an error with a real exception can retry. Failures reported from
            // handleUploadResponse pass null and go straight to FAIL.
            if (e != null) {
                if (fileType == Type.VOICE) {
                    // 第一次语音发送失败自动重新发送
                    if (uploadRetryCount == 0) {
                        // The retry removes the failed line and uploads the original file again
                        // with no message, so onBefore builds a fresh line for the second attempt.
                        uploadRetryCount = uploadRetryCount + 1;
                        chatAdapter.removeMessage(message);
                        chatAdapter.notifyDataSetChanged();
                        uploadMediaFile(new File(localPath), fileType);
                        return;
                    }
                }
            }
            // Reached by any error that does not retry, including a failed retry, so the next
            // voice upload gets its one retry again.
            uploadRetryCount = 0;
            message.setStatus(MqttMessage.Status.FAIL);
            chatAdapter.notifyDataSetChanged();
        }

        @Override
        public void onResponse(Object response) {
            handleUploadResponse((String) response);
        }

        @Override
        public void onAfter() {
            Log.d("IMFileUploadHelper", "FileUploadCallback onAfter, fileCompPath = " + compressedPath);
            // For images, compressedPath is the path of the file that was actually sent. That is
            // the compressed copy, or the original when compression failed. Only the compressed
            // copy is deleted here.
            if (fileType.equals(Type.IMAGE) && !compressedPath.equals(localPath)) {
                File tempFile = new File(compressedPath);
                if (tempFile.exists()) {
                    tempFile.delete();
                    Log.d("IMFileUploadHelper", "delete compressed image.");
                }
            }
        }

        @Override
        public void onBefore(Request request) {
            // With no message yet, createPublishMessage builds the line with INPROGRESS status on
            // the UI thread, because it adds to and refreshes the adapter.
            if (message == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message = createPublishMessage(localPath, MqttMessage.Status.INPROGRESS, fileType);
                    }
                });
            }
        }

        /**
         * Success means only code 0 with a non-empty "file". The remote URL published is
         * FILE_UPLOAD_HOST followed by that name. A non-zero code or an empty name goes to onError
         * without an exception, so no retry happens, and so does a body that is not JSON.
         */
        public void handleUploadResponse(String response) {
            Log.e("IMFileUploadHelper", "FileUploadCallback onResponse:" + response);
            try {
                JSONObject data = new JSONObject(response);
                int code = data.optInt("code", -1);
                if (code == 0) {
                    // optString returns "" for a missing "file", which the empty check below
                    // treats as failure.
                    remoteFileName = data.optString("file");
                    Log.d("IMFileUploadHelper", "FileUploadCallback onResponse desc:" + data.optString("desc"));
                    if (!TextUtils.isEmpty(remoteFileName)) {
                        message.setUploadUrl(Constant.FILE_UPLOAD_HOST + remoteFileName);
                        JSONObject json = new JSONObject();
                        // The published body is a JSON object with localUri, remoteUrl and
                        // voiceLength. For example, a remote name "a1.amr" gives remoteUrl
                        // FILE_UPLOAD_HOST + "a1.amr".
                        json.put("localUri", message.getSourceUri().toString());
                        json.put("remoteUrl", Constant.FILE_UPLOAD_HOST + remoteFileName);
                        json.put("voiceLength", message.getVoiceLength());
                        // publishMessage stores this body as the chat payload, sets the status to
                        // CREATE and refreshes the adapter.
                        publishMessage(message, json.toString());
                    } else {
                        Log.e("IMFileUploadHelper", "FileUploadCallback filename is empty:");
                        onError(null, null);
                    }

                } else {
                    Log.e("IMFileUploadHelper", "FileUploadCallback return code :" + code);
                    onError(null, null);
                }
            } catch (JSONException e) {
                // Cleared so a reply that cannot be parsed leaves no remote name behind before the
                // error path runs.
                remoteFileName = "";
                e.printStackTrace();
                onError(null, null);
            }
        }
    }
}

/*
 * Handles incoming MQTT messages for a customer-service chat. It picks a branch by topic suffix,
 * and each branch updates the shared Conversation state, the message adapter and the hosting
 * BaseActivity. A login response that announces offline messages is held back. Each offline
 * message is shown and its sequence id is collected. When the announced count runs out, the held
 * login response and any held chat message are replayed through messageArrived, and the offline
 * ids are acked together. Live chat messages are acked one at a time on a single background
 * thread. After login, prepareChat settles the avatar and then sends the chat-ready request.
 */
package com.lanveria.customer.service.main;

import android.app.Activity;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.client.mqttv3.IMqttDeliveryToken;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessage;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessageAck;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyRequest;
import com.lanveria.customer.service.domain.BoyimProto.ChatReadyResponse;
import com.lanveria.customer.service.domain.BoyimProto.EndSession;
import com.lanveria.customer.service.domain.BoyimProto.Header;
import com.lanveria.customer.service.domain.BoyimProto.LoginResponse;
import com.lanveria.customer.service.domain.BoyimProto.LogoutMessage;
import com.lanveria.customer.service.domain.BoyimProto.ShiftSession;
import com.lanveria.customer.service.main.ChatPublishAction.ActionType;
import com.lanveria.customer.service.main.Conversation.ConnectionStatus;
import com.lanveria.customer.service.main.Conversation.MessageType;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.AvatarUtils;
import com.lanveria.customer.service.utils.EmojiParser;
import com.lanveria.customer.service.utils.ImServiceApi;
import com.lanveria.customer.service.utils.LocalStore;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMqttCallback implements MqttCallback {
    private Activity activity;
    protected Conversation chatManager;
    private MessageAdapter chatAdapter;
    /**
     * Created lazily by the first ack and set to null by release, so an ack after release gets a
     * new executor.
     */
    private ExecutorService workExecutor;// 单线程控制的消息发送
    private ImServiceApi fileUploader;
    
    /**
     * Sequence ids of offline messages, added by the chatoff branch. Created on the first offline
     * message, emptied in place once the batch ack is sent, and set to null by release.
     */
    private List<Long> offlineMsgIds = null;
    /**
     * Number of offline messages still expected. It is set from the login response and decremented
     * for each chatoff message. While it is non-zero, chat messages are held instead of shown.
     */
    private int offlineMsgCount = 0;
    /**
     * Goes false once the offline batch ends and never returns to true. After that, chatoff
     * messages are ignored and login responses force the offline count to 0, so they are handled
     * at once.
     */
    private boolean offlineEnabled = true;
    /**
     * Topic and payload of the login response held until the offline batch ends, when they are fed
     * back into messageArrived.
     */
    private String pendingLoginTopic = "";
    private MqttMessage pendingLoginMessage = null;
    private int pendingLoginCode = 0;
    /**
     * Only one chat message is held during the offline batch; a later one overwrites it.
     */
    private String pendingChatTopic = "";
    private MqttMessage pendingChatMessage = null;
    /**
     * A single robot-type row that is reused for queue updates. Repeated wait-count responses
     * rewrite its text instead of adding rows.
     */
    private MqttMessage waitingHintMessage;

    /**
     * The activity must be a BaseActivity, because the adapter and the uploader are taken from it.
     * The Conversation instance is fetched once here and kept in chatManager.
     */
    public ChatMqttCallback(Activity activity) {
        this.activity = activity;
        this.chatAdapter = ((BaseActivity) activity).getChatAdapter();
        this.chatManager = Conversation.getInstance(activity);
        this.fileUploader = ((BaseActivity)activity).getImServiceApi();
    }

    /**
     * Copies the session id and the service gid, site id and station id into the conversation
     * config, stores the fid and returns the announced offline count. The logged fid joins the
     * three ids with slashes: gid g1, site s2 and station t3 give g1/s2/t3.
     */
    private int handleLoginResponse(LoginResponse loginResponse) {
        String s_gid = loginResponse.getServiceGid();
        String s_sid = loginResponse.getServiceSiteId();
        String s_stationid = loginResponse.getServiceStationId();
        String sessionId = loginResponse.getSessionId();
        String servicefid = s_gid + "/" + s_sid
                + "/" + s_stationid;
        int offMsgNum = loginResponse.getOffmsgNum();

        Log.d("MqttCallbackHandler", "login sucess servcicefid=" + servicefid
                + ";session_id=" + sessionId + ";offMsgNum=" + offMsgNum);
        // A hint about shifting to a robot appears only in test mode, when the site id is not a
        // test value.
        if (needShiftRobot(s_sid)) {
            showHintMessage(activity.getResources().getString(R.string.lanveria_kefy_mqtt_kefu_shift_robot));
        }
        chatManager.getConfig().setSessionId(sessionId);
        chatManager.getConfig().setServiceGid(s_gid);
        chatManager.getConfig().setServiceSiteId(s_sid);
        chatManager.getConfig().setServiceStationId(s_stationid);
        chatManager.storeFid();
        return offMsgNum;
    }

    /**
     * Parses the payload as a ChatMessage and fills the same MqttMessage object with sender,
     * direction, type and time. It then shows the message by type and returns the sequence id so
     * the caller can ack it or collect it.
     */
    private long dealWithChatMsg(MqttMessage message)
            throws InvalidProtocolBufferException {
        ChatMessage chatMsg = ChatMessage
                .parseFrom(message.getPayload());
        long seqId = chatMsg.getSeqId();

        // The type arrives as a string. A non-numeric value throws NumberFormatException, which
        // leaves messageArrived before anything is shown or acked.
        int msgType = Integer.parseInt(chatMsg.getType());
        MqttMessage.Type type = MqttMessage.Type.getType(msgType);
        Log.d("MqttCallbackHandler", "dealwithChatMsg type=" + msgType + ":"
                + type);
        message.setFrom(Conversation.getActiveInstance().getClientKey());
        message.setPullmsgTime(seqId);
        message.setDirect(MqttMessage.Direct.RECEIVE);
        message.setType(type);
        // Live messages take the arrival time, while offline ones use the server sequence id
        // itself as their message time.
        if (!message.isOffline()) {
            message.setMsgTime(System.currentTimeMillis());
        } else {
            message.setMsgTime(seqId);
        }

        // Types other than these four are only mapped and possibly saved; no row is added for them
        // here.
        switch (type) {
        case TXT:
            message.setTextMessageBody(EmojiParser.parseText(activity,
                    chatMsg.getMsg()));
            chatAdapter.addMessage(message);
            chatAdapter.notifyDataSetChanged();
            break;
        // For voice and image, the text field holds the remote file address. It is passed to the
        // download together with this message, and this method adds no row for these types.
        case VOICE:
        case IMAGE:
            message.setUploadUrl(chatMsg.getMsg());
            fileUploader.downloadFile(seqId, chatMsg.getMsg(),
                        message);
            break;
        // Robot menu rows are shown only outside test mode. In test mode the sequence id is still
        // returned, so the message is still acked.
        case ROBOT:
            if (!chatManager.isTestMode()) {
                message.setRobotMenuMessage(true);
                message.setTextMessageBody(EmojiParser.parseText(activity, chatMsg.getMsg()));
                chatAdapter.addMessage(message);
                chatAdapter.notifyDataSetChanged();
            } 
            break;
        }
        chatAdapter.notifyAndScroll();
        
        // The message is persisted only while the game status is RESUMED, so messages received in
        // other states are shown but not stored.
        if (GameStatus.getGameStatus() == GameStatus.RESUMED) {
            chatAdapter.saveToDb(message);
        }
        return seqId;
    }

    /**
     * Queues one ChatMessageAck for a single sequence id. Nothing is sent while disconnected or
     * while the game status isn't RESUMED, and a skipped ack is not retried here.
     */
    private void sendAck(final long seqId) {
        Log.d("MqttCallbackHandler", "send ack for message:" + seqId + ",topic:"
                + chatManager.getChatAckTopic() + ";status="
                + chatManager.getStatus() + ";gameStatus="
                + GameStatus.getGameStatus());
        if (chatManager.getStatus() == ConnectionStatus.DISCONNECTED) {
            return;
        }
        if (GameStatus.getGameStatus() == GameStatus.RESUMED) {
            if (workExecutor == null) {
                workExecutor = Executors.newSingleThreadExecutor();
            }
            workExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // The ack runs at background priority on the single worker thread, so acks go
                    // out in the order they were queued.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // The header, session id and client handle are read when the task runs, not
                    // when it is queued.
                    ChatMessageAck chatMessageAckObj = ChatMessageAck
                            .newBuilder()
                            .setHeader(chatManager.getHeaderOrCreate())
                            .setSessionId(chatManager.getConfig().getSessionId()).addSeqIds(seqId)
                            .build();
                    MqttMessage messageAck = new MqttMessage();
                    messageAck.setPayload(chatMessageAckObj.toByteArray());
                    Conversation.getInstance(activity).sendMessage(activity,
                            chatManager.getClientHandleOrCreate(),
                            chatManager.getChatAckTopic(),
                            messageAck,
                            null);
                    Log.d("MqttCallbackHandler", "send ack successfully for:" + seqId);
                }
            });
        }
    }

    /**
     * Acks all collected offline sequence ids in one message. A null or empty list sends nothing. The
     * executor is created even when the game status isn't 3, but nothing is queued then.
     */
    private void sendOfflineAck(final List<Long> seqIds) {
        Log.d("MqttCallbackHandler", "send ack for message: offsMsg "
                + (seqIds != null ? seqIds.size() : "offsMsg is null")
                + ",topic:" + chatManager.getChatAckTopic() + ";gameStatus="
                + GameStatus.getGameStatus());

        if (workExecutor == null) {
            workExecutor = Executors.newSingleThreadExecutor();
        }
        if (GameStatus.getGameStatus() == GameStatus.RESUMED) {
            workExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    if (seqIds != null && !seqIds.isEmpty()) {
                        ChatMessageAck chatMessageAckObjs = ChatMessageAck
                                .newBuilder()
                                .setHeader(chatManager.getHeaderOrCreate())
                                .setSessionId(chatManager.getConfig().getSessionId())
                                .addAllSeqIds(seqIds).build();
                        MqttMessage messageAcks = new MqttMessage();
                        messageAcks.setPayload(chatMessageAckObjs
                                .toByteArray());
                        Conversation.getInstance(activity).sendMessage(activity,
                                chatManager.getClientHandleOrCreate(),
                                chatManager.getChatAckTopic(),
                                messageAcks, 
                                null);
                        Log.d("MqttCallbackHandler",
                                "send ack successfully offsMsg :"
                                        + String.valueOf(seqIds));
                        // Emptying the shared list means a later call with the same list sends
                        // nothing. The chat branch can call this again after the chatoff replay
                        // has already sent the batch.
                        seqIds.clear();
                    }
                }
            });
        }
    }

    /**
     * Chooses the avatar to put in the client info and then sends the chat-ready request. A cached
     * encoded avatar is used as it is. A parseable URL is stored and used directly. An existing
     * local file is uploaded, and the request is sent from the upload callback. A missing file or
     * an empty avatar sends the request with an empty avatar.
     */
    private void prepareChat() {
        // A ready flag set by an earlier shift is cleared together with the last fid before the
        // new session is prepared.
        if (Conversation.getActiveInstance().isReady()) {
            Conversation.getActiveInstance().setReady(false);
            Conversation.getActiveInstance().setLastFid(null);
        }
        String avatar = chatManager.getConfig().getAvatar();
        Log.d("MqttCallbackHandler", "uploadAvatarImage prepareChat avatar:" + avatar);
        String avatarUri = "";
        if(!TextUtils.isEmpty(avatar)){
            String cachedAvatarUri = chatManager.getEncodedAvatar(avatar);
            Log.d("MqttCallbackHandler", "uploadAvatarImage cache avatarUri:" + cachedAvatarUri);
            if (TextUtils.isEmpty(cachedAvatarUri)) {
                try {
                    // The URL is built only to test the string's form; a MalformedURLException
                    // moves on to the local-file branch.
                    new URL(avatar);
                    String avatarName = AvatarUtils.getAvatarFileName(avatar);
                    chatManager.getConfig().setAvatar(avatar);
                    // Saves the avatar under its file name in local storage and sends right away,
                    // with no upload.
                    LocalStore.saveAvatarPath(activity, avatarName, avatar);
                    avatarUri = avatar;
                    sendChatReadyMsg(Conversation.getInstance(activity).generateClientInfo(avatarUri, activity));
                    return;
                } catch (MalformedURLException e) {
                    // not a URL: treat the avatar as a local file and upload it
                    File file = new File(avatar);
                    // If the file does not exist, control leaves the catch and reaches the final
                    // send with an empty avatar.
                    if (file.exists()) {
                        final String avatarName = AvatarUtils
                                .getAvatarFileName(avatar);
                        // The ready request is sent from this callback: with the uploaded
                        // avatar, or after a failure without one, as with no avatar at all.
                        fileUploader.uploadAvatarImage(file,
                                new StringCallback() {
                                    public void handleResponse(String response) {
                                        Log.e("MqttCallbackHandler",
                                                "uploadAvatarImage onResponse:" + response);
                                        try {
                                            JSONObject responseObj = new JSONObject(
                                                    response);
                                            // A missing code defaults to -1 and counts as failure.
                                            // Only code 0 with a non-empty file name succeeds, and
                                            // the public address is the upload host plus that file
                                            // name: file a.png gives FILE_UPLOAD_HOST + "a.png".
                                            int returnCode = responseObj
                                                    .optInt("code", -1);
                                            if (returnCode == 0) {
                                                String fileName = responseObj.optString("file");
                                                Log.d("MqttCallbackHandler", "uploadAvatarImage onResponse desc:" + responseObj.optString("desc"));
                                                if (!TextUtils.isEmpty(fileName)) {
                                                    String avatarUri = Constant.FILE_UPLOAD_HOST
                                                            + fileName;
                                                    chatManager.getConfig().setAvatar(
                                                            avatarUri);
                                                    LocalStore.saveAvatarPath(
                                                            activity, avatarName,
                                                            avatarUri);
                                                    String clientInfo = Conversation.getInstance(activity).generateClientInfo(avatarUri, activity);
                                                    sendChatReadyMsg(clientInfo);
                                                    return;
                                                } else {
                                                    Log.e("MqttCallbackHandler",
                                                            "uploadAvatarImage filename is empty:");
                                                }
                                            } else {
                                                Log.e("MqttCallbackHandler",
                                                        "uploadAvatarImage return code :" + returnCode);
                                            }
                                            // Reached only on failure.
                                            onError(null, null);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            onError(null, e);
                                        }

                                    }

                                    @Override
                                    public void onError(Call call, Exception e) {
                                        Log.e("MqttCallbackHandler",
                                                "uploadAvatarImage onError:" + e);
                                        // Any upload failure still starts the chat, with client
                                        // info that has an empty avatar.
                                        sendChatReadyMsg(Conversation.getInstance(activity).generateClientInfo("", activity));
                                    }

                                    @Override
                                    public void onResponse(Object response) {
                                        // The raw response object is cast to String before it is
                                        // parsed as JSON.
                                        handleResponse((String) response);
                                    }
                                });
                        // Returns so that the final send below is skipped; in this branch the
                        // upload callback sends the request.
                        return;
                    }
                }
            } else {
                // A cached encoded avatar is used as it is, without upload or URL check.
                avatarUri = cachedAvatarUri;
            }
        }
        String clientInfo = Conversation.getInstance(activity).generateClientInfo(avatarUri, activity);
        sendChatReadyMsg(clientInfo);
    }
    
    /**
     * True only when test mode is on and the site id is not a test value; otherwise false.
     */
    private boolean needShiftRobot(String serviceSiteId) {
        boolean shiftRobot = false;
        if (chatManager.isTestMode()) {
            return shiftRobot = !chatManager.isTestValue(serviceSiteId);
        }
        return shiftRobot;
    }

    /**
     * Reads nickname, avatarUri and ext into the config. optString yields an empty string for
     * missing keys, so absent fields overwrite earlier values with empty strings. Invalid JSON
     * leaves the config unchanged, and empty input returns early.
     */
    private void dealWithServiceInfo(String serviceInfo) {
         Log.e("MqttCallbackHandler", "dealWithServiceInfo serviceInfo:" + serviceInfo);
        if (TextUtils.isEmpty(serviceInfo)) {
            return;
        }
        try {
            JSONObject js = new JSONObject(serviceInfo);
            String nickname = js.optString("nickname");
            String avatarUri = js.optString("avatarUri");
            String ext = js.optString("ext");
            chatManager.getConfig().setNickname(nickname);
            chatManager.getConfig().setAvatarUri(avatarUri);
            chatManager.getConfig().setExt(ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * shutdown lets acks that are already queued finish. The offline id list is dropped, and a
     * later ack builds a new executor.
     */
    public void release() {
        if (workExecutor != null && !workExecutor.isShutdown()) {
            workExecutor.shutdown();
            workExecutor = null;
        }
        offlineMsgIds = null;
    }

    /**
     * Marks the conversation and the stored connection as disconnected and the chat as offline.
     * The exit or reconnect step runs only when a cause is given.
     */
    @Override
    public void connectionLost(Throwable cause) {
        String clientHandle = chatManager.getClientHandleOrCreate();
        Log.d("MqttCallbackHandler", "-----------connectionLost is goin status:" +
                chatManager.getStatus() + ";clientHandle=" + clientHandle + ";cause=" + (cause!=null ? cause.getMessage(): "cause is null"));
        chatManager.setStatus(ConnectionStatus.DISCONNECTED);
        LocalStore.setChatOnline(activity, false);
        if (!TextUtils.isEmpty(clientHandle)) {
            ConnectionManager.getInstance(activity).getConnection(clientHandle).setStatus(MqttConnection.ConnectionStatus.DISCONNECTED);
        }

        if (cause != null) {
            // With no network the chat is exited. Otherwise a reconnect is prepared, the client is
            // disconnected and the request code is raised by one.
            boolean isOnline = NetworkUtils.isOnline(BaseActivity.chatActivity);
            Log.d("MqttCallbackHandler", "----------connectionLost isOnline=" + isOnline);
            if (!isOnline) {
                if (activity != null) {
                    ((BaseActivity) activity).exitChat(0L);
                }
            } else {
                if (activity != null) {
                    try {
                        ((BaseActivity) activity).prepareReconnect();
                        ConnectionManager.getInstance(activity)
                                .getConnection(clientHandle)
                                .getAndroidClient().disconnect();
                        // The request code goes up only after the disconnect call returns, for
                        // example 4 becomes 5. An exception from prepareReconnect or disconnect
                        // skips the increment and is only printed.
                        chatManager.setRequestCode(chatManager.getRequestCode() + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Drops everything while no chat activity is registered or the activity is null. Otherwise it
     * runs the first branch whose suffix matches the topic and returns, and a topic with no
     * matching suffix is ignored. The chatoff branch calls this method again to replay held
     * messages.
     */
    @Override
    public void messageArrived(String topic, final MqttMessage message)
            throws InvalidProtocolBufferException {
        ConnectionStatus status = chatManager.getStatus();
        Log.d("MqttCallbackHandler","messageArrived,topic is " + topic + ";conversationStatus="
                + status + ";BaseActivity.mChatActivity=" + BaseActivity.chatActivity);
        if (BaseActivity.chatActivity == null) {
            return;
        }
        if (activity == null) {
            return;
        }

        // This first parse only logs the code. When the status is already LOGINED, the response is
        // dropped after this, because the next branch needs any other status.
        if (topic.endsWith("loginresp")) {
            LoginResponse loginResponse1 = LoginResponse.parseFrom(message
                    .getPayload());
            int returnCode1 = loginResponse1.getCode();
            Log.d("MqttCallbackHandler", "--before " + " login loginResponse.getCode()="
                    + returnCode1);
        }
        if (status != ConnectionStatus.LOGINED
                && topic.endsWith("loginresp")) {
            LoginResponse loginResponse = LoginResponse.parseFrom(message
                    .getPayload());
            int returnCode = loginResponse.getCode();
            String loginMsg = loginResponse.getReturnMsg();
            Log.d("MqttCallbackHandler", "login loginResponse.getCode()="
                    + returnCode + ";loginMsg=" + loginMsg);

            // The config is updated from every login response, including one that is held. A
            // replay runs handleLoginResponse again.
            offlineMsgCount = handleLoginResponse(loginResponse);
            // On replay offlineEnabled is already false, so the count is forced to 0 and the
            // switch runs. Example: a first response announcing 3 is held, three chatoff messages
            // take the count 3, 2, 1, 0, and then the held response is handled.
            if (!offlineEnabled) {
                offlineMsgCount = 0;
            }
            // offline messages are still to come: replay this login response after them
            if (0 != offlineMsgCount) {
                pendingLoginTopic = topic;
                pendingLoginMessage = message;
                pendingLoginCode = returnCode;
                return;
            }

            // Codes 1 and 5 go on to prepareChat. Code 2 exits, 3 reports the service as busy, 4
            // shows the queue, and any other code is ignored.
            switch (returnCode) {
            case 1:
                Log.d("MqttCallbackHandler", "login sucess");
                ((BaseActivity) activity).onLoginSuccess();
                chatManager.setStatus(ConnectionStatus.LOGINED);
                break;
            case 2:
                ((BaseActivity) activity).exitChat(0L);
                return;
            case 3:
                ((BaseActivity) activity).onServiceBusy();
                return;
            case 4:
                ((BaseActivity) activity).hideLoadingDialog();
                int waitCount = loginResponse.getWaitCount();
                // A positive wait count rewrites the one queue row, so 3 puts "3" into the
                // waiting-in-line text. Zero adds a new waiting-access hint each time, and a
                // negative count changes nothing.
                if (waitCount > 0) {
                    if (waitingHintMessage == null) {
                        waitingHintMessage = new MqttMessage();
                        waitingHintMessage.setType(Type.ROBOT);
                        waitingHintMessage.setMsgTime(System.currentTimeMillis());
                        waitingHintMessage.direct = MqttMessage.Direct.RECEIVE;
                        chatAdapter.addMessage(waitingHintMessage);
                    }
                    waitingHintMessage.setTextMessageBody(activity.getResources().getString(R.string.lanveria_kefu_waiting_in_line, waitCount + ""));
                } else if (waitCount == 0) {
                    MqttMessage waitingBeginMsg = new MqttMessage();
                    waitingBeginMsg.setTextMessageBody(activity.getResources().getString(R.string.lanveria_kefu_waiting_access));
                    waitingBeginMsg.setType(Type.HINT);
                    waitingBeginMsg.setMsgTime(System.currentTimeMillis());
                    waitingBeginMsg.direct = MqttMessage.Direct.SEND;
                    chatAdapter.addMessage(waitingBeginMsg);
                } else {
                    return;
                }
                chatAdapter.notifyDataSetChanged();
                return;
            case 5:
                // Code 5 sets SESSION directly, calls both session callbacks and runs
                // handleLoginResponse a second time on the same response.
                chatManager.setStatus(ConnectionStatus.SESSION);
                ((BaseActivity) activity).onSessionStart();
                ((BaseActivity) activity).onSessionReady();
                Log.d("MqttCallbackHandler", "login 5 nickname=" + chatManager.getConfig().getNickname());
                handleLoginResponse(loginResponse);
                break;
            default:
                return;
            }
            // Reached only for codes 1 and 5.
            prepareChat();
            return;
        }

        if (topic.endsWith("shift")) {
            // Marks the conversation ready, records the destination fid and sends a SHIFT request.
            // The status becomes SHIFTED only in the publish success callback.
            Conversation.getActiveInstance().setReady(true);
            ShiftSession shiftSession = ShiftSession.parseFrom(message
                    .getPayload());
            Header sHeader = shiftSession.getHeader();
            String sSessionId = shiftSession.getSessionId();
            String sShiftToFid = shiftSession.getShiftToFid();
            Log.d("MqttCallbackHandler", "shift ready to login: sHeader="
                    + sHeader + ";sSessionId=" + sSessionId + ";sShiftToFid="
                    + sShiftToFid);
            chatManager.setShiftDestFid(sShiftToFid);
            ExtrasHolder extrasHolder = new ExtrasHolder(MessageType.SHIFT, null);
            chatManager.sendRequest(extrasHolder,
                    new ChatPublishAction(activity, ActionType.PUBLISH,
                            chatManager.getClientHandleOrCreate()) {

                        @Override
                        public void onSuccess() {
                            Log.d("MqttCallbackHandler", "shift login message");
                            chatManager
                                    .setStatus(ConnectionStatus.SHIFTED);
                        }
                    });
            return;
        }

        if (topic.endsWith("end")) {
            // The status becomes FINSHED for any end message. The hint and the end callbacks run
            // only when the session id matches the current one, and in that case auto-reconnect is
            // also turned off.
            chatManager.setStatus(ConnectionStatus.FINSHED);
            EndSession endSession = EndSession.parseFrom(message
                    .getPayload());
            Header eHeader = endSession.getHeader();
            String eSessionId = endSession.getSessionId();
            String e_gid = endSession.getClientGid();
            String e_sid = endSession.getClientSiteId();
            String e_stationId = endSession.getClientStationId();
            int e_archiveClass = endSession.getArchiveClass();
            int e_archiveCategory = endSession.getArchiveCategory();
            int e_sessionUpgrade = endSession.getSessionUpgraded();
            int e_sessionInvalid = endSession.getSessionInvalid();
            int e_endType = endSession.getEndType();
            Log.d("MqttCallbackHandler", "endSession eHeader=" + eHeader
                    + ";eSessionId=" + eSessionId + ";e_gid=" + e_gid
                    + ";e_sid=" + e_sid + ";e_stationId=" + e_stationId
                    + ";e_archiveClass="
                    + e_archiveClass + ";e_archiveCategory="
                    + e_archiveCategory + ";e_sessionUpgrade="
                    + e_sessionUpgrade + ";e_sessionInvalid="
                    + e_sessionInvalid + ";e_endType=" + e_endType);
            if (eSessionId.equals(chatManager.getConfig().getSessionId())) {
                Conversation.getActiveInstance().setAutoReconnect(false);
                String msg = activity.getResources().getString(
                        R.string.lanveria_kefu_hint_end_tips_str,
                        chatManager.getConfig().getNickname());
                MqttMessage hintMessage = new MqttMessage();
                hintMessage.setTextMessageBody(msg);
                hintMessage.setType(Type.HINT);
                hintMessage.setMsgTime(System.currentTimeMillis());
                hintMessage.direct = MqttMessage.Direct.SEND;
                chatAdapter.addMessage(hintMessage);
                chatAdapter.notifyDataSetChanged();
                ((BaseActivity) activity).onSessionEnd();
                ((BaseActivity) activity).onSessionEnded(e_endType);
            }
            return;
        }

        if (topic.endsWith("chatreadyresp")) {
            /**
             * This is a response from server side, indicating the chat session
             * has been built
             */
            ChatReadyResponse chatReadyResp = ChatReadyResponse
                    .parseFrom(message.getPayload());
            int code = chatReadyResp.getCode();
            Log.d("MqttCallbackHandler", "Enter the chatReadyResponse getcode:"
                    + code);
            // Every code except 2 marks the session active. Codes 1 and 3 both enter SESSION and
            // load the service info. Code 3 also hides the loading dialog, and in test mode it
            // shows the repeat hint instead of the first-entry hint.
            if (code != 2) {
                chatManager.setSessionActive(true);
            }
            if (code == 1) {
                Log.d("MqttCallbackHandler", "Enter the session");
                // The adapter's peer is set to the chat topic.
                chatAdapter.setPeerId(chatManager.getChatTopic());
                chatManager.setStatus(ConnectionStatus.SESSION);
                dealWithServiceInfo(chatReadyResp.getServiceInfo());
                Log.d("MqttCallbackHandler", "Enter the session s_sid="
                        + String.valueOf(chatManager.getConfig()
                                .getSiteId()));
                if (chatManager.isTestMode()) {
                    String msg = activity.getResources().getString(
                            R.string.lanveria_kefu_hint_tips_str,
                            chatManager.getConfig().getNickname());
                    showHintMessage(msg);
                }
            } else if (code == 3) {
                Log.d("MqttCallbackHandler", "Enter the session, code is 1,was in session");
                ((BaseActivity) activity).hideLoadingDialog();
                chatAdapter.setPeerId(chatManager.getChatTopic());
                chatManager.setStatus(ConnectionStatus.SESSION);
                dealWithServiceInfo(chatReadyResp.getServiceInfo());
                Log.d("MqttCallbackHandler", "Enter the sessioncode is 1, s_sid="
                        + String.valueOf(chatManager.getConfig().getSiteId()));
                if (chatManager.isTestMode()) {
                    String msg = activity.getResources().getString(
                            R.string.lanveria_kefu_hint_tips_repeat_str,
                            chatManager.getConfig().getNickname());
                    showHintMessage(msg);
                }
            }
            return;
        }

        if (topic.endsWith("chatoff")) {
            ((BaseActivity) activity).hideLoadingDialog();
            // Offline messages arriving after the batch has ended are dropped without being shown.
            if (!offlineEnabled) {
                return;
            }
            if (offlineMsgIds == null) {
                offlineMsgIds = new ArrayList<Long>();
            }
            // Offline messages are shown and their ids kept for one batch ack, not acked one by
            // one.
            message.setOffline(true);
            long offlineSeq = dealWithChatMsg(message);
            offlineMsgIds.add(offlineSeq);
            // last offline message: replay the deferred login response and chat message
            if (--offlineMsgCount == 0) {
                // Cleared before the replay so that the replayed login response forces its offline
                // count to 0 and is not held again.
                offlineEnabled = false;
                String msg = activity.getResources().getString(R.string.lanveria_kefu_hint_tips_after_offmsg);
                MqttMessage hintMessage = new MqttMessage();
                hintMessage.setTextMessageBody(msg);
                hintMessage.setType(Type.HINT);
                hintMessage.setMsgTime(System.currentTimeMillis());
                hintMessage.direct = MqttMessage.Direct.SEND;
                chatAdapter.addMessage(hintMessage);
                chatAdapter.notifyDataSetChanged();
                messageArrived(pendingLoginTopic, pendingLoginMessage);
                // The batch ack is queued after the login replay. Whether it is sent depends on
                // the game status when it is queued.
                sendOfflineAck(offlineMsgIds);
                // A chat message held during the batch is replayed after it.
                if (pendingChatMessage != null) {
                    messageArrived(pendingChatTopic, pendingChatMessage);
                }
            }
            return;
        }
        if (topic.endsWith("chat")) {
            ((BaseActivity) activity).hideLoadingDialog();
            // While offline messages are still expected, the chat message is held and shown only
            // after the batch. A second held message replaces the first.
            if (offlineMsgCount != 0) {
                pendingChatTopic = topic;
                pendingChatMessage = message;
                return;
            }
            chatManager.markLoginFlag(true);
            // If offline ids exist the batch ack is requested again, but an already emptied list
            // sends nothing. With no offline list and timestamps visible, loadMore(2) runs before
            // the new message is shown.
            if (offlineMsgIds != null) {
                sendOfflineAck(offlineMsgIds);
            } else {
                if (chatAdapter.isTimeVisible()) {
                    chatAdapter.loadMore(2);
                }
            }
            long seqId = dealWithChatMsg(message);
            // Live messages are acked one by one, after they have been shown.
            sendAck(seqId);
            ((BaseActivity) activity).onChatMessageReceived();
            return;
        }

        if (topic.endsWith("logout")) {
            // Only logs the logout fields and adds a logout hint; the conversation status is not
            // changed.
            LogoutMessage mServiceLogoutMessage = LogoutMessage.parseFrom(message.getPayload());
            Log.d("MqttCallbackHandler", "Enter the mServiceLogoutMessage getEndType:" + mServiceLogoutMessage.getEndType());
            Header lHeader = mServiceLogoutMessage.getHeader();
            String lSessionId = mServiceLogoutMessage.getSessionId();
            String ls_gid = mServiceLogoutMessage.getServiceGid();
            String ls_sid = mServiceLogoutMessage.getServiceSiteId();
            String ls_stationid = mServiceLogoutMessage.getServiceStationId();
            long ls_clock = mServiceLogoutMessage.getClock();
            int l_endtype = mServiceLogoutMessage.getEndType();
            String l_extra = mServiceLogoutMessage.getExtra();
            Log.d("MqttCallbackHandler", "logout response lHeader=" + lHeader
                    + ";lSessionId=" + lSessionId + ";ls_gid=" + ls_gid + ";ls_sid="
                    + ls_sid + ";ls_stationid=" + ls_stationid + ";ls_clock=" + ls_clock
                    + ";l_extra=" + l_extra + ";l_endtype=" + l_endtype);
            String msg = activity.getResources().getString(R.string.lanveria_kefu_hint_logout_tips_str);
            MqttMessage hintMessage = new MqttMessage();
            hintMessage.setTextMessageBody(msg);
            hintMessage.setType(Type.HINT);
            hintMessage.setMsgTime(System.currentTimeMillis());
            hintMessage.direct = MqttMessage.Direct.SEND;
            chatAdapter.addMessage(hintMessage);
            chatAdapter.notifyDataSetChanged();
            return;
            
        }
    }

    /**
     * Delivery tokens are not used; sent messages need no follow-up here.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
    
    /**
     * Adds a HINT row, marked as SEND with the current time, and refreshes the list.
     */
    public void showHintMessage(String msg) {
        MqttMessage hintMessage = new MqttMessage();
        hintMessage.setTextMessageBody(msg);
        hintMessage.setType(Type.HINT);
        hintMessage.setMsgTime(System.currentTimeMillis());
        hintMessage.direct = MqttMessage.Direct.SEND;
        chatAdapter.addMessage(hintMessage);
        chatAdapter.notifyDataSetChanged();
    }
    
    /**
     * 发送准备好的消息
     */
    public void sendChatReadyMsg(String clientInfo) {
        // Does nothing when no chat activity is registered or the activity is null. Otherwise it
        // builds a ChatReadyRequest from the header, the client info and the current session id
        // and publishes it to the chat-ready topic without a publish callback.
        Log.d("MqttCallbackHandler", "send sendChatReadyMsg status:" + chatManager.getStatus()
                + ";BaseActivity.mChatActivity=" + BaseActivity.chatActivity);
        if (BaseActivity.chatActivity == null) {
            return;
        }
        if (activity == null) {
            return;
        }
        ChatReadyRequest chatReadyReq = ChatReadyRequest.newBuilder()
                .setHeader(chatManager.getHeaderOrCreate())
                .setClientInfo(clientInfo)
                .setSessionId(chatManager.getConfig().getSessionId()).build();
        MqttMessage chatReadyMsg = new MqttMessage();
        chatReadyMsg.setPayload(chatReadyReq.toByteArray());
        Conversation.getInstance(activity).sendMessage(activity,
                chatManager.getClientHandleOrCreate(),
                chatManager.getChatReadyTopic(),
                chatReadyMsg,
                null);
    }
}

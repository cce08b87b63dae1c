/*
 * Runs the customer-service chat on the Conversation returned for this context, with a
 * MessageAdapter on the list, an ImServiceApi that publishes, uploads and rates, and a
 * ChatMqttCallback built around this screen. onCreate wires the views, fills the list from stored
 * history and starts a chain of nested actions: connect, then mark the conversation connected and
 * subscribe, then send the LOGIN request. A failed connect becomes a reconnect hint instead.
 * Sending text, picking pictures and rating are only allowed while the conversation reports an
 * active session. The public on... methods adjust the loading view, the title and the input, and
 * history pages from the server are merged into the list with lines already shown dropped.
 */
package com.lanveria.customer.service.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.complain.LanveriaKefuComlainActivity;
import com.lanveria.customer.service.inform.LanveriaKefuInformActivity;
import com.lanveria.customer.service.main.ChatMqttCallback;
import com.lanveria.customer.service.main.ChatPublishAction;
import com.lanveria.customer.service.main.ChatPublishAction.ActionType;
import com.lanveria.customer.service.main.ClientConfig;
import com.lanveria.customer.service.main.ConnectionManager;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.Conversation;
import com.lanveria.customer.service.main.ExtrasHolder;
import com.lanveria.customer.service.main.GameStatus;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.main.MqttConnection;
import com.lanveria.customer.service.model.RatingDomain;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.IMFileHelper;
import com.lanveria.customer.service.utils.ImServiceApi;
import com.lanveria.customer.service.utils.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat screen, built from the bundle "lanveria_im_infos" enterChat hands it: the agent's name
 * and the menu entries the bundle allows on top, the messages, and the input with its send button
 * below. Once created it shows the stored messages and connects; once connected it subscribes
 * and logs in, and the session follows (ChatMqttCallback). Leaving logs out and disconnects.
 */
public abstract class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";

    /** The chat screen that is up; messages that arrive without one are dropped. */
    public static Context chatActivity;
    /** The last chat screen made; a Conversation is built from its intent. */
    public static Context currentContext;

    /**
     * Obtained once in onCreate; its config supplies the adapter's user id, the nickname and the
     * menu flags, and its client handle names the connection every action uses.
     */
    private Conversation conversation;
    private MessageAdapter chatAdapter;
    private ImServiceApi imServiceApi;
    private ChatMqttCallback callback;
    private ListView listView;
    private TextView title;
    private EditText input;
    private View send;
    private View loading;
    /**
     * Bound to the main looper, so exitChat's delayed work runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanveria_kefu_chat);
        // Both statics point here from now on; onDestroy clears chatActivity but never
        // currentContext.
        currentContext = this;
        chatActivity = this;
        // Must come before the adapter and the menu entries, which both read the config.
        conversation = Conversation.getInstance(this);
        ClientConfig config = conversation.getConfig();
        chatAdapter = new MessageAdapter(this, config.getUserId(), null, conversation.getClientHandleOrCreate(),
                MqttMessage.ChatType.Chat);
        // The same ImServiceApi serves as the adapter's file uploader and as the sender for text,
        // pictures, voice and ratings.
        imServiceApi = new ImServiceApi(this);
        chatAdapter.setFileUploader(imServiceApi);
        // One callback object serves every connect attempt, including reconnects, and also shows
        // the hint messages.
        callback = new ChatMqttCallback(this);
        listView = (ListView) findViewById(R.id.lanveria_kefu_list);
        listView.setAdapter(chatAdapter);
        title = (TextView) findViewById(R.id.lanveria_kefu_title);
        input = (EditText) findViewById(R.id.lanveria_kefu_input);
        send = findViewById(R.id.lanveria_kefu_send);
        loading = findViewById(R.id.lanveria_kefu_loading);
        send.setOnClickListener(v -> sendText());
        findViewById(R.id.lanveria_kefu_picture).setOnClickListener(v -> pickPicture());
        findViewById(R.id.lanveria_kefu_rate).setOnClickListener(v -> rate());
        menuEntry(R.id.lanveria_kefu_menu_appeal, config.isAppear(), LanveriaKefuComlainActivity.class);
        menuEntry(R.id.lanveria_kefu_menu_report, config.isInform(), LanveriaKefuInformActivity.class);
        menuEntry(R.id.lanveria_kefu_menu_advise, config.isComment(), LanveriaKefuCommentsActivity.class);
        // Stored messages go into the list before connecting, so they appear even if the
        // connection fails.
        chatAdapter.refreshHistory();
        connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameStatus.setGameStatus(GameStatus.RESUMED);
    }

    @Override
    protected void onPause() {
        GameStatus.setGameStatus(GameStatus.PAUSED);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still refers to this screen, so a newer chat screen that replaced
        // it is not unset by an older one's teardown.
        if (chatActivity == this) {
            chatActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called, so Back does not finish directly; exitChat runs with no
        // delay and logs out or releases the conversation first.
        exitChat(0L);
    }

    public MessageAdapter getChatAdapter() {
        return chatAdapter;
    }

    public ImServiceApi getImServiceApi() {
        return imServiceApi;
    }

    public ListView getListView() {
        return listView;
    }

    /** Connects; once connected, subscribes to the user's topics and logs in. */
    private void connect() {
        // The loading view stays up until hideLoadingDialog runs: on login success, a busy
        // service, a session start or a failed connect.
        loading.setVisibility(View.VISIBLE);
        // The same handle goes to all three actions, so each one works on the same connection.
        final String handle = conversation.getClientHandleOrCreate();
        conversation.connectToServer(callback, new ChatPublishAction(this, ActionType.CONNECT, handle) {
            @Override
            public void onSuccess() {
                // Each step only starts on the previous one's success: subscribe after connect,
                // LOGIN after subscribe.
                conversation.setStatus(Conversation.ConnectionStatus.CONNECTED);
                conversation.subscribeToServer(new ChatPublishAction(BaseActivity.this, ActionType.SUBSCRIBE, handle) {
                    @Override
                    public void onSuccess() {
                        conversation.sendRequest(new ExtrasHolder(Conversation.MessageType.LOGIN, null),
                                new ChatPublishAction(BaseActivity.this, ActionType.PUBLISH, handle));
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                // Only a failed connect is handled here; a failed subscribe or publish falls to
                // ChatPublishAction's own onFailure, which these subclasses do not override.
                prepareReconnect();
            }
        }, event -> Log.d(TAG, String.valueOf(event.getSource())));
    }

    /** Sends the typed text once the session has an agent; the row sends it when it is shown. */
    private void sendText() {
        // Trimmed first, so text made only of spaces is ignored and stays in the field.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // The field is cleared only after this check, so text typed before a session starts is
        // kept for another try.
        if (!conversation.isSessionActive()) {
            Toast.makeText(this, R.string.lanveria_kefu_not_in_session, Toast.LENGTH_SHORT).show();
            return;
        }
        input.setText("");
        imServiceApi.publishMessage(imServiceApi.createPublishMessage(text, MqttMessage.Status.CREATE,
                MqttMessage.Type.TXT), text);
    }

    /** Shows a menu entry when the bundle allows it; it opens that screen of the SDK. */
    private void menuEntry(int id, boolean shown, final Class<?> screen) {
        View entry = findViewById(id);
        entry.setVisibility(shown ? View.VISIBLE : View.GONE);
        // The listener is set even on hidden entries, so showLeaveMessage's performClick opens the
        // advice screen even when the config hides that entry.
        entry.setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    private void showAgent() {
        String name = conversation.getConfig().getNickname();
        // An empty or missing nickname falls back to the generic title string.
        title.setText(TextUtils.isEmpty(name) ? getString(R.string.lanveria_kefu_title) : name);
    }

    public void hideLoadingDialog() {
        loading.setVisibility(View.GONE);
    }

    public void onLoginSuccess() {
        hideLoadingDialog();
    }

    public void onServiceBusy() {
        hideLoadingDialog();
        // The busy notice appears as a hint message through the callback, after the loading view
        // is hidden.
        callback.showHintMessage(getString(R.string.lanveria_kefu_service_busy));
    }

    public void onSessionStart() {
        hideLoadingDialog();
    }

    /**
     * This method and the next two only re-read the nickname, so the title follows whatever the
     * config holds at that moment.
     */
    public void onSessionReady() {
        showAgent();
    }

    public void onMessageSend() {
        showAgent();
    }

    public void onChatMessageReceived() {
        showAgent();
    }

    /** The agent ended the session: nothing more can be sent. */
    public void onSessionEnd() {
        showAgent();
        // The field and the button are both disabled, so the send button cannot be pressed again.
        input.setEnabled(false);
        send.setEnabled(false);
    }

    public void onSessionEnded(int endType) {
        // endType is not read; every end type disconnects.
        conversation.disconnectFromServer();
    }

    /** Leaves the chat after the delay: logs out and disconnects if connected, then closes. */
    public void exitChat(long delay) {
        // Runs on the main-thread handler after delay milliseconds; the 0 from onBackPressed runs
        // it on the next pass of the loop.
        handler.postDelayed(() -> {
            MqttConnection connection = ConnectionManager.getInstance(this)
                    .getConnection(conversation.getClientHandleOrCreate());
            // LOGOUT with end type 1 is sent only over a live connection; otherwise the
            // conversation is released without contacting the server.
            if (connection != null && connection.isConnected()) {
                Bundle extras = new Bundle();
                extras.putInt(Constant.LOGOUT_END_TYPE, 1);
                conversation.sendRequest(new ExtrasHolder(Conversation.MessageType.LOGOUT, extras), null);
                // The disconnect follows straight after the LOGOUT request, which is sent with a
                // null action, so no reply is awaited.
                conversation.disconnectFromServer();
            } else {
                conversation.releaseConversation();
            }
        }, delay);
    }

    /** The connection is gone: a hint says so, with a link to reconnect. */
    public void prepareReconnect() {
        hideLoadingDialog();
        // The two strings are joined with a space into one hint; reconnect() is the public way to
        // start the connect chain again.
        callback.showHintMessage(getString(R.string.lanveria_kefu_connection_lost) + " "
                + getString(R.string.lanveria_kefu_reconnect_message));
    }

    public void reconnect() {
        // Runs the whole chain again, showing the loading view until it ends.
        connect();
    }

    /** A robot link asked to leave a message: the advice screen takes it. */
    public void showLeaveMessage() {
        findViewById(R.id.lanveria_kefu_menu_advise).performClick();
    }

    public void addMessages(List<MqttMessage> messages, int index) {
        // onHistoryLoaded passes index 0 for server history; the adapter is told to redraw after
        // every batch, even an empty one.
        chatAdapter.addMessages(messages, index);
        chatAdapter.notifyDataSetChanged();
    }

    /** Older messages from the server, oldest first, or null when it has none; those the list shows are left out. */
    public void onHistoryLoaded(List<MqttMessage> messages, int shown) {
        // The loading flag is cleared first, so a null or fully filtered page still ends the
        // loading state.
        chatAdapter.setLoading(false);
        if (messages != null) {
            // Removes through the iterator, which changes the caller's list in place; removing
            // through the list inside a for-each loop would throw ConcurrentModificationException.
            for (Iterator<MqttMessage> it = messages.iterator(); it.hasNext(); ) {
                if (isShown(it.next())) {
                    it.remove();
                }
            }
            addMessages(messages, 0);
        }
    }

    /** Whether the list shows a line of the server's already: one of the same sequence id (a sent line's time). */
    public boolean isShown(MqttMessage line) {
        for (MqttMessage m : chatAdapter.getMessages()) {
            // A match needs the same direction and a nonzero id, so lines without an id never
            // count as shown. Example: a received line with pull time 0 is always added, while a
            // sent line whose message time equals a shown sent line's is dropped.
            if (m.getDirect() == line.getDirect() && seqId(m) != 0 && seqId(m) == seqId(line)) {
                return true;
            }
        }
        return false;
    }

    private static long seqId(MqttMessage m) {
        // Sent lines are keyed by their message time, received lines by their pull time.
        return m.getDirect() == MqttMessage.Direct.SEND ? m.getMsgTime() : m.getPullmsgTime();
    }

    public void onHistoryLoadFailed() {
        // Only the loading flag is reset; no message is shown for the failure.
        chatAdapter.setLoading(false);
    }

    /** Asks the gallery for a picture once storage may be read; onActivityResult sends it. */
    private void pickPicture() {
        // When checkPermission returns false nothing is started here; onRequestPermissionsResult
        // calls this method again once the same request code is granted, and the session is
        // checked again then.
        if (!conversation.isSessionActive()) {
            Toast.makeText(this, R.string.lanveria_kefu_not_in_session, Toast.LENGTH_SHORT).show();
        } else if (PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE, true)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"),
                    Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read, and other request codes are ignored.
        if (requestCode == Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPicture();
        }
    }

    /** The picked picture is copied into the chat's picture folder and sent from there. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything but a successful pick for this request that carries a URI is ignored.
        if (requestCode != Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        // The name is the current time in milliseconds with a .jpg suffix, whatever the picked
        // format is.
        File picture = new File(IMFileHelper.getPictureDir(this), System.currentTimeMillis() + ".jpg");
        // Both streams close when this block ends, so the copy is complete before the upload
        // starts.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(picture)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 or 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // On a read or write failure nothing is uploaded, and the partly written file is not
            // deleted.
            Log.e(TAG, "can't read the picked picture", e);
            return;
        }
        // The upload is given the local copy, not the content URI.
        imServiceApi.uploadMediaFile(picture, MqttMessage.Type.IMAGE);
    }

    /** The user rates the session's agent (response, attitude, experience, 1 to 5 each). */
    private void rate() {
        // Rating follows the same session rule as sending.
        if (!conversation.isSessionActive()) {
            Toast.makeText(this, R.string.lanveria_kefu_not_in_session, Toast.LENGTH_SHORT).show();
            return;
        }
        // Inflated with no parent; its rating bars are read only when the positive button is
        // pressed.
        final View form = getLayoutInflater().inflate(R.layout.lanveria_kefu_rating, null);
        new AlertDialog.Builder(this).setTitle(R.string.lanveria_kefu_rate).setView(form)
                .setPositiveButton(R.string.lanveria_kefu_commit, (dialog, which) ->
                        imServiceApi.submitRating(new RatingDomain(stars(form, R.id.lanveria_kefu_rating_respond),
                                stars(form, R.id.lanveria_kefu_rating_attitude),
                                stars(form, R.id.lanveria_kefu_rating_experience)), new StringCallback() {
                            @Override
                            public void onResponse(String response) {
                                // Only a JSON answer with code 0 counts as taken; an unparsable
                                // body is logged and treated as failed.
                                boolean taken = false;
                                try {
                                    taken = new JSONObject(response).optInt("code", -1) == 0;
                                } catch (JSONException e) {
                                    Log.e(TAG, "rating answer: " + response, e);
                                }
                                Toast.makeText(BaseActivity.this, taken ? R.string.lanveria_kefu_rating_thanks
                                        : R.string.lanveria_kefu_rating_failed, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                // A transport error shows the same failure toast as a rejected
                                // rating.
                                Toast.makeText(BaseActivity.this, R.string.lanveria_kefu_rating_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }))
                .show();
    }

    private static int stars(View form, int id) {
        // Fractional ratings are rounded: 3.5 becomes 4 and 2.4 becomes 2.
        return Math.round(((RatingBar) form.findViewById(id)).getRating());
    }
}

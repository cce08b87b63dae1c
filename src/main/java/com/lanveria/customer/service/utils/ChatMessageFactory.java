package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Direct;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Status;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.Message;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.Conversation;
import com.lanveria.customer.service.model.ChatHistoryDomain;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns chat messages into rows of the local store and back, and the server's history into chat
 * messages.
 */
public class ChatMessageFactory {

    /** The row of a message; a message without a status (a received one) stores -1. */
    public static Message toEntity(MqttMessage m) {
        return new Message(m.getId(), m.getFrom(), m.getType().ordinal(), m.getDirect().ordinal(),
                m.getStatus() == null ? -1 : m.getStatus().ordinal(), m.getTextMessageBody(), m.getMsgTime(),
                m.getPullmsgTime(), m.getSourceUri() == null ? null : m.getSourceUri().getPath(), m.getUploadUrl(),
                m.getVoiceLength());
    }

    public static List<MqttMessage> toMqttMessages(List<Message> rows, Context context) {
        List<MqttMessage> messages = new ArrayList<>();
        for (Message row : rows) {
            MqttMessage m = new MqttMessage();
            m.setId(row.getId());
            m.setFrom(row.getFrom());
            m.setType(Type.values()[row.getType()]);
            m.setDirect(Direct.values()[row.getDirect()]);
            m.setStatus(row.getStatus() < 0 ? null : Status.values()[row.getStatus()]);
            m.setTextMessageBody(row.getBody());
            m.setMsgTime(row.getMsgTime());
            m.setPullmsgTime(row.getPullmsgTime());
            m.setSourceUri(row.getLocalPath() == null ? null : Uri.fromFile(new File(row.getLocalPath())));
            m.setUploadUrl(row.getUploadUrl());
            m.setVoiceLength(row.getVoiceLength());
            messages.add(m);
        }
        return messages;
    }

    /**
     * A message of the server's history, sent (from_client 1) or received, at the time of its
     * sequence id. A picture or voice is given by its URL, or by the JSON
     * {localUri, remoteUrl, voiceLength} the SDK sends it in.
     */
    public static MqttMessage createMessage(Activity activity, ChatHistoryDomain item) {
        MqttMessage m = new MqttMessage();
        m.setType(Type.getType(item.getMsgType()));
        m.setDirect(item.getFromClient() == 1 ? Direct.SEND : Direct.RECEIVE);
        m.setStatus(Status.SUCCESS);
        m.setMsgTime(item.getSeqId());
        m.setPullmsgTime(item.getSeqId());
        Conversation conversation = Conversation.getActiveInstance();
        if (conversation != null) {
            m.setFrom(conversation.getClientKey());
        }
        if (m.getType() == Type.IMAGE || m.getType() == Type.VOICE) {
            try {
                JSONObject media = new JSONObject(item.getMsg());
                m.setUploadUrl(media.optString("remoteUrl"));
                m.setVoiceLength(media.optInt("voiceLength"));
            } catch (JSONException e) {
                m.setUploadUrl(item.getMsg());
            }
        } else {
            m.setRobotMenuMessage(m.getType() == Type.ROBOT && m.getDirect() == Direct.RECEIVE);
            m.setTextMessageBody(EmojiParser.parseText(activity, m.getType() == Type.ROBOT && m.getDirect() == Direct.SEND
                    ? linkText(item.getMsg()) : item.getMsg()));
        }
        return m;
    }

    /** A tapped robot link is sent as its JSON; the list shows its text, as when it was tapped. */
    private static String linkText(String link) {
        try {
            return new JSONObject(link).getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
        } catch (JSONException e) {
            return link;
        }
    }
}

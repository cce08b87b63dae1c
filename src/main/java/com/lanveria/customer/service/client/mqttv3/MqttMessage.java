package com.lanveria.customer.service.client.mqttv3;

import android.content.Context;
import android.net.Uri;

import com.lanveria.customer.service.utils.VoiceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One chat message: the MQTT payload it travels in (published at QoS 1, not retained) and what
 * the chat list shows of it.
 */
public class MqttMessage {

	/**
	 * Message types; the number on the wire is getValue(), ordinal() + 1.
	 */
	public enum Type {
		TXT, IMAGE, VOICE, VIDEO, FILE, LOCATION, ROBOT, HINT, SPLIT;

		public int getValue() {
			return ordinal() + 1;
		}

		/**
		 * The type whose getValue() is the given number; another number throws.
		 */
		public static Type getType(int value) {
			return values()[value - 1];
		}
	}

	public enum Direct {
		SEND, RECEIVE
	}

	/**
	 * A sent message in another status than SUCCESS, FAIL, INPROGRESS or RESEND is sent when its
	 * row is bound.
	 */
	public enum Status {
		SUCCESS, FAIL, INPROGRESS, RESEND, CREATE
	}

	public enum ChatType {
		Chat
	}

	public Direct direct;
	public Status status;

	private byte[] payload;
	private Long id;
	private String from;
	private Type type;
	private long msgTime;
	private long pullmsgTime;
	private boolean offline;
	private String textMessageBody;
	private boolean robotMenuMessage;
	private boolean acked;
	private final List<Integer> viewIndexs = new ArrayList<Integer>();
	private String sourceRealPath;
	private Uri sourceUri;
	private String uploadUrl;
	private int voiceLength;
	private int curUploadLenght;

	public MqttMessage() {
		this(new byte[0]);
	}

	public MqttMessage(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * The key of the message's row in the local store, null while it has none.
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Direct getDirect() {
		return direct;
	}

	public void setDirect(Direct direct) {
		this.direct = direct;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	/**
	 * The sequence id the service gave the message, a time in ms.
	 */
	public long getPullmsgTime() {
		return pullmsgTime;
	}

	public void setPullmsgTime(long pullmsgTime) {
		this.pullmsgTime = pullmsgTime;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public String getTextMessageBody() {
		return textMessageBody;
	}

	public void setTextMessageBody(String textMessageBody) {
		this.textMessageBody = textMessageBody;
	}

	public boolean isRobotMenuMessage() {
		return robotMenuMessage;
	}

	public void setRobotMenuMessage(boolean robotMenuMessage) {
		this.robotMenuMessage = robotMenuMessage;
	}

	public boolean isAcked() {
		return acked;
	}

	public void setAcked(boolean acked) {
		this.acked = acked;
	}

	/** No message carries attributes, so each reads as its default. */
	public boolean getBooleanAttribute(String key, boolean defaultValue) {
		return defaultValue;
	}

	/**
	 * Indexes of the robot-menu links already clicked.
	 */
	public List<Integer> getViewIndexs() {
		return viewIndexs;
	}

	public void setViewIndexs(int index) {
		viewIndexs.add(index);
	}

	/**
	 * The local file of an image or voice message: the one it was sent or downloaded from, else
	 * where the file at its upload URL is to be downloaded in the app's cache; null with neither.
	 */
	public String getSourceRealPath(Context context) {
		if (sourceRealPath == null && sourceUri != null) {
			return sourceUri.getPath();
		}
		if (sourceRealPath == null && uploadUrl != null && uploadUrl.length() > 0) {
			File file = new File(context.getCacheDir(), Uri.parse(uploadUrl).getLastPathSegment());
			if (!file.exists()) {
				return file.getPath();
			}
			// Downloaded before: the file is taken as a new download's is.
			setSourceRealPath(file.getPath());
		}
		return sourceRealPath;
	}

	/** The downloaded file; a voice clip that came without its length (stored, or from the server's history) is measured from it. */
	public void setSourceRealPath(String sourceRealPath) {
		this.sourceRealPath = sourceRealPath;
		if (type == Type.VOICE && voiceLength == 0) {
			voiceLength = VoiceUtils.getVoiceLength(new File(sourceRealPath));
		}
	}

	/** The local file's URI; for a file downloaded to sourceRealPath, that file's. */
	public Uri getSourceUri() {
		if (sourceUri == null && sourceRealPath != null) {
			return Uri.fromFile(new File(sourceRealPath));
		}
		return sourceUri;
	}

	public void setSourceUri(Uri sourceUri) {
		this.sourceUri = sourceUri;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	/**
	 * The upload's progress in percent.
	 */
	public int getCurUploadLenght() {
		return curUploadLenght;
	}

	public void setCurUploadLenght(int curUploadLenght) {
		this.curUploadLenght = curUploadLenght;
	}

	/**
	 * What a long press copies: the text of a text message, null for any other.
	 */
	public String getCopyContent() {
		return type == Type.TXT ? textMessageBody : null;
	}
}

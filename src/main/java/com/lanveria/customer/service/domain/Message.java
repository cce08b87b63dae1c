/*
 * Holds one stored chat row as MessageDao reads and writes it: each field maps to one column of
 * MESSAGE. The full constructor takes the fields in the column order that MessageDao.readEntity
 * reads, id first and voiceLength last.
 */
package com.lanveria.customer.service.domain;

// Written by hand in the shape greenDAO generates.
/**
 * Entity mapped to table "MESSAGE": one stored chat message of the client whose key is in
 * "from" (type, direct and status hold the MqttMessage enums' ordinals).
 */
public class Message {

    /**
     * Null until the row is inserted; MessageDao.updateKeyAfterInsert then sets it to the new row
     * id, and a null id is bound as NULL so the AUTOINCREMENT column picks the value.
     */
    private Long id;
    private String from;
    /**
     * Primitive, so its column is NOT NULL and a new Message stores 0 unless set; the same holds
     * for direct, status, both times and voiceLength.
     */
    private int type;
    private int direct;
    private int status;
    private String body;
    private long msgTime;
    private long pullmsgTime;
    /**
     * May be null, as may from, body and uploadUrl; these are the columns MessageDao leaves
     * unbound when null.
     */
    private String localPath;
    private String uploadUrl;
    private int voiceLength;

    public Message() {
    }

    /**
     * The argument order must match column indexes 0 to 10, since readEntity passes cursor values
     * by position; swapping two arguments of the same type would still compile but would mix up
     * the fields.
     */
    public Message(Long id, String from, int type, int direct, int status, String body, long msgTime, long pullmsgTime, String localPath, String uploadUrl, int voiceLength) {
        this.id = id;
        this.from = from;
        this.type = type;
        this.direct = direct;
        this.status = status;
        this.body = body;
        this.msgTime = msgTime;
        this.pullmsgTime = pullmsgTime;
        this.localPath = localPath;
        this.uploadUrl = uploadUrl;
        this.voiceLength = voiceLength;
    }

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getPullmsgTime() {
        return pullmsgTime;
    }

    public void setPullmsgTime(long pullmsgTime) {
        this.pullmsgTime = pullmsgTime;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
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

}

package com.lanveria.customer.service.model;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * One appeal for lost chips: the user's form, and the server's reply in the history. Its game, client
 * and site ids, device type, agent and status are taken and not kept.
 */
public class AppealDomain implements Cloneable {

    private int id;
    private long lostMid;
    private String lostTime;
    private long lostChip;
    private String firstLoginTime;
    private String lastLoginTime;
    private String ip;
    private long lastChip;
    private long bank;
    private String reply;
    /** When it was filed, in seconds. */
    private long clock;
    /** The fields the agent flagged when rejecting it, comma-separated keys such as "lost_mid,ip". */
    private String errInfo;
    private boolean unread;

    public void setGid(String gid) {
    }

    public void setClientId(String clientId) {
    }

    public void setSiteId(String siteId) {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeviceType(int deviceType) {
    }

    public long getLostMid() {
        return lostMid;
    }

    public void setLostMid(long lostMid) {
        this.lostMid = lostMid;
    }

    public String getLostTime() {
        return lostTime;
    }

    public void setLostTime(String lostTime) {
        this.lostTime = lostTime;
    }

    public long getLostChip() {
        return lostChip;
    }

    public void setLostChip(long lostChip) {
        this.lostChip = lostChip;
    }

    public String getFirstLoginTime() {
        return firstLoginTime;
    }

    public void setFirstLoginTime(String firstLoginTime) {
        this.firstLoginTime = firstLoginTime;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getLastChip() {
        return lastChip;
    }

    public void setLastChip(long lastChip) {
        this.lastChip = lastChip;
    }

    public long getBank() {
        return bank;
    }

    public void setBank(long bank) {
        this.bank = bank;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public void setGmReplyGid(String gmReplyGid) {
    }

    public void setClock(long clock) {
        this.clock = clock;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    public void setStatus(String status) {
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean hasNewReply() {
        return unread;
    }

    /** The number the history shows for it. */
    public int getNumber() {
        return id;
    }

    /** The date it was filed, as the history shows it. */
    public String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(clock * 1000));
    }

    /** The flagged fields while it can be filed again, else "". */
    public String getReComplain() {
        return errInfo == null ? "" : errInfo;
    }

    /** Whether the agent flagged the field with this key (lost_mid, lost_time, ip, ...). */
    public boolean isErrorField(String key) {
        return Arrays.asList(getReComplain().split(",")).contains(key);
    }

    public AppealDomain copy() throws CloneNotSupportedException {
        return (AppealDomain) clone();
    }
}

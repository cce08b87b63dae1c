package com.lanveria.customer.service.model;

/** One appeal for lost chips: the user's form, and the server's reply in the history. */
public class AppealDomain {

    private String gid;
    private String clientId;
    private String siteId;
    private int id;
    private int deviceType;
    private long lostMid;
    private String lostTime;
    private long lostChip;
    private String firstLoginTime;
    private String lastLoginTime;
    private String ip;
    private long lastChip;
    private long bank;
    private String reply;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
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
}

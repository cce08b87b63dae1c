/*
 * Keeps one lazily created shared object. The game fills its fields through the setters, and
 * HuodongPopwindow reads it back as JSON for each call into the activity page. Fields keep their
 * last value until release() drops the shared reference. isInvited and toJson read them, so the
 * setters must run before the page call that should see them.
 */
package com.lanveria.entity.huodong;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game last told about the player's activity and room, for the activity page. One
 * instance until release().
 */
public class HuodongInfo {
    /**
     * Null until the first getInstance() and again after release().
     */
    private static HuodongInfo mInstance;

    private String huodongAc, huodongAuser, huodongUrl, roomName, attr, subKey, mid, ccGateOpen;
    private int gameScene, roomType, seatId;
    private long roomId, smallBlind, venueCosts, signMoney;

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized HuodongInfo getInstance() {
        if (mInstance == null) {
            mInstance = new HuodongInfo();
        }
        return mInstance;
    }

    /**
     * Drops everything held; the next getInstance() starts empty.
     */
    public void release() {
        // Only the static reference is cleared: a caller still holding this object keeps seeing
        // its old values, while getInstance() then builds a fresh one with every field unset.
        mInstance = null;
    }

    /**
     * The activity was opened from an invitation, which names its sub key.
     */
    public boolean isInvited() {
        // Both a null and an empty subKey count as not invited.
        return !TextUtils.isEmpty(subKey);
    }

    /**
     * Everything held, under the keys the game sends them with.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a string field never set is
            // missing from the result. Numeric fields always appear, as 0 when unset. subKey goes
            // out under the key "subkey".
            obj.put("ac", huodongAc).put("auser", huodongAuser).put("url", huodongUrl)
                    .put("gameScene", gameScene).put("roomId", roomId).put("roomType", roomType)
                    .put("roomName", roomName).put("smallBlind", smallBlind).put("venueCosts", venueCosts)
                    .put("seatId", seatId).put("attr", attr).put("subkey", subKey).put("mid", mid)
                    .put("ccGateOpen", ccGateOpen).put("signMoney", signMoney);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void setHuodongAc(String huodongAc) {
        this.huodongAc = huodongAc;
    }

    public void setHuodongAuser(String huodongAuser) {
        this.huodongAuser = huodongAuser;
    }

    public void setHuodongUrl(String huodongUrl) {
        this.huodongUrl = huodongUrl;
    }

    public void setGameScene(int gameScene) {
        this.gameScene = gameScene;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setSmallBlind(long smallBlind) {
        this.smallBlind = smallBlind;
    }

    public void setVenueCosts(long venueCosts) {
        this.venueCosts = venueCosts;
    }

    public void setSeatId(int seatId) {
        this.seatId = seatId;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public void setsubKey(String subKey) {
        this.subKey = subKey;
    }

    public void setInmid(String mid) {
        this.mid = mid;
    }

    public void setccgateOpen(String ccGateOpen) {
        this.ccGateOpen = ccGateOpen;
    }

    public void setSignMoney(long signMoney) {
        this.signMoney = signMoney;
    }
}

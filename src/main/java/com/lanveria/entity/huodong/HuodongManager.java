/*
 * Routes JSON messages, each passed as a (key, value) pair where only the value is read, into the
 * shared HuodongInfo singleton and the single popup held in Game.mGame.huodongPopwindow. Only
 * showHuodongPop and loginRoom create the popup. Every other handler leaves the popup alone while
 * that field is null, and logoutRoom, userSit and userStand then also skip updating HuodongInfo.
 * logoutHuodong destroys the popup, clears the field and releases HuodongInfo, so a creating call
 * must come again before the other handlers act. Parse errors are printed and the handler carries
 * on with whatever defaults remain.
 */
package com.lanveria.entity.huodong;

import com.lanveria.activity.Game;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuodongManager {

    /**
     * 显示服务器传过来的活动pop广告
     */
    public void showHuodongPop(String key, String value) {
        // These are the defaults used when parsing stops early. getString, getInt and getLong
        // throw on a missing key, so every field after the first missing one keeps its value from
        // here. For example, a payload without "acId" leaves bannerId, fromId and needShow at 0, 1
        // and -1, and subKey, mid and ccGateOpen at null.
        int bannerId = 0;
        long venueCosts = 0, smallBlind = 0, roomId = 0;
        int roomType = 0, seatId = 0, gameScene = 0, fromId = 1, needShow = -1;
        String url = null, ac = null, auser = null, roomName = null, attr = null, subKey = null, mid = null, ccGateOpen = null;
        try {
            JSONObject obj = new JSONObject(value);
            url = obj.getString("url");
            ac  =  obj.getString("ac");
            auser = obj.getString("auser");
            gameScene = obj.getInt("gameScene");
            roomId = obj.getLong("roomId");
            roomType = obj.getInt("roomType");
            smallBlind = obj.getLong("smallBlind");
            roomName = obj.getString("roomName");
            venueCosts = obj.getLong("venueCosts");
            attr = obj.getString("attr");
            seatId = obj.getInt("seatId");
            bannerId = obj.getInt("acId");
            fromId = obj.getInt("fromId");
            needShow = obj.getInt("needShow");//是否需要出层显示
            subKey = obj.getString("subkey");
            mid = obj.getString("mid");
            ccGateOpen = obj.getString("ccGateOpen");
            obj.optBoolean("isShowFrame",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // HuodongInfo is written even when parsing failed, so values from an earlier message are
        // overwritten with the defaults or nulls above.
        HuodongInfo.getInstance().setHuodongAc(ac);
        HuodongInfo.getInstance().setHuodongAuser(auser);
        HuodongInfo.getInstance().setHuodongUrl(url);
        HuodongInfo.getInstance().setGameScene(gameScene);
        HuodongInfo.getInstance().setRoomId(roomId);
        HuodongInfo.getInstance().setRoomType(roomType);
        HuodongInfo.getInstance().setRoomName(roomName);
        HuodongInfo.getInstance().setSmallBlind(smallBlind);
        HuodongInfo.getInstance().setVenueCosts(venueCosts);
        HuodongInfo.getInstance().setSeatId(seatId);
        HuodongInfo.getInstance().setAttr(attr);
        HuodongInfo.getInstance().setsubKey(subKey);
        HuodongInfo.getInstance().setInmid(mid);
        HuodongInfo.getInstance().setccgateOpen(ccGateOpen);
        boolean shouldShow = false;
        // Any needShow other than -1 counts as show, so 0 and 1 both give true. A payload that
        // lacks "needShow", or fails to parse before reaching it, keeps -1 and gives false.
        if(needShow ==-1){
            shouldShow = false;
        }else{
            shouldShow = true;
        }
        // The first message creates the popup and passes shouldShow to its constructor. Later
        // messages reuse it and act only when shouldShow is true: they call show(), set the ids,
        // then call openActivity(fromId). When the popup exists and shouldShow is false, only
        // HuodongInfo changes.
        if (Game.mGame.huodongPopwindow == null) {
            Game.mGame.huodongPopwindow = new HuodongPopwindow(Game.mGame, url, shouldShow);

            Game.mGame.huodongPopwindow.setBannerId(bannerId);
            Game.mGame.huodongPopwindow.setFromId(fromId);
            Game.mGame.huodongPopwindow.setSubKey(subKey);
        } else if (shouldShow) {
            Game.mGame.huodongPopwindow.show();
            Game.mGame.huodongPopwindow.setBannerId(bannerId);
            Game.mGame.huodongPopwindow.setFromId(fromId);
            Game.mGame.huodongPopwindow.setSubKey(subKey);
            Game.mGame.huodongPopwindow.openActivity(fromId);
        }
        // The popup is non-null here, because the branch above either found it or created it.
        if (HuodongInfo.getInstance().isInvited()) {
            Game.mGame.huodongPopwindow.reportInvite();
        }
    }

    /**
     * 登录房间
     */
    public void loginRoom(String key, String value) {
        // signMoney is read with optLong, so a missing key gives 0. It still stays 0 if any getter
        // before it throws.
        long venueCosts = 0, smallBlind = 0, roomId = 0, signMoney = 0;
        int roomType = 0;
        String url = null, ac = null, auser = null, roomName = null, attr = null;
        try {
            JSONObject obj = new JSONObject(value);
            url = obj.getString("url");
            ac  =  obj.getString("ac");
            auser = obj.getString("auser");
            roomId = obj.getLong("roomId");
            roomType = obj.getInt("roomType");
            smallBlind = obj.getLong("smallBlind");
            roomName = obj.getString("roomName");
            venueCosts = obj.getLong("venueCosts");
            attr = obj.getString("attr");
            signMoney = obj.optLong("signMoney",0);//活动盖帽值
            obj.optBoolean("isShowFrame",false);//是否默认打开
        } catch (Exception e) {
            e.printStackTrace();
        }
        HuodongInfo.getInstance().setHuodongAc(ac);
        HuodongInfo.getInstance().setHuodongAuser(auser);
        HuodongInfo.getInstance().setHuodongUrl(url);

        HuodongInfo.getInstance().setRoomId(roomId);
        HuodongInfo.getInstance().setRoomType(roomType);
        HuodongInfo.getInstance().setRoomName(roomName);
        HuodongInfo.getInstance().setSmallBlind(smallBlind);
        HuodongInfo.getInstance().setVenueCosts(venueCosts);
        // An empty attr is replaced by "{}", an empty JSON object. A null attr from a failed parse
        // is stored as null.
        if("".equals(attr))
        {
            attr = "{}";
        }
        HuodongInfo.getInstance().setAttr(attr);
        HuodongInfo.getInstance().setSignMoney(signMoney);
        // An existing popup is told to loginRoom(). Otherwise a hidden popup is created (show flag
        // false) with bannerId 0 and fromId 2, and loginRoom() is not called on it.
        if (Game.mGame.huodongPopwindow != null) {
            Game.mGame.huodongPopwindow.loginRoom();
        } else {
            Game.mGame.huodongPopwindow = new HuodongPopwindow(Game.mGame, url, false);
            Game.mGame.huodongPopwindow.setBannerId(0);
            Game.mGame.huodongPopwindow.setFromId(2);
        }
    }

    /**
     * 退出房间
     */
    public void logoutRoom(String key, String value) {
        long roomId = 0;

        try {
            JSONObject obj = new JSONObject(value);
            roomId = obj.getLong("roomId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // roomId is stored only when a popup exists; a failed parse stores 0.
        if (Game.mGame.huodongPopwindow != null) {
            HuodongInfo.getInstance().setRoomId(roomId);
            Game.mGame.huodongPopwindow.logoutRoom();
        }
    }

    /**
     * 用户sit
     */
    public void userSit(String key, String value) {
        long roomId = 0;
        int seatId = 0;
        try {
            JSONObject obj = new JSONObject(value);
            roomId = obj.getLong("roomId");
            seatId = obj.getInt("seatId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // HuodongInfo receives the room and seat before userSit() is called. With no popup,
        // neither value is stored.
        if (Game.mGame.huodongPopwindow != null) {
            HuodongInfo.getInstance().setRoomId(roomId);
            HuodongInfo.getInstance().setSeatId(seatId);
            Game.mGame.huodongPopwindow.userSit();
        }
    }

    /**
     * 用户stand up
     */
    public void userStand(String key, String value) {
        long roomId = 0;
        int seatId = 0;
        try {
            JSONObject obj = new JSONObject(value);
            roomId = obj.getLong("roomId");
            seatId = obj.getInt("seatId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same order as userSit applies: room and seat are set first, then userStand() is
        // called, and nothing is stored without a popup.
        if (Game.mGame.huodongPopwindow != null) {
            HuodongInfo.getInstance().setRoomId(roomId);
            HuodongInfo.getInstance().setSeatId(seatId);
            Game.mGame.huodongPopwindow.userStand();
        }
    }

    /**
     * 上传游戏结果
     */
    public void finalGameResult(String key, String value) {
        String gameResult = null;
        try {
            JSONObject obj = new JSONObject(value);
            gameResult = obj.getString("gameResult");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // gameResult reaches the popup as null when the key is missing or the JSON is malformed.
        if (Game.mGame.huodongPopwindow != null) {
            Game.mGame.huodongPopwindow.finalGameResult(gameResult);
        }
    }

    /**
     * 大喇叭的广播内容
     */
    public void loudspeakerPush(String key, String value) {
        String loudSpeaker = null;
        try {
            JSONObject obj = new JSONObject(value);
            loudSpeaker = obj.getString("loudSpeaker");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // loudSpeaker is forwarded as null when parsing fails.
        if (Game.mGame.huodongPopwindow != null) {
            Game.mGame.huodongPopwindow.loudspeakerPush(loudSpeaker);
        }
    }

    /**
     * 进入游戏
     */
    public void entryGame(String key, String value) {
        // The value string is forwarded as is, without being parsed here.
        if (Game.mGame.huodongPopwindow != null) {
            Game.mGame.huodongPopwindow.loginGame(value);
        }
    }

    /**
     * 摇骰子的下注的部分child
     */
    public void diceGame(String key, String value) {
        JSONArray betArea = null;
        JSONArray winArea = null;
        long mid = 0;
        long ante = 0;
        int playerCount = 0;
        int gameId = 0;
        try {
            JSONObject obj = new JSONObject(value);
            playerCount = obj.getInt("playerCount");
            ante = obj.getLong("ante");
            gameId = obj.getInt("gameID");
            mid = obj.getLong("mid");
            betArea = obj.getJSONArray("betArea");
            winArea = obj.getJSONArray("winArea");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both arrays are passed as JSON text through String.valueOf. An array that is missing, or
        // not reached because an earlier getter threw, is null and becomes the string "null".
        if (Game.mGame.huodongPopwindow != null) {
            Game.mGame.huodongPopwindow.diceGame(playerCount, ante, gameId, mid, String.valueOf(betArea), String.valueOf(winArea));
        }
    }

    /**
     * 转骰子的下注的部分child
     */
    public void slotsGame(String key, String value) {
        if (Game.mGame.huodongPopwindow != null) {
            Game.mGame.huodongPopwindow.slotsGame(value);
        }
    }

    /**
     * 上报松牌游戏战绩
     */
    public void spineappleGame(String key, String value) {
        JSONArray pokerInfo = null;
        String settleInfo = null;
        long mid = 0;
        long ante = 0;
        int playerCount = 0;
        int gameId = 0;
        try {
            JSONObject obj = new JSONObject(value);
            // Unlike diceGame, this uses the opt getters, so missing keys give 0 for the numbers,
            // a null pokerInfo (sent as "null") and an empty settleInfo. Only malformed JSON
            // reaches the catch.
            playerCount = obj.optInt("playerCount");
            ante = obj.optLong("ante");
            gameId = obj.optInt("gameID");
            mid = obj.optLong("mid");
            pokerInfo = obj.optJSONArray("pokerInfo");
            settleInfo = obj.optString("settleInfo");
        } catch (Exception e) {
            e.printStackTrace();
        }

            if (Game.mGame.huodongPopwindow != null) {
                Game.mGame.huodongPopwindow.spineappleGame(playerCount, ante, gameId, mid, String.valueOf(pokerInfo), settleInfo);
            }

    }

    /**
     * 登出活动 (注销, 再登录要重新init)
     */
    public void logoutHuodong(String key, String value) {
        // destroy() runs before the field is cleared. After this, only showHuodongPop or loginRoom
        // create a new popup.
        if (Game.mGame.huodongPopwindow != null) {
            Game.mGame.huodongPopwindow.destroy();
            Game.mGame.huodongPopwindow = null;
        }
        // HuodongInfo is released even when no popup existed.
        HuodongInfo.getInstance().release();
    }

    /**
     * 收到http返回数据
     */
    public void ccgateH5HttpCallback(String key, String value) {
        String h5_callbackId = null;
        String h5_data = null;
        String h5_result = null;
        try {
            JSONObject obj = new JSONObject(value);
            h5_callbackId = obj.getString("h5_callbackId");
            h5_data = obj.getString("h5_data");
            h5_result = obj.getString("h5_result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The id, data and result go to callBackTojs unchanged. Any of them at or after the first
        // missing key is null.
        if (Game.mGame.huodongPopwindow != null) {
            Game.mGame.huodongPopwindow.callBackTojs(h5_callbackId, h5_data, h5_result);
        }
    }
}

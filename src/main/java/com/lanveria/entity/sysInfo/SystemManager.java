/*
 * Handles three requests that each take an event name and a JSON parameter string: copying text to
 * the clipboard, closing the input editor, and switching the Game.mGame.sensorCallLua flag. The
 * copy runs on the UI thread and then fires CallLuaManager.callLuaEvent with the event name.
 * Closing the editor writes its result under the event name as both group and key, and the sensor
 * request only sets the flag.
 */
package com.lanveria.entity.sysInfo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;

import com.lanveria.activity.Game;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.utils.SoftInputUtil;
import com.lanveria.made.AppActivity;

import org.json.JSONObject;

/**
 * 系统相关操作
 */
public class SystemManager {

    /**
     * 剪切板功能
     * @param eventName
     * @param param
     */
    public void SystemCopy(final String eventName, final String param) {
        Game.mGame.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // If param is not JSON or has no content field, the exception is printed and an
                // empty string is still copied.
                String str = "";
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    str = jsonObject.getString("content");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Above API 11 this uses the ClipData clipboard; otherwise it uses the older
                // android.text ClipboardManager setText.
                if (Build.VERSION.SDK_INT > 11) {
                    ClipboardManager clip = (ClipboardManager) Game.mGame.getSystemService(Game.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText("lanveria", str);
                    clip.setPrimaryClip(data);
                } else {
                    android.text.ClipboardManager clip = (android.text.ClipboardManager) Game.mGame.getSystemService(Game.CLIPBOARD_SERVICE);
                    clip.setText(str);
                }
                // The event fires with an empty payload after the copy, even when parsing failed.
                CallLuaManager.callLuaEvent(eventName, "");
            }
        });
    }

    /**
     * 关闭键盘
     *
     * @param eventName
     * @param param
     */
    public void closeEditIme(String eventName, String param) {
        // The hidden edit dialog is dismissed first, then the string returned by closeIMEEdit is
        // stored under eventName.
        SoftInputUtil.dismissHiddenEditDialog();
        String result = AppActivity.closeIMEEdit();
        AppActivity.dict_set_string(eventName, eventName, result);
    }

    /**
     * 控制是否开启重力监听
     *
     * @param eventName
     * @param param
     */
    public void checkSensorEvent(String eventName, String param) {
        // A missing or unparsable openSensor leaves 0, so any value other than 1 turns the flag
        // off.
        int openSensor = 0;
        try {
            JSONObject data = new JSONObject(param);
            openSensor = data.getInt("openSensor");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (openSensor == 1) {//开启重力监听
            Game.mGame.sensorCallLua = true;
        } else {//关闭重力监听
            Game.mGame.sensorCallLua = false;
        }
    }

}

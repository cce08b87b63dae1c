/*
 * Bridges voice-chat requests that arrive as JSON parameter strings into the Speex voice layer,
 * and sends results back through a Lua callback. The instance methods parse their JSON, then write
 * settings such as room, server, user lists, autoplay and shielding into SpeexInfo, or change the
 * static recording state in SpeexManager. Recording starts and stops only while CMD_Speex reports
 * a successful server login. Playback keeps one shared AudioTrack in SpeexInfo and a per-key state
 * in mKeyStateMap. The static helpers build a map tagged with an "action" code (1 history, 2
 * toast, 3 connect, 4 error) and hand it to callLua.
 */
package com.lanveria.entity.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.sysInfo.PermissionManager;
import com.lanveria.entity.voice.socket.speex.CMD_Speex;
import com.lanveria.entity.voice.socket.speex.DataPacket_Speex;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

public class VoiceManager
{
	/**
	 * Used as both the group and the key when the JSON result is stored before LUA_RESPOND_FUNC is
	 * called.
	 */
	public final static String LUA_RESPOND_GROUP = "socket_voice_group";
	public final static String LUA_RESPOND_FUNC = "socket_voice_response";
	/**
	 * If the JSON is malformed or a key is missing, fields read before the failure keep their
	 * parsed values and the rest stay 0 or "", and all six are still stored in SpeexInfo. Login
	 * runs only when a speexManager already exists, with init before sendLogin_speex.
	 */
	public void openSpeex(String mkey, String jsonParamStr)
	{
        int gameId = 0;
        long mid = 0;
        int roomId = 0;
        String nick = "";
        String ip = "";
        int port = 0;
        try
        {
            JSONObject jsonobj = new JSONObject(jsonParamStr);
            gameId = jsonobj.getInt("gameId");
            mid = jsonobj.getLong("mid");
            roomId = jsonobj.getInt("roomId");
            nick = jsonobj.getString("nick");
            ip = jsonobj.getString("ip");
            port = jsonobj.getInt("port");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        SpeexInfo.setRoomId(roomId);
        SpeexInfo.setGameID(gameId);
        SpeexInfo.setMid(mid);
        SpeexInfo.setMnick(nick);
        SpeexInfo.setIp(ip);
        SpeexInfo.setPort(port);
        
		if (SpeexInfo.speexManager != null)
		{
			SpeexInfo.speexManager.init();
			SpeexInfo.speexManager.sendLogin_speex();
		}		
	}	
	
	/**
     * 开始录音
     */
	public void startRecord(String mkey, String jsonParamStr)
	{
		String uids = "";
        try
        {
            JSONObject jsonobj = new JSONObject(jsonParamStr);
            uids = jsonobj.getString("uids");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        (PermissionManager.getInstance()).checkAudioPermissions();
        
        // uids is a comma-separated list, e.g. "12,34" gives [12, 34]; each token goes through
        // Integer.valueOf. An empty or missing value stores an empty list.
        ArrayList<Integer> userIDs = new ArrayList<Integer>();
        if (null != uids && !uids.equals(""))
        {
        	String[] ids = uids.split(",");
        	for (int k = 0; k < ids.length; k++)
        	{
        		userIDs.add(Integer.valueOf(ids[k]));
        	}      	
        }
        SpeexInfo.setUserIDs(userIDs);

		// Stamped on every call, even when the state check below blocks the recording.
		SpeexManager.newClickTime = System.currentTimeMillis();		
		
		Log.i("voice", "startRecord - " + SpeexManager.getVoiceState() + ", state = " + CMD_Speex.voiceServerState + ", uids = " + uids);
		// A recording starts only when the voice state is none of 1, 2 or 4101. If logged in, the
		// speak state becomes 4098, sending is switched on and the start time is kept; otherwise
		// toast type 1 goes back through callLua.
		if (SpeexManager.getVoiceState() != 1 
        	&& SpeexManager.getVoiceState() != 2
        	&& SpeexManager.getVoiceState() != 4101)
		{
			if (CMD_Speex.voiceServerState == DataPacket_Speex.SERVER_CMD_LOGIN_SUCCESS)
            {
                SpeexManager.voiceSpeakState = 4098;
                SpeexManager.isSendSpeexIng = true;
                SpeexInfo.setStartRecordTime(System.currentTimeMillis());
            }
			else
			{
				showToast(1);
			}	
		}
	}
	
	/**
     * 停止录音
     */
    public void recordOver(String mkey, String jsonParamStr)
    {
		Log.i("voice", "recordOver - " + SpeexManager.getVoiceState() + ", vo - " + CMD_Speex.voiceServerState);
		// The end of a recording is recorded only while logged in. The state-4 check runs second,
		// so it overrides the speak state to 4104.
		if (CMD_Speex.voiceServerState == DataPacket_Speex.SERVER_CMD_LOGIN_SUCCESS)
        {
            SpeexManager.voiceSpeakState = 4101;
            SpeexManager.isSendSpeexIng = false;
            SpeexInfo.setEndRecordTime(System.currentTimeMillis());
        }
		if (SpeexManager.getVoiceState() == 4)
		{
			SpeexManager.voiceSpeakState = 4104;
		}
		SpeexManager.lastClickTime = System.currentTimeMillis();
    }
    
    public void startPlay(String mkey, String jsonParamStr)
    {
    	// mtype 0 resets the speak state as recordOver does, without the time stamps. 3 stops and
    	// releases the current track and marks the key 3. Any other value toggles or starts
    	// playback.
    	String mKey = ""; //语音标识
    	int mtype = 0; //0:停止播放
		try
        {
            JSONObject jsonobj = new JSONObject(jsonParamStr);
            mKey = jsonobj.getString("mKey");
	        mtype = jsonobj.getInt("mtype");               
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		
		Log.i("voice", "startPlay type = " + mtype + " , mKey = " + mKey);
		
		if (mtype == 0)
		{
			if (CMD_Speex.voiceServerState == DataPacket_Speex.SERVER_CMD_LOGIN_SUCCESS)
            {
                SpeexManager.voiceSpeakState = 4101;
            }
			if (SpeexManager.getVoiceState() == 4)
			{
				SpeexManager.voiceSpeakState = 4104;
			}
		}			
		else if (mtype == 3)
		{
			if (SpeexInfo.track != null)
			{
				SpeexInfo.speexManager.mKeyStateMap.put(mKey, 3);  //标识播放状态
				SpeexInfo.track.stop();
            	SpeexInfo.track.release();
			}    			
		}
		else
		{
			// Replaying the last key acts as a toggle: playing becomes paused (state 2), paused
			// becomes playing (state 1). Both cases return without building a new track.
			if (mKey.equals(SpeexInfo.lastPlayKey))
            {
                if (SpeexInfo.track != null && SpeexInfo.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                {
                	SpeexInfo.speexManager.mKeyStateMap.put(mKey, 2);
                    SpeexInfo.track.pause();
                    return;
                }
                if (SpeexInfo.track != null && SpeexInfo.track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
                {
                	SpeexInfo.speexManager.mKeyStateMap.put(mKey, 1);
                    SpeexInfo.track.play();
                    return;
                }
            }
            SpeexInfo.speexManager.mKeyStateMap.put(mKey, 1);
            // Any track that is not already stopped is stopped and released before a new one
            // replaces it.
            if (SpeexInfo.track != null && SpeexInfo.track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
            {
            	SpeexInfo.track.stop();
            	SpeexInfo.track.release();
            }
            byte[] data = SpeexInfo.speexManager.getmKeyToUserVoice().get(mKey).getSzCentent(mKey);        
            int mode = AudioTrack.MODE_STATIC;
            // The buffer is the larger of the platform minimum and the clip, so the static track
            // holds the whole clip. For example, a 16000-byte clip (one second of 8000 two-byte
            // samples) gets a 16000-byte buffer.
            int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (data != null && minSize <= data.length)
            {
            	minSize = data.length;
            }
            // In MODE_STATIC all data is written once before play(). With null data the track is
            // still created but never played, and lastPlayKey is still set.
            SpeexInfo.track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, mode);
            if (data != null)
            {
            	SpeexInfo.track.write(data, 0, data.length);
                SpeexInfo.track.play();
            }
            SpeexInfo.lastPlayKey = mKey;           
		}    		
    }
	/**
	 * 退出语音
	 */
	public void logoutSpeex(String mkey, String jsonParamStr)
	{      
		if (SpeexInfo.speexManager != null)
		{
			SpeexInfo.speexManager.logout();
		}
	}
	
	/**
	 * 完全退出
	 */
	public void exitSpeex(String mkey, String jsonParamStr)
	{
		if (SpeexInfo.speexManager != null)
		{
			SpeexInfo.speexManager.voiceExit();
		}
	}
	
	/**
	 * 设置自动播放模式
	 */
	public void setAutoPlay(String mkey, String jsonParamStr)
	{
        // A failed parse leaves 1, so autoplay is switched on. Any value other than 1, not only 0,
        // switches it off.
        int auto = 1; // 1:自动播放, 0:手动点击播放
        try
        {
            JSONObject jsonobj = new JSONObject(jsonParamStr);
            auto = jsonobj.getInt("auto");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        if (auto == 1)
        {
        	SpeexInfo.setAutoPlay(true);
        }
        else
        {
        	SpeexInfo.setAutoPlay(false);
        }
	}
	
	public void setShielding(String mkey, String jsonParamStr)
	{
		int mtype = 0;
		try
        {
            JSONObject jsonobj = new JSONObject(jsonParamStr);
            mtype = jsonobj.getInt("mtype");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		// Passed through unchanged; a failed parse passes 0.
		SpeexInfo.setShield(mtype);
	}
	
	public void updateUids(String mkey, String jsonParamStr)
	{
		String uids = "", plays = "";
    	Log.d("voicelog",jsonParamStr);
        try
        {
            // Both keys are read in order, so a missing "playIds" keeps the parsed uids and leaves
            // plays as "". Both strings are split like startRecord's list.
            JSONObject jsonobj = new JSONObject(jsonParamStr);
            uids = jsonobj.getString("uids");
            plays = jsonobj.getString("playIds");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        ArrayList<Integer> userIDs = new ArrayList<Integer>();
        if (null != uids && !uids.equals(""))
        {
        	String[] ids = uids.split(",");
        	for (int k = 0; k < ids.length; k++)
        	{
        		userIDs.add(Integer.valueOf(ids[k]));
        	}       	
        }
        
        ArrayList<Integer> playIDs = new ArrayList<Integer>();
        if (null != plays && !plays.equals(""))
        {
        	String[] ids = plays.split(",");
        	for (int k = 0; k < ids.length; k++)
        	{
        		playIDs.add(Integer.valueOf(ids[k]));
        	}       	
        }
        
        SpeexInfo.setPlayIDs(playIDs);        
        SpeexInfo.setUserIDs(userIDs);
	}
	
	/**
	 * 清理语音缓存文件夹
	 */
	public void initVoiceDir(String mkey, String jsonParamStr)
	{
		// Runs on a background thread and deletes the whole voice temp folder once
		// SDTools.getDirSize reports more than 60. The UI callbacks do nothing.
		ThreadTask.start(null, null, false, new OnThreadTask()
		{
			@Override
			public void onUIBackPressed() {}
			
			@Override
			public void onThreadRun()
			{
				File file = new File(SDTools.getTempPath() + File.separator + "voice"); 				
				if (SDTools.getDirSize(file) > 60)
    			{
					SDTools.deleteDir(file);
    			}
			}
			
			@Override
			public void onAfterUIRun() {}
		});
	}
	
	// 通知语音错误
    public static void sendAudioError()
    {
		TreeMap<String, Object> tm = new TreeMap<String, Object>();
		tm.put("action", 4);
		callLua(tm);
    }
	
	public static void connectSocket(int connect)
	{
		TreeMap<String, Object> tm = new TreeMap<String, Object>();
		tm.put("connect", connect);
		tm.put("action", 3);
		callLua(tm);
	}
	
	// 统一显示toast
	public static void showToast(int msgType)
	{
		TreeMap<String, Object> tm = new TreeMap<String, Object>();
		tm.put("msgType", msgType);
		tm.put("action", 2);
		callLua(tm);
	}

    public static void addVoiceToHistory(int userId, String mKey, short nPlayTime, int nPlayState)
    {
    	Log.i("voice", "addVoiceToHistory uid = " + userId + ", mKey = " + mKey);
    	TreeMap<String, Object> tm = new TreeMap<String, Object>();
    	tm.put("uid", userId);
    	tm.put("mKey", mKey);
    	// nPlayTime is sent under "nSec" and nPlayState under "isPlay".
    	tm.put("nSec", nPlayTime);
    	tm.put("isPlay", nPlayState);
    	tm.put("action", 1);
		callLua(tm);
    }
    
    /**
     * A null map is replaced by an empty one. The JSON string is built on the calling thread and
     * captured as final. On the Lua thread it is stored before call_lua, so it is in place when
     * the function runs.
     */
    public static void callLua(TreeMap<String, Object> data)
    {
    	if (data == null)
    	{
    		data = new TreeMap<String, Object>();
    	}
    	
    	final String result = new JsonUtil(data).toString();
    	AppActivity.mActivity.runOnLuaThread(new Runnable()
		{
			public void run()
			{
				AppActivity.dict_set_string(LUA_RESPOND_GROUP, LUA_RESPOND_GROUP,result);
				Log.i("voice", "************************** voice callLua result = " + result);
				AppActivity.call_lua(LUA_RESPOND_FUNC);
			}
		});   
    }
	
}

package com.lanveria.entity.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanveria.entity.voice.socket.base.AbstractDataPacket;
import com.lanveria.entity.voice.socket.base.SocketBase;
import com.lanveria.entity.voice.socket.speex.CMD_Speex;
import com.lanveria.entity.voice.socket.speex.DataPacket_Speex;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;

import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The voice chat client. It keeps the connection to the voice server of SpeexInfo (login,
 * heartbeat, logout), records while Lua has the user speak (voiceSpeakState 4098), encoding with
 * Speex as it goes, and when speaking ends sends the clip to the chosen users (4101) or drops it
 * (4104). It keeps the clips the server relays, tells Lua of each and, with auto play on, plays
 * it. All writes to the server go through one sender thread; a reader thread takes what comes.
 */
public class SpeexManager extends SocketBase
{
	private static final String TAG = "SpeexManager";
	private static final int SAMPLE_RATE = 8000;
	// Narrowband at quality 8: a 38-byte frame for each 20 ms.
	private static final int QUALITY = 8;
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int HEART_INTERVAL = 10000;
	// A packet gives its length in 16 bits, so a clip stops growing at about 30 s.
	private static final int MAX_CLIP = 60000;

	public static long newClickTime;
	public static long lastClickTime;
	/** What Lua asks of the recorder: 4098 speak, 4101 stop and send, 4104 stop and drop. */
	public static volatile int voiceSpeakState;
	public static volatile boolean isSendSpeexIng;
	/** The recorder: 0 idle, 1 recording, 2 sending, 4 the microphone failed. */
	private static volatile int recordState;

	public Map<String, Integer> mKeyStateMap = new ConcurrentHashMap<String, Integer>();
	private final Map<String, UserVoiceDesc> mKeyToUserVoice = new ConcurrentHashMap<String, UserVoiceDesc>();
	private ScheduledExecutorService mSender;
	private volatile Thread mRecorder;
	private volatile Thread mReader;

	public static int getVoiceState()
	{
		return recordState;
	}

	public Map<String, UserVoiceDesc> getmKeyToUserVoice()
	{
		return mKeyToUserVoice;
	}

	/**
	 * Starts the sender with its heartbeat and the recorder, once until voiceExit.
	 */
	public synchronized void init()
	{
		if (mSender != null)
		{
			return;
		}
		mSender = Executors.newSingleThreadScheduledExecutor();
		mSender.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				if (CMD_Speex.voiceServerState == DataPacket_Speex.SERVER_CMD_LOGIN_SUCCESS)
				{
					write(DataPacket_Speex.allocPacket().writeHeartPacket());
				}
			}
		}, HEART_INTERVAL, HEART_INTERVAL, TimeUnit.MILLISECONDS);
		mRecorder = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				recordLoop();
			}
		}, "speex-record");
		mRecorder.start();
	}

	/**
	 * (Re)connects to the voice server and logs in; Lua learns whether the connection was made,
	 * and the server's answer sets CMD_Speex.voiceServerState.
	 */
	public synchronized void sendLogin_speex()
	{
		mSender.execute(new Runnable()
		{
			@Override
			public void run()
			{
				closeSocket();
				CMD_Speex.voiceServerState = 0;
				if (!openSocket(SpeexInfo.getIp(), SpeexInfo.getPort(), CONNECT_TIMEOUT, 0))
				{
					VoiceManager.connectSocket(0);
					return;
				}
				VoiceManager.connectSocket(1);
				write(DataPacket_Speex.allocPacket().writeLogin(SpeexInfo.getMid(), SpeexInfo.getRoomId(),
						SpeexInfo.getGameID(), SpeexInfo.getMnick()));
				mReader = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						read();
					}
				}, "speex-read");
				mReader.start();
			}
		});
	}

	/**
	 * Tells the server the user leaves and closes the connection.
	 */
	public synchronized void logout()
	{
		if (mSender == null)
		{
			return;
		}
		mSender.execute(new Runnable()
		{
			@Override
			public void run()
			{
				write(DataPacket_Speex.allocPacket().writeEnd(DataPacket_Speex.CLIENT_CMD_LOGOUT));
				closeSocket();
				CMD_Speex.voiceServerState = 0;
			}
		});
	}

	/**
	 * Logs out, drops a clip being recorded, stops the threads and the player and forgets the clips.
	 */
	public synchronized void voiceExit()
	{
		logout();
		if (mSender != null)
		{
			mSender.shutdown();
		}
		mSender = null;
		mRecorder = null;
		voiceSpeakState = 4104;
		if (SpeexInfo.track != null)
		{
			SpeexInfo.track.release();
			SpeexInfo.track = null;
		}
		SpeexInfo.lastPlayKey = null;
		mKeyStateMap.clear();
		mKeyToUserVoice.clear();
	}

	private synchronized void send(final AbstractDataPacket packet)
	{
		if (mSender != null)
		{
			mSender.execute(new Runnable()
			{
				@Override
				public void run()
				{
					write(packet);
				}
			});
		}
	}

	private void write(AbstractDataPacket packet)
	{
		try
		{
			if (canUse())
			{
				write(packet.getBuffer(), packet.getLength());
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "send", e);
		}
	}

	private void read()
	{
		DataPacket_Speex packet = DataPacket_Speex.allocPacket();
		byte[] head = new byte[packet.getHeaderLength()];
		while (readBytes(head, 0, head.length, 0) == 1)
		{
			packet.Recycle();
			packet.parseHeader(head);
			if (packet.getBodyLength() < 0 || readBytes(packet.getBuffer(), head.length, packet.getBodyLength(), 0) != 1)
			{
				break;
			}
			packet.decodePacket();
			if (packet.isServerLoginSuccessCommand())
			{
				CMD_Speex.voiceServerState = packet.getCmd();
			}
			else if (packet.getCmd() == DataPacket_Speex.SERVER_CMD_VOICE && !packet.isEOP())
			{
				receive(packet);
			}
		}
		if (mReader == Thread.currentThread())
		{
			CMD_Speex.voiceServerState = 0;
		}
	}

	private void receive(DataPacket_Speex packet)
	{
		if (SpeexInfo.getShield() != 0)
		{
			return;
		}
		int uid = (int) packet.mid;
		final String mKey = uid + "_" + packet.time;
		UserVoiceDesc desc = new UserVoiceDesc(uid);
		try
		{
			desc.setSzCentent(mKey, packet.data);
		}
		catch (IOException e)
		{
			Log.e(TAG, "keep clip " + mKey, e);
			return;
		}
		mKeyToUserVoice.put(mKey, desc);
		mKeyStateMap.put(mKey, 0);
		boolean play = SpeexInfo.isAutoPlay() && SpeexInfo.getPlayIDs().contains(uid);
		VoiceManager.addVoiceToHistory(uid, mKey, packet.secs, play ? 1 : 0);
		if (play)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					new VoiceManager().startPlay(mKey, "{\"mKey\":\"" + mKey + "\",\"mtype\":1}");
				}
			});
		}
	}

	private void recordLoop()
	{
		while (mRecorder == Thread.currentThread())
		{
			if (voiceSpeakState != 4098)
			{
				recordState = 0;
			}
			else if (recordState == 0)
			{
				record();
			}
			sleep();
		}
	}

	private void record()
	{
		recordState = 1;
		ByteArrayOutputStream clip = new ByteArrayOutputStream();
		int frames = recordClip(clip);
		if (frames < 0)
		{
			recordState = 4;
			VoiceManager.sendAudioError();
			return;
		}
		while (voiceSpeakState == 4098)
		{
			sleep();
		}
		if (voiceSpeakState == 4101 && frames > 0)
		{
			recordState = 2;
			short secs = (short) Math.max(1, (frames + 25) / 50);
			send(DataPacket_Speex.allocPacket().writeVoice(DataPacket_Speex.CLIENT_CMD_VOICE, SpeexInfo.getMid(),
					SpeexInfo.getStartRecordTime(), secs, SpeexInfo.getUserIDs(), clip.toByteArray()));
		}
		recordState = 0;
	}

	/**
	 * Records and encodes 20 ms frames while the user speaks and the clip has room; gives the
	 * number of frames, or -1 when the microphone fails.
	 */
	private int recordClip(ByteArrayOutputStream clip)
	{
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		try
		{
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
			{
				return -1;
			}
			recorder.startRecording();
			SpeexEncoder encoder = new SpeexEncoder();
			encoder.init(0, QUALITY, SAMPLE_RATE, 1);
			byte[] pcm = new byte[encoder.getFrameSize() * 2];
			byte[] frame = new byte[pcm.length];
			int frames = 0;
			for (; voiceSpeakState == 4098 && clip.size() < MAX_CLIP; frames++)
			{
				for (int n = 0; n < pcm.length; )
				{
					int read = recorder.read(pcm, n, pcm.length - n);
					if (read <= 0)
					{
						return -1;
					}
					n += read;
				}
				encoder.processData(pcm, 0, pcm.length);
				int length = encoder.getProcessedData(frame, 0);
				clip.write(length);
				clip.write(frame, 0, length);
			}
			return frames;
		}
		finally
		{
			recorder.release();
		}
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}

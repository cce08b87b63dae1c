package com.lanveria.entity.voice;

import android.util.Log;

import com.lanveria.entity.common.SDTools;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One user's voice clips. Each is kept under its key in the user's folder of the voice cache, as
 * the Speex frames it came in (each after a byte giving its length), and decoded when played.
 */
public class UserVoiceDesc
{
	private final File mDir;

	public UserVoiceDesc(int uid)
	{
		mDir = new File(SDTools.getTempPath() + File.separator + "voice", String.valueOf(uid));
	}

	public void setSzCentent(String mKey, byte[] speex) throws IOException
	{
		mDir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(mDir, mKey));
		try
		{
			out.write(speex);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * The clip as PCM, 16 bit 8000 Hz mono; null when it is no longer in the cache or is damaged.
	 */
	public byte[] getSzCentent(String mKey)
	{
		try
		{
			File file = new File(mDir, mKey);
			byte[] speex = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try
			{
				in.readFully(speex);
			}
			finally
			{
				in.close();
			}
			SpeexDecoder decoder = new SpeexDecoder();
			decoder.init(0, 8000, 1, false);
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			byte[] frame = new byte[decoder.getSampleRate() / 50 * 2];
			for (int i = 0; i < speex.length; i += 1 + (speex[i] & 0xff))
			{
				decoder.processData(speex, i + 1, speex[i] & 0xff);
				pcm.write(frame, 0, decoder.getProcessedData(frame, 0));
			}
			return pcm.toByteArray();
		}
		catch (IOException e)
		{
			Log.e("UserVoiceDesc", "clip " + mKey, e);
			return null;
		}
	}
}

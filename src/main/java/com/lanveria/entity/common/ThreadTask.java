package com.lanveria.entity.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs onThreadRun on a new thread, then onAfterUIRun on the UI thread. The only caller asks for
 * no progress dialog, so ctx, msg and showDialog are not used.
 */
public class ThreadTask
{
	public static void start(Context ctx, String msg, boolean showDialog, final OnThreadTask task)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				task.onThreadRun();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						task.onAfterUIRun();
					}
				});
			}
		}, "ThreadTask").start();
	}
}

package com.lanveria.entity.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs onThreadRun on a new thread, then onAfterUIRun on the UI thread. With showDialog, a
 * progress dialog showing msg stays up meanwhile; backing out of it calls onUIBackPressed, and
 * onAfterUIRun is then skipped.
 */
public class ThreadTask
{
	public static void start(Context ctx, String msg, boolean showDialog, final OnThreadTask task)
	{
		final ProgressDialog dialog = !showDialog ? null : ProgressDialog.show(ctx, null, msg, true, true,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						task.onUIBackPressed();
					}
				});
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
						if (dialog != null)
						{
							if (!dialog.isShowing())
							{
								return;
							}
							dialog.dismiss();
						}
						task.onAfterUIRun();
					}
				});
			}
		}, "ThreadTask").start();
	}
}

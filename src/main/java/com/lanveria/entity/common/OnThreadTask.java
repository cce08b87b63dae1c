package com.lanveria.entity.common;

/**
 * The parts of a ThreadTask: the background work, what follows it on the UI thread, and what to
 * do when the user backs out of a dialog (ThreadTask shows none).
 */
public interface OnThreadTask
{
	void onThreadRun();

	void onAfterUIRun();

	void onUIBackPressed();
}

/*
 * An Android Handler that forwards every message to the activity's onEngineMessage together with
 * the last EditField given to setListener, which may be null.
 */
package com.cyvetra.engine.core;

import android.os.Handler;
import android.os.Message;

import com.cyvetra.engine.widget.EditField;

public final class MessageHandler extends Handler
{
	public MessageHandler(MainActivity activity)
	{
		super();
		this.activity = activity;
	}
	public final void setListener(EditField listener)
	{
		this.listener = listener;
	}
	@Override
	public final void handleMessage(Message msg)
	{
		this.activity.onEngineMessage(msg, listener);
	}
	EditField listener;
	final MainActivity activity;
}

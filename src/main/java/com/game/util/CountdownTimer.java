/*
 * Reports whether a millisecond span, counted from construction, has passed, and latches as
 * expired once it has or once finish is called.
 */
package com.game.util;

public final class CountdownTimer
{
	private boolean finished;
	private String label;

	/** 等待时间长度（毫秒） */
	private int durationMs;
	/** 等待开始时间 */
	private long startTime;

	/**
	 * 构建一个倒计时等待对象
	 * 
	 * @param label
	 * @param ms 等待时间（毫秒）
	 */
	public CountdownTimer(String label, int ms)
	{
		this.finished = false;
		this.label = label;
		this.durationMs = ms;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * 手动立即完成等带，将导致isExpired永远返回true
	 */
	public final void finish()
	{
		finished = true;
	}

	/**
	 * 当等待时间到了返回true；一旦返回true，后续都将返回true
	 */
	public final boolean isExpired()
	{
		if (finished)
		{
			return true;
		}
		else if (System.currentTimeMillis() >= startTime + durationMs)
		{
			finished = true;
		}
		return finished;
	}
}

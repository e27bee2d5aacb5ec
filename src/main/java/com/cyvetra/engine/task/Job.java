/*
 * Holds the scheduling state of one Task registration: id, creation time, delay, interval,
 * timeout, remaining repeats and last run time. TaskWorker reads these each cycle, and it updates
 * the repeat count and last run time just before it calls execute.
 */
package com.cyvetra.engine.task;

public final class Job {
	// 任务
	private Task task;

	// 任务ID
	private int id;

	// 任务创建时间
	private long createdTime;

	// 任务延迟多久执行。
	private long delay;

	// 隔多久执行一次。
	private long interval;

	// 任务超时时间
	private long timeout;

	// 重复循环多少次，-1为无限循环
	private int repeatCount;

	// 任务最后一次执行时间
	private long lastRunTime;

	/**
	 * Delay and timeout are measured from createdTime. Timeout and lastRunTime start at -1, so no
	 * timeout applies. The first interval check also passes, because now minus -1 exceeds any
	 * realistic interval.
	 */
	public Job(Task task, int id, long delay, long interval, int repeatCount) {
		this.task = task;
		this.id = id;
		createdTime = System.currentTimeMillis();
		this.delay = delay;
		this.interval = interval;
		timeout = -1;
		this.repeatCount = repeatCount;
		lastRunTime = -1;
	}

	public final Task getTask() {
		return task;
	}

	public final void setRepeatCount(int i) {
		repeatCount = i;
	}

	public final void setLastRunTime(long t) {
		lastRunTime = t;
	}

	public final int getId() {
		return id;
	}

	public final long getCreatedTime() {
		return createdTime;
	}

	public final long getDelay() {
		return delay;
	}

	public final long getInterval() {
		return interval;
	}

	public final long getTimeout() {
		return timeout;
	}

	public final int getRepeatCount() {
		return repeatCount;
	}

	public final long getLastRunTime() {
		return lastRunTime;
	}

}

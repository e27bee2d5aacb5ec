/*
 * Runs registered Tasks on whichever thread calls run, in cycles of at least 40 ms. The schedule
 * methods append Jobs to a list that is locked on itself. Each cycle walks that list by
 * currentIndex, skips jobs whose delay or interval has not elapsed, removes those with no repeats
 * left and executes the rest. start must precede run, because run loops only while running is set.
 * pause, resume and stop meet the loop on this object's monitor.
 */
package com.cyvetra.engine.task;

import com.cyvetra.util.AppLog;

import java.util.LinkedList;

public final class TaskWorker implements Runnable {
	// 工作线程实例
	public static final TaskWorker instance = new TaskWorker("incWorker");

	public static Object lock = new Object();

	// 运行标志
	private volatile boolean running = false;

	// 暂停标志
	private volatile boolean paused = true;

	// 上次循环耗时
	private long cycleTime;

	// 系统运行次数
	public int tickCount = 0;

	// 任务列表
	private final LinkedList jobs = new LinkedList();

	// 记录当前处理的任务索引
	private int currentIndex = -1;

	// 工作线程名称
	private final String name;

	private TaskWorker(String name) {
		this.name = name;
	}

	/**
	 * There is no duplicate check, so one task and id can hold several jobs; removeJob then
	 * removes all of them.
	 */
	private void addJob(Task task, int id, long delay, long interval,
			int repeatCount) {
		synchronized (jobs) {
			Job job;

			job = new Job(task, id, delay, interval, repeatCount);
			jobs.add(job);
		}
	}

	private Job findJobByTask(Task task) {
		synchronized (jobs) {
			int i;
			Job job;

			for (i = 0; i < jobs.size(); i++) {
				job = (Job) jobs.get(i);
				if (job.getTask() == task) {
					return job;
				}
			}

			return null;
		}
	}

	private Job findJobById(Task task, int id) {
		synchronized (jobs) {
			int i;
			Job job;

			for (i = 0; i < jobs.size(); i++) {
				job = (Job) jobs.get(i);
				if (job.getTask() == task && job.getId() == id) {
					return job;
				}
			}
		}
		return null;
	}

	/**
	 * Called from run only. It removes the job at currentIndex and steps the index back one, so
	 * the caller's next increment lands on the job that shifted into this slot. onRemoved fires
	 * while the list is still locked.
	 */
	private void removeCurrentJob(Task task) {
		synchronized (jobs) {
			Job job;
			job = (Job) jobs.get(currentIndex);
			jobs.remove(job);
			currentIndex--;
			task.onRemoved(job.getId());
		}
	}

	public final long getCycleTime() {
		return cycleTime;
	}

	/**
	 * No delay, no interval and a repeat count of -1: the job runs every cycle until execute
	 * returns true or it is removed.
	 */
	public final void schedule(Task task, int id) {
		scheduleWithDelay(task, id, -1);
	}

	public final void scheduleWithDelay(Task task, int id, long delay) {
		scheduleWithInterval(task, id, delay, -1);
	}

	/**
	 * Runs repeatCount times, the first as soon as the walk reaches it. With 2, it runs, runs
	 * again after the interval, then finds 0 on its next due check and is removed.
	 */
	public final void scheduleWithRepeat(Task task, int id, long interval,
			int repeatCount) {
		addJob(task, id, 0, interval, repeatCount);
	}

	public final void scheduleWithInterval(Task task, int id, long delay,
			long interval) {
		addJob(task, id, delay, interval, -1);
	}

	/**
	 * Loops until no job of this task remains. When a removed job sat at or before currentIndex,
	 * the index moves back, so a running pass continues with the job that followed it.
	 */
	public final boolean removeTask(Task task) {
		synchronized (jobs) {
			int i;
			Job job;
			boolean result;

			result = false;
			do {
				job = findJobByTask(task);
				if (job != null) {
					i = jobs.indexOf(job);
					jobs.remove(job);
					task.onRemoved(job.getId());
					if (i <= currentIndex) {
						currentIndex--;
					}
					result = true;
				}
			} while (job != null);

			return result;
		}
	}

	/**
	 * Does nothing while running is set. Otherwise it calls onRemoved for every job's task, then
	 * empties the list.
	 */
	public final void clear() {
		if (!running) {
			synchronized (jobs) {
				int size;
				size = jobs.size();
				Job job;
				for (int i = 0; i < size; i++) {
					job = (Job) jobs.get(i);
					job.getTask().onRemoved(job.getId());
				}
				jobs.clear();
			}
		}
	}

	public final void scheduleDelayedInterval(Task task, int id, long delay,
			long interval) {
		addJob(task, id, delay, interval, -1);
	}

	public final boolean hasTask(Task task) {
		return findJobByTask(task) != null;
	}

	public final boolean removeJob(Task task, int id) {
		synchronized (jobs) {
			int i;
			Job job;
			boolean result;

			result = false;
			do {
				job = findJobById(task, id);
				if (job != null) {
					i = jobs.indexOf(job);
					jobs.remove(job);
					task.onRemoved(job.getId());
					if (i <= currentIndex) {
						currentIndex--;
					}
					result = true;
				}
			} while (job != null);

			return result;
		}
	}

	/**
	 * Only sets flags and resets tickCount; no thread is created here, so the caller must run this
	 * Runnable on one.
	 */
	public final void start() {
		if (!running) {
			running = true;
			paused = false;
			tickCount = 0;
		}
	}

	public final boolean hasJob(Task task, int id) {
		return findJobById(task, id) != null;
	}

	/**
	 * Clearing paused too wakes a thread blocked in run; that thread makes one more pass over the
	 * jobs before the loop ends.
	 */
	public final void stop() {
		running = false;
		paused = false;
		synchronized (this) {
			this.notifyAll();
		}
	}

	public final void pause() {
		paused = true;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void resume() {
		paused = false;
		synchronized (this) {
			this.notifyAll();
		}
	}

	@Override
	public final void run() {
		while (running) {
			long t1;
			Job current;
			long t;

			// Waits on this object's monitor until resume or stop clears paused; a pause set
			// mid-cycle takes effect at the next cycle.
			if (paused == true) {
				try {
					synchronized (this) {
						while (paused) {
							this.wait();
						}
					}
					Thread.yield();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			t1 = System.currentTimeMillis();
			try {
				if (!jobs.isEmpty()) {
					currentIndex = 0;
					while (currentIndex < jobs.size()) {
						current = null;
						try {
							synchronized (jobs) {
								current = (Job) jobs.get(currentIndex);
							}
							t = System.currentTimeMillis();
							// Delay counts from job creation, so time spent paused also counts
							// toward it.
							if (current.getDelay() != -1
									&& t - current.getCreatedTime() < current
											.getDelay()) {
								currentIndex++;
								continue;
							}
							// Interval 100 with the last run at 1000: the job is skipped at 1040
							// and runs on the first cycle at or past 1100.
							if (current.getInterval() != -1
									&& t - current.getLastRunTime() < current
											.getInterval()) {
								currentIndex++;
								continue;
							}
							if (current.getTimeout() != -1
									&& t - current.getCreatedTime() > current
											.getTimeout()) {
								removeCurrentJob(current.getTask());
								currentIndex++;
								continue;
							}
							// A count of -1 is decremented to -2 and lower, so it never reaches 0
							// here and such jobs repeat until they are removed.
							if (current.getRepeatCount() == 0) {
								removeCurrentJob(current.getTask());
								currentIndex++;
								continue;
							}
							// The job is counted and stamped before execute, so a run that throws
							// still uses up a repeat and restarts the interval.
							current.setRepeatCount(current.getRepeatCount() - 1);
							current.setLastRunTime(t);
							// True from execute removes the job, unless the task already removed
							// it during execute.
							if (current.getTask().execute(current.getId())
									&& jobs.contains(current)) {
								removeCurrentJob(current.getTask());
							}

							currentIndex++;
						} catch (Exception e) {
							AppLog.logException(this,
									new StringBuilder("Worker Exception ")
											.append(current.getTask().toString())
											.toString(), e);
							currentIndex++;
						} catch (Error e) {
							AppLog.logException(this,
									new StringBuilder("Worker Error ")
											.append(current.getTask().toString())
											.toString(), e);
							// On an Error every job of the task is removed. With currentIndex at
							// -1, removeTask adjusts nothing, and the increment restarts the walk
							// at the first job.
							currentIndex = -1;
							removeTask(current.getTask());
							currentIndex++;
						}

					}
					currentIndex = -1;
				}
			} catch (Exception e) {
				AppLog.logException(this, "Worker wrong", e);
			}

			if (running) {
				tickCount = tickCount >= Integer.MAX_VALUE ? 0 : tickCount + 1;

				// 每个循环至少40毫秒
				t = System.currentTimeMillis() - t1;
				// Pads short cycles: 15 ms of work sleeps 25 ms, so cycleTime is about 40.
				if (t < 40) {
					try {
						Thread.sleep(40 - t);
					} catch (InterruptedException e) {
						AppLog.logException(e);
					}
				}

				cycleTime = System.currentTimeMillis() - t1;
			}
		}
	}

	@Override
	public final String toString() {
		return new StringBuilder(String.valueOf(super.toString()))
				.append("^name=").append(name).toString();
	}
}

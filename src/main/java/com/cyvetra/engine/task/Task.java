/*
 * TaskWorker calls execute per job id; true removes it, firing onRemoved.
 */
package com.cyvetra.engine.task;

public interface Task {
	boolean execute(int taskId);

	void onRemoved(int taskId);
}

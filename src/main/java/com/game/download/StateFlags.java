/*
 * Holds a shared bit set of loading states and starts three background loaders on the CPU pool.
 * Each loader is built once with a reference to this instance and resubmitted on every call, so
 * repeated calls rerun the same Runnable. The flags field is volatile, so a change made on one
 * thread is visible to readers on others.
 */
package com.game.download;

import com.game.core.PacketHandler;
import com.cyvetra.engine.core.ExecutorHolder;

public final class StateFlags implements PacketHandler {
	public static StateFlags instance;

	public static StateFlags getInstance() {
		if (instance == null) {
			instance = new StateFlags();
		}
		return instance;
	}

	private volatile int flags;
	private Runnable templateTask;
	private Runnable preloadTask;
	private Runnable backstageTask;

	public StateFlags() {
		this.templateTask = new TemplateLoader(this);
		this.preloadTask = new ResourcePreloader(this);
		this.backstageTask = new BackstageResourceLoader(this);
	}

	// Toggling the same bits twice clears them again.
	public final void toggleFlags(int value) {
		flags ^= value;
	}

	public final void clearFlags() {
		flags = 0;
	}

	public final boolean hasFlags(int value) {
		// True only when every bit of value is set: with flags 0b0110, hasFlags(0b0010) is true
		// and hasFlags(0b0011) is false.
		return (flags & value) == value;
	}

	public final void loadTemplates() {
		ExecutorHolder.cpuPool.execute(this.templateTask);
	}

	public final void preloadResources() {
		ExecutorHolder.cpuPool.execute(this.preloadTask);
	}

	public final void loadBackstageResources() {
		ExecutorHolder.cpuPool.execute(this.backstageTask);
	}
}

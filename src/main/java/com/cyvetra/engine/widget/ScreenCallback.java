/*
 * Scheduled task of one Screen that drives its renderables. Each pass removes finished entries
 * from tasks and then from deferredTasks, updating each one as it goes. When the task is removed,
 * every remaining entry in both lists is updated and then discarded.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.task.Task;

import java.util.LinkedList;

final class ScreenCallback implements Task {
	final Screen screen;

	ScreenCallback(Screen screen) {
		this.screen = screen;
	}

	public final boolean execute(int timeSlice) {
		Screen screen = this.screen;
		LinkedList anims = screen.tasks;
		for (int i = 0; i < anims.size(); i++) {
			Renderable m = (Renderable)anims.get(i);
			if (m != null && m.isFinished()) {
				anims.remove(m);
				m.update();
				// Removal shifts later entries down one slot, so the index steps back to check the
				// entry that moved into this position.
				i--;
			}
		}
		
		screen = this.screen;
		anims = screen.deferredTasks;
		for (int i = 0; i < anims.size(); i++) {
			Renderable m = (Renderable)anims.get(i);
			if (m != null && m.isFinished()) {
				anims.remove(m);
				m.update();
				i--;
			}
		}
		
		// True only when both lists are empty after the pass.
		return this.screen.tasks.size() == 0 && this.screen.deferredTasks.size() == 0;
	}

	public final void onRemoved(int timeSlice) {
		Screen screen = this.screen;
		LinkedList anims = screen.tasks;
		for (int i = 0; i < anims.size(); i++) {
			Renderable m = (Renderable)anims.get(i);
			if (m != null) m.update();
		}
		anims.clear();
		
		screen = this.screen;
		anims = screen.deferredTasks;
		// Unfinished entries are updated too before the list is cleared.
		for (int i = 0; i < anims.size(); i++) {
			Renderable m = (Renderable)anims.get(i);
			if (m != null) m.update();
		}
		anims.clear();
	}

}

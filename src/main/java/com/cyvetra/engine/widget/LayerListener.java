/*
 * Task that prunes a Layer's overlay list. Each run removes every finished overlay, calls its
 * update(), and reports done once the list is empty. On removal it updates and clears all the
 * overlays that remain.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.task.Task;

import java.util.LinkedList;

final class LayerListener implements Task {
	final Layer layer;

	LayerListener(Layer layer) {
		this.layer = layer;
	}

	@Override
	public final boolean execute(int dt) {
		Renderable obj;

		final LinkedList overlays = layer.overlays;

		for (int i = 0; i < overlays.size(); i++) {
			obj = (Renderable) overlays.get(i);
			if (obj != null && obj.isFinished()) {
				overlays.remove(obj);
				obj.update();
				// Steps back so the element shifted into slot i is still checked.
				i--;
			}
		}
		return layer.overlays.size() == 0;
	}

	@Override
	public final void onRemoved(int dt) {
		Renderable obj;

		final LinkedList overlays = layer.overlays;

		for (int i = 0; i < overlays.size(); i++) {
			obj = (Renderable) overlays.get(i);
			if (obj != null) {
				obj.update();
			}
		}
		overlays.clear();
	}
}

/*
 * Declares boolean enter and leave checks on a ClippedBatch, extending Invoker.
 */
package com.cyvetra.engine.scene;

import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ClippedBatch;

public interface SceneGate extends Invoker {
	boolean canEnter(ClippedBatch clip);

	boolean canLeave(ClippedBatch clip);
}

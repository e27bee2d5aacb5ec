/*
 * A MapElement and Marker that stores one SceneGate listener through its accessors and keeps
 * offset coordinates for subclasses.
 */
package com.cyvetra.engine.scene;

import com.cyvetra.engine.callback.Marker;

public class SceneNode extends MapElement implements Marker {
	private SceneGate listener;

	protected int offsetX;
	protected int offsetY;

	public SceneNode() {
		this((byte) 0);
	}

	public SceneNode(byte zOrder) {
		super(null);
	}

	public void setListener(SceneGate listener) {
		this.listener = listener;
	}

	public SceneGate getListener() {
		return listener;
	}

}

/*
 * Animates a package sprite that moves from a start point along a path of per-step offsets and
 * shrinks as it goes. Each advance call adds the next offset to the position and lowers the scale
 * by one path-length fraction, with a floor of 0.4. Once the offsets run out, the sprite marks
 * itself finished and draw does nothing.
 */
package com.game.actor;

import android.graphics.Point;
import com.game.util.GameUtils;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.AnimationModel;
import java.util.List;

public final class Parcel {

	private final String path = "other/package.anmt";

	private final int frameCount = 10;

	private List waypoints;

	private int startX, startY, posX, posY;

	private AnimationModel anim;

	private boolean finished;

	private int index;

	private float scale;

	private float step;

	public Parcel(int startX, int startY, int endX, int endY) {
		this.startX = startX;
		this.startY = startY;
		posX = this.startX;
		posY = this.startY;

		anim = new AnimationModel(path);
		anim.setAction(0, -1);
		finished = false;
		index = 0;
		scale = 1.0f;

		waypoints = GameUtils.buildPointPath(new Point(startX, startY),
				new Point(endX, endY));
		if (waypoints != null && waypoints.size() > 0) {
			// With 10 waypoints, step is 0.1, so the scale reaches 0.4 after 6 advances and stays
			// there.
			step = 1.0f / waypoints.size();
		}
	}

	public final void draw(ClippedBatch batch) {
		if (anim == null || finished) {
			return;
		}
		anim.setScale(scale);
		anim.draw(batch, posX, posY);
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void advance() {
		if (waypoints == null || index >= waypoints.size()) {
			finished = true;
			return;
		}

		Point entry = (Point) waypoints.get(index);
		// Waypoints are treated as deltas added to the current position, not as absolute points.
		posX += entry.x;
		posY += entry.y;

		scale = scale - step;
		scale = scale < 0.4f ? 0.4f : scale;
		index += 1;
	}

	public final void dispose() {
		if (anim != null) {
			anim.release();
			anim = null;
		}
		if (waypoints != null) {
			waypoints.clear();
			waypoints = null;
		}
	}
}

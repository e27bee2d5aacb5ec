package com.game.login;

import com.game.util.ShakeListener;
import com.cyvetra.engine.core.ParkerGame;

/**
 * Shake-to-find for FriendManager: the "shakefrd" button starts the shake detector; a shake while the
 * "shakfrnd" window is open stops it, buzzes once and searches players of the other gender.
 */
final class FriendEventListener implements ShakeListener {
	private static final long VIBRATE_MS = 200L;
	final FriendManager owner;

	FriendEventListener(FriendManager manager, byte ignored) {
		this.owner = manager;
	}

	@Override
	public final void onShake() {
		if (this.owner.eventListener != null) {
			this.owner.eventListener.stop();
			if (this.owner.eventListener.vibrator != null) {
				this.owner.eventListener.vibrator.vibrate(VIBRATE_MS);
			}
		}
		if (ParkerGame.findScene("shakfrnd") != null) {
			this.owner.refreshShakeFriend();
		}
	}
}

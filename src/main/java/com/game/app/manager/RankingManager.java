package com.game.app.manager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The leaderboard badges of the players: for each avatar id the boards it heads
 * (Integer 1 level, 2 vehicle, 3 gear, 4 worth; the badges of TopRanking).
 */
public final class RankingManager {
	private static RankingManager instance;
	private final Hashtable rankings = new Hashtable();

	private RankingManager() {
	}

	public static RankingManager getInstance() {
		if (instance == null) {
			instance = new RankingManager();
		}
		return instance;
	}

	/** The badges of an avatar, or null when it heads no board. */
	public final Vector getRankings(String avatarId) {
		return avatarId == null ? null : (Vector) this.rankings.get(avatarId);
	}

	/** Records the badges of an avatar; null or empty removes them. */
	public final void setRankings(String avatarId, Vector badges) {
		if (avatarId == null) {
			return;
		}
		if (badges == null || badges.isEmpty()) {
			this.rankings.remove(avatarId);
		} else {
			this.rankings.put(avatarId, badges);
		}
	}
}

package com.game.app;

import com.game.core.Strings;

/**
 * Constants of the player name tags.
 */
public final class Constants {
	/** Level titles drawn under a player's name, one for every ten levels (PlayerUnit: TITLES[level / 10]); texts come from the STR_TITLE_n keys. */
	public static final String[] TITLES = new String[21];

	static {
		for (int i = 0; i < TITLES.length; i++) {
			TITLES[i] = Strings.get("STR_TITLE_" + i);
		}
	}

	private Constants() {
	}
}

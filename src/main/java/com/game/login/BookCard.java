package com.game.login;

import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

/**
 * A mount book (vehicle appearance) card of the book tab, filled from the player's book data;
 * what the card data lacks comes from its template in vehicleBook.ddf.
 */
final class BookCard extends GameEntity {
	final VehicleUiController owner;

	BookCard(final VehicleUiController controller) {
		super();
		this.owner = controller;
	}

	/** The book template id (vehicleBook-NNNNN). */
	final String getBookId() {
		return getText("bookId");
	}

	@Override
	public final Object resolveValue(final String key) {
		if (getRaw(key) == null && ("ani".equals(key) || "previewAni".equals(key)
				|| "vhname".equals(key) || "atradd".equals(key))) {
			try {
				DataObject book = GearManager.getInstance().getSkillEffect(getBookId());
				if (book != null) {
					if ("ani".equals(key) || "previewAni".equals(key)) {
						// the appearance field name of the template is assumed
						String appearance = book.has("appearance") ? book.getString("appearance") : null;
						if (!Utils.isNullOrEmpty(appearance)) {
							if (!appearance.endsWith(".anmt")) {
								appearance = appearance + ".anmt";
							}
							return "vehicle/" + appearance;
						}
					} else if ("vhname".equals(key)) {
						if (book.has("name")) {
							return book.getString("name");
						}
					} else if ("atradd".equals(key)) {
						// first reward: attribute name + value, as the book in use shows it
						JsonArray rewards = book.has("reward") ? book.getArray("reward") : null;
						if (rewards != null && rewards.size() > 0) {
							DataObject reward = rewards.getObject(0);
							String name = (String) RiskSceneController.attrNames.get(reward.getString("attr"));
							if (!Utils.isNullOrEmpty(name)) {
								return name + "+" + reward.getInt("value");
							}
						}
						return "";
					}
				}
			} catch (Exception e) {
				AppLog.logException(this, e);
			}
		}
		return super.resolveValue(key);
	}
}

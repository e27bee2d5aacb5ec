/*
 * Represents a non-player character whose render call draws an optional shadow, a title in angle
 * brackets, its name, and a state indicator animation, then runs the parent drawing. The name and
 * title are fetched on first draw and cached in fields. setState chooses which indicator action
 * plays. releaseAnims frees the indicator animation along with the parent's animations.
 */
package com.game.actor;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.font.TextBounds;
import com.cyvetra.util.Utils;

/**
 * Npc class
 */
public final class Npc extends Actor {

	static public String defaultTag;

	// shared model string
	public final String defaultModel = "npcmo_089.anmt";

	/* NPC state */
	private int state = 0;
	private AnimationModel animation;
	/**
	 * Label strings are filled lazily on the first draw and, once non-empty, are not fetched
	 * again.
	 */
	private String model = null, nameText, titleText;
	private String hint;

	/**
	 * Constructor 1
	 */
	public Npc() {
		setTypeId((byte) 3);
		initAnimation();
	}

	/**
	 * Constructor 2
	 * 
	 * @param model
	 */
	public Npc(String model) {
		super(model);
		this.model = model;
		setTypeId((byte) 3);
		loadEffect("other/cui15.anmt");
		initAnimation();
	}

	// /////////////////////////////////////////////
	// public methods
	/**
	 * Initiates animation instance
	 */
	private void initAnimation() {
		animation = new AnimationModel("other/npcstate.anmt");
	}

	/**
	 * NPCs need no per-frame update
	 */
	public final void update() {
	}

	/**
	 * NPC releases animation instance
	 */
	public final void releaseAnims() {
		super.releaseAnims();
		if (animation != null) {
			animation.release();
			animation = null;
		}
	}

	/**
	 * 获取属性
	 * 
	 * @param key
	 */
	public final Object resolveValue(String key) {
		// Only the nearbyName key is answered here, from the name; every other key goes to the
		// parent.
		return "nearbyName".equals(key) ? getName() : super.resolveValue(key);
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 */
	public final void setState(int state) {
		this.state = state;
		// State 1 plays indicator action 0 and state 2 plays action 1, both with -1 as the second
		// argument. Other values keep the current action, yet any state above 0 still shows the
		// indicator when drawn.
		switch (this.state) {
		case 1:
			animation.setAction(0, -1);
			break;
		case 2:
			animation.setAction(1, -1);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the sprite
	 * 
	 * @param batch
	 *            Holder for sprite frames
	 * 
	 */
	public final boolean canEnter(ClippedBatch batch) {
		// draw the shadow unless the default model is used
		if (!Utils.isNullOrEmpty(model)) {
			// Models whose path ends with the shared default model get no shadow; a null or empty
			// model also skips it.
			if (!model.endsWith(defaultModel)) {
				drawShadow(batch);
			}
		}

		// Labels and the indicator are positioned by subtracting text heights from this top value.
		int h = getNode().getTop();

		if (Utils.isNullOrEmpty(nameText)) {
			nameText = getName();
		}
		// build NPC title
		if (Utils.isNullOrEmpty(titleText)) {
			titleText = getText("title");
			// Wraps the title as <title>, for example Guard becomes <Guard>.
			if (!Utils.isNullOrEmpty(titleText))
				titleText = "<".concat(titleText + ">");
		}

		float s = 0, b = 0;
		if (!Utils.isNullOrEmpty(nameText)) {
			if (!Utils.isNullOrEmpty(titleText)) {
				TextBounds sprite = ParkerGame.getAtlas().computeBounds(
						titleText, GameConfig.textFontSize);
				s = sprite.height;
				// Centres the text horizontally: a width of 80 gives x = -40.
				b = -sprite.width / 2.0F;
				batch.drawText(titleText, b,
						h - s, GameConfig.textFontSize, textColor);
			}
			spareSprite = ParkerGame.getAtlas().computeBounds(
					nameText, GameConfig.textFontSize);
			// The name sits one title height further from h than the title does. With no title, s
			// stays 0 and the name is placed directly against h.
			batch.drawText(nameText, -spareSprite.width / 2.0F,
					(h - s - spareSprite.height),
					GameConfig.textFontSize, textColor);
		}
		if (state > 0 && animation != null) {
			animation.update();
			// The indicator's y is h minus the name height (when it was measured) minus the title
			// height, which places it past both labels.
			animation.draw(batch, 0,
					(int) (h - ((spareSprite != null) ? spareSprite.height
							: 0) - s));
		}

		super.canEnter(batch);

		return false;
	}

	public final void refreshHpDisplay(String s) {
		hint = s;
	}

	public final String getHint() {
		return hint;
	}

	public final String getNpcId() {
		return super.getText("npcId");
	}
}

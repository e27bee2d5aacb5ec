package com.game.login;

/** 转盘位置: one place of the create-role carousel and the role standing on it */
final class RoleSlot {
	final RoleSelector owner;
	/** Size of the role model */
	float scale;
	/** Index of the role shown (RoleSelector.roleAnims) */
	int roleIndex;
	/** Feet line, from the top of the carousel */
	float baseY;
	float alpha;
	/** Distance from the viewer: the farther slots are drawn first */
	float depth;

	RoleSlot(RoleSelector owner) {
		this.owner = owner;
	}

	final void configure(float baseY, float alpha, float depth) {
		this.baseY = baseY;
		this.alpha = alpha;
		this.depth = depth;
		owner.needsLayout = true;
	}
}

package com.game.login;

import com.cyvetra.engine.callback.InputListener;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.Widget;

/**
 * 创建角色转盘: the role carousel of the create-role screen "ctrl", drawn by its "strole" item.
 * The selected role stands in front (slot 0), the next two behind it; moveleft/moveright turn it.
 * Roles: yaochi male, yaochi female, jiuzhou male, jiuzhou female (LoginController.setSelectedRole).
 */
final class RoleSelector implements InputListener, Task {
	/** Frames one turn of the carousel takes */
	private static final int TURN_FRAMES = 8;
	/** Screen height the carousel's sizes are given for */
	private static final float BASE_HEIGHT = 480F;

	RoleSlot[] slots;
	int slotCount = 3;
	int roleCount = 4;
	int selectedIndex;
	/** Frames of the current turn left */
	int scrollOffset;
	/** Direction of the current turn: -1 to the left, 1 to the right, 0 standing */
	int scrollStep;
	boolean needsLayout;
	Screen screen;
	TextureRef frameImage1;
	TextureRef frameImage2;
	TextureRef midBackground;
	TextureRef rotateBackground;
	AnimationModel modelAnim;
	AnimationModel[] roleAnims;

	private float rotation;
	private int areaWidth;
	private int areaHeight;
	private float sizeScale = 1.0F;
	/** Slots in drawing order, the farthest first */
	private RoleSlot[] drawOrder;

	final int neighborIndex(int index, boolean left) {
		return left ? (index + roleCount - 1) % roleCount : (index + 1) % roleCount;
	}

	/** Turns the carousel to the role and selects its class and gender on the screen. */
	final void selectIndex(int index, boolean left) {
		selectedIndex = index;
		if (slots != null) {
			slots[0].roleIndex = index;
			for (int i = 1; i < slots.length; i++) {
				slots[i].roleIndex = neighborIndex(slots[i - 1].roleIndex, false);
			}
		}
		scrollStep = left ? -1 : 1;
		scrollOffset = TURN_FRAMES;
		needsLayout = true;
		if (screen != null) {
			LoginController.getInstance().setSelectedRole(screen, index);
		}
	}

	private void layout() {
		Widget area = screen == null ? null : screen.findByName("strole");
		areaWidth = area != null ? area.width : ParkerGame.getInstance().getScreenWidth();
		areaHeight = area != null ? area.height : ParkerGame.getInstance().getScreenHeight();
		sizeScale = ParkerGame.getInstance().getScreenHeight() / BASE_HEIGHT;
		drawOrder = (RoleSlot[]) slots.clone();
		for (int i = 1; i < drawOrder.length; i++) {
			for (int j = i; j > 0 && drawOrder[j].depth > drawOrder[j - 1].depth; j--) {
				RoleSlot slot = drawOrder[j];
				drawOrder[j] = drawOrder[j - 1];
				drawOrder[j - 1] = slot;
			}
		}
		needsLayout = false;
	}

	/** Middle of slot i: the front in the centre, the others spread to the right and the left. */
	private float slotX(int i) {
		float x = areaWidth / 2.0F;
		if (i > 0) {
			x += (i % 2 == 1 ? 1 : -1) * areaWidth / 4.0F;
		}
		// while turning, the roles slide in from the side they come from
		return x + scrollStep * scrollOffset * (areaWidth / 4.0F) / TURN_FRAMES;
	}

	private void drawImage(ClippedBatch batch, TextureRef image, float x, float y, float angle) {
		if (image != null && image.getRegion() != null) {
			int w = image.getWidth();
			int h = image.getHeight();
			batch.drawSprite(image.getRegion(), 0, 0, w, h, 0, x - w / 2.0F, y - h / 2.0F, sizeScale, sizeScale, angle, 1.0F);
		}
	}

	@Override
	public final void setLayer(int layer, ClippedBatch batch) {
		if (slots == null) {
			return;
		}
		synchronized (this) {
			if (needsLayout || drawOrder == null) {
				layout();
			}
			drawImage(batch, midBackground, areaWidth / 2.0F, areaHeight / 2.0F, 0.0F);
			drawImage(batch, rotateBackground, areaWidth / 2.0F, areaHeight - areaHeight / 4.0F, rotation);
			for (int i = 0; i < drawOrder.length; i++) {
				RoleSlot slot = drawOrder[i];
				int index = 0;
				while (slots[index] != slot) {
					index++;
				}
				int x = (int) slotX(index);
				int y = (int) (slot.baseY * sizeScale);
				if (index == 0 && modelAnim != null) {
					modelAnim.setScale(sizeScale);
					modelAnim.draw(batch, x, y);
				}
				if (roleAnims != null && slot.roleIndex < roleAnims.length && roleAnims[slot.roleIndex] != null) {
					AnimationModel anim = roleAnims[slot.roleIndex];
					anim.setScale(slot.scale * sizeScale);
					anim.setAlpha(slot.alpha);
					anim.draw(batch, x, y);
				}
			}
			drawImage(batch, frameImage1, areaWidth / 4.0F, areaHeight / 2.0F, 0.0F);
			drawImage(batch, frameImage2, areaWidth - areaWidth / 4.0F, areaHeight / 2.0F, 0.0F);
		}
	}

	@Override
	public final boolean execute(int id) {
		synchronized (this) {
			if (scrollOffset > 0) {
				scrollOffset--;
				rotation += scrollStep * 90.0F / TURN_FRAMES;
				if (scrollOffset == 0) {
					scrollStep = 0;
				}
			}
			if (modelAnim != null) {
				modelAnim.update();
			}
			if (roleAnims != null) {
				for (int i = 0; i < roleAnims.length; i++) {
					roleAnims[i].update();
				}
			}
		}
		return false;
	}

	@Override
	public final void onRemoved(int id) {
	}

	@Override
	public final boolean onInput(int id, byte action, int x, int y, float value) {
		return false;
	}

	@Override
	public final boolean isActive(int id) {
		return false;
	}
}

/*
 * Drives several in-game option panels from one command entry point: the auto-hunt setup panel,
 * the system settings screen, the main system menu, and the download, update and password dialogs.
 * invoke receives every UI command and passes it along a fixed chain. First come the "go" menu
 * commands, then handleSpellEvent, then the hunt-panel buttons, then handleSettingsEvent, and last
 * the menu toggles and dialogs. Each stage handles a command only if its scene is open. The hunt
 * panel mirrors the shared AutoHuntSettings model into widgets through refreshPanel. Clicks write
 * back into that model, and sendSaveRequest sends the model's config to the server. The popup
 * windows and the slider gauge are loaded lazily, kept in fields and shared between stages.
 */
package com.game.login;

import com.game.actor.AutoHuntSettings;
import com.game.actor.AutoPlayer;
import com.game.actor.MapScene;
import com.game.actor.MonsterEntry;
import com.game.base.GameEntity;
import com.game.config.GearManager;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.core.Version;
import com.game.download.DownloadManager;
import com.game.message.MonsterRequest;
import com.game.music.BgmPlayer;
import com.game.storage.SettingsStore;
import com.game.util.GameUtils;
import com.game.util.VersionUtil;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ProgressBar;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.net.Packet;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Singleton that is registered as the invoker for these screens. Its fields carry state between
 * separate UI commands, so the commands are order dependent: "zdj" must precede "rbst", and "pct"
 * or "rebt" must precede "side".
 */
public final class SpellCastPanel implements PacketHandler, ActivityListener,
		Invoker {
	/**
	 * Created on first getInstance call and reused; there is no synchronisation.
	 */
	private static SpellCastPanel instance;

	/**
	 * Quality picker popup, loaded on the first "xzpz" command and then reused.
	 */
	private Layer qualityWindow;
	/**
	 * Monster row cells, kept in the same order as model.getMonsters(). setAllChecked,
	 * applyCheckState and countChecked index both lists with one counter, so they must stay the
	 * same length and order.
	 */
	private ArrayList monsterItems;
	private AutoHuntSettings model = AutoHuntSettings.getInstance();

	/**
	 * Spell slot index (0 to 15) chosen by the last "zdj" command; "rbst" writes the picked spell
	 * into this slot.
	 */
	private int currentSlot;
	/**
	 * Index (0 to 3) of the percentage field opened by the last "pct" command; "side" writes the
	 * slider value back to this field and model index.
	 */
	private int pctIndex;
	/**
	 * One slider popup shared by the hunt panel ("pct") and the settings screen ("rebt");
	 * whichever opened it last sets its range.
	 */
	private Layer sliderWindow;
	/**
	 * Gauge of the slider popup, looked up again each time the slider is opened. "side" and "xtbc"
	 * read its range start as the chosen value.
	 */
	private ProgressBar gauge;
	private Layer spellWindow;

	private SpellCastPanel() {
	}

	/**
	 * Fills the spell picker with the player's spells that suit the given slot, then appends one
	 * extra cell labelled STR_QKJN that clears the slot. The returned count includes that extra
	 * cell. Each cell's listener node carries the spell's template under "data" and its display
	 * name under "name"; the "rbst" handler reads both.
	 */
	private static int populateSpellList(FlowContainer container, int level) {
		Vector spellIds = SpellBar.getInstance().getSpellIds();
		int count = spellIds.size();
		int added = 0;
		for (int i = 0; i < count; i++) {
			ContainerCell cell = (ContainerCell) UiLoader.getControlByName(
					"it21").copyTo(null);
			TextLabel nameLabel = (TextLabel) cell.findByName("name");
			DataObject data = SpellBar.getTemplate((String) spellIds
					.elementAt(i));
			GearManager.getInstance();
			if (GearManager.isSpecialSpell(data) || data == null) {
				continue;
			}
			// Worked example: level 13 gives efit 1, so only heal skills are listed; level 15
			// gives 2 (assist); level 3 or level 16 gives 0 (battle skills).
			int efit = 0;

			if (level >= 12) {// 12、13号栏位放治疗技能，14、15号栏位放辅助技能
				if (level >= 14 && level < 16) {
					efit = 2;
				} else if (level >= 12 && level < 14) {
					efit = 1;
				} else {
					efit = 0;
				}
			}
			switch (efit) {
			case 0:// 普通技能
				GearManager.getInstance();
				if (!GearManager.isBattleSkill(data)) {
					continue;
				}
				break;
			case 1:// 治疗技能
				GearManager.getInstance();
				if (!GearManager.isHealSkill(data)) {
					continue;
				}
				break;
			case 2:// 辅助技能
				GearManager.getInstance();
				if (!GearManager.isAssistSkill(data)) {
					continue;
				}
				break;
			default:
				break;
			}
			try {
				String name = data.getString("name");
				nameLabel.setText(name);
				cell.setEnterScript("rbst(this.datapd)");
				Widget widget = cell.findByName("plus");
				if (widget != null) {
					widget.setVisible(false);
				}
				ViewNode containerInvoker = new ViewNode();
				containerInvoker.setValue("data", data);
				containerInvoker.setValue("name", name);
				cell.setListener(containerInvoker);

				// Icons are drawn from the shared spell atlas in their round variant, the same way
				// refreshPanel and "rbst" draw slot icons.
				shrinkSpellIcon((TiledImage) cell.findByName("icon"),
						SpellBar.toRoundIcon(data.getString("icon")));
				container.addChild(cell);
				added++;
			} catch (DataException e) {
				e.printStackTrace();
			}
		}
		// The clear entry gets an empty string as "data"; "rbst" recognises it by its name label,
		// not by this data.
		ContainerCell cell = (ContainerCell) container.addEmptyChild();
		ViewNode moInvoker = new ViewNode();
		moInvoker.setValue("data", "");
		moInvoker.setValue("name", Strings.get("STR_QKJN"));

		TextLabel nameLabel = (TextLabel) cell.findByName("name");
		nameLabel.setText(Strings.get("STR_QKJN"));
		cell.setEnterScript("rbst(this.datapd)");

		cell.setListener(moInvoker);
		added++;
		return added;
	}

	/**
	 * Lazy singleton access; all callers share the one panel state held in the fields.
	 */
	public static SpellCastPanel getInstance() {
		if (instance == null) {
			instance = new SpellCastPanel();
		}
		return instance;
	}

	/**
	 * Rebuilds every hunt-panel widget from the model: spell slot icons, option toggles, the four
	 * number fields, the loot quality label and the monster list. It can be called repeatedly on
	 * the same panel: arrows and toggles are reset first, and the monster list and monsterItems
	 * are cleared before refilling.
	 */
	private void refreshPanel(Widget panel) {
		TiledImage icon;
		int progress;
		if (model == null) {
			model = AutoHuntSettings.getInstance();
		}
		// Arrows arr0 to arr19 must all exist in the layout; the lookup result is not
		// null-checked.
		for (int index = 0; index < 20; index++) {
			panel.findByName(new StringBuffer().append("arr")
					.append(index).toString()).setVisible(false);
		}
		// a data error stops filling all remaining spell slots
		spellSlots: {
			// Slots zdj0 to zdj11 show fight spells. elementAt requires at least 12 fight spells
			// in the model; an index error is not caught here.
			for (int i = 0; i < 12; i++) {
				String name;
				try {
					name = (String) model.getFightSpells().elementAt(i);
					icon = (TiledImage) ((Widget) panel.findByName("zdj"
							+ Integer.toString(i))).findByName("icon");
					// An empty name hides the slot icon. A name with no matching template leaves
					// the icon as it was.
					if (!GameUtils.isEmptyString(name)) {
						DataObject data = SpellBar.getInstance()
								.findTemplateByName(name);
						if (data != null) {
							shrinkSpellIcon(icon,
									SpellBar.toRoundIcon(data.getString("icon")));
						}
					} else {
						icon.setVisible(false);
					}
				} catch (DataException e1) {
					e1.printStackTrace();
					break spellSlots;
				}
			}
			// Slots zdj12 and zdj13 show the first two heal spells.
			for (int j = 0; j < 2; j++) {
				String name;
				try {
					name = (String) model.getHealSpells().elementAt(j);
					icon = (TiledImage) ((Widget) panel.findByName("zdj"
							+ Integer.toString(12 + j))).findByName("icon");
					if (!GameUtils.isEmptyString(name)) {
						DataObject data = SpellBar.getInstance()
								.findTemplateByName(name);
						if (data != null) {
							shrinkSpellIcon(icon,
									SpellBar.toRoundIcon(data.getString("icon")));
						}
					} else {
						icon.setVisible(false);
					}
				} catch (DataException e1) {
					e1.printStackTrace();
					break spellSlots;
				}
			}

			// Slots zdj14 and zdj15 show the first two aide spells.
			for (int k = 0; k < 2; k++) {
				String name;
				try {
					name = (String) model.getAideSpells().elementAt(k);
					icon = (TiledImage) ((Widget) panel.findByName("zdj"
							+ Integer.toString(12 + 2 + k))).findByName("icon");
					if (!GameUtils.isEmptyString(name)) {
						DataObject data = SpellBar.getInstance()
								.findTemplateByName(name);
						if (data != null) {
							shrinkSpellIcon(icon,
									SpellBar.toRoundIcon(data.getString("icon")));
						}
					} else {
						icon.setVisible(false);
					}
				} catch (DataException e1) {
					e1.printStackTrace();
					break spellSlots;
				}
			}
		}

		// Clears cho0 to cho8 before setting them from the model. cho9 is selected unconditionally
		// below, and cho10 follows isAutoEnabled.
		for (int i = 0; i < 9; i++) {
			PaddedWidget paddedWidget = (PaddedWidget) panel
					.findByName("cho"
							+ Integer.toString(i));
			paddedWidget.setSelected(false);
		}
		if (model.isAutoUseFightSpell()) {
			((PaddedWidget) panel.findByName("cho0")).setSelected(true);
		}
		if (model.isAttackSequence()) {
			((PaddedWidget) panel.findByName("cho1")).setSelected(true);
		}
		if (model.isAutoUseHealSpell()) {
			((PaddedWidget) panel.findByName("cho2")).setSelected(true);
		}
		if (model.isAutoUseAideSpell()) {
			((PaddedWidget) panel.findByName("cho3")).setSelected(true);
		}
		if (model.isAutoHpRecover()) {
			((PaddedWidget) panel.findByName("cho4")).setSelected(true);
		}
		if (model.isAutoFastHpRecover()) {
			((PaddedWidget) panel.findByName("cho5")).setSelected(true);
		}
		if (model.isAutoLoot()) {
			((PaddedWidget) panel.findByName("cho6")).setSelected(true);
		}
		if (model.isAutoUpdateConfig()) {
			((PaddedWidget) panel.findByName("cho7")).setSelected(true);
		}
		if (model.isAutoRevive()) {
			((PaddedWidget) panel.findByName("cho8")).setSelected(true);
		}
		((PaddedWidget) panel.findByName("cho9")).setSelected(true);
		if (model.isAutoEnabled()) {
			((PaddedWidget) panel.findByName("cho10")).setSelected(true);
		}

		// The index-to-value mapping here (0 heal HP limit, 1 interval, 2 HP limit, 3 fast HP
		// limit) must match the "pct" switch and model.setIndexedInt, which use the same indices.
		for (int i = 0; i < 4; i++) {
			TextLabel label = (TextLabel) ((Widget) panel.findByName("pct"
					+ Integer.toString(i))).findByName("text");
			switch (i) {
			case 0:
				progress = model.getHealHpLimit();
				break;
			case 1:
				progress = model.getInterval();
				break;
			case 2:
				progress = model.getHpLimit();
				break;
			case 3:
			default:
				progress = model.getFastHpLimit();
				break;
			}
			label.setText(Integer.toString(progress));
		}

		// The stored quality is the colour index plus 2; see updatePzLabel for the accepted range.
		updatePzLabel(panel, model.getLootGearQuality());
		if (monsterItems == null) {
			monsterItems = new ArrayList();
		}
		monsterItems.clear();

		FlowContainer monsterList = (FlowContainer) panel
				.findByName("mtlt");
		monsterList.clearChildren();

		String curMapId = RiskSceneController.getInstance().getSceneId();
		String configMapId = model.configSceneTag();
		Vector monsterSettlements = model.getMonsters();
		int count = monsterSettlements.size();
		// Saved monster choices are reused only when they were configured on the current scene;
		// otherwise they are discarded and rebuilt from the map's mob points.
		if (curMapId.equals(configMapId)) {
			// count was read before this rebuild, so the loop below adds nothing after a rebuild
			// and the cells are not created twice.
			if (count == 0) {
				model.getMonsters().removeAllElements();
				ArrayList list = MapScene.instance.mobPoints;

				// With no mob point list the method returns here, leaving the monster list empty.
				if (list == null) {
					return;
				} else {
					int size = list.size();
					if (size > 0) {
						int k = 0;
						try {
							while (k < size) {
								DataObject obj = (DataObject) list.get(k);
								String name = obj.getString("name");
								String type = obj.getString("monsterType");
								// Monsters built from mob points start checked. The model entry
								// and the cell are appended at the same position, which keeps the
								// two lists aligned.
								model.getMonsters().add(
										new MonsterEntry(true,
												name, type));

								ViewNode containerInvoker = new ViewNode();
								containerInvoker.setValue("name", name);
								containerInvoker
										.setBoolean("check", true);
								containerInvoker.setValue("type", type);
								// "index" ties the cell back to its model entry; the "chck"
								// handler uses it with elementAt.
								containerInvoker.setInt("index", k);
								Widget item = monsterList
										.addNode(containerInvoker);
								ContainerCell cell = (ContainerCell) item;
								cell.setListener(containerInvoker);
								monsterItems.add(cell);
								cell.setSelected(true);
								k++;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			for (int i = 0; i < count; i++) {
				MonsterEntry item = (MonsterEntry) monsterSettlements
						.elementAt(i);
				String name = item.getName();
				boolean checked = item.isChecked();
				String type = item.getType();
				// Saved entries without a type are treated as "normal", so applyCheckState has a
				// type to test.
				if (type == null) {
					type = "normal";
				}

				ViewNode containerInvoker = new ViewNode();
				containerInvoker.setValue("name", name);
				containerInvoker.setBoolean("check", checked);
				containerInvoker.setValue("type", type);
				containerInvoker.setInt("index", i);
				Widget itemWidget = monsterList
						.addNode(containerInvoker);
				ContainerCell cell = (ContainerCell) itemWidget;
				cell.setListener(containerInvoker);
				monsterItems.add(cell);
				cell.setSelected(checked);
			}
		} else {
			// On another scene, previous choices are dropped and every monster on this map starts
			// checked.
			model.getMonsters().removeAllElements();
			ArrayList list = MapScene.instance.mobPoints;

			if (list == null) {
				return;
			} else {
				int size = list.size();
				if (size > 0) {
					int j = 0;
					try {
						while (j < size) {
							DataObject obj = (DataObject) list.get(j);
							String name = obj.getString("name");
							String type = obj.getString("monsterType");
							model.getMonsters().add(
									new MonsterEntry(true, name, type));

							ViewNode containerInvoker = new ViewNode();
							containerInvoker.setValue("name", name);
							containerInvoker.setBoolean("check", true);
							containerInvoker.setValue("type", type);
							containerInvoker.setInt("index", j);
							Widget item = monsterList
									.addNode(containerInvoker);
							ContainerCell cell = (ContainerCell) item;
							cell.setListener(containerInvoker);
							monsterItems.add(cell);
							cell.setSelected(true);
							j++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Shows the loot quality name in its level colour. pzLevel must be 2 to 7, because it indexes
	 * six names at pzLevel - 2. For example, level 2 gives STR_PZQB and level 7 gives STR_PZAJ;
	 * anything else throws.
	 */
	private static void updatePzLabel(Widget panel, int pzLevel) {
		PaddedWidget poor = (PaddedWidget) panel.findByName("pzbt");
		TextLabel label = (TextLabel) poor.findByName("text");

		String[] texts = new String[] { Strings.get("STR_PZQB"),
				Strings.get("STR_PZLS"), Strings.get("STR_PZLAS"),
				Strings.get("STR_PZZS"), Strings.get("STR_PZCS"),
				Strings.get("STR_PZAJ") };
		label.setColor(GameUtils.getLevelColorValue(pzLevel));
		label.setText(texts[pzLevel - 2]);
	}

	/**
	 * Does nothing when the cell has no icon widget; otherwise it makes the icon visible and
	 * points it at the spell atlas.
	 */
	private static void shrinkSpellIcon(TiledImage icon, String imagePath) {
		if (icon != null) {
			icon.setVisible(true);
			icon.setImageSuffix("icon/spell.tdpk");
			icon.setImagePath(imagePath);
		}
	}

	/**
	 * Sets every monster cell and its model entry to the same checked state. Used by toggle cho9.
	 * It depends on monsterItems and model.getMonsters() having equal order and length.
	 */
	private void setAllChecked(boolean checked) {
		Widget panel = ParkerGame.findScene("gjiui");
		if (panel != null) {
			Vector settlements = model.getMonsters();
			int count = monsterItems.size();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					ContainerCell cell = (ContainerCell) monsterItems
							.get(i);
					if (checked) {
						cell.setSelected(true);
					} else {
						cell.setSelected(false);
					}
					MonsterEntry item = (MonsterEntry) settlements
							.elementAt(i);
					if (checked) {
						item.setChecked(true);
					} else {
						item.setChecked(false);
					}
				}
			}
		}
	}

	/**
	 * Copies SettingsStore into the settings screen. Options 0 to 2 go to the wjbt buttons, 3 to 7
	 * to qtbt0 to qtbt4, 8 to zdjbt and 9 to jjbt, and the limit goes into the rebt label. Missing
	 * option widgets are skipped, but rebt must exist.
	 */
	private static void refreshToggles(Widget panel) {
		boolean check_option0;
		boolean check_option1;
		boolean check_option2;
		boolean check_option3;
		boolean check_option4;
		boolean check_option5;
		boolean check_option6;
		boolean check_option7;
		boolean check_option8;
		boolean check_option9;
		SettingsStore settings = SettingsStore.getInstance();
		check_option0 = settings.isOption0();
		check_option1 = settings.isOption1();
		check_option2 = settings.isOption2();
		check_option3 = settings.isOption3();
		check_option4 = settings.isOption4();
		check_option5 = settings.isOption5();
		check_option6 = settings.isOption6();
		check_option7 = settings.isOption7();
		check_option8 = settings.isOption8();
		check_option9 = settings.isOption9();

		int limit = settings.getLimit();
		PaddedWidget groupButton0 = (PaddedWidget) panel
				.findByName("wjbt0");
		if (groupButton0 != null) {
			groupButton0.setSelected(check_option0);
		}
		PaddedWidget groupButton1 = (PaddedWidget) panel
				.findByName("wjbt1");
		if (groupButton1 != null) {
			groupButton1.setSelected(check_option1);
		}
		PaddedWidget groupButton2 = (PaddedWidget) panel
				.findByName("wjbt2");
		if (groupButton2 != null) {
			groupButton2.setSelected(check_option2);
		}
		ContainerCell optionCell0 = (ContainerCell) panel
				.findByName("qtbt0");
		if (optionCell0 != null) {
			optionCell0.setSelected(check_option3);
		}
		ContainerCell optionCell1 = (ContainerCell) panel
				.findByName("qtbt1");
		if (optionCell1 != null) {
			optionCell1.setSelected(check_option4);
		}
		ContainerCell optionCell2 = (ContainerCell) panel
				.findByName("qtbt2");
		if (optionCell2 != null) {
			optionCell2.setSelected(check_option5);
		}
		ContainerCell optionCell3 = (ContainerCell) panel
				.findByName("qtbt3");
		if (optionCell3 != null) {
			optionCell3.setSelected(check_option6);
		}
		ContainerCell optionCell4 = (ContainerCell) panel
				.findByName("qtbt4");
		if (optionCell4 != null) {
			optionCell4.setSelected(check_option7);
		}
		PaddedWidget option8Button = (PaddedWidget) panel.findByName("zdjbt");
		if (option8Button != null) {
			option8Button.setSelected(check_option8);
		}

		PaddedWidget option9Button = (PaddedWidget) panel.findByName("jjbt");
		if (option9Button != null) {
			option9Button.setSelected(check_option9);
		}
		Widget limitWidget = panel
				.findByName("rebt");
		TextLabel label = (TextLabel) limitWidget.findByName("text");
		label.setText(Integer.toString(limit));
	}

	/**
	 * Used by toggle cho10. Monsters whose type GameUtils.isNormalMode accepts become unchecked
	 * when lock is true and checked when it is false. All other monsters are always checked. Cells
	 * and model entries are changed in step.
	 */
	private void applyCheckState(boolean lock) {
		Widget panel = ParkerGame.findScene("gjiui");
		if (panel != null) {
			Vector settlements = model.getMonsters();
			int count = monsterItems.size();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					ContainerCell cell = (ContainerCell) monsterItems
							.get(i);
					String type = cell.getListener().getString("type");
					if (GameUtils.isNormalMode(type)) {
						if (lock) {
							cell.setSelected(false);
						} else {
							cell.setSelected(true);
						}

						MonsterEntry item = (MonsterEntry) settlements
								.elementAt(i);
						if (lock) {
							item.setChecked(false);
						} else {
							item.setChecked(true);
						}
					} else {
						cell.setSelected(true);

						MonsterEntry item = (MonsterEntry) settlements
								.elementAt(i);
						item.setChecked(true);
					}
				}
			}
		}
	}

	/**
	 * Handles hunt-panel commands for spell slots, toggles and the percentage slider. It returns
	 * false when the hunt panel is closed or the command is not one of its own. Because invoke
	 * calls this before handleSettingsEvent, "cgaug" and "side" are taken here whenever the hunt
	 * panel is open.
	 */
	private boolean handleSpellEvent(Object command, Object[] args) {
		boolean handled = true;// whether or not the command was handled
		Widget screen = ParkerGame.findScene("gjiui");
		if (screen == null) {
			handled = false;
		} else {
			if (command.equals("zdj")) {
				String text = (String) args[0];
				int index = Integer.parseInt(text);
				// Remembered so a later "rbst" knows which slot to fill.
				this.currentSlot = index;

				Widget screen1 = ParkerGame.findScene("gjiui");
				if (screen1 != null) {
					if (spellWindow == null) {
						spellWindow = ParkerGame
								.loadScreen("xzjn", null);
					}
					spellWindow.setVisible(true);
					// The picker window is loaded once and refilled on each open, so old cells are
					// cleared first.
					ParkerGame.releaseScreen(spellWindow);

					ParkerGame.getInstance().flushStage();
					FlowContainer container = (FlowContainer) spellWindow
							.findByName("jnlt");
					container.clearChildren();
					int count = populateSpellList(container, index);
					if (count <= 0) {
						Strings.showToast(Strings.get("STR_MYFHD"), 1000);
					} else {
						int screenWidth = ParkerGame.getInstance()
								.getScreenWidth();
						// 各个部件的基础数据
						int cerWidth = 0;
						boolean largeIcon = false;
						int maxWidth = 0;

						// Worked example: a 1280 px wide screen gives cell width 110, max width
						// 1020 and large icons. With 5 entries, 110*5+40 = 590 fits on one screen,
						// so the height is 50+150 = 200 and the width shrinks to 590.
						if (screenWidth >= 1100) {
							cerWidth = 110;
							maxWidth = screenWidth > 1020 ? 1020
									: screenWidth;
							largeIcon = true;
						} else if (screenWidth > 800) {
							cerWidth = 90;
							maxWidth = 800;
						} else {
							cerWidth = 90;
							maxWidth = screenWidth;
						}

						int fixHeight = 0;
						if (cerWidth * count + 40 > screenWidth) {// 超过一屏
							if (largeIcon) {
								fixHeight = 100;
							}
							fixHeight += 235;
						} else {
							if (largeIcon) {
								fixHeight = 50;
							}
							fixHeight += 150;
							maxWidth = cerWidth * count + 40;
						}
						int position_x = 0;
						int position_y = 0;
						spellWindow.setSize(maxWidth, fixHeight);

						int rbX;
						int rbY;
						hideArrows();
						Widget arrow = screen1.findByName(new StringBuffer()
								.append("arr").append(index).toString());
						arrow.setVisible(true);
						rbX = screen1.findByName("zdj" + index)
								.getAbsoluteX();
						rbY = arrow
								.getAbsoluteY();
						// The window is centred on the slot, offset 30 px. It snaps to x 0 if that
						// would start left of 40, and is pushed left so it does not pass the right
						// edge. Example: rbX 1200 and width 590 give 935, and since 935+590 > 1280
						// it becomes 690.
						if ((position_x = rbX - maxWidth / 2 + 30) >= 40) {
							if (position_x + maxWidth > screenWidth) {
								position_x = screenWidth - maxWidth;
							}
						} else {
							position_x = 0;
						}
						// Slots 12 and up sit low on the panel, so the picker opens above the
						// arrow; other slots open it below.
						if (index >= 12) {
							position_y = rbY - fixHeight - 5;
						} else {
							position_y = rbY + 5;
						}
						spellWindow.setPosition(position_x, position_y);
					}
				}
			} else if (command.equals("gjpr")) {
				hideArrows();
				hideWindows();
			} else if (command.equals("csljn")) {
				hideArrows();
				hideWindows();
			} else {
				if (command.equals("rbst")) {
					ViewNode node = (ViewNode) args[0];
					if (node != null) {
						Object name = node.getValue("name");
						// The clear entry is recognised by its label text, which is the same
						// STR_QKJN string set in populateSpellList.
						if (name.equals(Strings.get("STR_QKJN"))) {
							Widget slot = screen
									.findByName(new StringBuffer()
											.append("zdj").append(
													this.currentSlot)
											.toString());
							Widget iconWidget = slot.findByName("icon");
							Widget view = (TiledImage) iconWidget;
							view.setVisible(false);
							model.setSpell("", this.currentSlot);
						} else {
							try {
								DataObject data = (DataObject) node
										.getValue("data");
								// The slot is saved under the spell's item name looked up by id;
								// the model is left unchanged when that lookup returns null.
								String spellId = data.getString("spellId");
								String spellName = SpellBar
										.getInstance()
										.getItemName(spellId);
								String icon = SpellBar
										.toRoundIcon(data.getString("icon"));

								Widget slot = screen
										.findByName(new StringBuffer()
												.append("zdj").append(
														this.currentSlot)
												.toString());
								Widget iconWidget = slot.findByName("icon");
								shrinkSpellIcon((TiledImage) iconWidget,
										icon);

								if (spellName != null) {
									model.setSpell(spellName,
											this.currentSlot);
								}
							} catch (DataException e) {
								e.printStackTrace();
							}
						}
						hideArrows();
						hideWindows();

						// Returns at once after a pick. When the node is null, control falls
						// through to the checks below.
						return handled;
					}
				}
				// Toggle index 9 and 10 also update the monster rows; every index is first stored
				// in the model by setFlag.
				if (command.equals("cho")) {
					String text = (String) args[0];
					int index = Integer.parseInt(text);
					boolean checked = ((PaddedWidget) screen
							.findByName("cho"
									+ Integer.toString(index))).isSelected();
					boolean done = checked ? true : false;
					model.setFlag(index, done);
					hideWindows();
					if (index == 9) {
						setAllChecked(done);
					} else if (index == 10) {
						applyCheckState(done);
					}
				} else if (command.equals("pct")) {
					String text = (String) args[0];
					int index = Integer.parseInt(text);
					// Kept so that "side" writes the value back to this field.
					pctIndex = index;

					if (sliderWindow == null) {
						sliderWindow = ParkerGame.loadScreen("sdhd",
								null);
					}
					if (sliderWindow == null) {
						return handled;
					}
					hideWindows();
					hideArrows();

					gauge = (ProgressBar) sliderWindow.findByName("gaug");
					int limit = 0;
					switch (index) {
					case 0:
						limit = model.getHealHpLimit();
						break;
					case 1:
						limit = model.getInterval();
						break;
					case 2:
						limit = model.getHpLimit();
						break;
					case 3:
						limit = model.getFastHpLimit();
						break;
					}

					// A zero or negative current value is raised to 1 before it becomes the
					// slider's range start.
					if (limit <= 0) {
						limit = 1;
					}

					// Fields pct0 to pct3 use arrows arr16 to arr19.
					Widget arrow = screen.findByName("arr"
							+ Integer.toString(index + 16));
					arrow.setVisible(true);
					ParkerGame.releaseScreen(sliderWindow);

					// The range runs from the current value to 100.
					gauge.setRange(limit, 100);
					ParkerGame.getInstance().flushStage();
					int sX = 0;
					int sY = 0;
					int rbX;
					int rbY;

					rbX = arrow.getAbsoluteX();
					rbY = arrow
							.getAbsoluteY();
					// The slider is centred horizontally on the arrow. For field 2 it sits 20 px
					// below; for the others it sits 120 px above.
					int x = -sliderWindow.getWidth() / 2;
					sX = rbX + x;
					int h = 0;
					if (index == 2) {
						h = 20;
					} else {
						h = -120;
					}
					sY = rbY + h;
					sliderWindow.setPosition(sX, sY);
					sliderWindow.setVisible(true);
				} else if (command.equals("cgaug")) {
					hideArrows();
					hideWindows();
				} else if (command.equals("side")) {
					if (gauge != null) {
						// The slider's range start is the chosen value, raised to at least 1, and
						// written to both the field label and the model at pctIndex.
						int value = gauge.getRangeStart();
						if (value <= 0) {
							value = 1;
						}
						Widget pctWidget = screen
								.findByName(new StringBuffer()
										.append("pct")
										.append(
												Integer.toString(pctIndex))
										.toString());
						Widget textWidget = (TextLabel) pctWidget.findByName("text");
						TextLabel label = (TextLabel) textWidget;
						label.setText(Integer.toString(value));
						model.setIndexedInt(pctIndex, value);
					}
				} else {
					handled = false;
				}
			}
		}
		return handled;
	}

	/**
	 * Handles settings-screen commands. It returns false when that screen is closed or the command
	 * is unknown.
	 */
	private boolean handleSettingsEvent(Object command, Object[] args) {
		boolean handled = true;
		Widget screen = ParkerGame.findScene("xitsz");
		if (screen == null) {
			handled = false;
		} else {
			// Closing and cancelling both reload settings from the store, close the screen and
			// hide the shared slider.
			if ("cloxt".equals(command)) {
				SettingsStore.getInstance().loadSettings(false);
				screen.removeFromParent();
				if (sliderWindow != null) {
					sliderWindow.setVisible(false);
				}
			} else if ("xttj".equals(command)) {
				// Resets to defaults, saves with both flag values, redraws the toggles and resumes
				// music if the settings allow it.
				SettingsStore.getInstance().resetDefaults();
				SettingsStore.getInstance().saveSettings(true);
				SettingsStore.getInstance().saveSettings(false);
				refreshToggles(screen);
				BgmPlayer.getInstance().playIfEnabled();
			} else if ("xtbc".equals(command)) {
				// The limit is taken from the slider only when a gauge exists; then the settings
				// are saved.
				if (gauge != null) {
					int value = gauge.getRangeStart();
					SettingsStore.getInstance().setLimit(value);
				}

				SettingsStore.getInstance().saveSettings(false);
			} else if ("xtqx".equals(command)) {
				SettingsStore.getInstance().loadSettings(false);
				screen.removeFromParent();
				if (sliderWindow != null) {
					sliderWindow.setVisible(false);
				}
			} else {
				if ("wjbt".equals(command)) {
					String text = (String) args[0];
					int index = Integer.parseInt(text);
					// The wjbt buttons act as a radio group: the other two are cleared, and the
					// clicked one keeps whatever selection state the widget now reports.
					for (int j = 0; j < 3; j++) {
						if (index != j) {
							PaddedWidget pwidget = (PaddedWidget) screen
									.findByName("wjbt" + j);
							pwidget.setSelected(false);
						}
					}
					boolean checked = ((PaddedWidget) screen
							.findByName("wjbt" + index))
							.isSelected();
					SettingsStore.getInstance().setGroupOption(checked,
							index);
					return handled;
				}
				if ("qtbt".equals(command)) {
					String text = (String) args[0];
					int index = Integer.parseInt(text);
					boolean checked = ((ContainerCell) screen
							.findByName("qtbt" + index))
							.isSelected();
					SettingsStore.getInstance().setOptionAt(checked,
							index);
				} else if ("zdjbt".equals(command)) {
					boolean checked = ((PaddedWidget) screen
							.findByName("zdjbt")).isSelected();
					SettingsStore.getInstance().setOption8(
							checked);
				} else if ("jjbt".equals(command)) {
					boolean checked = ((PaddedWidget) screen
							.findByName("jjbt"))
							.isSelected();
					SettingsStore.getInstance().setOption9(
							checked);
				} else if ("rebt".equals(command)) {
					Widget rbWidget = screen
							.findByName("rebt");
					if (sliderWindow == null) {
						sliderWindow = ParkerGame.loadScreen("sdhd",
								null);
					}
					if (sliderWindow == null) {
						return handled;
					}
					gauge = (ProgressBar) sliderWindow.findByName("gaug");
					((TextLabel) sliderWindow.findByName("mxnum"))
							.setText(Integer.toString(120));
					ParkerGame.releaseScreen(sliderWindow);

					// The settings limit slider ranges from 1 to 120, and the mxnum label is set
					// to match that maximum.
					gauge.setRange(1, 120);
					ParkerGame.getInstance().flushStage();
					int sX = 0;
					int sY = 0;
					int rbX;
					int rbY;

					rbX = rbWidget.getAbsoluteX();
					rbY = rbWidget
							.getAbsoluteY();
					int x = -sliderWindow.getWidth() / 2;
					// Centred on the rebt widget with a 35 px right shift, just below it.
					sX = rbX + x + 35;
					sY = rbY + rbWidget.getHeight();
					sliderWindow.setPosition(sX, sY);
					sliderWindow.setVisible(true);
				} else if (command.equals("cgaug")) {
					hideWindows();
				} else if (command.equals("side")) {
					// Only the label changes here; the value reaches SettingsStore when "xtbc"
					// saves.
					if (gauge != null) {
						int value = gauge.getRangeStart();
						if (value <= 0) {
							value = 1;
						}

						((TextLabel) ((Widget) screen.findByName("rebt"))
								.findByName("text")).setText(Integer
								.toString(value));
					}
				} else {
					handled = false;
				}
			}
		}
		return handled;
	}

	/**
	 * Does nothing when the hunt panel is closed; otherwise arrows arr0 to arr19 must all exist.
	 */
	private static void hideArrows() {
		Widget panel = ParkerGame.findScene("gjiui");
		if (panel != null) {
			int index = 0;
			while (index < 20) {
				panel.findByName(new StringBuffer().append("arr")
						.append(index).toString()).setVisible(false);
				index++;
			}
		}
	}

	/**
	 * Hides the three lazily loaded popups; any that were never loaded are skipped.
	 */
	private void hideWindows() {
		if (this.spellWindow != null) {
			this.spellWindow.setVisible(false);
		}
		if (sliderWindow != null) {
			sliderWindow.setVisible(false);
		}
		if (qualityWindow != null) {
			qualityWindow.setVisible(false);
		}
	}

	/**
	 * Counts selected monster cells, which is 0 when the list was never built or is empty.
	 */
	private int countChecked() {
		int count = 0;
		if (monsterItems != null) {
			int size = monsterItems.size();
			if (size > 0) {
				for (int j = 0; j < size; j++) {
					ContainerCell cell = (ContainerCell) monsterItems
							.get(j);
					boolean checked = cell.isSelected();
					count = checked ? ++count : count;
				}
			}
		}
		return count;
	}

	/**
	 * Single entry point for these screens' commands. Each stage runs only if the stages before it
	 * left handled false. The "go" menu actions come first, then the hunt panel's spell and slider
	 * commands. Next come the hunt-panel buttons, the settings screen, and finally the menu sound
	 * toggles and the download and password dialogs. Returns whether any stage used the command.
	 */
	@Override
	public final boolean invoke(Object command, Object[] args) {
		// at very beginning, we don't know whether or not this command is
		// handled
		boolean handled = true;

		if (!"go".equals(command)) {
			handled = false;
		} else {
			// "go" commands apply only while the risk scene is open.
			Widget screen = ParkerGame.findScene("risk");
			if (screen == null) {
				handled = false;
			} else {
				String text = (String) args[0];
				if (text.equals("about")) {
					ParkerGame.showGroup("about", null);
				} else if (text.equals("syszm")) {
					// The menu acts as a toggle: a second "go syszm" closes it. On open, its sound
					// buttons are set from freshly loaded settings.
					Widget menuScreen = ParkerGame.findScene("syszm");
					if (menuScreen != null) {
						menuScreen.removeFromParent();
					} else {
						Layer playerPanel = (Layer) ParkerGame
								.loadScreen("syszm", null);
						SettingsStore.getInstance().loadSettings(true);
						boolean effectOn = SettingsStore.getInstance()
								.isSoundOn();
						boolean bgmOn = SettingsStore.getInstance()
								.isMusicOn();
						PaddedWidget soundButton = (PaddedWidget) playerPanel
								.findByName("yybt");
						soundButton.setSelected(effectOn);
						((PaddedWidget) playerPanel.findByName("yxbt"))
								.setSelected(bgmOn);
						ParkerGame.releaseScreen(playerPanel);
					}
				} else {
					// The remaining "go" targets are handled only from inside the open system
					// menu, which they close after opening their panel.
					Widget menu = ParkerGame.findScene("syszm");
					if (menu == null) {
						handled = false;
					} else if (text.equals("gjiui")) {
						Widget panel = ParkerGame.findScene("gjiui");
						if (panel != null) {
							panel.removeFromParent();
						} else {
							Layer huntPanel = (Layer) ParkerGame
									.loadScreen("gjiui", null);
							// The panel is filled before it is released, then its four tabs are
							// wired to the "gjlt" container.
							refreshPanel(huntPanel);
							ParkerGame.releaseScreen(huntPanel);

							Strings.setupTabs(huntPanel, "iner", new String[] {
									"zdui", "hfui", "qtui", "xgui" },
									"gjlt");
							menu.removeFromParent();
						}
					} else if (text.equals("xssz")) {
						Widget optionsPanel = ParkerGame.findScene("xitsz");
						if (optionsPanel != null) {
							optionsPanel.removeFromParent();
						} else {
							Layer layer = (Layer) ParkerGame
									.loadScreen("xitsz", null);
							refreshToggles(layer);
							ParkerGame.releaseScreen(layer);

							ContainerCell container = (ContainerCell) layer
									.findByName("xsit");
							container.isScrollable();
							menu.removeFromParent();
						}
					} else if (text.equals("gnsz")) {
						Widget optionsPanel = ParkerGame.findScene("xitsz");
						if (optionsPanel != null) {
							optionsPanel.removeFromParent();
						} else {
							Layer layer = (Layer) ParkerGame
									.loadScreen("xitsz", null);
							refreshToggles(layer);
							ParkerGame.releaseScreen(layer);

							ContainerCell container = (ContainerCell) layer
									.findByName("gnit");
							container.isScrollable();
							menu.removeFromParent();
						}
					} else if (text.equals("qhzh")) {
						// Switching account turns off autoSave before logging out.
						RiskSceneController.autoSave = false;
						GameUtils.logout(true, true, -1);
						menu.removeFromParent();
					} else if (text.equals("tcyx")) { // 退出游戏
						ParkerGame.showGroup("rkexit", null);
					} else if ("dldgx".equals(text)) {
						Version serverVersion = VersionUtil.getServerVersion();
						// The dialog below appears when there is nothing to download and the
						// server version is missing, "0.0.0" or not newer. Newer means a greater
						// major, or equal major and greater minor, or equal major and minor with a
						// greater patch.
						Version version = VersionUtil.getLocalVersion(Strings.getActivity());
						// nothing to download and the server offers no newer version
						if (LoginController.availableMb == 0
								&& (serverVersion == null
										|| serverVersion.toString().equals(
												"0.0.0") || !(serverVersion.major > version.major
										|| serverVersion.major == version.major
										&& serverVersion.minor > version.minor || serverVersion.major == version.major
										&& serverVersion.minor == version.minor
										&& serverVersion.patch > version.patch))) {
							Strings.showDialog(Strings
											.get("STR_SYSCFIG_DOWN_UPDATE"),
									Strings
											.get("STR_SYSCFIG_NEWEST_VERSION"),
									new String[] { Strings.get("STR_OK") },
									new String[] { "close" });
						} else {
							// With no server version known, the local one is used, so the dialog
							// offers no upgrade.
							if (serverVersion == null) {
								serverVersion = version;
							}
							GameEntity container = new GameEntity();
							int memsize = LoginController.availableMb;
							boolean downloadable;
							if (memsize == 0) {
								downloadable = false;
							} else {
								downloadable = true;
							}
							container.setProperty("dcxz",
									Boolean.valueOf(downloadable));
							String boxString;
							if (memsize == 0) {
								boxString = Strings
										.get("STR_SYSCFIG_NO_DOWNLOAD");
							} else {
								StringBuffer buffer = new StringBuffer();
								buffer
										.append(Strings
												.get("STR_SYSCFIG_DGXZ"));
								// The figure shown is availableMb divided by 10 with integer
								// division, and at least 1. For example, 253 shows 25M and 7 shows
								// 1M; memsize below is derived the same way, so 0 also becomes 1.
								int size = memsize >= 10 ? memsize / 10 : 1;
								buffer.append(size).append("M");
								boxString = buffer.toString();
							}
							container.setProperty("dlbox", boxString);
							memsize = memsize >= 10 ? memsize / 10 : 1;
							container.setProperty("memsize", memsize);
							boolean upgradeable;
							// Any difference in the version strings counts as upgradeable here,
							// not only a newer server version.
							if (!version.toString().equals(
									serverVersion.toString())) {
								upgradeable = true;
							} else {
								upgradeable = false;
							}
							container.setProperty("dcgx",
									Boolean.valueOf(upgradeable));
							StringBuffer buffer = new StringBuffer();
							buffer.append(Strings
									.get("STR_SYSCFIG_CUR_VERSION"));
							buffer.append(version.toString()).append(
									"<br/>");
							if (upgradeable) {
								buffer
										.append(Strings
												.get("STR_SYSCFIG_MAY_UPGRADE"));
								buffer.append(serverVersion.toString());
							} else {
								buffer.append(Strings
										.get("STR_SYSCFIG_MAY_NEWEST"));
							}
							container.setProperty("upbox", buffer.toString());
							ParkerGame.showScreen("dldgx", container);
						}
					} else if ("xgmm".equals(text)) {
						ParkerGame.showGroup("xgmm", null);
					} else {
						handled = false;
					}
				}
			}
		}
		if (!handled) {
			handled = handleSpellEvent(command, args);
		}
		if (!handled) {
			handled = true;
			Widget screen = ParkerGame.findScene("gjiui");
			if (screen == null) {
				handled = false;
			} else if (command.equals("but")) {
				String text = (String) args[0];
				int index = Integer.parseInt(text);
				// Button 0 saves; when the map has mob points it first requires at least one
				// checked monster. Button 1 restores model defaults and redraws. Button 2 closes
				// the panel and starts auto play with automatic target selection.
				switch (index) {
				case 0:
					ArrayList mobPoints = MapScene.instance.mobPoints;
					if (mobPoints != null && mobPoints.size() > 0) {
						if (countChecked() <= 0) {
							Strings.showToast(Strings.get("STR_QZSXZ"), 1000);
						} else {
							sendSaveRequest();
						}
					} else {
						sendSaveRequest();
					}
					break;
				case 1:
					model.resetDefaults();
					Widget panel = ParkerGame.findScene("gjiui");
					if (panel != null) {
						refreshPanel(panel);
					}
					break;
				case 2:
					screen.removeFromParent();
					hideWindows();

					AutoPlayer.getInstance().start();
					TaskManager.getInstance().setAutoSelect(true);
					break;
				}
			} else {
				if (command.equals("xzpz")) {
					if (qualityWindow == null) {
						qualityWindow = ParkerGame.loadScreen("xzpzi", null);
					}
					ParkerGame.releaseScreen(qualityWindow);
					qualityWindow.setVisible(true);
					ParkerGame.getInstance().flushStage();

					Widget qualityButton = screen.findByName("pzbt");
					PaddedWidget pwidget = (PaddedWidget) qualityButton;
					int x = pwidget.getAbsoluteX();
					int y = pwidget
							.getAbsoluteY();
					qualityWindow.setPosition(x + 100, y);
				}
				if (command.equals("color")) {
					String indexText = (String) args[0];
					int index = Integer.parseInt(indexText);
					// The stored quality is the picker index plus 2, which matches the offset in
					// updatePzLabel; index 0 is stored as 2.
					model.setLootGearQuality(index + 2);
					qualityWindow.setVisible(false);

					updatePzLabel(screen, index + 2);
				}
				if (command.equals("chck")) {
					ViewNode node = (ViewNode) args[0];
					if (node != null) {
						// The node's "check" flag is read as text and flipped, and the model entry
						// at the node's "index" gets the flipped value, so the cell and the model
						// stay in step.
						boolean checked = Boolean
								.parseBoolean(node
										.getString("check"));
						int index = node.getInt("index");
						node.setBoolean("check", !checked);
						MonsterEntry item = (MonsterEntry) model
								.getMonsters().elementAt(index);
						item.setChecked(checked ? false : true);
					}
				} else if (command.equals("cgjui")) {
					screen.removeFromParent();

					hideArrows();
					hideWindows();
					// readSettings is called after the panel closes.
					model.readSettings();
				} else {
					handled = false;
				}
			}
		}
		if (!handled) {
			handled = handleSettingsEvent(command, args);
		}
		if (!handled) {
			Widget menu = ParkerGame.findScene("syszm");
			if (menu != null) {
				// The yybt toggle saves the sound flag and also starts or pauses the background
				// music.
				if ("yybt".equals(command)) {
					Widget soundButton = menu.findByName("yybt");
					boolean checked = ((PaddedWidget) soundButton)
							.isSelected();
					SettingsStore.getInstance().setSoundOn(
							checked);
					if (checked) {
						if (!BgmPlayer.getInstance().isPlaying()) {
							BgmPlayer.getInstance().playIfEnabled();
						}
					} else {
						BgmPlayer.getInstance().pause();
					}

					SettingsStore.getInstance().saveSettings(true);
					return true;
				}
				if ("yxbt".equals(command)) {
					Widget musicButton = menu.findByName("yxbt");
					boolean checked = ((PaddedWidget) musicButton)
							.isSelected();
					SettingsStore.getInstance().setMusicOn(
							checked);
					SettingsStore.getInstance().saveSettings(true);
					return true;
				}
			}
			Widget updateScreen = ParkerGame.findScene("dldgx");
			if (updateScreen != null) {
				// The download type chosen here is stored on the tip dialog's listener entity;
				// "quitdownload" reads it back.
				if ("dcdowd".equals(command)) {
					GameEntity tipData = new GameEntity();
					tipData.setProperty("downloadtype", "resource");
					ParkerGame.showGroup("dldtip", tipData);
					return true;
				} else if ("dcupdate".equals(command)) {
					GameEntity tipData = new GameEntity();
					tipData.setProperty("downloadtype", "apk");
					ParkerGame.showGroup("dldtip", tipData);
					return true;
				}
			}
			Widget tipScreen = ParkerGame.findScene("dldtip");
			if (tipScreen != null && "quitdownload".equals(command)) {
				String downloadType = ((GameEntity) tipScreen
						.getListener()).getText("downloadtype");
				// The download manager is reset before logging out with the code for resources or
				// apk; any other type only resets it.
				DownloadManager.getInstance().reset();
				if ("resource".equals(downloadType)) {
					GameUtils.logout(true, false, 1536);
				} else if ("apk".equals(downloadType)) {
					GameUtils.logout(true, false, 1537);
				}
				return true;
			}
			if (ParkerGame.findScene("xgmm") != null && "qdxg".equals(command)) {
				String account = LoginController.getInstance()
						.getAccount();

				// args hold the current password followed by the new password twice.
				String cpwd = (String) args[0];
				String npwd1 = (String) args[1];
				String npwd2 = (String) args[2];
				LoginController.getInstance().changePassword(
						account, cpwd, npwd1, npwd2);
				return true;
			}
		}
		return handled;
	}

	/**
	 * Sends the config only when the model's auto-update setting is on, refreshing its spell lists
	 * first.
	 */
	public final void saveIfNeeded() {
		if (model.configAutoUpdateConfig()) {
			model.refreshSpellLists();
			sendSaveRequest();
		}
	}

	/**
	 * Builds the save packet from the current player id and the model's config. On a DataException
	 * the trace is printed and nothing is sent.
	 */
	public final void sendSaveRequest() {
		try {
			Packet packet = MonsterRequest.requestRobotSave(
					RiskSceneController.getInstance().getPlayerId(), model
							.buildConfig());
			ConnectionManager.getInstance().sendPacket(packet);
		} catch (DataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the hunt panel from the model, but only while it is open.
	 */
	public final void refresh() {
		Widget panel = ParkerGame.findScene("gjiui");
		if (panel != null) {
			refreshPanel(panel);
		}
	}
}

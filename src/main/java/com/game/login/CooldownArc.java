/*
 * Keeps the player's item table (itemsById, keyed by item gId) in step with server item packets
 * and drives the bag, equipment, reinforce, refine, runestone, box, sale and rename screens from
 * it. onPacket applies server replies such as "itemUpdate", "ItemInt" and "getOneGoods" to the
 * table and to whichever screen is open. invoke routes UI action names through a fixed chain of
 * per-scene handlers until one reports the action as handled. Outgoing requests are DataObject
 * parameters sent through ConnectionManager, usually after Strings.setLoading(true), and the
 * matching reply clears the loading state. Goods prices needed for costs are fetched on demand
 * through sendBagExpand, cached in ResultCache, and screens waiting for them are rebuilt when the
 * pending count is zero. The single instance also holds per-cell cooldown timers that drawArc
 * paints over the 80 bag cells.
 */
package com.game.login;

import android.os.Message;
import com.badlogic.gdx.graphics.Color;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.message.BaseRequest;
import com.game.actor.PlayerUnit;
import com.game.actor.MapScene;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.item.QualityEntry;
import com.game.item.PlainItem;
import com.game.message.GoodsRequest;
import com.game.message.ResultCache;
import com.game.message.ItemRequest;
import com.game.util.GameUtils;
import com.game.data.DataRegistry;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.ScrollPane;
import com.cyvetra.engine.widget.TextWidget;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.ProgressBar;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import com.cyvetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.Iterator;

// 背包与装备管理
public final class CooldownArc implements PacketHandler,
		ActivityListener, PacketFilter, PacketListener, Invoker {

	/**
	 * Set to 1 by expandBag when the price of the next bag expansion is not cached yet; the
	 * "getOneGoods" reply then calls expandBag again and afterwards resets this to -1, whichever
	 * goods record arrived.
	 */
	public static int pendingExpand;
	/**
	 * Selects what the "qrzf" action of the "alert" scene does in invoke; only the value 1 has a
	 * branch there, which sends the "addBagMax" request.
	 */
	public static int alertMode;
	public static int refreshCount;
	/**
	 * Set when showForgeGuide shows the "dzzy" guide and cleared by the "closedz" action of the
	 * forge screen.
	 */
	public static boolean dzOpen;
	public static int panelMode;
	/**
	 * Together with sellEnabled, lets the "xianjiu" wine guide in the "itemUpdate" handler show
	 * only once; the "crole" action clears it so the guide can run again.
	 */
	public static boolean roleResetDone;
	/**
	 * Set together with roleResetDone when the wine guide is shown; it is only tested in the guard
	 * of that same guide.
	 */
	public static boolean sellEnabled;

	/**
	 * Lazily created singleton returned by getInstance; onPacket also reaches the table through
	 * getInstance rather than through this.
	 */
	private static CooldownArc instance;

	/**
	 * Handler ids of the 80 bag cells: refreshRunestoneSlots registers cell i with
	 * levelOffsets[i], and drawArc subtracts levelOffsets[0] from the id it receives to get back
	 * to the cell index.
	 */
	public static final int[] levelOffsets;

	/**
	 * Player type ids for showOpenBoxGuide, where a match at position i selects row i of
	 * displayTags.
	 */
	public static final int[] emptyIntArray = new int[] {};

	/**
	 * Rows of item template ids used by showOpenBoxGuide; within a row the ids are tried in order
	 * and the first one present in the bag is highlighted.
	 */
	public static final String[][] displayTags = {
			{ "itemTemplate-9303", "itemTemplate-9305", "itemTemplate-9307" },
			{ "itemTemplate-9308", "itemTemplate-9309", "itemTemplate-9310" },
			{ "itemTemplate-9320", "itemTemplate-9321", "itemTemplate-9322" },
			{ "itemTemplate-9326", "itemTemplate-9327", "itemTemplate-9328" },
			{ "itemTemplate-10602", "itemTemplate-10603", "itemTemplate-10604" },
			{ "itemTemplate-10609", "itemTemplate-10610", "itemTemplate-10611" },
			{ "itemTemplate-8922" },
			{ "itemTemplate-8921" },
			{ "itemTemplate-8920" },
			{ "itemTemplate-8919" },
			{ "itemTemplate-9085" },
			{ "itemTemplate-9086" },
			{ "itemTemplate-9087" },
			{ "itemTemplate-9088" }
	};

	static {
		// Filled once when the class loads, one id per bag cell: cell 0 gets 16, cell 7 gets 23,
		// cell 79 gets 95. The size 80 matches the cell arrays created in the constructor.
		levelOffsets = new int[80];
		for (int i = 0; i < 80; ++i)
			levelOffsets[i] = i + 16;
	}

	/**
	 * Number of unlocked bag cells. Cells at or beyond it show the "ui_locked" icon and tapping
	 * one starts expandBag; it comes from "bagMax" in the "ItemInt" and "addBagMax" replies and
	 * also feeds the expansion page formula.
	 */
	public int bagSize;
	/**
	 * The chosen SOUL_OPTIONS entry for reinforcing. It is sent as the "multiple" parameter of the
	 * reinforce request and passed to the soul cost lookup; initRefineView resets it to
	 * SOUL_OPTIONS[0] and the "qhbt" action picks another entry.
	 */
	private int defaultSlot;
	/** 当前选中的装备 */
	private EquipmentItem selectedGear;
	/**
	 * List cell of the gear chosen in the reinforce or refine list. Its ViewNode carries
	 * "itemGId", "itemGear" and related keys; while it is set, reply handlers refresh that one
	 * cell in place instead of rebuilding the whole list.
	 */
	private TextItem selectedListItem;
	/**
	 * Target gear picked through "dstlt" in the "xwzyi" transfer scene; the source of the transfer
	 * is selectedGear.
	 */
	private EquipmentItem dstItem;
	// 当前资源是否足够进行强化;
	private boolean canAfford;
	// 记录当前选择的装备id
	private String selectedItemId;
	/**
	 * Id of the entry last shown in the refine view; the "wcxz" and "qrxl" actions send it through
	 * sendChooseQuality. It is cleared when the refine view has no listener.
	 */
	private String lastMessage;
	// 资源不够时,差额数量;
	private int fundsShortfall;
	/**
	 * showLevelWarning shows its dialog only while this is 1; the "chooseQualityProp" reply sets
	 * it to 2.
	 */
	private int confirmState;
	/**
	 * gId found by showOpenBoxGuide; the "open" action of the "lbzy" guide uses this item.
	 */
	private String highlightedItemId;
	/**
	 * Active forge tab: 0 for the reinforce tab, 1 for refine, 2 for the runestone tab set in
	 * handleRefineEvent. It selects the confirm text, the formula priced by updateEnhanceCost and
	 * how the "itemUpdate", "getOneGoods" and bound replies refresh the "dzaui" screen.
	 */
	private int actionMode;
	/**
	 * True from the "zhengli" trim request until its "trimItems" reply; while it is set, stack
	 * growth in "itemUpdate" posts no pickup message, so rearranging the bag does not flood the
	 * chat.
	 */
	private boolean isOpen;
	/**
	 * Set by transferRunestone after "runestoneTransfer" is sent so that runestone levels arriving
	 * in later "itemUpdate" packets go through applyRunestoneLevels; the "cxwzy" action clears it.
	 */
	private boolean deferUpdates;
	/**
	 * Set by the "dzao" tooltip action; initRefineView then takes the list filter from displayMode
	 * instead of 0 and keeps the keep/replace buttons hidden.
	 */
	private boolean autoBuy;

	/**
	 * Stack size when a batch use started; refreshPlusUi shows it as the maximum of the "plui"
	 * gauge.
	 */
	public int loadCount;
	/**
	 * Map reused by getUsableItems, cleared and refilled on each call.
	 */
	public Hashtable itemTable;
	/**
	 * True while a batch use through "plui" runs; each successful "useItem" reply then calls
	 * refreshPlusUi, which sends the next use request.
	 */
	public boolean hasSelectedItem;
	/**
	 * gId of the item being batch used; clearSelectedIfMatch drops it when that item is destroyed
	 * or a use of it fails, and "cgaug" drops it when the window closes.
	 */
	public String displayName;
	/**
	 * Static guide progress. The bag guide in the "itemUpdate" handler starts only while it is 0
	 * or less, the wine guide only while it is exactly 0.
	 */
	public static int guideStage;

	/**
	 * Set when the forge is opened from a tooltip; the first "prsqh" afterwards only clears it
	 * instead of reinitialising the view, so the preselected item survives.
	 */
	private boolean guideActive;
	/**
	 * Bag cell index of the guide item; the "bagit" handler leaves this cell's highlight visible
	 * while guideActive2 is set, and removeItem hides it when the guide item leaves.
	 */
	private int boxSlot;
	/**
	 * Name typed into or picked for the "cname" window; "okname" sends it and applyNameList clears
	 * it.
	 */
	private String currentName;
	private int totalTime;
	// 当前超级货币数量;
	private int superMoney;
	/**
	 * True when the selected gear is bound; "jxqh" and "jxxl" then skip showConfirmDialog and go
	 * straight to onConfirmAction.
	 */
	private boolean isSpecial;
	/**
	 * List node of the gear chosen on the runestone tab, kept so the "getOneGoods" reply can build
	 * the runestone rows once every price lookup has arrived.
	 */
	private ViewNode itemAttributes;
	/**
	 * Set when a list rebuild selects an entry itself; the next "xlit" clears it instead of
	 * showing the level warning, so the automatic selection does not prompt.
	 */
	private boolean dialogFinished;
	/**
	 * Batch colour saved before an arc is painted and restored right after.
	 */
	private Color defaultColor;
	/**
	 * gId of the worn item whose tooltip was opened from an equipment slot; "disboard" unequips it
	 * and "dzao" preselects it in display modes 0 and 1.
	 */
	private String equippedId;
	/**
	 * Set from the tapped bag item's getName(); the "useItem" reply compares it with
	 * "itemTemplate-178" to post an extra green chat line.
	 */
	private String lastTemplateId;
	/**
	 * Box id last passed to openTmpBox; takeAllFromTmp sends it as "boxId".
	 */
	private String description;
	private String statusText;
	/**
	 * The eight equipment slot widgets of "jsui", looked up by EQUIP_SLOTS name in
	 * refreshEquipPanel; the "equi" action deselects them before selecting the tapped one.
	 */
	private PaddedWidget[] bagSlots;
	/**
	 * Items with position type "tmp", keyed by gId; openTmpBox lists those whose box id matches.
	 * Cleared at every "ItemInt".
	 */
	private Hashtable gearCache;
	private ContainerCell panelSlot;
	/**
	 * gIds listed in the "yjcs" sale window; "slbg" removes one and "sale" sends a purchaseItem
	 * request for each remaining one.
	 */
	private Vector saleIds;
	/**
	 * Sum of the listed sale prices, shown through setVersionDisplay and lowered as entries are
	 * removed.
	 */
	private int totalPrice;
	/**
	 * True when two or fewer bag cells are free; updateBagFull mirrors it on the "full" marker of
	 * the main view.
	 */
	private boolean bagFull;
	/**
	 * gId of the bag item whose tooltip was opened from a cell; the use, sell, drop, equip and
	 * batch actions of that tooltip act on it.
	 */
	private String dropItemId;
	/**
	 * When set, the guide cell's highlight survives taps on other cells and the guide item's
	 * tooltip shows a guide label on its use button.
	 */
	private boolean guideActive2;
	/**
	 * gId of the item the bag guide points at.
	 */
	private String guideItemId;

	/**
	 * Main item table, gId to BagItem. A slotIndex of 0 with position type "gear" means worn,
	 * which is what findGearItem looks for; a positive slotIndex is the 1-based bag cell, so cell
	 * i holds the item with slotIndex i + 1.
	 */
	private Hashtable itemsById;

	private final byte kind;
	private final byte modeSuper;

	/**
	 * gId of the last refine request; "xlth" and "xlwc" send it with choice 0 or 1 through
	 * sendChooseQuality and then clear it, so one refine result is answered once.
	 */
	private String pendingId;

	private final int stateNone;
	private final int stateActive;
	private final int stateDone;

	/**
	 * Auto-pay checkbox state of "qhybbt" on the reinforce tab, read by onConfirmAction when
	 * materials run short.
	 */
	private boolean showInitial = true;
	/**
	 * Auto-pay checkbox state of "xlybbt" on the refine tab, read by onConfirmAction in mode 1.
	 */
	private boolean superMoneyOnB = true;
	/**
	 * Auto-pay flag of the runestone tab; it is sent as the autoBuy parameter of
	 * sendRunestoneLevelUp and decides whether a shortage prompts or pays.
	 */
	private boolean superMoneyOnC = true;

	private int costBase = 50;

	/**
	 * Grey with every component at 0.6, so cooldown arcs are semi-transparent over the cell icon.
	 */
	private Color arcColor;
	/**
	 * Local time in milliseconds when the tracked cooldown ends, 0 when none; notifyExpired and
	 * expireTimeout act once it has passed and reset it to 0.
	 */
	private long deadline;
	/**
	 * Better gear found by refreshEquipGuide, at most one per display position; entry 0 is the one
	 * offered in the "guide" screen.
	 */
	private ArrayList candidates;

	/**
	 * Bag cell widgets indexed from 0; the constructor makes this the same array object as
	 * boxCells.
	 */
	private ContainerCell[] boxPanels;
	/**
	 * Per-cell cooldown flag read by drawArc and "syon"; the same array object as equippedSlots.
	 */
	private boolean[] active;
	/**
	 * Per-cell cooldown length in milliseconds, set by refreshDeadlines.
	 */
	private long[] durations;
	/**
	 * Per-cell local start time of the cooldown; the cooldown ends at slotDeadlines + durations.
	 */
	private long[] slotDeadlines;

	/**
	 * Where the open tooltip came from: 0 an equipment slot ("equi"), 1 setEquippedId, 2 a bag
	 * cell ("bagit", setLastAction). It decides which id "dzao" preselects, the reinforce list
	 * filter, and whether the sell button shows.
	 */
	public static int		displayMode;

    /**
     * Bag cell index last tapped or focused; "syon" refuses to use an item while this cell's
     * cooldown is active.
     */
    private int selectedIndex;
    private int pendingIndex;
    private String itemId;
    /**
     * Picks in putForgeKeys where the forge header image comes from.
     */
    private int iconSource;
    private int forgeTab;
    private boolean forgeOpened;
    private int lastSelectedIndex;
    private boolean selected;
    /**
     * When set, refreshRunestoneSlots highlights the focused cell with an animation and scrolls it
     * into view.
     */
    private boolean highlightSelection;
    /**
     * Item whose cell refreshRunestoneSlots highlights; its slotIndex - 1 becomes selectedIndex.
     */
    private String focusItemId;
    /**
     * Filled by refreshRunestoneSlots; being the same array as boxPanels, the new cells are also
     * what setSlotIcon and the "bagit" handler read.
     */
    private ContainerCell[] boxCells;

	/**
	 * Number of equipment slot widgets in bagSlots that "equi" deselects.
	 */
	private static final int REFINE_SLOT_COUNT = 8;
	/**
	 * List filter 0 to 2 read by collectFilteredItems; prevFilter and nextFilter cycle it with
	 * wraparound and initRefineView sets its start value.
	 */
	private int autoBuyFlag;

    private int filterIndex;
    private int refineStep;
    /**
     * Runestone row cell last tapped on the runestone tab.
     */
    private ContainerCell selectedCell;

	/**
	 * Forge guide flag; refreshEquipDetail hides the "guid0" guide once and clears it.
	 */
	public static boolean initialized;
	/**
	 * When set, refreshEquipPanel writes the wine guide text onto "guide0".
	 */
	public static boolean wineGuideActive;
	/**
	 * Same array as active; removeItem clears a freed cell here, which also ends that cell's
	 * cooldown arc.
	 */
	private boolean[] equippedSlots;

   /**
    * Set when the bag guide starts for the guide item in the "itemUpdate" handler.
    */
   private boolean bagGuideActive;

	private int skillTab;
	/**
	 * Arc radius in pixels, chosen in drawArc from the initial screen width.
	 */
	private int radius;

	/**
	 * Synchronized so two threads calling first at the same time still create one instance.
	 */
	public static synchronized CooldownArc getInstance() {
		if (instance == null) {
			instance = new CooldownArc();
		}
		return instance;
	}

	private CooldownArc() {
		// The deadline starts at the construction time rather than 0; refreshDeadlines later sets
		// it to 0 or to a real end time.
		this.deadline = System.currentTimeMillis();
		this.itemsById = new Hashtable();
		this.candidates = new ArrayList();
		this.modeSuper = 2;
		this.kind = 1;
		this.stateNone = 0;
		this.stateActive = 1;
		this.stateDone = 2;
		this.arcColor = new Color(0.6f, 0.6f, 0.6f, 0.6f);
		// The chained assignments make boxPanels and boxCells one array, and active and
		// equippedSlots one array, so writes through either name are seen through the other. 80 is
		// the fixed cell count that levelOffsets and refreshRunestoneSlots also use.
		if (this.boxPanels == null) {
			this.boxPanels = this.boxCells = new ContainerCell[80];
			this.active = this.equippedSlots = new boolean[80];
			this.durations = new long[80];
			this.slotDeadlines = new long[80];
		}
	}

	/**
	 * Message chosen by actionMode. The OK button posts "qrbd", which invoke routes to
	 * onConfirmAction, and cancel posts "canbd", which invoke accepts without doing anything.
	 */
	private void showConfirmDialog() {
		String msg = null;
		switch (actionMode) {
		case 0:
			msg = Strings.get("").concat(Strings.get(""));
			break;
		case 1:
			msg = Strings.get("").concat(Strings.get(""));
			break;
		case 2:
			msg = Strings.get("").concat(Strings.get(""));
			break;
		default:
			break;
		}
		if (msg == null) {
			msg = Strings.get("");
		}
		Strings.showDialog(Strings.get(""), msg,
				new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
				new String[] { "qrbd", "canbd" });
	}

	/**
	 * Sends the reinforce request in mode 0 or the refine request in mode 1. With enough materials
	 * (canAfford) the plain request goes out; otherwise, with auto-pay ticked and the player's
	 * money at least superMoney, the auto-buy variant goes out; with too little money the no-money
	 * dialog shows; with auto-pay off a dialog quotes superMoney.
	 */
	private void onConfirmAction() {
		// Read once at the start and compared with superMoney, the price of the missing materials
		// set by updateEnhanceCost.
		int money = PlayerUnit.mainPlayer.getSuperMoney();
		switch (this.actionMode) {
		case 0: {
			if (canAfford) {
				if (selectedGear != null) {
					sendReinforceRequest(defaultSlot, selectedGear.getTag(),
							false);
				}
				break;
			}

			// Example: a shortfall of 12 at unit price 5 makes superMoney 60; a player holding 70
			// gets the auto-buy reinforce, one holding 50 gets the no-money dialog.
			if (showInitial) {
				if (money >= superMoney) {
					sendReinforceRequest(defaultSlot, selectedGear.getTag(),
							true);
					break;
				}
				GameUtils.showNoMoneyDialog();
			} else {
				// The quoted cost is superMoney followed by the currency word, placed between two
				// fixed texts.
				String msg = Strings.get("").concat(
						GameUtils.formatString("",
								superMoney + Strings.get("STR_SUPERMONEY"))).concat(
						Strings.get(""));
				Strings.showDialog(Strings.get(""), msg, new String[] {
						Strings.get(""), Strings.get("STR_CANCEL") },
						new String[] { "", "cancel" });
			}
			break;
		}

		case 1: {
			if (canAfford) {
				if (selectedGear != null) {
					sendRefineRequest(selectedGear.getTag(), false);
				}
				break;
			}

			// Refine uses its own checkbox state, superMoneyOnB, in place of showInitial.
			if (superMoneyOnB) {
				if (money >= superMoney) {
					sendRefineRequest(selectedGear.getTag(), true);
					break;
				}

				GameUtils.showNoMoneyDialog();
			} else {
				String msg = Strings.get("").concat(
						GameUtils.formatString("",
								superMoney + Strings.get("STR_SUPERMONEY"))).concat(
						Strings.get(""));
				Strings.showDialog(Strings.get(""), msg, new String[] {
						Strings.get(""), Strings.get("STR_CANCEL") },
						new String[] { "", "cancel" });
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Only acts while confirmState is 1; callers invoke it on tab switches and list taps
	 * regardless.
	 */
	private void showLevelWarning() {
		if (confirmState == 1) {
			Strings.showDialog(Strings.get(""), Strings.get(""),
					new String[] { Strings.get(""), Strings.get("") },
					new String[] { "", "" });
		}
	}

	/**
	 * 过滤掉 gearTemplate 的 rank 小于 3 的物品
	 * 
	 * @return 过滤之后的物品ID
	 */
	private Vector filterUpgradeable() {
		// Starts from the current filter's list and drops gear whose template rank is below 3;
		// stepping i back after each removal keeps the next element from being skipped. Gear
		// without a gearTemplate stays in, and a DataException stops the scan but returns what was
		// filtered so far.
		Vector ids = collectFilteredItems();
		EquipmentItem gear;
		DataObject gearTemplate;
		try {
			for (int i = 0; i < ids.size(); ++i) {
				String id = (String) ids.elementAt(i);
				// Ids not found in the table are left in the list untouched.
				gear = (EquipmentItem) itemsById.get(id);
				if (gear == null)
					continue;
				gearTemplate = gear.getTemplate().getObject("gearTemplate");
				if (gearTemplate != null && gearTemplate.getInt("rank") < 3) {
					ids.remove(i);
					--i;
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * If the target already holds runestones, the player must confirm first through "zyok1", which
	 * calls transferRunestone with both totals; otherwise the transfer is attempted directly with
	 * the target's total.
	 */
	private void checkCostAndApply() {
		EquipmentItem target = dstItem;
		final int targetCost = target.getRunestoneTotal();
		final int sourceCost = selectedGear.getRunestoneTotal();
		if (targetCost > 0) {
			Strings.showDialog(Strings.get(""), Strings.get(""), new String[] {
					Strings.get("STR_ZY"), Strings.get("STR_CANCEL") },
					new String[] { "zyok1", "cancel" });
		} else {
			transferRunestone(sourceCost, targetCost);
		}
	}

	/**
	 * 填充同组装备列表和当前装备面板
	 */
	private void applyGearToAvatar() {
		// Fills the "xwzyi" scene: the "dstlt" list gets every candidate target from
		// findSameGroupNames, "nodst" is hidden when there is at least one, and "srcbt" shows
		// selectedGear with its frame. The last step shows the runestone total times 2000 through
		// setVersionDisplay; a total of 3 gives 6000, shown as 0, 60 and 0.
		Scene scene = ParkerGame.loadGroup("xwzyi", null);
		SelectionGroup container = (SelectionGroup) scene
				.findByName("dstlt");
		// Cleared first so repeated opens do not stack old entries.
		container.removeAll();
		if (selectedGear != null) {
			Vector groupIds = findSameGroupNames(selectedGear);
			if (groupIds.size() > 0) {
				scene.findByName("nodst").setVisible(false);
				ViewNode itemNode;
				String leftDesc;
				Widget widget;
				String itemId;
				EquipmentItem item;
				DataObject itemTemplate;
				for (int i = 0; i < groupIds.size(); i++) {
					itemNode = new ViewNode();
					widget = container.addNode(itemNode);
					itemId = (String) groupIds.elementAt(i);
					item = (EquipmentItem) itemsById.get(itemId);
					itemNode.setValue("itemGear", item);
					// Each candidate's frame reflects its current quality and bound state.
					applyRankFrame(item, widget);

					itemTemplate = item.getTemplate();
					itemNode.setValue("itemTemplate", itemTemplate);
					leftDesc = GearManager.getInstance().resolveIcon(
							itemTemplate);
					if (leftDesc != null) {
						itemNode.setValue("icon", leftDesc.concat(",").concat(
								"icon/item.tdpk"));
					}
				}
			}
			String tmp = GearManager.getInstance().resolveIcon(
					selectedGear.getTemplate());
			Widget leftPanel2 = scene.findByName("srcbt");
			if (leftPanel2 != null) {
				ViewNode n = leftPanel2.getListener();
				if (n == null) {
					n = new ViewNode();
				}
				n.addChild(leftPanel2, true);
				n.setValue("icon", tmp.concat(",").concat("icon/item.tdpk"));
				applyRankFrame(selectedGear, leftPanel2);
			}
			ParkerGame.releaseGroup(scene);
			// Runs after releaseGroup, on the same scene object, so the value labels are written
			// into the scene that was just filled.
			setVersionDisplay(selectedGear.getRunestoneTotal() * 2000, scene);
		}
	}

	/**
	 * 收集符合位置、品质、等级条件的装备
	 * 
	 * @return 物品ID
	 */
	private Vector collectUnequippedNames() {
		// Gathers sale candidates for sellEquipment: equipment of quality 4 or lower, usable at
		// the player's level, holding no runestones, and with a negative calcPowerGain, meaning a
		// lower value tier than the gear worn in the same display position. Items with an empty
		// tag are skipped.
		int level = PlayerUnit.mainPlayer.getLevel();
		Vector result = new Vector();
		Enumeration enu = itemsById.elements();
		while (enu.hasMoreElements()) {
			BagItem item = (BagItem) enu.nextElement();
			if ("".equals(item.getPosition()) && item instanceof EquipmentItem
					&& item.getQuality() <= 4 && level >= item.getAvatarLevel()
					&& calcPowerGain(item) < 0
					&& ((EquipmentItem) item).getRunestoneTotal() <= 0) {
				String id = item.getTag();
				if (!GameUtils.isEmptyString(id)) {
					result.add(id);
				}
			}
		}
		return result;
	}

	/**
	 * The first argument goes to findGearItem, which treats it as a display position, so callers
	 * pass an EQUIP_SLOTS name. Returns the icon of the worn item there, or null, and frames the
	 * panel as a side effect.
	 */
	private String getItemIconPath(String itemId, Widget panel) {
		EquipmentItem item = findGearItem(itemId);
		if (item != null) {
			String templateId = item.getItemId();
			applyRankFrame(item, panel);
			if (templateId != null) {
				return GearManager.getInstance().resolveIcon(
						GearManager.getInstance().getSkillSpellTable().getRecord(templateId));
			}
		}
		return null;
	}

	/**
	 * 查找与目标物品同组的其他物品
	 * 
	 * @param gear
	 *            目标物品
	 * @return 符合的物品
	 */
	private Vector findSameGroupNames(EquipmentItem gear) {
		// Collects transfer targets: other equipment in the same display position whose template
		// rank is 3 or more (or that has no gearTemplate), whose class is empty or the player's
		// class, excluding gear itself by tag.
		String classType = LoginController.getInstance().getClassType();
		Vector result = new Vector();
		Enumeration enu = itemsById.elements();
		BagItem otherGear;
		DataObject gearTemplate;
		String mask2;
		String klass;
		String id;
		try {
			while (enu.hasMoreElements()) {
				otherGear = (BagItem) enu.nextElement();
				// 物品集中存在装备以外的物品
				if (otherGear == null || !(otherGear instanceof EquipmentItem)) {
					continue;
				}
				mask2 = otherGear.getDisplayPosition();

				DataObject template = otherGear.getTemplate();
				if (template != null) {
					gearTemplate = template.getObject("gearTemplate");
					// Ranks below 3 have no runestone slots, so they cannot receive a transfer.
					if (gearTemplate != null && gearTemplate.getInt("rank") < 3) {
						continue;
					}
				}

				if (!gear.getDisplayPosition().equals(mask2)) {
					continue;
				}

				klass = otherGear.getTemplate().getString("class");
				if (!GameUtils.isEmptyString(klass) && !klass.equals(classType)) {
					continue;
				}

				id = otherGear.getTag();
				// Compared by tag so the source is never offered as its own target.
				if (gear.getTag().equals(id)) {
					continue;
				}

				result.add(id);
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes a stack count into a bag cell; skipped when the cell widget has not been created yet.
	 */
	private void setSlotText(int index, int value) {
		if (boxPanels[index] != null) {
			GameUtils.setLabelText(boxPanels[index], "",
					Integer.toString(value));
		}
	}

	/**
	 * 把数值按两位一组拆成三段，分别设置到指定Widget
	 * 
	 * @param version
	 *            要拆分的数值
	 * @param widget
	 *            目标Widget
	 */
	private static void setVersionDisplay(final int version, Widget widget) {
		// Worked examples: 123456 gives 12, 34 and 56; 1234567 gives 123, 45 and 67 because v1
		// keeps every higher digit; 50 gives 0, 0 and 50.
		final int v1 = version / 10000;
		final int v2 = (version / 100) % 100;
		final int v3 = version % 100;
		GameUtils.setLabelText(widget, "",
				Integer.toString(v1));
		GameUtils.setLabelText(widget, "",
				Integer.toString(v2));
		GameUtils.setLabelText(widget, "",
				Integer.toString(v3));
	}

	/**
	 * slot is sent as "multiple"; the auto-buy variant adds "autobuy" true and "bound" false.
	 * Nothing is sent for a null gearId, and the loading indicator only turns on once a packet was
	 * built and sent; the "itemUpdate" branch of onPacket turns it off.
	 */
	private static void sendReinforceRequest(final int slot,
			final String gearId, final boolean superMoney) {
		try {
			if (gearId != null) {
				Packet request;
				if (superMoney) {
					// The request is addressed with the player id from RiskSceneController.
					String serverId = RiskSceneController.getInstance().getPlayerId();
					DataObject params = new DataObject();
					params.put("multiple", slot);
					params.put("itemId", gearId);
					params.put("itemId", gearId);
					params.put("autobuy", superMoney);
					params.put("bound", false);
					request = GoodsRequest.buildRequest(serverId, "reinforce",
							params.toString());
				} else {
					String serverId = RiskSceneController.getInstance().getPlayerId();
					DataObject params = new DataObject();
					params.put("multiple", slot);
					params.put("itemId", gearId);
					request = GoodsRequest.buildRequest(serverId, "reinforce",
							params.toString());
				}
				if (request != null) {
					ConnectionManager.getInstance().sendPacket(request);
					Strings.setLoading(true);
				}
			}
		} catch (DataException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 应用边框
	 * 
	 * @param rank
	 *            边框品阶
	 * @param upgraded
	 *            为 true 时使用 "01" 样式
	 * @param pack
	 *            Widget容器
	 * @param widgetName
	 *            Widget名称
	 */
	public static void applyRectFrame(final int rank, final boolean upgraded,
			Widget pack, final String widgetName) {
		// Same clamp as applyRankFrame, on an explicit rank: rank is held to 2..7 and reduced by
		// 2. Rank 2 or less gives 0 and shows a frame only when upgraded; rank 5 gives 3 and,
		// after the second decrement, names[2] "rect_pink"; rank 7 or more gives "rect_golden".
		// upgraded adds the "01" suffix to the image name.
		ViewNode data = pack.getListener();
		String[] names = new String[] {//
		"rect_green", //
				"rect_blue", //
				"rect_pink", //
				"rect_orange", //
				"rect_golden" //
		};
		int iRank;
		iRank = rank < 2 ? 2 : rank;
		iRank = iRank > 7 ? 7 : iRank;
		iRank -= 2;
		// The frame widget is hidden first so a lower rank clears a frame left over from a
		// previous item; a missing listener leaves it hidden.
		Widget widget = pack.findByName(widgetName);
		if (widget != null) {
			widget.setVisible(false);
			if (data != null) {
				String icon;
				if (iRank > 0) {
					iRank -= 1;
					icon = names[iRank].concat(upgraded ? "01," : ",").concat(
							GameConfig.cacheDirectory.concat(gamePageNames[1]));
					widget.setVisible(true);
					data.setValue(widgetName, icon);
				} else if (upgraded) {
					icon = "".concat(",").concat(
							GameConfig.cacheDirectory.concat(gamePageNames[1]));
					widget.setVisible(true);
					data.setValue(widgetName, icon);
				}
			}
		}
	}

	/**
	 * Builds a gear tooltip from the template record in the same section order as fillGearTooltip,
	 * but with every action button hidden and the class passed in rather than read from the
	 * template. A missing template record shows nothing.
	 */
	public static void buildItemTooltip(EquipmentItem item, String classType)
			throws DataException {
		String itemId = item.getItemId();
		DataObject itemTemplate = GearManager.getInstance().getSkillSpellTable()
				.getRecord(itemId);
		if (itemTemplate != null) {
			Widget panel = ParkerGame.loadGroup("",
					null);
			StringBuffer anchor = new StringBuffer();
			StringBuffer text = new StringBuffer();
			String str = itemTemplate.getString("name");
			int strengthenLevel = item.getStrengthLevel();
			int quality = item.getQuality();
			// The name line is coloured by the item's quality.
			text.append(GameUtils.formatLevelText(str, quality));
			if (strengthenLevel > 0) {
				GameUtils.appendText(GameUtils.formatString("", "" + strengthenLevel), text);
				// One star image per strength level, so level 3 adds three stars before the rank
				// line.
				for (int i = 0; i < strengthenLevel; i++) {
					anchor.append("<img src=\"ui_tipsstar_01,ui/riskui\"/>");
				}
				anchor.append("");
			}

			int rank = item.getRank();
			GameUtils.appendText(GameUtils.formatString("",
					Strings.get("").concat(Integer.toString(rank))), anchor);

			DataObject gearTemplate = itemTemplate.getObject(//
					"gearTemplate");

			// 获取部位
			if (gearTemplate != null) {
				String clst = gearTemplate.getString("slot");
				if (clst != null) {
					clst = GameUtils.lookupTypeValue(clst);
					if (clst != null) {
						GameUtils.appendText(Strings.get("STR_POSITION") + clst, anchor);
					}
				}
			}

			// 使用等级
			int desLevel = itemTemplate.getInt("avatarLevel");
			// 物品等级
			int playerClassLevel = itemTemplate.getInt("level");
			int mainPlayerLevel = PlayerUnit.mainPlayer.getLevel();
			// The required level is formatted differently while the player is below it, e.g.
			// required 40 at player level 35.
			if (mainPlayerLevel < desLevel) {
				GameUtils.appendText(Strings.get("").concat(
						GameUtils.formatString("", Integer.toString(desLevel))), anchor);
			} else {
				GameUtils.appendText(Strings.get("")
						.concat(Integer.toString(desLevel)), anchor);
			}
			String tmp = GameUtils.getClassShortName(classType,
					false);
			boolean classMatch = LoginController.getInstance().getClassType().equals(classType);
			// An empty classType counts as a match, so only a foreign class gets the extra
			// formatting.
			boolean highlight = (GameUtils.isEmptyString(classType)) ? true : classMatch;
			GameUtils.appendText(Strings.get("STR_MP").concat(
					highlight ? tmp : GameUtils.formatString("", tmp)), anchor);

			appendRiskTip(anchor);

			GearManager gearManager = GearManager.getInstance();

			if (gearTemplate != null) {
				int gearType = gearTemplate.getInt("gearType");
				// Strengthening bonus base from item level, gear type, strength and quality; with
				// strength 0 the bonus column below stays 0 and is not shown.
				int baseValue = gearManager.calcBaseValue(playerClassLevel, gearType,
						strengthenLevel, quality);
				int pathHigh = gearTemplate.getInt("rank");

				DataObject propertyTable = gearManager.getConfigTable()
						.getRecordFrom("Property", "Property");
				JsonArray baseProperties = gearTemplate.getArray("baseProperty");
				if (baseProperties != null) {
					DataObject valTable = gearManager.getConfigTable()
							.getRecordFrom("PropValue", "PropValue");
					int count = baseProperties.size();
					DataObject baseProperty;
					int pathLow;
					int value;
					int maxValue;
					int avgValue;
					int nValue;
					for (int i = 0; i < count; i++) {
						baseProperty = baseProperties.getObject(i);
						pathLow = baseProperty.getInt("");
						value = baseProperty.getInt("value");

						// nValue is the property scaled by the quality-2 ratio and is the shown
						// value for quality 2 or lower; higher qualities scale by their own
						// basePropRatio. Example: value 100 with a ratio of 1.5 shows +150.
						nValue = (int) Math
								.round(value
										* gearManager.getQualityInfo("2")
												.getDouble("basePropRatio"));
						if (quality > 2) {
							maxValue = (int) Math
									.round(value
											* gearManager
													.getQualityInfo("" + quality)
													.getDouble("basePropRatio"));
						} else {
							maxValue = nValue;
						}

						// Bonus = baseValue * ratio / property weight, rounded; baseValue 200,
						// ratio 0.5 and weight 4 give +25.
						if (baseValue > 0 && strengthenLevel > 0) {
							avgValue = (int) Math
									.round(baseValue
											* baseProperty.getDouble("ratio")
											/ GearManager.getPropertyValue(valTable, pathLow));
						} else {
							avgValue = 0;
						}

						String line = GearManager.getPropertyValueText(propertyTable, pathLow);
						line = line.concat("+".concat(Integer
								.toString(maxValue)));

						String delta = (avgValue > 0) ? (GameUtils.formatString(//
								"",//
								" +" + avgValue)) : ("");

						GameUtils.appendText(line.concat(delta), anchor);
					}
				}

				appendRiskTip(anchor);

				QualityEntry[] qualities = item.getQualityProps();
				if (qualities != null) {
					DataObject gearValueTable = gearManager.getConfigTable()
							.getRecordFrom("GearValue", "GearValue");
					DataObject propValueTable = gearManager.getConfigTable()
							.getRecordFrom("PropValue", "PropValue");
					int path2;
					int value2;
					int maxVal;
					int len = qualities.length;
					for (int i = 0; i < len; i++) {
						path2 = qualities[i].getId();
						value2 = qualities[i].getValue();

						String propName = GearManager.getPropertyValueText(propertyTable, path2);
						String valueText = "".concat(Integer.toString(value2));
						maxVal = GearManager.calcGearPower(gearValueTable, propValueTable,
								playerClassLevel, gearType, path2);
						// maxVal is the top roll for this property. A value equal to it gets a
						// marker, a lower value shows the maximum in parentheses, and lifting
						// maxVal to value2 keeps a value above the table from showing a smaller
						// maximum.
						if (maxVal < value2) {
							maxVal = value2;
						}

						GameUtils.appendText(GameUtils.formatString("",
								propName.concat(valueText).concat(
										value2 == maxVal ? Strings.get("") : "(" + maxVal + ")")),
								anchor);
					}
				}

				appendRiskTip(anchor);

				// Runestone lines exist only for rank 3 and up; slots 1 to 4 without a configured
				// runestone are skipped.
				if (pathHigh >= 3) {
					String slot = gearTemplate.getString("slot");
					int value;
					int nGemType;
					String gemItemId;
					String gemName;
					String propName;
					int grade;

					for (int i = 1; i <= 4; i++) {
						gemItemId = gearManager.getRunestoneLevelValue(slot, i);
						if (GameUtils.isEmptyString(gemItemId))
							continue;
						// 宝石名
						gemName = GearManager.getItemName(gemItemId);
						// 宝石等级
						grade = item.getRunestoneLevel(i);
						// 宝石属性类型
						propName = GearManager.getPropertyDesc(propertyTable,
								gearManager.getRunestone(gemItemId));
						// 宝石属性值
						value = GearManager.getPropertyListNum(gemItemId, grade);
						anchor.append(GameUtils.formatString("", gemName));
						appendLine(anchor, Integer.toString(grade), "");

						// 按等级位数补齐空格
						nGemType = grade < 10 ? 3 : 2;
						for (int j = 0; j < nGemType; ++j) {
							anchor.append(' ');
						}
						GameUtils.appendText(GameUtils.formatString("",
								propName.concat("+").concat(Integer.toString(value))), anchor);
					}
					appendRiskTip(anchor);
				}
			}

			// 售价
			final int sellPrice = item.getPrice();
			final boolean bound = item.isBound();
			// Items with a price show it as coin text; otherwise a formatted line appears in its
			// place.
			if (sellPrice > 0) {
				anchor.append(Strings.get(""));
				anchor.append(GameUtils.formatCoinText(sellPrice, true));
				anchor.append("");
			} else {
				GameUtils.appendText(GameUtils.formatString("",
						Strings.get("")), anchor);
			}
			if (bound) {
				GameUtils.setLabelText(panel, "",
						Strings.get(""));
			}
			// This tooltip is display-only, so each action button is hidden.
			panel.findByName("pdai").setVisible(false);
			panel.findByName("disboard").setVisible(false);
			panel.findByName("").setVisible(false);
			panel.findByName("csou").setVisible(false);
			panel.findByName("").setVisible(false);
			panel.findByName("syon").setVisible(false);
			panel.findByName("discard").setVisible(false);
			((ReflowText) panel
					.findByName("desc")).setText(anchor.toString());
			((ReflowText) panel
					.findByName("name")).setText(text.toString());
			ParkerGame.releaseActor(panel);

		}
	}

	/**
	 * 设置文本标签的值
	 * @param panel
	 * @param value
	 */
	public static void setLabelText(Widget panel,String value){
			// Makes the panel visible before writing, so a guide label appears as soon as its text
			// is set; a null panel is ignored.
			if(panel != null){
				panel.setVisible(true);
				GameUtils.setTextValue(panel.findByName(""), "", value);	
			}
	}

	/**
	 * Opens the gear tooltip, "fjsz" in combatMode and "itmsg" otherwise, and decides which
	 * buttons show. allowUseDispatch enables equip, unequip, reinforce and sell; allowEquip shows
	 * "zshi"; inlineMode relabels the "tjfjbt" button in combat mode; useGeneralPanel shows
	 * "auct".
	 */
	private static void fillGearTooltip(EquipmentItem gear,
			boolean allowUseDispatch, boolean allowEquip, boolean combatMode,
			boolean inlineMode, boolean useGeneralPanel) throws DataException {
		String itemCode = gear.getItemId();
		DataObject template = GearManager.getInstance().getSkillSpellTable()
				.getRecord(itemCode);
		if (template != null) {
			Widget tipPanel = ParkerGame.loadGroup(combatMode ? "fjsz"
					: "itmsg", null);
			StringBuffer tipBody = new StringBuffer();
			StringBuffer nameBody = new StringBuffer();
			String itemName = template.getString("name");
			int stars = gear.getStrengthLevel();
			// Uses the current quality, which refining changes, rather than the base quality, both
			// for the name colour and the property ratios.
			int quality = gear.getCurrentQuality();
			nameBody.append(GameUtils.formatLevelText(itemName, quality));
			if (stars > 0) {
				GameUtils.appendText(GameUtils.formatString("", "" + stars), nameBody);
						for (int i = 0; i < stars; i++)
							tipBody.append("<img src=\"ui_tipsstar_01,ui/riskui\"/>");
						tipBody.append("");

			}

			int valueTier = gear.getValueTier();
			GameUtils.appendText(GameUtils.formatString("",Strings.get("").concat(Integer.toString(valueTier)) ), tipBody);


			DataObject gearTemplate = template.getObject("gearTemplate");
			if (gearTemplate != null) {
				String slot = gearTemplate.getString("slot");
				if (slot != null) {
					String slotName = GameUtils.lookupTypeValue(slot);
					if (slotName != null) {
						GameUtils.appendText(Strings.get("STR_POSITION") + slotName, tipBody);
					}
				}
			}
			
			int avatarLevel = template.getInt("avatarLevel");
			int levelReq = template.getInt("level");
			if ((PlayerUnit.mainPlayer.getLevel2() < avatarLevel)) {
				GameUtils.appendText(Strings.get("").concat(GameUtils.formatString("", Integer
						.toString(avatarLevel))), tipBody);
			} else {
				GameUtils.appendText(Strings.get("")
						.concat(Integer.toString(avatarLevel)), tipBody);
			}

			String className = template.getString("class");
			String classText = GameUtils.getClassShortName(className, false);
			boolean isSameClass = LoginController.getInstance().getClassType()
					.equals(className);
			// Classless gear counts as the player's class, which also enables the equip and
			// reinforce buttons below.
			if (GameUtils.isEmptyString(className)) {
				isSameClass = true;
			}
			GameUtils.appendText(Strings.get("STR_MP").concat(isSameClass ? classText : GameUtils.formatString("",
					classText)), tipBody);

			appendRiskTip(tipBody);
			GearManager gearMgr = GearManager.getInstance();

			if (gearTemplate != null) {
				int gearType = gearTemplate.getInt("gearType");
				int baseValue = gearMgr.calcBaseValue(levelReq, gearType, stars,
						quality);
				int rank = gearTemplate.getInt("rank");

				DataObject propDef = gearMgr.getConfigTable().getRecordFrom("Property",
						"Property");
				JsonArray baseProps = gearTemplate.getArray("baseProperty");
				if (baseProps != null) {
					DataObject propValDef = gearMgr.getConfigTable().getRecordFrom(
							"PropValue", "PropValue");

					int propCount = baseProps.size();
					for (int i = 0; i < propCount; i++) {
						DataObject prop = baseProps.getObject(i);
						int propId = prop.getInt("");
						int propAmount = prop.getInt("value");
						// Same base-property formula as buildItemTooltip: the quality-2 ratio for
						// quality 2 or lower, the item's own ratio above that, plus the
						// strengthening bonus when both baseValue and stars are positive.
						int base1 = (int) Math.round(propAmount
								* gearMgr.getQualityInfo(Integer.toString(2)).getDouble(
										"basePropRatio"));
						int baseProp;
						if (quality > 2) {
							baseProp = (int) Math.round(propAmount
									* gearMgr.getQualityInfo(Integer.toString(quality))
											.getDouble("basePropRatio"));
						} else
							baseProp = base1;

						int gemProp = 0;
						if (baseValue > 0 && stars > 0) {
							gemProp = (int) Math.round(baseValue
									* prop.getDouble("ratio")
									/ GearManager.getPropertyValue(propValDef, propId));
						}
						GameUtils.appendText(GearManager.getPropertyValueText(
								propDef, propId).concat(
								"+".concat(Integer.toString(baseProp)))
								.concat(
										gemProp > 0 ? (GameUtils.formatString("", " +" + gemProp))
												: ""), tipBody);
					}
				}
				appendRiskTip(tipBody);
				QualityEntry[] qualityProps = gear.getQualityProps();
				if (qualityProps != null) {
					DataObject gearValueDef = gearMgr.getConfigTable().getRecordFrom(
							"GearValue", "GearValue");
					DataObject propValueDef = gearMgr.getConfigTable().getRecordFrom(
							"PropValue", "PropValue");
					int length = qualityProps.length;
					for (int i = 0; i < length; i++) {
						int propId = qualityProps[i].getId();
						int amount = qualityProps[i].getValue();
						String propName = GearManager
								.getPropertyValueText(propDef, propId);
						String amountText = "".concat(Integer.toString(amount));
						int maxVal = GearManager.calcGearPower(gearValueDef,
								propValueDef, levelReq, gearType, propId);
						if (maxVal < amount) {
							maxVal = amount;
						}

						GameUtils.appendText(GameUtils.formatString("", propName.concat(
								amountText).concat(
								amount == maxVal ? Strings.get("") : "(" + maxVal
										+ ")")), tipBody);
					}
				}

				appendRiskTip(tipBody);

				// Runestone lines again only for rank 3 and above.
				if (rank >= 3) {
					String slot = gearTemplate.getString("slot");
					for (int i = 1; i <= 4; i++) {
						String levelValue = gearMgr.getRunestoneLevelValue(slot,
								i);
						if (!GameUtils.isEmptyString(levelValue)) {
							String runestoneName = GearManager
									.getItemName(levelValue);
							int level = gear.getRunestoneLevel(i);
							String desc = GearManager.getPropertyDesc(propDef,
									gearMgr.getRunestone(levelValue));
							int propVal = GearManager.getPropertyListNum(
									levelValue, level);
							tipBody.append(GameUtils.formatString("", runestoneName));
							appendLine(tipBody, Integer.toString(level), "");
							// Same padding rule as the other tooltip: 3 spaces for levels below
							// 10, otherwise 2.
							int spaceCount = level < 10 ? 3 : 2 ;
							for (int j = 0; j < spaceCount; j++)
								tipBody.append(' ');
							GameUtils.appendText(GameUtils.formatString("", desc.concat(
									"+").concat(Integer.toString(propVal))), tipBody);
						}
					}
					appendRiskTip(tipBody);
				}

			}
			
			int price = gear.getPrice();
			boolean appendGem = gear.isBound();
			if (price > 0){
				tipBody.append(Strings.get(""));
				tipBody.append(GameUtils.formatCoinText(price, true));	
				tipBody.append("");
			} else{
				GameUtils.appendText(GameUtils.formatString("", Strings.get("")), tipBody);
			}
				
			if (appendGem) {
				GameUtils.setTextValue(tipPanel, "", Strings.get(""));
			}

			// slotIndex 0 means worn and a positive value means a bag cell; this decides between
			// the equip button "pdai" and the unequip button "disboard" below.
			int slotIndex = gear.getSlotIndex();
			if (combatMode) {
				if (inlineMode) {

					Widget forgePanel = tipPanel.findByName("tjfjbt");
					((TextLabel) forgePanel.findByName("btna"))
							.setText(Strings.get("STR_YCFJ"));
				}
			} else {

				// Equip button: an item in the bag, of the player's class or classless, with
				// actions allowed.
				tipPanel.findByName("pdai")
						.setVisible(
								slotIndex > 0 ? (isSameClass ? allowUseDispatch
										: false) : false);
				// Unequip button: a worn item with actions allowed.
				tipPanel.findByName("disboard")
						.setVisible(
								slotIndex == 0 ? (allowUseDispatch ? true : false)
										: false);
				tipPanel.findByName("dzao").setVisible(
						isSameClass ? (allowUseDispatch ? true : false) : false);
				// The sell button appears only for tooltips opened from a bag cell, i.e.
				// displayMode 2.
				tipPanel.findByName("csou")
						.setVisible(allowUseDispatch && (displayMode == 2));
				tipPanel.findByName("zshi").setVisible(allowEquip);
				tipPanel.findByName("syon").setVisible(false);
				tipPanel.findByName("discard").setVisible(false);

			}

			if (useGeneralPanel) {
				tipPanel.findByName("auct").setVisible(true);
			}

			((ReflowText) tipPanel.findByName("desc")).setText(tipBody
					.toString());
			((ReflowText) tipPanel.findByName("name")).setText(nameBody
					.toString());

			ParkerGame.releaseActor(tipPanel);
		}
	}

	/**
	 * 设置icon
	 * @param item
	 * @param panel
	 * @param icon
	 */
	private void setSlotIcon(BagItem item, int panel, String icon) {
		// Acts only while "jsui" is open and the cell exists. A null icon empties the cell: count,
		// icon and frame are hidden. Otherwise the icon is set from the "icon/item.tdpk" table and
		// the frame is applied; a missing listener is created and bound to the cell first.
		if (ParkerGame
				.findScene("jsui") != null && boxPanels[panel] != null) {
			ViewNode listenNode = boxPanels[panel].getListener();
			if (listenNode == null) {
				listenNode = new ViewNode();
				listenNode.addChild(boxPanels[panel], true);
			}

			if (icon == null) {
				listenNode.setValue("cout", "");
				boxPanels[panel].findByName("icon").setVisible(false);
				Widget lockpanel = boxPanels[panel].findByName("lock");
				if (lockpanel != null) {
					lockpanel.setVisible(false);
				}
			} else {
				boxPanels[panel].findByName("icon").setVisible(true);
				listenNode.setValue("icon",
						icon.concat(",").concat("icon/item.tdpk"));

				applyRankFrame(item, boxPanels[panel]);
			}
		}
	}
	/**
	 * 丰富根据等级设置框
	 * @param equip
	 * @param actor
	 */
	public static void applyRankFrame(BagItem equip, Widget actor) {

		// Gear uses its current quality, other items their base quality. Quality is held to 2..7
		// and reduced by 2: quality 2 or less gives 0, which shows only the bound frame when
		// bound; quality 3 gives rankRects[0] "rect_green"; quality 7 or more gives rankRects[4]
		// "rect_golden". Bound adds "01" to the image name. A null item leaves the widget
		// unchanged.
		if (equip != null) {
			int quality;
			boolean bound = equip.isBound();
			ViewNode listenNode = actor.getListener();
			if (equip instanceof EquipmentItem) {
				quality = ((EquipmentItem) equip).getCurrentQuality();
			}else{
				quality = equip.getQuality();
			}

			String rankRects[] = { "rect_green", "rect_blue",
					"rect_pink", "rect_orange",
					"rect_golden" };

			if (quality < 2) {
				quality = 2;
			}

			if (quality > 7) {
				quality = 7;
			}
			
			quality -= 2; //白色不含底框;

			// The frame is the "lock" child; it is hidden first so a frame from a previous item in
			// the same widget clears.
			Widget frameRect = actor.findByName("lock");

			if (frameRect != null) {
				frameRect.setVisible(false);
				if (listenNode != null){
					if (quality > 0){	
						String str = rankRects[quality - 1].concat(bound ? "01," : ",").concat(
								GameConfig.cacheDirectory.concat(gamePageNames[1]));
						frameRect.setVisible(true);
						listenNode.setValue("lock",str);
					} else if (bound){
						String str = "".concat(",").concat(
								GameConfig.cacheDirectory.concat(gamePageNames[1]));
						frameRect.setVisible(true);
						listenNode.setValue("lock",str);
					}
				}
			}
		}
	}

	/**
	 * 新增物品
	 * @param item
	 * @param id
	 */
	private void putItem(BagItem item, String id) {

		// The table is created on first use, and an existing entry with the same id is replaced.
		if (itemsById == null) {
			itemsById = new Hashtable();
		}
		itemsById.put(id, item);
	}

	/**
	 * 根据物品选中
	 * @param panel
	 * @param var
	 */
	private void populateItemView(Widget panel, ViewNode var) {
		// Fills the reinforce panel for a tapped list entry: icon, name, current and next-level
		// values for at most two base properties, material stock against cost, and one
		// success-rate line per SOUL_OPTIONS value. It also makes the entry the selection through
		// selectedGear, selectedItemId, selectedListItem and isSpecial.
		try {
			// Cleared first so a panel without a listener leaves no stale selection behind.
			selectedItemId = null;
			ViewNode listenNode = panel.getListener();
			if(listenNode == null){
				return;
			}

			String icon = var.getString("icon");

			listenNode.setValue("icon", icon);
			EquipmentItem item = (EquipmentItem) var.getValue("itemGear");
			applyRankFrame(item, panel
					.findByName("qhico"));

			selectedGear = item;
			isSpecial = false;
			if (item.isBound()) {
				isSpecial = true;
			}
			
			selectedItemId = var.getString("itemGId");
			listenNode.setValue("name", item.getName());
			selectedListItem = (TextItem) var.getValue("ListItem");

			GameUtils.setLabelInt(panel, "", GameUtils.getLevelColorValue(item
					.getCurrentQuality()));

			int strengthLv = var.getInt("strengthLv");
			listenNode.setValue("", var.getValue("level"));
			int quality = item.getCurrentQuality();
			DataObject template = (DataObject) var.getValue("itemTemplate");
			String valLabs[] = { "attr0", "attr1" };
			String incrLabs[] = { "adva0", "adva1" };
			String costLabs[] = { "adva2", "adva3" };

			// The second property row starts hidden and is shown only for gear with two or more
			// base properties.
			panel.findByName(valLabs[1]).setVisible(false);
			panel.findByName(incrLabs[1]).setVisible(false);
			panel.findByName(costLabs[1]).setVisible(false);

			GearManager gm = GearManager.getInstance();

			if (template != null) {
				int avatarLevel = template.getInt("avatarLevel");
				DataObject gearTemp = template.getObject("gearTemplate");
				int rank = 1;
				
				if (gearTemp != null) {
					rank = gearTemp.getInt("rank");
					int gearType = gearTemp.getInt("gearType");
				
					JsonArray props = gearTemp.getArray("baseProperty");
					if (props != null) {
						int n = props.size();
						// Capped at two because the panel has two rows of labels.
						if (n > 2) {
							n = 2;
						}
							
						if (n > 1) {
							panel.findByName(valLabs[1])
									.setVisible(true);
							panel.findByName(incrLabs[1])
									.setVisible(true);
							panel.findByName(costLabs[1])
									.setVisible(true);
						}

						DataObject propTable = gm.getConfigTable()
								.getRecordFrom("Property", "Property");
						DataObject propValTable = gm.getConfigTable()
								.getRecordFrom("PropValue", "PropValue");

					for (int i = 0; i < n; i++) {
						DataObject prop = props.getObject(i);
						int propId = prop.getInt("");
						String propertyNam = GearManager.getPropertyValueText(
								propTable, propId);
						listenNode.setValue(valLabs[i], propertyNam);

						// Current bonus at strengthLv, using the same ratio and weight formula as
						// the tooltips.
						int val = (int) Math.round(gm
								.calcBaseValue(avatarLevel, gearType,
										strengthLv, quality)
								* prop.getDouble("ratio")
								/ GearManager
										.getPropertyValue(
												propValTable,
												prop.getInt("")));
						panel
								.findByName(
										"")
								.setVisible(true);
						listenNode
								.setValue(incrLabs[i],
										"+".concat(Integer.toString(val)));

						// Strength cap by rank: rank 1 stops at 6, rank 2 at 7, rank 3 at 8 and
						// other ranks at 9. At or above the cap the next-level column shows a
						// fixed text, e.g. rank 2 at level 7; below it shows the value at
						// strengthLv + 1.
						int key = 9;
						switch (rank) {
						case 1:
							key = 6;
							break;
						case 2:
							key = 7;
							break;
						case 3:
							key = 8;
							break;
						}

							if (key <= strengthLv) {
								listenNode
										.setValue(costLabs[i],
												Strings.get(""));

							panel
									.findByName(
											"")
									.setVisible(
											false);

						} else {
							int val2 = (int) Math.round(gm
									.calcBaseValue(avatarLevel,
											gearType,
											strengthLv + 1,
											quality)
									* prop.getDouble("ratio")
									/ GearManager
											.getPropertyValue(
													propValTable,
													prop.getInt("")));

							listenNode.setValue(costLabs[i],
									"+".concat(Integer.toString(val2)));
						}
					}
				}
				}

				// Material stock is the stack total of isQhsItem items; cost depends on strength
				// level, slot, the chosen multiple defaultSlot and rank.
				int soul = countSellable(); 
				int costSoul = gm.getSoulCostAmount(strengthLv, gearTemp.getString("slot"),
						defaultSlot, rank);
				String infoText;
				// Stocks above 99999 are shortened to ten-thousands: 123456 becomes 12, then the
				// ten-thousand word, then the cost.
				if (soul > 99999){
					infoText = Integer.toString(soul / 10000).concat(Strings.get("STR_TEN_THOUSAND"))
						.concat(Integer.toString(costSoul));
				} else {
				infoText = Integer.toString(soul).concat("/")
						.concat(Integer.toString(costSoul));
				}

				TextLabel lab = (TextLabel) panel.findByName("qhsl");
				canAfford = true;
				// Short stock records the missing amount, colours the label red and prices the gap
				// through updateEnhanceCost, whose result the auto-pay labels below show.
				if (soul < costSoul) {
					fundsShortfall = costSoul - soul;
					canAfford = false;
					lab.setColor(0xffff0000);
					updateEnhanceCost();
				} else {
					lab.setColor(0xff00ff00);
				}

				listenNode.setValue("qhsl", infoText);
				panel.findByName("qhybbt").setVisible(
						!canAfford);
				panel.findByName("qhybsl")
						.setVisible(!canAfford);
				if (!canAfford) {
					((TextLabel) panel
							.findByName("qhybsl"))
							.setText(superMoney
									+ Strings.get("STR_SUPERMONEY"));
				}

				String statLabs[] = { "", "",
						"" };
				// One line per multiple in SOUL_OPTIONS with its success rate at this strength
				// level and rank, followed by a percent sign.
				for (int i = 0; i < statLabs.length; i++) {
					int val = gm.getSoulSuccessRate(strengthLv, SOUL_OPTIONS[i],
							rank);
					String text = Integer.toString(SOUL_OPTIONS[i]).concat(
							Strings.get("")
									.concat(Integer.toString(val)))
							.concat("%")
							.concat(i == 2 ? Strings.get("") : "");
					listenNode.setValue(statLabs[i], text);
				}
			}
		} catch (Exception e) {e.printStackTrace();
		}
	}

	/**
	 * 显示当前职业的角色动画
	 * @param panel
	 * @param mode
	 * @param childName
	 */
	private static void showRoleModel(Widget panel, String mode, String childName) {
		// Loads the class animation "role/" plus the class type plus ".anmt" into the named child
		// and starts action 0; nothing happens when the child is missing.
		TextWidget sprite = (TextWidget) panel.findByName(childName);
		if (sprite != null) {
			sprite.setVisible(true);
			String classType = LoginController.getInstance().getClassType();
			String animName = "".equals(mode) ? classType + ""
					: classType + "";
			sprite.setText("role/".concat(animName) + ".anmt");
			AnimationModel model = sprite.getData();
			if (model != null) {
				model.setAction(0, -1);
			}
		}
	}

	/**
	 * 刷新物品
	 * @param panel
	 * @param reset
	 */
	private void refreshItemList(Widget panel, boolean reset) {
		// Rebuilds the reinforce list "dzlt" from collectFilteredItems. Nothing is built until the
		// price of "qianghua3" is cached; then it is requested instead and the "getOneGoods" reply
		// rebuilds the list once nothing is pending. With reset the first entry is selected;
		// without it the entry matching selectedItemId is reselected. An empty list clears the
		// detail labels.
		TextItem newItem = null;

		if (panel != null) {

			ViewNode listenNode = panel.getListener();
			if (listenNode == null) {
				listenNode = new ViewNode();
			}
			panel.setListener(listenNode);
			putForgeKeys(listenNode, 0);

			Vector items = collectFilteredItems();
			SelectionGroup list = (SelectionGroup) panel
					.findByName("dzlt");
			list.clearChildren();

			// Cleared so the selection can only point at an entry of the new list.
			selectedGear = null;

			String dataKey = GameUtils.getUnboundGoodsId("qianghua3");
			if (ResultCache.hasResult(dataKey)) {

				PaddedWidget gaps = (PaddedWidget) panel
						.findByName("jxqh");
				if (items.size() > 0) {
					gaps.refreshValue(true);
					for (int i = 0; i < items.size(); i++) {

						String itemId = (String) items.elementAt(i);
						// Template id looked up from the table by gId.
						String templateId = getItemCode(itemId);
						ViewNode entry = new ViewNode();
						EquipmentItem item = (EquipmentItem) itemsById
								.get(itemId);
						int strengthLv = item.getStrengthLevel();

						entry.setValue("itemGId", itemId);
						entry.setValue("itemId", templateId);

						entry.setValue("level", ("+".concat(Integer
								.toString(strengthLv))));
						entry.setInt("strengthLv", strengthLv);
						entry.setValue("itemGear", item);

						DataObject tmpl = item.getTemplate();
						entry.setValue("itemTemplate", tmpl);

						GearManager gearMgr = GearManager.getInstance();
						String icon = gearMgr.resolveIcon(tmpl);

						if (icon != null) {
							entry.setValue("icon", icon.concat(",").concat(
									"icon/item.tdpk"));
						}

						// Without reset, the entry for the previous selection is kept as a
						// TextItem so it can be selected after the loop.
						if (!reset) {

							if (itemId.equals(selectedItemId)) {

								newItem = (TextItem) list.addNode(entry);
								newItem.setListener(entry);

								applyRankFrame(item, newItem);
								entry.setValue("ListItem", newItem);
							} else {

								Widget picItem = list.addNode(entry);
								picItem.setListener(entry);
								applyRankFrame(item, picItem);
								entry.setValue("ListItem", picItem);
							}
						} else {

							Widget picItem = list.addNode(entry);
							picItem.setListener(entry);

							applyRankFrame(item, picItem);
							entry.setValue("ListItem", picItem);
						}
					}

					// reset selects the first active child; this branch only runs when the list
					// has at least one entry.
					if (reset) {
						TextItem firstItem = (TextItem) list.firstActiveChild();
						ViewNode itemView = firstItem.getListener();
						selectedGear = (EquipmentItem) itemView
								.getValue("itemGear");
						firstItem.setSelected(true);

					} else if (newItem != null) {
						ViewNode itemView = newItem.getListener();
						selectedGear = (EquipmentItem) itemView
								.getValue("itemGear");
						newItem.setSelected(true);
					}
				} else {
					// 无材料;
					panel.findByName("").setVisible(false);
					panel.findByName("").setVisible(false);
					
					TiledImage equip = (TiledImage) panel
							.findByName("qhico").findByName("icon");
					equip.setImagePath((String) null);
					listenNode.setValue("name", "");

					listenNode.setValue("", "");
					String[] valLabs = { "", "" };
					String[] incrLabs = { "adva0", "adva1" };
					String[] costLabs = { "adva2", "adva3" };
					for (int i = 0; i < valLabs.length; i++) {
						listenNode.setValue(valLabs[i], "");
						listenNode.setValue(incrLabs[i], "");
						listenNode.setValue(costLabs[i], "");
					}

					listenNode.setValue("", "");
					String[] statLabs = { "", "",
							"" };
					for (int i = 0; i < statLabs.length; i++) {
						listenNode.setValue(statLabs[i], "");
					}
					// The title bar reflects whether any gear can be reinforced.
					gaps.refreshValue(false);
				}
			} else {
				sendBagExpand(dataKey);
			}
		}
	}

    /**
     * Answers a refine result with choose 0 or 1, as sent by the keep and replace buttons; a null
     * id sends nothing. The "chooseQualityProp" reply refreshes the refine panel.
     */
    private static void sendChooseQuality(String suffix, int qual) {
        String cid;

        if (suffix != null) {
            try {
                cid = RiskSceneController.getInstance().getPlayerId();
                DataObject params = new DataObject();
                params.put("itemId", suffix);
                params.put("choose", qual);
                Packet pk = GoodsRequest.buildRequest(cid, "chooseQualityProp", params.toString());
                ConnectionManager.getInstance().sendPacket(pk);
                Strings.setLoading(true);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refine-tab counterpart of refreshItemList using the "xllt" list and the "xilian" price.
     * fromChat selects the first entry, otherwise the entry equal to this.itemId is selected.
     * includeAllItems goes to setSlotsEnabled, so it decides whether the keep and replace buttons
     * show instead of "jxxl".
     */
    private void refreshForgeList(Widget forgePanel, boolean fromChat, boolean includeAllItems) {
        ViewNode data;

        if (forgePanel != null) {
            data = forgePanel.getListener();
            if (data == null) {
                data = new ViewNode();
            }
            forgePanel.setListener(data);
            setSlotsEnabled(forgePanel, includeAllItems);
            putForgeKeys(data, 1);
            Vector forgeItems = collectFilteredItems();
            int i = 0;

            // drop items whose quality is already at the top tier
            while (i < forgeItems.size()) {
                if (((EquipmentItem) this.itemsById.get(forgeItems.elementAt(i))).getCurrentQuality() == 2) {
                    forgeItems.remove(i);
                    // Stepping back after the removal keeps the next element from being skipped.
                    i--;
                }
                i++;
            }

            FlowContainer forgeList = (FlowContainer) forgePanel.findByName("xllt");
            forgeList.clearChildren();
            this.selectedGear = null;
            String forgeItemId = GameUtils.getUnboundGoodsId("xilian");
            // Nothing is listed until the refine price is cached; the request's reply rebuilds the
            // list.
            if (!ResultCache.hasResult(forgeItemId)) {
                sendBagExpand(forgeItemId);
            } else {
                PaddedWidget titleBar = (PaddedWidget) forgePanel.findByName("jxxl");

                if (forgeItems.size() > 0) {
                    titleBar.refreshValue(true);
                    TextItem firstItemView = null;
                    i = 0;

                    while (i < forgeItems.size()) {
                        ViewNode cellData = new ViewNode();
                        String itemId = (String) forgeItems.elementAt(i);
                        EquipmentItem equipItem = (EquipmentItem) this.itemsById.get(itemId);
                        cellData.setValue("itemGId", itemId);
                        cellData.setValue("itemGear", equipItem);
                        DataObject template = equipItem.getTemplate();
                        cellData.setValue("itemTemplate", template);
                        String iconPath = GearManager.getInstance().resolveIcon(template);

                        if (iconPath != null) {
                            cellData.setValue("icon", iconPath.concat(",").concat("icon/item.tdpk"));
                        }

                        Widget itemView;

                        if (fromChat) {
                            itemView = forgeList.addNode(cellData);
                            itemView.setListener(cellData);
                            applyRankFrame(equipItem, itemView);
                            cellData.setValue("ListItem", itemView);
                        } else if (itemId.equals(this.itemId)) {
                            firstItemView = (TextItem) forgeList.addNode(cellData);
                            firstItemView.setListener(cellData);
                            applyRankFrame(equipItem, firstItemView);
                            cellData.setValue("ListItem", firstItemView);
                        } else {
                            itemView = forgeList.addNode(cellData);
                            itemView.setListener(cellData);
                            applyRankFrame(equipItem, itemView);
                            cellData.setValue("ListItem", itemView);
                        }

                        ++i;
                    }

                    // dialogFinished makes the following "xlit" skip the level warning once, since
                    // this selection was automatic.
                    if (fromChat) {
                        this.dialogFinished = true;
                        TextItem markedItem = (TextItem) forgeList.firstActiveChild();
                        this.selectedGear = (EquipmentItem) markedItem.getListener().getValue("itemGear");
                        markedItem.isScrollable();
                    } else if (firstItemView != null) {
                        this.dialogFinished = true;
                        this.selectedGear = (EquipmentItem) firstItemView.getListener().getValue("itemGear");
                        firstItemView.isScrollable();
                    }
                } else {
                    // With no gear, the auto-pay widgets, icon and detail texts are cleared.
                    forgePanel.findByName("xlybbt").setVisible(false);
                    forgePanel.findByName("xlybsl").setVisible(false);
                    ((TiledImage) forgePanel.findByName("xlico").findByName("icon")).setImagePath((String) null);
                    data.setValue("name", "");
                    data.setValue("oldtx", "");
                    data.setValue("newtx", "");
                    data.setValue("xlsl", "");
                    titleBar.refreshValue(false);
                }

            }
        }
    }

    /**
     * Rebuilds all 80 bag cells in "bagl". Each cell gets a hit zone with handler id
     * levelOffsets[i] on MapScene.instance and a listener carrying its index; below bagSize it
     * also gets the icon, count for stackables and frame of the item whose slotIndex is i + 1,
     * while cells at or beyond bagSize get the locked icon. Finally the money labels are refreshed
     * and a render is requested.
     */
    private void refreshRunestoneSlots(Layer runestoneScreen) {
        int i;

        ParkerGame.releaseScreen(runestoneScreen);
        FlowContainer boxGrid = (FlowContainer) runestoneScreen.findByName("bagl");
        int rowHeight = 60;
        ViewNode boxItemData;

        if (boxGrid != null) {
            boxGrid.clearChildren();
            i = 0;

            while (i < 80) {
                // Writing boxCells also fills boxPanels, the same array.
                this.boxCells[i] = (ContainerCell) boxGrid.addEmptyChild();
                Widget border = this.boxCells[i].findByName("rect");
                // The cell height is remembered for the scroll offset below.
                rowHeight = border.getHeight();
                TextItem hitZone = (TextItem) this.boxCells[i].findByName("hit");
                hitZone.setHandler(levelOffsets[i], MapScene.instance);
                boxItemData = new ViewNode();
                boxItemData.setValue("index", i);
                this.boxCells[i].setListener(boxItemData);
                boxItemData.addChild(this.boxCells[i], true);

                if (i < this.bagSize) {
                    BagItem boxItem = findItemByLevel(i + 1);

                    if (boxItem != null) {
                        DataObject template = boxItem.getTemplate();

                        if (template != null) {
                            String iconPath = GearManager.getInstance().resolveIcon(template);
                            GearManager.getInstance();

                            if (GearManager.isStackable(template)) {
                                boxItemData.setValue("cout", boxItem.getStack());
                            }

                            boxItemData.setValue("icon", iconPath.concat(",").concat("icon/item.tdpk"));
                            applyRankFrame(boxItem, this.boxCells[i]);
                        } else {
                            AppLog.warn("没有找到相应的itemId：");
                        }
                    }
                } else {
                    boxItemData.setValue("icon", "ui_locked".concat(",").concat("icon/item.tdpk"));
                }

                // Every highlight starts hidden; the selection block below shows one.
                border.setVisible(false);
                ++i;
            }

            Widget scrollContainer;

            if (this.highlightSelection) {
                if (this.focusItemId != null) {
                    // The focused item's 1-based slotIndex becomes a 0-based cell index.
                    this.lastSelectedIndex = this.selectedIndex = ((BagItem) this.itemsById.get(this.focusItemId)).getSlotIndex() - 1;
                }

                Widget border = this.boxCells[this.selectedIndex].findByName("rect");
                if (border != null) {
                    border.setVisible(true);
                    TextWidget animWidget = (TextWidget) this.boxCells[this.selectedIndex].findByName("rect");
                    animWidget.setText("uiani/uitx1.anmt");
                    AnimationModel anim = animWidget.getData();

                    if (anim != null) {
                        anim.setAction(0, -1);
                    }
                }

                // scroll so that the selected row is visible (5 cells per row)
                scrollContainer = ParkerGame.findScene("jsui");
                if (scrollContainer != null) {
                    // Five cells per row, and only rows after the third scroll. Example: cell 17
                    // is in row 3, so with cells 60 high the pane centres on (60 + 6) * 3 = 198.
                    int row = this.selectedIndex / 5;
                    if (row > 2) {
                        ScrollPane scrollPane = (ScrollPane) scrollContainer.findByName("iner");
                        if (scrollPane != null) {
                            rowHeight += 6;
                            scrollPane.centerOn(rowHeight * row);
                        }
                    }
                }
            }
        }

        // Bound money is shown in three two-digit parts through setVersionDisplay.
        setVersionDisplay(PlayerUnit.mainPlayer.getBoundMoney(), runestoneScreen);
        GameUtils.setLabelText(runestoneScreen, "", Integer.toString(PlayerUnit.mainPlayer.getToken()));
        GameUtils.setLabelText(runestoneScreen, "", Integer.toString(PlayerUnit.mainPlayer.getSuperMoney()));
        ParkerGame.getInstance().requestRender();
    }

    /**
     * Puts the header image into the view node: iconSource 0 uses the SpellBar face icon, 1 and 2
     * an image from the cache directory; other values leave the node unchanged.
     */
    private void putForgeKeys(ViewNode forgeSettings, int forgeType) {
        String imgKey = "";
        String titleSuffix = "";

        switch (forgeType) {
            case 0:
                titleSuffix = "";
                break;
            case 1:
                titleSuffix = "";
                break;
            case 2:
                titleSuffix = "";
                break;
            default:
                break;
        }

        switch (this.iconSource) {
            case 0:
                SpellBar.getInstance();
                imgKey = SpellBar.getFaceIcon();
                forgeSettings.setValue(titleSuffix, imgKey);
                break;
            case 1:
                imgKey = "" + GameConfig.cacheDirectory.concat(gamePageNames[1]);
                forgeSettings.setValue(titleSuffix, imgKey);
                break;
            case 2:
                imgKey = "" + GameConfig.cacheDirectory.concat(gamePageNames[1]);
                forgeSettings.setValue(titleSuffix, imgKey);
                break;
            default:
                break;
        }

    }

    /**
     * Shows the "itmsg2" tooltip for a template id without a bag item: name coloured by template
     * quality, use and description texts when present, required level, then price or a fallback
     * line. Every action button is hidden, and any exception is printed with the tooltip left
     * unshown.
     */
    public static void showItemDetail(String itemId) {
        try {
            DataObject item = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);

            if (item != null) {
                Widget tipPanel = ParkerGame.loadGroup("itmsg2", null);
                StringBuffer descBuf = new StringBuffer();
                StringBuffer nameBuf = new StringBuffer();
                String uDesc = item.getString("description");
                String uMemo = item.getString("useDescription");
                nameBuf.append(GameUtils.formatLevelText(item.getString("name"), item.getInt("quality")));
                int reqLevel = item.getInt("avatarLevel");
                descBuf.append(Strings.get("STR_PROP")).append("");
                String hint;

                // Each text section is added only when the template has it.
                if (!GameUtils.isEmptyString(uMemo)) {
                    hint = Strings.get("STR_USE");
                    descBuf.append("").append(hint).append(uMemo).append("");
                }

                if (!GameUtils.isEmptyString(uDesc)) {
                    hint = Strings.get("STR_PROP_DESC");
                    descBuf.append("<sp ct=\"orange\">").append(hint).append(uDesc).append("</sp>");
                }

                hint = Strings.get("STR_USE_LEVEL");
                descBuf.append(hint).append(GameUtils.pickTextByValue(reqLevel, PlayerUnit.mainPlayer.getLevel(), "", "")).append("");
                int price = item.getInt("price");

                if (price > 0) {
                    hint = Strings.get("");
                    descBuf.append(hint);
                    descBuf.append(GameUtils.formatCoinText(price, true));
                    descBuf.append("");
                } else {
                    hint = Strings.get("");
                    GameUtils.appendText(GameUtils.formatString("", hint), descBuf);
                }

                tipPanel.findByName("syon").setVisible(false);
                tipPanel.findByName("csou").setVisible(false);
                tipPanel.findByName("zshi").setVisible(false);
                tipPanel.findByName("discard").setVisible(false);
                tipPanel.findByName("plsy").setVisible(false);
                ReflowText descText = (ReflowText) tipPanel.findByName("desc");
                descText.setText(descBuf.toString());
                ReflowText nameText = (ReflowText) tipPanel.findByName("name");
                nameText.setText(nameBuf.toString());
                ParkerGame.releaseActor(tipPanel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies runestoneLevel1 to runestoneLevel4 from the packet into the item and shows a toast,
     * then refreshes the selected list cell in place, or rebuilds the list when nothing is
     * selected. The "itemUpdate" handler calls this while deferUpdates is set.
     */
    private void applyRunestoneLevels(String itemId, DataObject packet) {
        if (itemId != null) {
            try {
                EquipmentItem equip = (EquipmentItem) this.itemsById.get(itemId);
                if (equip != null) {
                    int i = 1;

                    while (i <= 4) {
                        int factor = packet.getInt("runestoneLevel" + i);
                        equip.setRunestoneLevel(i, factor);
                        ++i;
                    }

                    Strings.showToast(Strings.get(""), 2000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Widget gearScreen = ParkerGame.findScene("");
        if (gearScreen != null) {
            ViewNode listData;
            String sector;

            if (this.selectedListItem != null) {
                if (itemId.equals(this.itemId)) {
                    listData = this.selectedListItem.getListener();
                    if (listData != null) {
                        sector = listData.getString("");
                        if (sector != null) {
                            EquipmentItem cd = (EquipmentItem) this.itemsById.get(sector);
                            listData.setValue("", sector);
                            listData.setValue("itemGear", cd);
                            applyRankFrame(cd, this.selectedListItem);
                        }
                    }

                    this.selectedListItem.isScrollable();
                }
            } else {
                populateItemList(gearScreen, false);
            }
        }

    }

    /**
     * Updates the one EQUIP_SLOTS widget matching the item's display position. With isEquip it
     * shows the worn item's icon and frame and stores the item under "equi" for the slot's tap;
     * otherwise it restores the "ui_itemicon_" placeholder and drops the listener. The loop stops
     * at the first match.
     */
    private void setEquipSlot(String itemStr, boolean isEquip) {
        Widget gearScreen = ParkerGame.findScene("");

        if (gearScreen != null) {
            BagItem item = (BagItem) this.itemsById.get(itemStr);
            String slotId = item.getDisplayPosition();
            int i = 0;

            while (i < 8) {
                if (EQUIP_SLOTS[i].equals(slotId)) {
                    PaddedWidget slotWidget = (PaddedWidget) gearScreen.findByName(EQUIP_SLOTS[i]);
                    TiledImage slotImage = (TiledImage) slotWidget.findByName("icon");
                    if (slotImage != null) {
                        if (isEquip) {
                            slotImage.setImageSuffix("icon/item.tdpk");
                            // getItemIconPath finds the item by slot name among worn items, so the
                            // item must already be recorded with slotIndex 0 and position type
                            // "gear".
                            slotImage.setImagePath(this.getItemIconPath(EQUIP_SLOTS[i], slotWidget));
                            ViewNode slotData = slotWidget.getListener();
                            if (slotData == null) {
                                slotData = new ViewNode();
                            }

                            slotWidget.setListener(slotData);
                            slotData.addChild(slotWidget, true);
                            applyRankFrame(item, slotWidget);
                            slotData.setValue("equi", item);
                            slotWidget.setSelected(false);
                        } else {
                            slotWidget.setSelected(false);
                            slotImage.setImageSuffix(UiLoader.resourcePath);
                            slotImage.setImagePath("ui_itemicon_".concat(EQUIP_SLOTS[i]));
                            slotWidget.setListener((ViewNode) null);
                            Widget lockWidget = slotWidget.findByName("lock");
                            if (lockWidget != null) {
                                lockWidget.setVisible(false);
                            }
                        }
                        break;
                    }
                }

                ++i;
            }
        }

    }

    /**
     * The boolean argument is sent as "autoBuy" and the int as "runestoneIndex"; callers pass the
     * auto-pay flag and the runestone slot 1 to 4. A null id sends nothing.
     */
    private static void sendRunestoneLevelUp(String itemId, boolean wizardStone, int useAutoBuy) {
        if (itemId != null) {
            try {
                String cid = RiskSceneController.getInstance().getPlayerId();
                String objectName = RiskSceneController.getInstance().getPlayerId();
                DataObject params = new DataObject();
                params.put("src", objectName);
                params.put("itemId", itemId);
                params.put("autoBuy", wizardStone);
                params.put("runestoneIndex", useAutoBuy);
                Packet pk = GoodsRequest.buildRequest(cid, "runestoneLevelUp", params.toString());
                ConnectionManager.getInstance().sendPacket(pk);
                Strings.setLoading(true);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Appends the divider image between tooltip sections.
     */
    private static final void appendRiskTip(StringBuffer buf) {
        buf.append("<img src=\"ui_tipsline_01,ui/riskui\"/>");
        buf.append("");
    }

    /**
     * Formats left followed by a closing parenthesis using the pattern given as right.
     */
    private static final void appendLine(StringBuffer buf, String left, String right) {
        buf.append(GameUtils.formatString(right, "".concat(left).concat(")")));
    }

    /**
     * Offers better gear in the "guide" screen for players at level 120 or below. With needSort
     * the candidate list is rebuilt from equipment the player can wear, level met and class empty
     * or matching, with a positive calcPowerGain, and pruned; without it the existing list is
     * reused, as the "itemUpdate" handler does after equipping entry 0. Levels 7 or below also
     * flash the alert widget.
     */
    private void refreshEquipGuide(boolean needSort) {
        boolean needFlicker = false;
        BagItem candidate = null;
        int score = 0;
        int myLevel = PlayerUnit.mainPlayer.getLevel();
        if (myLevel <= 120) {
            int reqLevel;
            String pos;
            String className;
            String gearTag;
            if (needSort) {
                if (this.candidates != null) {
                    this.candidates.clear();
                } else {
                    this.candidates = new ArrayList<>();
                }

                Enumeration itemEnumerator = this.itemsById.elements();
                className = LoginController.getInstance().getClassType();

                while (itemEnumerator.hasMoreElements()) {
                    BagItem item = (BagItem) itemEnumerator.nextElement();
                    if (item != null && item instanceof EquipmentItem && "".equals(item.getPositionType())) {
                        reqLevel = item.getAvatarLevel();
                        if (reqLevel > 0 && PlayerUnit.mainPlayer.getLevel() >= reqLevel) {
                            pos = item.getClassName();
                            if (GameUtils.isEmptyString(pos) || className.equals(pos)) {
                                int delta = this.calcPowerGain(item);
                                if (delta > 0) {
                                    this.candidates.add((EquipmentItem) item);
                                }
                            }
                        }
                    }
                }

                // keep one candidate per item and per gear group, preferring the higher value tier
                int i = 0;

                // Pruning detail: a duplicate tag drops the earlier copy; for two items in one
                // display position the lower value tier is dropped, and on a tie the later one.
                // Example: tiers 80 and 95 in one slot keep the 95.
                while (i < this.candidates.size()) {
                    EquipmentItem equip0 = (EquipmentItem) this.candidates.get(i);
                    gearTag = equip0.getDisplayPosition();
                    String slot0 = equip0.getTag();

                    for (int j = i + 1; j < this.candidates.size(); ++j) {
                        EquipmentItem equip1 = (EquipmentItem) this.candidates.get(j);
                        String gearTag2 = equip1.getDisplayPosition();
                        String slot1 = equip1.getTag();
                        if (slot0.equals(slot1)) {
                            this.candidates.remove(i);
                            --i;
                            break;
                        }

                        if (gearTag != null && gearTag.equals(gearTag2)) {
                            int val = equip0.getValueTier() - equip1.getValueTier();
                            if (val < 0) {
                                this.candidates.remove(i);
                                --i;
                                break;
                            }

                            this.candidates.remove(j);
                            --j;
                        }
                    }

                    ++i;
                }
            }

            if (this.candidates != null && this.candidates.size() != 0) {
                candidate = (BagItem) this.candidates.get(0);
                if (candidate != null) {
                    score = this.calcPowerGain(candidate);
                    // A candidate that gains nothing any more, e.g. after other gear was worn,
                    // ends the guide without showing it.
                    if (score <= 0) {
                        return;
                    }

                    if (myLevel <= 7) {
                        needFlicker = true;
                    }

                    ViewNode data = new ViewNode();
                    Layer guideScreen = ParkerGame.showScreen("guide", data);
                    if (guideScreen != null) {
                        Widget flickerWidget = guideScreen.findByName("alert");
                        if (flickerWidget != null) {
                            flickerWidget.setVisible(needFlicker);
                            flickerWidget.findByName("").setVisible(needFlicker);
                        }

                        data.addChild(guideScreen, true);
                        data.setValue("type", "equip");
                        // The guide's equip and tooltip actions read the offered item back from
                        // "item".
                        data.setValue("item", candidate);
                        data.setValue("power", "+" + score);
                        data.setValue("", Strings.get("STR_ZB"));
                        data.setValue("", Strings.get(""));
                        Widget frameWidget = guideScreen.findByName("item");
                        if (frameWidget != null) {
                            applyRankFrame(candidate, frameWidget);
                        }

                        String templateId = candidate.getItemId();
                        if (templateId != null) {
                            DataObject itemData = GearManager.getInstance().getSkillSpellTable().getRecord(templateId);
                            pos = GearManager.getInstance().resolveIcon(itemData);
                            if (pos != null) {
                                data.setValue("icon", pos + ",icon/item.tdpk");
                            }
                        }

                        PaddedWidget buttonWidget = (PaddedWidget) guideScreen.findByName("");
                        if (buttonWidget != null) {
                            className = Strings.get("STR_ZB");
                            buttonWidget.setText(className);
                            TextWidget animWidget = (TextWidget) buttonWidget.findByName("anmt");
                            if (animWidget != null) {
                                animWidget.setVisible(true);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Applies a gender change locally, then turns autoSave off, logs out through GameUtils.logout
     * and shows a toast.
     */
    public static void applyGenderChange(DataObject packet) {
        try {
            if (false) {
                throw (DataException) null;
            }
            String gender = packet.getString("gender");
            PlayerUnit.mainPlayer.setProperty("gender", (Object) gender);
            LoginController.getInstance().setGender(gender);
            RiskSceneController.autoSave = false;
            GameUtils.logout(true, true, -1);
            Strings.showToast(Strings.get("STR_CHANGE_NAME_INFO4"));
        } catch (DataException de) {
            de.printStackTrace();
        }
    }

    /**
     * Toggles the forge screen: closes it when open, otherwise shows it, prepares it through
     * initRefineView and activates a tab cell, the list's last child for forgeType 0, the one
     * after it for 1, the first child for 2. showGuide adds the forge guide label. Returns true
     * either way, so invoke treats the action as handled.
     */
    private boolean openForge(int forgeType, boolean showGuide) {
        this.selected = false;
        Widget forgeScreen = ParkerGame.findScene("");
        if (forgeScreen != null) {
            forgeScreen.removeFromParent();
        } else {
            this.forgeTab = 0;
            ViewNode forgeData = new ViewNode();
            Layer xilian = ParkerGame.showScreen("", forgeData);
            this.initRefineView(xilian, forgeData);
            this.forgeOpened = true;
            ContainerCell mcx = (ContainerCell) ((FlowContainer) xilian.findByName("")).getLastChild();
            if (forgeType == 1) {
                mcx = (ContainerCell) mcx.next;
            } else if (forgeType == 2) {
                mcx = (ContainerCell) ((FlowContainer) xilian.findByName("")).getFirstChild();
            }

            if (mcx != null) {
                mcx.update();
                mcx.isScrollable();
            }

            if (showGuide) {
                Widget guid0 = xilian.findByName("guid0");
                if (guid0 != null) {
                    guid0.setVisible(true);
                    TextLabel sure0 = (TextLabel) guid0.findByName("");
                    sure0.setText(Strings.get("STR_CLICK_FORGE"));
                }
            }
        }

        return true;
    }

    /**
     * Handles the buttons of the "guide" screen. The first branch either equips the offered item
     * or learns the offered spell and then closes the guide; "itembt" shows the offered gear's
     * tooltip; "cguide" drops every candidate and the spell learn queue. Returns false when no
     * guide is open or the action is none of these.
     */
    private boolean handleGuideAction(Object motion) {
        boolean handled = false;
        Widget guideWidget = ParkerGame.findScene("guide");
        ViewNode data;
        String type;

        if (guideWidget != null) {
            data = guideWidget.getListener();
            if ("".equals(motion)) {
                if (data != null) {
                    type = data.getString("type");
                    if (type != null) {
                        Packet pk;

                        if (type.equals("equip")) {
                            EquipmentItem equipItem = (EquipmentItem) data.getValue("item");

                            if (equipItem != null) {
                                String tag = equipItem.getTag();
                                if (tag != null && tag != null) {
                                    try {
                                        pk = ItemRequest.requestEquip(RiskSceneController.getInstance().getPlayerId(), tag);
                                        ConnectionManager.getInstance().sendPacket(pk);
                                    } catch (DataException de) {
                                        de.printStackTrace();
                                    }
                                }
                            }
                        } else if (type.equals("spell")) {
                            String spellId = data.getString("spellId");
                            if (spellId != null) {
                                SpellBar.getInstance();
                                SpellBar.learnSpell(spellId);
                            }
                        }

                        guideWidget.removeFromParent();
                    }
                }

                handled = true;
            } else if ("itembt".equals(motion)) {
                if (data != null) {
                    type = data.getString("type");
                    if (type != null) {
                        if (type.equals("equip")) {
                            EquipmentItem candidate = (EquipmentItem) data.getValue("item");
                            if (candidate != null) {
                                try {
                                    this.fillGearTooltip(candidate, false, false, false, false, false);
                                } catch (DataException de) {
                                    de.printStackTrace();
                                }
                            }
                        } else {
                            type.equals("spell");
                        }
                    }
                }

                handled = true;
            } else if ("cguide".equals(motion)) {
                if (this.candidates != null) {
                    this.candidates.clear();
                }

                SpellBar sp = SpellBar.getInstance();
                sp.clearLearnQueue();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Value-tier difference between the candidate and the gear worn in the same display position;
     * with nothing worn there the full tier counts. Example: tier 120 against a worn 90 gives 30.
     * Non-equipment and items failing the position type test give 0.
     */
    private int calcPowerGain(BagItem candidate) {
        String itemType = candidate.getPositionType();

        if (!"".equals(itemType) || !(candidate instanceof EquipmentItem)) {
            return 0;
        }

        EquipmentItem item = (EquipmentItem) candidate;
        int score = item.getValueTier();
        String posType = item.getDisplayPosition();
        EquipmentItem oldItem = this.findGearItem(posType);

        if (oldItem != null) {
            score -= oldItem.getValueTier();
        }

        return score;
    }

    /**
     * v0 is the source total and v1 the target total; a target holding more than the source only
     * gets an OK-only dialog. Otherwise "runestoneTransfer" is sent from selectedGear to dstItem.
     */
    private void transferRunestone(int v0, int v1) {
        if (v1 > v0) {
            Strings.showDialog(Strings.get(""), Strings.get(""), new String[]{Strings.get("STR_OK")}, new String[]{"cancel"});
        } else {
            String tag1 = this.dstItem.getTag();
            String tag0 = this.selectedGear.getTag();

            try {
                String cid = RiskSceneController.getInstance().getPlayerId();
                String playerName = RiskSceneController.getInstance().getPlayerId();
                DataObject params = new DataObject();
                params.put("to", tag1);
                params.put("from", tag0);
                params.put("src", playerName);
                Packet pk = GoodsRequest.buildRequest(cid, "runestoneTransfer", params.toString());
                ConnectionManager.getInstance().sendPacket(pk);
                // From here on, "itemUpdate" packets carrying runestone levels go to
                // applyRunestoneLevels until "cxwzy" clears the flag.
                this.deferUpdates = true;
                Strings.setLoading(true);
            } catch (DataException de) {
                de.printStackTrace();
            }
        }

    }

	/**
	 * Prepares the forge screen: binds the view node, picks the list filter, sets two material
	 * icons, sets the default checkbox states, resets defaultSlot to the first multiple and shows
	 * the keep and replace buttons only when not opened from a tooltip. A null root does nothing.
	 */
	private void initRefineView(Widget rootWidget, ViewNode viewNode) {
		if (rootWidget != null) {
			if (viewNode == null) {
				viewNode = new ViewNode();
			}
			rootWidget.setListener(viewNode);

			// Opened from a tooltip, the filter follows displayMode: 0 gives filter 0, 1 gives 1,
			// 2 (a bag cell) gives 2, so the chosen item is in the list.
			if (autoBuy) {
				autoBuyFlag = displayMode;
			} else {
				autoBuyFlag = 0;
			}

			String stoneIcon = GearManager.getInstance().resolveIcon(
					GearManager.getInstance().getItemTable().getRecord("itemTemplate-6124"));
			if (stoneIcon != null) {
				viewNode.setValue("", stoneIcon.concat(",").concat("icon/item.tdpk"));
			}

			String luckIcon = GearManager.getInstance().resolveIcon(
					GearManager.getInstance().getItemTable().getRecord("itemTemplate-170"));
			if (luckIcon != null) {
				viewNode.setValue("xlic", luckIcon.concat(",").concat("icon/item.tdpk"));
			}

			PaddedWidget checkBox = (PaddedWidget) rootWidget.findByName("qhb0");
			if (showInitial) {
				((PaddedWidget) rootWidget.findByName("qhybbt")).setSelected(true);
			}
			// The first multiple's checkbox is ticked to match defaultSlot below.
			checkBox.setSelected(true);

			defaultSlot = SOUL_OPTIONS[0];
			setSlotsEnabled(rootWidget, !autoBuy);
		}
	}

	/** Redraws the selected item's refine details and shows or hides the keep/replace choice. */
	private void refreshRefinePanel(Widget panel, boolean flag) {
		// Reads the node of selectedListItem, so callers only use this once a list cell is
		// selected.
		updateGearDetails(panel, selectedListItem.getListener());
		setSlotsEnabled(panel, flag);
	}

	/**
	 * flag true hides the "jxxl" refine button and shows "xlth" and "xlwc", the keep and replace
	 * answers; false does the reverse.
	 */
	private static void setSlotsEnabled(Widget rootWidget, boolean flag) {
		rootWidget.findByName("jxxl").setVisible(!flag);
		rootWidget.findByName("xlth").setVisible(flag);
		rootWidget.findByName("xlwc").setVisible(flag);
	}

	/**
	 * Records equipTag in pendingId before sending, so the later keep or replace answer refers to
	 * this refine. costMode adds "autobuy" true and "bound" false; a null tag sends nothing.
	 */
	private void sendRefineRequest(String equipTag, boolean costMode) {
		try {
			if (equipTag != null) {
				pendingId = equipTag;

				Packet packet = null;

				if (costMode) {
					String serverId = (RiskSceneController.getInstance()).getPlayerId();

					DataObject params = new DataObject();
					params.put("itemId", equipTag);
					params.put("autobuy", costMode);
					params.put("bound", false);

					packet = GoodsRequest.buildRequest(serverId, "refine", params.toString());
				} else {
					String serverId = (RiskSceneController.getInstance()).getPlayerId();

					DataObject params = new DataObject();
					params.put("itemId", equipTag);

					packet = GoodsRequest.buildRequest(serverId, "refine", params.toString());
				}

				if (packet != null) {
					(ConnectionManager.getInstance()).sendPacket(packet);
					Strings.setLoading(true);
				}
			} 
		} catch (DataException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Actions of the "jsui" character screen; returns false when the screen is not open or the
	 * action is not handled here, letting invoke continue its chain.
	 */
	private boolean handleAction(Object action, Object[] args) {
		Widget rootWidget = ParkerGame.findScene("jsui");
		if (rootWidget == null) {
			return false;
		}

		if (action.equals("equi")) {
			ViewNode viewNode = (ViewNode) args[0];
			PaddedWidget aspectWidget = (PaddedWidget) args[1];

			if (viewNode != null) {
				// Deselects every equipment slot widget so only the tapped one stays selected.
				for (int k = 0; k < REFINE_SLOT_COUNT; k++) {
					if (bagSlots[k].isSelected()) {
						bagSlots[k].setSelected(false);
					}
				}
				aspectWidget.setSelected(true);

				EquipmentItem equipmentItem = (EquipmentItem) viewNode.getValue("equi");
				if (equipmentItem != null) {
					equippedId = equipmentItem.getTag();
					try {
						// displayMode 0 marks the tooltip as opened from a worn slot, which "dzao"
						// uses to preselect equippedId.
						displayMode = 0;
						fillGearTooltip(equipmentItem, true, false, false, false, false);
					} catch (DataException e) {
						e.printStackTrace();
					} 
				} 
			} 
		} else if ("".equals(action)) {
			// Worth values are combined before the screen shows: level 300, wine 120 and skill 80
			// give roleWorth 500; society worth adds marriage and family bless worth.
			int levelWorth = GameUtils.calcCostForLevel(PlayerUnit.mainPlayer.getLevel());
			PlayerUnit.mainPlayer.setProperty("levelWorth", levelWorth);

			int wineWorth = PlayerUnit.mainPlayer.getInt2("wineWorth");
			int skillWorth = PlayerUnit.mainPlayer.getInt2("skillWorth");

			int combined = levelWorth + wineWorth + skillWorth;
			PlayerUnit.mainPlayer.setProperty("roleWorth", combined);

			int societyWorth = PlayerUnit.mainPlayer.getInt2("marriageWorth")
					+ PlayerUnit.mainPlayer.getInt2("familyBlessWorth");
			PlayerUnit.mainPlayer.setProperty("societyWorth", societyWorth);

			ParkerGame.showScreen("", PlayerUnit.mainPlayer);
		} else if ("crole".equals(action)) {
			// Closing also ends the guide highlight and lets the wine guide run again.
			rootWidget.removeFromParent();

			Widget tempWidget = ParkerGame.findScene("");
			Widget modalWidget = ParkerGame.findScene("");

			if (tempWidget != null) {
				tempWidget.removeFromParent();
			}

			if (modalWidget != null) {
				modalWidget.removeFromParent();
			}

			guideActive2 = false;
			roleResetDone = false;
		} else if ("marry".equals(action)) {
			MarriageManager.getInstance().showMarriageInfo();
		} else if ("".equals(action)) {
			rootWidget.removeFromParent();
			MarriageManager.getInstance().requestActivityCounts();
		} else if (action.equals("bagit")) {
			ViewNode viewNode = (ViewNode) args[0];
			if (viewNode != null) {
				int slotIndex = viewNode.getInt("index");
				selectedIndex = slotIndex;
				selectedIndex = slotIndex;

				// Hides every cell highlight except the guide cell while that guide is active,
				// then shows the tapped one.
				for (int k = 0; k < 80; k++) {
					Widget rectWidget = boxPanels[k].findByName("rect");

					if (guideActive2 && boxSlot == k) {
					} else {
						rectWidget.setVisible(false);
					} 
				} 

				Widget rectWidget = boxPanels[slotIndex].findByName("rect");
				rectWidget.setVisible(true);

				// Cells beyond bagSize are locked; tapping one starts the expansion purchase
				// through expandBag.
				if (slotIndex < bagSize) {
					BagItem bagItem = findItemByLevel(slotIndex + 1);
					if (bagItem != null) {
						dropItemId = bagItem.getTag();
						lastTemplateId = bagItem.getName();
						displayMode = 2;
						showItemWithDiscard(bagItem, true);
					} 
				} else {
					expandBag();
				} 
			} 
		} else if (action.equals("zhengli")) {
			try {
				String serverId = (RiskSceneController.getInstance()).getPlayerId();
				DataObject params = new DataObject();
				params.put("posType", "bag");

				Strings.setLoading(true);

				Packet packet = ItemRequest.buildRequest(serverId, "trimItems", params.toString());
				(ConnectionManager.getInstance()).sendPacket(packet);

				// Suppresses pickup messages until the "trimItems" reply clears it.
				isOpen = true;
			} catch (DataException e) {
				e.printStackTrace();
			} 
		} else if (action.equals("")) {
			Message msg = new Message();
			Strings.getActivity().delegate.sendMessage(msg);
		} else {
			return false;
		} 

		return true;
	}

	/**
	 * Returns the item whose 1-based slotIndex equals level, i.e. the content of bag cell level -
	 * 1, or null for an empty cell; a linear scan of the whole table.
	 */
	private BagItem findItemByLevel(int level) {
		if (itemsById != null) {
			Enumeration e = itemsById.keys();
			while (e.hasMoreElements()) {
				String itemId = (String) e.nextElement();
				BagItem bagItem = (BagItem) itemsById.get(itemId);
				if (bagItem != null) {
					int itemLevel = bagItem.getSlotIndex();
					if (itemLevel == level) {
						return bagItem;
					} 
				} 
			} 
		} 

		return null;
	}

	/**
	 * Same flow as applyGenderChange, for a new name: stored on the player, autoSave off, logout,
	 * toast.
	 */
	public static void applyNewName(DataObject info) {
		try {
			if (false) {
				throw (DataException) null;
			}
			String newName = info.getString("newName");

			PlayerUnit.mainPlayer.setProperty("name", (Object) newName);
			PlayerUnit.mainPlayer.setName(newName);

			RiskSceneController.autoSave = false;
			GameUtils.logout(true, true, -1);

			Strings.showToast(Strings.get("STR_CHANGE_NAME_INFO4"));
		} catch (DataException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Fills the refine panel for a list entry: selection fields, quality name, the current quality
	 * properties in "oldtx" with each maximum, placeholder lines up to the count for this quality,
	 * the score and the material cost. Picking a different entry than before clears the last
	 * result in "newtx".
	 */
	private void updateGearDetails(Widget itemWidget, ViewNode itemNode) {
		try {
			ViewNode viewNode = (ViewNode) itemWidget.getListener();
			if (viewNode != null) {
				viewNode.setValue("icon", itemNode.getString("icon"));

				EquipmentItem equipmentItem = (EquipmentItem) itemNode.getValue("itemGear");
				Widget widget2 = itemWidget.findByName("xlico");
				applyRankFrame(equipmentItem, widget2);

				selectedGear = equipmentItem;

				isSpecial = false;
				if (equipmentItem.isBound()) {
					isSpecial = true;
				} 

				String templateId = itemNode.getString("itemGId");
				if (!templateId.equals(selectedItemId)) {
					viewNode.setValue("newtx", "");
				} 

				selectedItemId = templateId;
				selectedListItem = (TextItem) itemNode.getValue("ListItem");
				// lastMessage holds the id that "wcxz" and "qrxl" answer for.
				lastMessage = selectedItemId;

				viewNode.setValue("name", equipmentItem.getName());

				int qualityLevel = equipmentItem.getCurrentQuality();
				GameUtils.setTextValue(itemWidget, "xlpz", GameUtils.getLevelName(qualityLevel));

				DataObject templateObj = (DataObject) itemNode.getValue("itemTemplate");
				int levelReq = templateObj.getInt("level");

				GearManager manager = GearManager.getInstance();
				if (templateObj != null) {
					DataObject gearTemplate = templateObj.getObject("gearTemplate");
					DataObject propNames = (manager.getConfigTable()).getRecordFrom("Property", "Property");

					if (gearTemplate != null) {
						int gearType = gearTemplate.getInt("gearType");

						QualityEntry[] qualityProps = equipmentItem.getQualityProps();
						if (qualityProps != null) {
							DataObject gearValues = (manager.getConfigTable()).getRecordFrom("GearValue", "GearValue");
							DataObject propValues = (manager.getConfigTable()).getRecordFrom("PropValue", "PropValue");

							int propCount = qualityProps.length;
							StringBuffer stringBuffer = new StringBuffer();

							for (int k = 0; k < propCount; k++) {
								int propId = qualityProps[k].getId();
								int propValue = qualityProps[k].getValue();

								String gearValue = GearManager.getPropertyValueText(propNames, propId);
								String propValueText = "".concat(Integer.toString(propValue));

								int calcPropValue = GearManager.calcGearPower(gearValues, propValues, levelReq,
										gearType, propId);

								// A property at its computed maximum gets a marker; any other
								// value shows that maximum in parentheses.
								if (propValue == calcPropValue) {
									String string4 = GameUtils.formatString("%s", gearValue.concat(propValueText));
									String string5 = GameUtils.formatString("%s", Strings.get(""));

									GameUtils.appendText(string4.concat(string5), stringBuffer);
								} else {
									String string4 = GameUtils.formatString("%s", gearValue.concat(propValueText));
									String string5 = GameUtils.formatString("",
											"(".concat(Integer.toString(calcPropValue)).concat(")"));

									GameUtils.appendText(string4.concat(string5), stringBuffer);
								} 
							} 

							// remaining unopened property slots for this quality
							int totalPropSlots = qualityLineCounts[equipmentItem.getCurrentQuality() - 2];
							// Example: a quality whose line count is 4 with 2 properties gets 2
							// placeholder lines; the count table is indexed by current quality
							// minus 2.
							for (int n = 0; n < totalPropSlots - propCount; n++) {
								String lockTxt = GameUtils.formatString("%s", Strings.get(""));
								GameUtils.appendText(lockTxt, stringBuffer);
							} 

							viewNode.setValue("oldtx", stringBuffer.toString());
						} 
					} 

					int gearScore = equipmentItem.getScore();
					viewNode.setValue("oldtt", Strings.get("").concat(Integer.toString(gearScore)));

					// Refine stock is the stack total of isXlsItem items, checked against the cost
					// for quality and item level.
					int playerStones = countLockedItems();
					int requiredStones = manager.getGearCostAmount(qualityLevel, levelReq);

					String tempStr = "";

					if (playerStones > 99999) {
						int inWan = playerStones / 10000;

						String intToStr = Integer.toString(inWan);
						String wanStr = Strings.get("STR_TEN_THOUSAND");
						intToStr = intToStr.concat(wanStr);

						intToStr = intToStr.concat("/");
						intToStr = intToStr.concat(Integer.toString(requiredStones));
						tempStr = intToStr;
					} else {
						String counterStr = Integer.toString(playerStones);
						counterStr = counterStr.concat("/");
						counterStr = counterStr.concat(Integer.toString(requiredStones));
						tempStr = counterStr;
					} 

					TextLabel exchangeText = (TextLabel) itemWidget.findByName("xlsl");

					canAfford = true;
					if (playerStones < requiredStones) {
						fundsShortfall = requiredStones - playerStones;
						canAfford = false;
						// -65536 and -16711936 are the int values of 0xFFFF0000 and 0xFF00FF00,
						// the same pair populateItemView uses for short and sufficient stock.
						exchangeText.setColor(-65536);
						updateEnhanceCost();
					} else {
						exchangeText.setColor(-16711936);
					} 

					itemWidget.findByName("xlybbt").setVisible(!canAfford);
					itemWidget.findByName("xlybsl").setVisible(!canAfford);

					if (!canAfford) {
						((TextLabel) itemWidget.findByName("xlybsl")).setText(
								String.valueOf(superMoney).concat(Strings.get("STR_SUPERMONEY")));
					} 

					viewNode.setValue("xlsl", tempStr);
				} 
			} else {
				selectedItemId = null;
				lastMessage = null;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Runestone-tab list built from filterUpgradeable, so only rank 3 and above appear. attrList
	 * makes the first entry selectedGear, otherwise the entry equal to selectedItemId. With no
	 * gear, the "xwico" icon and frames are hidden and the runestone rows removed.
	 */
	private void populateItemList(Widget containerWidget, boolean attrList) {
		if (containerWidget != null) {
			ViewNode viewNode = (ViewNode) containerWidget.getListener();
			if (viewNode == null) {
				viewNode = new ViewNode();
			} 

			containerWidget.setListener(viewNode);
			putForgeKeys(viewNode, 2);

			Vector refineIds = filterUpgradeable();

			SelectionGroup listWidgetg = (SelectionGroup) containerWidget.findByName("");
			listWidgetg.clearChildren();

			selectedGear = null;

			PaddedWidget paddedWidget = (PaddedWidget) containerWidget.findByName("");

			if (refineIds.size() > 0) {
				paddedWidget.refreshValue(true);
				TextItem textItem2 = null;

				for (int k = 0; k < refineIds.size(); k++) {
					ViewNode viewNode2 = new ViewNode();

					String currentId = (String) refineIds.elementAt(k);
					EquipmentItem currentItem = (EquipmentItem) itemsById.get(currentId);

					viewNode2.setValue("", currentId);
					viewNode2.setValue("itemGear", currentItem);

					DataObject templateObj = currentItem.getTemplate();
					viewNode2.setValue("itemTemplate", templateObj);

					String iconPath = GearManager.getInstance().resolveIcon(templateObj);
					if (iconPath != null) {
						iconPath = iconPath.concat(",").concat("icon/item.tdpk");
						viewNode2.setValue("icon", iconPath);
					} 

					if (!attrList) {
						if (currentId.equals(selectedItemId)) {
							textItem2 = (TextItem) listWidgetg.addNode(viewNode2);
							textItem2.setListener(viewNode2);

							applyRankFrame(currentItem, textItem2);
							viewNode2.setValue("ListItem", textItem2);
						} else {
							Widget widget = listWidgetg.addNode(viewNode2);
							widget.setListener(viewNode2);

							applyRankFrame(currentItem, widget);
							viewNode2.setValue("ListItem", widget);
						} 
					} else {
						Widget widget = listWidgetg.addNode(viewNode2);
						widget.setListener(viewNode2);

						applyRankFrame(currentItem, widget);
						viewNode2.setValue("ListItem", widget);
					} 
				} 

				// attrList returns right after picking the first entry; this branch only runs when
				// the list has at least one entry.
				if (attrList) {
					dialogFinished = true;
					TextItem firstItem = (TextItem) listWidgetg.firstActiveChild();

					selectedGear = (EquipmentItem) firstItem.getListener().getValue("itemGear");
					firstItem.setSelected(false);
					return;
				}
				if (textItem2 != null) {
					dialogFinished = true;
					selectedGear = (EquipmentItem) textItem2.getListener().getValue("itemGear");
					textItem2.setSelected(false);
				} 
				return;
			}

			Widget widget = containerWidget.findByName("xwico");
			if (widget != null) {
				widget.findByName("icon").setVisible(false);
				widget.findByName("lock").setVisible(false);
				widget.findByName("rect").setVisible(false);
			} 

			viewNode.setValue("", "");

			FlowContainer flowWidget = (FlowContainer) containerWidget.findByName("");
			flowWidget.removeAll();

			paddedWidget.refreshValue(false);
		} 
	}

    /**
     * Runestone-tab events of the forge screen. Opening the tab sets actionMode 2; below level 43
     * it shows the lock widgets instead of the list. Returns false when the forge screen is not
     * open or the event is unknown, so invoke keeps looking.
     */
    private boolean handleRefineEvent(Object event, Object[] args) {
        Layer layer = (Layer) ParkerGame.findScene("");
        boolean result;
        if (layer == null) {
            result = false;
        } else if ("".equals(event)) {
            actionMode = 2;
            ViewNode rootNode = layer.getListener();
            if (layer != null) {
                int level = PlayerUnit.mainPlayer.getLevel();
                Widget widget1 = layer.findByName("");
                Widget widget2 = layer.findByName("");
                if (level < 43) {
                    Widget xwico = layer.findByName("xwico");
                    if (xwico != null) {
                        xwico.findByName("icon").setVisible(false);
                        xwico.findByName("lock").setVisible(false);
                        xwico.findByName("rect").setVisible(false);
                    }
                    if (widget1 != null) {
                        widget1.setVisible(true);
                    }
                    if (widget2 != null) {
                        widget2.setVisible(true);
                    }
                } else {
                    if (widget1 != null) {
                        widget1.setVisible(false);
                    }
                    if (widget2 != null) {
                        widget2.setVisible(false);
                    }
                    layer.setListener(rootNode == null ? new ViewNode() : rootNode);
                    if (superMoneyOnC) {
                        ((PaddedWidget) layer.findByName("")).setSelected(true);
                    }
                    filterIndex = 0;
                    populateItemList(layer, true);
                }
            }
            result = true;
        } else if (PlayerUnit.mainPlayer.getLevel() < 43 && actionMode == 2) {
            result = true;
        } else if ("".equals(event)) {
            prevFilter();
            populateItemList(layer, true);
            result = true;
        } else if ("".equals(event)) {
            nextFilter();
            populateItemList(layer, true);
            result = true;
        } else if ("xwit".equals(event)) {
            // Selecting gear requests the price of each configured runestone, slots 1 to 4, that
            // is not cached; the rows are built now only if nothing is pending, otherwise the
            // "getOneGoods" reply builds them from itemAttributes.
            ViewNode node = (ViewNode) args[0];
            itemAttributes = node;
            // Reset so the count reflects only the lookups of this selection.
            ResultCache.resetPendingCount();
            ViewNode node1 = layer.getListener();
            if (node1 != null) {
                try {
                    if (false) {
                        throw (DataException) null;
                    }
                    node1.setValue("icon", node.getString("icon"));
                    EquipmentItem gear = (EquipmentItem) node.getValue("itemGear");
                    selectedGear = gear;
                    isSpecial = false;
                    if (gear.isBound()) {
                        isSpecial = true;
                    }
                    selectedItemId = node.getString("");
                    node1.setValue("", gear.getName());
                    DataObject data = (DataObject) node.getValue("itemTemplate");
                    GearManager gearManager = GearManager.getInstance();
                    DataObject gearTemplate = data.getObject("gearTemplate");
                    if (gearTemplate != null && gearTemplate.getInt("rank") >= 3) {
                        String slot = gearTemplate.getString("slot");

                        for (int i = 1; i <= 4; ++i) {
                            String runestoneId = gearManager.getRunestoneLevelValue(slot, i);
                            if (!GameUtils.isEmptyString(runestoneId)) {
                                String itemId = GearManager.getUnboundGoodsId(runestoneId);
                                if (!ResultCache.hasResult(itemId)) {
                                    sendBagExpand(itemId);
                                }
                            }
                        }
                    }
                    if (ResultCache.getPendingCount() > 0) {
                        Strings.setLoading(true);
                    }
                } catch (DataException ex) {
                    ex.printStackTrace();
                }
            }
            // The list is only built once no goods lookups are pending.
            if (ResultCache.getPendingCount() == 0) {
                try {
                    populateGearList(layer, node);
                } catch (DataException ex) {
                    ex.printStackTrace();
                }
            }
            result = true;
        } else if ("".equals(event)) {
            showItemDetail(((ViewNode) args[0]).getString("itemId"));
            result = true;
        } else if ("".equals(event)) {
            ViewNode node = (ViewNode) args[0];
            int index = node.getInt("index");
            selectedCell = (ContainerCell) node.getValue("ListItem");
            selectedIndex = index;
            boolean parseBoolean = Boolean.parseBoolean(node.getString(""));
            boolean parseBoolean1 = Boolean.parseBoolean(node.getString("isme"));
            int value = node.getInt("");
            String string = node.getString("text");
            // Without a shortage the upgrade is sent directly. With one and auto-pay on it is sent
            // only when the row was marked affordable ("isme"), else a notice shows; with auto-pay
            // off a dialog quotes the cost.
            if (!parseBoolean) {
                if (selectedItemId != null) {
                    sendRunestoneLevelUp(selectedItemId, superMoneyOnC, index);
                }
            } else if (superMoneyOnC) {
                if (parseBoolean1) {
                    sendRunestoneLevelUp(selectedItemId, superMoneyOnC, index);
                } else {
                    GameUtils.showNoticeDialog();
                }
            } else {
                String message = Strings.get("");
                message = message.concat(GameUtils.formatString("", Integer.toString(value) + Strings.get("STR_SUPERMONEY")));
                message = message.concat(Strings.get("STR_DIRECT_MK"));
                Strings.showDialog(string.concat(Strings.get("STR_NO_ENOUGG")), message, new String[]{
                    Strings.get("STR_SUPERMONEY_MK"), Strings.get("STR_CANCEL")
                }, new String[]{
                    "", "calmk"
                });
            }
            result = true;
        } else if ("xwinf".equals(event)) {
            ViewNode node = (ViewNode) args[0];
            if (node != null) {
                Scene scene = ParkerGame.loadGroup("", null);
                StringBuffer buffer = new StringBuffer();
                String text = node.getString("text");
                String rsna = node.getString("rsna");
                String shortValue = node.getString("").substring(2);
                String firstValue = node.getString("");
                String secondValue = node.getString("");
                int count = node.getInt("count");
                GameUtils.setLabelText(scene, "", rsna);
                GameUtils.appendText(Strings.get("") + shortValue, buffer);
                GameUtils.appendText(GameUtils.formatString("", Strings.get("") + 35), buffer);
                buffer.append("");
                GameUtils.appendText(Strings.get(""), buffer);
                GameUtils.appendText(GameUtils.formatString("", firstValue), buffer);
                buffer.append("");
                GameUtils.appendText(Strings.get(""), buffer);
                GameUtils.appendText(GameUtils.formatString("", secondValue), buffer);
                buffer.append("");
                buffer.append(Strings.get(""));
                buffer.append(GameUtils.formatString("", text + ""));
                if (Boolean.parseBoolean(node.getString(""))) {
                    buffer.append(GameUtils.formatString("", Integer.toString(count)));
                } else {
                    buffer.append(GameUtils.formatString("", Integer.toString(count)));
                }
                ((TextItem) scene.findByName("xwinf")).setText(buffer.toString());
                ParkerGame.releaseGroup(scene);
            }
            result = true;
        } else if ("".equals(event)) {
            refreshEquipDetail();
            result = true;
        } else if ("".equals(event)) {
            if (canAfford) {
                sendRunestoneLevelUp(selectedItemId, true, selectedIndex);
            } else {
                GameUtils.showNoticeDialog();
            }
            result = true;
        } else if ("calmk".equals(event)) {
            result = true;
        } else if ("".equals(event)) {
            superMoneyOnC = ((PaddedWidget) layer.findByName("")).isSelected();
            result = true;
        } else if ("".equals(event)) {
            if (selectedGear != null) {
                try {
                    fillGearTooltip(selectedGear, false, false, false, false, false);
                } catch (DataException ex) {
                    ex.printStackTrace();
                }
            }
            result = true;
        } else if ("slsto".equals(event)) {
            if (actionMode == 0) {
                showItemDetail("");
            } else if (actionMode == 1) {
                showItemDetail("");
            }
            result = true;
        } else if ("".equals(event)) {
            GameUtils.showAdfError(Strings.get(""), "");
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Applies the new slotIndex of each item in "changed_item" after the bag was trimmed; keys are
     * gIds expected to be in itemsById.
     */
    private void loadSlots(DataObject data) throws DataException {
        Iterator iterator = data.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            int slotIndex = data.getObject(key).getInt("slotIndex");
            ((BagItem) itemsById.get(key)).setSlotIndex(slotIndex);
        }
    }

    /**
     * Builds one row per configured runestone, slots 1 to 4, whose goods price is cached; uncached
     * ones are skipped. Each row gets the needed item count, the shortage cost, the property now
     * and at the next level, and whether the player's money covers the shortage.
     */
    private void populateGearList(Widget widget, ViewNode node) throws DataException {
        ViewNode rootNode = widget.getListener();
        int superMoneyNow = PlayerUnit.mainPlayer.getSuperMoney();
        if (rootNode != null) {
            EquipmentItem gear = (EquipmentItem) node.getValue("itemGear");
            selectedGear = gear;
            Widget xwico = widget.findByName("xwico");
            if (xwico != null) {
                xwico.findByName("icon").setVisible(true);
                xwico.findByName("lock").setVisible(true);
                xwico.findByName("rect").setVisible(true);
            }
            applyRankFrame(gear, widget.findByName("xwico"));
            isSpecial = false;
            if (gear.isBound()) {
                isSpecial = true;
            }
            selectedListItem = (TextItem) node.getValue("ListItem");
            GameUtils.setLabelText(widget, "", GameUtils.getQualityChar(gear.getCurrentQuality()));
            selectedItemId = node.getString("");
            DataObject data = (DataObject) node.getValue("itemTemplate");
            GearManager gearManager = GearManager.getInstance();
            DataObject gearTemplate = data.getObject("gearTemplate");
            DataObject propertyTable = gearManager.getConfigTable().getRecordFrom("Property", "Property");
            if (gearTemplate != null && gearTemplate.getInt("rank") >= 3) {
                String slot = gearTemplate.getString("slot");
                FlowContainer container = (FlowContainer) widget.findByName("");
                container.clearChildren();

                for (int i = 1; i <= 4; ++i) {
                    String runestoneId = gearManager.getRunestoneLevelValue(slot, i);
                    if (!GameUtils.isEmptyString(runestoneId)) {
                        String icon = GearManager.getItemIcon(runestoneId);
                        String itemId = GearManager.getUnboundGoodsId(runestoneId);
                        String itemName = GearManager.getItemName(runestoneId);
                        int currentLevel = gear.getRunestoneLevel(i);
                        if (ResultCache.hasResult(itemId)) {
                            DataObject goods = ResultCache.getResult(itemId).getObject("goods");
                            String goodsName = goods.getString("name");
                            int needCount = GearManager.getLevelUpItemNum(runestoneId, currentLevel);

                            String itemTemplateId = goods.getString("itemTemplateId");
                            int ownedCount = countItemsById(itemTemplateId);
                            int finalValue = goods.getArray("price").getObject(0).getInt("finalValue");
                            boolean shortage;
                            int shortageCost;
                            // Shortage cost is missing items times unit price: needing 10 and
                            // owning 4 at price 5 costs 30.
                            if (ownedCount < needCount) {
                                shortage = true;
                                shortageCost = (needCount - ownedCount) * finalValue;
                            } else {
                                shortage = false;
                                shortageCost = 0;
                            }
                            String desc = GearManager.getPropertyDesc(propertyTable, gearManager.getRunestone(runestoneId));

                            int valueNow = GearManager.getPropertyListNum(runestoneId, currentLevel);
                            int nextLevel = currentLevel + 1;
                            // Level 35 is the cap; at it the next value equals the current one and
                            // the upgrade widgets are hidden.
                            if (nextLevel > 35) {
                                nextLevel = 35;
                            }

                            int valueNext = GearManager.getPropertyListNum(runestoneId, nextLevel);

                            ViewNode entryNode = new ViewNode();
                            ContainerCell cell = (ContainerCell) container.addNode(entryNode);
                            // canAfford is reset per row, so after the loop it reflects the last
                            // row built.
                            canAfford = false;
                            entryNode.setBoolean("", shortage);
                            if (superMoneyNow >= shortageCost) {
                                entryNode.setBoolean("isme", true);
                                canAfford = true;
                            } else {
                                entryNode.setBoolean("isme", false);
                            }
                            entryNode.setValue("ListItem", cell);
                            entryNode.setInt("", shortageCost);
                            entryNode.setValue("itemId", itemTemplateId);
                            entryNode.setValue("rsna", itemName);
                            entryNode.setValue("icon", icon);
                            entryNode.setInt("index", i);
                            entryNode.setValue("", "" + currentLevel);
                            entryNode.setValue("", desc.concat("+").concat(Integer.toString(valueNow)));
                            entryNode.setValue("", desc.concat("+").concat(Integer.toString(valueNext)));
                            if (currentLevel >= 35) {
                                entryNode.setValue("", Strings.get(""));
                                cell.findByName("").setVisible(false);
                                cell.findByName("mult").setVisible(false);
                                cell.findByName("").setVisible(false);
                                cell.findByName("").setVisible(false);
                                cell.findByName("").setVisible(false);
                                cell.findByName("count").setVisible(false);
                            } else {
                                entryNode.setValue("", Strings.get(""));
                                entryNode.setValue("text", goodsName);
                                entryNode.setInt("count", needCount);
                                // The count label turns red when any shortage cost remains, green
                                // otherwise.
                                GameUtils.setLabelInt(cell, "", shortageCost > 0 ? -65536 : -16711936);
                                if (shortage) {
                                    entryNode.setInt("", shortageCost);
                                    if (shortageCost > superMoneyNow) {
                                        GameUtils.setLabelInt(cell, "", -65536);
                                    }
                                } else {
                                    GameUtils.setLabelInt(cell, "", -16711936);
                                    cell.findByName("").setVisible(false);
                                    cell.findByName("").setVisible(false);
                                }
                            }
                        }
                    }
                }
                return;
            }
        } else {
            selectedItemId = null;
            lastMessage = null;
        }
    }

    /**
     * Handles the rename window "cname" and the gender window "cgender". "chname" asks for
     * confirmation with the typed name, "okname" and "okgender" send the requests, and the replies
     * are handled in onPacket, which updates the player and closes the window.
     */
    private boolean handleNameEvent(Object event, Object[] args) {
        Widget nameWidget = ParkerGame.findScene("cname");
        Widget genderWidget = ParkerGame.findScene("cgender");
        boolean result;
        if (nameWidget == null && genderWidget == null) {
            result = false;
        } else if ("newname".equals(event)) {
            currentName = (String) args[0];
            result = true;
        } else if ("chname".equals(event)) {
            // An empty name only shows a toast; no dialog and no request.
            if (GameUtils.isEmptyString(currentName)) {
                Strings.showToast(Strings.get("STR_CHANGE_NAME_INFO0"));
            } else {
                Strings.showDialog(Strings.get("STR_NOTICE"), String.format(Strings.get("STR_CHANGE_NAME_INFO1"), currentName), new String[]{
                    Strings.get("STR_OK"), Strings.get("STR_CANCEL")
                }, new String[]{
                    "okname", "cancel"
                });
            }
            result = true;
        } else if ("okname".equals(event)) {
            String serverId = RiskSceneController.getInstance().getPlayerId();
            try {
                String name = currentName;
                DataObject data = new DataObject();
                data.put("newName", name);
                Packet packet = ItemRequest.buildRequest(serverId, "upAvatarName", data.toString());
                ConnectionManager.getInstance().sendPacket(packet);
            } catch (DataException ex) {
                ex.printStackTrace();
            }
            result = true;
        } else if ("oldname".equals(event)) {
            String name = (String) args[0];
            if (name != null) {
                EditField field = (EditField) nameWidget.findByName("newname");
                if (field != null) {
                    field.setText(name);
                    currentName = name;
                }
            }
            result = true;
        } else if ("chgender".equals(event)) {
            String title = Strings.get("STR_NOTICE");
            String info = Strings.get("STR_CHANGE_NAME_INFO2");
            Object[] formatArgs = new Object[1];
            String gender = PlayerUnit.mainPlayer.getGender();
            // The option string is split on ';': a male player sees options[1], a female one
            // options[0], anyone else an empty text.
            String[] options = Strings.get("STR_CHANGE_NAME_INFO3").split(";");
            String genderText;
            if (gender != null) {
                if ("male".equals(gender)) {
                    genderText = options[1];
                } else if ("female".equals(gender)) {
                    genderText = options[0];
                } else {
                    genderText = "";
                }
            } else {
                genderText = "";
            }
            formatArgs[0] = genderText;
            Strings.showDialog(title, String.format(info, formatArgs), new String[]{
                Strings.get("STR_OK"), Strings.get("STR_CANCEL")
            }, new String[]{
                "okgender", "cancel"
            });
            result = true;
        } else if ("okgender".equals(event)) {
            String serverId = RiskSceneController.getInstance().getPlayerId();
            // The request carries the opposite of the current gender.
            String newGender = "male".equals(PlayerUnit.mainPlayer.getGender()) ? "female" : "male";
            try {
                DataObject data = new DataObject();
                data.put("gender", newGender);
                Packet packet = ItemRequest.buildRequest(serverId, "changeGender", data.toString());
                ConnectionManager.getInstance().sendPacket(packet);
            } catch (DataException ex) {
                ex.printStackTrace();
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Stores a "tmp" item in gearCache as gear or plain item depending on its template type; an
     * existing entry with the same gId is kept. Any failure, such as a missing template, is
     * printed and the item skipped.
     */
    private void cacheItem(DataObject data) {
        if (gearCache == null) {
            gearCache = new Hashtable<>();
        }
        try {
            String key = data.getString("gId");
            String itemId = data.getString("itemId");
            BagItem item = "gear".equals(GearManager.getInstance().getSkillSpellTable().getRecord(itemId).getString("type"))
                    ? new EquipmentItem(data, key)
                    : new PlainItem(data, key);
            if (gearCache.get(key) == null) {
                gearCache.put(key, item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles a refine result: shows the offered quality properties in "newtx", padded to the line
     * count of the quality, plus the old and new score, re-checks the material cost and shows the
     * keep and replace buttons. Without selectedGear only refineStep and the toast change.
     */
    private void refreshUpgrade(DataObject data) throws DataException {
        Widget widget = ParkerGame.findScene("dzaui");
        if (widget != null) {
            ViewNode node = widget.getListener();
            if (node == null) {
                node = new ViewNode();
            }
            refineStep = 1;
            if (selectedGear != null) {
                int currentQuality = selectedGear.getCurrentQuality();
                String itemId = selectedGear.getItemId();
                GearManager gearManager = GearManager.getInstance();
                DataObject itemData = gearManager.getSkillSpellTable().getRecord(itemId);
                int level = itemData.getInt("level");
                int gearType = itemData.getObject("gearTemplate").getInt("gearType");
                JsonArray newQualityProps = data.getArray("new_quality_prop");
                if (newQualityProps != null) {
                    DataObject gearValueTable = gearManager.getConfigTable().getRecordFrom("GearValue", "GearValue");
                    DataObject propValueTable = gearManager.getConfigTable().getRecordFrom("PropValue", "PropValue");
                    DataObject propertyTable = gearManager.getConfigTable().getRecordFrom("Property", "Property");
                    int count = newQualityProps.size();
                    QualityEntry[] entries = new QualityEntry[count];
                    StringBuffer buffer = new StringBuffer();

                    for (int i = 0; i < count; ++i) {
                        DataObject entryData = newQualityProps.getObject(i);
                        int entryId = entryData.getInt("id");
                        int entryValue = entryData.getInt("value");
                        int entryWorth = entryData.getInt("worth");
                        // Note the constructor order: id, worth, value, while the packet fields
                        // are read id, value, worth.
                        entries[i] = new QualityEntry(entryId, entryWorth, entryValue);
                        String propName = GearManager.getPropertyValueText(propertyTable, entryId);
                        String valueText = "".concat(Integer.toString(entryValue));
                        int expectedValue = GearManager.calcGearPower(gearValueTable, propValueTable, level, gearType, entryId);
                        if (entryValue == expectedValue) {
                            GameUtils.appendText(GameUtils.formatString("%s", propName.concat(valueText)).concat(GameUtils.formatString("%s", Strings.get(""))), buffer);
                        } else {
                            GameUtils.appendText(GameUtils.formatString("%s", propName.concat(valueText)).concat(GameUtils.formatString("%s", "(" + expectedValue + ")")), buffer);
                        }
                    }
                    // newScore rates the offered properties for the player's class.
                    int newScore = gearManager.calcCombinedScore(entries, itemData, LoginController.getInstance().getClassType());
                    int maxLines = qualityLineCounts[selectedGear.getCurrentQuality() - 2];
                    // Pad the attribute list up to the line count of this quality.
                    for (int i = 0; i < maxLines - count; ++i) {
                        GameUtils.appendText(GameUtils.formatString("%s", Strings.get("")), buffer);
                    }
                    node.setValue("newtx", buffer.toString());
                    double estimated = selectedGear.getEstimatedValue();
                    double score = selectedGear.getScore();
                    node.setValue("oldtt", Strings.get("").concat(Integer.toString((int) estimated)));
                    // New score shown is floor((estimated + newScore - score) / 50): estimated
                    // 900, newScore 1200 and a current score of 1000 give floor(1100 / 50) = 22.
                    node.setValue("newtt", Strings.get("").concat(Integer.toString((int) Math.floor((estimated + newScore - score) / 50.0D))));
                }
                int countValue = countLockedItems();
                int needed = gearManager.getGearCostAmount(currentQuality, level);

                String countText;
                if (countValue > 99999) {
                    countText = Integer.toString(countValue / 10000) + Strings.get("STR_TEN_THOUSAND") + Integer.toString(needed);
                } else {
                    countText = Integer.toString(countValue) + "/" + Integer.toString(needed);
                }
                TextLabel label = (TextLabel) widget.findByName("xlsl");
                canAfford = true;
                if (countValue < needed) {
                    fundsShortfall = needed - countValue;
                    canAfford = false;
                    label.setColor(-65536);
                    updateEnhanceCost();
                } else {
                    label.setColor(-16711936);
                }
                node.setValue("xlsl", countText);
                widget.findByName("xlybbt").setVisible(!canAfford);
                widget.findByName("xlybsl").setVisible(!canAfford);
                if (!canAfford) {
                    ((TextLabel) widget.findByName("xlybsl")).setText(Integer.toString(superMoney) + Strings.get("STR_SUPERMONEY"));
                }
                setSlotsEnabled(widget, true);
            }
            Strings.showToast(Strings.get(""), 2000);
        }
    }

    /**
     * Whether a display position is one of EQUIP_SLOTS; collectFilteredItems uses it to split worn
     * gear between filters 0 and 1.
     */
    public static boolean isListed(String itemId) {
        boolean found = false;
        int length = EQUIP_SLOTS.length;
        for (int i = 0; i < length; ++i) {
            if (itemId.equals(EQUIP_SLOTS[i])) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Updates the money labels when the screen is open: bound money and tokens are written when 0
     * or more, super money only when positive.
     */
    public static void refreshStats() {
        Widget widget = ParkerGame.findScene("");
        if (widget != null) {
            int bound = PlayerUnit.mainPlayer.getBoundMoney();
            int token = PlayerUnit.mainPlayer.getToken();
            int superMoneyValue = PlayerUnit.mainPlayer.getSuperMoney();
            if (bound >= 0) {
                setVersionDisplay(bound, widget);
            }
            if (token >= 0) {
                GameUtils.setLabelText(widget, "", Integer.toString(token));
            }
            if (superMoneyValue > 0) {
                GameUtils.setLabelText(widget, "", Integer.toString(superMoneyValue));
            }
        }
    }

    /**
     * Reloads the player's runestone data after the item list or equipment changed.
     */
    public static void resetState() {
        if (PlayerUnit.mainPlayer != null) {
            PlayerUnit.mainPlayer.loadRunestone();
        }
    }

	/**
	 * Sends a "purchase" request for one unit of the given id with the fixed shop
	 * "shopTemplate-8"; the sell actions use it. A null id sends nothing.
	 */
	private static void purchaseItem(String itemId) {
		if (itemId != null) {
			try {
				String serverId = RiskSceneController.getInstance().getPlayerId();
				DataObject params = new DataObject();
				params.put("itemId", itemId);
				params.put("amount", 1);
				params.put("target", serverId);
				params.put("shopId", "shopTemplate-8");
				Packet packet = ItemRequest.buildSimpleRequest("purchase", params.toString());
				ConnectionManager.getInstance().sendPacket(packet);
			} catch (DataException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stops a batch use that was using itemId and closes the "plui" window.
	 */
	private void clearSelectedIfMatch(String itemId) {
		if (itemId.equals(this.displayName)) {
			this.displayName = null;
			this.hasSelectedItem = false;
			Widget plui = ParkerGame.findScene("plui");
			if (plui != null)
				plui.removeFromParent();
		}
	}

	/**
	 * Handles a destroyed item. Unknown to the table and to gearCache, it drops the first entry of
	 * the open "obox" list. A bag item is removed from the table, its guide highlight cleared, its
	 * cell emptied, its cooldown flag cleared and bag fullness rechecked. Worn items, slotIndex 0,
	 * stay in the table.
	 */
	private void removeItem(String itemId) {
		clearSelectedIfMatch(itemId);
		BagItem item = (BagItem) itemsById.get(itemId);
		if (item == null) {
			if (this.gearCache != null)
				if ((BagItem) this.gearCache.get(itemId) == null) {
					Widget obox = ParkerGame.findScene("obox");
					if (obox != null) {
						FlowContainer container = (FlowContainer) obox.findByName("tqlt");
						if (container != null) {
							ContainerCell cell = (ContainerCell) container.firstActiveChild();
							ViewNode node = cell.getListener();
							if (node != null)
								container.removeChild(node);
						}
					}
				}
		} else if (item.getSlotIndex() > 0) {
			// Read before the removal, because isItemFlagged looks the item up in the table.
			boolean wasFlagged = isItemFlagged(itemId);
			itemsById.remove(itemId);
			if (this.guideActive2 && itemId.equals(this.guideItemId))
				if (this.boxPanels[this.boxSlot] != null) {
					this.boxPanels[this.boxSlot].findByName("rect").setVisible(false);
					this.guideActive2 = false;
					this.guideItemId = null;
				}
			int slot = item.getSlotIndex();
			setSlotIcon(item, slot - 1, null);
			// This also clears active, the same array, ending that cell's cooldown arc.
			this.equippedSlots[slot - 1] = false;
			updateBagFull(); // a cell freed
			// A flagged item gives SpellBar another flagged item's icons, or makes it send all
			// equips when none is left.
			if (wasFlagged) {
				String usable = findUsableName();
				if (usable == null)
					SpellBar.getInstance().sendAllEquips();
				else
					SpellBar.getInstance().setItemIcons(usable);
			}
		}
	}

	/**
	 * Uses a table item, routed by template type and operation type: "tmp" opens the box window,
	 * "box" and ordinary items send a use request, vehicle shapes are used on the owned vehicle,
	 * and rune items and several props open a forge tab or another screen instead of sending. A
	 * player below the required level only sees a toast.
	 */
	public final void useItem(String itemId) {
		try {
			if (itemId != null) {
				String serverId = RiskSceneController.getInstance().getPlayerId();
				BagItem item = (BagItem) this.itemsById.get(itemId);
				if (item != null) {
					DataObject params = item.getTemplate();
					if (params != null) {
						int level = params.getInt("avatarLevel");
						if (PlayerUnit.mainPlayer.getLevel() < level)
							Strings.showToast(Strings.get("STR_JBBGW"), 2000);
						else {
							String templateId = params.getString("itemId");
							String type = params.getString("type");
							String operation = params.getString("operationType");
							if ("tmp".equals(type))
								openTmpBox(itemId);
							else {
								Packet request;
								if ("box".equals(type))
									request = ItemRequest.requestUseItem(serverId, serverId, itemId);
								else if ("vehicleshape".equals(type))
									request = ItemRequest.requestUseItem(serverId, DataRegistry.getInstance()
											.getOwnedVehicleId(), itemId);
								else {
									if ("rune".equals(type) || "runestone".equals(type)) {
										openForge(2, false);
										return;
									}
									if ("xianjiu".equals(operation)) {
										RiskSceneController.getInstance().openWine(false, false);
										return;
									}
									if ("xianhua".equals(operation)) {
										FriendManager.getInstance().openFriendPanel(0);
										return;
									}
									if ("zuoqiduanzaodan".equals(operation)) {
										RiskSceneController.getInstance();
										RiskSceneController.showVipHint(3);
										return;
									}
									if ("zuoqitujian".equals(operation)) {
										RiskSceneController.getInstance();
										RiskSceneController.showVipHint(5);
										return;
									}
									if ("chuanyinling".equals(operation)) {
										Navigator.getInstance().openBugleDialog();
										return;
									}
									if ("prop".equals(type)) {
										if ("zuoqishengjiefu".equals(operation)) {
											RiskSceneController.getInstance();
											RiskSceneController.showVipHint(2);
											return;
										}
										if ("zuoqizhiling".equals(operation)) {
											RiskSceneController.getInstance();
											RiskSceneController.showVipHint(5);
											return;
										}
										if ("qianghuashi".equals(operation)) {
											openForge(0, false);
											return;
										}
										if ("zuoqizizhidan".equals(operation)) {
											RiskSceneController.getInstance();
											RiskSceneController.showVipHint(4);
											return;
										}
										if ("xilianshi".equals(operation)) {
											openForge(1, false);
											return;
										}
										// This template opens the gender window showing the other
										// gender's model and hiding the current gender's choice.
										if ("itemTemplate-43089".equals(templateId)) {
											Widget cgender = ParkerGame.findScene("cgender");
											if (cgender == null)
												cgender = ParkerGame.showScreen("cgender", null);
											String anim = "male";
											if ("male".equals(PlayerUnit.mainPlayer.getGender())) {
												anim = "female";
												Widget male = cgender.findByName("male");
												if (male != null)
													male.setVisible(false);
											} else {
												Widget female = cgender.findByName("female");
												if (female != null)
													female.setVisible(false);
											}
											showRoleModel(cgender, anim, "anmt");
											return;
										}
										// This template asks for the old names; the reply opens
										// the rename window through applyNameList.
										if ("itemTemplate-43090".equals(templateId)) {
											String data = "{}";
											Packet packet = ItemRequest.buildRequest(serverId, "getAvatarOldName", data);
											ConnectionManager.getInstance().sendPacket(packet);
											return;
										}
										request = ItemRequest.requestUseItem(serverId, serverId, itemId);
									} else
										request = ItemRequest.requestUseItem(serverId, serverId, itemId);
								}
								ConnectionManager.getInstance().sendPacket(request);
							}
						}
					}
				}
			}
		} catch (DataException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the worn item, slotIndex 0 and position type "gear", in the given display position;
	 * null when the table, the position or a match is missing.
	 */
	private EquipmentItem findGearItem(String position) {
		if ((this.itemsById == null) || (position == null))
			return null;
		Enumeration keys = this.itemsById.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) this.itemsById.get(key);
			String positionType = item.getPositionType();
			if (item != null) {
				int itemType = item.getSlotIndex();
				if ((itemType == 0) && ("gear".equals(positionType))
						&& (position.equals(item.getDisplayPosition())))
					return (EquipmentItem) item;
			}
		}
		return null;
	}

	/**
	 * Writes "bdyb" and "yb" on "jsui" when open, and passes super money to the auction screen
	 * either way.
	 */
	public static void refreshCurrencyUi() {
		Widget jsui = ParkerGame.findScene("jsui");
		if (jsui != null) {
			GameUtils.setTextValue(jsui, "bdyb",
					Integer.toString(PlayerUnit.mainPlayer.getBoundMoney()));
			GameUtils.setTextValue(jsui, "yb",
					Integer.toString(PlayerUnit.mainPlayer.getSuperMoney()));
		}
		AuctionScreen.updateSuperMoney(PlayerUnit.mainPlayer.getSuperMoney());
	}

	/**
	 * isXmdItem of the table entry; false when the id is not in the table.
	 */
	private boolean isItemFlagged(String itemId) {
		BagItem item = (BagItem) this.itemsById.get(itemId);
		if (item != null)
			return item.isXmdItem();
		return false;
	}

	/**
	 * Opens the character screen: asks the server for worth info, stores attack and defence scores
	 * from the player's property map, shows "jsui" with the role model, fills the eight equipment
	 * slots from worn gear with a placeholder icon when empty, sets up tabs, rebuilds the bag
	 * cells and updates the money labels.
	 */
	private void refreshEquipPanel() {
		String serverId = PlayerUnit.mainPlayer.getGId();
		String data = "{}";
		Packet packet = BaseRequest.buildRequest(serverId, "getWorthInfo", data);
		ConnectionManager.getInstance().sendPacket(packet);
		try {
			if (false) {
				throw (DataException) null;
			}
			int atk = GearManager.getInstance().getPropertyScore(
					PlayerUnit.mainPlayer.getMap());
			int rate = GearManager.getInstance().getPropertyScoreDelta(
					PlayerUnit.mainPlayer.getMap());
			PlayerUnit.mainPlayer.setProperty("atk", atk);
			PlayerUnit.mainPlayer.setProperty("dfs", rate);
		} catch (DataException ex) {
			AppLog.logException(this, ex);
			ex.printStackTrace();
		}
		PlayerUnit.mainPlayer.setProperty("tclas", (Object) GameUtils.getClassShortName(LoginController.getInstance()
						.getClassType(), true));
		Layer panel = ParkerGame.loadScreen("jsui", null);
		MarriageManager.getInstance().updateMarryButton(panel);
		PlayerUnit.mainPlayer.addChild(panel, true);
		ParkerGame.releaseScreen(panel);
		showRoleModel(panel, PlayerUnit.mainPlayer.getGender(), "rlant");
		// Created once and refilled on each open, since handleAction reads these widgets.
		if (this.bagSlots == null)
			this.bagSlots = new PaddedWidget[8];
		for (int index = 0; index < 8; ++index) {
			this.bagSlots[index] = (PaddedWidget) panel.findByName(EQUIP_SLOTS[index]);
			TiledImage icon = (TiledImage) this.bagSlots[index]
					.findByName("icon");
			ViewNode node = new ViewNode();
			node.addChild(this.bagSlots[index], true);
			this.bagSlots[index].setListener(node);
			if (icon != null) {
				Widget lock = this.bagSlots[index].findByName("lock");
				EquipmentItem item = findGearItem(EQUIP_SLOTS[index]);
				if (item != null) {
					icon.setImageSuffix("icon/item.tdpk");
					icon.setImageName(getItemIconPath(EQUIP_SLOTS[index], this.bagSlots[index]));
					node.setValue("equi", item);
					applyRankFrame(item, this.bagSlots[index]);
				} else {
					icon.setImageSuffix(UiLoader.resourcePath);
					icon.setImageName("ui_itemicon_".concat(EQUIP_SLOTS[index]));
					if (lock != null)
						lock.setVisible(false);
				}
			}
		}
		Strings.setupTabs(panel, "inner", new String[] { "equi", "raui" }, "rolt");
		if (wineGuideActive)
			setLabelText(panel.findByName("guide0"), Strings.get("STR_TO_WINE_UI"));
		refreshRunestoneSlots(panel);
		refreshCurrencyUi(); // his ingots (yb, bdyb) from the start
	}

	// 显示宝箱面板
	private void openTmpBox(String description) {
		// Shows the "obox" window listing the gearCache items of this box; during a batch use it
		// takes everything from the box at once instead. A null id does nothing.
		if (description != null) {
			this.description = description;
			if (!this.hasSelectedItem) {
				if (this.gearCache != null) {
					Layer obox = ParkerGame.showScreen("obox", null);
					if (obox != null) {
						FlowContainer container = (FlowContainer) obox
								.findByName("tqlt");
						if (container != null) {
							Enumeration keys = this.gearCache.keys();
							while (keys.hasMoreElements()) {
								String key = (String) keys.nextElement();
								BagItem item = (BagItem) this.gearCache
										.get(key);
								if (item != null) {
									String itemBoxId = item.getBoxId();
									if (description.equals(itemBoxId)) {
										ViewNode node = new ViewNode();
										int stack = item.getStack();
										String itemId = item.getItemId();
										String iconId = GearManager.getInstance().resolveIcon(item.getTemplate());
										node.setInt("stack", stack);
										node.setValue("itemId", itemId);
										if (iconId != null)
											node.setValue("icon", iconId + ","
													+ "icon"
													+ "/" + "item" + ".tdpk");
										node.setInt("cout", stack);
										node.setValue("bagItem", item);
										ContainerCell cell = (ContainerCell) container
												.addNode(node);
										cell.setListener(node);
										if (cell != null)
											applyRankFrame(item, cell);
									}
								}
							}
						}
					}
				}
			} else
				takeAllFromTmp();
		}
	}

	/**
	 * Page = (bagSize - 30) / 5 + 1: 30 cells give "AddBagMax1", 45 cells give "AddBagMax4".
	 */
	private void expandBag() {
		try {
			int page = (this.bagSize - 30) / 5 + 1;
			String addBagId = "AddBagMax" + page;
			String formulaId = GameUtils.getUnboundGoodsId(addBagId);
			if (formulaId != null)
				if (ResultCache.hasResult(formulaId)) {
					// Price known: checkMoneyAndNotify shows the payment prompt for it.
					GameUtils.checkMoneyAndNotify(GameUtils.hasBoundGoods(addBagId),
							ResultCache.getGoodsPrice(formulaId),
							Strings.get("STR_ADD_BAG_MAX"));
				} else {
					// Price unknown: it is requested, and the "getOneGoods" reply calls expandBag
					// again.
					pendingExpand = 1;
					sendBagExpand(formulaId);
				}
		} catch (DataException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Requests one goods record by id; the pending counter is raised first so screens wait for the
	 * reply. Used for any price lookup, not only bag expansion; a null id sends nothing and leaves
	 * the counter unchanged.
	 */
	private static void sendBagExpand(String itemId) {
		if (itemId != null) {
			try {
				ResultCache.incrementPendingCount();
				Packet packet = GoodsRequest.requestOneGoods(RiskSceneController
						.getInstance().getPlayerId(), itemId,
						RiskSceneController.getInstance().getPlayerId());
				ConnectionManager.getInstance().sendPacket(packet);
			} catch (DataException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Total stack of the table items with this template id.
	 */
	private int countItemsById(String itemId) {
		Enumeration items = this.itemsById.elements();
		int total = 0;
		while (items.hasMoreElements()) {
			BagItem item = (BagItem) items.nextElement();
			if ((itemId.equals(item.getItemId())))
				total += item.getStack();
		}
		return total;
	}

	/**
	 * Sends "dropItem" for dropItemId with the loading indicator on; nothing happens when no item
	 * is chosen.
	 */
	private void dropSelectedItem() {
		try {
			if (this.dropItemId != null) {
				String serverId = RiskSceneController.getInstance().getPlayerId();
				String itemId = this.dropItemId;
				DataObject params = new DataObject();
				params.put("itemId", itemId);
				Strings.setLoading(true);
				Packet packet = ItemRequest.buildRequest(serverId, "dropItem", params.toString());
				ConnectionManager.getInstance().sendPacket(packet);
			}
		} catch (DataException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One step of a batch use: sends a use request for displayName and updates the "plui" count
	 * and gauge. The "useItem" reply calls this again, so the loop runs until clearSelectedIfMatch
	 * or "cgaug" ends it.
	 */
	private void refreshPlusUi() {
		if ((this.hasSelectedItem) && (this.displayName != null)) {
			try {
				String serverId = RiskSceneController.getInstance().getPlayerId();
				Packet packet = ItemRequest.requestUseItem(serverId, serverId,
						this.displayName);
				ConnectionManager.getInstance().sendPacket(packet);
				if ((this.hasSelectedItem) && (this.displayName != null)) {
					Widget plui = ParkerGame.findScene("plui");
					if (plui == null)
						plui = ParkerGame.loadScreen("plui", null);
					GameUtils.setTextValue(plui, "max", new StringBuilder().append(this.loadCount).toString());
					int count = ((BagItem) this.itemsById.get(this.displayName)).getStack();
					GameUtils.setTextValue(plui, "count", new StringBuilder().append(count).toString());
					((ProgressBar) plui.findByName("gaug")).setRange(count, this.loadCount);
					ParkerGame.releaseScreen((Layer) plui);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends "getFromTMPAll" for the box last opened; its reply closes "obox" on success or shows
	 * the error text.
	 */
	private void takeAllFromTmp() {
		if (this.description != null) {
			try {
				String serverId = RiskSceneController.getInstance().getPlayerId();
				String boxId = this.description;
				DataObject params = new DataObject();
				params.put("boxId", boxId);
				Packet packet = ItemRequest.buildRequest(serverId, "getFromTMPAll", params.toString());
				ConnectionManager.getInstance().sendPacket(packet);
			} catch (DataException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * superMoney = unit price of the current tab's formula times fundsShortfall, e.g. 5 * 12 = 60.
	 * Left unchanged when the price is not cached.
	 */
	private void updateEnhanceCost() {
		try {
			String formulaId = this.actionMode == 0 ? "qianghua3"
					: "xilian";
			formulaId = GameUtils.getUnboundGoodsId(formulaId);
			if (ResultCache.hasResult(formulaId)) {
				int cost = ResultCache.getGoodsPrice(formulaId);
				this.superMoney = cost * this.fundsShortfall;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a strength change, refreshes the selected reinforce entry in place, level label,
	 * stored gear and frame, or rebuilds the list when nothing is selected. It also hides the
	 * first forge guide once.
	 */
	private void refreshEquipDetail() {
		Widget dzaui = ParkerGame.findScene("dzaui");
		if (dzaui != null) {
			if (initialized) {
				Widget dzaui2 = ParkerGame.findScene("dzaui");
				if (dzaui2 != null) {
					initialized = false;
					Widget guide = dzaui2.findByName("guid0");
					if (guide != null)
						guide.setVisible(false);
				}
			}
			if (this.selectedListItem != null) {
				ViewNode node = this.selectedListItem.getListener();
				if (node != null) {
					String gearId = node
							.getString("itemGId");
					if (gearId != null) {
						EquipmentItem gear = (EquipmentItem) this.itemsById
								.get(gearId);
						int level = gear.getStrengthLevel();
						node.setValue("itemGId", gearId);
						node.setValue("level", "+"
										+ Integer.toString(level));
						node.setInt("strengthLv", level);
						node.setValue("itemGear", gear);
						applyRankFrame(gear, this.selectedListItem);
					}
				}
				this.selectedListItem.update();
			} else
				refreshItemList(dzaui, false);
		}
	}

	/**
	 * Cycles the filter 0, 2, 1, 0 and so on.
	 */
	private void prevFilter() {
		this.autoBuyFlag -= 1;
		if (this.autoBuyFlag < 0)
			this.autoBuyFlag = 2;
	}

	/**
	 * Cycles the filter 0, 1, 2, 0 and so on.
	 */
	private void nextFilter() {
		this.autoBuyFlag += 1;
		if (this.autoBuyFlag > 2)
			this.autoBuyFlag = 0;
	}

	/**
	 * Filter 0: worn gear in an EQUIP_SLOTS position. Filter 1: worn gear in any other position.
	 * Filter 2: gear in the bag that has a template id and is for the player's class or classless.
	 */
	private Vector collectFilteredItems() {
		String classType = LoginController.getInstance().getClassType();
		Vector result = new Vector();
		Enumeration keys = this.itemsById.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) this.itemsById.get(key);
			if ((item != null) && ((item instanceof EquipmentItem))) {
				int itemType = item.getSlotIndex();
				switch (this.autoBuyFlag) {
				case 0:
					if ((itemType == 0) && (isListed(item.getDisplayPosition())))
						result.add(key);
					break;
				case 1:
					if ((itemType == 0) && (!isListed(item.getDisplayPosition())))
						result.add(key);
					break;
				case 2:
					if ((itemType > 0)
							&& ("bag".equals(item.getPositionType()))
							&& (item.getItemId() != null)) {
						String className = item.getClassName();
						if (classType.equals(className)) {
							result.add(key);
						} else {
							if (GameUtils.isEmptyString(className))
								result.add(key);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Stack total of isQhsItem items, the reinforce material stock.
	 */
	private int countSellable() {
		Enumeration keys = this.itemsById.keys();
		int total = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) this.itemsById.get(key);
			if (item != null)
				if (item.isQhsItem())
					total += item.getStack();
		}
		return total;
	}

	/**
	 * Stack total of isXlsItem items, the refine material stock.
	 */
	private int countLockedItems() {
		Enumeration keys = this.itemsById.keys();
		int total = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			BagItem item = (BagItem) this.itemsById.get(key);
			if (item != null)
				if (item.isXlsItem())
					total += item.getStack();
		}
		return total;
	}

	/**
	 * Sets the size without touching cells; setBagSize2 also clears newly opened cells.
	 */
	public final void setBagSize(int bagSize) {
		this.bagSize = bagSize;
	}

	/**
	 * Opens the item tooltip without use or discard buttons and with the auction button shown.
	 */
	public final void applyNameList(BagItem item) {
		showItemDetail(item, false, false, false, false, true);
	}

	/**
	 * Tooltip with the use and discard buttons when usable is true.
	 */
	public final void showItemWithDiscard(BagItem item, boolean usable) {
		showItemDetail(item, usable, false, false, false, false);
	}

	/**
	 * Gear goes to fillGearTooltip; other items get "itmsg2", or "fjsz" when compact, with name,
	 * use and description texts, required level coloured by whether the player meets it, then
	 * price or a not-sellable line, and buttons per the flags.
	 */
	public final void showItemDetail(BagItem item, boolean usable, boolean showZshiButton, boolean compact, boolean showHint, boolean showAuction) {
		if (item != null) {
			DataObject params = item.getTemplate();
			if (params != null)
				try {
					String itemType = params.getString("type");
					if ("gear".equals(itemType))
						fillGearTooltip((EquipmentItem) item, usable,
								showZshiButton, compact, showHint, showAuction);
					else {
						Widget panel = ParkerGame.loadGroup(
								compact ? "fjsz" : "itmsg2", null);
						StringBuffer desc = new StringBuffer();
						StringBuffer nameLine = new StringBuffer();
						String itemName = item.getName();
						String descText = params.getString("description");
						String action = params.getString("action");
						String opType = params.getString("operationType");
						int quality = item.getQuality();
						String itemId = params.getString("itemId");
						boolean usableFlag = true;
						// Props without operation type and action cannot be used, except the
						// gender and rename templates; any operation type makes an item usable
						// again.
						if ("prop".equals(itemType)) {
							if ((GameUtils.isEmptyString(opType))
									&& (GameUtils.isEmptyString(action)))
								if ((!"itemTemplate-43089"
										.equals(itemId))
										&& (!"itemTemplate-43090"
												.equals(itemId)))
									usableFlag = false;
						}
						if (!GameUtils.isEmptyString(opType))
							usableFlag = true;
						int avatarLevel = params.getInt("avatarLevel");
						String useDesc = item.getUseDescription();
						nameLine.append(GameUtils.formatLevelText(itemName,
								quality));
						desc.append(Strings.get("STR_PROP")).append("<br/>");
						if (!GameUtils.isEmptyString(useDesc))
							desc.append("<sp ct=\"green\">").append(Strings.get("STR_USE"))
									.append(useDesc).append("</sp>")
									.append("<br/>");
						if (!GameUtils.isEmptyString(descText))
							desc.append("<sp ct=\"orange\">")
									.append(Strings.get("STR_PROP_DESC"))
									.append(descText).append("</sp>")
									.append("<br/>");
						desc.append(Strings.get("STR_USE_LEVEL"))
								.append(GameUtils.pickTextByValue(avatarLevel,
												PlayerUnit.mainPlayer
														.getLevel(),
												"<sp ct=\"white\">%s</sp>",
												"<sp ct=\"red\">%s</sp>"))
								.append("<br/>");
						int price = params.getInt("price");
						if (price > 0) {
							desc.append(Strings.get("STR_MDJG"));
							desc.append(GameUtils.formatCoinText(price, true));
							desc.append("<br/>");
						} else
							GameUtils.appendText(GameUtils
									.formatString(
											"<sp ct=\"red\">%s</sp>",
											Strings.get("STR_BKMD")),
									desc);
						// Bound items say they cannot be traded; unbound ones flagged by
						// isLargeIcon say they cannot be mailed.
						if (item.isBound())
							GameUtils.setTextValue(panel, "sale",
									Strings.get("STR_BNJY"));
						else {
							GearManager.getInstance();
							if (GearManager.isLargeIcon(params)) {
								GameUtils.setTextValue(panel, "sale",
										Strings.get("STR_CAN_NOT_MAIL"));
							}
						}
						if (compact) {
							if (showHint)
								((TextLabel) panel.findByName("tjfjbt").findByName("btna"))
										.setText(Strings.get("STR_YCFJ"));
						} else {
							Widget using = panel.findByName("syon");
							using.setVisible((usable) && (usableFlag));
							Widget selling = panel.findByName("csou");
							selling.setVisible(false);
							Widget unlock = panel.findByName("zshi");
							unlock.setVisible(showZshiButton);
							Widget discard = panel.findByName("discard");
							discard.setVisible(usable);
							Widget useAll = panel.findByName("plsy");
							// Batch use needs more than one in the stack and either a batch-usable
							// operation type or the box type.
							if ((usableFlag) && (item.getStack() > 1) && (("kepiliangshiyong".equals(opType)) || ("box"
											.equals(itemType))))
								useAll.setVisible(usable);
							else
								useAll.setVisible(false);
						}
						if (showAuction) {
							Widget auction = panel.findByName("auct");
							auction.setVisible(true);
						}
						ReflowText info = (ReflowText) panel
								.findByName("desc");
						info.setText(desc.toString());
						ReflowText name = (ReflowText) panel.findByName("name");
						name.setText(nameLine.toString());
						ParkerGame.releaseActor(panel);
						if ((this.guideActive2)
								&& (this.dropItemId.equals(this.guideItemId))) {
							Widget syon = panel.findByName("syon");
							if (syon != null) {
								setLabelText(syon.findByName("guide0"), Strings.get("STR_OPEN_WINE_GIFT"));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

   /**
    * Applies item-related server replies. A negative code first posts the red error text to the
    * chat and keeps it in unlockHint for the toasts of later branches; then the command picks the
    * branch. A DataException anywhere ends processing of that packet.
    */
   @Override
   public final void onPacket(Packet packet) {
      try {
         boolean ssmFlag = true;
         int costTotal = 0;
         String cmd = packet.getCommand();
         int code = packet.getCode();
         String unlockHint = null;

         if (MapScene.instance != null && code < 0) {
            DataObject payload = packet.getData();
            String errMsg = GearManager.getInstance().getErrorMessage(-code, payload);
            errMsg = StringUtils.buildXmlElement(errMsg, "sp",
               new String[]{"ct", "red"});
            RiskSceneController.getInstance().addMessage(errMsg);
            unlockHint = errMsg;
         }

         // Item change: quest items are ignored, the auction screen may consume the update first,
         // then a payload with a position type creates or moves an item, and one without it
         // carries strength, quality property, bound or runestone changes.
         if ("itemUpdate".equals(cmd)) {
            if (code == 0) {
               DataObject payload = packet.getData();
               DataObject itemData;

               if (payload != null) {
                  itemData = payload.getObject("data");
                  if (itemData != null && "quest".equals(itemData.get("positionType"))) {
                     return;
                  }
               }

               boolean handled = false;
               // While "toau" is open, an update for the auction item either removes it once it
               // moved to the auction or sets its new stack.
               if (ParkerGame.findScene("toau") != null) {
                  String itemId = payload.getString("itemId");
                  if (itemId != null && itemId.equals(AuctionScreen.getInstance().getAuctionItemId())) {
                     itemData = payload.getObject("data");
                     if (itemData != null) {
                        if (itemData.has("positionType")) {
                           if ("auction".equals(itemData.getString("positionType"))) {
                              itemsById.remove(itemId);
                              handled = true;
                           }
                        } else if (itemData.has("stack")) {
                           int addCount = itemData.getInt("stack");
                           if (addCount > 0) {
                              BagItem found = (BagItem) itemsById.get(itemId);
                              if (found != null) {
                                 found.setStack(addCount);
                                 handled = true;
                              }
                           }
                        }
                     }
                  }
               }

               if (!handled) {
                  itemData = payload.getObject("data");
                  if (itemData != null) {
                     String itemId2 = payload.getString("itemId");
                     String posType = (String) itemData.get("positionType");

                     if (posType != null) {
                        int slotIndex = itemData.getInt("slotIndex");
                        int stack = itemData.getInt("stack");
                        String tmplId = itemData.getString("itemId");

                        // Updates may omit the template id; it is then taken from the known item.
                        if (GameUtils.isEmptyString(tmplId) && itemsById.containsKey(itemId2)) {
                           tmplId = ((BagItem) itemsById.get(itemId2)).getItemId();
                        }

                        TemplateCatalog catalog = GearManager.getInstance().getSkillSpellTable();
                        if (catalog != null) {
                           DataObject tmpl = catalog.getRecord(tmplId);
                           if (tmpl != null) {
                              String tmplName = tmpl.getString("name");

                              if (itemsById.containsKey(itemId2)) {
                                 if (!GameUtils.isEmptyString(tmplName)) {
                                    int stackMax = tmpl.getInt("stackMax");
                                    int oldStack = ((BagItem) itemsById.get(itemId2)).getStack();
                                    int quality = ((BagItem) itemsById.get(itemId2)).getQuality();
                                    // Posts a pickup line for stack growth of stackable items, 3
                                    // to 5 showing x2; skipped while the bag is being trimmed.
                                    if (stackMax > 1 && stack - oldStack > 0 && !isOpen) {
                                       StringBuffer sb = new StringBuffer();
                                       String colored = GameUtils.formatLevelText(tmplName, quality);
                                       sb.append(StringUtils.buildXmlElement(Strings.get("STR_GET_ITEM_"), "sp",
                                          new String[]{"ct", "white"}))
                                          .append(colored)
                                          .append(StringUtils.buildXmlElement("]x" + (stack - oldStack), "sp",
                                          new String[]{"ct", "white"}));
                                       RiskSceneController.getInstance().addMessage(sb.toString());
                                    }
                                 }

                                 BagItem item = (BagItem) itemsById.get(itemId2);
                                 int oldSlot = item.getSlotIndex();
                                 // Moving from a worn slot into a bag cell restores that slot's
                                 // placeholder first.
                                 if (oldSlot == 0 && slotIndex > 0) {
                                    setEquipSlot(itemId2, false);
                                 }
                                 item.setStack(stack);
                                 item.setSlotIndex(slotIndex);

                                 if (posType != null) {
                                    item.setPositionType(posType);
                                    // Equipped: the slot shows it, the old bag cell (old 1-based
                                    // slot minus 1) is emptied, it is marked worn with slotIndex
                                    // 0, and the guide moves on to the next candidate.
                                    if (posType.equals("gear")) {
                                       setEquipSlot(itemId2, true);
                                       oldSlot--;
                                       setSlotIcon(item, oldSlot, null);
                                       item.setSlotIndex(0);
                                       if (candidates != null && candidates.size() != 0) {
                                          candidates.remove(0);
                                          if (candidates.size() != 0) {
                                             refreshEquipGuide(false);

                                          }
                                       }
                                    } else if (posType.equals("bag")) {
                                       // Moved in the bag: its icon goes into the new cell, with
                                       // the count for stackable templates.
                                       String bagItemId = item.getItemId();
                                       DataObject tmp = GearManager.getInstance().getSkillSpellTable().getRecord(bagItemId);
                                       setSlotIcon(item, slotIndex - 1,
                                          GearManager.getInstance().resolveIcon(tmp));

                                       GearManager.getInstance();
                                       if (GearManager.isStackable(tmp)) {
                                          setSlotText(slotIndex - 1, stack);
                                       }
                                    }
                                 }
                              } else {
                                 // itemId not in tracked items — new item arrived
                                 String type = tmpl.getString("type");
                                 // For a new item, the quality for the pickup line comes from the
                                 // created gear or plain item.
                                 int quality = 0;
                                 DataObject dataObj = payload.getObject("data");
                                 BagItem newItem = null;
                                 if (dataObj != null) {
                                    String positionInner = dataObj.getString("position");
                                    if (type.equals("gear")) {
                                       newItem = new EquipmentItem(dataObj, itemId2);
                                       // For gear, a position starting with "GameItem" is replaced
                                       // by the template's slot.
                                       if (positionInner != null && positionInner.startsWith("GameItem")) {
                                          DataObject gt = newItem.getTemplate().getObject("gearTemplate");
                                          newItem.setPosition(gt.getString("slot"));
                                       }
                                       putItem(newItem, itemId2);
                                       updateBagFull();
                                       // A new gear item may beat what is worn, so the guide list
                                       // is rebuilt from scratch.
                                       refreshEquipGuide(true);
                                       quality = ((EquipmentItem) newItem).getCurrentQuality();
                                    } else {
                                       newItem = new PlainItem(dataObj, itemId2);
                                       if (positionInner != null && positionInner.startsWith("GameItem")) {
                                          newItem.setPosition("");
                                       }
                                       putItem(newItem, itemId2);
                                       updateBagFull();
                                       quality = newItem.getQuality();

                                       // This template arriving while guideStage is 0 or less
                                       // starts the bag guide on its cell and stops automatic task
                                       // selection.
                                       if (guideStage <= 0 && "itemTemplate-43223".equals(tmplId)) {
                                          Widget bbzy = ParkerGame.showScreen("bbzy", null);
                                          if (bbzy != null) {
                                             Widget tip = bbzy.findByName("guide0");
                                             setLabelText(tip, Strings.get("STR_OPEN_BAG"));
                                          }
                                          bagGuideActive = true;
                                          selectedIndex = slotIndex - 1;
                                          boxSlot = slotIndex - 1;
                                          guideItemId = itemId2;
                                          TaskManager.getInstance().setAutoSelect(false);
                                       }
                                    }
                                 }
                                 Layer bagUi = (Layer) ParkerGame.findScene("jsui");
                                 if (bagUi != null) {
                                    DataObject tmp = GearManager.getInstance().getSkillSpellTable().getRecord(tmplId);
                                    setSlotIcon(newItem, slotIndex - 1,
                                       GearManager.getInstance().resolveIcon(tmp));

                                    GearManager.getInstance();
                                    if (GearManager.isStackable(tmp)) {
                                       setSlotText(slotIndex - 1, stack);
                                    }
                                 }
                                 // Pickup line for the new item, with an amount only for stackable
                                 // templates.
                                 if (!GameUtils.isEmptyString(tmplName)) {
                                    int stackMax = tmpl.getInt("stackMax");
                                    String amountLabel = stackMax > 1 ? "x" + stack : "";
                                    StringBuffer sb = new StringBuffer();
                                    String colored = GameUtils.formatLevelText(tmplName, quality);
                                    sb.append(StringUtils.buildXmlElement(Strings.get("STR_GET_ITEM_"), "sp",
                                       new String[]{"ct", "white"}))
                                       .append(colored)
                                       .append(StringUtils.buildXmlElement("]" + amountLabel, "sp",
                                       new String[]{"ct", "white"}));
                                    RiskSceneController.getInstance().addMessage(sb.toString());
                                 }
                              }

                              // The wine guide shows for the first item with the "xianjiu"
                              // operation type while guideStage is 0, then both flags keep it from
                              // showing again.
                              if (guideStage == 0 && !sellEnabled && !roleResetDone) {
                                 String opType = tmpl.getString("operationType");
                                 if ("xianjiu".equals(opType) && !roleResetDone) {
                                    Widget xjzy = ParkerGame.showScreen("xjzy", null);
                                    if (xjzy != null) {
                                       Widget tip = xjzy.findByName("guide0");
                                       setLabelText(tip, Strings.get("STR_OPEN_WINE"));
                                       roleResetDone = true;
                                       sellEnabled = true;
                                       TaskManager.getInstance().setAutoSelect(false);
                                    }
                                 }
                              }
                           }
                        }
                     } else if (itemsById.containsKey(itemId2)) {
                        // Strength change: a higher level reports success through notifyEvent, a
                        // lower or equal one posts a failure chat line; either way the new level
                        // is stored and the reinforce entry refreshed.
                        if (itemData.getArray("basePropertyAdd") != null) {
                           int level = itemData.getInt("strengthLevel");
                           EquipmentItem equip = (EquipmentItem) itemsById.get(itemId2);
                           if (equip != null) {
                              if (level > equip.getStrengthLevel()) {
                                 RiskSceneController.getInstance().notifyEvent("reinforce");
                              } else {
                                 RiskSceneController.getInstance().sendChat(Strings.get("STR_QHSB"),
                                    "red");
                              }
                              equip.setStrengthLevel(level);
                              refreshEquipDetail();
                           }
                        } else {
                           // Quality properties from a refine choice replace the item's whole
                           // list.
                           JsonArray qualityArray = itemData.getArray("qualityProp");
                           if (qualityArray != null) {
                              EquipmentItem equip = (EquipmentItem) itemsById.get(itemId2);
                              int qualityCount = qualityArray.size();
                              QualityEntry[] qualities = new QualityEntry[qualityCount];
                              for (; costTotal < qualityCount; costTotal++) {
                                 DataObject q = qualityArray.getObject(costTotal);
                                 int qId = q.getInt("id");
                                 int qValue = q.getInt("value");
                                 int qWorth = q.getInt("worth");
                                 qualities[costTotal] = new QualityEntry(qId, qWorth, qValue);
                              }
                              equip.setQualityProps(qualities);
                              RiskSceneController.getInstance().notifyEvent("reinforce");
                           } else if (itemData.has("bound")) {
                              boolean bound = itemData.getBoolean("bound");
                              if (bound) {
                                 ((BagItem) itemsById.get(itemId2)).setBound(bound);
                                 switch (actionMode) {
                                    case 0:
                                       refreshEquipDetail();
                                       break;
                                    case 1: {
                                       Widget upgradePanel = ParkerGame.findScene("dzaui");
                                       if (upgradePanel != null) {
                                          if (selectedListItem != null) {
                                             ViewNode viewNode = selectedListItem.getListener();
                                             if (viewNode != null) {
                                                String gId = viewNode.getString("itemGId");
                                                if (gId != null) {
                                                   EquipmentItem equip = (EquipmentItem)
                                                      itemsById.get(gId);
                                                   viewNode.setValue("itemGear", equip);
                                                   applyRankFrame(equip, selectedListItem);
                                                }
                                                dialogFinished = true;
                                                selectedListItem.update();
                                                refreshRefinePanel(upgradePanel, true);
                                             }
                                          } else {
                                             refreshForgeList(upgradePanel, false, true);
                                          }
                                       }
                                       break;
                                    }
                                    case 2: {
                                       if (deferUpdates) {
                                          applyRunestoneLevels(itemId2, itemData);
                                          break;
                                       }
                                       int itemLevel = 0;
                                       try {
                                          if (itemId2 != null) {
                                             itemLevel = itemData.getInt("runestoneLevel" + costBase);
                                             EquipmentItem equip = (EquipmentItem) itemsById.get(itemId2);
                                             if (equip != null) {
                                                equip.setRunestoneLevel(costBase, itemLevel);
                                             }
                                          }
                                       } catch (Exception ex) {
                                          ex.printStackTrace();
                                       }
                                       Widget panel = ParkerGame.findScene("dzaui");
                                       if (panel != null) {
                                          if (selectedListItem != null) {
                                             try {
                                                if (selectedListItem.getListener() != null) {
                                                   GearManager gearMgr = GearManager.getInstance();
                                                   int myMoney = PlayerUnit.mainPlayer.getSuperMoney();
                                                   EquipmentItem equip = (EquipmentItem) itemsById.get(itemId2);
                                                   if (equip != null) {
                                                      DataObject tpl = gearMgr.getConfigTable().getRecordFrom(
                                                         "Property", "Property");
                                                      String propKey = gearMgr.getRunestoneLevelValue(equip.getTemplate().getObject("gearTemplate").getString("slot"),
                                                         costBase);
                                                      if (!GameUtils.isEmptyString(propKey)) {
                                                         String syKey = GearManager.getUnboundGoodsId(propKey);
                                                         if (ResultCache.hasResult(syKey)) {
                                                            DataObject syData = ResultCache
                                                               .getResult(syKey);
                                                            DataObject goodsData = syData
                                                               .getObject("goods");
                                                            int needCount = GearManager.getLevelUpItemNum(
                                                               propKey, itemLevel);
                                                            int haveCount = countItemsById(
                                                               goodsData.getString("itemTemplateId"));
                                                            int unitPrice = goodsData.getArray(
                                                               "price").getObject(0)
                                                               .getInt("finalValue");
                                                            int deficit;
                                                            if (haveCount < needCount) {
                                                               deficit = needCount - haveCount;
                                                               costTotal = deficit * unitPrice;
                                                            } else {
                                                               ssmFlag = false;
                                                            }
                                                            String propName = GearManager.getPropertyDesc(tpl,
                                                               gearMgr.getRunestone(propKey));
                                                            int curValue = GearManager.getPropertyListNum(
                                                               propKey, itemLevel);
                                                            int nextLevel = itemLevel + 1;
                                                            nextLevel = nextLevel > 35
                                                               ? 35 : nextLevel;
                                                            int nextValue = GearManager.getPropertyListNum(
                                                               propKey, nextLevel);
                                                            if (panelSlot != null) {
                                                               ViewNode view = panelSlot
                                                                  .getListener();
                                                               if (view != null) {
                                                                  canAfford = false;
                                                                  view.setBoolean("ssm", ssmFlag);
                                                                  if (myMoney >= costTotal) {
                                                                     view.setBoolean("isme", true);
                                                                     canAfford = true;
                                                                  } else {
                                                                     view.setBoolean("isme", false);
                                                                  }
                                                                  view.setInt("nsmc", costTotal);
                                                                  view.setValue("xwlv", "Lv"
                                                                     + itemLevel);
                                                                  view.setValue("xwsx", propName
                                                                     .concat("+").concat(
                                                                     Integer.toString(
                                                                        curValue)));
                                                                  view.setValue("xwnsx", propName
                                                                     .concat("+").concat(
                                                                     Integer.toString(
                                                                        nextValue)));
                                                                  if (itemLevel >= 35) {
                                                                     view.setValue("xwxq",
                                                                        Strings.get(
                                                                           "STR_XWMJ"));
                                                                     panelSlot.findByName("mkbt")
                                                                        .setVisible(false);
                                                                     panelSlot.findByName("mult")
                                                                        .setVisible(false);
                                                                     panelSlot.findByName("yblb")
                                                                        .setVisible(false);
                                                                     panelSlot.findByName("ybnum")
                                                                        .setVisible(false);
                                                                     panelSlot.findByName("xwbt")
                                                                        .setVisible(false);
                                                                     panelSlot.findByName("count")
                                                                        .setVisible(false);
                                                                  } else {
                                                                     view.setValue("xwxq",
                                                                        Strings.get(
                                                                           "STR_XWXQ"));
                                                                     view.setInt("count",
                                                                        needCount);
                                                                     int color = costTotal > 0
                                                                        ? 0xFFFF0000
                                                                        : 0xFF00FF00;
                                                                     GameUtils.setLabelInt(panelSlot,
                                                                        "count", color);
                                                                     if (ssmFlag) {
                                                                        panelSlot.findByName("yblb")
                                                                           .setVisible(true);
                                                                        panelSlot
                                                                           .findByName("ybnum")
                                                                           .setVisible(true);
                                                                        view.setInt("ybnum",
                                                                           costTotal);
                                                                        if (costTotal
                                                                           > myMoney) {
                                                                           GameUtils.setLabelInt(
                                                                              panelSlot,
                                                                              "ybnum",
                                                                              0xFFFF0000);
                                                                        }
                                                                     } else {
                                                                        GameUtils.setLabelInt(
                                                                           panelSlot,
                                                                           "count",
                                                                           0xFF00FF00);
                                                                        panelSlot.findByName("yblb")
                                                                           .setVisible(false);
                                                                        panelSlot.findByName("ybnum")
                                                                           .setVisible(false);
                                                                     }
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             } catch (Exception ex) {
                                                ex.printStackTrace();
                                             }
                                          } else {
                                             populateItemList(panel, false);
                                          }
                                          Strings.showToast(Strings.get("STR_MKCG"), 1000);
                                       }
                                       break;
                                    }
                                 }
                              } else if (deferUpdates) {
                                 applyRunestoneLevels(itemId2, itemData);
                              }
                           } else if (itemData.has("runestoneLevel1")) {
                              if (deferUpdates) {
                                 applyRunestoneLevels(itemId2, itemData);
                              }
                           }
                        }
                     }
                  }
               }
               // Turns off the loading indicator started by the request and refreshes the vehicle
               // equipment view.
               Strings.setLoading(false);
               VehicleUiController.getInstance().refreshEquipments();
            }
         } else if (cmd.equals("itemCreated")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  DataObject d = payload.getObject("data");
                  if (d != null) {
                     String owner = d.getString("owner");
                     if (owner != null && owner.equals(RiskSceneController.getInstance().getPlayerId())) {
                        String posType = d.getString("positionType");
                        if ("quest".equals(posType)) {
                           return;
                        }
                        String gId = d.getString("gId");
                        if (gId == null || getItemCode(gId) == null) {
                           if ("bag".equals(posType)) {
                              try {
                                 String gId2 = d.getString("gId");
                                 String tmplId = d.getString("itemId");
                                 int slotIndex = d.getInt("slotIndex");
                                 int stack = d.getInt("stack");
                                 GearManager gMgr = GearManager.getInstance();
                                 TemplateCatalog cL = gMgr.getSkillSpellTable();
                                 DataObject tmp2 = cL.getRecord(tmplId);
                                 String type2 = tmp2.getString("type");
                                 BagItem newItem;
                                 if ("gear".equals(type2)) {
                                    EquipmentItem equipNew = new EquipmentItem(d, gId2);
                                    putItem(equipNew, gId2);
                                    updateBagFull();
                                    newItem = equipNew;
                                 } else {
                                    PlainItem plainNew = new PlainItem(d, gId2);
                                    putItem(plainNew, gId2);
                                    updateBagFull();
                                    newItem = plainNew;
                                 }
                                 Layer bagUi = (Layer) ParkerGame.findScene("jsui");
                                 if (bagUi != null) {
                                    setSlotIcon(newItem, slotIndex - 1,
                                       GearManager.getInstance().resolveIcon(tmp2));

                                    GearManager.getInstance();
                                    if (GearManager.isStackable(tmp2)) {
                                       setSlotText(slotIndex - 1, stack);
                                    }
                                 }
                              } catch (Exception ex) {
                                 ex.printStackTrace();
                              }
                           } else if ("tmp".equals(posType)) {
                              cacheItem(d);
                           }
                        }
                     }
                  }
               }
               Strings.setLoading(false);
               VehicleUiController.getInstance().refreshEquipments();
            }
         } else if (cmd.equals("gotItem")) {
            // Posts a chat line when another player obtains an item; the player's own pickups are
            // reported through "itemUpdate".
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  DataObject item = payload.getObject("item");
                  String avatarName = payload.getString("avatarName");
                  String avatarId = payload.getString("avatarId");
                  boolean isOtherPlayer = false;
                  if (PlayerUnit.mainPlayer != null
                     && !PlayerUnit.mainPlayer.getGId().equals(avatarId)) {
                     isOtherPlayer = true;
                  }
                  if (isOtherPlayer && item != null) {
                     String itemName = item.getString("name");
                     avatarName = GameUtils.buildXmlTag(avatarName, "green");
                     itemName = GameUtils.buildXmlTag(itemName, "yellow");
                     String msg = String.format(Strings.get("STR_GETITEM_REMIND"),
                        avatarName, itemName);
                     RiskSceneController.getInstance().addMessage(msg);
                  }
               }
            }
         } else if (cmd.equals("itemDestroy")) {
            // Removes the item, then refreshes the propose panel and vehicle equipment.
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  removeItem(payload.getString("itemId"));
                  MarriageManager.getInstance().showProposePanel(true);
                  VehicleUiController.getInstance().refreshEquipments();
               }
            }
            Strings.setLoading(false);
         } else if (cmd.equals("useItem")) {
            // Success continues a running batch use; failure stops it for that item and shows the
            // error.
            if (code == 0) {
               refreshPlusUi();
               if ("itemTemplate-178".equals(lastTemplateId)) {
                  RiskSceneController.getInstance().sendChat(Strings.get("STR_TRANSFER_COUNT_ADD_TEN"), "green");
               }
            } else {
               DataObject payload = packet.getData();
               if (payload != null) {
                  clearSelectedIfMatch(payload.getString("itemId"));
               }
               GameUtils.showErrorCode(code, Strings.get("STR_NOTICE"));
            }
            Strings.setLoading(false);
         } else if (cmd.equals("unequip")) {
            GameUtils.showErrorCode(code, Strings.get("STR_NOTICE"));
            Strings.setLoading(false);
         } else if (cmd.equals("equip")) {
            if (code == 0) {
               resetState();
            } else {
               GameUtils.showErrorCode(code, Strings.get("STR_NOTICE"));
            }
            Strings.setLoading(false);
         } else if (cmd.equals("ItemInt")) {
            if (gearCache != null) {
               gearCache.clear();
            }
            if (code == 0) {
               JsonArray items = packet.getData().getArray("items");
               setBagSize(packet.getData().getInt("bagMax")); // the bag's size comes with its items
               CooldownArc myInstance = CooldownArc.getInstance();
               if (myInstance.itemsById == null) {
                  myInstance.itemsById = new Hashtable();
               }
               myInstance.itemsById.clear();
               if (items != null) {
                  int m = items.size();
                  for (; costTotal < m; costTotal++) {
                     DataObject item = items.getObject(costTotal);
                     String pt = item.getString("positionType");
                     if (pt == null || !pt.equals("quest")) {
                        if ("tmp".equals(pt)) {
                           cacheItem(item);
                        } else if ("gear".equals(pt) || "bag".equals(pt)) {
                           String gId = item.getString("gId");
                           String itemId = item.getString("itemId");
                           TemplateCatalog cL = GearManager.getInstance().getSkillSpellTable();
                           DataObject tmp = cL.getRecord(itemId);
                           if (tmp != null) {
                              String type = tmp.getString("type");
                              if ("gear".equals(type)) {
                                 putItem((BagItem) new EquipmentItem(item, gId), gId);
                              } else {
                                 putItem(new PlainItem(item, gId), gId);
                              }
                           } else {
                              AppLog.error("none of itemId==" + itemId);
                           }
                        }
                     }
                  }
                  updateBagFull(); // the bag's items and size arrived
                  resetState();
               }
            }
         } else if (cmd.equals("trimItems")) {
            isOpen = false;
            if (code == 0) {
               DataObject payload = packet.getData();
               DataObject changedItems = payload.getObject("changed_item");
               if (changedItems != null && changedItems.size() > 0) {
                  loadSlots(changedItems);

                  Layer bagUi = (Layer) ParkerGame.findScene("jsui");
                  if (bagUi != null) {
                     refreshRunestoneSlots(bagUi);
                  }
               }
            }
            Strings.setLoading(false);
         } else if (cmd.equals("refine")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  refreshUpgrade(payload);
               }
            }
            Strings.setLoading(false);
         } else if (cmd.equals("chooseQualityProp")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  int choose = payload.getInt("choose");
                  confirmState = 2;
                  Widget tipPanel = ParkerGame.findScene("dzaui");
                  if (tipPanel != null) {
                     ViewNode viewNode = tipPanel.getListener();
                     if (viewNode == null) {
                        viewNode = new ViewNode();
                     }
                     if (choose == 0) {
                        if (selectedListItem == null) {
                           refreshForgeList(tipPanel, false, false);
                        } else {
                           ViewNode itemData = selectedListItem.getListener();
                           if (itemData != null) {
                              String gId = itemData.getString("itemGId");
                              if (gId != null) {
                                 EquipmentItem equip = (EquipmentItem)
                                    itemsById.get(gId);
                                 itemData.setValue("itemGear", equip);
                              }
                              dialogFinished = true;
                              selectedListItem.update();
                              refreshRefinePanel(tipPanel, false);
                           }
                        }
                     } else {
                        refreshRefinePanel(tipPanel, false);
                     }
                     viewNode.setValue("newtx", "");
                     viewNode.setValue("newtt", Strings.get("STR_NEW_PROPERTY"));
                  }
                  Strings.setLoading(false);
               }
            }
         } else if (cmd.equals("getOneGoods")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  String goodsId = payload.getString("goodsId");
                  if (goodsId != null) {
                     if (!ResultCache.hasResult(goodsId)) {
                        ResultCache.putResult(goodsId, payload);
                     }
                     VehicleUiController.getInstance().refreshUpgradePanel();
                     VehicleUiController.getInstance().refreshForgePanel();
                     VehicleUiController.getInstance().refreshPurifyPanel();
                     Widget upgradePanel = ParkerGame.findScene("dzaui");
                     if (upgradePanel != null) {
                        try {
                           if (ResultCache.getPendingCount() == 0) {
                              AppLog.debug("444");
                              Strings.setLoading(false);
                              if (upgradePanel != null) {
                                 switch (actionMode) {
                                    case 0:
                                       refreshItemList(upgradePanel, !autoBuy ? true : costTotal != 0);
                                       AppLog.debug("555");
                                       break;
                                    case 1:
                                       refreshForgeList(upgradePanel, true, false);
                                       break;
                                    case 2:
                                       populateGearList(upgradePanel, itemAttributes);
                                       break;
                                 }
                              }
                           }
                        } catch (Exception ex) {
                           ex.printStackTrace();
                        }
                     }
                     switch (pendingExpand) {
                        case 1:
                           expandBag();
                           break;
                     }
                     // Reset after any goods reply, whether or not it carried the expansion price.
                     pendingExpand = -1;
                  }
               }
            }
         } else if (cmd.equals("openBoxFinished")) {
            if (code == 0) {
               DataObject payload = packet.getData();
               if (payload != null) {
                  String itemId = payload.getString("itemId");
                  if (itemId != null) {
                     CooldownArc bag = CooldownArc.getInstance();
                     bag.openTmpBox(itemId);
                  }
               }
            }
         } else if (cmd.equals("getFromTMPAll")) {
            // A failure shows the error kept in unlockHint; success closes the box window.
            if (code != 0) {
               Strings.showToast(unlockHint);
            } else {
               Widget obox = ParkerGame.findScene("obox");
               if (obox != null) {
                  obox.removeFromParent();
               }
            }
         } else if (cmd.equals("addBagMax")) { // the bag's new size, its new cells open
            Strings.setLoading(false);
            if (code == 0) {
               // setBagSize2 clears the icons of the newly opened cells before the cells are
               // rebuilt.
               setBagSize2(packet.getData().getInt("bagMax"));
               updateBagFull();
               Layer bagUi = (Layer) ParkerGame.findScene("jsui");
               if (bagUi != null) {
                  refreshRunestoneSlots(bagUi);
               }
            }
         } else if (cmd.equals("getAvatarOldName")) { // the rename card's window, with the role's old names
            if (code == 0) {
               applyNameList(packet.getData());
            }
         } else if (cmd.equals("upAvatarName") || cmd.equals("changeGender")) { // the role's new name or gender
            // A rename also updates the player's display name; both changes store the new value as
            // a property and close their window.
            if (code == 0) {
               DataObject payload = packet.getData();
               boolean rename = cmd.equals("upAvatarName");
               if (rename) {
                  PlayerUnit.mainPlayer.setName(payload.getString("newName"));
               }
               PlayerUnit.mainPlayer.setProperty(rename ? "name" : "gender", (Object) payload.getString(rename ? "newName" : "gender"));
               Widget window = ParkerGame.findScene(rename ? "cname" : "cgender");
               if (window != null) {
                  window.removeFromParent();
               }
            } else {
               Strings.showToast(unlockHint);
            }
         }
      } catch (DataException ex) {
         ex.printStackTrace();
      }
   }

	/**
	 * Shows "cname" with an empty field and adds one Option per previous name from "nameList"; the
	 * "oldname" event then puts a chosen name into the field.
	 */
	public final void applyNameList(DataObject json) {
		Widget jsScene = ParkerGame.findScene("cname");
		if(jsScene == null) {
			jsScene = ParkerGame.showScreen("cname", null);
		}
		currentName = null;
		EditField newnameInput = (EditField) jsScene.findByName("newname");
		if(newnameInput != null) {
			newnameInput.setText("");
		}
		try {
			if(json != null) {
				FlowContainer oldlt = (FlowContainer) jsScene.findByName("oldlt");
				if(oldlt != null) {
					JsonArray nameArray = json.getArray("nameList");
					if(nameArray != null) {
						for (int i = 0; i < nameArray.size(); i++) {
							String name = nameArray.getString(i);
							if(name != null) {
								Option option = (Option) oldlt.addEmptyChild();
								option.setText("oldname("+name+")");
								option.setText(name);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts cooldowns from server end times keyed by template id. Each bag item with a positive
	 * time gets active set, a duration of end minus serverTime and a local start of now; the first
	 * such item also sets deadline to now plus its duration. Example: serverTime 1000000 and end
	 * 1030000 give 30000 ms.
	 */
	public final void refreshDeadlines(DataObject json, long serverTime) {
		Enumeration itemIds = itemsById.keys();
		long baseTime = System.currentTimeMillis();
		String firstItemId = null;
		deadline = 0;
		while (itemIds.hasMoreElements()) {
			String itemId = (String) itemIds.nextElement();
			BagItem item = (BagItem) itemsById.get(itemId);
			if(item != null) {
				int slotIndex = item.getSlotIndex();
				if(slotIndex > 0) {
					String code = item.getItemId();
					try {
						long millis = json.getLong(code);
						if(millis > 0) {
							active[slotIndex - 1] = true;
							durations[slotIndex - 1] = millis - serverTime;
							slotDeadlines[slotIndex - 1] = baseTime;
							if(deadline == 0) {
								deadline = (baseTime + millis) - serverTime;
							}
							// Overwritten on each match, so it ends as the last matching key
							// visited.
							firstItemId = itemId;
						}
					} catch (DataException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The tracked deadline is kept only if that item is flagged, and then SpellBar starts its
		// cooldown.
		if(firstItemId != null) {
			if(!isItemFlagged(firstItemId)) {
				deadline = 0;
			} else {
				SpellBar.getInstance().startItemCooldown(firstItemId, baseTime, deadline);
			}
		}
	}

	/**
	 * Paints the cooldown over a cell while "jsui" is open. The handler id minus 16 gives the
	 * cell, so id 23 is cell 7. Once the time has passed, the cell's flag is cleared and nothing
	 * more is drawn for it.
	 */
	public final void drawArc(ClippedBatch batch, int itemId) {
		if(ParkerGame.findScene("jsui") != null) {
			int slotIndex = itemId - levelOffsets[0];
			if(active[slotIndex]) {
				// 60 pixels on screens narrower than 1100, otherwise 80.
				radius = ParkerGame.getInstance().getInitialWidth() < 1100 ? 60 : 80;
				long now = System.currentTimeMillis();
				long remaining = (slotDeadlines[slotIndex] + durations[slotIndex]) - now;
				if(remaining >= 0) {
					defaultColor = batch.getColor();
					batch.setColor(arcColor);
					// Arc angle shrinks with the remaining share of the cooldown
					int angle = (int) ((remaining * 360) / durations[slotIndex]);
					batch.fillArcAtOrigin(radius, radius, 0, angle);
					batch.setColor(defaultColor);
				} else {
					active[slotIndex] = false;
				}
			}
		}
	}

   // Dispatches a UI action to the handler of whichever scene is currently open.
   @Override
   public final boolean invoke(Object action, Object[] args) {
      // Order matters: each block checks its own scene and returns on a match, so an action name
      // used by two open screens goes to the first one in this chain.
      boolean handled = false;
      // The "go" action toggles the character screen, or opens the forge on the reinforce tab.
      if (ParkerGame.findScene("risk") != null && action.equals("go")) {
         String target;
         if ((target = (String)args[0]).equals("jsui")) {
            Widget jsui;
            if ((jsui = ParkerGame.findScene("jsui")) != null) {
               jsui.removeFromParent();
               handled = true;
            } else {
               this.refreshEquipPanel();
               handled = true;
            }
         } else if (target.equals("dzaui")) {
            handled = this.openForge(0, false);
         }
      }

      if (handled) {
         return true;
      }

      Widget itemMsg = ParkerGame.findScene("itmsg");
      Widget itemMsg2 = ParkerGame.findScene("itmsg2");
      Widget alert = ParkerGame.findScene("alert");
      if (itemMsg != null || itemMsg2 != null || alert != null) {
         // The item tooltip actions act on dropItemId or equippedId, set when the tooltip was
         // opened.
         if ("pdai".equals(action)) {
            try {
               if (this.dropItemId != null) {
                  Packet packet = ItemRequest.requestEquip(RiskSceneController.getInstance().getPlayerId(), this.dropItemId);
                  ConnectionManager.getInstance().sendPacket(packet);
               }
            } catch (DataException e) {
               e.printStackTrace();
            }

            return true;
         }

         // Opens the forge on the reinforce tab with the tooltip's item preselected: equippedId
         // for worn-slot tooltips, dropItemId for bag cells.
         if ("dzao".equals(action)) {
            switch (displayMode) {
               case 0:
                  this.selectedItemId = this.equippedId;
                  break;
               case 1:
                  this.selectedItemId = this.equippedId;
                  break;
               case 2:
                  this.selectedItemId = this.dropItemId;
            }

            this.autoBuy = true;
            this.actionMode = 0;
            ViewNode node = new ViewNode();
            Layer layer = ParkerGame.showScreen("dzaui", node);
            this.initRefineView(layer, node);
            this.refreshItemList(layer, !this.autoBuy);
            this.guideActive = true;
            Strings.setupTabs(layer, "iner", new String[]{"qhui", "xlui", "xwui"}, "dzlt");
            if (itemMsg != null) {
               itemMsg.removeFromParent();
            }

            return true;
         }

         if ("syon".equals(action)) {
            // An item whose cell is still cooling down cannot be used.
            if (!this.active[this.selectedIndex]) {
               useItem(this.dropItemId);
            } else {
               Strings.showToast(Strings.get("STR_WFSY"), 2000);
            }

            return true;
         }

         if ("csou".equals(action)) {
            if (this.dropItemId != null) {
               BagItem bagItem;
               if ((bagItem = (BagItem)this.itemsById.get(this.dropItemId)) != null) {
                  // Quality above 4 asks for confirmation before selling; lower qualities are sold
                  // at once.
                  if (bagItem.getQuality() > 4) {
                     String message = Strings.get("STR_SALE_CONFIRM");
                     String title = Strings.get("STR_SALE");
                     String[] buttons = new String[]{title, Strings.get("STR_CANCEL")};
                     Strings.showDialog(title, message, buttons, new String[]{"saleitem", "cancel"});
                  } else {
                     purchaseItem(this.dropItemId);
                  }
               }
            }

            return true;
         }

         if ("discard".equals(action)) {
            if (this.dropItemId != null) {
               BagItem bagItem;
               if ((bagItem = (BagItem)this.itemsById.get(this.dropItemId)) != null) {
                  // Same rule for dropping: quality above 4 confirms through "discardok".
                  if (bagItem.getQuality() > 4) {
                     String message = Strings.get("STR_DROP_CONFIRM");
                     String title = Strings.get("STR_DROP");
                     String[] buttons = new String[]{title, Strings.get("STR_CANCEL")};
                     Strings.showDialog(title, message, buttons, new String[]{"discardok", "cancel"});
                  } else {
                     dropSelectedItem();
                  }
               }
            }

            return true;
         }

         if ("discardok".equals(action)) {
            dropSelectedItem();
            return true;
         }

         if ("zshi".equals(action)) {
            return true;
         }

         if ("saleitem".equals(action)) {
            purchaseItem(this.dropItemId);
            return true;
         }

         if ("disboard".equals(action)) {
            if (this.equippedId != null) {
               try {
                  String serverId = RiskSceneController.getInstance().getPlayerId();
                  String itemId = this.equippedId;
                  DataObject params;
                  (params = new DataObject()).put("itemId", itemId);
                  Strings.setLoading(true);
                  Packet packet = BaseRequest.buildRequest(serverId, "unequip", params.toString());
                  ConnectionManager.getInstance().sendPacket(packet);
               } catch (DataException e) {
                  e.printStackTrace();
               }
            }

            return true;
         }

         if ("plsy".equals(action)) {
            this.displayName = this.dropItemId;
            // Batch use starts with the current stack as the gauge maximum.
            this.loadCount = ((BagItem)this.itemsById.get(this.dropItemId)).getStack();
            this.hasSelectedItem = true;
            this.refreshPlusUi();
         }
      }

      Widget forge = ParkerGame.findScene("dzaui");
      if (forge != null) {
         // The arrows change the reinforce filter and rebuild the list with the first entry
         // selected.
         if ("left".equals(action)) {
            this.prevFilter();
            this.refreshItemList(forge, true);
            return true;
         }

         if ("right".equals(action)) {
            this.nextFilter();
            this.refreshItemList(forge, true);
            return true;
         }

         if ("jxqh".equals(action)) {
            if (this.isSpecial) {
               this.onConfirmAction();
            } else {
               this.showConfirmDialog();
            }

            return true;
         }

         if ("qrbd".equals(action)) {
            this.onConfirmAction();
            return true;
         }

         if ("canbd".equals(action)) {
            return true;
         }

         if ("ybqh".equals(action)) {
            if (this.selectedGear != null) {
               this.sendReinforceRequest(this.defaultSlot, this.selectedGear.getTag(), true);
            }

            return true;
         }

         // Picks a multiple from SOUL_OPTIONS by the index in args[0] and recalculates cost and
         // auto-pay labels; unlike populateItemView, the stock is not shortened to ten-thousands.
         if ("qhbt".equals(action)) {
            int index = Integer.parseInt((String)args[0]);
            this.defaultSlot = SOUL_OPTIONS[index];
            ViewNode node;
            if ((node = forge.getListener()) != null && this.selectedGear != null) {
               int level = this.selectedGear.getStrengthLevel();
               DataObject template = this.selectedGear.getTemplate();

               try {
                  if (template != null) {
                     DataObject gearTemplate = template.getObject("gearTemplate");
                     int owned = this.countSellable();
                     String slot = gearTemplate.getString("slot");
                     int rank = gearTemplate.getInt("rank");
                     int cost = GearManager.getInstance().getSoulCostAmount(level, slot, this.defaultSlot, rank);
                     String costText = Integer.toString(owned).concat("/").concat(Integer.toString(cost));
                     TextLabel costLabel = (TextLabel)forge.findByName("qhsl");
                     this.canAfford = true;
                     if (owned < cost) {
                        this.fundsShortfall = cost - owned;
                        this.canAfford = false;
                        costLabel.setColor(-65536);
                        this.updateEnhanceCost();
                     } else {
                        costLabel.setColor(-16711936);
                     }

                     Widget superMoneyWidget = forge.findByName("qhybbt");
                     boolean showSuperMoney = !this.canAfford;
                     superMoneyWidget.setVisible(showSuperMoney);
                     superMoneyWidget = forge.findByName("qhybsl");
                     showSuperMoney = !this.canAfford;
                     superMoneyWidget.setVisible(showSuperMoney);
                     if (!this.canAfford) {
                        ((TextLabel)forge.findByName("qhybsl")).setText(new StringBuilder(String.valueOf(this.superMoney)).append(Strings.get("STR_SUPERMONEY")).toString());
                     }

                     node.setValue("qhsl", costText);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            return true;
         }

         if ("slit".equals(action)) {
            ViewNode node;
            if ((node = (ViewNode)args[0]) != null) {
               this.populateItemView(forge, node);
            }

            return true;
         }

         if ("qhjs".equals(action)) {
            GameUtils.showItemDescription(Strings.get("STR_QHJS"), "qhjs");
            return true;
         }

         if ("xwzy".equals(action)) { // the transfer of the chosen gear's rune stones (applyGearToAvatar had no caller)
            this.applyGearToAvatar();
            return true;
         }

         // Switching to the reinforce tab: right after opening from a tooltip it only clears
         // guideActive, otherwise it reruns initRefineView.
         if ("prsqh".equals(action)) {
            if (this.guideActive) {
               this.guideActive = false;
            } else {
               this.initRefineView(forge, forge.getListener());
               this.showLevelWarning();
            }

            this.actionMode = 0;
            return true;
         }

         if ("qhybbt".equals(action)) {
            this.showInitial = ((PaddedWidget)forge.findByName("qhybbt")).isSelected();
            return true;
         }
      }

      if (ParkerGame.findScene("risk") != null) {
         if ("xlth".equals(action)) {
            // Answers the pending refine with choice 0 and clears pendingId so it cannot be
            // answered twice.
            if (this.pendingId != null) {
               this.sendChooseQuality(this.pendingId, 0);
               this.pendingId = null;
            }

            return true;
         }

         if ("xlwc".equals(action)) {
            if (this.pendingId != null) {
               this.sendChooseQuality(this.pendingId, 1);
               this.pendingId = null;
            }

            return true;
         }

         Widget forgeUi = ParkerGame.findScene("dzaui");
         if (forgeUi != null) {
            if ("xlleft".equals(action)) {
               this.prevFilter();
               this.refreshForgeList(forgeUi, true, false);
               this.showLevelWarning();
               return true;
            }

            if ("xlright".equals(action)) {
               this.nextFilter();
               this.refreshForgeList(forgeUi, true, false);
               this.showLevelWarning();
               return true;
            }

            // Refine tab: the filter is reset to 0 and the list rebuilt with the first entry
            // selected.
            if ("prsxl".equals(action)) {
               this.actionMode = 1;
               ViewNode listener = forgeUi.getListener();
               if (forgeUi != null) {
                  forgeUi.setListener(listener == null ? new ViewNode() : listener);
                  if (this.superMoneyOnB) {
                     ((PaddedWidget)forgeUi.findByName("xlybbt")).setSelected(true);
                  }

                  this.autoBuyFlag = 0;
                  this.refreshForgeList(forgeUi, true, false);
               }

               return true;
            }

            // A tap on a refine entry redraws its details; only a user tap shows the level
            // warning.
            if ("xlit".equals(action)) {
               this.updateGearDetails(forgeUi, (ViewNode)args[0]);
               if (!this.dialogFinished) {
                  this.showLevelWarning();
               } else {
                  this.dialogFinished = false;
               }

               return true;
            }

            if ("jxxl".equals(action)) {
               if (this.isSpecial) {
                  this.onConfirmAction();
               } else {
                  this.showConfirmDialog();
               }

               return true;
            }

            if ("wcxz".equals(action)) {
               if (this.lastMessage != null) {
                  this.sendChooseQuality(this.lastMessage, 1);
               }

               return true;
            }

            if ("qrxl".equals(action)) {
               if (this.lastMessage != null) {
                  this.sendChooseQuality(this.lastMessage, 0);
               }

               return true;
            }

            // Closing the forge also clears dzOpen.
            if ("closedz".equals(action)) {
               dzOpen = false;
               this.showLevelWarning();
               forgeUi.removeFromParent();
               return true;
            }

            if ("xljs".equals(action)) {
               GameUtils.showItemDescription(Strings.get("STR_XLJS"), "xljs");
               return true;
            }

            if ("xlybbt".equals(action)) {
               this.superMoneyOnB = ((PaddedWidget)forgeUi.findByName("xlybbt")).isSelected();
               return true;
            }

            if ("ybxl".equals(action)) {
               if (this.selectedGear != null) {
                  this.sendRefineRequest(this.selectedGear.getTag(), true);
               }

               return true;
            }
         }
      }

      if (this.handleRefineEvent(action, args)) {
         return true;
      }

      Widget transfer = ParkerGame.findScene("xwzyi");
      if (transfer != null) {
         // Picks the transfer target and mirrors its icon and frame on "dstbt".
         if ("dstlt".equals(action)) {
            ViewNode node;
            if ((node = (ViewNode)args[0]) != null) {
               String icon = node.getString("icon");
               Widget dstButton = transfer.findByName("dstbt");
               this.dstItem = (EquipmentItem)node.getValue("itemGear");
               if (dstButton != null) {
                  node = dstButton.getListener();
                  if (node == null) {
                     node = new ViewNode();
                  }

                  node.addChild(dstButton, true);
                  node.setValue("icon", icon);
                  this.applyRankFrame(this.dstItem, dstButton);
               }
            }

            return true;
         }

         if ("slsrc".equals(action)) {
            if (this.selectedGear != null) {
               this.showItemWithDiscard(this.selectedGear, false);
            }

            return true;
         }

         if ("sldst".equals(action)) {
            if (this.dstItem != null) {
               this.showItemWithDiscard(this.dstItem, false);
            }

            return true;
         }

         // Checks that source and target are chosen; a bound target goes straight to the cost
         // check, an unbound one first asks through "zyok0".
         if ("zybt".equals(action)) {
            if (this.selectedGear == null) {
               String title = Strings.get("STR_YQTS");
               String message = Strings.get("STR_QGBGJ");
               String[] buttons = new String[]{Strings.get("STR_OK")};
               Strings.showDialog(title, message, buttons, new String[]{"cancel"});
            } else if (this.dstItem == null) {
               String title = Strings.get("STR_YQTS");
               String message = Strings.get("STR_QXZXW");
               String[] buttons = new String[]{Strings.get("STR_OK")};
               Strings.showDialog(title, message, buttons, new String[]{"cancel"});
            } else if (this.dstItem.isBound()) {
               this.checkCostAndApply();
            } else {
               String title = Strings.get("STR_YQTS");
               String message = Strings.get("STR_YNBD");
               String confirmText = Strings.get("STR_ZY");
               String cancelText = Strings.get("STR_CANCEL");
               String[] buttons = new String[]{confirmText, cancelText};
               Strings.showDialog(title, message, buttons, new String[]{"zyok0", "cancel"});
            }

            return true;
         }

         if ("zyok0".equals(action)) {
            this.checkCostAndApply();
            return true;
         }

         if ("zyok1".equals(action)) {
            int dstTotal = this.dstItem.getRunestoneTotal();
            this.transferRunestone(this.selectedGear.getRunestoneTotal(), dstTotal);
            return true;
         }

         if ("cxwzy".equals(action)) {
            this.deferUpdates = false;
            return true;
         }
      }

      if (this.handleGuideAction(action)) {
         return true;
      }

      if (ParkerGame.findScene("alert") != null && "qrzf".equals(action)) {
         switch (alertMode) {
            case 1:
               try {
                  // Same page formula as expandBag; getMoneyLevel returning 1 sends "bound" true.
                  String serviceType = "AddBagMax" + ((this.bagSize - 30) / 5 + 1);
                  String goodsId = GameUtils.getUnboundGoodsId(serviceType);
                  if (goodsId != null && ResultCache.hasResult(goodsId)) {
                     int payment = GameUtils.getMoneyLevel(GameUtils.hasBoundGoods(serviceType), ResultCache.getGoodsPrice(goodsId));
                     String serverId = RiskSceneController.getInstance().getPlayerId();
                     boolean bound = payment == 1;
                     DataObject params = new DataObject();
                     params.put("bound", bound);
                     params.put("serviceType", serviceType);
                     Strings.setLoading(true);
                     Packet packet = BaseRequest.buildRequest(serverId, "addBagMax", params.toString());
                     ConnectionManager.getInstance().sendPacket(packet);
                  }
               } catch (DataException e) {
                  e.printStackTrace();
               }
               break;
         }

         return true;
      }

      if (this.handleAction(action, args)) {
         return true;
      }

      if (ParkerGame.findScene("twui") != null && "zlbt".equals(action)) {
         // args[0] is a menu index: 0 and 3 open the instance list, 1 the risk panel, 2 wine, 4 to
         // 6 the forge tabs 0 to 2, 7 a VIP hint, 8 marriage, 9 family prayer for players in a
         // family.
         switch (Integer.parseInt((String)args[0])) {
            case 0:
            case 3:
               MarriageManager.getInstance().requestInstanceList();
               break;
            case 1:
               SpellBar.getInstance().showRiskPanel();
               break;
            case 2:
               RiskSceneController.getInstance().openWine(false, false);
               break;
            case 4:
               this.openForge(0, false);
               break;
            case 5:
               this.openForge(1, false);
               break;
            case 6:
               this.openForge(2, false);
               break;
            case 7:
               RiskSceneController.getInstance();
               RiskSceneController.showVipHint(0);
               break;
            case 8:
               MarriageManager.getInstance().openMarriagePanel();
               break;
            case 9:
               if (!Utils.isNullOrEmpty(PlayerUnit.mainPlayer.getString("familyId"))) {
                  FamilyManager.getInstance().openPrayPanel();
               } else {
                  Strings.showToast(Strings.get("STR_FAMILY_CHAT_ALERT"));
               }
         }

         return true;
      }

      if (ParkerGame.findScene("obox") != null) {
         if ("qbtq".equals(action)) {
            this.takeAllFromTmp();
            return true;
         }

         if ("tqit".equals(action)) {
            ViewNode node;
            BagItem bagItem;
            if ((node = (ViewNode)args[0]) != null && (bagItem = (BagItem)node.getValue("bagItem")) != null) {
               this.showItemWithDiscard(bagItem, false);
            }

            return true;
         }
      }

      Widget batchPanel;
      if ((batchPanel = ParkerGame.findScene("plui")) != null && "cgaug".equals(action)) {
         this.hasSelectedItem = false;
         this.displayName = null;
         batchPanel.removeFromParent();
         return true;
      }

      Widget saleDialog;
      if ((saleDialog = ParkerGame.findScene("yjcs")) != null) {
         // Removing a sale entry hides its cell and lowers the shown total by its price.
         if ("slbg".equals(action)) {
            ViewNode node;
            String goodsId;
            if ((node = (ViewNode)args[0]) != null && (goodsId = node.getString("gId")) != null) {
               this.saleIds.remove(goodsId);
               ContainerCell cell;
               if ((cell = (ContainerCell)node.getValue("item")) != null) {
                  cell.setVisible(false);
               }

               int price = node.getInt("price");
               this.totalPrice -= price;
               setVersionDisplay(this.totalPrice, saleDialog);
            }

            return true;
         }

         // Closes the window, then sends one request per remaining entry.
         if ("sale".equals(action)) {
            saleDialog.removeFromParent();
            int count = this.saleIds.size();

            for (int i = 0; i < count; ++i) {
               String goodsId;
               if ((goodsId = (String)this.saleIds.elementAt(i)) != null) {
                  purchaseItem(goodsId);
               }
            }

            return true;
         }

         if ("closebag".equals(action)) {
            saleDialog.removeFromParent();
         }
      }

      // Guide buttons of the "dzzy", "lbzy", "bbzy" and "xjzy" screens open the forge, use the
      // highlighted item or open the character screen; anything left goes to handleNameEvent.
      if (ParkerGame.findScene("dzzy") != null && "guidedz".equals(action)) {
         this.openForge(0, true);
         return true;
      } else if (ParkerGame.findScene("lbzy") != null && "open".equals(action)) {
         this.useItem(this.highlightedItemId);
         return true;
      } else if (ParkerGame.findScene("bbzy") != null && "bbzybt".equals(action)) {
         this.refreshEquipPanel();
         return true;
      } else if (ParkerGame.findScene("xjzy") != null && "xjzybt".equals(action)) {
         this.refreshEquipPanel();
         return true;
      } else {
         return this.handleNameEvent(action, args);
      }
   }

   // Once the deadline has passed, sends a use request for the first matching bag item.
   public final void notifyExpired() {
      // Resetting deadline before the scan makes this send at most one request per deadline.
      long now = System.currentTimeMillis();
      if (this.deadline != 0L && now > this.deadline) {
         this.deadline = 0L;

         try {
            Enumeration keys = this.itemsById.keys();
            String itemId = null;

            while (keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               if (key == null) {
                  continue;
               }

               BagItem bagItem = (BagItem)this.itemsById.get(key);
               if (bagItem != null && bagItem.isXmdItem()) {
                  itemId = key;
                  break;
               }
            }

            if (itemId != null) {
               String serverId = RiskSceneController.getInstance().getPlayerId();
               Packet packet = ItemRequest.requestUseItem(serverId, serverId, itemId);
               ConnectionManager.getInstance().sendPacket(packet);
            }
         } catch (DataException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Empties the cells between the old and new size before raising bagSize: 30 to 35 clears cells
    * 30 to 34, so their locked icon disappears.
    */
   public final void setBagSize2(int newSize) {
      for (int slot = this.bagSize; slot < newSize; ++slot) {
         if (this.boxPanels[slot] != null) {
            this.setSlotIcon(null, slot, null);
         }
      }

      this.bagSize = newSize;
   }

   /**
    * displayMode 1 marks the tooltip as opened for an equipped item set from outside.
    */
   public final void setEquippedId(String equippedId) {
      displayMode = 1;
      this.equippedId = equippedId;
   }

   /**
    * PacketFilter test listing the commands this instance receives in onPacket; accepted commands
    * without a branch there fall through it unchanged.
    */
   @Override
   public final boolean accepts(Packet packet) {
      try {
         String command = packet.getCommand();
         return "unequip".equals(command) || "itemUpdate".equals(command) || "itemCreated".equals(command) || "itemDestroy".equals(command) || "useItem".equals(command) || "unequip".equals(command) || "equip".equals(command) || "moveItem".equals(command) || "trimItems".equals(command) || "ItemInt".equals(command) || "moveItemToPosition".equals(command) || "refine".equals(command) || "chooseQualityProp".equals(command) || "runestoneLevelUp".equals(command) || "getOneGoods".equals(command) || "runestoneTransfer".equals(command) || "openBoxFinished".equals(command) || "getFromTMPAll".equals(command) || "getAvatarOldName".equals(command) || "upAvatarName".equals(command) || "changeGender".equals(command) || "addBagMax".equals(command) || "gotItem".equals(command);
      } catch (DataException e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Flagged items keyed by template id; of two items sharing a template, the one visited last
    * stays.
    */
   public final Hashtable getUsableItems() {
      if (this.itemTable == null) {
         this.itemTable = new Hashtable();
      }

      this.itemTable.clear();
      Enumeration keys = this.itemsById.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         BagItem item = (BagItem)this.itemsById.get(key);
         if (item != null && item.isXmdItem()) {
            String itemId = item.getItemId();
            this.itemTable.put(itemId, item);
         }
      }

      return this.itemTable;
   }

   /**
    * Like notifyExpired, but uses the given item key instead of scanning the table.
    */
   public final void expireTimeout(String itemKey) {
      long now = System.currentTimeMillis();
      if (this.deadline != 0L && now > this.deadline) {
         this.deadline = 0L;
         if (itemKey != null) {
            try {
               String serverId = RiskSceneController.getInstance().getPlayerId();
               Packet request = ItemRequest.requestUseItem(serverId, serverId, itemKey);
               ConnectionManager.getInstance().sendPacket(request);
            } catch (DataException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * gId of the first flagged item in table order, or null.
    */
   public final String findUsableName() {
      Enumeration keys = this.itemsById.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         BagItem item = (BagItem)this.itemsById.get(key);
         if (item != null && item.isXmdItem()) {
            return item.getTag();
         }
      }

      return null;
   }

   /**
    * displayMode 2 marks the tooltip as opened for a bag item, which also enables the sell button.
    */
   public final void setLastAction(String actionItemId) {
      displayMode = 2;
      this.dropItemId = actionItemId;
   }

   /**
    * Template id of the table item with this gId, or null.
    */
   public final String getItemCode(String key) {
      if (key == null) {
         return null;
      }
      BagItem item = (BagItem)this.itemsById.get(key);
      return item != null ? item.getItemId() : null;
   }

   /**
    * Returns the live table itself, so changes through it affect this instance.
    */
   public final Hashtable getItems() {
      return this.itemsById;
   }

   /**
    * Unbound bag items not flagged by isLargeIcon.
    */
   public final Vector getUnequippedBagItems() {
      Vector result = new Vector();
      Enumeration items = this.itemsById.elements();

      while(items.hasMoreElements()) {
         BagItem item = (BagItem)items.nextElement();
         String positionType = item.getPositionType();
         if (item != null && "bag".equals(positionType) && !item.isBound()) {
            GearManager.getInstance();
            if (!GearManager.isLargeIcon(item.getTemplate())) {
               result.add(item);
            }
         }
      }

      return result;
   }

   /**
    * Stack total for a template id; 0 for a null or empty id.
    */
   public final int countItem(String itemId) {
      int count = 0;
      if (!Utils.isNullOrEmpty(itemId)) {
         Enumeration items = this.itemsById.elements();

         while(items.hasMoreElements()) {
            BagItem item = (BagItem)items.nextElement();
            String currentId = item.getItemId();
            if (!Utils.isNullOrEmpty(currentId) && itemId.equals(currentId)) {
               count += item.getStack();
            }
         }
      }

      return count;
   }

   // Lowest level over all required slots; 0 as soon as a slot is empty or at level 0.
   public final int getMinEquipLevel() {
      int minLevel = 0;

      for(int slot = 0; slot < 8; ++slot) {
         EquipmentItem item = this.findGearItem(EQUIP_SLOTS[slot]);
         if (item == null) {
            return 0;
         }

         int level = item.getRunestoneTier();
         if (level == 0) {
            return 0;
         }

         // The first slot sets minLevel, later ones keep the smaller value: tiers 4, 2 and 5 give
         // 2.
         if (minLevel != 0 && minLevel <= level) {
            level = minLevel;
         }

         minLevel = level;
      }

      // Then the six VEHICLE_EQUIP_SLOTS are folded in the same way, with the same early return of
      // 0.
      for(int slot = 0; slot < 6; ++slot) {
         EquipmentItem item = this.findGearItem(VEHICLE_EQUIP_SLOTS[slot]);
         if (item == null) {
            return 0;
         }

         int level = item.getRunestoneTier();
         if (level == 0) {
            return 0;
         }

         if (minLevel <= level) {
            level = minLevel;
         }

         minLevel = level;
      }

      return minLevel;
   }

   /**
    * For this quest, shows the "dzzy" forge guide when the bag holds an "itemTemplate-6124" item,
    * and stops automatic task selection.
    */
   public final void showForgeGuide(String questId) {
      if ("quest-002009".equals(questId)) {
         boolean found = false;
         Enumeration items = this.itemsById.elements();

         while(items.hasMoreElements()) {
            BagItem item = (BagItem)items.nextElement();
            if (item != null && "itemTemplate-6124".equals(item.getItemId())) {
               found = true;
               break;
            }
         }

         if (found) {
            TaskManager.getInstance().setAutoSelect(false);
            Widget scene = ParkerGame.findScene("dzzy");
            if (scene == null) {
               scene = ParkerGame.showGroup("dzzy", (ViewNode)null);
            }

            if (scene != null) {
               setLabelText(scene.findByName("guide0"), Strings.get("STR_CLICK_FORGE"));
               dzOpen = true;
            }
         }
      }

   }

   /**
    * Toggles "yjcs": lists the sale candidates from collectUnequippedNames with their price total,
    * or shows a toast when there are none. The "full" marker is hidden first.
    */
   public final void sellEquipment() {
      Screen riskScene = RiskSceneController.getInstance().getMainView();
      if (riskScene != null) {
         Widget fullMark = riskScene.findByName("full");
         if (fullMark != null) {
            fullMark.setVisible(false);
         }
      }

      Widget saleScene = ParkerGame.findScene("yjcs");
      if (saleScene != null) {
         saleScene.removeFromParent();
      } else {
         Layer saleLayer = ParkerGame.loadScreen("yjcs", (ViewNode)null);
         if (saleLayer != null) {
            if (this.saleIds == null) {
               this.saleIds = new Vector();
            }

            this.saleIds.clear();
            this.saleIds = this.collectUnequippedNames();
            int count = this.saleIds.size();
            this.totalPrice = 0;
            if (count > 0) {
               FlowContainer list = (FlowContainer)saleLayer.findByName("bglt");
               if (list != null) {
                  list.clearChildren();

                  for(int i = 0; i < count; ++i) {
                     String key = (String)this.saleIds.elementAt(i);
                     ViewNode node = new ViewNode();
                     ContainerCell cell = (ContainerCell)list.addNode(node);
                     BagItem item = (BagItem)this.itemsById.get(key);
                     node.setValue("gId", key);
                     node.setValue("item", cell);
                     if (item != null) {
                        DataObject template = item.getTemplate();
                        if (template != null) {
                           int price = item.getPrice();
                           this.totalPrice += price;
                           node.setInt("price", price);
                           String icon = GearManager.getInstance().resolveIcon(template);
                           GearManager.getInstance();
                           if (GearManager.isStackable(template)) {
                              node.setInt("cout", item.getStack());
                           }

                           node.setValue("icon", icon.concat(",").concat("icon/item.tdpk"));
                           applyRankFrame(item, cell);
                           if (item instanceof EquipmentItem) {
                              // For gear the count label is then replaced with the runestone
                              // total.
                              node.setValue("cout", "+" + ((EquipmentItem)item).getRunestoneTotal());
                           }
                        } else {
                           AppLog.warn("没有找到相应的itemId：");
                        }
                     }

                     cell.findByName("rect").setVisible(false);
                  }
               }

               ParkerGame.releaseScreen(saleLayer);
               setVersionDisplay(this.totalPrice, saleLayer);
            } else {
               Strings.showToast(Strings.get("STR_NO_EQUIP_SALE"), 1000);
            }
         }
      }

   }

   /**
    * Counts bag items against bagSize; 40 cells with 38 bag items leave 2 free, which counts as
    * full.
    */
   public final void updateBagFull() {
      this.bagFull = false;
      Enumeration items = this.itemsById.elements();
      int used = 0;

      while(items.hasMoreElements()) {
         BagItem item = (BagItem)items.nextElement();
         if (item != null && "bag".equals(item.getPositionType())) {
            ++used;
         }
      }

      if (this.bagSize - used <= 2) {
         this.bagFull = true;
      }

      Screen riskScene = RiskSceneController.getInstance().getMainView();
      if (riskScene != null) {
         Widget fullMark = riskScene.findByName("full");
         if (fullMark != null) {
            fullMark.setVisible(this.bagFull);
         }
      }

   }

   /**
    * For the player's type, looks for the first item of the matching displayTags row in the bag,
    * points the "lbzy" guide at it and stops automatic task selection; a row without any present
    * item ends the search.
    */
   public final void showOpenBoxGuide() {
      if (PlayerUnit.mainPlayer != null) {
         int typeId = PlayerUnit.mainPlayer.getTypeId();
         int length = emptyIntArray.length;

         for(int i = 0; i < length; ++i) {
            if (typeId == emptyIntArray[i]) {
               for(int j = 0; j < displayTags[i].length; ++j) {
                  String wantedId = displayTags[i][j];
                  String tag;
                  if (wantedId != null) {
                     label100: {
                        Enumeration items = this.itemsById.elements();

                        while(true) {
                           if (!items.hasMoreElements()) {
                              tag = null;
                              break label100;
                           }

                           BagItem item = (BagItem)items.nextElement();
                           if (item != null && wantedId.equals(item.getItemId())) {
                              tag = item.getTag();
                              break;
                           }
                        }
                     }
                  } else {
                     tag = null;
                  }

                  this.highlightedItemId = tag;
                  if (this.highlightedItemId != null) {
                     Widget scene = ParkerGame.findScene("lbzy");
                     if (scene == null) {
                        scene = ParkerGame.showGroup("lbzy", (ViewNode)null);
                     }

                     if (scene != null) {
                        TextWidget animWidget = (TextWidget)scene.findByName("anmt");
                        if (animWidget != null) {
                           animWidget.setVisible(true);
                           AnimationModel animation = animWidget.getData();
                           if (animation != null) {
                              animation.setAction(0, 1);
                           }
                        }

                        setLabelText(scene.findByName("guid0"), Strings.get("STR_CLICK_TO_OPEN"));
                     }

                     TaskManager.getInstance().setAutoSelect(false);
                     return;
                  }
               }

               return;
            }
         }
      }

   }

   /**
    * Unbound bag items; an empty list when there is no table.
    */
   public final Vector getBagItems() {
      Vector result = new Vector();
      if (this.itemsById != null) {
         Enumeration items = this.itemsById.elements();

         while(items.hasMoreElements()) {
            BagItem item = (BagItem)items.nextElement();
            if (!item.isBound() && "bag".equals(item.getPositionType())) {
               result.add(item);
            }
         }

         return result;
      } else {
         return result;
      }
   }
}

package com.game.login;

import com.game.actor.AutoHuntSettings;
import com.game.actor.AutoPlayer;
import com.game.actor.MapScene;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.item.BagItem;
import com.game.message.ShortcutRequest;
import com.game.reward.Reward;
import com.game.reward.ShopItem;
import com.game.util.GameUtils;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.StyledBox;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TextWidget;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SpellBar implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker, Task {

   /**
    * Created on first use by getInstance and shared by every caller.
    */
   private static SpellBar instance = null;
   /**
    * Read in pairs by getFaceIcon, the male icon first and the female icon second in each pair.
    */
   private static final String[] faceIcons = new String[]{
      "ui_face_01", "ui_face_02", "ui_face_21", "ui_face_22", "ui_face_31", "ui_face_32"};
   /**
    * onQuestEvent starts the upgrade guide only for quest ids found in this list.
    */
   public static final String[] questIds = new String[]{
      "quest-001042", "quest-001044", "quest-001045"};
   /**
    * Item panel cell index remembered by the pait action, so the spellCreated reply can animate
    * the same cell.
    */
   private int pendingSlot;
   /**
    * Slot picker popup; loaded on first use and then reused, with its list cleared and refilled
    * each time it opens.
    */
   private Layer popupWindow;
   /**
    * Slot that is being rebound; the delShortcut reply reads it to send the matching add request.
    */
   private int selectedSlot;
   /**
    * Identifier sent as the new shortcut target: the learned spell's ShopItem name for spells, a
    * value from the chosen list node for items.
    */
   private String selectedTarget;
   /**
    * cooldownActive, cooldownStart, cooldownEnd and slotFlashing are indexed by slot 0-13;
    * initRiskPanel creates them and reset drops all but the rings.
    */
   private boolean[] cooldownActive;
   private long[] cooldownStart;
   private long[] cooldownEnd;
   private StyledBox[] cooldownRings;
   /**
    * Risk scene icon that shows the most recently used spell or item, with its own ring in
    * riskCooldownRing and its own time window.
    */
   private PaddedWidget riskIcon;
   private boolean riskCooldownActive;
   private StyledBox riskCooldownRing;
   private long riskCooldownStart;
   private long riskCooldownEnd;
   /**
    * Set for slots placed on the one second global cooldown; anyFlashing reads it to block every
    * spell that is not exempt.
    */
   private boolean[] slotFlashing;
   /**
    * Set to 2 by hideActionBar and to 0 by showActionBar.
    */
   private byte guideMode;
   private TextLabel timeLabel;
   /**
    * Effect list screen, loaded once by the clickrbuf action and refilled on every click.
    */
   private Layer rightBuffer;
   /**
    * Spell panel slot widgets, looked up again by refreshSlots each time it runs.
    */
   private PaddedWidget[] slotNodes;
   /**
    * Slot or cell whose animation onRemoved hides when the scheduled task with id 4096 or 4097
    * ends.
    */
   private int animIndex;
   /**
    * Kind of the entry chosen in the popup: -1 clears the slot, 0 or 1 binds a spell, 2 binds an
    * item; spellId and itemId pick the icon drawn when the addShortcut reply arrives.
    */
   public int actionType;
   public String spellId;
   public String itemId;
   /**
    * Learned entries are split by the template's spellType: type 0 goes to spellsById and
    * spellIds, every other value to these two; both maps are keyed by the template key.
    */
   private Hashtable otherSpellsById;
   private Vector otherSpellIds;
   private Hashtable spellsById;
   private Vector spellIds;
   /**
    * Filled by loadSpells; spellSlots and itemSlots hold {templateKey, ownerLevel} pairs in the
    * order set by PairSecondComparator.
    */
   private Hashtable spellTemplates;
   private Vector spellSlots;
   private Hashtable itemTemplates;
   private Vector itemSlots;
   /**
    * Parallel to shortcuts: index i of both vectors describes the same binding, so every add and
    * remove touches both.
    */
   private Vector shortcutKeys;
   private Vector shortcuts;
   /**
    * Per-slot state: -1 empty, 0 spell that the global cooldown applies to, 1 spell exempt from it
    * (isSpellUsable is true), 2 item.
    */
   private int[] slotState;
   /**
    * Shared result list of collectTargets; each call clears it, so a caller must not hold it
    * across calls.
    */
   private ArrayList listCache;
   /**
    * Index into spellSlots of the slot selected in the spell panel; -1 after a rebuild, so the
    * next selectSlot always redraws.
    */
   private int activeSlot;
   private boolean guideActive;
   /**
    * Reused by showFinanceChange to assemble each message without new allocations.
    */
   private StringBuffer messageBuffer;
   /**
    * Risk scene slot picked with the rksl action, or -1 when none is picked.
    */
   private int riskSlot = -1;
   private final byte stateIdle = 0;
   private final byte stateBusy = 1;
   private final byte stateHold = 2;
   private final byte stateDone = 3;
   /**
    * Widget names shown by showShortcutBar and hidden by hideShortcutBar.
    */
   private final String[] slotNames = new String[]{"", "", "", ""};
   /**
    * Template keys of entries not yet learned that the player's level already allows, filled by
    * countLearnable; spellCreated removes the head after each learn.
    */
   private ArrayList learnQueue = new ArrayList();


   /**
    * Private so that every access goes through getInstance.
    */
   private SpellBar() {
      this.initCollections();
   }

   private void initCollections() {
      // Both vectors start with room for the 14 slots, and every slotState entry starts at -1,
      // which marks the slot as empty.
      this.shortcutKeys = new Vector(14);
      this.shortcuts = new Vector(14);
      this.slotState = new int[14];

      for(int i = 0; i < 14; ++i) {
         this.slotState[i] = -1;
      }

   }

   // Slots 1-9 are tried first, then slot 0, then slots 10-13.
   private int findFreeSlot() {
      // Collects the slot number of every existing shortcut, then returns the first number not in
      // that list; e.g. with slots 1, 2 and 3 used it returns 4, and with every slot 0-13 used it
      // returns -1.
      int count = this.shortcutKeys.size();
      int[] used = new int[count];

      for(int i = 0; i < count; ++i) {
         used[i] = ((Reward)this.shortcuts.elementAt(i)).getCount();
      }

      int slot;
      for(slot = 1; slot < 10; ++slot) {
         boolean free = true;

         for(int i = 0; i < count; ++i) {
            if(used[i] == slot) {
               free = false;
               break;
            }
         }

         if(free) {
            return slot;
         }
      }

      boolean zeroFree = true;

      for(int i = 0; i < count; ++i) {
         if(used[i] == 0) {
            zeroFree = false;
            break;
         }
      }

      if(zeroFree) {
         return 0;
      }

      for(slot = 10; slot < 14; ++slot) {
         boolean free = true;

         for(int i = 0; i < count; ++i) {
            if(used[i] == slot) {
               free = false;
               break;
            }
         }

         if(free) {
            return slot;
         }
      }

      // Reached only when all 14 slot numbers are taken; the spellCreated branch skips
      // auto-binding on -1.
      return -1;
   }

   /**
    * True while any slot is in the global cooldown; false before initRiskPanel has created the
    * array and after reset has dropped it.
    */
   private boolean anyFlashing() {
      boolean flashing = false;
      if(this.slotFlashing != null) {
         for(int i = 0; i < 14; ++i) {
            if(this.slotFlashing[i]) {
               return true;
            }
         }
      }

      return flashing;
   }

   /**
    * Fills the popup list with one cell per learned type 0 spell (type 0), one per item that
    * CooldownArc holds (type 2), and a final clear entry (type -1). Returns the number of entries
    * including the clear entry, which handleAction uses to size the popup; e.g. 3 spells and 2
    * items give 6.
    */
   private int fillSpellList(FlowContainer list) {
      int size = this.spellIds.size();
      int index = 0;
      int count = 0;

      while(index < size) {
         try {
            // Each entry gets its own copy of the template cell, so the list's cells do not share
            // widget state.
            ContainerCell cell = (ContainerCell)UiLoader.getControlByName("").copyTo(null);
            String spellKey = (String)this.spellIds.elementAt(index);
            DataObject template = (DataObject)this.spellTemplates.get(spellKey);
            cell.setEnterScript("kjjsz(this.datapd)");
            Widget plus = cell.findByName("plus");
            if(plus != null) {
               plus.setVisible(false);
            }

            ViewNode node = new ViewNode();
            node.setInt("type", 0);
            node.setValue("name", template.get("name"));
            node.setValue("spellId", spellKey);
            // The icon value is the round variant of the spell icon, then a comma, then the spell
            // atlas path, the same form used for the item icons below.
            node.setValue("icon", template.getString("icon").concat("_yuan").concat(",").concat("icon/spell.tdpk"));
            list.addChildOf(node, cell);
            cell.setListener(node);
            ++count;
            ++index;
         } catch (DataException e) {
            e.printStackTrace();
            break;
         }
      }

      Hashtable items = CooldownArc.getInstance().getItems();
      if(items.size() > 0) {
         Enumeration keys = items.keys();

         while(keys.hasMoreElements()) {
            String itemKey = (String)keys.nextElement();
            BagItem item = (BagItem)items.get(itemKey);
            ContainerCell cell = (ContainerCell)UiLoader.getControlByName("").copyTo(null);
            cell.setEnterScript("kjjsz(this.datapd)");
            Widget plus = cell.findByName("plus");
            if(plus != null) {
               plus.setVisible(false);
            }

            ViewNode node = new ViewNode();
            node.setInt("type", 2);
            node.setValue("name", item.getName());
            node.setInt("", item.getStack());
            node.setValue("itemId", itemKey);
            String icon = GearManager.getInstance().resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(itemKey));
            if(icon != null) {
               node.setValue("icon", icon.concat(",").concat("icon/item.tdpk"));
            }

            list.addChildOf(node, cell);
            cell.setListener(node);
            ++count;
         }
      }

      // The clear entry carries type -1, which makes the chosen slot be deleted without a new
      // binding.
      ViewNode closeNode = new ViewNode();
      closeNode.setInt("type", -1);
      closeNode.setValue("name", Strings.get(""));
      ContainerCell closeCell = (ContainerCell)list.addNode(closeNode);
      closeCell.setListener(closeNode);
      closeCell.setEnterScript("kjjsz(this.datapd)");
      return count + 1;
   }

   /**
    * Synchronized so that two threads calling at once cannot create two instances.
    */
   public static synchronized SpellBar getInstance() {
      if(instance == null) {
         instance = new SpellBar();
      }

      return instance;
   }

   /**
    * kind 0 reads spellSlots and any other value reads itemSlots. checkLearn code 0 sends the
    * learn request, codes 1 to 3 show a toast, and any other code does nothing.
    */
   private void useEntry(int index, int kind) {
      String key;
      DataObject template;
      if(kind == 0) {
         key = ((String[])this.spellSlots.elementAt(index))[0];
         template = (DataObject)this.spellTemplates.get(key);
      } else {
         key = ((String[])this.itemSlots.elementAt(index))[0];
         template = (DataObject)this.itemTemplates.get(key);
      }

      int money = PlayerUnit.mainPlayer.getMoney();
      long exp = PlayerUnit.mainPlayer.getExp();
      int level = PlayerUnit.mainPlayer.getLevel();
      switch(GearManager.getInstance().checkLearn(template, money, exp, level)) {
      case 0:
         learnSpell(key);
         break;
      case 1:
         Strings.showToast(Strings.get("STR_SPELL_NO_MONEY"));
         break;
      case 2:
         Strings.showToast(Strings.get(""));
         break;
      case 3:
         Strings.showToast(Strings.get(""));
         break;
      default:
      }
   }

   /**
    * Does nothing when the slot is already active. Otherwise it moves the bkic highlight from the
    * old slot to the new one and redraws the detail panel; activeSlot is updated even if that
    * redraw throws.
    */
   private void selectSlot(int slot, Widget panel) {
      if(this.activeSlot != slot) {
         this.slotNodes[slot].findByName("bkic").setVisible(true);
         if(this.activeSlot >= 0) {
            this.slotNodes[this.activeSlot].setSelected(false);
            this.slotNodes[this.activeSlot].findByName("bkic").setVisible(false);
         }

         try {
            this.refreshSlot(slot, panel);
         } catch (DataException e) {
            e.printStackTrace();
         }

         this.activeSlot = slot;
      }

   }

   /**
    * If a shortcut already uses the same slot number, it is removed from both vectors and the new
    * one is appended to both, so the indices stay paired; otherwise the new one is just appended.
    * slotState and the risk scene icons are then refreshed; e.g. rebinding slot 3 drops the old
    * slot 3 entry first.
    */
   private void addShortcut(Reward shortcut) {
      int index = shortcut.getCount();
      int count = this.shortcutKeys.size();
      String key = shortcut.getValue();
      int i = 0;

      while(i < count) {
         if(((Reward)this.shortcuts.elementAt(i)).getCount() != index) {
            ++i;
         } else {
            this.shortcuts.remove(i);
            this.shortcutKeys.remove(i);
            this.shortcutKeys.add(key);
            this.shortcuts.add(shortcut);
            String type = shortcut.getType();
            if(type.equalsIgnoreCase("AVATAR_SPELL")) {
               if(this.isSpellUsable(key)) {
                  this.slotState[index] = 1;
               } else {
                  this.slotState[index] = 0;
               }
            } else if(type.equalsIgnoreCase("AVATAR_ITEM")) {
               this.slotState[index] = 2;
            }

            this.refreshIcons();
            return;
         }
      }

      this.shortcutKeys.add(key);
      this.shortcuts.add(shortcut);
      String type = shortcut.getType();
      if(type.equalsIgnoreCase("AVATAR_SPELL")) {
         if(this.isSpellUsable(key)) {
            this.slotState[index] = 1;
         } else {
            this.slotState[index] = 0;
         }
      } else if(type.equalsIgnoreCase("AVATAR_ITEM")) {
         this.slotState[index] = 2;
      }

      this.refreshIcons();
   }

   /**
    * Hides the arr0 to arr13 pointers that mark which slot the popup belongs to.
    */
   private static void clearSlotArrows(Widget panel) {
      for(int i = 0; i < 14; ++i) {
         panel.findByName("arr" + i).setVisible(false);
      }

   }

   /**
    * With rebuild true it clears activeSlot, hides every slot animation and reloads the icons;
    * with false it keeps the current highlight. A learned slot shows its level and a plus mark
    * when checkUpgrade returns 0; an unlearned slot that checkLearn allows shows the mask and a
    * plus mark. spellSlots needs at least 14 entries, since every index 0-13 is read.
    */
   private void refreshSlots(Widget panel, boolean rebuild) {
      if(rebuild) {
         this.activeSlot = -1;
      }

      if(this.slotNodes == null) {
         this.slotNodes = new PaddedWidget[14];
      }

      // The player's money, experience and level are read once and used for every slot's check.
      int money = PlayerUnit.mainPlayer.getMoney();
      long exp = PlayerUnit.mainPlayer.getExp();
      int level = PlayerUnit.mainPlayer.getLevel();

      for(int i = 0; i < 14; ++i) {
         Widget tree = panel.findByName("tree");
         this.slotNodes[i] = (PaddedWidget)tree.findByName("" + i);
         Widget background = this.slotNodes[i].findByName("bkic");
         // Every highlight except the active slot's is hidden, and all of them are hidden on a
         // rebuild.
         if(rebuild || this.activeSlot != i) {
            background.setVisible(false);
         }

         if(rebuild) {
            ((TextWidget)this.slotNodes[i].findByName("anmt")).setVisible(false);
         }

         Widget plus = this.slotNodes[i].findByName("plus");
         plus.setVisible(false);
         String spellKey = ((String[])this.spellSlots.elementAt(i))[0];
         DataObject template = (DataObject)this.spellTemplates.get(spellKey);
         // getLevel returns 0 for a spell that has not been learned, which sends the slot to the
         // learn check below.
         int spellLevel = this.getLevel(spellKey);
         if(spellLevel > 0) {
            int check = GearManager.getInstance().checkUpgrade(template, spellLevel, money, exp, level);
            this.slotNodes[i].findByName("mask").setVisible(false);
            ((TextLabel)this.slotNodes[i].findByName("jnlv")).setText("" + spellLevel);
            if(check == 0) {
               plus.setVisible(true);
            }
         } else if(GearManager.getInstance().checkLearn(template, money, exp, level) == 0) {
            this.slotNodes[i].findByName("mask").setVisible(true);
            plus.setVisible(true);
         }

         if(rebuild) {
            TiledImage icon = (TiledImage)this.slotNodes[i].findByName("ico0");
            if(icon != null) {
               icon.setImageSuffix("icon/spell.tdpk");

               try {
                  icon.setImagePath(template.getString("icon"));
               } catch (DataException e) {
                  e.printStackTrace();
               }
            }
         }
      }

   }

   /**
    * Replaces the list content with the player's current effect nodes, one node per effect.
    */
   private static void fillPlayerSpells(Layer panel) {
      FlowContainer list = (FlowContainer)panel.findByName("");
      list.removeAll();
      if(list != null) {
         ArrayList buffs = PlayerUnit.mainPlayer.getEffects();
         if(buffs != null) {
            int count = buffs.size();

            for(int i = 0; i < count; ++i) {
               list.addNode((ViewNode)buffs.get(i));
            }

         }
      }
   }

   /**
    * true shows the menu icon and hides the spell icon; false does the opposite.
    */
   private static void switchTab(boolean showMenu) {
      Screen screen = RiskSceneController.getInstance().getMainView();
      if(screen != null) {
         Widget menuIcon = screen.findByName("menuicn");
         Widget spellIcon = screen.findByName("spellicn");
         if(showMenu) {
            GameUtils.setWidgetVisible(menuIcon, true);
            GameUtils.setWidgetVisible(spellIcon, false);
         } else {
            GameUtils.setWidgetVisible(menuIcon, false);
            GameUtils.setWidgetVisible(spellIcon, true);
         }

      }
   }

   /**
    * A request to show guid3 while no guide runs hides it instead, so the mark is visible only
    * during a guide; every other request sets the visibility as given.
    */
   private void setGuideMark(boolean visible, Widget panel) {
      if(visible && !this.guideActive) {
         Widget mark = panel.findByName("guid3");
         if(mark != null) {
            mark.setVisible(false);
         }
      } else if(panel != null) {
         Widget mark = panel.findByName("guid3");
         if(mark != null) {
            mark.setVisible(visible);
         }
      }

   }

   /**
    * Fills the detail panel for spellSlots[index]. A learned spell reads the upgradeReq entry for
    * its current level and disables the button when checkRequirements is not 0; with no entry the
    * cost shows "-". An unlearned spell reads learnReq and takes levelMet from checkLearn. The
    * labels, the description and the colored requirement text follow.
    */
   private void refreshSlot(int index, Widget panel) throws DataException {
      String spellKey = ((String[])this.spellSlots.elementAt(index))[0];
      DataObject template = GearManager.getInstance().getGearCost(spellKey);
      ShopItem learned = (ShopItem)this.spellsById.get(spellKey);
      int playerMoney = PlayerUnit.mainPlayer.getMoney();
      long playerExp = PlayerUnit.mainPlayer.getExp();
      int playerLevel = PlayerUnit.mainPlayer.getLevel();
      PaddedWidget button = (PaddedWidget)panel.findByName("xxbt");
      TextLabel buttonLabel = (TextLabel)button.findByName("xxtx");
      button.setEnabled(true);
      buttonLabel.setText(Strings.get(""));
      DataObject upgradeReq;
      String moneyText;
      String levelText;
      int spellLevel;
      boolean levelMet;
      // levelMet and the money and level texts are set on every branch, so the requirement text
      // below always has values.
      if(learned != null) {
         spellLevel = learned.getLevel();
         upgradeReq = GearManager.getInstance().getEntryAt(template.getArray("upgradeReq"), spellLevel);
         if(upgradeReq != null) {
            levelText = Integer.toString(upgradeReq.getInt("ownerLevel"));
            moneyText = Integer.toString(upgradeReq.getInt("money"));
            if(GearManager.getInstance().checkRequirements(upgradeReq, spellLevel, playerMoney, playerExp, playerLevel) != 0) {
               button.setEnabled(false);
            }

            levelMet = true;
         } else {
            moneyText = "-";
            levelText = "";
            levelMet = true;
         }
      } else {
         DataObject learnReq = template.getObject("learnReq");
         if(learnReq != null) {
            levelText = Integer.toString(learnReq.getInt("ownerLevel"));
            moneyText = Integer.toString(learnReq.getInt("money"));
            if(GearManager.getInstance().checkLearn(template, playerMoney, playerExp, playerLevel) == 0) {
               buttonLabel.setText(Strings.get(""));
               levelMet = true;
            } else {
               button.setEnabled(false);
               levelMet = false;
            }
         } else {
            levelMet = true;
            moneyText = "-";
            levelText = "";
         }

         // An unlearned spell is shown at level 0, and its money check below counts as met.
         upgradeReq = null;
         spellLevel = 0;
      }

      int cooldown = template.getInt("cooldown");
      String name = template.getString("name");
      int range = template.getInt("rangeMax");
      GameUtils.setLabelText(panel, "leve", Strings.get("STR_DJ") + spellLevel);
      // The cooldown is in milliseconds and shown in whole seconds, e.g. 2500 shows as 2.
      GameUtils.setLabelText(panel, "", Strings.get("") + cooldown / 1000);
      GameUtils.setLabelText(panel, "", name);
      GameUtils.setLabelText(panel, "", Strings.get("") + range);
      String kind = "";
      if(GearManager.getInstance().isBattleSkill(template)) {
         kind = Strings.get("");
      } else if(GearManager.getInstance().isSpecialSpell(template)) {
         kind = Strings.get("");
      } else if(GearManager.getInstance().isAssistSkill(template)) {
         kind = Strings.get("");
      }

      GameUtils.setLabelText(panel, "", kind);
      ReflowText description = (ReflowText)panel.findByName("jnms");
      // current describes the spell at its own level, and next at one level higher unless that
      // passes the top upgrade level; e.g. a spell at level 5 of 5 gets the level 5 text in both.
      String current = GearManager.getInstance().buildDescription(template, spellLevel);
      // the next level is capped at the highest upgrade level
      String next = GearManager.getInstance().buildDescription(template, ++spellLevel > GearManager.getInstance().getMaxLevel(template.getArray("upgradeReq")) ? spellLevel - 1 : spellLevel);
      description.setText("" + Strings.get("") + "".concat(current.concat("" + Strings.get("") + "").concat(next)));
      TiledImage icon = (TiledImage)panel.findByName("ico1");
      icon.setImageSuffix("icon/spell.tdpk");
      icon.setImagePath(template.getString("icon"));
      boolean moneyMet;
      // For a learned spell with an upgrade entry, both flags are taken again from that entry, so
      // the colors match the upgrade cost that is shown.
      if(upgradeReq != null) {
         levelMet = GearManager.getInstance().isOwnerLevelMet(upgradeReq, playerLevel);
         moneyMet = GearManager.getInstance().isMoneyEnough(upgradeReq, playerMoney);
      } else {
         moneyMet = true;
      }

      ReflowText requirement = (ReflowText)panel.findByName("upif");
      StringBuffer buffer = new StringBuffer();
      buffer.append(Strings.get("") + (levelMet ? GameUtils.buildXmlTag("", levelText) : GameUtils.buildXmlTag("", levelText)) + "");
      // "-" marks a missing cost; any other text was made from an int above, so parsing it back is
      // expected to succeed.
      if(!moneyText.equals("-")) {
         int cost = Integer.parseInt(moneyText);
         buffer.append(Strings.get("") + GameUtils.formatCoinText(cost, moneyMet));
      } else {
         buffer.append(Strings.get("") + moneyText);
      }

      requirement.setText(buffer.toString());
   }

   /**
    * Fills cells pait0 to pait2 from the first three itemSlots entries, so itemSlots needs at
    * least three. A cell is disabled below the required level; a learned cell loses its enter
    * script, so tapping it does nothing, and hides its level label.
    */
   private void refreshItemPanel(Widget panel) {
      try {
         int playerLevel = PlayerUnit.mainPlayer.getLevel();

         for(int i = 0; i < 3; ++i) {
            String key = ((String[])this.itemSlots.elementAt(i))[0];
            int learnedLevel = this.getLevel(key);
            DataObject template = (DataObject)this.itemTemplates.get(key);
            ContainerCell cell = (ContainerCell)panel.findByName("pait" + i);
            TiledImage icon = (TiledImage)cell.findByName("icon");
            icon.setImageSuffix("icon/spell.tdpk");
            icon.setImagePath(template.getString("icon"));
            ((TextLabel)cell.findByName("name")).setText(template.getString("name"));
            TextLabel box = (TextLabel)cell.findByName("box");
            box.setText(GearManager.getInstance().buildDescription(template, 1));
            TextLabel levelLabel = (TextLabel)cell.findByName("lelv");
            // Each cell shows the level needed to learn it, taken from the template's learnReq.
            int requiredLevel = GearManager.getInstance().getOwnerLevel(template.getObject("learnReq"));
            levelLabel.setText(Strings.get("") + requiredLevel);
            ((TextWidget)cell.findByName("anmt")).setVisible(false);
            if(playerLevel < requiredLevel) {
               cell.setEnabled(false);
            } else if(learnedLevel > 0) {
               ((TextLabel)cell.findByName("info")).setText(Strings.get(""));
               cell.setEnterScript((String)null);
               levelLabel.setVisible(false);
            } else {
               ((TextLabel)cell.findByName("info")).setText(Strings.get(""));
            }
         }
      } catch (DataException e) {
         e.printStackTrace();
      }

   }

   /**
    * Handles the popup and slot binding actions of the panel found by name, testing the action in
    * order and stopping at the first branch that takes it. Returns true when a branch handled the
    * action; false when no branch did or the panel is not open.
    */
   private boolean handleAction(Object action, Object[] args) {
      boolean handled = false;
      Widget panel = (Layer)ParkerGame.findScene("");
      if(panel != null) {
         if(action.equals("")) {
            this.setGuideMark(true, panel);
            handled = true;
         } else {
            if(action.equals("")) {
               // Clears the slot arrows and redraws every bound slot icon on this panel: spells
               // get their round icon from the spell atlas, items the icon resolved through
               // CooldownArc and the item atlas.
               clearSlotArrows(panel);
               int count = this.shortcutKeys.size();

               for(int i = 0; i < count; ++i) {
                  Reward shortcut = (Reward)this.shortcuts.elementAt(i);
                  if(shortcut != null) {
                     String key = (String)this.shortcutKeys.elementAt(i);
                     String type = shortcut.getType();
                     if(type.equalsIgnoreCase("AVATAR_SPELL")) {
                        DataObject template = this.findTemplateByName(key);
                        if(template != null) {
                           try {
                              String iconName = template.getString("icon");
                              if(iconName != null) {
                                 int slot = ((Reward)this.shortcuts.elementAt(i)).getCount();
                                 String roundIcon = iconName.concat("_yuan");
                                 TiledImage icon = (TiledImage)panel.findByName("" + slot).findByName("icon");
                                 if(icon != null) {
                                    icon.setImageSuffix("icon/spell.tdpk");
                                    icon.setImagePath(roundIcon);
                                 }
                              }
                           } catch (DataException e) {
                              e.printStackTrace();
                           }
                        }
                     } else if(type.equalsIgnoreCase("AVATAR_ITEM")) {
                        String itemKey = CooldownArc.getInstance().getItemCode(key);
                        if(itemKey != null) {
                           String iconName = GearManager.getInstance().resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(itemKey));
                           if(iconName != null) {
                              TiledImage icon = (TiledImage)panel.findByName("" + ((Reward)this.shortcuts.elementAt(i)).getCount()).findByName("icon");
                              if(icon != null) {
                                 icon.setImagePath(iconName.concat(",").concat("icon/item.tdpk"));
                              }
                           }
                        }
                     }
                  }
               }

               this.setGuideMark(false, panel);
               return true;
            }

            // Closes the popup whether it is open or not, and clears the slot arrows.
            if(action.equals("pres")) {
               clearSlotArrows(panel);
               if(this.popupWindow != null) {
                  this.popupWindow.setVisible(false);
               }

               handled = true;
            } else if(action.equals("") && this.popupWindow != null && this.popupWindow.isShown()) {
               this.popupWindow.setVisible(false);
               clearSlotArrows(panel);
               handled = true;
            } else if(action.equals("")) {
               // Opens the popup for the slot number given as the first argument, refills its list
               // and sizes it to the entry count.
               int slot = Integer.parseInt((String)args[0]);
               if(this.popupWindow == null) {
                  this.popupWindow = ParkerGame.loadScreen("", null);
               }

               this.popupWindow.setVisible(true);
               ParkerGame.releaseScreen(this.popupWindow);
               ParkerGame.cancelTouch();
               FlowContainer list = (FlowContainer)this.popupWindow.findByName("");
               list.clearChildren();
               int entries = this.fillSpellList(list);
               int screenWidth = ParkerGame.getInstance().getScreenWidth();
               int cellWidth;
               int width;
               boolean wide;
               // Width 1100 or more: cells 110 wide, popup width 1020, taller layout. Above 800:
               // cells 90, width 800. Otherwise cells 90 and the full screen width.
               if(screenWidth >= 1100) {
                  cellWidth = 110;
                  width = screenWidth > 1020 ? 1020 : screenWidth;
                  wide = true;
               } else if(screenWidth > 800) {
                  cellWidth = 90;
                  width = 800;
                  wide = false;
               } else {
                  wide = false;
                  cellWidth = 90;
                  width = screenWidth;
               }

               int height;
               // When all entries fit in one row the popup shrinks to that row, height 150 plus 50
               // on the taller layout; otherwise it keeps its width and gets height 235 plus 100.
               // E.g. a 900 wide screen and 5 entries give 90*5+40=490, so width 490 and height
               // 150.
               if(cellWidth * entries + 40 <= screenWidth) {
                  if(wide) {
                     height = 50;
                  } else {
                     height = 0;
                  }

                  height += 150;
                  width = cellWidth * entries + 40;
               } else {
                  if(wide) {
                     height = 100;
                  } else {
                     height = 0;
                  }

                  height += 235;
               }

               this.popupWindow.setSize(width, height);
               clearSlotArrows(panel);
               panel.findByName("arr" + slot).setVisible(true);
               Widget slotNode = panel.findByName("" + slot);
               int nodeX = slotNode.getPosX();
               int nodeY = slotNode.getPosY();
               // The popup starts 40 left of the slot, snaps to 0 when that is below 40, and moves
               // left so that its right edge stays on screen; e.g. screen 900, width 490, slot at
               // x 700 gives left 660, and 660+490 passes 900, so x is 410.
               int left = nodeX - 40;
               int x = left < 40 ? 0 : (left + width > screenWidth ? screenWidth - width : left);
               int y;
               // For slots 1 to 4 the popup opens below the slot; for all other slots it opens
               // above the slot, a full popup height higher.
               if(slot > 0 && slot < 5) {
                  y = (wide ? 120 : 65) + nodeY;
               } else {
                  y = nodeY - height - (wide ? 0 : 10);
               }

               this.popupWindow.setPosition(x, y);
               this.selectedSlot = slot;
               handled = true;
            } else if(this.popupWindow != null && this.popupWindow.isShown() && action.equals("")) {
               this.popupWindow.setVisible(false);
               clearSlotArrows(panel);
               ViewNode node = (ViewNode)args[0];
               if(node != null) {
                  try {
                     this.actionType = node.getInt("type");
                     switch(this.actionType) {
                     case -1:
                        sendEquip(this.selectedSlot);
                        break;
                     case 0:
                     case 1:
                        this.spellId = node.getString("spellId");
                        // The target is the learned spell's ShopItem name, not the template key
                        // kept in spellId.
                        this.selectedTarget = ((ShopItem)this.spellsById.get(this.spellId)).getName();
                        sendEquip(this.selectedSlot);
                        break;
                     case 2:
                        // An item can be bound only while CooldownArc reports a usable item name;
                        // otherwise a toast shows for 2000 ms and nothing is sent.
                        if(CooldownArc.getInstance().findUsableName() != null) {
                           this.itemId = node.getString("itemId");
                           this.selectedTarget = node.getString("");
                           sendEquip(this.selectedSlot);
                           break;
                        }

                        Strings.showToast(Strings.get(""), 2000);
                        break;
                     default:
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               handled = true;
            }
         }
      }

      return handled;
   }

   /**
    * While a guide runs, hides guid0 to guid4 and shows guid3 on the slot if it can be upgraded.
    * If not, it selects the first of slots 0 to 2 that can be upgraded and loops again with that
    * index; if none can, it shows the guid4 close hint. E.g. index 2 fails, slot 0 passes,
    * selectSlot(0) runs, and the next loop shows guid3 there.
    */
   private void updateGuide(int index, Widget panel) {
      guide:
      while(this.guideActive) {
         for(int i = 0; i < 5; ++i) {
            Widget mark = panel.findByName("guid" + i);
            if(mark != null) {
               mark.setVisible(false);
            }
         }

         if(this.canUpgrade(index)) {
            Widget mark = panel.findByName("guid3");
            if(mark != null) {
               mark.setVisible(true);
               GameUtils.setLabelText(mark.findByName(""), "", Strings.get(""));
            }

            return;
         }

         Widget mark = panel.findByName("guid3");
         if(mark != null) {
            mark.setVisible(false);
         }

         // move the guide to the first upgradable slot and show it there
         for(index = 0; index < 3; ++index) {
            if(this.canUpgrade(index)) {
               this.selectSlot(index, panel);
               continue guide;
            }
         }

         Widget closeMark = panel.findByName("guid4");
         if(closeMark != null) {
            closeMark.setVisible(true);
            GameUtils.setLabelText(closeMark.findByName(""), "", Strings.get("STR_ROLE_CLICK_CLOSE"));
         }

         return;
      }

   }

   /**
    * Gives the round icon variant that the shortcut slots and the popup list use.
    */
   public static final String toRoundIcon(String icon) {
      return icon.concat("_yuan");
   }

   /**
    * Template lookup through GearManager.getGearCost by template key.
    */
   public static DataObject getTemplate(String spellKey) {
      return GearManager.getInstance().getGearCost(spellKey);
   }

   /**
    * Redraws the slots without a rebuild and then the details of the given slot; the guide marks
    * are updated only while a guide runs. Used after a spell is learned or upgraded.
    */
   private void onSlotSelected(int slot) {
      Widget panel = ParkerGame.findScene("jnui");
      if(panel != null) {
         this.refreshSlots(panel, false);

         try {
            this.refreshSlot(slot, panel);
         } catch (DataException e) {
            e.printStackTrace();
         }

         if(this.guideActive) {
            this.updateGuide(slot, panel);
         }
      }

   }

   /**
    * Plays the spellup animation on the slot and schedules this object under task id 4096; when
    * that task is removed, onRemoved hides the animation of animIndex.
    */
   private void startFlash(int slot) {
      TextWidget animation = (TextWidget)this.slotNodes[slot].findByName("anmt");
      animation.setVisible(true);
      animation.setText("uiani/".concat("spellup.anmt"));
      AnimationModel model = animation.getData();
      if(model != null) {
         model.setAction(0, -1);
      }

      this.animIndex = slot;
      TaskWorker.instance.scheduleWithRepeat(this, 4096, 500L, 1);
   }

   /**
    * Removes the first shortcut using the slot from both vectors and marks the slot empty; does
    * nothing when no shortcut uses it.
    */
   private void removeShortcut(int slot) {
      int count = this.shortcutKeys.size();

      for(int i = 0; i < count; ++i) {
         if(((Reward)this.shortcuts.elementAt(i)).getCount() == slot) {
            this.shortcuts.removeElementAt(i);
            this.shortcutKeys.removeElementAt(i);
            this.slotState[slot] = -1;
            break;
         }
      }

   }

   /**
    * Asks the server to delete the shortcut on the slot's button; the new binding is sent only
    * when the delShortcut reply arrives. slot must be 0-13 to index BUTTON_NAMES.
    */
   private static void sendEquip(int slot) throws DataException {
      Packet packet = ShortcutRequest.requestDelShortcut(RiskSceneController.getInstance().getPlayerId(), BUTTON_NAMES[slot]);
      ConnectionManager.getInstance().sendPacket(packet);
   }

   /**
    * Runs checkUpgrade for the spell in spellSlots[index]; code 0 sends an upgradeSpell request
    * with the learned spell's ShopItem name and the player id, and codes 1 to 5 show a toast. The
    * loading indicator turned on here is cleared by the spellChanged reply.
    */
   private void upgradeSpell(int index) {
      String spellKey = ((String[])this.spellSlots.elementAt(index))[0];
      DataObject template = (DataObject)this.spellTemplates.get(spellKey);
      int money = PlayerUnit.mainPlayer.getMoney();
      long exp = PlayerUnit.mainPlayer.getExp();
      int level = PlayerUnit.mainPlayer.getLevel();
      int spellLevel = this.getLevel(spellKey);
      int check = GearManager.getInstance().checkUpgrade(template, spellLevel, money, exp, level);
      int count = this.spellIds.size();
      String learnedId = null;

      for(int i = 0; i < count; ++i) {
         String key = (String)this.spellIds.elementAt(i);
         if(key.equals(spellKey)) {
            learnedId = ((ShopItem)this.spellsById.get(key)).getName();
            break;
         }
      }

      switch(check) {
      case 0:
         String target = RiskSceneController.getInstance().getPlayerId();

         try {
            DataObject request = new DataObject();
            request.put("spellId", learnedId);
            request.put("target", target);
            Strings.setLoading(true);
            Packet packet = ShortcutRequest.buildRequest(target, "upgradeSpell", request.toString());
            ConnectionManager.getInstance().sendPacket(packet);
         } catch (DataException e) {
            e.printStackTrace();
         }
         break;
      case 1:
         Strings.showToast(Strings.get(""));
         break;
      case 2:
         Strings.showToast(Strings.get(""));
         break;
      case 3:
         Strings.showToast(Strings.get(""));
         break;
      case 4:
         Strings.showToast(Strings.get(""));
         break;
      case 5:
         Strings.showToast(Strings.get(""));
         break;
      default:
      }
   }

   /**
    * false for a spell that is not learned; true when there is no upgradeReq entry at the current
    * level or checkRequirements returns 0 for it.
    */
   private boolean canUpgrade(int index) {
      String spellKey = ((String[])this.spellSlots.elementAt(index))[0];
      DataObject template = GearManager.getInstance().getGearCost(spellKey);
      ShopItem learned = (ShopItem)this.spellsById.get(spellKey);
      int money = PlayerUnit.mainPlayer.getMoney();
      long exp = PlayerUnit.mainPlayer.getExp();
      int level = PlayerUnit.mainPlayer.getLevel();
      if(learned != null) {
         int spellLevel = learned.getLevel();
         DataObject upgradeReq;

         try {
            upgradeReq = GearManager.getInstance().getEntryAt(template.getArray("upgradeReq"), spellLevel);
         } catch (DataException e) {
            e.printStackTrace();
            upgradeReq = null;
         }

         if(upgradeReq != null) {
            if(GearManager.getInstance().checkRequirements(upgradeReq, spellLevel, money, exp, level) != 0) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Rebuilds learnQueue with every unlearned spell, then every unlearned item, whose required
    * level is at most level. Each scan stops at the first entry needing a higher level, so it
    * relies on the sorted slot order. Returns the required level of the first queued entry, or -1
    * when nothing is queued or level is above 120. E.g. at level 10, unlearned spells needing 5
    * and 12 queue only the first and return 5.
    */
   private int countLearnable(int level) {
      int firstLevel = -1;

      try {
         if(this.learnQueue != null) {
            this.learnQueue.clear();
         } else {
            this.learnQueue = new ArrayList();
         }

         if(level > 120) {
            return -1;
         }

         int count = this.spellSlots.size();

         for(int i = 0; i < count; ++i) {
            String key = ((String[])this.spellSlots.elementAt(i))[0];
            if(key != null && !this.spellIds.contains(key)) {
               DataObject template = (DataObject)this.spellTemplates.get(key);
               if(template != null) {
                  int required = GearManager.getInstance().getOwnerLevel(template.getObject("learnReq"));
                  if(required > level) {
                     break;
                  }

                  this.learnQueue.add(key);
                  if(firstLevel == -1) {
                     firstLevel = required;
                  }
               }
            }
         }

         int itemCount = this.itemSlots.size();

         for(int i = 0; i < itemCount; ++i) {
            String key = ((String[])this.itemSlots.elementAt(i))[0];
            if(key != null && !this.otherSpellIds.contains(key)) {
               DataObject template = (DataObject)this.itemTemplates.get(key);
               if(template != null) {
                  int required = GearManager.getInstance().getOwnerLevel(template.getObject("learnReq"));
                  if(required > level) {
                     return firstLevel;
                  }

                  this.learnQueue.add(key);
                  if(firstLevel == -1) {
                     firstLevel = required;
                  }
               }
            }
         }

         return firstLevel;
      } catch (DataException e) {
         e.printStackTrace();
      }

      return firstLevel;
   }

   /**
    * Sends a learnSpell request with the template key and the player id; the loading indicator
    * turned on here is turned off in the spellCreated branch of onPacket.
    */
   public static void learnSpell(String templateId) {
      String target = RiskSceneController.getInstance().getPlayerId();

      try {
         DataObject request = new DataObject();
         request.put("spellTpl", templateId);
         request.put("target", target);
         Strings.setLoading(true);
         Packet packet = ShortcutRequest.buildRequest(target, "learnSpell", request.toString());
         ConnectionManager.getInstance().sendPacket(packet);
      } catch (DataException e) {
         e.printStackTrace();
      }
   }

   /**
    * Maps a button name to its slot number 0-13; an unknown name gives 0.
    */
   private static int indexOfTemplate(String button) {
      for(int i = 0; i < 14; ++i) {
         if(BUTTON_NAMES[i].equals(button)) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Returns the template's spellType, looking in the spell list first and then in the item list;
    * returns -1 when the key is in neither list or the data cannot be read.
    */
   private int getSpellType(String spellKey) {
      try {
         int count = this.spellSlots.size();

         for(int i = 0; i < count; ++i) {
            String key = ((String[])this.spellSlots.elementAt(i))[0];
            if(key.equals(spellKey)) {
               return ((DataObject)this.spellTemplates.get(key)).getInt("spellType");
            }
         }

         int itemCount = this.itemSlots.size();

         for(int i = 0; i < itemCount; ++i) {
            if(((String[])this.itemSlots.elementAt(i))[0].equals(spellKey)) {
               return ((DataObject)this.itemTemplates.get(spellKey)).getInt("spellType");
            }
         }
      } catch (DataException e) {
         e.printStackTrace();
      }

      return -1;
   }

   /**
    * Reads the targetType array from the template of a learned spell found by its ShopItem name;
    * null when the name is unknown or the data is bad.
    */
   private int[] getTargetTypes(String shortcutKey) {
      try {
         if(shortcutKey != null) {
            DataObject template = this.findTemplateByName(shortcutKey);
            if(template != null) {
               JsonArray targets = template.getArray("targetType");
               int[] types = new int[targets.size()];

               for(int i = 0; i < types.length; ++i) {
                  types[i] = targets.getInt(i);
               }

               return types;
            }
         }
      } catch (DataException e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Linear search matching ShopItem.getName, the identifier that shortcut values and requests
    * use, not the template key that spellsById is keyed by.
    */
   private ShopItem findSpellByName(String id) {
      Enumeration keys = this.spellsById.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         ShopItem spell = (ShopItem)this.spellsById.get(key);
         if(spell.getName().equals(id)) {
            return spell;
         }
      }

      return null;
   }

   /**
    * true only for learned heal skills; such spells are exempt from the global cooldown (slotState
    * 1) and from the anyFlashing block.
    */
   private boolean isSpellUsable(String id) {
      String spellKey = this.getSpellKey(id);
      if(spellKey != null) {
         if(GearManager.getInstance().isHealSkill((DataObject)this.spellTemplates.get(spellKey))) {
            return true;
         }
      }

      return false;
   }

   /**
    * The class's position in classKeys picks the face icon pair: position 0 uses entries 2 and 3,
    * position 1 uses 0 and 1, position 2 uses 4 and 5, male first. Any other class falls back to
    * entry 0. The result is the icon name, a comma, then the cached page path.
    */
   public static String getFaceIcon() {
      String roleClass = LoginController.getInstance().getClassType();
      boolean male = LoginController.getInstance().isMale();
      String icon;

      for(int i = 0; i < classKeys.length; ++i) {
         if(roleClass.equals(classKeys[i])) {
            switch(i) {
            case 0:
               icon = male ? faceIcons[2] : faceIcons[3];
               return icon.concat(",").concat(GameConfig.cacheDirectory.concat(gamePageNames[1]));
            case 1:
               icon = male ? faceIcons[0] : faceIcons[1];
               return icon.concat(",").concat(GameConfig.cacheDirectory.concat(gamePageNames[1]));
            case 2:
               icon = male ? faceIcons[4] : faceIcons[5];
               return icon.concat(",").concat(GameConfig.cacheDirectory.concat(gamePageNames[1]));
            default:
            }
         }
      }

      icon = faceIcons[0];
      return icon.concat(",").concat(GameConfig.cacheDirectory.concat(gamePageNames[1]));
   }

   /**
    * Looks in the spell templates first, then in the item templates; null when the key is in
    * neither or the data cannot be read.
    */
   private String getIconPath(String key) {
      DataObject template = (DataObject)this.spellTemplates.get(key);
      if(template == null) {
         template = (DataObject)this.itemTemplates.get(key);
      }

      if(template != null) {
         try {
            return template.getString("icon");
         } catch (DataException e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Learned level of a template key from either map; 0 when it is not learned, which refreshSlots
    * and the jnxx action treat as not learned.
    */
   public final int getLevel(String spellKey) {
      int count = this.spellIds.size();

      for(int i = 0; i < count; ++i) {
         String key = (String)this.spellIds.elementAt(i);
         if(key.equals(spellKey)) {
            return ((ShopItem)this.spellsById.get(key)).getLevel();
         }
      }

      int otherCount = this.otherSpellIds.size();

      for(int i = 0; i < otherCount; ++i) {
         String key = (String)this.otherSpellIds.elementAt(i);
         if(key.equals(spellKey)) {
            return ((ShopItem)this.otherSpellsById.get(key)).getLevel();
         }
      }

      return 0;
   }

   /**
    * type 1 takes the selected risk shortcut if it is available, 2 the next heal spell, 3 the aide
    * spells, 4 the next fight spell. During the global cooldown every type but 1 is answered
    * early: type 4 gets the first battle skill from findAttackSpellId, added even when that is
    * null, and the others get null. Otherwise the result is null when nothing was found. Any list
    * returned is the shared listCache.
    */
   public final ArrayList collectTargets(byte type) {
      boolean found = false;
      ArrayList result;
      if(type != 1 && this.anyFlashing()) {
         if(type == 4) {
            if(this.listCache == null) {
               this.listCache = new ArrayList();
            }

            this.listCache.clear();
            this.listCache.add(this.findAttackSpellId());
            result = this.listCache;
         } else {
            result = null;
         }
      } else {
         if(this.listCache == null) {
            this.listCache = new ArrayList();
         }

         this.listCache.clear();
         switch(type) {
         case 1:
            String selected = this.getSelectedShortcut();
            if(selected != null && this.isSpellAvailable(selected)) {
               this.listCache.add(selected);
               found = true;
            }
            break;
         case 2:
            String target = AutoHuntSettings.getInstance().nextHealSpell();
            if(target != null) {
               this.listCache.add(target);
               found = true;
            }
            break;
         case 3:
            String[] targets = AutoHuntSettings.getInstance().nextAideSpells();
            if(targets != null) {
               for(int i = 0; i < targets.length; ++i) {
                  if(!GameUtils.isEmptyString(targets[i])) {
                     this.listCache.add(targets[i]);
                     found = true;
                  }
               }
            }
            break;
         case 4:
            String spell = AutoHuntSettings.getInstance().nextFightSpell(true);
            if(spell != null) {
               this.listCache.add(spell);
               found = true;
            }
            break;
         default:
         }

         result = found ? this.listCache : null;
      }

      return result;
   }

   /**
    * Element 5 of the packet array is the result code and element 6 the JSON body; negative codes
    * are ignored, and any exception from a branch is logged and ends the handling of that packet.
    */
   @Override
   public final void onPacket(Packet packet) {
      try {
         JsonArray data = packet.getJsonArray();
         int result = data.getInt(5);
         if(result >= 0) {
            String command = packet.getCommand();
            if(command != null) {
               // The full spell list replaces both learned maps; the maps are created on the first
               // SpellInt and cleared on each later one.
               if(command.equals("SpellInt")) {
                  LoginController.getInstance().releaseNickAnim();
                  if(this.spellsById == null) {
                     this.spellsById = new Hashtable();
                     this.spellIds = new Vector();
                     this.otherSpellsById = new Hashtable();
                     this.otherSpellIds = new Vector();
                  }

                  this.spellsById.clear();
                  this.spellIds.clear();
                  this.otherSpellsById.clear();
                  this.otherSpellIds.clear();
                  String json = (String)data.get(6);
                  JsonArray spells = (JsonArray)((DataObject)new JsonParser(json).nextValue()).get("spells");
                  int count = spells.size();
                  if(count > 0) {
                     for(int i = 0; i < count; ++i) {
                        DataObject spell = spells.getObject(i);
                        String id = spell.getString("gId");
                        int createTime = spell.getInt("createTime");
                        int index = spell.getInt("index");
                        String owner = spell.getString("owner");
                        int spellExp = spell.getInt("spellExp");
                        int spellLevel = spell.getInt("spellLevel");
                        long cdDate = spell.getLong("cdDate");
                        int status = spell.getInt("status");
                        String spellKey = spell.getString("spellId");
                        ShopItem entry = new ShopItem(id, createTime, index, spellKey, owner, spellExp, spellLevel, cdDate, status);
                        // Only spellType 0 goes to the main map, so item spells and keys not found
                        // in the loaded templates (type -1) both go to the other map.
                        if(this.getSpellType(spellKey) == 0) {
                           this.spellsById.put(spellKey, entry);
                           this.spellIds.add(spellKey);
                        } else {
                           this.otherSpellIds.add(spellKey);
                           this.otherSpellsById.put(spellKey, entry);
                        }
                     }
                  }
               } else if(command.equals("addShortcut")) {
                  // The reply only confirms the binding; the icon is picked from the choice stored
                  // in actionType, spellId and itemId when the popup entry was chosen.
                  if(result == 0) {
                     String json = (String)data.get(6);
                     DataObject body = (DataObject)new JsonParser(json).nextValue();
                     int index = body.getInt("index");
                     String type = body.getString("type");
                     String button = body.getString("button");
                     String targetId = body.getString("targetId");
                     Reward shortcut = new Reward(type, button, index, targetId);
                     Widget panel = ParkerGame.findScene("");
                     if(panel != null) {
                        TiledImage icon = (TiledImage)panel.findByName("" + index).findByName("icon");
                        if(icon != null) {
                           switch(this.actionType) {
                           case 0:
                           case 1:
                              icon.setImageSuffix("icon/spell.tdpk");
                              icon.setImagePath(((DataObject)this.spellTemplates.get(this.spellId)).getString("icon").concat("_yuan"));
                              break;
                           case 2:
                              icon.setImagePath(GearManager.getInstance().resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(this.itemId)).concat(",").concat("icon/item.tdpk"));
                              break;
                           default:
                           }
                        }
                     }

                     this.addShortcut(shortcut);
                     Strings.setLoading(false);
                  }
               } else if(command.equals("delShortcut")) {
                  // The deleted slot is cleared on both scenes and in the vectors, then the add
                  // request for the pending choice is sent; with actionType -1, as after a clear
                  // entry or sendAllEquips, no add is sent and the slot stays empty.
                  if(result == 0) {
                     String json = (String)data.get(6);
                     String button = ((DataObject)new JsonParser(json).nextValue()).getString("button");
                     Widget panel = ParkerGame.findScene("");
                     int slot = indexOfTemplate(button);
                     if(panel != null) {
                        TiledImage icon = (TiledImage)panel.findByName("" + slot).findByName("icon");
                        if(icon != null) {
                           icon.setImagePath((String)null);
                        }
                     }

                     this.removeShortcut(slot);
                     Widget riskPanel = ParkerGame.findScene("risk");
                     if(riskPanel != null) {
                        TiledImage icon = (TiledImage)riskPanel.findByName("" + slot).findByName("icon");
                        if(icon != null) {
                           icon.setImagePath((String)null);
                        }
                     }

                     Strings.setLoading(false);
                     // the old shortcut is gone, now bind the chosen entry to the slot
                     switch(this.actionType) {
                     case 0:
                     case 1:
                        Packet spellPacket = ShortcutRequest.requestAddShortcut(RiskSceneController.getInstance().getPlayerId(), this.selectedTarget, "AVATAR_SPELL", this.selectedSlot, BUTTON_NAMES[this.selectedSlot]);
                        ConnectionManager.getInstance().sendPacket(spellPacket);
                        break;
                     case 2:
                        try {
                           Packet itemPacket = ShortcutRequest.requestAddShortcut(RiskSceneController.getInstance().getPlayerId(), this.selectedTarget, "AVATAR_ITEM", this.selectedSlot, BUTTON_NAMES[this.selectedSlot]);
                           ConnectionManager.getInstance().sendPacket(itemPacket);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                        break;
                     default:
                     }
                  }
               } else if(command.equals("learnSpell")) {
                  // A failed learn with entries still queued shows the learn guide again for the
                  // player's current level.
                  if(result != 0 && this.learnQueue != null && this.learnQueue.size() != 0) {
                     this.showLearnGuide(PlayerUnit.mainPlayer.getLevel());
                  }
               } else if(!command.equals("upgradeSpell")) {
                  // upgradeSpell replies are accepted but not handled here; the new level arrives
                  // in spellChanged.
                  if(command.equals("spellCreated")) {
                     if(result == 0) {
                        String json = (String)data.get(6);
                        DataObject spell = ((DataObject)new JsonParser(json).nextValue()).getObject("data");
                        String id = spell.getString("gId");
                        int createTime = spell.getInt("createTime");
                        String owner = spell.getString("owner");
                        int spellExp = spell.getInt("spellExp");
                        int spellLevel = spell.getInt("spellLevel");
                        long now = System.currentTimeMillis();
                        int status = spell.getInt("status");
                        String spellKey = spell.getString("spellId");
                        // A new spell gets index 0 and the current time as its cooldown date.
                        ShopItem entry = new ShopItem(id, createTime, 0, spellKey, owner, spellExp, spellLevel, now, status);
                        int spellType = this.getSpellType(spellKey);
                        Strings.setLoading(false);
                        if(spellType == 0) {
                           this.spellsById.put(spellKey, entry);
                           this.spellIds.add(spellKey);
                           // The flash and the detail redraw go to activeSlot, the slot selected
                           // in the spell panel, and happen only while that panel is open.
                           int slot = this.activeSlot;
                           if(ParkerGame.findScene("jnui") != null) {
                              GameUtils.setLabelText(this.slotNodes[slot], "", "");
                              this.slotNodes[slot].findByName("mask").setVisible(false);
                              this.startFlash(slot);
                              this.onSlotSelected(slot);
                           }

                           SpellCastPanel.getInstance().refresh();
                           // The new spell is bound to the first free shortcut slot through the
                           // same delete then add exchange the popup uses; nothing is bound when
                           // all slots are used.
                           this.selectedSlot = this.findFreeSlot();
                           if(this.selectedSlot >= 0) {
                              this.actionType = 0;
                              this.spellId = spellKey;
                              this.selectedTarget = id;
                              sendEquip(this.selectedSlot);
                           }
                        } else {
                           this.otherSpellIds.add(spellKey);
                           this.otherSpellsById.put(spellKey, entry);
                           // An item spell's cell is found through pendingSlot, set by the pait
                           // action, and animated under task id 4097.
                           int slot = this.pendingSlot;
                           Widget panel = ParkerGame.findScene("");
                           if(panel != null) {
                              ContainerCell cell = (ContainerCell)panel.findByName("pait" + slot);
                              ((TextLabel)cell.findByName("lelv")).setVisible(false);
                              ((TextLabel)cell.findByName("info")).setText(Strings.get(""));
                              cell.setEnterScript((String)null);
                              TextWidget animation = (TextWidget)cell.findByName("anmt");
                              animation.setVisible(true);
                              animation.setText("uiani/".concat(""));
                              AnimationModel model = animation.getData();
                              if(model != null) {
                                 model.setAction(0, 1);
                              }

                              this.animIndex = slot;
                              TaskWorker.instance.scheduleWithRepeat(this, 4097, 100L, 20);
                           }
                        }

                        MapScene.instance.preloadSpellEffect(spellKey);
                        RiskSceneController.getInstance().notifyEvent("spellCreated");
                        // The learned entry is taken off the head of the queue, and the guide
                        // moves on to the next entry if one remains.
                        if(this.learnQueue != null && this.learnQueue.size() != 0) {
                           this.learnQueue.remove(0);
                           if(this.learnQueue.size() != 0) {
                              this.showLearnGuide(PlayerUnit.mainPlayer.getLevel());
                           }
                        }
                     }
                  } else if(command.equals("financeChange")) {
                     if(result == 0) {
                        String json = (String)data.get(6);
                        JsonArray changes = ((DataObject)new JsonParser(json).nextValue()).getArray("data");
                        if(PlayerUnit.mainPlayer != null && changes != null) {
                           int count = changes.size();

                           for(int i = 0; i < count; ++i) {
                              DataObject change = changes.getObject(i);
                              String type = change.getString("type");
                              int value = change.getInt("value");
                              // showFinanceChange compares the new value with the old one, so it
                              // must run before setProperty stores the new value.
                              this.showFinanceChange(type, value);
                              PlayerUnit.mainPlayer.setProperty(type, value);
                           }

                           CooldownArc.getInstance().refreshCurrencyUi();
                        }
                     }
                  } else if(command.equals("spellChanged") && result == 0) {
                     String json = (String)data.get(6);
                     DataObject change = ((DataObject)new JsonParser(json).nextValue()).getObject("data");
                     if(change != null && change.has("spellLevel")) {
                        // The new level is written to the spell at activeSlot, so the reply is
                        // applied to the slot selected in the spell panel.
                        ShopItem entry = (ShopItem)this.spellsById.get(((String[])this.spellSlots.elementAt(this.activeSlot))[0]);
                        int spellLevel = change.getInt("spellLevel");
                        entry.setLevel(spellLevel);
                        int slot = this.activeSlot;
                        if(this.slotNodes[slot] != null) {
                           ((TextLabel)this.slotNodes[slot].findByName("jnlv")).setText("" + spellLevel);
                           this.startFlash(slot);
                           this.onSlotSelected(slot);
                        }

                        Strings.setLoading(false);
                        RiskSceneController.getInstance().notifyEvent("spellChanged");
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         AppLog.logException(e);
      }

   }

   /**
    * diff is the new value minus the player's current one; a zero diff shows nothing. Only
    * boundMoney, token and superMoney produce a message, prefixed as gained or lost by the sign of
    * diff; e.g. 100 going to 150 is a gain of 50.
    */
   public final void showFinanceChange(String type, int value) {
      boolean known = true;
      if(this.messageBuffer == null) {
         this.messageBuffer = new StringBuffer();
      }

      this.messageBuffer.delete(0, this.messageBuffer.length());
      String text = null;
      int diff = value - PlayerUnit.mainPlayer.getInt2(type);
      if(diff != 0) {
         if("boundMoney".equals(type)) {
            text = String.format(Strings.get("STR_BONUS_MONEY"), GameUtils.formatMoney(Math.abs(diff)));
         } else if("token".equals(type)) {
            text = Strings.get("STR_TOKEN").concat(Integer.toString(Math.abs(diff)));
         } else if("superMoney".equals(type)) {
            text = Strings.get("STR_SUPERMONEY").concat(Integer.toString(Math.abs(diff)));
         } else {
            known = false;
         }

         if(known) {
            if(diff > 0) {
               this.messageBuffer.append(Strings.get("STR_TV_GETTED"));
            } else {
               this.messageBuffer.append(Strings.get("STR_TV_LOSTED"));
            }

            this.messageBuffer.append(text);
            RiskSceneController.getInstance().addMessage(this.messageBuffer.toString());
         }
      }

   }

   /**
    * Does nothing before initRiskPanel has set riskIcon. A used spell that was selected on the
    * risk scene loses its selection. The risk icon takes the spell's round icon, every slot bound
    * to the spell gets a ring for duration ms (0 becomes 1000), and the spell's last-used time
    * becomes now plus duration; e.g. duration 3000 at time t ends its rings at t+3000.
    */
   public final void startSpellCooldown(String shortcutKey, long duration) {
      if(this.riskIcon != null) {
         if(this.riskSlot >= 0) {
            String selected = this.getSelectedShortcut();
            if(selected != null && selected.equals(shortcutKey)) {
               Widget riskPanel = ParkerGame.findScene("risk");
               if(riskPanel == null) {
                  return;
               }

               riskPanel.findByName("".concat(Integer.toString(this.riskSlot))).findByName("bkio").setVisible(false);
               this.riskSlot = -1;
            }
         }

         TiledImage icon = (TiledImage)this.riskIcon.findByName("icon");
         icon.setImageSuffix("icon/spell.tdpk");
         DataObject template = this.findTemplateByName(shortcutKey);
         String iconName = "";

         try {
            iconName = template.getString("icon");
         } catch (DataException e) {
            e.printStackTrace();
         }

         icon.setImagePath(iconName.concat("_yuan"));
         long now = System.currentTimeMillis();
         this.riskCooldownRing.setVisible(true);
         this.riskCooldownRing.setStartAngle((short)90);
         this.riskCooldownActive = true;
         if(duration == 0L) {
            duration = 1000L;
         }

         if(duration > 0L) {
            int count = this.shortcutKeys.size();

            for(int i = 0; i < count; ++i) {
               if(((String)this.shortcutKeys.elementAt(i)).equals(shortcutKey)) {
                  int slot = ((Reward)this.shortcuts.elementAt(i)).getCount();
                  this.cooldownRings[slot].setStartAngle((short)90);
                  this.cooldownRings[slot].setSweepAngle((short)360);
                  this.cooldownRings[slot].setVisible(true);
                  this.cooldownStart[slot] = now;
                  this.cooldownEnd[slot] = now + duration;
                  this.cooldownActive[slot] = true;
                  Widget riskPanel = ParkerGame.findScene("risk");
                  if(riskPanel != null) {
                     Widget node = riskPanel.findByName("".concat(Integer.toString(slot)));
                     if(node != null) {
                        TextWidget animation = (TextWidget)node.findByName("skat");
                        if(animation != null) {
                           animation.setVisible(true);
                           AnimationModel model = animation.getData();
                           if(model != null) {
                              model.setAction(0, 1);
                           }
                        }
                     }
                  }
               }
            }
         }

         ShopItem spell = this.findSpellByName(shortcutKey);
         if(spell != null) {
            spell.setLastUsed(duration + now);
         }

         this.riskCooldownStart = now;
         this.riskCooldownEnd = now + duration;
         // spells that are not exempt put every other spell slot on a one second global cooldown
         if(!this.isSpellUsable(shortcutKey)) {
            long globalStart = System.currentTimeMillis();

            for(int i = 0; i < 14; ++i) {
               if(this.slotState[i] == 0 && !this.cooldownActive[i]) {
                  this.cooldownRings[i].setSweepAngle((short)360);
                  this.cooldownRings[i].setStartAngle((short)90);
                  this.cooldownRings[i].setVisible(true);
                  this.cooldownStart[i] = globalStart;
                  this.cooldownEnd[i] = this.cooldownStart[i] + 1000L;
                  this.cooldownActive[i] = true;
                  this.slotFlashing[i] = true;
               }
            }
         }

      }
   }

   /**
    * Every item shortcut, not only the one named, gets the same start and end, so all item slots
    * share one cooldown window; the risk icon shows the named item with that window too.
    */
   public final void startItemCooldown(String shortcutKey, long start, long end) {
      int count = this.shortcuts.size();

      for(int i = 0; i < count; ++i) {
         Reward shortcut = (Reward)this.shortcuts.elementAt(i);
         if(shortcut.isAvatarItem()) {
            int slot = shortcut.getCount();
            this.cooldownRings[slot].setStartAngle((short)90);
            this.cooldownRings[slot].setSweepAngle((short)360);
            this.cooldownRings[slot].setVisible(true);
            this.cooldownStart[slot] = start;
            this.cooldownEnd[slot] = end;
            this.cooldownActive[slot] = true;
         }
      }

      TiledImage icon = (TiledImage)this.riskIcon.findByName("icon");
      if(icon != null) {
         String itemKey = CooldownArc.getInstance().getItemCode(shortcutKey);
         if(itemKey != null) {
            String iconName = GearManager.getInstance().resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(itemKey));
            if(iconName != null) {
               icon.setImagePath(iconName.concat(",").concat("icon/item.tdpk"));
            }
         }
      }

      this.riskCooldownRing.setVisible(true);
      this.riskCooldownRing.setStartAngle((short)90);
      this.riskCooldownActive = true;
      this.riskCooldownStart = start;
      this.riskCooldownEnd = end;
   }

   /**
    * Appends without checking for an existing entry on the same slot and without redrawing icons,
    * unlike addShortcut.
    */
   public final void putShortcut(String key, Reward shortcut) {
      this.shortcutKeys.add(key);
      this.shortcuts.add(shortcut);
      int index = shortcut.getCount();
      String type = shortcut.getType();
      if(type.equalsIgnoreCase("AVATAR_SPELL")) {
         if(this.isSpellUsable(key)) {
            this.slotState[index] = 1;
         } else {
            this.slotState[index] = 0;
         }
      } else if(type.equalsIgnoreCase("AVATAR_ITEM")) {
         this.slotState[index] = 2;
      }

   }

   @Override
   public final boolean execute(int id) {
      return false;
   }

   /**
    * Routes a UI action to the risk scene, then the spell panel, then handleAction, then the item
    * panel, and stops at the first that handles it; returns false only when none did. A jnbt
    * action with argument open also toggles the spell panel first.
    */
   @Override
   public final boolean invoke(Object action, Object[] args) {
      boolean result = true;
      if(ParkerGame.findScene("risk") != null && action.equals("jnbt") && ((String)args[0]).equals("open")) {
         this.showRiskPanel();
      }

      Widget riskPanel = ParkerGame.findScene("risk");
      boolean handled;
      if(riskPanel != null) {
         if(action.equals("rksl")) {
            int slot = Integer.parseInt((String)args[0]);
            // A slot below 14 plays its flash and is selected; any larger value toggles between
            // the shortcut bar and the action bar.
            if(slot < 14) {
               Widget panel = ParkerGame.findScene("risk");
               if(panel != null) {
                  Widget node = panel.findByName("" + slot);
                  if(node != null) {
                     TextWidget flash = (TextWidget)node.findByName("flash");
                     if(flash != null) {
                        flash.setVisible(true);
                        AnimationModel model = flash.getData();
                        if(model != null) {
                           model.setAction(0, 1);
                        }
                     }
                  }

                  int count = this.shortcuts.size();
                  int i = 0;

                  // Scans the shortcuts for this slot: an item shortcut is used at once and the
                  // loop ends without selecting; otherwise riskSlot is set and only this slot's
                  // bkio highlight is shown.
                  while(true) {
                     if(i >= count) {
                        this.riskSlot = slot;

                        for(int j = 0; j < 14; ++j) {
                           ((TextItem)panel.findByName("" + j)).findByName("bkio").setVisible(j == slot);
                        }
                        break;
                     }

                     Reward shortcut = (Reward)this.shortcuts.elementAt(i);
                     if(shortcut != null && slot == shortcut.getCount()) {
                        String target = shortcut.getValue();
                        // item shortcuts are used at once instead of being selected
                        if(shortcut.isAvatarItem()) {
                           CooldownArc.getInstance().useItem(target);
                           break;
                        }
                     }

                     ++i;
                  }
               }

               handled = true;
            } else if(RiskSceneController.getInstance().nowPanel.isShown()) {
               this.hideShortcutBar();
               if(RiskSceneController.getInstance().isInBattle()) {
                  this.showActionBar();
               }

               handled = true;
            } else {
               this.hideActionBar();
               this.showShortcutBar();
               handled = true;
            }
         } else if(action.equals("")) {
            PaddedWidget map = (PaddedWidget)riskPanel.findByName("");
            if(map != null) {
               PaddedWidget largeMap = (PaddedWidget)riskPanel.findByName("lmap");
               boolean visible = !map.isVisible();
               map.setVisible(visible);
               if(largeMap != null) {
                  largeMap.setVisible(visible);
               }
            }

            handled = true;
         } else if(action.equals("")) {
            // Mode 1 stops auto play; any other mode starts it and turns auto selection on.
            if(AutoPlayer.getInstance().getMode() == 1) {
               AutoPlayer.getInstance().stop(false);
            } else {
               AutoPlayer.getInstance().start();
               TaskManager.getInstance().setAutoSelect(true);
            }

            handled = true;
         } else if(action.equals("clickrbuf")) {
            if(this.rightBuffer == null) {
               this.rightBuffer = ParkerGame.loadScreen("bfif", null);
            }

            fillPlayerSpells(this.rightBuffer);
            ParkerGame.releaseScreen(this.rightBuffer);
            handled = true;
         } else {
            handled = false;
         }
      } else {
         handled = false;
      }

      if(!handled) {
         Layer spellPanel = (Layer)ParkerGame.findScene("jnui");
         boolean spellHandled;
         if(spellPanel != null) {
            if(action.equals("")) {
               ((ContainerCell)spellPanel.findByName("item3")).runEnterScript();
               spellHandled = true;
            } else if(action.equals("jnxx")) {
               // A learned slot is upgraded and an unlearned one is learned, both for the slot
               // selected in the spell panel.
               if(this.getLevel(((String[])this.spellSlots.elementAt(this.activeSlot))[0]) > 0) {
                  this.upgradeSpell(this.activeSlot);
               } else {
                  this.useEntry(this.activeSlot, 0);
               }

               spellHandled = true;
            } else if(action.equals("jngb")) {
               // Closing the spell panel also hides the slot popup if it was ever opened.
               spellPanel.removeFromParent();
               if(this.popupWindow != null) {
                  this.popupWindow.setVisible(false);
               }

               spellHandled = true;
            } else if(action.equals("jnsl")) {
               int slot = Integer.parseInt((String)args[0]);
               this.selectSlot(slot, spellPanel);
               this.updateGuide(slot, spellPanel);
               spellHandled = true;
            } else {
               spellHandled = false;
            }
         } else {
            spellHandled = false;
         }

         if(!spellHandled && !this.handleAction(action, args)) {
            Layer itemPanel = (Layer)ParkerGame.findScene("");
            boolean itemHandled;
            if(itemPanel != null) {
               if(action.equals("pajn")) {
                  this.refreshItemPanel(itemPanel);
                  this.setGuideMark(false, itemPanel);
                  itemHandled = true;
               } else if(action.equals("pait")) {
                  // The cell index is kept for the spellCreated reply before the learn request is
                  // sent.
                  this.pendingSlot = Integer.parseInt((String)args[0]);
                  this.useEntry(this.pendingSlot, 1);
                  itemHandled = true;
               } else {
                  itemHandled = false;
               }
            } else {
               itemHandled = false;
            }

            if(!itemHandled) {
               result = false;
            }
         }
      }

      return result;
   }

   /**
    * Finds a template through the learned spell's ShopItem name; searches only learned type 0
    * spells, so items and unlearned spells give null.
    */
   public final DataObject findTemplateByName(String id) {
      int count = this.spellIds.size();

      for(int i = 0; i < count; ++i) {
         String key = (String)this.spellIds.elementAt(i);
         if(((ShopItem)this.spellsById.get(key)).getName().equals(id)) {
            return (DataObject)this.spellTemplates.get(key);
         }
      }

      return null;
   }

   /**
    * Keeps the templates whose ownerType is GameAvatar and whose learn class is the player's
    * class, plus SpellTemplate-9700 in all cases. spellType 0 goes to the spell lists and any
    * other value to the item lists, and each slot list is then sorted with PairSecondComparator.
    * An exception ends loading and leaves the lists as far as they were filled.
    */
   public final void loadSpells() {
      if(this.spellTemplates == null) {
         this.spellTemplates = new Hashtable();
         this.spellSlots = new Vector();
         this.itemTemplates = new Hashtable();
         this.itemSlots = new Vector();
      }

      this.spellTemplates.clear();
      this.spellSlots.clear();
      this.itemSlots.clear();
      this.itemTemplates.clear();

      try {
         String roleClass = LoginController.getInstance().getClassType();
         Hashtable templates = RiskSceneController.getInstance().getSpellTemplates(roleClass);
         Enumeration keys = templates.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            DataObject template = (DataObject)templates.get(key);
            if(template != null) {
               String learnClass = template.getObject("learnReq").getString("class");
               int spellType = template.getInt("spellType");
               String ownerType = template.getString("ownerType");
               if(ownerType != null && ownerType.equals("GameAvatar") && roleClass.equals(learnClass) || key.equals("SpellTemplate-9700")) {
                  int ownerLevel = template.getObject("learnReq").getInt("ownerLevel");
                  if(spellType == 0) {
                     this.spellTemplates.put(key, template);
                     this.spellSlots.add(new String[]{key, Integer.toString(ownerLevel)});
                  } else {
                     this.itemSlots.add(new String[]{key, Integer.toString(ownerLevel)});
                     this.itemTemplates.put(key, template);
                  }
               }
            }
         }

         PairSecondComparator comparator = new PairSecondComparator(this);
         Collections.sort(this.spellSlots, comparator);
         Collections.sort(this.itemSlots, comparator);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * 4096 hides a spell panel slot animation started by startFlash; 4097 hides an item panel cell
    * animation started by the spellCreated reply.
    */
   @Override
   public final void onRemoved(int id) {
      switch(id) {
      case 4096:
         ((TextWidget)this.slotNodes[this.animIndex].findByName("anmt")).setVisible(false);
         break;
      case 4097:
         Widget panel = ParkerGame.findScene("");
         if(panel != null) {
            ((TextWidget)((ContainerCell)panel.findByName("pait" + this.animIndex)).findByName("anmt")).setVisible(false);
         }
         break;
      default:
      }

   }

   /**
    * Lets through exactly the commands that onPacket handles; a packet whose command cannot be
    * read is rejected.
    */
   @Override
   public final boolean accepts(Packet packet) {
      try {
         String command = packet.getCommand();
         if(command != null) {
            return command.equals("SpellInt") || command.equals("addShortcut") || command.equals("delShortcut")
                  || command.equals("learnSpell") || command.equals("upgradeSpell") || command.equals("spellCreated")
                  || command.equals("financeChange") || command.equals("spellChanged");
         }
      } catch (Exception e) {
         e.printStackTrace();
         AppLog.logException(e);
      }

      return false;
   }

   /**
    * filter 0 keeps battle skills, 1 assist skills that are not heal skills, 2 special spells, and
    * any other value keeps every spell. Returns the ShopItem names of the learned ones in
    * spellSlots order.
    */
   public final ArrayList listSpellsByFilter(int filter) {
      ArrayList list = new ArrayList();
      int count = this.spellSlots.size();

      for(int i = 0; i < count; ++i) {
         String key = ((String[])this.spellSlots.elementAt(i))[0];
         DataObject template = (DataObject)this.spellTemplates.get(key);
         switch(filter) {
         case 0:
            if(!GearManager.getInstance().isBattleSkill(template)) {
               continue;
            }
            break;
         case 1:
            if(!GearManager.getInstance().isAssistSkill(template)) {
               continue;
            }

            if(GearManager.getInstance().isHealSkill(template)) {
               continue;
            }
            break;
         case 2:
            if(!GearManager.getInstance().isSpecialSpell(template)) {
               continue;
            }
            break;
         default:
         }

         ShopItem learned = (ShopItem)this.spellsById.get(key);
         if(learned != null) {
            list.add(learned.getName());
         }
      }

      return list;
   }

   /**
    * Sets the value of every item shortcut to targetId.
    */
   public final void setItemIcons(String targetId) {
      int count = this.shortcutKeys.size();

      for(int i = 0; i < count; ++i) {
         Reward shortcut = (Reward)this.shortcuts.elementAt(i);
         if(shortcut != null && "AVATAR_ITEM".equals(shortcut.getType())) {
            shortcut.setValue(targetId);
         }
      }

   }

   /**
    * Toggles the spell panel: an open panel is removed; otherwise the guide is turned off, the
    * slots are rebuilt and slot 0 is selected. The rebuild sets activeSlot to -1, so selecting
    * slot 0 always redraws.
    */
   public final boolean showRiskPanel() {
      Widget panel = ParkerGame.findScene("jnui");
      if(panel != null) {
         panel.removeFromParent();
      } else {
         this.guideActive = false;
         Layer spellPanel = ParkerGame.loadScreen("jnui", null);
         this.refreshSlots(spellPanel, true);
         ParkerGame.releaseScreen(spellPanel);
         Strings.setupTabs(spellPanel, "iner", new String[]{"", "", "", ""}, "");
         this.selectSlot(0, spellPanel);
      }

      return true;
   }

   /**
    * The cooldown arrays and rings are created once while cooldownActive is null, which is the
    * case before the first call and after reset. Each call then marks exempt spell shortcuts as
    * slotState 1.
    */
   public final void initRiskPanel() {
      Widget riskPanel = ParkerGame.findScene("risk");
      if(riskPanel != null) {
         if(this.cooldownActive == null) {
            this.cooldownStart = new long[14];
            this.cooldownEnd = new long[14];
            this.cooldownActive = new boolean[14];
            this.cooldownRings = new StyledBox[14];
            this.slotFlashing = new boolean[14];

            for(int i = 0; i < 14; ++i) {
               Widget node = riskPanel.findByName("" + i);
               this.cooldownRings[i] = (StyledBox)node.findByName("cdro");
            }

            this.riskIcon = (PaddedWidget)riskPanel.findByName("rkic");
            this.riskCooldownRing = (StyledBox)this.riskIcon.findByName("cdro");
         }

         int count = this.shortcutKeys.size();

         for(int i = 0; i < count; ++i) {
            Reward shortcut = (Reward)this.shortcuts.elementAt(i);
            if(this.isSpellUsable(shortcut.getValue())) {
               this.slotState[shortcut.getCount()] = 1;
            }
         }
      }

   }

   /**
    * Refills learnQueue and shows the guide screen for its first entry; nothing is shown above
    * level 120 or when nothing can be learned. The alert is shown only at level 7 or below, and
    * the power value shows the required level that countLearnable returned.
    */
   public final void showLearnGuide(int level) {
      if(level <= 120) {
         int firstLevel = this.countLearnable(level);
         if(this.learnQueue != null && this.learnQueue.size() != 0) {
            String spellKey = (String)this.learnQueue.get(0);
            if(spellKey != null) {
               boolean showAlert;
               if(level <= 7) {
                  showAlert = true;
               } else {
                  showAlert = false;
               }

               ViewNode node = new ViewNode();
               Layer guide = ParkerGame.showScreen("guide", node);
               if(guide != null) {
                  Widget alert = guide.findByName("alert");
                  if(alert != null) {
                     alert.setVisible(showAlert);
                     alert.findByName("").setVisible(showAlert);
                  }

                  node.addChild(guide, true);
                  node.setValue("type", "spell");
                  node.setValue("spellId", spellKey);
                  node.setValue("", Strings.get("STR_XX"));
                  node.setValue("", Strings.get(""));
                  if(firstLevel >= 0) {
                     node.setValue("power", "+" + GameUtils.formatMoney(firstLevel));
                  }

                  Widget item = guide.findByName("item");
                  if(item != null) {
                     item.findByName("lock").setVisible(false);
                  }

                  String iconPath = this.getIconPath(spellKey);
                  if(iconPath != null) {
                     node.setValue("icon", iconPath + ",icon/spell.tdpk");
                  }

                  PaddedWidget title = (PaddedWidget)guide.findByName("");
                  if(title != null) {
                     title.setText(Strings.get("STR_XX"));
                     TextWidget animation = (TextWidget)title.findByName("anmt");
                     if(animation != null) {
                        animation.setVisible(true);
                     }
                  }
               }
            }
         }
      }
   }

   public final void hideActionBar() {
      if(RiskSceneController.getInstance().actionBar != null) {
         RiskSceneController.getInstance().actionBar.setVisible(false);
         this.guideMode = 2;
      }

   }

   /**
    * Maximum range of a learned spell found by its ShopItem name; 0 when the name is null or not
    * found.
    */
   public final int getRange(String id) {
      if(id != null) {
         DataObject template = this.findTemplateByName(id);
         if(template != null) {
            try {
               return template.getInt("rangeMax");
            } catch (DataException e) {
               e.printStackTrace();
            }
         }
      }

      return 0;
   }

   public final void showActionBar() {
      if(RiskSceneController.getInstance().actionBar != null) {
         RiskSceneController.getInstance().actionBar.setVisible(true);
         this.guideMode = 0;
         RiskSceneController.getInstance().nowPanel.setVisible(false);
      }

   }

   /**
    * Clears every shortcut and slot state and blanks the risk scene icons. The cooldown arrays are
    * dropped only when the risk scene exists, and the next initRiskPanel call then creates them
    * again.
    */
   public final void reset() {
      if(this.shortcutKeys != null) {
         this.shortcutKeys.clear();
         this.shortcuts.clear();
      }

      if(this.slotState != null) {
         for(int i = 0; i < 14; ++i) {
            this.slotState[i] = -1;
         }
      }

      Widget riskPanel = ParkerGame.findScene("risk");
      if(riskPanel != null) {
         for(int i = 0; i < 14; ++i) {
            TiledImage icon = (TiledImage)riskPanel.findByName("" + i).findByName("icon");
            if(icon != null) {
               icon.setImagePath((String)null);
            }
         }

         this.cooldownActive = null;
         this.cooldownStart = null;
         this.cooldownEnd = null;
         this.slotFlashing = null;
         this.riskCooldownEnd = 0L;
      }

   }

   public final boolean isSpellAvailable(String id) {
      long now = System.currentTimeMillis();
      ShopItem spell = this.findSpellByName(id);
      // Available means learned, allowed by canUnlock at the current time, and either exempt or
      // outside the global cooldown.
      return spell != null && spell.canUnlock(now) && (this.isSpellUsable(id) || !this.anyFlashing());
   }

   public final String getSpellKey(String id) {
      ShopItem spell = this.findSpellByName(id);
      return spell != null ? spell.getConfigKey() : null;
   }

   /**
    * Redraws every bound slot icon on the risk scene; spells get their round icon from the spell
    * atlas and items an icon resolved through CooldownArc and the item atlas.
    */
   public final void refreshIcons() {
      Widget riskPanel = ParkerGame.findScene("risk");
      if(riskPanel != null) {
         int count = this.shortcutKeys.size();

         for(int i = 0; i < count; ++i) {
            Reward shortcut = (Reward)this.shortcuts.elementAt(i);
            if(shortcut != null) {
               String key = (String)this.shortcutKeys.elementAt(i);
               String type = shortcut.getType();
               if(type.equalsIgnoreCase("AVATAR_SPELL")) {
                  DataObject template = this.findTemplateByName(key);
                  if(template != null) {
                     try {
                        String iconName = template.getString("icon");
                        if(iconName != null) {
                           int slot = ((Reward)this.shortcuts.elementAt(i)).getCount();
                           String roundIcon = iconName.concat("_yuan");
                           TiledImage icon = (TiledImage)riskPanel.findByName("" + slot).findByName("icon");
                           if(icon != null) {
                              icon.setImageSuffix("icon/spell.tdpk");
                              icon.setImagePath(roundIcon);
                           }
                        }
                     } catch (DataException e) {
                        e.printStackTrace();
                     }
                  }
               } else if(type.equalsIgnoreCase("AVATAR_ITEM")) {
                  String itemKey = CooldownArc.getInstance().getItemCode(key);
                  if(itemKey != null) {
                     String iconName = GearManager.getInstance().resolveIcon(GearManager.getInstance().getSkillSpellTable().getRecord(itemKey));
                     if(iconName != null) {
                        TiledImage icon = (TiledImage)riskPanel.findByName("" + ((Reward)this.shortcuts.elementAt(i)).getCount()).findByName("icon");
                        if(icon != null) {
                           icon.setImagePath(iconName.concat(",").concat("icon/item.tdpk"));
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Maps a template key to the learned spell's ShopItem name; null when it is not learned.
    */
   public final String getItemName(String spellKey) {
      ShopItem spell = (ShopItem)this.spellsById.get(spellKey);
      return spell != null ? spell.getName() : null;
   }

   /**
    * Redraws the slot icons before showing the bar, so the shown slots match the current
    * shortcuts.
    */
   public final void showShortcutBar() {
      this.refreshIcons();
      RiskSceneController.getInstance().nowPanel.setVisible(true);
      Screen screen = RiskSceneController.getInstance().getMainView();
      if(screen != null) {
         for(int i = 0; i < this.slotNames.length; ++i) {
            GameUtils.setWidgetVisible(screen.findByName(this.slotNames[i]), true);
         }
      }

      switchTab(true);
   }

   public final void hideShortcutBar() {
      RiskSceneController.getInstance().nowPanel.setVisible(false);
      Screen screen = RiskSceneController.getInstance().getMainView();
      if(screen != null) {
         for(int i = 0; i < this.slotNames.length; ++i) {
            GameUtils.setWidgetVisible(screen.findByName(this.slotNames[i]), false);
         }
      }

      switchTab(false);
   }

   /**
    * Same test as isSpellAvailable, but starting from a template key rather than a ShopItem name.
    */
   public final boolean isSpellReady(String spellKey) {
      ShopItem spell = (ShopItem)this.spellsById.get(spellKey);
      if(spell != null && spell.canUnlock(System.currentTimeMillis())) {
         String id = this.getItemName(spellKey);
         if(id != null) {
            return this.isSpellUsable(id) || !this.anyFlashing();
         }
      }

      return false;
   }

   /**
    * Gives nothing during the global cooldown. Otherwise it prefers the selected risk shortcut
    * when it is available and its targetType list holds 0 or 1, and falls back to the next fight
    * spell from AutoHuntSettings if that spell is available.
    */
   public final String pickDefaultSpell() {
      String spell;
      if(this.anyFlashing()) {
         spell = null;
      } else {
         spell = this.getSelectedShortcut();
         if(spell != null && this.isSpellAvailable(spell)) {
            int[] targets = this.getTargetTypes(spell);
            boolean matches = false;
            if(targets != null) {
               for(int i = 0; i < targets.length; ++i) {
                  int target = targets[i];
                  if(target == 0 || target == 1) {
                     matches = true;
                     break;
                  }
               }
            }

            if(matches) {
               return spell;
            }
         }

         spell = AutoHuntSettings.getInstance().nextFightSpell(false);
         if(!this.isSpellAvailable(spell)) {
            spell = null;
         }
      }

      return spell;
   }

   /**
    * Name of the learned SpellTemplate-9700 spell, which loadSpells keeps for every class, while
    * it is ready; otherwise null.
    */
   public final String getDefaultSpellId() {
      return this.isSpellReady("SpellTemplate-9700") ? this.getItemName("SpellTemplate-9700") : null;
   }

   /**
    * For a quest in questIds, opens the upgrade guide on the first learned spell in spellSlots
    * that can be upgraded, and on nothing when none can.
    */
   public final void onQuestEvent(String questId) {
      boolean matched = false;

      for(int i = 0; i < questIds.length; ++i) {
         if(questIds[i].equals(questId)) {
            matched = true;
            break;
         }
      }

      if(matched) {
         int count = this.spellSlots.size();

         for(int i = 0; i < count; ++i) {
            String spellKey = ((String[])this.spellSlots.elementAt(i))[0];
            if(spellKey != null && (ShopItem)this.spellsById.get(spellKey) != null && this.canUpgrade(i)) {
               this.startGuide(spellKey);
               return;
            }
         }
      }

   }

   /**
    * Hides the highlight but keeps riskSlot, so the slot stays selected.
    */
   public final void clearRiskHighlight() {
      if(this.riskSlot >= 0) {
         Widget riskPanel = ParkerGame.findScene("risk");
         if(riskPanel != null) {
            ((TextItem)riskPanel.findByName("" + this.riskSlot)).findByName("bkio").setVisible(false);
         }
      }

   }

   /**
    * Opens the panel, finds the slot of spellKey (0 when it is not found), and sets guideActive
    * before selecting, so that selectSlot and updateGuide show the guide marks. Auto selection is
    * turned off while the guide runs.
    */
   public final void startGuide(String spellKey) {
      Layer panel = (Layer)ParkerGame.findScene("");
      if(panel == null) {
         panel = ParkerGame.loadScreen("", null);
      }

      this.refreshSlots(panel, true);
      ParkerGame.releaseScreen(panel);
      Strings.setupTabs(panel, "iner", new String[]{"", "", "", ""}, "");
      int count = this.spellSlots.size();
      int index = 0;

      while(true) {
         if(index >= count) {
            index = 0;
            break;
         }

         String key = ((String[])this.spellSlots.get(index))[0];
         if(key != null && key.equals(spellKey)) {
            break;
         }

         ++index;
      }

      this.guideActive = true;
      this.selectSlot(index, panel);
      this.updateGuide(index, panel);
      TaskManager.getInstance().setAutoSelect(false);
   }

   /**
    * Value of the shortcut on the selected risk slot; null when no slot is selected or the slot is
    * empty.
    */
   public final String getSelectedShortcut() {
      if(this.riskSlot >= 0) {
         int count = this.shortcuts.size();

         for(int i = 0; i < count; ++i) {
            if(((Reward)this.shortcuts.elementAt(i)).getCount() == this.riskSlot) {
               return ((Reward)this.shortcuts.elementAt(i)).getValue();
            }
         }
      }

      return null;
   }

   /**
    * Reads the spellId field from the template of the selected risk shortcut; null when nothing is
    * selected or the lookup fails.
    */
   public final String getRiskSpellTemplateId() {
      String templateId = null;
      if(this.riskSlot >= 0) {
         String selected = this.getSelectedShortcut();
         if(selected != null) {
            DataObject template = this.findTemplateByName(selected);
            if(template != null) {
               try {
                  templateId = template.getString("spellId");
               } catch (DataException e) {
                  e.printStackTrace();
               }
            }
         }
      }

      return templateId;
   }

   public final void sendAllEquips() {
      try {
         // actionType -1 makes each delShortcut reply leave its slot empty instead of binding a
         // new entry; every item shortcut is deleted.
         this.actionType = -1;

         for(int i = 0; i < this.shortcuts.size(); ++i) {
            Reward shortcut = (Reward)this.shortcuts.elementAt(i);
            if(shortcut.isAvatarItem()) {
               int slot = shortcut.getCount();
               Packet packet = ShortcutRequest.requestDelShortcut(RiskSceneController.getInstance().getPlayerId(), BUTTON_NAMES[slot]);
               ConnectionManager.getInstance().sendPacket(packet);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Shrinks each active ring in proportion to its remaining time and hides it when the time is
    * up, which also ends that slot's global cooldown. E.g. a 2000 ms window with 500 ms left gives
    * 500*360/2000 = 90 degrees. The risk ring is handled the same way after the slots.
    */
   public final void updateCooldowns() {
      if(this.cooldownActive != null) {
         long now = System.currentTimeMillis();

         for(int i = 0; i < 14; ++i) {
            if(this.cooldownActive[i]) {
               long remaining = this.cooldownEnd[i] - now;
               if(remaining > 0L) {
                  short sweep = (short)(int)(remaining * 360L / (this.cooldownEnd[i] - this.cooldownStart[i]));
                  this.cooldownRings[i].setSweepAngle(sweep);
               } else {
                  this.slotFlashing[i] = false;
                  this.cooldownActive[i] = false;
                  this.cooldownRings[i].setVisible(false);
               }
            }
         }

         if(this.riskCooldownActive) {
            long remaining = this.riskCooldownEnd - now;
            if(remaining >= 0L) {
               short sweep = (short)(int)(remaining * 360L / (this.riskCooldownEnd - this.riskCooldownStart));
               this.riskCooldownRing.setSweepAngle(sweep);
               return;
            }

            this.riskCooldownActive = false;
            this.riskCooldownRing.setVisible(false);
         }

      }
   }

   /**
    * Binds the time label of the main view's map info, which updateTimeLabel then writes to.
    */
   public final void bindMapTime() {
      Screen screen = RiskSceneController.getInstance().getMainView();
      if(screen != null) {
         PaddedWidget mapInfo = (PaddedWidget)screen.findByName("mapid");
         this.timeLabel = null;
         this.timeLabel = (TextLabel)mapInfo.findByName("time");
      }

   }

   public final void updateTimeLabel() {
      if(this.timeLabel != null) {
         String time = GameUtils.formatTime(RiskSceneController.getInstance().currentTime());
         this.timeLabel.setText(time);
      }

   }

   /**
    * The getters return the live collections, so changes a caller makes are seen here.
    */
   public final Hashtable getSpellsById() {
      return this.spellsById;
   }

   public final Vector getSpellIds() {
      return this.spellIds;
   }

   public final Hashtable getOtherSpellsById() {
      return this.otherSpellsById;
   }

   /**
    * First battle skill in spellSlots order, given as the learned spell's ShopItem name; null when
    * there is none or it is not learned.
    */
   public final String findAttackSpellId() {
      String found = null;
      if(this.spellSlots != null) {
         for(int i = 0; i < this.spellSlots.size(); ++i) {
            String key = ((String[])this.spellSlots.elementAt(i))[0];
            if(GearManager.getInstance().isBattleSkill((DataObject)this.spellTemplates.get(key))) {
               found = key;
               break;
            }
         }
      }

      return !Utils.isNullOrEmpty(found) ? this.getItemName(found) : null;
   }

   public final void clearLearnQueue() {
      if(this.learnQueue != null) {
         this.learnQueue.clear();
      }

   }

   public final boolean hasHighSlots() {
      int count = this.shortcuts.size();

      for(int i = 0; i < count; ++i) {
         Reward shortcut = (Reward)this.shortcuts.elementAt(i);
         if(shortcut != null && shortcut.getCount() > 4) {
            break;
         }
      }

      return true;
   }
}

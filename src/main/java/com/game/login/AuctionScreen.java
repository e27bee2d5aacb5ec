/*
 * Runs the auction-hall screens: a browse list with a filter panel and its pick lists, a sell
 * panel with a number keypad, a "my auction" view with a listings tab and bought, sold and
 * withdrawn mail tabs, a confirmation dialog, and a list of one owner's items. UI scripts call
 * invoke with an event name and arguments. invoke tries each open scene in a fixed order (hall,
 * filter panel, pick lists, sell panel, keypad, my-auction, info dialog, owner list), and the
 * first handler that claims the event ends the dispatch. Requests go out as packets through
 * ConnectionManager, and the replies come back through the public callbacks such as onAuctionList,
 * onMyAuctionDetail, updateMyAuctionList, onBuySuccess and onAuctionSuccess, which rebuild the
 * lists. Filter, sell and mail state lives in fields of the one instance that getInstance returns,
 * so each callback sees the values the last request used.
 */
package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.PlayerUnit;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.message.ExtraRequest;
import com.game.message.MailRequest;
import com.game.util.GameUtils;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ProgressBar;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;

import java.util.Vector;

/**
 * Single screen controller; invoke is the Invoker entry point for every auction UI script. The
 * other methods are either its handlers or replies to the requests those handlers send.
 */
public final class AuctionScreen implements PacketHandler, ActivityListener, Invoker {
   /**
    * Created on the first getInstance call and reused afterwards, so every field below keeps its
    * value between openings of the hall.
    */
   private static AuctionScreen instance;
   /**
    * The three arrays are parallel. Index i gives the type key used by the filter, the category
    * sent to the server as itemType, and the suffix of the STR_ label key. For example, index 1 is
    * "horse", which sends category "gear" and shows STR_ZQZB. Indexes 3, 4 and 5 all send "prop".
    */
   public static final String[] itemTypes = new String[]{"gear", "horse", "rune", "stone", "vech", "prop", "box"};
   public static final String[] itemCategories = new String[]{"gear", "gear", "runestone", "prop", "prop", "prop", "box"};
   public static final String[] itemLabelKeys = new String[]{"ZB", "ZQZB", "RUNESTONE", "QHS", "ZQXG", "PROP", "BOX"};
   /**
    * Current my-auction tab, taken from the "selit" argument: 0 own listings, 1 ABUY mail, 2 ASEL
    * mail, 3 AOFF mail. refresh, handleMyAuctionEvent and the seebt dialog type all switch on this
    * value.
    */
   private int mode;
   private final byte modeAll = 0;
   private final byte modeBuy = 1;
   private final byte modeSell = 2;
   private final byte modeSelf = 3;
   /**
    * Per-unit price and quantity of the item being listed. The sell panel multiplies them as
    * longs, and the product must lie between 20 and 99,999,999 before startAuction is sent.
    */
   private int bidPrice;
   private int bidCount;
   /**
    * Tag of the bag item moved into the sell slot. It is sent as itemId in startAuction, and an
    * empty value blocks the submit.
    */
   private String auctionItemId;
   private BagItem selectedItem;
   private ContainerCell selectedListItem;
   /**
    * Chooses the target of the keypad's okbt: true writes inputValue into bidPrice, false writes
    * it into bidCount.
    */
   private boolean editingPrice;
   /**
    * Digit string built up by the keypad. maxInputValue is its upper bound: the stack size when
    * editing the count, 9,999,999 when editing the price.
    */
   private String numberInput;
   private int maxInputValue;
   private int inputValue;
   /**
    * currentPage and totalPages come from the currPage and totalPage fields of a getAuctions
    * reply. targetPage is the page chpage computes from them.
    */
   private int currentPage;
   private int totalPages;
   private int targetPage;
   /**
    * Set by requestMail when an attachment fetch should be followed by deleting the mail.
    * refreshMailList then deletes the mail instead of reloading the tab.
    */
   private boolean loading;
   /**
    * mailMode marks a running "get all" sweep. lastMailGId is the first mail of the current list.
    * pendingGet is -1 when unknown, 0 when that list's first attachment is still untaken, and 1
    * when it is taken. maxMailCount is the list size when the sweep began and serves as the gauge
    * maximum. mailCount is the current list size.
    */
   private boolean mailMode;
   private String lastMailGId;
   private int pendingGet;
   private int maxMailCount;
   private int mailCount;
   /**
    * Listing capacity from computeSellBagMax, shown as the denominator of the listing counter
    * ("3/10").
    */
   private int sellBagMax;
   /**
    * typeIndex picks the label for the filter summary. itemType is the key from itemTypes that
    * drives panel choices, and itemCategory is the value actually sent as itemType in getAuctions.
    */
   private int typeIndex;
   private String itemType;
   private String itemCategory;
   /**
    * slotKey is sent as "slot" and slotName is its display text. classKey is sent as "class", and
    * qualityFilter and levelFilter use -1 for "no filter". runeKey is sent as keyword_ex.
    */
   private String slotKey;
   private String slotName;
   private String classKey;
   private int qualityFilter;
   private String qualityName;
   private int levelFilter;
   private String keyword;
   private String runeKey;
   /**
    * Scene names of the pick-list panels that open beside the filter panel. closeFilterPanels
    * removes each of them, and invoke checks whether any one is open before handling pick events.
    */
   private final String[] tabNames = new String[]{"chpz", "cheq", "chcl", "chlv", "chru", "chve", "chvx"};
   /**
    * Cleared when the filter panel opens with the current type preselected, so the following btype
    * keeps the existing choices and only refreshes labels. Every btype sets it back to true, so
    * later type picks reset the filters through setFilter.
    */
   private boolean firstOpen;
   private String filterText = "";
   /**
    * Owner whose list was last requested, so onBuySuccess can reload that same owner list after a
    * purchase.
    */
   private String ownerId;
   private final int defaultLevel = 1;
   private final int maxPrice = 8618369;
   /**
    * gIds of the mails in the last loaded list. sendMailDelete sends all of them when called with
    * null, or replaces them with the single id it is given.
    */
   private Vector pendingMailIds;

   public static AuctionScreen getInstance() {
      if (instance == null) {
         instance = new AuctionScreen();
      }

      return instance;
   }

   private AuctionScreen() {
   }

   /**
    * Writes the new balance into the hall's "super" label when the hall is open; otherwise nothing
    * happens.
    */
   public static void updateSuperMoney(int money) {
      Widget auctionScene = ParkerGame.findScene("auct");
      if (auctionScene != null) {
         GameUtils.setLabelText(auctionScene, "super", String.valueOf(money));
      }
   }

   /**
    * True for the three mail types this screen shows in its bought, sold and withdrawn tabs.
    */
   public static boolean isAuctionMailType(String mailType) {
      return "ABUY".equals(mailType) || "ASEL".equals(mailType) || "AOFF".equals(mailType);
   }

   @Override
   public final boolean invoke(Object event, Object[] args) {
      // The "go" event opens the hall only when the "risk" scene is present. The check ends
      // dispatch even though openAuction may close the hall when it is already open.
      if ("go".equals(event) && "auct".equals(args[0]) && ParkerGame.findScene("risk") != null) {
         this.openAuction();
         return true;
      }

      // Hall events come first. Each later block runs only when its scene exists and no earlier
      // block claimed the event.
      if (this.handleFilterEvent(event, args)) {
         return true;
      }

      // Filter-panel block. handled starts true and is set back to false in the final else, so
      // only the listed events stop dispatch here.
      boolean handled = false;
      Widget filterScene = ParkerGame.findScene("auflt");
      if (filterScene != null) {
         handled = true;
         // args[0] is the type key and args[1] the server category. An empty type keeps the
         // previous itemType but still records the category, closes the pick lists and re-arms
         // firstOpen.
         if ("btype".equals(event)) {
            String type = (String)args[0];
            this.itemCategory = (String)args[1];
            if (!GameUtils.isEmptyString(type)) {
               this.itemType = type;
               if (this.firstOpen) {
                  this.setFilter(type);
               } else {
                  // Maps the key back to its itemTypes index for the label lookup in
                  // buildFilterText. An unknown key leaves index 0.
                  this.typeIndex = 0;
                  if (!itemTypes[0].equals(type)) {
                     if (itemTypes[1].equals(type)) {
                        this.typeIndex = 1;
                     } else if (itemTypes[2].equals(type)) {
                        this.typeIndex = 2;
                     } else if (itemTypes[3].equals(type)) {
                        this.typeIndex = 3;
                     } else if (itemTypes[4].equals(type)) {
                        this.typeIndex = 4;
                     } else if (itemTypes[5].equals(type)) {
                        this.typeIndex = 5;
                     } else if (itemTypes[6].equals(type)) {
                        this.typeIndex = 6;
                     }
                  }

                  updateFilterLabels(type);
                  this.filterText = this.buildFilterText();
                  this.updateSlotLabels();
               }
            }

            this.closeFilterPanels();
            this.firstOpen = true;
         } else if ("ltype".equals(event)) {
            // Opens pick list 0 (slot or kind), 1 (class), 2 (quality) or 3 (level). Lists 1 to 3
            // exist only for gear and horse; list 0 exists for gear, horse, rune and vech. Other
            // combinations open nothing.
            int listType = Integer.parseInt((String)args[0]);
            this.closeFilterPanels();
            // Default anchor is the screen centre. When the slot button exists, the panel goes to
            // its right edge at its y. For the class, quality and level lists, y is then replaced
            // by the matching button's y.
            int x = ParkerGame.getInstance().getScreenWidth() >> 1;
            int y = ParkerGame.getInstance().getScreenHeight() >> 1;
            Widget slotButton = filterScene.findByName("slot");
            if (slotButton != null) {
               x = slotButton.getPosX() + slotButton.getWidth();
               y = slotButton.getPosY();
            }

            Layer panel = null;
            switch(listType) {
            case 0:
               if (itemTypes[0].equals(this.itemType)) {
                  panel = ParkerGame.loadScreen("cheq", (ViewNode)null);
               } else if (itemTypes[1].equals(this.itemType)) {
                  panel = ParkerGame.loadScreen("chve", (ViewNode)null);
               } else if (itemTypes[2].equals(this.itemType)) {
                  panel = ParkerGame.loadScreen("chru", (ViewNode)null);
               } else if (itemTypes[4].equals(this.itemType)) {
                  panel = ParkerGame.loadScreen("chvx", (ViewNode)null);
               }
               break;
            case 1:
               if (itemTypes[0].equals(this.itemType) || itemTypes[1].equals(this.itemType)) {
                  panel = ParkerGame.loadScreen("chcl", (ViewNode)null);
                  Widget classButton = filterScene.findByName("class");
                  if (classButton != null) {
                     y = classButton.getPosY();
                  }
               }
               break;
            case 2:
               if (itemTypes[0].equals(this.itemType) || itemTypes[1].equals(this.itemType)) {
                  panel = ParkerGame.loadScreen("chpz", (ViewNode)null);
                  Widget qualityButton = filterScene.findByName("qual");
                  if (qualityButton != null) {
                     y = qualityButton.getPosY();
                  }
               }
               break;
            case 3:
               if (itemTypes[0].equals(this.itemType) || itemTypes[1].equals(this.itemType)) {
                  panel = ParkerGame.loadScreen("chlv", (ViewNode)null);
                  Widget levelButton = filterScene.findByName("level");
                  if (levelButton != null) {
                     y = levelButton.getPosY();
                  }
               }
               break;
            default:
               break;
            }

            if (panel != null) {
               ParkerGame.releaseScreen(panel);
               // Centres the panel vertically on the anchor. For example, a slot button at x 100,
               // width 60, y 200 and a panel height of 80 give the position (160, 160).
               panel.setPosition(x, y - (panel.getHeight() >> 1));
            }
         } else if ("reset".equals(event)) {
            // Re-applies the default filters for the current type, undoing every pick made since.
            if (!GameUtils.isEmptyString(this.itemType)) {
               this.setFilter(this.itemType);
            }
         } else if ("filter".equals(event)) {
            // Closes pick lists and the filter panel before requesting page 1 with the current
            // filters. requestAuctions also rebuilds filterText.
            this.closeFilterPanels();
            filterScene.removeFromParent();
            this.requestAuctions(1);
         } else if ("keyw".equals(event)) {
            this.closeFilterPanels();
            // A null keyword becomes "" so the request always carries a string.
            this.keyword = (String)args[0];
            if (this.keyword == null) {
               this.keyword = "";
            }
         } else if ("close".equals(event)) {
            this.closeFilterPanels();
         } else {
            handled = false;
         }
      }

      if (handled) {
         return true;
      }

      // Second pass over the filter panel for pick-list events. It runs only while one of the
      // tabNames panels is open.
      filterScene = ParkerGame.findScene("auflt");
      if (filterScene != null) {
         Widget openPanel = null;

         // Stops at the first open pick list; that panel is the one removed after a handled pick.
         for(int i = 0; i < this.tabNames.length && openPanel == null; ++i) {
            openPanel = ParkerGame.findScene(this.tabNames[i]);
         }

         if (openPanel != null) {
            handled = true;
            if ("color".equals(event)) {
               // 0 means all qualities; 5, 6 and 7 set a named quality and a colour from
               // levelColors. Other values leave the previous qualityName in place. For example,
               // "6" gives qualityFilter 6, STR_PZCS and levelColors[4]; "0" leaves qualityFilter
               // at -1.
               int quality = Integer.parseInt((String)args[0]);
               PaddedWidget qualityButton = (PaddedWidget)filterScene.findByName("qual");
               if (qualityButton != null) {
                  this.qualityFilter = -1;
                  TextLabel label = qualityButton.getLabelChild();
                  switch(quality) {
                  case 0:
                     this.qualityName = Strings.get("STR_PZQB");
                     label.setColor(levelColors[0]);
                     break;
                  case 5:
                     this.qualityName = Strings.get("STR_PZZS");
                     label.setColor(levelColors[3]);
                     break;
                  case 6:
                     this.qualityName = Strings.get("STR_PZCS");
                     label.setColor(levelColors[4]);
                     break;
                  case 7:
                     this.qualityName = Strings.get("STR_PZAJ");
                     label.setColor(levelColors[5]);
                     break;
                  default:
                     break;
                  }

                  qualityButton.setText(this.qualityName);
                  if (quality > 0) {
                     this.qualityFilter = quality;
                  }
               }
            } else if ("equip".equals(event)) {
               // slotOrder maps a list position to an index into EQUIP_SLOT_NAMES and EQUIP_SLOTS.
               // For example, position 0 reads index 2 and position 4 reads index 6. A negative
               // position, or one of 8 or more, leaves "all" with an empty key.
               int slotIndex = Integer.parseInt((String)args[0]);
               PaddedWidget slotButton = (PaddedWidget)filterScene.findByName("slot");
               if (slotButton != null) {
                  this.slotName = Strings.get("STR_PZQB");
                  this.slotKey = "";
                  if (slotIndex >= 0) {
                     int[] slotOrder = new int[]{2, 0, 3, 1, 6, 7, 4, 5};
                     if (slotIndex < slotOrder.length) {
                        this.slotName = EQUIP_SLOT_NAMES[slotOrder[slotIndex]];
                        this.slotKey = EQUIP_SLOTS[slotOrder[slotIndex]];
                     }
                  }

                  slotButton.setText(this.slotName);
               }
            } else if ("class".equals(event)) {
               String classType = (String)args[0];
               PaddedWidget classButton = (PaddedWidget)filterScene.findByName("class");
               if (classButton != null) {
                  this.classKey = "";
                  String label = Strings.get("STR_PZQB");
                  // The value "no" means no class filter, and the button then shows the "all"
                  // label.
                  if (!"no".equals(classType)) {
                     label = GameUtils.getClassShortName(classType, true);
                     this.classKey = classType;
                  }

                  classButton.setText(label);
               }
            } else if ("level".equals(event)) {
               int level = Integer.parseInt((String)args[0]);
               PaddedWidget levelButton = (PaddedWidget)filterScene.findByName("level");
               if (levelButton != null) {
                  this.levelFilter = -1;
                  String label = Strings.get("STR_PZQB");
                  // A positive level starts a 20-level band. For example, 21 filters 21 to 40 and
                  // labels the button "21-40" plus the level suffix; 0 or less clears the filter.
                  if (level > 0) {
                     this.levelFilter = level;
                     label = levelRange(level);
                  }

                  levelButton.setText(label);
               }
            } else if ("rune".equals(event)) {
               String rune = (String)args[0];
               PaddedWidget slotButton = (PaddedWidget)filterScene.findByName("slot");
               if (slotButton != null) {
                  String label = Strings.get("STR_PZQB");
                  this.slotName = Strings.get("STR_PZQB");
                  // runeKeys and RUNE_ATTR_NAMES are matched by index. The display name, not the
                  // key, becomes runeKey and slotName. "all" or an unknown key leaves runeKey
                  // empty and the label "all".
                  String[] runeKeys = new String[]{"shengming", "fashang", "shanghai", "gongqiang", "wufang", "fafang", "baoji", "baokang", "fushang"};
                  this.runeKey = "";
                  if (!"all".equals(rune)) {
                     for(int i = 0; i < runeKeys.length; ++i) {
                        if (runeKeys[i].equals(rune)) {
                           label = RUNE_ATTR_NAMES[i];
                           this.runeKey = RUNE_ATTR_NAMES[i];
                           this.slotName = RUNE_ATTR_NAMES[i];
                           break;
                        }
                     }
                  }

                  slotButton.setText(label);
               }
            } else if ("vech".equals(event)) {
               int slotIndex = Integer.parseInt((String)args[0]);
               PaddedWidget slotButton = (PaddedWidget)filterScene.findByName("slot");
               if (slotButton != null) {
                  this.slotKey = "";
                  this.slotName = Strings.get("STR_PZQB");
                  if (slotIndex >= 0) {
                     // Same remapping as the equip list over six entries. For example, position 0
                     // reads index 4 of MOUNT_SLOT_NAMES and VEHICLE_EQUIP_SLOTS. A valid position
                     // clears runeKey. A negative position keeps "all" and sets runeKey to the
                     // first two characters of MOUNT_EFFECT_NAMES[0], the same default setFilter
                     // uses.
                     int[] slotOrder = new int[]{4, 5, 2, 0, 1, 3};
                     if (slotIndex < slotOrder.length) {
                        this.slotName = MOUNT_SLOT_NAMES[slotOrder[slotIndex]];
                        this.slotKey = VEHICLE_EQUIP_SLOTS[slotOrder[slotIndex]];
                     }

                     this.runeKey = "";
                  } else {
                     this.runeKey = MOUNT_EFFECT_NAMES[0].substring(0, 2);
                  }

                  slotButton.setText(this.slotName);
               }
            } else if ("zqxg".equals(event)) {
               int effectIndex = Integer.parseInt((String)args[0]);
               PaddedWidget slotButton = (PaddedWidget)filterScene.findByName("slot");
               if (slotButton != null) {
                  String label = Strings.get("STR_PZQB");
                  this.slotName = Strings.get("STR_PZQB");
                  this.runeKey = "";
                  // The index reads MOUNT_EFFECT_NAMES directly. An out-of-range index falls back
                  // to "all" and an empty runeKey.
                  if (effectIndex >= 0 && effectIndex < MOUNT_EFFECT_NAMES.length) {
                     label = MOUNT_EFFECT_NAMES[effectIndex];
                     this.runeKey = MOUNT_EFFECT_NAMES[effectIndex];
                     this.slotName = MOUNT_EFFECT_NAMES[effectIndex];
                  }

                  slotButton.setText(label);
               }
            } else {
               handled = false;
            }

            if (handled) {
               // Each handled pick closes its own pick list, leaving the filter panel open for
               // further choices.
               openPanel.removeFromParent();
               return true;
            }
         }
      }

      // Sell-panel block; handled again starts true and is reset by the final else.
      Widget sellScene = ParkerGame.findScene("toau");
      if (sellScene != null) {
         handled = true;
         if ("selit".equals(event)) {
            if (this.selectedItem != null) {
               CooldownArc.getInstance().showItemWithDiscard(this.selectedItem, false);
            }
         } else if ("count".equals(event)) {
            if (this.selectedItem != null) {
               // Editing the count: inputValue and maxInputValue start at the whole stack, so the
               // keypad cannot exceed it. bidCount also defaults to the full stack when still 0.
               this.editingPrice = false;
               int count = this.selectedItem.getStack();
               this.inputValue = count;
               if (this.bidCount == 0) {
                  this.bidCount = count;
               }

               this.maxInputValue = count;
               Strings.showNumberInput(this.bidCount);
            } else {
               Strings.showToast(Strings.get("STR_CHOICE_AUCTION_ITEM"));
            }
         } else if ("price".equals(event)) {
            if (this.selectedItem != null) {
               // Editing the price: caps input at 9,999,999. When inputValue is not positive, both
               // inputValue and bidPrice are set to 1 so the keypad and okbt start from a valid
               // price.
               this.editingPrice = true;
               if (this.inputValue <= 0) {
                  this.inputValue = 1;
                  this.bidPrice = 1;
               }

               this.maxInputValue = 9999999;
               Strings.showNumberInput(this.bidPrice);
            } else {
               Strings.showToast(Strings.get("STR_CHOICE_AUCTION_ITEM"));
            }
         } else if ("ault".equals(event)) {
            // Moves the highlight: hides the previous cell's "rect", then shows it on the tapped
            // cell. initSellPanel stored that cell in the model as "listItem".
            if (this.selectedListItem != null) {
               Widget rect = this.selectedListItem.findByName("rect");
               if (rect != null) {
                  rect.setVisible(false);
               }
            }

            ViewNode model = (ViewNode)args[0];
            if (model != null) {
               this.selectedListItem = (ContainerCell)model.getValue("listItem");
               if (this.selectedListItem != null) {
                  Widget rect = this.selectedListItem.findByName("rect");
                  if (rect != null) {
                     rect.setVisible(true);
                  }
               }

               BagItem item = (BagItem)model.getValue("item");
               CooldownArc.getInstance().applyNameList(item);
            }
         } else if ("auct".equals(event)) {
            // Moves the highlighted bag item into the sell slot. It records the tag and item and
            // sets the count to the whole stack. It copies the icon, and the count for stackable
            // items, into the slot's model, which is created and bound when missing. Price, tax
            // and total restart at 0.
            if (this.selectedListItem != null) {
               ViewNode model = this.selectedListItem.getListener();
               if (model != null) {
                  BagItem item = (BagItem)model.getValue("item");
                  if (item != null) {
                     this.auctionItemId = item.getTag();
                     this.selectedItem = item;
                     this.bidCount = this.selectedItem.getStack();
                     setLabelText(sellScene, "count", String.valueOf(this.bidCount));
                     Widget slotWidget = sellScene.findByName("selit");
                     ViewNode slotModel = slotWidget.getListener();
                     if (slotModel == null) {
                        slotModel = new ViewNode();
                        slotModel.addChild(slotWidget, true);
                     }

                     slotModel.setValue("icon", model.getValue("icon"));
                     if (GearManager.getInstance().isStackable(item.getTemplate())) {
                        slotModel.setInt("cout", item.getStack());
                     }

                     if (slotWidget != null) {
                        CooldownArc.getInstance().applyRankFrame(item, slotWidget);
                     }

                     this.bidPrice = 0;
                     setLabelText(sellScene, "price", String.valueOf(this.bidPrice));
                     GameUtils.setLabelText(sellScene, "tax", "0");
                     GameUtils.setLabelText(sellScene, "total", "0");
                  }
               }
            }
         } else if ("toauct".equals(event)) {
            // Validation order: the per-unit price cap first, then the total. The total is
            // computed in long so a large count times a large price cannot wrap. For example,
            // count 5 at price 3 gives 15 and is refused as below 20; count 5 at price 4 gives 20
            // and passes.
            if (this.bidPrice > 9999999) {
               Strings.showToast(Strings.get("STR_AUCTION_ALERT_PRICE"));
            } else {
               long total = (long)this.bidCount * (long)this.bidPrice;
               if (total < 20L) {
                  Strings.showToast(Strings.get("STR_AUCTION_ALERT_MIN"));
               } else if (total > 99999999L) {
                  Strings.showToast(Strings.get("STR_AUCTION_ALERT_MAX"));
               } else if (!GameUtils.isEmptyString(this.auctionItemId)) {
                  String avatarId = RiskSceneController.getInstance().getPlayerId();
                  int count = this.bidCount;
                  String itemId = this.auctionItemId;
                  int price = this.bidPrice;

                  try {
                     DataObject request = new DataObject();
                     request.put("amount", count);
                     request.put("moneyType", "superMoney");
                     request.put("src", avatarId);
                     request.put("itemId", itemId);
                     request.put("price", price);
                     Packet packet = ExtraRequest.buildRequest(avatarId, "startAuction", request.toString());
                     ConnectionManager.getInstance().sendPacket(packet);
                  } catch (DataException e) {
                     e.printStackTrace();
                  }

                  Strings.setLoading(true);
               }
            }
         } else if ("myau".equals(event)) {
            // Swaps the sell panel for the my-auction view.
            sellScene.removeFromParent();
            openMyAuction();
         } else if ("closemy".equals(event)) {
            // Clears the selection and amounts before closing, so the next sell panel starts
            // empty. The hall's own "toauct" removed the hall when it opened this panel, so a
            // later "toauct" reaches the submit branch above.
            this.selectedItem = null;
            this.selectedListItem = null;
            this.bidCount = 0;
            this.bidPrice = 0;
            sellScene.removeFromParent();
         } else {
            handled = false;
         }
      }

      if (handled) {
         return true;
      }

      sellScene = ParkerGame.findScene("toau");
      if (sellScene != null) {
         // Keypad block; it handles keypad events only while the sell panel is also open.
         Widget inputScene = ParkerGame.findScene("szsr");
         if (inputScene != null) {
            handled = true;
            if ("numbt".equals(event)) {
               String digit = (String)args[0];
               // GameUtils.clampNumber builds the new string from the current one and the pressed
               // key within 1..maxInputValue. inputValue is updated only when the result is not
               // empty.
               this.numberInput = GameUtils.clampNumber(this.numberInput, digit, 1, this.maxInputValue);
               if (!GameUtils.isEmptyString(this.numberInput)) {
                  this.inputValue = Integer.parseInt(this.numberInput);
               }

               GameUtils.setLabelText(inputScene, "number", this.numberInput);
            } else if ("clear".equals(event)) {
               // Empties the display and the string but leaves inputValue, so an okbt right after
               // a clear applies the last accepted number.
               GameUtils.setLabelText(inputScene, "number", "");
               this.numberInput = "";
            } else if ("okbt".equals(event)) {
               this.numberInput = "";
               // Writes the keypad value into the field chosen by editingPrice, then redraws both
               // amounts, the tax and the total.
               if (this.editingPrice) {
                  this.bidPrice = this.inputValue;
               } else {
                  this.bidCount = this.inputValue;
               }

               long total = 1L * (long)this.bidCount * (long)this.bidPrice;
               setLabelText(sellScene, "count", String.valueOf(this.bidCount));
               setLabelText(sellScene, "price", String.valueOf(this.bidPrice));
               // Tax is 5% of the total, rounded up. For example, count 3 at price 7 gives a total
               // of 21 and a tax of ceil(1.05) = 2.
               int tax = (int)Math.ceil(0.05D * (double)total);
               GameUtils.setLabelText(sellScene, "tax", String.valueOf(tax));
               GameUtils.setLabelText(sellScene, "total", String.valueOf(total));
               if (this.selectedItem != null) {
                  ViewNode slotModel = sellScene.findByName("selit").getListener();
                  // The slot shows the chosen count only for stackable templates, matching how the
                  // bag list shows stacks.
                  if (slotModel != null && GearManager.getInstance().isStackable(this.selectedItem.getTemplate())) {
                     slotModel.setInt("cout", this.bidCount);
                  }
               }
            } else if ("clsz".equals(event)) {
               this.numberInput = "";
            } else {
               handled = false;
            }
         }
      }

      if (handled) {
         return true;
      }

      // My-auction events come next, before the info dialog and the owner list.
      if (this.handleMyAuctionEvent(event, args)) {
         return true;
      }

      // Info dialog block. Its model is the list row model that showMailDialog was opened with, so
      // it carries owner, gId and mailGId.
      Widget infoScene = ParkerGame.findScene("auif");
      if (infoScene != null) {
         Widget myAuctionScene = ParkerGame.findScene("myau");
         ViewNode model = infoScene.getListener();
         if (model != null) {
            String mailGId = model.getString("mailGId");
            if ("leftbt".equals(event)) {
               handled = true;
               String action = (String)args[0];
               // "buy" sends buyAuction for the listing's owner and gId. The affordability and
               // own-listing checks already ran when the dialog was opened.
               if ("buy".equals(action)) {
                  String owner = model.getString("owner");
                  String gId = model.getString("gId");
                  if (owner != null && gId != null) {
                     try {
                        String avatarId = RiskSceneController.getInstance().getPlayerId();
                        DataObject request = new DataObject();
                        request.put("src", owner);
                        request.put("itemId", gId);
                        Packet packet = ExtraRequest.buildRequest(avatarId, "buyAuction", request.toString());
                        ConnectionManager.getInstance().sendPacket(packet);
                     } catch (DataException e) {
                        e.printStackTrace();
                     }
                  }
               } else if ("get".equals(action)) {
                  // "get" fetches the attachment without deleting the mail and without starting a
                  // sweep. "account" selects the first my-auction tab.
                  this.requestMail(mailGId, false, false);
               } else if ("account".equals(action) && myAuctionScene != null) {
                  scrollToTop(myAuctionScene);
               }
            } else if ("rightbt".equals(event)) {
               handled = true;
               String action = (String)args[0];
               if (!"buy".equals(action)) {
                  // "del" deletes only this mail. "get_del" fetches the attachment with loading
                  // set, so the following refreshMailList deletes the mail.
                  if ("del".equals(action)) {
                     this.sendMailDelete(mailGId);
                  } else if ("get_del".equals(action)) {
                     this.requestMail(mailGId, true, false);
                  }
               }
            }
         }

         if (handled) {
            return true;
         }
      }

      // Last resort: the owner-list scene. It returns false when that scene is closed or the event
      // is not its own.
      return handleFriendEvent(event, args);
   }

   /**
    * Casts the named child to PaddedWidget. A missing name leaves the scene unchanged.
    */
   private static void setLabelText(Widget scene, String name, String text) {
      PaddedWidget label = (PaddedWidget)scene.findByName(name);
      if (label != null) {
         label.setText(text);
      }

   }

   /**
    * Owner-list events. "buy" opens the confirmation only when the listed total price is within
    * the balance and the listing is not the player's own. "item" shows gear from the stored
    * auction JSON, and any other type by its itemId.
    */
   private static boolean handleFriendEvent(Object event, Object[] args) {
      Widget friendScene = ParkerGame.findScene("frau");
      if (friendScene == null) {
         return false;
      } else if ("closefr".equals(event)) {
         friendScene.removeFromParent();
         return true;
      } else if ("buy".equals(event)) {
         ViewNode model = (ViewNode)args[0];
         if (model != null) {
            int money = PlayerUnit.mainPlayer.getSuperMoney();
            if (model.getInt("price") > money) {
               GameUtils.showNoMoneyDialog();
               return true;
            }

            if (RiskSceneController.getInstance().getPlayerId().equals(model.getString("owner"))) {
               Strings.showToast(Strings.get("STR_AUCTION_ALERT_BUY"));
               return true;
            }

            showMailDialog(model, 0);
         }

         return true;
      } else if ("item".equals(event)) {
         ViewNode model = (ViewNode)args[0];
         if (model != null) {
            String type = model.getString("type");
            if (type != null) {
               String gId = model.getString("gId");

               try {
                  if (type.equals("gear")) {
                     DataObject json = (DataObject)model.getValue("json");
                     if (json != null) {
                        // Gear is rebuilt from the auction JSON that onAuctionList stored, so the
                        // detail view shows that copy's own attributes. Any failure here is only
                        // printed.
                        EquipmentItem equipment = new EquipmentItem(json, gId);
                        CooldownArc.getInstance().showItemWithDiscard(equipment, false);
                     }
                  } else {
                     String itemId = model.getString("itemId");
                     if (itemId != null) {
                        CooldownArc.getInstance().showItemDetail(itemId);
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Toggles the owner list. Opening it seeds the balance and the owner name, then asks for the
    * first 24 listings of that owner.
    */
   public final void openFriend(String owner, String name) {
      Widget friendScene = ParkerGame.findScene("frau");
      if (friendScene != null) {
         friendScene.removeFromParent();
      } else {
         ViewNode model = new ViewNode();
         Layer layer = ParkerGame.loadScreen("frau", model);

         try {
            model.setInt("super", PlayerUnit.mainPlayer.getSuperMoney());
            model.setValue("name", name);
         } catch (Exception e) {
            e.printStackTrace();
         }

         ParkerGame.releaseScreen(layer);
         this.requestOwnerAuctions(owner);
      }
   }

   /**
    * Records the owner so onBuySuccess can reload the same list. A null owner sends nothing and
    * keeps the previous ownerId.
    */
   private void requestOwnerAuctions(String owner) {
      if (owner != null) {
         try {
            this.ownerId = owner;
            String avatarId = RiskSceneController.getInstance().getPlayerId();
            DataObject request = new DataObject();
            request.put("order_by", "default");
            request.put("perPage", 24);
            request.put("currentPage", 1);
            request.put("ownerId", owner);
            request.put("src", avatarId);
            request.put("avatarId", avatarId);
            Packet packet = ExtraRequest.buildRequest("", "getAuctions", request.toString());
            ConnectionManager.getInstance().sendPacket(packet);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Hall events. "chtype" toggles the filter panel and builds one option per itemTypes entry,
    * with its label and activation script, and preselects the current type.
    */
   private boolean handleFilterEvent(Object event, Object[] args) {
      boolean handled = false;
      Widget auctionScene = ParkerGame.findScene("auct");
      if (auctionScene != null) {
         if ("chtype".equals(event)) {
            Widget typePanel = ParkerGame.findScene("auflt");
            if (typePanel != null) {
               typePanel.removeFromParent();
            } else {
               Scene filterPanel = ParkerGame.loadGroup("auflt", new ViewNode());
               ParkerGame.releaseGroup(filterPanel);
               SelectionGroup typeList = (SelectionGroup)filterPanel.findByName("flist");
               Option selected = null;
               if (typeList != null) {
                  for(int i = 0; i < itemTypes.length; ++i) {
                     Option option = (Option)typeList.addEmptyChild();
                     option.setText(Strings.get("STR_".concat(itemLabelKeys[i])));
                     option.setActivateScript("~btype(".concat(itemTypes[i]).concat(",").concat(itemCategories[i]).concat(""));
                     if (itemTypes[i].equals(this.itemType)) {
                        selected = option;
                     }
                  }

                  if (selected != null) {
                     // Preselecting the current type clears firstOpen, so the resulting type event
                     // keeps the filters already chosen.
                     this.firstOpen = false;
                     selected.setSelected(true);
                  }
               }
            }

            handled = true;
         } else if ("toauct".equals(event)) {
            // The hall closes first. The sell panel is toggled, and when newly loaded its bag list
            // is filled before the screen is released.
            auctionScene.removeFromParent();
            Widget sellScene = ParkerGame.findScene("toau");
            if (sellScene != null) {
               sellScene.removeFromParent();
            } else {
               Layer layer = ParkerGame.loadScreen("toau", new ViewNode());
               if (layer != null) {
                  initSellPanel(layer);
                  ParkerGame.releaseScreen(layer);
               }
            }

            handled = true;
         } else if ("myauct".equals(event)) {
            auctionScene.removeFromParent();
            openMyAuction();
            handled = true;
         } else if ("clsauct".equals(event)) { // the hall's own close: back to the HUD
            auctionScene.removeFromParent();
            handled = true;
         } else if ("buy".equals(event)) {
            // Same checks as the owner list. The price compared is the stack total stored by
            // onAuctionList, and opening the dialog is the only result.
            ViewNode model = (ViewNode)args[0];
            if (model != null) {
               int money = PlayerUnit.mainPlayer.getSuperMoney();
               if (model.getInt("price") > money) {
                  GameUtils.showNoMoneyDialog();
                  return true;
               }

               if (RiskSceneController.getInstance().getPlayerId().equals(model.getString("owner"))) {
                  Strings.showToast(Strings.get("STR_AUCTION_ALERT_BUY"));
                  return true;
               }

               showMailDialog(model, 0);
            }

            handled = true;
         } else if ("item".equals(event)) {
            ViewNode model = (ViewNode)args[0];
            if (model != null) {
               String type = model.getString("type");
               if (type != null) {
                  String gId = model.getString("gId");

                  try {
                     if (type.equals("gear")) {
                        DataObject json = (DataObject)model.getValue("json");
                        if (json != null) {
                           EquipmentItem equipment = new EquipmentItem(json, gId);
                           CooldownArc.getInstance().showItemWithDiscard(equipment, false);
                        }
                     } else {
                        String itemId = model.getString("itemId");
                        if (itemId != null) {
                           CooldownArc.getInstance().showItemDetail(itemId);
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }

            handled = true;
         } else if ("chpage".equals(event)) {
            // Codes 0 to 3 mean first, previous, next and last page; any other code keeps the
            // previous targetPage. Only an in-range target is requested. When the target falls
            // below 1 or above totalPages it is clamped and no request goes out. For example, page
            // 3 of 5 with "next" requests page 4, while "previous" on page 1 sends nothing.
            switch(Integer.parseInt((String)args[0])) {
            case 0:
               this.targetPage = 1;
               break;
            case 1:
               this.targetPage = this.currentPage - 1;
               break;
            case 2:
               this.targetPage = this.currentPage + 1;
               break;
            case 3:
               this.targetPage = this.totalPages;
               break;
            default:
               break;
            }

            if (this.targetPage <= 0) {
               this.targetPage = 1;
            } else if (this.targetPage > this.totalPages) {
               this.targetPage = this.totalPages;
            } else {
               this.requestAuctions(this.targetPage);
            }

            handled = true;
         }
      }

      return handled;
   }

   private void requestAuctions(int page) {
      // A negative levelFilter asks for levels 0 to 120; otherwise it asks for a 20-level band.
      // For example, 21 asks for 21 to 40.
      int minLevel = 0;
      int maxLevel = 120;
      if (this.levelFilter >= 0) {
         minLevel = this.levelFilter;
         maxLevel = this.levelFilter + 19;
      }

      // Rebuilt here so that onAuctionList shows the summary of the filters this request actually
      // used.
      this.filterText = this.buildFilterText();
      String category = this.itemCategory;
      String classType = this.classKey;
      String slot = this.slotKey;
      int quality = this.qualityFilter;
      String searchKeyword = this.keyword;
      String extraKeyword = this.runeKey;

      try {
         String avatarId = RiskSceneController.getInstance().getPlayerId();
         DataObject request = new DataObject();
         request.put("runeSlotMax", 0);
         request.put("itemType", category);
         request.put("class", classType);
         request.put("slot", slot);
         request.put("src", avatarId);
         request.put("avatarId", avatarId);
         request.put("perPage", 6);
         // Quality is left out of the request when no quality filter is set.
         if (quality >= 0) {
            request.put("quality", quality);
         }

         request.put("currentPage", page);
         request.put("moneyType", "superMoney");
         request.put("rank", 0);
         request.put("useLevel_min", minLevel);
         request.put("useLevel_max", maxLevel);
         request.put("keyword", searchKeyword);
         request.put("keyword_ex", extraKeyword);
         Packet packet = ExtraRequest.buildRequest("", "getAuctions", request.toString());
         ConnectionManager.getInstance().sendPacket(packet);
      } catch (DataException e) {
         e.printStackTrace();
      }

   }

   /**
    * Asks for the inbox mails of one auction mail type. updateMyAuctionList handles the reply by
    * matching its mailType.
    */
   private static void requestInbox(String mailType) {
      String avatarId = RiskSceneController.getInstance().getPlayerId();

      try {
         Packet packet = MailRequest.requestMailList(avatarId, 0, 100, mailType, "inbox");
         ConnectionManager.getInstance().sendPacket(packet);
      } catch (DataException e) {
         e.printStackTrace();
      }

   }

   /**
    * True while the my-auction scene ("myau") is open.
    */
   public static boolean isFriendOpen() {
      return ParkerGame.findScene("myau") != null;
   }

   /**
    * Writes the superMoney field of the reply into the my-auction model's "account", creating and
    * binding a model when the scene has none.
    */
   public static void updateAccount(DataObject data) {
      if (data != null) {
         Widget myAuctionScene = ParkerGame.findScene("myau");
         if (myAuctionScene != null) {
            ViewNode model = myAuctionScene.getListener();
            if (model == null) {
               model = new ViewNode();
               model.addChild(myAuctionScene, true);
            }

            try {
               model.setInt("account", data.getInt("superMoney"));
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   /**
    * Reloads the current tab: mode 0 fetches the account and own listings in expiry order, modes 1
    * to 3 fetch their mail type. It also clears loading, ending any pending get-then-delete.
    */
   public final void refresh() {
      this.loading = false;
      switch(this.mode) {
      case 0:
         requestAccountInfo();
         requestSelfAuctions("expireDateAsc");
         break;
      case 1:
         requestInbox("ABUY");
         break;
      case 2:
         requestInbox("ASEL");
         break;
      case 3:
         requestInbox("AOFF");
         break;
      default:
         break;
      }

   }

   public static void requestExpireAsc() {
      requestSelfAuctions("expireDateAsc");
   }

   /**
    * Asks for the player's own listings in the given order. The reply fills the listings tab
    * through onMyAuctionDetail.
    */
   private static void requestSelfAuctions(String order) {
      try {
         String avatarId = RiskSceneController.getInstance().getPlayerId();
         DataObject request = new DataObject();
         request.put("src", avatarId);
         request.put("order_by", order);
         request.put("ownerId", avatarId);
         Packet packet = ExtraRequest.buildRequest("", "getSelfAuctions", request.toString());
         ConnectionManager.getInstance().sendPacket(packet);
      } catch (DataException e) {
         e.printStackTrace();
      }

   }

   /**
    * Reply to getAuctions. It fills the hall list when the hall is open, otherwise the owner list,
    * and is ignored when neither exists. The hall also gets the page text, such as "3/7", and the
    * filter summary; the owner list gets the balance.
    */
   public final void onAuctionList(DataObject data) {
      if (data != null) {
         Widget scene = ParkerGame.findScene("auct");
         boolean isAuction = scene != null;
         if (!isAuction) {
            scene = ParkerGame.findScene("frau");
            if (scene == null) {
               return;
            }
         }

         ViewNode model = scene.getListener();
         if (model == null) {
            model = new ViewNode();
            model.addChild(scene, true);
         }

         FlowContainer list = (FlowContainer)scene.findByName(isAuction ? "auclt" : "fritlt");
         if (list != null) {
            list.clearChildren();

            try {
               int playerLevel = PlayerUnit.mainPlayer.getLevel();
               int money = PlayerUnit.mainPlayer.getSuperMoney();
               if (isAuction) {
                  this.currentPage = data.getInt("currPage");
                  this.totalPages = data.getInt("totalPage");
                  model.setValue("page", this.currentPage + "/" + this.totalPages);
                  if (this.filterText != null) {
                     model.setValue("filter", this.filterText);
                  }
               } else {
                  model.setInt("super", money);
               }

               String levelSuffix = Strings.get("STR_MAIN_SIMPLE_LEVEL");
               JsonArray entries = data.getArray("list");
               if (entries != null) {
                  int count = entries.size();
                  if (count > 0) {
                     for(int i = 0; i < count; ++i) {
                        DataObject entry = entries.getObject(i);
                        if (entry != null) {
                           // nested arrays arrive as quoted strings; unquote them before parsing again
                           String json = entry.toString().replace("\\\"", "\"").replace("\"[", "[").replace("]\"", "]");
                           // Each entry is reparsed after the string rewrite so its fields can be
                           // read as one object. Entries without an itemId, or whose itemId is
                           // missing from the item table, add no row.
                           DataObject auction = (DataObject)(new JsonParser(json)).nextValue();
                           String itemId = auction.getString("itemId");
                           if (itemId != null) {
                              DataObject config = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
                              if (config != null) {
                                 ViewNode itemModel = new ViewNode();
                                 ContainerCell cell = (ContainerCell)list.addNode(itemModel);
                                 String icon = GearManager.getInstance().resolveIcon(config);
                                 String type = config.getString("type");
                                 int useLevel = config.getInt("avatarLevel");
                                 String gId = auction.getString("gId");
                                 itemModel.setValue("itemId", itemId);
                                 itemModel.setValue("gId", gId);
                                 itemModel.setValue("type", type);
                                 itemModel.setValue("level", useLevel + levelSuffix);
                                 itemModel.setValue("icon", icon + ",icon/item.tdpk");
                                 // Items above the player's level get a fixed value set on their
                                 // level label. The same value marks a price whose unit amount
                                 // exceeds the balance.
                                 if (useLevel > playerLevel) {
                                    GameUtils.setLabelInt(cell, "level", 16711680);
                                 }

                                 int price = auction.getInt("price");
                                 String ownerName = auction.getString("ownerName");
                                 String name = config.getString("name");
                                 int stack = auction.getInt("stack");
                                 // The row shows the stack total. For example, a unit price of 30
                                 // on a stack of 4 shows 120, and the buy check compares that
                                 // total with the balance.
                                 itemModel.setInt("price", price * stack);
                                 String owner = auction.getString("owner");
                                 itemModel.setValue("owner", owner);
                                 int serverId = GameUtils.parseServerId(owner);
                                 // The owner id is parsed for its server number, and the label is
                                 // built as "[", the number, the server word, "[", the name, "]".
                                 itemModel.setValue("ownerName", "[" + serverId + Strings.get("STR_UTIL_SERVER") + "[" + ownerName + "]");
                                 itemModel.setValue("itemna", name);
                                 int quality = auction.getInt("currentQuality");
                                 GameUtils.setLabelInt(cell, "itemna", GameUtils.getLevelColorValue(quality));
                                 itemModel.setInt("cout", stack);
                                 // Non-stackable items hide the count badge, although "cout" is
                                 // still set on the model.
                                 if (!GearManager.getInstance().isStackable(config)) {
                                    Widget itemWidget = cell.findByName("item");
                                    if (itemWidget != null) {
                                       Widget countWidget = itemWidget.findByName("cout");
                                       if (countWidget != null) {
                                          countWidget.setVisible(false);
                                       }
                                    }
                                 }

                                 if (price > money) {
                                    GameUtils.setLabelInt(cell, "price", 16711680);
                                 }

                                 // Only gear keeps the whole auction object, because the "item"
                                 // handlers rebuild an EquipmentItem from it; other types are
                                 // shown by itemId.
                                 if ("gear".equals(type)) {
                                    itemModel.setValue("json", auction);
                                 }

                                 Widget itemWidget = cell.findByName("item");
                                 if (itemWidget != null) {
                                    CooldownArc.getInstance().applyRectFrame(quality, false, itemWidget, "lock");
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   /**
    * Toggles the info dialog, whose buttons run the leftbt and rightbt scripts back through
    * invoke. Type 0 is a purchase confirmation showing item, count, owner, total price and use
    * level. Types 1 and 3 are attachment mails. Type 2 is a sale mail offering the account tab or
    * deletion.
    */
   private static void showMailDialog(ViewNode model, int type) {
      Widget infoScene = ParkerGame.findScene("auif");
      if (infoScene != null) {
         infoScene.removeFromParent();
      } else {
         Widget dialog = ParkerGame.loadGroup("auif", model);
         if (dialog != null) {
            PaddedWidget leftButton = (PaddedWidget)dialog.findByName("leftbt");
            PaddedWidget rightButton = (PaddedWidget)dialog.findByName("rightbt");
            ReflowText text = (ReflowText)dialog.findByName("text");
            StringBuffer buffer = new StringBuffer();
            if (leftButton != null && rightButton != null && text != null) {
               switch(type) {
               case 0:
                  leftButton.setActivateScript("leftbt(buy)");
                  rightButton.setActivateScript("rightbt(buy)");
                  buffer.append(Strings.get("STR_AUCTION_BUY0"));
                  buffer.append("[");
                  buffer.append(model.getString("itemna"));
                  buffer.append("]x");
                  buffer.append(model.getInt("cout"));
                  buffer.append("<br/>");
                  buffer.append(Strings.get("STR_AUCTION_BUY1"));
                  buffer.append(model.getString("ownerName"));
                  buffer.append("<br/>");
                  buffer.append(Strings.get("STR_AUCTION_BUY2"));
                  buffer.append(model.getInt("price"));
                  buffer.append(Strings.get("STR_SUPERMONEY"));
                  buffer.append("<br/>");
                  buffer.append(Strings.get("STR_USE_LEVEL"));
                  buffer.append(model.getString("level"));
                  break;
               case 1:
               case 3:
                  buffer.append(model.getString("content"));
                  // An attachment already taken disables "get" and turns the right button into a
                  // plain delete. Otherwise the buttons offer get, or get and then delete.
                  int taken = model.getInt("isGet");
                  leftButton.setText(Strings.get("STR_AUCTION_GET_MAIL"));
                  if (taken == 1) {
                     leftButton.setEnabled(false);
                     rightButton.setText(Strings.get("STR_AUCTION_DEL"));
                     rightButton.setActivateScript("rightbt(del)");
                  } else {
                     leftButton.setActivateScript("leftbt(get)");
                     rightButton.setActivateScript("rightbt(get_del)");
                     rightButton.setText(Strings.get("STR_AUCTION_GET_DEL_MAIL"));
                  }
                  break;
               case 2:
                  leftButton.setActivateScript("leftbt(account)");
                  rightButton.setActivateScript("rightbt(del)");
                  buffer.append(model.getString("content"));
                  rightButton.setText(Strings.get("STR_AUCTION_DEL"));
                  leftButton.setText(Strings.get("STR_AUCTION_ACCOUNT"));
                  break;
               default:
                  break;
               }

               text.setText(buffer.toString());
            }

            ParkerGame.releaseGroup((Scene)dialog);
         }
      }
   }

   /**
    * Confirms the withdrawal, then re-requests the account info so the shown balance can update.
    */
   public static void onWithdrawSuccess() {
      Strings.showToast(Strings.get("STR_WITHDRAW_SUCCESS"));
      requestAccountInfo();
   }

   /**
    * Reply to getSelfAuctions. It fills the listings tab, sets "itcount" to listings over capacity
    * (such as "3/10") and the account name, and stores each cell in its model.
    */
   public final void onMyAuctionDetail(DataObject data) {
      if (data != null) {
         Widget myAuctionScene = ParkerGame.findScene("myau");
         if (myAuctionScene != null) {
            ViewNode model = myAuctionScene.getListener();
            FlowContainer list = (FlowContainer)myAuctionScene.findByName("myault");
            if (list != null) {
               list.clearChildren();

               try {
                  String levelSuffix = Strings.get("STR_MAIN_SIMPLE_LEVEL");
                  JsonArray entries = data.getArray("list");
                  if (entries != null) {
                     int count = entries.size();
                     if (model != null) {
                        model.setValue("itcount", count + "/" + this.sellBagMax);
                        model.setValue("accname", PlayerUnit.mainPlayer.getName());
                     }

                     if (count > 0) {
                        for(int i = 0; i < count; ++i) {
                           DataObject entry = entries.getObject(i);
                           if (entry != null) {
                              // nested arrays arrive as quoted strings; unquote them before parsing again
                              String json = entry.toString().replace("\\\"", "\"").replace("\"[", "[").replace("]\"", "]");
                              DataObject auction = (DataObject)(new JsonParser(json)).nextValue();
                              String itemId = auction.getString("itemId");
                              if (itemId != null) {
                                 DataObject config = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
                                 if (config != null) {
                                    ViewNode itemModel = new ViewNode();
                                    ContainerCell cell = (ContainerCell)list.addNode(itemModel);
                                    String icon = GearManager.getInstance().resolveIcon(config);
                                    String type = config.getString("type");
                                    int useLevel = config.getInt("avatarLevel");
                                    String gId = auction.getString("gId");
                                    itemModel.setValue("listItem", cell);
                                    itemModel.setValue("itemId", itemId);
                                    itemModel.setValue("gId", gId);
                                    itemModel.setValue("type", type);
                                    itemModel.setValue("level", useLevel + levelSuffix);
                                    itemModel.setValue("icon", icon + ",icon/item.tdpk");
                                    // The expiry is in seconds and is multiplied by 1000 before
                                    // formatting, matching the millisecond value used for the
                                    // current time.
                                    String expireDate = GameUtils.formatDate(auction.getLong("auctionExpireDate") * 1000L);
                                    String now = GameUtils.formatDate(RiskSceneController.getInstance().currentTime());
                                    if (now != null && expireDate != null) {
                                       String[] nowParts = now.split(" ");
                                       String[] expireParts = expireDate.split(" ");
                                       // same day shows only the time, otherwise only the date
                                       if (nowParts != null && expireParts != null && nowParts.length == 2 && expireParts.length == 2) {
                                          if (nowParts[0].equals(expireParts[0])) {
                                             expireDate = expireParts[1];
                                          } else {
                                             expireDate = expireParts[0];
                                          }
                                       }
                                    }

                                    itemModel.setValue("date", expireDate);
                                    int price = auction.getInt("price");
                                    String name = config.getString("name");
                                    int stack = auction.getInt("stack");
                                    itemModel.setInt("price", price * stack);
                                    itemModel.setValue("owner", auction.getString("owner"));
                                    itemModel.setValue("itemna", name);
                                    int quality = auction.getInt("currentQuality");
                                    GameUtils.setLabelInt(cell, "itemna", GameUtils.getLevelColorValue(quality));
                                    // Here the count is set only for stackable items, unlike the
                                    // hall list, which sets it always and hides the badge.
                                    if (GearManager.getInstance().isStackable(config)) {
                                       itemModel.setInt("cout", stack);
                                    }

                                    if ("gear".equals(type)) {
                                       itemModel.setValue("json", auction);
                                    }

                                    Widget itemWidget = cell.findByName("item");
                                    if (itemWidget != null) {
                                       CooldownArc.getInstance().applyRectFrame(quality, false, itemWidget, "lock");
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         }
      }
   }

   /**
    * One step of a get-all sweep on the first mail of the current list. If its attachment is
    * already taken, the mail is deleted; otherwise the attachment is fetched with the sweep kept
    * on. Each resulting list reload calls back here until the list is empty.
    */
   private void fetchPendingMail() {
      if (this.mailMode && this.lastMailGId != null) {
         if (this.pendingGet > 0) {
            this.sendMailDelete(this.lastMailGId);
         } else {
            this.requestMail(this.lastMailGId, false, true);
         }
      }

   }

   /**
    * Loads the gauge screen when it is missing. During a sweep it shows the remaining count
    * against the starting count; for example, a sweep begun with 5 mails and 3 left shows 3 of 5.
    * Outside a sweep it removes the gauge.
    */
   private void refreshMyAuctionGauge(int count) {
      Widget gauge = ParkerGame.findScene("plui");
      if (gauge == null) {
         gauge = ParkerGame.loadScreen("plui", (ViewNode)null);
      }

      if (this.mailMode) {
         GameUtils.setTextValue(gauge, "max", String.valueOf(this.maxMailCount));
         GameUtils.setTextValue(gauge, "count", String.valueOf(count));
         ((ProgressBar)gauge.findByName("gaug")).setRange(count, this.maxMailCount);
         ParkerGame.releaseScreen((Layer)gauge);
      } else {
         gauge.removeFromParent();
      }

   }

   /**
    * Reply to a mail-list request. It resets the per-list state and picks the list widget by
    * mailType; an unknown type builds nothing. Empty results end any sweep through
    * resetMyAuctionState.
    */
   public final void updateMyAuctionList(DataObject data) {
      Widget myAuctionScene = ParkerGame.findScene("myau");
      if (myAuctionScene != null && data != null) {
         if (this.pendingMailIds == null) {
            this.pendingMailIds = new Vector();
         }

         this.pendingMailIds.clear();
         this.lastMailGId = null;
         this.pendingGet = -1;
         this.mailCount = 0;

         try {
            String mailType = data.getString("mailType");
            JsonArray mails = data.getArray("data");
            FlowContainer list;
            if ("ABUY".equals(mailType)) {
               list = (FlowContainer)myAuctionScene.findByName("buylt");
            } else if ("ASEL".equals(mailType)) {
               list = (FlowContainer)myAuctionScene.findByName("salelt");
            } else if ("AOFF".equals(mailType)) {
               list = (FlowContainer)myAuctionScene.findByName("downlt");
            } else {
               list = null;
            }

            if (list != null) {
               list.clearChildren();
               if (mails != null) {
                  int count = mails.size();
                  this.mailCount = count;
                  if ("ABUY".equals(mailType)) {
                     // Counters use fixed denominators: 20 for bought mail, 15 for sold mail.
                     GameUtils.setLabelText(myAuctionScene, "buycount", count + "/20");
                  } else if ("ASEL".equals(mailType)) {
                     GameUtils.setLabelText(myAuctionScene, "salecount", count + "/15");
                  }

                  if (count > 0) {
                     // The starting size is latched once per sweep or tab switch, because both
                     // reset it to -1 first. That fixes the gauge maximum.
                     if (this.maxMailCount < 0) {
                        this.maxMailCount = count;
                     }

                     for(int i = 0; i < count; ++i) {
                        DataObject mail = mails.getObject(i);
                        if (mail != null) {
                           String content = mail.getString("content");
                           String title = mail.getString("title");
                           String mailGId = mail.getString("gId");
                           ViewNode mailModel = new ViewNode();
                           ContainerCell cell = (ContainerCell)list.addNode(mailModel);
                           mailModel.setValue("content", content);
                           mailModel.setValue("desc", title);
                           mailModel.setValue("mailGId", mailGId);
                           if (this.lastMailGId == null) {
                              this.lastMailGId = mailGId;
                           }

                           if (this.pendingMailIds == null) {
                              this.pendingMailIds = new Vector();
                           }

                           this.pendingMailIds.addElement(mailGId);
                           // Sold mail carries no item, so its price is read from the mail text.
                           // The other types read their first attachment.
                           if ("ASEL".equals(mailType)) {
                              mailModel.setValue("price", parseMailPrice(content));
                           } else {
                              JsonArray attachments = mail.getArray("attach");
                              if (attachments != null) {
                                 DataObject attachment = attachments.getObject(0);
                                 if (attachment != null) {
                                    // isGet arrives as a string and is parsed; any value other
                                    // than "true" counts as untaken.
                                    boolean taken = Boolean.parseBoolean(attachment.getString("isGet"));
                                    // Only the first mail's attachment decides pendingGet, which
                                    // is the mail fetchPendingMail acts on.
                                    if (this.pendingGet < 0) {
                                       this.pendingGet = taken ? 1 : 0;
                                    }

                                    Widget itemWidget = cell.findByName("item");
                                    if (itemWidget != null) {
                                       Widget mask = itemWidget.findByName("mask");
                                       if (mask != null) {
                                          mask.setVisible(taken);
                                       }
                                    }

                                    DataObject attachData = attachment.getObject("data");
                                    if (attachData != null) {
                                       int amount = attachData.getInt("amount");
                                       DataObject itemData = attachData.getObject("item_data");
                                       if (itemData != null) {
                                          String itemId = itemData.getString("itemId");
                                          String gId = itemData.getString("gId");
                                          DataObject config = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
                                          if (config != null) {
                                             String name = config.getString("name");
                                             if (GearManager.getInstance().isStackable(config)) {
                                                mailModel.setInt("cout", amount);
                                             }

                                             String type = config.getString("type");
                                             mailModel.setValue("itemId", itemId);
                                             mailModel.setValue("gId", gId);
                                             mailModel.setValue("type", type);
                                             mailModel.setValue("itemna", name);
                                             mailModel.setInt("isGet", taken ? 1 : 0);
                                             if ("gear".equals(type)) {
                                                mailModel.setValue("json", itemData);
                                             }

                                             String icon = GearManager.getInstance().resolveIcon(config);
                                             if (icon != null) {
                                                mailModel.setValue("icon", icon.concat(",").concat("icon/item.tdpk"));
                                                int quality = 0;
                                                // currentQuality, when present, overrides quality.
                                                // Only qualities 2 to 7 colour the name, through
                                                // levelColors[quality - 2]; for example, 6 uses
                                                // levelColors[4].
                                                if (itemData.has("quality")) {
                                                   quality = itemData.getInt("quality");
                                                }

                                                if (itemData.has("currentQuality")) {
                                                   quality = itemData.getInt("currentQuality");
                                                }

                                                if (quality >= 2 && quality <= 7) {
                                                   GameUtils.setLabelInt(cell, "itemna", levelColors[quality - 2]);
                                                }

                                                CooldownArc.getInstance().applyRectFrame(quality, false, cell, "lock");
                                             }
                                          }
                                       }
                                    }
                                 }

                                 if (!"ABUY".equals(mailType)) {
                                    "AOFF".equals(mailType);
                                 }
                              }
                           }
                        }
                     }

                     // During a sweep each reload redraws the gauge and starts the next step on
                     // the new first mail.
                     if (this.mailMode) {
                        this.refreshMyAuctionGauge(this.mailCount);
                        this.fetchPendingMail();
                     }

                     return;
                  }

                  this.resetMyAuctionState();
               } else {
                  this.resetMyAuctionState();
               }
            }
         } catch (Exception e) {
            AppLog.error(e.toString());
         }
      }

   }

   /**
    * With a sweep running or a get-then-delete pending, the given mail is deleted. Otherwise the
    * current tab is reloaded.
    */
   public final void refreshMailList(String mailGId) {
      if (this.mailMode) {
         this.sendMailDelete(mailGId);
      } else if (this.loading) {
         this.sendMailDelete(mailGId);
      } else {
         this.refresh();
      }

   }

   /**
    * Finds the last currency word followed by "<br/>" and reads the digits directly before it,
    * backwards. For example, "...price 12345" plus the currency word and "<br/>" gives "12345". A
    * non-digit right before the marker gives "". A missing marker, or one at index 0, gives "-".
    */
   private static String parseMailPrice(String content) {
      if (content != null) {
         String currency = Strings.get("STR_SUPERMONEY");
         int index = content.lastIndexOf(currency + "<br/>");
         if (index > 0) {
            String price = "";
            --index;

            // The scan stops above index 0, so the first character of the content is never read.
            for(; index > 0; --index) {
               char digit = content.charAt(index);
               if (digit < '0' || digit > '9') {
                  return price;
               }

               price = digit + price;
            }

            return price;
         }
      }

      return "-";
   }

   /**
    * Reloads whichever list the purchase came from: the owner list when open, else page 1 of the
    * hall.
    */
   public final void onBuySuccess() {
      Strings.showToast(Strings.get("STR_AUCTION_BUY_SUCCESS"));
      if (ParkerGame.findScene("frau") != null) {
         this.requestOwnerAuctions(this.ownerId);
      } else {
         this.requestAuctions(1);
      }
   }

   /**
    * Only acts while the sell panel is open. It zeroes the amounts, empties the slot's count, icon
    * and lock, rebuilds the bag list and drops the selected item.
    */
   public final void onAuctionSuccess() {
      Widget sellScene = ParkerGame.findScene("toau");
      if (sellScene != null) {
         this.bidCount = 0;
         this.bidPrice = 0;
         ViewNode slotModel = sellScene.findByName("selit").getListener();
         if (slotModel != null) {
            slotModel.setValue("cout", "");
            slotModel.setValue("icon", "");
            slotModel.setValue("lock", "");
         }

         initSellPanel(sellScene);
         this.selectedItem = null;
         Strings.showToast(Strings.get("STR_AUCTION_SUCCESS"));
      }
   }

   public final String getAuctionItemId() {
      return this.auctionItemId;
   }

   /**
    * Toggles the my-auction view. Opening it selects the first tab.
    */
   private static void openMyAuction() {
      Widget myAuctionScene = ParkerGame.findScene("myau");
      if (myAuctionScene != null) {
         myAuctionScene.removeFromParent();
      } else {
         Layer layer = ParkerGame.loadScreen("myau", new ViewNode());
         ParkerGame.releaseScreen(layer);
         scrollToTop(layer);
      }
   }

   /**
    * Builds the summary from the type label, then each active filter followed by a space. For
    * example, gear with a class, quality 6 and level 21 gives type, class, formatted quality and
    * "21-40" plus the level suffix. slotName must be set first, which setFilter does.
    */
   private String buildFilterText() {
      String typeName = Strings.get("STR_".concat(itemLabelKeys[this.typeIndex]));
      StringBuffer buffer = new StringBuffer();
      if (typeName != null) {
         buffer.append(typeName);
         buffer.append(" ");
      }

      String all = Strings.get("STR_PZQB");
      if (!this.slotName.equals(all)) {
         buffer.append(this.slotName);
         buffer.append(" ");
      }

      if (!GameUtils.isEmptyString(this.classKey)) {
         buffer.append(GameUtils.getClassShortName(this.classKey, true));
         buffer.append(" ");
      }

      if (this.qualityFilter > 0) {
         buffer.append(GameUtils.formatLevelText(this.qualityName, this.qualityFilter));
         buffer.append(" ");
      }

      if (this.levelFilter >= 0) {
         buffer.append(this.levelFilter + "-" + (this.levelFilter + 20 - 1) + Strings.get("STR_MAIN_SIMPLE_LEVEL"));
         buffer.append(" ");
      }

      return buffer.toString();
   }

   private void closeFilterPanels() {
      for(int i = 0; i < this.tabNames.length; ++i) {
         Widget panel = ParkerGame.findScene(this.tabNames[i]);
         if (panel != null) {
            panel.removeFromParent();
         }
      }

   }

   /**
    * Start of the 20-level band containing the player's level. For example, levels 1 to 20 give 1;
    * 35 gives (34 / 20) * 20 + 1 = 21; 40 gives 21; 41 gives 41.
    */
   private static int pageStart() {
      return (PlayerUnit.mainPlayer.getLevel() - 1) / 20 * 20 + 1;
   }

   /**
    * For example, 21 gives "21-40" followed by the level suffix.
    */
   private static String levelRange(int level) {
      return level + "-" + (level + 20 - 1) + Strings.get("STR_MAIN_SIMPLE_LEVEL");
   }

   /**
    * Resets every filter, then applies the defaults for the type. Gear and horse default to the
    * player's class, quality 6 and the current level band; horse and vech add the two-character
    * mount prefix as runeKey; stone searches by the STR_QHS text. Labels and the summary are
    * refreshed afterwards.
    */
   private void setFilter(String type) {
      this.slotKey = "";
      this.classKey = "";
      this.qualityFilter = -1;
      this.levelFilter = -1;
      this.keyword = "";
      this.runeKey = "";
      this.slotName = Strings.get("STR_PZQB");
      this.qualityName = Strings.get("STR_PZQB");
      String classType = LoginController.getInstance().getClassType();
      this.typeIndex = 0;
      if (itemTypes[0].equals(type)) {
         this.classKey = classType;
         this.qualityFilter = 6;
         this.levelFilter = pageStart();
         this.qualityName = Strings.get("STR_PZCS");
      } else if (itemTypes[1].equals(type)) {
         this.classKey = classType;
         this.qualityFilter = 6;
         this.levelFilter = pageStart();
         this.typeIndex = 1;
         this.runeKey = MOUNT_EFFECT_NAMES[0].substring(0, 2);
         this.qualityName = Strings.get("STR_PZCS");
      } else if (itemTypes[2].equals(type)) {
         this.typeIndex = 2;
      } else if (itemTypes[3].equals(type)) {
         this.typeIndex = 3;
         this.runeKey = Strings.get("STR_QHS");
      } else if (itemTypes[4].equals(type)) {
         this.typeIndex = 4;
         this.runeKey = MOUNT_EFFECT_NAMES[0].substring(0, 2);
      } else if (itemTypes[5].equals(type)) {
         this.typeIndex = 5;
      } else if (itemTypes[6].equals(type)) {
         this.typeIndex = 6;
      }

      updateFilterLabels(type);
      this.filterText = this.buildFilterText();
      this.updateSlotLabels();
   }

   /**
    * Pushes the current choices into the filter panel's model. Qualities 5 to 7 get their name and
    * colour on the quality button; anything else shows "all".
    */
   private void updateSlotLabels() {
      Widget filterScene = ParkerGame.findScene("auflt");
      if (filterScene != null) {
         ViewNode model = filterScene.getListener();
         if (model != null) {
            String all = Strings.get("STR_PZQB");
            model.setValue("slot", this.slotName);
            model.setValue("class", !GameUtils.isEmptyString(this.classKey) ? GameUtils.getClassShortName(this.classKey, true) : all);
            String qualityLabel;
            if (this.qualityFilter > 0) {
               switch(this.qualityFilter) {
               case 5:
                  qualityLabel = Strings.get("STR_PZZS");
                  GameUtils.setLabelInt(filterScene.findByName("qual"), "count", levelColors[3]);
                  break;
               case 6:
                  qualityLabel = Strings.get("STR_PZCS");
                  GameUtils.setLabelInt(filterScene.findByName("qual"), "count", levelColors[4]);
                  break;
               case 7:
                  qualityLabel = Strings.get("STR_PZAJ");
                  GameUtils.setLabelInt(filterScene.findByName("qual"), "count", levelColors[5]);
                  break;
               default:
                  qualityLabel = all;
                  break;
               }
            } else {
               qualityLabel = all;
            }

            model.setValue("qual", qualityLabel);
            model.setValue("level", this.levelFilter >= 0 ? levelRange(this.levelFilter) : all);
            model.setValue("name", "");
         }

      }
   }

   /**
    * Resets the "count" value on the slot, class, quality and level buttons to -1. For rune and
    * vech, the class, quality and level buttons get 8618369; for stone, prop and box, the slot
    * button gets it as well.
    */
   private static void updateFilterLabels(String type) {
      Widget filterScene = ParkerGame.findScene("auflt");
      if (filterScene != null) {
         GameUtils.setLabelInt(filterScene.findByName("slot"), "count", -1);
         setQualityCounts(filterScene, -1);
         if (!itemTypes[2].equals(type) && !itemTypes[4].equals(type)) {
            if (itemTypes[3].equals(type) || itemTypes[5].equals(type) || itemTypes[6].equals(type)) {
               GameUtils.setLabelInt(filterScene.findByName("slot"), "count", 8618369);
               setQualityCounts(filterScene, 8618369);
            }
         } else {
            setQualityCounts(filterScene, 8618369);
         }

      }
   }

   private static void setQualityCounts(Widget filterScene, int color) {
      GameUtils.setLabelInt(filterScene.findByName("class"), "count", color);
      GameUtils.setLabelInt(filterScene.findByName("qual"), "count", color);
      GameUtils.setLabelInt(filterScene.findByName("level"), "count", color);
   }

   /**
    * Zeroes the panel's amounts and rebuilds the bag list from CooldownArc's items. Items without
    * an icon are skipped. Each row starts unhighlighted and stores its own cell so "ault" can
    * toggle the highlight.
    */
   private static void initSellPanel(Widget panel) {
      ViewNode model = panel.getListener();
      if (model == null) {
         model = new ViewNode();
         model.addChild(panel, true);
      }

      model.setInt("count", 0);
      model.setInt("price", 0);
      model.setInt("total", 0);
      model.setInt("tax", 0);
      Vector items = CooldownArc.getInstance().getBagItems();
      FlowContainer list = (FlowContainer)panel.findByName("ault");
      if (list != null) {
         list.clearChildren();
         int size = items.size();
         if (size > 0) {
            for(int i = 0; i < size; ++i) {
               BagItem item = (BagItem)items.elementAt(i);
               if (item != null) {
                  ViewNode itemModel = new ViewNode();
                  String icon = GearManager.getInstance().resolveIcon(item.getTemplate());
                  if (icon != null) {
                     itemModel.setValue("icon", icon + ",icon/item.tdpk");
                     itemModel.setValue("item", item);
                     if (GearManager.getInstance().isStackable(item.getTemplate())) {
                        itemModel.setInt("cout", item.getStack());
                     }

                     ContainerCell cell = (ContainerCell)list.addNode(itemModel);
                     itemModel.setValue("listItem", cell);
                     Widget rect = cell.findByName("rect");
                     if (rect != null) {
                        rect.setVisible(false);
                     }

                     CooldownArc.getInstance().applyRankFrame(item, cell);
                  }
               }
            }

         }
      }
   }

   /**
    * My-auction events. "selit" switches tabs, ends any sweep and re-arms the gauge maximum before
    * reloading. Each tab consumes taps on its own list. Mode 0 also cancels a listing by gId or
    * withdraws the account; mode 2 deletes all listed mails at once.
    */
   private boolean handleMyAuctionEvent(Object event, Object[] args) {
      boolean handled = false;
      Widget myAuctionScene = ParkerGame.findScene("myau");
      if (myAuctionScene != null) {
         if ("selit".equals(event)) {
            if (this.mailMode) {
               this.resetMyAuctionState();
            }

            this.maxMailCount = -1;
            this.mode = Integer.parseInt((String)args[0]);
            this.refresh();
            handled = true;
         } else {
            if (this.mode == 0) {
               if ("myault".equals(event)) {
                  return true;
               }

               if ("down".equals(event)) {
                  ViewNode model = (ViewNode)args[0];
                  if (model != null) {
                     String gId = model.getString("gId");
                     if (!GameUtils.isEmptyString(gId)) {
                        try {
                           String avatarId = RiskSceneController.getInstance().getPlayerId();
                           DataObject request = new DataObject();
                           request.put("src", avatarId);
                           request.put("itemId", gId);
                           Packet packet = ExtraRequest.buildRequest(avatarId, "cancelAuction", request.toString());
                           ConnectionManager.getInstance().sendPacket(packet);
                        } catch (DataException e) {
                           e.printStackTrace();
                        }
                     }
                  }

                  return true;
               }

               if ("getacc".equals(event)) {
                  try {
                     String avatarId = RiskSceneController.getInstance().getPlayerId();
                     DataObject request = new DataObject();
                     request.put("src", avatarId);
                     Packet packet = ExtraRequest.buildRequest(avatarId, "withdraw", request.toString());
                     ConnectionManager.getInstance().sendPacket(packet);
                  } catch (DataException e) {
                     e.printStackTrace();
                  }

                  return true;
               }
            } else if (this.mode == 1) {
               if ("buylt".equals(event)) {
                  return true;
               }
            } else if (this.mode == 2) {
               if ("salelt".equals(event)) {
                  return true;
               }

               if ("delall".equals(event)) {
                  // With null, sendMailDelete sends every gId from the last loaded list.
                  this.sendMailDelete((String)null);
                  return true;
               }
            } else if (this.mode == 3 && "downlt".equals(event)) {
               return true;
            }

            // A sweep starts only in the bought and withdrawn tabs and only when the list is
            // non-empty. It shows the gauge, then takes its first step.
            if ((this.mode == 1 || this.mode == 3) && "getall".equals(event)) {
               if (this.mailCount > 0) {
                  this.mailMode = true;
                  this.refreshMyAuctionGauge(this.mailCount);
                  this.fetchPendingMail();
               } else {
                  Strings.showToast(Strings.get("STR_GETALL_INFO"));
               }

               handled = true;
            } else if ("seebt".equals(event)) {
               ViewNode model = (ViewNode)args[0];
               if (model != null) {
                  // The dialog type equals the tab mode, so mode 0 opens nothing but still ends
                  // dispatch here.
                  if (this.mode == 1) {
                     showMailDialog(model, 1);
                  } else if (this.mode == 2) {
                     showMailDialog(model, 2);
                  } else if (this.mode == 3) {
                     showMailDialog(model, 3);
                  }
               }

               handled = true;
            } else if ("item".equals(event)) {
               ViewNode model = (ViewNode)args[0];
               if (model != null) {
                  String type = model.getString("type");
                  if (type != null) {
                     String gId = model.getString("gId");

                     try {
                        if (type.equals("gear")) {
                           DataObject json = (DataObject)model.getValue("json");
                           if (json != null) {
                              EquipmentItem equipment = new EquipmentItem(json, gId);
                              CooldownArc.getInstance().showItemWithDiscard(equipment, false);
                           }
                        } else {
                           String itemId = model.getString("itemId");
                           if (itemId != null) {
                              CooldownArc.getInstance().showItemDetail(itemId);
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }

               handled = true;
            } else if ("return".equals(event)) {
               // Closes this view and opens the hall afresh, resetting its filters.
               myAuctionScene.removeFromParent();
               this.openAuction();
               handled = true;
            } else if ("closemyau".equals(event)) {
               myAuctionScene.removeFromParent();
               handled = true;
            }
         }
      }

      return handled;
   }

   /**
    * Toggles the hall. Opening it resets filters, sweep and loading, and defaults to the first
    * type. It also refreshes sell capacity and balance, then requests page 1.
    */
   public final void openAuction() {
      Widget auctionScene = ParkerGame.findScene("auct");
      if (auctionScene != null) {
         auctionScene.removeFromParent();
      } else {
         this.sellBagMax = computeSellBagMax();
         this.mailMode = false;
         this.loading = false;
         this.slotKey = "";
         this.classKey = "";
         this.qualityFilter = -1;
         this.levelFilter = -1;
         this.keyword = "";
         this.runeKey = "";
         this.firstOpen = true;
         this.itemType = itemTypes[0];
         this.itemCategory = itemCategories[0];
         ViewNode model = new ViewNode();
         int money = PlayerUnit.mainPlayer.getSuperMoney();
         ParkerGame.loadAndRegister("auct", model);
         model.setInt("super", money);
         this.setFilter(this.itemType);
         if (this.filterText != null) {
            model.setValue("filter", this.filterText);
         }

         this.requestAuctions(1);
      }
   }

   /**
    * mailMode follows getAll, so a single get ends any sweep. loading, which marks the mail for
    * deletion after its attachment arrives, is set only when an id is given.
    */
   private void requestMail(String mailGId, boolean deleteAfter, boolean getAll) {
      this.mailMode = getAll;
      this.loading = false;
      if (mailGId != null) {
         try {
            this.loading = deleteAfter;
            Packet packet = MailRequest.requestMailAttach(RiskSceneController.getInstance().getPlayerId(), mailGId, 0);
            ConnectionManager.getInstance().sendPacket(packet);
         } catch (Exception e) {
            AppLog.error(e.toString());
         }

      }
   }

   /**
    * A given id replaces the pending set; null reuses the gIds of the last loaded list. Nothing is
    * sent when the set is empty.
    */
   private void sendMailDelete(String mailGId) {
      if (this.pendingMailIds == null) {
         this.pendingMailIds = new Vector();
      }

      if (mailGId != null) {
         this.pendingMailIds.clear();
         this.pendingMailIds.add(mailGId);
      }

      try {
         int size = this.pendingMailIds.size();
         if (size > 0) {
            JsonArray ids = new JsonArray();

            for(int i = 0; i < size; ++i) {
               ids.add(this.pendingMailIds.elementAt(i));
            }

            Packet packet = MailRequest.requestDeleteMail(RiskSceneController.getInstance().getPlayerId(), "inbox", ids);
            ConnectionManager.getInstance().sendPacket(packet);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void requestAccountInfo() {
      try {
         String avatarId = RiskSceneController.getInstance().getPlayerId();
         DataObject request = new DataObject();
         request.put("src", avatarId);
         Packet packet = ExtraRequest.buildRequest(avatarId, "getAccountInfo", request.toString());
         ConnectionManager.getInstance().sendPacket(packet);
      } catch (DataException e) {
         e.printStackTrace();
      }

   }

   /**
    * Clears mailMode before redrawing the gauge, so refreshMyAuctionGauge removes it instead of
    * updating it. It does nothing outside a sweep.
    */
   private void resetMyAuctionState() {
      if (this.mailMode) {
         this.mailMode = false;
         this.pendingGet = -1;
         this.lastMailGId = null;
         this.refreshMyAuctionGauge(0);
         this.maxMailCount = -1;
      }

   }

   /**
    * Selects the first active cell of the "tablt" tab list, if there is one.
    */
   private static void scrollToTop(Widget scene) {
      FlowContainer tabs = (FlowContainer)scene.findByName("tablt");
      if (tabs != null) {
         ContainerCell first = (ContainerCell)tabs.firstActiveChild();
         if (first != null) {
            first.setSelected(true);
         }
      }

   }

   /**
    * Capacity comes from the VIP table's sellbagMax for the player's VIP level, with a floor of
    * 10. For example, 6 gives 10 and 15 gives 15; a missing row or an error counts as 0 and also
    * gives 10.
    */
   private static int computeSellBagMax() {
      int minimum = 10;
      int sellBag;

      try {
         int vipLevel = PlayerUnit.mainPlayer.getInt2("vipLevel");
         DataObject vipInfo = GearManager.getInstance().getVipInfo(vipLevel);
         if (vipInfo != null) {
            sellBag = vipInfo.getInt("sellbagMax");
         } else {
            sellBag = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
         sellBag = 0;
      }

      return sellBag >= 10 ? sellBag : minimum;
   }
}

package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.config.GearManager;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.core.service.RequestFactory;
import com.game.message.ResultCache;
import com.game.actor.PlayerUnit;
import com.game.util.GameUtils;
import com.cyvetra.data.DataException;
import com.cyvetra.data.DataObject;
import com.cyvetra.engine.core.SceneManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.util.Utils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CooldownArc implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker {
   public static final String[][] displayTags;
   public static boolean dzOpen;
   public static int alertMode;
   public static int displayMode;
   public static int guideStage;
   private String highlightedItemId;
   private String lastMessage;
   private Vector saleIds;
   private int totalPrice;
   public String displayName;
   public int loadCount;
   private String pendingId;
   public int bagSize;
   public boolean hasSelectedItem;
   private ContainerCell[] boxPanels;
   private boolean[] active;
   private Hashtable itemsById = new Hashtable();
   private int selectedIndex;
   private String equippedId;
   private long deadline;
   private int defaultSlot;
   private EquipmentItem selectedGear;
   private EquipmentItem dstItem;
   private boolean canAfford;
   private int fundsShortfall;
   private int superMoney;
   private int autoBuyFlag;
   private String dropItemId;
   private boolean autoBuy;
   private int actionMode;
   private boolean isSpecial;
   private boolean guideActive;
   private boolean deferUpdates;
   private boolean dialogFinished;
   private boolean showInitial;
   private boolean superMoneyOnB;
   private String selectedItemId;
   private final byte kind;

   // Dispatches a UI action to the handler of whichever scene is currently open.
   @Override
   public final boolean invoke(Object action, Object[] args) {
      boolean handled = false;
      if (SceneManager.findScene("risk") != null && action.equals("go")) {
         String target;
         if ((target = (String)args[0]).equals("jsui")) {
            Widget jsui;
            if ((jsui = SceneManager.findScene("jsui")) != null) {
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

      Widget itemMsg = SceneManager.findScene("itmsg");
      Widget itemMsg2 = SceneManager.findScene("itmsg2");
      Widget alert = SceneManager.findScene("alert");
      if (itemMsg != null || itemMsg2 != null || alert != null) {
         if ("pdai".equals(action)) {
            try {
               if (this.dropItemId != null) {
                  Packet packet = RequestFactory.requestEquip(RiskSceneController.getInstance().getServerId(), this.dropItemId);
                  ConnectionManager.getInstance().sendPacket(packet);
               }
            } catch (DataException e) {
               e.printStackTrace();
            }

            return true;
         }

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
            Layer layer = SceneManager.showScene("dzaui", node);
            this.setupItemView(layer, node);
            this.guideActive = true;
            Strings.bindTabs(layer, "iner", new String[]{"qhui", "xlui", "xwui"}, "dzlt");
            if (itemMsg != null) {
               itemMsg.removeFromParent();
            }

            return true;
         }

         if ("syon".equals(action)) {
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
                  if (bagItem.getQuality() > 4) {
                     String message = Strings.get("STR_SALE_CONFIRM");
                     String title = Strings.get("STR_SALE");
                     String[] buttons = new String[]{title, Strings.get("STR_CANCEL")};
                     Strings.showDialog(title, message, buttons, new String[]{"saleitem", "cancel"});
                  } else {
                     sellItem(this.dropItemId);
                  }
               }
            }

            return true;
         }

         if ("discard".equals(action)) {
            if (this.dropItemId != null) {
               BagItem bagItem;
               if ((bagItem = (BagItem)this.itemsById.get(this.dropItemId)) != null) {
                  if (bagItem.getQuality() > 4) {
                     String message = Strings.get("STR_DROP_CONFIRM");
                     String title = Strings.get("STR_DROP");
                     String[] buttons = new String[]{title, Strings.get("STR_CANCEL")};
                     Strings.showDialog(title, message, buttons, new String[]{"discardok", "cancel"});
                  } else {
                     discardItem();
                  }
               }
            }

            return true;
         }

         if ("discardok".equals(action)) {
            discardItem();
            return true;
         }

         if ("zshi".equals(action)) {
            return true;
         }

         if ("saleitem".equals(action)) {
            sellItem(this.dropItemId);
            return true;
         }

         if ("disboard".equals(action)) {
            if (this.equippedId != null) {
               try {
                  String serverId = RiskSceneController.getInstance().getServerId();
                  String itemId = this.equippedId;
                  DataObject params;
                  (params = new DataObject()).put("itemId", itemId);
                  Strings.setWaiting(true);
                  Packet packet = RequestFactory.buildRequest(serverId, "unequip", params.toString());
                  ConnectionManager.getInstance().sendPacket(packet);
               } catch (DataException e) {
                  e.printStackTrace();
               }
            }

            return true;
         }

         if ("plsy".equals(action)) {
            this.displayName = this.dropItemId;
            this.loadCount = ((BagItem)this.itemsById.get(this.dropItemId)).getStack();
            this.hasSelectedItem = true;
            this.openBatchPanel();
         }
      }

      Widget forge = SceneManager.findScene("dzaui");
      if (forge != null) {
         if ("left".equals(action)) {
            this.prevFilter();
            this.refreshEnhanceList(forge, true);
            return true;
         }

         if ("right".equals(action)) {
            this.nextFilter();
            this.refreshEnhanceList(forge, true);
            return true;
         }

         if ("jxqh".equals(action)) {
            if (this.isSpecial) {
               this.doForgeAction();
            } else {
               this.showBindPrompt();
            }

            return true;
         }

         if ("qrbd".equals(action)) {
            this.doForgeAction();
            return true;
         }

         if ("canbd".equals(action)) {
            return true;
         }

         if ("ybqh".equals(action)) {
            if (this.selectedGear != null) {
               this.requestEnhance(this.defaultSlot, this.selectedGear.getTag(), true);
            }

            return true;
         }

         if ("qhbt".equals(action)) {
            int index = Integer.parseInt((String)args[0]);
            this.defaultSlot = SLOT_IDS[index];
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
                     TextLabel costLabel = (TextLabel)forge.findChild("qhsl");
                     this.canAfford = true;
                     if (owned < cost) {
                        this.fundsShortfall = cost - owned;
                        this.canAfford = false;
                        costLabel.setColor(-65536);
                        this.updateEnhanceCost();
                     } else {
                        costLabel.setColor(-16711936);
                     }

                     Widget superMoneyWidget = forge.findChild("qhybbt");
                     boolean showSuperMoney = !this.canAfford;
                     superMoneyWidget.setVisible(showSuperMoney);
                     superMoneyWidget = forge.findChild("qhybsl");
                     showSuperMoney = !this.canAfford;
                     superMoneyWidget.setVisible(showSuperMoney);
                     if (!this.canAfford) {
                        ((TextLabel)forge.findChild("qhybsl")).setText(new StringBuilder(String.valueOf(this.superMoney)).append(Strings.get("STR_SUPERMONEY")).toString());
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
            GameUtils.showHelp(Strings.get("STR_QHJS"), "qhjs");
            return true;
         }

         if ("prsqh".equals(action)) {
            if (this.guideActive) {
               this.guideActive = false;
            } else {
               this.setupItemView(forge, forge.getListener());
               this.showLevelWarning();
            }

            this.actionMode = 0;
            return true;
         }

         if ("qhybbt".equals(action)) {
            this.showInitial = ((PaddedWidget)forge.findChild("qhybbt")).isSelected();
            return true;
         }
      }

      if (SceneManager.findScene("risk") != null) {
         if ("xlth".equals(action)) {
            if (this.pendingId != null) {
               this.submitRefine(this.pendingId, 0);
               this.pendingId = null;
            }

            return true;
         }

         if ("xlwc".equals(action)) {
            if (this.pendingId != null) {
               this.submitRefine(this.pendingId, 1);
               this.pendingId = null;
            }

            return true;
         }

         Widget forgeUi = SceneManager.findScene("dzaui");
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

            if ("prsxl".equals(action)) {
               this.actionMode = 1;
               ViewNode listener = forgeUi.getListener();
               if (forgeUi != null) {
                  forgeUi.setListener(listener == null ? new ViewNode() : listener);
                  if (this.superMoneyOnB) {
                     ((PaddedWidget)forgeUi.findChild("xlybbt")).setSelected(true);
                  }

                  this.autoBuyFlag = 0;
                  this.refreshForgeList(forgeUi, true, false);
               }

               return true;
            }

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
                  this.doForgeAction();
               } else {
                  this.showBindPrompt();
               }

               return true;
            }

            if ("wcxz".equals(action)) {
               if (this.lastMessage != null) {
                  this.submitRefine(this.lastMessage, 1);
               }

               return true;
            }

            if ("qrxl".equals(action)) {
               if (this.lastMessage != null) {
                  this.submitRefine(this.lastMessage, 0);
               }

               return true;
            }

            if ("closedz".equals(action)) {
               dzOpen = false;
               this.showLevelWarning();
               forgeUi.removeFromParent();
               return true;
            }

            if ("xljs".equals(action)) {
               GameUtils.showHelp(Strings.get("STR_XLJS"), "xljs");
               return true;
            }

            if ("xlybbt".equals(action)) {
               this.superMoneyOnB = ((PaddedWidget)forgeUi.findChild("xlybbt")).isSelected();
               return true;
            }

            if ("ybxl".equals(action)) {
               if (this.selectedGear != null) {
                  this.requestRefine(this.selectedGear.getTag(), true);
               }

               return true;
            }
         }
      }

      if (this.handleEvent2(action, args)) {
         return true;
      }

      Widget transfer = SceneManager.findScene("xwzyi");
      if (transfer != null) {
         if ("dstlt".equals(action)) {
            ViewNode node;
            if ((node = (ViewNode)args[0]) != null) {
               String icon = node.getString("icon");
               Widget dstButton = transfer.findChild("dstbt");
               this.dstItem = (EquipmentItem)node.getValue("itemGear");
               if (dstButton != null) {
                  node = dstButton.getListener();
                  if (node == null) {
                     node = new ViewNode();
                  }

                  node.addChild(dstButton, true);
                  node.setValue("icon", icon);
                  this.showGearOnButton(this.dstItem, dstButton);
               }
            }

            return true;
         }

         if ("slsrc".equals(action)) {
            if (this.selectedGear != null) {
               this.refreshGearSlot(this.selectedGear, false);
            }

            return true;
         }

         if ("sldst".equals(action)) {
            if (this.dstItem != null) {
               this.refreshGearSlot(this.dstItem, false);
            }

            return true;
         }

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

      if (SceneManager.findScene("alert") != null && "qrzf".equals(action)) {
         switch (alertMode) {
            case 1:
               try {
                  String serviceType = "AddBagMax" + ((this.bagSize - 30) / 5 + 1);
                  String goodsId = GameUtils.findGoodsId(serviceType);
                  if (goodsId != null && ResultCache.hasResult(goodsId)) {
                     int payment = GameUtils.selectPayment(GameUtils.findPriceType(serviceType), ResultCache.getGoodsPrice(goodsId));
                     String serverId = RiskSceneController.getInstance().getServerId();
                     boolean bound = payment == 1;
                     DataObject params = new DataObject();
                     params.put("bound", bound);
                     params.put("serviceType", serviceType);
                     Strings.setWaiting(true);
                     Packet packet = RequestFactory.buildRequest(serverId, "addBagMax", params.toString());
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

      if (SceneManager.findScene("twui") != null && "zlbt".equals(action)) {
         switch (Integer.parseInt((String)args[0])) {
            case 0:
            case 3:
               MarriageManager.getInstance().requestInstanceGroups();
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

      if (SceneManager.findScene("obox") != null) {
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
      if ((batchPanel = SceneManager.findScene("plui")) != null && "cgaug".equals(action)) {
         this.hasSelectedItem = false;
         this.displayName = null;
         batchPanel.removeFromParent();
         return true;
      }

      Widget saleDialog;
      if ((saleDialog = SceneManager.findScene("yjcs")) != null) {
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
               updateSaleTotal(this.totalPrice, saleDialog);
            }

            return true;
         }

         if ("sale".equals(action)) {
            saleDialog.removeFromParent();
            int count = this.saleIds.size();

            for (int i = 0; i < count; ++i) {
               String goodsId;
               if ((goodsId = (String)this.saleIds.elementAt(i)) != null) {
                  sellItem(goodsId);
               }
            }

            return true;
         }

         if ("closebag".equals(action)) {
            saleDialog.removeFromParent();
         }
      }

      if (SceneManager.findScene("dzzy") != null && "guidedz".equals(action)) {
         this.openForge(0, true);
         return true;
      } else if (SceneManager.findScene("lbzy") != null && "open".equals(action)) {
         this.useItem(this.highlightedItemId);
         return true;
      } else if (SceneManager.findScene("bbzy") != null && "bbzybt".equals(action)) {
         this.refreshEquipPanel();
         return true;
      } else if (SceneManager.findScene("xjzy") != null && "xjzybt".equals(action)) {
         this.refreshEquipPanel();
         return true;
      } else {
         return this.handleNameEvent(action, args);
      }
   }

   // Once the deadline has passed, sends a use request for the first matching bag item.
   public final void notifyExpired() {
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
                  itemId = bagItem.getItemId();
                  break;
               }
            }

            if (itemId != null) {
               String serverId = RiskSceneController.getInstance().getServerId();
               Packet packet = RequestFactory.requestUseItem(serverId, serverId, itemId);
               ConnectionManager.getInstance().sendPacket(packet);
            }
         } catch (DataException e) {
            e.printStackTrace();
         }
      }

   }

   public final void setBagSize2(int newSize) {
      for (int slot = this.bagSize; slot < newSize; ++slot) {
         if (this.boxPanels[slot] != null) {
            this.clearBoxPanel(null, slot, null);
         }
      }

      this.bagSize = newSize;
   }

   public final void setEquippedId(String equippedId) {
      displayMode = 1;
      this.equippedId = equippedId;
   }
}

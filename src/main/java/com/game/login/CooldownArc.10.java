package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.item.BagItem;
import com.game.item.EquipmentItem;
import com.game.config.GearManager;
import com.game.message.ItemRequest;
import com.game.actor.PlayerUnit;
import com.cyvetra.c.DataException;
import com.cyvetra.c.DataObject;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.TextWidget;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CooldownArc implements PacketHandler, ActivityListener, PacketFilter, PacketListener, Invoker {
   public static boolean dzOpen = false;
   private Hashtable itemsById = new Hashtable();
   private long deadline;
   private boolean bagFull;
   private Vector saleIds;
   private int totalPrice;
   private String dropItemId;
   private String highlightedItemId;
   public int bagSize = 0;
   public Hashtable itemTable;
   public static int displayMode = 0;
   public static final String[][] displayTags;
   public static final int[] emptyIntArray;

   @Override
   public final boolean accepts(Packet packet) {
      try {
         String command = packet.getCommand();
         return "unequip".equals(command) || "itemUpdate".equals(command) || "itemCreated".equals(command) || "itemDestroy".equals(command) || "useItem".equals(command) || "unequip".equals(command) || "equip".equals(command) || "moveItem".equals(command) || "trimItems".equals(command) || "ItemInt".equals(command) || "moveItemToPosition".equals(command) || "refine".equals(command) || "chooseQualityProp".equals(command) || "runestoneLevelUp".equals(command) || "getOneGoods".equals(command) || "runestoneTransfer".equals(command) || "openBoxFinished".equals(command) || "getFromTMPAll".equals(command);
      } catch (DataException e) {
         e.printStackTrace();
      }
      return false;
   }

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

   public final void expireTimeout(String itemKey) {
      long now = System.currentTimeMillis();
      if (this.deadline != 0L && now > this.deadline) {
         this.deadline = 0L;
         if (itemKey != null) {
            try {
               String serverId = RiskSceneController.getInstance().getServerId();
               Packet request = ItemRequest.requestUseItem(serverId, serverId, itemKey);
               ConnectionManager.getInstance().sendPacket(request);
            } catch (DataException e) {
               e.printStackTrace();
            }
         }
      }
   }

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

   public final void setLastAction(String actionItemId) {
      displayMode = 2;
      this.dropItemId = actionItemId;
   }

   public final String getItemCode(String key) {
      if (key == null) {
         return null;
      }
      BagItem item = (BagItem)this.itemsById.get(key);
      return item != null ? item.getItemId() : null;
   }

   public final Hashtable getItems() {
      return this.itemsById;
   }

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
         EquipmentItem item = this.findGearItem(PRIMARY_SLOTS[slot]);
         if (item == null) {
            return 0;
         }

         int level = item.getRunestoneTier();
         if (level == 0) {
            return 0;
         }

         if (minLevel != 0 && minLevel <= level) {
            level = minLevel;
         }

         minLevel = level;
      }

      for(int slot = 0; slot < 6; ++slot) {
         EquipmentItem item = this.findGearItem(SECONDARY_SLOTS[slot]);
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
               scene = ParkerGame.showGroup("dzzy", (Widget)null);
            }

            if (scene != null) {
               setLabelText(scene.findByName("guide0"), Strings.get("STR_CLICK_FORGE"));
               dzOpen = true;
            }
         }
      }

   }

   public final void sellEquipment() {
      Screen riskScene = RiskSceneController.getInstance().ensureRiskScene();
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
         Layer saleLayer = ParkerGame.loadScreen("yjcs", (Widget)null);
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
                     ContainerCell cell = (ContainerCell)list.addChild(node);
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
               Strings.showTip(Strings.get("STR_NO_EQUIP_SALE"), 1000);
            }
         }
      }

   }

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

      Screen riskScene = RiskSceneController.getInstance().ensureRiskScene();
      if (riskScene != null) {
         Widget fullMark = riskScene.findByName("full");
         if (fullMark != null) {
            fullMark.setVisible(this.bagFull);
         }
      }

   }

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
                        scene = ParkerGame.showGroup("lbzy", (Widget)null);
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

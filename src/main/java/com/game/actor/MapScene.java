/*
 * Runs one map scene of the game: it keeps the actors on the board, draws the board and a minimap,
 * turns touches into movement and targeting, and runs periodic jobs. Actors enter through addActor
 * and leave through removeActor; both calls update the ActorManager and the per-kind lists
 * (monsters, players, npcs, collections, service NPCs, idle actors) that hit-testing and drawing
 * read. setLayer draws layer 1 (board, effects, chat bars, target panel) and layer 6 (minimap),
 * while execute runs jobs 1, 5 and 4098 on the TaskWorker; job 1 and layer 1 both lock on this
 * instance, and activeEffects is also guarded by effectLock. initBoard must run before the init
 * and add methods, initCamera before any walk, and start schedules the jobs that lockInput or
 * releaseEffects later end, with destroy tearing everything down.
 */
package com.game.actor;

import android.graphics.Point;

import com.game.core.ChatApi;
import com.game.core.Strings;
import com.game.core.actor.data.MapData;
import com.game.base.GameEntity;
import com.game.base.TeamEntity;
import com.game.config.GearManager;
import com.game.login.ActivityListener;
import com.game.login.CooldownArc;
import com.game.login.FriendManager;
import com.game.login.MarriageManager;
import com.game.login.Navigator;
import com.game.login.RiskSceneController;
import com.game.login.SpellBar;
import com.game.login.TaskManager;
import com.game.message.InstanceRequest;
import com.game.message.MonsterRequest;
import com.game.message.TeleportRequest;
import com.game.storage.SettingsStore;
import com.game.util.GameUtils;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.callback.InputListener;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.data.ActionModel;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.data.BaseModel;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.engine.scene.ElementProps;
import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MapScene implements ChatApi, ActivityListener, InputListener, Task {
   /**
    * Once true, execute stops looking for a nearby service NPC; this class sets it when it sends
    * the operate request and never clears it.
    */
   public static boolean operateRequestSent;
   /**
    * Set by addActor when a service NPC arrives, or through setServiceNpcAdded; execute needs it
    * together with serviceNpcTapped before it sends an operate request.
    */
   public static boolean serviceNpcAdded;
   /**
    * Set when a tap lands on a service NPC in handleTapAt, and cleared in execute once the operate
    * request for a nearby service NPC has gone out.
    */
   public static boolean serviceNpcTapped;
   /**
    * Shared scene used by walkToTarget, setupRiskPanel and loadTeamMarkers; this class reads it
    * but does not assign it.
    */
   public static MapScene instance;
   /**
    * Actor whose target panels layer 1 attaches and shows; null hides them.
    */
   public Actor focusActor;
   /**
    * DataObjects holding tile coordinates "x"/"y" and a "name"; setupMarkers multiplies the
    * coordinates by the tile size, and loadTeamMarkers sends the names while in an instance.
    */
   public ArrayList mobPoints;
   /**
    * DataObjects with tile "x"/"y" that the minimap draws as points, only while
    * MarriageManager.inInstance is true.
    */
   public ArrayList teamPoints;
   public String[] trackedNames;
   public AnimationModel mapEffect;
   private SceneMap board;
   private boolean stopped;
   /**
    * Marker actor placed on the tile the player walks to; its visibility is the only thing
    * setCameraFollow changes. It is created by initCamera, so walks before that call have no
    * marker to move.
    */
   private PathNode targetMarker;
   /**
    * Monster that last received idle chatter, so the next idle pick skips it.
    */
   private Monster lastIdleMonster;
   /**
    * Start time for both the pending-monster delay and the 30-second window that clears
    * lastPendingMonster; set by resetPlayTimer.
    */
   private long monsterTimerStart;
   public MapData mapData;
   /**
    * World-pixel target of the last walkToTile or loadTargetPoint; layer 6 shows it divided by 100
    * in the map window.
    */
   private int targetX;
   private int targetY;
   private TextureRef mapTexture;
   private TextureRef pointIcon0;
   TextureRef pointIcon2;
   TextureRef pointIcon1;
   TextureRef pointIcon3;
   private TextureRef pointIcon4;
   TextureRef teleIcon;
   TextureRef pointIcon6;
   /**
    * Screen position of the minimap's top-left corner; scrollMap keeps it at or below zero so the
    * map never leaves a gap at its top or left edge, except when the map is smaller than the
    * screen.
    */
   float mapOffsetX;
   float mapOffsetY;
   private int screenWidth;
   private int screenHeight;
   /**
    * False until the first layer-6 frame after a map texture loads; that frame measures the
    * texture and centres the view on the player.
    */
   private boolean mapSizeReady;
   private TextureRef blackTexture;
   private BaseModel npcTexture;
   /**
    * The first playerLimitScreen entries of players are enabled for display and the rest are
    * disabled; playerMaxScreen caps how many players the list holds. Both stay 0 until
    * loadPlayerLimit runs, so until then insertPlayer adds only to an empty list.
    */
   private int playerLimitScreen;
   private int playerMaxScreen;
   /**
    * Delay in milliseconds after monsterTimerStart before pendingMonster gets its attack chatter.
    */
   private int pendingMonsterDelay;
   private Monster pendingMonster;
   private Monster lastPendingMonster;
   /**
    * True for 50 seconds after a teleport request, which stops job 1 from sending another.
    */
   private boolean teleportSent;
   /**
    * World point of the last action 20 on layer 1, used by action 23 to measure the distance
    * moved.
    */
   private int touchDownX;
   private int touchDownY;
   /**
    * World point of the last action 21 that was not a hit; the next action 21 within 300 ms and 45
    * px of it counts as a repeat.
    */
   private int lastClickX;
   private int lastClickY;
   private ReflowText iconA;
   private ReflowText iconC;
   private ReflowText iconB;
   /**
    * Minimap markers for teleports, NPCs and type-7 board points, rebuilt by setupMarkers.
    */
   private Vector mapMarkers;
   /**
    * Minimap markers for other team members, rebuilt by loadTeamMarkers.
    */
   private Vector teamMarkers;
   /**
    * Last layer-6 pointer position, so action 22 can scroll by the change since the previous
    * event.
    */
   private int dragX;
   private int dragY;
   /**
    * Pixel size of the minimap texture, measured on the first layer-6 frame after loading.
    */
   private int mapWidth;
   private int mapHeight;
   /**
    * Window for treating a second action 21 as a repeat; onInput writes the same 300 and 45 as
    * literals.
    */
   public final int doubleTapTime;
   public final int doubleTapDistance;
   /**
    * ActionModels loaded by the preload methods and released by releaseEffects.
    */
   public ArrayList spellEffectModels;
   private boolean spellEffectsLoaded;
   private Object effectLock;
   /**
    * Effects currently updated by job 1 and drawn by layer 1; finished ones move to effectPool for
    * playEffect to reuse.
    */
   public Vector activeEffects;
   public Vector effectPool;
   /**
    * Chasers on the board; job 1 moves arrived ones into flyingPool, which pollFlyingObject hands
    * out again.
    */
   public ArrayList flyingObjects;
   public ArrayList flyingPool;
   /**
    * Board triggers that handleTapAt tests first; removeTriggerByName moves one into triggerPool
    * for pollTrigger.
    */
   public ArrayList boardTriggers;
   public ArrayList triggerPool;
   public ArrayList parcels;
   /**
    * Time of the last idle chatter; job 1 fires the next one once more than idleInterval seconds
    * have passed.
    */
   private long lastIdleTime;
   private int idleInterval;
   private long teleportTime;
   /**
    * Canvas offsets applied one per frame while shaking; the last entry is {0, 0}.
    */
   public final int[][] shakeOffsets;
   public boolean shaking;
   public int shakeIndex;
   public int savedOffsetX;
   public int savedOffsetY;
   private long touchDownTime;
   private long lastClickTime;
   /**
    * Snapped drag direction in degrees, or -1 when no drag direction is set; moveToEdge reads it.
    */
   private float dragAngle;
   /**
    * World x sampled at the last direction change; moveToEdge takes it as the x for diagonal
    * moves.
    */
   private int edgeTargetX;
   /**
    * Time at which job 5 runs the delayed moveToEdge, or -1 when none is pending.
    */
   private long edgeMoveAt;
   private long edgeMoveStart;
   private final int minimapScaleX;
   private final int minimapScaleY;
   /**
    * Pack region names read by loadMapBackground into pointIcon0, pointIcon2, pointIcon1,
    * pointIcon3, pointIcon4 and pointIcon6, in that order.
    */
   private final String[] pointIconNames;
   private RiskSceneController sceneInfo;
   public ActorManager actorManager;
   public ArrayList monsters;
   public Vector players;
   public ArrayList npcs;
   public ArrayList collections;
   public ArrayList monsterModels;
   public ArrayList serviceNpcs;
   public ArrayList idleActors;

   /**
    * Sets every list and timer to a usable empty state; the board, textures, marker and player
    * limits are left for the init methods.
    */
   public MapScene(RiskSceneController sceneInfo) {
      this.doubleTapTime = 300;
      this.doubleTapDistance = 45;
      this.spellEffectModels = new ArrayList();
      this.spellEffectsLoaded = false;
      this.effectLock = new Object();
      this.activeEffects = new Vector();
      this.effectPool = new Vector();
      this.flyingObjects = new ArrayList();
      this.flyingPool = new ArrayList();
      this.boardTriggers = new ArrayList();
      this.triggerPool = new ArrayList();
      this.parcels = new ArrayList();
      this.lastIdleTime = System.currentTimeMillis();
      this.idleInterval = 20;
      this.teleportTime = System.currentTimeMillis();
      this.shakeOffsets = new int[][]{{-5, -5}, {5, 5}, {5, -5}, {-5, 5}, new int[2]};
      this.shaking = false;
      this.shakeIndex = 0;
      this.savedOffsetX = 0;
      this.savedOffsetY = 0;
      this.touchDownTime = 0L;
      this.lastClickTime = 0L;
      this.dragAngle = -1.0F;
      this.edgeTargetX = -1;
      this.edgeMoveAt = -1L;
      this.edgeMoveStart = -1L;
      this.minimapScaleX = 5;
      this.minimapScaleY = 5;
      this.pointIconNames = new String[]{"point_0", "point_2", "point_1", "point_3", "point_4", "point_6"};
      this.sceneInfo = sceneInfo;
      this.actorManager = ActorManager.getInstance();
      this.monsters = new ArrayList();
      this.players = new Vector();
      this.npcs = new ArrayList();
      this.collections = new ArrayList();
      this.monsterModels = new ArrayList();
      this.serviceNpcs = new ArrayList();
      this.idleActors = new ArrayList();
   }

   /**
    * Fallback limits used when the player-limit config is missing or its default values are not
    * positive: 10 enabled on screen, 30 held at most.
    */
   private void resetPlayerLimit() {
      this.playerLimitScreen = 10;
      this.playerMaxScreen = 30;
   }

   /**
    * Sends the main player along a route in move mode 3 from one world point to another; onInput
    * uses it for repeated action 21 and for quick long action 23. The switch reads the auto-player
    * mode after stop(true) has run and then cancels teleport or gathering to match.
    */
   private static void walkRoute(int fromX, int fromY, int toX, int toY) {
      PlayerUnit player = PlayerUnit.mainPlayer;
      if (player != null && player.isActive()) {
         player.setState(1);
         player.setMoveMode(3);
         player.cancelMove();
         player.setOwner((BaseUnit)null);
         player.moveWithOffset(fromX, fromY, toX, toY);
         player.startMoving();
         player.startWaiting();
         AutoPlayer.getInstance().stop(true);
         switch(AutoPlayer.getInstance().getMode()) {
         case 1:
            AutoPlayer.getInstance().stop(true);
            break;
         case 2:
            AutoPlayer.getInstance().cancelTeleport();
            break;
         case 3:
            AutoPlayer.getInstance().stopGathering();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Moves the minimap view by (dx, dy), first centring it on the player when center is set and
    * the board exists, then clamping it. Example with a 800x480 screen, a 1200x900 map and the
    * player at (3000, 1000): x = 400 - 600 = -200, y = 240 - 200 = 40, which is clamped to 0.
    * Without a loaded map texture nothing changes.
    */
   private void scrollMap(int dx, int dy, boolean center) {
      if (this.mapTexture != null && this.mapTexture.getRegion() != null) {
         if (center && this.board != null) {
            float playerX = PlayerUnit.mainPlayer.getPosX();
            float playerY = PlayerUnit.mainPlayer.getPosY();
            // Board coordinates are divided by 5 to reach minimap pixels; a zero screen size uses
            // fixed offsets instead.
            this.mapOffsetX = this.screenWidth == 0 ? 370.0F : this.screenWidth / 2 - playerX / 5.0F;
            this.mapOffsetY = this.screenHeight == 0 ? 300.0F : this.screenHeight / 2 - playerY / 5.0F;
         }

         this.mapOffsetX += (float)dx;
         this.mapOffsetY += (float)dy;
         if (this.mapOffsetX > 0.0F) {
            this.mapOffsetX = 0.0F;
         }

         if (this.mapOffsetY > 0.0F) {
            this.mapOffsetY = 0.0F;
         }

         // The lower bound keeps the map's right and bottom edges on screen: with a 1200 px map on
         // an 800 px screen the offset cannot go below -400.
         if (this.mapOffsetX < -(this.mapWidth - this.screenWidth)) {
            this.mapOffsetX = -(this.mapWidth - this.screenWidth);
         }

         if (this.mapOffsetY < -(this.mapHeight - this.screenHeight)) {
            this.mapOffsetY = -(this.mapHeight - this.screenHeight);
         }

         // A map smaller than the screen is centred instead: a 600 px map on an 800 px screen gets
         // offset 100, overriding the earlier clamps.
         if (this.mapWidth < this.screenWidth) {
            this.mapOffsetX = this.screenWidth - this.mapWidth >> 1;
         }

         if (this.mapHeight < this.screenHeight) {
            this.mapOffsetY = this.screenHeight - this.mapHeight >> 1;
         }
      }
   }

   /**
    * Sends the main player straight toward a world point in move mode 2. Under auto-play mode 1
    * the last step time is refreshed only on the switch into mode 2, and auto-play mode 2 is
    * dropped to -1.
    */
   private static void moveToPoint(Point point) {
      if (PlayerUnit.mainPlayer != null && PlayerUnit.mainPlayer.isActive()) {
         if (AutoPlayer.getInstance().getMode() == 1 && PlayerUnit.mainPlayer.getMoveMode() != 2) {
            PlayerUnit.mainPlayer.setLastStepTime(System.currentTimeMillis());
         }

         PlayerUnit.mainPlayer.setMoveMode(2);
         PlayerUnit.mainPlayer.moveToward(point.x, point.y);
         PlayerUnit.mainPlayer.setOwner((BaseUnit)null);
         PlayerUnit.mainPlayer.startMoving();
         PlayerUnit.mainPlayer.startWaiting();
         if (AutoPlayer.getInstance().getMode() == 2) {
            AutoPlayer.getInstance().setMode(-1);
         }

         AutoPlayer.getInstance().cancelTeleport();
         AutoPlayer.getInstance().stopGathering();
      }
   }

   // Keeps the visible players ordered by priority: partner, owner, hostile, name colour, team, friend, family, then rank.
   private void insertPlayer(PlayerUnit player) {
      // Null, duplicate and over-capacity players are ignored; a player arriving at a full list
      // (size at playerMaxScreen) is not added at all.
      if (player != null && this.players != null && !this.players.contains(player)) {
         if (!this.players.isEmpty()) {
            int size = this.players.size();
            if (size >= this.playerMaxScreen) {
               return;
            }

            boolean inserted = false;
            // Each pass also sets the enabled flag of the element at that index, so the first
            // playerLimitScreen entries end up enabled.
            for(int index = 0; index < size; ++index) {
               PlayerUnit other = (PlayerUnit)this.players.elementAt(index);
               if (index < this.playerLimitScreen) {
                  other.setEnabled2(true);
               } else {
                  other.setEnabled2(false);
               }

               // before is true when the new player belongs ahead of other; the first index where
               // that happens is where the player is inserted, and later passes only refresh
               // flags.
               boolean before;
               ranked: {
                  if (other == null) {
                     before = true;
                  } else if (player != null) {
                     // The main player always goes ahead, and no one goes ahead of the main
                     // player; with those settled, a lower getRank value wins ties at each later
                     // tier.
                     if (player == PlayerUnit.mainPlayer) {
                        before = true;
                     } else if (other != PlayerUnit.mainPlayer) {
                        // Tier one: the spouse id from MarriageManager; the spouse goes ahead of
                        // anyone, and no one goes ahead of the spouse.
                        String partnerId = MarriageManager.getInstance().getSpouseId();
                        if (!Utils.isNullOrEmpty(partnerId)) {
                           if (partnerId.equals(player.getGId())) {
                              before = true;
                              break ranked;
                           }

                           if (partnerId.equals(other.getGId())) {
                              before = false;
                              break ranked;
                           }
                        }

                        // Tier two: the player the main player currently has as owner.
                        if (PlayerUnit.mainPlayer.getOwner() != null) {
                           if (PlayerUnit.mainPlayer.getOwner().getGId().equals(player.getGId())) {
                              before = true;
                              break ranked;
                           }

                           if (PlayerUnit.mainPlayer.getOwner().getGId().equals(other.getGId())) {
                              before = false;
                              break ranked;
                           }
                        }

                        // Tier three: hostiles go first; both hostile compares rank; other hostile
                        // and player not puts player after.
                        boolean playerHostile = FriendManager.getInstance().isHostile(player.getGId());
                        boolean otherHostile = FriendManager.getInstance().isHostile(other.getGId());
                        if (playerHostile && !otherHostile) {
                           before = true;
                        } else if (playerHostile || !otherHostile) {
                           if (playerHostile && otherHostile) {
                              before = player.getRank() < other.getRank();
                           } else {
                              // Tiers four and five compare name colours: red ahead of non-red,
                              // then orange ahead of non-orange, ranking by rank when both share
                              // the colour.
                              com.badlogic.gdx.graphics.Color playerColor = player.getNameColor();
                              com.badlogic.gdx.graphics.Color otherColor = other.getNameColor();
                              if (playerColor.equals(PlayerUnit.redColor) && !otherColor.equals(PlayerUnit.redColor)) {
                                 before = true;
                              } else if (playerColor.equals(PlayerUnit.redColor) || !otherColor.equals(PlayerUnit.redColor)) {
                                 if (playerColor.equals(PlayerUnit.redColor) && otherColor.equals(PlayerUnit.redColor)) {
                                    before = player.getRank() < other.getRank();
                                 } else if (playerColor.equals(PlayerUnit.orangeColor) && !otherColor.equals(PlayerUnit.orangeColor)) {
                                    before = true;
                                 } else if (playerColor.equals(PlayerUnit.orangeColor) || !otherColor.equals(PlayerUnit.orangeColor)) {
                                    if (playerColor.equals(PlayerUnit.orangeColor) && otherColor.equals(PlayerUnit.orangeColor)) {
                                       before = player.getRank() < other.getRank();
                                    } else {
                                       // Tier six: members of the current team go ahead of
                                       // non-members; with no team the check falls through to
                                       // friends.
                                       TeamEntity team = TaskManager.getInstance().getTeam();
                                       if (team != null) {
                                          boolean playerInTeam = team.hasMember(player.getGId());
                                          boolean otherInTeam = team.hasMember(other.getGId());
                                          if (playerInTeam && !otherInTeam) {
                                             before = true;
                                             break ranked;
                                          }

                                          if (!playerInTeam && otherInTeam) {
                                             before = false;
                                             break ranked;
                                          }

                                          if (playerInTeam && otherInTeam) {
                                             before = player.getRank() < other.getRank();
                                             break ranked;
                                          }
                                       }

                                       // Tier seven: friends ahead of non-friends, both friends by
                                       // rank.
                                       boolean playerFriend = FriendManager.getInstance().hasFriend(player.getGId());
                                       boolean otherFriend = FriendManager.getInstance().hasFriend(other.getGId());
                                       if (playerFriend && !otherFriend) {
                                          before = true;
                                       } else if (playerFriend || !otherFriend) {
                                          if (playerFriend && otherFriend) {
                                             before = player.getRank() < other.getRank();
                                          } else {
                                             // Tier eight: players sharing the main player's
                                             // family id go ahead; when neither side qualifies, or
                                             // the main player has no family, rank alone decides.
                                             String familyId = PlayerUnit.mainPlayer.getText("familyId");
                                             if (!Utils.isNullOrEmpty(familyId)) {
                                                String playerFamily = player.getText("familyId");
                                                String otherFamily = other.getText("familyId");
                                                if (!Utils.isNullOrEmpty(playerFamily) && familyId.equals(playerFamily)
                                                      && (Utils.isNullOrEmpty(otherFamily) || !familyId.equals(otherFamily))) {
                                                   before = true;
                                                   break ranked;
                                                }

                                                if (!Utils.isNullOrEmpty(otherFamily) && familyId.equals(otherFamily)
                                                      && (Utils.isNullOrEmpty(playerFamily) || !familyId.equals(playerFamily))) {
                                                   before = false;
                                                   break ranked;
                                                }

                                                if (!Utils.isNullOrEmpty(playerFamily) && !Utils.isNullOrEmpty(otherFamily)
                                                      && familyId.equals(playerFamily) && familyId.equals(otherFamily)) {
                                                   before = player.getRank() < other.getRank();
                                                   break ranked;
                                                }
                                             }

                                             before = player.getRank() < other.getRank();
                                          }
                                       } else {
                                          before = false;
                                       }
                                    }
                                 } else {
                                    before = false;
                                 }
                              } else {
                                 before = false;
                              }
                           }
                        } else {
                           before = false;
                        }
                     } else {
                        before = false;
                     }
                  } else {
                     before = false;
                  }
               }

               // A player inserted at or past playerLimitScreen is disabled at once, since the
               // loop has already passed its slot.
               if (before && !inserted) {
                  if (index >= this.playerLimitScreen) {
                     player.setEnabled2(false);
                  }

                  this.players.insertElementAt(player, index);
                  inserted = true;
               }
            }

            if (inserted) {
               return;
            }

            // Appended players beyond the enabled count start disabled.
            if (this.players.size() >= this.playerLimitScreen) {
               player.setEnabled2(false);
            }
         }

         this.players.addElement(player);
      }
   }

   /**
    * Collects the "name" of each DataObject and requests those monsters for the main player; an
    * unreadable name leaves a null slot and the request still goes out. Null or empty lists send
    * nothing.
    */
   public static void sendTeamNames(ArrayList list) {
      if (list != null && list.size() > 0) {
         String[] names = new String[list.size()];

         for(int i = 0; i < list.size(); ++i) {
            DataObject item = (DataObject)list.get(i);

            try {
               names[i] = item.getString("name");
            } catch (DataException e) {
               e.printStackTrace();
            }
         }

         ConnectionManager.getInstance().sendPacket(MonsterRequest.requestMonsters(PlayerUnit.mainPlayer.getGId(), names));
      }
   }

   /**
    * Sends the given names only while in an instance.
    */
   public static void sendNameArray(String[] names) {
      if (MarriageManager.inInstance && names != null) {
         ConnectionManager.getInstance().sendPacket(MonsterRequest.requestMonsters(PlayerUnit.mainPlayer.getGId(), names));
      }
   }

   public static void setServiceNpcAdded(boolean added) {
      serviceNpcAdded = added;
   }

   /**
    * Hit-tests a world point against board triggers, monsters, NPCs, players, collections, idle
    * actors and service NPCs in that order, acting on the first hit. Returns true only for an
    * actor hit; with an inactive main player it returns false at once. A trigger hit resets it and
    * stops teleport and gathering, but the search goes on and the result stays false, so callers
    * still walk there.
    */
   private boolean handleTapAt(int x, int y) {
      boolean handled = false;
      if (PlayerUnit.mainPlayer.isActive()) {
         // Bounds is refilled from each candidate and holds its hit box relative to the actor's
         // position.
         Bounds bounds = new Bounds();
         if (this.boardTriggers != null && this.boardTriggers.size() > 0) {
            for(int i = 0; i < this.boardTriggers.size(); ++i) {
               ItemRollTask trigger = (ItemRollTask)this.boardTriggers.get(i);
               if (Utils.inRect(x, y, (int)(trigger.worldX + trigger.getTop()), (int)(trigger.worldY + trigger.getLeft()), trigger.getBottom() - trigger.getTop(), trigger.getRight() - trigger.getLeft())) {
                  try {
                     trigger.reset();
                     AutoPlayer.getInstance().cancelTeleport();
                     AutoPlayer.getInstance().stopGathering();
                     break;
                  } catch (Exception e) {
                     e.printStackTrace();
                     AppLog.logException(this, e);
                     break;
                  }
               }
            }
         }

         // Only active monsters count; the tap becomes an attack in mode 2 and turns on
         // auto-select.
         for(int i = 0; i < this.monsters.size(); ++i) {
            Monster monster = (Monster)this.monsters.get(i);
            if (monster != null) {
               bounds.setFromTarget(monster);
               if (Utils.inRect(x, y, (int)(monster.getPosX() + bounds.x), (int)(monster.getPosY() + bounds.y), bounds.width, bounds.height) && monster.isActive()) {
                  this.clearFocusSelection();
                  monster.setEffectActive(true);
                  PlayerUnit.mainPlayer.attackTarget(monster, 2);
                  PlayerUnit.mainPlayer.cancelMove();
                  AutoPlayer.getInstance().cancelTeleport();
                  AutoPlayer.getInstance().stopGathering();
                  TaskManager.getInstance().setAutoSelect(true);
                  return true;
               }
            }
         }

         // NPCs are approached through attackTarget and also become the auto-player target.
         for(int i = 0; i < this.npcs.size(); ++i) {
            Npc npc = (Npc)this.npcs.get(i);
            if (npc != null) {
               bounds.setFromTarget(npc);
               if (Utils.inRect(x, y, (int)(npc.getPosX() + bounds.x), (int)(npc.getPosY() + bounds.y), bounds.width, bounds.height)) {
                  this.clearFocusSelection();
                  npc.setEffectActive(true);
                  PlayerUnit.mainPlayer.attackTarget(npc);
                  PlayerUnit.mainPlayer.cancelMove();
                  AutoPlayer.getInstance().setTarget(npc);
                  AutoPlayer.getInstance().cancelTeleport();
                  AutoPlayer.getInstance().stopGathering();
                  TaskManager.getInstance().setAutoSelect(true);
                  return true;
               }
            }
         }

         // A hit on the main player or an inactive player still returns true, so the tap is used
         // up without any action.
         for(int i = 0; i < this.players.size(); ++i) {
            PlayerUnit player = (PlayerUnit)this.players.elementAt(i);
            if (player != null) {
               bounds.setFromTarget(player);
               if (Utils.inRect(x, y, (int)(player.getPosX() + bounds.x), (int)(player.getPosY() + bounds.y), bounds.width, bounds.height)
                     && player instanceof PlayerUnit) {
                  if (player != PlayerUnit.mainPlayer && player.isActive()) {
                     this.clearFocusSelection();
                     player.setEffectActive(true);
                     PlayerUnit.mainPlayer.attackTarget(player, 2);
                     PlayerUnit.mainPlayer.cancelMove();
                     AutoPlayer.getInstance().cancelTeleport();
                     AutoPlayer.getInstance().stopGathering();
                     TaskManager.getInstance().setAutoSelect(true);
                  }

                  return true;
               }
            }
         }

         // Collections count only once isFinished is true, and idle actors only once isEffectDone
         // is true.
         for(int i = 0; i < this.collections.size(); ++i) {
            CollectEffect collection = (CollectEffect)this.collections.get(i);
            if (collection != null && collection.isFinished()) {
               bounds.setFromTarget(collection);
               if (Utils.inRect(x, y, (int)(collection.getPosX() + bounds.x), (int)(collection.getPosY() + bounds.y), bounds.width, bounds.height)) {
                  this.clearFocusSelection();
                  collection.setEffectActive(true);
                  PlayerUnit.mainPlayer.attackTarget(collection);
                  PlayerUnit.mainPlayer.cancelMove();
                  AutoPlayer.getInstance().setTarget(collection);
                  AutoPlayer.getInstance().cancelTeleport();
                  TaskManager.getInstance().setAutoSelect(true);
                  return true;
               }
            }
         }

         for(int i = 0; i < this.idleActors.size(); ++i) {
            IdleActor idleActor = (IdleActor)this.idleActors.get(i);
            if (idleActor != null && idleActor.isEffectDone()) {
               bounds.setFromTarget(idleActor);
               if (Utils.inRect(x, y, (int)(idleActor.getPosX() + bounds.x), (int)(idleActor.getPosY() + bounds.y), bounds.width, bounds.height)) {
                  this.clearFocusSelection();
                  idleActor.setEffectActive(true);
                  PlayerUnit.mainPlayer.attackTarget(idleActor);
                  PlayerUnit.mainPlayer.cancelMove();
                  AutoPlayer.getInstance().setTarget(idleActor);
                  AutoPlayer.getInstance().cancelTeleport();
                  TaskManager.getInstance().setAutoSelect(true);
                  return true;
               }
            }
         }

         // Service NPCs are walked to rather than targeted, and the tapped flag lets job 1 send
         // the operate request when the player arrives.
         for(int i = 0; i < this.serviceNpcs.size(); ++i) {
            ServiceNpc serviceNpc = (ServiceNpc)this.serviceNpcs.get(i);
            if (serviceNpc != null) {
               bounds.setFromTarget(serviceNpc);
               if (Utils.inRect(x, y, (int)(serviceNpc.getPosX() + bounds.x), (int)(serviceNpc.getPosY() + bounds.y), bounds.width, bounds.height)) {
                  this.clearFocusSelection();
                  serviceNpc.setEffectActive(true);
                  this.walkToTile((int)serviceNpc.getPosX(), (int)serviceNpc.getPosY());
                  PlayerUnit.mainPlayer.cancelMove();
                  AutoPlayer.getInstance().setTarget(serviceNpc);
                  AutoPlayer.getInstance().cancelTeleport();
                  AutoPlayer.getInstance().stopGathering();
                  TaskManager.getInstance().setAutoSelect(true);
                  serviceNpcTapped = true;
                  return true;
               }
            }
         }

         return handled;
      }

      return handled;
   }

   /**
    * Converts a world point to a tile and walks the main player there in move mode 1, moving the
    * target marker and showing it. Example with 32 px tiles: x = 100 gives column 3, so the marker
    * sits at 96 plus the board offset. The raw point, not the tile, is kept as the target;
    * targetMarker and the board must exist.
    */
   private void walkToTile(int x, int y) {
      if (PlayerUnit.mainPlayer != null && PlayerUnit.mainPlayer.isActive()) {
         int col = x / this.board.tileWidth;
         int row = y / this.board.tileHeight;
         PlayerUnit.mainPlayer.setState(1);
         PlayerUnit.mainPlayer.setOwner((BaseUnit)null);
         PlayerUnit.mainPlayer.setMoveMode(1);
         PlayerUnit.mainPlayer.moveTo(col, row);
         PlayerUnit.mainPlayer.cancelMove();
         PlayerUnit.mainPlayer.startMoving();
         PlayerUnit.mainPlayer.startWaiting();
         this.targetMarker.moveTo((float)(col * this.board.tileWidth + this.board.offsetX), (float)(row * this.board.tileWidth + this.board.offsetY));
         this.setCameraFollow(true);
         AutoPlayer.getInstance().cancelTeleport();
         AutoPlayer.getInstance().stopGathering();
         this.targetX = x;
         this.targetY = y;
      }
   }

   /**
    * Moves the player toward the board edge in the snapped drag direction: 90 to y 0, 0 to the
    * right edge, 180 to x 0, 270 to the bottom edge.
    */
   private void moveToEdge(int x) {
      if (this.dragAngle == 90.0F) {
         moveToPoint(new Point((int)PlayerUnit.mainPlayer.getPosX(), 0));
      } else if (this.dragAngle == 0.0F) {
         moveToPoint(new Point(this.board.pixelWidth, (int)PlayerUnit.mainPlayer.getPosY()));
      } else if (this.dragAngle == 180.0F) {
         moveToPoint(new Point(0, (int)PlayerUnit.mainPlayer.getPosY()));
      } else if (this.dragAngle == 270.0F) {
         moveToPoint(new Point((int)PlayerUnit.mainPlayer.getPosX(), this.board.pixelHeight));
      } else {
         // Diagonals take y from the horizontal distance and the tangent of the angle modulo 90.
         // Example: player at (100, 500), x = 300, angle 45 gives dy of about 200, and angles from
         // 0 to 180 subtract it, so y is about 300; at 315 it is added, about 700.
         double dy = Math.abs(x - PlayerUnit.mainPlayer.getPosX()) / Math.tan(this.dragAngle % 90.0F * 3.1415927F / 180.0F);
         int y = (int)((this.dragAngle >= 0.0F && this.dragAngle <= 180.0F ? -dy : dy) + PlayerUnit.mainPlayer.getPosY());
         moveToPoint(new Point(x, y));
      }
   }

   public final ReflowText getIconC() {
      return this.iconC;
   }

   /**
    * Schedules job 4098 to start now and repeat every 5000 ms, only if it is not already
    * scheduled; the job stops itself once the map window is gone outside an instance.
    */
   public final void startClearTimer() {
      if (!TaskWorker.instance.hasJob(this, 4098)) {
         TaskWorker.instance.scheduleWithInterval(this, 4098, 0L, 5000L);
      }
   }

   /**
    * Rebuilds the list widget "npcst" in scene "sjdt" and the minimap markers from the map data:
    * teleports, NPCs, type-7 board points and mob points. Does nothing while that scene is not
    * open. Teleport and NPC entries look points up on the board without a null check, so the board
    * must exist; a DataException ends the rebuild with what was added so far.
    */
   public final void setupMarkers() {
      try {
         if (ParkerGame.findScene("sjdt") != null) {
            FlowContainer list = (FlowContainer)ParkerGame.findScene("sjdt").findByName("npcst");
            list.clearChildren();
            if (this.mapMarkers == null) {
               this.mapMarkers = new Vector();
            }

            this.mapMarkers.clear();
            if (this.mapData != null) {
               if (this.mapData.teleports != null) {
                  int size = this.mapData.teleports.size();

                  for(int i = 0; i < size; ++i) {
                     DataObject teleport = (DataObject)this.mapData.teleports.get(i);
                     GameEntity entry = GameEntity.create(teleport, null);
                     entry.setValue("type", "tele");
                     // The "chuan" label is set on teleport entries only outside an instance,
                     // while NPC entries always get it.
                     if (!MarriageManager.inInstance) {
                        entry.setValue("chuan", Strings.get("STR_RISK_TELE"));
                     }

                     ContainerCell cell = (ContainerCell)list.addNode(entry);
                     cell.setListener(entry);
                     GameUtils.setLabelInt(cell, "name", 16776960);
                     String srcId = teleport.getString("srcId");
                     ElementProps point = this.board.getProperty(srcId);
                     // Entries whose source point is not on the board stay in the list but get no
                     // marker and no pointX/pointY.
                     if (point != null) {
                        String name = teleport.getString("name");
                        int pointX = point.getX();
                        int pointY = point.getY();
                        MapMarker marker = new MapMarker(this, pointX, pointY, name, "tele");
                        this.mapMarkers.add(marker);
                        entry.setInt("pointX", pointX);
                        entry.setInt("pointY", pointY);
                     }
                  }
               }

               if (this.mapData.npcs != null) {
                  int size = this.mapData.npcs.size();

                  for(int i = 0; i < size; ++i) {
                     DataObject npcInfo = (DataObject)this.mapData.npcs.get(i);
                     GameEntity entry = GameEntity.create(npcInfo, null);
                     entry.setValue("type", "npc");
                     entry.setValue("chuan", Strings.get("STR_RISK_TELE"));
                     ContainerCell cell = (ContainerCell)list.addNode(entry);
                     cell.setListener(entry);
                     GameUtils.setLabelInt(cell, "name", -1);
                     String srcId = npcInfo.getString("srcId");
                     ElementProps point = this.board.getProperty(srcId);
                     if (point != null) {
                        int pointX = point.getX();
                        int pointY = point.getY();
                        String npcId = npcInfo.getString("npcId");
                        if (npcId != null) {
                           // NPC markers need a template from GearManager; the marker shows the
                           // template's mapLabel.
                           DataObject npcData = GearManager.getInstance().getGearSlot(npcId);
                           if (npcData != null) {
                              String mapLabel = npcData.getString("mapLabel");
                              String title = npcData.getString("title");
                              if (!GameUtils.isEmptyString(title)) {
                                 // Name and title are joined and cut to 6 characters plus "...":
                                 // "Smith" and "Guard" give "Smith(Guard)", 12 long, shown as
                                 // "Smith(...".
                                 String label = entry.getString("name").concat("(").concat(title).concat(")");
                                 if (label.length() > 6) {
                                    label = label.substring(0, 6) + "...";
                                 }

                                 entry.setValue("name", label);
                              }

                              MapMarker marker = new MapMarker(this, pointX, pointY, mapLabel, "npc");
                              this.mapMarkers.add(marker);
                           }
                        }

                        entry.setInt("pointX", pointX);
                        entry.setInt("pointY", pointY);
                     }
                  }
               }

               if (this.board != null) {
                  Enumeration elements = this.board.getProperties().elements();

                  while(elements.hasMoreElements()) {
                     ElementProps point = (ElementProps)elements.nextElement();
                     if (point != null) {
                        int type = point.getType();
                        int pointX = point.getX();
                        int pointY = point.getY();
                        // Only board points of type 7 become mob markers.
                        if (type != 2 && type == 7) {
                           String name = point.getName();
                           MapMarker marker = new MapMarker(this, pointX, pointY, name, "mobs");
                           this.mapMarkers.add(marker);
                        }
                     }
                  }

                  // Mob points get list entries in pixels, tile x 10 with 32 px tiles giving 320,
                  // but no minimap markers here.
                  if (this.mobPoints != null) {
                     int size = this.mobPoints.size();

                     for(int i = 0; i < size; ++i) {
                        DataObject mob = (DataObject)this.mobPoints.get(i);
                        GameEntity entry = GameEntity.create(mob, null);
                        entry.setValue("type", "mobs");
                        ContainerCell cell = (ContainerCell)list.addNode(entry);
                        cell.setListener(entry);
                        GameUtils.setLabelInt(cell, "name", 16711680);
                        int pointX = mob.getInt("x") * this.board.tileWidth;
                        int pointY = mob.getInt("y") * this.board.tileHeight;
                        entry.setInt("pointX", pointX);
                        entry.setInt("pointY", pointY);
                     }
                  }
               }
            }
         }
      } catch (DataException e) {
         e.printStackTrace();
      }
   }

   /**
    * Walks to the stored target again through the shared instance.
    */
   public final void walkToTarget() {
      instance.walkToTile(this.targetX, this.targetY);
   }

   /**
    * Releases animations and empties serviceNpcs; registration in ActorManager is left as it is.
    */
   public final void clearItemActors() {
      if (this.serviceNpcs != null) {
         while(this.serviceNpcs.size() > 0) {
            ((ServiceNpc)this.serviceNpcs.get(0)).releaseAnims();
            this.serviceNpcs.remove(0);
         }
      }
   }

   /**
    * Reads player limits for the device density bucket. A "special" entry whose model is a
    * case-insensitive substring of the device model wins when both values are positive; a matching
    * entry with bad values is logged and the search goes on. Otherwise the defaults apply, falling
    * back to resetPlayerLimit when they are not positive or the config is missing. An exception is
    * logged and leaves the limits as they were.
    */
   public final void loadPlayerLimit() {
      String bucket = ParkerGame.getInstance().getDensityBucket();
      DataObject limits = GearManager.getInstance().getMount(bucket);
      if (limits != null) {
         try {
            if (limits.has("special")) {
               JsonArray specials = limits.getArray("special");
               if (specials != null && specials.size() > 0) {
                  String deviceModel = ParkerGame.getInstance().getDeviceModel();

                  // The loop ends at once when the device model is empty, so only the defaults are
                  // used then.
                  for(int i = 0; i < specials.size() && !Utils.isNullOrEmpty(deviceModel); ++i) {
                     DataObject special = specials.getObject(i);
                     if (special != null) {
                        String model = special.getString("model");
                        if (!Utils.isNullOrEmpty(model) && deviceModel.toLowerCase().indexOf(model.toLowerCase()) >= 0) {
                           int limit = special.getInt("limitScreenAmount");
                           int max = special.getInt("maxScreenAmount");
                           if (limit > 0 && max > 0) {
                              this.playerLimitScreen = limit;
                              this.playerMaxScreen = max;
                              return;
                           }

                           AppLog.error(this, "playerLimit模板配置错误，分辨率：" + bucket + ", 机型:" + model + ",同屏数量限制配置错误！");
                        }
                     }
                  }
               }
            }

            int limit = limits.getInt("defLimitScreenAmount");
            int max = limits.getInt("defMaxScreenAmount");
            if (limit > 0 && max > 0) {
               this.playerLimitScreen = limit;
               this.playerMaxScreen = max;
            } else {
               AppLog.error(this, "playerLimit模板配置错误，分辨率：" + bucket + ", 默认同屏数量限制配置错误！");
               this.resetPlayerLimit();
            }
         } catch (Exception e) {
            AppLog.logException(this, e);
         }
      } else {
         AppLog.error(this, "读取playerLimit模板错误，playerLimitJson为null！");
         this.resetPlayerLimit();
      }
   }

   /**
    * Places the target marker over the given tile, using the same arithmetic as walkToTile.
    */
   public final void centerCameraOn(int col, int row) {
      this.targetMarker.moveTo((float)(this.board.tileWidth * col + this.board.offsetX), (float)(this.board.tileWidth * row + this.board.offsetY));
   }

   @Override
   public final void setLayer(int id, ClippedBatch canvas) {
      // Layer 1 draws the scene, layer 6 the minimap, and any other id inside
      // CooldownArc.levelOffsets[0]..[79] draws a cooldown arc.
      switch(id) {
      case 1:
         // Runs under the same lock as job 1, so actors and lists are not updated in the middle of
         // a frame.
         synchronized(this) {
            if (this.board != null) {
               // While shaking, the canvas offset is saved, one shake offset is applied around
               // board.render, and the saved offset is restored. Offsets 0 to 4 go on successive
               // frames; when the index passes the end, shaking turns off and that frame is drawn
               // unshifted.
               if (this.shaking) {
                  this.savedOffsetX = canvas.getOffsetX();
                  this.savedOffsetY = canvas.getOffsetY();
                  if (this.shakeIndex < this.shakeOffsets.length) {
                     canvas.setOffset(this.shakeOffsets[this.shakeIndex][0], this.shakeOffsets[this.shakeIndex][1]);
                  } else {
                     this.shaking = false;
                     this.shakeIndex = 0;
                  }

                  ++this.shakeIndex;
               }

               this.board.render(canvas);
               if (this.shaking) {
                  canvas.setOffset(this.savedOffsetX, this.savedOffsetY);
               }
            }

            // Effects are drawn without effectLock; job 1 holds this instance's lock while it
            // changes the list, which excludes this block.
            if (this.activeEffects != null && this.activeEffects.size() > 0) {
               for(int i = 0; i < this.activeEffects.size(); ++i) {
                  SpriteEffect effect = (SpriteEffect)this.activeEffects.elementAt(i);
                  if (effect != null) {
                     effect.sprite.draw(canvas);
                  } else {
                     AppLog.error(this, "绘制技能特效错误， AttachmentEffects为null！！");
                  }
               }
            }

            int fontSize = (int)ParkerGame.getAtlas().getScaledLineHeight(GameConfig.textFontSize);
            if (this.sceneInfo.messageBar != null && RiskSceneController.getInstance().isExpanded()) {
               int barX = this.sceneInfo.messageBar.posX;
               int barY = this.sceneInfo.messageBar.posY;
               // The text sits in the vertical middle of the bar with room for two lines: bar
               // height 60 and line height 20 give (60 - 40) / 2 = 10, then plus barY minus 5.
               int textY = (this.sceneInfo.messageBar.height - fontSize * 2 >> 1) + barY - 5;
               Widget bar = RiskSceneController.getInstance().messageBar;
               if (bar != null && this.blackTexture != null) {
                  int fillWidth = bar.width + barX;
                  int barHeight = bar.height;
                  com.badlogic.gdx.graphics.g2d.TextureRegion region = this.blackTexture.getRegion();
                  if (region != null) {
                     int regionWidth = region.getRegionWidth();
                     int regionHeight = region.getRegionHeight();
                     // The black region is scaled to fill the bar: a 4x4 region and a fill width
                     // of 400 give an x scale of 100.
                     canvas.draw(region, 0.0F, textY + barHeight, 0.0F, 0.0F, regionWidth, regionHeight, (float)fillWidth / regionWidth, (float)barHeight / regionHeight, 0.0F);
                  }
               }

               // The text is painted in bar-local coordinates, so the canvas is translated there
               // and back.
               canvas.translate(barX, barY);
               if (this.iconA != null) {
                  this.iconA.paint(canvas);
               }

               canvas.translate(-barX, -barY);
            }

            if (this.sceneInfo.noticeBar != null && this.iconC != null && !GameUtils.isEmptyString(this.iconC.getText())) {
               int barX = this.sceneInfo.noticeBar.posX;
               int barY = this.sceneInfo.noticeBar.posY;
               // The notice bar centres one line of text and is drawn only when iconC holds text.
               int textY = (this.sceneInfo.noticeBar.height - fontSize >> 1) + barY - 5;
               Widget bar = RiskSceneController.getInstance().noticeBar;
               if (bar != null && this.blackTexture != null) {
                  int fillWidth = bar.width + barX;
                  int barHeight = bar.height;
                  com.badlogic.gdx.graphics.g2d.TextureRegion region = this.blackTexture.getRegion();
                  if (region != null) {
                     int regionWidth = region.getRegionWidth();
                     int regionHeight = region.getRegionHeight();
                     canvas.draw(region, 0.0F, textY + barHeight, 0.0F, 0.0F, regionWidth, regionHeight, (float)fillWidth / regionWidth, (float)barHeight / regionHeight, 0.0F);
                  }
               }

               canvas.translate(barX, barY);
               this.iconC.paint(canvas);
               canvas.translate(-barX, -barY);
            }

            for(int i = 0; i < this.parcels.size(); ++i) {
               ((Parcel)this.parcels.get(i)).draw(canvas);
            }

            // With no focus actor the target panels are hidden once; with a new focus they are
            // re-parented to it. Re-attachment happens whenever the panel's listener is not the
            // focus actor.
            Widget targetPanel = RiskSceneController.getInstance().targetPanel;
            if (PlayerUnit.mainPlayer != null && targetPanel != null) {
               Actor focus = this.focusActor;
               if (focus == null) {
                  if (targetPanel.isVisible()) {
                     targetPanel.setVisible(false);
                     targetPanel.setListener(null);
                     RiskSceneController.getInstance().playerTargetPanel.setVisible(false);
                     RiskSceneController.getInstance().targetInfoPanel.setVisible(false);
                  }
               } else if (targetPanel.getListener() == null || targetPanel.getListener() != focus) {
                  focus.addChild(targetPanel, true);
                  targetPanel.setVisible(true);
                  focus.addChild(RiskSceneController.getInstance().targetInfoPanel, true);
                  RiskSceneController.getInstance().targetInfoPanel.setVisible(true); // hidden with targetPanel when the focus went
                  // The player-specific panel is shown only when the focus is a PlayerUnit.
                  if (focus instanceof PlayerUnit) {
                     RiskSceneController.getInstance().playerTargetPanel.setVisible(true);
                  } else {
                     RiskSceneController.getInstance().playerTargetPanel.setVisible(false);
                  }
               }
            }
            break;
         }
      case 6:
         // Draws only while the map is open and its texture is loaded.
         if (RiskSceneController.getInstance().isMapOpen() && this.mapTexture != null && this.mapTexture.getRegion() != null) {
            if (!this.mapSizeReady) {
               this.mapSizeReady = true;
               this.mapWidth = this.mapTexture.getRegion().getRegionWidth();
               this.mapHeight = this.mapTexture.getRegion().getRegionHeight();
               // Measures the newly loaded texture once and centres the view on the player.
               this.scrollMap(0, 0, true);
            }

            canvas.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            int clipX = canvas.getClipX();
            int clipY = canvas.getClipY();
            int clipWidth = canvas.getClipWidth();
            int clipHeight = canvas.getClipHeight();
            // Clips to the screen area from setupRiskPanel while drawing, then restores the
            // caller's clip.
            canvas.setClip(0, 0, this.screenWidth, this.screenHeight);
            canvas.draw(this.mapTexture.getRegion(), this.mapOffsetX, this.mapOffsetY);
            if (this.board != null) {
               float playerX = PlayerUnit.mainPlayer.getPosX();
               float playerY = PlayerUnit.mainPlayer.getPosY();
               // The minimap is drawn at a fifth of the board size.
               float dotX = playerX / 5.0F;
               float dotY = playerY / 5.0F;
               // The player dot shows during even half-second windows of the clock, so it blinks
               // 500 ms on and 500 ms off.
               if ((System.currentTimeMillis() / 500L & 1L) == 0L && this.pointIcon0 != null && this.pointIcon0.getRegion() != null) {
                  canvas.draw(this.pointIcon0.getRegion(), this.mapOffsetX + dotX - 6.0F, this.mapOffsetY + dotY - 6.0F);
               }

               if (this.mapMarkers != null) {
                  for(int i = 0; i < this.mapMarkers.size(); ++i) {
                     ((MapMarker)this.mapMarkers.elementAt(i)).draw(canvas);
                  }
               }

               if (MarriageManager.inInstance) {
                  try {
                     if (this.teamPoints != null) {
                        // Team points use pointIcon6 but are centred by half of pointIcon2's size,
                        // and are drawn only when the scaled point lands inside 0..mapWidth by
                        // 0..mapHeight in screen terms.
                        int halfWidth = this.pointIcon2.getRegion().getRegionWidth() >> 1;
                        int halfHeight = this.pointIcon2.getRegion().getRegionHeight() >> 1;

                        for(int i = 0; i < this.teamPoints.size(); ++i) {
                           DataObject point = (DataObject)this.teamPoints.get(i);
                           if (point != null) {
                              int pointX = point.getInt("x") * this.board.tileWidth;
                              int pointY = point.getInt("y") * this.board.tileHeight;
                              int scaledX = pointX / 5;
                              int scaledY = pointY / 5;
                              int drawX = (int)(scaledX + this.mapOffsetX);
                              int drawY = (int)(scaledY + this.mapOffsetY);
                              if (drawX >= 0 && drawY >= 0 && drawX <= this.mapWidth && drawY <= this.mapHeight) {
                                 canvas.draw(this.pointIcon6.getRegion(), drawX - halfWidth, drawY - halfHeight);
                              }
                           }
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               if (this.teamMarkers != null) {
                  for(int i = 0; i < this.teamMarkers.size(); ++i) {
                     ((MapMarker)this.teamMarkers.elementAt(i)).draw(canvas);
                  }
               }

               // Draws the rest of the player's path: one line from the dot to the current path
               // node, then one per later pair of nodes. A node (10, 20) with 32 px tiles becomes
               // (64, 128) plus the map offset.
               short tileWidth = this.board.tileWidth;
               short tileHeight = this.board.tileHeight;
               int pathIndex = PlayerUnit.mainPlayer.getPathIndex();
               Vector path = PlayerUnit.mainPlayer.getPath();
               int size = path.size();
               if (size > 0 && pathIndex < size) {
                  int[] first = (int[])path.elementAt(pathIndex);
                  canvas.drawLine(dotX + this.mapOffsetX, dotY + this.mapOffsetY, first[0] * tileWidth / 5 + this.mapOffsetX, first[1] * tileHeight / 5 + this.mapOffsetY);

                  for(; pathIndex < path.size() - 1; ++pathIndex) {
                     int[] from = (int[])path.elementAt(pathIndex);
                     int[] to = (int[])path.elementAt(pathIndex + 1);
                     canvas.drawLine(from[0] * tileWidth / 5 + this.mapOffsetX, from[1] * tileHeight / 5 + this.mapOffsetY, to[0] * tileWidth / 5 + this.mapOffsetX, to[1] * tileHeight / 5 + this.mapOffsetY);
                  }
               }
            }

            canvas.setClip(clipX, clipY, clipWidth, clipHeight);
            Widget mapWindow = ParkerGame.findScene("sjdt");
            if (mapWindow != null) {
               ViewNode node = mapWindow.getListener();
               if (node != null) {
                  // Player and target positions are written to the map window in units of 100
                  // world pixels.
                  node.setInt("myx", (int)PlayerUnit.mainPlayer.getPosX() / 100);
                  node.setInt("myy", (int)PlayerUnit.mainPlayer.getPosY() / 100);
                  node.setInt("tarx", this.targetX / 100);
                  node.setInt("tary", this.targetY / 100);
               }
            }
         }
         break;
      default:
         if (id >= CooldownArc.levelOffsets[0] && id <= CooldownArc.levelOffsets[79]) {
            CooldownArc.getInstance().drawArc(canvas, id);
         }
         break;
      }
   }

   /**
    * The trigger is listed even when the board does not exist yet; it is then missing from the
    * board and only logged.
    */
   public final void addBoardTrigger(ItemRollTask trigger) {
      this.boardTriggers.add(trigger);
      if (this.board != null) {
         this.board.addActor(trigger);
      } else {
         AppLog.error(this, "mBoard is null! 必须先初始化Board,然后才能添加箱子！！");
      }
   }

   public final void setFocusActor(Actor actor) {
      this.focusActor = actor;
   }

   /**
    * Like addBoardTrigger, the chaser is listed even without a board.
    */
   public final void addFlyingObject(ChaserNode node) {
      this.flyingObjects.add(node);
      if (this.board != null) {
         this.board.addActor(node);
      } else {
         AppLog.error(this, "mBoard is null! 必须先初始化Board,然后才能添加飞行物！！");
      }
   }

   public final void setPendingMonster(Monster monster) {
      this.pendingMonster = monster;
   }

   public final void addParcel(Parcel parcel) {
      if (!this.parcels.contains(parcel)) {
         this.parcels.add(parcel);
      }
   }

   /**
    * Rebuilds team markers from member tile positions, skipping the local player's own id; the
    * board must exist. In an instance it also resends mob and tracked names. A bad member entry
    * throws before the resend.
    */
   public final void loadTeamMarkers(JsonArray members) throws DataException {
      if (this.teamMarkers == null) {
         this.teamMarkers = new Vector();
      }

      this.teamMarkers.clear();
      if (members != null) {
         int count = members.size();

         for(int i = 0; i < count; ++i) {
            DataObject member = members.getObject(i);
            String gid = member.getString("gId");
            if (!this.sceneInfo.getPlayerId().equals(gid)) {
               int x = member.getInt("x");
               int y = member.getInt("y");
               String name = member.getString("name");
               this.teamMarkers.add(new MapMarker(this, this.board.tileWidth * x, y * this.board.tileHeight, name, "team"));
            }
         }
      }

      if (MarriageManager.inInstance) {
         sendTeamNames(this.mobPoints);
         if (instance != null) {
            sendNameArray(instance.trackedNames);
         }
      }
   }

   /**
    * Binds layer 6 of the "mrisk" widget to the shared instance, takes its size as the minimap
    * screen size, rebuilds markers and starts team polling.
    */
   public final void setupRiskPanel(Widget panel) {
      TextItem riskCanvas = (TextItem)panel.findByName("mrisk");
      riskCanvas.setHandler(6, instance);
      this.screenWidth = riskCanvas.getWidth();
      this.screenHeight = riskCanvas.getHeight();
      this.setupMarkers();
      this.startClearTimer();
   }

   public final void loadTargetPoint(ViewNode node) {
      this.targetX = node.getInt("pointX");
      this.targetY = node.getInt("pointY");
   }

   /**
    * Must run before initCamera, the init methods and addActor, which all add to or read from the
    * board.
    */
   public final void initBoard(String path) {
      this.board = new SceneMap(path);
   }

   /**
    * Plays an animation from "effect/" plus the name, or the fallback "effect/ef068.anmt" when
    * that resource is missing. An effect taken from the front of effectPool is reset instead of
    * allocated, and the effect joins activeEffects under effectLock. An empty name plays nothing.
    */
   public final void playEffect(String name, BaseUnit target, int param) {
      if (!Utils.isNullOrEmpty(name)) {
         String path = "effect/" + name;
         String animPath = !ResourceCache.exists(path) ? "effect/ef068.anmt" : path;
         AnimationModel animation = new AnimationModel(animPath);
         SpriteEffect effect;
         if (this.effectPool != null && this.effectPool.size() > 0) {
            effect = (SpriteEffect)this.effectPool.elementAt(0);
            this.effectPool.removeElement(effect);
         } else {
            effect = null;
         }

         if (effect == null) {
            effect = new SpriteEffect(this.board, animation, target, param);
         } else {
            effect.reset(animation, target, param);
         }

         synchronized(this.effectLock) {
            if (effect != null) {
               this.activeEffects.addElement(effect);
            }
         }
      }
   }

   /**
    * Only toggles the target marker's visibility; it needs initCamera to have run.
    */
   public final void setCameraFollow(boolean follow) {
      this.targetMarker.setVisible(follow);
   }

   /**
    * Runs jobs 1, 5 and 4098 and returns true only when the job should end: jobs 1 and 5 once
    * stopped is set, job 4098 once the map window is gone outside an instance.
    */
   @Override
   public final boolean execute(int id) {
      boolean done = false;
      switch(id) {
      case 1:
         synchronized(this) {
            if (this.stopped) {
               done = true;
               break;
            }

            // Job 1, under this instance's lock: update actors and board, recycle effects, advance
            // parcels, trigger monster chatter, move chasers, time out requests, check teleports,
            // and check service NPCs.
            for(int i = 0; i < this.actorManager.getActive().size(); ++i) {
               ((Actor)this.actorManager.getActive().get(i)).update();
            }

            if (this.board != null) {
               this.board.execute(0);
            }

            if (this.activeEffects != null && this.activeEffects.size() > 0) {
               synchronized(this.effectLock) {
                  for(int i = 0; i < this.activeEffects.size(); ++i) {
                     SpriteEffect effect = (SpriteEffect)this.activeEffects.elementAt(i);
                     if (effect != null) {
                        effect.update();
                        if (effect.done) {
                           this.activeEffects.removeElementAt(i);
                           // Stepping i back after a removal keeps the next effect from being
                           // skipped.
                           --i;
                           this.effectPool.addElement(effect);
                        }
                     } else {
                        this.activeEffects.removeElementAt(i);
                        --i;
                     }
                  }
               }
            }

            // Parcels and chasers are iterated over array snapshots so removing finished ones does
            // not disturb the loop.
            Object[] parcelArray = this.parcels.toArray();
            for(int i = 0; i < parcelArray.length; ++i) {
               if (parcelArray[i] instanceof Parcel) {
                  Parcel parcel = (Parcel)parcelArray[i];
                  parcel.advance();
                  if (parcel.isFinished()) {
                     parcel.dispose();
                     this.parcels.remove(parcel);
                  }
               }
            }

            // After more than idleInterval seconds, a new random interval is drawn and up to 4
            // random monsters are tried. The first one that differs from the last chatter monster
            // and is in state 0 or 1 gets idle chatter.
            if ((int)(System.currentTimeMillis() - this.lastIdleTime) / 1000 > this.idleInterval) {
               this.lastIdleTime = System.currentTimeMillis();
               this.idleInterval = GameUtils.randomInt(20, 31);

               for(int i = 0; i < 4; ++i) {
                  Monster monster;
                  if (this.monsters.size() > 0) {
                     int index = GameUtils.randomInt(0, this.monsters.size());
                     monster = (Monster)this.monsters.get(index);
                  } else {
                     monster = null;
                  }

                  if (monster != null && (this.lastIdleMonster == null || monster != this.lastIdleMonster) && (monster.getState() == 0 || monster.getState() == 1)) {
                     this.lastIdleMonster = monster;
                     monster.triggerNonsense();
                     break;
                  }
               }
            }

            // The pending monster gets attack chatter once pendingMonsterDelay has passed since
            // monsterTimerStart, unless it was the last one handled. lastPendingMonster is
            // forgotten more than 30 seconds after the timer start, so the same monster can
            // chatter again.
            if (this.pendingMonster != null && (this.lastPendingMonster == null || this.lastPendingMonster != this.pendingMonster) && (int)(System.currentTimeMillis() - this.monsterTimerStart) >= this.pendingMonsterDelay) {
               if (this.pendingMonster.isActive()) {
                  this.pendingMonster.triggerAttackNonsense();
               }

               this.lastPendingMonster = this.pendingMonster;
               this.pendingMonster = null;
            }

            if ((int)(System.currentTimeMillis() - this.monsterTimerStart) / 1000 > 30) {
               this.lastPendingMonster = null;
            }

            Object[] flying = this.flyingObjects.toArray();
            for(int i = 0; i < flying.length; ++i) {
               if (flying[i] instanceof ChaserNode) {
                  ChaserNode node = (ChaserNode)flying[i];
                  node.updateChase();
                  if (node.hasArrived()) {
                     this.flyingObjects.remove(node);
                     if (this.board != null && node != null) {
                        this.flyingPool.add(node);
                        this.board.removeActor(node);
                     }
                  }
               }
            }

            // A task request still pending after 10 seconds is cleared and the loading state
            // turned off.
            if (TaskManager.getInstance().isSent() && System.currentTimeMillis() - TaskManager.getInstance().getRequestTime() > 10000L) {
               TaskManager.getInstance().clearSent();
               Strings.setLoading(false);
            }

            SpellBar.getInstance().updateCooldowns();
            teleportCheck: {
               if (PlayerUnit.mainPlayer != null) {
                  // After a teleport request, checks pause for 50 seconds before another may be
                  // sent.
                  if (this.teleportSent) {
                     if ((int)(System.currentTimeMillis() - this.teleportTime) <= 50000) {
                        break teleportCheck;
                     }

                     this.teleportSent = false;
                  }

                  try {
                     int count = this.mapData != null && this.mapData.teleports != null ? this.mapData.teleports.size() : 0;

                     for(int i = 0; i < count; ++i) {
                        DataObject teleport = (DataObject)this.mapData.teleports.get(i);
                        String srcId = teleport.getString("srcId");
                        String gid = teleport.getString("gId");
                        ElementProps point = this.board.getProperty(srcId);
                        // The player triggers a teleport inside a 130 px square centred on its
                        // point: point (1000, 800) and player (1060, 750) are inside. Only the
                        // first matching teleport sends a request; the player is stopped and
                        // auto-play mode 1 ends.
                        if (point != null && Utils.inRect((int)PlayerUnit.mainPlayer.getPosX(), (int)PlayerUnit.mainPlayer.getPosY(), point.getX() - 65, point.getY() - 65, 130, 130)) {
                           try {
                              PlayerUnit.mainPlayer.setState(0);
                              ConnectionManager connection = ConnectionManager.getInstance();
                              String sceneId = this.sceneInfo.getSceneId();
                              String playerId = this.sceneInfo.getPlayerId();
                              DataObject request = new DataObject();
                              request.put("teleport", gid);
                              request.put("sceneId", sceneId);
                              request.put("sys", false);
                              Strings.setLoading(true);
                              connection.sendPacket(TeleportRequest.buildRequest(playerId, "teleport", request.toString()));
                              AppLog.debug(this, "devuser, 发送了跳转协议， teleport！！");
                              this.teleportSent = true;
                              this.teleportTime = System.currentTimeMillis();
                              if (AutoPlayer.getInstance().getMode() == 1) {
                                 AutoPlayer.getInstance().stop(false);
                              }
                              break;
                           } catch (DataException e) {
                              e.printStackTrace();
                              AppLog.logException(this, e);
                              break;
                           }
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     AppLog.logException(e);
                  }
               }
            }

            if (!operateRequestSent) {
               String gid;
               findService: {
                  // The operate request goes to the first service NPC the player is near, and only
                  // after one was added and tapped; it is sent once, since operateRequestSent then
                  // stays true.
                  if (serviceNpcAdded && serviceNpcTapped && this.serviceNpcs != null) {
                     int playerX = (int)PlayerUnit.mainPlayer.getPosX();
                     int playerY = (int)PlayerUnit.mainPlayer.getPosY();

                     for(int i = 0; i < this.serviceNpcs.size(); ++i) {
                        ServiceNpc serviceNpc = (ServiceNpc)this.serviceNpcs.get(i);
                        if (serviceNpc.isNear(playerX, playerY)) {
                           gid = serviceNpc.getGId();
                           break findService;
                        }
                     }
                  }

                  gid = null;
               }

               if (gid != null) {
                  operateRequestSent = true;
                  serviceNpcTapped = false;
                  ConnectionManager.getInstance().sendPacket(InstanceRequest.requestOperate(gid));
               }
            }
            break;
         }
      case 5:
         if (this.stopped) {
            done = true;
            break;
         }

         // Job 5 runs the edge move that action 22 scheduled, once its time has passed, then
         // clears the schedule.
         if (this.edgeMoveAt != -1L && System.currentTimeMillis() > this.edgeMoveAt) {
            this.moveToEdge(this.edgeTargetX);
            this.edgeMoveStart = -1L;
            this.edgeMoveAt = -1L;
         }
         break;
      case 4098:
         // Job 4098 asks the server for scene team objects on each run while the map window is
         // open or an instance is active.
         if (ParkerGame.findScene("sjdt") == null && !MarriageManager.inInstance) {
            done = true;
            break;
         }

         try {
            ConnectionManager.getInstance().sendPacket(TeleportRequest.buildRequest(this.sceneInfo.getPlayerId(), "sceneTeamObj", new DataObject().toString()));
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      default:
         break;
      }

      return done;
   }

   @Override
   public final boolean onInput(int layer, byte action, int x, int y, float pressure) {
      if (this.board != null) {
         switch(layer) {
         case 1:
            if (PlayerUnit.mainPlayer != null && PlayerUnit.mainPlayer.isActive()) {
               int worldX = this.board.getCameraX() + x;
               int worldY = this.board.getCameraY() + y;
               switch(action) {
               case 20:
                  // Action 20 records the time and world point that actions 22 and 23 measure
                  // from.
                  this.touchDownTime = System.currentTimeMillis();
                  this.touchDownX = worldX;
                  this.touchDownY = worldY;
                  break;
               case 21:
                  this.dragAngle = -1.0F;
                  // Action 21: a hit on an actor wins; otherwise a repeat within 300 ms and 45 px
                  // of the previous one walks a route there if the point is walkable, and any
                  // other case walks to the tile. A route walk breaks out before the bookkeeping
                  // below, so lastClick keeps the earlier point.
                  if (!this.handleTapAt(worldX, worldY)) {
                     long elapsed = System.currentTimeMillis() - this.lastClickTime;
                     int distance = (int)GameUtils.distance(worldX, worldY, this.lastClickX, this.lastClickY);
                     if (elapsed <= 300L && distance <= 45) {
                        if (this.board.isWalkable(worldX, worldY)) {
                           this.setCameraFollow(false);
                           walkRoute((int)PlayerUnit.mainPlayer.getPosX(), (int)PlayerUnit.mainPlayer.getPosY(), worldX, worldY);
                           break;
                        }
                     } else {
                        this.clearFocusSelection();
                        this.walkToTile(worldX, worldY);
                     }

                     this.lastClickX = worldX;
                     this.lastClickY = worldY;
                     this.lastClickTime = System.currentTimeMillis();
                  }
                  break;
               case 22:
                  // The target point is set from screen coordinates, not world ones.
                  PlayerUnit.mainPlayer.setTargetPoint(new Point(x, y));
                  PlayerUnit.mainPlayer.startWaiting();
                  // Direction handling starts 300 ms after action 20; the angle from the player to
                  // the pointer is moved into 1..360 before snapping.
                  if (System.currentTimeMillis() - this.touchDownTime > 300L) {
                     this.setCameraFollow(false);
                     if (this.edgeMoveStart == -1L) {
                        this.edgeMoveStart = System.currentTimeMillis();
                     }

                     int angle = (int)GameUtils.angleDegrees(worldX, worldY, PlayerUnit.mainPlayer.getPosX(), PlayerUnit.mainPlayer.getPosY());
                     if (angle <= 0) {
                        angle += 360;
                     }

                     // Snap the drag direction to the nearest multiple of 45 degrees.
                     int snapped = (angle % 45 < 22.5 ? angle / 45 * 45 : (angle / 45 + 1) * 45) % 360;
                     // A direction change within 200 ms of the first change only reschedules job
                     // 5; after that the move in the previous direction runs now and a new 200 ms
                     // window opens.
                     if (this.dragAngle != snapped) {
                        if (System.currentTimeMillis() - this.edgeMoveStart < 200L) {
                           this.dragAngle = snapped;
                           this.edgeTargetX = worldX;
                           this.edgeMoveAt = this.edgeMoveStart + 200L;
                           break;
                        }

                        this.moveToEdge(this.edgeTargetX);
                        this.dragAngle = snapped;
                        this.edgeTargetX = worldX;
                        this.edgeMoveStart = System.currentTimeMillis();
                        this.edgeMoveAt = this.edgeMoveStart + 200L;
                     }
                  }
                  break;
               case 23:
                  // Action 23 ends any direction tracking. Within 300 ms of action 20 and more
                  // than 45 px away it walks a route from the start point; otherwise it tries a
                  // hit and then a tile walk.
                  this.dragAngle = -1.0F;
                  this.edgeMoveAt = -1L;
                  this.edgeMoveStart = -1L;
                  long elapsed = System.currentTimeMillis() - this.touchDownTime;
                  int distance = (int)GameUtils.distance(this.touchDownX, this.touchDownY, worldX, worldY);
                  if (this.touchDownTime != -1L && elapsed <= 300L && distance > 45) {
                     PlayerUnit.mainPlayer.clearSpellTarget();
                     this.setCameraFollow(false);
                     this.clearFocusSelection();
                     walkRoute(this.touchDownX, this.touchDownY, worldX, worldY);
                     this.touchDownTime = -1L;
                     break;
                  }

                  if (this.handleTapAt(worldX, worldY)) {
                     this.touchDownTime = -1L;
                     break;
                  }

                  this.clearFocusSelection();
                  this.walkToTile(worldX, worldY);
                  this.touchDownTime = -1L;
                  break;
               case 24:
                  // Action 24 walks straight toward the point when nothing was hit.
                  if (!this.handleTapAt(worldX, worldY)) {
                     moveToPoint(new Point(worldX, worldY));
                     this.touchDownTime = -1L;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 6:
            switch(action) {
            case 20:
               this.dragX = x;
               this.dragY = y;
               // On layer 6, action 20 maps the minimap point back to world pixels and walks
               // there: offset -200 and x 300 give (300 + 200) * 5 = 2500.
               this.walkToTile(this.board != null ? (int)(x - this.mapOffsetX) * 5 : 0, this.board != null ? (int)(y - this.mapOffsetY) * 5 : 0);
               break;
            case 22:
               // Action 22 on layer 6 scrolls the map by the movement since the last event.
               int dx = x - this.dragX;
               int dy = y - this.dragY;
               this.dragX = x;
               this.dragY = y;
               this.scrollMap(dx, dy, false);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

      return false;
   }

   /**
    * Creates the target marker once, gives it a new cursor animation and adds it to the board; the
    * board must exist.
    */
   public final void initCamera() {
      if (this.targetMarker == null) {
         this.targetMarker = new PathNode();
      }

      AnimationModel cursor = new AnimationModel("other/cui13.anmt");
      cursor.setAction(0, -1);
      cursor.setScale(2.0F);
      this.targetMarker.setAnimation(cursor);
      this.board.addActor(this.targetMarker);
   }

   @Override
   public final void onRemoved(int id) {
   }

   /**
    * Registers an actor that has a non-empty gId not yet known to ActorManager, adds its node to
    * the board (NPCs as static actors) and files it in the first list whose type matches. A
    * missing board is only logged, and the actor is still registered and listed.
    */
   public final void addActor(Actor actor) {
      if (actor != null && !Utils.isNullOrEmpty(actor.getGId()) && !this.actorManager.containsId(actor.getGId())) {
         this.actorManager.register(actor);
         if (this.board != null) {
            if (actor instanceof Npc) {
               this.board.addStaticActor(actor.getNode());
            } else {
               this.board.addActor(actor.getNode());
            }
         } else {
            AppLog.debug(this, "devuser, addActor GID = " + actor.getGId());
            AppLog.error(this, "mBoard is null!必须先初始化Board,然后才能添加角色。");
         }

         if (actor instanceof Monster) {
            if (!this.monsters.contains((Monster)actor)) {
               this.monsters.add((Monster)actor);
            }
         } else if (actor instanceof PlayerUnit) {
            // Players go through insertPlayer so the priority order and enabled flags are kept.
            this.insertPlayer((PlayerUnit)actor);
         } else if (actor instanceof Npc) {
            if (!this.npcs.contains((Npc)actor)) {
               this.npcs.add((Npc)actor);
            }
         } else if (actor instanceof CollectEffect) {
            if (!this.collections.contains((CollectEffect)actor)) {
               this.collections.add((CollectEffect)actor);
            }
         } else if (actor instanceof ServiceNpc) {
            if (!this.serviceNpcs.contains((ServiceNpc)actor)) {
               this.serviceNpcs.add((ServiceNpc)actor);
               serviceNpcAdded = true;
            }
         } else if (actor instanceof IdleActor && !this.idleActors.contains((IdleActor)actor)) {
            this.idleActors.add((IdleActor)actor);
         }
      }
   }

   /**
    * Loads the effect, projectile and per-group vfx animations of one spell into
    * spellEffectModels. A missing template is logged; repeated calls add duplicates.
    */
   public final void preloadSpellEffect(String spellId) {
      if (!Utils.isNullOrEmpty(spellId)) {
         DataObject spell = GearManager.getInstance().getGearCost(spellId);
         if (spell == null) {
            AppLog.error(this, "添加技能特效到预加载列表时发生错误， 找不到SpellId = " + spellId + "的模板数据，请检测spells.ddf!");
         } else {
            try {
               String effectAnimation = spell.getString("effectAnimation");
               if (!Utils.isNullOrEmpty(effectAnimation)) {
                  String path = String.format("effect/%s.anmt", effectAnimation);
                  this.spellEffectModels.add(new ActionModel(path));
               }

               String projectAnimation = spell.getString("projectAnimation");
               if (!Utils.isNullOrEmpty(projectAnimation)) {
                  String path = String.format("effect/%s.anmt", projectAnimation);
                  this.spellEffectModels.add(new ActionModel(path));
               }

               JsonArray groups = spell.getArray("actionGroups");
               if (groups != null && groups.size() > 0) {
                  for(int i = 0; i < groups.size(); ++i) {
                     DataObject group = groups.getObject(i);
                     if (group != null) {
                        String vfx = group.getString("vfx");
                        if (!Utils.isNullOrEmpty(vfx)) {
                           String path = String.format("effect/%s.anmt", vfx);
                           this.spellEffectModels.add(new ActionModel(path));
                        }
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
               AppLog.logException(this, e);
            }
         }
      }
   }

   /**
    * Clears stopped and schedules jobs 1 and 5. setCameraFollow needs the target marker, so
    * initCamera must come first.
    */
   public final void start() {
      this.stopped = false;
      this.createTexts(); // the chat lines and the horn line drawn over the map (Navigator)
      TaskWorker.instance.schedule(this, 1);
      TaskWorker.instance.schedule(this, 5);
      this.teleportSent = false;
      this.setCameraFollow(false);
   }

   /**
    * Unregisters the actor and drops it from its list; players left after a removal get their
    * enabled flags reset by index.
    */
   public final void removeActor(Actor actor) {
      this.actorManager.unregister(actor);
      if (actor instanceof Monster) {
         this.monsters.remove((Monster)actor);
      } else if (actor instanceof PlayerUnit) {
         PlayerUnit player = (PlayerUnit)actor;
         if (player != null) {
            if (this.players != null && this.players.contains(player)) {
               this.players.removeElement(player);
            }

            for(int i = 0; i < this.players.size(); ++i) {
               PlayerUnit other = (PlayerUnit)this.players.elementAt(i);
               if (i < this.playerLimitScreen) {
                  other.setEnabled2(true);
               } else {
                  other.setEnabled2(false);
               }
            }
         }
      } else if (actor instanceof Npc) {
         this.npcs.remove((Npc)actor);
      } else if (actor instanceof CollectEffect) {
         this.collections.remove((CollectEffect)actor);
      } else if (actor instanceof ServiceNpc) {
         this.serviceNpcs.remove((ServiceNpc)actor);
      } else if (actor instanceof IdleActor) {
         this.idleActors.remove((IdleActor)actor);
      }
   }

   /**
    * Removes the first trigger whose name ends with the given text and stops there. With a board
    * it is reset, pooled once and taken off the board; without one it only leaves the list.
    */
   public final void removeTriggerByName(String name) {
      int i = 0;
      while(i < this.boardTriggers.size()) {
         ItemRollTask trigger = (ItemRollTask)this.boardTriggers.get(i);
         if (!trigger.getName().endsWith(name)) {
            ++i;
            continue;
         }

         this.boardTriggers.remove(trigger);
         if (this.board != null) {
            if (!this.triggerPool.contains(trigger)) {
               trigger.reset2();
               this.triggerPool.add(trigger);
            }

            this.board.removeActor(trigger);
         }
         break;
      }
   }

   /**
    * Only layers 1 and 6 are active; other ids, such as cooldown arcs, fall outside this check.
    */
   @Override
   public final boolean isActive(int id) {
      return id == 1 || id == 6;
   }

   /**
    * Starts a shake only when the settings option is on; setLayer ends it.
    */
   public final void startShake() {
      if (SettingsStore.getInstance().isOption8()) {
         this.shaking = true;
      }
   }

   /**
    * Icons load on the first call only; a non-null name then loads the map texture from the asset
    * directory plus name/name_lp. Resetting mapSizeReady makes the next minimap frame measure the
    * new texture and recentre.
    */
   public final void loadMapBackground(String name) {
      if (this.pointIcon0 == null) {
         this.pointIcon0 = ResourceCache.instance.getPackRegion(this.pointIconNames[0], UiLoader.resourcePath);
         this.pointIcon2 = ResourceCache.instance.getPackRegion(this.pointIconNames[1], UiLoader.resourcePath);
         this.pointIcon1 = ResourceCache.instance.getPackRegion(this.pointIconNames[2], UiLoader.resourcePath);
         this.pointIcon3 = ResourceCache.instance.getPackRegion(this.pointIconNames[3], UiLoader.resourcePath);
         this.pointIcon4 = ResourceCache.instance.getPackRegion(this.pointIconNames[4], UiLoader.resourcePath);
         this.pointIcon6 = ResourceCache.instance.getPackRegion(this.pointIconNames[5], UiLoader.resourcePath);
         this.teleIcon = ResourceCache.instance.getPackRegion("tele", UiLoader.resourcePath);
         this.blackTexture = ResourceCache.instance.getPackRegion("ui_black0", UiLoader.resourcePath);
      }

      if (name != null) {
         this.mapSizeReady = false;
         this.mapTexture = null;
         String path = GameConfig.assetDirectory + name + "/" + name;
         this.mapTexture = ResourceCache.instance.getPackRegion(path.concat("_lp"), path.concat("_lp").concat(".tdpk"));
      }
   }

   /**
    * Restarts the pending-monster timer with a random delay from the 1000..3000 range.
    */
   public final void resetPlayTimer() {
      this.monsterTimerStart = System.currentTimeMillis();
      this.pendingMonsterDelay = GameUtils.randomInt(1000, 3000);
   }

   public final boolean hasPlayerWithGid(String gid) {
      if (!Utils.isNullOrEmpty(gid) && this.players != null) {
         for(int i = 0; i < this.players.size(); ++i) {
            PlayerUnit player = (PlayerUnit)this.players.elementAt(i);
            if (player != null && gid.equals(player.getGId())) {
               return true;
            }
         }
      }

      return false;
   }

   public final Actor getFocusActor() {
      return this.focusActor;
   }

   /**
    * Adds one teleport effect per teleport to the board, placed at its source point. An effect
    * whose point is missing is logged and still added at its default position. Needs the board and
    * the teleport list.
    */
   public final void initTeleportPoints() {
      if (this.mapData != null) {
         for(int i = 0; i < this.mapData.teleports.size(); ++i) {
            DataObject teleport = (DataObject)this.mapData.teleports.get(i);

            try {
               String srcId = teleport.getString("srcId");
               TeleportEffect effect = new TeleportEffect("other/ef000.anmt");
               ElementProps point = this.board.getProperty(srcId);
               if (point != null) {
                  effect.getNode().moveTo(point.getX(), point.getY());
                  effect.setProperty("name", point.getName());
               } else {
                  AppLog.error(this, "初始化跳转点时，未查询到路点，srcId:" + srcId);
               }

               this.board.addActor(effect.getNode());
            } catch (Exception e) {
               AppLog.logException(this, e);
            }
         }
      }
   }

   /**
    * For each collect entry with a template, spawns one collection per cord offset at the source
    * point plus the offset in tiles. Actors pooled in ActorManager under type 4 are reused. Any
    * exception ends all remaining entries.
    */
   public final void initCollections() {
      MapData data = this.mapData;

      try {
         if (data != null) {
            for(int i = 0; i < this.mapData.collects.size(); ++i) {
               DataObject collect = (DataObject)this.mapData.collects.get(i);
               String gid = collect.getString("gId");
               String srcId = collect.getString("srcId");
               String collectId = collect.getString("collectId");
               int interval = collect.getInt("interval");
               JsonArray cords = collect.getArray("cordList");
               ElementProps point = this.board.getProperty(srcId);
               DataObject template = GearManager.getInstance().getGearCreator(collectId);
               if (template != null) {
                  String model = "collection/" + GameUtils.toAnimFileName(template.getString("appearance"));
                  if (cords != null && cords.size() > 0) {
                     for(int j = 0; j < cords.size(); ++j) {
                        DataObject cord = cords.getObject(j);
                        int cordX = cord.getInt("x");
                        int cordY = cord.getInt("y");
                        CollectEffect collection = (CollectEffect)ActorManager.getInstance().acquire((byte)4);
                        if (collection == null) {
                           collection = new CollectEffect(model);
                        } else {
                           collection.loadModel(model);
                        }

                        collection.loadInto(collect, collection.getMap());
                        // Index j is appended with two digits: j = 3 gives gId + "03", j = 12
                        // gives gId + "12".
                        collection.setProperty("gId", String.valueOf(gid) + (j > 9 ? String.valueOf(j) : "0" + j));
                        collection.setCollectSeconds(interval);
                        if (point != null) {
                           collection.setPosition(point.getX() + cordX * this.board.tileWidth, point.getY() + cordY * this.board.tileHeight);
                        } else {
                           AppLog.error(this, "初始化Collection时，未查询到路点，srcId:" + srcId);
                        }

                        this.addActor(collection);
                     }
                  }
               } else {
                  AppLog.warn(this, "没找到Collection的模板数据，collectId = " + collectId);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         AppLog.logException(this, e);
      }
   }

   /**
    * Depends on Npc.defaultTag, which initNpcs sets, so it must run after initNpcs.
    */
   public final void loadNpcTexture() {
      if (!Utils.isNullOrEmpty(Npc.defaultTag)) {
         this.npcTexture = ResourceCache.instance.load(Npc.defaultTag, 2);
      }
   }

   /**
    * Builds NPC animation and texture paths from the scene id, then spawns one NPC per map entry
    * with a template. A missing template is logged and skipped; a DataException affects only that
    * entry.
    */
   public final void initNpcs() {
      if (this.mapData != null) {
         String animName = Utils.joinPath(this.sceneInfo.getSceneId(), "%s.anmt");
         String animPath = Utils.joinPath(GameConfig.assetDirectory, animName);
         Npc.defaultTag = Utils.joinPath(this.sceneInfo.getSceneId(), "tx_%s.tdpk");
         String tagPath = Npc.defaultTag = Utils.joinPath(GameConfig.assetDirectory, Npc.defaultTag);
         String sceneId = this.sceneInfo.getSceneId();
         int separator;
         String suffix;
         // The text after the first underscore fills the texture tag: scene "map_12" gives "12" in
         // tx_%s. With no underscore the suffix is null and String.format writes "null".
         if (!Utils.isNullOrEmpty(sceneId) && (separator = sceneId.indexOf("_")) > 0) {
            suffix = sceneId.substring(separator + 1);
         } else {
            suffix = null;
         }

         Npc.defaultTag = String.format(tagPath, suffix);
         // direction is declared outside the loop, so an NPC whose point is missing reuses the
         // previous NPC's direction.
         int direction = 6;

         for(int i = 0; i < this.mapData.npcs.size(); ++i) {
            DataObject npcInfo = (DataObject)this.mapData.npcs.get(i);

            try {
               String srcId = npcInfo.getString("srcId");
               String npcId = npcInfo.getString("npcId");
               ElementProps point = this.board.getProperty(srcId);
               DataObject template = GearManager.getInstance().getGearSlot(npcId);
               if (template != null) {
                  String appearance = template.getString("appearance");
                  String textureTag = "tx_" + appearance;
                  String modelPath = String.format(animPath, appearance);
                  String title = template.getString("title");
                  Npc npc = (Npc)ActorManager.getInstance().acquire((byte)3);
                  if (npc == null) {
                     npc = new Npc(modelPath);
                  } else {
                     npc.loadModel(modelPath);
                  }

                  npc.loadInto(npcInfo, npc.getMap());
                  npc.refreshHpDisplay(textureTag);
                  if (!Utils.isNullOrEmpty(title)) {
                     npc.setProperty("title", title);
                  }

                  if (point != null) {
                     npc.setPosition(point.getX(), point.getY());
                     direction = point.getDirection();
                  } else {
                     AppLog.error(this, "初始化NPC时，未查询到路点，srcId:" + srcId);
                  }

                  // Direction 6 and direction 8 with a single action get offset (0, -1), direction
                  // 8 with more actions gets (1, -1), and other directions are left as they are.
                  if (direction != 6) {
                     if (direction == 8) {
                        if (npc.getNode().getAnimation().getActionCount() > 1) {
                           npc.adjustOffset(1, -1);
                        } else {
                           npc.adjustOffset(0, -1);
                        }
                     }
                  } else {
                     npc.adjustOffset(0, -1);
                  }

                  this.addActor(npc);
               } else {
                  AppLog.warn(this, "没找到NPC的模板数据，npcId = " + npcId);
               }
            } catch (DataException e) {
               e.printStackTrace();
               AppLog.logException(this, e);
            }
         }
      }
   }

   /**
    * Preloads one ActionModel per monster-list entry with an appearance, after clearing the
    * previous models; repeated appearances load again. Any exception stops the remaining entries.
    */
   public final void initMonsters() {
      if (this.monsterModels != null) {
         this.monsterModels.clear();
      }

      MapData data = this.mapData;

      try {
         if (data != null) {
            String animName = Utils.joinPath(RiskSceneController.getInstance().getSceneId(), "%s.anmt");
            String animPath = Utils.joinPath(GameConfig.assetDirectory, animName);

            for(int i = 0; i < this.mapData.monsters.size(); ++i) {
               DataObject group = (DataObject)this.mapData.monsters.get(i);
               if (group != null) {
                  JsonArray monsterList = group.getArray("monsterList");

                  for(int j = 0; monsterList != null && j < monsterList.size(); ++j) {
                     DataObject entry = monsterList.getObject(j);
                     if (entry != null) {
                        String monsterId = entry.getString("monsterId");
                        DataObject template = GearManager.getInstance().getGear(monsterId);
                        if (template == null) {
                           AppLog.error(this, "找不到怪物的模板数据， monsterId = " + monsterId);
                        } else {
                           String appearance = template.getString("appearance");
                           if (!GameUtils.isEmptyString(appearance)) {
                              String path = String.format(animPath, appearance);
                              this.monsterModels.add(new ActionModel(path));
                           }
                        }
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         AppLog.logException(this, e);
      }
   }

   /**
    * Loads effect animations for every spell id in both SpellBar tables, merged without
    * duplicates, once per release cycle. The loaded flag is set only when the whole loop finishes,
    * so a failure lets a later call try again.
    */
   public final void preloadSpellEffects() {
      if (!this.spellEffectsLoaded) {
         Hashtable spells = SpellBar.getInstance().getSpellsById();
         Hashtable otherSpells = SpellBar.getInstance().getOtherSpellsById();
         Enumeration keys = spells.keys();
         Enumeration otherKeys = otherSpells.keys();
         ArrayList spellIds = new ArrayList();

         while(keys.hasMoreElements()) {
            String spellId = (String)keys.nextElement();
            if (!Utils.isNullOrEmpty(spellId) && !spellIds.contains(spellId)) {
               spellIds.add(spellId);
            }
         }

         while(otherKeys.hasMoreElements()) {
            String spellId = (String)otherKeys.nextElement();
            if (!Utils.isNullOrEmpty(spellId) && !spellIds.contains(spellId)) {
               spellIds.add(spellId);
            }
         }

         try {
            for(int i = 0; i < spellIds.size(); ++i) {
               String spellId = (String)spellIds.get(i);
               DataObject spell = GearManager.getInstance().getGearCost(spellId);
               if (spell == null) {
                  AppLog.error(this, "技能特效预加载错误， 找不到SpellId = " + spellId + "的模板数据，请检测spells.ddf!");
               } else {
                  String effectAnimation = spell.getString("effectAnimation");
                  if (!Utils.isNullOrEmpty(effectAnimation)) {
                     String path = String.format("effect/%s.anmt", effectAnimation);
                     this.spellEffectModels.add(new ActionModel(path));
                  }

                  String projectAnimation = spell.getString("projectAnimation");
                  if (!Utils.isNullOrEmpty(projectAnimation)) {
                     String path = String.format("effect/%s.anmt", projectAnimation);
                     this.spellEffectModels.add(new ActionModel(path));
                  }

                  JsonArray groups = spell.getArray("actionGroups");
                  if (groups != null && groups.size() > 0) {
                     for(int j = 0; j < groups.size(); ++j) {
                        DataObject group = groups.getObject(j);
                        if (group != null) {
                           String vfx = group.getString("vfx");
                           if (!Utils.isNullOrEmpty(vfx)) {
                              String path = String.format("effect/%s.anmt", vfx);
                              this.spellEffectModels.add(new ActionModel(path));
                           }
                        }
                     }
                  }
               }
            }

            this.spellEffectsLoaded = true;
         } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, e);
         }
      }
   }

   /**
    * Creates the three text objects once each.
    */
   public final void createTexts() {
      if (this.iconA == null) {
         this.iconA = new ReflowText();
         this.iconA.setColor(16777215);
         this.iconA.reset();
      }

      if (this.iconC == null) {
         this.iconC = new ReflowText();
         this.iconC.setColor(16777215);
         this.iconC.reset();
      }

      if (this.iconB == null) {
         this.iconB = new ReflowText();
         this.iconB.setColor(16777215);
         this.iconB.reset();
      }
   }

   public final ArrayList getMonsters() {
      return this.monsters;
   }

   public final ArrayList getCollections() {
      return this.collections;
   }

   public final ArrayList getMobPoints() {
      return this.mobPoints;
   }

   public final ArrayList getBoardTriggers() {
      return this.boardTriggers;
   }

   /**
    * Hands out a pooled chaser, or null when the pool is empty, in which case the caller must
    * create one.
    */
   public final ChaserNode pollFlyingObject() {
      ChaserNode node;
      if (this.flyingPool != null && this.flyingPool.size() > 0) {
         node = (ChaserNode)this.flyingPool.get(0);
         this.flyingPool.remove(node);
      } else {
         node = null;
      }

      return node;
   }

   /**
    * Hands out a pooled trigger, or null when the pool is empty.
    */
   public final ItemRollTask pollTrigger() {
      ItemRollTask trigger;
      if (this.triggerPool != null && this.triggerPool.size() > 0) {
         trigger = (ItemRollTask)this.triggerPool.get(0);
         this.triggerPool.remove(trigger);
      } else {
         trigger = null;
      }

      return trigger;
   }

   public final SceneMap getBoard() {
      return this.board;
   }

   /**
    * Sets stopped, so jobs 1 and 5 end on their next run; onInput does not read this flag.
    */
   public final void lockInput() {
      this.stopped = true;
   }

   /**
    * Turns off the highlight only on actors whose effect has finished, and clears the main
    * player's owner.
    */
   public final void clearFocusSelection() {
      for(int i = 0; i < this.actorManager.getActive().size(); ++i) {
         Actor actor = (Actor)this.actorManager.getActive().get(i);
         if (actor.isEffectFinished()) {
            actor.setEffectActive(false);
         }
      }

      if (PlayerUnit.mainPlayer != null) {
         PlayerUnit.mainPlayer.setOwner((BaseUnit)null);
      }
   }

   /**
    * Releases preloaded spell animations, allows preloading again and sets stopped.
    */
   public final void releaseEffects() {
      this.spellEffectsLoaded = false;
      if (this.spellEffectModels != null) {
         Object[] models = this.spellEffectModels.toArray();

         for(int i = 0; i < models.length; ++i) {
            if (models[i] != null && models[i] instanceof AnimationModel) {
               ((AnimationModel)models[i]).release();
            }
         }

         this.spellEffectModels.clear();
      }

      this.stopped = true;
   }

   /**
    * Ends this scene's tasks and frees what it holds. The main player is kept with its route
    * cleared, while other actors release animations and idle ones are disposed. After this the
    * board is null, so initBoard must run again before actors are added.
    */
   public final void destroy() {
      TaskWorker.instance.removeTask(this);
      if (this.actorManager != null) {
         for(int i = 0; i < this.actorManager.getActive().size(); ++i) {
            Actor actor = (Actor)this.actorManager.getActive().get(i);
            if (actor != null) {
               if (actor == PlayerUnit.mainPlayer) {
                  ((PlayerUnit)actor).clearRoute();
               } else {
                  actor.releaseAnims();
               }
            }
         }

         for(int i = 0; i < this.actorManager.getIdle().size(); ++i) {
            Actor actor = (Actor)this.actorManager.getIdle().get(i);
            if (actor != null && actor != PlayerUnit.mainPlayer) {
               actor.dispose();
            }
         }

         this.actorManager.clearAll();
         if (this.monsters != null) {
            this.monsters.clear();
         }

         if (this.players != null) {
            this.players.removeAllElements();
         }

         if (this.npcs != null) {
            this.npcs.clear();
         }

         if (this.collections != null) {
            this.collections.clear();
         }

         if (this.serviceNpcs != null) {
            this.serviceNpcs.clear();
         }

         if (this.idleActors != null) {
            this.idleActors.clear();
         }
      }

      if (this.activeEffects != null) {
         for(int i = 0; i < this.activeEffects.size(); ++i) {
            SpriteEffect effect = (SpriteEffect)this.activeEffects.elementAt(i);
            if (effect != null) {
               effect.dispose();
            }
         }

         this.activeEffects.removeAllElements();
      }

      if (this.effectPool != null) {
         for(int i = 0; i < this.effectPool.size(); ++i) {
            SpriteEffect effect = (SpriteEffect)this.effectPool.elementAt(i);
            if (effect != null) {
               effect.dispose();
            }
         }

         this.effectPool.removeAllElements();
      }

      if (this.mapEffect != null) {
         this.mapEffect.release();
         this.mapEffect = null;
      }

      if (this.board != null) {
         this.board.dispose();
         this.board = null;
      }

      if (this.mobPoints != null) {
         this.mobPoints.clear();
      }

      if (this.teamPoints != null) {
         this.teamPoints.clear();
      }

      if (this.boardTriggers != null) {
         this.boardTriggers.clear();
      }

      if (this.triggerPool != null) {
         for(int i = 0; i < this.triggerPool.size(); ++i) {
            ((ItemRollTask)this.triggerPool.get(i)).dispose();
         }

         this.triggerPool.clear();
      }

      if (this.flyingObjects != null) {
         this.flyingObjects.clear();
      }

      if (this.flyingPool != null) {
         for(int i = 0; i < this.flyingPool.size(); ++i) {
            ((ChaserNode)this.flyingPool.get(i)).dispose();
         }

         this.flyingPool.clear();
      }

      if (this.parcels != null) {
         Object[] parcelArray = this.parcels.toArray();

         for(int i = 0; i < parcelArray.length; ++i) {
            if (parcelArray[i] instanceof Parcel) {
               Parcel parcel = (Parcel)parcelArray[i];
               if (parcel != null) {
                  parcel.dispose();
               }
            }
         }

         this.parcels.clear();
      }

      if (this.monsterModels != null) {
         Object[] models = this.monsterModels.toArray();

         for(int i = 0; i < models.length; ++i) {
            if (models[i] != null && models[i] instanceof AnimationModel) {
               ((AnimationModel)models[i]).release();
            }
         }

         this.monsterModels.clear();
      }

      if (this.npcTexture != null) {
         this.npcTexture.dispose();
         this.npcTexture = null;
      }

      this.focusActor = null;
      this.mapData = null;
   }

   public final ReflowText getIconA() {
      return this.iconA;
   }

   public final ReflowText getIconB() {
      return this.iconB;
   }
}

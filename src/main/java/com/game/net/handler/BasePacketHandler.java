/*
 * Turns server JSON payloads into changes on scene actors: spawning monsters, players, doors and
 * sky boxes, queuing movement paths, updating hp and attributes, applying vehicle data and
 * starting spell visuals. Every helper that needs an actor looks it up by gId through the
 * ActorManager singleton. The spawning helpers first ask acquire with a type byte for a reusable
 * instance, load its model, convert tile coordinates to pixels with the current scene's cell size
 * and offset, load fields from the payload and add it to MapScene.instance. Subclasses supply
 * handle, which receives every packet through onPacket. Payloads come from element 6 of the
 * packet's JSON array.
 */
package com.game.net.handler;

import com.game.login.RiskSceneController;
import com.game.login.TaskManager;
import com.game.login.VehicleUiController;
import com.game.core.PacketHandler;
import com.game.actor.ItemRollTask;
import com.game.actor.ServiceNpc;
import com.game.actor.Actor;
import com.game.actor.ActorManager;
import com.game.actor.AutoHuntSettings;
import com.game.actor.BaseUnit;
import com.game.actor.ChaserNode;
import com.game.actor.IdleActor;
import com.game.actor.Monster;
import com.game.actor.PlayerUnit;
import com.game.actor.MapScene;
import com.game.config.GearManager;
import com.game.data.DataRegistry;
import com.game.message.ItemRequest;
import com.game.base.TeamEntity;
import com.game.util.GameUtils;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.Iterator;

/**
 * Implements handler, listener and filter together so one instance can be registered on the
 * connection and also decide what it accepts.
 */
public abstract class BasePacketHandler implements PacketHandler, PacketListener, PacketFilter {

	/**
	 * 刷出或更新怪物
	 */
	protected static boolean playEffect(DataObject effectObject, int warnTimes) {
		// A null payload returns false before anything in the scene is touched.
		if (effectObject == null) {
			return false;
		}
		try {
			String gId = effectObject.getString("gId");
			int speed = effectObject.getInt("speed");
			String appearnce = effectObject.getString("appearance");
			if (Utils.isNullOrEmpty(gId)) {
				return false;
			}
			// A known gId means an update to a monster already in the scene; an unknown gId means
			// a spawn.
			if (ActorManager.getInstance().containsId(gId)){
				// The found actor is cast to Monster, so an actor of another class under this id
				// throws ClassCastException, which is caught below and gives false.
				Monster monster = (Monster) ActorManager.getInstance()
						.findById(gId);
				// If findById returns null although containsId was true, nothing is updated and
				// the method falls through to false.
				if (monster != null) {
					monster.loadFrom(effectObject);
					return true;
				}
			}else{
				int fromX = effectObject.getInt("x");
				int fromY = effectObject.getInt("y");
				// acquire with type byte 2 may hand back an existing Monster instance; when it
				// returns null a new Monster is built from the model path instead.
				Monster monster = (Monster) ActorManager.getInstance().acquire((byte) 2);
				// The path is asset directory, scene id and a "%s.anmt" pattern joined by
				// Utils.joinPath, and the appearance then fills the %s, so appearance "a1" in
				// scene "s2" ends in s2/a1.anmt.
				String file = Utils.joinPath(RiskSceneController.getInstance()
						.getSceneId(), "%s.anmt");
				String modelPath = Utils.joinPath(GameConfig.assetDirectory,
						file);
				modelPath = String.format(modelPath, appearnce);

				if (monster == null) {
					monster = new Monster(modelPath);
				} else {
					monster.loadModel(modelPath);
				}
				com.cyvetra.engine.scene.SceneMap scene = GameUtils.getCurrentScene();
				// Tile to pixel: tile x 10 with cellWidth 32 and offsetX 16 gives 10 * 32 + 16 =
				// 336.
				float monstorX = fromX * scene.cellWidth
						+ scene.offsetX;
				float monstorY = fromY * scene.cellHeight + scene.offsetY;
				
				monster.setPosition(monstorX, monstorY);
				// Payload fields are applied after the position is set and before the monster is
				// staged and given state 0.
				monster.loadFrom(effectObject); // 添加效果
				monster.setStage(MapScene.instance);
				monster.setState(0);
				
				GameUtils.randomInt(3, 5);
				// Below three warnings the monster faces one of four direction values picked at
				// random; a random value outside 1 to 4 leaves the direction as it was. From three
				// upward it turns toward the main player's pixel position.
				if(warnTimes<3){
					int direction = GameUtils.randomInt(1, 5);
					switch(direction){
					case 1:monster.setDirection(0);break;
					case 2:monster.setDirection(7);break;
					case 3:monster.setDirection(14);break;
					case 4:monster.setDirection(21);break;
					}
				}else{
					// 朝向主角
					monster.updateDirectionTo((int) PlayerUnit.mainPlayer.getPosX(),
									(int) PlayerUnit.mainPlayer.getPosY());
				}
				monster.setSpeed((float)speed);
				MapScene.instance.addActor(monster);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 移动
	 * @param gId 角色ID
	 * @param destinationX 目标x
	 * @param destinationY 目标y
	 */
	public static boolean moveUnit(String gId, int destinationX, int destinationY, JsonArray path,boolean isPathend) {
		// Unknown ids and actors that are not BaseUnit both return false without changing
		// anything.
		Actor actor = ActorManager.getInstance().findById(gId);
		if (actor == null) {
			return false;
		}
		if ((actor instanceof BaseUnit)) {
			BaseUnit unit = (BaseUnit) actor;
			if (unit == null || unit.getGId() == null) {
				return false;
			}
			// The old route is cleared first so the new points replace it instead of being
			// appended to it.
			unit.clearPath();
			unit.setState(1);
			unit.startMoving();
			// Player units also switch to move mode 1 and have their vsProtect property reset to
			// 0.
			if (unit instanceof PlayerUnit) {
				((PlayerUnit) unit).setMoveMode(1);
				((PlayerUnit) unit).setProperty("vsProtect", 0);
			}
			// When the destination differs from the unit's current tile, the board's own path is
			// queued first, each row holding x at index 0 and y at index 1; a null result queues
			// nothing.
			if ((destinationX != unit.getNode().tileX)
					|| (destinationY != unit.getNode().tileY)) {
				short[][] retPath = MapScene.instance.getBoard().findPath(
						unit.getNode().tileX, unit.getNode().tileY, destinationX,
						destinationY);
				if (retPath != null) {
					for (int i = 0; i < retPath.length; i++) {
						unit.addPathPoint(retPath[i][0], retPath[i][1]);
					}
				}
			}
			// Server path points are appended after the local path. Without isPathend the last
			// point is skipped, so four points append indices 0 to 2 and a single point appends
			// none.
			if (path.size() > (isPathend?0:1)) {
				try {
					for (int i = 0; i < path.size() - (isPathend?0:1); i++) {
						DataObject pathLink = path.getObject(i);
						if (pathLink != null) {
							int x = pathLink.getInt("x");
							int y = pathLink.getInt("y");
							// Points with x or y at zero or below are dropped.
							if ((x > 0) && (y > 0)) {
								unit.addPathPoint(x, y);
							}
						}
					}
				} catch (DataException e) {
					AppLog.logException(e);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * 更新对象参数
	 */
	protected static boolean applyObjectData(String gId, DataObject data) {
		// Loads the payload's nested "data" object into the actor; only a successful load returns
		// true, and null data returns false.
		Actor actor = ActorManager.getInstance().findById(gId);
		if (actor == null) {
			return false;
		}
		if (data != null) {
			try {
				actor.loadFrom(data.getObject("data"));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * 城门显示
	 */
	protected static boolean showCsDoor(DataObject effectObject) {
		if (effectObject == null) {
			return false;
		}
		try {
			String gId = effectObject.getString("gId");
			if (Utils.isNullOrEmpty(gId)) {
				return false;
			}
			// Only an unknown gId creates a door; a gId already in the scene returns false with no
			// update.
			if (!ActorManager.getInstance().containsId(gId)){
				int fromX = effectObject.getInt("x");
				int fromY = effectObject.getInt("y");
				AppLog.info("csDoorX="+fromX);
				AppLog.info("csDoorY="+fromY);
				// Uses acquire with type byte 5 and always the fixed model other/cs.anmt, placed
				// with the same tile-to-pixel rule as monsters.
				ServiceNpc monster = (ServiceNpc) ActorManager.getInstance().acquire((byte) 5);
				if (monster == null) {
					monster = new ServiceNpc("other/cs.anmt");
				} else {
					monster.loadModel("other/cs.anmt");
				}
				com.cyvetra.engine.scene.SceneMap scene = GameUtils.getCurrentScene();
				float monstorX = fromX * scene.cellWidth
						+ scene.offsetX;
				float monstorY = fromY * scene.cellHeight + scene.offsetY;
				monster.setPosition(monstorX, monstorY);
				monster.loadFrom(effectObject); // 添加效果
				MapScene.instance.addActor(monster);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 更新玩家数据
	 */
	public static boolean updateVehicle(String gId, DataObject vehicle_data) {
		Actor actor = ActorManager.getInstance().findById(gId);
		if (actor == null) {
			return false;
		}
		// Only player units with non-null data are updated. After loading, status 0 resets the
		// state to 0, and any other status leaves the state untouched.
		if ((vehicle_data != null) && (actor instanceof PlayerUnit)) {
			PlayerUnit unit = (PlayerUnit) actor;
			unit.loadFrom(vehicle_data);
			if ((unit.getStatus() == 0)) {
				unit.setState(0);
			}
			return true;
		}
		return false;
	}

	/**
	 * 获取包中的参数
	 */
	protected static DataObject parsePacketData(Packet pack) {
		// Reads element 6 of the packet's JSON array as a string and parses it as an object. Any
		// failure, such as a missing element or a non-object value, prints the trace and returns
		// null, so callers must check for null.
		DataObject println = null;
		try {
			String data = (String) pack.getJsonArray().get(6);
			println = (DataObject) new JsonParser(data).nextValue();
			return println;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return println;
	}

	/**
	 * Like parsePacketData, but first removes every backslash and unwraps quoted braces so that
	 * nested objects sent as strings become inline JSON: {"a":"{\"b\":1}"} becomes {"a":{"b":1}}.
	 */
	protected static DataObject parseEscapedData(Packet pack) {
		DataObject println = null;
		try {
			String data = (String) pack.getJsonArray().get(6);
			data = data.replace("\\", "");
			data = data.replace("\"{", "{");
			data = data.replace("}\"", "}");
			// Logs the cleaned string before parsing.
			AppLog.info(data);
			println = (DataObject) new JsonParser(data).nextValue();
			return println;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return println;

	}

	/**
	 * 掉落
	 */
	protected static boolean dropLoot(DataObject roll) {
		try {
			// Without a current MapScene nothing is placed and the method returns false.
			if (MapScene.instance != null){
				int x = roll.getInt("x");
				int y = roll.getInt("y");
				String lootAvatarId = roll.getString("gId");
				String rollType = roll.getString("type");//此盒子为天降宝盒
				DataObject itemAssign = roll.getObject("itemAssign");
				JsonArray assignItems = roll.getArray("items");
				// A "heavenbox" drop places nothing locally; it sends a request for that box's
				// items at the quality set in the auto-hunt settings and returns true.
				if(!Utils.isNullOrEmpty(rollType) && rollType.equals("heavenbox")){
					int qualityGear = AutoHuntSettings.getInstance().configLootGearQuality();
					ConnectionManager.getInstance().sendPacket(ItemRequest.requestItemsByQuality(lootAvatarId,qualityGear));
					return true;
				}
				// pollTrigger may return a reusable ItemRollTask; otherwise a fresh one is made.
				ItemRollTask task = MapScene.instance.pollTrigger();
				if (task == null) {
					task = new ItemRollTask();
				}
				// Each entry of "items" is copied into the task, then every id in "lootAvatarIds"
				// is tracked, the box gId becomes the endpoint, and the task moves to the tile's
				// pixel position.
				for (int i = 0; i < assignItems.size(); i++) {
					DataObject info = assignItems.getObject(i);
					task.copyInto(info);
				}
				JsonArray lootAvatarArray = roll.getArray("lootAvatarIds");
				for (int i = 0; i < lootAvatarArray.size(); i++) {
					task.addTrackedId(lootAvatarArray.getString(i));
				}
				task.setEndpoint(lootAvatarId);				
				task.moveTo(
						(float) (GameUtils.getCurrentScene().cellWidth * x+ GameUtils.getCurrentScene().offsetX),
						(float) (GameUtils.getCurrentScene().cellHeight * y+ GameUtils.getCurrentScene().offsetY));
				task.setRollConfig(itemAssign);
				if (MapScene.instance != null)
					MapScene.instance.addBoardTrigger(task);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 气血恢复
	 */
	protected static boolean showHpGain(String gId, DataObject gain) {
		try {
			// Hp is read before and after loading the payload, and only a rise shows a floating
			// "+N" effect: 120 to 150 shows "+30".
			Actor actor = ActorManager.getInstance().findById(gId);
			if ((actor != null) && (gain != null)) {
				int from = actor.getHp();
				actor.loadFrom(gain);
				int to = actor.getHp();

				if (to - from > 0)
					((BaseUnit) actor).addBuff(new com.game.actor.TrailEffect(
							null, null, "artfigure2", "+" + (to - from), 3, (BaseUnit) actor));
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 气血变化
	 */
	protected final boolean applyHpChange(String gId, DataObject hp) {
		Actor actor = ActorManager.getInstance().findById(gId);
		// Also requires the found actor to report the same gId that was asked for.
		if ((actor != null) && (actor.getGId().equals(gId)) && (hp != null)) {
				try {
					// Hp is set only when the payload has an "hp" key; "recovery" is read in
					// either case.
					if (hp.get("hp") != null) {
						actor.setProperty("hp", hp.getInt("hp"));
						int newHp = actor.getHp();
						
						// For any player other than the main one, the new hp is mirrored into the
						// current team's member record, if a team exists.
						if((actor instanceof PlayerUnit)&&(!gId.equals(PlayerUnit.mainPlayer.getGId()))){
							TeamEntity teamEntity = TaskManager.getInstance().getTeam();
							if(teamEntity != null)
								teamEntity.updateMemberField(gId, "hp", Integer.valueOf(newHp));
						}
						// hpMax is raised to match when hp exceeds it: hp 600 with a max of 500
						// sets the max to 600.
						if (newHp > actor.getHpMax()) {
							actor.setProperty("hpMax", newHp);
						}
					}
					int recovery = hp.getInt("recovery");
					// A positive recovery value shows "+recovery" above the unit whether or not hp
					// was sent.
					if ((recovery > 0) && ((actor instanceof BaseUnit))) {
						((BaseUnit) actor).addBuff(new com.game.actor.TrailEffect(
								null, null, "artfigure2", "+" + recovery, 3, (BaseUnit) actor));
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.logException(this,e);
				}
			// Returns true once the actor matched, even if an exception was caught along the way.
			return true;
		}
		return false;
	}

	/**
	 * 更新对象属性
	 */
	protected static boolean updateAttributes(String gId, DataObject attrs) {
		Actor actor = ActorManager.getInstance().findById(gId);
		if (actor != null) {
			// Copies every payload key into the actor's properties. Double values are truncated to
			// int, so 3.9 is stored as 3.
			Iterator iterator = attrs.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				try {
					Object value = attrs.get(key);
					if((value instanceof Double)){
						int intValue = ((Double)value).intValue();
						actor.setProperty(key, intValue);
					}else{
						actor.setProperty(key, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Player units restart their buff effect after all keys are applied.
			if ((actor instanceof PlayerUnit)) {
				((PlayerUnit) actor).startBuffEffect();
			}
			return true;
		}
		return false;
	}

	/**
	 * 更新角色属性
	 */
	protected static boolean updateCharacterStats(String gId, DataObject stats) {
		Actor actor = ActorManager.getInstance().findById(gId);
		// Applies only to BaseUnit actors, with the same Double-to-int truncation as
		// updateAttributes.
		if ((actor != null) && ((actor instanceof BaseUnit))) {
			BaseUnit unit = (BaseUnit) actor;
			Iterator iterator = stats.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				try {
					Object value = stats.get(key);
					if((value instanceof Double)){
						int intValue = ((Double)value).intValue();
						unit.setProperty(key, intValue);
					}else{
						unit.setProperty(key, value);
					}					if (key.equals("speed")) {
						unit.setSpeed((float) stats.getInt("speed"));
					}
				} catch (DataException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Each subclass chooses which packets it handles from their contents; the boolean reports
	 * whether it handled the packet.
	 */
	public abstract boolean handle(Packet packet);

	// 注册到连接上的处理器：收到的包都交给 handle，由各处理器按命令自行挑选
	public final void onPacket(Packet packet) {
		handle(packet);
	}

	public final boolean accepts(Packet packet) {
		return true;
	}

	/**
	 * 天降宝箱
	 */
	protected final boolean dropSkyBox(DataObject effectObject) {
		if (effectObject == null) {
			return false;
		}
		try {
			String gId = effectObject.getString("gId");
			if (Utils.isNullOrEmpty(gId)) {
				return false;
			}
			// Only an unknown gId creates a box; an empty appearance logs an error and returns
			// false.
			if (!ActorManager.getInstance().containsId(gId)){
				int fromX = effectObject.getInt("x");
				int fromY = effectObject.getInt("y");
				String appearance = effectObject.getString("appearance");
				if (Utils.isNullOrEmpty(appearance)) {
					AppLog.error(this,"显示天降宝箱错误，appearance为空！请检查配置!");
					return false;
				}
				// Uses acquire with type byte 7, and the model path is "other/" plus the animation
				// file name derived from the appearance.
				IdleActor monster = (IdleActor) ActorManager.getInstance().acquire((byte) 7);
				String modelPath = "other/"+GameUtils.toAnimFileName(appearance);
				if (monster == null) {
					monster = new IdleActor(modelPath);
				} else {
					monster.loadModel(modelPath);
				}
				com.cyvetra.engine.scene.SceneMap scene = GameUtils.getCurrentScene();
				float monstorX = fromX * scene.cellWidth + scene.offsetX;
				float monstorY = fromY * scene.cellHeight + scene.offsetY;
				monster.setPosition(monstorX, monstorY);
				monster.loadFrom(effectObject); // 添加效果
				MapScene.instance.addActor(monster);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	
	}

	/**
	 * 施放技能
	 */
	protected final boolean castSpell(Packet pack) {
		try {
			// The spell payload comes from element 6 and the caster id from element 4 of the
			// packet's JSON array.
			DataObject data = parsePacketData(pack);
			String casterId = (String) pack.getJsonArray().get(4);
			String targetId = data.getString("target");
			String spellTag = data.getString("spellTag");
			// An unknown spellTag returns true with nothing shown, so the packet still counts as
			// handled.
			DataObject spell = GearManager.getInstance().getGearCost(spellTag);
			if (spell == null) {
				return true;
			}
			String castAnimation;
			// The cast animation defaults to "attack" when the spell defines none.
			if (!Utils.isNullOrEmpty(spell.getString("castAnimation"))) {
				castAnimation = spell.getString("castAnimation");
			} else {
				castAnimation = "attack";
			}
			String projectAnimation = spell.getString("projectAnimation");
			String effectAnimation = spell.getString("effectAnimation");
			Actor casterActor = ActorManager.getInstance().findById(casterId);
			Actor targetActor = ActorManager.getInstance().findById(targetId);
			// Both caster and target must exist and be BaseUnit; otherwise the method returns
			// false.
			if (casterActor != null && targetActor != null && casterActor instanceof BaseUnit
					&& targetActor instanceof BaseUnit) {
				BaseUnit attacker = (BaseUnit) casterActor;
				BaseUnit defender = (BaseUnit) targetActor;
				// When the server reports the main player's pending spell, that pending spell is
				// cleared.
				if (PlayerUnit.mainPlayer != null && attacker == PlayerUnit.mainPlayer) {
					String pendingSpell = PlayerUnit.mainPlayer.getLastSpellId();
					if (pendingSpell != null && pendingSpell.equals(spellTag)) {
						PlayerUnit.mainPlayer.clearLastSpell();
					}
				}
				// A player that the main player hits is marked.
				if (attacker == PlayerUnit.mainPlayer && defender instanceof PlayerUnit) {
					((PlayerUnit) defender).setMarked(true);
				}
				boolean showChaser;
				boolean showEffect;
				// Visuals appear only for monster casters or player casters whose shouldRender is
				// true; the && binds before the ||.
				if (attacker instanceof PlayerUnit && ((PlayerUnit) attacker).shouldRender()
						|| attacker instanceof Monster) {
					showChaser = true;
					showEffect = true;
				} else {
					showChaser = false;
					showEffect = false;
				}
				// A projectile is created only if the attacker has no listener for this defender
				// yet, so each attacker and defender pair has at most one. A bare name gets
				// ".anmt": "fire" becomes "effect/fire.anmt".
				if (!Utils.isNullOrEmpty(projectAnimation) && showChaser && !attacker.hasListener(defender.getGId())) {
					String chaserPath = "effect/" + (!projectAnimation.endsWith(".anmt")
							? projectAnimation + ".anmt" : projectAnimation);
					// pollFlyingObject may return a reusable ChaserNode; otherwise a new one is
					// loaded.
					ChaserNode chaser = MapScene.instance.pollFlyingObject();
					if (chaser == null) {
						chaser = new ChaserNode(chaserPath);
					} else {
						chaser.loadAnim(chaserPath);
					}
					chaser.launch(attacker, defender);
					// A monster caster's projectile starts chasing at once and joins the scene;
					// for other casters it is only registered as a listener on the attacker.
					if (attacker instanceof Monster) {
						chaser.startChasing();
						MapScene.instance.addFlyingObject(chaser);
					}
					attacker.addListener(chaser);
				}
				if (!Utils.isNullOrEmpty(effectAnimation) && showEffect) {
					String effectPath = !effectAnimation.endsWith(".anmt") ? effectAnimation + ".anmt"
							: effectAnimation;
					MapScene.instance.playEffect(effectPath, attacker, 2);
				}
				// "cast" puts the attacker into state 4 aimed at an active defender. "attack" and
				// "critical" put it into state 2 with each side owning the other. Other names
				// change no state.
				if (!castAnimation.equals("attack") && !castAnimation.equals("critical")) {
					if (castAnimation.equals("cast")) {
						if (defender.isActive()) {
							attacker.setState(4);
							attacker.setOwner(defender);
						}
					} else {
						castAnimation.equals("addhp");
					}
				} else if (defender.isActive() && defender != attacker) { // not a fight with himself: the recovery cast at himself
					attacker.setState(2);
					attacker.setOwner(defender);
					defender.setOwner(attacker);
				}
				return true;
			}
		} catch (Exception e) {
			AppLog.logException(this,e);
		}
		return false;
	}

	/**
	 * 记录攻击者
	 * @param gId 角色ID
	 * @param data 数据
	 */
	protected final void recordAttacker(String gId, DataObject data) {
		if (data != null)
			try {
				// The payload is changed in place: the hit actor's gId is stored under
				// "attackeder".
				data.put("attackeder", gId);
				String uId = data.getString("attacker");
				// The record is kept only when the "attacker" id names a BaseUnit in the scene.
				if (!Utils.isNullOrEmpty(uId)) {
					Actor actor = ActorManager.getInstance().findById(uId);
					if ((actor != null) && ((actor instanceof BaseUnit))) {
						((BaseUnit) actor).addDataRecord(data);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.logException(this,e);
			}
	}
	
	/**
	 * 刷出玩家
	 */
	protected final boolean spawnVehicle(DataObject effectObject) {
		try {
			String gId = effectObject.getString("gId");
			if (Utils.isNullOrEmpty(gId)) {
				return false;
			}
			PlayerUnit unit = (PlayerUnit) ActorManager.getInstance().findById(gId);
			// Only an unknown gId spawns; a known gId only reloads fields, and the method then
			// returns false.
			if (unit == null) {
				int fromX = effectObject.getInt("x");
				int fromY = effectObject.getInt("y");
				int speed = effectObject.getInt("speed");
				String gender = effectObject.getString("gender");
				String classId = effectObject.getString("class");
				// Uses acquire with type byte 1; the base animation comes from class and gender,
				// and ".anmt" is added if missing.
				unit = (PlayerUnit) ActorManager.getInstance().acquire((byte) 1);
				String baseAnim = GameUtils.getRoleImagePath(classId, gender);
				if (!baseAnim.endsWith("anmt"))
					baseAnim = baseAnim + ".anmt";
				if (unit == null) {
					unit = new PlayerUnit(baseAnim);
				} else {
					unit.loadModel(baseAnim);
				}
				com.cyvetra.engine.scene.SceneMap scene = GameUtils.getCurrentScene();
				// With no current scene it falls back to 16-pixel cells centred on the tile: tile
				// (3, 4) becomes (56, 72).
				if (scene != null) {
					float playX = scene.cellWidth * fromX + scene.offsetX;
					float playY = scene.cellHeight * fromY + scene.offsetY;
					unit.setPosition(playX, playY);
				} else {
					unit.setPosition(fromX * 16+8,
							fromY * 16+8);
				}

				unit.loadFrom(effectObject); // 添加效果

				// The main player's gameId is copied onto the new unit as a number or a numeric
				// string, and any other type gives -1. A non-numeric string throws before the unit
				// is added, so false is returned.
				Object sourceId = PlayerUnit.mainPlayer.getRaw("gameId");
				int id = -1;
				if (sourceId instanceof String) {
					id = Integer.parseInt((String) sourceId);
				} else if (sourceId instanceof Integer) {
					id = ((Integer) sourceId).intValue();
				}
				unit.setProperty("gameId", id);

				// Status 1 gives state 7 and status 0 gives state 0; other statuses keep the
				// current state.
				if ((unit.getStatus() == 1)) {
					unit.setState(7);
				} else if ((unit.getStatus() == 0)) {
					unit.setState(0);
				}
				unit.setDirection(14);
				unit.setSpeed(speed);
				// Staging happens before the vehicle, grade, badge, runestone, buff and spell
				// effect loads, and the unit joins the scene only after all of them.
				unit.setStage(MapScene.instance);
				unit.loadVehicle();
				unit.loadVehicleGrade();
				unit.loadVehicleBadge();
				PlayerUnit.noOp();
				unit.loadRunestone();
				unit.loadBuffs();
				unit.loadSpellEffect();
				MapScene.instance.addActor(unit);
				TaskManager.getInstance().setTaskPanelVisible(true);
				return true;
			} else {
				unit.loadFrom(effectObject);
			}
		} catch (Exception e) {
			AppLog.logException(this,e);
		}
		return false;
	}

	/**
	 * 设置坐骑模板
	 */
	protected final boolean setVehicle(DataObject owner) {
		try {
			// The player id is read from "avatarId" and the vehicle from the nested "data" object.
			// True comes back only when both exist and the actor is a player.
			String gId = owner.getString("avatarId");
			DataObject vehicle = owner.getObject("data");
			Actor actor = ActorManager.getInstance().findById(gId);
			if ((actor != null) && ((actor instanceof PlayerUnit))) {
				PlayerUnit unit = (PlayerUnit) actor;
				if (vehicle != null) {
					String sysVehicleId = vehicle.getString("sysvehicleId");
					int speed = vehicle.getInt("speed");
					unit.loadVehicleTemplate(sysVehicleId);
					unit.setSpeed(speed);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(this,e);
		}
		return false;
	}
	/**
	 * 更新坐骑数据
	 */
	protected final boolean refreshVehicle(DataObject pack) {
		try {
			String avatarId = pack.getString("avatarId");
			DataObject vehicle = pack.getObject("data");
			// Speed is read from the top-level payload, not from the nested vehicle object.
			int speed = pack.getInt("speed");
			Actor actor = ActorManager.getInstance().findById(avatarId);
			if ((actor != null) && ((actor instanceof PlayerUnit))) {
				PlayerUnit unit = (PlayerUnit) actor;
				if (vehicle != null) {
					// The vehicle flag is cleared before the speed is set and the vehicle is
					// reloaded.
					unit.clearVehicleFlag();	
					unit.setSpeed(speed);
					unit.loadVehicle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(this,e);
		}
		// Returns true on every path, including when the actor is missing or an exception was
		// caught.
		return true;
	}
	/**
	 * 更新坐骑阶数
	 */
	protected final boolean updateVehicleGrade(DataObject pack) {
		try {
			String ownerId = pack.getString("ownerId");
			String vehicleId = pack.getString("vehicleId");
			int grade = pack.getInt("grade");
			// The registry's grade is written for any owner, but only the main player's own
			// upgrade panel is refreshed. True is returned on every path.
			DataRegistry.getInstance().setVehicleField(vehicleId,
					"grade", Integer.valueOf(grade));
			if ((PlayerUnit.mainPlayer != null)) {
				if (PlayerUnit.mainPlayer.getGId().equals(ownerId)) {
					VehicleUiController.getInstance().refreshUpgradePanel();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(this,e);
		}
		return true;
	}
	/**
	 * 更新坐骑品质
	 */
	protected final boolean updateVehicleQuality(DataObject pack) {
		try {
			String ownerId = pack.getString("ownerId");
			String vehicleId = pack.getString("vehicleId");
			int target = pack.getInt("quality");
			// The registry's quality is written for any owner, but only the main player's own
			// forge panel is refreshed. True is returned on every path.
			DataRegistry.getInstance().setVehicleField(vehicleId,
					"quality", Integer.valueOf(target));
			if ((PlayerUnit.mainPlayer != null)) {
				if (PlayerUnit.mainPlayer.getGId().equals(ownerId)) {
					VehicleUiController.getInstance().refreshForgePanel();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logException(this,e);
		}
		return true;
	}
}

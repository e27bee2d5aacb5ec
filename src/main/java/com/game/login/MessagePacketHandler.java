package com.game.login;

import com.game.actor.AutoPlayer;
import com.game.actor.PlayerUnit;
import com.game.app.manager.RankingManager;
import com.game.base.GameEntity;
import com.game.base.TeamEntity;
import com.game.config.GearManager;
import com.game.core.Strings;
import com.game.message.FamilyRequest;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.AppLog;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * 消息: hands the server's replies and pushes of the game's panels to their managers, one command to one call
 * (registered after enterQ by LoginController). A reply with a code below 0 shows its error.ddf text.
 */
final class MessagePacketHandler implements PacketListener, PacketFilter {
	private static MessagePacketHandler instance;

	/** A reply's or push's data handed to the manager's call. */
	interface Call {
		void run(DataObject data) throws DataException;
	}

	private final Hashtable calls = new Hashtable();

	static MessagePacketHandler getInstance() {
		if (instance == null) {
			instance = new MessagePacketHandler();
		}
		return instance;
	}

	private MessagePacketHandler() {
		// quests (TaskManager): on entering a map (enterScene) it asks for the player's quests
		TaskManager tasks = TaskManager.getInstance();
		calls.put("enterScene", (Call) data -> {
			TaskManager.notifyQuestAccepted();
			TaskManager.requestAvailableQuests();
		});
		calls.put("questAccepted", (Call) data -> tasks.loadQuestDataObject(data));
		calls.put("questAvailable", (Call) data -> tasks.loadSecondaryQuestData(data));
		calls.put("questUpdate", (Call) data -> tasks.updateQuestStatus(data));
		calls.put("questDiscard", (Call) data -> tasks.removeQuest(data.getString("questId"), tasks.getActiveQuests()));
		calls.put("objectPath", (Call) data -> { // the way to an NPC, a gate or a boss: he walks it (AutoPlayer's mode 4)
			tasks.cacheQuestList(data.getArray("path"));
			AutoPlayer.getInstance().setMode(4);
			AutoPlayer.getInstance().gotoNextPoint(false);
		});
		// team (TaskManager): the team as it is now, the invitations and applications of others
		calls.put("updateTeam", (Call) data -> {
			TeamEntity team = null;
			if (data.has("team")) {
				team = new TeamEntity();
				team.loadInto(data.getObject("team"), team.getMap());
			}
			tasks.setTeam(team);
			if (team != null)
				MarriageManager.enterPendingInstance(team);
		});
		calls.put("inviteTeam", (Call) data -> addTeamAsker(data, 0));
		calls.put("applyTeam", (Call) data -> addTeamAsker(data, 1));
		// activities (ActivityPanel): the rankings, the sign-in, the gifts of charging; the instances' counts, entering and leaving one (MarriageManager)
		ActivityPanel panel = ActivityPanel.getInstance();
		calls.put("isNewBoard", (Call) data -> { // {isNew, titles:{level|vehiworth|equipworth|totalworth: [the heads]}}
			panel.resetCacheIfStale(data.getBoolean("isNew"));
			DataObject titles = data.getObject("titles");
			panel.applyBoardData(titles);
			setBadges(panel, titles);
			panel.resetBoard();
		});
		calls.put("boardInfo", (Call) data -> panel.cacheBoard(data.getString("type"), data.getArray("list")));
		Call sign = data -> { // {sign:[days signed this month], reward:[the totals claimed], total}
			panel.loadSignData(data);
			panel.refreshSignPanel(ActivityPanel.getSignPanel());
		};
		calls.put("getSignInfo", sign);
		calls.put("sign", sign);
		calls.put("getSignReward", sign);
		Call gifts = data -> { // {superMoneyAccu, consumeAccu, giftCharge:[{giftId}], giftConsume:[{giftId}]}
			panel.loadGiftCharge(data);
			panel.bindGiftPanel(ActivityPanel.getFirstPayPanel());
			panel.showVipRewards(); // the VIP panel's gift tab (vp3), when open
		};
		calls.put("giftChargeConsumeInfo", gifts);
		calls.put("giftChain", (Call) panel::loadGift); // the gift chain's step he reached, on entering {gift:[{giftId}]}
		calls.put("getGiftCharge", gifts);
		calls.put("getGiftConsume", gifts);
		// a shelf's goods {data:[{goodsId,itemTemplateId,showName,price}]}: the gift chain's while it asked, else the propose tokens'
		calls.put("goodsInfo", (Call) data -> {
			if (panel.isChainLoading()) {
				panel.clearChainLoading();
				panel.setChainList(data.getArray("data"));
				panel.loadGiftPanel();
			} else {
				MarriageManager.getInstance().setProposeData(data);
			}
		});
		// goods bought: a step of the gift chain {giftId, step} opens the next; else the propose panel shows the token
		calls.put("buyGoods", (Call) data -> {
			if (data.has("step")) {
				panel.claimGift(data);
			} else {
				MarriageManager.getInstance().showProposePanel(true);
			}
		});
		calls.put("getInstanceCount", (Call) data -> MarriageManager.getInstance().applyGroupData(data.getArray("counts")));
		calls.put("createInstance", (Call) data -> MarriageManager.getInstance().setInstance(data.getString("instance")));
		calls.put("exitInstance", (Call) data -> MarriageManager.getInstance().setInstance(null));
		// the instance's fastest run (fbjs): on entering it (instanceRecordInfo {record}) and its ckjl (the runs, fastest first)
		calls.put("instanceRecordInfo", (Call) data -> MarriageManager.updateInstanceInfo(data.has("record") ? data.getObject("record") : null));
		calls.put("getInstanceFinishedRecordList", (Call) data -> {
			JsonArray runs = data.getArray("list");
			MarriageManager.updateInstanceInfo(runs != null && runs.size() > 0 ? runs.getObject(0) : null);
		});
		// the ancient tomb (MarriageManager, xqgm): its floor's instance, the action value, buying it, the floor's instance drawn, entering, giving up
		calls.put("getAncientTomInstance", (Call) data -> MarriageManager.getInstance().onAncientTombInstance(data));
		calls.put("getActionValue", (Call) data -> MarriageManager.getInstance().updateAncientTomb(data));
		calls.put("getBuyActionValue", (Call) data -> MarriageManager.getInstance().showBuyActionValue(data));
		calls.put("buyActionValueGoods", (Call) data -> MarriageManager.getInstance().onActionValueBought(data));
		calls.put("randomInstanceId", (Call) data -> MarriageManager.getInstance().onRandomInstance(data));
		calls.put("enterAncientTomInstance", (Call) data -> MarriageManager.getInstance().setInstance(data.getString("instance")));
		calls.put("giveupAncientTomInstance", (Call) data -> MarriageManager.getInstance().reloadAncientTomb());
		calls.put("bossStatus", (Call) MarriageManager::updateBossPanel); // the world bosses (bsui), from the activity panel
		// auction (AuctionScreen)
		calls.put("getAuctions", (Call) data -> AuctionScreen.getInstance().onAuctionList(data));
		calls.put("getSelfAuctions", (Call) data -> AuctionScreen.getInstance().onMyAuctionDetail(data));
		calls.put("startAuction", (Call) data -> {
			Strings.setLoading(false);
			AuctionScreen.getInstance().onAuctionSuccess();
		});
		calls.put("buyAuction", (Call) data -> AuctionScreen.getInstance().onBuySuccess());
		calls.put("cancelAuction", (Call) data -> AuctionScreen.requestExpireAsc());
		calls.put("withdraw", (Call) data -> AuctionScreen.onWithdrawSuccess());
		calls.put("getAccountInfo", (Call) data -> AuctionScreen.updateAccount(data));
		// family (FamilyManager)
		FamilyManager family = FamilyManager.getInstance();
		calls.put("listFamily", (Call) data -> {
			if (family.getListMode() == 2) {
				family.showSearchFamilies(data);
			} else {
				family.showAllFamilies(data);
			}
		});
		calls.put("listFamilyAutoJoin", (Call) data -> family.showAutoJoinFamilies(data));
		// the temple's blessing one level more (pray): his blesses, the pray panel's lists and exploit
		calls.put("pray", (Call) data -> {
			if (PlayerUnit.mainPlayer.getList("blesses") == null) {
				PlayerUnit.mainPlayer.setProperty("blesses", new java.util.ArrayList<Object>());
			}
			GameEntity bless = new GameEntity();
			bless.setProperty("blessId", data.getString("blessId"));
			bless.setProperty("level", data.getInt("level"));
			FamilyManager.upsertBless(bless);
			FamilyManager.refreshPrayList();
			family.refreshPrayInfo();
		});
		calls.put("getFamilyInfo", (Call) MessagePacketHandler::onFamilyData);
		calls.put("newFamily", (Call) MessagePacketHandler::onFamilyData);
		calls.put("applyFamily", (Call) data -> requestFamilyApplied());
		calls.put("cancelApplyFamily", (Call) data -> requestFamilyApplied());
		calls.put("getFamilyApplied", (Call) data -> {
			family.setFamilyList(data.getArray("result"));
			family.refreshListButtons(1);
			family.refreshListButtons(3);
		});
		calls.put("getFamilyApplies", (Call) data -> {
			family.setPendingApplies(data.getArray("result"));
			family.refreshPendingPage();
		});
		calls.put("confirmBatchApplyFamily", (Call) data -> family.requestFamilyApplies(PlayerUnit.mainPlayer.getText("familyId")));
		calls.put("rejectBatchApplyFamily", (Call) data -> family.requestFamilyApplies(PlayerUnit.mainPlayer.getText("familyId")));
		calls.put("inviteMember", (Call) data -> {
			if (data.has("familyId")) {
				family.addInvite(data);
				family.updateInviteBadge();
				family.showNextInvite();
			} else {
				family.markInvited(data.getString("avatarName"));
			}
		});
		calls.put("rejectInviteFamily", (Call) data -> family.removeInvite(data.getString("familyId")));
		calls.put("fuzzyQuery", (Call) family::setInviteCandidates); // the players found for an invitation (inviteplayer)
		calls.put("setFamilyAnnounce", (Call) data -> {
			Widget announce = ParkerGame.findScene("setAnnounce");
			if (announce != null) {
				announce.removeFromParent();
			}
		});
		calls.put("exitFamily", (Call) data -> {
			family.clearFamilyData();
			setFamilyOfPlayer("", "", 0);
			FamilyManager.closeFamilyPanel();
		});
		// marriage (MarriageManager): a push to the other one names him (targetName), the reply to the asker does not
		MarriageManager marriage = MarriageManager.getInstance();
		calls.put("propose", (Call) data -> {
			if (data.has("targetName")) {
				marriage.showProposeReceived(data);
			} else {
				MarriageManager.showProposeInfo();
				marriage.onProposeResult(0, null);
			}
		});
		calls.put("agreePropose", (Call) data -> {
			marriage.setSpouseRecord(data);
			MarriageManager.hideMrmgPanel();
			marriage.onProposeResult(1, null);
		});
		calls.put("refusePropose", (Call) data -> {
			if (data.has("targetName")) {
				marriage.onProposeResult(3, data.getString("targetName"));
			} else {
				MarriageManager.hideMrmgPanel();
			}
		});
		calls.put("divorce", (Call) data -> {
			if (data.has("targetName")) {
				marriage.showDivorceRequest(data);
			} else {
				marriage.startDivorceWait();
			}
		});
		calls.put("agreeDivorce", (Call) data -> {
			if (data.has("targetName")) {
				marriage.showDivorceAlter();
			} else {
				marriage.onDivorceCompleted();
			}
		});
		calls.put("refuseDivorce", (Call) data -> {
			if (data.has("targetName")) {
				marriage.onDivorceRefused(data);
			}
		});
		calls.put("forceDivorce", (Call) data -> {
			if (data.has("targetName")) {
				marriage.onDivorced(data);
			} else {
				marriage.cancelDivorceProcess();
			}
		});
		// the couple's trial: the states of the two {data:{avatarId: 0 asked, 1 agreed, 2 refused}}
		calls.put("trialApply", (Call) marriage::onTrialConfirm);
		calls.put("trialConfirm", (Call) marriage::onTrialConfirm);
		// a feeling item given {targetId,feeling,level}: the friend's feeling, and mggu's (its first item shown again)
		calls.put("sendFeelingItem", (Call) data -> {
			FriendManager.getInstance().updateFeelingFromData(data);
			MarriageManager.updateFeeling(data.getInt("feeling"));
		});
	}

	/**
	 * The family data {family, member, data}: another family's shows in its info panel (faminfo); the player's own
	 * (he is a member) becomes his family: the lists close and the family panel opens, or shows it again; a leader or
	 * elder asks for the requests to join.
	 */
	private static void onFamilyData(DataObject data) throws DataException {
		FamilyManager family = FamilyManager.getInstance();
		DataObject member = data.getObject("member");
		if (member == null) {
			family.showFamilyData(data);
			return;
		}
		DataObject own = data.getObject("family");
		family.setFamily(own);
		family.setPlayerFamily(member);
		family.removeInvite(own.getString("gId"));
		setFamilyOfPlayer(own.getString("gId"), own.getString("name"), member.getInt("roleFamily"));
		FamilyManager.closeAllFamilyPanel();
		FamilyManager.closeCreateFamilyPanel();
		Widget found = ParkerGame.findScene("seachfmly");
		if (found != null) {
			found.removeFromParent();
		}
		if (ParkerGame.findScene("family") == null) {
			family.openFamilyPanel();
		} else {
			family.refreshAll();
		}
		if (member.getInt("roleFamily") > 1) {
			family.requestFamilyApplies(own.getString("gId"));
		}
	}

	/** The badges over the players who head a board (ActivityPanel.findMatches: 1 level, 2 vehicle, 3 gear, 4 worth). */
	private static void setBadges(ActivityPanel panel, DataObject titles) throws DataException {
		Iterator types = titles.keys();
		while (types.hasNext()) {
			JsonArray heads = titles.getArray((String) types.next());
			for (int i = 0; i < heads.size(); i++) {
				String avatarId = heads.getObject(i).getString("avatarId");
				RankingManager.getInstance().setRankings(avatarId, panel.findMatches(avatarId));
			}
		}
		if (PlayerUnit.mainPlayer != null) {
			PlayerUnit.mainPlayer.loadBuffs();
		}
	}

	private static void addTeamAsker(DataObject data, int type) throws DataException {
		GameEntity asker = new GameEntity();
		asker.loadInto(data, asker.getMap());
		TaskManager.getInstance().addPendingInvite(asker, type);
	}

	private static void setFamilyOfPlayer(String familyId, String familyName, int roleFamily) {
		PlayerUnit.mainPlayer.setProperty("familyId", familyId);
		PlayerUnit.mainPlayer.setProperty("familyName", familyName);
		PlayerUnit.mainPlayer.setProperty("roleFamily", roleFamily);
	}

	private static void requestFamilyApplied() {
		ConnectionManager.getInstance().sendPacket(FamilyRequest.requestFamilyApplied(PlayerUnit.mainPlayer.getGId()));
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			return calls.containsKey(packet.getCommand());
		} catch (DataException ex) {
			return false;
		}
	}

	@Override
	public final void onPacket(Packet packet) {
		try {
			int code = packet.getCode();
			if (code < 0) {
				Strings.setLoading(false);
				Strings.showToast(GearManager.getInstance().getErrorMessage(-code, (DataObject) null));
				return;
			}
			((Call) calls.get(packet.getCommand())).run(packet.getData());
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}
}

/*
 * Keeps the client's quest lists and team state, and serves as the script invoker for the quest
 * tracker, NPC dialogue boxes, teleport confirmations and team windows. Quest data arrives through
 * loadQuestDataObject, loadSecondaryQuestData, updateQuestFromData and updateQuestStatus, which
 * fill activeQuests and secondaryQuests; refreshTasks then redraws the tracker list when its tab0
 * is selected. Widget scripts reach invoke by name, and invoke passes them down a fixed chain of
 * handlers that each first check which scene is open; the first handler that returns true ends the
 * call. setTeam diffs the old and new team, posts chat notices, and redraws every team widget. The
 * singleton's fields hold the shared state, and the tracker widgets are cached by openTaskPanel,
 * so the tracker refresh methods do nothing until it has run.
 */
package com.game.login;

import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.Actor;
import com.game.actor.ActorManager;
import com.game.actor.AutoPlayer;
import com.game.actor.CollectEffect;
import com.game.actor.MapScene;
import com.game.actor.Npc;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.base.TeamEntity;
import com.game.config.GearManager;
import com.game.message.NpcRequest;
import com.game.message.SessionRequest;
import com.game.message.TeleportRequest;
import com.game.quest.Quest;
import com.game.util.GameUtils;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.ReflowText;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.TextElement;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import com.cyvetra.collect.EntryList;
import com.cyvetra.collect.ListNode;
import com.cyvetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//任务管理器
public final class TaskManager implements PacketHandler,ActivityListener,Invoker
{
	/**
	 * Created lazily by getInstance. There is no locking, so the first call is expected to come
	 * from the UI thread.
	 */
	private static TaskManager instance ;
	/**
	 * Holds a team only when the main player is one of its members: setTeam stores the new team on
	 * that condition and sets null otherwise. Every team redraw and team request reads it.
	 */
	private TeamEntity team ;
	private FlowContainer teamList ;
	private Widget tskFlag ;
	private Widget teamFlag ;
	private Widget nearbyFlag ;
	/**
	 * The tracker's exit-team control. It is shown only while the team tab is active and a team
	 * exists.
	 */
	private PaddedWidget extTeamFlag ;
	/**
	 * The tracker screen loaded once by openTaskPanel. Most refresh methods return early while it
	 * is null or hidden.
	 */
	Layer taskPanel ;
	FlowContainer taskList ;
	private FlowContainer nearbyList ;
	Widget newTaskFlag ;
	boolean enabled = true ;
	/**
	 * The quest picked in the tkui list, either by an sltk click or by the first row when the "go
	 * tkui" path builds the list. gutk discards this quest, and gettk, sbmtk and tkmv act on it.
	 */
	private Quest selectedQuest = null ;
	/**
	 * Built lazily by buildBonusText. Each row is {quest field key, format string, flag}, and a
	 * flag of "1" makes the value go through GameUtils.formatMoney instead of plain digits.
	 */
	private String[][] bonusTexts = null ;
	private ArrayList questCache = new ArrayList();
	/**
	 * The quest whose first objective handleQuestSubmit or handleQuestTrigger last acted on.
	 * getCurrentQuest exposes it and clearCurrentQuest resets it.
	 */
	private Quest currentAlertQuest ;
	/**
	 * Despite its use for teleports elsewhere in this class, only sendQuestRequest stamps this
	 * field, and getRequestTime returns it.
	 */
	private long lastTeleTime ;
	/**
	 * Set by sendQuestRequest once a dialogue choice is sent, and cleared only through clearSent.
	 */
	private boolean requestSent = false;
	/**
	 * checkAutoQuest skips its scan until this many milliseconds have passed since
	 * lastRefreshTime.
	 */
	private final int refreshIntervalMs = 10000 ;
	/**
	 * Restarted by removeQuest and by a completed checkAutoQuest scan, so removing a quest also
	 * delays the next automatic story check by ten seconds.
	 */
	private long lastRefreshTime = System.currentTimeMillis() ;
	/**
	 * The quest whose teleport was last confirmed. It is set in startTeleport's direct path and in
	 * the three ok handlers of invoke.
	 */
	private Quest teleQuest = null ;
	/**
	 * When true, a main-line quest that is waiting or has changed status is pushed on
	 * automatically through handleQuestSubmit. Every manual quest action sets it back to true.
	 */
	private boolean autoSelect = true ;
	/**
	 * handleTaskButton searches these scenes in this order to find the open dialogue box,
	 * clearDialogueBoxes removes all of them, and showDialogue opens one of them.
	 */
	String[] dialogueBoxIds = { "tkdl", "diabox1", "diabox2", "diabox3", "diabox4", "diabox5" };
	/**
	 * A scratch list filled by refreshNearbyCache with the NPCs inside the camera view.
	 * refreshNearbyList removes each entry it matches to an existing row and appends the rest as
	 * new rows.
	 */
	private ArrayList nearbyNpcs = new ArrayList();
	/**
	 * A scratch list filled by refreshNearbyGroups in display order, then consumed by
	 * refreshNearbyList in the same way as nearbyNpcs.
	 */
	private ArrayList nearbyPlayers = new ArrayList ();
	
	/**
	 * The time of the last NPC scan. refreshNearbyCache skips unforced calls that come within 500
	 * ms of it.
	 */
	private long lastNearbyUpdate = 0 ;
	/**
	 * Once checkGameChange shows its dialog, it stays silent until resetGameChange clears this
	 * flag.
	 */
	private boolean gameChangePending = false ;
	private ArrayList activeQuests ;
	private ArrayList secondaryQuests ;
	/**
	 * Team invitations or applications received, each stamped with p_timer and p_type by
	 * addPendingInvite. They expire after 30000 ms.
	 */
	public ArrayList pendingInvites ;
	/**
	 * The three lists have no initializers, so these null checks always create them. Every later
	 * loop over them relies on that.
	 */
	private TaskManager()
	{
		if(activeQuests==null)
			activeQuests =  new ArrayList();
		if(secondaryQuests==null)
			secondaryQuests =  new ArrayList();
		if(pendingInvites==null)
			pendingInvites =  new ArrayList();
	}

	//请求可接任务列表
	public static void requestAvailableQuests()
	{
		// The request carries an empty JSON body. Nothing in this method waits for or reads a
		// reply.
		Packet pack = NpcRequest.buildRequest(
				RiskSceneController.getInstance().getPlayerId(), "questAvailable", "{}");
		ConnectionManager.getInstance().sendPacket(pack);
	}

	//刷新队长头像上的队长标记
	private void refreshLeaderFlag()
	{
		// headPanel must already exist, because it is used without a null check. The leader flag
		// is hidden whenever there is no team.
		Widget headPanel = RiskSceneController.getInstance().headPanel;
		Widget flag = headPanel.findByName("leader");
		if (flag != null)
			if (team != null)
			{
				PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
				String playerId = mainPlayer.getGId();
				if (team.isMemberLeader(playerId))
					flag.setVisible(true);
				else
					flag.setVisible(false);
			}
			else
			{
				flag.setVisible(false);
			}
	}

	//刷新队伍成员 头像上的队长标记
	private void refreshTeamMemberFlags()
	{
		// Closes any open tmmu member menu before the member list is rebuilt, so the menu cannot
		// keep pointing at a row that is about to be removed.
		Widget entityListPanel = ParkerGame.findScene("tmmu");
		if (entityListPanel != null)
		{
			entityListPanel.removeFromParent();
		}
		// The rebuild runs only while the tracker is shown with its team tab (tab1) selected.
		// Otherwise the list is left as it is.
		if ((taskPanel == null) || (!taskPanel.isShown())
				|| !((ContainerCell) taskPanel.findByName("tab1")).isSelected())
		{
			return;
		}
		PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
		if (mainPlayer != null)
		{
			FlowContainer flowBox = (FlowContainer) taskPanel.findByName("tmlt");
			if (flowBox != null)
			{
				// The list is cleared and rebuilt from scratch each time, so rows never carry over
				// between team updates.
				flowBox.clearChildren();
				if (team == null)
				{
					taskPanel.findByName("tmtip").setVisible(true);
					extTeamFlag.setVisible(false);
				}
				else
				{
					ArrayList teamMembers = team.getMembers();
					if (teamMembers != null)
					{
						// The tip stays visible when the team holds one member, which is the
						// player alone, because the player's own row is skipped below.
						taskPanel.findByName("tmtip").setVisible(teamMembers.size() > 1 ? false : true);
						extTeamFlag.setVisible(true);
						String mainPlayerId = mainPlayer.getGId();
						for (int i = 0; i < teamMembers.size(); i++)
						{
							GameEntity member = (GameEntity) teamMembers.get(i);
							// The main player is left out, so the tracker lists only the other
							// members, each with its own leader flag.
							if (!mainPlayerId.equals(member.getGId()))
							{
								Widget newItem = flowBox.addNode(member);
								if (newItem != null)
								{
									Widget leaderFlag = newItem.findByName("isleader");
									if (leaderFlag != null)
										if (team.isMemberLeader(member.getGId()))
											leaderFlag.setVisible(true);
										else
											leaderFlag.setVisible(false);
								}
							}
						}
					}
				}
			}
		}
	}

	//刷新队伍面板（组队面板  tmfm）
	private void refreshTeamPanel()
	{
		// Each of the four sub-refreshes returns at once unless its own tab cell is selected, so
		// in practice only the visible list of tmfm is rebuilt.
		Widget selectedScene = ParkerGame.findScene("tmfm");
		if (selectedScene != null)
		{
			refreshMyTeam(selectedScene);
			refreshRecruitTeams(selectedScene);
			refreshNearbyPlayers(selectedScene);
			refreshFriendList(selectedScene);
		}
	}
	
	private static void resetGatherTargets()
	{
		// Clears the collecting flag on every collect effect on the map. refreshTaskList calls
		// this before markGatherObjectives, so only objectives of quests still in the lists end up
		// flagged.
		ArrayList monsterList = MapScene.instance.collections;
		if (monsterList == null)
			return;
		for (int idx = 0; idx < monsterList.size(); idx++)
		{
			CollectEffect collect = (CollectEffect) monsterList.get(idx);
			collect.setCollecting(false);
		}
	}

	private static void hideCancelButton()
	{
		Widget activeScene = RiskSceneController.getInstance().getMainView();
		if (activeScene != null)
		{
			Widget btnCancelSpr = activeScene.findByName("csbt");
			if (btnCancelSpr != null)
			{
				btnCancelSpr.setVisible(false);
			}
		}
	}

	public static TaskManager getInstance()
	{
		if (instance == null)
		{
			instance = new TaskManager();
		}
		return instance;
	}

	/**
	 * A badge of finish, accept or process gives the quest name plus a fixed suffix. Any other
	 * badge is compared as text with each entry's integer no, so badge "3" picks the entry whose
	 * no is 3; with no match the result is an empty string. DataException from the data accessors
	 * reaches the caller.
	 */
	private static String formatTaskText(DataObject questData, String fieldName, String badge,
			JsonArray paramArray) throws DataException
	{
		String result = null;
		if (badge.equals("finish"))
		{
			result = questData.getString("name") + Strings.get("STR_TASK_SUCCESS");
		}
		else if (badge.equals("accept"))
		{
			result = questData.getString("name") + Strings.get("STR_TASK_ACCEPT");
		}
		else if (badge.equals("process"))
		{
			result = questData.getString("name") + Strings.get("STR_TASK_UNSUCCESS");
		}
		else
		{
			JsonArray entries = (JsonArray) questData.get(fieldName);
			result = "";
			for (int i = 0; i < entries.size(); i++)
			{
				DataObject entryData = entries.getObject(i);
				if (!(entryData.getInt("no") + "").equals(badge))
				{
					continue;
				}
				result = entryData.getString("content");
				break;
			}
		}
		// Parameter patterns arrive with escaped brackets. The two-character sequence backslash-[
		// becomes [, and String.replace then works on literal text, not on a regular expression.
		// For example, a pattern of backslash-[npc backslash-] becomes [npc] and is replaced by
		// its val. The unescaped form is written back into the entry, so a second pass finds
		// nothing left to unescape.
		if ((result != null) && (paramArray != null))
		{
			if (paramArray.size() != 0)
				for (int i = 0; i < paramArray.size(); i++)
				{
					DataObject paramInfo = paramArray.getObject(i);
					paramInfo.put("regex", paramInfo.getString("regex").replace("\\[", "["));
					paramInfo.put("regex", paramInfo.getString("regex").replace("\\]", "]"));
					result = result.replace(paramInfo.getString("regex"), paramInfo.getString("val"));
				}
		}
		return result;
	}

	//刷新面板上的某个选项   
	static void refreshPanelSlot(int panelIndex)
	{
		// showScreen opens or returns tmfm. Index 0 to 3 selects mteam, nteam, nplay or mfriend,
		// and a larger index does nothing. The cell is updated and its enter script is run, just
		// as if it had been activated.
		Layer teamPanel = ParkerGame.showScreen("tmfm", null);
		if (teamPanel != null)
		{
			FlowContainer flowContainer = (FlowContainer) teamPanel.findByName("tblst");
			if (flowContainer != null)
			{
				String[] entryNames = { "mteam", "nteam", "nplay", "mfriend" };
				if (panelIndex < entryNames.length)
				{
					ContainerCell platen = (ContainerCell) flowContainer.findByName(entryNames[panelIndex]);
					if (platen != null)
					{
						platen.update();
						platen.runEnterScript();
					}
				}
			}
		} 
	}

    //我的小队
	private void refreshMyTeam(Widget taskPanel)
	{
		// Runs only while the mteam tab is selected. The member list is always cleared first, so
		// an empty team leaves it empty.
		if ((taskPanel == null) || (!((ContainerCell) taskPanel.findByName("mteam")).isSelected()))
		{
			return;
		}
		FlowContainer myTeamPanel = (FlowContainer) taskPanel.findByName("mtlt");
		if (myTeamPanel != null)
		{
			myTeamPanel.clearChildren();
			PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
			// With no player or no team, the main view's csbt button is hidden and the list stays
			// empty.
			if ((mainPlayer == null) || (team == null))
			{
				hideCancelButton();
				return;
			}
			ArrayList readyMembers = team.getMembers();
			if (readyMembers == null)
			{
				hideCancelButton();
			}
			else
			{
				String mainPlayerId = mainPlayer.getGId();
				// Buttons are set per row. The player's own row offers only exit. A leader also
				// sees gdui and tick on every other row. A non-leader sees no buttons on other
				// rows.
				boolean isLeader = team.isMemberLeader(mainPlayerId);
				for (int i = 0; i < readyMembers.size(); i++)
				{
					GameEntity member = (GameEntity) readyMembers.get(i);
					Widget teamPlayer = myTeamPanel.addNode(member);
					if (teamPlayer != null)
					{
						Widget isLeaderTag = teamPlayer.findByName("ldflag");
						isLeaderTag.setVisible(member.isRoleLeader());
						if (mainPlayerId.equals(member.getGId()))
						{
							teamPlayer.findByName("exit").setVisible(true);
							teamPlayer.findByName("gdui").setVisible(false);
							teamPlayer.findByName("tick").setVisible(false);
						}
						else if (isLeader)
						{
							teamPlayer.findByName("exit").setVisible(false);
							teamPlayer.findByName("gdui").setVisible(true);
							teamPlayer.findByName("tick").setVisible(true);
						}
						else
						{
							teamPlayer.findByName("exit").setVisible(false);
							teamPlayer.findByName("gdui").setVisible(false);
							teamPlayer.findByName("tick").setVisible(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the teleport confirmation text and buttons, and either fills the open trnasalert
	 * panel that is passed in or loads a new one.
	 */
	private static void showTeleportConfirm(Scene dialogPanel, Quest questItem)
	{
		Widget notice = ParkerGame.findScene("alert"); // startTeleport's notice gives way to the confirmation
		if (notice != null)
			notice.removeFromParent();
		// Both counters are clamped at 0 before they are added. For example, 2 free and 3
		// remaining show as "3 + 2(free)" and lead to the freeTele buttons; only a sum of 0
		// switches to paid teleporting.
		int userCustomTele = PlayerUnit.mainPlayer.getInt2("freeTeleLeft");
		// 玩家本次剩余的传送次数
		int restTeleCounts = PlayerUnit.mainPlayer.getInt2("teleCount");
		int cost = 0;
		if (userCustomTele < 0)
			userCustomTele = 0;
		if (restTeleCounts < 0)
			restTeleCounts = 0;

		String messageText = "";
		String tels = "";
		String buttonTexts[] = null;
		String buttonActions[] = { "freeTeleok", "freeTelecl" };
		int freeTeleLeft = userCustomTele + restTeleCounts;
		// 展示文本
		messageText += GameUtils.buildXmlTag(Strings.get("STR_TRANS_PRIVILEGE"), "yellow");
		messageText += "<br/>" + Strings.get("STR_TELE_REMIND");
		messageText += "<br/>" + Strings.get("STR_REST_TELE_TIMES");
		if (userCustomTele > 0)
		{
			String freeTele = " + " + userCustomTele + "(" + Strings.get("STR_FREE") + ")";
			tels = restTeleCounts + freeTele;
			messageText += GameUtils.buildXmlTag(tels, "green");
		}
		else
		{
			messageText += GameUtils.buildXmlTag(restTeleCounts + "", "green");
		}
		// 剩余传送次数不大于0时，改用点卡或银两传送，都不够时提示用户去充值
		if (freeTeleLeft <= 0)
		{
			int token = PlayerUnit.mainPlayer.getInt2("token");
			int superMoney = PlayerUnit.mainPlayer.getSuperMoney();
			cost = GameUtils.countUnboundGoods("Tele");

			messageText = "";
			messageText += GameUtils.buildXmlTag(Strings.get("STR_TRANS_PRIVILEGE"), "yellow");
			messageText += "<br/>" + Strings.get("STR_REST_TELE_TIMES") + GameUtils.buildXmlTag(" 0", "yellow");
			messageText += "<br/>";

			String transTxt = GameUtils.buildXmlTag(Strings.get("STR_TRANS_CONFIRM"), "white");

			if (token >= cost)
			{
				// transTxt holds a format pattern, so String.format puts the coloured cost into
				// its placeholder.
				String msg = String.format(transTxt,
						GameUtils.buildXmlTag(cost + Strings.get("STR_TOKEN"), "yellow"));
				messageText += "" + msg;
				buttonActions = new String[] { "tokenTeleok", "tokenTelecl" };
			}
			else
			{
				if (superMoney < cost)
				{
					GameUtils.showNoMoneyDialog();
					return;
				}
				String msg = String.format(transTxt,
						GameUtils.buildXmlTag(cost + Strings.get("STR_SUPERMONEY"), "yellow"));
				messageText += "" + msg;
				buttonActions = new String[] { "superMnTeleok", "superMnTelecl" };
			}
		}
		Scene itemsPanel = null;
		boolean bool = false;
		// A panel loaded here is released at the end, and bool records that. A panel passed in by
		// showTeleAlert is reused and is not released again.
		if (dialogPanel == null)
		{
			itemsPanel = ParkerGame.loadGroup("trnasalert", null);
			bool = true;
		}
		else
		{
			itemsPanel = dialogPanel;
		}
		// Binds the quest that carries targetGid to the panel. The ok handlers in invoke read it
		// back through getListener(). showTeleAlert passes null, so the panel keeps the binding it
		// already has.
		if (questItem != null)
			questItem.addChild(itemsPanel, true);
		buttonTexts = new String[] { Strings.get("STR_TRANS"), Strings.get("STR_CANCEL") };
		((TextLabel) itemsPanel.findByName("mess")).setText(messageText);
		FlowContainer div = (FlowContainer) itemsPanel.findByName("meli");
		div.clearChildren();
		// Button i gets buttonTexts[i] and buttonActions[i], so index 0 is always the confirm
		// script and index 1 the cancel script.
		for (int i = 0; i < buttonTexts.length; i++)
		{
			ContainerCell addon = (ContainerCell) div.addEmptyChild();
			addon.setText(buttonTexts[i]);
			addon.setActivateScript(buttonActions[i]);
		}
		if (bool)
		{
			ParkerGame.releaseGroup(itemsPanel);
		}
	}

	private void setQuestField(String questId, String key, Object value)
	{
		// Does nothing when the id or the key is empty. Otherwise it searches the secondary list
		// first, then the active list. checkAutoQuest uses it to stamp the story quest it has just
		// added.
		if ((!Utils.isNullOrEmpty(questId)) && (!Utils.isNullOrEmpty(key)))
		{
			Quest itemToUpdate = findSecondaryQuest(questId);
			if (itemToUpdate != null)
			{
				itemToUpdate.setProperty(key, value);
			}
			else
			{
				Quest quest = new Quest();
				quest.setProperty(key, value);
			}
		}
	}

	private void sendQuestRequest(String npcId, String questId, String choice)
	{
		try
		{
			// After the packet is sent, the loading indicator is switched on and requestSent is
			// set with a timestamp. If building or sending throws, the exception is only printed
			// and neither flag changes.
			Packet packet = NpcRequest.requestConversation(npcId, questId, choice);
			ConnectionManager.getInstance().sendPacket(packet);
			Strings.setLoading(true);
			requestSent = true;
			lastTeleTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void sendTeleport(String playerId, boolean isbound, boolean buySuperMoney)
	{
		try
		{
			if (!Utils.isNullOrEmpty(playerId))
			{
				// When isbound is true, the packet adds autoBuy=true and bound=buySuperMoney. So
				// the token path (true,true) sends bound true, the super-money path (true,false)
				// sends bound false, and the free path sends only targetGid.
				if (isbound)
				{
					ConnectionManager connManager = ConnectionManager.getInstance();
					String roleId = PlayerUnit.mainPlayer.getGId();
					DataObject info = new DataObject();
					info.put("targetGid", playerId);
					info.put("autoBuy", isbound);
					info.put("bound", buySuperMoney);
					Packet requestPacket = NpcRequest.buildRequest(roleId, "tele", info.toString());
					connManager.sendPacket(requestPacket);
				}
				else
				{
					ConnectionManager connManager = ConnectionManager.getInstance();
					String roleId = PlayerUnit.mainPlayer.getGId();
					DataObject info = new DataObject();
					info.put("targetGid", playerId);
					Packet requestPacket = NpcRequest.buildRequest(roleId, "tele", info.toString());
					connManager.sendPacket(requestPacket);
				}
			}
			else
			{
				// An empty target gid is logged and no packet is sent.
				AppLog.error(this, "传送错误，目标地为空！");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLog.logException(this, e);
		}
	}

	private void refreshNearbyList(boolean flag, boolean shouldProcessTasks, boolean reload)
	{
		// Runs only while the tracker is shown with tab2 selected. The nebylist container is
		// looked up once and then cached.
		if ((taskPanel == null) || (!taskPanel.isShown()))
			return;
		Widget panel = taskPanel.findByName("tab2");
		boolean isSelected = ((ContainerCell) panel).isSelected();
		if (!isSelected)
			return;
		panel = taskPanel.findByName("nearby");
		if (nearbyList == null)
			nearbyList = (FlowContainer) panel.findByName("nebylist");
		if (nearbyList == null)
			return;
		// flag clears all rows first, shouldProcessTasks rescans NPCs in view, and reload regroups
		// players. Both rescans are called in the form that does not call back into this method,
		// which avoids recursion.
		if (flag)
			nearbyList.clearChildren();
		if (shouldProcessTasks)
			refreshNearbyCache(true);
		if (reload)
			refreshNearbyGroups(false);
		// Each existing row is refreshed as enabled. A row keeps that state only if its actor is
		// found again in a scratch list, and the match removes the actor from that list. For
		// example, with rows A and B and nearbyPlayers [B, C], row A is disabled, row B stays, and
		// C is appended.
		Widget target = nearbyList.firstActiveChild();
		while (target != null)
		{
			Actor act = (Actor) target.getListener();
			if (act == null)
			{
				target = target.next;
				continue;
			}
			ContainerCell div = (ContainerCell) target;
			div.refreshValue(true);
			boolean bool = false;
			if (act instanceof Npc)
				for (int j = 0; j < nearbyNpcs.size(); j++)
				{
					if (act == nearbyNpcs.get(j))
					{
						bool = true;
						break;
					}
				}
			if (bool)
			{
				nearbyNpcs.remove(act);
				target = target.next;
				continue;
			}
			// Players are matched by gid, not by reference. If the fresh PlayerUnit is a different
			// object, the row is rebound to it through addChild.
			PlayerUnit p = null;
			if (act instanceof PlayerUnit)
				for (int j = 0; j < nearbyPlayers.size(); j++)
				{
					p = (PlayerUnit) nearbyPlayers.get(j);
					if (act.getGId().equals(p.getGId()))
					{
						p = (PlayerUnit) nearbyPlayers.get(j);
						break;
					}
					p = null;
				}
			if (p != null)
			{
				if (p != act)
					p.addChild(target, true);
				nearbyPlayers.remove(p);
			}
			else
			{
				div.refreshValue(false);
			}
			target = target.next;
		}
		// Whatever is left in the scratch lists has no row yet and is appended, NPCs before
		// players.
		for (int i = 0; i < nearbyNpcs.size(); i++)
		{
			nearbyList.addNode((ViewNode) nearbyNpcs.get(i));
		}
		for (int i = 0; i < nearbyPlayers.size(); i++)
		{
			nearbyList.addNode((ViewNode) nearbyPlayers.get(i));
		}
	}

	private boolean handleAlertConfirm(Object fieldName)
	{
		// Acts only while an alert dialog is open. Its listener is the member passed to
		// setListener when the confirm dialog was built. team must be non-null for these three
		// requests.
		Widget eliminatePanel = ParkerGame.findScene("alert");
		if (eliminatePanel == null)
			return false;
		GameEntity teamMember = (GameEntity) eliminatePanel.getListener();
		// Each confirmation sends its team request through TeleportRequest and returns true, even
		// when building the packet throws, so the name is not passed on to later handlers.
		if ("oktrans".equals(fieldName))
		{
			try
			{
				ConnectionManager connManager = ConnectionManager.getInstance();
				String roleId = PlayerUnit.mainPlayer.getGId();
				String teamId = team.getGId();
				String newLeaderId = teamMember.getGId();
				DataObject info = new DataObject();
				info.put("team", teamId);
				info.put("leader", newLeaderId);
				Packet requestPacket = TeleportRequest.buildRequest(roleId, "changeLeader", info.toString());
				connManager.sendPacket(requestPacket);
			}
			catch (DataException e1)
			{
				e1.printStackTrace();
			}
			return true;
		}
		if ("okkick".equals(fieldName))
		{
			try
			{
				ConnectionManager connManager = ConnectionManager.getInstance();
				String roleId = PlayerUnit.mainPlayer.getGId();
				String teamId = team.getGId();
				String playerId = teamMember.getGId();
				DataObject info = new DataObject();
				info.put("team", teamId);
				info.put("member", playerId);
				Packet requestPacket = TeleportRequest.buildRequest(roleId, "kickMember", info.toString());
				connManager.sendPacket(requestPacket);
			}
			catch (DataException e1)
			{
				e1.printStackTrace();
			}
			return true;
		}
		if ("okbteam".equals(fieldName))
		{
			try
			{
				ConnectionManager connManager = ConnectionManager.getInstance();
				String roleId = PlayerUnit.mainPlayer.getGId();
				String teamId = team.getGId();
				DataObject info = new DataObject();
				info.put("team", teamId);
				Packet requestPacket = TeleportRequest.buildRequest(roleId, "exitTeam", info.toString());
				connManager.sendPacket(requestPacket);
			}
			catch (DataException e1)
			{
				e1.printStackTrace();
			}
			return true;
		}
		return false;
	}

	private void refreshRecruitTeams(Widget teamPanel)
	{
		// Runs only while the nteam tab is selected. Without a player list, the list is cleared
		// and left empty.
		if ((teamPanel == null) || (PlayerUnit.mainPlayer == null)
				|| (!((ContainerCell) teamPanel.findByName("nteam")).isSelected()))
			return;
		FlowContainer flowBox = (FlowContainer) teamPanel.findByName("ntlt");
		if (MapScene.instance.players == null)
		{
			flowBox.clearChildren();
			return;
		}
		int level = PlayerUnit.mainPlayer.getLevel();
		ArrayList waitList = new ArrayList();
		// Collects one player for each teamId not shared with the player's own team, taking the
		// first player seen with that id. Players with no teamId are skipped.
		for (int i = 0, size = MapScene.instance.players.size(); i < size; i++)
		{
			PlayerUnit p = (PlayerUnit) MapScene.instance.players.elementAt(i);
			if (p == PlayerUnit.mainPlayer)
				continue;
			String teamId = p.getText("teamId");
			if (((team == null) || (!team.hasMember(p.getGId()))) && (!Utils.isNullOrEmpty(teamId)))
			{
				boolean bool = true;
				for (int j = 0, s = waitList.size(); j < s; j++)
				{
					PlayerUnit player = (PlayerUnit) waitList.get(j);
					String id = player.getText("teamId");
					if (!teamId.equals(id))
						continue;
					bool = false;
					break;
				}
				if (bool)
					waitList.add(p);
			}
		}
		// Teams already on screen keep their row order: each row moves its matching team from
		// waitList into sortedList, so waitList ends up holding only teams that are new.
		ArrayList sortedList = new ArrayList();
		int insertIndex = 0;
		Widget panel = flowBox.firstActiveChild();
		while (panel != null)
		{
			PlayerUnit player = (PlayerUnit) panel.getListener();
			if (player == null)
			{
				panel = panel.next;
				continue;
			}
			String id = player.getText("teamId");
			for (int j = 0, s = waitList.size(); j < s; j++)
			{
				PlayerUnit p = (PlayerUnit) waitList.get(j);
				String teamId = p.getText("teamId");
				if (!id.equals(teamId))
				{
					continue;
				}
				sortedList.add(p);
				waitList.remove(j);
				break;
			}
			panel = panel.next;
		}
		// insertIndex becomes the first kept team whose leader level differs from the player's by
		// more than 5. If there is none, it stays 0.
		for (int i = 0; i < sortedList.size(); i++)
		{
			PlayerUnit p = (PlayerUnit) sortedList.get(i);
			int currentLevel = p.getInt2("leaderLv");
			if (Math.abs(level - currentLevel) > 5)
			{
				insertIndex = i;
				break;
			}
		}
		// New teams within 5 levels are inserted at insertIndex in order, and the others are
		// appended. For example, at level 30 with kept [32, 40] and new [28, 50], insertIndex is 1
		// and the result is [32, 28, 40, 50].
		for (int i = 0, size = waitList.size(); i < size; i++)
		{
			PlayerUnit p = (PlayerUnit) waitList.get(i);
			int currentLevel = p.getInt2("leaderLv");
			if (Math.abs(level - currentLevel) > 5)
			{
				sortedList.add(p);
			}
			else
			{
				sortedList.add(insertIndex, p);
				insertIndex++;
			}
		}
		flowBox.clearChildren();
		for (int i = 0, size = sortedList.size(); i < size; i++)
		{
			PlayerUnit p = (PlayerUnit) sortedList.get(i);
			panel = flowBox.addNode(p);
			TextItem btnJoin = (TextItem) panel.findByName("join");
			// Join is enabled only while the player has no team.
			btnJoin.refreshValue(team == null);
		}
	}

	private void refreshTaskList(boolean reload, boolean showAll)
	{
		// taskPanel must already be loaded, because taskList is looked up from it.
		if (taskList == null)
		{
			taskList = (FlowContainer) taskPanel.findByName("tklt");
		}
		Widget activeTask = taskList.firstActiveChild();
		Hashtable keys = new Hashtable();
		// First pass: rows with no quest, with a quest no longer in either list, or repeating a
		// quest id already seen are removed. The matching loop below depends on this, because it
		// reads getQuestId on every remaining row.
		while (activeTask != null)
		{
			Quest quest = (Quest) activeTask.getListener();
			String questId = null;
			Widget next = activeTask.next;
			if ((quest == null) || (!isInQuestLists(quest)) || (keys.containsKey(quest.getQuestId())))
			{
				taskList.removeNode(activeTask);
			}
			else
			{
				questId = quest.getQuestId();
				keys.put(questId, quest);
			}
			activeTask = next;
		}
		if (showAll)
		{
			resetGatherTargets();
		}
		// Active quests come before secondary ones. The same id in both lists is handled once per
		// entry, and the second entry rebinds the same row.
		Vector merge = new Vector();
		merge.addAll(activeQuests);
		merge.addAll(secondaryQuests);
		Widget itemWidget = null;
		for (int i = 0; i < merge.size(); i++)
		{
			Quest addon = (Quest) merge.get(i);
			boolean bool = false;
			activeTask = taskList.firstActiveChild();
			if (activeTask != null)
			{
				Widget nextTask;
				// A row with the same id is rebound to the new quest object. Otherwise the quest
				// is inserted after the first row whose quest isBefore it. If neither is found, it
				// is appended at the end.
				while (activeTask != null)
				{
					Quest quest = (Quest) activeTask.getListener();
					nextTask = activeTask.next;
					if (addon.getQuestId().equals(quest.getQuestId()))
					{
						addon.addChild(activeTask, true);
						itemWidget = activeTask;
						bool = true;
						break;
					}
					if (quest.isBefore(addon))
					{
						itemWidget = taskList.addNodeAfter(addon, quest);
						bool = true;
						break;
					}
					if (nextTask == null)
					{
						break;
					}
					activeTask = nextTask;
				}
			}
			if (!bool)
			{
				itemWidget = taskList.addNode(addon);
			}
			Widget complete = itemWidget.findByName("compltbg");
			Widget unComplete = itemWidget.findByName("undonebg");
			Widget trunkBg = itemWidget.findByName("gdeffect");
			TextLabel type = (TextLabel) itemWidget.findByName("type");
			if (addon.isCompleted())
			{
				complete.setVisible(true);
				unComplete.setVisible(false);
			}
			else
			{
				complete.setVisible(false);
				unComplete.setVisible(true);
			}
			// The type decides the label text and colour. Only trunk quests show the gdeffect
			// background. Types other than the four listed keep whatever label the row already
			// had.
			if (addon.getType().equals("trunk"))
			{
				GameUtils.setWidgetVisible(trunkBg, true);
				GameUtils.setLabelInt(itemWidget, "type", 0xF833FA);
				type.setText(Strings.get("STR_TRUNK"));
			}
			else
			{
				GameUtils.setWidgetVisible(trunkBg, false);
				if (addon.getType().equals("branch"))
				{
					GameUtils.setLabelInt(itemWidget, "type", 0x5B94F3);
					type.setText(Strings.get("STR_BRANCH"));
				}
				else if (addon.getType().equals("class"))
				{
					GameUtils.setLabelInt(itemWidget, "type", 0xffe4);
					type.setText(Strings.get("STR_NATION"));
				}
				else if (addon.getType().equals("family"))
				{
					GameUtils.setLabelInt(itemWidget, "type", 0xFF7200);
					type.setText(Strings.get("STR_FAMILY_TASK"));
				}
			}
			// reload updates NPC markers through applyQuestRewards, and showAll reflags collect
			// targets after they were reset above.
			if (reload)
			{
				applyQuestRewards(addon);
			}
			if (showAll)
			{
				markGatherObjectives(addon);
			}
		}
	}

	private boolean handleTaskButton(Object fieldName)
	{
		Object[] optionNos = null;
		boolean bool = false;
		Layer military = null;
		// Uses the first open box found in dialogueBoxIds. If none is open, the method returns
		// false so invoke tries its next handler.
		for (int loop = 0; loop < dialogueBoxIds.length; loop++)
		{
			military = (Layer) ParkerGame.findScene(dialogueBoxIds[loop]);
			if (military != null)
			{
				break;
			}
		}
		if (military != null)
		{
			// The box's listener is the entity showDialogue built. From it come the npc gid, the
			// dialogue no and each option's no, in option order.
			GameEntity dialogEntity = (GameEntity) military.getListener();
			Object dialogueNo;
			String npcGId;
			if (dialogEntity != null)
			{
				npcGId = dialogEntity.getText("npcGId");
				GameEntity dialogue = dialogEntity.getSubEntity("dialogue");
				if (dialogue != null)
				{
					dialogueNo = dialogue.getRaw("no");
					ArrayList cells = dialogue.getList("options");
					if ((cells != null) && (cells.size() > 0))
					{
						optionNos = new Object[cells.size()];
						for (int idx = 0; idx < cells.size(); idx++)
						{
							Object option = cells.get(idx);
							if (option instanceof GameEntity)
							{
								optionNos[idx] = ((GameEntity) option).getRaw("no");
							}
						}
					}
				}
				else
				{
					dialogueNo = null;
				}
			}
			else
			{
				dialogueNo = null;
				npcGId = null;
			}
			// Any name other than the four listed here and the btnasw buttons returns false.
			// btnaswN sends option N-1, so btnasw3 sends optionNos[2].
			if (!fieldName.equals("rctk") && !fieldName.equals("gtcv") && !fieldName.equals("smtk")
					&& !fieldName.equals("next"))
			{
				String buttonMajor[] = { "btnasw1", "btnasw2", "btnasw3", "btnasw4", "btnasw5" };
				for (int idx = 0; idx < buttonMajor.length; idx++)
				{
					if (fieldName.equals(buttonMajor[idx]))
					{
						if ((dialogueNo != null) && (optionNos != null) && (optionNos.length > 0)
								&& (optionNos[idx] != null))
						{
							sendQuestRequest(npcGId, dialogueNo.toString(), optionNos[idx].toString());
						}
						return true;
					}
				}
				return bool;
			}
			// rctk, gtcv, smtk and next all send the first option and report the name as handled.
			if ((dialogueNo != null) && (optionNos != null) && (optionNos.length > 0))
			{
				sendQuestRequest(npcGId, dialogueNo.toString(), optionNos[0].toString());
			}
			bool = true;
		}
		return bool;
	}

	private boolean handleTaskAction(Object fieldName, Object[] adj)
	{
		// Every action here needs the tracker to be shown. When tkui is open, invoke reaches
		// handleQuestAction first, so an sltk click is taken there.
		boolean conform = false;
		if ((taskPanel != null) && taskPanel.isShown())
		{
			if (fieldName.equals("sltk"))
			{
				if (adj != null)
				{
					showQuestDetail((Quest) adj[0]);
				}
				conform = true;
			}
			else if ("chgtask".equals(fieldName))
			{
				Widget memberMenu = ParkerGame.findScene("tmmu");
				if (memberMenu != null)
					memberMenu.removeFromParent();
				if (tskFlag != null)
					tskFlag.setVisible(true);
				if (teamFlag != null)
					teamFlag.setVisible(false);
				if (nearbyFlag != null)
					nearbyFlag.setVisible(false);
				if (extTeamFlag != null)
					extTeamFlag.setVisible(false);
				conform = true;
			}
			else if ("chgteam".equals(fieldName))
			{
				Widget memberMenu = ParkerGame.findScene("tmmu");
				if (memberMenu != null)
					memberMenu.removeFromParent();
				if (tskFlag != null)
					tskFlag.setVisible(false);
				if (teamFlag != null)
					teamFlag.setVisible(true);
				if (nearbyFlag != null)
					nearbyFlag.setVisible(false);
				if (extTeamFlag != null)
				{
					if (team == null)
						extTeamFlag.setVisible(false);
					else
						extTeamFlag.setVisible(true);
				}
				refreshTeamMemberFlags();
				conform = true;
			}
			else if ("chgnearby".equals(fieldName))
			{
				Widget memberMenu = ParkerGame.findScene("tmmu");
				if (memberMenu != null)
					memberMenu.removeFromParent();
				if (tskFlag != null)
					tskFlag.setVisible(false);
				if (teamFlag != null)
					teamFlag.setVisible(false);
				if (nearbyFlag != null)
					nearbyFlag.setVisible(true);
				if (extTeamFlag != null)
					extTeamFlag.setVisible(false);
				refreshNearbyList(true, true, true);
				conform = true;
			}
			else if ("btnyctask".equals(fieldName))
			{
				closeTeamPanel();
				conform = true;
			}
			else if ("sttmfr".equals(fieldName))
			{
				// adj[0] is the member and adj[1] the anchor widget. The menu is bound to the
				// member so later trans, kick and showif actions read it back. team must be
				// non-null here.
				GameEntity member = (GameEntity) adj[0];
				Widget anchor = (Widget) adj[1];
				Layer menu = (Layer) taskPanel.getByKey((Object) "tmmu");
				Widget selectIcon = menu.findByName("slui");
				member.addChild(menu, true);
				String gameIdText = member.getText("gameId");
				int gameId = !Utils.isNullOrEmpty(gameIdText) ? Integer.parseInt(gameIdText) : 0;
				String[] leaderButtons = { "gdui", "qli" };
				if (team.isMemberLeader(PlayerUnit.mainPlayer.getGId()))
				{
					for (int i = 0; i < leaderButtons.length; i++)
						menu.findByName(leaderButtons[i]).setVisible(true);
				}
				else
				{
					for (int i = 0; i < leaderButtons.length; i++)
						menu.findByName(leaderButtons[i]).setVisible(false);
				}
				// The selection icon appears only when the member's gameId text parses to a value
				// above 0. Empty text counts as 0.
				if (gameId > 0)
					selectIcon.setVisible(true);
				else
					selectIcon.setVisible(false);
				if (anchor != null)
				{
					// The menu is placed at 0.8 of the anchor's right edge. For example, x 100
					// with width 50 puts it at 120, level with the anchor's top.
					menu.setBounds((int) ((anchor.getPosX() + anchor.getWidth()) * 0.8), anchor.getPosY(), menu.getWidth(),
							menu.getHeight());
				}
				ParkerGame.releaseScreen(menu);
				conform = true;
			}
			else if ("btnExtteam".equals(fieldName))
			{
				// Its okbteam answer is handled by handleAlertConfirm, which sends exitTeam.
				Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"), Strings.get("STR_TEAM_EXITINFO"),
						new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
						new String[] { "okbteam", "cancelbteam" }).setListener(PlayerUnit.mainPlayer);
				conform = true;
			}
		}
		return conform;
	}

	private static boolean containsQuest(String questId, ArrayList oldQuestLists)
	{
		boolean bool = false;
		// Returns false for an empty id and for a null or empty list. Otherwise it returns true
		// only if some quest in the list has that exact id.
		if (Utils.isNullOrEmpty(questId) || (oldQuestLists == null) || (oldQuestLists.size() == 0))
			return bool;
		for (int i = 0; i < oldQuestLists.size(); i++)
		{
			Quest quest = (Quest) oldQuestLists.get(i);
			if (!quest.getQuestId().equals(questId))
				continue;
			bool = true;
			break;
		}
		return bool;
	}

	/**
	 * Searches the active list before the secondary list. findSecondaryQuest searches in the
	 * opposite order, which matters when one id sits in both lists.
	 */
	private Quest findQuest(String questId)
	{
		if (!Utils.isNullOrEmpty(questId))
		{
			int i, size;
			for (i = 0, size = activeQuests.size(); i < size; i++)
			{
				Quest quest = (Quest) activeQuests.get(i);
				if (quest.getQuestId().equals(questId))
				{
					return quest;
				}
			}
			for (int p = 0; p < secondaryQuests.size(); p++)
			{
				Quest quest = (Quest) secondaryQuests.get(p);
				if (quest.getQuestId().equals(questId))
				{
					return quest;
				}
			}
			return null;
		}
		return null;
	}

	private void showQuestDetail(Quest quest)
	{
		// Needs the tkui scene open and a quest. The four action widgets are bound to the quest so
		// their scripts act on it.
		Widget widget = ParkerGame.findScene("tkui");
		if ((widget == null) || (quest == null))
			return;
		PaddedWidget lqrw = (PaddedWidget) widget.findByName("lqrw");
		PaddedWidget tjrw = (PaddedWidget) widget.findByName("tjrw");
		PaddedWidget fqrw = (PaddedWidget) widget.findByName("fqrw");
		PaddedWidget rwxl = (PaddedWidget) widget.findByName("rwxl");
		quest.addChild(lqrw, true);
		quest.addChild(tjrw, true);
		quest.addChild(fqrw, true);
		quest.addChild(rwxl, true);
		String type = quest.getType();
		String name = quest.getName();
		TextLabel info = (TextLabel) widget.findByName("title");
		String showText = null;
		String undertaker = Strings.get("STR_TASK");
		if (type.equals("trunk"))
		{
			showText = Strings.get("STR_TRUNK").concat(undertaker).concat(":").concat(name);
		}
		else if (type.equals("branch"))
		{
			showText = Strings.get("STR_BRANCH").concat(undertaker).concat(":").concat(name);
		}
		else if (type.equals("family"))
		{
			showText = Strings.get("STR_FAMILY_TASK").concat(undertaker).concat(":").concat(name);
		}
		else if (type.equals("class"))
		{
			// 标题显示(当前轮数/共需轮数)
			int curLoop = quest.getInt2("completeStep");
			int totalLoop = quest.getInt2("loopLimit");
			String loop = name + String.format(Strings.get("STR_LOOP"), curLoop + "/" + totalLoop);
			showText = Strings.get("STR_NATION").concat(undertaker).concat(":").concat(loop);
		}
		info.setText(showText);
		info = (TextLabel) widget.findByName("info");
		// The template description gets the same bracket unescaping and literal parameter
		// replacement as formatTaskText. If anything fails, the error is logged and the info text
		// is left as it was.
		try
		{
			DataObject questTemplate = GearManager.getInstance().getQuestTemplate(quest.getQuestId(), quest.getLevel());
			String content = questTemplate.getString("description");
			ArrayList subjects = quest.getList("params");
			for (int i = 0; i < subjects.size(); i++)
			{
				Object obj = subjects.get(i);
				if (obj instanceof GameEntity)
				{
					GameEntity branch = (GameEntity) obj;
					String regex = branch.getText("regex");
					regex = regex.replace("\\[", "[").replace("\\]", "]");
					branch.setProperty("regex", regex);
					content = content.replace(regex, branch.getText("val"));
				}
			}
			info.setText(content);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLog.logException(this, e);
		}
		quest.addChild((ReflowText) widget.findByName("target"), true);
		// Status 10 shows only lqrw and status 2 only tjrw. Status 11 shows rwxl disabled. Any
		// other status shows fqrw and rwxl, with fqrw disabled below level 10.
		int state = quest.getStatus();
		switch (state)
		{
			case 10:
				GameUtils.setWidgetVisible(lqrw, true);
				GameUtils.setWidgetVisible(tjrw, false);
				GameUtils.setWidgetVisible(fqrw, false);
				GameUtils.setWidgetVisible(rwxl, false);
				break;
			case 2:
				GameUtils.setWidgetVisible(lqrw, false);
				GameUtils.setWidgetVisible(tjrw, true);
				GameUtils.setWidgetVisible(fqrw, false);
				GameUtils.setWidgetVisible(rwxl, false);
				break;
			case 11:
				GameUtils.setWidgetVisible(lqrw, false);
				GameUtils.setWidgetVisible(tjrw, false);
				GameUtils.setWidgetVisible(fqrw, false);
				GameUtils.setWidgetVisible(rwxl, true);
				if (rwxl != null)
					rwxl.refreshValue(false);
				break;
			default:
				GameUtils.setWidgetVisible(lqrw, false);
				GameUtils.setWidgetVisible(tjrw, false);
				GameUtils.setWidgetVisible(fqrw, true);
				GameUtils.setWidgetVisible(rwxl, true);
				if (PlayerUnit.mainPlayer.getLevel() < 10)
				{
					fqrw.refreshValue(false);
				}
				GameUtils.setWidgetVisible(rwxl, true);
		}
		ReflowText rewardText = (ReflowText) widget.findByName("rwjl");
		rewardText.setText(buildBonusText(quest));
		Widget item = widget.findByName("item");
		Widget qulty = widget.findByName("itmqulty");
		Widget front = widget.findByName("itmfront");
		GameUtils.setWidgetVisible(item, false);
		GameUtils.setWidgetVisible(qulty, false);
		GameUtils.setWidgetVisible(front, false);
		// Only the first bonus entry gets an icon. Icon, quality frame and front stay hidden
		// unless that entry has an itemId.
		ArrayList props = quest.getList("bonus");
		if ((props != null) && (props.size() > 0) && ((props.get(0) instanceof GameEntity)))
		{
			GameEntity itemEntity = (GameEntity) props.get(0);
			String itemId = itemEntity.getText("itemId");
			int qualityStatus = itemEntity.getInt2("quality");
			boolean isBound = itemEntity.getBoolean("bound");
			if (!Utils.isNullOrEmpty(itemId))
			{
				TiledImage icon = (TiledImage) item;
				if (icon != null)
				{
					GameUtils.setWidgetVisible(item, true);
					GameUtils.setWidgetVisible(qulty, true);
					GameUtils.setWidgetVisible(front, true);
					String iconPath = GearManager.getInstance().resolveIcon(
							GearManager.getInstance().getSkillSpellTable().getRecord(itemId));
					icon.setImageSuffix("icon/item.tdpk");
					icon.setImagePath(iconPath);
					ViewNode itemNode = new ViewNode();
					String[] quality_suff = new String[] { "rect_green", "rect_blue", "rect_pink", "rect_orange",
							"rect_golden" };
					// Quality is clamped to 2..7 and shifted down by 2. A result of 0 draws only a
					// bound frame, if the item is bound. Values 1..5 minus 1 index quality_suff,
					// so quality 4 gives rect_blue and 9 gives rect_golden. Bound items add the 01
					// suffix.
					if (qualityStatus < 2)
						qualityStatus = 2;
					if (qualityStatus > 7)
						qualityStatus = 7;
					qualityStatus -= 2;
					if (qualityStatus > 0)
					{
						qualityStatus--;
						String text = quality_suff[qualityStatus].concat(isBound ? "01," : ",")
								.concat(GameConfig.cacheDirectory.concat(gamePageNames[1]));
						if (qulty != null)
						{
							itemNode.addChild(qulty, true);
							qulty.setVisible(true);
						}
						itemNode.setValue("itmqulty", text);
					}
					else if (isBound)
					{
						String text = "rect_kosuo".concat(",").concat(GameConfig.cacheDirectory.concat(gamePageNames[1]));
						if (qulty != null)
						{
							qulty.setVisible(true);
							itemNode.addChild(qulty, true);
						}
						itemNode.setValue("itmqulty", text);
					}
				}
			}
		}
	}

	private void refreshNearbyPlayers(Widget teamPanel)
	{
		// Runs only while the nplay tab is selected. The list is always cleared first.
		if ((teamPanel == null) || (PlayerUnit.mainPlayer == null)
				|| (!((ContainerCell) teamPanel.findByName("nplay")).isSelected()))
			return;
		FlowContainer flowBox = (FlowContainer) teamPanel.findByName("nplt");
		flowBox.clearChildren();
		if (MapScene.instance.players == null)
		{
			return;
		}
		// clear records whether the player may invite at all: either with no team, or as a leader
		// with fewer than 5 members. A leader with 5 members sees no invite buttons.
		boolean clear = true;
		if (team != null)
		{
			PlayerUnit leader = PlayerUnit.mainPlayer;
			boolean isLeader = team.isMemberLeader(leader.getGId());
			team.getGId();
			int menberCount = team.getMemberCount();
			if (!isLeader || (menberCount >= 5))
				clear = false;
		}
		for (int i = 0, size = MapScene.instance.players.size(); i < size; i++)
		{
			PlayerUnit p = (PlayerUnit) MapScene.instance.players.elementAt(i);
			if (p == PlayerUnit.mainPlayer)
				continue;
			String teamId = p.getText("teamId");
			Widget panel = flowBox.addNode(p);
			// The yaoq button shows only when the player may invite and the listed player has no
			// teamId.
			boolean buttonShow = true;
			if (!clear)
				buttonShow = false;
			else if (!Utils.isNullOrEmpty(teamId))
				buttonShow = false;
			TextItem yaoqiuTeam = (TextItem) panel.findByName("yaoq");
			yaoqiuTeam.setVisible(buttonShow);
		}
	}

	private boolean handleGameChangeOk(Object fieldName)
	{
		boolean bool = false;
		Widget activityPanel = ParkerGame.findScene("alert");
		// The alert's listener is the entity checkGameChange built with the leader's gameId. The
		// request is sent only for a gameId above 0, yet the name counts as handled whenever the
		// alert is open.
		if ((activityPanel != null) && "gamechgok".equals(fieldName))
		{
			GameEntity changeGame = (GameEntity) activityPanel.getListener();
			if (changeGame != null)
			{
				int changeGameId = changeGame.getInt2("gameId");
				try
				{
					String userId = PlayerUnit.mainPlayer.getText("userId");
					if (changeGameId > 0)
					{
						Packet requestPacket = SessionRequest.requestGameChange(changeGameId, userId,
								PlayerUnit.mainPlayer.getGId());
						ConnectionManager.getInstance().sendPacket(requestPacket);
					}
				}
				catch (Exception e)
				{
					AppLog.logException(this, e);
				}
			}
			bool = true;
		}
		return bool;
	}

	private boolean handleQuestAction(Object fieldName, Object[] paramArray)
	{
		boolean bool = false;
		// Every action here needs tkui to be open. Otherwise it returns false and invoke goes on
		// down its chain.
		Layer mask = (Layer) ParkerGame.findScene("tkui");
		if (mask == null)
			return false;
		if (fieldName.equals("sltk"))
		{
			// paramArray[0] is the row cell, and its listener is the quest. That quest becomes
			// selectedQuest for the gutk and gettk actions.
			if (paramArray != null)
			{
				ContainerCell flow = (ContainerCell) paramArray[0];
				Quest item = (Quest) flow.getListener();
				showQuestDetail(item);
				selectedQuest = item;
			}
			bool = true;
		}
		else if (fieldName.equals("gutk"))
		{
			// Discarding sends questDiscard for the selected quest. With nothing selected, only a
			// warning is logged; the name still counts as handled.
			if (selectedQuest != null)
			{
				String willQualityId = selectedQuest.getQuestId();
				try
				{
					ConnectionManager connManager = ConnectionManager.getInstance();
					String roleId = PlayerUnit.mainPlayer.getGId();
					DataObject info = new DataObject();
					info.put("questId", willQualityId);
					Packet requestPacket = NpcRequest.buildRequest(roleId, "questDiscard", info.toString());
					connManager.sendPacket(requestPacket);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppLog.logException(this, e);
				}
			}
			else
			{
				AppLog.warn(this, "当前没有选中任何任务，无法执行放弃任务的操作。。。");
			}
			bool = true;
		}
		else if (fieldName.equals("gettk") || fieldName.equals("sbmtk") || fieldName.equals("tkmv"))
		{
			// handleQuestSubmit ignores a null quest, so these buttons do nothing before a
			// selection and still re-enable autoSelect.
			handleQuestSubmit(selectedQuest);
			autoSelect = true;
			bool = true;
		}
		return bool;
	}

	/**
	 * Secondary first, then active. Used where a quest still to be accepted should win, as in
	 * showDialogue's reward panel.
	 */
	private Quest findSecondaryQuest(String questId)
	{
		int i, size;
		for (i = 0, size = secondaryQuests.size(); i < size; i++)
		{
			Quest quest = (Quest) secondaryQuests.get(i);
			if (quest.getQuestId().equals(questId))
			{
				return quest;
			}
		}
		for (i = 0, size = activeQuests.size(); i < size; i++)
		{
			Quest quest = (Quest) activeQuests.get(i);
			if (quest.getQuestId().equals(questId))
			{
				return quest;
			}
		}
		return null;
	}

	private String buildBonusText(Quest field)
	{
		StringBuffer result = new StringBuffer();
		// The display strings are resolved on the first call and reused for every later one.
		if (bonusTexts == null)
			bonusTexts = new String[][] { { "exp", Strings.get("STR_BONUS_EXP"), "0" },
					{ "money", Strings.get("STR_BONUS_MONEY"), "1" },
					{ "boundMoney", Strings.get("STR_BONUS_BOUNDMONEY"), "1" },
					{ "fameSuffer", Strings.get("STR_BONUS_FAMESUFFER"), "0" },
					{ "fameInstance", Strings.get("STR_BONUS_FAMEINSTANCE"), "0" },
					{ "fameNation", Strings.get("STR_BONUS_FAMENATION"), "0" },
					{ "fameUnion", Strings.get("STR_BONUS_FAMEUNION"), "0" },
					{ "fameFamily", Strings.get("STR_BONUS_FAMEFAMILY"), "0" },
					{ "expFamily", Strings.get("STR_BONUS_EXPFAMILY"), "0" },
					{ "moneyFamily", Strings.get("STR_BONUS_MONEYFAMILY"), "1" },
					{ "expUnion", Strings.get("STR_BONUS_EXPUNION"), "0" },
					{ "moneyUnion", Strings.get("STR_BONUS_MONEYUNION"), "1" },
					{ "moneyNation", Strings.get("STR_BONUS_MONEYNATION"), "1" },
					{ "activityUnion", Strings.get("STR_BONUS_ACTIVITYUNION"), "0" },
					{ "activityNation", Strings.get("STR_BONUS_ACTIVITYNATION"), "0" } };
		// Zero or negative values are skipped. For example, exp 500 with flag "0" gives
		// STR_BONUS_EXP formatted with "500", and each line ends with a br tag.
		for (int i = 0; i < bonusTexts.length; i++)
		{
			int value = field.getInt2(bonusTexts[i][0]);
			if (value <= 0)
				continue;
			String text = null;
			if (bonusTexts[i][2].equals("0"))
				text = value + "";
			else
				text = GameUtils.formatMoney(value);
			text = String.format(bonusTexts[i][1], text);
			result.append(text + "<br/>");
		}
		return result.toString();
	}

	private static void refreshFriendList(Widget panel)
	{
		// Runs only while the mfriend tab is selected. The list is cleared first.
		if ((panel == null) || (PlayerUnit.mainPlayer == null)
				|| (!((ContainerCell) panel.findByName("mfriend")).isSelected()))
			return;
		FlowContainer flowBox = (FlowContainer) panel.findByName("frdlt");
		flowBox.clearChildren();

		Hashtable totalFriends = FriendManager.getInstance().getFriendsMap();
		FriendManager.getInstance();
		// The split returns two lists, and the code uses the first as online and the second as
		// offline. Offline entries are appended behind the online ones, so they list last.
		EntryList[] ea = FriendManager.splitByFeeling(totalFriends);
		EntryList onlineList = ea[0];
		EntryList outlineList = ea[1];
		int totalSize = totalFriends.size();
		// The online count is read before the offline entries are appended, so the label shows the
		// true online count next to the full friend total.
		int onlineCount = onlineList.getSize();
		if (outlineList.getSize() > 0)
		{
			ListNode[] nodes = outlineList.toArray();
			for (int i = 0; i < nodes.length; i++)
			{
				PlayerUnit p = (PlayerUnit) nodes[i];
				if (p == null)
					continue;
				onlineList.append(p);
			}
		}
		if (onlineList.getSize() > 0)
		{
			PlayerUnit node = (PlayerUnit) onlineList.getHead();
			while (node != null)
			{
				ContainerCell panel2 = (ContainerCell) flowBox.addNode(node);
				// The gameId text must be numeric. Friends at 0 or below get a disabled row with
				// no invite or join buttons.
				int gameId = Integer.parseInt(node.getText("gameId"));

				PaddedWidget flower1 = (PaddedWidget) panel2.findByName("flower1");
				PaddedWidget flower2 = (PaddedWidget) panel2.findByName("flower2");
				PaddedWidget flower3 = (PaddedWidget) panel2.findByName("flower3");
				PaddedWidget inviteTeam = (PaddedWidget) panel2.findByName("ibinvtteam");
				PaddedWidget joinTeam = (PaddedWidget) panel2.findByName("ibjointeam");
				flower1.setVisible(false);
				flower2.setVisible(false);
				flower3.setVisible(false);

				if (gameId <= 0)
				{
					panel2.refreshValue(false);
					inviteTeam.setVisible(false);
					joinTeam.setVisible(false);
				}
				else
				{
					inviteTeam.setVisible(true);
					joinTeam.setVisible(true);
				}
				node = (PlayerUnit) node.getNext();
			}
		}
		TextLabel div = (TextLabel) panel.findByName("amount");
		div.setText(String.format(Strings.get("STR_MY_TOTAL_FRIENDS"), onlineCount + "", totalSize + ""));
	}

	/**
	 * Matches by quest id, not by object, so a freshly loaded Quest with the same id counts as
	 * present.
	 */
	private boolean isInQuestLists(Quest quest)
	{
		boolean bool = false;
		if (quest != null)
		{
			if (activeQuests != null)
			{
				for (int idx = 0; idx < activeQuests.size(); idx++)
				{
					Quest q = (Quest) activeQuests.get(idx);
					if (q.getQuestId().equals(quest.getQuestId()))
						return true;
				}
			}
			if (secondaryQuests != null)
			{
				for (int idx = 0; idx < secondaryQuests.size(); idx++)
				{
					Quest q = (Quest) secondaryQuests.get(idx);
					if (q.getQuestId().equals(quest.getQuestId()))
						return true;
				}
			}
		}
		return bool;
	}

	/**
	 * True only when the first active quest with this id has status 2. Secondary quests are never
	 * checked.
	 */
	private boolean isLockedQuest(String questId)
	{
		boolean locked = false;
		if (!Utils.isNullOrEmpty(questId))
			for (int idx = 0; idx < activeQuests.size(); idx++)
			{
				Quest q = (Quest) activeQuests.get(idx);
				if (q.getQuestId().equals(questId))
				{
					if (q.getStatus() == 2)
						locked = true;
					break;
				}
			}
		return locked;
	}

	private static void applyQuestRewards(Quest field)
	{
		// Sets the state markers of the giver and deliverer NPCs from the quest status. Quests
		// above the player's level are skipped.
		if (field == null)
			return;
		int level = field.getLevel();
		if (PlayerUnit.mainPlayer.getLevel() < level)
			return;
		int status = field.getStatus();
		int acceptQuestStatus = 0;
		int finishQuestStatus = 0;
		// Status 10 sets the giver to 1 and the deliverer to 0. Status 2 sets the giver to 0 and
		// the deliverer to 2. Status 11 leaves both untouched. Every other status sets both to 0.
		switch (status)
		{
			case 1:
			case 3:
				break;
			case 10:
				acceptQuestStatus = 1;
				break;
			case 2:
				finishQuestStatus = 2;
				break;
			case 11:
				return;
		}
		GameEntity npcInfo = field.getSubEntity("giver");
		String npcId;
		Npc npc;
		if (npcInfo != null)
		{
			npcId = npcInfo.getGId();
			Actor actor = ActorManager.getInstance().findById(npcId);
			if ((actor != null) && ((actor instanceof Npc)))
			{
				npc = (Npc) actor;
				npc.setState(acceptQuestStatus);
			}
			// The deliverer is updated only inside the giver branch, so a quest without a giver
			// changes no marker.
			npcInfo = field.getSubEntity("deliverer");
			npcId = npcInfo.getGId();
			actor = ActorManager.getInstance().findById(npcId);
			if ((actor != null) && ((actor instanceof Npc)))
			{
				npc = (Npc) actor;
				npc.setState(finishQuestStatus);
			}
		}
	}

	private static void markGatherObjectives(Quest field)
	{
		// Quests with status 2 flag nothing. For other quests, each gather or operate objective
		// flags every collect effect whose collectId equals the objective key.
		if (field == null)
			return;
		if (field.getStatus() == 2)
			return;
		ArrayList objectiveList = field.getList("objectives");
		if (objectiveList == null)
			return;
		for (int idx = 0; idx < objectiveList.size(); idx++)
		{
			Object objOp = objectiveList.get(idx);
			if (!(objOp instanceof GameEntity))
				continue;
			GameEntity materialEntity = (GameEntity) objOp;
			String type = materialEntity.getText("category");
			String key = materialEntity.getText("key");
			if (!type.equals("gather") && !type.equals("operate"))
				continue;
			ArrayList monsterList = MapScene.instance.collections;
			if ((monsterList == null) || (Utils.isNullOrEmpty(key)))
				continue;
			for (int p = 0; p < monsterList.size(); p++)
			{
				CollectEffect monster = (CollectEffect) monsterList.get(p);
				if (monster.getCollectId().equals(key))
				{
					monster.setCollecting(true);
				}
			}
		}
	}

	public static void showTeleAlert()
	{
		// Rebuilds an open confirmation in place. Passing null for the quest keeps the binding the
		// panel already has, so a confirm still teleports to the first target.
		Widget releaseActivity = ParkerGame.findScene("trnasalert");
		if (releaseActivity != null)
		{
			showTeleportConfirm((Scene) releaseActivity, null);
		}
	}

	public static void notifyQuestAccepted()
	{
		Packet packet = NpcRequest.buildRequest(RiskSceneController.getInstance().getPlayerId(), "questAccepted", "{}");
		ConnectionManager.getInstance().sendPacket(packet);
	}

	/**
	 * Returns the first class quest, checking active quests before secondary ones. It returns null
	 * if there is none.
	 */
	public final Quest getClassQuest()
	{
		if (activeQuests != null)
		{
			int size = activeQuests.size();
			for (int idx = 0; idx < size; idx++)
			{
				Quest q = (Quest) activeQuests.get(idx);
				if ("class".equals(q.getType()))
				{
					return q;
				}
			}
		}
		if (secondaryQuests != null)
		{
			int size = secondaryQuests.size();
			for (int idx = 0; idx < size; idx++)
			{
				Quest q = (Quest) secondaryQuests.get(idx);
				if ("class".equals(q.getType()))
				{
					return q;
				}
			}
		}
		return null;
	}
	
	public final Quest getFamilyQuest()
	{
		if (activeQuests != null)
		{
			int size = activeQuests.size();
			for (int idx = 0; idx < size; idx++)
			{
				Quest q = (Quest) activeQuests.get(idx);
				if ("family".equals(q.getType()))
				{
					return q;
				}
			}
		}
		if (secondaryQuests != null)
		{
			int size = secondaryQuests.size();
			for (int idx = 0; idx < size; idx++)
			{
				Quest q = (Quest) secondaryQuests.get(idx);
				if ("family".equals(q.getType()))
				{
					return q;
				}
			}
		}
		return null;
	}
	
	/**
	 * Entries older than 30000 ms are pruned first. For example, at time 100000 an entry stamped
	 * at 60000 is dropped. When the new entry has type 0, every stored type 0 entry is also
	 * dropped, so at most one type 0 entry, the newest, is kept.
	 */
	public final void addPendingInvite(GameEntity teamEntity, int type)
	{
		if (teamEntity != null)
		{
			long currTime = System.currentTimeMillis();
			teamEntity.setProperty("p_timer", currTime);
			teamEntity.setProperty("p_type", type);
			for (int idx = 0; idx < pendingInvites.size(); idx++)
			{
				GameEntity pendingInvite = (GameEntity) pendingInvites.get(idx);
				if (currTime - pendingInvite.getLongValue("p_timer") > 30000)
				{
					pendingInvites.remove(idx);
					// The index is stepped back after a removal, so the element that slides into
					// this slot is checked too.
					idx--;
					continue;
				}
				if ((type == 0) && (pendingInvite.getInt2("p_type") == 0))
				{
					pendingInvites.remove(idx);
					idx--;
				}
			}
			pendingInvites.add(teamEntity);
			RiskSceneController.getInstance().teamTip.setVisible((pendingInvites.size()==0?false:true));
            return;
        }
		// A null entity adds nothing and only refreshes the tip.
		RiskSceneController.getInstance().teamTip.setVisible((pendingInvites.size()==0?false:true));
    }

	public final void setTeam(TeamEntity newTeam)
	{
		PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
		String playerId = mainPlayer.getGId();
		TeamEntity oldTeam = team;
		if ((oldTeam != null) || (newTeam != null))
		{
			ArrayList removedList = new ArrayList();
			ArrayList addedList = new ArrayList();
			if ((oldTeam == null) && (newTeam != null))
			{
				ArrayList newContacts = newTeam.getMembers();
				if (newContacts != null)
				{
					for (int idx = 0; idx < newContacts.size(); idx++)
					{
						addedList.add(newTeam);
					}
				}
			}
			else if ((oldTeam != null) && (newTeam == null))
			{
				ArrayList removedContacts = oldTeam.getMembers();
				if (removedContacts != null)
					for (int idx = 0; idx < removedContacts.size(); idx++)
					{
						removedList.add(newTeam);
					}
			}
			else
			{
				ArrayList oldContacts = oldTeam.getMembers();
				ArrayList newContacts = newTeam.getMembers();
				for (int idx = 0; idx < oldContacts.size(); idx++)
				{
					GameEntity oldEntity = (GameEntity) oldContacts.get(idx);
					String oId = oldEntity.getGId();
					boolean bool = false;
					for (int p = 0; p < newContacts.size(); p++)
					{
						GameEntity newE = (GameEntity) newContacts.get(p);
						String nId = newE.getGId();
						if (oId.equals(nId))
						{
							bool = true;
							break;
						}
					}
					if (bool)
						addedList.add(oldEntity);
					else
						removedList.add(oldEntity);
				}
				for (int idx = 0; idx < newContacts.size(); idx++)
				{
					GameEntity newEntity = (GameEntity) newContacts.get(idx);
					String nId = newEntity.getGId();
					boolean bool = false;
					for (int p = 0; p < addedList.size(); p++)
					{
						GameEntity addE = (GameEntity) addedList.get(p);
						if (nId.equals(addE.getGId()))
						{
							bool = true;
							break;
						}
					}
					if (!bool)
						addedList.add(newEntity);
				}
			}
		}
		// When there was no team before, the new one is adopted only if it contains the player,
		// and no notices are posted.
		if (oldTeam == null)
		{
			if ((newTeam != null) && (newTeam.hasMember(playerId)))
			{
				team = newTeam;
				refreshTeamMemberFlags();
				refreshTeamPanel();
				refreshLeaderFlag();
			}
			return;
		}
		// The same object passed again skips every notice but still runs the adoption and redraws
		// below.
		if (newTeam != oldTeam)
		{
			boolean wasMember = oldTeam.hasMember(playerId);
			boolean wasLeader = oldTeam.isMemberLeader(playerId);
			boolean isMember = (newTeam != null) && newTeam.hasMember(playerId);
			boolean isLeader = (newTeam != null) && newTeam.isMemberLeader(playerId);
			if (wasMember && !isMember)// 离开队伍 或 被离开队伍
			{
				// 弹出系统提示：您已经离开了队伍
				RiskSceneController.getInstance().sendYellow("STR_TEAM_LEAVER");
			}
			else if (!wasMember && isMember)// 加入队伍
			{
				// 弹出系统提示：您已经加入一支队伍
				RiskSceneController.getInstance().sendYellow("STR_TEAM_ADDED");
				
				if (oldTeam != null && oldTeam.getInt2("assignQuality") == newTeam.getInt2("assignQuality"))
				{
					oldTeam.getInt2("assignQuality");
					newTeam.getInt2("assignQuality");
				}
			}
			else if (wasMember && isMember)// 有人离开或加入了队伍
			{
				if (oldTeam.getInt2("assignQuality") == newTeam.getInt2("assignQuality"))
				{
					oldTeam.getInt2("assignQuality");
					newTeam.getInt2("assignQuality");
				}
				// Members are matched by gid in both directions. Old members missing from the new
				// team post a left notice, and new members missing from the old team post a joined
				// notice.
				ArrayList leaves = oldTeam.getMembers();
				ArrayList enters = newTeam.getMembers();
				for (int leloop = 0; leloop < leaves.size(); leloop++)
				{
					GameEntity leave = (GameEntity) leaves.get(leloop);
					boolean isLeave = true;
					for (int eloop = 0; eloop < enters.size(); eloop++)
					{
						GameEntity enter = (GameEntity) enters.get(eloop);
						if (leave.getGId().equals(enter.getGId()))
						{
							isLeave = false;
							break;
						}
					}
					if (isLeave)
						// 弹出系统提示：“< ……的昵称>脱离了你的队伍”
						RiskSceneController.getInstance().sendFormattedChat("STR_TEAM_AVATER_LEAVED", new Object[]{leave.getName()});
				}
				for (int eloop = 0; eloop < enters.size(); eloop++)
				{
					GameEntity enter = (GameEntity) enters.get(eloop);
					boolean isEnter = true;
					for (int leloop = 0; leloop < leaves.size(); leloop++)
					{
						GameEntity leave = (GameEntity) leaves.get(leloop);
						if (enter.getGId().equals(leave.getGId()))
						{
							isEnter = false;
							break;
						}
					}
					if (isEnter)
					{
						// 弹出系统提示：“< ……的昵称>加入了你的队伍”
						RiskSceneController.getInstance().sendFormattedChat("STR_TEAM_AVATER_ADDED", new Object[]{enter.getName()});
					}
				}
				// For each member present in both teams, a change of gameId text is reported. 3 to
				// 5 posts LINE_CHANGE, -1 to 5 posts LINE_ENTER, and 3 to -1 posts LINE_OFF.
				// Changes from or to 0 post nothing.
				for (int eloop = 0; eloop < enters.size(); eloop++)
				{
					GameEntity enter = (GameEntity) enters.get(eloop);
					for (int leloop = 0; leloop < leaves.size(); leloop++)
					{
						GameEntity leave = (GameEntity) leaves.get(leloop);
						int newGameId = Integer.parseInt(enter.getText("gameId"));
						int oldGameId = Integer.parseInt(leave.getText("gameId"));
						if (enter.getGId().equals(leave.getGId()) && (newGameId != oldGameId))
						{
							if (newGameId > 0 && oldGameId > 0)
							{
								//弹出系统提示：“<昵称>当前所在游戏号为X”
								RiskSceneController.getInstance().sendFormattedChat("STR_TEAM_LINE_CHANGE", new Object[]{enter.getName(),Integer.valueOf(newGameId)});
							}
							else if (newGameId > 0 && oldGameId < 0)
							{
								//弹出系统提示：“<昵称>登陆游戏号为X”
								RiskSceneController.getInstance().sendFormattedChat("STR_TEAM_LINE_ENTER", new Object[]{enter.getName(),Integer.valueOf(newGameId)});
							}
							else if (newGameId < 0 && oldGameId > 0)
							{
								// 弹出系统提示：“<昵称>离线了”
								RiskSceneController.getInstance().sendFormattedChat("STR_TEAM_LINE_OFF", new Object[]{enter.getName()});
							}
						}
					}
				}
				if (wasLeader && !isLeader)
				{
					// 弹出系统提示：“你已经不再是队长”
					RiskSceneController.getInstance().sendYellow("STR_TEAM_ISLEADER_NEVER");
				}
				else if (!wasLeader && isLeader)
				{
					// 弹出系统提示：“你已经成为队长”
					RiskSceneController.getInstance().sendYellow("STR_TEAM_ISLEADER_NOW");
				}
			}
		}
		// team ends up holding the new team only if the player is still a member. Otherwise it is
		// null, and the three redraws then show the no-team state.
		if ((newTeam != null) && (newTeam.hasMember(playerId)))
		{
			team = newTeam;
		}
		else
		{
			team = null;
		}
		refreshTeamMemberFlags();
		refreshTeamPanel();

		refreshLeaderFlag();
	}

	/**
	 * The teleport route for a quest action. Status 10 goes to the giver and status 2 to the
	 * deliverer. Status 1 follows its first objective's traceId. Status 3 only logs. Nothing runs
	 * while the player has the vehicle flag.
	 */
	public final void handleQuestTrigger(Quest item)
	{
		if (item == null)
			return;
		if ((PlayerUnit.mainPlayer != null) && (PlayerUnit.mainPlayer.hasVehicleFlag()))
			return;
		int newStatus = 0;
		newStatus = item.getStatus();
		switch (newStatus)
		{
			case 10:
				try
				{
					GameEntity charInfo = item.getSubEntity("giver");
					if (charInfo != null)
					{
						String targetGid = charInfo.getGId();
						if (!Utils.isNullOrEmpty(targetGid))
						{
							startTeleport(item, targetGid);
						}
					}
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppLog.logException(this, e);
				}
				break;
			case 3:
				try
				{
					AppLog.info(this, "tester, 已接任务失败");
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppLog.logException(this, e);
				}
				break;
			case 1:
				try
				{
					currentAlertQuest = item;
					ArrayList objectives = item.getList("objectives");
					if ((objectives == null) || (objectives.size() <= 0))
						return;
					if (objectives.size() > 1)
					{
						AppLog.warn(this, "任务配置错误，任务目标数量不能大于1， questId：" + item.getQuestId());
					}
					Object firstObjective = objectives.get(0);
					if (!(firstObjective instanceof GameEntity))
						return;
					GameEntity objectEntity = (GameEntity) firstObjective;
					String traceId = objectEntity.getText("traceId");
					if (Utils.isNullOrEmpty(traceId))
						return;
					// A traceId with one of the three prefixes opens a UI feature instead of
					// teleporting. An OpenSpellDlg id without SpellTemplate makes substring throw,
					// and the catch logs it.
					if (traceId.startsWith("OpenSpellDlg"))
					{
						String params = traceId.substring(traceId.indexOf("SpellTemplate"));
						SpellBar.getInstance().startGuide(params);
					}
					else if (traceId.startsWith("openMallShop"))
					{
						int idx=traceId.indexOf("@");
						int idx2 = traceId.indexOf("@",idx+1);
						int idx3 = traceId.indexOf("@",idx2+1);
						// 解析商店参数，结果未使用
						traceId.lastIndexOf("@");
						traceId.substring(idx+1,idx2);
						traceId.substring(idx2+1,idx3);
						RiskSceneController.getInstance().openShop();
					}
					else if (traceId.startsWith("openChuangguan"))
					{
						MarriageManager.getInstance().requestInstanceList();
					}
					else
					{
						// Any other traceId is used as the teleport target gid.
						startTeleport(item, traceId);
					}
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppLog.logException(this, e);
				}
				break;
			case 2:
				try
				{
					GameEntity charInfo = item.getSubEntity("deliverer");
					if (charInfo != null)
					{
						String targetId = charInfo.getGId();
						if (!Utils.isNullOrEmpty(targetId))
						{
							startTeleport(item, targetId);
						}
					}
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppLog.logException(this, e);
				}
		}
	}

	public final void startTeleport(Quest quest, String targetGid)
	{
		// A vip level whose freeTele is -1 teleports at once with no dialog. If the lookup throws,
		// the error is logged and the confirmation path below runs.
		PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
		int vipLevel = mainPlayer.getInt2("vipLevel");
		try
		{
			int freeTele = GearManager.getInstance().getVipInfo(vipLevel).getInt("freeTele"); // 玩家免费传送次数
			if (freeTele == -1)// 为 -1 时不弹确认框，直接传送
			{
				teleQuest = quest;
				sendTeleport(targetGid, false, false);
				return;
			}
		}
		catch (Exception e)
		{
			AppLog.logException(this, e);
		}
		// An open trnasalert means a confirmation is already showing, so a second request is
		// dropped.
		if (ParkerGame.findScene("trnasalert") != null)
		{
			return;
		}
		ConnectionManager connManager = ConnectionManager.getInstance();
		String roleId = PlayerUnit.mainPlayer.getGId();
		// The dialog is built right away from the player's current freeTeleLeft and teleCount;
		// showTeleAlert can rebuild the open dialog later.
		Packet freeTeleRequest = NpcRequest.buildRequest(roleId, "getFreeTeleLeft", "{}");
		connManager.sendPacket(freeTeleRequest);

		GameUtils.showNoticeDialog();

		// targetGid is stored on the quest, or on a fresh Quest when none is given, so the confirm
		// buttons in invoke can read it.
		if (quest != null)
		{
			quest.setProperty("targetGid", targetGid);
		}
		else
		{
			quest = new Quest();
			quest.setProperty("targetGid", targetGid);
		}
		showTeleportConfirm(null, quest);
	}

	public final void updateQuestFromData(DataObject item, ArrayList questList)
	{
		try
		{
			if (item != null)
			{
				String questId = item.getString("questId");
				Quest quest;
				// The list is matched by reference, so callers must pass this manager's own
				// activeQuests or secondaryQuests. Any other list changes nothing.
				if (questList == activeQuests)
				{
					removeQuest(questId, secondaryQuests); // an accepted quest leaves the quests still to accept
					int idx = 0;
					quest = null;
					// Existing quests are updated in place through loadFrom. New ids are created
					// through loadInto and appended.
					while (idx < activeQuests.size())
					{
						Quest current = (Quest) activeQuests.get(idx);
						if (current.getQuestId().equals(questId))
						{
							quest = current;
							break;
						}
						idx++;
					}
					if (quest == null)
					{
						quest = new Quest();
						quest.loadInto(item, quest.getMap());
						activeQuests.add(quest);
					}
					else
					{
						quest.loadFrom(item);
					}
					if (quest != null)
					{
						// For a spellLearn first objective, the quest status is reset through
						// setDefaultByte once the spell's current level reaches the objective
						// value. For example, key s1 with value 3 is reset when s1 is at level 3
						// or above.
						ArrayList objectives = quest.getList("objectives");
						if ((objectives != null) && (objectives.size() > 0))
						{
							GameEntity objectEntity = (GameEntity) objectives.get(0);
							String category = objectEntity.getText("category");
							if (!Utils.isNullOrEmpty(category) && (category.equals("spellLearn")))
							{
								String itemNo = objectEntity.getText("key");
								int level = objectEntity.getInt2("value");
								if (SpellBar.getInstance().getLevel(itemNo) >= level)
								{
									quest.setDefaultByte("questStatus");
								}
							}
						}
					}
					// Active quests refresh with reload and gather flags. Secondary quests are
					// marked available and refresh without gather flags.
					applyQuestRewards(quest);
					refreshTasks(true, true);
					return;
				}
				if (questList == secondaryQuests)
				{
					Quest aft = null;
					for (int idx = 0; idx < secondaryQuests.size(); idx++)
					{
						Quest current = (Quest) secondaryQuests.get(idx);
						if (!current.getQuestId().equals(questId))
						{
							continue;
						}
						aft = current;
						break;
					}
					if (aft == null)
					{
						aft = new Quest();
						aft.loadInto(item, aft.getMap());
						secondaryQuests.add(aft);
					}
					else
					{
						aft.loadFrom(item);
					}
					aft.setAvailable();
					applyQuestRewards(aft);
					refreshTasks(true, false);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLog.logException(this, e);
		}
	}

	// 发送组队邀请
	public final void sendTeamInvite(String targetId)
	{
		try
		{
			ConnectionManager connManager = ConnectionManager.getInstance();
			String playerId = PlayerUnit.mainPlayer.getGId();
			// The team id is sent only when the player is in a team. A local waiting message
			// follows the request.
			String teamId = team == null ? null : team.getGId();
			DataObject info = new DataObject();
			info.put("invite", targetId);
			if (!Utils.isNullOrEmpty(teamId))
			{
				info.put("team", teamId);
			}
			Packet requestPacket = TeleportRequest.buildRequest(playerId, "inviteTeam", info.toString());
			connManager.sendPacket(requestPacket);
			RiskSceneController.getInstance().addMessage(StringUtils.buildXmlElement(Strings.get("STR_TEAM_INVITE_WAIT"),
					"sp", new String[] { "ct", "white" }));
		}
		catch (DataException e1)
		{
			e1.printStackTrace();
			AppLog.logException(this, e1);
		}
	}

	public final void showDialogue(String npcId, DataObject dialogueObject) throws DataException
	{
		// A dialogue object opens a box. Without one, the box is closed and the next waiting
		// main-line quest may be run.
		DataObject dialogueData = dialogueObject.getObject("dialogue");
		String[] answers = null;
		if (dialogueData != null)
		{
			String tickDialogName = null;
			JsonArray opt = dialogueData.getArray("options");
			String questId = dialogueData.getString("questId");
			// Two to five options pick diabox2 to diabox5. Zero, one, or more than five options
			// use tkdl.
			if ((opt != null) && (opt.size() > 1)) 
			{
				switch (opt.size())
				{
					case 2:
						tickDialogName = "diabox2";
						break;
					case 3:
						tickDialogName = "diabox3";
						break;
					case 4:
						tickDialogName = "diabox4";
						break;
					case 5:
						tickDialogName = "diabox5";
						break;
					default:
						tickDialogName = "tkdl";
				}
			}
			else
				tickDialogName = "tkdl";

			// An already open box of the same kind is reused. Otherwise every dialogue box is
			// removed first, so only one box stays open.
			Layer dialog = (Layer) ParkerGame.findScene(tickDialogName);
			if (dialog == null)
			{
				clearDialogueBoxes();
				dialog = ParkerGame.loadScreen(tickDialogName, null);
			}
			if (dialog != null)
			{
				// The listener gets the whole dialogue object plus npcGId. handleTaskButton reads
				// these when an answer is clicked.
				GameEntity dialogEntity = new GameEntity();
				dialogEntity.loadInto(dialogueObject, dialogEntity.getMap());
				dialogEntity.setProperty("npcGId", npcId);
				dialog.setListener(dialogEntity);
				PaddedWidget acceptButton = (PaddedWidget) dialog.findByName("jsrw");
				PaddedWidget continueButton = (PaddedWidget) dialog.findByName("jxdh");
				PaddedWidget submitButton = (PaddedWidget) dialog.findByName("tjrw");
				PaddedWidget leave = (PaddedWidget) dialog.findByName("leave");
				Widget guideView = dialog.findByName("guidev");
				Widget guideWord = guideView.findByName("gdwd");
				TextLabel guideWordName = (TextLabel) guideWord.findByName("gdna");
				Widget answerPic = dialog.findByName("anspic");
				TiledImage portrait = (TiledImage) dialog.findByName("portrait");
				boolean isDisplayGuide = false;
				// Players above level 20 never see the guide arrow or its hint text.
				if (PlayerUnit.mainPlayer.getLevel() > 20)// 级别超过20级，不再显示新手任务指导箭头
				{
					guideView.setVisible(false);
				}
				else
				{
					guideView.setVisible(true);
					isDisplayGuide = true;
				}
				if (portrait != null)
				{
					Npc npc = null;
					for (int idx = 0; idx < MapScene.instance.npcs.size(); idx++)
					{
						npc = (Npc) MapScene.instance.npcs.get(idx);
						if (npc == null)
							continue;
						if (npc.getGId().equals(npcId))
						{
							break;
						}
					}
					if (npc != null)
					{
						portrait.setImageSuffix(Npc.defaultTag);
						portrait.setImagePath(npc.getHint());
					}
				}
				DataObject questSource = dialogueObject.getObject("dialogue");
				Actor actor = ActorManager.getInstance().findById(npcId);
				String npcConversationId;
				if ((actor != null) && ((actor instanceof Npc)))
				{
					Npc npc = (Npc) actor;
					npcConversationId = GearManager.getInstance().getGearSlot(npc.getNpcId()).getString("conversationId");
				}
				else
				{
					npcConversationId = "";
				}
				// The conversation comes from the dialogue's own conversationId, or else from the
				// NPC's gear entry. An NPC that is not on the map gives an empty id.
				String conversationId = !Utils.isNullOrEmpty(dialogueObject.getString("conversationId"))
						? dialogueObject.getString("conversationId") : npcConversationId;
				DataObject conversation = GearManager.getInstance().getGearSource(conversationId);
				String no = questSource.getString("no");
				String sourceQuestId = questSource.getString("questId");
				DataObject textSource = conversation;
				// If the dialogue belongs to a known quest, its text comes from that quest
				// template's conversation, indexed by questNo instead of no.
				if (!Utils.isNullOrEmpty(sourceQuestId))
				{
					Quest quest = findQuest(sourceQuestId);
					if (quest != null)
					{
						DataObject questDf = GearManager.getInstance().getQuestTemplate(sourceQuestId, quest.getLevel());
						if (questDf != null)
						{
							textSource = GearManager.getInstance().getGearSource(questDf.getString("conversationId"));
							no = questSource.getString("questNo");
						}
					}
				}
				// Text that the server already sent is kept. Only empty content is filled from the
				// templates.
				if (Utils.isNullOrEmpty(questSource.getString("content")))
				{
					questSource.put(
							"content",
							formatTaskText(textSource, "dialogues", no, questSource
									.getArray("params")));
				}
				JsonArray sourceOptions = questSource.getArray("options");
				for (int i = 0; i < sourceOptions.size(); i++)
				{
					DataObject option = sourceOptions.getObject(i);
					String optionNo = option.getString("no");
					String optionQuestId = option.getString("questId");
					DataObject optionSource = conversation;
					if (!Utils.isNullOrEmpty(optionQuestId))
					{
						Quest quest = findQuest(optionQuestId);
						if (quest != null)
						{
							DataObject questDfg = GearManager.getInstance().getQuestTemplate(
									optionQuestId, quest.getLevel());
							if (questDfg != null)
							{
								optionSource = GearManager.getInstance().getGearSource(questDfg.getString("conversationId"));
								// questNo may arrive as a number or as a string, and both become
								// the text that formatTaskText matches against entry numbers.
								if (option.get("questNo") instanceof Integer)
								{
									optionNo = option.getInt("questNo") + "";
								}
								else if (option.get("questNo") instanceof String)
								{
									optionNo = option.getString("questNo");
								}
							}
						}
					}
					if (Utils.isNullOrEmpty(option.getString("content")))
					{
						option.put(
								"content",
								formatTaskText(optionSource, "options", optionNo, option
										.getArray("params")));
					}
				}
				String title = null;
				String dialogue = dialogueData.getString("content");
				ArrayList lockedOptions = new ArrayList();
				ArrayList secondaryOptions = new ArrayList();
				ArrayList otherOptions = new ArrayList();
				int totalCount = 0;
				// totalCount counts the acceptQuest and submitQuest options. It decides which of
				// the fixed buttons the box shows.
				if (opt != null)
				{
					answers = opt.size() > 0 ? new String[opt.size()] : null;
					for (int idx = 0; idx < opt.size(); idx++)
					{
						DataObject field = opt.getObject(idx);
						String optionQuestId = field.getString("questId");
						String category = field.getString("actionCategory");
						if (!Utils.isNullOrEmpty(category)){
							if(category.equals("acceptQuest")||
								category.equals("submitQuest")){
							totalCount++;
							}
						}
						if (!Utils.isNullOrEmpty(optionQuestId))
						{
							if (containsQuest(optionQuestId, secondaryQuests))
							{
								secondaryOptions.add(field);
							}
							else if (isLockedQuest(optionQuestId))
							{
								lockedOptions.add(field);
							}
							else
							{
								otherOptions.add(field);
							}
						}
					}
				}
				// 考虑对话框的多样性，现在显示出具体的对话中究竟显示哪一个button

				if (totalCount== 1)
				{
					for (int idx = 0; idx < opt.size(); idx++)
					{
						DataObject option = opt.getObject(idx);
						String key = option.getString("actionCategory");
						if(key.equals("acceptQuest"))
						{
							acceptButton.setVisible(true);
							continueButton.setVisible(false);
							submitButton.setVisible(false);
							leave.setVisible(false);
							if(isDisplayGuide)
							{
								guideWord.setVisible(true);
								guideWordName.setText(Strings.get("STR_CLICK_ACCEPT_QUEST"));
							}
							Widget anim = acceptButton.findByName("anmt");
							anim.setVisible(true);
							break;
						}
						else if(key.equals("submitQuest"))
						{
							acceptButton.setVisible(false);
							continueButton.setVisible(false);
							submitButton.setVisible(true);
							leave.setVisible(false);
							if(isDisplayGuide)
							{
								guideWord.setVisible(true);
								guideWordName.setText(Strings.get("STR_CLICK_SUBMIT_QUEST"));
							}
							Widget anim = submitButton.findByName("anmt");
							anim.setVisible(true);
							break;
						}
						else
						{
							acceptButton.setVisible(false);
							continueButton.setVisible(true);
							submitButton.setVisible(false);
							leave.setVisible(false);
							guideWord.setVisible(false);
							Widget anim = continueButton.findByName("anmt");
							anim.setVisible(true);
						}
					}
				}
				else if ((opt != null) && (opt.size() != 0))
				{
					if (opt.size() > 1)
					{
						if (leave != null)
							leave.setVisible(true);
					}
					else
					{
						acceptButton.setVisible(false);
						continueButton.setVisible(true);
						submitButton.setVisible(false);
						leave.setVisible(false);
						guideWord.setVisible(false);
						Widget anim = continueButton.findByName("anmt");
						anim.setVisible(true);
					}
				}
				else// 对话框选项为空时只展示leave
				{
					acceptButton.setVisible(false);
					continueButton.setVisible(false);
					submitButton.setVisible(false);
					leave.setVisible(true);
					guideWord.setVisible(false);
					Widget anim = leave.findByName("anmt");
					anim.setVisible(true);
					if (answerPic != null)
						answerPic.setVisible(false);
				}
				// The title is the NPC name, with its title in brackets when it has one.
				Actor dialerObj = ActorManager.getInstance().findById(npcId);
				if (dialerObj != null)
				{
					String name = dialerObj.getName();
					String npcTitle = dialerObj.getText("title");
					if (!Utils.isNullOrEmpty(npcTitle))
						title = name + "(" + npcTitle + ")";
					else
						title = name;
				}
				for (int idx = 0; idx < opt.size(); idx++)
				{
					String content = opt.getObject(idx).getString("content");
					if (Utils.isNullOrEmpty(content))
						continue;
					answers[idx] = content;
				}
				((TextElement) dialog.findByName("title")).setText(title);
				((ReflowText) dialog.findByName("dial")).setText(dialogue);
				// One answer fills the answer widget. More than one fill answer1 to answerN in
				// option order.
				if (answers == null)
				{
					dialog.findByName("answer").setVisible(false);
				}
				else if (answers.length == 1)
				{
					dialog.findByName("answer").setVisible(true);
					((PaddedWidget) dialog.findByName("answer")).setText(answers[0]);
				}
				else
				{
					for (int idx = 0; idx < answers.length; idx++)
					{
						((PaddedWidget) dialog.findByName("answer" + (idx + 1)))
								.setText(answers[idx]);
					}
				}
				Widget rewardRoot = dialog.findByName("rdbg");
				// The reward panel shows only for a quest with status 10 whose bonus text is not
				// empty. Only the first bonus entry gets an icon and a quality frame.
				Quest nuQuest = findSecondaryQuest(questId);
				boolean bool = false;
				if ((nuQuest != null) && (nuQuest.getStatus() == 10))
				{
					bool = true;
				}
				if (bool)
				{
					String rewards = buildBonusText(nuQuest);
					if (!Utils.isNullOrEmpty(rewards))
					{
						rewardRoot.setVisible(true);
						((ReflowText) dialog.findByName("reward")).setText(rewards);
						Widget mliborder1 = rewardRoot.findByName("itmbg1");
						Widget mliborder2 = rewardRoot.findByName("itmbg2");
						mliborder1.setVisible(false);
						mliborder2.setVisible(false);
						ArrayList props = nuQuest.getList("bonus");
						if ((props != null) && (props.size() > 0) && ((props.get(0) instanceof GameEntity)))
						{
							GameEntity itemEntity = (GameEntity) props.get(0);
							String itemId = itemEntity.getText("itemId");
							int qualityStatus = itemEntity.getInt2("quality");
							boolean isBound = itemEntity.getBoolean("bound");
							if (!Utils.isNullOrEmpty(itemId))
							{
								TiledImage icon = (TiledImage) rewardRoot.findByName("icon");
								if (icon != null)
								{
									String iconPath = GearManager.getInstance().resolveIcon(
											GearManager.getInstance().getSkillSpellTable().getRecord(itemId));
									icon.setImageSuffix("icon/item.tdpk");
									icon.setImagePath(iconPath);
									mliborder1.setVisible(true);
									mliborder2.setVisible(true);
									GameEntity rewardEntity = new GameEntity();
									rewardEntity.addChild(rewardRoot, true);
									CooldownArc.getInstance();
									CooldownArc.applyRectFrame(qualityStatus,
											isBound, rewardRoot, "qulty");
								}
							}
						}
					}
					else if (rewardRoot != null)
					{
						rewardRoot.setVisible(false);
					}
				}
				else if (rewardRoot != null)
				{
					rewardRoot.setVisible(false);
				}
				// The screen is released only after every widget has been filled.
				ParkerGame.releaseScreen(dialog);
			}
		}
		else
		{
			// Without a dialogue, all boxes close and the list refreshes. The first active trunk
			// quest with status 1 is then started once: autoDo=1 marks it, so a later call skips
			// it. The method returns at that quest even when nothing is started.
			clearDialogueBoxes();
			refreshTasks(true, false);
			for (int idx = 0; idx < activeQuests.size(); idx++)
			{
				Quest quest = (Quest) activeQuests.get(idx);
				if (quest == null)
					continue;
				String type = quest.getType();
				int status = quest.getStatus();

				if (type.equals("trunk") && (status == 1))// 目前默认开启自动接主线任务
				{
					int autoDo = quest.getInt2("autoDo");
					if ((!PlayerUnit.mainPlayer.hasVehicleFlag()) && (autoDo != 1))
					{
						if (autoSelect)
						{
							quest.setProperty("autoDo", 1);
							handleQuestSubmit(quest);
						}
					}
					return;
				}
			}
		}
	}

	public final void removeQuest(String questId, ArrayList oldQuestLists)
	{
		// Restarts lastRefreshTime even when the id is not found. Only the first match is removed,
		// and the list is refreshed only on a removal.
		if (!Utils.isNullOrEmpty(questId))
		{
			lastRefreshTime = System.currentTimeMillis();
			for (int idx = 0; idx < oldQuestLists.size(); idx++)
			{
				Quest q = (Quest) oldQuestLists.get(idx);
				if (q.getQuestId().equals(questId))
				{
					oldQuestLists.remove(q);
					refreshTasks(true, true);
					return;
				}
			}
		}
	}

	public final void setAutoSelect(boolean bool)
	{
		autoSelect = bool;
	}

	/**
	 * Both flags go to refreshTaskList only while the tracker is shown on tab0. Otherwise the call
	 * does nothing.
	 */
	public final void refreshTasks(boolean makeLinks, boolean forceSave)
	{
		if ((taskPanel != null) && (taskPanel.isShown()))
		{
			Widget panel = taskPanel.findByName("tab0");
			boolean isSelected = ((ContainerCell) panel).isSelected();
			if (isSelected)
				refreshTaskList(makeLinks, forceSave);
		}
	}

	public final boolean cacheQuestList(JsonArray boundaries)
	{
		// The cache is replaced by the new array. An exception leaves the entries loaded before
		// it, and true is returned on every path.
		if (questCache.size() > 0)
		{
			questCache.clear();
		}
		if (boundaries != null)
			try
			{
				for (int idx = 0; idx < boundaries.size(); idx++)
				{
					DataObject node = boundaries.getObject(idx);
					GameEntity info = new GameEntity();
					info.loadInto(node, info.getMap());
					questCache.add(info);
				}
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		return true;
	}

	/**
	 * Returns true for any non-null object, even one without a data array, and false for null or a
	 * thrown exception. updateQuestFromData catches its own errors.
	 */
	public final boolean loadSecondaryQuestData(DataObject obj)
	{
		boolean bool = false;
		try
		{
			if (obj != null)
			{
				JsonArray array = obj.getArray("data");
				if (array != null)
				{
					for (int idx = 0; idx < array.size(); idx++)
						updateQuestFromData(array.getObject(idx), secondaryQuests);
				}
				bool = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLog.logException(this, e);
		}
		return bool;
	}

	@Override
	public final boolean invoke(Object fieldName, Object[] paramArray)
	{
		boolean bool = false;
		// go opens scenes by name. tkui builds its list only when tkui is not already open, and
		// only when some active quest exists or some secondary quest has a status other than 11.
		if ("go".equals(fieldName))
		{
			String sceneName = (String) paramArray[0];
			if ("tkui".equals(sceneName))
			{
				boolean hasTask = false;
				if (activeQuests.size() > 0)
					hasTask = true;
				if (!hasTask)
				{
					for (int idx = 0; idx < secondaryQuests.size(); idx++)
					{
						Quest anquest = (Quest) secondaryQuests.get(idx);
						if (anquest.getStatus() != 11)
						{
							hasTask = true;
							break;
						}
					}
				}
				if (hasTask)
				{
					if (ParkerGame.findScene("tkui") == null)
					{
						Layer selectedScene = ParkerGame.loadScreen("tkui", null);
						ParkerGame.releaseScreen(selectedScene);
						ContainerCell tmpView = (ContainerCell) selectedScene
								.findByName("tskitm");
						if (tmpView != null)
						{
							tmpView.update();
							tmpView.runEnterScript();
						}
						Vector allQuest = new Vector();
						allQuest.addAll(activeQuests);
						allQuest.addAll(secondaryQuests);
						FlowContainer flowBox = (FlowContainer) selectedScene.findByName("tklt");
						selectedQuest = null;
						// Status 11 quests are skipped. Each row comes from the template control
						// for its type. A quest goes after the first listed quest that isBefore
						// it, or at the end.
						for (int idx = 0; idx < allQuest.size(); idx++)
						{
							Quest questItem = (Quest) allQuest.get(idx);
							if ((questItem == null) || (questItem.getStatus() == 11))
								continue;
							ContainerCell div = null;
							String type = questItem.getType();
							if (type.equals("trunk"))
							{
								div = (ContainerCell) UiLoader.getControlByName("trunk").copyTo(null);
							}
							else if (type.equals("branch"))
							{
								div = (ContainerCell) UiLoader.getControlByName("branch").copyTo(null);
							}
							else if (type.equals("class"))
							{
								div = (ContainerCell) UiLoader.getControlByName("class").copyTo(null);
							}
							else if (type.equals("family"))
							{
								div = (ContainerCell) UiLoader.getControlByName("famil").copyTo(null);
							}
							if (div != null)
							{
								div.setActivateScript("sltk(this.fcuswt)");
								questItem.setValue("over",
										questItem.isCompleted() ? Boolean.TRUE : Boolean.FALSE);
							}
							Widget target = flowBox.firstActiveChild();
							boolean inserted = false;
							while (target != null)
							{
								Quest listedQuest = (Quest) target.getListener();
								target = target.next;
								if (listedQuest.isBefore(questItem))
								{
									flowBox.addChildAfter(questItem, div, listedQuest);
									inserted = true;
									break;
								}
							}
							if (!inserted)
							{
								flowBox.addChildOf(questItem, div);
							}
						}
						// The first row becomes the selection and its details are shown at once.
						if (selectedQuest == null)
						{
							Widget first = flowBox.firstActiveChild();
							if (first != null)
							{
								selectedQuest = (Quest) first.getListener();
							}
						}
						if (selectedQuest != null)
						{
							showQuestDetail(selectedQuest);
						}
					}
					bool = true;
				}
				else
				{
					RiskSceneController.getInstance().addMessage(Strings.get("STR_NOQUEST_TOSHOW"));
					bool = true;
				}
			}
			else if ("tmfm".equals(sceneName))
			{
				refreshPanelSlot(0);
				bool = true;
			}
			else if ("tkfd".equals(sceneName)) // the HUD's tkbt opens the quest/team tracker
			{
				openTaskPanel();
				bool = true;
			}
		}
		if (bool)
			return true;
		else if (fieldName.equals("slqt"))
		{
			if (paramArray != null)
			{
				Quest quest = (Quest) paramArray[0];
				handleQuestSubmit(quest);
				autoSelect = true;
			}
			bool = true;
		}
		else if ("btntrans".equals(fieldName))
		{
			Quest quest = (Quest) paramArray[0];
			handleQuestTrigger(quest);
			autoSelect = true;
			bool = true;
		}
		// Names not handled above go down the handlers in a fixed order. Each one returns false
		// unless its scene is open and the name matches.
		if (bool)
			return true;
		else
		{
			if (handleTaskButton(fieldName))
				return true;
			if (handleQuestAction(fieldName, paramArray))
				return true;
			Widget activity = ParkerGame.findScene("trnasalert");
			if (activity != null)
			{
				// freeTeleok calls sendTeleport(gid,false,false), tokenTeleok calls (true,true),
				// and superMnTeleok calls (true,false). Each records the quest as teleQuest when
				// the listener is a Quest.
				if ("freeTeleok".equals(fieldName))
				{
					GameEntity teleEntity = (GameEntity) activity.getListener();
					if (teleEntity != null)
					{
						if (teleEntity instanceof Quest)
						{
							teleQuest = (Quest) teleEntity;
						}
						String targetGid = teleEntity.getText("targetGid");
						sendTeleport(targetGid, false, false);
					}
					return true;
				}
				else if ("tokenTeleok".equals(fieldName))
				{
					GameEntity teleEntity = (GameEntity) activity.getListener();
					if (teleEntity != null)
					{
						if (teleEntity instanceof Quest)
						{
							teleQuest = (Quest) teleEntity;
						}
						String targetGid = teleEntity.getText("targetGid");
						sendTeleport(targetGid, true, true);
					}
					return true;
				}
				else if ("superMnTeleok".equals(fieldName))
				{
					GameEntity teleEntity = (GameEntity) activity.getListener();
					if (teleEntity != null)
					{
						if (teleEntity instanceof Quest)
						{
							teleQuest = (Quest) teleEntity;
						}
						String targetGid = teleEntity.getText("targetGid");
						sendTeleport(targetGid, true, false);
					}
					return true;
				}
			}
			if (handleTaskAction(fieldName, paramArray))
				return true;
			// These act on the tmmu member menu, whose listener is the member chosen in sttmfr.
			// trans and kick open confirmations that handleAlertConfirm answers.
			Widget activity_2 = ParkerGame.findScene("tmmu");
			if (activity_2 != null)
			{
				GameEntity member = (GameEntity) activity_2.getListener();
				if ("trans".equals(fieldName))
				{
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"),
							String.format(Strings.get("STR_TEAM_UPGRADE_LEADER"), member.getName()),
							new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
							new String[] { "oktrans", "canceltrans" }).setListener(member);
					return true;
				}
				else if ("kick".equals(fieldName))
				{
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"),
							String.format(Strings.get("STR_TEAM_KICKINFO"), member.getName()),
							new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
							new String[] { "okkick", "cancelkick" }).setListener(member);
					return true;
				}
				else if ("showif".equals(fieldName))
				{
					String playerId = member.getGId();
					FriendManager.getInstance().queryAvatarInfo(playerId);
					return true;
				}
			}
			if (handleAlertConfirm(fieldName))
				return true;
			if (handleTeamAsk(fieldName))
				return true;

			// Actions of the tmfm team window. The exit, leader and kick confirmations go on to
			// handleAlertConfirm. The tab names rebuild one list each.
			Widget activity_3 = ParkerGame.findScene("tmfm");
			if (activity_3 != null)
			{
				if ("exitteam".equals(fieldName))
				{
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"),
							Strings.get("STR_TEAM_EXITINFO"),
							new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
							new String[] { "okbteam", "cancelbteam" }).setListener((GameEntity) paramArray[0]);
					return true;
				}
				else if ("geiteam".equals(fieldName))
				{
					GameEntity member = (GameEntity) paramArray[0];
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"),
							String.format(Strings.get("STR_TEAM_UPGRADE_LEADER"), member.getName()),
							new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
							new String[] { "oktrans", "canceltrans" }).setListener(member);
					return true;
				}
				else if ("tickteam".equals(fieldName))
				{
					GameEntity member = (GameEntity) paramArray[0];
					Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"),
							String.format(Strings.get("STR_TEAM_KICKINFO"), member.getName()),
							new String[] { Strings.get("STR_OK"), Strings.get("STR_CANCEL") },
							new String[] { "okkick", "cancelkick" }).setListener(member);
					return true;
				}
				else if ("jointeam".equals(fieldName))
				{
					String pid = ((PlayerUnit) paramArray[0]).getGId();
					applyToTeam(pid);
					return true;
				}
				else if ("myteam".equals(fieldName))
				{
					refreshMyTeam(activity_3);
					return true;
				}
				else if ("nearteam".equals(fieldName))
				{
					refreshRecruitTeams(activity_3);
					return true;
				}
				else if ("nearplayer".equals(fieldName))
				{
					refreshNearbyPlayers(activity_3);
					return true;
				}
				else if ("btnmfrd".equals(fieldName))
				{
					refreshFriendList(activity_3);
					return true;
				}
				else if ("yqteam".equals(fieldName))
				{
					PlayerUnit player = (PlayerUnit) paramArray[0];
					if (player != null)
					{
						sendTeamInvite(player.getGId());
					}
					return true;
				}
			}
			// These buttons exist on the friend tab only. A member who is not the leader cannot
			// invite.
			Widget activity_b = ParkerGame.findScene("tmfm");
			if ((activity_b != null) && (PlayerUnit.mainPlayer != null)
					&& ((ContainerCell) activity_b.findByName("mfriend")).isSelected())
			{
				if ("btivttm".equals(fieldName))
				{
					PlayerUnit player = (PlayerUnit) paramArray[0];
					String targetId = player.getGId();
					TeamEntity currentTeam = TaskManager.getInstance().team;
					if ((currentTeam != null) && (!currentTeam.isMemberLeader(PlayerUnit.mainPlayer.getGId())))
					{
						RiskSceneController.getInstance().sendYellow("STR_TEAM_REJECT_INVITE_MEMBER");
					}
					else
					{
						TaskManager.getInstance().sendTeamInvite(targetId);
					}
					return true;
				}
				if ("btjntm".equals(fieldName))
				{
					PlayerUnit player = (PlayerUnit) paramArray[0];
					String destId = player.getGId();
					TaskManager.getInstance().applyToTeam(destId);
					return true;
				}
			}
			Widget selectedScene = taskPanel;
			if ((selectedScene != null) && (selectedScene.isShown()))
			{
				ContainerCell slots = (ContainerCell) selectedScene.findByName("tab2");
				if (slots.isSelected())
				{
					// Clicking a nearby actor drops the current focus, movement, teleport and
					// gathering. An NPC becomes the attack and auto target. Another player is
					// attacked only when pvp is enabled for them.
					if ("btnnearby".equals(fieldName))
					{
						Actor actor = (Actor) paramArray[0];
						if (actor != null)
						{
							MapScene.instance.clearFocusSelection();
							actor.setEffectActive(true);
							PlayerUnit.mainPlayer.cancelMove();
							AutoPlayer.getInstance().cancelTeleport();
							AutoPlayer.getInstance().stopGathering();
							if (actor instanceof Npc)
							{
								PlayerUnit.mainPlayer.attackTarget(actor);
								AutoPlayer.getInstance().setTarget(actor);
							}
							else if ((actor instanceof PlayerUnit)
									&& (actor != PlayerUnit.mainPlayer)
									&& (((PlayerUnit) actor).isPvpEnabled()))
							{
								PlayerUnit.mainPlayer.attackTarget(actor, 2);
							}
						}
						else
						{
							AppLog.error(this, "点击的附近玩家（或NPC）数据为空!");
						}
						return true;
					}
					// flushneaby refreshes the list but does not return here, so the call goes on
					// to the game-change check and then returns false.
					if ("flushneaby".equals(fieldName))
					{
						refreshNearbyList(true, true, true);
					}
				}
			}
			if (handleGameChangeOk(fieldName))
				return true;
			return false;
		}
	}

	public final void clearSent()
	{
		requestSent = false;
	}

	/**
	 * The walking counterpart of handleQuestTrigger. It asks for a path to the giver, the
	 * deliverer or the traceId target instead of teleporting, and it has the same vehicle-flag
	 * guard.
	 */
	public final void handleQuestSubmit(Quest quest)
	{
		if (quest == null)
			return;
		if ((PlayerUnit.mainPlayer != null) && (PlayerUnit.mainPlayer.hasVehicleFlag()))
			return;
		int newStatus = 0;
		newStatus = quest.getStatus();
		switch (newStatus)
		{
			case 1:
				try
				{
					currentAlertQuest = quest;
					ArrayList objectives = quest.getList("objectives");
					if ((objectives == null) || (objectives.size() <= 0))
						return;
					if (objectives.size() > 1)
					{
						AppLog.warn(this, "任务配置错误，任务目标数量不能大于1， questId：" + quest.getQuestId());
					}
					Object firstObjective = objectives.get(0);
					if (!(firstObjective instanceof GameEntity))
						return;
					GameEntity objectEntity = (GameEntity) firstObjective;
					String traceId = objectEntity.getText("traceId");
					if (Utils.isNullOrEmpty(traceId))
						return;
					if (traceId.startsWith("OpenSpellDlg"))
					{
						String params = traceId.substring(traceId.indexOf("SpellTemplate"));
						SpellBar.getInstance().startGuide(params);
					}
					else if (traceId.startsWith("openMallShop"))
					{
						int idx=traceId.indexOf("@");
						int idx2 = traceId.indexOf("@",idx+1);
						int idx3 = traceId.indexOf("@",idx2+1);
						// 解析商店参数，结果未使用
						traceId.lastIndexOf("@");
						traceId.substring(idx+1,idx2);
						traceId.substring(idx2+1,idx3);
						RiskSceneController.getInstance().openShop();
					}
					else if (traceId.startsWith("openChuangguan"))
					{
						MarriageManager.getInstance().requestInstanceList();
					}
					else
					{
						// A plain traceId becomes an object path request, and a countdown named
						// objectPath of 1000 is started.
						ConnectionManager parkerConn = ConnectionManager.getInstance();
						PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
						String playerGId = mainPlayer.getGId();
						Packet pkt = NpcRequest.requestObjectPath(playerGId, traceId);
						parkerConn.sendPacket(pkt);
						RiskSceneController.getInstance().addCountdown("objectPath", 1000);
					}
					return;
				}
				catch (Exception e)
				{
					AppLog.logException(this, e);
				}
				break;
			case 2:
				try
				{
					GameEntity charInfo = quest.getSubEntity("deliverer");
					if (charInfo != null)
					{
						String targetId = charInfo.getGId();
						if (!Utils.isNullOrEmpty(targetId))
						{
							ConnectionManager parkerConn = ConnectionManager.getInstance();
							PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
							String playerGId = mainPlayer.getGId();
							Packet pkt = NpcRequest.requestObjectPath(playerGId, targetId);
							parkerConn.sendPacket(pkt);
							RiskSceneController.getInstance().addCountdown("objectPath", 1000);
						}
					}
					return;
				}
				catch (Exception e)
				{
					AppLog.logException(this, e);
				}
				break;
			case 3:
				try
				{
					AppLog.info(this, "tester, 已接任务失败");
					return;
				}
				catch (Exception e)
				{
					AppLog.logException(this, e);
				}
				break;
			case 10:
				try
				{
					GameEntity charInfo = quest.getSubEntity("giver");
					if (charInfo != null)
					{
						String targetId = charInfo.getGId();
						if (!Utils.isNullOrEmpty(targetId))
						{
							ConnectionManager parkerConn = ConnectionManager.getInstance();
							PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
							String playerGId = mainPlayer.getGId();
							Packet pkt = NpcRequest.requestObjectPath(playerGId, targetId);
							parkerConn.sendPacket(pkt);
							RiskSceneController.getInstance().addCountdown("objectPath", 1000);
						}
					}
					return;
				}
				catch (Exception e)
				{
					AppLog.logException(this, e);
				}
				break;
		}
	}

	public final void applyToTeam(String targetId)
	{
		// A player already in a team gets an error hint and no request is sent.
		if (team != null)
		{
			GameUtils.showAdfError(Strings.get("STR_HINT"), Strings.get("STR_HAVED_TEAM")
					+ GameUtils.buildXmlTag(Strings.get("STR_EXIT_TEAM_NOTICE"), "yellow"));
		}
		else
		{
			try
			{
				ConnectionManager connManager = ConnectionManager.getInstance();
				String roleId = PlayerUnit.mainPlayer.getGId();
				DataObject info = new DataObject();
				info.put("target", targetId);
				Packet requestPacket = TeleportRequest.buildRequest(roleId, "applyTeam", info.toString());
				connManager.sendPacket(requestPacket);
				RiskSceneController.getInstance().sendYellow("STR_TEAM_APPLY_MSG_SEND");
			}
			catch (DataException e1)
			{
				e1.printStackTrace();
				AppLog.logException(this, e1);
			}
		}
	}

	public final void refreshNearbyCache(boolean flag)
	{
		// Unforced calls within 500 ms of the last scan return. A forced call always rescans.
		if ((System.currentTimeMillis() - lastNearbyUpdate < 500L) && (!flag))
			return;
		nearbyNpcs.clear();

		// The camera rectangle is {x, y, width, height}. An NPC is kept when its world position
		// overlaps it, and duplicates are skipped.
		int[] rect = { GameUtils.getCurrentScene().getCameraX(), GameUtils.getCurrentScene().getCameraY(),
				GameUtils.getCurrentScene().getViewWidth(), GameUtils.getCurrentScene().getViewHeight() };
		ArrayList npcList = MapScene.instance.npcs;
		for (int idx = 0; idx < npcList.size(); idx++)
		{
			Npc npc = (Npc) npcList.get(idx);
			if (Utils.rectsOverlap(npc.getNode().getWorldPos(), rect))
			{
				if (nearbyNpcs.contains(npc))
					continue;
				nearbyNpcs.add(npc);
			}
		}
		lastNearbyUpdate = System.currentTimeMillis();
		// Only unforced calls push the result to the list. refreshNearbyList makes forced calls,
		// and this prevents it from calling itself again.
		if (!flag)
			refreshNearbyList(false, false, true);
	}

	/**
	 * The same contract as loadSecondaryQuestData, but entries go to the active list.
	 */
	public final boolean loadQuestDataObject(DataObject obj)
	{
		boolean bool = false;
		try
		{
			if (obj != null)
			{
				JsonArray array = obj.getArray("data");
				if (array != null)
				{
					for (int idx = 0; idx < array.size(); idx++)
						updateQuestFromData(array.getObject(idx), activeQuests);
				}
				bool = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLog.logException(this, e);
		}
		return bool;
	}

	public final void updateQuestStatus(DataObject item)
	{
		if (item != null)
			try
			{
				// Only active quests are updated, and an unknown id is ignored. The objective
				// merges into the first objective with the same category.
				String questId = item.getString("questId");
				for (int idx = 0; idx < activeQuests.size(); idx++)
				{
					Quest quest = (Quest) activeQuests.get(idx);
					if (quest.getQuestId().equals(questId))
					{
						quest.setProperty("questStatus", item.getInt("questStatus"));
						DataObject objective = item.getObject("objective");
						if (objective != null)
						{
							String category = objective.getString("category");
							String objectiveKey = objective.getString("key");
							int objectiveStatus = objective.getInt("status");
							ArrayList objectives = quest.getList("objectives");
							if ((objectives != null) && (objectives.size() > 0))
							{
								for (int objIdx = 0; objIdx < objectives.size(); objIdx++)
								{
									GameEntity entity = (GameEntity) objectives.get(objIdx);
									String string = entity.getText("category");
									if ((!Utils.isNullOrEmpty(category)) && (category.equals(string)))
									{
										entity.loadInto(objective, entity.getMap());
										break;
									}
								}
							}
							// A finished gather or operate objective (status 2) clears the auto
							// player's gather key, but only when that key equals the objective
							// key.
							if ((category.equals("gather"))
									|| (category.equals("operate")))
							{
								if (objectiveStatus == 2)
								{
									String gatherId = AutoPlayer.getInstance().getGatherKey();
									if ((!Utils.isNullOrEmpty(objectiveKey))&& (!Utils.isNullOrEmpty(gatherId))){
										if(objectiveKey.equals(gatherId)){
										AutoPlayer.getInstance().clearGatherKey();
									}
									}
								
								}
							}
						}
						applyQuestRewards(quest);
						refreshTasks(true, true);
						// A trunk quest that reaches status 2 is pushed to its deliverer while
						// autoSelect is on.
						if ((quest.getStatus() == 2)
								&& (quest.getType().equals("trunk")))// 目前默认开启自动接主线任务
						{
							if (autoSelect)
								handleQuestSubmit(quest);
						}
						break;
					}
				}
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AppLog.logException(this, e);
			}
	}

	// 按阵营对附近玩家分组排序
	public final void refreshNearbyGroups(boolean checkUpdate)
	{
		// Groups other players by pvp status compared with the main player's. For a main player at
		// 0, players at 2 come first and then those at 0. For a main player at 2, players at 2
		// come first and then those at 0. Any other status goes last. If the main player has a
		// status other than 0 or 2, the list stays empty.
		nearbyPlayers.clear();
		ArrayList campTwoPeers = new ArrayList();
		ArrayList campTwoOthers = new ArrayList();
		ArrayList campZeroOthers = new ArrayList();
		ArrayList campZeroPeers = new ArrayList();
		ArrayList restPlayers = new ArrayList();
		PlayerUnit mainPlayer = PlayerUnit.mainPlayer;
		for (int idx = 0; idx < MapScene.instance.players.size(); idx++)
		{
			PlayerUnit p = (PlayerUnit) MapScene.instance.players.elementAt(idx);
			if (p == mainPlayer)
				continue;
			if (mainPlayer.getPvpStatus() == 0)
			{
				switch (p.getPvpStatus())
				{
					case 0:
						if (!campZeroPeers.contains(p))
							campZeroPeers.add(p);
						break;
					case 2:
						if (!campZeroOthers.contains(p))
							campZeroOthers.add(p);
						break;
					default:
						if (!restPlayers.contains(p))
							restPlayers.add(p);
						break;
				}
			}
			else if (mainPlayer.getPvpStatus() == 2)
			{
				switch (p.getPvpStatus())
				{
					case 0:
						if (!campTwoOthers.contains(p))
							campTwoOthers.add(p);
						break;
					case 2:
						if (!campTwoPeers.contains(p))
							campTwoPeers.add(p);
						break;
					default:
						restPlayers.add(p);
						break;
				}
			}
		}
		nearbyPlayers.addAll(campTwoPeers);
		nearbyPlayers.addAll(campTwoOthers);
		nearbyPlayers.addAll(campZeroOthers);
		nearbyPlayers.addAll(campZeroPeers);
		nearbyPlayers.addAll(restPlayers);
		// true pushes the new order to the list without a rescan.
		if (checkUpdate)
			refreshNearbyList(false, true, false);
	}

	public final boolean isSent()
	{
		return requestSent;
	}

	public final long getRequestTime()
	{
		return lastTeleTime;
	}

	public final void setTaskPanelVisible(boolean visible)
	{
		if (taskPanel != null)
			taskPanel.setVisible(visible);
	}

	public final Quest getTeleQuest()
	{
		return teleQuest;
	}

	public final void clearTeleQuest()
	{
		this.teleQuest = null;
	}

	public final Quest getCurrentQuest()
	{
		return currentAlertQuest;
	}

	public final void clearCurrentQuest()
	{
		this.currentAlertQuest = null;
	}

	public final void openTeamPanel()
	{
		// The panel and the tracker shortcut are always toggled in opposite directions.
		RiskSceneController.getInstance().taskShortcut.setVisible(false);
		setTaskPanelVisible(true);
		refreshTasks(false, false);
	}

	public final void closeTeamPanel()
	{
		setTaskPanelVisible(false);
		RiskSceneController.getInstance().taskShortcut.setVisible(true);
	}

	public final boolean hasTrunkQuestUnfinished()
	{
		// True only when secondary holds a status 11 trunk quest and there is also a trunk quest
		// in active, or a trunk quest in secondary with another status.
		boolean bool = false;
		boolean hasTrunk = false;
		for (int idx = 0; idx < secondaryQuests.size(); idx++)
		{
			Quest q = (Quest) secondaryQuests.get(idx);
			if (q.getType().equals("trunk"))
			{
				if (q.getStatus() == 11)
				{
					hasTrunk = true;
					break;
				}
			}
		}
		if (hasTrunk)
		{
			for (int idx = 0; idx < activeQuests.size(); idx++)
			{
				Quest q = (Quest) activeQuests.get(idx);
				if (q.getType().equals("trunk"))
				{
					return true;
				}
			}
			for (int idx = 0; idx < secondaryQuests.size(); idx++)
			{
				Quest q = (Quest) secondaryQuests.get(idx);
				if (q.getType().equals("trunk"))
				{
					if (q.getStatus() != 11)
					{
						return true;
					}
				}
			}
		}
		return bool;
	}

	public final void removeFinishedTrunk()
	{
		// Removes only the first status 11 trunk quest from the secondary list.
		for (int idx = 0; idx < secondaryQuests.size(); idx++)
		{
			Quest q = (Quest) secondaryQuests.get(idx);
			if (q.getType().equals("trunk"))
			{
				if (q.getStatus() == 11)
				{
					secondaryQuests.remove(q);
					break;
				}
			}
		}
	}

	public final void checkAutoQuest()
	{
		DataObject storyEntry = null;
		// Waits 10000 ms after lastRefreshTime. The scan runs only when neither list holds a trunk
		// quest, and only a completed scan restarts the timer.
		if (System.currentTimeMillis() - lastRefreshTime < refreshIntervalMs)
			return;
		boolean hasActiveTrunk = false;
		for (int idx = 0; idx < activeQuests.size(); idx++)
		{
			Quest q = (Quest) activeQuests.get(idx);
			if (q.getType().equals("trunk"))
			{
				hasActiveTrunk = true;
				break;
			}
		}
		boolean hasSecondaryTrunk = false;
		for (int idx = 0; idx < secondaryQuests.size(); idx++)
		{
			Quest q = (Quest) secondaryQuests.get(idx);
			if (q.getType().equals("trunk"))
			{
				hasSecondaryTrunk = true;
				break;
			}
		}
		if (!hasActiveTrunk && !hasSecondaryTrunk)
		{
			TemplateCatalog catalog = GearManager.getInstance().getItemTable();
			Enumeration keys = catalog.getTemplateKeys();
			try
			{
				DataObject questTemplate = null;
				// Looks for story entries above the player's level whose first quest template, at
				// that level or at level plus 10, has type trunk. The lowest level wins. For
				// example, at level 20 with entries at 25 and 30, the one at 25 is chosen.
				while (keys.hasMoreElements())
				{
					DataObject gear = catalog.getRecord((String) keys.nextElement());
					String category = gear.getString("category");
					int level = gear.getInt("level");
					if (!Utils.isNullOrEmpty(category) && category.equals("story") && (level > PlayerUnit.mainPlayer.getLevel()))
					{
						JsonArray array = gear.getArray("questList");
						if ((array != null) && (array.size() > 0))
						{
							String firstId = array.getString(0);
							if (!Utils.isNullOrEmpty(firstId))
							{
								questTemplate = GearManager.getInstance().getQuestTemplate(firstId, level);
								if (questTemplate == null)
								{
									questTemplate = GearManager.getInstance().getQuestTemplate(firstId, level + 10);
								}
							}
							if (questTemplate != null)
							{
								String type = questTemplate.getString("type");
								if ((!Utils.isNullOrEmpty(type)) && (type.equals("trunk")))
								{
									if (storyEntry == null)
									{
										storyEntry = gear;
										continue;
									}
									if (gear.getInt("level") < storyEntry.getInt("level"))
									{
										storyEntry = gear;
									}
								}
							}
						}
					}
				}
				if (storyEntry != null)
				{
					JsonArray array = storyEntry.getArray("questList");
					int storyLevel = storyEntry.getInt("level");
					String firstId = array.getString(0);
					DataObject questData = GearManager.getInstance().getQuestTemplate(firstId, storyLevel);
					if (questData == null)
					{
						questData = GearManager.getInstance().getQuestTemplate(firstId, storyLevel + 10);
					}
					// The chosen quest joins the secondary list with the story level and status 11
					// stamped on it.
					if (questData != null)
					{
						updateQuestFromData(questData, secondaryQuests);
						setQuestField(firstId, "level", Integer.valueOf(storyLevel));
						setQuestField(firstId, "questStatus", Byte.valueOf((byte) 11));
						refreshTasks(false, false);
					}
				}
				lastRefreshTime = System.currentTimeMillis();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		}
	}

	public final ArrayList getQuestCache()
	{
		return this.questCache;
	}

	public final void clearDialogueBoxes()
	{
		for (int idx = 0; idx < dialogueBoxIds.length; idx++)
		{
			Widget dialogBox = ParkerGame.findScene(dialogueBoxIds[idx]);
			if (dialogBox != null)
			{
				dialogBox.removeFromParent();
			}
		}
	}

	public final void openTaskPanel()
	{
		// Loads the tracker once and caches its widgets. Each call rebuilds the quest list with
		// reload and gather flags, then runs tab0's enter script after the screen is released.
		if (taskPanel == null)
			taskPanel = ParkerGame.loadScreen("tkfd", null);
		if (taskList == null)
			taskList = (FlowContainer) taskPanel.findByName("tklt");
		taskList.clearChildren();
		refreshTaskList(true, true);
		if (teamList == null)
			teamList = (FlowContainer) taskPanel.findByName("tmlt");
		if (tskFlag == null)
			tskFlag = taskPanel.findByName("tskflg");
		if (teamFlag == null)
			teamFlag = taskPanel.findByName("tmflg");
		if (nearbyFlag == null)
			nearbyFlag = taskPanel.findByName("nebyflg");
		if (extTeamFlag == null)
			extTeamFlag = (PaddedWidget) taskPanel.findByName("extteam");
		tskFlag.setVisible(true);
		teamFlag.setVisible(false);
		extTeamFlag.setVisible(false);
		ParkerGame.releaseScreen(taskPanel);
		if (taskPanel != null)
		{
			ContainerCell panel = (ContainerCell) taskPanel.findByName("tab0");
			if (panel != null)
			{
				panel.runEnterScript();
			}
		}
	}

	public final ArrayList getActiveQuests()
	{
		return activeQuests;
	}

	public final ArrayList getSecondaryQuests()
	{
		return secondaryQuests;
	}

	public final void clearTeam()
	{
		team = null;
	}

	public final TeamEntity getTeam()
	{
		return team;
	}

	public final GameEntity pollPendingInvite()
	{
		long now = System.currentTimeMillis();
		// Returns and removes the first invite younger than 30000 ms. Stale entries before it stay
		// until a later poll finds nothing fresh, which clears the list and posts a timeout
		// message.
		for (int idx = 0; idx < pendingInvites.size(); idx++)
		{
			GameEntity invite = (GameEntity) pendingInvites.get(idx);
			if (now - invite.getLongValue("p_timer") < 30000)
			{
				pendingInvites.remove(invite);
				return invite;
			}
		}
		if (pendingInvites.size() > 0)
		{
			pendingInvites.clear();
			RiskSceneController.getInstance().addMessage(Strings.get("STR_TEAM_INVITE_TIMEOUT"));
		}
		return null;
	}

	/**
	 * The HUD's teamTip (tmask): the next stored ask of another player comes up, his invitation (inviteTeam) or
	 * application (applyTeam); agreeask answers it as the team windows do (applyToTeam, sendTeamInvite), refuseask
	 * leaves it.
	 */
	private boolean handleTeamAsk(Object fieldName)
	{
		if ("tmask".equals(fieldName))
		{
			GameEntity asker = pollPendingInvite();
			// tmask counts as handled even when nothing is pending. The tip follows the number of
			// invites left, and p_type 0 picks the invited text.
			RiskSceneController.getInstance().teamTip.setVisible(pendingInvites.size() > 0);
			if (asker != null)
				Strings.showDialog(Strings.get("STR_OPTION_CONFIRM"),
						String.format(Strings.get(asker.getInt2("p_type") == 0 ? "STR_TEAM_INVITED" : "STR_TEAM_APPLIED"), asker.getText("name")),
						new String[] { Strings.get("STR_AGREE"), Strings.get("STR_REFUSE") },
						new String[] { "agreeask", "refuseask" }).setListener(asker);
			return true;
		}
		Widget alert = ParkerGame.findScene("alert");
		// Needs the alert open. refuseask is not matched here and passes on down the chain.
		if ("agreeask".equals(fieldName) && alert != null)
		{
			GameEntity asker = (GameEntity) alert.getListener();
			if (asker.getInt2("p_type") == 0)
				applyToTeam(asker.getText("inviter"));
			else
				sendTeamInvite(asker.getText("applicant"));
			return true;
		}
		return false;
	}

	public final void resetGameChange()
	{
		gameChangePending = false;
	}

	public final void checkGameChange()
	{
		// Returns at once while a change dialog is pending. Leaders are never asked, and team
		// members are read as PlayerUnit.
		if (gameChangePending == true)
		{
			return;
		}
		TeamEntity currentTeam = team;
		if (currentTeam == null)
		{
			return;
		}
		if (currentTeam.isMemberLeader(PlayerUnit.mainPlayer.getGId()))
		{
			return;
		}
		ArrayList memberList = currentTeam.getMembers();
		boolean bool = false;
		if ((memberList != null) && (memberList.size() > 0))
		{
			for (int idx = 0; idx < memberList.size(); idx++)
			{
				PlayerUnit player = (PlayerUnit) memberList.get(idx);
				if (player.getGId().equals(PlayerUnit.mainPlayer.getGId()))
				{
					bool = true;
					break;
				}
			}
		}
		if (bool == false)
		{
			gameChangePending = false;
		}
		PlayerUnit leader = currentTeam.getLeader();
		if (leader == null)
		{
			return;
		}
		int gameId = leader.getGameId();
		int myGameId = PlayerUnit.mainPlayer.getGameId();
		// No dialog is shown when the leader's gameId is 0 or matches the player's.
		if (gameId == 0 || gameId == myGameId)
		{
			return;
		}
		String title = Strings.get("STR_HINT");
		String[] buttons = new String[] { Strings.get("STR_GAMECHG"), Strings.get("STR_CANCEL") };
		Scene hint = Strings.showDialog(title, Strings.get("STR_GAMECHG_CONFIRM"), buttons,
				new String[] { "gamechgok", "gamechgcl" });
		// The entity that carries gameId is bound to the dialog, so handleGameChangeOk can read it
		// when gamechgok is pressed.
		GameEntity changeGame = new GameEntity();
		changeGame.setProperty("gameId", gameId);
		changeGame.addChild(hint, true);
		gameChangePending = true;
	}

	public final void clearAll()
	{
		// taskList is reset so the next refresh finds it again. The other cached tracker widgets
		// stay, while the quests, invites, cache and team are cleared.
		if (taskList != null)
		{
			taskList.clearChildren();
			taskList = null;
		}
		if (secondaryQuests != null)
		{
			secondaryQuests.clear();
		}
		if (activeQuests != null)
		{
			activeQuests.clear();
		}
		if (pendingInvites != null)
		{
			pendingInvites.clear();
		}
		if (questCache != null)
		{
			questCache.clear();
		}
		if (pendingInvites != null)
		{
			pendingInvites.clear();
		}
		team = null;
	}
}

/*
 * Runs the activity panels of the game client from one shared singleton. Server replies go into
 * fields through the load, set and cache methods. Panels are built from that stored state when
 * they open, and button events arrive through invoke, which tries a fixed chain of per-panel
 * handlers until one returns true. Ranking data goes from a boardInfo request into boardCache and
 * then into updateBoard; sign-in data goes from loadSignData and the sign dictionaries into
 * refreshSignPanel; gift data goes from loadGiftCharge, loadGift and the chain goods list into the
 * first-charge, VIP and gift-chain panels. Scrolling and TV notices are queued by onNoticeMessage
 * and drained by timed jobs 4101 and 4102; onRemoved empties the matching queue when a job is
 * removed. Nearly every handler first looks up its panel by scene name, so it acts only while that
 * panel is open.
 */
package com.game.login;

import android.os.Message;

import com.badlogic.gdx.graphics.Color;
import com.game.core.PacketHandler;
import com.game.core.Strings;
import com.game.actor.PlayerUnit;
import com.game.actor.Sprite;
import com.game.config.GearManager;
import com.game.base.GameEntity;
import com.game.base.VipEntity;
import com.game.item.EquipmentItem;
import com.game.message.BaseRequest;
import com.game.message.FamilyRequest;
import com.game.message.GiftRequest;
import com.game.message.InstanceRequest;
import com.game.message.SessionRequest;
import com.game.message.ShopRequest;
import com.game.message.TeleportRequest;
import com.game.util.GameUtils;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.TemplateCatalog;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.widget.PaddedWidget;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.TabFolder;
import com.cyvetra.engine.widget.TabItem;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.ContainerCell;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * 活动面板单例
 *
 * 管理排行榜（bdui）、签到（sign）、VIP（vip）、传送（teleopen）、换服（gamechg）、
 * 首充（firstpay）、礼包链（chain888/chain3888/chain8888）、节日活动（gqhd/gqlq/gqdg）面板，
 * 以及滚动公告和电视公告。
 *
 * - 通过 invoke() 响应面板中的按钮事件
 * - 使用 getInstance() 获取唯一实例
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class ActivityPanel implements PacketHandler, ActivityListener, Invoker, Task
{
	/** 节日奖励是否已领取 */
	public static boolean rewardDone;

	/** 服务器活动列表中是否包含节日活动 */
	public static boolean contentReady;

	// Created by the first getInstance call and never set back to null in this class, so the board
	// caches, sign data and gift state last until reset or resetCacheIfStale clears parts of them.
	private static ActivityPanel instance;

	/** 节日活动内容ID */
	public static final String[] contentIds = { "xd-131110" };

	/** 已领取的充值礼包 */
	private DataObject[] chargeGifts;

	/** 已领取的消费礼包 */
	private DataObject[] consumeGifts;

	/** 累计消费 */
	private int consumeAccu;

	/** 礼包链进度，giftId 为当前档位 */
	private DataObject giftInfo;

	/** 排行榜搜索名字 */
	private String searchName;

	/** 排行榜搜索排名 */
	private String searchRank;

	/** 当前排行榜类型 */
	private String boardType;

	/** 排行榜缓存上次清空的时间 */
	private long lastRefreshTime;

	/** 排行榜是否已打开过 */
	private boolean boardOpen;

	/** 当前滚动中的公告 */
	Vector curNotice;

	/** 当前播放中的电视公告 */
	Vector curTvNotice;

	/** 累计签到奖励所需的天数 */
	private int[] signKeys;

	/** 本月已签到的日期 */
	private int[] signDays;

	/** 已领取的累计签到奖励 */
	private String[] rewardIds;

	// Set by loadSignDict from the scene controller's current time. isTodayUnsigned, initSignPanel
	// and refreshSignPanel each call loadSignDict before reading it, and reset sets it to null.
	private Calendar calendar;

	/** 当前月份（0 起） */
	private int month;

	/** 今天所在的周 */
	private int maxDay;

	/** 本月的周数 */
	private int maxWeek;

	/** 公告总宽度 */
	int noticeLen;

	/** 电视公告总宽度 */
	int tvNoticeLen;

	/** 公告区域 X 坐标 */
	int msgX;

	/** 第一行公告 Y 坐标 */
	int msgHeight0;

	/** 第二行公告 Y 坐标 */
	int msgHeight1;

	/** 公告区域宽度 */
	int msgWidth;

	/** 屏幕宽度减去公告区域 X 坐标 */
	int msgEndX;

	// True after a BannerScene has been posted for the current notice. postNoticeTask returns
	// early while it is set, so one scroll pass gets one scene; showNextNotice and stopMsgLoop
	// clear it so the next notice can be posted.
	private boolean noticeRunning;

	/** 电视公告开始播放的时间 */
	long tvStartTime;

	/** 公告底图 */
	TextureRef noticeMovie;

	/** 二月的签到字典ID */
	private final String dictIdMonth1 = "dict-000163";

	/** 其他月份的签到字典ID */
	private final String dictIdOther = "dict-000162";

	/** 累计签到天数 */
	private int signTotal = 0;

	/** 签到面板当前显示的周 */
	private int weekPage = -1;

	/** 签到状态：已签 */
	private final int stateSigned = 1;

	/** 签到状态：已过去 */
	private final int stateTooEarly = 2;

	/** 签到状态：今日可签 */
	private final int stateCanSign = 3;

	/** 签到状态：不可签 */
	private final int stateMissed = 4;

	/** 首充礼包ID */
	private String firstGiftId = null;

	/** 首充入口动画开关 */
	private boolean firstPayAniOn = true;

	private final int pageSize = 6;

	/** 各档礼包链面板名 */
	private String[] chainIds = { "chain888", "chain3888", "chain8888" };

	/** 礼包链入口动画开关 */
	private boolean vipAniOn = true;

	/** 是否正在请求礼包链商品 */
	private boolean chainLoading = false;

	/** 礼包链商品列表 */
	private JsonArray chainList = null;

	/** 当前点击的VIP等级 */
	private int clickedVipLevel = 0;

	/** 区服列表 */
	private ArrayList gameList = new ArrayList();

	/** 排行榜数据缓存，按类型 */
	private Hashtable boardCache = new Hashtable();

	/** 排行榜称号数据，按类型 */
	private Hashtable boardData = new Hashtable();

	/** 滚动公告队列 */
	Vector noticeQueue = new Vector();

	/** 电视公告队列 */
	Vector tvNoticeQueue = new Vector();

	private final int queueLimit = 5000;

	// Private so that getInstance is the only way to get the panel controller.
	private ActivityPanel()
	{
	}

	/**
	 * 打开或关闭节日道具面板（gqdg），并填充道具按钮
	 */
	public static void refreshItemButtons()
	{
		// The festival item button works as a toggle: if gqdg is already open it is closed and
		// nothing else happens.
		Widget scene = ParkerGame.findScene("gqdg");
		if (scene != null)
		{
			scene.removeFromParent();
		}
		else
		{
			// showScreen may return null, in which case no buttons are bound.
			Layer window = ParkerGame.showScreen("gqdg", null);
			if (window != null)
			{
				// Buttons but0 to but4 pair with these five templates by index. A missing button
				// or an unknown template skips only that slot.
				String[] templateId = {
						"itemTemplate-6124", "itemTemplate-8964", "itemTemplate-43232",
						"itemTemplate-8694", "itemTemplate-8974" };
				int size = templateId.length;
				for (int i = 0; i < size; i++)
				{
					Widget button = window.findByName("but" + i);
					if (button != null)
					{
						DataObject template =
								GearManager.getInstance().getSkillSpellTable().getRecord(templateId[i]);
						if (template != null)
						{
							// Each button gets its own ViewNode holding itemTpl. The gqdg item
							// branch of invoke reads itemTpl back when the button is pressed. The
							// icon value is the resolved path followed by the item icon pack name.
							ViewNode binding = new ViewNode();
							binding.addChild(button, true);
							binding.setValue("itemTpl", templateId[i]);
							String iconPath = GearManager.getInstance().resolveIcon(template);
							if (iconPath != null)
							{
								binding.setValue("icon", iconPath + ",icon/item.tdpk");
							}
							try
							{
								if (false)
								{
									throw (DataException) null;
								}
								// Draws the frame for the template's quality around the button,
								// with the bound flag set to false.
								CooldownArc.getInstance().applyRectFrame(template.getInt("quality"), false,
										button, "lock");
							}
							catch (DataException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 刷新 svip 图标：VIP 等级大于 0 时显示
	 */
	public static void refreshSvipButton()
	{
		// Does nothing while the main view has not been built.
		Screen riskScene = RiskSceneController.getInstance().getMainView();
		if (riskScene != null)
		{
			Widget svip = riskScene.findByName("svip");
			// The svip widget is hidden when vipLevel is above 0 and shown when vipLevel is 0 or
			// less.
			if (PlayerUnit.mainPlayer.getInt("vipLevel") > 0)
			{
				GameUtils.setWidgetVisible(svip, false);
			}
			else
			{
				GameUtils.setWidgetVisible(svip, true);
			}
		}
	}

	/**
	 * 从滚动公告队列取出下一条
	 */
	final void showNextNotice()
	{
		// Takes the head of the queue as the current notice. An empty queue sets curNotice to
		// null, and postNoticeTask then does nothing.
		if (this.noticeQueue != null)
		{
			if (this.noticeQueue.size() > 0)
			{
				this.curNotice = (Vector) this.noticeQueue.elementAt(0);
				// Clearing the flag lets postNoticeTask post a fresh BannerScene for the notice
				// just taken.
				this.noticeRunning = false;
				this.noticeQueue.removeElementAt(0);
				// Total width is the sum of the sprite widths plus 10 pixels: segments of 120 and
				// 80 give 210. msgEndX is the screen width minus msgX, so an 800 px screen with
				// msgX 150 gives 650.
				this.noticeLen = sumNoticeLength(this.curNotice);
				this.noticeLen = this.noticeLen + 10;
				this.msgEndX = ParkerGame.getInstance().getScreenWidth() - this.msgX;
			}
			else
			{
				this.curNotice = null;
			}
		}
	}

	/**
	 * 从电视公告队列取出下一条
	 */
	final void showNextTvNotice()
	{
		if (this.tvNoticeQueue != null)
		{
			if (this.tvNoticeQueue.size() > 0)
			{
				// The start time is stamped each time a new TV notice becomes current. Unlike the
				// scrolling notice, no padding is added to the TV notice's width.
				this.tvStartTime = System.currentTimeMillis();
				this.curTvNotice = (Vector) this.tvNoticeQueue.elementAt(0);
				this.tvNoticeQueue.removeElementAt(0);
				this.tvNoticeLen = sumNoticeLength(this.curTvNotice);
			}
			else
			{
				this.curTvNotice = null;
			}
		}
	}

	/**
	 * 滚动公告结束或其画面被移除：停止 4101 任务，允许下一次启动
	 */
	final void stopMsgLoop()
	{
		// The flag is cleared before job 4101 is removed, so a later onNoticeMessage can schedule
		// a new job and post a new banner.
		this.noticeRunning = false;
		TaskWorker.instance.removeJob(this, 4101);
	}

	/**
	 * 电视公告结束或其画面被移除：停止 4102 任务
	 */
	final void stopTvLoop()
	{
		// TV notices have no running flag to clear; onNoticeMessage decides whether to start a TV
		// loop by checking hasJob(4102) alone.
		TaskWorker.instance.removeJob(this, 4102);
	}

	/**
	 * 有公告且未在滚动时，向当前屏幕添加滚动任务
	 */
	private void postNoticeTask()
	{
		// Posts at most one BannerScene per notice. The flag is set before the scene is added to
		// the current screen, and it stays set until showNextNotice or stopMsgLoop clears it.
		if ((this.curNotice != null) && (!this.noticeRunning))
		{
			this.noticeRunning = true;
			Screen layout = UiLoader.getCurrentScreen();
			// reset is called on the new scene before it is added to the screen. The TV ticker and
			// the animation screen use the same order.
			Renderable scene = new BannerScene(this);
			scene.reset();
			layout.addTask(scene);
		}
	}

	/**
	 * 计算公告总宽度
	 *
	 * @param segments 公告文字段
	 * @return 宽度之和
	 */
	private static int sumNoticeLength(Vector segments)
	{
		int len = 0;
		for (int i = 0; i < segments.size(); i++)
		{
			// Every element is cast to Sprite, so a queued notice vector must hold only Sprites.
			// An empty vector gives a width of 0.
			len += ((Sprite) segments.elementAt(i)).getWidth();
		}
		return len;
	}

	/**
	 * 按当前时间设置日历，并读取本月的累计签到奖励天数
	 */
	private void loadSignDict()
	{
		// The date comes from the scene controller's time, not the device clock, so the sign
		// calendar follows that time source.
		long now = RiskSceneController.getInstance().currentTime();
		Date lcTime = new Date(now);
		calendar = Calendar.getInstance();
		calendar.setTime(lcTime);
		month = calendar.get(Calendar.MONTH);
		DataObject dict;
		// Calendar.MONTH is zero-based, so 1 is February. February reads its own sign dictionary,
		// and every other month shares the second one.
		if (month == 1)
		{
			dict = GearManager.getInstance().getRunestoneValue(dictIdMonth1);
		}
		else
		{
			dict = GearManager.getInstance().getRunestoneValue(dictIdOther);
		}
		if (dict != null)
		{
			try
			{
				JsonArray contents = dict.getArray("contents");
				if ((contents != null) && (contents.size() > 0))
				{
					// signKeys holds the day counts of the cumulative rewards in dictionary order.
					// refreshSignPanel and handleSignEvent pair the five reward marks and the five
					// reward buttons with signKeys by this same index.
					this.signKeys = new int[contents.size()];
					for (int i = 0; i < contents.size(); i++)
					{
						int key = contents.getObject(i).getInt("key");
						this.signKeys[i] = key;
					}
					// If the dictionary is missing, empty or unreadable, signKeys keeps its
					// previous value, which may be null.
					return;
				}
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 判断今日是否未签到
	 *
	 * @return 签到数据为空或今日不在已签日期中时为 true
	 */
	private boolean isTodayUnsigned()
	{
		// With no sign data the method reports unsigned without touching the calendar. Otherwise
		// loadSignDict refreshes the calendar so today's day of month is current. Example: with
		// signDays {1, 2, 5}, the 5th gives false and the 6th gives true.
		if ((this.signDays != null) && (this.signDays.length > 0))
		{
			loadSignDict();
			int today = calendar.get(Calendar.DAY_OF_MONTH);
			for (int i = 0; i < this.signDays.length; i++)
			{
				if (this.signDays[i] == today)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 获取礼包链当前档位
	 *
	 * @return 档位，失败返回 0
	 */
	private int getGiftId()
	{
		// Falls back to 0, the first chain tier, when giftInfo is absent or its giftId cannot be
		// read; loadGiftPanel and getGiftPanel then use chain888.
		int giftId = 0;
		try
		{
			if (this.giftInfo != null)
			{
				giftId = this.giftInfo.getInt("giftId");
			}
		}
		catch (Exception e)
		{
			AppLog.logException(this, e);
		}
		return giftId;
	}

	/**
	 * 刷新VIP特权页（vp2），选中当前点击的等级按钮
	 */
	private void refreshVipPanel()
	{
		Widget scene = ParkerGame.findScene("vip");
		// Acts only while the vip panel is open and its vp2 tab is selected.
		if ((scene != null) && ((ContainerCell) scene.findByName("vp2")).isSelected())
		{
			Widget vip = scene.findByName("vip2");
			// A new VipRewardField carries the clicked level and is bound to the vip2 page, so the
			// page can read currClickVipLv from it.
			VipRewardField entity = new VipRewardField(this);
			entity.setProperty("currClickVipLv", clickedVipLevel);
			entity.addChild(vip, true);
			String[] butName = new String[] { "bvip0", "bvip1", "bvip2",
					"bvip3", "bvip4", "bvip5", "bvip6", "bvip7", "bvip8",
					"bvip9", "bvip10", "bvip11", "bvip12" };
			// All thirteen level buttons are deselected first and then only the clicked one is
			// selected. clickedVipLevel stays between 0 and 12 because handleVipButton sets it
			// from a thirteen-entry array.
			for (int i = 0; i < butName.length; i++)
			{
				PaddedWidget button = (PaddedWidget) vip.findByName(butName[i]);
				if (button != null)
				{
					button.setSelected(false);
				}
			}
			PaddedWidget curClickButton = (PaddedWidget) vip.findByName(butName[clickedVipLevel]);
			if (curClickButton != null)
			{
				curClickButton.setSelected(true);
			}
		}
	}

	/**
	 * 获取活动面板单例实例
	 *
	 * @return ActivityPanel 单例
	 */
	public static ActivityPanel getInstance()
	{
		if (instance == null)
		{
			instance = new ActivityPanel();
		}
		return instance;
	}

	/**
	 * 显示物品详情
	 *
	 * type 为 gearcreator 的物品按其 gearCreatorTemplate 的源物品和品质显示。
	 *
	 * @param entity 含 itemTemplateId 的实体
	 */
	private void handleItemTemplate(GameEntity entity)
	{
		if (entity != null)
		{
			try
			{
				// Entities without an itemTemplateId are ignored.
				String itemTemplateId = entity.getText("itemTemplateId");
				if (!Utils.isNullOrEmpty(itemTemplateId))
				{
					// The template lookup is not null-checked. An unknown id raises an exception,
					// which the catch block below only logs.
					DataObject skillTemplate =
							GearManager.getInstance().getSkillSpellTable().getRecord(itemTemplateId);
					// Gear creator items are not shown by template id. Their creator record gets
					// itemId and currentQuality so an EquipmentItem can be built and shown with a
					// discard option off. Example: a creator with sourceItemId A and quality 4 is
					// shown as item A at quality 4.
					if (skillTemplate.getString("type").equals("gearcreator"))
					{
						DataObject creator = skillTemplate.getObject("gearCreatorTemplate");
						if (creator != null)
						{
							String itemId = creator.getString("sourceItemId");
							int quality = creator.getInt("quality");
							creator.put("itemId", itemId);
							creator.put("currentQuality", quality);
							EquipmentItem item = new EquipmentItem(creator, null);
							CooldownArc.getInstance().showItemWithDiscard(item, false);
						}
					}
					else
					{
						CooldownArc.getInstance().showItemDetail(itemTemplateId);
					}
				}
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 按签到状态设置日期格子
	 *
	 * @param dayRow 日期格子
	 * @param day 日期，0 为空格
	 * @param today 今天的日期
	 * @param weekDay 星期下标
	 */
	private void updateSignButtons(Widget dayRow, int day, int today, int weekDay)
	{
		Widget reSignFlag = dayRow.findByName("resign");
		Widget canSign = dayRow.findByName("cansign");
		Widget defat = dayRow.findByName("defat");
		Widget signFlag = dayRow.findByName("signed");
		Widget pressButton = dayRow.findByName("press");
		TextLabel signText = (TextLabel) dayRow.findByName("info");
		TextLabel showWeek = (TextLabel) dayRow.findByName("week");
		Widget ani = dayRow.findByName("remdani");

		// The state starts as missed and becomes signed when the day appears in signDays. Blank
		// cells, whose day is 0, stay missed.
		int state = stateMissed;
		if (signDays != null)
		{
			for (int i = 0; i < signDays.length; i++)
			{
				if (day == signDays[i])
				{
					state = stateSigned;
					break;
				}
			}
		}
		// Unsigned real days are classed against today: today can be signed, earlier days are
		// past, later days stay missed. Example with today 12: day 12 gives stateCanSign, day 9
		// gives stateTooEarly and day 20 stays stateMissed.
		if (state == stateMissed && day > 0)
		{
			if (day == today)
			{
				state = stateCanSign;
			}
			else if (day < today)
			{
				state = stateTooEarly;
			}
			else
			{
				state = stateMissed;
			}
		}
		// STR_WEEKS is a pipe-separated list indexed by column, so it needs at least seven entries
		// to cover weekDay 0 to 6.
		String[] weeks = Strings.get("STR_WEEKS").split("\\|");
		// The row's listener is the GameEntity bound in refreshSignPanel. The signState stored on
		// it is what handleSignEvent reads when btnsign is pressed on that cell.
		GameEntity pd = (GameEntity) dayRow.getListener();
		switch (state)
		{
			// Past and future days render the same way and both store stateMissed, so only today's
			// unsigned cell can carry stateCanSign.
			case stateTooEarly:
			case stateMissed:
				reSignFlag.setVisible(false);
				canSign.setVisible(false);
				defat.setVisible(true);
				signFlag.setVisible(false);
				pressButton.setVisible(false);
				signText.setText("");
				pd.setProperty("signState", stateMissed);
				showWeek.setText(weeks[weekDay]);
				ani.setVisible(false);
				break;
			case stateCanSign:
				reSignFlag.setVisible(false);
				canSign.setVisible(true);
				defat.setVisible(false);
				signFlag.setVisible(false);
				pressButton.setVisible(false);
				signText.setText(Strings.get("STR_SIGN"));
				GameUtils.setLabelInt(dayRow, "info", 0xFFFFFF00);
				pd.setProperty("signState", stateCanSign);
				showWeek.setText(weeks[weekDay]);
				ani.setVisible(true);
				break;
			// Reached only for stateSigned; the signed mark is shown over the default background.
			default:
				reSignFlag.setVisible(false);
				canSign.setVisible(false);
				defat.setVisible(true);
				signFlag.setVisible(true);
				pressButton.setVisible(false);
				signText.setText("");
				pd.setProperty("signState", stateSigned);
				showWeek.setText(weeks[weekDay]);
				ani.setVisible(false);
				break;
		}
	}

	/**
	 * 设置排名变化标记
	 *
	 * @param cell 排行榜行
	 * @param change 排名变化（正数上升，负数下降，大于 100 为新上榜）
	 * @param row 行数据
	 */
	private static void bindRankChange(ContainerCell cell, int change, AttributeMap row)
	{
		if (cell != null)
		{
			Widget up = cell.findByName("up");
			Widget down = cell.findByName("down");
			// Both arrows start hidden so that at most one is shown.
			up.setVisible(false);
			down.setVisible(false);
			// Thresholds: a change above 100 shows the new-entry text with no arrow; 1 to 100
			// shows the up arrow with the value; a negative change shows the down arrow with its
			// absolute value; 0 shows a dash. Examples: 150 gives new, 7 gives up 7, and -3 gives
			// down 3.
			if (change > 100)
			{
				row.setValue("noch", (Object) Strings.get("STR_OTHER_NEW"));
			}
			else if (change > 0)
			{
				up.setVisible(true);
				row.setValue("noch", change);
			}
			else if (change < 0)
			{
				down.setVisible(true);
				row.setValue("noch", Math.abs(change));
			}
			else
			{
				row.setValue("noch", (Object) "-");
			}
		}
	}

	/**
	 * 在婚恋榜行上显示配偶名字
	 *
	 * @param cell 排行榜行
	 * @param row 行数据
	 */
	private static void bindWifeName(ContainerCell cell, AttributeMap row)
	{
		Widget roles = cell.findByName("roles");
		if (roles != null)
		{
			PaddedWidget name2 = (PaddedWidget) roles.findByName("name2");
			if (name2 != null)
			{
				// On the marriage board the second name slot shows the partner, so the row data
				// must carry wifeName.
				name2.setText(row.getText("wifeName"));
			}
		}
	}

	/**
	 * 显示排行榜，未缓存时向服务器请求
	 *
	 * @param type 排行榜类型
	 * @param category 分类，帮派榜为 family
	 */
	private void sendBoardRequest(String type, String category)
	{
		try
		{
			if (this.boardCache != null)
			{
				// A board type is requested from the server only while it is not cached. After
				// that, calls redraw from the cached array through updateBoard until
				// resetCacheIfStale clears the cache.
				if (!this.boardCache.containsKey(type))
				{
					String sid = RiskSceneController.getInstance().getPlayerId();
					DataObject params = new DataObject();
					// src is the player id from the scene controller. category is added only when
					// the caller passes one, which handleBoardEvent does for the activity board
					// with family.
					params.put("src", sid);
					params.put("type", type);
					if (category != null)
					{
						params.put("category", category);
					}
					Packet req = BaseRequest.buildSimpleRequest("boardInfo", params.toString());
					ConnectionManager.getInstance().sendPacket(req);
				}
				else
				{
					JsonArray cached = (JsonArray) this.boardCache.get(type);
					if (cached != null)
					{
						updateBoard(type, cached);
					}
				}
			}
		}
		catch (Exception eu)
		{
			eu.printStackTrace();
		}
	}

	/**
	 * 帮派信息面板（faminfo）事件：enter 申请加入，cancel 关闭
	 */
	private static boolean handleFamilyInfo(Object eventObj)
	{
		boolean handled = false;
		Widget scene = ParkerGame.findScene("faminfo");
		if (scene != null)
		{
			ViewNode binding = scene.getListener();
			if (binding != null)
			{
				String gId = binding.getString("gId");
				// enter is consumed even when gId is missing, so no later handler sees it while
				// faminfo is open. Without a listener on the panel, both events fall through with
				// false.
				if ("enter".equals(eventObj))
				{
					if (gId != null)
					{
						try
						{
							Packet packet = FamilyRequest.requestApplyFamily(PlayerUnit.mainPlayer.getGId(), gId);
							ConnectionManager.getInstance().sendPacket(packet);
						}
						catch (DataException e)
						{
							e.printStackTrace();
						}
					}
					handled = true;
				}
				else if ("cancel".equals(eventObj))
				{
					scene.removeFromParent();
					handled = true;
				}
			}
		}
		return handled;
	}

	/**
	 * 刷新排行榜面板
	 *
	 * @param type 排行榜类型
	 * @param player 排行榜数据
	 */
	private void updateBoard(String type, JsonArray player)
	{
		// Nothing is drawn until openBoard has set boardOpen, so board replies that arrive earlier
		// are only cached by cacheBoard.
		if (this.boardOpen)
		{
			Widget scene = ParkerGame.findScene("bdui");
			// If the panel is not open it is loaded and released here, so a board reply also opens
			// the panel.
			if (scene == null)
			{
				Layer window = ParkerGame.loadScreen("bdui", new ViewNode());
				scene = window;
				ParkerGame.releaseScreen(window);
			}
			TabFolder iner = (TabFolder) scene.findByName("iner");
			iner.selectTab(null);
			String pageName = "total";
			String titleText = Strings.get("STR_BOARD_MYRANK");
			String hintText = Strings.get("STR_BOARD_SEARCH_PLAYER");
			// Maps the board type to a tab key. An unknown type keeps the total page and the
			// player wording; only the activity board switches the caption and hint to family
			// wording.
			if ("totalworth".equals(type))
			{
				pageName = "total";
			}
			else if ("equipworth".equals(type))
			{
				pageName = "equip";
			}
			else if ("vehiworth".equals(type))
			{
				pageName = "vehi";
			}
			else if ("level".equals(type))
			{
				pageName = "level";
			}
			else if ("marriage".equals(type))
			{
				pageName = "marry";
			}
			else if ("activity".equals(type))
			{
				pageName = "fam";
				titleText = Strings.get("STR_BOARD_FAMILYRANK");
				hintText = Strings.get("STR_BOARD_SEARCH_FAMILY");
			}
			GameUtils.setLabelText(scene, "text0", titleText);
			GameUtils.setLabelText(scene, "text1", hintText);
			iner.selectTab((TabItem) ((Layer) scene).getByKey((Object) pageName));
			iner.relayout();
			// The rows go into the list widget for this type, found by getRankKey; the list is
			// emptied first so each redraw starts clean.
			FlowContainer list = (FlowContainer) scene.findByName(getRankKey(type));
			if (list != null)
			{
				list.clearChildren();
				int myRank = -1;
				String sid = RiskSceneController.getInstance().getPlayerId();
				String familyId = PlayerUnit.mainPlayer.getString("familyId");
				String rankTitle;
				int itemCount;
				JsonArray boardList;
				// The title list in boardData decides how many top rows get a rank title. With a
				// title list of 3 entries, rows 0 to 2 get the title text and the rest get none.
				if (this.boardData != null)
				{
					boardList = (JsonArray) this.boardData.get(type);
					rankTitle = getRankTitle(type);
					if (boardList != null)
					{
						itemCount = boardList.size();
					}
					else
					{
						itemCount = 0;
					}
				}
				else
				{
					rankTitle = "";
					itemCount = 0;
					boardList = null;
				}
				String wifeId = null;
				if (scene != null)
				{
					try
					{
						if (player != null)
						{
							int size = player.size();
							if (size > 0)
							{
								for (int i = 0; i < size; i++)
								{
									DataObject rs = player.getObject(i);
									if (rs != null)
									{
										AttributeMap row = new AttributeMap(this, type);
										row.loadInto(rs, row.getMap());
										ContainerCell cell = (ContainerCell) list.addNode(row);
										cell.setListener(row);
										// Change and rank fields are named after the board type,
										// for example levelChange and levelRank on the level
										// board.
										int change = rs.getInt(type + "Change");
										if ((boardList != null) && (i < itemCount))
										{
											row.setValue("title", (Object) rankTitle);
										}
										bindRankChange(cell, change, row);
										if ("marriage".equals(type))
										{
											bindWifeName(cell, row);
											wifeId = rs.getString("wifeId");
										}
										// The player's own rank comes from the row whose avatarId
										// matches the player id, or on the marriage board the row
										// whose wifeId does. On the activity board the row of the
										// player's family also counts.
										if (sid.equals(rs.getString("avatarId")) || sid.equals(wifeId))
										{
											myRank = rs.getInt(type + "Rank");
										}
										if (!GameUtils.isEmptyString(familyId) && "activity".equals(type)
												&& familyId.equals(rs.getString("familyId")))
										{
											myRank = rs.getInt(type + "Rank");
										}
									}
								}
								// A rank above 0 is shown as myrank; otherwise the out-of-board
								// text is shown. Both paths return, so the toast below appears
								// only for an empty or null list.
								if (myRank > 0)
								{
									scene.getListener().setValue("myrank", myRank);
									return;
								}
								scene.getListener().setValue("myrank", Strings.get("STR_OTHER_OUT_BOARD"));
								return;
							}
							Strings.showToast(Strings.get("STR_ZSMYPH"));
						}
						else
						{
							Strings.showToast(Strings.get("STR_ZSMYPH"));
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * VIP特权页（vp2）等级按钮事件
	 */
	private boolean handleVipButton(Object eventObj)
	{
		boolean handled = false;
		Widget scene = ParkerGame.findScene("vip");
		if ((scene != null) && ((ContainerCell) scene.findByName("vp2")).isSelected())
		{
			String[] clickButton = { "btnshwvip0", "btnshwvip1", "btnshwvip2",
					"btnshwvip3", "btnshwvip4", "btnshwvip5", "btnshwvip6",
					"btnshwvip7", "btnshwvip8", "btnshwvip9", "btnshwvip10",
					"btnshwvip11", "btnshwvip12" };
			// Button btnshwvipN selects VIP level N, from 0 to 12, and redraws the privilege page.
			// Any other event, or a closed or unselected vp2 tab, returns false.
			for (int i = 0; i < clickButton.length; i++)
			{
				if (clickButton[i].equals(eventObj))
				{
					clickedVipLevel = i;
					refreshVipPanel();
					return true;
				}
			}
			return handled;
		}
		return handled;
	}

	/**
	 * 换服面板（gamechg）事件：btnchgsvr 切换到所选区服
	 */
	private boolean handleServerChange(Object eventObj, Object[] args)
	{
		boolean handled;
		if ("gamechg".equals(eventObj))
		{
			// The gamechg event opens the panel and is handled whether or not the panel is already
			// open. All other events here need the panel to be open.
			syncGameList();
			handled = true;
		}
		else if (ParkerGame.findScene("gamechg") == null)
		{
			handled = false;
		}
		else if ("btnchgsvr".equals(eventObj))
		{
			GameEntity entity = (GameEntity) args[0];
			if (entity == null)
			{
				handled = false;
			}
			else
			{
				int prevGameId = PlayerUnit.mainPlayer.getInt("gameId");
				try
				{
					int gameId = entity.getInt2("gameId");
					// Choosing the server the player is already on is consumed without sending a
					// request.
					if (prevGameId == gameId)
					{
						return true;
					}
					String playerId = PlayerUnit.mainPlayer.getString("userId");
					// The change request carries the target game id, the user id and the player's
					// id.
					ConnectionManager.getInstance().sendPacket(
							SessionRequest.requestGameChange(gameId, playerId, PlayerUnit.mainPlayer.getGId()));
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					AppLog.logException(this, e1);
				}
				handled = true;
			}
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * 传送面板（teleopen）事件：btnteler 传送到所选地点
	 */
	private boolean handleTeleport(Object eventObj, Object[] args)
	{
		boolean handled = false;
		Widget scene = ParkerGame.findScene("teleopen");
		if (scene != null && "btnteler".equals(eventObj))
		{
			CostField entity = (CostField) args[0];
			if (entity != null)
			{
				try
				{
					PlayerUnit pPlayer = PlayerUnit.mainPlayer;
					String wpId = entity.getText("wpId");
					String npcId = entity.getText("npcGId");
					String teleporterId = entity.getText("teleporterId");
					// A missing id is logged and the event still counts as handled, so the panel
					// stays open and no request is sent.
					if (Utils.isNullOrEmpty(wpId))
					{
						AppLog.error(this, "传送师传送错误！ wpId不能为空！");
						return true;
					}
					if (Utils.isNullOrEmpty(npcId))
					{
						AppLog.error(this, "传送师传送错误！ npcId不能为空！");
						return true;
					}
					if (Utils.isNullOrEmpty(teleporterId))
					{
						AppLog.error(this, "传送师传送错误！ teleporterId不能为空！");
						return true;
					}
					ConnectionManager.getInstance().sendPacket(
							TeleportRequest.requestTeleport(pPlayer.getGId(), wpId, pPlayer.hasVehicleFlag(), npcId,
									teleporterId));
					// The panel closes only after the request has been sent; an exception while
					// building it leaves the panel open.
					scene.removeFromParent();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					AppLog.logException(this, e1);
				}
			}
			else
			{
				AppLog.error(this, "传送师传送功能，数据为空");
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * 根据排行榜类型获取列表控件名
	 *
	 * @param type 排行榜类型
	 * @return 列表控件名，未知类型为 ttlt
	 */
	private static String getRankKey(String type)
	{
		// Each board type has its own list widget in bdui; for example marriage maps to malt.
		// updateBoard and the search code both use this to find where rows go.
		return "totalworth".equals(type) ? "ttlt"
				: "equipworth".equals(type) ? "eqlt"
						: "vehiworth".equals(type) ? "velt"
								: "level".equals(type) ? "lvlt"
										: "marriage".equals(type) ? "malt"
												: "activity".equals(type) ? "falt" : "ttlt";
	}

	/**
	 * 排行榜面板（bdui）事件
	 *
	 * bdit 切换排行榜，player/wife 查看玩家或帮派，sname/gname 名字输入，
	 * srank 排名输入，search 按排名或名字搜索。
	 */
	private boolean handleBoardEvent(Object eventObj, Object[] args)
	{
		Widget scene = ParkerGame.findScene("bdui");
		if (scene == null)
		{
			// Every board event needs the bdui panel open; otherwise false lets later handlers try
			// the event.
			return false;
		}
		// bdit switches boards. boardType is remembered for later row clicks and searches, and the
		// activity board is requested with the family category.
		if ("bdit".equals(eventObj))
		{
			String title = (String) args[0];
			if (!GameUtils.isEmptyString(title))
			{
				boardType = title;
				if (!"activity".equals(title))
				{
					sendBoardRequest(title, (String) null);
				}
				else
				{
					sendBoardRequest(title, "family");
				}
			}
			return true;
		}
		else if ("player".equals(eventObj))
		{
			ViewNode vad = (ViewNode) args[0];
			if (vad != null)
			{
				// On the activity board a row is a family, so the family info panel is opened if
				// needed and a family info request is sent. On the other boards a click queries
				// the avatar's info.
				if ("activity".equals(boardType))
				{
					String familyId = vad.getString("familyId");
					if (familyId != null)
					{
						if (ParkerGame.findScene("faminfo") == null)
						{
							ParkerGame.showScreen("faminfo", null);
						}
						try
						{
							ConnectionManager.getInstance().sendPacket(
									FamilyRequest.requestFamilyInfo(PlayerUnit.mainPlayer.getGId(), familyId));
						}
						catch (DataException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					String avatarId = vad.getString("avatarId");
					if (avatarId != null)
					{
						FriendManager.getInstance().queryAvatarInfo(avatarId);
					}
				}
			}
			return true;
		}
		else if ("wife".equals(eventObj))
		{
			ViewNode vad = (ViewNode) args[0];
			if (vad != null)
			{
				String wifeId = vad.getString("wifeId");
				if (wifeId != null)
				{
					FriendManager.getInstance().queryAvatarInfo(wifeId);
				}
			}
			return true;
		}
		// The remaining events use the panel's listener to show the search inputs.
		ViewNode listener = scene.getListener();
		if ("sname".equals(eventObj))
		{
			if (listener != null)
			{
				// sname refills the name box from the stored search name, or an empty string when
				// there is none. gname stores the typed name first and then does the same.
				listener.setValue("text", this.searchName == null ? "" : this.searchName);
			}
			return true;
		}
		else if ("gname".equals(eventObj))
		{
			this.searchName = (String) args[0];
			if (listener != null)
			{
				listener.setValue("text", this.searchName == null ? "" : this.searchName);
			}
			return true;
		}
		else if ("srank".equals(eventObj))
		{
			// Opens the number pad seeded with the stored rank, or 0 when no rank is stored.
			Strings.showNumberInput(GameUtils.isEmptyString(this.searchRank) ? 0 : Integer.parseInt(this.searchRank));
			return true;
		}
		else if (ParkerGame.findScene("szsr") != null
				&& ("numbt".equals(eventObj) || "clear".equals(eventObj) || "okbt".equals(eventObj)))
		{
			// the pad that srank opened: a key adds its digit, clear empties it, okbt (the number typed) sets the rank searched
			Widget pad = ParkerGame.findScene("szsr");
			if ("numbt".equals(eventObj))
				GameUtils.setLabelText(pad, "number",
						GameUtils.clampNumber(((TextLabel) pad.findByName("number")).getText(), (String) args[0], 1, 9999));
			else if ("clear".equals(eventObj))
				GameUtils.setLabelText(pad, "number", "");
			else
				setSearchRank((String) args[0]);
			return true;
		}
		else if ("search".equals(eventObj))
		{
			try
			{
				// A search needs a chosen board and either a rank or a name. The rank takes
				// priority when both are set.
				if ((!GameUtils.isEmptyString(this.searchRank) || !GameUtils.isEmptyString(this.searchName))
						&& this.boardType != null)
				{
					String rankTitle;
					int itemCount;
					JsonArray boardList;
					if (this.boardData != null)
					{
						boardList = (JsonArray) this.boardData.get(this.boardType);
						rankTitle = getRankTitle(this.boardType);
						if (boardList != null)
						{
							itemCount = boardList.size();
						}
						else
						{
							itemCount = 0;
						}
					}
					else
					{
						rankTitle = "";
						itemCount = 0;
						boardList = null;
					}
					FlowContainer list = (FlowContainer) scene.findByName(getRankKey(this.boardType));
					if (list != null)
					{
						list.clearChildren();
						// Searches run over the cached board array without a new request. If the
						// current type has no cache entry, nothing is added.
						JsonArray rlist = (JsonArray) this.boardCache.get(this.boardType);
						if (!GameUtils.isEmptyString(this.searchRank))
						{
							// Ranks are 1-based: rank 3 reads index 2. A rank beyond the list size
							// shows the not-found toast.
							int rank = Integer.parseInt(this.searchRank);
							if (rlist != null)
							{
								if (rlist.size() >= rank)
								{
									DataObject rs = rlist.getObject(rank - 1);
									if (rs != null)
									{
										AttributeMap row = new AttributeMap(this, this.boardType);
										row.loadInto(rs, row.getMap());
										ContainerCell cell = (ContainerCell) list.addNode(row);
										cell.setListener(row);
										bindRankChange(cell, rs.getInt(this.boardType + "Change"), row);
										if ((boardList != null) && (rank <= itemCount))
										{
											row.setValue("title", (Object) rankTitle);
										}
										if ("marriage".equals(this.boardType))
										{
											bindWifeName(cell, row);
										}
									}
								}
								else
								{
									Strings.showToast(Strings.get("STR_GWJWSB"));
								}
							}
						}
						else if (!GameUtils.isEmptyString(this.searchName) && (rlist != null))
						{
							int size = rlist.size();
							if (size > 0)
							{
								boolean found = false;
								for (int i = 0; i < size; i++)
								{
									DataObject rs = rlist.getObject(i);
									if (rs != null)
									{
										String name = rs.getString("name");
										String wife = null;
										if ("marriage".equals(this.boardType))
										{
											wife = rs.getString("wifeName");
										}
										// A name search stops at the first row whose name, or on
										// the marriage board whose partner name, equals the search
										// text exactly. If no row matches, the not-found toast is
										// shown.
										if (this.searchName.equals(name) || this.searchName.equals(wife))
										{
											AttributeMap row = new AttributeMap(this, this.boardType);
											row.loadInto(rs, row.getMap());
											ContainerCell cell = (ContainerCell) list.addNode(row);
											cell.setListener(row);
											bindRankChange(cell, rs.getInt(this.boardType + "Change"), row);
											if ((boardList != null) && (i < itemCount))
											{
												row.setValue("title", (Object) rankTitle);
											}
											if ("marriage".equals(this.boardType))
											{
												bindWifeName(cell, row);
											}
											found = true;
											break;
										}
									}
								}
								if (!found)
								{
									Strings.showToast(Strings.get("STR_GWJWSB"));
								}
							}
							else
							{
								Strings.showToast(Strings.get("STR_GWJWSB"));
							}
						}
					}
				}
			}
			catch (DataException e)
			{
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * 根据排行榜类型获取称号
	 *
	 * @param type 排行榜类型
	 * @return 称号文本，无称号时为空串
	 */
	private static String getRankTitle(String type)
	{
		// The activity board and unknown types have no title, so updateBoard writes an empty title
		// for them.
		return "totalworth".equals(type) ? Strings.get("STR_SDZS")
				: "equipworth".equals(type) ? Strings.get("STR_SDXZ")
						: "vehiworth".equals(type) ? Strings.get("STR_SDFL")
								: "level".equals(type) ? Strings.get("STR_SDSX")
										: "marriage".equals(type) ? Strings.get("STR_SXJL") : "";
	}

	/**
	 * 签到面板（sign）事件
	 *
	 * btnleft/btnright 翻周，btnsign 签到，btn2day~btn25day 领取累计签到奖励，
	 * btnaftersign 只拦截不处理。
	 */
	private boolean handleSignEvent(Object eventObj, Object[] args)
	{
		boolean handled = true;
		if (ParkerGame.findScene("sign") == null)
		{
			handled = false;
		}
		else if ("btnleft".equals(eventObj))
		{
			// Paging is clamped to 1 through maxWeek. From page 1, btnleft stays at 1; from
			// maxWeek, btnright stays at maxWeek. This keeps dayArr[weekPage - 1] in
			// refreshSignPanel in range.
			weekPage--;
			weekPage = weekPage <= 0 ? 1 : weekPage;
			refreshSignPanel(getSignPanel());
		}
		else if ("btnright".equals(eventObj))
		{
			weekPage++;
			weekPage = weekPage > maxWeek ? maxWeek : weekPage;
			refreshSignPanel(getSignPanel());
		}
		else
		{
			if (!"btnsign".equals(eventObj))
			{
				// Reward button i claims signKeys[i]. Example: if signKeys[1] is 5, signTotal is 6
				// and 5 is not in rewardIds, a getSignReward request with times 5 is sent. A
				// reward that is not yet available is consumed silently.
				String[] rewardButtons = { "btn2day", "btn5day", "btn10day", "btn17day", "btn25day" };
				for (int i = 0; i < rewardButtons.length; i++)
				{
					if (rewardButtons[i].equals(eventObj))
					{
						if (!isRewardClaimed(String.valueOf(signKeys[i])) && signKeys[i] <= signTotal)
						{
							try
							{
								ConnectionManager connection = ConnectionManager.getInstance();
								String userId = PlayerUnit.mainPlayer.getGId();
								int times = signKeys[i];
								DataObject params = new DataObject();
								params.put("times", times);
								connection.sendPacket(BaseRequest.buildRequest(userId, "getSignReward", params.toString()));
								return handled;
							}
							catch (Exception e)
							{
								AppLog.logException(this, e);
								return handled;
							}
						}
						return handled;
					}
				}
				// btnaftersign is consumed with no action; any other unmatched event returns
				// false.
				if (!"btnaftersign".equals(eventObj))
				{
					handled = false;
				}
				return handled;
			}
			GameEntity entity = (GameEntity) args[0];
			if (entity == null)
			{
				handled = false;
			}
			else
			{
				// Only state 3, stateCanSign, sends the sign request with an empty JSON body.
				// State 2 only logs a message.
				int state = entity.getInt2("signState");
				if (state == 3)
				{
					ConnectionManager.getInstance().sendPacket(
							BaseRequest.buildRequest(PlayerUnit.mainPlayer.getGId(), "sign", "{}"));
				}
				else if (state == 2)
				{
					AppLog.info(this, "暂时还不能补签！");
				}
			}
		}
		return handled;
	}

	/**
	 * 获取签到面板
	 *
	 * @return 签到面板，未打开时为 null
	 */
	public static Widget getSignPanel()
	{
		Widget panel = ParkerGame.findScene("sign");
		// Returns the found scene, or null when the sign panel is not open.
		return panel == null ? null : panel;
	}

	/**
	 * 首充面板（firstpay）事件：btnpay 去充值，btngetgifts 领取首充，btnitem0/btnothergift 查看物品
	 */
	private boolean handleFirstPay(Object eventObj, Object[] args)
	{
		boolean handled = false;
		if (ParkerGame.findScene("firstpay") != null)
		{
			if ("btnpay".equals(eventObj))
			{
				// btnpay posts an empty Message to the host activity's delegate handler.
				Strings.getActivity().delegate.sendMessage(new Message());
				handled = true;
			}
			else if ("btngetgifts".equals(eventObj))
			{
				try
				{
					// The claim needs firstGiftId. pickFirstGift fills it, and invoke calls
					// pickFirstGift before it opens this panel.
					if (!Utils.isNullOrEmpty(this.firstGiftId))
					{
						ConnectionManager.getInstance().sendPacket(
								GiftRequest.requestGiftCharge(PlayerUnit.mainPlayer.getGId(), this.firstGiftId));
					}
					else
					{
						AppLog.error(this, "error! 未获取到首充的gifId!");
					}
				}
				catch (Exception e1)
				{
					AppLog.logException(this, e1);
				}
				handled = true;
			}
			else if ("btnitem0".equals(eventObj) || "btnothergift".equals(eventObj))
			{
				GameEntity entity = (GameEntity) args[0];
				handleItemTemplate(entity);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * 判断累计签到奖励是否已领取
	 *
	 * @param rewardId 奖励对应的签到天数
	 */
	private boolean isRewardClaimed(String rewardId)
	{
		boolean con = false;
		if ((rewardIds != null) && (rewardIds.length > 0))
		{
			for (int i = 0; i < rewardIds.length; i++)
			{
				// Ids are compared as strings, so callers pass String.valueOf of the day count.
				if (rewardId.equals(rewardIds[i]))
				{
					return true;
				}
			}
			return con;
		}
		return con;
	}

	/**
	 * 节日奖励领取成功后更新状态和领取按钮
	 *
	 * @param rs 服务器数据
	 */
	public static void onContentUpdate(DataObject rs)
	{
		try
		{
			// Only replies for an id in contentIds count. On a match the flag is set, the main
			// gift button is hidden, and an open gqlq panel's get button is disabled and shows the
			// got text.
			if (rs != null && GameUtils.containsString(rs.getString("contentId"), contentIds))
			{
				rewardDone = true;
				RiskSceneController.getInstance().setGiftButton(false);
				Widget scene = ParkerGame.findScene("gqlq");
				if (scene != null)
				{
					PaddedWidget collect = (PaddedWidget) scene.findByName("get");
					if (collect != null)
					{
						collect.setEnabled(false);
						collect.setText(Strings.get("STR_GQ_GOT_INFO"));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 礼包链面板事件：btngift 查看物品，btnchbuy 弹出购买确认，buychainOk 购买
	 */
	private boolean handleGiftBuy(Object eventObj, Object[] args)
	{
		boolean handled = false;
		// Events count only while the panel for the current chain tier is open.
		if (getGiftPanel() != null)
		{
			if ("btngift".equals(eventObj))
			{
				GameEntity entity = (GameEntity) args[0];
				handleItemTemplate(entity);
				handled = true;
			}
			else if ("btnchbuy".equals(eventObj))
			{
				GameEntity entity = (GameEntity) args[0];
				if (entity != null)
				{
					try
					{
						String[] color = new String[] { "white", "green", "blue", "purple", "orange", "yellow" };
						String dlgName = Strings.get("STR_AUCTION_BUY0");
						String[] buttons = new String[] { Strings.get("STR_BUY"), Strings.get("STR_CANCEL") };
						String name = entity.getText("name");
						int price = entity.getInt2("superMoney");
						// Quality maps to a colour name at index quality - 2: quality 2 is white,
						// 4 is blue and 7 is yellow.
						String coloredName = GameUtils.buildXmlTag(name, color[entity.getInt2("quality") - 2]);
						String coloredPrice = GameUtils.buildXmlTag(String.valueOf(price), "yellow");
						// The dialog is bound to the entity. Its first button's action,
						// buychainOk, comes back through invoke and is handled below.
						entity.addChild(Strings.showDialog(dlgName,
								String.format(Strings.get("STR_CHAIN_BUY_REMIND"), coloredName, coloredPrice),
								buttons, new String[] { "buychainOk(this.datapd)", "buycl" }), true);
					}
					catch (Exception e1)
					{
						AppLog.logException(this, e1);
					}
				}
				handled = true;
			}
			else if ("buychainOk".equals(eventObj))
			{
				GameEntity entity = (GameEntity) args[0];
				if (entity != null)
				{
					try
					{
						String goodsId = entity.getText("goodsId");
						String id = entity.getText("itemTemplateId");
						// Buys one unit of the chosen goods from the chain shop template tied to
						// gift-1001.
						Packet packet = ShopRequest.requestBuyGoods(1, goodsId, PlayerUnit.mainPlayer.getGId(),
								"shopTemplate-127", id, "gift-1001");
						ConnectionManager.getInstance().sendPacket(packet);
					}
					catch (Exception e1)
					{
						AppLog.logException(this, e1);
					}
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * 判断充值或消费礼包是否已领取
	 *
	 * @param giftId 礼包ID
	 * @return 是否已领取
	 */
	private boolean isGiftClaimed(String giftId)
	{
		boolean isYet = false;
		if (!Utils.isNullOrEmpty(giftId))
		{
			try
			{
				if (this.chargeGifts != null)
				{
					// Checks the charge gifts first, then the consume gifts. An empty or null id
					// is never reported as claimed.
					for (int i = 0; i < chargeGifts.length; i++)
					{
						if (chargeGifts[i].getString("giftId").equals(giftId))
						{
							return true;
						}
					}
				}
				if (this.consumeGifts != null)
				{
					for (int i = 0; i < consumeGifts.length; i++)
					{
						if (consumeGifts[i].getString("giftId").equals(giftId))
						{
							return true;
						}
					}
					return isYet;
				}
			}
			catch (Exception e1)
			{
				AppLog.logException(this, e1);
			}
		}
		return isYet;
	}

	/**
	 * 从活动列表中查找节日活动，设置 contentReady 和 rewardDone
	 *
	 * @param rs 服务器数据
	 */
	public static void checkContentReward(DataObject rs)
	{
		// contentReady is cleared on every call and set again only when the list holds
		// contentIds[0]. rewardDone is only ever set to true here, once rewardTimes reaches
		// totalTimes; for example 1 of 1 sets it.
		contentReady = false;
		try
		{
			if (rs != null)
			{
				JsonArray contents = rs.getArray("contents");
				if (contents != null)
				{
					int size = contents.size();
					if (size > 0)
					{
						// The scan runs from the end of the list and stops at the first match it
						// meets.
						for (int i = size - 1; i >= 0; i--)
						{
							DataObject content = contents.getObject(i);
							if (content != null)
							{
								String contentId = content.getString("contentId");
								if (contentIds[0].equals(contentId))
								{
									contentReady = true;
									if (content.getInt("rewardTimes") >= content.getInt("totalTimes"))
									{
										rewardDone = true;
									}
									return;
								}
							}
						}
						return;
					}
				}
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * VIP礼包页（vp3）事件：btngetvipgt 领取礼包，showgift 查看物品
	 */
	private boolean handleVipGift(Object eventObj, Object[] args)
	{
		boolean handled;
		Widget scene = ParkerGame.findScene("vip");
		if ((scene != null) && ((ContainerCell) scene.findByName("vp3")).isSelected())
		{
			if ("btngetvipgt".equals(eventObj))
			{
				GameEntity entity = (GameEntity) args[0];
				if (entity != null)
				{
					String giftId = entity.getText("giftId");
					if (!Utils.isNullOrEmpty(giftId))
					{
						try
						{
							// gift-900002 is claimed with a getGiftConsume request; every other
							// gift goes through the charge gift request.
							if (giftId.equals("gift-900002"))
							{
								ConnectionManager connection = ConnectionManager.getInstance();
								String userId = PlayerUnit.mainPlayer.getGId();
								DataObject params = new DataObject();
								params.put("giftId", giftId);
								connection.sendPacket(BaseRequest.buildRequest(userId, "getGiftConsume", params.toString()));
							}
							else
							{
								ConnectionManager.getInstance().sendPacket(
										GiftRequest.requestGiftCharge(PlayerUnit.mainPlayer.getGId(), giftId));
							}
						}
						catch (Exception e)
						{
							AppLog.logException(this, e);
						}
					}
				}
				handled = true;
			}
			else if ("showgift".equals(eventObj))
			{
				GameEntity entity = (GameEntity) args[0];
				handleItemTemplate(entity);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * 节日领取面板（gqlq）事件：item 查看物品，get 领取节日奖励
	 */
	private static boolean handleGqlq(Object eventObj, Object[] args)
	{
		boolean handled = false;
		if (ParkerGame.findScene("gqlq") != null)
		{
			if ("item".equals(eventObj))
			{
				ViewNode vad = (ViewNode) args[0];
				if (vad != null)
				{
					// Uses the itemTpl set on each button's ViewNode; a button without one is
					// consumed with no action.
					String tpl = vad.getString("itemTpl");
					if (tpl != null)
					{
						CooldownArc.getInstance().showItemDetail(tpl);
					}
				}
				handled = true;
			}
			else if ("get".equals(eventObj))
			{
				// get asks for the final reward of contentIds[0], sent with the player id from the
				// scene controller.
				String sid = RiskSceneController.getInstance().getPlayerId();
				try
				{
					ConnectionManager connection = ConnectionManager.getInstance();
					String contentId = contentIds[0];
					DataObject params = new DataObject();
					params.put("contentId", contentId);
					connection.sendPacket(BaseRequest.buildRequest(sid, "getFinalActReward", params.toString()));
				}
				catch (DataException e1)
				{
					e1.printStackTrace();
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * 获取首充面板
	 *
	 * @return 首充面板，未打开时为 null
	 */
	public static Widget getFirstPayPanel()
	{
		Widget firstPay = ParkerGame.findScene("firstpay");
		// Returns the found scene, or null when the first-charge panel is not open.
		return firstPay == null ? null : firstPay;
	}

	/**
	 * 打开VIP面板并选中第一个页签
	 */
	public static void initVipPanel()
	{
		// Loads the vip screen, then makes vp1 the active tab by updating it and running its enter
		// script.
		Layer vip = ParkerGame.loadScreen("vip", null);
		ParkerGame.releaseScreen(vip);
		String[] tabName = new String[] { "vp1", "vp2", "vp3" };
		if (tabName.length > 0)
		{
			ContainerCell vip1 = (ContainerCell) vip.findByName(tabName[0]);
			if (vip1 != null)
			{
				vip1.update();
				vip1.runEnterScript();
			}
		}
	}

	/**
	 * 查找包含指定名字的排行榜
	 *
	 * @param name 名字
	 * @return 命中的排行榜序号（1 起）；名字为空时为 null
	 */
	public final Vector findMatches(String name)
	{
		if (!Utils.isNullOrEmpty(name))
		{
			Vector results = new Vector();
			String[] searchTypes = new String[] { "level", "vehiworth", "equipworth", "totalworth" };
			for (int i = 0; i < searchTypes.length; i++)
			{
				JsonArray data = (JsonArray) this.boardData.get(searchTypes[i]);
				if (data != null)
				{
					// Matching is a substring test on each board's serialised JSON, so text in any
					// field that contains the name counts. Results are positions in searchTypes
					// plus one: level 1, vehiworth 2, equipworth 3, totalworth 4.
					String strData = data.toString();
					if (!Utils.isNullOrEmpty(strData) && strData.indexOf(name) >= 0)
					{
						results.add(Integer.valueOf(i + 1));
					}
				}
			}
			return results;
		}
		return null;
	}

	/**
	 * 保存区服列表，换服面板已打开时同步列表项
	 *
	 * @param cached 区服数据
	 */
	public final void setRankData(JsonArray cached)
	{
		// A null or empty list leaves the stored servers unchanged.
		if ((cached != null) && (cached.size() != 0))
		{
			gameList.clear();
			try
			{
				for (int i = 0; i < cached.size(); i++)
				{
					DataObject d = cached.getObject(i);
					// Entries already present, by DataObject equality, are skipped while copying.
					if (!gameList.contains(d))
					{
						gameList.add(d);
					}
				}
			}
			catch (Exception e1)
			{
				AppLog.logException(this, e1);
				e1.printStackTrace();
			}
			Widget scene = ParkerGame.findScene("gamechg");
			if (scene != null)
			{
				// With the change panel open, each existing row is refreshed from the entry with
				// the same gameId, and that entry is removed from the map. Entries left over
				// become new rows. Example: rows for games 1 and 2 with new data for 2 and 3
				// refresh row 2 and add row 3; row 1 stays as it is.
				Hashtable existMap = new Hashtable();
				try
				{
					for (int i = 0; i < gameList.size(); i++)
					{
						DataObject gameIdInfo = (DataObject) gameList.get(i);
						existMap.put(gameIdInfo.getInt("gameId"), gameIdInfo);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppLog.logException(this, e);
				}
				FlowContainer gameIdList = (FlowContainer) scene.findByName("gmlst");
				for (Widget member = gameIdList.firstActiveChild(); member != null; member = member.next)
				{
					GameIdField target = (GameIdField) member.getListener();
					if (target != null)
					{
						int gameId = target.getInt2("gameId");
						DataObject gameIdInfo = (DataObject) existMap.get(gameId);
						if (gameIdInfo != null)
						{
							target.loadFrom(gameIdInfo);
							// The key is removed as an Integer, the same boxed type that put used.
							existMap.remove(Integer.valueOf(gameId));
						}
					}
				}
				if (existMap.size() > 0)
				{
					Enumeration existKeys = existMap.keys();
					while (existKeys.hasMoreElements())
					{
						DataObject gameIdInfo =
								(DataObject) existMap.get(((Integer) existKeys.nextElement()).intValue());
						if (gameIdInfo != null)
						{
							GameIdField dial = new GameIdField();
							dial.loadInto(gameIdInfo, dial.getMap());
							gameIdList.addNode(dial);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * 保存各类排行榜的称号数据
	 *
	 * @param data 按排行榜类型分组的数据
	 */
	public final void applyBoardData(DataObject data)
	{
		Hashtable boardData = this.boardData;
		try
		{
			if ((boardData != null) && (data != null))
			{
				Iterator keys = data.keys();
				while (keys.hasNext())
				{
					// Each key of the reply is a board type mapped to its title list. Types in the
					// reply replace their old lists, and the other types keep theirs.
					String key = (String) keys.next();
					JsonArray list = data.getArray(key);
					this.boardData.put(key, list);
				}
				return;
			}
		}
		catch (Exception e)
		{
			AppLog.logException(this, e);
		}
	}

	/**
	 * 刷新签到面板：累计奖励标记、翻页按钮、当前周的日期格子和月份图片
	 *
	 * @param panel 签到面板
	 */
	public final void refreshSignPanel(Widget panel)
	{
		if (panel != null)
		{
			loadSignDict();
			FlowContainer dayList = (FlowContainer) panel.findByName("daylist");
			TextLabel allSign = (TextLabel) panel.findByName("allsign");
			PaddedWidget left = (PaddedWidget) panel.findByName("left");
			PaddedWidget right = (PaddedWidget) panel.findByName("right");
			Widget remnd2 = panel.findByName("remnd2");
			Widget remnd5 = panel.findByName("remnd5");
			Widget remnd10 = panel.findByName("remnd10");
			Widget remnd17 = panel.findByName("remnd17");
			Widget remnd25 = panel.findByName("remnd25");
			Widget recved2 = panel.findByName("recved2");
			Widget recved5 = panel.findByName("recved5");
			Widget recved10 = panel.findByName("recved10");
			Widget recved17 = panel.findByName("recved17");
			Widget recved25 = panel.findByName("recved25");
			// All reward marks start hidden so each redraw shows only the current state.
			recved2.setVisible(false);
			recved5.setVisible(false);
			recved10.setVisible(false);
			recved17.setVisible(false);
			recved25.setVisible(false);
			remnd2.setVisible(false);
			remnd5.setVisible(false);
			remnd10.setVisible(false);
			remnd17.setVisible(false);
			remnd25.setVisible(false);
			Widget[] receivedMarks = new Widget[] { recved2, recved5, recved10, recved17, recved25 };
			Widget[] remindMarks = new Widget[] { remnd2, remnd5, remnd10, remnd17, remnd25 };
			// signKeys is indexed in step with the five mark widgets. A claimed reward shows its
			// received mark; otherwise, once signTotal reaches the key, the reminder shows.
			// Example: keys {2, 5, 10, 17, 25}, total 6 and claimed {2} give a received mark at 2,
			// a reminder at 5 and nothing at 10 to 25.
			for (int i = 0; i < signKeys.length; i++)
			{
				if (isRewardClaimed(String.valueOf(signKeys[i])))
				{
					receivedMarks[i].setVisible(true);
				}
				else if (signTotal >= signKeys[i])
				{
					remindMarks[i].setVisible(true);
				}
			}
			int today = calendar.get(Calendar.DAY_OF_MONTH);
			// lastDay comes from the month alone. firstDay is the weekday helper's value for this
			// calendar and sets the column of day 1.
			int lastDay = GameUtils.getMonthMaxDay(calendar.get(Calendar.MONTH));
			int firstDay = GameUtils.getFirstWeekday(calendar);
			allSign.setText(String.format(Strings.get("STR_TOTAL_SIGN"),
					GameUtils.buildXmlTag(String.valueOf(this.signTotal), "green")));
			if (weekPage <= 1)
			{
				left.setVisible(false);
			}
			else
			{
				left.setVisible(true);
			}
			if (weekPage >= maxWeek)
			{
				right.setVisible(false);
			}
			else
			{
				right.setVisible(true);
			}
			// 每周一行，第一行从本月第一天的星期开始
			int[][] dayArr = new int[maxWeek][7];
			int count = 1;
			for (int i = 0; i < dayArr.length; i++)
			{
				// Row 0 starts at column firstDay - 1. With firstDay 3, the first two cells stay 0
				// (blank) and day 1 lands in column 2. Filling stops once count reaches lastDay,
				// and later cells in that row stay 0.
				for (int j = (i == 0) ? (firstDay - 1) : 0; j < dayArr[i].length; j++)
				{
					dayArr[i][j] = count;
					if (count >= lastDay)
					{
						break;
					}
					count++;
				}
			}
			int[] weekDayArr = dayArr[weekPage - 1];
			if (dayList != null)
			{
				// The first refresh creates one cell for each of the seven columns. Later
				// refreshes rebind the existing cells in order, so there must be no more cells
				// than weekDayArr has entries.
				Widget dayRow = dayList.firstActiveChild();
				if (dayRow == null)
				{
					for (int i = 0; i < weekDayArr.length; i++)
					{
						GameEntity pd = new GameEntity();
						if (weekDayArr[i] > 0)
						{
							pd.setProperty("day", weekDayArr[i]);
						}
						else
						{
							pd.setProperty("day", " ");
						}
						// A blank cell shows a space as its day text, but 0 is passed on, which
						// keeps it in the missed state.
						updateSignButtons(dayList.addNode(pd), weekDayArr[i], today, i);
					}
				}
				else
				{
					int count2 = 0;
					while (dayRow != null)
					{
						GameEntity pd = new GameEntity();
						if (weekDayArr[count2] > 0)
						{
							pd.setProperty("day", weekDayArr[count2]);
						}
						else
						{
							pd.setProperty("day", " ");
						}
						pd.addChild(dayRow, true);
						updateSignButtons(dayRow, weekDayArr[count2], today, count2);
						dayRow = dayRow.next;
						count2++;
					}
				}
			}
			Widget img15 = panel.findByName("img15");
			Widget img22 = panel.findByName("img22");
			Widget img17 = panel.findByName("img17");
			Widget img25 = panel.findByName("img25");
			// February shows the img15 and img22 pair, and every other month shows img17 and
			// img25, matching the two sign dictionaries.
			if (month == 1)
			{
				img15.setVisible(true);
				img22.setVisible(true);
				img17.setVisible(false);
				img25.setVisible(false);
				return;
			}
			img15.setVisible(false);
			img22.setVisible(false);
			img17.setVisible(true);
			img25.setVisible(true);
			return;
		}
	}

	/**
	 * 缓存排行榜数据并刷新面板
	 *
	 * @param type 排行榜类型
	 * @param cached 排行榜数据
	 */
	public final void cacheBoard(String type, JsonArray cached)
	{
		// A type that is already cached is ignored, so a repeated reply neither overwrites nor
		// redraws until resetCacheIfStale clears it.
		if ((this.boardCache != null) && (!this.boardCache.containsKey(type)))
		{
			this.boardCache.put(type, cached);
			updateBoard(type, cached);
		}
	}

	/**
	 * 打开传送面板并填充传送点
	 *
	 * @param npcId 传送师 NPC ID
	 * @param data 传送数据
	 */
	public final void setTeleporters(String npcId, DataObject data)
	{
		// Opens the teleport panel only when it is not already open. Each destination row carries
		// the teleporter and NPC ids that handleTeleport sends back.
		if (!Utils.isNullOrEmpty(npcId) && data != null && ParkerGame.findScene("teleopen") == null)
		{
			try
			{
				String teleporterId = data.getString("teleporterId");
				JsonArray teleporters = data.getArray("data");
				Layer panel = ParkerGame.loadScreen("teleopen", null);
				FlowContainer teleList = (FlowContainer) panel.findByName("teleList");
				for (int i = 0; i < teleporters.size(); i++)
				{
					DataObject teleInfo = teleporters.getObject(i);
					CostField teleItem = new CostField(this);
					teleItem.loadInto(teleInfo, teleItem.getMap());
					teleItem.setProperty("teleporterId", teleporterId);
					teleItem.setProperty("npcGId", npcId);
					teleList.addNode(teleItem);
				}
				// The screen is released only after the list is filled, the same load, fill,
				// release order used for the other panels.
				ParkerGame.releaseScreen(panel);
				return;
			}
			catch (Exception dd)
			{
				dd.printStackTrace();
				AppLog.logException(this, dd);
			}
		}
	}

	/**
	 * 超过 30 分钟或强制时清空排行榜缓存
	 *
	 * @param force 是否强制清空
	 */
	public final void resetCacheIfStale(boolean force)
	{
		long now = System.currentTimeMillis();
		// 1800000 ms is 30 minutes. Both caches are cleared together and the stamp is reset, so
		// the next board request goes back to the server.
		if (((now - this.lastRefreshTime) > 1800000L) || (force))
		{
			if (this.boardCache == null)
			{
				this.boardCache = new Hashtable();
			}
			this.boardCache.clear();
			if (this.boardData == null)
			{
				this.boardData = new Hashtable();
			}
			this.boardData.clear();
			this.lastRefreshTime = now;
		}
	}

	@Override
	public final boolean execute(int actionId)
	{
		// Scheduled jobs do no work in this method; it always returns false.
		return false;
	}

	/**
	 * 处理各活动面板的按钮事件
	 *
	 * @param eventObj 事件标识
	 * @param args 事件参数
	 * @return 是否已处理
	 */
	@Override
	public final boolean invoke(Object eventObj, Object[] args)
	{
		boolean handled;
		// Handlers are tried in a fixed order, and the first one that returns true stops the
		// chain. An event name used by more than one open panel goes to the earlier handler; for
		// example item reaches gqlq before gqdg.
		if (handleTeleport(eventObj, args))
		{
			handled = true;
		}
		else if (handleBoardEvent(eventObj, args))
		{
			handled = true;
		}
		else if (handleServerChange(eventObj, args))
		{
			handled = true;
		}
		else if (handleSignEvent(eventObj, args))
		{
			handled = true;
		}
		else if (handleFirstPay(eventObj, args))
		{
			handled = true;
		}
		else if (handleGiftBuy(eventObj, args))
		{
			handled = true;
		}
		else if ("bdui".equals(eventObj)) // the HUD's rankings button
		{
			openBoard();
			handled = true;
		}
		else if ("firstpay".equals(eventObj)) // the HUD's first charge button
		{
			// pickFirstGift runs first so the first-charge panel can find its gift id.
			pickFirstGift();
			requestFirstPay();
			handled = true;
		}
		else if ("giftchain".equals(eventObj)) // the HUD's gift chain button (giftChainPanel)
		{
			requestChainGoods();
			handled = true;
		}
		else if ("signbn".equals(eventObj)) // the HUD's sign-in button
		{
			// The panel is drawn from the stored sign data, and then the sign info request is
			// sent.
			initSignPanel();
			ConnectionManager.getInstance().sendPacket(GiftRequest.requestSignInfo(PlayerUnit.mainPlayer.getGId()));
			handled = true;
		}
		else if ("vip".equals(eventObj)) // the HUD's VIP button (vipbtn)
		{
			pickFirstGift();
			initVipPanel();
			ConnectionManager.getInstance().sendPacket(GiftRequest.requestGiftChargeConsume(PlayerUnit.mainPlayer.getGId()));
			handled = true;
		}
		else
		{
			boolean vipHandled;
			if (ParkerGame.findScene("vip") != null)
			{
				if ("btnvp1".equals(eventObj))
				{
					Widget scene = ParkerGame.findScene("vip");
					if ((scene != null) && ((ContainerCell) scene.findByName("vp1")).isSelected())
					{
						Widget vip1 = scene.findByName("vip1");
						FlowContainer rewardList = (FlowContainer) vip1.findByName("viprewd");
						new VipEntity().addChild(vip1, true);
						int vipLevel = VipEntity.getNextVipLevel();
						// The reward list shows the gift for the next VIP level, at index level -
						// 1; a next level of 1 reads the first entry.
						String giftId = VIP_GIFT_IDS[vipLevel - 1];
						String itemTemplateId = null;
						if (rewardList != null)
						{
							rewardList.clearChildren();
							try
							{
								DataObject template = GearManager.getInstance().getEquip(giftId);
								if (template != null)
								{
									JsonArray bonusList = template.getArray("bonus");
									if (bonusList != null)
									{
										for (int i = 0; i < bonusList.size(); i++)
										{
											DataObject bonus = bonusList.getObject(i);
											if (bonus != null)
											{
												// A bonus with no class applies to everyone.
												// Otherwise the first bonus whose class matches the
												// player's class is used.
												if (!bonus.has("class"))
												{
													itemTemplateId = bonus.getString("itemId");
													break;
												}
												if (bonus.getString("class").equals(PlayerUnit.mainPlayer.getClassName()))
												{
													itemTemplateId = bonus.getString("itemId");
													break;
												}
											}
										}
									}
								}
								Vector rewardFor = new Vector();
								DataObject skillTemplate =
										GearManager.getInstance().getSkillSpellTable().getRecord(itemTemplateId);
								if (skillTemplate != null)
								{
									JsonArray lootList = skillTemplate.getArray("lootList");
									if (lootList != null)
									{
										for (int i = 0; i < lootList.size(); i++)
										{
											// The item's loot list entries become reward rows with
											// an icon, a max_count label and a quality frame. Gear
											// creator items take their creator's quality.
											rewardFor.addElement(lootList.get(i));
										}
									}
								}
								for (int i = 0; i < rewardFor.size(); i++)
								{
									DataObject itemEntry = (DataObject) rewardFor.elementAt(i);
									GameEntity bd = new GameEntity();
									bd.loadInto(itemEntry, bd.getMap());
									Widget skillEntry = rewardList.addNode(bd);
									TiledImage skillIcon = (TiledImage) skillEntry.findByName("icon");
									if (skillIcon != null)
									{
										String itemId = itemEntry.getString("itemTemplateId");
										DataObject itemTemplate =
												GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
										String icon = GearManager.getInstance().resolveIcon(itemTemplate);
										skillIcon.setImageSuffix("icon/item.tdpk");
										skillIcon.setImagePath(icon);
										((TextLabel) skillEntry.findByName("cout")).setText(String.valueOf(itemEntry
												.getInt("max_count")));
										int quality = itemTemplate.getInt("quality");
										if (itemTemplate.getString("type").equals("gearcreator"))
										{
											DataObject creator = itemTemplate.getObject("gearCreatorTemplate");
											if (creator != null)
											{
												quality = creator.getInt("quality");
											}
										}
										// A bound value of 1 draws the bound form of the frame.
										boolean bind = itemEntry.getInt("bound") == 1;
										CooldownArc.getInstance().applyRectFrame(quality, bind, skillEntry, "lock");
									}
								}
							}
							catch (Exception e1)
							{
								AppLog.logException(this, e1);
							}
						}
					}
					vipHandled = true;
				}
				else if ("btnmypri".equals(eventObj))
				{
					refreshVipPanel();
					vipHandled = true;
				}
				else if ("btnrwd".equals(eventObj))
				{
					showVipRewards();
					vipHandled = true;
				}
				else
				{
					vipHandled = false;
				}
			}
			else
			{
				vipHandled = false;
			}
			if (vipHandled)
			{
				handled = true;
			}
			else
			{
				// Events on the vp1 tab: btnCharge posts the same charge message as the
				// first-charge panel, and btnviprwd shows an item's details.
				Widget scene = ParkerGame.findScene("vip");
				boolean vip1Handled;
				if ((scene != null) && ((ContainerCell) scene.findByName("vp1")).isSelected())
				{
					if ("btnCharge".equals(eventObj))
					{
						Strings.getActivity().delegate.sendMessage(new Message());
						vip1Handled = true;
					}
					else if ("btnviprwd".equals(eventObj))
					{
						GameEntity entity = (GameEntity) args[0];
						handleItemTemplate(entity);
						vip1Handled = true;
					}
					else
					{
						vip1Handled = false;
					}
				}
				else
				{
					vip1Handled = false;
				}
				if (vip1Handled)
				{
					handled = true;
				}
				else if (handleVipButton(eventObj))
				{
					handled = true;
				}
				else if (handleVipGift(eventObj, args))
				{
					handled = true;
				}
				else
				{
					boolean festivalHandled;
					if (ParkerGame.findScene("gqhd") != null)
					{
						// mrllb shows the already-got toast once rewardDone is set; otherwise it
						// sends the player toward a fixed NPC.
						if ("mrllb".equals(eventObj))
						{
							if (rewardDone)
							{
								Strings.showToast(Strings.get("STR_FESTIVAL_GOT"));
							}
							else
							{
								GameUtils.requestObjectOrTeleport("GameNpc-000301-038", false);
							}
							festivalHandled = true;
						}
						else if ("qcwk".equals(eventObj))
						{
							refreshItemButtons();
							festivalHandled = true;
						}
						else if ("xsnyh".equals(eventObj))
						{
							RiskSceneController.getInstance().openShop();
							festivalHandled = true;
						}
						else
						{
							festivalHandled = false;
						}
					}
					else
					{
						festivalHandled = false;
					}
					if (festivalHandled)
					{
						handled = true;
					}
					else if (handleGqlq(eventObj, args))
					{
						handled = true;
					}
					else
					{
						boolean itemHandled;
						if (ParkerGame.findScene("gqdg") != null)
						{
							if ("item".equals(eventObj))
							{
								ViewNode vad = (ViewNode) args[0];
								if (vad != null)
								{
									String tpl = vad.getString("itemTpl");
									if (tpl != null)
									{
										CooldownArc.getInstance().showItemDetail(tpl);
									}
								}
								itemHandled = true;
							}
							else if ("ljtz".equals(eventObj))
							{
								// ljtz and tele pass the target from args[0]; they differ only in
								// the boolean flag given to requestObjectOrTeleport.
								GameUtils.requestObjectOrTeleport((String) args[0], false);
								itemHandled = true;
							}
							else if ("tele".equals(eventObj))
							{
								GameUtils.requestObjectOrTeleport((String) args[0], true);
								itemHandled = true;
							}
							else
							{
								itemHandled = false;
							}
						}
						else
						{
							itemHandled = false;
						}
						// The family info panel is the last handler tried.
						handled = itemHandled ? true : handleFamilyInfo(eventObj);
					}
				}
			}
		}
		return handled;
	}

	/**
	 * 清空玩家相关的活动数据
	 */
	public final void reset()
	{
		// Clears the per-player activity data. Board caches, notices and firstGiftId are kept, and
		// both entry animation switches go back to on.
		if (this.gameList != null)
		{
			this.gameList.clear();
		}
		this.signDays = null;
		this.signTotal = 0;
		this.rewardIds = null;
		this.calendar = null;
		this.chargeGifts = null;
		this.consumeGifts = null;
		this.consumeAccu = 0;
		this.firstPayAniOn = true;
		this.giftInfo = null;
		this.vipAniOn = true;
		this.chainLoading = false;
		this.chainList = null;
	}

	/**
	 * 定时任务移除时清空对应的公告队列
	 *
	 * @param actionId 4101 为滚动公告，4102 为电视公告
	 */
	@Override
	public final void onRemoved(int actionId)
	{
		// Removing a notice job discards the current notice and everything still queued for it.
		switch (actionId)
		{
			case 4101:
				this.curNotice = null;
				if (this.noticeQueue != null)
				{
					this.noticeQueue.clear();
				}
				break;
			case 4102:
				this.curTvNotice = null;
				if (this.tvNoticeQueue != null)
				{
					this.tvNoticeQueue.clear();
				}
				break;
			default:
				break;
		}
	}

	// Stores the goods list that bindChainPanel reads; no panel is redrawn here.
	public final void setChainList(JsonArray chainList)
	{
		this.chainList = chainList;
	}

	/**
	 * 接收服务器公告
	 *
	 * R/RS 类型启动滚动公告；TV 类型按 noticeType 放入滚动公告队列（23/36/41/52）
	 * 或电视公告队列，并在没有对应任务时启动。
	 *
	 * @param rs 公告数据
	 */
	public final void onNoticeMessage(DataObject rs)
	{
		// The queues and the notice background are created on first use.
		if (this.noticeQueue == null)
		{
			this.noticeQueue = new Vector();
		}
		if (this.tvNoticeQueue == null)
		{
			this.tvNoticeQueue = new Vector();
		}
		if (this.noticeMovie == null)
		{
			this.noticeMovie = ResourceCache.instance.getPackRegion("ui_ggsd", UiLoader.resourcePath);
		}
		// Layout is measured once, while msgHeight0 is still 0. msgX centres the area: an 800 px
		// screen and a 500 px msg0 give 150.
		if (this.msgHeight0 == 0)
		{
			Screen riskScene = RiskSceneController.getInstance().getMainView();
			if (riskScene != null)
			{
				Widget msg0 = riskScene.findByName("msg0");
				if (msg0 != null)
				{
					this.msgHeight0 = msg0.getAbsoluteY();
					this.msgWidth = msg0.getWidth();
					this.msgX = (ParkerGame.getInstance().getScreenWidth() - this.msgWidth) >> 1;
				}
				Widget msg1 = riskScene.findByName("msg1");
				if (msg1 != null)
				{
					this.msgHeight1 = msg1.getAbsoluteY();
				}
			}
		}
		if (rs != null)
		{
			try
			{
				String type = rs.getString("type");
				if ("R".equals(type) || ("RS".equals(type)))
				{
					if (rs.has("sFrom"))
					{
						rs.getInt("sFrom");
					}
					int repeatCount = rs.getInt("repeatCount");
					String msg = rs.getString("msg");
					// A notice with a repeatCount of 0 or less, or with no text, is dropped.
					if (repeatCount > 0 && msg != null)
					{
						Vector noticeItems = new Vector();
						noticeItems.add(new Sprite(msg, Color.YELLOW, 0));
						this.noticeQueue.add(noticeItems);
						// A new loop starts only when no 4101 job exists: the head is taken, the
						// job is scheduled and a banner is posted. While a job exists, new notices
						// only wait in the queue.
						if (!TaskWorker.instance.hasJob(this, 4101))
						{
							showNextNotice();
							TaskWorker.instance.scheduleDelayedInterval(this, 4101, 0L, 50L);
							postNoticeTask();
						}
					}
				}
				if ("TV".equals(type))
				{
					Navigator.getInstance();
					Vector vec = Navigator.buildNoticeItems(rs);
					if (vec.size() > 0 && rs.has("noticeType"))
					{
						switch (rs.getInt("noticeType"))
						{
							// TV notices of types 23, 36, 41 and 52 join the scrolling queue;
							// every other type goes to the TV queue.
							case 23:
							case 36:
							case 41:
							case 52:
								this.noticeQueue.add(vec);
								if (!TaskWorker.instance.hasJob(this, 4101))
								{
									showNextNotice();
									TaskWorker.instance.scheduleDelayedInterval(this, 4101, 0L, 50L);
									postNoticeTask();
								}
								break;
							default:
								this.tvNoticeQueue.add(vec);
								if (!TaskWorker.instance.hasJob(this, 4102))
								{
									showNextTvNotice();
									TaskWorker.instance.scheduleWithRepeat(this, 4102, 1000000L, 1);
									// The ticker scene is posted only if a notice was actually
									// taken from the queue.
									if (this.curTvNotice != null)
									{
										Screen layout = UiLoader.getCurrentScreen();
										Renderable scene = new TickerScene(this);
										scene.reset();
										layout.addTask(scene);
									}
								}
								break;
						}
					}
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 填充首充面板：首充礼包物品、其他物品，以及领取按钮是否可用
	 *
	 * @param giftNode 首充面板
	 */
	public final void bindGiftPanel(Widget giftNode)
	{
		if (giftNode != null)
		{
			PaddedWidget payGiftButton = (PaddedWidget) giftNode.findByName("paygift");
			PaddedWidget firstGiftButton = (PaddedWidget) giftNode.findByName("item0");
			FlowContainer rewardList = (FlowContainer) giftNode.findByName("othergift");
			try
			{
				DataObject giftDetails = GearManager.getInstance().getEquip(this.firstGiftId);
				JsonArray bonusList;
				String itemId;
				if (giftDetails != null && (bonusList = giftDetails.getArray("bonus")) != null)
				{
					itemId = null;
					for (int i = 0; i < bonusList.size(); i++)
					{
						DataObject bonus = bonusList.getObject(i);
						// The last bonus matching the player's class wins, since the loop does not
						// stop on a match. Unlike the vp1 path, a bonus without a class is not
						// taken.
						if (bonus != null && bonus.getString("class").equals(PlayerUnit.mainPlayer.getClassName()))
						{
							itemId = bonus.getString("itemId");
						}
					}
				}
				else
				{
					itemId = null;
				}
				DataObject skillTemplate = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
				JsonArray lootList;
				DataObject[] loot;
				if (skillTemplate != null && (lootList = skillTemplate.getArray("lootList")) != null)
				{
					loot = new DataObject[lootList.size()];
					for (int i = 0; i < lootList.size(); i++)
					{
						loot[i] = lootList.getObject(i);
					}
				}
				else
				{
					loot = null;
				}
				// The first loot entry fills the item0 button. Entries from index 1 onward become
				// rows in othergift, which is cleared only when there are such entries.
				if ((loot != null) && (loot.length > 0))
				{
					GameEntity data = new GameEntity();
					TextLabel count = (TextLabel) firstGiftButton.findByName("cout");
					TiledImage skillIcon = (TiledImage) firstGiftButton.findByName("icon");
					if (skillIcon != null)
					{
						data.loadInto(loot[0], data.getMap());
						data.addChild(firstGiftButton, true);
						String itemId2 = loot[0].getString("itemTemplateId");
						String icon = GearManager.getInstance().resolveIcon(
								GearManager.getInstance().getSkillSpellTable().getRecord(itemId2));
						skillIcon.setImageSuffix("icon/item.tdpk");
						skillIcon.setImagePath(icon);
						count.setText(String.valueOf(loot[0].getInt("max_count")));
						DataObject itemTemplate = GearManager.getInstance().getSkillSpellTable().getRecord(itemId2);
						int quality = itemTemplate.getInt("quality");
						if (itemTemplate.getString("type").equals("gearcreator"))
						{
							DataObject creator = itemTemplate.getObject("gearCreatorTemplate");
							if (creator != null)
							{
								quality = creator.getInt("quality");
							}
						}
						boolean bind = loot[0].getInt("bound") == 1;
						CooldownArc.getInstance().applyRectFrame(quality, bind, firstGiftButton, "lock");
					}
					if (loot.length > 1)
					{
						rewardList.clearChildren();
						for (int i = 1; i < loot.length; i++)
						{
							GameEntity attr = new GameEntity();
							attr.loadInto(loot[i], attr.getMap());
							Widget skillEntry = rewardList.addNode(attr);
							TiledImage entryIcon = (TiledImage) skillEntry.findByName("icon");
							if (entryIcon != null)
							{
								String itemId2 = loot[i].getString("itemTemplateId");
								String icon = GearManager.getInstance().resolveIcon(
										GearManager.getInstance().getSkillSpellTable().getRecord(itemId2));
								entryIcon.setImageSuffix("icon/item.tdpk");
								entryIcon.setImagePath(icon);
								((TextLabel) skillEntry.findByName("cout")).setText(String.valueOf(loot[i]
										.getInt("max_count")));
								DataObject itemTemplate =
										GearManager.getInstance().getSkillSpellTable().getRecord(itemId2);
								int quality = itemTemplate.getInt("quality");
								if (itemTemplate.getString("type").equals("gearcreator"))
								{
									DataObject creator = itemTemplate.getObject("gearCreatorTemplate");
									if (creator != null)
									{
										quality = creator.getInt("quality");
									}
								}
								boolean bind = loot[i].getInt("bound") == 1;
								CooldownArc.getInstance().applyRectFrame(quality, bind, skillEntry, "lock");
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
			// 已有累计充值且首充礼包未领取时可领取
			boolean canGet;
			if (PlayerUnit.mainPlayer.getInt("superMoneyAccu") > 0)
			{
				canGet = true;
			}
			else
			{
				canGet = false;
			}
			if (canGet && this.chargeGifts != null && this.chargeGifts.length > 0)
			{
				for (int i = 0; i < this.chargeGifts.length; i++)
				{
					try
					{
						String giftId = this.chargeGifts[i].getString("giftId");
						if (!Utils.isNullOrEmpty(giftId) && giftId.equals(this.firstGiftId))
						{
							canGet = false;
						}
					}
					catch (Exception e)
					{
						AppLog.logException(this, e);
					}
				}
			}
			if (payGiftButton != null)
			{
				payGiftButton.setEnabled(canGet);
			}
		}
	}

	/**
	 * 设置搜索排名
	 *
	 * @param sRk 搜索排名
	 */
	public final void setSearchRank(String sRk)
	{
		Widget scene = ParkerGame.findScene("bdui");
		if (scene != null)
		{
			// The rank is stored only while the board panel is open. A null rank is stored but not
			// shown.
			this.searchRank = sRk;
			ViewNode vad = scene.getListener();
			if (vad != null && this.searchRank != null)
			{
				vad.setValue("count", this.searchRank);
			}
		}
	}

	/**
	 * 打开换服面板并填充区服列表
	 */
	public final void syncGameList()
	{
		if (ParkerGame.findScene("gamechg") == null)
		{
			// Builds the rows from gameList only when the panel is being opened; setRankData
			// updates an open panel instead.
			Widget scene = ParkerGame.loadGroup("gamechg", null);
			FlowContainer gameIdList = (FlowContainer) scene.findByName("gmlst");
			gameIdList.clearChildren();
			for (int i = 0; i < this.gameList.size(); i++)
			{
				DataObject gameIdInfo = (DataObject) this.gameList.get(i);
				GameIdField dial = new GameIdField();
				dial.loadInto(gameIdInfo, dial.getMap());
				gameIdList.addNode(dial);
			}
			ParkerGame.releaseActor(scene);
			return;
		}
	}

	/**
	 * 保存签到数据：已签日期、已领累计奖励、累计签到天数
	 *
	 * @param rs 服务器数据
	 */
	public final void loadSignData(DataObject rs)
	{
		if (rs != null)
		{
			try
			{
				// Empty arrays leave the previous signDays or rewardIds in place, and reset is
				// what clears them. total replaces signTotal whenever it can be read.
				JsonArray sign = rs.getArray("sign");
				if ((sign != null) && (sign.size() > 0))
				{
					this.signDays = new int[sign.size()];
					for (int i = 0; i < sign.size(); i++)
					{
						this.signDays[i] = sign.getInt(i);
					}
				}
				JsonArray reward = rs.getArray("reward");
				if ((reward != null) && (reward.size() > 0))
				{
					this.rewardIds = new String[reward.size()];
					for (int i = 0; i < reward.size(); i++)
					{
						this.rewardIds[i] = reward.getString(i);
					}
				}
				this.signTotal = rs.getInt("total");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 填充礼包链面板：当前档位对应的商品和其中的物品
	 *
	 * @param chainPanel 礼包链面板
	 */
	public final void bindChainPanel(Widget chainPanel)
	{
		DataObject goodsInfo = null;
		if ((chainPanel != null) && (this.chainList != null) && (this.chainList.size() != 0))
		{
			FlowContainer chainlLst = (FlowContainer) chainPanel.findByName("chainlLst");
			PaddedWidget buyButton = (PaddedWidget) chainPanel.findByName("buyButton");
			try
			{
				DataObject giftDetails = GearManager.getInstance().getTitle("gift-1001");
				String targetGoodsId;
				if (giftDetails != null)
				{
					// The current tier picks rewardList[giftId]. Its last bonus with no class, or
					// with the player's class, gives the target goods id.
					JsonArray bonusList = giftDetails.getArray("rewardList").getObject(getGiftId()).getArray("bonus");
					targetGoodsId = null;
					for (int i = 0; i < bonusList.size(); i++)
					{
						DataObject bonus = bonusList.getObject(i);
						if (!bonus.has("class") || bonus.getString("class").equals(PlayerUnit.mainPlayer.getClassName()))
						{
							targetGoodsId = bonus.getString("goodsId");
						}
					}
				}
				else
				{
					targetGoodsId = null;
				}
				String goods = null;
				// If no goods match, goodsInfo and goods end up as the last entry of the list.
				for (int i = 0; i < this.chainList.size(); i++)
				{
					goodsInfo = this.chainList.getObject(i);
					goods = goodsInfo.getString("goodsId");
					if (goods.equals(targetGoodsId))
					{
						break;
					}
				}
				String showName = goodsInfo.getString("showName");
				int quality = 2;
				String itemId = goodsInfo.getString("itemTemplateId");
				JsonArray allValue = goodsInfo.getArray("price");
				int currentMoneyNumber = 0;
				if ((allValue != null) && (allValue.size() > 0))
				{
					// The price is the value of the first superMoney entry, or 0 when there is
					// none.
					for (int i = 0; i < allValue.size(); i++)
					{
						if (allValue.getObject(i).getString("type").equals("superMoney"))
						{
							currentMoneyNumber = allValue.getObject(i).getInt("value");
							break;
						}
					}
				}
				Vector rewardFor = new Vector();
				DataObject skillTemplate = GearManager.getInstance().getSkillSpellTable().getRecord(itemId);
				if (skillTemplate != null)
				{
					// The chain item's own quality replaces the default of 2 when its template
					// exists.
					quality = skillTemplate.getInt("quality");
					JsonArray lootList = skillTemplate.getArray("lootList");
					if (lootList != null)
					{
						for (int i = 0; i < lootList.size(); i++)
						{
							rewardFor.addElement(lootList.get(i));
						}
					}
				}
				// The buy button is bound to an entity holding name, goods id, template id, price
				// and quality. handleGiftBuy reads these for the confirm dialog and the purchase.
				GameEntity data = new GameEntity();
				data.setProperty("name", showName);
				data.setProperty("goodsId", goods);
				data.setProperty("itemTemplateId", itemId);
				data.setProperty("superMoney", currentMoneyNumber);
				data.setProperty("quality", quality);
				data.addChild(buyButton, true);
				for (int i = 0; i < rewardFor.size(); i++)
				{
					DataObject itemEntry = (DataObject) rewardFor.elementAt(i);
					GameEntity bd = new GameEntity();
					bd.loadInto(itemEntry, bd.getMap());
					Widget skillEntry = chainlLst.addNode(bd);
					TiledImage skillIcon = (TiledImage) skillEntry.findByName("icon");
					if (skillIcon != null)
					{
						String itemId2 = itemEntry.getString("itemTemplateId");
						DataObject itemTemplate = GearManager.getInstance().getSkillSpellTable().getRecord(itemId2);
						String icon = GearManager.getInstance().resolveIcon(itemTemplate);
						skillIcon.setImageSuffix("icon/item.tdpk");
						skillIcon.setImagePath(icon);
						((TextLabel) skillEntry.findByName("cout")).setText(String.valueOf(itemEntry.getInt("max_count")));
						int itemQuality = itemTemplate.getInt("quality");
						if (itemTemplate.getString("type").equals("gearcreator"))
						{
							DataObject creator = itemTemplate.getObject("gearCreatorTemplate");
							if (creator != null)
							{
								itemQuality = creator.getInt("quality");
							}
						}
						boolean bind = itemEntry.getInt("bound") == 1;
						CooldownArc.getInstance().applyRectFrame(itemQuality, bind, skillEntry, "lock");
					}
				}
				return;
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 播放 other/cui40.anmt 动画
	 *
	 * @param name 为空时不播放
	 */
	public final void playMovie(String name)
	{
		if (!Utils.isNullOrEmpty(name))
		{
			// The path is always other/cui40.anmt; name only decides whether anything plays.
			String path = String.format("other/%s.anmt", "cui40");
			if (!ResourceCache.instance.exists(path))
			{
				AppLog.error(this, "找不到" + path + " 动画文件，无法playMovie!!");
			}
			else
			{
				Screen layout = UiLoader.getCurrentScreen();
				Renderable scene = new AnimationScreen(this, path);
				scene.reset();
				layout.addTask(scene);
			}
		}
	}

	/**
	 * 重新打开排行榜面板并点击第一个页签
	 */
	public final void resetBoard()
	{
		if (this.boardOpen)
		{
			// The search inputs are cleared, the panel is rebuilt, and the first tab's enter
			// script is run.
			this.searchName = null;
			this.searchRank = null;
			Widget bdg = ParkerGame.findScene("bdui");
			if (bdg != null)
			{
				bdg.removeFromParent();
			}
			Layer layer = ParkerGame.loadScreen("bdui", new ViewNode());
			ParkerGame.releaseScreen(layer);
			FlowContainer tabs = (FlowContainer) layer.findByName("dblt");
			if (tabs != null)
			{
				((TextItem) tabs.firstActiveChild()).runEnterScript();
			}
		}
	}

	/**
	 * 保存累计充值、累计消费和已领取的充值/消费礼包
	 *
	 * @param data 服务器数据
	 */
	public final void loadGiftCharge(DataObject data)
	{
		if (data != null)
		{
			try
			{
				// Each field is applied only when present; superMoneyAccu goes onto the main
				// player, not into this panel. Empty gift arrays keep the previous ones.
				if (data.has("superMoneyAccu"))
				{
					PlayerUnit.mainPlayer.setInt("superMoneyAccu", data.getInt("superMoneyAccu"));
				}
				if (data.has("consumeAccu"))
				{
					this.consumeAccu = data.getInt("consumeAccu");
				}
				if (data.has("giftCharge"))
				{
					JsonArray giftCharge = data.getArray("giftCharge");
					if ((giftCharge != null) && (giftCharge.size() > 0))
					{
						this.chargeGifts = new DataObject[giftCharge.size()];
						for (int i = 0; i < giftCharge.size(); i++)
						{
							this.chargeGifts[i] = giftCharge.getObject(i);
						}
					}
				}
				if (data.has("giftConsume"))
				{
					JsonArray giftConsume = data.getArray("giftConsume");
					if ((giftConsume != null) && (giftConsume.size() > 0))
					{
						this.consumeGifts = new DataObject[giftConsume.size()];
						for (int i = 0; i < giftConsume.size(); i++)
						{
							this.consumeGifts[i] = giftConsume.getObject(i);
						}
					}
				}
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 打开排行榜：已打开则关闭，否则向服务器查询
	 */
	public final void openBoard()
	{
		// boardOpen is set even when this call closes the panel, so a later board reply still
		// redraws and reopens it.
		boardOpen = true;
		Widget scene = ParkerGame.findScene("bdui");
		if (scene != null)
		{
			scene.removeFromParent();
		}
		else
		{
			try
			{
				String serverId = RiskSceneController.getInstance().getPlayerId();
				long time = RiskSceneController.getInstance().currentTime();
				DataObject params = new DataObject();
				params.put("time", time);
				params.put("src", serverId);
				Packet req = BaseRequest.buildSimpleRequest("isNewBoard", params.toString());
				ConnectionManager.getInstance().sendPacket(req);
			}
			catch (Exception eu)
			{
				eu.printStackTrace();
				AppLog.logException(this, eu);
			}
		}
	}

	/**
	 * 保存礼包链进度
	 *
	 * @param data 服务器数据
	 */
	public final void loadGift(DataObject data)
	{
		if (data != null)
		{
			try
			{
				JsonArray gift = data.getArray("gift");
				if ((gift != null) && (gift.size() > 0))
				{
					// Only the first gift entry is kept as the chain progress.
					this.giftInfo = gift.getObject(0);
				}
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 礼包链购买后更新档位，打开下一档面板并刷新入口按钮
	 *
	 * @param data 服务器数据
	 */
	public final void claimGift(DataObject data)
	{
		if (data != null)
		{
			try
			{
				// The old panel is closed before giftId changes, because getGiftPanel finds it by
				// the current tier. After the update, loadGiftPanel opens the next tier; for
				// example step 1 opens chain3888.
				Widget showPanel = getGiftPanel();
				if (showPanel != null)
				{
					showPanel.removeFromParent();
				}
				int step = data.getInt("step");
				if (this.giftInfo == null)
				{
					this.giftInfo = new DataObject();
				}
				this.giftInfo.put("giftId", step);
				loadGiftPanel();
				refreshGiftButtons();
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 打开签到面板，显示今天所在的周
	 */
	public final void initSignPanel()
	{
		if (ParkerGame.findScene("sign") == null)
		{
			Layer layer = ParkerGame.loadScreen("sign", null);
			loadSignDict();
			// The page starts at today's week of the month, and maxWeek bounds paging. Both are
			// set only here, so refreshSignPanel and paging depend on this having run.
			maxDay = calendar.get(Calendar.WEEK_OF_MONTH);
			maxWeek = GameUtils.getLastWeekOfMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
			weekPage = maxDay;
			refreshSignPanel(layer);
			ParkerGame.releaseScreen(layer);
		}
	}

	/**
	 * 今日未签到时显示签到入口动画
	 */
	public final void updateSignAni()
	{
		Widget signbn = RiskSceneController.getInstance().getMainView().findByName("signbn");
		if (signbn != null)
		{
			Widget ani = signbn.findByName("ani");
			if (ani != null)
			{
				// The entry animation shows while today is unsigned, which includes the time
				// before any sign data has arrived.
				if (isTodayUnsigned())
				{
					ani.setVisible(true);
				}
				else
				{
					ani.setVisible(false);
				}
			}
		}
	}

	/**
	 * 关闭首充入口动画
	 */
	public final void disableFirstPayAni()
	{
		this.firstPayAniOn = false;
	}

	/**
	 * 首充入口动画是否开启
	 */
	public final boolean isFirstPayAniOn()
	{
		return this.firstPayAniOn;
	}

	/**
	 * 关闭礼包链入口动画
	 */
	public final void disableVipAni()
	{
		this.vipAniOn = false;
	}

	/**
	 * 礼包链入口动画是否开启
	 */
	public final boolean isVipAniOn()
	{
		return this.vipAniOn;
	}

	/**
	 * 查询充值数据并打开首充面板
	 */
	public final void requestFirstPay()
	{
		ConnectionManager.getInstance().sendPacket(GiftRequest.requestGiftChargeConsume(PlayerUnit.mainPlayer.getGId()));
		if (ParkerGame.findScene("firstpay") == null)
		{
			Layer layer = ParkerGame.loadScreen("firstpay", null);
			bindGiftPanel(layer);
			ParkerGame.releaseScreen(layer);
		}
	}

	public final String getFirstGiftId()
	{
		return this.firstGiftId;
	}

	/**
	 * 从礼包表中找出 amount 为 1 的礼包作为首充礼包
	 */
	public final void pickFirstGift()
	{
		// Runs its search only while firstGiftId is null. The first record in the key enumeration
		// with amount 1 becomes the first-charge gift.
		if (this.firstGiftId == null)
		{
			TemplateCatalog table = GearManager.getInstance().getEquipTable();
			Enumeration keys = table.getTemplateKeys();
			try
			{
				while (keys.hasMoreElements())
				{
					String key = (String) keys.nextElement();
					DataObject rs = table.getRecord(key);
					if (rs != null && rs.getInt("amount") == 1)
					{
						this.firstGiftId = key;
						break;
					}
				}
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 刷新主界面的首充和礼包链入口
	 *
	 * 首充礼包未领取时显示首充入口；已领取且礼包链未买完时显示礼包链入口。
	 */
	public final void refreshGiftButtons()
	{
		boolean showFirstCharge = true;
		boolean showChargeGift = false;
		// Nothing changes unless the controller reports auto mode.
		if (RiskSceneController.getInstance().isAutoMode())
		{
			boolean firstCharged;
			if ((this.chargeGifts != null) && (this.chargeGifts.length > 0))
			{
				firstCharged = false;
				showFirstCharge = true;
				for (int i = 0; i < this.chargeGifts.length; i++)
				{
					try
					{
						String giftId = this.chargeGifts[i].getString("giftId");
						if (!Utils.isNullOrEmpty(giftId) && giftId.equals(firstGiftId))
						{
							firstCharged = true;
							showFirstCharge = false;
						}
					}
					catch (Exception e)
					{
						AppLog.logException(this, e);
					}
				}
			}
			else
			{
				firstCharged = false;
			}
			// After the first charge, the chain entry shows while giftId is below the tier count
			// in gift-1001's rewardList. With 3 tiers, giftId 0 to 2 shows it and 3 hides it. A
			// lookup failure shows it.
			if (firstCharged && (this.giftInfo != null))
			{
				try
				{
					int giftIdCount = this.giftInfo.getInt("giftId");
					DataObject giftRow = GearManager.getInstance().getTitle("gift-1001");
					if (giftIdCount < (giftRow != null ? giftRow.getArray("rewardList").size() : giftIdCount))
					{
						showChargeGift = firstCharged;
					}
				}
				catch (Exception e)
				{
					AppLog.logException(this, e);
					showChargeGift = firstCharged;
				}
			}
			else
			{
				showChargeGift = firstCharged;
			}
			if (RiskSceneController.getInstance().firstChargePanel != null)
			{
				RiskSceneController.getInstance().firstChargePanel.setVisible(showFirstCharge);
				if (showFirstCharge)
				{
					Widget ani = RiskSceneController.getInstance().firstChargePanel.findByName("ani");
					if (ani != null)
					{
						// The entry animations follow firstPayAniOn and vipAniOn.
						ani.setVisible(firstPayAniOn);
					}
				}
			}
			if (RiskSceneController.getInstance().giftChainPanel != null)
			{
				RiskSceneController.getInstance().giftChainPanel.setVisible(showChargeGift);
				Widget ani = RiskSceneController.getInstance().giftChainPanel.findByName("ani");
				if (ani != null)
				{
					ani.setVisible(vipAniOn);
				}
			}
		}
	}

	public final boolean isChainLoading()
	{
		return this.chainLoading;
	}

	public final void clearChainLoading()
	{
		this.chainLoading = false;
	}

	/**
	 * 请求礼包链货架上的商品
	 */
	public final void requestChainGoods()
	{
		DataObject giftRow = GearManager.getInstance().getTitle("gift-1001");
		if (giftRow != null)
		{
			try
			{
				String shelfId = giftRow.getString("shelfId");
				String uid = PlayerUnit.mainPlayer.getString("userId");
				// chainLoading stays true until clearChainLoading runs. The request asks for page
				// 1, six goods per page, from gift-1001's shelf.
				this.chainLoading = true;
				ConnectionManager connection = ConnectionManager.getInstance();
				DataObject params = new DataObject();
				params.put("currPage", 1);
				params.put("userId", uid);
				params.put("perPage", 6);
				params.put("shelfId", shelfId);
				connection.sendPacket(BaseRequest.buildSimpleRequest("goodsInfo", params.toString()));
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 按当前档位打开礼包链面板
	 */
	public final void loadGiftPanel()
	{
		try
		{
			int giftIdCount = getGiftId();
			// The tier index maps to a panel: 0 is chain888, 1 is chain3888 and 2 is chain8888. An
			// index of 3 or more means every tier is bought, and nothing opens.
			if (giftIdCount < this.chainIds.length)
			{
				String panelName = chainIds[giftIdCount];
				if (ParkerGame.findScene(panelName) == null)
				{
					Layer wg = ParkerGame.loadScreen(panelName, null);
					bindChainPanel(wg);
					ParkerGame.releaseScreen(wg);
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logException(this, e);
		}
	}

	/**
	 * 获取当前档位的礼包链面板
	 *
	 * @return 面板，未打开或已买完时为 null
	 */
	public final Widget getGiftPanel()
	{
		Widget result = null;
		int giftIdCount = getGiftId();
		// Uses the same tier-to-panel mapping as loadGiftPanel; past the last tier the result is
		// null.
		if (giftIdCount < this.chainIds.length)
		{
			Widget panel = ParkerGame.findScene(chainIds[giftIdCount]);
			if (panel != null)
			{
				result = panel;
			}
		}
		return result;
	}

	public final JsonArray getChainList()
	{
		return this.chainList;
	}

	/**
	 * 填充VIP礼包页（vp3）：首充礼包、消费礼包和各级VIP礼包，按领取条件设置按钮
	 */
	public final void showVipRewards()
	{
		Widget scene = ParkerGame.findScene("vip");
		if ((scene != null) && ((ContainerCell) scene.findByName("vp3")).isSelected())
		{
			FlowContainer giftList = (FlowContainer) scene.findByName("vip3").findByName("rwdList");
			if (giftList != null)
			{
				giftList.clearChildren();
			}
			Vector forList = new Vector();
			try
			{
				// Rows are built in this order: the first-charge gift, the gift-900002 consume
				// gift, then each VIP gift that exists. All lookups share one try block, so a
				// failure stops the rest from being added.
				DataObject equip = GearManager.getInstance().getEquip(this.firstGiftId);
				equip.put("require", Strings.get("STR_REQUIRE_FIRST_CHARGE"));
				forList.addElement(equip);
				DataObject medal = GearManager.getInstance().getMedal("gift-900002");
				medal.put("require", Strings.get("STR_REQUIRE_BIG_VIP"));
				forList.addElement(medal);
				for (int i = 0; i < VIP_GIFT_IDS.length; i++)
				{
					DataObject vipGift = GearManager.getInstance().getEquip(VIP_GIFT_IDS[i]);
					if (vipGift != null)
					{
						forList.addElement(vipGift);
					}
				}
			}
			catch (Exception e)
			{
				AppLog.logException(this, e);
			}
			for (int i = 0; i < forList.size(); i++)
			{
				DataObject itemEntry = (DataObject) forList.elementAt(i);
				if (itemEntry != null)
				{
					GameEntity bd = new GameEntity();
					bd.loadInto(itemEntry, bd.getMap());
					String giftId = bd.getText("giftId");
					Widget item = giftList.addNode(bd);
					if (item != null)
					{
						PaddedWidget button = (PaddedWidget) item.findByName("getbtn");
						PaddedWidget cannot = (PaddedWidget) item.findByName("cannot");
						PaddedWidget attained = (PaddedWidget) item.findByName("attained");
						PaddedWidget cell = (PaddedWidget) item.findByName("bagbtn");
						TiledImage icon = (TiledImage) cell.findByName("icon");
						if (icon != null)
						{
							String itemTemplateId = null;
							try
							{
								JsonArray bonusList = itemEntry.getArray("bonus");
								DataObject bonus = null;
								// The last bonus gives the icon and the bound flag.
								for (int j = 0; j < bonusList.size(); j++)
								{
									bonus = bonusList.getObject(j);
									itemTemplateId = bonus.getString("itemId");
								}
								GameEntity ds = new GameEntity();
								ds.setProperty("itemTemplateId", itemTemplateId);
								ds.addChild(cell, true);
								DataObject skillTemplate =
										GearManager.getInstance().getSkillSpellTable().getRecord(itemTemplateId);
								String iconPath = GearManager.getInstance().resolveIcon(skillTemplate);
								icon.setImageSuffix("icon/item.tdpk");
								icon.setImagePath(iconPath);
								String getDesc = skillTemplate.getString("getDescription");
								if (!Utils.isNullOrEmpty(getDesc))
								{
									// A non-empty getDescription on the template replaces the
									// requirement text set earlier.
									bd.setProperty("require", getDesc);
								}
								int quality = skillTemplate.getInt("quality");
								if (skillTemplate.getString("type").equals("gearcreator"))
								{
									DataObject creator = skillTemplate.getObject("gearCreatorTemplate");
									if (creator != null)
									{
										quality = creator.getInt("quality");
									}
								}
								boolean bind = bonus.getInt("bound") == 1;
								CooldownArc.getInstance().applyRectFrame(quality, bind, cell, "lock");
							}
							catch (Exception e)
							{
								AppLog.logException(this, e);
							}
						}
						// A claimed row shows attained. An unclaimed row shows getbtn once the
						// running total reaches amount, and cannot otherwise. Example: amount 100
						// with superMoneyAccu 120 shows getbtn.
						if (isGiftClaimed(giftId))
						{
							button.setVisible(false);
							cannot.setVisible(false);
							attained.setVisible(true);
							attained.setEnabled(false);
						}
						else
						{
							// 消费礼包按累计消费判断，其余按累计充值判断
							if (giftId.equals("gift-900002"))
							{
								int amount = bd.getInt2("amount");
								if (this.consumeAccu >= amount)
								{
									button.setVisible(true);
									cannot.setVisible(false);
									attained.setVisible(false);
									// continue skips the cannot state once the claim button is
									// shown.
									continue;
								}
							}
							else
							{
								int amount = bd.getInt2("amount");
								if (PlayerUnit.mainPlayer.getInt("superMoneyAccu") >= amount)
								{
									button.setVisible(true);
									cannot.setVisible(false);
									attained.setVisible(false);
									continue;
								}
							}
							button.setVisible(false);
							cannot.setVisible(true);
							cannot.setEnabled(false);
							attained.setVisible(false);
						}
					}
				}
			}
		}
	}

	/**
	 * 刷新VIP按钮文字：非VIP显示 STR_NOT_VIP，否则显示等级名
	 */
	public final void updateVipName()
	{
		try
		{
			int vipLevel = PlayerUnit.mainPlayer.getInt("vipLevel");
			DataObject mVipRow = GearManager.getInstance().getVipInfo(vipLevel);
			if (mVipRow != null)
			{
				String splName = mVipRow.getString("name");
				// vipLevel 0 shows STR_NOT_VIP and any other level shows the VIP row's name.
				// Without a VIP row the button is left unchanged.
				String text = vipLevel == 0 ? Strings.get("STR_NOT_VIP") : splName;
				PaddedWidget vipBtn = (PaddedWidget) RiskSceneController.getInstance().getMainView().findByName("vipbtn");
				if (vipBtn != null)
				{
					vipBtn.setText(text);
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logException(this, e);
		}
	}
}

/*
 * Runs the whole pre-game flow as one lazily created singleton: startup version and resource
 * checks with progress screens, account login, registration, binding and password change through
 * the TalsaRen SDK, server choice, role listing, creation and deletion over the socket, and the
 * entry queue that finally hands the connection to the in-game handlers. UI scripts reach it
 * through invoke, which dispatches on the key and on which scene is loaded. Socket replies pass
 * accepts and land in onPacket. Repeating jobs run in execute by job id, while onRemoved moves the
 * numeric stage field from one startup step to the next. initLogin has to run first, because it
 * creates the background and logo animations that every later progress screen copies.
 */
package com.game.login;

import com.game.core.GameUrls;
import com.game.core.PacketHandler;
import com.game.core.ResourceDownloader;
import com.game.core.Strings;
import com.game.util.VersionUtil;
import com.game.core.ChannelSdk;
import com.game.actor.PlayerUnit;
import com.game.base.GameEntity;
import com.game.base.TaskInfo;
import com.game.config.GearManager;
import com.game.download.DownloadManager;
import com.game.message.LoginRequest;
import com.game.message.SessionRequest;
import com.game.music.BgmPlayer;
import com.game.storage.AccountStore;
import com.game.util.GameUtils;
import com.game.core.util.NameGenerator;
import com.game.shuangxiu.GameMainActivity;
import com.game.net.handler.MonsterEventHandler;
import com.game.net.handler.SceneEventHandler;
import com.game.net.handler.UiEventHandler;
import com.talsaren.android.TalsaRen;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.core.ExecutorHolder;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.ActionModel;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.TextWidget;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.net.http.HttpCallback;
import com.cyvetra.net.http.HttpRequest;
import com.cyvetra.net.http.HttpDispatcher;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.ConnectionCallback;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.net.Packet;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Command;
import com.cyvetra.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * One object acts as packet filter and listener for the login-phase commands, as script invoker
 * for every login screen and as the task whose job ids (257, 513, 1024, 4100) drive timers.
 */
public final class LoginController implements PacketHandler, ActivityListener,
		PacketFilter, PacketListener, Invoker, Task {
	/**
	 * Time of the last loading-tip change; updateStatusTicker replaces the tip once more than 4000
	 * ms have passed since it.
	 */
	private static long lastTipTime;
	/**
	 * Index of the tip last shown by updateStatusTicker, kept so the next pick differs from it.
	 */
	private static int lastTipIndex;
	/**
	 * Throttle for updateStatusTicker: calls arriving within 100 ms of the previous accepted one
	 * return at once.
	 */
	private static long lastUpdateTime;
	/**
	 * Megabyte figure used by onStageChanged for stage 1536: 10 or more gives a requirement of
	 * availableMb / 10, 0 gives 0, anything else 1.
	 */
	public static int availableMb;
	/**
	 * Key/value settings such as firstStart, downfinish and downtype; readConfigFile fills it from
	 * config.txt and saveConfig writes every entry back as "key:value" lines.
	 */
	public static Hashtable config = new Hashtable();
	/**
	 * Trailing dots of the status line; updateStatusTicker appends one per call and empties it
	 * once it exceeds six characters.
	 */
	private static String loadingDots = ".";
	private static String statusPrefix = "";

	/**
	 * Current startup step. onRemoved, invoke and onStageChanged set it, and execute reads it to
	 * decide whether the qcheck and rsdown progress values may advance.
	 */
	int stage;
	private String roleName;
	private int roleLevel;
	/**
	 * Set when a recent-login entry is picked, so the next successful login reply calls enterQueue
	 * directly instead of requesting the role list; enterMainMenu and that reply clear it.
	 */
	private boolean needEnterGame;
	AvatarInfo avatarInfo;
	/**
	 * Animated background attached to screens by attachQueueHandler as the handler of job 769; a
	 * successful enterQ reply removes the job, releases its layers and nulls it.
	 */
	private SceneBackground queueTask;
	private RoleSelector roleSelector;
	/**
	 * Server list last shown by showServerList; fillRecentLogins looks up host and port in it, so
	 * entries only carry them once a list has arrived.
	 */
	JsonArray serverList;
	boolean autoRegistering;
	boolean bindingAccount;
	/**
	 * Gate for startDownload: while it is null, choosing a server only switches the loading
	 * indicator on and nothing is downloaded.
	 */
	Hashtable loadedPages;
	ResourceDownloader versionLoader;
	AccountStore resourceManager;

	private ActionModel nickAnim;
	private AnimationModel bgAnim;
	private AnimationModel logoAnim;
	private String userId;
	private String avatarId;
	/**
	 * Row of the server chosen on svch; it stays null until startDownload runs with non-null
	 * loadedPages, so getServerId needs that to have happened.
	 */
	ViewNode pendingParams;
	String account;
	String password;
	/**
	 * Same value as the literal -277 that onPacket treats as "still queued" rather than as an
	 * error.
	 */
	private final int queueWaitCode = -277;
	ConnectionCallback netListener;
	String loginAccount;
	String loginPassword;
	private String confirmPassword;
	String openId;
	String bindAccount;
	String bindPassword;
	String accountType;
	private String gender;
	private String classType;
	/**
	 * Recent avatars, newest first, kept by pushRecentAvatar and sent to the server by
	 * sendLastInfo; enterMainMenu empties every slot.
	 */
	AvatarInfo[] avatarSlots;
	/**
	 * True until stage 1077 completes or finishStartup is called.
	 */
	boolean startupPending;
	HttpCallback loginCallback;
	TalsaRen.LoginListener loginListener;
	HttpCallback registCallback;
	private Runnable downloadTask;
	TalsaRen.Bind_accountListener bindListener;
	private TalsaRen.Change_pwdListener changePwdListener;
	LoginRequest httpClient;
	private static LoginController instance;
	/**
	 * Job ids handed to TaskWorker and matched in execute; 257 is also the first case of
	 * onRemoved.
	 */
	private static final int QCHECK_PHASE_REGIST = 257;
	private static final int QCHECK_PHASE_PRELOAD = 1024;
	private static final int QCHECK_PHASE_LABEL = 4100;
	private static final int REFRESH_QUEUE_WAIT = 513;

	/**
	 * Creates the instance on first call, with no locking, and returns the same object afterwards.
	 */
	public static LoginController getInstance() {
		if (instance == null) {
			instance = new LoginController();
		}

		return instance;
	}

	/**
	 * Every callback object is built with a reference back to this controller. The default gender
	 * "male" and class "yaochi" match role index 0 in setSelectedRole, which showCreateRole
	 * selects first.
	 */
	private LoginController() {
		netListener = new NetCloseListener(this);
		loginAccount = "";
		loginPassword = "";
		confirmPassword = "";
		openId = null;
		bindAccount = "";
		bindPassword = "";
		accountType = "";
		gender = "male";
		classType = "yaochi";
		avatarSlots = new AvatarInfo[2];
		startupPending = true;
		loginCallback = new ServerListCallback2(this);
		loginListener = new AccountLoginListener(this);
		registCallback = new ServerListCallback(this);
		downloadTask = new LoginTask(this);
		bindListener = new BindAccountCallback(this);
		changePwdListener = new ChangePwdCallback(this);
		httpClient = new LoginRequest();
	}

	/**
	 * Linear scan for the entry whose "serverId" equals the given id. The comparison is
	 * String.equals against the raw stored value, so a numeric serverId in the JSON never matches.
	 * Returns null for a null list, a null id, no match or any exception.
	 */
	private static DataObject findServerById(JsonArray serverList,
			String serverId) {
		try {
			if ((serverList != null) && (serverId != null)) {
				int len = serverList.size();
				for (int i = 0; i < len; i++) {
					DataObject info = (DataObject) serverList.get(i);
					if ((info != null) && serverId.equals(info.get("serverId"))) {
						return info;
					}
				}
			}

			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * When slot 0 is empty or holds another server or avatar name, existing entries move one slot
	 * down and the new avatar goes first; with the two slots here slot 1 takes the old slot 0. The
	 * same server and name only refreshes slot 0. Missing JSON keys raise DataException to the
	 * caller.
	 */
	private void pushRecentAvatar(AvatarInfo newAvatar) throws DataException {
		if (newAvatar != null) {
			if ((avatarSlots[0] == null)
					|| (!avatarSlots[0].json.getString("serverId").equals(
							newAvatar.json.getString("serverId")))
					|| (!avatarSlots[0].json.getString("avatarName")
							.equals(newAvatar.json.getString("avatarName")))) {
				for (int i = 0; i < avatarSlots.length - 1; i++) {
					avatarSlots[i + 1] = avatarSlots[i];
				}
				avatarSlots[0] = newAvatar;
			} else {
				avatarSlots[0] = newAvatar;
			}
		}
	}

	// returns 10 when valid, otherwise the index of the error text
	private static int validateAccount(String text, boolean isPassword) {
		// Error codes: an empty password gives 4 and an empty account 1. Passwords give 3 under 6
		// characters, 8 over 30 and 0 for non-alphanumerics. Accounts give 7 under 6, 2 over 30, 6
		// for non-alphanumerics and 9 when the first character is not an ASCII letter. For
		// example, "abc12" gives 7 and "1abcdef" gives 9. The ckacc and ckpsd handlers use these
		// codes as indexes into their message arrays.
		if ((text == null) || (text.length() == 0)) {
			if (isPassword) {
				return 4;
			}
			return 1;
		}

		int length = text.length();
		if (isPassword) {
			if (length < 6) {
				return 3;
			}

			if (length > 30) {
				return 8;
			}

			if (!isAlphanumeric(text)) {
				return 0;
			}
		} else {
			if (length < 6) {
				return 7;
			}

			if (length > 30) {
				return 2;
			}

			if (!isAlphanumeric(text)) {
				return 6;
			}

			// Only reached for accounts of 6 to 30 ASCII letters and digits, so this leaves just
			// the leading-digit case, e.g. "9player".
			boolean startsWithLetter = false;
			if (!Utils.isNullOrEmpty(text)) {
				char ch = text.charAt(0);
				startsWithLetter = ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'));
			}
			if (!startsWithLetter) {
				return 9;
			}

		}

		return 10;
	}

	/**
	 * Accepts only ASCII digits and letters and returns false at the first other character, so
	 * spaces, underscores and accented letters fail. An empty string passes because the loop never
	 * runs.
	 */
	private static final boolean isAlphanumeric(String text) {
		boolean flag = false;
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			if (((ch >= '0') && (ch <= '9')) || ((ch >= 'a') && (ch <= 'z'))
					|| ((ch >= 'A') && (ch <= 'Z'))) {
				continue;
			}

			return flag;
		}

		flag = true;

		return flag;
	}

	/**
	 * Builds one svch row per server, copying name, id, host and port. A positive status n picks
	 * the (n-1)th entry of the ';'-separated STR_MAIN_CHANG_TONG text, so status 2 shows the
	 * second entry, and 0 or less leaves the state blank. Boolean.valueOf makes "new" visible only
	 * for the text "true", in any case. A parse error stops the loop but keeps the rows already
	 * added, and the loading indicator is always switched off.
	 */
	void showServerList(JsonArray servers) {
		int count = servers.size();
		Widget screen = ParkerGame.loadScene("svch", null);
		serverList = servers;
		try {
			FlowContainer list = (FlowContainer) screen.findByName("svlt");
			String[] states = Strings.get("STR_MAIN_CHANG_TONG").split(";");
			for (int i = 0; i < count; i++) {
				DataObject server = (DataObject) servers.get(i);
				ViewNode item = new ViewNode();
				item.setValue("svna", server.get("serverName"));
				int status = server.getInt("status");
				if (status > 0) {
					status--;
					item.setValue("state", states[status]);
				}
				item.setValue("serverId", server.get("serverId"));
				item.setValue("host", server.get("host"));
				item.setValue("port", server.get("port"));
				Widget row = list.addNode(item);
				boolean isNew = Boolean.valueOf(server.getString("isNew"));
				Widget newMark = row.findByName("new");
				if (newMark != null) {
					newMark.setVisible(isNew);
				}
			}
		} catch (Exception ex) {
			AppLog.info("解析服务器列表失败" + ex.getMessage());
			ex.printStackTrace();
		}
		Strings.setLoading(false);
		ParkerGame.releaseActor(screen);
		attachQueueHandler(screen);
	}

	private void fillRoleList(JsonArray avArray) {
		// Every avatar becomes a GameEntity whose "icon" and "desc" are derived from its class,
		// gender and level; a level-5 avatar gets "(5" + level-dot text + short class name + ")".
		Widget scene = ParkerGame.loadScene("slrl", null);
		SelectionGroup rlist = (SelectionGroup) scene.findByName("rlst");
		GameEntity[] ent = new GameEntity[avArray.size()];
		try {
			for (int i = 0; i < ent.length; i++) {
				ent[i] = GameEntity.create((DataObject) avArray.get(i),
						null);
				String className = ent[i].getClassName();
				String gender = ent[i].getGender();
				String path = GameEntity.getIconPath(className, gender, true);
				ent[i].setProperty("icon", path);
				String clsLabel = GameUtils.getClassShortName(ent[i].getClassName(),
						true);

				ent[i].setProperty("desc", "(" + ent[i].getLevel()
						+ Strings.get("STR_MAIN_LEVEL_DOT") + clsLabel
						+ ")");
				rlist.addNode(ent[i]);
			}
			// 添加新增角色框

			if (ent.length < 3) {
				ViewNode addNode = new ViewNode();
				TextItem addroleitem = (TextItem) rlist.addNode(addNode);
				addNode.setValue("icon", "ui_ctacc_03".concat(",").concat(UiLoader.resourcePath));
				addroleitem.setActivateScript("createrole");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.error("解析角色列表错误" + ex.getMessage());
		}
		ParkerGame.releaseActor(scene);
		attachQueueHandler(scene);

		Option opt = (Option) rlist.firstActiveChild();
		opt.update();
		opt.isScrollable();
		ParkerGame.releaseActor(scene);
	}

	/**
	 * Makes the shared queue background the handler of job 769 for the screen's "cg" item. The
	 * hasTask check schedules the job only once, however many screens attach it.
	 */
	private void attachQueueHandler(Widget screen) {
		if (screen != null) {
			TextItem item = (TextItem) screen.findByName("cg");
			if (item != null) {
				item.setHandler(769, queueTask);
				if (!TaskWorker.instance.hasTask(queueTask)) {
					TaskWorker.instance.schedule(queueTask, 769);
				}
			}
		}
	}

	/**
	 * Animation action = class offset * 2 + gender offset, where jiuzhou is 1, yaochi or any other
	 * class 0, male 0 and everything else 1. A jiuzhou female plays action 3, matching the role
	 * indexes used by setSelectedRole.
	 */
	private static void playRoleAnim(Widget screen,
			String classType, String gender, boolean isvisual) {
		TextWidget txt = (TextWidget) screen.findByName("anmt");
		txt.setVisible(isvisual);
		if (isvisual && (txt != null)) {
			int index = 0;
			if ("jiuzhou".equals(classType))
				index = 1;
			else if ("yaochi".equals(classType)) {
				index = 0;
			}

			String anmt = Utils.joinPath("uiani/", "rolenick.anmt");
			txt.setText(anmt);
			txt.getData()
					.setAction(
							index * 2
									+ (("male".equals(gender)) ? 0 : 1), -1);
			txt.relayout();
		}
	}

	/**
	 * Role index encodes class and gender: 0 is yaochi male, 1 yaochi female, 2 jiuzhou male, 3
	 * jiuzhou female. For index 3, index / 2 = 1 gives jiuzhou and 3 % 2 = 1 gives female. It
	 * selects the matching option and class tab. Indexes of 4 and more leave classType as it was
	 * but still set gender from parity.
	 */
	public final void setSelectedRole(Screen screen, int index) {
		SelectionGroup sl = (SelectionGroup) screen.findByName("stroleidlt");
		Option option = (Option) screen.findByName("stid" + index);
		option.setSelected(true);
		sl.select(option, false);
		SelectionGroup tabs = (SelectionGroup) screen.findByName("stmplt");
		String className = "";
		if (index < 2)
			className = "yaochi";
		else if (index < 4) {
			className = "jiuzhou";
		}

		option = (Option) screen.findByName("it_" + className);
		option.setSelected(true);
		tabs.select(option, false);
		int clsIndex = index / 2;
		if (clsIndex == 0)
			classType = "yaochi";
		else if (clsIndex == 1) {
			classType = "jiuzhou";
		}
		gender = (index % 2 == 0 ? "male" : "female");
	}

	/**
	 * Switches the loading indicator on in every case. Only when loadedPages exists does it store
	 * the server row for getServerId and run downloadTask on the CPU pool.
	 */
	private void startDownload(ViewNode data) {
		Strings.setLoading(true);
		if (loadedPages != null) {
			pendingParams = data;
			ExecutorHolder.cpuPool.execute(downloadTask);
		}
	}

	/**
	 * Resets the UI loader and points its resource path at the cache directory plus name before
	 * loading controls, so icon paths built from UiLoader.resourcePath afterwards refer to this
	 * page.
	 */
	public static void loadPage(String id, String name) {
		UiLoader.reset();
		UiLoader.resourcePath = (GameConfig.cacheDirectory + name);
		UiLoader.loadControls(id);
	}

	public static void setStatusPrefix(String prefix) {
		statusPrefix = prefix;
	}

	public final void setGender(String gender) {
		this.gender = gender;
	}

	public final String getClassType() {
		return classType;
	}

	/**
	 * Looks classType up in the parallel arrays classKeys and classIds and returns the matching
	 * id, or 0 when the class is not listed.
	 */
	public final int getClassIndex() {
		int index = 0;
		for (int i = 0; i < classKeys.length; i++) {
			if (classKeys[i].equals(classType)) {
				index = classIds[i];
				break;
			}
		}

		return index;
	}

	public final String getAccount() {
		return loginAccount;
	}

	/** The id of the server chosen on svch (its row's serverId) */
	public final String getServerId() {
		return pendingParams.getString("serverId");
	}

	/**
	 * Only stores the values; validation happens in the callers.
	 */
	void setCredentials(String username, String password, String type) {
		loginAccount = username;
		loginPassword = password;
		accountType = type;
	}

	/**
	 * pickAccount returns account, password and account type in that order, which are copied into
	 * the login fields.
	 */
	private void fillRandomAccount() {
		String[] accountInfo = resourceManager.pickAccount(false);
		setCredentials(accountInfo[0], accountInfo[1], accountInfo[2]);
	}

	/**
	 * The flags are stored before the asynchronous auto-registration starts, and its outcome
	 * arrives in LemonLoginHandler. The device id passed is read from the main activity.
	 */
	private void autoRegister(boolean forced, boolean bindAccount) {
		autoRegistering = forced;
		bindingAccount = bindAccount;
		String deviceToken = GameUtils.getDeviceId(GameMainActivity.instance);
		Strings.setLoading(true);
		TalsaRen.autoRegist(GameMainActivity.instance, deviceToken,
				new LemonLoginHandler(this));
	}

	/**
	 * Element 6 of the packet body holds the JSON text of the reply. A parse failure prints the
	 * error and returns null, which callers treat as "no data".
	 */
	private static DataObject parseResponse(JsonArray packetBody) {
		DataObject jArray = null;
		try {
			String body = (String) packetBody.get(6);
			jArray = (DataObject) new JsonParser(body).nextValue();
		} catch (DataException ex) {
			ex.printStackTrace();
		}
		return jArray;
	}

	/**
	 * Handles actions of the create-role scene ("ctrl") and the generic back key. It returns false
	 * when ctrl is not loaded or the action is not one of its own, letting invoke try other
	 * handlers.
	 */
	private boolean handleMenuAction(Object action, Object[] args) {
		boolean handled = true;
		Widget ctrl = ParkerGame.findScene("ctrl");
		if (ctrl == null) {
			handled = false;
		} else if ("moveleft".equals(action)) {
			// neighborIndex with true or false picks the role to the left or right of the current
			// one, and the same flag tells selectIndex which way to animate.
			int index = roleSelector.neighborIndex(
					roleSelector.selectedIndex, true);
			roleSelector.selectIndex(index, true);
		} else if ("moveright".equals(action)) {
			int index = roleSelector.neighborIndex(
					roleSelector.selectedIndex, false);
			roleSelector.selectIndex(index, false);
		} else if ("stmpai".equals(action)) {
			// The class tab picks one of that class's two role indexes: base 0 for yaochi or 2 for
			// jiuzhou plus the offset from GameUtils.randomInt(0, 2). If that equals the current
			// role it flips to the sibling gender; current 2 with offset 0 becomes 3. Moving to a
			// lower index animates with true.
			GameEntity dataEntity = (GameEntity) args[0];
			String className = dataEntity.getClassName();
			int idx = GameUtils.randomInt(0, 2);
			if ("yaochi".equals(className))
				idx = 0 + idx;
			else if ("jiuzhou".equals(className)) {
				idx = 2 + idx;
			}

			if (roleSelector.selectedIndex == idx)
				idx = idx + (idx % 2 == 0 ? 1 : -1);
			RoleSelector selector = roleSelector;
			if (selector.selectedIndex != idx) {
				boolean anim = idx < selector.selectedIndex;
				selector.selectIndex(idx, anim);
			}
		} else if ("etgame".equals(action)) {
			roleName = ((String) args[0]);
			roleLevel = 1;
			// 判断姓名长度
			if (roleName != null && roleName.length() > 0) {
				int len = roleName.length();
				int valueLen = 0;
				String tempString = roleName;
				// characters beyond Latin-1 count twice
				for (int i = 0; i < len; i++) {
					char tempChar = tempString.charAt(i);
					if (tempChar > 255) {
						valueLen = valueLen + 1;
					}
					valueLen = valueLen + 1;
				}

				if (valueLen > 12) {
					Strings.showToast(Strings.get("STR_NCZFS"), 2000);
				} else {
					Strings.setLoading(true);
					try {
						ConnectionManager con = ConnectionManager
								.getInstance();
						String userId = this.userId;
						String name = roleName;
						String gender = this.gender;
						String classType = this.classType;
						// Request body is
						// {"user":{"userId":…,"avList":[{"name","gender","class"}]}}; the avAdd
						// reply in onPacket takes the last avatar of the returned list and enters
						// the queue.
						JsonArray avList = new JsonArray();
						DataObject av = new DataObject();
						av.put("name", name);
						av.put("gender", gender);
						av.put("class", classType);
						avList.add(av);
						DataObject userObj = new DataObject();
						userObj.put("userId", userId);
						userObj.put("avList", avList);
						DataObject root = new DataObject();
						root.put("user", userObj);
						Packet packet = SessionRequest
								.buildSimpleRequest("avAdd",
										root.toString());
						con.sendPacket(packet);
					} catch (DataException ex) {
						ex.printStackTrace();
						AppLog.logException(ex);
						Strings.setLoading(false);
						Strings.showToast(Strings.get("STR_CJJSS"),
								2000);
					}
				}
			} else {
				Strings.showToast(Strings.get("STR_QSRJS"), 2000);
			}
		} else if ("back".equals(action)) {
			// Back on the server list drops the socket and logs in again, as guest through
			// autoRegister or with the stored credentials. Back on the role list releases that
			// scene and hides the role animation. Any other top screen is left to other handlers.
			Screen current = ParkerGame.getInstance().getStage()
					.topScreen();
			String name = current.name;
			if (name.equals("svch")) {
				ConnectionManager.getInstance().disconnect();
				if ("youke".equals(accountType)) {
					autoRegister(false, false);
				} else {
					TalsaRen.login(Strings.getActivity(), loginAccount,
							loginPassword, loginListener);
				}
			} else if (name.equals("slrl")) {
				ParkerGame.releaseScene(current);
				playRoleAnim(current, classType, gender, false);
				SelectionGroup rlist = (SelectionGroup) current
						.findByName("rlst");
				if (rlist != null) {
					Option opt = (Option) rlist.firstActiveChild();
					opt.update();
					opt.isScrollable();
				}
			} else {
				handled = false;
			}
		} else if ("rand".equals(action)) {
			// The generated nickname follows the current gender, so it changes once a female role
			// is selected.
			boolean isMale = this.gender.equals("male");
			String name = NameGenerator.randomName(isMale);
			TextItem nickItem = (TextItem) ctrl.findByName("nick");
			nickItem.setText(name);
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Handles role-list (slrl) actions only while that scene is loaded, and returns false
	 * otherwise so invoke continues down its chain.
	 */
	private boolean handleRoleAction(Object action, Object[] args) {
		boolean handled = false;
		Widget slrl = ParkerGame.findScene("slrl");
		if (slrl != null) {
			if ("strole".equals(action)) {
				// Choosing a role copies its class, gender, level, name and avatarId into the
				// fields that enterQueue and the game scene read later.
				GameEntity role = ((GameEntity) args[0]);
				if (role != null) {
					((TextLabel) slrl.findByName("rlname"))
							.setText(role.getName());
					classType = role.getClassName();
					gender = role.getGender();
					roleLevel = role.getLevel();
					roleName = role.getName();
					avatarId = role.getString("avatarId");
					playRoleAnim(slrl, classType, gender, true);
				}
				handled = true;
			} else if ("createrole".equals(action)) {
				showCreateRole();
				handled = true;
			} else if ("delrole".equals(action)) {
				// Deletes the avatar whose id the last strole selection stored, so a role must
				// have been selected first. The avDel reply only switches the loading indicator
				// off.
				Strings.setLoading(true);
				try {
					String userId = this.userId;
					String avatarId = this.avatarId;
					JsonArray avList = new JsonArray();
					DataObject av = new DataObject();
					av.put("avatarId", avatarId);
					avList.add(av);
					DataObject userObj = new DataObject();
					userObj.put("userId", userId);
					userObj.put("avList", avList);
					DataObject root = new DataObject();
					root.put("user", userObj);
					Packet packet = SessionRequest.buildSimpleRequest("avDel",
							root.toString());
					ConnectionManager.getInstance().sendPacket(packet);
				} catch (DataException ex) {
					Strings.showToast(Strings.get("STR_SCJSY"), 2000);
					ex.printStackTrace();
					AppLog.logException(ex);
				}
				handled = true;
			} else if ("login".equals(action)) {
				// The selected option's listener is the role's GameEntity, whose avatarId is taken
				// before the queue request is sent.
				SelectionGroup rlist = (SelectionGroup) slrl
						.findByName("rlst");
				Option sItem = rlist.getSelected();
				GameEntity role = (GameEntity) sItem.getListener();
				if (role != null) {
					avatarId = role.getString("avatarId");
					enterQueue();
				}
				handled = true;
			} else if ("gotoserver".equals(action)) {
				// Drops the connection and replays the "!back" command to return to the previous
				// screen.
				ConnectionManager.getInstance().disconnect();
				Command cmd = new Command("!back");
				UiLoader.handleCommand(cmd);
				handled = true;
			}
		}
		return handled;
	}

	public static void clearStatusLines() {
		UiLoader.getCurrentScreen().getListener().setValue("shlg1", "");
		UiLoader.getCurrentScreen().getListener().setValue("shlg2", "");
	}

	/**
	 * Runs at most once per 100 ms. More than 4000 ms after the last change it picks random tip
	 * indexes until one differs from the previous. The dots grow by one per call from "." up to
	 * six and then reset to "", so the status line cycles through zero to six dots after
	 * statusPrefix.
	 */
	public static void updateStatusTicker() {
		if (System.currentTimeMillis() - lastUpdateTime < 100L) {
			return;
		}

		lastUpdateTime = System.currentTimeMillis();
		ViewNode loading = UiLoader.getCurrentScreen().getListener();
		if (loading != null) {
			long timeStamp = System.currentTimeMillis();
			if (timeStamp - lastTipTime > 4000L) {
				lastTipTime = timeStamp;
				int len = tips.length;
				do {
					int idx = GameUtils.randomInt(0, len);
					if (idx != lastTipIndex) {
						lastTipIndex = idx;
						UiLoader.getCurrentScreen().getListener()
								.setValue("shlg3", tips[idx]);
						break;
					}
				} while (true);
			}

			loadingDots = loadingDots + ".";
			if (loadingDots.length() > 6) {
				loadingDots = "";
			}
			loading.setValue("shlg", statusPrefix.concat(loadingDots));
		}
	}

	void fillRecentLogins() throws DataException {
		// Turns each filled recent-avatar slot into a svch entry with id, server, name, level
		// text, class, gender and icon. Host and port are added only when the server is found in
		// serverList.
		Widget screen = ParkerGame.findScene("svch");
		if (screen != null) {
			FlowContainer list = (FlowContainer) screen.findByName("lglt");
			for (int i = 0; i < avatarSlots.length; i++) {
				if (avatarSlots[i] != null) {
					DataObject json = avatarSlots[i].json;
					GameEntity entry = new GameEntity();
					entry.setValue("avatarId", json.getString("gameAvatarId"));
					entry.setValue("serverId", json.getString("serverId"));
					DataObject server = findServerById(serverList, json.getString("serverId"));
					if (server != null) {
						entry.setValue("host", server.get("host"));
						entry.setValue("port", server.get("port"));
					}
					entry.setValue("usna", json.getString("avatarName"));
					entry.setValue("lv", Strings.get("STR_MAIN_LEVEL")
							+ json.getString("level")
							+ Strings.get("STR_MAIN_SIMPLE_LEVEL"));
					entry.setValue("gender", json.getString("gender"));
					entry.setValue("class", json.getString("classType"));
					entry.setValue("level", json.getString("level"));
					entry.setValue("icon", GameEntity.getIconPath(json.getString("classType"),
							json.getString("gender"), true)
							.concat(",").concat(UiLoader.resourcePath));
					list.addNode(entry);
				}
			}
		}
	}

	/**
	 * The nickname animation is fetched from the resource cache once and kept until
	 * releaseNickAnim nulls it.
	 */
	final void loadNickAnim() {
		if (nickAnim == null) {
			String anmt = Utils.joinPath("uiani/", "rolenick.anmt");
			nickAnim = (ActionModel) ResourceCache.instance.get(anmt);
		}
	}

	/**
	 * Rewrites config.txt in the log directory from scratch, one "key:value" line per entry.
	 * readConfigFile drops any line that does not split into exactly two parts on ':', so keys and
	 * values must not contain ':'. IO errors are printed and the file may be left partial.
	 */
	private static void saveConfig() {
		try {
			StringBuffer stringBuffer = new StringBuffer();
			Iterator iterator = config.entrySet().iterator();
			String str;
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				str = (String) entry.getKey();
				String value = (String) entry.getValue();
				stringBuffer.append(str + ":" + value + "\n");
			}
			String logDir = GameConfig.logDirectory;
			str = Utils.joinPath(logDir, "config.txt");
			File file = new File(str);
			if (file.exists())
				file.delete();
			file.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			PrintWriter pWriter = new PrintWriter(fileOutputStream, true);
			pWriter.append(stringBuffer.toString());
			pWriter.flush();
			fileOutputStream.close();
			pWriter.close();
			return;
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	/**
	 * Stores the current classType and gender along with the arguments, and the level as decimal
	 * text, because fillRecentLogins reads every field back with getString.
	 */
	public final void setAvatarInfo(String name, int level, String gameAvatarId)
			throws DataException {
		avatarInfo.json.put("avatarName", name);
		avatarInfo.json.put("level", Integer.toString(level));
		avatarInfo.json.put("classType", classType);
		avatarInfo.json.put("gender", gender);
		avatarInfo.json.put("gameAvatarId", gameAvatarId);
	}

	/**
	 * The selector and its images, animations and slots are created only once. Every call still
	 * resets it to role 0 with slot 0 centred at full scale and slots 1 and 2 as its right-hand
	 * neighbours at 0.6 scale, so the selector must have at least three slots.
	 */
	private void showCreateRole() {
		if (roleSelector == null) {
			roleSelector = (new RoleSelector());
			RoleSelector localRoleSelector = roleSelector;
			String imgPath = Utils.joinPath(GameConfig.cacheDirectory,
					PacketHandler.pageNames[1]);
			if (localRoleSelector.midBackground == null) {
				localRoleSelector.midBackground = ResourceCache.instance.getPackRegion("bg_mid", imgPath);
			}
			if (localRoleSelector.rotateBackground == null) {
				localRoleSelector.rotateBackground = ResourceCache.instance.getPackRegion("bg_xzhuan", imgPath);
			}
			if (localRoleSelector.frameImage1 == null) {
				localRoleSelector.frameImage1 = ResourceCache.instance.getPackRegion("biank_1", imgPath);
			}
			if (localRoleSelector.frameImage2 == null) {
				localRoleSelector.frameImage2 = ResourceCache.instance.getPackRegion("biank_2", imgPath);
			}
			if (localRoleSelector.modelAnim == null) {
				localRoleSelector.modelAnim = new AnimationModel(Utils.joinPath("uiani/", "rolems.anmt"));
			}
			if (localRoleSelector.roleAnims == null) {
				localRoleSelector.roleAnims = new AnimationModel[localRoleSelector.roleCount];
				for (int i = 0; i < localRoleSelector.roleAnims.length; i++) {
					localRoleSelector.roleAnims[i] = new AnimationModel(Utils.joinPath("uiani/", "rolenick.anmt"));
					localRoleSelector.roleAnims[i].setAction(i, -1);
				}
			}
			if (localRoleSelector.slots == null) {
				localRoleSelector.slots = new RoleSlot[localRoleSelector.slotCount];
				for (int i = 0; i < localRoleSelector.slots.length; i++) {
					localRoleSelector.slots[i] = new RoleSlot(localRoleSelector);
				}
			}
		}
		RoleSelector selector = roleSelector;
		if (selector.slots != null) {
			selector.selectedIndex = 0;
			selector.slots[0].scale = 1.0F;
			selector.slots[0].roleIndex = selector.selectedIndex;
			selector.slots[0].configure(200.0F, 1.0F, 0.1F);
			selector.slots[1].scale = 0.6F;
			selector.slots[1].roleIndex = selector.neighborIndex(selector.slots[0].roleIndex, false);
			selector.slots[1].configure(80.0F, 0.7F, 0.7F);
			selector.slots[2].scale = 0.6F;
			selector.slots[2].roleIndex = selector.neighborIndex(selector.slots[1].roleIndex, false);
			selector.slots[2].configure(80.0F, 0.7F, 0.7F);
			selector.scrollOffset = 0;
			selector.scrollStep = 0;
			selector.needsLayout = true;
		}
		// The screen starts with a random male nickname, matching role 0 (yaochi male) selected
		// below.
		ViewNode ctrlData = new ViewNode();
		ctrlData.setValue("nick", NameGenerator.randomName(true));
		Screen cctrl = ParkerGame.loadScene("ctrl", ctrlData);
		cctrl.refreshValue(false);
		roleSelector.screen = cctrl;
		roleSelector.selectedIndex = 0;
		// Order gives index bases 0 and 2, as in setSelectedRole; each tab's script passes its
		// entity to the "stmpai" branch of handleMenuAction.
		String[] clsNames = { "yaochi", "jiuzhou" };
		SelectionGroup tabs = (SelectionGroup) cctrl.findByName("stmplt");
		int i = 0;
		while (i < clsNames.length) {
			GameEntity entity = new GameEntity();
			entity.setProperty("class", clsNames[i]);
			Option opt = (Option) UiLoader.getControlByName("it_" + clsNames[i]).copyTo(null);
			opt.setActivateScript("stmpai(this.datapd)");
			entity.addChild(opt, true);
			tabs.addChild(opt);
			i++;
		}
		setSelectedRole(cctrl, roleSelector.selectedIndex);
		ParkerGame.releaseScene(cctrl);

		// The role carousel runs as job 770 on the "strole" item, scheduled only if not already
		// queued.
		attachQueueHandler(cctrl);
		if (cctrl != null) {
			TextItem roleRender = (TextItem) cctrl.findByName("strole");
			if (roleRender != null) {
				roleRender.setHandler(770, roleSelector);
				if (!TaskWorker.instance.hasTask(roleSelector)) {
					TaskWorker.instance.schedule(roleSelector, 770);
				}
			}
		}
	}

	/**
	 * Marks the first start as done and the download as finished, then saves config before
	 * loading, so the next launch skips the first-run screen and the download branch. On rsdown it
	 * switches to qcheck with the same listener, sets progress to 0 of 5 and hands off to
	 * ResourceLoadTask on the IO pool at stage 1077.
	 */
	private void startMainLoad() {
		config.put("firstStart", "false");
		config.put("downfinish", "true");
		saveConfig();
		Screen current = UiLoader.getCurrentScreen();
		if ("rsdown".equals(current.name)) {
			ParkerGame.loadAndRegister("qcheck", current.getListener());
		}
		TaskInfo task = (TaskInfo) UiLoader.getCurrentScreen().getListener();
		task.setProperty("curprocess", Integer.valueOf(0));
		task.setProperty("process", Integer.valueOf(5));
		task.setProperty("totalprocess", Integer.valueOf(100));
		task.setProperty("proinfo",
				Strings.get("STR_MAIN_LOAD_RESOURCE"));
		stage = 1077;
		ExecutorHolder.ioPool.execute(new ResourceLoadTask(this));
	}

	/**
	 * Element 5 of the body is the result code and element 6 the payload. Any negative code except
	 * -277 shows the error text for -code and clears loading before the command is dispatched.
	 */
	@Override
	public final void onPacket(Packet packet) {
		AppLog.info("接收到的数据：" + packet.getBody());
		try {
			JsonArray body = packet.getJsonArray();
			int code = body.getInt(5);
			if (code < 0 && code != -277) {
				Strings.showToast(GearManager.getInstance().getErrorMessage(-code, (DataObject) null));
				Strings.setLoading(false);
			}
			String command = packet.getCommand();
			if (command != null) {
				if (command.equals("login")) {
					// A successful login stores the user id from element 6. A pending recent-login
					// pick goes straight to the queue; otherwise the avatar list for that user is
					// requested.
					if (code == 0) {
						try {
							this.userId = (String) body.get(6);
							if (needEnterGame) {
								needEnterGame = false;
								enterQueue();
							} else {
								ConnectionManager con = ConnectionManager.getInstance();
								String userId = this.userId;
								con.sendPacket(SessionRequest.buildSimpleRequest("avLst",
										new DataObject().put("user", new DataObject().put("userId", userId))
												.toString()));
							}
						} catch (DataException ex) {
							Strings.setLoading(false);
							ex.printStackTrace();
							AppLog.logException(ex);
						}
					}
				} else if (command.equals("avLst")) {
					if (code == 0) {
						DataObject response = parseResponse(body);
						if (response != null) {
							// A non-empty avatar list shows the role list, and an empty one opens
							// role creation.
							JsonArray avList = (JsonArray) ((DataObject) response.get("user")).get("avList");
							if (avList.size() > 0) {
								fillRoleList(avList);
							} else {
								showCreateRole();
							}
						}
						Strings.setLoading(false);
					}
				} else if (command.equals("avAdd")) {
					if (code == 0) {
						DataObject response = parseResponse(body);
						if (response != null) {
							JsonArray avList = (JsonArray) ((DataObject) response.get("user")).get("avList");
							int count = avList.size();
							// The newly created avatar is taken to be the last entry of the
							// returned list; its id is stored and the queue entered without
							// returning to the role list.
							if (count > 0) {
								count--;
								avatarId = ((DataObject) avList.get(count)).getString("avatarId");
								enterQueue();
							}
						}
					} else {
						Strings.showToast(GearManager.getInstance().getErrorMessage(-code, (DataObject) null));
					}
				} else if (command.equals("avDel")) {
					Strings.setLoading(false);
				} else if (command.equals("logout")) {
					if (code == 0 && RiskSceneController.autoSave) {
						GameUtils.logout(false, true, -1);
						Strings.showToast(Strings.get("STR_BTCLL"), 2000);
					}
				} else if (command.equals("enterQ")) {
					DataObject response = parseResponse(body);
					if (response != null) {
						// Admission stops the queue-count polling, loads the game pages and sets
						// up the game scene with the chosen user, avatar, class, gender, level and
						// name. It then drops the queue background and registers every in-game
						// packet handler on the connection.
						if (code == 0) {
							TaskWorker.instance.removeJob(this, 513);
							loadPage(gamePageNames[0], gamePageNames[1]);
							RiskSceneController scene = RiskSceneController.getInstance();
							ConnectionManager.getInstance().registerListener(scene, scene);
							SessionPacketHandler.getInstance().clear();
							scene.clearRiskState();
							RiskSceneController.setMode(2);
							scene.setState(6);
							scene.setAvatarId(avatarId);
							scene.setUserId(this.userId);
							scene.setClassType(classType);
							scene.setGender(gender);
							scene.setLevel(roleLevel);
							scene.setName(roleName);
							scene.start();
							TaskWorker.instance.removeJob(queueTask, 769);
							if (queueTask != null) {
								queueTask.releaseLayers();
							}
							queueTask = null;
							ConnectionManager.getInstance().registerListener(SessionPacketHandler.getInstance(),
									SessionPacketHandler.getInstance());
							ConnectionManager.getInstance().registerListener(ScenePacketHandler.getInstance(),
									ScenePacketHandler.getInstance());
							ConnectionManager.getInstance().registerListener(PlayerPacketHandler.getInstance(),
									PlayerPacketHandler.getInstance());
							ConnectionManager.getInstance().registerListener(CooldownArc.getInstance(),
									CooldownArc.getInstance());
							ConnectionManager.getInstance().registerListener(SpellBar.getInstance(),
									SpellBar.getInstance());
							ConnectionManager.getInstance().registerListener(SceneEventHandler.getInstance(),
									SceneEventHandler.getInstance());
							ConnectionManager.getInstance().registerListener(MonsterEventHandler.getInstance(),
									MonsterEventHandler.getInstance());
							ConnectionManager.getInstance().registerListener(Navigator.getInstance(),
									Navigator.getInstance());
							ConnectionManager.getInstance().registerListener(MailManager.getInstance(),
									MailManager.getInstance());
							ConnectionManager.getInstance().registerListener(UiEventHandler.getInstance(),
									UiEventHandler.getInstance());
							ConnectionManager.getInstance().registerListener(MessagePacketHandler.getInstance(),
									MessagePacketHandler.getInstance());
							Strings.setLoading(false);
						} else if (-277 == code) {
							try {
								int wait = response.getInt("wait");
								if (wait > 0) {
									if (!TaskWorker.instance.hasJob(this, 513)) {
										TaskWorker.instance.scheduleWithInterval(this, 513, 0L, 3000L);
									}
									ViewNode waitData = new ViewNode();
									ParkerGame.showGroup("wait", waitData);
									try {
										waitData.setValue("wait", Integer.valueOf(wait + 1));
										waitData.setValue("time", "--");
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								} else {
									Strings.setLoading(true);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				} else if (command.equals("queueCount") && code == 0) {
					// Updates the waiting count only while the wait scene is loaded, with the same
					// plus-one shift as the enterQ reply.
					DataObject response = parseResponse(body);
					if (response != null) {
						Widget waitScene = ParkerGame.findScene("wait");
						if (waitScene != null) {
							try {
								int wait = response.getInt("wait");
								ViewNode waitData = waitScene.getListener();
								if (waitData != null) {
									wait++;
									waitData.setValue("wait", Integer.valueOf(wait));
									waitData.setValue("time", "--");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLog.logException(ex);
		}
	}

	@Override
	public final boolean execute(int phase) {
		// Only phase 257 returns true, asking the worker to drop that job; every other job keeps
		// running.
		boolean removeTask = false;
		switch (phase) {
		case QCHECK_PHASE_PRELOAD:
			Screen scene = UiLoader.getCurrentScreen();
			TaskInfo info;
			// Progress animation runs on every screen except fcheck and main. The tip is replaced
			// after 10 s with a random one different from the current text.
			if ((!"fcheck".equals(scene.name)) && (!"main".equals(scene.name))) {
				info = (TaskInfo) scene.getListener();
				long tipstime = info.getLong("tipstime");
				if (System.currentTimeMillis() - tipstime > 10000L) {
					info.setProperty("tipstime", Long.valueOf(System
							.currentTimeMillis()));
					String old = info.getText("tips");
					String newTips;
					do {
						newTips = tips[GameUtils.randomInt(0, tips.length)];
					} while (newTips.equals(old));
					info.setValue("tips", newTips);
				}
				int cur;
				int count;
				String progress;
				int indexOf;
				if ("qcheck".equals(scene.name)) {
					// At stages 1075, 1041 and 1280 qcheck progress freezes. At 1042 only the dots
					// animate. Otherwise curprocess rises by one per tick up to "process", so with
					// ticks every 100 ms and process 5 it stops at 5 after five ticks.
					if ((stage != 1075) && (stage != 1041)
							&& (stage != 1280)) {
						if (stage != 1042) {
							cur = info.getInt2("curprocess");
							count = info.getInt2("process");
							if (cur < count) {
								cur++;
								info.setProperty("curprocess", Integer.valueOf(cur));
							}
						}
						progress = info.getText("proinfo");

						// animate the trailing dots of the progress text
						if ((!Utils.isNullOrEmpty(progress))
								&& (System.currentTimeMillis()
										- info.getLong("time") > 300L)) {
							info.setProperty("time",
									Long.valueOf(System.currentTimeMillis()));
							// The text is cut at its first '.' and "count" dots are appended, then
							// count advances and wraps to 0 after 6. For example, "Loading..."
							// with count 2 becomes "Loading.." and count 3.
							indexOf = progress.indexOf(".");
							String tempProgress = (indexOf != -1) ? progress
									.substring(0, indexOf) : progress;

							int itemCount = info.getInt2("count");
							for (int i = 0; i < itemCount; i++) {
								tempProgress = tempProgress + ".";
							}
							info.setProperty("proinfo", tempProgress);
							itemCount++;
							info.setProperty("count",
									Integer
									.valueOf((itemCount > 6) ? 0
											: itemCount));
						}
					}
					break;
				}
				if ("rsdown".equals(scene.name)
						&& ((stage == 1091) || (stage == 1106))) {
					DownloadManager dm = DownloadManager.getInstance();
					TaskInfo task = (TaskInfo) UiLoader.getCurrentScreen()
							.getListener();
					String name = dm.getCurrentZipName();
					String oldName = task.getText("curdowninfo");
					if ((!Utils.isNullOrEmpty(name)) && (!name.equals(oldName))) {
						task.setProperty("curdowninfo", name);
					}
					task.setProperty("dtcprocess",
							Integer.valueOf(dm.getFinishedZips()));
					task.setProperty("dtprocess",
							Integer.valueOf(dm.getTotalZips()));
					task.setProperty("jprotx", name);
					count = dm.getZipProgress();
					if (count < task.getInt2("dtftprocess")) {
						count++;
						dm.setZipProgress(count);
					}
					task.setProperty("dtfcprocess",
							Integer.valueOf(count));
				}
			}
			break;
		case QCHECK_PHASE_REGIST:
			removeTask = true;
			break;
		case REFRESH_QUEUE_WAIT:
			// Asks the server for the current queue position; the reply arrives as queueCount in
			// onPacket.
			Packet packet = SessionRequest.buildEmptyRequest("queueCount");
			ConnectionManager.getInstance().sendPacket(packet);
			break;
		case QCHECK_PHASE_LABEL:
			updateStatusTicker();
			break;
		default:
			break;
		}
		return removeTask;
	}

	@Override
	public final boolean invoke(Object key, Object[] args) {
		// Keys are tried against scenes in a fixed order: "go", fcheck, apktip, main, regt, svch,
		// the ctrl and slrl handlers, wait, then bdzh. Each block runs only if nothing earlier
		// claimed the key, so a key name shared by two scenes goes to the first loaded one in that
		// order.
		boolean handled = false;
		if ("go".equals(key)) {
			String screen = (String) args[0];
			if ("main".equals(screen)) {
				enterMainMenu(null);
				handled = true;
			} else if ("regt".equals(screen)) {
				// The registration screen starts with empty account, password and confirmation
				// fields.
				ViewNode data = new ViewNode();
				data.setValue("dacct", "");
				data.setValue("dpswd", "");
				data.setValue("dpswdf", "");
				attachQueueHandler(ParkerGame.loadAndRegister(screen, data));
				handled = true;
			} else if ("xgwd".equals(screen)) {
				handled = true;
			}
		}
		if ((!handled) && (ParkerGame.findScene("fcheck") != null)) {
			String into;
			if ("selct".equals(key)) {
				into = (String) args[0];
				// The download choice is kept in config and saved at stage 1089. On submit choice
				// "a" needs 300 MB and anything else 100 MB, and the MB count times 1024 is passed
				// to Strings.hasFreeSpace. A true result shows the size tip and sets stage 1280,
				// which freezes qcheck progress; otherwise the current stage is run again through
				// onRemoved.
				config.put("downtype", into);
				handled = true;
			} else if ("submit".equals(key)) {
				into = (String) config.get("downtype");
				int needMB = "a".equals(into) ? 300 : 100;
				if (Strings.hasFreeSpace((long) (needMB * 1024))) {
					ViewNode tipsData = new ViewNode();
					tipsData.setValue("desc",
							Strings.get("STR_MAIN_RES_NEED") + needMB
							+ Strings.get("STR_MAIN_CLEAR_RAM"));
					ParkerGame.showGroup("mtips", tipsData);
					stage = 1280;
				} else {
					onRemoved(stage);
				}
				handled = true;
			}
		}
		if ((!handled) && (ParkerGame.findScene("apktip") != null)) {
			if ("dlapk".equals(key)) {
				// An existing package file resets the download manager and moves to stage 1042.
				// Otherwise a true hasFreeSpace(10240) shows the 10 MB tip, and a false one starts
				// the package download with the progress text reset.
				if (Strings.checkFile("shuangxiu.apk", null)) {
					DownloadManager.getInstance().reset();
					stage = 1042;
				} else if (Strings.hasFreeSpace(10240L)) {
					ViewNode tipsData = new ViewNode();
					tipsData.setValue("desc",
							Strings.get("STR_MAIN_RES_NEED") + 10
							+ Strings.get("STR_MAIN_CLEAR_RAM"));
					ParkerGame.showGroup("mtips", tipsData);
					stage = 1280;
				} else {
					ChannelSdk.getInstance().downloadApk();
					TaskInfo task = (TaskInfo) UiLoader.getCurrentScreen()
							.getListener();
					task.setProperty("curprocess", Integer.valueOf(0));
					task.setProperty("proinfo",
							Strings.get("STR_MAIN_DOWNLOAD_NEW_PACKET"));
					stage = 1042;
				}
				handled = true;
			} else if ("canceldl".equals(key)) {
				// Cancelling goes back to fetching version.txt at stage 1075.
				TaskInfo task = (TaskInfo) UiLoader.getCurrentScreen().getListener();
				task.setProperty("curprocess", Integer.valueOf(0));
				task.setProperty("proinfo",
						Strings.get("STR_MAIN_DOWNLOAD_VERSION_FILE"));
				loadVersionFile();
				stage = 1075;
				handled = true;
			}
		}
		if (!handled) {
			Widget scene = ParkerGame.findScene("main");
			ViewNode local;
			if (scene != null) {
				local = scene.getListener();
				if ("fwweb".equals(key)) {
					handled = true;
				} else if ("findpswd".equals(key)) {
					handled = true;
				} else if ("login".equals(key)) {
					// The guest label only re-runs auto-registration when the stored account is
					// already a guest. Named logins require 6–30 alphanumeric account characters
					// and 6–20 alphanumeric password characters, which is a shorter password limit
					// than validateAccount's 30, before TalsaRen.login is called.
					RiskSceneController.autoSave = true;
					if (!Strings.isNetworkOk()) {
						Strings.showToast(Strings.get("STR_WLBKY"), 2000);
						handled = true;
					} else {
						String username = (String) args[0];
						if (Strings.get("STR_YOUKE").equals(username)) {
							if ("youke".equals(accountType)) {
								autoRegister(false, false);
							}
						} else {
							setCredentials((String) args[0], (String) args[1],
									"regist");
							boolean valuesOK = true;
							if ((loginAccount == null)
									|| (loginAccount.length() < 6)
									|| (loginAccount.length() > 30)) {
								valuesOK = false;
								Strings.showToast(Strings.get("STR_INFO9"),
										2000);
							} else if (!isAlphanumeric(loginAccount)) {
								valuesOK = false;
								Strings.showToast(Strings.get("STR_INFO10"),
										2000);
							} else if ((loginPassword == null)
									|| (loginPassword.length() < 6)
									|| (loginPassword.length() > 20)) {
								valuesOK = false;
								Strings.showToast(Strings.get("STR_INFO11"),
										2000);
							} else if (!isAlphanumeric(loginPassword)) {
								valuesOK = false;
								Strings.showToast(Strings.get("STR_INFO12"),
										2000);
							}
							if (valuesOK) {
								Strings.setLoading(true);
								TalsaRen.login(Strings.getActivity(),
										loginAccount.trim(),
										loginPassword.trim(), loginListener);
							}
						}
						handled = true;
					}
				} else if (key.equals("chagacct")) {
					// Switches to another stored account only when the current one has at least
					// six characters. handled stays false here, so later checks still see the key.
					String[] accountInfo = resourceManager.pickAccount(true);
					if ((loginAccount != null) && (loginAccount.length() >= 6)) {
						setCredentials(accountInfo[0], accountInfo[1],
								accountInfo[2]);
						if ("youke".equals(accountType)) {
							local.setValue("acct", Strings.get("STR_YOUKE"));
						} else {
							local.setValue("acct", loginAccount);
						}

						local.setValue("pswd", loginPassword);
					}
				}
				if ("ykksdr".equals(key)) {
					// "ykksdr" forces a guest registration; "bdzh" opens the account-binding
					// screen with the queue background.
					autoRegister(true, false);
					handled = true;
				} else if ("bdzh".equals(key)) {
					Screen bdzh = ParkerGame.loadAndRegister("bdzh", null);
					attachQueueHandler(bdzh);
					handled = true;
				}
			}
			if (!handled) {
				Widget scene2 = ParkerGame.findScene("regt");
				if (scene2 != null) {
					String newAccount;
					String repeatPassword;
					TextLabel tipLabel;
					if ("ctacct".equals(key)) {
						// Registration needs a valid account, a valid password and a matching
						// confirmation. The messages separate an empty account from an invalid one
						// but use one text for every password problem.
						setCredentials((String) args[0], (String) args[1],
								"regist");
						confirmPassword = (String) args[2];
						if (validateAccount(loginAccount, false) == 10) {
							if (validateAccount(loginPassword, true) == 10) {
								if (loginPassword.equals(confirmPassword))
									TalsaRen.regist(Strings.getActivity(),
											loginAccount, loginPassword,
											new RegisterCallback(this));
								else {
									Strings.showToast(
											Strings.get("STR_LCMMB"), 2000);
								}
							} else {
								Strings.showToast(
										Strings.get("STR_MMZNS"), 2000);
							}
						} else if ((loginAccount == null)
								|| (loginAccount.length() == 0)) {
							Strings.showToast(Strings.get("STR_QSRZH"),
									2000);
						} else {
							Strings.showToast(Strings.get("STR_ZHZNS"),
									2000);
						}
						handled = true;
					} else if ("ckacc".equals(key)) {
						// Codes 0, 1, 2, 6, 7 and 9 index the ten-entry message array directly;
						// 10, the only other code an account check returns, shows "OK".
						newAccount = (String) args[0];
						tipLabel = (TextLabel) scene2.findByName("attip");
						int login_errors = validateAccount(newAccount, false);
						String register_erors_info = null;
						String[] infos = {
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_0"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_1"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_2"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_3"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_4"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_5"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_6"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_7"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_8"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_9") };
						switch (login_errors) {
						case 0:
						case 1:
						case 2:
						case 6:
						case 7:
						case 9:
							register_erors_info = infos[login_errors];
							tipLabel.setText(register_erors_info);
							break;
						default:
							tipLabel.setText("OK");
						}

						handled = true;
					} else if ("ckpsd".equals(key)) {
						// Codes 0–4 show their message. Code 8 (over 30 characters) and 10 fall to
						// the default, where a non-empty repeat that differs shows message 5 and
						// anything else shows "OK".
						newAccount = (String) args[0];
						repeatPassword = (String) args[1];
						tipLabel = (TextLabel) scene2.findByName("pstip");
						int login_errors = validateAccount(newAccount, true);
						String register_erors_info = null;
						String[] infos = {
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_0"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_1"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_2"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_3"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_4"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_5"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_6"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_7"),
								Strings.get("STR_MAIN_REGIST_ERORR_INFO_8") };
						switch (login_errors) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							register_erors_info = infos[login_errors];
							tipLabel.setText(register_erors_info);
							break;
						default:
							if (!Utils.isNullOrEmpty(repeatPassword)) {
								if (!newAccount.equals(repeatPassword)) {
									tipLabel.setText(infos[5]);
								} else {
									tipLabel.setText("OK");
								}
								break;
							}

							tipLabel.setText("OK");
						}

						handled = true;
					}
				}
				if (!handled) {
					Widget scene3 = ParkerGame.findScene("svch");
					ViewNode item;
					if (scene3 != null) {
						if ("stsvitem".equals(key)) {
							// Picking a server row starts the resource download with that row as
							// the pending server.
							item = (ViewNode) args[0];
							if (item != null) {
								startDownload(item);
							}
							handled = true;
						} else if ("lastsvitem".equals(key)) {
							// A recent-login entry restores the role fields from the row and sets
							// needEnterGame so the later login reply enters the queue. The level
							// is parsed with Integer.parseInt, which throws on non-numeric text.
							item = (ViewNode) args[0];
							if (item != null) {
								roleLevel = Integer.parseInt(item
										.getString("level"));
								roleName = item.getString("usna");
								gender = item.getString("gender");
								classType = item.getString("class");
								avatarId = item.getString("avatarId");
								startDownload(item);
								needEnterGame = true;
							}
							handled = true;
						} else if (key.equals("bktmain")) {
							enterMainMenu(null);
							handled = true;
						}
					}
					if (!handled) {
						if (handleMenuAction(key, args)) {
							handled = true;
						} else if (handleRoleAction(key, args)) {
							handled = true;
						} else {
							Widget scene5 = ParkerGame.findScene("wait");
							// Cancelling the wait only stops the queue-count polling job.
							if ((scene5 != null) && ("cancel".equals(key))) {
								if (TaskWorker.instance.hasJob(this, 513)) {
									TaskWorker.instance.removeJob(this, 513);
								}
								handled = true;
							} else {
								if (ParkerGame.findScene("bdzh") != null) {
									if ("bound".equals(key)) {
										// Binding validates account, password and confirmation
										// like registration, then starts an auto-registration with
										// the bind flag set.
										bindAccount = ((String) args[0]);
										bindPassword = ((String) args[1]);
										String repeatPassword = (String) args[2];
										if (validateAccount(bindAccount, false) == 10) {
											if (validateAccount(bindPassword,
													true) == 10) {
												if (bindPassword
														.equals(repeatPassword)) {
													autoRegister(false, true);
												} else {
													Strings.showToast(
															Strings.get("STR_LCMMB"),
															2000);
												}
											} else {
												Strings.showToast(
														Strings.get("STR_MMZNS"),
														2000);
											}
										} else if ((bindAccount == null)
												|| (bindAccount.length() == 0)) {
											Strings.showToast(Strings.get("STR_QSRZH"), 2000);
										} else {
											Strings.showToast(Strings.get("STR_ZHZNS"), 2000);
										}
										handled = true;
									} else if ("back".equals(key)) {
										enterMainMenu(null);
										handled = true;
									}
								}
							}
						}
					}
				}
			}
		}
		return handled;
	}

	@Override
	public final void onRemoved(int id) {
		TaskInfo task;
		String downFinish;
		switch (id) {
		case QCHECK_PHASE_REGIST:
			// First step: builds the qcheck screen data with progress 0 of 95, a random tip and
			// the local version. It starts UpdateLoop and runs jobs 1024 and 4100 every 100 ms
			// (4100 only if absent), then moves to 1025.
			task = new TaskInfo();
			task.setProperty("tipstime", Long.valueOf(System.currentTimeMillis()));
			task.setProperty("proinfo",
					Strings.get("STR_MAIN_CHECK_NET_STATUS"));
			task.setProperty("tips", tips[GameUtils.randomInt(0, tips.length)]);
			task.setProperty("curprocess", Integer.valueOf(0));
			task.setProperty("process", Integer.valueOf(95));
			task.setProperty("totalprocess", Integer.valueOf(100));
			task.setProperty("count", Integer.valueOf(0));
			task.setProperty("time", Long.valueOf(System.currentTimeMillis()));
			task.setProperty("version", VersionUtil.getLocalVersion(Strings.getActivity())
					.toString());
			AnimationModel bg = this.bgAnim.copy();
			bg.setScale(this.bgAnim.getScaleX(), this.bgAnim.getScaleY());
			task.setProperty("bgani", bg);
			AnimationModel logobg = this.logoAnim.copy();
			logobg.setScale(this.logoAnim.getScaleX(), this.logoAnim.getScaleY());
			task.setProperty("logobg", logobg);
			ParkerGame.loadAndRegister("qcheck", task);
			stage = 1025;
			ExecutorHolder.cpuPool.execute(new UpdateLoop(this));
			TaskWorker.instance.scheduleWithInterval(this, 1024, 0L, 100L);
			if (!TaskWorker.instance.hasJob(this, 4100)) {
				TaskWorker.instance.scheduleWithInterval(this, 4100, 0L, 100L);
			}
			break;
		case 1025:
			// Resets progress, starts the update check and moves to 1040.
			task = (TaskInfo) UiLoader.getCurrentScreen().getListener();
			task.setProperty("curprocess", Integer.valueOf(0));
			task.setProperty("proinfo",
					Strings.get("STR_MAIN_CHECK_GAME_VERSION"));
			VersionUtil.checkUpdate();
			stage = 1040;
			break;
		case 1075:
			// Parses the downloaded version.txt through the resource downloader created by
			// loadVersionFile, then moves to 1088.
			versionLoader.parseVersion(ResourceCache.findResourceStream(
					"version.txt").getSource());
			stage = 1088;
			break;
		case 1076:
			UiLoader.getCurrentScreen().getListener();
			// Queued files start downloading with stage 1090. With none queued, downfinish
			// decides: anything but a missing value or "false" starts the main load, while a
			// missing key or "false" opens the second download round at 1104.
			if (DownloadManager.getInstance().hasFiles()) {
				initDownloadProgress();
				DownloadManager.getInstance().start();
				stage = 1090;
				break;
			}
			downFinish = (String) config.get("downfinish");
			if ((downFinish != null) && (!"false".equals(downFinish))) {
				startMainLoad();
				break;
			}
			initDownloadProgress();
			stage = 1104;
			break;
		case 1077:
			// Sets up the account store, loads a stored account, opens the main menu and stops the
			// progress job 1024; this is where startupPending first becomes false.
			this.resourceManager = AccountStore.getInstance();
			this.resourceManager.init(GameMainActivity.instance);
			fillRandomAccount();
			instance.invoke("go", new String[] { "main" });
			TaskWorker.instance.removeJob(this, 1024);
			startupPending = false;
			break;
		case 1088:
			// A missing or "true" firstStart shows the first-run choice screen with "allres"
			// preselected (stage 1089); any other value goes straight to the update check at 1076.
			readConfigFile();
			String str = (String) config.get("firstStart");
			if ((str == null) || (str.equals("true"))) {
				task = new TaskInfo();
				task.setProperty("version", VersionUtil.getLocalVersion(Strings.getActivity())
						.toString());
				AnimationModel bga = this.bgAnim.copy();
				bga.setScale(this.bgAnim.getScaleX(), this.bgAnim.getScaleY());
				task.setProperty("bgani", bga);
				AnimationModel logo = this.logoAnim.copy();
				logo.setScale(this.logoAnim.getScaleX(), this.logoAnim
						.getScaleY());
				task.setProperty("logobg", logo);
				Screen fcheck = ParkerGame.loadAndRegister("fcheck", task);
				SelectionGroup list = (SelectionGroup) fcheck.findByName("list");
				Option m = (Option) fcheck.findByName("allres");
				list.select(m, false);
				m.isScrollable();
				stage = 1089;
			} else {
				task = (TaskInfo) UiLoader.getCurrentScreen().getListener();
				task.setProperty("curprocess", Integer.valueOf(0));
				task.setProperty("process", Integer.valueOf(1));
				task.setProperty("totalprocess", Integer.valueOf(100));
				task.setProperty("proinfo",
						Strings.get("STR_MAIN_CHECK_UPDATE"));
				stage = 1076;
			}
			break;
		case 1089:
			// Saves the download choice, leaves the choice screen and continues at 1076 with the
			// update-check text.
			saveConfig();
			Command cmd = new Command("!back");
			UiLoader.handleCommand(cmd);
			task = (TaskInfo) UiLoader.getCurrentScreen().getListener();
			task.setProperty("curprocess", Integer.valueOf(0));
			task.setProperty("process", Integer.valueOf(1));
			task.setProperty("totalprocess", Integer.valueOf(100));
			task.setProperty("proinfo",
					Strings.get("STR_MAIN_CHECK_UPDATE"));
			stage = 1076;
			break;
		case 1090:
			// Unfinished zips switch the screen to unzip progress at 1091. Otherwise downfinish
			// decides between the main load and the second round, as in 1076.
			if (!DownloadManager.getInstance().isAllZipsFinished()) {
				task = (TaskInfo) UiLoader.getCurrentScreen().getListener();
				task.setProperty("dtcprocess", Integer.valueOf(0));
				task.setProperty("dtprocess", Integer.valueOf(DownloadManager
						.getInstance().getFinishedFiles()));
				task.setProperty("totalprotx",
						Strings.get("STR_MAIN_UNZIP_RES"));
				task.setProperty("dtfcprocess", Integer.valueOf(0));
				task.setProperty("dtftprocess", Integer.valueOf(100));
				task.setProperty("jprotx",
						DownloadManager.getInstance().getCurrentZipName());
				stage = 1091;
				break;
			}
			downFinish = (String) config.get("downfinish");
			if ((downFinish != null) && (!"false".equals(downFinish))) {
				startMainLoad();
				break;
			}
			initDownloadProgress();
			stage = 1104;
			break;
		case 1091:
			downFinish = (String) config.get("downfinish");
			if ((downFinish != null) && (!"false".equals(downFinish))) {
				startMainLoad();
				break;
			}
			initDownloadProgress();
			stage = 1104;
			break;
		case 1104:
		// Second download round: queued files start with stage 1105 and fresh counters; with none
		// queued the main load starts.
		case 1536:
			task = (TaskInfo) UiLoader.getCurrentScreen().getListener();
			if (DownloadManager.getInstance().hasFiles()) {
				DownloadManager.getInstance().start();
				stage = 1105;
				task.setProperty("dtcprocess", Integer.valueOf(DownloadManager
						.getInstance().getFinishedFiles()));
				task.setProperty("dtprocess", Integer.valueOf(DownloadManager
						.getInstance().getTotalFiles()));
				task.setProperty("totalprotx",
						Strings.get("STR_MAIN_DOWNLOAD_MAP_RES"));
				task.setProperty("tolbarvl", "");
				task.setProperty("cmbtpro", "");
				task.setProperty("dtfcprocess", Integer.valueOf(0));
				task.setProperty("dtftprocess", Integer.valueOf(100));
				task.setProperty("jprotx", "");
				task.setProperty("barvl", "");
				task.setProperty("cmbjpro", "");
				task.setProperty("curdowninfo", "");
				break;
			}
			startMainLoad();
			break;
		case 1105:
			// Unfinished zips show unzip progress at 1106, whose case only starts the main load;
			// otherwise the main load starts at once.
			if (!DownloadManager.getInstance().isAllZipsFinished()) {
				task = (TaskInfo) UiLoader.getCurrentScreen().getListener();
				task.setProperty("dtcprocess", Integer.valueOf(DownloadManager
						.getInstance().getFinishedZips()));
				task.setProperty("dtprocess", Integer.valueOf(DownloadManager
						.getInstance().getTotalZips()));
				task.setProperty("totalprotx",
						Strings.get("STR_MAIN_UNZIP_MAP_RES"));
				task.setProperty("dtfcprocess", Integer.valueOf(0));
				task.setProperty("dtftprocess", Integer.valueOf(100));
				task.setProperty("jprotx",
						DownloadManager.getInstance().getCurrentZipName());
				stage = 1106;
				break;
			}
			startMainLoad();
			break;
		case 1106:
			startMainLoad();
			break;
		default:
			break;
		}
	}

	/**
	 * Reuses the listener when rsdown is already the current screen and otherwise opens rsdown
	 * with new data, so repeated calls do not stack screens. Every call resets the download
	 * counters and picks a new tip.
	 */
	private void initDownloadProgress() {
		Screen scene = UiLoader.getCurrentScreen();
		TaskInfo task;
		if (!"rsdown".equals(scene.name)) {
			task = new TaskInfo();
			AnimationModel bga = this.bgAnim.copy();
			bga.setScale(this.bgAnim.getScaleX(), this.bgAnim.getScaleY());
			task.setProperty("bgani", bga);
			AnimationModel logo = this.logoAnim.copy();
			logo.setScale(this.logoAnim.getScaleX(), this.logoAnim.getScaleY());
			task.setProperty("logobg", logo);
			ParkerGame.loadAndRegister("rsdown", task);
		} else {
			task = (TaskInfo) scene.getListener();
		}
		task.setProperty("ztdown", Boolean.valueOf(false));
		task.setProperty("codown", Boolean.valueOf(false));
		task.setProperty("joingm", Boolean.valueOf(false));
		task.setProperty("tipstime", Long.valueOf(System.currentTimeMillis()));
		task.setProperty("dtcprocess", Integer.valueOf(DownloadManager
				.getInstance().getFinishedFiles()));
		task.setProperty("dtprocess", Integer.valueOf(DownloadManager
				.getInstance().getTotalFiles()));
		task.setProperty("totalprotx",
				Strings.get("STR_MAIN_DOWNLOAD_RES"));
		task.setProperty("tolbarvl", "");
		task.setProperty("cmbtpro", "");
		task.setProperty("dtfcprocess", Integer.valueOf(0));
		task.setProperty("dtftprocess", Integer.valueOf(100));
		task.setProperty("jprotx", "");
		task.setProperty("barvl", "");
		task.setProperty("cmbjpro", "");
		task.setProperty("curdowninfo", "");
		task.setProperty("tips", tips[GameUtils.randomInt(0, tips.length)]);
	}

	/**
	 * Sends {"user":{"userId","avatarId"},"gameId":0}. userId comes from the login reply, so this
	 * is only meaningful after it; the answer arrives as enterQ.
	 */
	private void enterQueue() {
		try {
			String userId = this.userId;
			String avatarId = this.avatarId;
			DataObject particular = new DataObject();
			particular.put("userId", userId);
			particular.put("avatarId", avatarId);
			DataObject root = new DataObject();
			root.put("user", particular);
			root.put("gameId", 0);
			Packet packet = SessionRequest.buildSimpleRequest("enterQ",
					root.toString());
			ConnectionManager.getInstance().sendPacket(packet);
		} catch (DataException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final boolean accepts(Packet packet) {
		try {
			String command = packet.getCommand();
			if ((command.equals("logout"))
					|| (command.equals("login"))
					|| (command.equals("avLst"))
					|| (command.equals("avAdd"))
					|| (command.equals("avDel"))
					|| (command.equals("enterQ"))
					|| (command.equals("queueCount")))
				return true;
		} catch (DataException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * The background object is created once, but its layers are rebuilt and laid out on every
	 * call.
	 */
	public final void startQueueTask() {
		if (queueTask == null) {
			queueTask = new SceneBackground();
		}
		queueTask.createLayers();
		queueTask.layoutLayers();
	}

	/**
	 * Reloads the login pages, then acts only on stages 1537 and 1536. For 1536, availableMb 250
	 * gives 25 MB, so 25 * 1024 goes to hasFreeSpace; 5 gives 1. A true result shows the size tip,
	 * and false starts UpdateLoop and the 100 ms jobs as in the first startup step.
	 */
	public final void onStageChanged(int current) {
		int needMB = 1;
		loadPage(pageNames[0], pageNames[1]);
		stage = current;
		if (stage == 1537) {
			TaskInfo task = new TaskInfo();
			task.setProperty("tipstime", Long.valueOf(System.currentTimeMillis()));
			task.setProperty("proinfo",
					Strings.get("STR_MAIN_DOWNLOAD_NEW_PACKET"));
			task.setProperty("tips", tips[GameUtils.randomInt(0, tips.length)]);
			task.setProperty("curprocess", Integer.valueOf(0));
			task.setProperty("process", Integer.valueOf(0));
			task.setProperty("totalprocess", Integer.valueOf(100));
			task.setProperty("count", Integer.valueOf(0));
			task.setProperty("time", Long.valueOf(System.currentTimeMillis()));
			task.setProperty("version", VersionUtil.getLocalVersion(Strings.getActivity())
					.toString());
			AnimationModel bga = this.bgAnim.copy();
			bga.setScale(this.bgAnim.getScaleX(), this.bgAnim.getScaleY());
			task.setProperty("bgani", bga);
			AnimationModel logo = this.logoAnim.copy();
			logo.setScale(this.logoAnim.getScaleX(), this.logoAnim.getScaleY());
			task.setProperty("logobg", logo);
			ParkerGame.loadAndRegister("qcheck", task);
			if (Strings.hasFreeSpace(10240L)) {
				ViewNode tipsData = new ViewNode();
				tipsData.setValue("desc",
						Strings.get("STR_MAIN_RES_NEED") + 10
						+ Strings.get("STR_MAIN_CLEAR_RAM"));
				ParkerGame.showGroup("mtips", tipsData);
			} else {
				ExecutorHolder.cpuPool.execute(new UpdateLoop(this));
				TaskWorker.instance.scheduleWithInterval(this, 1024, 0L, 100L);
				if (!TaskWorker.instance.hasJob(this, 4100)) {
					TaskWorker.instance.scheduleWithInterval(this, 4100, 0L, 100L);
				}
			}
		} else if (stage == 1536) {
			initDownloadProgress();
			if (availableMb >= 10)
				needMB = availableMb / 10;
			else if (availableMb == 0) {
				needMB = 0;
			}
			if (Strings.hasFreeSpace((long) (needMB * 1024))) {
				ViewNode tipsData = new ViewNode();
				tipsData.setValue("desc",
						Strings.get("STR_MAIN_RES_NEED") + needMB
						+ Strings.get("STR_MAIN_CLEAR_RAM"));
				ParkerGame.showGroup("mtips", tipsData);
			} else {
				ExecutorHolder.cpuPool.execute(new UpdateLoop(this));
				TaskWorker.instance.scheduleWithInterval(this, 1024, 0L, 100L);
				if (!TaskWorker.instance.hasJob(this, 4100)) {
					TaskWorker.instance.scheduleWithInterval(this, 4100, 0L, 100L);
				}
			}
		}
	}

	public final void enterMainMenu(String hint) {
		// A stored account fills the form, with guests showing the guest label instead of their
		// account id. Recent avatars and the pending enter-game flag are cleared each time.
		fillRandomAccount();
		ViewNode data = new ViewNode();
		if ("youke".equals(accountType))
			data.setValue("acct", loginAccount == null ? ""
					: Strings.get("STR_YOUKE"));
		else {
			data.setValue("acct", loginAccount == null ? "" : loginAccount);
		}

		data.setValue("pswd", loginPassword == null ? "" : loginPassword);
		Screen scene = ParkerGame.loadAndRegister("main", data);
		attachQueueHandler(scene);
		loadNickAnim();
		needEnterGame = false;
		if (hint != null) {
			Strings.showToast(hint);
		}

		if (this.avatarSlots != null) {
			for (int i = 0; i < this.avatarSlots.length; i++) {
				this.avatarSlots[i] = null;
			}
		}

		// Background music comes from the "name" field of the map_000000 record and is skipped
		// when empty.
		DataObject dialog = GearManager.getInstance().getPet("map_000000");
		if (dialog != null)
			try {
				String filename = dialog.getString("name");
				if (!Utils.isNullOrEmpty(filename)) {
					BgmPlayer.getInstance().playMusic(filename);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				AppLog.logException(this, ex);
			}
	}

	public final void changePassword(String oldAccount, String oldPassword,
			String newPassword, String repeatPassword) {
		int aErrorId = validateAccount(oldAccount, false);
		if (aErrorId == 10) {
			int oErrorId = validateAccount(oldPassword, true);
			int nErrorId = validateAccount(newPassword, true);
			if ((oErrorId == 10) && (nErrorId == 10)) {
				if (newPassword.equals(repeatPassword)) {
					Strings.setLoading(true);
					account = oldAccount;
					password = newPassword;
					TalsaRen.change_pwd(GameMainActivity.instance, oldAccount,
							newPassword, oldPassword, changePwdListener);
				} else {
					Strings.showToast(Strings.get("STR_LCMMB"));
				}
			} else {
				Strings.showToast(Strings.get("STR_MMZNS"));
			}
		} else if (GameUtils.isEmptyString(oldAccount)) {
			Strings.showToast(Strings.get("STR_QSRZH"));
		} else {
			Strings.showToast(Strings.get("STR_ZHZNS"));
		}
	}

	public final void loadVersionFile() {
		// A new downloader replaces any earlier one. The URL is built from the version URL format
		// with the file name and resource path, queued and started; parsing happens later at stage
		// 1075.
		if (versionLoader != null) {
			versionLoader = null;
		}

		versionLoader = new ResourceDownloader();
		String versionFile = "version.txt";
		String url = String.format(GameUrls.versionUrlFormat, new Object[] {
				versionFile, ResourceDownloader.resourcePath });
		DownloadManager.getInstance().addDownload(url, versionFile);
		DownloadManager.getInstance().start();
	}

	private void readConfigFile() {
		StreamSource streamSource = ResourceCache
				.findResourceStream("config.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				streamSource.openStream()), 512);
		try {
			// Each "key:value" line goes into config. A line splitting into any number of parts
			// other than two is skipped, and a later duplicate key overwrites the earlier one.
			for (String line = ""; (line = reader.readLine()) != null;) {
				String[] splits = line.split(":");
				if (splits.length == 2) {
					config.put(splits[0], splits[1]);
				}
			}
			reader.close();
			streamSource.close();
		} catch (Exception ex) {
			// an unreadable config leaves the entries read so far
		}
	}

	public final void initLogin() {
		// The background is scaled separately on each axis to fill the screen, and the logo gets
		// the same factors so both line up.
		this.bgAnim = new AnimationModel(Utils.joinPath("local/",
				"loginbg.anmt"), (byte) 0);
		float scalex = ParkerGame.getInstance().getScreenWidth()
				* 1.0F / this.bgAnim.getWidth();
		float scaley = ParkerGame.getInstance().getScreenHeight()
				* 1.0F / this.bgAnim.getHeight();
		this.bgAnim.setScale(scalex, scaley);
		this.logoAnim = new AnimationModel(Utils.joinPath("local/",
				"logobg.anmt"), (byte) 0);
		this.logoAnim.setScale(scalex, scaley);
		loadPage(pageNames[0], pageNames[1]);
		ParkerGame.disposeIfNeeded(this);
		ParkerGame.loadAndRegister("splg", null);
		// Job 257 fires after 2000 ms; onRemoved's first case then opens qcheck and starts the
		// chain.
		TaskWorker.instance.scheduleWithDelay(this, 257, 2000L);
		TalsaRen.init(Strings.getActivity(), "zh-cn", "GAME_ID", "APP_ID", "",
				"", false);
	}

	public final void sendLastInfo() {
		try {
			if (PlayerUnit.mainPlayer != null) {
				// mainPlayer is checked again inside the lock on it, so another thread clearing it
				// between the two checks is handled.
				synchronized (PlayerUnit.mainPlayer) {
					if (PlayerUnit.mainPlayer != null) {
						int level = PlayerUnit.mainPlayer.getLevel();
						String name = PlayerUnit.mainPlayer.getName();
						String tid = PlayerUnit.mainPlayer.getGId();
						// Only a player with a positive level, a name and a game id is recorded.
						// The record is pushed into the recent slots, and every filled slot's JSON
						// goes into one array.
						if ((level > 0) && (!GameUtils.isEmptyString(name))
								&& (!GameUtils.isEmptyString(tid))) {
							setAvatarInfo(name, level, tid);
							pushRecentAvatar(avatarInfo);
							pushRecentAvatar(avatarInfo);
							JsonArray infos = new JsonArray();
							for (int i = 0; i < avatarSlots.length; i++) {
								if (avatarSlots[i] != null) {
									infos.add(avatarSlots[i].json);
								}
							}

							String lastInfo = infos.toString();
							// The request key is the MD5 of openId with a fixed suffix, while
							// getAccountSignature hashes the same suffix text placed before openId
							// and upper-cases it.
							String key = Utils.md5(openId + "9.qq.com");
							AppLog.info("lastInfo=" + lastInfo);
							if (lastInfo != null) {
								LoginRequest request = this.httpClient;
								String openId = this.openId;
								SaveServerCallback saveServer = new SaveServerCallback(
										this);
								List valuePairs = new ArrayList();
								valuePairs.add(new BasicNameValuePair("user",
										openId));
								valuePairs.add(new BasicNameValuePair("key", key));
								valuePairs.add(new BasicNameValuePair("serverId",
										lastInfo));
								// The recent-avatar list is posted in the "serverId" field to the
								// server-list URL, with the current time appended as a query
								// parameter so each request URL differs; the answer goes to
								// SaveServerCallback.
								HttpRequest httpRequest = new HttpRequest(
										GameUrls.serverListUrl.concat("?time="
												+ System.currentTimeMillis()), saveServer,
										valuePairs);
								HttpDispatcher.getInstance().send(httpRequest);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			AppLog.logException(this, ex);
		}
	}

	public final void finishStartup() {
		startupPending = false;
	}

	/**
	 * MD5 of a fixed prefix followed by openId, returned in upper case; a null openId becomes the
	 * text "null".
	 */
	public final String getAccountSignature() {
		String sign = "9.qq.com" + openId;
		return Utils.md5(sign).toUpperCase();
	}

	/**
	 * Releases the cached nickname animation and nulls it so loadNickAnim fetches it again.
	 */
	public final void releaseNickAnim() {
		if (nickAnim != null) {
			nickAnim.releaseResource();
			nickAnim = null;
		}
	}

	public final boolean isMale() {
		return gender.equals("male");
	}
}

/*
 * Acts as a static client for a game account and payment backend. init chooses a set of endpoint
 * URLs and dialog strings from the debug flag or the language, stores the game and union
 * identifiers, and reports an app-open event whose reply may configure the com.inmobi tracker
 * classes. The account calls build a Bundle of form fields and pass it to asyncRequest, which
 * starts a RequestTask; their callbacks save the returned user id and sign in static fields.
 * isLogin, purchase, bind and change_pwd read that saved state, so init must run first and a login
 * or registration should come before them.
 */
package com.talsaren.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.inmobi.a.a_2;
import com.inmobi.a.b_2;
import com.talsaren.android.googleinapp.GoogleInAppPurchase;
import com.talsaren.android.utils.Talsaren_LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class TalsaRen extends Activity {
	private static final String TAG = "TalsaRen";
	/**
	 * Sent as "v" or "SDKVersion" with every request, and logged by init.
	 */
	protected static final String SDK_VERSION = "Android1.0.2";
	/**
	 * Action codes are sent in the "action" field: init sends ActionNameOpen, and regist sends
	 * ActionNameRegist after a code-0 reply.
	 */
	private static String ActionNameOpen = "1";
	static String ActionNameAutoRegist = "2";
	static String ActionNameRegist = "3";
	/**
	 * Stays empty until init; sent as product_id, pid or domain.
	 */
	static String GAME_ID = "";
	/**
	 * The URL fields stay empty until init fills them. asyncRequest drops any request whose URL is
	 * empty, so a call made before init, or after init with an unknown language, only logs.
	 */
	private static String PURCHASE_URL = "";
	private static String API_REGIST_URL = "";
	private static String API_FREGIST_URL = "";
	private static String API_LOGIN_URL = "";
	/**
	 * CHECK_USER_INFO, CHANGE_PWD and BIND_ACCOUNT start as null rather than empty, so init must
	 * set them before bind or change_pwd call url.equals on them.
	 */
	public static String CHECK_USER_INFO;
	private static String GOOGLEPLAY_CALLBACK_URL = "";
	
	static String UNION_ID = "";
	private static String UNION_SUB_ID = "";
	private static String GAMECODE = "";
	protected static LoginListener LOGIN_LISTENER = null;
	/**
	 * purchase stores its listener here and does not pass it to TalsaRenPurchaseObject; each
	 * purchase replaces the previous listener.
	 */
	public static PurchaseListener PURCHASE_LISTENER = null;
	/**
	 * Written by the login, regist and bind callbacks whenever their data holds both user_id and
	 * sign. Read by isLogin, by purchase as uid and token, and by bind and change_pwd as sign.
	 */
	static String LOGIN_AUTH_USERID = "";
	static String LOGIN_AUTH_TOKEN = "";
	static String ADS_CONFIGURATION = "";
	public static String CHANGE_PWD;
	public static String BIND_ACCOUNT;
	/**
	 * These are English defaults. init replaces them only for zh-tw or zh-cn; debug mode keeps the
	 * English text.
	 */
	protected static String NOTICE_LANAGE_1 = "Close the purchase page?";
	protected static String NOTICE_LANAGE_2 = "Okay";
	protected static String NOTICE_LANAGE_3 = "Cancel";
	protected static String NOTICE_LANAGE_4 = "Close the page?";
	protected static String NOTICE_LANAGE_5 = "Notice";
	
	
	/**
	 * Returns at once. An empty URL is logged and no listener method is called; otherwise the
	 * request runs in a new RequestTask, which reports back through the listener.
	 */
	public static void asyncRequest(final String url, final Bundle parameters,
			final String httpMethod, final RequestListener listener) {
		if (url.equals("")) {
			TalsaRenUtil.logd(TAG, "Async request url is empty.");
			return;
		}
		new RequestTask(url, httpMethod, parameters, listener).start();
	}

	/**
	 * The sign is the md5 of mobId, GAMECODE and TalsaRenUtil.KEY joined in that order, so it
	 * depends on init having set GAMECODE. For example, mobId "m1" with GAMECODE "g" signs "m1g"
	 * followed by KEY. The reply is handled by RegistCallback.
	 */
	public static void autoRegist(Context context, String mobId,
			LoginListener listener) {
		Bundle params = new Bundle();
		params.putString("mob_id", mobId);
		params.putString("ip", TalsaRenUtil.getLocalIpAddress(context));
		params.putString("product_id", GAME_ID);
		params.putString("union_id", UNION_ID);
		params.putString("child_union_id", UNION_SUB_ID);
		params.putString("game_code", GAMECODE);
		params.putString("v", SDK_VERSION);
		params.putString("sign", TalsaRenUtil.md5(mobId + GAMECODE + TalsaRenUtil.KEY));
		
		asyncRequest(API_FREGIST_URL, params, "POST", new RegistCallback(
				context, listener));
	}
	
	/**
	 * The sign sent here is the token saved by an earlier login, regist or bind, so it is empty if
	 * none has succeeded.
	 */
	public static void bind(Context context,String user_name,String passwd,String mobId,final Bind_accountListener listener){
		Bundle params = new Bundle();
		params.putString("mob_id",mobId);
		params.putString("username", user_name);
		params.putString("password", passwd);
		params.putString("product_id", GAME_ID);
		params.putString("union_id", UNION_ID);
		params.putString("child_union_id", UNION_SUB_ID);
		params.putString("game_code", GAMECODE);
		params.putString("v", SDK_VERSION);
		params.putString("sign", LOGIN_AUTH_TOKEN);
		asyncRequest(BIND_ACCOUNT, params, "POST", new RequestListener(){
			public void onComplete(String response) {
				TalsaRenResponse res = new TalsaRenResponse(response);
				int code = res.getCode();
				String message = res.getMessage();
				Talsaren_LogUtil.i("info", message);
				// The saved user id and sign are overwritten whenever data parses, even when code
				// is nonzero.
				String data = res.getData();
				try {
					JSONObject json = TalsaRenUtil
							.parseJson(data);
					String user_id = json.getString("user_id");
					String sign = json.getString("sign");

					LOGIN_AUTH_USERID = user_id;
					LOGIN_AUTH_TOKEN = sign;
				} catch (Exception e) {
					TalsaRenUtil.logd(TAG,
							":Parse Json error:" + e.getMessage());
				}
				// On success the caller gets the raw data string; on a server error it gets "".
				if (code == 0) {
					listener.onComplete(code,message, data);
				} else {
					listener.onComplete(code,message,"");
				}
			}

			// Local failures use fixed codes with null data: -2 for IO, -3 for file not found and
			// -4 for a malformed URL. login and regist use the same codes.
			public void onIOException(IOException e) {
				listener.onComplete(-2,e.getMessage(),null);
			}

			public void onFileNotFoundException(FileNotFoundException e) {
				listener.onComplete(-3,e.getMessage(),null);

			}

			public void onMalformedURLException(MalformedURLException e) {
				listener.onComplete(-4,e.getMessage(),null);

			}
		});
	}
	
	/**
	 * The listener is called only when the reply parses and its code is numeric. A parse failure,
	 * a non-numeric code or any transport exception ends without a callback.
	 */
	public static void change_pwd(Context context,String user_name,String passwd,String oldpwd,final Change_pwdListener listener){
		Bundle params = new Bundle();
		params.putString("username", user_name);
		params.putString("password", passwd);
		params.putString("oldpwd", oldpwd);
		params.putString("sign", LOGIN_AUTH_TOKEN);
		Talsaren_LogUtil.i("info", "user_name:"+user_name);
		asyncRequest(CHANGE_PWD, params, "POST", new RequestListener(){
			public void onComplete(String response) {
				Talsaren_LogUtil.i("info", "change_pwd:"+response);
				try{
					// This reply is read directly as JSON with string fields code and message, and
					// is not wrapped in TalsaRenResponse as the other calls are.
					JSONObject json = new JSONObject(response);
					String code = json.getString("code");
					String message = json.getString("message");
					Talsaren_LogUtil.i("info", "change_pwd_code:"+code);
					Talsaren_LogUtil.i("info", "change_pwd_msg:"+message);
					
					listener.onComplete(Integer.parseInt(code),message);
				}catch(Exception e){
				}
			}

			public void onIOException(IOException e) {
			}

			public void onFileNotFoundException(FileNotFoundException e) {
				
			}

			public void onMalformedURLException(MalformedURLException e) {
			
			}
		});
	}
	
	/**
	 * Passes the request straight to GoogleInAppPurchase; no saved login state is used here.
	 */
	public static void googleInAppPurchase(Context context,
			String productId){
		GoogleInAppPurchase.purchase(context, productId);		
	}
	
	/**
	 * The debug flag is checked before the language, so debug endpoints win whatever language is
	 * given. The language comparison is lowercased, so "ZH-TW" also selects the second set.
	 */
	public static void init(final Context context,
			String language,String gameId,String unionId,
			String unionSubId,
			String gameCode, boolean isDebugModel) {
		Log.i(TAG, "Init SDK:" + SDK_VERSION);
		if(isDebugModel){
			// Runs only when isDebugModel is true, so ENABLE_LOG is never reset to false here.
			TalsaRenUtil.ENABLE_LOG = isDebugModel;
			PURCHASE_URL = "https://debug.example/pay/mpay";
			API_REGIST_URL = "https://debug.example/apimob/regist";
			API_LOGIN_URL = "https://debug.example/apimob/login";
			API_FREGIST_URL = "https://debug.example/apimob/fplay";
			ADS_CONFIGURATION = "https://debug.example/apimob/unionConfig";
			CHECK_USER_INFO = "https://debug.example/apimob/userinfo";
			CHANGE_PWD = "https://debug.example/apimob/changepwd";
			BIND_ACCOUNT = "https://debug.example/apimob/account";
		}else if(language.toLowerCase().equals("zh-tw")){
			PURCHASE_URL = "https://tw.example/pay/mpay";
			API_REGIST_URL = "https://tw.example/apimob/regist";
			API_LOGIN_URL = "https://tw.example/apimob/login";
			API_FREGIST_URL = "https://tw.example/apimob/fplay";
			CHECK_USER_INFO = "https://tw.example/apimob/userinfo";
			CHANGE_PWD = "https://tw.example/apimob/changepwd";
			BIND_ACCOUNT = "https://tw.example/apimob/account";
			ADS_CONFIGURATION = "https://tw.example/apimob/unionConfig";
			NOTICE_LANAGE_1 = "您確定要關閉儲值頁面嗎?";
			NOTICE_LANAGE_2 = "確定";
			NOTICE_LANAGE_3 = "取消";
			NOTICE_LANAGE_4 = "您確定要退出嗎?";
			NOTICE_LANAGE_5 = "友情提示";
		}else if(language.toLowerCase().equals("zh-cn")){
			PURCHASE_URL = "https://cn.example/pay/mpay";
			API_REGIST_URL = "https://cn.example/apimob/regist";
			API_LOGIN_URL = "https://cn.example/apimob/login";
			API_FREGIST_URL = "https://cn.example/apimob/fplay";
			CHECK_USER_INFO = "https://cn.example/apimob/userinfo";
			CHANGE_PWD = "https://cn.example/apimob/changepwd";
			BIND_ACCOUNT = "https://cn.example/apimob/account";
			ADS_CONFIGURATION = "https://cn.example/apimob/unionConfig";
			NOTICE_LANAGE_1 = "您确定要关闭充值页面吗?";
			NOTICE_LANAGE_2 = "确定";
			NOTICE_LANAGE_3 = "取消";
			NOTICE_LANAGE_4 = "您确定要退出吗?";
			NOTICE_LANAGE_5 = "友情提示";
		}
		else{
			// With an unknown language the URLs and notices keep their earlier values, which are
			// empty strings on a first init. The later app-open request is then dropped by
			// asyncRequest.
			Log.i(TAG, "Init Error:Language [" + language + "] not found.");
		}		
		
		// The identifiers are stored after the branch, so they are set even when the language is
		// not found.
		GAME_ID = gameId;
		GAMECODE = gameCode;
		UNION_ID = unionId;
		UNION_SUB_ID = unionSubId;
		Bundle params_aduid = new Bundle();
		params_aduid.putString("domain", GAME_ID);
		params_aduid.putString("udid",TalsaRenUtil.getLocalDeviceId(context));
		params_aduid.putString("SDKVersion", SDK_VERSION);
		params_aduid.putString("union_id", UNION_ID);
		params_aduid.putString("action", ActionNameOpen);
		
		Talsaren_LogUtil.i("info", "domain:"+GAME_ID);
		Talsaren_LogUtil.i("info", "udid:"+TalsaRenUtil.getLocalDeviceId(context));
		Talsaren_LogUtil.i("info", "SDKVersion:"+SDK_VERSION);
		Talsaren_LogUtil.i("info", "union_id:"+UNION_ID);
		Talsaren_LogUtil.i("info", "action:"+ActionNameOpen);
		Talsaren_LogUtil.i("info", ADS_CONFIGURATION);
		asyncRequest(ADS_CONFIGURATION, params_aduid, "POST",
				new RequestListener() {
					public void onComplete(String response) {
						Talsaren_LogUtil.i("info", response);
						try {
							// The reply must have a string "code" and an "info" string that itself
							// holds JSON. A code of 0 leads to reading the nested inmobi object
							// and its AppId.
							JSONObject json = new JSONObject(response);
							String info_code = json.getString("code");
							String info_info = json.getString("info");
							Talsaren_LogUtil.i("info", "info_code:"+info_code);
							Talsaren_LogUtil.i("info", "info_info:"+info_info);
							int infocode = Integer.parseInt(info_code);
							if (infocode == 0) {
								JSONObject In_ads_root = null;
								JSONObject json1 = new JSONObject(info_info);
								In_ads_root = json1
										.getJSONObject("inmobi");
									if (In_ads_root != null) {
										String inmobiappid = In_ads_root
												.getString("AppId");
										Talsaren_LogUtil.i("info", "inmobi_appid:"+inmobiappid);
										// This call sequence is repeated in regist; keep both
										// copies in step when changing it. The cast needs context
										// to be an Activity; otherwise the ClassCastException ends
										// in the empty catch below.
										a_2.a(b_2.DEBUG);
										com.inmobi.adtracker.androidsdk.a_2
												.a();
										com.inmobi.adtracker.androidsdk.a_2
												.a((Activity)context,
														inmobiappid);
										com.inmobi.adtracker.androidsdk.a_2
												.a();
										com.inmobi.adtracker.androidsdk.a_2.b();
										com.inmobi.adtracker.androidsdk.a_2
												.a();
										com.inmobi.adtracker.androidsdk.a_2
												.a("talsaren");
									}
								
							}

						} catch (Exception e) {

						}
					}

					// Transport failures of the app-open event are ignored, so init reports no
					// outcome to the caller.
					@Override
					public void onIOException(IOException e) {

					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e) {

					}

					@Override
					public void onMalformedURLException(MalformedURLException e) {
					}
				});
		};	

	
	/**
	 * True once any callback has stored a non-empty sign; nothing in this class clears it.
	 */
	public static boolean isLogin(){
		return !LOGIN_AUTH_TOKEN.equals("");
	}
	
	public static void login(Context cx,String username,String password,final LoginListener listener){
		Bundle params = new Bundle();
		params.putString("username", username);
		params.putString("password", password);
		params.putString("product_id", GAME_ID);
		params.putString("union_id", UNION_ID);
		params.putString("child_union_id", UNION_SUB_ID);
		params.putString("game_code", GAMECODE);
		params.putString("v", SDK_VERSION);
		
		asyncRequest(API_LOGIN_URL, params, "POST", new RequestListener(){
			public void onComplete(String response) {
				TalsaRenResponse res = new TalsaRenResponse(response);
				int code = res.getCode();
				String message = res.getMessage();
				String data = res.getData();
				try {
					JSONObject json = TalsaRenUtil
							.parseJson(data);
					String user_id = json.getString("user_id");
					String sign = json.getString("sign");

					LOGIN_AUTH_USERID = user_id;
					LOGIN_AUTH_TOKEN = sign;
				} catch (Exception e) {
					TalsaRenUtil.logd(TAG,
							":Parse Json error:" + e.getMessage());
				}
					// Unlike bind, the caller gets data whatever the code, so the caller must
					// check code itself.
					listener.onComplete(code,message, data);
			}

			public void onIOException(IOException e) {
				listener.onComplete(-2,e.getMessage(),null);
			}

			public void onFileNotFoundException(FileNotFoundException e) {
				listener.onComplete(-3,e.getMessage(),null);

			}

			public void onMalformedURLException(MalformedURLException e) {
				listener.onComplete(-4,e.getMessage(),null);

			}
		});
	}

	/**
	 * No network request is made here. The fields are URL-encoded onto PURCHASE_URL as a query
	 * string and shown through TalsaRenPurchaseObject. Unlike asyncRequest, an empty PURCHASE_URL
	 * is not checked, so before init the URL starts with "?".
	 */
	public static void purchase(Context context, String serverId,
			String itemName, String itemId, String realMoney,
			final PurchaseListener listener) {
		PURCHASE_LISTENER = listener;
		Bundle params = new Bundle();
		String mcc = TalsaRenUtil.getLocalSimOperator(context);
		String network = TalsaRenUtil.getLocalNetwordTypeName(context);
		String mac = TalsaRenUtil.getLocalMacAddress(context);
		// uid and token come from the last successful login state and are empty strings if there
		// has been none.
		params.putString("uid", LOGIN_AUTH_USERID);
		params.putString("token", LOGIN_AUTH_TOKEN);
		params.putString("item", itemId);
		params.putString("itemname", itemName);
		params.putString("pid", GAME_ID);
		params.putString("sid", serverId);
		params.putString("mcc", mcc);
		params.putString("mac", mac);
		params.putString("network", network);
		params.putString("val", realMoney);
		params.putString("v", SDK_VERSION);
		params.putString("union_id", UNION_ID);
		params.putString("child_union_id", UNION_SUB_ID);;
		params.putString("game_code", GAMECODE);
		
		String urls = PURCHASE_URL + "?" + TalsaRenUtil.encodeUrl(params);
		TalsaRenUtil.logd(TAG, urls);

		TalsaRenPurchaseObject purchase = new TalsaRenPurchaseObject(context,
				urls);
		purchase.show();
	}

	public static void regist(final Context context, String username,
			String password, final LoginListener listener) {
		Bundle params = new Bundle();
		params.putString("username", username);
		params.putString("password", password);
		params.putString("product_id", GAME_ID);
		params.putString("union_id", UNION_ID);
		params.putString("child_union_id", UNION_SUB_ID);
		params.putString("game_code", GAMECODE);
		params.putString("v", SDK_VERSION);

		asyncRequest(API_REGIST_URL, params, "POST", new RequestListener() {
			public void onComplete(String response) {
				TalsaRenResponse res = new TalsaRenResponse(response);
				int code = res.getCode();
				String message = res.getMessage();
				String data = res.getData();
				// Only a code-0 reply also reports a registration event to the ads configuration
				// endpoint. That event's reply is handled on its own and does not affect what the
				// caller receives.
				if (code == 0) {
					Bundle params_aduid = new Bundle();
					params_aduid.putString("domain", GAME_ID);
					params_aduid.putString("udid",TalsaRenUtil.getLocalDeviceId(context));
					params_aduid.putString("SDKVersion", SDK_VERSION);
					params_aduid.putString("union_id", UNION_ID);
					params_aduid.putString("action", ActionNameRegist);

					Talsaren_LogUtil.i("info", "domain:" + GAME_ID);
					Talsaren_LogUtil.i("info", "udid:" + TalsaRenUtil.getLocalDeviceId(context));
					Talsaren_LogUtil.i("info", "SDKVersion:" + SDK_VERSION);
					Talsaren_LogUtil.i("info", "union_id:" + UNION_ID);
					Talsaren_LogUtil.i("info", "action:" + ActionNameRegist);

					asyncRequest(ADS_CONFIGURATION, params_aduid, "POST",
							new RequestListener() {
								public void onComplete(String response) {
									Talsaren_LogUtil.i("info",response);
									try {
										JSONObject json = new JSONObject(
												response);
										String info_code = json
												.getString("code");
										String info_info = json
												.getString("info");
										Talsaren_LogUtil.i("info", "info_code:" + info_code );
										Talsaren_LogUtil.i("info", "info_info:" + info_info );
										int infocode = Integer
												.parseInt(info_code);
										if (infocode == 0) {
											JSONObject In_ads_root = null;
											JSONObject json1 = new JSONObject(
													info_info);
											In_ads_root = json1
													.getJSONObject("inmobi");
											if (In_ads_root != null) {
												String inmobiappid = In_ads_root
														.getString("AppId");
												Talsaren_LogUtil.i("info", "inmobi_appid:" + inmobiappid);
												// Same tracker setup as in init; a context that is
												// not an Activity is caught and silently skipped.
												a_2
														.a(b_2.DEBUG);
												com.inmobi.adtracker.androidsdk.a_2
														.a();
												com.inmobi.adtracker.androidsdk.a_2
														.a((Activity) context,
																inmobiappid);
												com.inmobi.adtracker.androidsdk.a_2
														.a();
												com.inmobi.adtracker.androidsdk.a_2
														.b();
												com.inmobi.adtracker.androidsdk.a_2
														.a();
												com.inmobi.adtracker.androidsdk.a_2
														.a("talsaren");
											}

										}

									} catch (Exception e) {

									}
								}

								@Override
								public void onIOException(IOException e) {

								}

								@Override
								public void onFileNotFoundException(
										FileNotFoundException e) {

								}

								@Override
								public void onMalformedURLException(
										MalformedURLException e) {
								}
							});
				}
				// As in login, the credentials are saved if data parses, whatever the code, and
				// the listener always receives data.
				try {
					JSONObject json = TalsaRenUtil
							.parseJson(data);
					String user_id = json.getString("user_id");
					String sign = json.getString("sign");

					LOGIN_AUTH_USERID = user_id;
					LOGIN_AUTH_TOKEN = sign;
				} catch (Exception e) {
					TalsaRenUtil.logd(TAG,
							":Parse Json error:" + e.getMessage());
				}
				listener.onComplete(code,message, data);
			}

			public void onIOException(IOException e) {
				listener.onComplete(-2,e.getMessage(),null);
			}

			public void onFileNotFoundException(FileNotFoundException e) {
				listener.onComplete(-3,e.getMessage(),null);

			}

			public void onMalformedURLException(MalformedURLException e) {
				listener.onComplete(-4,e.getMessage(),null);

			}
		});
	}

	/**
	 * Code 0 comes from a successful server reply. -2, -3 and -4 are local transport failures with
	 * null data; any other code is passed through from the server.
	 */
	public interface LoginListener {

		public void onComplete(int code, String msg, String data);
	}

	public interface PurchaseListener {

		public void onComplete(int code, String msg);
	}

	/**
	 * Implemented by every caller of asyncRequest. The account methods turn the three exception
	 * callbacks into codes -4, -3 and -2.
	 */
	public interface RequestListener {

		public void onComplete(String response);

		public void onMalformedURLException(MalformedURLException e);

		public void onIOException(IOException e);

		public void onFileNotFoundException(FileNotFoundException e);

	}

	/**
	 * data is the raw reply data on code 0, "" on a server error and null on a transport failure.
	 */
	public interface Bind_accountListener {

		public void onComplete(int code, String msg, String data);
	}

	/**
	 * Receives only codes parsed from the server reply; change_pwd never reports local failures
	 * here.
	 */
	public interface Change_pwdListener {

		public void onComplete(int code, String msg);
	}
}

/*
 * Drives the account SDK's static calls (register, login, guest login and bind, password change,
 * purchase) against a local account server, with each callback's result checked. setUp starts the
 * server, routes the JVM's HTTPS traffic to it through proxy system properties, makes the TLS
 * check accept its certificate, and initialises the SDK with a bare Activity. Every callback adds
 * its values to one queue, and each test reads them in arrival order with next(). tearDown stops
 * the server and clears the proxy.
 */
package com.talsaren.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.talsaren.stub.AccountServiceStub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** TalsaRen's public calls against the account-service stand-in, reached over HTTPS as the proxy for cn.example. */
@RunWith(RobolectricTestRunner.class)
public class TalsaRenTest {
    /**
     * The result code the server gives for a wrong password, both at login and for a wrong old
     * password in change_pwd.
     */
    private static final int WRONG_PASSWORD = 3;
    /**
     * Each SDK call below is followed by exactly one next(), so every answer is paired with the
     * call that caused it.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Shared login callback; the tests read data as a JSON text.
     */
    private final TalsaRen.LoginListener login = (code, msg, data) -> results.add(new Object[] {code, msg, data});
    private AccountServiceStub stub;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        stub = new AccountServiceStub(0);
        // The SDK's HTTPS requests go to this proxy port, which is the local server's own port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(stub.getPort()));
        System.setProperty("javax.net.ssl.trustStore", AccountServiceStub.KEY_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", AccountServiceStub.PASSWORD);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is initialised once per test, before any of its calls below.
        TalsaRen.init(activity, "zh-cn", "GAME_ID", "1001", "", "", false);
    }

    @After
    public void tearDown() {
        stub.stop();
        // Cleared so that code run later in the same JVM does not send HTTPS through a stopped
        // server.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private Object[] next() throws InterruptedException {
        // Waits at most 10 s; a call that never answers fails here with "no answer" instead of
        // hanging the test.
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", r);
        return r;
    }

    @Test
    public void registerThenLogin() throws Exception {
        TalsaRen.regist(activity, "hero01", "secret1", login);
        assertEquals(0, next()[0]);
        // A second registration under the same name must not succeed.
        TalsaRen.regist(activity, "hero01", "other", login);
        assertNotEquals(0, next()[0]);
        TalsaRen.login(activity, "hero01", "secret1", login);
        Object[] r = next();
        assertEquals(0, r[0]);
        assertEquals("hero01", new JSONObject((String) r[2]).getString("user_name"));
        TalsaRen.login(activity, "hero01", "wrong", login);
        assertEquals(WRONG_PASSWORD, next()[0]);
    }

    @Test
    public void guestThenBind() throws Exception {
        TalsaRen.autoRegist(activity, "device-42", login);
        Object[] r = next();
        assertEquals(0, r[0]);
        JSONObject guest = new JSONObject((String) r[2]);
        // A new guest device has need_bind 0; after the bind below, the same device id gives 1.
        assertEquals(0, guest.getInt("need_bind"));
        // This callback stores only the code, so it takes up one slot in the queue.
        TalsaRen.bind(activity, "hero02", "secret2", "bind-sign", (code, msg, data) -> results.add(new Object[] {code}));
        assertEquals(0, next()[0]);
        TalsaRen.login(activity, "hero02", "secret2", login);
        r = next();
        assertEquals(0, r[0]);
        // The bound account keeps the guest's user_id.
        assertEquals(guest.getString("user_id"), new JSONObject((String) r[2]).getString("user_id"));
        TalsaRen.autoRegist(activity, "device-42", login);
        assertEquals(1, new JSONObject((String) next()[2]).getInt("need_bind"));
    }

    @Test
    public void changePassword() throws Exception {
        TalsaRen.Change_pwdListener changed = (code, msg) -> results.add(new Object[] {code});
        TalsaRen.regist(activity, "hero03", "old-pw", login);
        assertEquals(0, next()[0]);
        // The new password comes before the old one; a wrong old password is rejected with
        // WRONG_PASSWORD.
        TalsaRen.change_pwd(activity, "hero03", "new-pw", "not-the-old", changed);
        assertEquals(WRONG_PASSWORD, next()[0]);
        TalsaRen.change_pwd(activity, "hero03", "new-pw", "old-pw", changed);
        assertEquals(0, next()[0]);
        TalsaRen.login(activity, "hero03", "new-pw", login);
        assertEquals(0, next()[0]);
        TalsaRen.login(activity, "hero03", "old-pw", login);
        assertEquals(WRONG_PASSWORD, next()[0]);
    }

    @Test
    public void purchaseIsUnpaid() throws Exception {
        TalsaRen.regist(activity, "hero04", "secret4", login);
        assertEquals(0, next()[0]);
        TalsaRen.purchase(activity, "s1", "Gems", "gem100", "6", (code, msg) -> results.add(new Object[] {code, msg}));
        // purchase shows a dialog whose WebView loads the pay page; runPayPage plays the page's
        // part, after which the callback gives 1 and "cmd_close".
        String url = runPayPage();
        assertTrue(url, url.startsWith("https://cn.example/pay/mpay?") && url.contains("item=gem100"));
        assertArrayEquals(new Object[] {1, "cmd_close"}, next());

        TalsaRen.googleInAppPurchase(activity, "gem100");
        assertArrayEquals(new Object[] {1, "RESULT_USER_CANCELED"}, next());
    }

    /**
     * Runs the SDK's pay page shown last as its WebView would (Robolectric's runs no script): fetches the page from its
     * URL and makes the bridge call the page makes. Returns the URL.
     */
    public static String runPayPage() throws Exception {
        // The latest dialog is the purchase dialog, and its WebView field holds the loaded page.
        WebView web = ((TalsaRenPurchaseObject) ShadowDialog.getLatestDialog()).mWebView;
        String url = shadowOf(web).getLastLoadedUrl();
        // Fetches the page with the SDK's own HTTP helper and finds the first call of the form
        // _script_2_java_.name(); a page containing "_script_2_java_.done()" gives "done" in group
        // 1.
        Matcher call = Pattern.compile("_script_2_java_\\.(\\w+)\\(\\)").matcher(TalsaRenUtil.openUrl(url, "GET", null, ""));
        assertTrue(call.find());
        Object bridge = shadowOf(web).getJavascriptInterface("_script_2_java_");
        // Calls that no-argument method by reflection on the object registered under the bridge
        // name, as the page's script would.
        bridge.getClass().getMethod(call.group(1)).invoke(bridge);
        return url;
    }
}

/*
 * Tests WeiXing's payment path against PayServer, which runs in a separate JVM for the whole
 * class. Each test points the pay.url system property at a server, creates AppActivity and calls
 * payWeixin. It then checks either the intent sent to WeChat's pay screen or the toast that
 * explains why payment stopped.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WeiXingTest {
    private static Process payServer;
    private static String payUrl;

    @BeforeClass
    public static void startPayServer() throws Exception {
        // Launches the single-file source with this JDK's java on port 0 and the build's app id.
        // The relative path needs the working directory to be the project root.
        payServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PayServer.java", "0", BuildConfig.GG_APP_ID)
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(payServer.getInputStream())).readLine();
        payUrl = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopPayServer() {
        payServer.destroy();
    }

    /**
     * A fresh activity per call rebinds the static weiXing before paying.
     */
    private static void pay(String orderId) throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.payWeixin(new JSONObject().put("orderid", orderId).toString());
    }

    @Test
    public void payOpensWeChatPayWithTheServersOrder() throws Exception {
        WeChatApp.install();
        System.setProperty("pay.url", payUrl);
        pay("A1001");

        Intent payScreen = null;
        // Polls for up to about 5 seconds because the pay screen only opens after the server has
        // answered.
        for (int i = 0; i < 200 && payScreen == null; i++) {
            Thread.sleep(25);
            payScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(payScreen);
        assertEquals(WeChatApp.PAY_ENTRY, payScreen.getComponent().getClassName());
        // Asking again for A1001 returns the same prepayid, because the server keeps one per
        // order. Its noncestr and timestamp differ.
        JSONObject order = new JSONObject(new String(Util.httpGet(payUrl + "/payment/weixinself/payorder?appid=" + BuildConfig.GG_APP_ID + "&order=A1001")));
        assertEquals(order.getString("prepayid"), payScreen.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals(BuildConfig.GG_APP_ID, payScreen.getStringExtra("_wxapi_payreq_appid"));
        assertEquals("Sign=WXPay", payScreen.getStringExtra("_wxapi_payreq_packagevalue"));
    }

    @Test
    public void payReportsWhatStopsIt() throws Exception {
        // WeChat is not installed yet, so the not-installed toast appears at once, with no
        // waiting.
        pay("A1002");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        WeChatApp.install();
        ShadowToast.reset();
        System.setProperty("pay.url", payUrl);
        // The server answers retcode 2 with retmsg "order is empty", and the toast is that message
        // after a fixed prefix.
        pay("");
        assertEquals("返回错误order is empty", WeChatApp.awaitToast());

        ShadowToast.reset();
        // Closing the socket frees the port, so requests to it are refused. httpGet then gives
        // null, and WeiXing shows the server error and opens no pay screen.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("pay.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        pay("A1003");
        assertEquals("服务器请求错误", WeChatApp.awaitToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void getMD5GivesTheHexDigest() {
        // The MD5 of "abc" is expected as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", WeiXing.getMD5("abc"));
    }
}

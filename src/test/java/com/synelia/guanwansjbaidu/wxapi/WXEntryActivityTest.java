/*
 * Robolectric tests that deliver WeChat responses to WXEntryActivity and check what AppActivity
 * then shows. reply lets the SDK's own MMessageActV2 build the intent, as if WeChat sent it, and
 * starts the entry activity with that intent. It returns the toast that the result produces
 * through AppActivity.myHandler. The last test drives the entry activities of other flavors
 * directly through onResp, without going through an intent.
 */
package com.synelia.guanwansjbaidu.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.synelia.guanx.AppActivity;
import com.synelia.guanx.BuildConfig;
import com.synelia.guanx.WeChatApp;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * Each test needs a fresh AppActivity so that the static api and myHandler exist before any
     * reply arrives. WeChat is installed first so the SDK finds it.
     */
    @Before
    public void startApp() throws Exception {
        WeChatApp.install();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Sets the code on any BaseResp subtype and returns the same object, so a response can be
     * built inline.
     */
    private static BaseResp resp(BaseResp resp, int errCode) {
        resp.errCode = errCode;
        return resp;
    }

    /** WeChat's reply, sent to this app's WXEntryActivity as WeChat sends it; gives what AppActivity shows. */
    private static String reply(BaseResp resp) throws Exception {
        Intent[] sent = new Intent[1];
        // This context reports the package com.tencent.mm so the intent is built as coming from
        // WeChat. It captures the intent in startActivity instead of launching it.
        Context weChat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }

            @Override
            public void startActivity(Intent intent) {
                sent[0] = intent;
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Targeting the app's own application id makes the intent resolve to this flavor's
        // WXEntryActivity, which the assertion below checks.
        args.targetPkgName = BuildConfig.APPLICATION_ID;
        args.launchMode = 0; // started directly, not through a PendingIntent
        args.bundle = new Bundle();
        // The response's fields, such as errCode and the login code, travel as bundle extras that
        // the entry activity parses back.
        resp.toBundle(args.bundle);
        MMessageActV2.send(weChat, args);
        sent[0].putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        assertEquals(WXEntryActivity.class.getName(), sent[0].getComponent().getClassName());

        // Clearing earlier toasts makes awaitToast wait for the one caused by this reply.
        ShadowToast.reset();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, sent[0]).create().get();
        // The entry activity is expected to finish itself as soon as onCreate has handled the
        // reply.
        assertTrue(entry.isFinishing());
        return WeChatApp.awaitToast();
    }

    @Test
    public void acceptedLoginReachesAppActivityWithItsCode() throws Exception {
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "code-123";
        assertEquals("code-123", reply(resp(login, BaseResp.ErrCode.ERR_OK)));

        // After a login the entry activity starts AppActivity again. Both flags must be set, so an
        // existing AppActivity is brought to the front rather than a second one being stacked.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                back.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Test
    public void eachReplyMapsToItsResult() throws Exception {
        // ERR_BAN has no specific mapping and falls through to errcode_unknown. The response type
        // does not affect which text is shown.
        assertEquals("errcode_cancel", reply(resp(new PayResp(), BaseResp.ErrCode.ERR_USER_CANCEL)));
        assertEquals("errcode_deny", reply(resp(new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED)));
        assertEquals("errcode_success", reply(resp(new PayResp(), BaseResp.ErrCode.ERR_OK)));
        assertEquals("errcode_unknown", reply(resp(new PayResp(), BaseResp.ErrCode.ERR_BAN)));
    }

    @Test
    public void otherFlavorsReportABanAsUnknown() throws Exception {
        Class<?>[] flavors = {com.synelia.fish2.baiduguanwan.wxapi.WXEntryActivity.class,
                com.synelia.guanwanbaidu.wxapi.WXEntryActivity.class,
                com.synelia.guanwanguandanbaidu.wxapi.WXEntryActivity.class,
                com.synelia.guanwannnbaidu.wxapi.WXEntryActivity.class};
        for (Class<?> flavor : flavors) {
            // The toast is reset for each flavor so each assertion reads only that flavor's toast.
            // The flavor's class name is the failure message.
            ShadowToast.reset();
            Activity entry = Robolectric.buildActivity(flavor.asSubclass(Activity.class)).create().get();
            ((IWXAPIEventHandler) entry).onResp(resp(new PayResp(), BaseResp.ErrCode.ERR_BAN));
            assertEquals(flavor.getName(), "errcode_unknown", WeChatApp.awaitToast());
        }
    }
}

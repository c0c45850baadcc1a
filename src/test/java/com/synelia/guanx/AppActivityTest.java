/*
 * Checks that creating AppActivity registers the build's app id with WeChat, by finding the
 * registration broadcast the SDK sends.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startRegistersTheAppWithWeChat() throws Exception {
        // WeChat is installed before the activity starts, so the registerApp call in onCreate has
        // a WeChat package to address.
        WeChatApp.install();
        Robolectric.buildActivity(AppActivity.class).setup();

        Application app = RuntimeEnvironment.getApplication();
        // Pins the application id of the build under test.
        assertEquals("com.synelia.guanwansjbaidu", app.getPackageName());
        boolean registered = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Using |= lets any one matching broadcast among all those sent pass the test. Its
            // action and its content must match together.
            registered |= "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(intent.getAction())
                    && ("weixin://registerapp?appid=" + BuildConfig.GG_APP_ID).equals(intent.getStringExtra("_mmessage_content"));
        }
        assertTrue(registered);
    }
}

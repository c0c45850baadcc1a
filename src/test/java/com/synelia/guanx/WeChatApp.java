/*
 * Test helper that makes WeChat look installed to the SDK and waits for toasts that other threads
 * cause. install reads the signature the SDK expects through reflection. It then registers a
 * com.tencent.mm package with that signature and a pay-entry class name in its metadata, so the
 * SDK accepts the package as WeChat.
 */
package com.synelia.guanx;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** WeChat as the SDK sees it: the package com.tencent.mm in Robolectric's package manager. */
public final class WeChatApp {
    /**
     * WeiXingTest expects the pay intent to name this class, which is taken from the metadata set
     * below.
     */
    public static final String PAY_ENTRY = "com.tencent.mm.TestPayEntry";

    public static void install() throws Exception {
        // getDeclaredField throws if the SDK has no field of this name, which fails install and
        // every test that calls it.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The text of the next toast, waiting for work that another thread posts to the main looper. */
    public static String awaitToast() throws InterruptedException {
        // Polls at most 200 times at 25 ms each, about 5 seconds, idling the main looper each
        // round so that posted messages run. It stops early once any toast exists.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}

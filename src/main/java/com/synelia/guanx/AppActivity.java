/*
 * Sets up the WeChat SDK handle and a WeiXing helper when the activity is created, then exposes
 * both through static members so other code can start a payment or report a result. Because api,
 * weiXing and myHandler are only assigned in onCreate, payWeixin and any posting to myHandler need
 * this activity to have been created first.
 */
package com.synelia.guanx;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Activity {
    public static IWXAPI api;
    // Results that WXEntryActivity posts: 10700 a result key, 10708 the login code
    public static Handler myHandler;
    private static WeiXing weiXing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, BuildConfig.GG_APP_ID, true);
        api.registerApp(BuildConfig.GG_APP_ID);
        weiXing = new WeiXing(this);
        // The handler is bound to the main looper, so a message posted from any thread is handled
        // there, where a toast can be shown.
        myHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Whatever object arrives is shown as its string form, so a null obj shows as the
                // text null.
                Toast.makeText(AppActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
            }
        };
    }

    // Called by the game with the order's JSON, {"orderid": "..."}
    public static void payWeixin(String json) throws JSONException {
        // Malformed JSON throws JSONException to the caller before WeiXing is reached.
        weiXing.topay(new JSONObject(json));
    }
}

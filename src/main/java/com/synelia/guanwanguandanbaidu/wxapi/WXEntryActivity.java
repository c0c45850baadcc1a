/*
 * Acts as the WeChat callback activity for this package. onCreate creates an IWXAPI and hands it
 * the incoming intent, and the SDK reports the outcome through onResp. onResp encodes that outcome
 * as a message id and string for AppActivity's static handler, then finishes and reorders
 * AppActivity to the front.
 */
package com.synelia.guanwanguandanbaidu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.synelia.guanx.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        // With this activity registered as the handler, the SDK's answer arrives in onResp.
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        String result = "errcode_success";
        // The id is 10700 unless the response is a successful SendAuth. For example, a user cancel
        // sends 10700 with errcode_cancel.
        int msgid = 10700;
        switch (resp.errCode) {

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "errcode_deny";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "errcode_cancel";
                break;
            case BaseResp.ErrCode.ERR_OK:
                // A successful auth sends its code with id 10708. Other successful response types
                // keep the defaults.
                if (resp instanceof SendAuth.Resp) {
                    result = ((SendAuth.Resp) resp).code;
                    msgid = 10708;
                }
                break;
            // Every unlisted error code is reported as errcode_unknown.
            default:
                result = "errcode_unknown";
                break;
        }

        Message msg = new Message();
        msg.what = msgid;
        msg.obj = result;
        AppActivity.myHandler.sendMessage(msg);

        // The reorder flag returns to the existing AppActivity, so the game is not recreated.
        finish();
        Intent i = new Intent(WXEntryActivity.this, AppActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }
}

/*
 * Provides an MD5 hex helper and starts WeChat Pay orders. topay first checks the shared
 * AppActivity.api for an installed WeChat app. It then fetches the order's pay parameters over
 * HTTP on a new thread and parses the JSON. Depending on the reply, it either toasts the server's
 * error or fills a PayReq and sends it through the same api. The activity is held only weakly, so
 * toasts are skipped once it has been collected.
 */
package com.synelia.guanx;

import android.os.Handler;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXing {
    /**
     * A weak reference keeps this helper from holding the activity alive. Every use must therefore
     * handle get() returning null.
     */
    private WeakReference<AppActivity> mActivity;
    Handler m_alipay_Handler;

    // MD5加密，32位
    public static String getMD5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes());
            return getHashString(digest);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns null only when the MD5 algorithm is unavailable.
        return null;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For example, byte 0xA3 gives
     * (b>>4)&0xf = 10, so "a", then b&0xf = 3, so "3". The 16 MD5 bytes therefore give 32
     * characters. The mask drops the sign bits that the shift copies in for negative bytes.
     */
    private static String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }

    public WeiXing(AppActivity activity) {
        mActivity = new WeakReference<AppActivity>(activity);
    }

    // Shows a toast on the UI thread, since the pay request runs on a worker thread
    private void showToast(final String text) {
        final AppActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Always returns 0. The payment outcome is not reported through this return value.
     */
    public int topay(JSONObject jobj) throws JSONException {

        if (!AppActivity.api.isWXAppInstalled()) {
            Toast.makeText(mActivity.get(), "未安装微信", Toast.LENGTH_SHORT).show();
            return 0;
        }
        // Read before the thread starts, so a missing orderid throws JSONException to the caller
        // and no request is sent.
        final String OrderId = jobj.getString("orderid");
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // The base address comes from the pay.url system property and falls back to the
                // built-in default.
                String url = System.getProperty("pay.url", "https://pay.example") + "/payment/weixinself/payorder?appid=" + BuildConfig.GG_APP_ID + "&order=" + OrderId;
                try {
                    byte[] buf = Util.httpGet(url);
                    // A null or empty body is treated as a server failure.
                    if (buf != null && buf.length > 0) {
                        String content = new String(buf);
                        JSONObject json = new JSONObject(content);
                        // Any reply containing retcode counts as an error, whatever its value.
                        if (json.has("retcode")) {
                            showToast("返回错误" + json.getString("retmsg"));
                        } else {
                            // If any of these fields is missing, getString throws and the catch
                            // below shows the message.
                            PayReq req = new PayReq();
                            req.appId = json.getString("appid");
                            req.partnerId = json.getString("partnerid");
                            req.prepayId = json.getString("prepayid");
                            req.nonceStr = json.getString("noncestr");
                            req.timeStamp = json.getString("timestamp");
                            req.packageValue = json.getString("package");
                            req.sign = json.getString("sign");
                            AppActivity.api.sendReq(req);
                        }
                    } else {
                        showToast("服务器请求错误");

                    }
                } catch (Exception e) {
                    showToast("异常：" + e.getMessage());
                }
            }
        };

        // A new thread starts on each call and is not joined, so topay returns before the request
        // completes.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
        return 0;
    }

}

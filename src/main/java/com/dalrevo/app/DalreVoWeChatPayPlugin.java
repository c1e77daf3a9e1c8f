/*
 * Bridges a JavaScript pay request to the WeChat Open SDK and reports the outcome through the same
 * Capacitor call. pay checks seven string fields, registers the app id, confirms WeChat is
 * installed, then sends a PayReq and parks the call in pendingCall. A receiver registered in load
 * listens for the com.dalrevo.app.WECHAT_PAY_RESULT broadcast and settles the parked call from its
 * errorCode and errorMessage extras. handleOnDestroy unregisters that receiver and rejects any
 * call still waiting.
 */
package com.dalrevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "DalreVoWeChatPay")
public class DalreVoWeChatPayPlugin extends Plugin {

    /**
     * The one in-flight pay call, set just before sendReq and cleared once a result broadcast or
     * destroy settles it; while set, new pay calls are rejected.
     */
    private PluginCall pendingCall;

    private final BroadcastReceiver paymentResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no call waiting, such as a repeat result after settling, are
            // dropped.
            if (pendingCall == null) {
                return;
            }

            // A missing errorCode reads as ERR_COMM and so falls through to the generic rejection.
            int errorCode = intent.getIntExtra("errorCode", BaseResp.ErrCode.ERR_COMM);
            String errorMessage = intent.getStringExtra("errorMessage");

            // Success resolves with opened true, cancel gets a fixed message, and any other code
            // uses the broadcast's message, falling back to a fixed one when it is null or empty.
            if (errorCode == BaseResp.ErrCode.ERR_OK) {
                JSObject ret = new JSObject();
                ret.put("opened", true);
                pendingCall.resolve(ret);
            } else if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                pendingCall.reject("你已取消微信支付");
            } else {
                pendingCall.reject(errorMessage == null || errorMessage.isEmpty() ? "微信支付未完成" : errorMessage);
            }

            pendingCall = null;
        }
    };

    @Override
    public void load() {
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            getContext(),
            paymentResultReceiver,
            new IntentFilter("com.dalrevo.app.WECHAT_PAY_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // swallowing it lets teardown still reject the pending call.
        try {
            getContext().unregisterReceiver(paymentResultReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        if (pendingCall != null) {
            pendingCall.reject("支付页面已关闭");
            pendingCall = null;
        }
    }

    @PluginMethod
    public void pay(PluginCall call) {
        if (pendingCall != null) {
            call.reject("已有一笔微信支付正在进行");
            return;
        }

        // Each field defaults to an empty string, so a missing key and an empty value fail the
        // same check below.
        final String appId = call.getString("appId", "");
        final String partnerId = call.getString("partnerId", "");
        final String prepayId = call.getString("prepayId", "");
        final String packageValue = call.getString("packageValue", "");
        final String nonceStr = call.getString("nonceStr", "");
        final String timeStamp = call.getString("timeStamp", "");
        final String sign = call.getString("sign", "");

        if (appId.isEmpty() || partnerId.isEmpty() || prepayId.isEmpty() ||
            packageValue.isEmpty() || nonceStr.isEmpty() || timeStamp.isEmpty() || sign.isEmpty()) {
            call.reject("微信支付参数不完整");
            return;
        }

        // These early rejections happen before pendingCall is set, so they never block later
        // calls.
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
        if (!api.registerApp(appId)) {
            call.reject("微信应用注册失败");
            return;
        }

        if (!api.isWXAppInstalled()) {
            call.reject("请先安装并登录微信");
            return;
        }

        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;

        // Set before sendReq so the call is already waiting when the result broadcast arrives; if
        // the SDK refuses the request it is cleared and rejected at once.
        pendingCall = call;
        if (!api.sendReq(request)) {
            pendingCall = null;
            call.reject("微信没有接受支付请求，请检查应用签名和支付权限");
        }
    }
}

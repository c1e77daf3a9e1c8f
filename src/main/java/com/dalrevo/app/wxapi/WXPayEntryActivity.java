/*
 * Receives the result WeChat sends back after a payment, relays its error code and message as a
 * broadcast, and closes itself. onCreate hands the launching intent to the WeChat SDK, which calls
 * onReq or onResp on this activity.
 */
package com.dalrevo.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrevo.app.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id)).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are relayed and finish the activity; other response types leave it
        // open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // setPackage keeps the broadcast inside this app's own receivers.
            sendBroadcast(new Intent("com.dalrevo.app.WECHAT_PAY_RESULT").setPackage(getPackageName())
                .putExtra("errorCode", resp.errCode).putExtra("errorMessage", resp.errStr));
            finish();
        }
    }
}

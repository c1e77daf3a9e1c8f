/*
 * Robolectric tests that start MainActivity and drive the DalreVoWeChatPay plugin by posting
 * bridge messages as the web page would. pay posts an order and waits for the JavaScript the
 * bridge evaluates in the WebView. answer also plays WeChat's side by delivering a PayResp through
 * WXPayEntryActivity. await pumps the main looper until a condition holds, and every step relies
 * on it to let queued work run.
 */
package com.dalrevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import com.dalrevo.app.wxapi.WXPayEntryActivity;
import com.getcapacitor.MessageHandler;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A full order that gets past the plugin's parameter check, unlike the bare appId order used
     * below.
     */
    private static final String ORDER = "{appId:'wx1',partnerId:'1',prepayId:'2',packageValue:'6',nonceStr:'3',timeStamp:'4',sign:'5'}";

    private ActivityController<MainActivity> main;
    private WebView webView;

    @Before
    public void launch() {
        // A current WebView package is set before setup, because setup builds the bridge and its
        // WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        webView = main.get().getBridge().getWebView();
    }

    @Test
    public void launchLoadsLocalPageWithPlugin() {
        assertNotNull(main.get().getBridge().getPlugin("DalreVoWeChatPay"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void payRefusesOrEndsWithWeChatsAnswer() throws Exception {
        // With no WeChat package installed, missing fields are refused first, and a full order
        // then fails at app registration.
        pay("{appId:'wx1'}", "微信支付参数不完整");
        pay(ORDER, "微信应用注册失败");

        // Acts as WeChat, signed as the SDK checks.
        var signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayUI");
        shadowOf(main.get().getPackageManager()).installPackage(weChat);

        // Codes map to replies: 0 resolves with opened true, -2 is a cancel, and -1 uses errStr
        // when it is given, else a generic message.
        answer(0, null, "{\"opened\":true}");
        answer(-2, null, "你已取消微信支付");
        answer(-1, "余额不足", "余额不足");
        answer(-1, null, "微信支付未完成");
        // A pay left unanswered stays pending, so the next one is refused as already in progress.
        pay(ORDER, null);
        pay(ORDER, "已有一笔微信支付正在进行");
        // Destroying MainActivity ends the pending payment with a page-closed reply.
        main.destroy();
        await(reply("支付页面已关闭"));
    }

    private void pay(String order, String reply) throws InterruptedException {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage("{callbackId:'1',pluginId:'DalreVoWeChatPay',methodName:'pay',options:" + order + "}");
        // A null reply means post only, leaving the caller to decide what to wait for.
        if (reply != null) {
            await(reply(reply));
        }
    }

    private void answer(int errCode, String errStr, String reply) throws InterruptedException {
        pay(ORDER, null);
        // Waits until the plugin has launched WeChat, which Robolectric records as a started
        // activity.
        await(() -> shadowOf(main.get()).getNextStartedActivity() != null);
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        // MMessageActV2.send starts WXPayEntryActivity with the response bundle, as WeChat would.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = main.get().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.launchMode = 1;
        MMessageActV2.send(main.get(), args);
        // create runs onCreate, whose handleIntent delivers the PayResp and triggers the result
        // broadcast.
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(main.get()).getNextStartedActivity()).create();
        await(reply(reply));
    }

    private BooleanSupplier reply(String text) {
        // String.valueOf turns a null last script, seen before any JavaScript has run, into text
        // that matches nothing.
        return () -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(text);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Allows up to 500 rounds of idling plus a 10 ms sleep, about five seconds, before
        // failing.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

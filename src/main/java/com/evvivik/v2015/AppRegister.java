/*
 * Registers the app with the WeChat SDK each time this receiver fires, using the video or photo
 * app id chosen by RootScanActivity.videoMode.
 */
package com.evvivik.v2015;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		// 将该app注册到微信
        WXAPIFactory.createWXAPI(context, null).registerApp((RootScanActivity.videoMode)?"YOUR_WX_APP_ID_VIDEO":"YOUR_WX_APP_ID_PHOTO");
	}
}

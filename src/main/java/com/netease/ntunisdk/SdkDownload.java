/*
 * SDK channel reporting "download" that runs with no-pay and second-channel features. Its init
 * reports success and then copies files through DownFileReader. Login, order and account methods
 * do nothing or return null. extendFunc responds to a single method id.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.dev.fileread.DownFileReader;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

/**
 * SDK框架渠道接入方式：SdkDownload<br>
 * <b>接入渠道：</b><br>
 * 1、使用download为Key获取相关信息<br>
 */
public class SdkDownload extends SdkBase {

	public SdkDownload(Context ctx) {
		super(ctx);
        // Both features are set in the constructor, so they are already in place when init runs.
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

	@Override
	public String getChannel() {
		return "download";
	}

	@Override
	public String getSDKVersion() {
		return "3.6.0";
	}

	@Override
	protected String getUniSDKVersion() {
		return getSDKVersion();
	}

	@Override
	public void init(OnFinishInitListener listener) {
		//-- init ok.
		if (null != listener) {
			// Success is reported before the file copy starts, so the copy's outcome never changes
			// init's result.
			listener.finishInit(0);
		}

		//-- 复制文件
		DownFileReader.copy(myCtx);
	}

	@Override
	public void login() {

	}

	@Override
	public void logout() {

	}

	@Override
	public String getLoginUid() {
		return null;
	}

	@Override
	public String getLoginSession() {
		return null;
	}

	@Override
	public void upLoadUserInfo() {

	}

	@Override
	public void openManager() {

	}

	@Override
	public void checkOrder(OrderInfo orderInfo) {

	}


	@Override
	public void extendFunc(final String jsonData)
	{
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			String methodId = jsonObject.optString("methodId");
			// Only the testOrbitV3 method id does anything. Other ids are ignored, and malformed
			// JSON is caught and printed.
			if( TextUtils.equals(methodId, "testOrbitV3") ) {
				DownFileReader.show(myCtx, null);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

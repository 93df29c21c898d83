/*
 * Connects a push SDK (PushManager for remote push, NativePushManager for local alarms) to native
 * code through a plugin named "ngpush". onCreate stores the activity and handles any notification
 * in the launch intent, and onNewIntent does the same for later intents. Both go through
 * onPushNotification, which may report the open and then calls NativeOnNotification. startNGPush
 * uses the stored activity, so it must run after onCreate. Its success callback sets
 * m_is_pushmanager_init, and the token getters read that flag.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.neox.ngpush.R;
import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushConstants;
import com.netease.pushclient.NativePushManager;
import com.netease.pushclient.PushManager;

import org.json.JSONObject;

public class PluginNGPush extends PluginBase
{	
   @Override
   public String getName() 
   {
      return "ngpush";
   } 
   
   /**
    * Activity saved by onCreate; it is null until then, and every method that reads it depends on
    * that.
    */
   private Activity m_context = null;
   private boolean m_is_pushmanager_init = false;
   /**
    * Read only inside the init success callback, so setNiepushMode affects startNGPush only if it
    * is called before init succeeds.
    */
   private int niepush_mode = 1;
   private boolean m_auto_click_report = false;

   /**
    * Logs the message, then reports it as opened if the nxngpush_report_notification flag is true.
    * Any report failure is caught and logged, so native code still gets the title and message.
    */
   private void onPushNotification(NotifyMessage notification) {
       NXLog.i(0, "new intent title:" + notification.getTitle()
               + " msg:" + notification.getMsg() + " ext:" + notification.getExt());

       if (m_context.getResources().getBoolean(R.bool.nxngpush_report_notification)) {
           // 上报点击数据
           try {
               if (notification.getNgpushJson() != null) {
                   JSONObject ext = new JSONObject();
                   // Wraps the payload as {"ngpush": ...} before sending it with the request id;
                   // without that payload only the request id is reported.
                   ext.put("ngpush", notification.getNgpushJson());
                   PushManager.reportNotificationOpened(m_context, notification.getReqid(), ext.toString());
               } else {
                   PushManager.reportNotificationOpened(m_context, notification.getReqid());
               }
           } catch (Exception e) {
               NXLog.logException(e);
           }
       }
       NativeOnNotification(notification.getTitle(), notification.getMsg());
   }

	@Override
    public void onCreate(final Activity context, Bundle savedInstanceState)
    {
		m_context = context;
		// Default comes from a resource; setAutoClickReport can change it later.
		m_auto_click_report = context.getResources().getBoolean(R.bool.nxngpush_default_auto_click_report);

		try {
		    // A null result means the launch intent has nothing to handle; exceptions are logged
		    // so activity creation goes on.
		    NotifyMessage notification = NotifyMessage.getFrom(context);
		    if (notification != null) {
                onPushNotification(notification);
            }
        } catch (Exception e) {
		    NXLog.logException(e);
        }
	}

	@Override
	public void onNewIntent(Activity context, Intent intent) {
        try {
            NotifyMessage notification = NotifyMessage.getFrom(intent);
            if (notification != null) {
                onPushNotification(notification);
            }
        } catch (Exception e) {
            NXLog.logException(e);
        }

        // Runs for every new intent, whether or not a notification was parsed above. It uses the
        // stored activity, not the one passed in.
        if (m_auto_click_report) {
            try {
                PushManager.autoClickReport(m_context, intent);
            } catch (Exception e) {
                NXLog.logException(e);
            }
        }
	}

	@Override
	public void onStart(Activity context) {
        // onStart and onStop flip this flag, so it tracks whether the activity is visible.
        PushManager.setOnFront(true);
	}

	@Override
	public void onStop(Activity context) {
        PushManager.setOnFront(false);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PushManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void startNGPush() {
		PushManager.PushManagerCallback pushCallback = new PushManager.PushManagerCallback() {
			// Runs after the SDK finishes init: it applies the mode, starts the service, turns
			// sound on and vibration off, then marks init done.
			public void onInitSuccess() {
                NXLog.i(0, "onInitSuccess niepush_mode " + niepush_mode);
                PushManager.setNiepushMode(niepush_mode);
				PushManager.startService();
				PushManager.enableSound(true);
				PushManager.enableVibrate(false);
				String devId = PushManager.getDevId();
				// Set only here; if init fails the flag stays false and both token getters keep
				// returning null.
				m_is_pushmanager_init = true;
                NXLog.i(0, "devId=" + devId);
			}

			public void onInitFailed(String msg) {
			    NXLog.e("onInitFailed:" + msg);
			}
		};

		String childChannelId = m_context.getString(R.string.nxngpush_product_id);
		String appKey = m_context.getString(R.string.nxngpush_client_key);
		// Uses the product-id init only when both the product id and client key are non-empty;
		// otherwise it falls back to plain init.
		if ((!TextUtils.isEmpty(childChannelId)) && (!TextUtils.isEmpty(appKey))) {
			PushManager.initWithProductId(m_context, childChannelId, appKey, pushCallback);
		} else {
			PushManager.init(m_context, pushCallback);
		}
	}

	public String getDeviceToken() {
		String devId = null;
		// Returns null until the init success callback has run.
		if (m_is_pushmanager_init) {
			devId = PushManager.getDevId();	
		}
		return devId;
	}

	public String getPushToken() {
		String token = null;
		if (m_is_pushmanager_init) {
			token = PushManager.getToken();
		}
		return token;
	}

	public String getSDKVersion() {
		return PushManager.getSdkVersion();
	}

	public boolean checkNotificationPermit() {
		return PushManager.checkNotifySetting();
	}

	public void openNotificationSetting() {
		PushManager.goToNotificationSetting();
	}

    public void enableVibrate(boolean isOn) {
        PushManager.enableVibrate(isOn);
    }

    public void enableSound(boolean isOn) {
        PushManager.enableSound(isOn);
    }

    public void enableRepeatProtect(boolean enable) {
        PushManager.enableRepeatProtect(enable);
    }

    public void setRepeatProtectInterval(int interval) {
        PushManager.setRepeatProtectInterval(interval);
    }

	public void setNiepushMode(int mode) {
        niepush_mode = mode;
    }

    public static native void NativeOnBind(boolean succ_or_fail);
    public static native void NativeOnUnbind(boolean succ_or_fail);
    public static native void NativeOnNotification(String title, String text);

    public void removePendingNotification(String alarmId) {
        NativePushManager.removeAlarm(alarmId);
    }

    public void removeAllPendingNotifications() {
        NativePushManager.removeAllAlarms();
    }

    public void newNotification(String alarmId, String title, String text, String extra) {
        NativePushManager.newAlarm(alarmId, title, text, extra);
    }

    public void startNotification(String alarmId) {
        // A failed start is only logged; the caller gets no signal.
        if (!NativePushManager.startAlarm(alarmId)) {
            NXLog.e("NativePushManager startAlarm err");
        }
    }

    /**
     * 本地推送 设置提醒时间
     **/
    public void setTime(String alarmId, int day, int hour, int minute, String extra) {
        NativePushManager.setAlarmTime(alarmId, day, hour, minute, extra);
    }

    /**
     * 本地推送   指定时长之后提醒一次
     */
    public void setOnceLater(String alarmId, int second) {
        NativePushManager.setOnceLater(alarmId, second);
    }

    /**
     * 本地推送  在指定日期提醒（传入的月份从1开始）
     */
    public void setOnceInYear(String alarmId, int year, int month, int day) {
        // The caller passes a 1-based month and this passes month - 1, so month 12 becomes 11.
        NativePushManager.setOnce(alarmId, year, month - 1, day);
    }

    /**
     * 本地推送   每日提醒   一周7天对应的bit全部置位
     */
    public void setDayRepeat(String alarmId) {
        // 0b1111111 is 127, with one bit set for each of the seven days.
        NativePushManager.setWeekRepeat(alarmId, 0b1111111);
    }

    /**
     * 本地推送  每周同一时间提醒
     */
    public void setWeekRepeat(String alarmId, int dayOfWeek) {
        int weekMask;
        // Day n in 1..7 becomes bit n-1; for example 3 gives 0b100, which is 4. Any other value
        // gives mask 0, with no day set.
        switch (dayOfWeek) {
            case 1:
                weekMask = 0b00000001;
                break;
            case 2:
                weekMask = 0b00000010;
                break;
            case 3:
                weekMask = 0b00000100;
                break;
            case 4:
                weekMask = 0b00001000;
                break;
            case 5:
                weekMask = 0b00010000;
                break;
            case 6:
                weekMask = 0b00100000;
                break;
            case 7:
                weekMask = 0b01000000;
                break;
            default:
                weekMask = 0b00000000;
                break;
        }
        NativePushManager.setWeekRepeat(alarmId, weekMask);
    }

    /**
     * 本地推送   每月几号提醒
     */
    public void setMonthRepeat(String alarmId, int dayOfMonth) {
        NativePushManager.setMonthRepeat(alarmId, PushConstants.MONTH_DAY(dayOfMonth));
    }

    // 创建自定义消息通道
    public void createPushChannel(String channelId, String name, String description, String groupId,
                                         boolean enableSparkLights, boolean enableVibration, boolean setShowBadge, String soundUri) {
        // An empty or null soundUri is passed as null.
        PushManager.createPushChannel(channelId, name, description, groupId, enableSparkLights, enableVibration,
                setShowBadge, TextUtils.isEmpty(soundUri) ? null : soundUri);
    }

    public void setAutoClickReport(boolean flag) {
        m_auto_click_report = flag;
    }

    public boolean isAutoClickReport() {
        return m_auto_click_report;
    }

    public void bind(String account, boolean back) {
	    // The second bindAccount argument is false here and true in unbind. NativeOnBind(true) is
	    // sent as soon as bindAccount returns.
	    PushManager.bindAccount(account, false, back);
        NativeOnBind(true);
	}

    public void unbind(String account) {
        PushManager.bindAccount(account, true, false);
        NativeOnUnbind(true);
    }

    public static native void NativeOnTokenInfo(String token);

	public void setRefuseTime(String begin, String end) {
		PushManager.setRefuseTime(begin, end);
	}

	public void setFeatures(String params, boolean isBind, boolean isUnbind) {
	    // The SDK takes params last, so the arguments are reordered.
	    PushManager.setFeature(isBind, isUnbind, params);
    }

    public void requestTokenInfo() {
		PushManager.find();
	}
}

/*
 * Shows a web page in a separate window added through the game activity's WindowManager, with
 * optional top or side navigation bars, a close button, loading views and cutout borders, and
 * relays messages between the page, the game SDK and other modules. init stores the activity.
 * openWebView then builds the views, the UniWebView and their listeners in a fixed order and adds
 * the window. closeWebview sends close notices before tearing the window down. Page calls enter
 * through nativeCall and postMsgToNative and are routed by handleExtendFunc. A rotation listener,
 * updateSizeAndLocation and the host's lifecycle calls share the singleton's fields to re-lay out
 * the window.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.netease.glide.Glide;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.WebViewProxy;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.RequestPermissionCallBack;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.SaveImageConfirmDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.BitmapUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.KeyboardUtil2;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LauangeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.MultiWindowModeAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.NetWorkUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.SizeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.device.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves the process through getInstance, and its fields describe the single webview
 * window currently open. A second open is refused until closeWebview has run.
 */
public class NgWebviewProxy {

	/**
	 * Both are refreshed on every handleExtendFunc call. sdkBase stays null when the SdkBase class
	 * is absent, and it is null when SdkMgr found no main channel.
	 */
	private SdkBase sdkBase;
	private ModulesManager modulesManager;
	/**
	 * Set by openWebView and kept after close; nearly every method reads it, so they assume an
	 * open has already happened.
	 */
	private WebviewParams wvParams;

	/**
	 * The activity given to init, cast from a Context. It supplies the WindowManager, the UI
	 * thread and the resources used everywhere else.
	 */
	private Activity mGameContext;
	/**
	 * Switched by the page's show and hide navigation actions; a bar appears only while both this
	 * field and the open parameters allow it.
	 */
	public  boolean isShowNavigationBar = true;

	private UniWebView			uniWv;

	/**
	 * Non-null while the refresh icon spins. Further refresh clicks are ignored then, and the
	 * animation keeps restarting itself until cancelRotateAnimation clears it.
	 */
	private RotateAnimation		mRefreshRotateAnimation;

	private RelativeLayout 		qstLoadingView;
	private FrameLayout			gifLoadingLayout;
	private ProgressBar nativeProgressBar;
	private RelativeLayout 		mContentView;
	/**
	 * The inflated root that goes into the WindowManager; mContentView and mUniWvContainer sit
	 * inside it, and the container holds the webview.
	 */
	private FrameLayout 		mUniWvRootView;
	private FrameLayout 		mUniWvContainer;
	private RelativeLayout 	mTopNavigationBar;
	private RelativeLayout 	mRightNavigationBar;
	private LinearLayout mBlackBorderTop;
	private LinearLayout mBlackBorderRight;
	private ImageView			mNgwebviewClose;
	private ImageView 			rBack;
	private ImageView 			rForward;
	private ImageView 			tBack;
	private ImageView 			tForward;

	/**
	 * URL and page callback id of the latest saveWebImage request. They are kept so the storage
	 * permission reply tagged webSave can finish that request.
	 */
	private String 				mIimageURL;
	private String 				mIdentifier;

	/**
	 * Parsed from the "color,alpha" background setting in openWebView and cleared in onDestroy, so
	 * one open's colors do not carry into the next.
	 */
	private String 				webviewBackgroundColor;
	private String 				webviewBackgroundAlpha;

	/**
	 * Pixel size of the display at open time, assigned only in initLayout. It is used for the
	 * default-centering test and to choose the bar for the page's show action.
	 */
	private int 				mScreenWidth;
	private int 				mScreenHeight;
	/**
	 * Last display rotation handled by the sensor listener, as a Surface.ROTATION_* value; a
	 * display rotation that differs from it triggers a new layout pass.
	 */
	private int 				rotation = 0;
	private String              brand = android.os.Build.BRAND;

	/**
	 * Non-null from the openWebView registration until onDestroy. onStop unregisters the listener
	 * but keeps the manager, and onResume re-registers only while it is non-null.
	 */
	private SensorManager 		mSensorManager;
	/**
	 * Set by the sensor listener when it handles a rotation; the keyboard listener toggles the
	 * side close button only while this is still false.
	 */
	private boolean 			isSensorChanged;
	/**
	 * Cleared by handleExtendFunc when SdkBase cannot be loaded; nothing sets it back, so later
	 * calls skip the game SDK.
	 */
	private boolean 			isHasUnisdk = true;
	/**
	 * True while no webview is open. openWebView returns early unless it is set and then clears
	 * it; closeWebview sets it again.
	 */
	private boolean 			isFistOpen = true;
	private static String TAG = "UniSDK NgWebviewProxy";
	private static NgWebviewProxy mProxy;
	/**
	 * methodId values that postMsgToNative matches, ignoring case; ngwebview_notify_native and
	 * execute_extend_func are also routed by handleExtendFunc.
	 */
	public  static final String ACTION_NOTIFY_NATIVE = "ngwebview_notify_native";
	public  static final String ACTION_CLOSEWEBVIEW = "closeWebView";
	public  static final String ACTION_COPE2PASTEBOARD = "copyToPasteboard";
	public  static final String ACTION_OPENBROWSER = "openBrowser";
	public  static final String ACTION_SAVEWEBIMAGE = "saveWebImage";
	public  static final String ACTION_SHAREMODULE = "shareModule";
	public  static final String ACTION_SURVEYUSERACTION = "surveyUserAction";
	public  static final String ACTION_SURVEYSTATE = "surveyState";
	public  static final String ACTION_DEBUG_JS_LOG = "debug_js_log";
	public static final String ACTION_EXECUTE_EXTEND_FUNC = "execute_extend_func";

	/**
	 * The value -1 means there is no game-window cutout mode for onDestroy to restore.
	 */
	private int 				originalLayoutInDisplayCutoutMode = -1;
	/**
	 * URL of the long-pressed image, kept for the background save that runs once the permission
	 * reply tagged longClick arrives.
	 */
	private String 				imagePath = "";
	/**
	 * Target SDK of the app, read in openWebView. Storage permission is requested only when both
	 * this and the device are at Android 6.0 or later.
	 */
	private int 				mTargetSdkVersion = 0;

	/**
	 * True when a cutout is declared but its size is zero; the borders then get a fixed 90-pixel
	 * thickness instead of the cutout size.
	 */
	private boolean 			isShowBlackBorder = false;
	/**
	 * While true, rotation handling does not show the cutout borders. It is set from the
	 * multi-window helper on the first handled rotation and by handleOnBlackBorderOfMultiWindow.
	 */
	private boolean 			isCloseBlackBorderOfMultiWindow = false;
	/**
	 * Receives the location permission outcome from the permission callback, so it must be set
	 * before a location request is answered.
	 */
	public	RequestPermissionCallBack RPCallBack;

	/**
	 * Created on first call after a second check under the class lock, then shared.
	 */
	public static NgWebviewProxy getInstance() {
		if (mProxy == null) {
			synchronized (NgWebviewProxy.class) {
				if (mProxy == null) {
					mProxy =  new NgWebviewProxy();
				}
			}
		}
		return mProxy;
	}
	/**
	 * Assigned only when an open enables the gif loading view, and not cleared afterwards.
	 */
	public FrameLayout getGifLoadingLayout() {
		return gifLoadingLayout;
	}

	/**
	 * Assigned only when an open uses the native progress bar, and not cleared afterwards.
	 */
	public ProgressBar getnativeProgressBar() {
		return nativeProgressBar;
	}
	
	/**
	 * Stays NO_UPDATE until updateSizeAndLocation runs, then becomes UPDATE_OF_FULLSCREEN or
	 * UPDATE_OF_NO_FULLSCREEN. It decides isRealFullScreen and which size the rotation handlers
	 * swap. onDestroy resets it.
	 */
	private WebviewUpdateState mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
	/**
	 * Whether the window really fills the screen for border purposes; recomputed on each handled
	 * rotation and on each updateSizeAndLocation call.
	 */
	private boolean isRealFullScreen = false;
	/**
	 * Last position and size from updateSizeAndLocation, in pixels; a malformed part keeps the
	 * earlier values.
	 */
	private int updateLocationX = 0;
	private int updateLocationY = 0;
	private int updateSizeWidth = 0;
	private int updateSizeHeight = 0;

	/**
	 * Clearing the field stops onAnimationEnd from restarting the spin and lets the next refresh
	 * click start a new one.
	 */
	public void cancelRotateAnimation(){
		if (mRefreshRotateAnimation!=null){
			mRefreshRotateAnimation.cancel();
			mRefreshRotateAnimation = null;
		}
	}

	public void setRPCallBack(RequestPermissionCallBack RPCallBack) {
		this.RPCallBack = RPCallBack;
	}

	/**
	 * Must be given the game Activity, because any other Context fails the cast. Call it before
	 * openWebView, which uses this activity throughout.
	 */
	public void init(Context context){
		mGameContext = (Activity) context;
	}

	/**
	 * True while the root view has a parent, which it gains when handleViewDisplay adds it to the
	 * WindowManager.
	 */
	public boolean isDisplayedScreen(){
		NgWebviewLog.d(TAG,"isDisplayedScreen...");
		return (mUniWvRootView.getParent() != null);
	}

	/**
	 * Switches the window between two fixed flag values, one for giving focus to the webview
	 * window and one for the game window, and replaces the whole flags field. Nothing is sent to
	 * the WindowManager when the wanted value is already set.
	 */
	public void changeFocus(boolean focus){
		NgWebviewLog.d(TAG, "changeFocus...");

		// A null root view means no webview has been opened yet.
		if (mUniWvRootView == null){
			return;
		}
		final WindowManager.LayoutParams uniWebViewRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();

		if (focus){
			NgWebviewLog.d(TAG, " Focus on the ngwebview window");
			// focus on the ngwebview window
			if (uniWebViewRootViewLayoutParams.flags == 262176) {
				NgWebviewLog.d(TAG, "ngwebview window dont need to set Flags");
				return;
			}
			uniWebViewRootViewLayoutParams.flags = 262176;
		}else {
			// focus on the game window
			NgWebviewLog.d(TAG, " Focus on the game window");
			if (uniWebViewRootViewLayoutParams.flags == 262184) {
				return;
			}
			uniWebViewRootViewLayoutParams.flags = 262184;
		}

		mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, uniWebViewRootViewLayoutParams);

	}

	/**
	 * Only visibility changes here; the window stays attached and the page keeps its state.
	 */
	public void showFloatView(){
		NgWebviewLog.d(TAG, "showFloatView...");
		if (mUniWvRootView != null) {
			mUniWvRootView.setVisibility(View.VISIBLE);
		}
	}

	public void hideFloatView(){
		NgWebviewLog.d(TAG, "hideFloatView...");
		if (mUniWvRootView != null) {
			mUniWvRootView.setVisibility(View.GONE);
		}
	}

	public void openWebView(WebviewParams params) {
		// Ignore repeated opens while a webview is shown
		if (!isFistOpen){
			return;
		}

		mGameContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);


		// Cleared before any view work, so an open that arrives during setup returns at the check
		// above.
		isFistOpen = false;
		wvParams = params;
		NgWebviewLog.d(TAG, "wvParams: " + wvParams.toString());

		// Marks that no rotation has been handled yet
		rotation = 999;

		// The tip flag is a shared static that this method sets and nothing in this class resets,
		// so it stays on for later opens.
		if (wvParams.isEnablePermissionTip()){
			LauangeUtil.enablePermissionTip = "true";
		}
		// permission
		ModulesManager.getInst().addModuleCallback("ngWebViewGeneral", "permission", new ModulesCallback() {
			// Registered on every open. One callback serves location, storage and camera requests,
			// which are told apart by permissionName and, for storage, by extra. result holds
			// comma-separated codes in which "0" counts as granted. For example, a location
			// request answered "0,0" reports true to RPCallBack, while "0,-1" reports false.
			@Override
			public void extendFuncCallback(String source, String target, String json) {
				NgWebviewLog.d(TAG, "Source: " + source);
				NgWebviewLog.d(TAG, "Target: " + target);
				NgWebviewLog.d(TAG, "permission extendFuncCallback: " + json);

				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(json);
					// 获取获取到的权限
					String results = jsonObj.optString("result");
					// 处理request不同权限回调的标志
					String extra = jsonObj.optString("extra");
					// 已授权、未授权 权限 或者 查询到的一个权限
					String permission = jsonObj.optString("permissionName");
					String[] reqResults = results.split(",");
					if(permission.contains(Manifest.permission.ACCESS_COARSE_LOCATION) && permission.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
						if (reqResults.length == 2 && "0".equals(reqResults[0]) && "0".equals(reqResults[1])){
							NgWebviewLog.d(TAG, "request location Permission success...");
							RPCallBack.result(true);
						}else{
							NgWebviewLog.d(TAG, "request location Permission fail...");
							RPCallBack.result(false);
						}
					}else if(permission.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
						if ("longClick".equals(extra)){
							if (reqResults.length == 1 && "0".equals(reqResults[0])){
								NgWebviewLog.d(TAG, "request storage Permission success...");
								// Downloading and writing the image both block, so they run on a
								// new thread instead of the callback's.
								new Thread(new Runnable() {
									@Override
									public void run() {
										save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
									}
								}).start();
							}else{
								NgWebviewLog.d(TAG, "request storage Permission fail...");
								showIsSaveImageSuccessTip(false);
							}
						}else if ("webSave".equals(extra)){
							if (reqResults.length == 1 && "0".equals(reqResults[0])){
								NgWebviewLog.d(TAG, "request storage Permission success...");
								// saveWebImg downloads only when given true; with false it just
								// reports "failed" to the page under the stored identifier.
								saveWebImg(mIdentifier, mIimageURL, true);
							}else{
								NgWebviewLog.d(TAG, "request storage Permission fail...");
								saveWebImg(mIdentifier, mIimageURL, false);
							}
						}
					}else if(permission.contains(Manifest.permission.CAMERA)) {
						if (reqResults.length == 1 && "0".equals(reqResults[0])){
							NgWebviewLog.d(TAG, "request camera Permission success...");
							// A granted camera permission starts a capture. On denial, the
							// file-picker result is answered empty only when the page is picking
							// the image itself.
							uniWv.capture();
						}else{
							NgWebviewLog.d(TAG, "request camera Permission fail...");
							if (UniWebView.mPickImgByHtml) {
								uniWv.uploadResultMessage(null, false);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after every reply, including unparsable ones, to re-apply the immersive
				// flags to the root view.
				setImmersiveLayout();
			}
		});

		// Whether to turn off the sensor function
		NgWebviewLog.d(TAG, "wvParams.isTurnOffSensor: " + wvParams.isTurnOffSensor());
		// Registered once per manager lifetime. The listener never reads the accelerometer values;
		// the events only serve as a steady trigger for comparing the display rotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mSensorManager == null && !wvParams.isTurnOffSensor()) {
			mSensorManager = (SensorManager) mGameContext.getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}

		String baseWebviewBackgroundColor = wvParams.getWebviewBackgroundColor();
		if (!TextUtils.isEmpty(baseWebviewBackgroundColor)) {
			// Expected as "color,alpha"; for example, "#000000,0.5" gives color "#000000" and
			// alpha "0.5". With fewer than two parts both fields keep their earlier values, and
			// extra parts are ignored.
			String[] litSetting = baseWebviewBackgroundColor.split(",");
			if (litSetting.length < 2) {
				NgWebviewLog.e(TAG,"webviewBackgroundColorSetting Format error, failed to set webview background color");
			} else {
				this.webviewBackgroundColor = litSetting[0];
				this.webviewBackgroundAlpha = litSetting[1];
			}
			NgWebviewLog.d(TAG,"webviewBackgroundColor: " + webviewBackgroundColor);
			NgWebviewLog.d(TAG,"webviewBackgroundAlpha: " + webviewBackgroundAlpha);
		}
		// The target SDK read here decides later permission requests. The steps below depend on
		// their order: initLayout inflates the root view that every later step searches, and
		// handleViewDisplay adds the finished view to the window last.
		mTargetSdkVersion = DeviceUtil.getTargetSdkVersion(mGameContext);
		// Initialize the adaptation model
		ModelAdapterUtil.init();
		// Initialize language
		LauangeUtil.init(mGameContext, wvParams);
		// Initialize layout
		initLayout();
		// Full screen dependent on initLayout()
		setImmersiveLayout();
		// Initialize the loadingview
		initLoadingView();
		// Initialize the blackBorder
		initBlackBorder();
		// Initialize the webview
		initWebview();
		// Initialize the ngWebviewClose button
		initNgwebviewCloseBtn();
		// Initialize the navigationbar
		initNavigationView();
		// Keyboard listening
		KeyboardUtil2.assistActivity(mUniWvRootView, mUniWvContainer,new KeyboardListener() {
			@Override
			public void up() {
				// The side close button is hidden while the keyboard is up, but only until the
				// sensor listener has handled a rotation.
				if (!isSensorChanged) {
					isSensorChanged = false;
					// Keyboard pops up, hide switch
					NgWebviewLog.d(TAG, "up()...");
					ImageView r_colse = (ImageView) mUniWvRootView.findViewById(R.id.r_close);
					r_colse.setVisibility(View.GONE);
				}
			}

			@Override
			public void down() {
				// Immersive flags are re-applied on every keyboard close, whatever isSensorChanged
				// says.
				if (!isSensorChanged) {
					isSensorChanged = false;
					// Keyboard hidden, display switch
					NgWebviewLog.d(TAG, "down()...");
					ImageView r_colse = (ImageView) mUniWvRootView.findViewById(R.id.r_close);
					r_colse.setVisibility(View.VISIBLE);
				}
				setImmersiveLayout();
			}
		});

		// Set the display effect of the container
		handleViewDisplay();

	}

	/**
	 * Builds fresh window params, whose defaults fill the screen, and then chooses size, position
	 * and cutout mode. Width and height both 0 mean full screen; otherwise the given pixel size is
	 * used, either centered or placed at the origin.
	 */
	private void handleViewDisplay() {
		WindowManager wm = mGameContext.getWindowManager();
		final WindowManager.LayoutParams layout_params = new WindowManager.LayoutParams();

		// Remove the frame margin
		mUniWvRootView.setPadding(0, 0, 0, 0);

		/**
		 1. Full screen, the priority is higher than cutout, that is, no matter whether cutout is set, as long as it is set to full screen, the full screen effect will be presented.x
		 2. If full screen = false, the priority of cutout is higher than full screen = false. If cutout = true, the width and height of full screen = false will be ignored and a full screen effect will be displayed.
		 */

		/**
		  wvParams.getWidth() == 0 && wvParams.getHeight() == 0 mean set to full screen effect, so the full screen effect is given priority, cutout Whether it is set to be ignored.
		  wvParams.getWidth() != 0 || wvParams.getHeight() != 0 means that the width and height are set, so the width and height are used first, then according to cutout = whether it is set.
		 */
		if (wvParams.getWidth() == 0 && wvParams.getHeight() == 0){
			if (wvParams.isFullScreenNoAdaptive()){
				// The display occupies the full screen, the content is displayed as is
				try {
					// The field is set by reflection, so a release without it throws here and is
					// skipped, keeping the default cutout behavior.
					Class<?> classType = layout_params.getClass();
					Field filed = classType.getField("layoutInDisplayCutoutMode");
					filed.setInt(layout_params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
				} catch (Exception e) {
				}
			}else if (wvParams.isFullScreen()){
				NgWebviewLog.d(TAG, "isHasCutout=" + wvParams.isHasCutout());
				if (wvParams.isHasCutout() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
					NgWebviewLog.d(TAG, "brand: " + brand);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						layout_params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
					}else {
						layout_params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					}
				}
			}
		}else {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && wvParams.isHasCutout()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					layout_params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
				}else {
					layout_params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				}
			}

			// && binds before ||, so the window is centered for a survey without its own position,
			// or when the origin equals one tenth of the screen size, such as (192, 108) on a
			// 1920x1080 screen; otherwise it is placed at the origin from the top-left.
			if (wvParams.isSurvey() && !wvParams.isSetSurveyXY() || (wvParams.getOriginY() == mScreenHeight / 10 && wvParams.getOriginX() == mScreenWidth / 10)) {
				// The default center
				NgWebviewLog.d(TAG, "Centered by default");
				layout_params.gravity = Gravity.CENTER;
			}else {
				// Set the center on your own;
				NgWebviewLog.d(TAG, "Centered by game");
				layout_params.x = wvParams.getOriginX();
				layout_params.y = wvParams.getOriginY();
				layout_params.gravity = Gravity.START | Gravity.TOP;
			}

			// The size is used as given in pixels, and a size with only one side 0 still takes
			// this branch.
			layout_params.width = wvParams.getWidth();
			layout_params.height = wvParams.getHeight();
		}
		NgWebviewLog.d(TAG, "wvParams.getIsFloatView(): " + wvParams.getIsFloatView());
		// Float mode "1" keeps the window non-modal and watches outside touches: those touches
		// reach the game, and the root view's listener gets ACTION_OUTSIDE and hands focus back to
		// the game.
		if ("1".equals(wvParams.getIsFloatView())) {
			layout_params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		}

		// The alpha fraction is applied to three backgrounds and the window is made translucent;
		// for example, "0.3" becomes 76 of 255. A parse failure happens before any setAlpha call,
		// so it is logged and the backgrounds stay unchanged.
		if (!TextUtils.isEmpty(webviewBackgroundAlpha)){
			layout_params.format = PixelFormat.TRANSPARENT;
			try {
				mUniWvRootView.getBackground().setAlpha((int)(Float.parseFloat(webviewBackgroundAlpha) * 255.0F));
				mContentView.getBackground().setAlpha((int)(Float.parseFloat(webviewBackgroundAlpha) * 255.0F));
				mUniWvContainer.getBackground().setAlpha((int)(Float.parseFloat(webviewBackgroundAlpha) * 255.0F));
			}catch (RuntimeException e){
				e.printStackTrace();
				NgWebviewLog.e(TAG,"webviewBackgroundAlpha Format error");
			}
		}

		// After this call the view is attached and isDisplayedScreen returns true.
		wm.addView(mUniWvRootView, layout_params);

	}

	/**
	 * Reads the screen size, inflates the root layout without a parent because the WindowManager
	 * will host it, and looks up the views the later steps use.
	 */
	private void initLayout() {
		// cutout
		int sdkInt = Build.VERSION.SDK_INT;
		final int targetSdkVersion = mGameContext.getApplicationInfo().targetSdkVersion;
		NgWebviewLog.d(TAG, "sdk_init=" + sdkInt + ", targetSdkVersion=" + targetSdkVersion);

		DisplayMetrics displayMatrics = mGameContext.getResources().getDisplayMetrics();
		mScreenWidth = displayMatrics.widthPixels;
		mScreenHeight = displayMatrics.heightPixels;
		NgWebviewLog.d(TAG, "mScreenWidth=" + mScreenWidth + ", mScreenHeight=" + mScreenHeight);

		mUniWvRootView = (FrameLayout) LayoutInflater.from(mGameContext).inflate(R.layout.ng_wv_main_act, null);

		mContentView = (RelativeLayout) mUniWvRootView.findViewById(R.id.content_view);
		mUniWvContainer = (FrameLayout) mUniWvRootView.findViewById(R.id.webview_Container);
		mTopNavigationBar = (RelativeLayout) mUniWvRootView.findViewById(R.id.top_navigation_bar);
		mRightNavigationBar = (RelativeLayout) mUniWvRootView.findViewById(R.id.right_navigation_bar);
		// A new confirm dialog is made on each open for the webview's long-press handler.
		saveImageConfirmDialog = new SaveImageConfirmDialog(mGameContext);

		// Returning false leaves the touch to the views. ACTION_OUTSIDE arrives only in float
		// mode, where the window watches outside touches.
		mUniWvRootView.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NgWebviewLog.d("mUniWvRootView setOnTouchListener", "v: " + v);
				NgWebviewLog.d("mUniWvRootView setOnTouchListener", "event: " + event);
				if (MotionEvent.ACTION_OUTSIDE == event.getAction()){
					changeFocus(false);
				}
				return false;
			}
		});
	}

	/**
	 * Shows one loading style: the survey view for surveys, otherwise the gif view when enabled,
	 * otherwise the native progress bar when enabled.
	 */
	private void initLoadingView() {
		NgWebviewLog.d(TAG, "initLoadingView...");

		if (wvParams.isSurvey()){
			// qst
			qstLoadingView = (RelativeLayout) mUniWvRootView.findViewById(R.id.qst_loading_view);

			if (qstLoadingView != null){
				NgWebviewLog.d(TAG, "qstLoadingView: VISIBLE");
				qstLoadingView.setVisibility(View.VISIBLE);
				ImageView qstLoadingClose = (ImageView) mUniWvRootView.findViewById(R.id.qst_loading_close);
				qstLoadingClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The game side learns of a manual close before the window is closed.
						JSONObject jObject = new JSONObject();
						try {
							// Return to js through callback
							jObject.put("methodId", "OnWebViewNativeCall");
							jObject.put("action", "close");
							jObject.put("data", "manual close");
							handleExtendFunc(jObject.toString());
						} catch (JSONException jsonException) {
							jsonException.printStackTrace();
						}
						closeWebview("button");
					}
				});
			}
		}else {
			// gifLoadingLayout
			if (wvParams.isShowGifLoading()){
				NgWebviewLog.d(TAG, "gifLoadingLayout: VISIBLE");
				gifLoadingLayout = (FrameLayout) mUniWvRootView.findViewById(R.id.loading_content_view);
				gifLoadingLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Intercept click events to avoid the game page being accidentally touched.
					}
				});
				final ImageView imageView = (ImageView) mUniWvRootView.findViewById(R.id.gif_loading);
				// Posted so it runs after layout, when the frame has a size. The gif takes 30% of
				// each side, or the configured scale instead; a 1000x600 frame gives 300x180 with
				// scale 0 and 500x300 with scale 0.5.
				imageView.post(new Runnable() {
					@Override
					public void run() {
						int frameLayoutWidth = gifLoadingLayout.getWidth();
						int frameLayoutHeight = gifLoadingLayout.getHeight();
						int imageViewWidth = (int) (frameLayoutWidth * 0.3);
						int imageViewHeight = (int) (frameLayoutHeight * 0.3);
						if (wvParams.getLoadingScale() != 0){
							imageViewWidth = (int) (frameLayoutWidth * wvParams.getLoadingScale());
							imageViewHeight = (int) (frameLayoutHeight * wvParams.getLoadingScale());
						}
						NgWebviewLog.d("GifLoadingDialog", "frameLayoutWidth: " + frameLayoutWidth);
						NgWebviewLog.d("GifLoadingDialog", "frameLayoutHeight: " + frameLayoutHeight);
						NgWebviewLog.d("GifLoadingDialog", "loadingScale(): " + wvParams.getLoadingScale());
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
						layoutParams.width = imageViewWidth;
						layoutParams.height = imageViewHeight;
						imageView.setLayoutParams(layoutParams);
					}
				});
				int mGIFResourceId = ResIdReader.getDrawableId(mGameContext, "ng_wv_gif_loading");
				NgWebviewLog.d("GifLoadingDialog", "mGIFResourceId: " + mGIFResourceId);

				// Only a positive resource id is used, so a missing gif stays hidden and a missing
				// background falls back to the dark system color.
				if (mGIFResourceId > 0) {
					Glide.with(mGameContext).load(Integer.valueOf(mGIFResourceId)).into(imageView);
					imageView.setVisibility(View.VISIBLE);
				}
				int mBGResourceId = ResIdReader.getDrawableId(mGameContext, "ng_wv_loading_bg");
				NgWebviewLog.d("GifLoadingDialog", "mBGResourceId: " + mBGResourceId);
				if (mBGResourceId > 0) {
					gifLoadingLayout.setBackgroundResource(mBGResourceId);
				} else {
					gifLoadingLayout.setBackgroundResource(android.R.color.background_dark);
				}
				gifLoadingLayout.setVisibility(View.VISIBLE);
			}else {
				if (wvParams.isShowProgressbBar()){
					nativeProgressBar = (ProgressBar) mContentView.findViewById(ResIdReader.getId(mGameContext,"native_progressBar"));
					if(nativeProgressBar != null){
						nativeProgressBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	private void initWebview() {
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// On Android 9 and later, a WebView in a secondary process needs its own data directory,
		// so the process name becomes the suffix. This has to happen before the first WebView in
		// that process is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			String packageName = mGameContext.getPackageName();
			String processName = Application.getProcessName();
			if(!packageName.equals(processName)){
				NgWebviewLog.d("GifLoadingDialog", processName);
				UniWebView.setDataDirectorySuffix(processName);
			}
		}

		NgWebviewLog.d(TAG, "mGameContext is activity :  " + (mGameContext instanceof Activity));
		uniWv = new UniWebView(mGameContext, mUniWvRootView, wvParams);
		// Index 0 puts the webview beneath the container's other children.
		mUniWvContainer.addView(uniWv, 0, lParams);

		uniWv.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				NgWebviewLog.d("uniWv OnKeyListener", "uniWv keyCode: " + keyCode);
				NgWebviewLog.d("uniWv OnKeyListener", "uniWv event: " + event);
				// In float mode, the back key reaching the webview is consumed on key-up and
				// handled as a back press; otherwise the key passes on.
				if ("1".equals(wvParams.getIsFloatView()) && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					getInstance().onBackPressed();
					return true;
				}
				return false;
			}
		});

		uniWv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				NgWebviewLog.d("uniWv OnFocusChangeListener", "View: " + v + " hasFocus: " + hasFocus );
			}
		});

		// If the webview opened has long pressed a button, a dialog box will pop up
		uniWv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only image hits open the save dialog and consume the long press; other targets
				// return false and keep the webview's default handling.
				final WebView.HitTestResult htr = uniWv.getHitTestResult();
				NgWebviewLog.d(TAG, "uniWv long Click, HitTestResult: " + htr);
				NgWebviewLog.d(TAG, "uniWv isfocus " + uniWv.isFocusable());

				if (htr.getType() == WebView.HitTestResult.IMAGE_TYPE || htr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					saveImageConfirmDialog.showOfSaveImageDialog(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Stored in a field because the permission reply that may trigger the
							// save arrives later in a different callback.
							imagePath = htr.getExtra();
							// The storage permission is only requested on Android 6.0+ with targetSdkVersion 23+
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mTargetSdkVersion < Build.VERSION_CODES.M) {
								NgWebviewLog.d(TAG, "Lower versions of Android do not require permissions");
								// Download and save both block, so they run on a new thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
									}
								}).start();
							}else{
								// Permission operation
								NgWebviewLog.d(TAG, "Long press to save the picture and apply for permission");
								// Fills the LauangeUtil texts used in the prompt built below.
								LauangeUtil.getPermissionText(mGameContext, 329, wvParams);
								JSONObject jObject = new JSONObject();
								try {

									// Set the permission item you want to query/apply
									jObject.put("methodId","requestPermission");

									// Android 13 and above use the media images permission
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mTargetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
										jObject.put("permissionName", Manifest.permission.READ_MEDIA_IMAGES);
									}else {
										jObject.put("permissionName", Manifest.permission.WRITE_EXTERNAL_STORAGE);
									}

									// Pre-request prompt, rejection reprompt, goto setting page prompt paragraph
									jObject.put("firstText", LauangeUtil.msg);
									jObject.put("retryText", LauangeUtil.msg);
									jObject.put("positiveText", LauangeUtil.sure);
									jObject.put("negativeText", LauangeUtil.cancel);
									jObject.put("refuseTip", LauangeUtil.refuseTip);
									jObject.put("firstTwoBtn", "true");

									// prohibit
									jObject.put("shouldRetry", "false");
									jObject.put("showDialog", LauangeUtil.enablePermissionTip);
									jObject.put("gotoSetting", "true");
									jObject.put("gotoSettingReason", LauangeUtil.settingTip);
									// Tells the permission callback which request this is
									jObject.put("extra", "longClick");

								} catch (JSONException e) {
									e.printStackTrace();
								}

								// The reply comes back through the permission callback registered
								// in openWebView, where extra longClick routes it to the save.
								ModulesManager.getInst().extendFunc("ngWebViewGeneral", "permission",jObject.toString());
							}

							// The dialog closes right away, and the save or permission flow
							// continues on its own.
							saveImageConfirmDialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							saveImageConfirmDialog.dismiss();
						}
					});

					return true;
				}
				return false;
			}
		});

		NgWebviewLog.d(TAG, "wvParams.isCallBackWhenClickWebview(): " + wvParams.isCallBackWhenClickWebview());
		uniWv.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NgWebviewLog.d("uniWv onTouch", "v: " + v);
				NgWebviewLog.d("uniWv onTouch", "event: " + event);
				NgWebviewLog.d("uniWv onTouchEvent", "uniWv event: " + event);
				// A touch down moves input focus to the webview window, and a touch up may notify
				// the game; returning false keeps the webview's own touch handling.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Change focus to focus on this page
						changeFocus(true);
						break;
					case MotionEvent.ACTION_UP:
						if (wvParams.isCallBackWhenClickWebview()) {
							JSONObject response = new JSONObject();
							try {
								response.put("methodId", "ngwebviewClickTips");
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}
							handleExtendFunc(response.toString());
						}
						break;
					default:break;
				}

				return false;
			}
		});

		// The webview is made transparent so the parsed color on the three containers shows
		// through; an invalid color string is logged and leaves them unchanged.
		if (!TextUtils.isEmpty(webviewBackgroundColor)) {
			try {
				uniWv.setBackgroundColor(Color.TRANSPARENT);
				try {
					mUniWvRootView.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
					mContentView.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
					mUniWvContainer.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
				} catch (RuntimeException e) {
					e.printStackTrace();
					NgWebviewLog.e(TAG, "webviewBackgroundColor Format error");
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				NgWebviewLog.e(TAG, "webviewBackgroundColor Format error");
			}
		}

		// Turn off mandatory dark mode : The event.webview.setForceDarkAllowed() method turns off forced dark mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// android10
			uniWv.setForceDarkAllowed(false);
		}
		// ua
		String yyGameID = wvParams.getYYGameID();
		String versionName = wvParams.getAppVersionName();
		String scriptVersion = wvParams.getScriptVersion();
		// Without a script version, the app version fills in for the user agent.
		if (TextUtils.isEmpty(scriptVersion)){
			scriptVersion = versionName;
		}
		String channelID = wvParams.getChannelID();
		uniWv.setUserAgent(yyGameID, versionName, scriptVersion, channelID, wvParams.getAdditionalUserAgent());
		uniWv.getSettings().setAllowFileAccess(true);
		uniWv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		uniWv.getSettings().setTextZoom(100);
		// close file scheme DomainFile vulnerability:
		uniWv.getSettings().setAllowFileAccessFromFileURLs(false);
		uniWv.getSettings().setAllowUniversalAccessFromFileURLs(false);

		uniWv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		uniWv.getSettings().setJavaScriptEnabled(true);
		uniWv.getSettings().setSavePassword(false);

		// localStorage, sessionStorage
		uniWv.getSettings().setDomStorageEnabled(true);
		// database
		uniWv.getSettings().setDatabaseEnabled(true);

		// The same object is exposed under two names, so nativeCall and postMsgToNative are
		// reachable both as AndroidJSBridge and as $CallbackInterface.
		uniWv.addJavascriptInterface(this, "AndroidJSBridge");
		uniWv.addJavascriptInterface(this, "$CallbackInterface");

		// A func containing GameMusic goes to the game together with the page's callback id. An
		// interceptUrl func is handled only when intercept schemes are configured and the URL
		// starts with one of them.
		uniWv.setUniWebViewCallback(new UniWebView.UniWebViewCallback() {
			@Override
			public void callback(final String JSONParams, String id) {
				NgWebviewLog.d(TAG, "UniWebview callback, json=" + JSONParams + ", jsMethod=" + id);
				String intercept_schemes = wvParams.getIntercept_schemes();
				try {
					JSONObject response = new JSONObject();
					response.put("methodId", "NGWebViewOpenURL");
					JSONObject jsonObject = new JSONObject(JSONParams);
					String func = jsonObject.optString("func");
					if (func.contains("GameMusic")){
						// Adapt to the old audio interface protocol
						String params = jsonObject.optString("params");
						response.put("func",func);
						response.put("params",params);
						response.put("callback",id);
						handleExtendFunc(response.toString());
					}else if(func.contains("interceptUrl") && !TextUtils.isEmpty(intercept_schemes)){
						boolean interceptStatus = false;
						String[] schemes = intercept_schemes.split(",");
						String params = jsonObject.optString("params");
						for (String scheme : schemes) {
							if (params.startsWith(scheme)){
								interceptStatus = true;
								break;
							}
						}
						if (interceptStatus){
							if (params.startsWith("idvurl://")){
								// The id identity of the intercepted protocol
								response.put("gameHandleURL",params);
								handleExtendFunc(response.toString());
							}else if (params.startsWith("unisdk-jsbridge://")){
								String methodId = params.substring(params.indexOf("://msg/") + 7,params.indexOf("?data="));
								String data = params.substring(params.indexOf("?data=") + 6,params.indexOf("&random="));
								nativeCall(methodId, data);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Android 3.0 to 4.1 add three built-in JavaScript interfaces, which are removed here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			uniWv.removeJavascriptInterface("searchBoxJavaBridge_");
			uniWv.removeJavascriptInterface("accessibility");
			uniWv.removeJavascriptInterface("accessibilityTraversal");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Enable debug mode
			int flags = mGameContext.getApplicationInfo().flags;
			// Remote web-content debugging is switched on only for debuggable builds of the app.
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				UniWebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// Loading starts last, after settings, bridges and callbacks are in place.
		uniWv.loadUrl(wvParams.getUrl());

	}

	/**
	 * Writes a quality-100 JPEG named ngwebview_ plus the current milliseconds into the DCIM root,
	 * then has it scanned and shows a toast with the result. An I/O error shows the failure toast.
	 * Callers run this off the UI thread.
	 */
	private void save2Album(Bitmap bmp) {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ngwebview_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
			outputStream.close();
			onSaveSuccess(file);
		} catch (IOException e) {
			showIsSaveImageSuccessTip(false);
			e.printStackTrace();
		}
	}

	private void onSaveSuccess(File file) {
		// The scan broadcast makes the new file visible to gallery apps.
		mGameContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		showIsSaveImageSuccessTip(true);
	}

	/**
	 * Posted to the UI thread because saves run on worker threads; an empty tip text shows
	 * nothing.
	 */
	private void showIsSaveImageSuccessTip(final boolean isSaveSuccess){
		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String tip = "";
				if (isSaveSuccess){
					tip = LauangeUtil.saveImageSuccessTip;
				}else{
					tip = LauangeUtil.saveImageFailTip;
				}

				if (!TextUtils.isEmpty(tip)){
					Toast.makeText(mGameContext, tip, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Routes a message from the page or from close handling. A message without a source goes to
	 * SdkBase when one exists; otherwise it goes to ModulesManager with the source as the target.
	 * notify_native picks ntExtendFunc or extendFuncCall by whether reqData names a methodId,
	 * execute_extend_func forwards reqData, OnWebViewNativeCall goes to WebViewProxy's callback,
	 * and anything else is passed on unchanged.
	 */
	private void handleExtendFunc(String json) {

		NgWebviewLog.d(TAG, "handleExtendFunc...");
		NgWebviewLog.d(TAG, "json: " + json);

		// 检测游戏是否接了unisdkextendfunc
		try {
			// Checked on every call; after one failure isHasUnisdk stays false.
			Class.forName("com.netease.ntunisdk.base.SdkBase");
		} catch (ClassNotFoundException e) {
			NgWebviewLog.e(TAG, "Didn't find unisdkClass , check the name again !");
			isHasUnisdk = false;
		}

		try {
			modulesManager = ModulesManager.getInst();
			if(isHasUnisdk) {
				// Null when SdkMgr.init found no main channel, which sends messages to
				// ModulesManager instead.
				sdkBase = (SdkBase) SdkMgr.getInst();
			}

			if(null == modulesManager && null == sdkBase) {
				return;
			}

			JSONObject jsonObject = new JSONObject(json);
			String methodId = jsonObject.optString("methodId");
			String source = jsonObject.optString("source");
			if(ACTION_NOTIFY_NATIVE.equals(methodId)){
				String notifyFuncId = jsonObject.optJSONObject("reqData").optString("methodId");
				// Compatible game layer is ntExtendFunc
				jsonObject.put("callback_id",jsonObject.optString("identifier"));
				// For example, {methodId: ngwebview_notify_native, identifier: "7", reqData:
				// {methodId: closeWebView}} without a source reaches SdkBase.ntExtendFunc with
				// callback_id "7" added.
				if(!TextUtils.isEmpty(notifyFuncId)) {
					if (TextUtils.isEmpty(source) && sdkBase != null){
						sdkBase.ntExtendFunc(jsonObject.toString());
					}else {
						modulesManager.extendFunc(source, "ngWebViewGeneral", jsonObject.toString());
					}
				}else {
					if (TextUtils.isEmpty(source) && sdkBase != null){
						sdkBase.extendFuncCall(jsonObject.toString());
					}else {
						modulesManager.callback(source,"ngWebViewGeneral",jsonObject.toString());
					}
				}
			}else if (ACTION_EXECUTE_EXTEND_FUNC.equals(methodId)){
				JSONObject reqData = jsonObject.optJSONObject("reqData");
				String executeFuncId = reqData.optString("methodId");
				String executeChannel = reqData.optString("channel");
				// Compatible game layer is ntExtendFunc
				reqData.put("callback_id",jsonObject.optString("identifier"));
				if(!TextUtils.isEmpty(executeFuncId)){
					if (TextUtils.isEmpty(source) && sdkBase != null){
						if ("ngshare".equals(executeChannel)){
							// ngshare is given the activity as well
							sdkBase.ntExtendFunc(reqData.toString(), mGameContext);
						}else{
							sdkBase.ntExtendFunc(reqData.toString());
						}
					}else {
						modulesManager.extendFunc(source, "ngWebViewGeneral", reqData.toString());
					}
				}
			}else if ("OnWebViewNativeCall".equals(methodId)) {
				String action = jsonObject.optString("action");
				String data = jsonObject.optString("data");
				// Adapted to the old js callback, and use callback to return to js after adaptation.
				if (isHasUnisdk){
					WebViewProxy.getInstance().getCallbackInterface().nativeCall(action,data);
				}
			}else {
				if (TextUtils.isEmpty(source) && sdkBase != null){
					sdkBase.extendFuncCall(json);
				}else {
					modulesManager.callback(source,"ngWebViewGeneral", json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Wires both button sets: the side bar for landscape and the top bar for portrait. Option "1"
	 * re-stacks the side bar from the bottom, with refresh 20 dp above the bottom, forward and
	 * back above it with 40 dp gaps, and close 20 dp below the top. A rule value of 0 removes that
	 * rule.
	 */
	private  void initNavigationView() {
		ImageView r_close = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext,"r_close"));
		rBack = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext,"r_back"));
		rForward = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext,"r_forward"));
		ImageView rRefresh = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext,"r_refresh"));

		initNavigationItem(r_close, rBack, rForward, rRefresh);

		ImageView t_close = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext,"t_close"));
		tBack = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_back"));
		tForward = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_forward"));
		ImageView tRefresh = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_refresh"));

		initNavigationItem(t_close, tBack, tForward, tRefresh);

		if ("1".equals(wvParams.getNavigationBarLayoutOption())) {

			RelativeLayout.LayoutParams backLayoutParams = (RelativeLayout.LayoutParams) rBack.getLayoutParams();
			backLayoutParams.addRule(RelativeLayout.BELOW, 0);
			backLayoutParams.addRule(RelativeLayout.ABOVE, rForward.getId());
			backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			backLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, 40));
			rBack.setLayoutParams(backLayoutParams);

			RelativeLayout.LayoutParams forwardLayoutParams = (RelativeLayout.LayoutParams) rForward.getLayoutParams();
			forwardLayoutParams.addRule(RelativeLayout.BELOW, 0);
			forwardLayoutParams.addRule(RelativeLayout.ABOVE, rRefresh.getId());
			forwardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			forwardLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, 40));
			rForward.setLayoutParams(forwardLayoutParams);

			RelativeLayout.LayoutParams refreshLayoutParams = (RelativeLayout.LayoutParams) rRefresh.getLayoutParams();
			refreshLayoutParams.addRule(RelativeLayout.BELOW, 0);
			refreshLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			refreshLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, 20));
			rRefresh.setLayoutParams(refreshLayoutParams);

			RelativeLayout.LayoutParams closeLayoutParams = (RelativeLayout.LayoutParams) r_close.getLayoutParams();
			closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			closeLayoutParams.setMargins(0, SizeUtil.dpToPx(mGameContext, 20), 0, 0);
			r_close.setLayoutParams(closeLayoutParams);
		}
	}

	/**
	 * Created in initLayout on each open.
	 */
	SaveImageConfirmDialog saveImageConfirmDialog;

	/**
	 * Border thickness is the smaller cutout side. A 120x80 cutout gives 80 pixels for the right
	 * border's width and the top border's height, while a zero side with a declared cutout gives
	 * 90 instead.
	 */
	private void initBlackBorder(){
		mBlackBorderRight = (LinearLayout) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext,"black_border_right"));
		mBlackBorderTop = (LinearLayout) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext,"black_border_top"));
		NgWebviewLog.d(TAG, "wvParams.getCutoutWidth(): " + wvParams.getCutoutWidth());
		NgWebviewLog.d(TAG, "wvParams.getCutoutHeight(): " + wvParams.getCutoutHeight());
		int blackBorderWidth;
		if (wvParams.getCutoutWidth() < wvParams.getCutoutHeight()){
			blackBorderWidth = wvParams.getCutoutWidth();
		}else {
			blackBorderWidth = wvParams.getCutoutHeight();
		}
		isShowBlackBorder = blackBorderWidth == 0 && wvParams.isHasCutout();
		if (!TextUtils.isEmpty(wvParams.getBlackBorderColor())) {
			try {
				mBlackBorderRight.setBackgroundColor(Color.parseColor(wvParams.getBlackBorderColor()));
				mBlackBorderTop.setBackgroundColor(Color.parseColor(wvParams.getBlackBorderColor()));
			}catch (Exception e){
				e.printStackTrace();
				NgWebviewLog.e(TAG, "Failed to set color for BlackBorder, params: " + wvParams.getBlackBorderColor());
			}
		}
		mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(isShowBlackBorder ? 90 : blackBorderWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isShowBlackBorder ? 90 : blackBorderWidth));
	}

	/**
	 * Called once for the side bar and once for the top bar, with parameters that shadow the
	 * fields of the same names. With RTL on, back moves forward and forward moves back. While the
	 * PDF view is visible the move is skipped, and when PDF support is on the PDF view is hidden
	 * and the webview shown either way.
	 */
	private void initNavigationItem(ImageView r_close, ImageView rBack, ImageView rForward, final ImageView rRefresh) {
		r_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jsCallbackOfGmbridge("", "gmbridge_close");
				closeWebview("button");
			}
		});

		rBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(wvParams.isEnableRtl()){
					if(uniWv != null) {
						if (uniWv.canGoForward() && (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE)) {
							uniWv.goForward();
							jsCallbackOfGmbridge("", "gmbridge_forward");
							refreshNavigationBar();
						}
					}
				}else {
					if(uniWv != null) {
						if (uniWv.canGoBack() && (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE)) {
							uniWv.goBack();
							jsCallbackOfGmbridge("", "gmbridge_back");
							refreshNavigationBar();
						}
					}
				}
				//有pdf软件功能且部分型号手机带有pdf软件功能
				if(wvParams.isHasPdfView() && uniWv!=null) {
					uniWv.showWebview();
					uniWv.mPdfViewRoot.setVisibility(View.GONE);
				}
			}
		});

		rForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(wvParams.isEnableRtl()){
					if (uniWv != null) {
						if (uniWv.canGoBack() && (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE)) {
							uniWv.goBack();
							jsCallbackOfGmbridge("", "gmbridge_back");
							refreshNavigationBar();
						}
					}
				}else {
					if (uniWv != null) {
						if (uniWv.canGoForward() && (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE)) {
							uniWv.goForward();
							jsCallbackOfGmbridge("", "gmbridge_forward");
							refreshNavigationBar();
						}
					}
				}

				//有pdf软件功能且部分型号手机带有pdf软件功能
				if(wvParams.isHasPdfView() && uniWv!=null) {
					uniWv.showWebview();
					uniWv.mPdfViewRoot.setVisibility(View.GONE);
				}
			}
		});

		rRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NgWebviewLog.d(TAG, "networkType: " + NetWorkUtil.getNetworkType());

				// A refresh while the icon still spins is ignored. The spin lasts one second and
				// restarts at its end until cancelRotateAnimation clears the field.
				if (uniWv != null && (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE)) {
					if (mRefreshRotateAnimation != null){
						return;
					}
					jsCallbackOfGmbridge("", "gmbridge_refresh");
					mRefreshRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					mRefreshRotateAnimation.setDuration(1000);
					mRefreshRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (mRefreshRotateAnimation != null){
								rRefresh.startAnimation(mRefreshRotateAnimation);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});

					rRefresh.setAnimation(mRefreshRotateAnimation);
					rRefresh.startAnimation(mRefreshRotateAnimation);
					uniWv.reload();
				}

				//有pdf软件功能且部分型号手机带有pdf软件功能
				if(wvParams.isHasPdfView() && uniWv!=null) {
					uniWv.showWebview();
					uniWv.mPdfViewRoot.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Marks the proxy as openable again at once, sends up to four close notices, then tears down
	 * on the UI thread. The notice that reads the current URL is posted before the teardown, so it
	 * still sees the webview. closeSource tells receivers whether the button, the page or a back
	 * press closed the window.
	 */
	public void closeWebview(final String closeSource) {
		NgWebviewLog.d(TAG,"closeWebview...——closeSource :" + closeSource);
		isFistOpen = true;

		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("methodId", "NGWebViewClose");
					jObject.put("func", "webview_close");
					if (uniWv != null){
						jObject.put("URL", uniWv.getUrl());
					}
					jObject.put("closeSource", closeSource);
					jObject.put("webviewCtx", wvParams.getWebviewCtx());

					handleExtendFunc(jObject.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Gmbridge pages also get an onWebClose notice.
		if(wvParams.isGmbridge()){
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("methodId", "onWebClose");
				handleExtendFunc(jObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			JSONObject jObject = new JSONObject();
			jObject.put("methodId", "NtCloseWebView");
			jObject.put("result", "0");
			handleExtendFunc(jObject.toString());
		} catch (JSONException e) {
			NgWebviewLog.i(TAG, "jsonException=" + e.toString());
			e.printStackTrace();
		}

		try {
			JSONObject jObject = new JSONObject();
			jObject.put("methodId", "ngwebview_notify_native");

			// The data layer
			JSONObject reqData = new JSONObject();
			reqData.put("methodId", "closeWebView");
			reqData.put("closeSource", closeSource);
			reqData.put("webviewCtx", wvParams.getWebviewCtx());
			jObject.put("reqData", reqData);
			handleExtendFunc(jObject.toString());
		} catch (JSONException e) {
			NgWebviewLog.i(TAG, "jsonException=" + e.toString());
			e.printStackTrace();
		}

		NgWebviewLog.d(TAG, "curThreadID: " + Thread.currentThread().getId());
		NgWebviewLog.d(TAG, "curThreadName: " + Thread.currentThread().getName());

		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onDestroy();
				// Removal is skipped when the view is not attached, so a second close does not try
				// to remove it again.
				if(null != mGameContext &&  null != mUniWvRootView && mUniWvRootView.isAttachedToWindow()) {
					NgWebviewLog.i(TAG, "floatView remove()");
					mGameContext.getWindowManager().removeView(mUniWvRootView);
				}
			}
		});
	}

	/**
	 * Top and side bars are exclusive: this hides the side bar and shows the top one only when
	 * both the open parameters and the page allow it.
	 */
	private void showTopNavigationBar(){
		NgWebviewLog.d(TAG, "showTopNavigationBar...");
		if (wvParams.isNavigationBarVisible() && isShowNavigationBar){
			mTopNavigationBar.setVisibility(View.VISIBLE);
		}else{
			mTopNavigationBar.setVisibility(View.GONE);
		}

		mRightNavigationBar.setVisibility(View.GONE);
	}

	private void showRightNavigationBar(){
		NgWebviewLog.d(TAG, "showRightNavigationBar...");
		if (wvParams.isNavigationBarVisible() && isShowNavigationBar){
			mRightNavigationBar.setVisibility(View.VISIBLE);
		}else{
			mRightNavigationBar.setVisibility(View.GONE);
		}

		mTopNavigationBar.setVisibility(View.GONE);
	}

	private void hideNavigationBar(){
		mTopNavigationBar.setVisibility(View.GONE);
		mRightNavigationBar.setVisibility(View.GONE);
	}

	private void showRightBlackBorder() {
		NgWebviewLog.d(TAG, "showRightBlackBorder...");
		mBlackBorderRight.setVisibility(View.VISIBLE);
		mBlackBorderTop.setVisibility(View.GONE);
	}

	private void showTopBlackBorder(){
		NgWebviewLog.d(TAG, "showTopBlackBorder...");
		mBlackBorderTop.setVisibility(View.VISIBLE);
		mBlackBorderRight.setVisibility(View.GONE);
	}

	private void hideAllBlackBorder(){
		NgWebviewLog.d(TAG, "hideAllBlackBorder...");
		mBlackBorderTop.setVisibility(View.GONE);
		mBlackBorderRight.setVisibility(View.GONE);
	}

	/**
	 * Leaving multi-window mode shows the border that matches the current rotation for a cutout,
	 * non-survey, truly full-screen window. Entering it hides both borders and sets the flag that
	 * stops rotation handling from showing them.
	 */
	public void handleOnBlackBorderOfMultiWindow(boolean isInMultiWindowMode) {
		NgWebviewLog.d(TAG, "handleOnBlackBorderOfMultiWindow...");
		if (!isInMultiWindowMode){
			NgWebviewLog.d(TAG, "out MultiWindow...");
			if (wvParams.isHasCutout()){
				if (isRealFullScreen && !wvParams.isSurvey()){
					if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
						showRightBlackBorder();
					}
				}

				if (isRealFullScreen && !wvParams.isSurvey()){
					if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
						showTopBlackBorder();
					}
				}
			}
			isCloseBlackBorderOfMultiWindow = false;
		}else{
			NgWebviewLog.d(TAG, "enter MultiWindow...");
			if (wvParams.isHasCutout()){
				hideAllBlackBorder();
			}
			isCloseBlackBorderOfMultiWindow = true;
		}
	}

	/**
	 * Android 3.1 to 4.3 get a single legacy flag value; 4.4 and later get sticky immersive full
	 * screen with hidden navigation on the root view.
	 */
	public void setImmersiveLayout() {
		NgWebviewLog.d(TAG, "setImmersiveLayout...");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mUniWvRootView.setSystemUiVisibility(8);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mUniWvRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Immersive flags are re-applied only while a webview is open. The sensor is re-registered
	 * only when a manager survives from openWebView, and that null check comes before wvParams is
	 * read.
	 */
	public void onResume() {
		NgWebviewLog.d(TAG, "onResume...");
		NgWebviewLog.d(TAG, "mSensorManager: " + mSensorManager);
		NgWebviewLog.d(TAG, "rotation: " + rotation);
		if (!isFistOpen){
			setImmersiveLayout();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mSensorManager != null && !wvParams.isTurnOffSensor()) {

			mSensorManager = (SensorManager) mGameContext.getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

		}
		if (uniWv!=null) {
			uniWv.onResume();
		}
	}
	
	/**
	 * Unregisters without clearing the manager, which is how onResume knows to register again.
	 */
	public void onStop() {
		NgWebviewLog.d(TAG, "onStop...");
		NgWebviewLog.d(TAG, "mSensorManager: " + mSensorManager);
		NgWebviewLog.d(TAG, "rotation: " + rotation);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mSensorManager != null && !wvParams.isTurnOffSensor()) {
			mSensorManager.unregisterListener(mSensorEventListener);
		}
		if (uniWv != null){
			uniWv.onStop();
		}
	}

	/**
	 * Does nothing for surveys, for secure verification pages or when the back key is disabled.
	 * Otherwise it steps back in history, or closes with source onBackPressed when there is no
	 * history left.
	 */
	public void onBackPressed() {
		NgWebviewLog.d(TAG, "onBackPressed...");
		if (uniWv != null && wvParams != null) {

			if (!wvParams.isSurvey() && wvParams.isSupportBackKey() && !(wvParams.isSecureVerify())) {

				NgWebviewLog.d(TAG, "uniWv.canGoBack(): " + uniWv.canGoBack());
				NgWebviewLog.d(TAG, "wvParams.isSurvey(): " + wvParams.isSurvey());
				NgWebviewLog.d(TAG, "wvParams.isSupportBackKey(): " + wvParams.isSupportBackKey());

				if (uniWv.canGoBack()) {

					if(uniWv != null && uniWv.canGoBack() && (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE)) {
						uniWv.goBack();
					}

					//有pdf软件功能且部分型号手机带有pdf软件功能
					if(wvParams.isHasPdfView() && uniWv!=null) {
						uniWv.showWebview();
						uniWv.mPdfViewRoot.setVisibility(View.GONE);
					}

				} else {
					// If you cannot go back to the previous page, close it directly.
					closeWebview("onBackPressed");
				}
			}
		}
	}

	/**
	 * Acts on the game activity's decor view, not the webview window, and only on Android 3.1 to
	 * 10 when focus is gained.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		NgWebviewLog.d(TAG,"onWindowFocusChanged, hasFocus = "+hasFocus);
		Window window = mGameContext.getWindow();
		View decorView = window.getDecorView();
		if(hasFocus && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			decorView.setSystemUiVisibility(8);
		}else if(hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT  && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/**
	 * Unregisters the sensor, restores a saved cutout mode and destroys the webview. The page is
	 * blanked and its history cleared, and the view leaves its parent before destroy, as WebView
	 * requires. Update state, module state and background colors are reset so the next open starts
	 * fresh.
	 */
	public void onDestroy() {
		NgWebviewLog.d(TAG, "onDestroy...");
		// Unregister listeners to avoid memory leaks
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mSensorManager != null && !wvParams.isTurnOffSensor()) {
			mSensorManager.unregisterListener(mSensorEventListener);
			mSensorManager = null;
		}

		if (originalLayoutInDisplayCutoutMode != -1){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WindowManager.LayoutParams lp = mGameContext.getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = originalLayoutInDisplayCutoutMode;
				mGameContext.getWindow().setAttributes(lp);
			}
		}

		if (uniWv != null) {
			uniWv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			uniWv.clearHistory();

			ViewGroup parent = (ViewGroup) uniWv.getParent();
			parent.removeView(uniWv);
			uniWv.onDestroy();
			uniWv.destroy();
			uniWv = null;
		}
		// Reset state
		mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;

		ModulesManager.getInst().onDestroy();
		webviewBackgroundColor = null;
		webviewBackgroundAlpha = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NgWebviewLog.d(TAG, "onActivityResult...");
		if (uniWv != null) {
			uniWv.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handles page actions. close closes the window and loaded hides the survey loading view on
	 * the UI thread; every action, these two included, is also forwarded as OnWebViewNativeCall.
	 * It is reached from the page directly, from survey messages and from intercepted
	 * unisdk-jsbridge URLs.
	 */
	@JavascriptInterface
	public void nativeCall(String action, String data) {
		NgWebviewLog.d(TAG, "$NGRemoteService.callback.call2, action:" + action + ", data:" + data);
		if (action.equals("close")){
			closeWebview("js");
		}

		if (action.equals("loaded") && qstLoadingView != null){
			mGameContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					qstLoadingView.setVisibility(View.GONE);
				}
			});
		}

		JSONObject jsObject = new JSONObject();
		try {
			// Return to js through handleExtendFunc
			jsObject.put("methodId", "OnWebViewNativeCall");
			jsObject.put("action", action);
			jsObject.put("data", data);
			handleExtendFunc(jsObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * native 提供给 js 异步调用的方法。
	 *
	 * @param msg 异步消息内容，JSON 格式的字符串。
	 */
	@JavascriptInterface
	public void postMsgToNative(String msg) {
		NgWebviewLog.d(TAG, "postMsgToNative, json=" + msg);
		JSONObject jo;
		try {
			jo = new JSONObject(msg);
			final String methodId = jo.optString("methodId");
			final JSONObject reqData = jo.optJSONObject("reqData");
			final String identifier = jo.optString("identifier"); // 前端回调id

			JSONObject respData = new JSONObject();

			if (ACTION_CLOSEWEBVIEW.equalsIgnoreCase(methodId)) {
				// Closewebview is forwarded to closewebview and called by native
				closeWebview("js");
			} else if (ACTION_COPE2PASTEBOARD.equalsIgnoreCase(methodId)) {
				// The result reports whether the clipboard holds a clip afterwards and is sent
				// back under the page's identifier.
				String copyText = reqData.optString("copyText");
				ClipboardManager clipboard = (ClipboardManager) mGameContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(TAG, copyText);
				clipboard.setPrimaryClip(clip);
				respData.put("result", clipboard.hasPrimaryClip() ? "success" : "failed");
				onJsCallback(identifier, respData.toString());
			} else if (ACTION_OPENBROWSER.equalsIgnoreCase(methodId)) {
                String webURL = reqData.optString("webURL");
                if (!(webURL.startsWith("http://") || webURL.startsWith("https://"))) {
                    webURL = "http://" + webURL;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
                mGameContext.startActivity(intent);
            } else if (ACTION_SAVEWEBIMAGE.equalsIgnoreCase(methodId)) {
				// Kept in fields so the permission reply tagged webSave can finish this request.
				// Below Android 6.0, or with a target below it, the image is saved at once and no
				// permission is asked.
				mIimageURL = reqData.optString("imageURL");
				mIdentifier = identifier;
				// If the targetSdkVersion is lower than 23 or the system is lower than 6, there is no need to apply for permission.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mTargetSdkVersion < Build.VERSION_CODES.M){
					NgWebviewLog.d(TAG, "no need to request storage Permission...");
					saveWebImg(mIdentifier, mIimageURL, true);
					return;
				}
				LauangeUtil.getPermissionText(mGameContext, 329, wvParams);
				JSONObject jObject = new JSONObject();
				try {
					// Set the permission item you want to query/apply
					jObject.put("methodId","requestPermission");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mTargetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
						jObject.put("permissionName", Manifest.permission.READ_MEDIA_IMAGES);
					}else {
						jObject.put("permissionName", Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}

					// Pre-request prompt, rejection reprompt, goto setting page prompt paragraph
					jObject.put("firstText", LauangeUtil.msg);
					jObject.put("retryText", LauangeUtil.msg);
					jObject.put("positiveText", LauangeUtil.sure);
					jObject.put("negativeText", LauangeUtil.cancel);
					jObject.put("refuseTip", LauangeUtil.refuseTip);
					jObject.put("firstTwoBtn", "true");

					// prohibit
					jObject.put("shouldRetry", "false");
					jObject.put("showDialog", LauangeUtil.enablePermissionTip);
					jObject.put("gotoSetting", "true");
					jObject.put("gotoSettingReason", LauangeUtil.settingTip);
					// Tells the permission callback which request this is
					jObject.put("extra", "webSave");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				ModulesManager.getInst().extendFunc("ngWebViewGeneral", "permission",jObject.toString());

			} else if (ACTION_SHAREMODULE.equalsIgnoreCase(methodId)) {

			} else if (ACTION_SURVEYUSERACTION.equalsIgnoreCase(methodId)) {
				// Survey messages become nativeCall actions: the action or state together with the
				// data.
				nativeCall(reqData.optString("action"),reqData.optString("data"));
			} else if (ACTION_SURVEYSTATE.equalsIgnoreCase(methodId)) {
				nativeCall(reqData.optString("state"),reqData.optString("data"));
			} else if (ACTION_NOTIFY_NATIVE.equalsIgnoreCase(methodId)) {
				handleExtendFunc(msg);
			} else if (ACTION_DEBUG_JS_LOG.equalsIgnoreCase(methodId)) {
				// The log text is read from a reqData key nested inside reqData.
				String jsLogStr = reqData.optString("reqData");
				NgWebviewLog.d(TAG, "jsLogStr: " + jsLogStr);
			} else if (ACTION_EXECUTE_EXTEND_FUNC.equalsIgnoreCase(methodId)){
				handleExtendFunc(msg);
			}else if ("navigation_bar_func".equalsIgnoreCase(methodId)) {

				// Navigation actions touch views, so they are posted to the UI thread; JavaScript
				// bridge calls arrive on a WebView background thread.
				String action = reqData.optString("action");
				if ("goBack".equals(action)) {
					mGameContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							jsCallbackOfGmbridge("", "gmbridge_back");
							if (uniWv != null && uniWv.canGoBack()){
								uniWv.goBack();
								refreshNavigationBar();
							}
						}
					});
				}else if ("goForward".equals(action)){
					mGameContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							jsCallbackOfGmbridge("", "gmbridge_forward");
							if (uniWv != null && uniWv.canGoForward()){
								uniWv.goForward();
								refreshNavigationBar();
							}
						}
					});
				}else if("close".equals(action)){
					mGameContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							jsCallbackOfGmbridge("", "gmbridge_close");
							closeWebview("js");
						}
					});
				}else if("show".equals(action)){
					mGameContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isShowNavigationBar = true;
							// The bar follows the screen shape measured at open: a screen wider
							// than tall shows the side bar.
							if (mScreenWidth > mScreenHeight){
								showRightNavigationBar();
							}else {
								showTopNavigationBar();
							}
							mContentView.invalidate();
						}
					});
				}else if("hide".equals(action)){
					mGameContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isShowNavigationBar = false;
							hideNavigationBar();
							mContentView.invalidate();
						}
					});
				}else if("refresh".equals(action)){
					mGameContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							jsCallbackOfGmbridge("", "gmbridge_refresh");
							if (uniWv != null){
								uniWv.reload();
							}
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each accelerometer event compares the stored rotation with the display's, and work happens
	 * only on a change while ModelAdapterUtil.isProblemVersion is false. The first change after an
	 * open (rotation 999) decides whether multi-window borders are off. The new rotation is then
	 * stored, isRealFullScreen is recomputed, and the borders, window size and bars are laid out
	 * for it.
	 */
	SensorEventListener mSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {

			if (rotation != ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()&& !ModelAdapterUtil.isProblemVersion()) {

				isSensorChanged = true;

				int curRotation = ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
				// If you turn on multi-window mode and set a blacktab based on whether the landscape or portrait initialization configuration falls
				if (rotation == 999) {
					// Rotations 180 and 270 pass true to the multi-window helper, and 0 and 90
					// pass false; when it answers true, both borders get 90 pixels.
					if (curRotation == Surface.ROTATION_180 || curRotation == Surface.ROTATION_270){
						isCloseBlackBorderOfMultiWindow = MultiWindowModeAdapterUtil.isCloseBlackBorderOfMultiWindow(mGameContext, true);
					}else {
						isCloseBlackBorderOfMultiWindow = MultiWindowModeAdapterUtil.isCloseBlackBorderOfMultiWindow(mGameContext, false);
					}
					if (isCloseBlackBorderOfMultiWindow){
						mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(90,ViewGroup.LayoutParams.MATCH_PARENT));
						mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,90));
					}
				}
				rotation = ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

				NgWebviewLog.d(TAG, "onSensorChanged success, rotation: " + rotation);
				NgWebviewLog.d(TAG, "onSensorChanged success, isCloseBlackBorderOfMultiWindow: " + isCloseBlackBorderOfMultiWindow);
				NgWebviewLog.d(TAG, "onSensorChanged success, WebviewUpdateState: " + String.valueOf(mWebviewUpdateState));

				// Before any update the open parameter decides. After one, only an update to full
				// screen, with a full-screen flag or open size set and without the no-adaptive
				// option, counts; for example, opening at 800x450 and then updating to full screen
				// gives true.
				if (WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)){
					isRealFullScreen = wvParams.isFullScreen();
				}else {
					if ((wvParams.isFullScreen() || wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState) && !wvParams.isFullScreenNoAdaptive()){
						isRealFullScreen = true;
					}else {
						isRealFullScreen = false;
					}
				}

				NgWebviewLog.d(TAG, "onSensorChanged success, isRealFullScreen: " + isRealFullScreen);

				// For 270 the border goes to the right edge, the side bar to the left and the
				// webview between them; 90 mirrors this. In multi-window mode on Android 7 and
				// later, the container is also aligned to the bottom.
				if (rotation == Surface.ROTATION_270) {
					//变横屏
					RelativeLayout.LayoutParams blackLvLayoutParams = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
					blackLvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					blackLvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.black_border_right);
					mBlackBorderRight.setLayoutParams(blackLvLayoutParams);

					RelativeLayout.LayoutParams lvLayoutParams = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
					lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.right_navigation_bar);
					mRightNavigationBar.setLayoutParams(lvLayoutParams);

					RelativeLayout.LayoutParams uniWvLayoutParams = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
					uniWvLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.black_border_right);
					uniWvLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.right_navigation_bar);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
							&& mGameContext.isInMultiWindowMode()) {
						uniWvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}

					mUniWvContainer.setLayoutParams(uniWvLayoutParams);

					if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
						showRightBlackBorder();
					}

					// A window with its own size is turned to landscape proportions unless the
					// model adapter or the open parameters turn adaptation off.
					if (wvParams.getWidth() != 0 || wvParams.getHeight() != 0){
						if (!ModelAdapterUtil.isProblemVersion() && !wvParams.isCloseHorAndVerAdaptable()) {
							handleNoFullScreenRotateOfLandscape();
						}
					}

					if (wvParams.isNavigationBarVisible()) {
						showRightNavigationBar();
					}

				}else if (rotation == Surface.ROTATION_90) {
					// 变横屏
					RelativeLayout.LayoutParams blackLvLayoutParams = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
					blackLvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					blackLvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.black_border_right);
					mBlackBorderRight.setLayoutParams(blackLvLayoutParams);

					RelativeLayout.LayoutParams lvLayoutParams = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
					lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					lvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.right_navigation_bar);
					mRightNavigationBar.setLayoutParams(lvLayoutParams);

					RelativeLayout.LayoutParams uniWvLayoutParams = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
					uniWvLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.right_navigation_bar);
					uniWvLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.black_border_right);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
							&& mGameContext.isInMultiWindowMode()) {
						uniWvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}

					mUniWvContainer.setLayoutParams(uniWvLayoutParams);

					if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
						showRightBlackBorder();
					}

					if (wvParams.getWidth() != 0 || wvParams.getHeight() != 0){
						if (!ModelAdapterUtil.isProblemVersion() && !wvParams.isCloseHorAndVerAdaptable()) {
							handleNoFullScreenRotateOfLandscape();
						}
					}

					if (wvParams.isNavigationBarVisible()) {
						showRightNavigationBar();
					}
				}else if (rotation == Surface.ROTATION_0) {
					// 变竖屏
					if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
						showTopBlackBorder();
					}

					if (wvParams.getWidth() != 0 || wvParams.getHeight() != 0){
						if (!ModelAdapterUtil.isProblemVersion() && !wvParams.isCloseHorAndVerAdaptable()) {
							handleNoFullScreenRotateOfPortrait();
						}
					}

					if (wvParams.isNavigationBarVisible()) {
						showTopNavigationBar();
					}
				}else if (rotation == Surface.ROTATION_180) {
					// 变竖屏
					if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
						showTopBlackBorder();
					}

					if (wvParams.getWidth() != 0 || wvParams.getHeight() != 0){
						if (!ModelAdapterUtil.isProblemVersion() && !wvParams.isCloseHorAndVerAdaptable()) {
							handleNoFullScreenRotateOfPortrait();
						}
					}

					if (wvParams.isNavigationBarVisible()) {
						showTopNavigationBar();
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Updates the icons from history: the _s images when a move is possible and the _d ones when
	 * it is not. With RTL the icons swap roles, so the forward icons follow canGoBack and the back
	 * icons follow canGoForward. Button fields that are still null are looked up in the activity's
	 * own views first.
	 */
	public void refreshNavigationBar() {

		NgWebviewLog.d(TAG, "refresh navigationBar status...");

		// Look up the navigation buttons that are not bound yet
		if (rForward == null) {
			rForward = (ImageView) mGameContext.findViewById(ResIdReader.getId(mGameContext, "r_forward"));
		}
		if (rBack == null) {
			rBack = (ImageView) mGameContext.findViewById(ResIdReader.getId(mGameContext, "r_back"));
		}
		if (tForward == null) {
			tForward = (ImageView) mGameContext.findViewById(ResIdReader.getId(mGameContext, "t_forward"));
		}
		if (tBack == null) {
			tBack = (ImageView) mGameContext.findViewById(ResIdReader.getId(mGameContext, "t_back"));
		}

		if (uniWv == null) {
			return;
		}

		NgWebviewLog.d(TAG, "isCanGoBack : " + uniWv.canGoBack());
		NgWebviewLog.d(TAG, "isCanGoForward : " + uniWv.canGoForward());

		if (uniWv.canGoBack()){
			if (wvParams.isEnableRtl()) {
				tForward.setImageResource(R.drawable.ng_wv_p_q_s);
				rForward.setImageResource(R.drawable.ng_wv_p_q_s);
			}else {
				tBack.setImageResource(R.drawable.ng_wv_p_b_s);
				rBack.setImageResource(R.drawable.ng_wv_p_b_s);
			}
		}else {
			if (wvParams.isEnableRtl()) {
				tForward.setImageResource(R.drawable.ng_wv_p_q_d);
				rForward.setImageResource(R.drawable.ng_wv_p_q_d);
			}else {

				tBack.setImageResource(R.drawable.ng_wv_p_b_d);
				rBack.setImageResource(R.drawable.ng_wv_p_b_d);
			}
		}

		if (uniWv.canGoForward()){
			if (wvParams.isEnableRtl()) {
				tBack.setImageResource(R.drawable.ng_wv_p_b_s);
				rBack.setImageResource(R.drawable.ng_wv_p_b_s);
			}else {
				tForward.setImageResource(R.drawable.ng_wv_p_q_s);
				rForward.setImageResource(R.drawable.ng_wv_p_q_s);
			}
		}else {
			if (wvParams.isEnableRtl()) {
				tBack.setImageResource(R.drawable.ng_wv_p_b_d);
				rBack.setImageResource(R.drawable.ng_wv_p_b_d);
			}else {
				tForward.setImageResource(R.drawable.ng_wv_p_q_d);
				rForward.setImageResource(R.drawable.ng_wv_p_q_d);
			}
		}
	}

	/**
	 * Calls the named page function with json as a quoted string, only for gmbridge pages. The
	 * typeof guard makes an undefined function do nothing; for example, id gmbridge_back with
	 * empty json gives "javascript:typeof gmbridge_back !== 'undefined' && gmbridge_back('')".
	 */
	public void jsCallbackOfGmbridge(String json, String id){
		if (uniWv == null){
			return;
		}

		if (!wvParams.isGmbridge()){
			return;
		}

		final String callback = String.format("javascript:typeof %s !== 'undefined' && %s('%s')",
				id, id, json);
		NgWebviewLog.d(TAG, "call js  :  %s", callback);

		// Android 4.4 and later evaluate the script directly; older releases load it as a
		// javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uniWv.evaluateJavascript(callback, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} else {
			uniWv.loadUrl(callback);
		}
	}

	/**
	 * Posted to the UI thread. It passes UniSDKNativeCallback and an argument list of the two
	 * strings in single quotes, so identifier 7 and {"result":"success"} give '7',
	 * '{"result":"success"}'.
	 */
	public void onJsCallback(final String identifier, final String respJSONString) {
		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uniWv.evaluateJavascript("window.UniSDKNativeCallback", "'" + identifier + "', '" + respJSONString + "'");
			}
		});
	}

	/**
	 * Runs the given script text on the UI thread: up to Android 4.4 through a javascript: URL,
	 * and later through evaluateJavascript with the result logged.
	 */
	public void onExecuteJsText(final String JSText) {
		NgWebviewLog.i(TAG, "onLoadNewUrl JSText: " + JSText);

		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					uniWv.loadUrl("javascript:" + JSText);
				} else {
					uniWv.evaluateJavascript(JSText, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
							NgWebviewLog.i(TAG, "onExecuteJsText onReceiveValue: " + s);
						}
					});
				}
			}
		});
	}

	/**
	 * Posted to the UI thread, and ignored once the webview is gone.
	 */
	public void onLoadNewUrl(final String url) {

		NgWebviewLog.i(TAG, "onLoadNewUrl url: " + url);

		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (uniWv != null) {
					uniWv.loadUrl(url);
				}
			}
		});
	}

	/**
	 * Runs on a new thread and always answers the page once. The answer is "success" only when
	 * permission was granted, the image downloaded and a file path came back; otherwise it is
	 * "failed".
	 */
	private void saveWebImg(final String identifier, final String imageURL, final boolean ifNeedPermission) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "failed";

				if (ifNeedPermission) {
					Bitmap remoteBitmap = NgWebviewProxy.this.getRemoteBitmap(imageURL);
					String saveImageTo = remoteBitmap == null ? null : NgWebviewProxy.this.saveImageToPhotos(mGameContext, remoteBitmap);
					if (!TextUtils.isEmpty(saveImageTo)) {
						result = "success";
					}
				}

				JSONObject rData = new JSONObject();
				try {
					rData.put("result", result);
					NgWebviewProxy.this.onJsCallback(identifier, rData.toString());
				}catch (JSONException e){
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Get the targetSdkVersion
	 */
	public static int getTargetSdkVersion(Context context) {
		// Stays 0 when the package lookup fails.
		int targetSdkVersion = 0;
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return targetSdkVersion;
	}

	/**
	 * Saves a quality-100 JPEG as DCIM/ngwebview/<milliseconds>.jpg, creating only that last
	 * folder, and then asks the media scanner to index it. Returns the file path, or null when the
	 * file cannot be written.
	 */
	private String saveImageToPhotos(Context context, Bitmap bmp) {

		File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ngwebview");
		if(!appDir.exists()) {
			boolean mkdir = appDir.mkdir();
			// 成功则为 true，失败则为 false。例如，如果文件已存在，则返回 false。
			NgWebviewLog.d(TAG, "appDir.mkdir(): " + mkdir);
		}

		String fileName = System.currentTimeMillis() + ".jpg";

		File dstFile = new File(appDir, fileName);
		try (FileOutputStream fos = new FileOutputStream(dstFile)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// 通知系统相册刷新
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(dstFile));
		context.sendBroadcast(intent);
		return dstFile.getPath();
	}

	/**
	 * 获取远程图片,返回Bitmap
	 * @param url 图片url
	 * @return 图片bitmap
	 */
	private Bitmap getRemoteBitmap(String url) {
		// A blocking HTTP fetch, so callers use a worker thread. Returns null for a malformed URL,
		// an I/O failure or data that BitmapFactory cannot decode.
		Bitmap bmp = null;
		try {
			URL picUrl = new URL(url);
			HttpURLConnection conection;
			conection = (HttpURLConnection) picUrl.openConnection();
			conection.setDoInput(true);
			conection.connect();
			InputStream is = conection.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			conection.disconnect();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Size and top-left margins come from the open parameters in pixels, and the click handler is
	 * set even when the button is hidden.
	 */
	private void initNgwebviewCloseBtn(){
		mNgwebviewClose = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext,"ngwebview_close"));
		if (wvParams.isCloseButtonVisible()){
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mNgwebviewClose.getLayoutParams();
			layoutParams.width = wvParams.getCloseBtnWidth();
			layoutParams.height = wvParams.getCloseBtnHeight();
			layoutParams.setMargins(wvParams.getCloseBtnOriginX(), wvParams.getCloseBtnOriginY(), 0, 0);
			mNgwebviewClose.setLayoutParams(layoutParams);
			mNgwebviewClose.setVisibility(View.VISIBLE);
		}else{
			mNgwebviewClose.setVisibility(View.GONE);
		}
		mNgwebviewClose.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWebview("button");
			}
		});
	}

	/**
	 * Sends a deviceInfo request through ModulesManager and returns its string answer unchanged.
	 */
	public static String getNetworkType() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("methodId", "ntGetNetworktype");
		}catch (JSONException e){
			e.printStackTrace();
		}

		String result = ModulesManager.getInst().extendFunc("ngWebViewGeneral", "deviceInfo", jObject.toString());
		return result;
	}

	/**
	 * Turns a sized window to landscape proportions; a truly full-screen window is left alone once
	 * its padding is cleared. Before any update, a portrait-shaped size is swapped: 450x800 at
	 * origin (30, 50) becomes 800x450 at (50, 30). After a sized update the updated values are
	 * swapped the same way, and after a full-screen update nothing is swapped.
	 */
	private void handleNoFullScreenRotateOfLandscape(){
		NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfLandscape...");

		WindowManager.LayoutParams layout_params = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();

		// Remove the frame margin
		mUniWvRootView.setPadding(0,0,0,0);

		if (isRealFullScreen){
			// return directly
			return;
		}

		if (wvParams.isSurvey() && !wvParams.isSetSurveyXY() || (wvParams.getOriginY() == mScreenHeight / 10 && wvParams.getOriginX() == mScreenWidth / 10)) {
			// The default center
			NgWebviewLog.d(TAG, "Centered by default");
			layout_params.gravity = Gravity.CENTER;
		}else {
			// Set the center on your own;
			NgWebviewLog.d(TAG, "Centered by game");
			if (WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState) && wvParams.getWidth() < wvParams.getHeight()){
				layout_params.x = wvParams.getOriginY();
				layout_params.y = wvParams.getOriginX();
			}

			if (WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState) && updateSizeWidth < updateSizeHeight){
				layout_params.x = updateLocationY;
				layout_params.y = updateLocationX;
			}

			layout_params.gravity = Gravity.START | Gravity.TOP;
		}

		if (WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState) && wvParams.getWidth() < wvParams.getHeight()){
			layout_params.width = wvParams.getHeight();
			layout_params.height = wvParams.getWidth();
		}

		if (WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState) ){
			if (updateSizeWidth < updateSizeHeight){
				layout_params.width = updateSizeHeight;
				layout_params.height = updateSizeWidth;
			}
		}
		
		// 更新窗口
		mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, layout_params);
	}

	/**
	 * Portrait counterpart: sizes wider than tall are swapped, so 800x450 at origin (50, 30)
	 * becomes 450x800 at (30, 50).
	 */
	private void handleNoFullScreenRotateOfPortrait(){
		NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfPortrait...");

		WindowManager.LayoutParams layout_params = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
		// Remove the frame margin
		mUniWvRootView.setPadding(0,0,0,0);

		if (isRealFullScreen){
			// return directly
			return;
		}

		if (wvParams.isSurvey() && !wvParams.isSetSurveyXY() || (wvParams.getOriginY() == mScreenHeight / 10 && wvParams.getOriginX() == mScreenWidth / 10)) {
			// The default center
			NgWebviewLog.d(TAG, "Centered by default");
			layout_params.gravity = Gravity.CENTER;
		}else {
			// Set the center on your own;
			NgWebviewLog.d(TAG, "Centered by game");
			if (WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState) && wvParams.getWidth() > wvParams.getHeight()){
				layout_params.x = wvParams.getOriginY();
				layout_params.y = wvParams.getOriginX();
			}

			if (WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState) && updateSizeWidth > updateSizeHeight){
				layout_params.x = updateLocationY;
				layout_params.y = updateLocationX;
			}

			layout_params.gravity = Gravity.START | Gravity.TOP;
		}

		if (WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState) && wvParams.getWidth() > wvParams.getHeight()){
			layout_params.width = wvParams.getHeight();
			layout_params.height = wvParams.getWidth();
		}

		if (WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState) ){
			if (updateSizeWidth > updateSizeHeight){
				layout_params.width = updateSizeHeight;
				layout_params.height = updateSizeWidth;
			}
		}

		// 更新窗口
		mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, layout_params);
	}

	/**
	 * Takes "x,y" and "width,height" strings in pixels. A part that does not split into exactly
	 * two keeps its old values, while a non-numeric value throws from parseInt. It changes the
	 * live window, so it must run on the thread that added that window.
	 */
	public void updateSizeAndLocation(final String location, final String size) {

		NgWebviewLog.d(TAG, "updateSizeAndLocation, location: " + location);
		NgWebviewLog.d(TAG, "updateSizeAndLocation, size: " + size);

		String[] locationList = null;
		String[] sizeList = null;
		try {
			locationList = location.split(",");
			sizeList = size.split(",");
		}catch (Exception e){
			e.printStackTrace();
			NgWebviewLog.d(TAG, "location or size setting formatting exception");
		}

		if (locationList != null && locationList.length == 2){
			updateLocationX = Integer.parseInt(locationList[0]);
			updateLocationY = Integer.parseInt(locationList[1]);
		}

		if (sizeList != null && sizeList.length == 2){
			updateSizeWidth = Integer.parseInt(sizeList[0]);
			updateSizeHeight = Integer.parseInt(sizeList[1]);
		}

		final WindowManager.LayoutParams lp = (WindowManager.LayoutParams)mUniWvRootView.getLayoutParams();
		lp.x = updateLocationX;
		lp.y = updateLocationY;
		lp.gravity = Gravity.START | Gravity.TOP;


		// Origin 0,0 with a size at least as large as the screen counts as full screen, such as
		// "0,0" and "1920,1080" on a 1920x1080 screen; the window then fills the screen and gets
		// cutout handling.
		if (lp.x == 0 && lp.y == 0 && mScreenWidth <= updateSizeWidth && mScreenHeight <= updateSizeHeight){
			NgWebviewLog.d(TAG, "isHasCutout=" + wvParams.isHasCutout());
			NgWebviewLog.d(TAG, "wvParams.isFullScreenNoAdaptive()=" + wvParams.isFullScreenNoAdaptive());

			// If there is no width and height setting, the full screen will be displayed
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;

			setImmersiveLayout();

			if (wvParams.isHasCutout()){
				if (wvParams.isFullScreenNoAdaptive()){
					try {
						Class<?> classType = lp.getClass();
						Field filed = classType.getField("layoutInDisplayCutoutMode");
						filed.setInt(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
					} catch (Exception e) {
					}
				}else {
					// Without the no-adaptive option, the border that matches the current rotation
					// is shown unless multi-window mode turned it off, and the cutout mode follows
					// the Android version.
					if (!wvParams.isSurvey() && (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) && !isCloseBlackBorderOfMultiWindow) {
						showRightBlackBorder();
					}
					if (!wvParams.isSurvey() && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) && !isCloseBlackBorderOfMultiWindow) {
						showTopBlackBorder();
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
							lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
						}else {
							lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
						}
					}
				}
			}

			mWebviewUpdateState = WebviewUpdateState.UPDATE_OF_FULLSCREEN;

			// The state was just set, so the else branch decides: the result is true when a
			// full-screen flag or open size is set and no-adaptive is off.
			if (WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)){
				isRealFullScreen = wvParams.isFullScreen();
			}else {
				if ((wvParams.isFullScreen() || wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState) && !wvParams.isFullScreenNoAdaptive()){
					isRealFullScreen = true;
				}else {
					isRealFullScreen = false;
				}
			}

			mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, lp);

			return;
		}

		// Any other request uses the given size, so "100,50" and "640,360" give a 640x360 window
		// at (100, 50).
		lp.width = updateSizeWidth;
		lp.height = updateSizeHeight;

		mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, lp);
		NgWebviewLog.d(TAG, "lp.x: " + lp.x);
		NgWebviewLog.d(TAG, "lp.y: " + lp.y);
		NgWebviewLog.d(TAG, "lp.width: " + lp.width);
		NgWebviewLog.d(TAG, "lp.height: " + lp.height);

		mWebviewUpdateState = WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN;

		// With the state just set to UPDATE_OF_NO_FULLSCREEN, this always yields false, and the
		// borders are hidden below.
		if (WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)){
			isRealFullScreen = wvParams.isFullScreen();
		}else {
			if ((wvParams.isFullScreen() || wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState) && !wvParams.isFullScreenNoAdaptive()){
				isRealFullScreen = true;
			}else {
				isRealFullScreen = false;
			}
		}

		hideAllBlackBorder();
	}

	/**
	 * Implemented in openWebView and handed to KeyboardUtil2: up runs when the keyboard appears
	 * and down when it hides.
	 */
	public static interface KeyboardListener {

		public void down();
		public void up();
		
	}
}

/*
 * Decides, in split-screen, whether the activity's window sits on the side that needs black-border
 * handling. Both methods read the decor view's top-left screen position and the full display size.
 * They pick the long axis, which is x when the display is wider than tall and y otherwise, and
 * compare the position with a quarter of that axis. isReverseOpen flips which side counts. The
 * first method answers at once; the second waits for the next pre-draw pass and reports through
 * the shared static mMultiWindowListener instead of returning a value.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.MultiWindowListener;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

public class MultiWindowModeAdapterUtil {

    private final static String TAG = "Ngwebview ModelAdapterUtil";
    /**
     * Must be set before isCloseBlackBorderOfMultiWindow2 runs its check, because it is called
     * there without a null check.
     */
    public static MultiWindowListener mMultiWindowListener;

    // 分屏模式下根据窗口在屏幕上的位置（是否越过屏幕的四分之一）判断是否需要处理黑边
    public static boolean isCloseBlackBorderOfMultiWindow(final Activity activity, boolean isReverseOpen) {
        // isInMultiWindowMode exists only from API 24, so older devices always get false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if (activity.isInMultiWindowMode()) {
                int[] locationOnScreen = new int[2];

                Window window = activity.getWindow();
                View rootView = window.getDecorView().getRootView();

                rootView.getLocationOnScreen(locationOnScreen);

                int viewX = locationOnScreen[0];
                int viewY = locationOnScreen[1];
                NgWebviewLog.i(TAG, "viewX: " + viewX);
                NgWebviewLog.i(TAG, "viewY: " + viewY);

                WindowManager wm = activity.getWindowManager();
                Display display = wm.getDefaultDisplay();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                // Real metrics cover the whole display, including system bars, so the quarter
                // threshold is measured against the physical screen rather than the app window.
                display.getRealMetrics(displayMetrics);

                int screenHeight = displayMetrics.heightPixels;
                int screenWidth = displayMetrics.widthPixels;

                NgWebviewLog.i(TAG, "isReverseOpen: " + isReverseOpen);
                NgWebviewLog.i(TAG, "screenHeight: " + screenHeight);
                NgWebviewLog.i(TAG, "screenWidth: " + screenWidth);

                // Example: on a 2400x1080 display the threshold is 600 on x. A window at x=1200
                // returns true when isReverseOpen is false (1200 > 600) and false when it is true.
                // A window at x=0 gives the opposite results.
                if (isReverseOpen) {
                    if (screenHeight < screenWidth) {
                        if (viewX < screenWidth / 4) {
                            return true;
                        }
                    } else {
                        if (viewY < screenHeight / 4) {
                            return true;
                        }
                    }
                } else {
                    if (screenHeight < screenWidth) {
                        if (viewX > screenWidth / 4) {
                            return true;
                        }
                    } else {
                        if (viewY > screenHeight / 4) {
                            return true;
                        }
                    }
                }
            }
        }
        // Also reached outside multi-window mode, and when the window sits exactly on the quarter
        // line, since every comparison is strict.
        return false;
    }

    // 同上，但在下一次绘制前检测，满足条件时通知 mMultiWindowListener
    public static void isCloseBlackBorderOfMultiWindow2(final Activity activity,final boolean isReverseOpen) {
        // Nothing happens below API 24 or outside multi-window mode, and in those cases the
        // listener is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (activity.isInMultiWindowMode()) {
                final View decorView = activity.getWindow().getDecorView();
                final int[] locationOnScreen = new int[2];
                // Registering on the decor view's tree observer defers the check until just before
                // the next frame draws, once layout has placed the window.
                decorView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                // 获得值后移除观察者
                                decorView.getRootView().getLocationOnScreen(locationOnScreen);
                                int viewX = locationOnScreen[0];
                                int viewY = locationOnScreen[1];
                                NgWebviewLog.i(TAG, "viewX: " + viewX);
                                NgWebviewLog.i(TAG, "viewY: " + viewY);

                                WindowManager wm = activity.getWindowManager();
                                Display display = wm.getDefaultDisplay();

                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                display.getRealMetrics(displayMetrics);

                                int screenHeight = displayMetrics.heightPixels;
                                int screenWidth = displayMetrics.widthPixels;

                                NgWebviewLog.i(TAG, "isReverseOpen: " + isReverseOpen);
                                NgWebviewLog.i(TAG, "screenHeight: " + screenHeight);
                                NgWebviewLog.i(TAG, "screenWidth: " + screenWidth);

                                // Applies the same quarter-of-long-axis rule as the synchronous
                                // method. The listener fires at most once per registration because
                                // the observer is removed right after this check.
                                if (isReverseOpen) {
                                    if (screenHeight < screenWidth) {
                                        if (viewX < screenWidth / 4) {
                                            mMultiWindowListener.handleMultiWindow();
                                        }
                                    } else {
                                        if (viewY < screenHeight / 4) {
                                            mMultiWindowListener.handleMultiWindow();
                                        }
                                    }
                                } else {
                                    if (screenHeight < screenWidth) {
                                        if (viewX > screenWidth / 4) {
                                            mMultiWindowListener.handleMultiWindow();
                                        }
                                    } else {
                                        if (viewY > screenHeight / 4) {
                                            mMultiWindowListener.handleMultiWindow();
                                        }
                                    }
                                }

                                // Removing the observer here makes the check run on one pre-draw
                                // only, and returning true lets that frame draw normally.
                                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            }
                        });
            }
        }
    }
}

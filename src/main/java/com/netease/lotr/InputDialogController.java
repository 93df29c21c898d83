/*
 * Shows a borderless, undimmed input dialog for the native engine and sends the finished text back
 * through NativeInterface. showInputDialog applies the caller's flags, places the window at y =
 * 1080, shows it and then asks for the soft keyboard. While mKeyboardShowing is set, a layout
 * listener on the activity moves the dialog so it sits on the bottom edge of the visible area. The
 * OK button, the cancel button and the Done key all call finishInput, which clears that flag,
 * dismisses the dialog, hides the keyboard and reports the text. The setters store settings that
 * refresh() applies on the UI thread.
 */
package com.netease.lotr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.neox.NativeInterface;

import java.util.Timer;
import java.util.TimerTask;

public class InputDialogController {
    private Client mContext;
    private Dialog mDialog;
    private View mDialogContent;
    private View mMainDecorView;
    /**
     * Scratch rect that receives the activity decor view's drawing rect each time the layout
     * listener runs.
     */
    private Rect mMainDecorViewRect;

    private EditText mEditText;
    private Button mOkBtn;
    private Button mCancelBtn;

    private float mFontSize = 20f;
    private int mFontColor = Color.BLACK;
    private int mInputType = InputType.TYPE_CLASS_TEXT;
    /**
     * Set when the dialog is shown and cleared by finishInput; the layout listener moves the
     * window only while it is true.
     */
    private boolean mKeyboardShowing;

    private boolean mDispatchTouchEvent = false;
    private int mWindowWidth;
    private int mWindowHeight;

    private boolean mCancelTouchOutside = true;
    /**
     * Screen rectangle of the dialog as this class places it, used to reposition the window and to
     * shift forwarded touch coordinates.
     */
    private Rect mLocation = new Rect();
    private boolean mMultiline = false;
    /**
     * Reused output array for getLocationOnScreen in the touch listener, so no array is allocated
     * per event.
     */
    private int[] location = new int[2];

    public InputDialogController(Activity activity) {
        // The cast throws ClassCastException if the activity is not a Client.
        mContext = (Client) activity;
        LayoutInflater inflater = LayoutInflater.from(activity);

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setDimAmount(0.f); // disable background dim
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);

        mDialogContent = inflater.inflate(R.layout.input_dialog, null);

        mDialog.setContentView(mDialogContent);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mDialog.getWindow().setWindowAnimations(android.R.style.Animation);//使用android R文件中android:style/Animation中的windowExitAnimation或windowEnterAnimation替换
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.dimAmount = 0.0f;
        params.layoutAnimationParameters = null;
        // Top-left gravity makes params.x and params.y absolute offsets, so y = 1080 places the
        // window's top edge at that pixel row.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.x = 0;
        params.y = 1080;
        mDialog.getWindow().setAttributes(params);

        mDialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // mDispatchTouchEvent决定是否把对话框外的点击派发给native
                if (!mDispatchTouchEvent) {
                    return false;
                }

                // mWindowWidth and mWindowHeight come from the measured content size, so only
                // touches outside the content are forwarded to native.
                if(motionEvent.getX() < 0 || motionEvent.getX() > mWindowWidth || motionEvent.getY() < 0 || motionEvent.getY() > mWindowHeight) {
                    mDialogContent.getLocationOnScreen(location);

                    // Shifts window-relative coordinates by the dialog's tracked position. For
                    // example, with mLocation.top at 800, a touch at y = -50 becomes y = 750.
                    motionEvent.offsetLocation(mLocation.left, mLocation.top);

                    //坐标转换
                    int offsetWidth = location[0];
                    motionEvent.offsetLocation(offsetWidth, 0);
                    // Returning true consumes the event, so a forwarded touch outside the dialog
                    // does not also trigger cancel-on-touch-outside.
                    NativeInterface.NativeOnMotionEvent(motionEvent);
                    return true;
                }
                return false;
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        mEditText = mDialogContent.findViewById(R.id.edit_text);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done is always consumed; in multiline mode it finishes nothing, so only the
                // buttons close the dialog.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(!mMultiline) {
                        finishInput(true);
                    }
                    return true;
                }
                return false;
            }
        });

        mOkBtn = mDialogContent.findViewById(R.id.ok_button);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishInput(true);
            }
        });

        mCancelBtn = mDialogContent.findViewById(R.id.cancel_button);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishInput(false);
            }
        });

        mMainDecorView = activity.getWindow().getDecorView();
        mMainDecorViewRect = new Rect();

        // 调整输入框位置
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout changes that happen while no input is active leave the dialog
                        // where it is.
                        if (!mKeyboardShowing)
                            return;

                        Rect mainVisibleRect = new Rect();
                        mMainDecorView.getRootView().getWindowVisibleDisplayFrame(mainVisibleRect);
                        mMainDecorView.getDrawingRect(mMainDecorViewRect);

                        int leftOff = Math.abs(mMainDecorViewRect.left - mainVisibleRect.left);
                        int topOff = Math.abs(mMainDecorViewRect.top - mainVisibleRect.top);
                        int rightOff = Math.abs(mMainDecorViewRect.right - mainVisibleRect.right);
                        int bottomOff = Math.abs(mMainDecorViewRect.bottom - mainVisibleRect.bottom);

                        Rect changeRect = new Rect();
                        changeRect.left = (rightOff > 0) ? mainVisibleRect.right : mMainDecorViewRect.left;
                        changeRect.top = (bottomOff > 0) ? mainVisibleRect.bottom : mMainDecorViewRect.top;
                        changeRect.right = (leftOff > 0) ? mainVisibleRect.left : mMainDecorViewRect.right;
                        changeRect.bottom = (topOff > 0) ? mainVisibleRect.top : mMainDecorViewRect.bottom;

                        // The bottom of the visible frame becomes the new bottom edge of the
                        // dialog. If it is negative, the frame's top is used instead.
                        int moreVisualRectHeight = mainVisibleRect.bottom;
                        if (moreVisualRectHeight < 0)
                        {
                            moreVisualRectHeight = mainVisibleRect.top;
                        }
                        int changeDistance = Math.max(bottomOff, topOff);
                        //把输入框移到可见区域底部之上
                        if ((changeDistance > 200 || (changeDistance >=0 && changeDistance <= 200))
                                && mKeyboardShowing)
                        {
                            int height = mLocation.height();
                            // Keeps the height and moves the rect up. For example, with a visible
                            // bottom of 1400 and a height of 150, top becomes 1250 and bottom
                            // 1400.
                            mLocation.top = moreVisualRectHeight - height;
                            mLocation.bottom = moreVisualRectHeight;

                            Window window = mDialog.getWindow();
                            WindowManager.LayoutParams params = window.getAttributes();
                            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            params.gravity = Gravity.LEFT | Gravity.TOP;
                            params.x = mLocation.left;
                            params.y = mLocation.top;
                            window.setAttributes(params);
                        }
                    }
                });
    }

    /**
     * Reports the text and the confirm flag to native for every exit path: OK passes true, and
     * Cancel and Done pass the given value.
     */
    public void finishInput(boolean confirm) {
        // Cleared before dismissing so that layout passes caused by the keyboard closing do not
        // move the window.
        mKeyboardShowing = false;
        mDialog.dismiss();

        // The text is read after dismiss; dismissing leaves the EditText content in place.
        String inputText = mEditText.getText().toString();

        // hide the soft keyboard after a short delay
        final Timer timer = new Timer();
        // Hides the keyboard 10 ms later on the Timer's own thread. Cancelling the timer inside
        // the task ends that thread after its single run.
        timer.schedule(new TimerTask() {
            public void run() {
                View decorView = mContext.getWindow().peekDecorView();
                InputMethodManager inputMgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                timer.cancel();
            }
        }, 10);
        // Called immediately, before the delayed keyboard hide runs.
        NativeInterface.NativeOnInputFinish(inputText, confirm);
    }

    /**
     * Each setter only stores the value unless the dialog is showing; otherwise the refresh() call
     * inside showInputDialog applies it.
     */
    public void setCancelTouchOutside(boolean cancelTouchOutside) {
        mCancelTouchOutside = cancelTouchOutside;
        if (mDialog.isShowing()) {
            refresh();
        }
    }

    /**
     * Only stored here; the decor view's touch listener reads it on every event.
     */
    public void setDispatchTouchToNative(boolean dispatchTouchEvent) {
        mDispatchTouchEvent = dispatchTouchEvent;
    }

    public void setFontColor(int color) {
        mFontColor = color;
        if (mDialog.isShowing()) {
            refresh();
        }
    }

    public void setFontSize(float size) {
        // Sizes of zero or below are ignored, so the previous size, 20 by default, stays.
        if (size <= 0) {
            return;
        }
        mFontSize = size;
        if (mDialog.isShowing()) {
            refresh();
        }
    }

    public void setInputType(int type) {
        mInputType = type;
        if (mDialog.isShowing()) {
            refresh();
        }
    }

    public float getFontSize() {
        return mFontSize;
    }

    public int getFontColor() {
        return mFontColor;
    }

    public void showInputDialog(String content, boolean is_password, boolean is_hint, boolean is_multiline) {
        // A second call while the dialog is showing is ignored, so the content and flags of the
        // open dialog are not replaced.
        if (mDialog.isShowing()) return;

        // Set on the caller's thread before the UI runnable, so the Done handler and refresh()
        // both see the new mode.
        mMultiline = is_multiline;
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mKeyboardShowing = true;

                if (is_multiline) {
                    // These bit changes persist in mInputType, so each call must set or clear both
                    // flags to undo the previous call.
                    mInputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                } else {
                    mInputType &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                }

                if (is_password) {
                    mInputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else {
                    mInputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                if (is_hint) {
                    // In hint mode the field starts empty, so finishInput reports only what the
                    // user typed.
                    mEditText.setText("");
                    mEditText.setHint(content);
                } else {
                    mEditText.setText(content);
                }

                WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
                // Resets the window to its starting position each time it is shown, because the
                // layout listener moved it during the last session.
                params.x = 0;
                params.y = 1080;
                mDialog.getWindow().setAttributes(params);

                // Applies font, type and line settings before show() so the first frame already
                // uses them.
                refresh();

                mDialog.show();

                // Focus and the keyboard request wait 100 ms, giving the shown window time to be
                // attached so that showSoftInput has a focused view.
                mDialogContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mKeyboardShowing = true;
                        mEditText.requestFocusFromTouch();
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);

                // Runs after the shown content has been measured and records its size and starting
                // rect, which the touch and layout listeners read.
                mDialogContent.post(new Runnable() {
                    @Override
                    public void run() {
                        mWindowWidth = mDialogContent.getMeasuredWidth();
                        mWindowHeight = mDialogContent.getMeasuredHeight();

                        mLocation.left = 0;
                        mLocation.right = mDialogContent.getMeasuredWidth();

                        mLocation.top = 1080;
                        mLocation.bottom = 1080 + mDialogContent.getMeasuredHeight();
                    }
                });
            }
        });
        // Calls refresh() again after the show runnable has been queued or run.
        refresh();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void refresh() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks up the EditText again in the same content view before applying every
                // stored setting.
                mEditText = mDialogContent.findViewById(R.id.edit_text);
                mDialog.setCanceledOnTouchOutside(mCancelTouchOutside);
                mEditText.setInputType(mInputType);
                // Single-line mode limits the field to one visible line; multiline mode removes
                // the limit.
                mEditText.setMaxLines(mMultiline ? Integer.MAX_VALUE : 1);
                mEditText.setTextSize(mFontSize);
                mEditText.setTextColor(mFontColor);
            }
        });
    }
}

/*
 * Shows a borderless, transparent dialog holding a single EditText, placed over the text box that
 * the game engine draws, so native code can take soft-keyboard input. Static open and close are
 * the native-facing entry points, and both post their work to the UI thread. open converts game
 * coordinates and font size to screen pixels using s_gameScale and reuses one shared instance. A
 * global layout listener on the activity's root view detects the keyboard by the height it hides.
 * It shifts the dialog up when the keyboard would cover it and reports show and hide events back
 * through native callbacks. destroy and onDestroy tear all of this down and hide the keyboard
 * after short delays.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class StzbInputView {

    /**
     * Must be set through init before open, close or the constructor run, as all of them
     * dereference it.
     */
    private static Activity s_mainActivity = null;


	/**
	 * Orientation captured in show; a later layout change under the other orientation closes the
	 * view.
	 */
	private int lastOrientation;

    public static void init(Activity activity) {
        s_mainActivity = activity;
    }



    /**
     * The single live instance. It is reused across open calls and set to null by close and by
     * onDestroy, so the next open builds a new one.
     */
    private static StzbInputView s_inputView = null;
    /**
     * Ratio of real screen pixels to game render pixels. It is used to scale coordinates up in
     * open and to scale keyboard heights back down in the native callbacks.
     */
    private static float s_gameScale = 1;
    /**
     * Takes one of the three values below. open and onDestroy set it, and the delayed hide tasks
     * set it again.
     */
    private static int s_keyboardState = 0;
    private static  final int KeyboardShowing = 1;
    private static  final int KeyboardHiding = 2;
    private static  final int KeyboardHidden = 3;

    /**
     * The position, size and font size are in game render units. fontColor is packed with opacity
     * as the alpha byte in setFontColor. halign and valign use 0, 1 and 2 for start, centre and
     * end, as setAlign expects.
     */
    public static void open(final float renderWidth, final float renderHeight, final String text, final int left, final int top, final int width, final int height, final String fontName, final int fontColor,
                            final int opacity, final float fontSize, final boolean isMultiLine, final String placeholder,
                            final int halign, final int valign, final int flags,
                            final boolean isNumberKeyboard) {
        s_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                s_mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                Log.d("StzbInputView", "s_gameScale: " + renderWidth + " " + renderHeight + " " + displayMetrics.widthPixels + " " +  displayMetrics.heightPixels);
                // For example, a 1280-wide render on a screen whose real width is 2560 pixels
                // gives a scale of 2, so left 100 becomes 200 pixels and font size 20 becomes 40
                // pixels.
                s_gameScale = displayMetrics.widthPixels / renderWidth;

                if (null == s_inputView) {
                    s_inputView = new StzbInputView();
                }
                // Font size and name are only stored here; updateFont applies both, so it must
                // come after these two setters.
                s_inputView.setFontSize(fontSize * s_gameScale);
                s_inputView.setFontName(fontName);
                s_inputView.setFontColor(fontColor, opacity);
                s_inputView.updateFont();

                s_inputView.setText(text);
                s_inputView.setHint(placeholder);
                // setMultiline must run before setAlign, which reads isMultiline. It must also run
                // before setNumberKeyboard, which keeps the multi-line flag while it replaces the
                // input class.
                s_inputView.setMultiline(isMultiLine);
                s_inputView.setActionId(flags);
                s_inputView.setAlign(halign, valign);
                s_inputView.addTextChangeWatcher();
                s_inputView.setNumberKeyboard(isNumberKeyboard);

                // top is passed where show expects a bottom, because show measures this value up
                // from the screen's bottom edge.
                s_inputView.show((int)(left * s_gameScale), (int) (top * s_gameScale), (int) (width * s_gameScale), (int) (height * s_gameScale));
                s_keyboardState = KeyboardShowing;
            }
        });
    }

    /**
     * Posted to the UI thread, like open. It does nothing beyond clearing s_inputView if no view
     * is open.
     */
    public static void close() {
        s_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != s_inputView) {
                    s_inputView.destroy();
                }
                s_inputView = null;
            }
        });
    }

    private EditText editText;
    private Dialog dialog;
    private String fontName;
    private float fontSize;
    private boolean isMultiline;

    /**
     * Builds the dialog and its EditText once and registers every listener. It needs
     * s_mainActivity set and must run on the UI thread.
     */
    public StzbInputView() {
        dialog = new Dialog(s_mainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // With a translucent status bar, fullscreen, a transparent background and zero dim, only
        // the text field is visible over the game.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(drawable);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0;
        // With TOP and LEFT gravity, the window's x and y become offsets from the top-left corner,
        // and show relies on that.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        window.setAttributes(params);
        // The display cutout field exists only from Android P onward; the call needs dialog to be
        // already assigned above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            setDisplayCutoutModeShortEdges();
        }

        FrameLayout frameLayout = new FrameLayout(s_mainActivity);
        dialog.setContentView(frameLayout);

        editText = new EditText(s_mainActivity);
        frameLayout.addView(editText);
        editText.setCursorVisible(true);
        editText.setBackgroundColor(Color.TRANSPARENT);
        // Zero padding and a transparent background let the text sit exactly inside the box the
        // game draws.
        editText.setPadding(0, 0, 0, 0);
        editText.setHorizontallyScrolling(false);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // These flags ask the keyboard not to replace the screen with its own full-screen editor,
        // which it may otherwise do in landscape.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        dialog.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Setting the field INVISIBLE before onDestroy makes onDestroy take its two-Timer
                // hide path.
                editText.setVisibility(View.INVISIBLE);
                onDestroy();
            }
        });

        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager manager = (InputMethodManager) s_mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Asks for the keyboard directly for the EditText, then also forces it through a
                // toggle on the activity's window token.
                manager.showSoftInput(editText, 0);
                View view = s_mainActivity.getWindow().peekDecorView();
                Log.d("StzbInputView", "showInputView");
                manager.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Back closes the view and returns true to consume the key, so the dialog does not
                // treat it as a cancel. Any other key returns false and keeps its default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    destroy();
                    return true;
                }

                return false;
            }

        });

        // This layout listener stays on the activity's root view until onDestroy removes it
        // through layoutListener.
        final View activityRootView = s_mainActivity.getWindow().getDecorView().getRootView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);

                // The distance between the root view's bottom and the bottom of its visible frame
                // is the height the keyboard covers. For example, 1440 minus 840 is 600.
                int heightDiff = activityRootView.getHeight() - r.bottom;
                // A gap of 200 pixels or less counts as no keyboard. The keyboardShowing flag in
                // doKeyboardShow and doKeyboardHide turns repeated layout passes into a single
                // event per change.
                if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
                    doKeyboardShow(activityRootView.getHeight(),
                            heightDiff);
                } else {
                    doKeyboardHide();
                }
            }
        });
        keyboardShowing = false;
        editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            /**
             * Called when the layout bounds of a view changes due to layout processing.
             *
             * @param v       The view whose state has changed.
             * @param left    The new value of the view's left property.
             * @param top     The new value of the view's top property.
             * @param right   The new value of the view's right property.
             * @param bottom  The new value of the view's bottom property.
             * @param oldLeft The previous value of the view's left property.
             * @param oldTop  The previous value of the view's top property.
             * @param oldRight The    Previous value of the view's right property.
             * @param oldBottom The   previous value of the view's bottom property.
             */
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A change between portrait and landscape, in either direction, compared against
                // the orientation recorded in show, closes the view. Other layout changes are
                // ignored.
                int newOrientation = s_mainActivity.getResources().getConfiguration().orientation;
                if (newOrientation == Configuration.ORIENTATION_LANDSCAPE && lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    destroy();
                }
                else if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE && newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    destroy();
                }
            }
        });
    }

    /**
     * Sets the window's cutout mode to short edges so the dialog can extend into a notch area. The
     * field is found by reflection, and any failure is caught and only logged.
     */
    private void setDisplayCutoutModeShortEdges(){
        Log.e("NeoX","setDisplayCutoutModeShortEdges");
        Log.e("Build.VERSION.SDK_INT",String.format("%d", android.os.Build.VERSION.SDK_INT));
        try {
            if (dialog != null ) {
                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                Field field = params.getClass().getField("layoutInDisplayCutoutMode");
                field.setInt(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                window.setAttributes(params);
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e("NeoX","setDisplayCutoutModeShortEdges failed");
        }finally{
            Log.e("NeoX","finish setDisplayCutoutModeShortEdges");
        }
    }

    private OnGlobalLayoutListener layoutListener;
    private String curText;
    private boolean keyboardShowing;
    private int initPosY;
    private int deltaHeight = 0;
    /**
     * x and h are screen pixels. bottom is a distance measured up from the screen's bottom edge.
     */
    private void show(int x, int bottom, int w, int h) {
        this.lastOrientation = s_mainActivity.getResources().getConfiguration().orientation;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        s_mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        Window window = dialog.getWindow();
        // Asks for the keyboard to be visible whenever this window takes focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = x;
        // Converts the distance measured from the bottom into an offset from the top. For example,
        // a screen height of 1440 and a value of 600 give y = 840.
        wl.y = displayMetrics.heightPixels - bottom;

        wl.width = w;
        wl.height = h;
        window.setAttributes(wl);
        window.setWindowAnimations(0);
        // Kept so that doKeyboardShow can shift the window relative to it and doKeyboardHide can
        // restore it.
        initPosY = wl.y;
        dialog.show();

        keyboardShowing = false;
        // Places the cursor after the existing text.
        editText.setSelection(editText.getText().length());

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setEnabled(true);
        editText.requestFocus();
    }



    public void setFontSize(float size) {
        this.fontSize = size;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setFontColor(int color, int opacity) {
        // Puts opacity in the top byte as alpha. For example, colour 0x00FF0000 with opacity 255
        // gives 0xFFFF0000.
        editText.setTextColor(color + (opacity << 24));
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setMultiline(boolean isMultiline) {
        this.isMultiline = isMultiline;
        int inputType = editText.getInputType();
        if (isMultiline) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        } else {
            inputType ^= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        editText.setInputType(inputType);
        // Also sets single-line mode to the opposite of isMultiline, which controls line wrapping
        // and the Enter key.
        editText.setSingleLine(!isMultiline);
    }

    public void setNumberKeyboard(boolean isNumberKeyboard) {
        int inputType = editText.getInputType();
        // Keeps only the flag bits, such as the multi-line flag from setMultiline, and drops the
        // old class and variation before the new class is ORed in.
        inputType &= InputType.TYPE_MASK_FLAGS;
        if (isNumberKeyboard) {
            inputType |= InputType.TYPE_CLASS_NUMBER;
        }
        else {
            inputType |= InputType.TYPE_CLASS_TEXT;
        }
        editText.setInputType(inputType);
    }

    /**
     * A halign value outside 0 to 2 adds no horizontal flag. valign applies only to multi-line
     * fields, and single-line text is always centred vertically.
     */
    public void setAlign(int halign, int valign) {
        int alignFlags = 0;
        if (halign == 0) {
            alignFlags |= Gravity.LEFT;
        } else if (halign == 1) {
            alignFlags |= Gravity.CENTER_HORIZONTAL;
        } else if (halign == 2) {
            alignFlags |= Gravity.RIGHT;
        }

        if (isMultiline) {
            if (valign == 0) {
                alignFlags |= Gravity.TOP;
            } else if (valign == 1) {
                alignFlags |= Gravity.CENTER_VERTICAL;
            } else if (valign == 2) {
                alignFlags |= Gravity.BOTTOM;
            }
        } else {
            alignFlags |= Gravity.CENTER_VERTICAL;
        }
        editText.setGravity(alignFlags);
    }

    public void setActionId(int actionId) {
    }

    public void updateFont() {
        // Uses pixel units because fontSize has already been multiplied by s_gameScale in open.
        // The typeface is looked up by fontName through Cocos2dxTypefaces.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.fontSize);
        Typeface font = Cocos2dxTypefaces.get(s_mainActivity, fontName);
        editText.setTypeface(font);
    }

    /**
     * These static methods are implemented in native code.
     */
    private static native void onTextInsert(String text);

    private static native void onTextSend();

    private static native void onTextChange(String text);

    private TextWatcher textWatcher;
    public void addTextChangeWatcher() {
        // The watcher is rebuilt on every open. Removing the previous one first keeps exactly one
        // watcher attached.
        editText.removeTextChangedListener(textWatcher); // an open over a view still open keeps one watcher
        editText.addTextChangedListener(textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Sends the full current text to native code after every edit.
                onTextChange(editable.toString());
            }
        });
    }

    /**
     * Heights are passed in game units, since the callers divide pixels by s_gameScale.
     */
    private static native void onKeyboardShow(int height, int delta);

    private static native void onKeyboardHide(int delta);

    private static native void onViewDestroy();

    /**
     * height is the root view height and heightDiff is the covered height, both in pixels.
     */
    private void doKeyboardShow(int height, int heightDiff) {
        if (!keyboardShowing) {
            keyboardShowing = true;
            // 判断soft input是否会遮挡输入框，如果遮挡则改变window的y
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            int deltaHeight = 0;
            // If the window's bottom edge lies below the top of the keyboard, the window moves up
            // by the overlap. For example, with a height of 1440, a heightDiff of 600, y 800 and h
            // 100: 900 is greater than 840, so delta is 60 and y becomes initPosY minus 60.
            if (wl.y + wl.height > height - heightDiff) {
                deltaHeight = wl.y + wl.height - (height - heightDiff);
                wl.y = initPosY - deltaHeight;
                window.setAttributes(wl);
            }
            // The field gets 0 when no shift was needed, so doKeyboardHide then skips restoring
            // the position.
            this.deltaHeight = deltaHeight;
            // With a scale of 2, a heightDiff of 600 and a delta of 60 are reported as 300 and 30.
            onKeyboardShow((int) (heightDiff / s_gameScale), (int) (deltaHeight / s_gameScale));
        }
    }

    private void doKeyboardHide() {
        if (keyboardShowing) {
            // The position is restored only if doKeyboardShow actually moved the window.
            if (deltaHeight > 0) {
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wl = window.getAttributes();
                wl.y = initPosY;
                window.setAttributes(wl);
            }
            keyboardShowing = false;
            onKeyboardHide((int) (deltaHeight / s_gameScale));
        }

    }

    /**
     * Tears down the view once. Setting dialog to null makes later calls skip all of this,
     * although s_inputView is cleared either way.
     */
    public void onDestroy() {
        if (null != dialog) {
            // This must run while dialog is still set, because it reads the dialog's window.
            doKeyboardHide();
            if (null != layoutListener) {
                // Removing the listener stops further keyboard callbacks once the view is gone.
                s_mainActivity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                layoutListener = null;
            }
            onViewDestroy();
            dialog = null;
            editText.clearFocus();


            // The field is already INVISIBLE only when the dialog's cancel listener led here.
            boolean useSecondTimer = false;
            if (editText.getVisibility() == View.INVISIBLE) {
                useSecondTimer = true;
            }

            editText.setVisibility(View.INVISIBLE);

            s_keyboardState = KeyboardHiding;

            // This first hide runs after 10 ms on the Timer's own background thread, not the UI
            // thread. Cancelling the Timer inside its only task ends that thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Log.d("StzbInputView", "hideInputViewTimer");
                    View view = s_mainActivity.getWindow().peekDecorView();
                    InputMethodManager manager = (InputMethodManager) s_mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    s_keyboardState = KeyboardHidden;
                    timer.cancel();
                }
            }, 10);

            // A second hide attempt follows at 500 ms. On the cancel path it runs on another
            // Timer; otherwise it is posted through the EditText to the UI thread.
            if (useSecondTimer) {
                final Timer secondTimer = new Timer();
                secondTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        Log.d("StzbInputView", "hideInputViewSecondTimer");
                        View view = s_mainActivity.getWindow().peekDecorView();
                        InputMethodManager manager = (InputMethodManager) s_mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        s_keyboardState = KeyboardHidden;
                        secondTimer.cancel();
                    }
                }, 500);
            }
            else {
                editText.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("StzbInputView", "hideInputView");
                        View view = s_mainActivity.getWindow().peekDecorView();
                        InputMethodManager manager = (InputMethodManager) s_mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        s_keyboardState = KeyboardHidden;
                    }
                }, 500);
            }
        }
        // Clears the shared instance even when the dialog was already gone, so the next open
        // always builds a new view.
        s_inputView = null;
    }

    public void destroy() {
        // onDestroy clears the field, so keep a local reference to dismiss
        Dialog dialog = this.dialog;
        if (null != dialog) {
            this.onDestroy();
            // Dismissing the dialog does not trigger its cancel listener, so onDestroy runs only
            // once on this path.
            dialog.dismiss();
        }
    }


}

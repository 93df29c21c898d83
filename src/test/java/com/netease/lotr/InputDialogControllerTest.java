/*
 * Checks InputDialogController on a started Client: the dialog's initial text and password mode,
 * the text and flag passed to NativeOnInputFinish for OK and Cancel, password mode not carrying
 * over to a later dialog, and outside touches reaching the engine only after dispatch is enabled.
 * Each test starts a fresh activity with an empty EngineCalls log.
 */
package com.netease.lotr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

import engine.EngineCalls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The engine's input dialog on Client: OK and Cancel hand the text to the engine.
@RunWith(RobolectricTestRunner.class)
public class InputDialogControllerTest {
    /**
     * Rebuilt before each test, so no dialog state carries over between tests.
     */
    Client client;

    @Before
    public void start() {
        EngineCalls.clear();
        client = Robolectric.buildActivity(Client.class).setup().get();
    }

    /**
     * The two trailing false arguments are passed unchanged in every test. The main looper is
     * drained before the check, so the dialog may be shown by a posted task; the latest shown
     * dialog is then returned.
     */
    Dialog show(InputDialogController input, String content, boolean password) {
        input.showInputDialog(content, password, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(input.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void okAndCancelFinishInput() {
        InputDialogController input = new InputDialogController(client);
        Dialog dialog = show(input, "abc", false);
        EditText edit = dialog.findViewById(R.id.edit_text);
        assertEquals("abc", edit.getText().toString());
        assertFalse(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Editing the text before OK shows that the engine receives the field's current text,
        // "abcd", not the text it started with.
        edit.append("d");
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(input.isShowing());

        dialog = show(input, "xyz", false);
        // Cancel still sends the text to the engine, with false where OK sent true.
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(input.isShowing());
        assertEquals(List.of("NativeOnInputFinish(abcd, true)", "NativeOnInputFinish(xyz, false)"),
                EngineCalls.named("NativeOnInputFinish"));

        // A new controller in password mode must mask the field.
        dialog = show(new InputDialogController(client), "secret", true);
        edit = dialog.findViewById(R.id.edit_text);
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void passwordDialogLeavesLaterDialogsPlain() {
        InputDialogController input = new InputDialogController(client);
        // Password mode is used and closed on the same controller first, so the plain dialog after
        // it must have its masking cleared.
        show(input, "secret", true).findViewById(R.id.ok_button).performClick();
        EditText edit = show(input, "name", false).findViewById(R.id.edit_text);
        assertFalse(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void touchOutsideReachesEngineOnlyWhenDispatched() {
        InputDialogController input = new InputDialogController(client);
        Dialog dialog = show(input, "", false);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (-5, -5) falls outside the dialog's window, so it counts as a touch
        // outside.
        MotionEvent outside = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -5, -5, 0);
        dialog.getWindow().getDecorView().dispatchTouchEvent(outside);
        // With dispatch not yet enabled, the outside touch must not reach the engine at all.
        assertTrue(EngineCalls.named("NativeOnMotionEvent").isEmpty());
        input.setDispatchTouchToNative(true);
        dialog.getWindow().getDecorView().dispatchTouchEvent(outside);
        // After enabling, the same event reaches the engine exactly once.
        assertEquals(List.of("NativeOnMotionEvent(0)"), EngineCalls.named("NativeOnMotionEvent"));
    }
}

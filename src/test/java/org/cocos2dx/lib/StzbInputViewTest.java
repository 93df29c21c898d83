/*
 * Opens the engine's text overlay with StzbInputView.open over a started Client and checks the
 * dialog's EditText: its text, hint and input type. It also checks the calls the overlay makes
 * back to the engine, which EngineCalls records. Both helpers idle the main looper, so work that
 * open and close post is done before the dialog is inspected.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.netease.lotr.Client;

import engine.EngineCalls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The engine's text overlay over the game, opened on Client as it starts.
@RunWith(RobolectricTestRunner.class)
public class StzbInputViewTest {
    @Before
    public void clear() { EngineCalls.clear(); }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null when there is
     * none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static Dialog open(String text, boolean multiLine, String placeholder, boolean number) {
        // Only text, multiLine, placeholder and number vary between calls; every other argument is
        // fixed.
        StzbInputView.open(1280, 720, text, 10, 100, 600, 40, "Arial", 0x336699, 255, 24, multiLine, placeholder, 0, 1, 0, number);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void close() {
        StzbInputView.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlayReportsTextAndEnd() {
        Robolectric.buildActivity(Client.class).setup();
        Dialog dialog = open("hello", false, "say something", false);
        assertTrue(dialog.isShowing());
        EditText edit = editText(dialog.getWindow().getDecorView());
        assertEquals("hello", edit.getText().toString());
        assertEquals("say something", edit.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
        // The engine gets the whole new text, "hello there", not only the appended part.
        edit.append(" there");
        assertEquals(List.of("onTextChange(hello there)"), EngineCalls.named("onTextChange"));
        close();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("onViewDestroy()"), EngineCalls.named("onViewDestroy"));

        dialog = open("", true, "numbers", true);
        edit = editText(dialog.getWindow().getDecorView());
        // The class is masked out because the multi-line flag is set alongside it.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        assertNotEquals(0, edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertEquals("numbers", edit.getHint().toString());
        edit.setText("42");
        List<String> changes = EngineCalls.named("onTextChange");
        assertEquals("onTextChange(42)", changes.get(changes.size() - 1));
        close();
        // One onViewDestroy per close, two overlays in all.
        assertEquals(2, EngineCalls.named("onViewDestroy").size());
    }
}

package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

// Typefaces by the font name the engine gives, each made once: a font file in the assets (or at an
// absolute path), else a font family by that name; a name that is neither gives the default typeface.
public class Cocos2dxTypefaces {
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    public static synchronized Typeface get(final Context context, final String fontName) {
        Typeface typeface = sTypefaces.get(fontName);
        if (typeface == null) {
            try {
                typeface = fontName.startsWith("/") ? Typeface.createFromFile(fontName)
                        : Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (RuntimeException e) {
                typeface = Typeface.create(fontName, Typeface.NORMAL);
            }
            sTypefaces.put(fontName, typeface);
        }
        return typeface;
    }
}

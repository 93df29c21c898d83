/*
 * Builds the title bar in code, with a centred title that fills the bar and a back label laid over
 * it at the start edge. populateTitle gives both texts one colour, populateBackground sets the
 * bar's drawable, and populate sets the back label's icon, background and click listener.
 */
package com.netease.mpay.oversea.scan.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.scan.R;

/**
 * 标题栏: 返回按钮和标题
 */
public class TitleBarView extends FrameLayout {
    private final TextView mBack;
    private final TextView mTitle;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        // The title is added first, so the back label added after it is drawn above the title.
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBack = new TextView(context);
        mBack.setGravity(Gravity.CENTER_VERTICAL);
        mBack.setText(R.string.netease_mpay_oversea__codescanner_back);
        addView(mBack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void populateTitle(String title, int color) {
        mTitle.setText(title);
        mTitle.setTextColor(color);
        mBack.setTextColor(color);
    }

    public void populateBackground(Drawable background) {
        setBackground(background);
    }

    /**
     * The icon goes in the start-relative slot, so in right-to-left layouts it sits to the right
     * of the text; a backIconId of 0 shows no icon.
     */
    public void populate(View.OnClickListener onBack, int backIconId, Drawable backBackground) {
        mBack.setCompoundDrawablesRelativeWithIntrinsicBounds(backIconId, 0, 0, 0);
        mBack.setBackground(backBackground);
        mBack.setOnClickListener(onBack);
    }
}

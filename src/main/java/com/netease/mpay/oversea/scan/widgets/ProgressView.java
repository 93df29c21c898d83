/*
 * A ProgressBar that serves as a Progress: show makes it visible, and dismiss sets it GONE so it
 * takes no layout space while hidden.
 */
package com.netease.mpay.oversea.scan.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressView extends ProgressBar implements Progress {

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        setVisibility(View.GONE);
    }
}

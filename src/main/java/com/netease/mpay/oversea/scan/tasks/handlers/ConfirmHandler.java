/*
 * Drives the login confirmation screen that is opened once a scanned code turns out to be a login
 * request. The static open method packs the scan result into Intent extras, and onCreate reads
 * them back, builds the layout and wires the buttons. When the web-token mode allows it, a toggle
 * is shown; its state drives a toast and is sent with the confirm request. The positive button
 * sends the confirm request and, on success, returns the scan data as an OK result; the negative
 * button finishes without setting a result.
 */
package com.netease.mpay.oversea.scan.tasks.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mpay.oversea.scan.Consts;
import com.netease.mpay.oversea.scan.QrScannerActivity;
import com.netease.mpay.oversea.scan.R;
import com.netease.mpay.oversea.scan.server.ServerApiCallback;
import com.netease.mpay.oversea.scan.server.modules.ApiError;
import com.netease.mpay.oversea.scan.server.modules.response.StringResponse;
import com.netease.mpay.oversea.scan.tasks.QrScanConfirmTask;
import com.netease.mpay.oversea.scan.tasks.responses.QrScanResponse;
import com.netease.mpay.oversea.scan.tools.Utils;
import com.netease.mpay.oversea.scan.widgets.Alerters;
import com.netease.mpay.oversea.scan.widgets.ProgressView;
import com.netease.mpay.oversea.scan.widgets.TitleBarView;
import com.netease.mpay.oversea.scan.widgets.toast.ScanCodeLoginToast;

public class ConfirmHandler extends ActivityHandler {

    /**
     * These fields are set only in onCreate after the Intent check, and the listeners and
     * onAgreeWebTokenPersistChanged that use them are registered after that point too.
     */
    private Resources mResources;
    private Alerters mAlerters;

    /**
     * These extra names are shared by open and onCreate, and ScannerHandler reads DATA from the
     * result Intent, so renaming a value affects both screens.
     */
    public static class Key {
        public static final String UUID = "uuid";
        public static final String NAME = "name";
        public static final String URL = "url";
        public static final String DATA = "data";
        public static final String CONFIRM_DATA = "confirm_data";
        public static final String WEB_TOKEN_PERSIST = "web_token_persist";
    }

    /**
     * webTokenPersist is stored as the raw mode value and only interpreted later through
     * QrScanResponse.WebTokenPersistMode. confirmData is not read in onCreate; it is fetched when
     * the positive button is pressed.
     */
    public static void open(Activity activity, String uuid, String url, String data, String name,int webTokenPersist, String confirmData) {
        Intent intent = new Intent();
        intent.putExtra(Key.UUID, uuid);
        intent.putExtra(Key.URL, url);
        intent.putExtra(Key.DATA, data);
        intent.putExtra(Key.CONFIRM_DATA, confirmData);
        intent.putExtra(Key.NAME, name);
        intent.putExtra(Key.WEB_TOKEN_PERSIST, webTokenPersist);

        QrScannerActivity.launchConfirmActivity(activity, intent);
    }

    public ConfirmHandler(Activity activityInstance) {
        super(activityInstance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = mActivityInstance.getIntent();
        // Without an Intent there are no extras to show, so the screen gets no content view and no
        // listeners.
        if (intent == null) {
            return;
        }

        final String uuid = intent.getStringExtra(Key.UUID);
        final String url = intent.getStringExtra(Key.URL);
        final String data = intent.getStringExtra(Key.DATA);
        String game = intent.getStringExtra(Key.NAME);
        // A missing extra falls back to 0, which then goes through the same shouldShow check as a
        // value that was sent.
        int webTokenPersist = intent.getIntExtra(Key.WEB_TOKEN_PERSIST, 0);
        mResources = mActivityInstance.getResources();

        mAlerters = new Alerters(mActivityInstance);

        mActivityInstance.setContentView(R.layout.netease_mpay_oversea_codescanner__confirm_login_layout);
        // handleSystemUI runs again in onResume, so its settings are applied both at creation and
        // on each return to the foreground.
        handleSystemUI();
        initTitleBar();

        final TextView textView = mActivityInstance.findViewById(R.id.netease_mpay_oversea__codescanner_confirm_tip);
        // The game name fills the format pattern of the tip string; a missing name extra reaches
        // String.format as null.
        textView.setText(String.format(mResources.getString(R.string.netease_mpay_oversea__codescanner_confirm_tip), game));

        final View confirmLayout = mActivityInstance.findViewById(R.id.netease_mpay_oversea__codescanner_agree_layout);
        final boolean showWebTokenPersist = QrScanResponse.WebTokenPersistMode.shouldShow(webTokenPersist);

        final ToggleButton toggleButton = mActivityInstance.findViewById(R.id.netease_mpay_oversea__codescanner_agree_checkbox);
        if (showWebTokenPersist) {
            confirmLayout.setVisibility(View.VISIBLE);
            boolean shouldAgree = QrScanResponse.WebTokenPersistMode.shouldAgree(webTokenPersist);
            // The listener is attached before setChecked so that a preselected agreement also
            // shows the toast at startup. When shouldAgree is false, the toggle stays unchecked,
            // no change event fires and no toast appears.
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onAgreeWebTokenPersistChanged(isChecked);
                }
            });

            toggleButton.setChecked(shouldAgree);

            // Tapping anywhere on the agreement row flips the toggle, which in turn fires the
            // listener above.
            confirmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleButton.setChecked(!toggleButton.isChecked());
                }
            });
        }

        final ProgressView progressView = mActivityInstance.findViewById(R.id.progress);
        mActivityInstance.findViewById(R.id.netease_mpay_oversea__codescanner_confirm_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The persistence flag is read at click time and forced to false while the toggle
                // is hidden, so the state of a hidden toggle is never sent.
                QrScanConfirmTask confirm = new QrScanConfirmTask(mActivityInstance, uuid, url, intent.getStringExtra(Key.CONFIRM_DATA), showWebTokenPersist && toggleButton.isChecked(), progressView, new ServerApiCallback<StringResponse>() {
                    @Override
                    public void onSuccess(StringResponse response) {
                        // A new Intent carries back only the scan data under DATA, which
                        // ScannerHandler.onActivityResult forwards to its callback.
                        Intent intent = new Intent();
                        intent.putExtra(Key.DATA, data);
                        mActivityInstance.setResult(Activity.RESULT_OK, intent);
                        mActivityInstance.finish();
                    }

                    @Override
                    public void onFailure(int errCode, ApiError error) {
                        // A failure leaves the screen open so the user can try again or cancel;
                        // the dialog has no click handler of its own.
                        mAlerters.alert(error.reason, mResources.getString(R.string.netease_mpay_oversea__codescanner_ok), null, null, null, true);
                    }
                });
                confirm.execute();
            }
        });

        mActivityInstance.findViewById(R.id.netease_mpay_oversea__codescanner_confirm_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the scanner screen a cancelled result, and
                // that screen then reports a cancel.
                mActivityInstance.finish();
            }
        });
    }

    /**
     * Applies the configured language on every call; the navigation bar is hidden and cutout use
     * is enabled only in landscape.
     */
    private void handleSystemUI() {
        Utils.changeLanguage(mActivityInstance, Consts.language);
        if (Utils.isLandscape(mActivityInstance)) {
            Utils.hideNavigationBar(mActivityInstance.getWindow());
            Utils.setUseCutoutAboveP(mActivityInstance);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleSystemUI();
    }

    private void initTitleBar() {
        TitleBarView titleBar = mActivityInstance.findViewById(R.id.netease_mpay_oversea__codescanner_titlebar);
        titleBar.populateTitle(mResources.getString(R.string.netease_mpay_oversea__codescanner_confirm_login), mResources.getColor(R.color.netease_mpay_codescanner__titlebar_confirm_font_color));
        titleBar.populateBackground(mResources.getDrawable(R.drawable.netease_mpay_oversea_codescanner__confirm_titlbar_background));
        // The back icon goes through onBackPressed rather than finish, so the activity's own back
        // handling runs.
        titleBar.populate(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivityInstance.onBackPressed();
            }
        }, R.drawable.netease_mpay_oversea_codescanner__ic_back_black, mResources.getDrawable(R.drawable.netease_mpay_oversea_codescanner__scanner_back_background));
    }

    /**
     * Shows or cancels the note about keeping the web login. The toast is placed below the title
     * bar: in landscape at bar height plus the 10 spacing, in portrait at bar height plus status
     * bar height plus the 15 spacing. For example, a 48px bar, a 24px status bar and 15px of
     * spacing give y = 87.
     */
    private void onAgreeWebTokenPersistChanged(boolean isChecked) {
        if (isChecked) {
            String text = mResources.getString(R.string.netease_mpay_oversea__codescanner_tip_web_persist);
            int yOffset = mResources.getDimensionPixelOffset(R.dimen.netease_mpay_oversea__codescanner_title_bar_height);
            yOffset += Utils.isLandscape(mActivityInstance) ?
                    mResources.getDimensionPixelOffset(R.dimen.netease_mpay_oversea__codescanner_space_10)
                    :
                    Utils.getStatusBarHeight(mActivityInstance, 0) + mResources.getDimensionPixelOffset(R.dimen.netease_mpay_oversea__codescanner_space_15);
            ScanCodeLoginToast.toastAt(mActivityInstance, text, 0, yOffset);
        } else {
            ScanCodeLoginToast.cancelToast();
        }
    }
}

/*
 * Runs the scan-result flow. It takes the QR text from the launching Intent and looks up the
 * caller's callback and options by id. Once ScannerApp.call invokes its Runnable, it checks the
 * text against the configured pattern. Matching text is sent to the server: a login answer opens
 * the confirm screen, and a payment answer goes straight to the callback. Non-matching text goes
 * to an external handler when the options supply one; otherwise an error dialog is shown. Login
 * success is reported only through the confirm screen's OK result, while errors, back presses and
 * other results report a cancel.
 */
package com.netease.mpay.oversea.scan.tasks.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.netease.mpay.oversea.scan.Consts;
import com.netease.mpay.oversea.scan.QrScannerActivity;
import com.netease.mpay.oversea.scan.R;
import com.netease.mpay.oversea.scan.ScannerApp;
import com.netease.mpay.oversea.scan.ScannerCallback;
import com.netease.mpay.oversea.scan.ScannerCallbacksManager;
import com.netease.mpay.oversea.scan.ScannerOptions;
import com.netease.mpay.oversea.scan.server.ServerApiCallback;
import com.netease.mpay.oversea.scan.server.modules.ApiError;
import com.netease.mpay.oversea.scan.tasks.QrScanTask;
import com.netease.mpay.oversea.scan.tasks.responses.QrScanResponse;
import com.netease.mpay.oversea.scan.widgets.Alerters;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerHandler extends ActivityHandler {
    /**
     * This is set by start and is null when the text did not match the pattern.
     */
    private QrCodeUUIDData mQrCodeData;

    private Resources mResources;

    private Alerters mAlerters;
    /**
     * The options and callback are fetched by id from ScannerCallbacksManager in onCreate, using
     * the ids passed to open.
     */
    private ScannerOptions mOptions;
    private ScannerCallback mCallback;
    private String mQrData;

    /**
     * These are extra names; CONFIRM_DATA is passed on unchanged to the confirm screen.
     */
    public static class Key {
        public static String QR_DATA = "qr_data";
        public static String CALLBACK_ID = "callback_id";
        public static String OPTION_ID = "option_id";
        public static String CONFIRM_DATA = "confirm_data";
    }

    public static void open(Activity activity, String data, int scannerCallbackId, int scannerOptionsId, String confirmData) {
        Intent intent = new Intent();
        intent.putExtra(Key.QR_DATA, data);
        intent.putExtra(Key.CALLBACK_ID, scannerCallbackId);
        intent.putExtra(Key.CONFIRM_DATA, confirmData);
        intent.putExtra(Key.OPTION_ID, scannerOptionsId);
        QrScannerActivity.launchScannerActivity(activity, intent);
    }

    public ScannerHandler(Activity activityInstance) {
        super(activityInstance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the Intent checks so that the progress view exists for
        // ScannerApp.call and QrScanTask.
        mActivityInstance.setContentView(R.layout.netease_mpay_oversea_codescanner__scanner_layout);

        Intent intent = mActivityInstance.getIntent();
        if (intent == null) {
            return;
        }

        int callbackId = intent.getIntExtra(Key.CALLBACK_ID, 0);
        // Id 0 is the default for a missing extra and is treated as having no callback, so nothing
        // is started.
        if (callbackId == 0) {
            return;
        }
        mCallback = ScannerCallbacksManager.getInstance().peek(callbackId);

        int optionId = intent.getIntExtra(Key.OPTION_ID, 0);
        mOptions = ScannerCallbacksManager.getInstance().peekOptions(optionId);

        mQrData = intent.getStringExtra(Key.QR_DATA);
        mAlerters = new Alerters(mActivityInstance);
        mResources = mActivityInstance.getResources();
        try {
            // start runs only through this Runnable. An exception thrown by the call finishes the
            // screen and reports a cancel.
            ScannerApp.getInstance().call(mActivityInstance, mCallback, mActivityInstance.findViewById(R.id.progress), new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
        } catch (Exception e) {
            mActivityInstance.finish();
            if (null != mCallback) {
                mCallback.onScannerCancel();
            }
        }
    }

    private void start() {
        mQrCodeData = decodeQrCode(mQrData);
        if (mQrCodeData == null) {
            // Unrecognised codes are handed to the embedding app when it registered an external
            // handler; no cancel is reported in that case.
            if (mOptions != null && mOptions.scannerExtQrCodeCallback != null) {
                mOptions.scannerExtQrCodeCallback.onFetchQrCode(mQrData);
                mActivityInstance.finish();
            } else {
                String errMsg = mResources.getString(R.string.netease_mpay_oversea__codescanner_scan_error);
                showErrorMsg(errMsg);
            }
        } else {
            QrScanTask qrScanTask = new QrScanTask(mActivityInstance, mQrCodeData.scanUrl, mActivityInstance.findViewById(R.id.progress), new ServerApiCallback<QrScanResponse>() {
                @Override
                public void onSuccess(QrScanResponse response) {
                    // Only status 1 goes on to read the type; any other status shows the
                    // outdated-code message.
                    if (response.status == 1) {
                        try {
                            // response.data is parsed only to read its type, and the unparsed
                            // string is what gets forwarded. A missing or non-integer type ends in
                            // the JSONException branch.
                            final JSONObject jsonObject = new JSONObject(response.data);
                            final int typeOrdinal = jsonObject.getInt("type");
                            // type 1 is a login request, type 2 a payment request
                            if (typeOrdinal == 1) {
                                ConfirmHandler.open(mActivityInstance, response.uuid, response.confirmUrl, response.data, response.gameName, response.webTokenPersist, mActivityInstance.getIntent().getStringExtra(Key.CONFIRM_DATA));
                            } else if (typeOrdinal == 2) {
                                // These static Consts fields are overwritten by each payment scan
                                // before the callback receives the data.
                                Consts.QRCODE_UUID = response.uuid;
                                Consts.CONFIRM_PAY_URL = response.confirmUrl;
                                mCallback.onScannerNeedPay(response.data);
                                mActivityInstance.finish();
                            }
                        } catch (JSONException e) {
                            String errMsg = mResources.getString(R.string.netease_mpay_oversea__codescanner_network_err_others);
                            showErrorMsg(errMsg);
                        }
                    } else {
                        String errMsg = mResources.getString(R.string.netease_mpay_oversea__codescanner_outdated_qrcode);
                        showErrorMsg(errMsg);
                    }
                }

                @Override
                public void onFailure(int errCode, ApiError error) {
                    showErrorMsg(error.reason);
                }
            });
            qrScanTask.execute();
        }
    }

    /**
     * find accepts a match anywhere in the text, not only across the whole string, and the full
     * text then becomes the scan URL.
     */
    private QrCodeUUIDData decodeQrCode(String data) {
        Pattern regex = Pattern.compile(ScannerApp.getInstance().getConfig().regex);
        if (regex.matcher(data).find()) {
            return new QrCodeUUIDData(data);
        }
        return null;
    }

    private class QrCodeUUIDData {
        String scanUrl;

        QrCodeUUIDData(String url) {
            scanUrl = url;
        }
    }

    /**
     * Pressing OK finishes the activity and reports a cancel to the callback.
     */
    private void showErrorMsg(String reason) {
        mAlerters.alert(reason, mResources.getString(R.string.netease_mpay_oversea__codescanner_ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivityInstance.finish();
                if (null != mCallback) {
                    mCallback.onScannerCancel();
                }
            }
        }, null, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returned result ends the scanner screen. Only an OK result counts as login success,
        // and it passes along the scan data, or null when no Intent came back.
        mActivityInstance.finish();
        // request code 2 is the confirm screen
        if (requestCode == 2 && Activity.RESULT_OK == resultCode) {
            if (null != mCallback) {
                String response = null;
                if (data != null) {
                    response = data.getStringExtra(ConfirmHandler.Key.DATA);
                }
                mCallback.onScannerLoginSuccess(response);
            }
        } else {
            if (null != mCallback) {
                mCallback.onScannerCancel();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // The cancel is reported before the base handler decides how the back press is handled.
        if (null != mCallback) {
            mCallback.onScannerCancel();
        }
        return super.onBackPressed();
    }
}

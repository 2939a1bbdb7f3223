/*
 * Runs a camera barcode scanner: once the preview surface exists and camera permission is granted,
 * it opens the camera through CameraManager, starts a DecodeThread that receives preview frames,
 * and reacts to decoded results that come back as messages to onHandleMessage. Product barcodes
 * open a lookup URL, while QrParser sorts QR text into app links (fetched over HTTP and read as
 * download, link or error JSON), Wi-Fi transfer addresses, web links offered in a confirm dialog,
 * or plain text shown in ResultActivity. The fields state, previewing and flashOn are shared by
 * the lifecycle callbacks, the 30 ms viewfinder refresh loop and the flash button. Where a paused
 * path fails, is declined or is cancelled, startPreview resumes scanning; onPause closes the
 * camera driver and onResume reopens it.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.google.zxing.BarcodeFormat;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.iReader.ui.view.AlphaImageView;
import com.torbedor.net.HttpChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import scan.ScanResult;

import download.DownloadManager;

import app.download.epub.PackFeeRequester;

import router.ActivityNavigator;

import barcode.BookItemInfo;
import barcode.QrErrorInfo;
import barcode.QrLinkInfo;
import barcode.QrParser;
import barcode.DecodeThread;
import barcode.CameraManager;

import common.PluginOpener;
import util.DeviceConfig;

import http.HttpEvent;
import http.HttpEventListener;

import web.WebLauncher;

import permission.PermissionHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that owns the camera session and decode thread and dispatches each decoded result by
 * barcode format.
 */
public class CaptureActivity extends ActivityBase {
    /**
     * True means setTorch switches the light off and the icon offers "open"; the flash button
     * flips it, and every pause, reset or camera start sets it back to true.
     */
    private boolean flashOn = true;
    /**
     * Gates the autofocus loop: only PREVIEW keeps re-requesting focus on message 7001; SUCCESS is
     * set on a result and DONE on pause or shutdown.
     */
    private DecodeState state;
    /**
     * Set by the surface callbacks and fed to the viewfinder on each refresh tick.
     */
    private boolean hasSurface = false;
    /**
     * decodeFormats and characterSet are only ever set to null in this class and are handed
     * unchanged to each new DecodeThread.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private android.view.SurfaceHolder surfaceHolder;
    private ViewfinderView viewfinderView;

    private LinearLayout backLayout;
    private AlphaImageView backImage;
    private SurfaceView previewView;
    /**
     * Whether preview is running, reported to the viewfinder by refreshTask.
     */
    private boolean previewing = false;
    /**
     * Set when the HTTP response for an app QR link was acted on, so a later failure event neither
     * restarts preview nor shows a network error.
     */
    private boolean qrRequestHandled = false;
    private enum DecodeState {
        PREVIEW, SUCCESS, DONE
    }

    /**
     * Created anew on each permission grant after the surface changes; until then it is null and
     * startPreview requests no frames.
     */
    private DecodeThread decodeThread;
    private ImageView flashImage;
    private LinearLayout flashLayout;
    private TextView contentText;
    private TextView errorHint;
    private TextView switchText;
    /**
     * Activity handler from ActivityBase, used only to schedule and cancel timeoutTask.
     */
    private Handler handler;
    /**
     * At most one QR content request is live: a new request or a cancelled progress dialog cancels
     * the previous channel.
     */
    private HttpChannel httpChannel;
    /**
     * Fires 10 seconds after onResume unless a product or QR result removes it first, swapping the
     * prompt text for the error hint.
     */
    private Runnable timeoutTask = new Runnable() {
        public void run() {
            setErrorHintVisible(true);
        }
    };

    /**
     * Self-reposting loop on the app handler: every 30 ms it redraws the viewfinder, until
     * shutdownDecoding removes it.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            viewfinderView.refreshState(hasSurface, previewing);
            if (null != APP.getCurrHandler()) {
                APP.getCurrHandler().postDelayed(refreshTask, 30);
            }
        }
    };

    /**
     * Window features and flags are set before super.onCreate and setContentView, since a title
     * feature cannot be requested once content is installed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        LOG.E("dalongTest", "onCreate");
        setContentView(R.layout.barcode_capture_act);
        // With an immersive status bar the top bar is pushed down by 24 dp so it does not sit
        // under the status bar.
        if (DeviceConfig.immersiveStatusBar) {
            View ll_top = findViewById(R.id.ll_top);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_top.getLayoutParams();
            layoutParams.topMargin = Util.dipToPixel2(24);
        }
        handler = getHandler();
        resetState();
        initViews();
        bindClickListeners();
        BEvent.event("search02");
    }

    /**
     * Also drops the pending timeout so the hint cannot be posted after the screen is finishing.
     */
    @Override
    public void finish() {
        super.finish();
        PluginUtil.activityRightInRightOut(this);
        removeTimeoutCallback();
    }

    /**
     * Resolves strings, drawables and layouts against the application's resources instead of the
     * activity's own.
     */
    @Override
    public Resources getResources() {
        return IreaderApplication.getInstance().getResources();
    }

    private void bindClickListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CaptureActivity.this.finish();
            }
        });
        // Flipping flashOn then updating icon and torch keeps both in step: from true, a press
        // sets false, turns the light on and shows the "close" label.
        flashLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                flashOn = !flashOn;
                updateFlashIcon(flashOn);
                setTorch(flashOn);
            }
        });
    }

    /**
     * Binds the views, registers the surface callback that starts the camera, and places the
     * prompt, error hint and flash button relative to the scan frame.
     */
    private void initViews() {
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(new SurfaceCallback());
        // Push-buffer type is needed for camera preview on older Android releases; newer ones set
        // it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        backLayout = (LinearLayout) findViewById(R.id.llreturn);
        backImage = (AlphaImageView) findViewById(R.id.ivBack);
        backImage.setColorFilter(-197380);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        flashImage = (ImageView) findViewById(R.id.ivFlashLight);
        flashLayout = (LinearLayout) findViewById(R.id.rlFlashLight);
        contentText = (TextView) findViewById(R.id.tvBarContent);
        errorHint = (TextView) findViewById(R.id.tvBarErrorHint);
        switchText = (TextView) findViewById(R.id.tvSwitch);
        // The flash button stays hidden unless a framing rectangle is available to place it under.
        flashLayout.setVisibility(View.INVISIBLE);

        // All three widgets are anchored below the frame: if frame.bottom is 800 px and 16 dp
        // converts to 32 px, the texts get a top margin of 832, and the flash button, at 88 dp or
        // 176 px, gets 976.
        Rect frame = CameraManager.get().getFramingRect();
        if (null != frame) {
            contentText.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentText.getLayoutParams();
            // Falls back to fresh parameters when the view has none yet, so the margin can still
            // be applied.
            if (null == contentParams) {
                contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            contentParams.topMargin = frame.bottom + Util.dipToPixel(getApplicationContext(), 16);
            contentText.setLayoutParams(contentParams);

            RelativeLayout.LayoutParams errorParams = (RelativeLayout.LayoutParams) errorHint.getLayoutParams();
            if (null == errorParams) {
                errorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            errorParams.topMargin = frame.bottom + Util.dipToPixel(getApplicationContext(), 16);
            errorHint.setLayoutParams(errorParams);

            flashLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams flashParams = (RelativeLayout.LayoutParams) flashLayout.getLayoutParams();
            if (null == flashParams) {
                flashParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            flashParams.topMargin = frame.bottom + Util.dipToPixel(getApplicationContext(), 88);
            flashLayout.setLayoutParams(flashParams);
        } else {
            contentText.setVisibility(View.INVISIBLE);
            errorHint.setVisibility(View.INVISIBLE);
            flashLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts each activity instance with light off, preview stopped and no format or charset
     * restriction for the decoder.
     */
    private void resetState() {
        previewing = false;
        decodeFormats = null;
        characterSet = null;
        flashOn = true;
    }

    /**
     * Safe to call repeatedly; removing a callback that is not queued has no effect.
     */
    private void removeTimeoutCallback() {
        if (null != handler && null != timeoutTask) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        qrRequestHandled = false;
        LOG.E("dalongTest", "onResume");
        if (null != handler) {
            // Re-armed on every resume, so the error hint appears after 10 seconds without a
            // handled product or QR code.
            handler.postDelayed(timeoutTask, 10000);
        }
        // onPause closed the driver, so the camera is reopened here before preview restarts.
        openCamera(surfaceHolder);
        startPreview();
        // If the camera permission was granted while the permission dialog was up, the dialog is
        // closed; failures here are only logged.
        try {
            if (PermissionHelper.isDialogShowing()) {
                if (PermissionHelper.hasPermission(Manifest.permission.CAMERA)) {
                    PermissionHelper.dismissDialog();
                }
            }
        } catch (Throwable ex) {
            LOG.e(ex);
        }
    }

    /**
     * Resumes scanning on an open camera: restarts the refresh loop, refreshes the flash icon,
     * starts preview and, once a decode thread exists, requests a frame and autofocus.
     */
    private void startPreview() {
        previewing = true;
        if (null != APP.getCurrHandler()) {
            // Removing before posting ensures only one refresh loop runs however often preview
            // restarts.
            APP.getCurrHandler().removeCallbacks(refreshTask);
            APP.getCurrHandler().post(refreshTask);
            APP.getCurrHandler().removeMessages(7011);
            APP.getCurrHandler().sendEmptyMessage(7011);
        }
        CameraManager.get().startPreview();
        state = DecodeState.PREVIEW;
        if (null != decodeThread) {
            // The frame is addressed to the decode thread's handler with code 7005; focus
            // callbacks come back to the app handler as 7001.
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 7005);
            CameraManager.get().requestAutoFocus(APP.getCurrHandler(), 7001);
        }
    }

    /**
     * Stops preview, hides the error hint and releases the camera so other apps can use it while
     * this screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        LOG.E("dalongTest", "onPause");
        pausePreview();
        setErrorHintVisible(false);
        CameraManager.get().closeDriver();
    }

    @Override
    public void onStart() {
        super.onStart();
        checkMultiWindow();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        checkMultiWindow();
    }

    /**
     * From Android N on, the scanner refuses to run in multi-window mode: it shows a toast and
     * finishes, unless already finishing.
     */
    private void checkMultiWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode() && !isFinishing()) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                finish();
            }
        }
    }

    /**
     * Freezes scanning without ending the decode thread: DONE stops the focus loop, pending
     * results (7003) and frame requests (7004) are dropped, and the light is switched off.
     */
    private void pausePreview() {
        try {
            state = DecodeState.DONE;
            flashOn = true;
            previewing = false;
            if (null != APP.getCurrHandler()) {
                // 7011 makes onHandleMessage redraw the icon for flashOn, which was just reset to
                // true.
                APP.getCurrHandler().sendEmptyMessage(7011);
                APP.getCurrHandler().removeMessages(7003);
                APP.getCurrHandler().removeMessages(7004);
                APP.getCurrHandler().sendEmptyMessage(7011);
            }
            setTorch(flashOn);
            CameraManager.get().stopPreview();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.E("dalongTest", "onStop");
        tryDismissDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.E("dalongTest", "onDestroy");
    }

    /**
     * Runs on the activity's message loop and reacts to camera and decode-thread messages.
     */
    @Override
    public void onHandleMessage(Message msg) {
        // 7001: focus again, 7004: request next preview frame, 7003: decode result, 7011: refresh flash icon
        switch (msg.what) {
            case 7001:
                // Autofocus repeats only while state is PREVIEW, so a result or pause ends the
                // loop.
                if (state == DecodeState.PREVIEW) {
                    CameraManager.get().requestAutoFocus(APP.getCurrHandler(), 7001);
                }
                break;
            case 7004:
                if (decodeThread != null) {
                    state = DecodeState.PREVIEW;
                    CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 7005);
                }
                break;
            case 7003:
                // Drops any further queued results so one scan is handled once.
                APP.removeMessage(7003);
                state = DecodeState.SUCCESS;
                handleDecodeResult(((ScanResult) msg.obj), null);
                TaskMgr.getInstance().addFeatureTask(6);
                break;
            case 7011:
                updateFlashIcon(flashOn);
                break;
        }
    }

    @Override
    public int getContentPaddingTop() {
        return 0;
    }

    @Override
    public int getStatusBarBgColor() {
        return 0;
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    /**
     * Called only from the permission grant callback: opens the camera for the new surface, starts
     * a fresh decode thread, and then runs the same preview start as startPreview with the light
     * off.
     */
    private void initCameraAndDecoder(SurfaceHolder holder) {
        openCamera(holder);
        BEvent.event("");
        flashOn = true;
        previewing = true;
        decodeThread = new DecodeThread(decodeFormats, characterSet);
        decodeThread.start();
        if (null != APP.getCurrHandler()) {
            APP.getCurrHandler().removeCallbacks(refreshTask);
            APP.getCurrHandler().post(refreshTask);
            APP.getCurrHandler().removeMessages(7011);
            APP.getCurrHandler().sendEmptyMessage(7011);
        }
        CameraManager.get().startPreview();
        setTorch(flashOn);
        if (null != decodeThread) {
            state = DecodeState.PREVIEW;
            // decodeThread was just assigned, so this branch always runs here and sets state
            // before the first frame request.
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 7005);
            CameraManager.get().requestAutoFocus(APP.getCurrHandler(), 7001);
        }
    }

    /**
     * Any open failure becomes a camera-error toast; the caller goes on, so later CameraManager
     * calls run on a driver that may not be open.
     */
    private void openCamera(SurfaceHolder holder) {
        try {
            CameraManager.get().openDriver(holder);
        } catch (IOException ioe) {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
        } catch (Exception e) {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
        }
    }

    /**
     * Inverted mapping: true turns the light off and false turns it on, matching the meaning of
     * flashOn.
     */
    private void setTorch(boolean onOff) {
        try {
            if (onOff) {
                CameraManager.get().turnOffFlashLight();
            } else {
                CameraManager.get().turnOnFlashLight();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * For true it shows the lit icon with the "open" label, for false the unlit icon with "close";
     * errors are only logged.
     */
    private void updateFlashIcon(boolean onOff) {
        try {
            if (onOff) {
                flashImage.setImageResource(R.drawable.barcode_light_on);
                switchText.setText(APP.getString(R.string.open));
            } else {
                flashImage.setImageResource(R.drawable.barcode_light_off);
                switchText.setText(APP.getString(R.string.close));
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Tracks the preview surface and starts or stops the camera around it.
     */
    class SurfaceCallback implements SurfaceHolder.Callback {
        /**
         * Every surface change asks for camera permission: the first runnable starts camera and
         * decoder; the other two each log a usPe_popup_click event with pos 5 and a flag of 1 or
         * 0, dismiss the dialog and finish, the flag-1 one first opening the app settings page.
         */
        public void surfaceChanged(final SurfaceHolder holder, int formatHolder, int width, int height) {
            hasSurface = true;
            PermissionHelper.requestPermission("5", Manifest.permission.CAMERA, APP.getString(R.string.zz_tip_msg_permission_request_camera), new Runnable() {
                @Override
                public void run() {
                    initCameraAndDecoder(holder);
                }
            }, null, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("", "1");
                    map.put("pos", "5");
                    BEvent.event("usPe_popup_click", map);
                    PermissionHelper.dismissDialog();
                    CaptureActivity.this.finish();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("", "0");
                    map.put("pos", "5");
                    BEvent.event("usPe_popup_click", map);
                    PermissionHelper.dismissDialog();
                    CaptureActivity.this.finish();
                }
            });
        }

        public void surfaceCreated(SurfaceHolder holder) {
            hasSurface = true;
        }

        /**
         * Losing the surface ends the decode session completely, not just the preview.
         */
        public void surfaceDestroyed(SurfaceHolder arg0) {
            hasSurface = false;
            shutdownDecoding();
        }
    }

    /**
     * Tears down in order: stop preview, end and join the decode thread, clear queued messages and
     * the refresh loop, then close the driver.
     */
    private void shutdownDecoding() {
        try {
            state = DecodeState.DONE;
            flashOn = true;
            previewing = false;
            setTorch(flashOn);
            CameraManager.get().stopPreview();
            if (null != decodeThread) {
                try {
                    // 7006 asks the decode thread to quit
                    Message.obtain(decodeThread.getHandler(), 7006).sendToTarget();
                    // Blocks the calling thread until the decode thread has exited, so no frame is
                    // decoded after the camera closes.
                    decodeThread.join();
                } catch (InterruptedException ie) {
                    LOG.e(ie);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
            // Cleared after the join so results the thread posted while quitting are discarded
            // too.
            if (null != APP.getCurrHandler()) {
                APP.getCurrHandler().removeMessages(7003);
                APP.getCurrHandler().removeMessages(7004);
                APP.getCurrHandler().removeCallbacks(refreshTask);
                APP.getCurrHandler().removeMessages(7011);
            }
            CameraManager.get().closeDriver();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Dispatches a decoded result; formats that are neither product nor QR codes are ignored and
     * leave the timeout armed.
     */
    public void handleDecodeResult(ScanResult rawResult, Bitmap barcode) {
        BEvent.event("");
        String text = rawResult.getText();
        BarcodeFormat format = rawResult.getBarcodeFormat();
        if (QrParser.isProductFormat(format)) {
            removeTimeoutCallback();
            // Product codes append their text to the barcode lookup URL and open it in-app.
            WebLauncher.openUrl(this, URL.BARCODE_URL + text, false);
        } else if (QrParser.isQrCodeFormat(format)) {
            removeTimeoutCallback();
            LOG.E("TAG", text);
            if (QrParser.isAppQrUrl(text)) {
                // The marker must appear after the first character, since indexOf returns 0 for a
                // match at the start and -1 for none.
                if (text.indexOf("qr.EinkLogin")> 0) {
                    WebLauncher.openUrl(this, text, false);
                } else {
                    // Preview is paused and a cancellable progress dialog shown while the link's
                    // content is fetched.
                    pausePreview();
                    APP.showProgressDialog(APP.getString(R.string.barcode_processing), cancelListener, null);
                    requestQrContent(text);
                }
            } else if (QrParser.isWifiTransferUrl(text)) {
                // Without the required permission the Wi-Fi transfer is dropped and scanning stays
                // as it is.
                if (!PermissionHelper.checkPermission(this)) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("IS_FROM_WIFISENDBOOK", true);
                bundle.putString("WIFI_SERVER_URL", text);
                ActivityNavigator.startFragment(true, this, ActivityNavigator.getFragmentUrl(LocalBookFragment.class.getSimpleName()), bundle, -1, true);
            } else if (QrParser.isWebUrl(text)) {
                // Scanning pauses while the user decides; the link text travels to
                // linkDialogListener as the dialog's object argument.
                pausePreview();
                String message = APP.getString(R.string.barcode_scan_link) + text + APP.getString(R.string.barcode_open);
                APP.showDialog(APP.getString(R.string.ask_tital), message, R.array.alert_btn_d, linkDialogListener, text);
            } else {
                // Any other QR text is shown as-is in ResultActivity.
                Intent intent = new Intent(this, ResultActivity.class);
                intent.putExtra("content", text);
                APP.startActivity(intent);
            }
        }
    }

    /**
     * Fetches the JSON behind an app QR link and hands it to parseScanResult; the progress dialog
     * is hidden on either outcome.
     */
    private void requestQrContent(final String url) {
        qrRequestHandled = false;
        if (null != httpChannel) {
            httpChannel.cancel();
        }
        httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventId, Object param) {
                // 0: request failed, 5: response text received
                switch (eventId) {
                    case 0:
                        APP.hideProgressDialog();
                        // A failure after a handled response must not restart preview or report a
                        // network error.
                        if (!qrRequestHandled) {
                            startPreview();
                            APP.showToast(APP.getString(R.string.tip_net_error));
                        }
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        String result = (String) param;
                        // The outcome is stored so a later failure event on this channel is
                        // ignored.
                        qrRequestHandled = parseScanResult(url, result);
                        if (!qrRequestHandled) {
                            APP.showToast(APP.getString(R.string.barcode_get_error));
                        }
                        break;
                }
            }
        });
        // Common parameters are appended for the request only; the bare url is kept for the HTML
        // fallback in parseScanResult.
        String requestUrl = URL.appendURLParam(url);
        LOG.E("dalongTest", "request qr url:" + requestUrl);
        httpChannel.getUrlString(requestUrl);
    }

    /**
     * True shows the error hint in place of the prompt text, false the reverse; does nothing
     * before the views are bound.
     */
    private void setErrorHintVisible(boolean wrongQR) {
        if (contentText != null && errorHint != null) {
            contentText.setVisibility(wrongQR ? View.INVISIBLE : View.VISIBLE);
            errorHint.setVisibility(wrongQR ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns true when the response was acted on; each false path first restarts preview so
     * scanning continues.
     */
    private boolean parseScanResult(String url, String result) {
        if (TextUtils.isEmpty(result)) {
            startPreview();
            return false;
        }
        try {
            JSONObject json = new JSONObject(result);
            String action = json.optString("Action", "");
            JSONObject dataJSON = json.optJSONObject("Data");
            // Both a non-empty Action and a Data object are required before any action is read.
            if (TextUtils.isEmpty(action) || dataJSON == null) {
                startPreview();
                return false;
            } else {
                if ("QRDownload".equalsIgnoreCase(action)) {
                    // Builds the confirm text from the first item: with one item it adds the
                    // single-book wording, with three it reads scan text, name, the "and others"
                    // word, 3, then the add-to-shelf text.
                    ArrayList<BookItemInfo> items = QrParser.parseBookItems(dataJSON);
                    if (items != null && items.size() > 0) {
                        String title = APP.getString(R.string.barcode_scan_data) + PATH.getBookNameNoQuotation(items.get(0).name) + "";
                        String msg = items.size() == 1 ? title + APP.getString(R.string.barcode_zhe) + APP.getString(R.string.barcode_add_bookshelf) : title + APP.getString(R.string.barcode_deng) + items.size() + APP.getString(R.string.barcode_add_bookshelf);
                        showDownloadDialog(items, msg);
                    } else {
                        startPreview();
                        return false;
                    }
                } else if ("QRLink".equalsIgnoreCase(action)) {
                    QrLinkInfo info = QrParser.parseLinkInfo(dataJSON);
                    if (info != null && !TextUtils.isEmpty(info.openType)) {
                        // Only the exact value "inside" opens in-app; any other non-empty openType
                        // goes to PluginOpener.
                        if (info.openType.equals("inside")) {
                            WebLauncher.openUrl(this, info.url, false);
                        } else {
                            PluginOpener.openUrl(getApplicationContext(), info.url);
                        }
                    } else {
                        startPreview();
                        return false;
                    }
                } else if ("QRError".equalsIgnoreCase(action)) {
                    // QRError resumes scanning before showing the server's message; a missing
                    // message reports false so a generic error toast follows.
                    startPreview();
                    QrErrorInfo errorInfo = QrParser.parseErrorInfo(dataJSON);
                    if (errorInfo != null) {
                        APP.showToast(errorInfo.message);
                    } else {
                        return false;
                    }
                }
                // Reached by the three handled actions and by any other Action value, which does
                // nothing further.
                return true;
            }
        } catch (JSONException e) {
            LOG.e(e);
            // A non-JSON reply that is HTML is opened as a web page from the original link; other
            // bad text is a failure.
            if (Util.isHtmlSource(result)) {
                WebLauncher.openUrl(this, url, false);
            } else {
                startPreview();
                return false;
            }
            return true;
        }
    }

    /**
     * Asks the user to add the books; on confirmation queues each item and returns result code 10.
     */
    private void showDownloadDialog(final ArrayList<BookItemInfo> bookItems, String content) {
        APP.showDialog(APP.getString(R.string.ask_tital), content, R.array.alert_btn_d, new ListenerDialogEvent() {

            @Override
            public void onEvent(int which, Object msg, Object obj, int position) {
                // Preview restarts on every dialog event, including confirmation just before
                // finishing.
                startPreview();
                if (which == 1) {
                    boolean yes = (Boolean) msg;
                    if (yes) {
                        for (int index = 0; index < bookItems.size(); index++) {
                            final BookItemInfo bookInfo = bookItems.get(index);
                            // Items with downloadType 1 and sourceType 5 are sent to
                            // PackFeeRequester as a QRDownload request when PluginRely.getP3()
                            // parses to at least 16020003; all others use the download manager.
                            if (Integer.parseInt(PluginRely.getP3()) >= 16020003 && bookInfo.downloadType == 1
                                    && bookInfo.sourceType == 5) {
                                final JSONObject param = new JSONObject();
                                try {
                                    param.put("Action", "QRDownload");
                                    param.put("Data", bookInfo.rawData);
                                    PackFeeRequester.getInstance().request(param);
                                } catch (Exception e) {
                                    LOG.e(e);
                                }
                            } else {
                                // The file name is made legal before joining it to the book
                                // directory, and this path keys the download task.
                                String filePath = PATH.getBookDir() + Util.getLegalFileName(bookInfo.fileName);
                                if (!DownloadManager.getInstance().hasTask(filePath)) {
                                    String downloadURL = bookInfo.downloadUrl;
                                    LOG.E("dalongTest", "downloadURL:" + downloadURL);
                                    if (!TextUtils.isEmpty(downloadURL)) {
                                        // Clears any old file, its cache and its database record
                                        // so the new download starts from scratch.
                                        FILE.delete(filePath);
                                        FILE.delete(PATH.getBookCachePathNamePostfix(filePath));
                                        DBAdapter.getInstance().deleteBook(filePath);
                                        int type = bookInfo.bookType;
                                        downloadURL = URL.appendURLParam(downloadURL);
                                        HashMap<String, Object> extraInfo = new HashMap<String, Object>();
                                        extraInfo.put("getDRMAuth", false);
                                        extraInfo.put("bookVersion", 0);
                                        extraInfo.put("resourceName", bookInfo.resourceName);
                                        extraInfo.put("resourceId", bookInfo.resourceId);
                                        extraInfo.put("resourceType", bookInfo.resourceType);
                                        extraInfo.put("resourceVersion", bookInfo.resourceVersion);

                                        // Queued with the book type and the parameter-appended
                                        // URL; the extra map carries the resource fields from the
                                        // scanned item.
                                        DownloadManager.getInstance().addTask(type, filePath, 0, "", downloadURL, extraInfo);
                                        String toastMsg = "" + PATH.getBookNameNoQuotation(bookInfo.name) + ""
                                                + APP.getString(R.string.add_bookshelf_succ);
                                        APP.showToast(toastMsg);
                                    }
                                } else {
                                    // An existing task for the same path is resumed if stopped
                                    // rather than queued again; the success toast is shown either
                                    // way.
                                    if (!DownloadManager.getInstance().isTaskRunning(filePath)) {
                                        DownloadManager.getInstance().startTask(filePath);
                                    }
                                    String toastMsg = "" + PATH.getBookNameNoQuotation(bookInfo.name) + ""
                                            + APP.getString(R.string.add_bookshelf_succ);
                                    APP.showToast(toastMsg);
                                }
                            }
                        }
                        setResult(10);
                        finish();
                    }
                }
            }
        }, null);
    }

    /**
     * Handles the open-link dialog: only a confirmed, non-null link is opened in a browser.
     */
    private ListenerDialogEvent linkDialogListener = new ListenerDialogEvent() {
        @Override
        public void onEvent(int which, Object msg, Object obj, int position) {
            if (which == 1) {
                boolean yes = (Boolean) msg;
                if (yes) {
                    String link = (String) obj;
                    if (null != link) {
                        // When a browser opens the link, scanning stays paused; if none can, a
                        // toast is shown and scanning resumes.
                        if (!APP.openURLByBrowser((String) link)) {
                            APP.showToast(APP.getString(R.string.barcode_no_browser_open));
                            startPreview();
                        }
                    } else {
                        startPreview();
                    }
                } else {
                    startPreview();
                }
            } else {
                startPreview();
            }
        }
    };

    /**
     * Cancelling the progress dialog aborts the QR content request and resumes scanning.
     */
    private APP.ProgressCancelListener cancelListener = new APP.ProgressCancelListener() {
        @Override
        public void onCancel(Object obj) {
            if (null != httpChannel) {
                httpChannel.cancel();
            }
            startPreview();
        }
    };
}

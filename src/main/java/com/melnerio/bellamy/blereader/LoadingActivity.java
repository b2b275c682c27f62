/*
 * Holds the launch screen until storage access is granted and a plugin update check has answered,
 * then hands over to an update flow or to MainActivity. onResume and onRequestPermissionsResult
 * both lead to checkForUpdate, whose checking flag lets only one PluginUpdater request run at a
 * time. The update flow uses two dialogs kept in the one dialog field: first a question, then a
 * download panel. The panel's single button uses its own text as the state of the download. The
 * download runs on a new thread, and its callbacks change that text, which the button's click
 * handler reads to pick the next step.
 */
package com.melnerio.bellamy.blereader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.callback.UpdateCallback;
import com.melnerio.bellamy.blereader.util.DialogUtil;
import com.melnerio.bellamy.blereader.util.PluginUpdater;
import com.melnerio.bellamy.blereader.http.TsmHttpClient;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Start screen. It requires storage permission, then checks for a plugin update. It either offers
 * the update or opens MainActivity after one second; declining the update opens it as well.
 */
public class LoadingActivity extends AppCompatActivity {

    /**
     * This code is sent with the permission request and matched in onRequestPermissionsResult;
     * other request codes are ignored there.
     */
    private int permissionRequestCode = 2;

    private ProgressBar progressBar;
    private TextView progressTipView;
    private AlertDialog dialog;
    private TextView interruptButton;
    /**
     * Set while an update check waits for its answer, so that onResume after the permission result
     * does not start a second one.
     */
    private boolean checking;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the default back handling that would close this screen
        // never starts.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回键
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this window is shown, including during a download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission, nothing is checked here. The check then comes from
        // onRequestPermissionsResult once the user grants access.
        if (hasStoragePermission()) {
            Log.e("LoadingActivity","onResume: " );
            checkForUpdate();
        }
    }

    /**
     * Returns false whenever the permission is missing. On API 23 and above it also asks for the
     * permission. Below that it only shows an alert, and no update check follows.
     */
    private boolean hasStoragePermission() {
        boolean result = true;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            result = false;
            if (Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            } else {
                DialogUtil.showAlert(LoadingActivity.this,
                        getResources().getString(R.string.main_warning),
                        getResources().getString(R.string.main_storage_privilege));
            }
        }

        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // An empty grantResults, as when the request is interrupted, counts as a refusal and
            // shows the alert. The screen then stays here until a later resume finds the
            // permission granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkForUpdate();
            } else {
                DialogUtil.showAlert(LoadingActivity.this,
                        getResources().getString(R.string.main_warning),
                        getResources().getString(R.string.main_storage_privilege));
            }
        }
    }

    private void scheduleMainStart() {
        // Each call creates a new Timer. The task first runs after 1000 ms and would repeat every
        // 5000 ms, but it cancels its own timer on that first run. MainActivity therefore opens
        // once, about one second after the call, started from the timer's thread.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
                LoadingActivity.this.startActivity(intent);
                timer.cancel();
                LoadingActivity.this.finish();
            }
        };
        timer.schedule(timerTask, 1000, 5000);
    }

    /**
     * The callback can arrive off the UI thread, which is why the dialog is posted with
     * runOnUiThread. install chooses the install wording over the update wording. An error or a
     * "no update" result goes straight to MainActivity.
     */
    private boolean checkForUpdate() {
        // A second call while a check is pending returns at once; the return value is true in
        // every case.
        if (checking) {
            return true;
        }
        checking = true;
        PluginUpdater.checkForUpdate(this, new UpdateCallback() {

            @Override
            public void onUpdateResult(final boolean install, final boolean result) {
                // checking is cleared before anything else, so a later resume can start a new
                // check once this one has answered.
                checking = false;
                Log.e("LoadingActivity", "onNeedUpdate: " + result);
                if (result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(install);
                        }
                    });
                } else {
                    scheduleMainStart();
                }
            }

            @Override
            public void onError(String s) {
                checking = false;
                Log.e("LoadingActivity", "onError: " + s);
                scheduleMainStart();
            }
        });
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Whatever the dialog field holds, question or download panel, is closed when the screen
        // stops. Because onStop runs on the UI thread, runOnUiThread runs the Runnable right away.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Asks whether to install or update. Confirming opens the download panel with the same flag;
     * cancelling starts MainActivity after the usual one-second delay. Both buttons close the
     * dialog through the field, which at that moment holds this dialog.
     */
    public void showUpdateDialog(final boolean isInstall) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tips));
        builder.setMessage(getString(isInstall ? R.string.main_isInstall : R.string.main_isUpdate));
        builder.setPositiveButton(getResources().getText(R.string.confirm), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoadingActivity.this.dialog.dismiss();
                        showDownloadDialog(isInstall);
                    }
                });
        builder.setNegativeButton(getResources().getText(R.string.cancel), new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoadingActivity.this.dialog.dismiss();
                        scheduleMainStart();
                    }
                });
        // If a dialog is already showing, the new one is dropped and the field keeps the old
        // dialog, so repeated results never stack two questions.
        if (dialog != null && dialog.isShowing()) {

        } else {
            dialog = builder.create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    public void showDownloadDialog(boolean isUpgrade) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = View.inflate(this, R.layout.dialog_app_updateing_view, null);
        TextView tip = (TextView) view.findViewById(R.id.upgrading_tip);
        // The flag is showUpdateDialog's install flag: true picks the upgrading text and false the
        // downloading text.
        tip.setText(getResources().getString(isUpgrade ? R.string.upgrading : R.string.downloading));
        builder.setView(view);
        builder.setCancelable(true);

        interruptButton = (TextView) view.findViewById(R.id.interrupt_btn);
        // progressTipView is the same view as tip above, so the download callbacks overwrite the
        // upgrading or downloading text.
        progressTipView = (TextView) view.findViewById(R.id.upgrading_tip);
        progressBar = (ProgressBar) view.findViewById(R.id.upgrade_progress);
        interruptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button text holds the state. again_down restarts the download and switches
                // to cancel_down, while cancel_down cancels it and switches back.
                // install_update_apk closes the panel and installs, and check_and_exit ends the
                // process. Texts are compared against getString results, so they must match what
                // the download callbacks set.
                if (interruptButton.getText().equals(getString(R.string.again_down))) {
                    interruptButton.setText(getString(R.string.cancel_down));
                    startDownload();
                } else if (interruptButton.getText().equals(getString(R.string.cancel_down))) {
                    PluginUpdater.cancelDownload();
                    interruptButton.setText(getString(R.string.again_down));
                } else if (interruptButton.getText().equals(getString(R.string
                        .install_update_apk))) {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    PluginUpdater.installApk(LoadingActivity.this);
                } else if (interruptButton.getText().equals(getString(R.string
                        .check_and_exit))) {
                    System.exit(0);
                }
            }
        });
        // Progress values are read as parts of 100, so onProgress(50) fills half the bar.
        progressBar.setMax(100);

        // The panel replaces the question in the dialog field, so from now on onStop closes this
        // panel.
        dialog = builder.create();
        dialog.show();
        //设置对话框不能以返回键关闭
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The first download starts right after the panel is shown, without waiting for a tap.
        startDownload();
    }


    public void startDownload() {
        // Each call starts a fresh thread for PluginUpdater.startDownload. The callbacks set the
        // button text that the click handler reads: cancel gives again_down, success gives
        // install_update_apk and failure gives check_and_exit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PluginUpdater.startDownload(new TsmHttpClient.DownloadCallback() {
                    @Override
                    public void onCancel() {
                        Log.e("LoadingActivity", "onDownloadCancel ");
                        interruptButton.setText(getString(R.string.again_down));
                        progressTipView.setText(getString(R.string.cancel_down));
                    }

                    @Override
                    public void onProgress(int progress) {
                        Log.e("LoadingActivity", "onDownloading: " + progress);
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void onSuccess(String file) {
                        Log.e("LoadingActivity", "onDownloadSuccess: " + file);
                        progressTipView.setText(getString(R.string.down_succeed));
                        interruptButton.setText(getString(R.string.install_update_apk));
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.e("LoadingActivity", "onDownloadFailed: " + message);
                        interruptButton.setText(getString(R.string.check_and_exit));
                        progressTipView.setText("网络错误,请检查网络");
                    }
                });
            }
        }).start();
    }
}

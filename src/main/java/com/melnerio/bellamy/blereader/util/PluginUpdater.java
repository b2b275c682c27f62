/*
 * Runs the update in three steps that share static state. checkForUpdate stores the server's url
 * in downloadUrl, startDownload fetches that url and stores the local path in downloadedFile, and
 * installApk opens that file. Calls made out of order end quietly: startDownload with no url
 * reports "no update", and installApk with no file does nothing. One static TsmHttpClient handles
 * the check, the download and the cancel.
 */
package com.melnerio.bellamy.blereader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.melnerio.bellamy.blereader.R;
import com.melnerio.bellamy.blereader.callback.UpdateCallback;
import com.melnerio.bellamy.blereader.http.TsmHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Keeps the TSM service app current. The update server answers {"versionCode": n, "url": "..."}
 * for the newest package; its address and the app's package name are settings.
 */
public class PluginUpdater {
    private static final TsmHttpClient httpClient = new TsmHttpClient();
    private static String downloadUrl;
    private static String downloadedFile;

    /**
     * Not installed: onUpdateResult(true, true), the install wording. Older than the server's:
     * onUpdateResult(false, true). Up to date: onUpdateResult(false, false).
     */
    public static void checkForUpdate(Context context, final UpdateCallback callback) {
        // Read before the request goes out, and -1 when the app is missing.
        final int installed = installedVersion(context);
        httpClient.post(context, context.getString(R.string.update_url), null, new ResponseListener() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject answer = new JSONObject(body);
                    // A missing key or a value of the wrong type throws JSONException, which is
                    // passed on as onError.
                    int newest = answer.getInt("versionCode");
                    // Replaced on every successful check, even when no update is needed.
                    downloadUrl = answer.getString("url");
                    // Installed -1 and newest 5 gives (true, true); installed 3 gives (false,
                    // true); installed 5 gives (false, false).
                    callback.onUpdateResult(installed < 0, installed < newest);
                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                callback.onError(message);
            }
        });
    }

    private static int installedVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getString(R.string.tsm_package), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static void startDownload(final TsmHttpClient.DownloadCallback callback) {
        if (downloadUrl == null) {
            callback.onFailure("no update");
            return;
        }
        // The url's last path segment becomes the local file name.
        String fileName = Uri.parse(downloadUrl).getLastPathSegment();
        httpClient.download(downloadUrl, fileName, new TsmHttpClient.DownloadCallback() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onSuccess(String filePath) {
                // Stored before the caller is told, so the caller's onSuccess can go straight to
                // installApk.
                downloadedFile = filePath;
                callback.onSuccess(filePath);
            }

            @Override
            public void onProgress(int percent) {
                callback.onProgress(percent);
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    public static void cancelDownload() {
        httpClient.cancelDownload();
    }

    /**
     * Hands the downloaded package to the system installer.
     */
    public static void installApk(Activity activity) {
        if (downloadedFile == null) {
            return;
        }
        // The authority must match the FileProvider that the manifest declares as the package name
        // plus ".fileprovider", or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", new File(downloadedFile));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}

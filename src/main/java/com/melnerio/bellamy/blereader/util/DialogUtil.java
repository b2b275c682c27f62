/*
 * Every helper is static except the pending flag, which lives on the one eagerly made instance and
 * is touched only through its synchronized methods. The hex helpers chain together: hexToByteList
 * builds a byte list, toByteArray unboxes it and bytesToHex formats it, so
 * toHexString(hexToByteList("0a")) gives "0A".
 */
package com.melnerio.bellamy.blereader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.melnerio.bellamy.blereader.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Dialogs, toasts and the byte and hex conversions the screens and the pay service share. The one
 * instance carries the "card added" state from the add-card flow to the main screen.
 */
public class DialogUtil {
    /**
     * Created when the class loads, so getInstance needs no lock and always returns the same
     * object.
     */
    private static final DialogUtil instance = new DialogUtil();
    private boolean pending = false;

    public static DialogUtil getInstance() {
        return instance;
    }

    public synchronized void setPending() {
        pending = true;
    }

    /**
     * Returns the pending state and clears it.
     */
    public synchronized boolean takePending() {
        // Reading and clearing happen under one lock, so when two callers race only one of them
        // sees true.
        boolean was = pending;
        pending = false;
        return was;
    }

    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * With showNegative the dialog also has a cancel button, which runs negativeListener.
     */
    public static void showAlert(Activity activity, String title, String message, String positiveText,
                                 boolean showNegative, DialogInterface.OnClickListener positiveListener,
                                 DialogInterface.OnClickListener negativeListener) {
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must press a
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener);
        if (showNegative) {
            builder.setNegativeButton(R.string.cancel, negativeListener);
        }
        builder.show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static byte[] bitmapToPng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Null for a null or empty blob.
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Upper-case hex, two digits a byte; "" for null.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking with 0xFF keeps a negative byte from being sign-extended, so -1 prints
                // as "FF" and not "FFFFFFFF".
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    public static String toHexString(ArrayList<Byte> bytes) {
        // A null list gives "", because toByteArray returns null and bytesToHex turns null into an
        // empty string.
        return bytesToHex(toByteArray(bytes));
    }

    public static ArrayList<Byte> toByteList(byte[] bytes) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        // There is no null check here, so bytes must not be null.
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    /**
     * Null for null.
     */
    public static byte[] toByteArray(ArrayList<Byte> list) {
        if (list == null) {
            return null;
        }
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            // Unboxing each element means a null entry in the list throws.
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Either case; "80ca9F7f00" gives 80 CA 9F 7F 00.
     */
    public static ArrayList<Byte> hexToByteList(String hex) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        // Reads two characters at a time and drops a trailing odd one, so "ABC" gives only AB; a
        // null string throws.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            // Values above 0x7F wrap when cast, so "CA" (202) is stored as -54; a pair that is not
            // hex throws NumberFormatException.
            list.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return list;
    }
}

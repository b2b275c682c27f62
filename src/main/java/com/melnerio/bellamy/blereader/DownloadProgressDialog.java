/*
 * Shows a bottom-styled dialog that touches outside cannot close, with a progress bar and a
 * numeric label that setProgress keeps in step. The constructor inflates the layout and stretches
 * the window to the width from DialogUtil. show resets progress to zero before displaying, and
 * dismiss cancels the dialog only while it is showing.
 */
package com.melnerio.bellamy.blereader;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.util.DialogUtil;

public class DownloadProgressDialog {
    private static final String TAG = "DownloadProgressDialog";

    private Activity activity;
    private Dialog dialog;
    private TextView percentText;
    private ProgressBar progressBar;

    public DownloadProgressDialog(Activity activity){
        this.activity = activity;
        dialog = new Dialog(this.activity,R.style.MyDialogStyleBottom);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.download_credit_card_view);

        percentText = (TextView) dialog.findViewById(R.id.upgrade_percent_numerator);
        progressBar = (ProgressBar) dialog.findViewById(R.id.upgrade_progress);

        // 设置一个合适的的屏幕宽度
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = DialogUtil.getScreenWidth(this.activity);
        dialog.getWindow().setAttributes(p);
    }

    public void show(){
        // Reset first so a reused instance starts at 0 rather than at the last value it showed.
        setProgress(0);
        dialog.show();
    }

    public void setProgress(int rate) {
        progressBar.setProgress(rate);
        // The label gets the bare number, so rate 42 shows "42"; the same value goes to the bar
        // with no clamping here.
        percentText.setText(String.valueOf(rate));
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
    }
}

package com.melnerio.bellamy.blereader.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the errors the screens report in a file on external storage, one dated line each.
 */
public class ErrorReporter {
    private static File reportFile;

    public static void init(Context context) {
        reportFile = new File(context.getExternalFilesDir(null), "error_report.txt");
    }

    /**
     * Does nothing before init, i.e. when storage may not be written.
     */
    public static synchronized void report(Object error) {
        if (reportFile == null) {
            return;
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(reportFile, true)) {
            writer.write(stamp + " " + error + "\n");
        } catch (IOException e) {
            Log.e("ErrorReporter", "report", e);
        }
    }
}

/*
 * Boots the app in Robolectric as a user would and prints each screen's visible text to standard
 * output, so a run shows the start path with no assertion beyond its waits. The test sets up an
 * update server, a TSM service package installed at version 3 and a Bracelet before the first
 * screen is built. It then follows the intent LoadingActivity starts into MainActivity and waits
 * for the bracelet to bind. The server serves the whole run and is stopped only at the end.
 */
package com.melnerio.bellamy.blereader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnerio.stubs.Bracelet;
import com.melnerio.stubs.BraceletGatt;
import com.melnerio.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The host's part of the README's start: the app runs in Robolectric as a user starts it, with
 * the update server and the bracelet stand-in beside it, and each screen's text is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BraceletGatt.class)
public class AppStart {

    private static void print(String title, View view) {
        System.out.println("== " + title);
        printTexts(view);
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE hides its whole subtree, and a
     * TextView with empty text prints nothing; every printed line is indented three spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File packages = Files.createTempDirectory("tsm-packages").toFile();
        Files.write(new File(packages, "tsmservice-3.apk").toPath(), new byte[] {1, 2, 3});
        // The package file name carries version 3, the same versionCode installed below.
        // StartAndUpdateTest shows that with this pair the loading screen goes straight on to
        // MainActivity.
        UpdateServer server = new UpdateServer(18765, packages).start();
        PackageInfo tsm = new PackageInfo();
        tsm.packageName = app.getString(R.string.tsm_package);
        tsm.versionCode = 3;
        shadowOf(app.getPackageManager()).installPackage(tsm);
        Bracelet bracelet = new Bracelet(app, "Band-01", "A4:C1:38:00:00:01");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        print("LoadingActivity", loading.getWindow().getDecorView());
        // A one-element array lets the lambda keep the intent it finds. getNextStartedActivity
        // hands each intent out once, so it must be stored the first time it appears.
        Intent[] next = new Intent[1];
        TestSupport.waitFor("MainActivity", 10000, () -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        print("MainActivity", main.getWindow().getDecorView());
        TextView status = main.findViewById(R.id.main_status);
        // advertise is called on every poll, which is each pass of waitFor's looper-and-sleep
        // loop. A scan started at any point therefore still sees the bracelet.
        TestSupport.waitFor("the bracelet", 20000, () -> {
            bracelet.advertise(-50);
            return status.getText().toString().equals(main.getString(R.string.main_connected));
        });
        print("MainActivity, bracelet bound", main.getWindow().getDecorView());
        server.stop();
    }
}

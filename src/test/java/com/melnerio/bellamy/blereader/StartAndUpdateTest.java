/*
 * Runs LoadingActivity against an UpdateServer on port 18765, which serves a temporary folder
 * holding tsmservice-3.apk. The TSM service package is installed at a chosen versionCode or not at
 * all, and that decides the path: none offers an install, 2 offers an update, and 3 goes straight
 * on to MainActivity. An unreachable server also leads on to MainActivity. Dialogs and started
 * activities come from background work, so each check polls with TestSupport.waitFor. The server
 * is started before every test and stopped after it.
 */
package com.melnerio.bellamy.blereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.http.TsmHttpClient;
import com.melnerio.bellamy.blereader.util.ErrorReporter;
import com.melnerio.bellamy.blereader.util.ResponseListener;
import com.melnerio.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The start behind the storage permission, and the update of the TSM service app
 * from the update server, which is asked by POST.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndUpdateTest {
    /**
     * Holds the package file the update server serves; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder packages = new TemporaryFolder();
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The body is fixed text so the download test can compare the saved file with it byte for
        // byte.
        Files.write(new File(packages.getRoot(), "tsmservice-3.apk").toPath(),
                "package body".getBytes(StandardCharsets.UTF_8));
        server = new UpdateServer(18765, packages.getRoot()).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void installTsmService(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getString(R.string.tsm_package);
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private LoadingActivity launch() {
        // The permission is granted before the activity is built, so the start goes on past the
        // permission step to the version check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    private AlertDialog waitForDialog() throws InterruptedException {
        // Polls until any alert dialog has been shown, then returns the latest one.
        TestSupport.waitFor("a dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startAsksForStorageAndWarnsWhenDenied() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(loading).getLastRequestedPermission().requestedPermissions[0]);
        // Denying the permission shows the storage-permission text in a dialog instead of going
        // on.
        loading.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.main_storage_privilege), message(waitForDialog()));

        // With the permission the application keeps an error report on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // onCreate is called again after the grant so the application sets up its error report
        // with the permission in place. The report then lands in error_report.txt under the
        // external files directory.
        app.onCreate();
        ErrorReporter.report("1000110002:init");
        File report = new File(app.getExternalFilesDir(null), "error_report.txt");
        assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("1000110002:init"));
    }

    @Test
    public void storageGrantedInTheDialogChecksOnceAndGoesOnToMain() throws Exception {
        installTsmService(3);
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity loading = controller.get();
        // The permission dialog pauses the screen; its result comes before the screen resumes.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loading.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        TestSupport.waitFor("MainActivity", 5000, () -> shadowOf(loading).getNextStartedActivity() != null);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void postSendsItsParameters() throws Exception {
        // Port 0 lets the system choose a free port. The handler answers with the request method
        // and the raw body, so the whole request shows as one line.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        String[] answer = new String[1];
        new TsmHttpClient().post(app, "http://localhost:" + echo.getAddress().getPort() + "/",
                Collections.singletonMap("versionCode", "3"), new ResponseListener() {
                    @Override
                    public void onSuccess(String body) {
                        answer[0] = body;
                    }

                    @Override
                    public void onFailure(String message) {
                        answer[0] = "failure " + message;
                    }
                });
        TestSupport.waitFor("the answer", 5000, () -> answer[0] != null);
        echo.stop(0);
        // The single parameter arrives in a POST body as versionCode=3.
        assertEquals("POST versionCode=3", answer[0]);
    }

    @Test
    public void missingTsmServiceIsDownloadedAndInstalled() throws Exception {
        LoadingActivity loading = launch();
        AlertDialog ask = waitForDialog();
        assertEquals(app.getString(R.string.main_isInstall), message(ask));
        // Accepting the install opens the download dialog, whose button switches to the install
        // text once the file is saved.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog download = waitForDialog();
        TextView button = download.findViewById(R.id.interrupt_btn);
        TestSupport.waitFor("the download", 5000,
                () -> button.getText().toString().equals(app.getString(R.string.install_update_apk)));
        // The copy saved under GDDownload on external storage must hold exactly the bytes the
        // server served.
        File file = new File(Environment.getExternalStorageDirectory(), "GDDownload/tsmservice-3.apk");
        assertEquals("package body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        button.performClick();
        Intent install = shadowOf(loading).getNextStartedActivity();
        // The install button starts a view intent for the saved file with the package-archive MIME
        // type.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("tsmservice-3.apk"));
    }

    @Test
    public void olderTsmServiceIsOfferedTheUpdate() throws Exception {
        installTsmService(2);
        LoadingActivity loading = launch();
        AlertDialog ask = waitForDialog();
        assertEquals(app.getString(R.string.main_isUpdate), message(ask));

        // Declining the update goes on to the main screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("MainActivity", 5000, () -> shadowOf(loading).getNextStartedActivity() != null);
    }

    @Test
    public void currentTsmServiceOrServerDownGoesOnToMain() throws Exception {
        installTsmService(3);
        LoadingActivity current = launch();
        TestSupport.waitFor("MainActivity", 5000, () -> shadowOf(current).getNextStartedActivity() != null);

        // With the server stopped, the version check gets no answer, yet the start still goes on.
        // The class name is checked so that only a MainActivity intent counts.
        server.stop();
        LoadingActivity offline = launch();
        TestSupport.waitFor("MainActivity", 5000, () -> {
            Intent next = shadowOf(offline).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    @Test
    public void failedDownloadOffersExit() throws Exception {
        launch();
        AlertDialog ask = waitForDialog();
        // The server stops after the install question appears but before it is accepted. The
        // download therefore fails, and the button turns to the check-and-exit text.
        server.stop();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView button = waitForDialog().findViewById(R.id.interrupt_btn);
        TestSupport.waitFor("the failure", 5000,
                () -> button.getText().toString().equals(app.getString(R.string.check_and_exit)));
    }
}

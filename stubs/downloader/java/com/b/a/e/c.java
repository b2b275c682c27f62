// Stand-in for the download library that the app calls as com.b.a.*, which no registry serves.
// The download queue: each request runs in turn on the queue's own thread over
// HttpURLConnection, with the configured timeouts, TLS socket factory and host name verifier,
// and the listener hears of it on the main thread.
package com.b.a.e;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.b.a.e_2;
import com.b.a.g_2;
import com.b.a.h_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class c {
    private final g_2 config;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public c(g_2 config) {
        this.config = config;
    }

    public void a(final int what, final d request, final b listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(what, request, listener);
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.a(what, e);
                        }
                    });
                }
            }
        });
    }

    private void download(final int what, final d request, final b listener) throws Exception {
        File folder = new File(request.folder);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        final File file = new File(folder, request.fileName);
        if (request.deleteOld && file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
        final long existing = request.range && file.exists() ? file.length() : 0;

        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        connection.setRequestMethod(request.method.name());
        if (config != null) {
            connection.setConnectTimeout(config.connectTimeout);
            connection.setReadTimeout(config.readTimeout);
            if (connection instanceof HttpsURLConnection) {
                if (config.sslSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(config.sslSocketFactory);
                }
                if (config.hostnameVerifier != null) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(config.hostnameVerifier);
                }
            }
        }
        if (existing > 0) {
            connection.setRequestProperty("Range", "bytes=" + existing + "-");
        }
        int code = connection.getResponseCode();
        if (code != 200 && code != 206) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + request.url);
        }
        final boolean resume = code == 206;
        final long rangeSize = resume ? existing : 0;
        final long allCount = rangeSize + connection.getContentLengthLong();
        final e_2 headers = new e_2(connection.getHeaderFields());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.a(what, resume, rangeSize, headers, allCount);
            }
        });

        long count = rangeSize;
        long start = System.currentTimeMillis();
        int lastPercent = -1;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file, resume)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (request.cancelled) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.a(what);
                        }
                    });
                    return;
                }
                out.write(buffer, 0, n);
                count += n;
                final int percent = allCount > 0 ? (int) (count * 100 / allCount) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    final long fileCount = count;
                    final long speed = (count - rangeSize) * 1000 / Math.max(1, System.currentTimeMillis() - start);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.a(what, percent, fileCount, speed);
                        }
                    });
                }
            }
        } finally {
            connection.disconnect();
        }
        if (h_2.debug) {
            Log.d("download", request.url + " -> " + file);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.a(what, file.getPath());
            }
        });
    }
}

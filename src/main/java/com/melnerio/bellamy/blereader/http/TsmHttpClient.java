/*
 * Holds one OkHttp client, built in the constructor with a shared connection pool, 30-second
 * connect and read timeouts, and TLS checked through SystemTrustManager and the default hostname
 * verifier. post sends a form-encoded POST asynchronously and passes the outcome to a PostCallback
 * bound to a new Handler. download starts a transfer and forwards the anonymous listener's events
 * to a DownloadCallback. The last download started is kept so that cancelDownload can reach it,
 * and post records the last context it was given.
 */
package com.melnerio.bellamy.blereader.http;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.b.a.e.b;
import com.b.a.e.c;
import com.b.a.e.d;
import com.b.a.e_2;
import com.b.a.k;
import com.b.a.n;
import com.melnerio.bellamy.blereader.util.PostCallback;
import com.melnerio.bellamy.blereader.util.ResponseListener;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class TsmHttpClient {

    /**
     * These statics are read only in initClient, so changing them affects only clients built
     * afterwards.
     */
    private static int readTimeoutMillis = 30 * 1000;
    private static int connectTimeoutMillis = 30 * 1000;
    private static int maxIdleConnections = 20;  // 最大空闲连接数。
    private static int keepAliveMinutes = 20;  // 保持空闲连接分钟数

    protected OkHttpClient httpClient;
    protected Context context;

    public TsmHttpClient() {
        initClient();
    }

    /**
     * Builds a TLS context whose only trust manager is the given one. If that fails, the error is
     * printed and null is returned to initClient.
     */
    protected SSLSocketFactory createSslSocketFactory(SystemTrustManager trustManager) {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssfFactory;
    }

    /**
     * Every call creates a new pool and client and replaces httpClient. The constructor calls it
     * once.
     */
    public void initClient() {
        // The pool keeps up to 20 idle connections, each for up to 20 minutes.
        ConnectionPool connectionPool = new ConnectionPool(maxIdleConnections, keepAliveMinutes, TimeUnit.MINUTES);

        // The same SystemTrustManager instance goes into the socket factory and into OkHttp, so
        // both use the same checks.
        SystemTrustManager trustManager = new SystemTrustManager();
        // The same SystemTrustManager instance goes to the socket factory and to OkHttp, so both
        // check chains through it.
        httpClient = new OkHttpClient()
                .newBuilder()
                .connectionPool(connectionPool)
                .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                .sslSocketFactory(createSslSocketFactory(trustManager), trustManager)
                .hostnameVerifier(createHostnameVerifier())
                .retryOnConnectionFailure(true)
                .build();
    }


    /**
     * Queues the request and returns at once; the listener is reached only through PostCallback.
     */
    public void post(Context context, String url, Map<String, String> params, ResponseListener responseListener) {
        this.context = context;
        Log.e("TsmUtil", "post: " + url);
        FormBody.Builder formBody = new FormBody.Builder();
        // Null or empty params give an empty form body, which is still sent as a POST.
        if (params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                formBody.add(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder builder;
        // The context is set as the request tag only when it is non-null.
        if (context == null) {
            builder = new Request.Builder()
                    .url(url)
                    .post(formBody.build());
        } else {
            builder = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .tag(context);
        }
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        // new Handler() binds to the calling thread's Looper, so post must be called from a thread
        // that has one.
        call.enqueue(new PostCallback(new Handler(), responseListener));
    }

    /**
     * Each download call overwrites this, so only the most recent transfer can be cancelled.
     */
    private d downloader;

    public void download(String url, String filePath, final DownloadCallback callback) {
        final c task = k.d();
        // The directory is GDDownload under external storage, and filePath is passed alongside it.
        downloader = k.a(url, n.GET, Environment.getExternalStorageDirectory().getPath() + "/GDDownload", filePath, true, true);
        task.a(0, downloader, new b() {

            @Override
            public void a(int id, boolean isResume, long rangeSize, e_2 responseHeaders, long allCount) {
                Log.e("TsmUtil", "onStart   responseHeaders : " + responseHeaders.a());
            }

            @Override
            public void a(int id, int percent, long fileCount, long speed) {
                Log.e("TsmUtil", "onProgress: " + percent + "  -  fileCount ："+fileCount+"   -   speed:" + speed);
                callback.onProgress(percent);
            }

            @Override
            public void a(int id, Exception e) {
                // Only the exception's message is forwarded, and it may be null.
                callback.onFailure(e.getMessage());
            }

            @Override
            public void a(int id, String filePath) {
                callback.onSuccess(filePath);
            }

            @Override
            public void a(int id) {
                callback.onCancel();
            }
        });
    }

    /**
     * Looks up HttpsURLConnection's default verifier on every check, so a later change to that
     * default takes effect for this client.
     */
    protected HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        };
    }

    /**
     * Does nothing if no download has been started.
     */
    public void cancelDownload() {
        if (downloader != null) {
            downloader.t();
        }
    }

    /**
     * The listener in download calls onProgress with the percent, onSuccess with the reported
     * path, onFailure with the exception message and onCancel when the transfer is cancelled.
     */
    public interface DownloadCallback {
        void onCancel();

        void onSuccess(String filePath);

        void onProgress(int percent);

        void onFailure(String error);
    }
}

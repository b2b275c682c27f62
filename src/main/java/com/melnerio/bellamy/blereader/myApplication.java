/*
 * Sets up the application at start-up. onCreate first configures the network layer with a TLS
 * context that trusts the bundled update.cer certificate and a hostname check that defers to the
 * platform default. It then obtains the UPTsmAddon instance, which onTerminate unbinds. Any
 * failure while building the TLS setup is printed and start-up continues without that
 * configuration. The error reporter is set up only when external-storage write permission is
 * already granted.
 */
package com.melnerio.bellamy.blereader;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.RemoteException;
import android.util.Log;

import com.b.a.g_2;
import com.b.a.h_2;
import com.b.a.k;
import com.melnerio.bellamy.blereader.util.ErrorReporter;
import com.unionpay.tsmservice.UPTsmAddon;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class myApplication extends Application {
    public static final String TAG = "myApplication";

    private String userName;
    private UPTsmAddon tsmAddon;

    private void initNetwork(Context context)throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {
        // The builder receives the context, two values of 10 * 3000, the socket factory from
        // createSslContext and the verifier below. The built object is then passed to k.a.
        g_2 config = g_2.a(context)
                .a(10 * 3000)
                .b(10 * 3000)
                .a(createSslContext().getSocketFactory())
                .a(createHostnameVerifier())
                .a();
        h_2.a(true);
        k.a(config);
    }

    protected HostnameVerifier createHostnameVerifier () {
        // Delegates every check to HttpsURLConnection's default verifier, so host names are
        // matched as the platform would match them.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    public void setUserName(String name) {
        userName = name;
    }

    /**
     * Builds a TLS context that trusts the certificate bundled as "update.cer".
     */
    public SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {

        SSLContext sslContext = SSLContext.getInstance("TLS");
        AssetManager asset = getAssets();
        // The asset must exist and hold an X.509 certificate. Otherwise IOException or
        // CertificateException propagates to the handlers in onCreate.
        InputStream is = asset.open("update.cer");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate cert;
        try {
            cert = factory.generateCertificate(is);
        } finally {
            // Closed in finally so that a parse failure does not leave the asset stream open.
            is.close();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null arguments creates an empty in-memory store, which then holds only this
        // certificate under the alias "trust".
        keyStore.load(null, null);
        keyStore.setCertificateEntry("trust", cert);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore,null);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust managers built from that store accept server chains that lead to the bundled
        // certificate.
        tmf.init(keyStore);

        sslContext.init(kmf.getKeyManagers(),tmf.getTrustManagers(),new SecureRandom());
        return sslContext;
    }

    @Override
    public void onCreate() {
        try {
            initNetwork(this);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        super.onCreate();
        tsmAddon = UPTsmAddon.getInstance(this);
        setUserName("DemoUser");

        // If the permission is not granted at launch, ErrorReporter.init is skipped and nothing
        // here retries it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ErrorReporter.init(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Log.i(TAG, "uptsmAddon onTerminate");
        //关闭服务，应用退出时
        try {
            // A RemoteException from unbind is printed, so super.onTerminate still runs.
            tsmAddon.unbind();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onTerminate();
    }
}

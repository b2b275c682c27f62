// Stand-in for the download library that the app calls as com.b.a.*, which no registry serves.
// The configuration: timeouts, TLS socket factory and host name verifier; each setter returns
// this, and a() ends the chain.
package com.b.a;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class g_2 {
    public final Context context;
    public int connectTimeout = 10000;
    public int readTimeout = 10000;
    public SSLSocketFactory sslSocketFactory;
    public HostnameVerifier hostnameVerifier;

    private g_2(Context context) {
        this.context = context;
    }

    public static g_2 a(Context context) {
        return new g_2(context);
    }

    public g_2 a(int connectTimeoutMillis) {
        connectTimeout = connectTimeoutMillis;
        return this;
    }

    public g_2 b(int readTimeoutMillis) {
        readTimeout = readTimeoutMillis;
        return this;
    }

    public g_2 a(SSLSocketFactory factory) {
        sslSocketFactory = factory;
        return this;
    }

    public g_2 a(HostnameVerifier verifier) {
        hostnameVerifier = verifier;
        return this;
    }

    public g_2 a() {
        return this;
    }
}

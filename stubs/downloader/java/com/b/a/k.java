// Stand-in for the download library that the app calls as com.b.a.*, which no registry serves.
// The entry point: k.a(config) initialises, k.d() makes a download queue and k.a(url, ...) a
// download request.
package com.b.a;

import com.b.a.e.c;
import com.b.a.e.d;

public class k {
    static g_2 config;

    public static void a(g_2 configuration) {
        config = configuration;
    }

    public static c d() {
        return new c(config);
    }

    /**
     * @param range     resume a file that is already there
     * @param deleteOld start over, dropping a file that is already there
     */
    public static d a(String url, n method, String folder, String fileName, boolean range, boolean deleteOld) {
        return new d(url, method, folder, fileName, range, deleteOld);
    }
}

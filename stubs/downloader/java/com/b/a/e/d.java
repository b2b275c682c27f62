// Stand-in for the download library that the app calls as com.b.a.*, which no registry serves.
// One download request; t() cancels it.
package com.b.a.e;

import com.b.a.n;

public class d {
    final String url;
    final n method;
    final String folder;
    final String fileName;
    final boolean range;
    final boolean deleteOld;
    volatile boolean cancelled = false;

    public d(String url, n method, String folder, String fileName, boolean range, boolean deleteOld) {
        this.url = url;
        this.method = method;
        this.folder = folder;
        this.fileName = fileName;
        this.range = range;
        this.deleteOld = deleteOld;
    }

    public void t() {
        cancelled = true;
    }
}

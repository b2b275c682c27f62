// Stand-in for the download library that the app calls as com.b.a.*, which no registry serves.
// The download listener; the queue calls it on the main thread.
package com.b.a.e;

import com.b.a.e_2;

public interface b {
    /** Started: whether the server resumes, the bytes already there, the headers, the full size. */
    void a(int what, boolean isResume, long rangeSize, e_2 responseHeaders, long allCount);

    void a(int what, int progress, long fileCount, long speed);

    void a(int what, Exception exception);

    /** Finished, with the file's path. */
    void a(int what, String filePath);

    /** Cancelled. */
    void a(int what);
}

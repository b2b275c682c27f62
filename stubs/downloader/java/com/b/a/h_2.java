// Stand-in for the download library that the app calls as com.b.a.*, which no registry serves.
// The debug log switch.
package com.b.a;

public class h_2 {
    public static boolean debug = false;

    public static void a(boolean enabled) {
        debug = enabled;
    }
}

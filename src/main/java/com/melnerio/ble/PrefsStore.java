/*
 * Lazily created singleton around one private SharedPreferences file. String reads go straight to
 * the file, and writes go through a single shared editor and are committed synchronously.
 */
package com.melnerio.ble;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private static PrefsStore instance;

    protected Context context;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    protected PrefsStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("UnionpayBracelet_SharedPreferences",
                Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    /**
     * The context from the first call opens the file; contexts passed later are ignored.
     */
    static PrefsStore getInstance(Context c) {
        if (instance == null) {
            instance = new PrefsStore(c);
        }
        return instance;
    }

    /**
     * commit writes to disk before returning and reports whether the write succeeded.
     */
    public boolean putString(String name, String val) {
        editor.putString(name, val);
        return editor.commit();
    }

    public String getString(String name, String defaultVal) {
        return prefs.getString(name, defaultVal);
    }
}

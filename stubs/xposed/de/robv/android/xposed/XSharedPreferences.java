// Stand-in for the hooking framework's XSharedPreferences: reads a module's saved preferences from inside the host.
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public final class XSharedPreferences {
    private final SharedPreferences prefs;

    // The stand-in keeps every app's files in the one running process, so the module's file is opened by name.
    public XSharedPreferences(String packageName) {
        prefs = ActivityThread.currentApplication().getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }
}

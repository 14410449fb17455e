/*
 * Get-or-create store for a device ID, kept in the private "dorlavia" preferences file. The first
 * getID makes a random UUID and saves it; later calls, and new instances on the same context,
 * return that saved value. setID overwrites it.
 */
package com.dorlavia.plugin.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 디바이스 고유 아이디: a random UUID made once and kept in the app's SharedPreferences.
 */
public class UniqueID {
    static final String PREFS = "dorlavia";
    static final String KEY = "device_unique_id";

    private final SharedPreferences preferences;

    public UniqueID(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getID() {
        String id = preferences.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next getID already sees the new ID.
            setID(id);
        }
        return id;
    }

    public void setID(String id) {
        preferences.edit().putString(KEY, id).apply();
    }
}

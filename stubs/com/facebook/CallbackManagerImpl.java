/*
 * Part of the Facebook SDK stand-in (com.facebook): the CallbackManager that Factory.create()
 * gives, holding one callback per request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    CallbackManagerImpl() {
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) return false;
        callback.onActivityResult(resultCode, data);
        return true;
    }
}

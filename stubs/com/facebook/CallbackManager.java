/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager): the caller's
 * onActivityResult passes results through it to the callback registered with LoginManager.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** True when a callback was registered for requestCode and took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}

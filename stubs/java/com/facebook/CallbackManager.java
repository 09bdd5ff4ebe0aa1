// Stand-in for the Facebook SDK's callback manager, which routes activity results to the pending
// request (here only the login); not the vendor's code.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** Returns true if the result belonged to a request registered on this manager. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}

// Stand-in for the Facebook SDK's callback manager implementation; not the vendor's code. No request
// here goes through an activity, so no activity result belongs to this manager.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

public class CallbackManagerImpl implements CallbackManager {

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

// Stand-in for the Helpshift Cocos2d-x plugin's Java bridge (com.helpshift.HelpshiftBridge); not
// the vendor's code. install records the platform id and domain in HelpshiftStandIn, as
// Helpshift.install does, and contacts no service.
package com.helpshift;

import android.app.Activity;

public final class HelpshiftBridge {

    private HelpshiftBridge() {
    }

    public static void install(Activity activity, String platformId, String domain) {
        Helpshift.install(activity.getApplication(), platformId, domain, null);
    }
}

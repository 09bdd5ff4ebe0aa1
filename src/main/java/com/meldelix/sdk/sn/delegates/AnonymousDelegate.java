/*
 * Connects an anonymous user: it deletes any stored anonymous session, then starts AnonymousAuth
 * for the given app ID and forwards its error or its returned zid to the caller's listener.
 */
package com.meldelix.sdk.sn.delegates;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.Cache;

public class AnonymousDelegate extends SocialNetworkDelegate {

	public AnonymousDelegate(Activity activity, Context context, UserSessionManager sessionManager, Cache cache) {
		super(activity, context, sessionManager, cache);
	}

	@Override
	public void connectToSN(String appId, Bundle b, final SocialUtil.SocialResponseListener<String> listener) {
		// delete any old anonymous session
	    if (m_sessionManager != null) {
	        m_sessionManager.deleteSession(SocialUtil.SNID.Anonymous);
	    }
	    
		// This delegate stores no new session itself. Both outcomes go straight to the listener,
		// with error codes and messages unchanged.
		new AnonymousAuth(m_context, appId, new AnonymousAuth.AnonymousAuthListener() {
			public void onError(int code, String msg) {
				listener.onError(code, msg);
			}

			public void onSuccess(String zid) {
				listener.onRequestComplete(zid);
			}
		});
	}

}

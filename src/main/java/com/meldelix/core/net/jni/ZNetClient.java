/*
 * Lets native code reorder or replace a request queue before dispatch: the queue goes to
 * notifyQueueIsReady with mClientPointer, and the returned array is dispatched, or the untouched
 * list when the result is null.
 */
package com.meldelix.core.net.jni;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * ZNetClient is the native bridge to the C++ ZNet module
 */
public class ZNetClient extends BaseClient {

	private long mClientPointer= 0;
	private static final String LOG_TAG = "ZNetClient";

	public ZNetClient(Context context) {
		super(context);
	}

	@Override 
	public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
		Object[] mod_queue = notifyQueueIsReady(mClientPointer,queue.toArray(), queue.size());
		// Each element of a non-null result is cast back to BaseRequest; the input list is then
		// emptied, so callers must use the returned list.
		if(mod_queue != null) {
			Log.i(LOG_TAG,  "on preQueueDispatch, modified queue found");
			List<BaseRequest<?>> cast_queue = new ArrayList<BaseRequest<?>>();
			for(Object req: mod_queue) {
				cast_queue.add((BaseRequest<?>)req);
			}
			queue.clear();
			return cast_queue;
		}
		Log.w(LOG_TAG,  "modified queue is null, using default");
		return queue;
	}

	private native Object[] notifyQueueIsReady(long ptr,Object[] list, int count);
}

/*
 * Holds a single process-wide CurlExecute, built in the static initializer, which
 * BaseRequest.execute fetches to send every request.
 */
package com.meldelix.core.net.request;

import com.meldelix.lh.CurlExecute;
import com.meldelix.lh.CurlExecuteImpl;

public class ExecuteRequestProvider {
    
    private static CurlExecute mCurlExecute;
    static {
        mCurlExecute = new CurlExecuteImpl();
    }
    
    public static CurlExecute GetCurlExecute() {
        return mCurlExecute;
    }
}

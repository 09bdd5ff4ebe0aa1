package com.meldelix.core.net;

import com.meldelix.core.net.request.BaseRequest;

import java.util.List;

/**
 * The owner of queued requests: before a stored queue is sent, the connection manager hands the
 * owner its requests, oldest first, and sends what it gets back.
 */
public interface ClientDispatchHandler {

    /**
     * @param requests the owner's stored requests, in order
     * @return the requests to send (stripped, changed or combined as the owner needs)
     */
    List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requests);
}

// Stand-in for the old (3.x, Session-era) Facebook SDK's Graph response; not the vendor's code.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final Request request;
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(Request request, GraphObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public Request getRequest() {
        return request;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

// Stand-in for the old (3.x, Session-era) Facebook SDK's Graph API user; not the vendor's code.
package com.facebook.model;

public interface GraphUser extends GraphObject {

    String getId();
}

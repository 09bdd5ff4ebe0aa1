// Stand-in for the old (3.x, Session-era) Facebook SDK's Graph API object; not the vendor's code.
package com.facebook.model;

public interface GraphObject {

    Object getProperty(String propertyName);
}

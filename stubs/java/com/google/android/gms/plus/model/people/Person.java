// Stand-in for the old Google+ API's person (not served); not the vendor's code.
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();
}

// Stand-in for the AppLovin MAX SDK's error interface; not the vendor's code.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}

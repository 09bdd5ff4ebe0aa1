// Stand-in for Chartboost Mediation's ad error (Helium SDK); not the vendor's code.
package com.chartboost.heliumsdk.domain;

public class ChartboostMediationAdException extends Exception {
    public ChartboostMediationAdException(String message) {
        super(message);
    }
}

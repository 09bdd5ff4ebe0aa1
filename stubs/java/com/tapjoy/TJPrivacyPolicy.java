// Stand-in for the Tapjoy SDK's privacy settings; not the vendor's code: keeps what it is told.
package com.tapjoy;

public class TJPrivacyPolicy {
    volatile Boolean subjectToGDPR;
    volatile String userConsent;
    volatile Boolean belowConsentAge;
    volatile String usPrivacy;

    public void setSubjectToGDPR(boolean value) {
        subjectToGDPR = value;
    }

    public void setUserConsent(String value) {
        userConsent = value;
    }

    public void setBelowConsentAge(boolean value) {
        belowConsentAge = value;
    }

    public void setUSPrivacy(String value) {
        usPrivacy = value;
    }
}

/*
 * Holds one account's fields in memory without checks or parsing. Only the zid is fixed at
 * construction. Username, primary email and the list of other addresses can be changed later,
 * while the GWF id and verified flag come only from the full constructor.
 */
package com.meldelix.api.util;

import java.util.ArrayList;

/**
 * An account as the account.get* calls return it: zid, username, linked GWF id, whether it is
 * verified, its primary email and any other email addresses.
 */
public class AuthAccountInfo {

    private final String mZid;
    private String mUsername;
    private String mGwfId;
    private boolean mVerified;
    private String mEmailAddress;
    /**
     * Starts as an empty list, and the getter returns this same list, so adding to the returned
     * list changes this object.
     */
    private ArrayList<String> mOtherEmailAddresses = new ArrayList<String>();

    public AuthAccountInfo(String zid, String username, String gwfId, boolean verified, String email) {
        mZid = zid;
        mUsername = username;
        mGwfId = gwfId;
        mVerified = verified;
        mEmailAddress = email;
    }

    /**
     * Leaves username, GWF id and email null and verified false.
     */
    public AuthAccountInfo(String zid) {
        mZid = zid;
    }

    public String getZid() {
        return mZid;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getGwfId() {
        return mGwfId;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public ArrayList<String> getOtherEmailAddresses() {
        return mOtherEmailAddresses;
    }

    public void setOtherEmailAddresses(ArrayList<String> otherEmailAddresses) {
        mOtherEmailAddresses = otherEmailAddresses;
    }
}

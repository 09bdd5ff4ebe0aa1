package com.meldelix.game;

import android.content.Intent;

/*
 * Defines interface to be implemented to add new networks.
 */
public interface SocialNetworkChannel
{
    /**
     * Every registered channel receives every activity result and must ignore request codes it
     * does not own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent i);
}

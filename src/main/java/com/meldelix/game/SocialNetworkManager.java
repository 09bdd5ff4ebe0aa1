/*
 * Keeps a static list of social network channels and passes each activity result to all of them in
 * registration order.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Vector;

public class SocialNetworkManager
{
    private static Vector<SocialNetworkChannel> mChannels = new Vector<SocialNetworkChannel>();

    /**
     * Each call appends three new channels to the shared list.
     */
    public static void initialize(Context context, Activity activity)
    {
        mChannels.add(new AnonymousChannel(context));
        mChannels.add(new FacebookChannel(context, activity));
        mChannels.add(new ZisChannel(context));
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        for (SocialNetworkChannel channel : mChannels)
            channel.onActivityResult(requestCode, resultCode, intent);
    }
}

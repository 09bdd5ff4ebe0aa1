package com.meldelix.sdk.mobileads.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Finds which cross-promoted games are installed: a game is installed when an app on the device
 * handles its launch URL.
 */
public class ConfigHelper {
    private static final String LOG_TAG = ConfigHelper.class.getSimpleName();

    /**
     * The launch mappings map each game id to its launch URL, e.g. {"5002": "mygame://launch"};
     * returns the ids of the games that are installed.
     */
    public static Collection<Long> getInstalledXPromoGames(Context context, JSONObject launchMappings) {
        List<Long> games = new ArrayList<Long>();
        // A null or empty launch URL counts as not installed.
        Iterator<String> gameIds = launchMappings.keys();
        while (gameIds.hasNext()) {
            String gameId = gameIds.next();
            String launchUrl = launchMappings.optString(gameId, null);
            if (isInstalled(context, launchUrl)) {
                try {
                    // Parsed only for installed games, so a non-numeric key of an uninstalled game
                    // is skipped silently.
                    games.add(Long.parseLong(gameId));
                } catch (NumberFormatException e) {
                    AdLog.e(LOG_TAG, "Launch mapping has no game id: " + gameId);
                }
            }
        }
        return games;
    }

    /**
     * Returns those of the launch URLs that an installed app handles.
     */
    public static Collection<String> getInstalledApplications(Context context, Collection<String> launchUrls) {
        // Keeps the order of launchUrls, duplicates included.
        List<String> installed = new ArrayList<String>();
        for (String launchUrl : launchUrls) {
            if (isInstalled(context, launchUrl)) {
                installed.add(launchUrl);
            }
        }
        return installed;
    }

    private static boolean isInstalled(Context context, String launchUrl) {
        if (TextUtils.isEmpty(launchUrl)) {
            return false;
        }
        // MATCH_DEFAULT_ONLY counts only activities that startActivity could pick for this intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}

/*
 * Builds and posts local notifications, either as text or with a stitched image and an expanded
 * picture, and schedules future ones through AlarmManager from a notification database. Both
 * builders read the channel id and name from ConfigManager and a VibrationConfig from shared
 * preferences. On Android O and later they leave a single high-importance channel, then attach
 * lights, vibration and a tap intent carrying the id, send key and a "genus" summary of that
 * setup. notify and onNotifImageDownloaded may clear the shade, then post and badge the launcher.
 * scheduleNextNotification passes the next stored row to scheduleAlarm, and cancelAllScheduled
 * undoes both the alarm and the stored rows.
 */
package com.meldelix.sdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.meldelix.core.util.Log;
import com.meldelix.game.ConfigManager;
import com.meldelix.notification.WozMessagingHelper;
import com.meldelix.utils.PrefUtils;
import com.meldelix.wizardofoz.R;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and every public call takes its own Context, so the only state carried
 * between calls lives in the system's channels, the shared preferences and the notification
 * database.
 */
public class SystemNotificationChannel {
    private static final String TAG = "SystemNotificationChannel";

    /**
     * Returns the notification without posting it; the caller posts it under the same id. That id
     * is also the PendingIntent request code, so distinct ids keep distinct tap intents, while
     * reusing an id overwrites the earlier intent's extras through FLAG_UPDATE_CURRENT.
     */
    private static Notification constructImmediateNotification(
        Context context, int iconId, String ticker, String title,
        String content, int id, String userData, String sendKey,
        String incentive, String subText
    ) {
        Log.v(TAG, "Constructing new local notification.");

        String channelId;
        String channelName;

        // Any exception from the config lookup, for instance a NullPointerException when appConfig
        // is null, falls back to a fixed channel id and name so a notification can still be built.
        try {
            channelId = ConfigManager.appConfig.MeldelixAppId;
            channelName = ConfigManager.appConfig.AppName;
        } catch (Exception e) {
            String defaultChannelId = "MELDELIX_APP_ID";
            channelId = defaultChannelId;
            channelName = "Wizard of Oz";
            Log.e(TAG, "Failed to fetch channel id: " + e.getMessage());
        }

        // Preferences are read on every call, so a changed vibration config takes effect on the
        // next notification built.
        VibrationConfig vibrationConfig = VibrationConfig.createFromPrefs(context);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With the experiment on, the suffix is appended, e.g. id "abc" with suffix "_v2"
            // gives "abc_v2"; because a channel's lights and vibration cannot be changed by the
            // app once created, a new id is how new settings reach the device.
            channelId = checkChannelIDUpdated(notificationManager, channelId, channelName, vibrationConfig);

            // Every other channel is deleted, so after the create call below the system list holds
            // only this channel, which getNotifConfigData then reads as the first entry.
            deleteNotifChannelExcept(notificationManager, channelId);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            setUpLightsForNotifChannel(channel, vibrationConfig);
            setUpVibrationForNotifChannel(channel, vibrationConfig);

            // If a channel with this id already exists, the system keeps its existing lights and
            // vibration, so the setup calls above only matter the first time an id is used.
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        // Below O the channel id is ignored by the compat builder, which is why lights and
        // vibration are also applied directly to the builder further down.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId);

        mBuilder.setTicker(ticker);
        mBuilder.setSmallIcon(R.drawable.notification);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large));
        mBuilder.setContentText(content);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        setUpLightsForNotif(mBuilder, vibrationConfig);
        setUpVibrationForNotif(mBuilder, vibrationConfig);

        // A title equal to the AppId string resource is shown as the app name instead.
        if (title.equals(context.getString(R.string.AppId))) {
            title = context.getString(R.string.app_name);
        }
        mBuilder.setContentTitle(title);
        if((subText != null) && (!subText.isEmpty())) {
            mBuilder.setSubText(subText);
        }

        // The action is the package name plus ".NOTIFICATION", so the tap opens whichever activity
        // declares that action; handleNotificationIntent later reads back notifId and sendKey.
        Intent intent = new Intent(context.getPackageName() + ".NOTIFICATION");
        intent.putExtra("notifId", id);
        intent.putExtra("sendKey", sendKey);
        // For example, vibration on with pattern [0,250,250,250] and lights off gives "[vibration
        // 0_250_250_250]:light_disabled".
        intent.putExtra("genus", getNotifConfigData(notificationManager, vibrationConfig));

        if (incentive != null && !incentive.isEmpty())
            intent.putExtra("incentive", incentive);

        intent.putExtra("contentText", content);

        // FLAG_IMMUTABLE is required from Android S on; FLAG_UPDATE_CURRENT replaces the extras of
        // a pending intent already registered with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // Auto-cancel removes the notification from the shade once it is tapped.
        mBuilder.setAutoCancel(true);

        return mBuilder.getNotification();
    }

    /**
     * Shares the channel and tap-intent setup of constructImmediateNotification but sets no
     * big-text style, subtext or contentText extra. It then swaps the collapsed view for a custom
     * layout holding the large icon stitched to the downloaded bitmap, and may add an expanded
     * view built from expandedBitmap.
     */
    private static Notification constructImmediateImageNotification(
            Context context, int iconId, String ticker, String title,
            String content, Bitmap bitmap, Bitmap expandedBitmap, int id, String userData, String sendKey, String incentive
    ) {
        Log.v(TAG, "Constructing new local notification.");

        String channelId;
        String channelName;

        try {
            channelId = ConfigManager.appConfig.MeldelixAppId;
            channelName = ConfigManager.appConfig.AppName;
        } catch (Exception e) {
            String defaultChannelId = "MELDELIX_APP_ID";
            channelId = defaultChannelId;
            channelName = "Wizard of Oz";
            Log.e(TAG, "Failed to fetch channel id: " + e.getMessage());
        }

        VibrationConfig vibrationConfig = VibrationConfig.createFromPrefs(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = checkChannelIDUpdated(notificationManager, channelId, channelName, vibrationConfig);

            deleteNotifChannelExcept(notificationManager, channelId);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            setUpLightsForNotifChannel(channel, vibrationConfig);
            setUpVibrationForNotifChannel(channel, vibrationConfig);

            try {
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId);

        mBuilder.setTicker(ticker);
        mBuilder.setSmallIcon(R.drawable.notification);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large));
        mBuilder.setContentText(content);
        mBuilder.setContentTitle(title);

        setUpLightsForNotif(mBuilder, vibrationConfig);
        setUpVibrationForNotif(mBuilder, vibrationConfig);

        Intent intent = new Intent(context.getPackageName() + ".NOTIFICATION");
        intent.putExtra("notifId", id);
        intent.putExtra("sendKey", sendKey);

        intent.putExtra("genus", getNotifConfigData(notificationManager, vibrationConfig));

        if (incentive != null && !incentive.isEmpty())
            intent.putExtra("incentive", incentive);

        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        // R.layout.notification is the collapsed layout; its notification_icon view receives the
        // stitched bitmap.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);

        remoteViews.setImageViewBitmap(R.id.notification_icon,  stitchBitmap(
                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.notification_large),
                bitmap));

        // The notification is built first and its contentView and bigContentView are assigned
        // afterwards, so these custom views replace whatever the builder produced.
        Notification notification = mBuilder.build();
        notification.contentView = remoteViews;

        try
        {
            // The returned info is not used; if the package lookup throws, the outer catch skips
            // the expanded view and the collapsed custom view stays.
            context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);


            // When isADMLibraryAvailable() is false, an expanded view needs Jelly Bean or later
            // and a non-null expandedBitmap; when it is true, it needs Lollipop MR1 or later.
            if (!WozMessagingHelper.INSTANCE.isADMLibraryAvailable()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (expandedBitmap != null) {
                        Log.v(TAG, "Expanded content view notification.");

                        // Integer division picks the layout: 400x200 and 500x200 both give 2 and
                        // use the 200 layout, while 300x200 gives 1 and 800x200 gives 4, both
                        // using the 100 layout.
                        if ((expandedBitmap.getWidth() / expandedBitmap.getHeight()) == 2) {

                            RemoteViews extendedRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_200);
                            extendedRemoteViews.setImageViewBitmap(R.id.notification_expanded_image_200, expandedBitmap);
                            notification.bigContentView = extendedRemoteViews;

                        } else {
                            RemoteViews extendedRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_100);
                            extendedRemoteViews.setImageViewBitmap(R.id.notification_expanded_image_100, expandedBitmap);
                            notification.bigContentView = extendedRemoteViews;
                        }
                    }
                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                    Log.v(TAG, "Expanded content view notification.");

                    if ((expandedBitmap.getWidth() / expandedBitmap.getHeight()) == 2) {

                        RemoteViews extendedRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_200);
                        extendedRemoteViews.setImageViewBitmap(R.id.notification_expanded_image_200, expandedBitmap);
                        notification.bigContentView = extendedRemoteViews;

                    } else {
                        RemoteViews extendedRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_100);
                        extendedRemoteViews.setImageViewBitmap(R.id.notification_expanded_image_100, expandedBitmap);
                        notification.bigContentView = extendedRemoteViews;
                    }
                }
            }
        } catch (Exception E) {
            // Any failure here leaves the notification with only its collapsed custom view rather
            // than dropping it.
            Log.d(TAG,  "Exception adding expanded notif");
        }

        return notification;

    }

    /**
     * Scales sourceBitmap to the icon's height, keeping its aspect ratio, and draws it to the
     * right of the icon. For a 128x128 icon and a 300x150 source, the scaled width is 300*128/150
     * = 256, giving a 384x128 result; the integer division truncates any fraction.
     */
    private static Bitmap stitchBitmap(Bitmap iconBitmap, Bitmap sourceBitmap) {
        // scale source to the same height
        int height = iconBitmap.getHeight();
        int width = sourceBitmap.getWidth();

        int expandedStitchedWidth = (iconBitmap.getWidth() + ((width * height) / sourceBitmap.getHeight()));
        int expandedStitchedHeight = iconBitmap.getHeight();

        Bitmap result = Bitmap.createBitmap(expandedStitchedWidth,
                expandedStitchedHeight,
                Bitmap.Config.ARGB_8888);
        // The scaled width is the stitched width minus the icon width, which equals the
        // aspect-preserving width computed above; false turns off filtering while scaling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,
                (expandedStitchedWidth - iconBitmap.getWidth()),
                height,
                false);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(iconBitmap, 0f, 0f, null);
        // The scaled image starts at x equal to the icon width, so the two images sit side by side
        // without overlapping.
        canvas.drawBitmap(scaledBitmap, (float) iconBitmap.getWidth(), 0f, null);

        return result;
    }

    /**
     * Lights and vibration settings read from preferences. The defaults (all off, no suffix, null
     * arrays) stand when the experiment flag is false. If parsing fails partway, fields already
     * assigned before the failure keep their parsed values.
     */
    static class VibrationConfig {
        private static final String TAG = "VibrationConfig";

        private static final String VIBRATION_CONFIG_PREF = "vibration_config_pref";
        private static final String NOTIF_CHANNEL_ID_KEY = "notif_channel_id";
        private static final String LIGHTS_ENABLED_KEY = "lights_enabled";
        private static final String LIGHTS_CONFIG_KEY = "lights_config";
        private static final String VIBRATION_ENABLED_KEY = "vibration_enabled";
        private static final String VIBRATION_PATTERN_KEY = "vibration_pattern";
        private static final String ATTACHED_VIBRATION_CONFIG_KEY = "attachedVibrationConfig";
        private static final String IS_EXPERIMENT_ON_KEY = "isExperimentOn";

        public boolean isExperimentOn = false;
        public String channelIDSuffix = "";
        public boolean isLightsEnabled = false;
        public boolean isVibrationEnabled = false;
        /**
         * Read as color, on-milliseconds, off-milliseconds by setUpLightsForNotif; the channel
         * path uses only the color at index 0.
         */
        public int[] lightsConfig = null;
        /**
         * Alternating off/on durations in milliseconds, accepted only when the length is non-zero
         * and even.
         */
        public long[] vibrationPattern = null;

        /**
         * Expects JSON such as
         * {"notif_channel_id":"_v2","lights_enabled":true,"lights_config":[color,500,1000],"vibration_enabled":true,"vibration_pattern":[0,250,250,250]};
         * absent keys keep their defaults.
         */
        public static VibrationConfig createFromPrefs(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(VIBRATION_CONFIG_PREF, Context.MODE_PRIVATE);
            VibrationConfig vibrationConfig = new VibrationConfig();
            vibrationConfig.isExperimentOn = sharedPreferences.getBoolean(IS_EXPERIMENT_ON_KEY, false);
            Log.d(TAG, "vibration_config is on: " + vibrationConfig.isExperimentOn);

            if (!vibrationConfig.isExperimentOn) {
                return vibrationConfig;
            }

            // A missing key yields "{}", so every opt lookup below returns its default.
            String attachedVibrationConfig = sharedPreferences.getString(ATTACHED_VIBRATION_CONFIG_KEY, "{}");
            Log.d(TAG, "vibration_config json: " + attachedVibrationConfig);

            try {
                JSONObject vibrationConfigJSON = new JSONObject(attachedVibrationConfig);
                vibrationConfig.channelIDSuffix = vibrationConfigJSON.optString(NOTIF_CHANNEL_ID_KEY, "");
                vibrationConfig.isLightsEnabled = vibrationConfigJSON.optBoolean(LIGHTS_ENABLED_KEY, false);
                vibrationConfig.isVibrationEnabled = vibrationConfigJSON.optBoolean(VIBRATION_ENABLED_KEY, false);

                vibrationConfig.lightsConfig = convertToArray(vibrationConfigJSON.optJSONArray(LIGHTS_CONFIG_KEY));
                vibrationConfig.vibrationPattern = convertToLongArray(convertToArray(vibrationConfigJSON.optJSONArray(VIBRATION_PATTERN_KEY)));
            } catch (Throwable e) {
                Log.e(TAG, "Failed to parse vibration config: " + e.getMessage());
            }

            return vibrationConfig;
        }

        /**
         * Returns null for a null or empty array. optInt turns entries it cannot read as numbers
         * into 0, so [100,"x",200] becomes {100,0,200}.
         */
        private static int[] convertToArray(JSONArray jsonArray) {
            if ((jsonArray == null) || (jsonArray.length() == 0)) {
                return null;
            }

            int[] array = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    array[i] = jsonArray.optInt(i, 0);
                } catch (Throwable e) {
                    Log.e(TAG, "Failed to parse json array: " + e.getMessage());
                    array[i] = 0;
                }
            }

            return array;
        }

        /**
         * Null or empty input returns null; each value is widened, so pattern values are limited
         * to int range because they pass through an int array first.
         */
        private static long[] convertToLongArray(int[] intArray) {
            if ((intArray == null) || (intArray.length == 0)) {
                return null;
            }

            long[] longArray = new long[intArray.length];
            for (int i = 0; i < intArray.length; ++i) {
                longArray[i] = intArray[i];
            }

            return longArray;
        }
    }

    /**
     * With the experiment on, the suffix is appended without checking existing channels. Otherwise
     * the lookup returns the id of a matching channel, which equals channelId, so the base id
     * comes back unchanged whether or not that channel exists.
     */
    private static String checkChannelIDUpdated(NotificationManager notificationManager, String channelId, CharSequence channelName, VibrationConfig vibrationConfig) {
        if (vibrationConfig.isExperimentOn) {
            return channelId + vibrationConfig.channelIDSuffix;
        }

        List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
        if (channelList == null) {
            return channelId;
        }

        NotificationChannel matchingChannel = channelList.stream().filter(channel -> channelId.equals(channel.getId())).findFirst().orElse(null);
        if (matchingChannel != null) {
            return matchingChannel.getId();
        }

        return channelId;
    }

    /**
     * Channel ids other than the one given are gathered into a list first and deleted afterwards.
     */
    private static void deleteNotifChannelExcept(NotificationManager notificationManager, String channelId) {
        notificationManager.getNotificationChannels()
                .stream()
                .filter(channel -> !channelId.equals(channel.getId()))
                .map(NotificationChannel::getId)
                .collect(Collectors.toList())
                .forEach(notificationManager::deleteNotificationChannel);
    }

    /**
     * Lights are switched on or off to match the config; the color is set only when lights are
     * enabled and at least one config entry exists.
     */
    private static void setUpLightsForNotifChannel(NotificationChannel channel, VibrationConfig vibrationConfig) {
        channel.enableLights(vibrationConfig.isLightsEnabled);
        if (!vibrationConfig.isLightsEnabled) {
            return;
        }

        if (vibrationConfig.lightsConfig == null || vibrationConfig.lightsConfig.length < 1) {
            return;
        }

        channel.setLightColor(vibrationConfig.lightsConfig[0]);
    }

    /**
     * Vibration is turned on or off to match the config. A pattern such as [0,250,250,250] is
     * applied, while an odd-length one such as [0,250,250] is skipped, leaving the channel's
     * default vibration with vibration still enabled.
     */
    private static void setUpVibrationForNotifChannel(NotificationChannel channel, VibrationConfig vibrationConfig) {
        channel.enableVibration(vibrationConfig.isVibrationEnabled);
        if (!vibrationConfig.isVibrationEnabled) {
            return;
        }

        long[] vibrationPattern = vibrationConfig.vibrationPattern;
        if (vibrationPattern != null && vibrationPattern.length != 0 && vibrationPattern.length % 2 == 0) {
            channel.setVibrationPattern(vibrationPattern);
        }
    }

    /**
     * Builder-level lights need all three entries; a config with fewer leaves lights unset even
     * when they are enabled.
     */
    private static void setUpLightsForNotif(NotificationCompat.Builder notifBuilder, VibrationConfig vibrationConfig) {
        if (vibrationConfig.lightsConfig == null || vibrationConfig.lightsConfig.length < 3) {
            return;
        }
        if (vibrationConfig.isLightsEnabled) {
            notifBuilder.setLights(vibrationConfig.lightsConfig[0],
                    vibrationConfig.lightsConfig[1],
                    vibrationConfig.lightsConfig[2]);
        }
    }

    /**
     * Uses the same even-length rule as the channel path, so both paths accept or reject a pattern
     * alike.
     */
    private static void setUpVibrationForNotif(NotificationCompat.Builder notifBuilder, VibrationConfig vibrationConfig) {
        long[] vibrationPattern = vibrationConfig.vibrationPattern;
        if (vibrationPattern == null || vibrationPattern.length == 0 || vibrationPattern.length % 2 != 0) {
            return;
        }
        if (vibrationConfig.isVibrationEnabled) {
            notifBuilder.setVibrate(vibrationPattern);
        }
    }

    /**
     * On O and later, describes the first channel in the system list, which after
     * deleteNotifChannelExcept and the create call is the channel just set up. Earlier versions
     * describe the VibrationConfig directly.
     */
    private static String getNotifConfigData(NotificationManager mNotificationManager, VibrationConfig vibrationConfig) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channelIdList = mNotificationManager.getNotificationChannels();
            NotificationChannel channel = channelIdList.stream().findFirst().orElse(null);
            return getNotifConfigDataFromChannel(channel);
        } else {
            return getNotifConfigDataFromNotif(vibrationConfig);
        }
    }

    /**
     * Returns "" for a null channel. The format is the vibration part, then ":", then the light
     * part. Vibration shows as "[vibration p0_p1_...]", as "[vibration -1]" when on without a
     * pattern, or as "vibration_disabled"; light shows as "[light <color>]" or "light_disabled".
     */
    private static String getNotifConfigDataFromChannel(NotificationChannel channel) {
        if (channel == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        sb.append(channel.shouldVibrate() ? "[" + "vibration " : "vibration_disabled");
        if (channel.shouldVibrate()) {
            long[] vibrationPattern = channel.getVibrationPattern();
            if (vibrationPattern != null && vibrationPattern.length > 0) {
                sb.append(Arrays.stream(vibrationPattern).mapToObj(String::valueOf).collect(Collectors.joining("_")));
            } else {
                sb.append("-1");
            }
        }
        sb.append(channel.shouldVibrate() ? "]" : "");

        sb.append(":");

        sb.append(channel.shouldShowLights() ? "[" + "light " : "light_disabled");
        if(channel.shouldShowLights()) {
            String lightsColor = String.valueOf(channel.getLightColor());
            if (lightsColor.length() > 0) {
                sb.append(lightsColor);
            } else {
                sb.append("-1");
            }
        }
        sb.append(channel.shouldShowLights() ? "]" : "");
        return sb.toString();
    }

    /**
     * Same format as the channel version, except the light part joins every lightsConfig entry, so
     * [color,500,1000] gives "[light color_500_1000]".
     */
    private static String getNotifConfigDataFromNotif(VibrationConfig vibrationConfig) {
        StringBuilder sb = new StringBuilder();

        sb.append(vibrationConfig.isVibrationEnabled ? "[" + "vibration " : "vibration_disabled");
        if (vibrationConfig.isVibrationEnabled) {
            if (vibrationConfig.vibrationPattern != null && vibrationConfig.vibrationPattern.length > 0) {
                sb.append(Arrays.stream(vibrationConfig.vibrationPattern).mapToObj(String::valueOf).collect(Collectors.joining("_")));
            } else {
                sb.append("-1");
            }
        }
        sb.append(vibrationConfig.isVibrationEnabled ? "]" : "");

        sb.append(":");

        sb.append(vibrationConfig.isLightsEnabled ? "[" + "light " : "light_disabled");
        if (vibrationConfig.isLightsEnabled) {
            if (vibrationConfig.lightsConfig != null && vibrationConfig.lightsConfig.length > 0) {
                sb.append(Arrays.stream(vibrationConfig.lightsConfig).mapToObj(String::valueOf).collect(Collectors.joining("_")));
            } else {
                sb.append("-1");
            }
        }
        sb.append(vibrationConfig.isLightsEnabled ? "]" : "");
        return sb.toString();
    }



    /**
     * True only when the intent and its extras exist and the notifId key is present, even if its
     * value is 0.
     */
    public static boolean hasNotifId(Intent intent) {
        return (intent != null) && (intent.getExtras() != null) && (intent.getExtras().containsKey("notifId"));
    }

    /**
     * Checks for the key alone, so a sendKey stored as null still counts as present.
     */
    public static boolean hasSendKey(Intent intent) {
        return (intent != null) && (intent.getExtras() != null) && (intent.getExtras().containsKey("sendKey"));
    }

    /**
     * sendKey takes priority and notifId is left in place when it is returned; each returned extra
     * is removed. An intent holding sendKey "k1" and notifId 7 returns "k1", then "7", then "" on
     * successive calls; with neither extra it returns "".
     */
    public static String handleNotificationIntent(Intent intent) {

        String incentiveText = "";
        if (hasSendKey(intent)) {
            incentiveText = intent.getExtras().getString("sendKey");
            intent.removeExtra("sendKey");
            return incentiveText;
        }

        if (hasNotifId(intent)) {
            incentiveText = String.valueOf(intent.getExtras().getInt("notifId"));
            intent.removeExtra("notifId");
        }

        return incentiveText;
    }

    /**
     * Cancels the notification posted under this id by notify or onNotifImageDownloaded.
     */
    public static void clear(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * When the "stack_user_notifs" flag in "LocalUserConfigData" is true, which is also its
     * default, every shown notification is cancelled first, so only the new one stays visible.
     * Errors from posting are logged rather than thrown.
     */
    public static void notify(Context context, int iconId, String title, String content, String ticker, int id, String userData, String sendKey, String incentive, String subText) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            if(PrefUtils.getBoolean("LocalUserConfigData", "stack_user_notifs", true)) {
                try {
                    notificationManager.cancelAll();
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught clearing notifications: " + e.getMessage());
                }
            }

            Notification notification = constructImmediateNotification(context, iconId, ticker, title, content, id, userData, sendKey, incentive, subText);

            if (notification != null) {
                try {
                    notificationManager.notify(id, notification);
                    badgeApp(context);
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught adding notification: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The image version replaces the text one when bitmap is non-null and either
     * isADMLibraryAvailable() is false or the device runs KitKat or later; subtext is always empty
     * here.
     */
    public static void onNotifImageDownloaded(Context context, int iconId, String title, String content, String ticker, Bitmap bitmap, Bitmap expandedBitmap, int id, String userData, String sendKey, String incentive) {
        Log.d(TAG, "onNotifImageDownloaded");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            if (PrefUtils.getBoolean("LocalUserConfigData", "stack_user_notifs", true)) {
                try {
                    notificationManager.cancelAll();
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught clearing notifications: " + e.getMessage());
                }
            }

            // Falls back to a plain text notification when no image is available
            Notification notification = constructImmediateNotification(context, iconId, ticker, title, content, id, userData, sendKey, incentive, "");
            if (bitmap != null
                    && (!WozMessagingHelper.INSTANCE.isADMLibraryAvailable() || (WozMessagingHelper.INSTANCE.isADMLibraryAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))) {
                notification = constructImmediateImageNotification(context, iconId, ticker, title, content, bitmap, expandedBitmap, id, userData, sendKey, incentive);
            }
            if (notification != null) {
                try {
                    notificationManager.notify(id, notification);
                    badgeApp(context);
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught adding notification: " + e.getMessage());
                }
            }

        }
    }

    /**
     * Removing and then applying a count of 1 makes the badge show 1 no matter how many
     * notifications are posted.
     */
    private static void badgeApp(Context context) {
        try {
            ShortcutBadger.removeCount(context);
            ShortcutBadger.applyCount(context, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pending intent uses the same receiver and request code 0 as scheduleAlarm, and extras do
     * not count when pending intents are matched, so it cancels whatever alarm scheduleAlarm set.
     * It then deletes every stored row; the finally block closes the database even when opening it
     * fails.
     */
    public static void cancelAllScheduled(Context context) {

        NotificationDatabase notificationDatabase = new NotificationDatabase(context);

        try {
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            notificationDatabase.open();
            notificationDatabase.deleteAllNotifications();
        } catch (SQLException e) {
            Log.e(TAG, "SQLException caught: " + e.getMessage());
        } finally {
            notificationDatabase.close();
        }
    }

    /**
     * Only the row returned by getNextNotification is scheduled. Because every alarm shares
     * request code 0, scheduling it replaces any alarm still pending.
     */
    public static void scheduleNextNotification(Context context) {

        NotificationDatabase notificationDatabase = new NotificationDatabase(context);
        Cursor notificationCursor = null;

        try {
            notificationDatabase.open();
            notificationCursor = notificationDatabase.getNextNotification();
            // Cursor columns map as 0 id, 1 title, 2 content, 3 ticker, 4 time, 5 icon id, 6 user
            // data, 7 send key, 8 incentive, 9 rich PN key and 10 subject.
            if (notificationCursor != null && notificationCursor.getCount() >= 1) {
                //break down the list, extracting notification information and schedule notifications
                scheduleAlarm(context, notificationCursor.getInt(5), notificationCursor.getString(1), notificationCursor.getString(2), notificationCursor.getString(3), notificationCursor.getLong(4), notificationCursor.getInt(0), notificationCursor.getString(6), notificationCursor.getString(7), notificationCursor.getString(8), notificationCursor.getString(9), notificationCursor.getString(10));
            } else {
                Log.i(TAG, " no notifications left to schedule");
            }

            if (notificationCursor != null) {
                notificationCursor.close();
            }
        } catch (SQLException e) {
            Log.e(TAG, "SQLException caught: " + e.getMessage());
        } finally {
            notificationDatabase.close();
        }
    }

    /**
     * The extra keys written here are the ones NotificationBroadcastReceiver gets when the alarm
     * fires. Request code 0 with FLAG_UPDATE_CURRENT means a new call replaces both the earlier
     * alarm and its extras, so at most one scheduled notification is pending.
     */
    public static void scheduleAlarm(Context context, int iconId, String title, String content, String ticker, long time, int id, String userData, String sendKey, String incentive, String richPnKey, String subject) {
        Intent myIntent = new Intent(context, NotificationBroadcastReceiver.class);

        //add the relevant extras for the notifcations
        myIntent.putExtra("_id", id);
        myIntent.putExtra("icon_id", iconId);
        myIntent.putExtra("ticker", ticker);
        myIntent.putExtra("title", title);
        myIntent.putExtra("content", content);
        myIntent.putExtra("time_millis", time);
        myIntent.putExtra("user_data", userData);
        myIntent.putExtra("send_key", sendKey);
        myIntent.putExtra("incentive", incentive);
        myIntent.putExtra("rich_pn_key", richPnKey);
        myIntent.putExtra("subject", subject);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC treats time as wall-clock milliseconds and does not wake a sleeping device; on newer
        // Android versions set() may deliver the alarm later than requested.
        alarmManager.set(AlarmManager.RTC, time, pendingIntent);

        Log.d(TAG, "scheduled alarm for " + iconId + "," + title + "," + content + "," + ticker + "," + time + "," + id + "," + sendKey + "," + incentive + "," + richPnKey);
    }
}

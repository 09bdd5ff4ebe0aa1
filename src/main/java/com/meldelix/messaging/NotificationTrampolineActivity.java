/*
 * Turns a notification click into an action, then closes itself: onCreate passes the starting
 * intent to onHandleIntent and calls finish right after. onHandleIntent hands the intent to
 * Manager.setIntent, dismisses the notification after a button click, then either opens the
 * carried URL or brings the app's launcher activity forward. Errors are logged, not thrown, so the
 * activity still finishes.
 */
package com.meldelix.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class NotificationTrampolineActivity extends Activity{
    
    private static final String LOG_TAG = "ZdkNotif_Trampoline";
       

    private void onHandleIntent(final Intent intent) {
        if(intent == null)
            return;
        
        try {
            Log.d(LOG_TAG, "Processing PN click intent");
            final Context context = this.getApplicationContext();
            Manager.setIntent(intent);
            
            // Only a button click, which carries both the id and the button index, dismisses the
            // notification here.
            if (intent.hasExtra("meldelix.messaging.notifications.__id")
                    && intent.hasExtra("meldelix.messaging.notifications.__button_index")) {
                final int notificationId = intent.getIntExtra("meldelix.messaging.notifications.__id", 0);
                // Hiding is posted to the main looper, so it runs after onCreate returns.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Manager.hideNotification(context, notificationId);
                    }});
            }
            
            if ((intent.getExtras() != null)
                    && (intent.getExtras().containsKey("meldelix.messaging.notifications.__open_url"))) {
                try {
                    String open_url = intent.getExtras().getString("meldelix.messaging.notifications.__open_url");
                    if (!open_url.startsWith("http://") && !open_url.startsWith("https://")) 
                        open_url = ("http://" + open_url);

                    Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(open_url));
                    web_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(web_intent);
                    // Returning skips the app launch, so a URL click opens only the viewer.
                    return;
                } catch (Throwable open_url_e) {
                    open_url_e.printStackTrace();
                }
            }

            // Generate the launch intent for the application.
            Intent launchIntent = context.getPackageManager().
                    getLaunchIntentForPackage(context.getPackageName());
            // If the package has no launcher activity, the intent is null and the outer catch logs
            // the resulting exception.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(launchIntent);
        } catch (Throwable pn_intent_e) {
            pn_intent_e.printStackTrace();
            Log.e(LOG_TAG, "Exception in handling PN intent" + pn_intent_e.getMessage());
        }
        return;
}

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i(LOG_TAG, "TrampolineActivity oncreate");
        
        onHandleIntent(getIntent());
        
        Log.i(LOG_TAG, "Done launching the launcher application");
        
        
        Log.i(LOG_TAG, "Finishing the Trampoline activity");
        finish();

    }
}

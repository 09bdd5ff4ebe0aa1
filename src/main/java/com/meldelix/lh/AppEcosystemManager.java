/*
 * Checks on a background thread which apps from a configured check list are installed, then hands
 * their stat names to the game activity. The constructor picks the Amazon or Google list from the
 * configured store, or uses an empty list on a JSON error. doInBackground probes each entry's
 * package names through the PackageManager. onPostExecute reports the collected names unless the
 * task was cancelled.
 */
package com.meldelix.lh;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.meldelix.game.ConfigManager;
import com.meldelix.game.GameActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEcosystemManager extends AsyncTask<Void, Void, Void> {
  private GameActivity parentActivity;
  private ArrayList<String> ecosystem;
  private JSONArray appsJSON;
  /**
   * Cleared by onCancelled; both scan loops and onPostExecute check it, so a cancelled scan stops
   * early and reports nothing.
   */
  private boolean isRunning = true;

  public AppEcosystemManager(GameActivity activity, JSONObject json) {
    parentActivity = activity;

    try {
      if (ConfigManager.appConfig.AppStore.equalsIgnoreCase("amazon")) {
        appsJSON = json.getJSONArray("kindle_app_check_list");
      } else {
        appsJSON = json.getJSONArray("google_app_check_list");
      }
    } catch (JSONException jse) {
      Log.d("AppEcosystemManager", "JSON error in constructor");
      appsJSON = new JSONArray();
    }

    ecosystem = new ArrayList<String>(appsJSON.length());
  }

  @Override
  protected void onCancelled() {
    isRunning = false;
  }

  @Override
  protected Void doInBackground(Void... params) {
    PackageManager pManager = parentActivity.getPackageManager();
    try {
      for (int i = 0; i < appsJSON.length() && isRunning; i++) {
        JSONObject app = appsJSON.getJSONObject(i);
        JSONArray schemes = app.getJSONArray("check_scheme");
        for (int j = 0; j < schemes.length() && isRunning; j++) {
          String scheme = schemes.getString(j);
          try {
            // getPackageInfo throws when the package is not installed, so the add below runs only
            // for an installed package.
            pManager.getPackageInfo(scheme, PackageManager.GET_ACTIVITIES);
            ecosystem.add(app.getString("stat_name"));
            // Stops at the first installed scheme, so each app's stat name is added at most once
            // even if several of its packages are present.
            break;
          } catch (Exception e) {
            // Do nothing. We just need to keep iterating.
          }
        }
      }
    } catch (JSONException jse) {
      // A malformed entry ends the whole scan here; names found before it are still reported.
      Log.d("AppEcosystemManager", "JSON error in doInBackground");
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    if (isRunning) {
      parentActivity.reportEcosystem(ecosystem);
    }
  }
}

/*
 * Shows a dialog described by a JSON string with a title, a message and one to four button labels,
 * and reports the result to native code through nativeOnDismissed. The result is the pressed
 * button's array index, or -1 for a cancel, a parse or display failure, or when the app is not in
 * the foreground. show builds the dialog on the UI thread, registers it with SimpleDialogManager
 * under the hash of the JSON string, and lets that manager show it. Every close unregisters the
 * key. show uses WozContextHelper's main activity, not the activity stored by initialize.
 */
package com.meldelix.lh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldelix.helper.WozContextHelper;
import com.meldelix.game.SimpleDialogManager;
import com.meldelix.wizardofoz.R;

import org.cocos2dx.lib.ContextExtensionKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBox {
  private static final String DATA_TITLE = "title";
  private static final String DATA_MESSAGE = "message";
  private static final String DATA_BUTTONS = "buttons";
  private static Context context;
  private static Activity activity;
  /**
   * Holds the most recently built dialog; each show replaces it, so dismiss closes only the latest
   * one.
   */
  private static Dialog dialog;

  public static void initialize(Context con, Activity act) {
    context = con;
    activity = act;
  }

  public static void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
      // Cleared so that repeated dismiss calls do nothing.
      dialog = null;
    }
  }

  public static void show(final String data) {

    final Activity activity = WozContextHelper.getMainActivity();
    // Without a foreground activity no dialog is built, but native code still receives -1 at once.
    if (activity == null || !ContextExtensionKt.isAppInForeground(activity)) {
      nativeOnDismissed(-1);
      return;
    }


    // The dialog is built on the UI thread, so show returns before the dialog exists and results
    // always arrive later through nativeOnDismissed.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        try {
          JSONObject obj = new JSONObject(data);
          MessageBox.dialog = new Dialog(activity, R.style.ThemeDialogCustom);
          final Dialog dialog = MessageBox.dialog;
          // The key is the hash of the raw JSON string, so identical JSON strings map to the same
          // key in the manager.
          SimpleDialogManager.getInstance(activity).addDialogForKey(data.hashCode(), dialog);
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          Utils.setFullscreenView(true, dialog.getWindow().getDecorView());
          dialog.setCancelable(true); //defaulting to "true"
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              // A back press or an outside tap reports -1; the dismiss call then fires the dismiss
              // listener, which unregisters the key.
              nativeOnDismissed(-1);
              dialog.dismiss();
            }
          }
          );
          // A missing or non-array "buttons" value throws JSONException and ends in the discard
          // path in the catch below.
          JSONArray buttons = obj.getJSONArray(DATA_BUTTONS);
          // With no buttons nothing is shown; the dialog is unregistered and -1 is reported.
          if (buttons == null || buttons.length() == 0) {
            discard(activity, data);
            return;
          }

          // The layout is chosen by label count: one, two and three labels each have their own
          // layout, and four or more share the four-button layout. With five labels, the fifth is
          // never shown.
          if (buttons.length() == 1) {
            dialog.setContentView(R.layout.custom_1button_dialog);
          } else if (buttons.length() == 2) {
            dialog.setContentView(R.layout.custom_2button_dialog);
          } else if (buttons.length() == 3) {
            dialog.setContentView(R.layout.custom_3button_dialog);
          } else if (buttons.length() > 3) {
            dialog.setContentView(R.layout.custom_4button_dialog);
          }

          TextView title = (TextView) dialog.findViewById(R.id.custom_dialog_title);
          // getString throws when "title" or "message" is absent, so both keys are required for a
          // dialog to appear.
          title.setText(obj.getString(DATA_TITLE));

          TextView message = (TextView) dialog.findViewById(R.id.custom_dialog_text);
          message.setText(obj.getString(DATA_MESSAGE));

          // The reported code equals the label's array index: 0 is on the negative view, 1 on
          // positive, 2 on neutral and 3 on neutral2.
          Button negativeButton = (Button) dialog.findViewById(R.id.custom_dialog_negative);
          negativeButton.setText(buttons.getString(0));
          negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              nativeOnDismissed(0);
              dialog.dismiss();
            }
          }
          );

          if (buttons.length() > 1) {
            Button positiveButton = (Button) dialog.findViewById(R.id.custom_dialog_positive);
            positiveButton.setText(buttons.getString(1));
            positiveButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                nativeOnDismissed(1);
                dialog.dismiss();
              }
            }
            );
          }

          if (buttons.length() > 2) {
            Button neutralButton = (Button) dialog.findViewById(R.id.custom_dialog_neutral);
            neutralButton.setText(buttons.getString(2));
            neutralButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                nativeOnDismissed(2);
                dialog.dismiss();
              }
            }
            );
          }

          if (buttons.length() > 3) {
            Button neutralButton2 = (Button) dialog.findViewById(R.id.custom_dialog_neutral2);
            neutralButton2.setText(buttons.getString(3));
            neutralButton2.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                nativeOnDismissed(3);
                dialog.dismiss();
              }
            }
            );
          }

          // Fires for every close path, whether a button, a cancel or MessageBox.dismiss, so the
          // manager's registration is always removed.
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
              SimpleDialogManager.getInstance(activity).removeDialogForKey(data.hashCode());
            }
          }
          );

          // The dialog is not shown directly; SimpleDialogManager decides which registered dialog
          // appears next.
          SimpleDialogManager.showNextDialog();
        } catch (JSONException e) {
          Log.e("MessageBox", "Error parsing message box data: " + e.toString());
          discard(activity, data);
        } catch (WindowManager.BadTokenException e) {
          Log.e("MessageBox", "Error showing dialog while activity is " + (ContextExtensionKt.isAppInForeground(activity) ? "visible" : "hidden"));
          discard(activity, data);
        } catch (Throwable e) {
          Log.e("MessageBox", "Error displaying message box: " + e.toString());
          discard(activity, data);
        }
      }
    }
    );
  }

  /**
   * Undoes the registration and reports -1; used by each failure path and by the empty-buttons
   * case.
   */
  private static void discard(Activity activity, String data) {
    SimpleDialogManager.getInstance(activity).removeDialogForKey(data.hashCode());
    nativeOnDismissed(-1);
  }

  /**
   * Native callback that receives the button index, or -1.
   */
  private native static void nativeOnDismissed(int code);
}

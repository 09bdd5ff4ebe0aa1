// Stand-in for Google Play's old in-app billing service interface (the IInAppBillingService AIDL,
// billing API 3); not the vendor's code. No store is contacted: the stand-in service answers
// unpaid. Billing is supported, no product is known, nothing is owned, a purchase ends cancelled
// before any screen shows, and nothing can be consumed.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import java.util.ArrayList;

public interface IInAppBillingService {
  int RESULT_OK = 0;
  int RESULT_USER_CANCELED = 1;
  int RESULT_ITEM_NOT_OWNED = 8;

  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  /** "RESPONSE_CODE" and "DETAILS_LIST" (JSON texts of the known products among "ITEM_ID_LIST"). */
  Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
      throws RemoteException;

  /** "RESPONSE_CODE" and, when the purchase can start, "BUY_INTENT" (a PendingIntent). */
  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload) throws RemoteException;

  /**
   * "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
   * "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN" (null on the last page).
   */
  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
      throws RemoteException;

  int consumePurchase(int apiVersion, String packageName, String purchaseToken)
      throws RemoteException;

  /** Turns the binder of the bound billing service into the interface. */
  abstract class Stub {
    private Stub() {}

    /** The stand-in service, whatever binder the bind delivered. */
    public static IInAppBillingService asInterface(IBinder binder) {
      // Ignores the binder and never returns null, unlike an AIDL-generated asInterface, which
      // gives null for a null binder and otherwise wraps it in a proxy.
      return new IInAppBillingService() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
          return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
          Bundle answer = new Bundle();
          answer.putInt("RESPONSE_CODE", RESULT_OK);
          answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
          return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
          Bundle answer = new Bundle();
          answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
          return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
          Bundle answer = new Bundle();
          answer.putInt("RESPONSE_CODE", RESULT_OK);
          answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
          answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
          answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
          return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
          return RESULT_ITEM_NOT_OWNED;
        }
      };
    }
  }
}

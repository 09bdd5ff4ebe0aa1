/*
 * Implements the store front for a payment SDK that is reached through Matrix.invokeActivity.
 * purchase checks for an activity, builds a pay Intent from the caller's additionalProperties and
 * the item, and launches it. It passes a callback that holds the item's sku and tracking id. The
 * callback parses the returned JSON and turns its error_code into tracking events and listener
 * calls. Price updates, activity results and closing purchases do nothing, and a restore always
 * reports an error.
 */
package com.meldelix.sdk.economy.stores.cn360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;
import com.garvotor.sdk.protocols.IDispatcherCallback;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Cn360StoreFront extends BaseStoreFront 
{
    /**
     * One instance is created per purchase, so each result is reported with the sku and tracking
     * id of the purchase that launched it.
     */
    private class Cn360IDispatcherCallback implements IDispatcherCallback {
        public void onFinished(String data) {
        	EconomyLog.d("Cn360", "mPayCallback, data is " + data);
            JSONObject json;
            try {
                json = new JSONObject(data);
                // getInt and getString throw JSONException when a key is missing, and that is
                // reported as a ParseError.
                int error_code = json.getInt("error_code");
                String error_msg = json.getString("error_msg");
                EconomyLog.d("Cn360", "error code is " + error_code);
                EconomyLog.d("Cn360", "error message is " + error_msg);
                // Code 0 queues the completed and succeeded events and reports success pending
                // grant; no purchase record is created here.
                if (error_code == 0) {
                	EconomyTrackHelper.LogRealMoneyPurchaseSuccessPendingGrant();
                	EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, null, null, null, 0, null));
                	EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PURCHASE_SUCCEEDED, null, null, null, 0, null));
                    getListener().onPurchaseSuccessPendingGrant(mItemSku, null);
                } else if (error_code == 1) {
                	// Code 1 substitutes a default message only in the tracking event; the
                	// listener receives error_msg as it came.
                	EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, (error_msg == null) ? "Server Communication Error" : error_msg, null, 0, null));
                	getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError, error_msg);
                } else if (error_code == -1) {
                	EconomyTrackHelper.LogRealMoneyPurchaseSuccessPendingGrant();
                	EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(mTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_CANCELLED, null, null, null, 0, null));
                	getListener().onPurchaseCancel(mItemSku, null);
                }
            } catch (JSONException e) {
            	getListener().onPurchaseError(mItemSku, EconomyErrorCode.ParseError, e.getLocalizedMessage());
            }
        }
        
        private String mItemSku; // sku reported to the listener
        /**
         * The eventId that purchase received.
         */
        private String mTrackingId;
        
        private Cn360IDispatcherCallback(String itemSku, String trackingId) {
        	mItemSku = itemSku;
        	mTrackingId = trackingId;
        }
    }

	private static final String mPayTypeList[] = new String[] {
        "zfb",         // 支付宝网银支付
        "jcard",       // 骏卡支付
        "qihucard",    // 360轻松付
        "mobile_card", // 手机话费支付
    };
	
	/**
	 * Returns null after reporting a DeveloperError when a required value is missing. The checks
	 * run in order (access token, user id, app key, private key, app name), so only the first
	 * missing one is reported.
	 */
	private Intent getPayIntent(final Context context, final Item item, final Map<String, String> additionalProperties) {
		String screenOrientation = additionalProperties.get("isLandscape");
		boolean isLandscape = false;
		if (screenOrientation != null) {
			isLandscape = Boolean.parseBoolean(screenOrientation);
		}		
		
		String accessToken = additionalProperties.get("accessToken");
		if (accessToken == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Access token is a required parameter");
			return null;
		}
    	
		String qihooUserId = additionalProperties.get("qihooUserId");
		if (qihooUserId == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Qihoo User Id is a required parameter");
			return null;
		}
	
		String appkey = (String) additionalProperties.get("appKey");
		if (appkey == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "App Key is a required parameter");
			return null;	
		}
	    
		String privateKey = (String) additionalProperties.get("privateKey");
		if (privateKey == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Private key is a required parameter");
			return null;	
		}
	    
		String appName = additionalProperties.get("appName");
		if (appName == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "App name is a required parameter");
			return null;	
		}
	    
		String appUserId = EconomyManager.getSharedManager().getZid();
		String appUserName = additionalProperties.get("appUserName");
		String productName = item.getLocalizedName();
		String productId = item.getSku();
		// The localized price is rounded to a whole number, for example 5.5 becomes "6" and 4.49
		// becomes "4".
		String price = Integer.toString((int)Math.round(item.getLocalizedPrice().getPriceAsDouble()));
		// Amount of currency granted per real money purchase
		if (item.getCurrencyAdjustments().size() != 1) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Item must only grant one type of currency");
		    return null;	
		}
	    
		// The single adjustment's amount becomes the rate string, for example 100 becomes "100".
		AccountAdjustmentRecord accountAdjustmentRecord = (AccountAdjustmentRecord) item.getCurrencyAdjustments().get(0);
		String rate = accountAdjustmentRecord.getAmount() + "";
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		bundle.putString("access_token", accessToken);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putString("product_name", productName);
		bundle.putString("product_id", productId);
		bundle.putString("amount", price);
		bundle.putString("rate", rate);
		bundle.putString("app_name", appName);
		// app_user_name is optional and is left out of the bundle when absent.
		if (appUserName != null) {
			bundle.putString("app_user_name", appUserName);
		}
		bundle.putString("app_user_id", appUserId);
		// URL notified by the payment server after a purchase
		bundle.putString("notify_uri", "http://callbacks.example");
		// The zid is sent both as app_user_id and as app_ext_1, and the snid is sent as a string.
		bundle.putString("app_ext_1", EconomyManager.getSharedManager().getZid());
		bundle.putString("app_ext_2", EconomyManager.getSharedManager().getSnid() + "");
		bundle.putStringArray("pay_type_definition", mPayTypeList);
		bundle.putInt("function_code", 2);

		// The bundle travels as extras on an Intent for the payment SDK's ContainerActivity.
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * This payment flow needs no setup before a purchase.
	 */
	@Override
	public void startup() {
		
	}

	@Override
	public void updateItemPrices() {
		// No price update is possible
	}

	@Override
	public boolean handleActivityResult(int activityRequestCode, int resultCode, Intent data) {
		return false;
	}
	
	@Override
	public int getActivityRequestCode() {
		return -1;
	}
	
	@Override
	public void purchase(Item item, Activity activity, Map<String, String> additionalProperties, String eventId) {
		// The activity is needed both as the Intent's context and to launch the payment screen.
		if (activity == null) {
			getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Activity is a required parameter");
			return;
		}
		
		Intent payIntent = getPayIntent(activity, item, additionalProperties);
		// A null Intent means getPayIntent already reported the error.
		if (payIntent != null) {
			Matrix.invokeActivity(activity, payIntent, new Cn360IDispatcherCallback(item.getSku(), eventId));
		}
	}
	
	@Override
	public void restoreNonConsumablePurchases() {
		// The failure is logged for tracking before the listener is told.
		EconomyTrackHelper.logPurchaseRestoreFailure(EconomyErrorCode.DeveloperError.toString());
		getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.DeveloperError, "Restore non consumable purchases not supported.");
	}

	@Override
	public void closePurchase(RealMoneyPurchase pendingRealMoneyPurchase) {
		// No-op
	}

}

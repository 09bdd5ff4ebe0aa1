/*
 * Bridges the Amazon Appstore licensing and in-app purchasing SDKs to native code through two JNI
 * callbacks. `initialize` verifies the license and registers a single `PurchasingListener`, and it
 * must run before the request methods, since every result of `fetchProducts`, `purchase` and
 * `getPurchases` arrives later on that listener. The listener turns each SDK response into a JSON
 * string. Product results go to `fetchProductsCallback`, and purchase or receipt results go to
 * `purchaseCallback`. Each JSON object carries a boolean "status": when it is false, an
 * "errorMessage" string comes with it.
 */
package com.meldelix.payments.iap;

import android.content.Context;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIapAdapter
{
  private static final String LOG_TAG = "AmazonIapAdapter";
    public AmazonIapAdapter() { Log.d(LOG_TAG, "Class initialized."); }
  /**
   * Both the license check and the listener registration use the given context, and their outcomes
   * arrive asynchronously. The sandbox log line reads the SDK mode through `isSandboxMode`.
   */
  public static void initialize(Context context) 
  {
    LicensingService.verifyLicense(context, new LicensingListener());
    
    PurchasingService.registerListener(context, new PurchasingListener());
    
    Log.d(LOG_TAG, "Amazon SDK version: 2.10.7.0");
    
    Log.d(LOG_TAG, "Amazon Sandbox Mode: " + isSandboxMode());
  }
  
  /**
   * Compares case-insensitively against the SDK's SANDBOX mode name. `processReceipt` reuses it,
   * so every receipt JSON reports the current mode.
   */
  private static boolean isSandboxMode() {
    return AppstoreSDKModes.SANDBOX.toString().equalsIgnoreCase(LicensingService.getAppstoreSDKMode());
  }

  /**
   * Expects a JSON object such as {"products":["gold","gems"]}, which becomes the SKU set {gold,
   * gems}. This method sends no success reply itself: that comes later through
   * `onProductDataResponse`.
   */
  public void fetchProducts(String productIDs)
  {
    try
    {
      Log.d(LOG_TAG,  "getProductData " + productIDs);
      
      JSONObject json = new JSONObject(productIDs);      

      // A set, so a SKU listed twice is requested once. An empty array still sends an empty
      // request.
      Set<String> productSkus = new HashSet<String>();
      
      JSONArray productIds = json.getJSONArray("products");
        
      for (int i = 0; i < productIds.length(); i++)
      {
          productSkus.add(productIds.getString(i));            
      }
      
      PurchasingService.getProductData(productSkus);
    }
    catch (JSONException ex)
    {
      // A missing "products" key, a non-array value or malformed input ends up here, and native
      // code gets the failure right away instead of waiting on the listener.
      Map<String, Object> m = new HashMap<String, Object>();
      m.put("status", false);
      m.put("errorMessage", "A JSONException occurred while fetching products.");
      fetchProductsCallback(new JSONObject(m).toString());
    }
  }

  /**
   * The outcome arrives in `onPurchaseResponse`, not as a return value.
   */
  public void purchase(String productId)
  {
    Log.d(LOG_TAG,  "purchase " + productId);
    PurchasingService.purchase(productId);
  }
  
  /**
   * The receiptId is expected to be a "receipt_id" value that `processReceipt` sent to native
   * code.
   */
  public void consume(String receiptId)
  {
    Log.d(LOG_TAG,  "consume");
    // Tells the Amazon IAP SDK to record that the product has been
    // fulfilled.
    PurchasingService.notifyFulfillment(receiptId,
        FulfillmentResult.FULFILLED);
  }

  /**
   * Receipts come back through `onPurchaseUpdatesResponse`, which reports them on the same
   * callback as single purchases.
   */
  public void getPurchases()
  {
    Log.d(LOG_TAG,  "getPurchases");
    PurchasingService.getPurchaseUpdates(false);
  }
  
  /**
   * Implemented in native code via JNI; each receives one JSON string per event.
   */
  private static native void fetchProductsCallback(String obj);
  private static native void purchaseCallback(String obj);

  public static class LicensingListener implements com.amazon.device.drm.LicensingListener
  {
      @Override
      public void onLicenseCommandResponse(final LicenseResponse licenseResponse) {
          Log.i(LOG_TAG, "Amazon SDK License verified with response: " + licenseResponse.toString());
      }
  }

  /**
   * Receives the SDK responses that the request methods start, and passes each one on as JSON.
   */
  public static class PurchasingListener implements com.amazon.device.iap.PurchasingListener
  {
    /**
     * Builds one success JSON per receipt. The purchase date is formatted in UTC, so for example
     * 14:05:09 UTC becomes "…T14:05:09Z", with Z written as a literal.
     */
    private void processReceipt(Receipt receipt, RequestId requestId, UserData userData) 
    { 
            try 
            {
              TimeZone tz = TimeZone.getTimeZone("UTC");            
              SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
              df.setTimeZone(tz);
            
              JSONObject json = new JSONObject();
              json.put("status", true);
            
              json.put("receipt_id", receipt.getReceiptId());
              json.put("product_id", receipt.getSku());
              json.put("product_type", receipt.getProductType());
              json.put("purchase_date", df.format(receipt.getPurchaseDate()));
              
              // The request and user fields come from the enclosing response, so receipts from one
              // updates response share them.
              json.put("request_id", requestId.toString());
              json.put("user_id", userData.getUserId());
              json.put("market_place", userData.getMarketplace());
              
              json.put("sandbox_mode", isSandboxMode());
              
              // Callback to native code.
              purchaseCallback(json.toString());
            } 
            catch (JSONException ex) 
            {
                Log.v(LOG_TAG, "processReceipt JSON exception");
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("status", false);
                m.put("errorMessage", "processReceipt failed: "+ex.toString());
                purchaseCallback(new JSONObject(m).toString());
            }
    }
    
    /**
     * Only SUCCESSFUL, FAILED and NOT_SUPPORTED are handled, and each of them sends exactly one
     * `fetchProductsCallback`.
     */
    public void onProductDataResponse(ProductDataResponse productDataResponse) 
    {
      final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();      
      
      switch (status) 
      {
          case SUCCESSFUL:
          {
              // Unavailable SKUs are only logged: they never appear in the JSON, so native code
              // sees them only by their absence.
              final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
              
              for (final String s : unavailableSkus)
              {
                  Log.v(LOG_TAG, "Unavailable SKU:" + s);
              }

              try
              {                 
                final JSONArray productJsonArray = new JSONArray();
                final Map<String, Product> product_data = productDataResponse.getProductData();
                
                // Array order follows the map's key iteration, not the order of the SKUs
                // requested.
                for (final String key : product_data.keySet()) 
                {
                  final Product product = product_data.get(key);
                  
                  final JSONObject productJson = new JSONObject();
                  productJson.put("name", product.getTitle());
                  productJson.put("description", product.getDescription());
                  productJson.put("price", product.getPrice());
                  productJson.put("product_identifier", product.getSku());
                  productJson.put("sm_icon_url", product.getSmallIconUrl());
                  productJson.put("product_type", product.getProductType());              
                  productJsonArray.put(productJson);
                }

                final JSONObject productsJson = new JSONObject();
                productsJson.put("status", true);
                productsJson.put("products", productJsonArray);                
                
                // callback to native code
                fetchProductsCallback(productsJson.toString());
              }
              catch (JSONException ex)
              {
                  Map<String, Object> m = new HashMap<String, Object>();
                  m.put("status", false);
                  m.put("errorMessage", "A JSONException occurred in onProductDataResponse");
                  fetchProductsCallback(new JSONObject(m).toString());
              }
              break;
          }
          // The status name is put into the message, for example "onProductDataResponse failed:
          // FAILED".
          case FAILED:
          case NOT_SUPPORTED:
          {
              Log.v(LOG_TAG, "onProductDataResponse failed");
              Map<String, Object> m = new HashMap<String, Object>();
              m.put("status", false);
              m.put("errorMessage", "onProductDataResponse failed: "+status.toString());
              fetchProductsCallback(new JSONObject(m).toString());            
              break;
          }
      }
    }
    
    /**
     * On success it sends one receipt through `processReceipt`. On FAILED or NOT_SUPPORTED it
     * sends a status-false message, using the same callback either way.
     */
    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
      final RequestId requestId = purchaseResponse.getRequestId();
      final UserData userData = purchaseResponse.getUserData();
      final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
      
      switch (status) 
      {
          case SUCCESSFUL:
          {
              final Receipt receipt = purchaseResponse.getReceipt();
              processReceipt(receipt, requestId, userData);
              break;
          }
          case FAILED:
          case NOT_SUPPORTED:
          {
              Log.v(LOG_TAG, "onPurchaseResponse " + status.toString());
              Map<String, Object> m = new HashMap<String, Object>();
              m.put("status", false);
              m.put("errorMessage", "onPurchaseResponse failed: "+status.toString());
              purchaseCallback(new JSONObject(m).toString());            
              break;
          }
      }
    }

    /**
     * Each receipt in a successful response produces its own `purchaseCallback` call. An empty
     * receipt list sends nothing, so native code gets no reply in that case.
     */
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
      final RequestId requestId = purchaseUpdatesResponse.getRequestId();
      final UserData userData = purchaseUpdatesResponse.getUserData();
      final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
      
      switch (status) 
      {
          case SUCCESSFUL:
          {
              for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) 
              {
                  processReceipt(receipt, requestId, userData);
              }
              break;
          }
          case FAILED:
          case NOT_SUPPORTED:
          {
              // If the request was not successful (i.e. FAILED or NOT_SUPPORTED),
              // send an error response immediately to native code.
              Log.v(LOG_TAG, "onPurchaseUpdatesResponse " + status.toString());
              Map<String, Object> m = new HashMap<String, Object>();
              m.put("status", false);
              m.put("errorMessage", "onPurchaseUpdatesResponse failed: "+status.toString());
              purchaseCallback(new JSONObject(m).toString());            
              break;
          }
      }
    }
    
    /**
     * User data is only logged here and never reaches native code. `processReceipt` instead reads
     * user data from each purchase or updates response.
     */
    public void onUserDataResponse(UserDataResponse userDataResponse)
    {
      final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
      
      switch (status) 
      {
          case SUCCESSFUL:
          {
              Log.i(LOG_TAG, "UserDataResponse with userId=" + userDataResponse.getUserData().getUserId() +
                      " marketplace=" + userDataResponse.getUserData().getMarketplace());
              break;
          }
      }
    }
  }
}

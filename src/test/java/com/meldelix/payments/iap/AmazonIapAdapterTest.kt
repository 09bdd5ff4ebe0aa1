/*
 * Drives AmazonIapAdapter the way native code would, then reads each answer back from the recorded
 * native calls by parsing the text inside "callback(...)" as JSON. setUp loads the library, resets
 * AppstoreStandIn and only then initializes the adapter, and tearDown resets AppstoreStandIn
 * again. The first test runs fetch, purchase, purchase history and consume in that order. The
 * purchase answer and the history answer both arrive on purchaseCallback and are told apart only
 * by their position. The second test covers the refused licence, a purchase with no receipt and a
 * request that is not JSON.
 */
package com.meldelix.payments.iap

import com.amazon.device.iap.AppstoreStandIn
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.Receipt
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.waitFor
import java.util.Date
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Appstore purchases as the native side drives them: AmazonIapAdapter is initialized, then native
 * code calls its methods; each answer reaches the stand-in native library as the JSON it builds.
 */
@RunWith(RobolectricTestRunner::class)
class AmazonIapAdapterTest {

    @Before
    fun setUp() {
        System.loadLibrary("MyGame") // the native side that receives the answers
        AppstoreStandIn.reset()
        AmazonIapAdapter.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = AppstoreStandIn.reset()

    @Test
    fun productsPurchaseUpdatesAndFulfilmentReachNativeAsJson() {
        val iap = AmazonIapAdapter()
        AppstoreStandIn.addProduct(
            Product("coins_500", ProductType.CONSUMABLE, "500 Coins", "A bag of coins", "$4.99", "icon.png"))
        // The request names coins_500 twice and also "gone", which AppstoreStandIn was never
        // given. The answer below holds exactly one product, so both the duplicate and the unknown
        // id leave no entry.
        iap.fetchProducts("""{"products":["coins_500","coins_500","gone"]}""")
        val fetched = answer("fetchProductsCallback")
        assertTrue(fetched.getBoolean("status"))
        // The length check runs inside let, before the single entry is taken, so a second or
        // missing product fails here rather than at a field lookup.
        val product = fetched.getJSONArray("products").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals("coins_500", product.getString("product_identifier"))
        assertEquals("500 Coins", product.getString("name"))
        assertEquals("$4.99", product.getString("price"))
        // The product type is reported by its enum name.
        assertEquals("CONSUMABLE", product.getString("product_type"))

        // Date(5_400_000) is 5,400,000 ms, which is 90 minutes after the epoch. The answer below
        // must therefore carry it as 1970-01-01T01:30:00Z, in UTC with no fraction of a second.
        AppstoreStandIn.setPurchaseReceipt(Receipt("r-1", "coins_500", ProductType.CONSUMABLE, Date(5_400_000)))
        iap.purchase("coins_500")
        val bought = answer("purchaseCallback")
        assertTrue(bought.getBoolean("status"))
        assertEquals("r-1", bought.getString("receipt_id"))
        assertEquals("coins_500", bought.getString("product_id"))
        assertEquals("1970-01-01T01:30:00Z", bought.getString("purchase_date"))
        // The user id comes from AppstoreStandIn.USER_DATA. The marketplace and sandbox flag below
        // are the values this test expects for that user.
        assertEquals(AppstoreStandIn.USER_DATA.userId, bought.getString("user_id"))
        assertEquals("US", bought.getString("market_place"))
        assertTrue(bought.getBoolean("sandbox_mode"))

        // getPurchases answers on the same purchaseCallback as purchase, so the test waits for a
        // second answer. Index 1 is the history entry and index 0 is the purchase above.
        iap.getPurchases()
        assertTrue(waitFor { purchaseAnswers().size == 2 })
        assertEquals("r-1", purchaseAnswers()[1].getString("receipt_id"))
        // consume takes the receipt id, not the product id, and the fulfilment is read back from
        // AppstoreStandIn under that id.
        iap.consume("r-1")
        assertEquals(FulfillmentResult.FULFILLED, AppstoreStandIn.getFulfillment("r-1"))
    }

    @Test
    fun theLicenceIsRefusedAnUnpaidPurchaseFailsAndABadRequestIsAnswered() {
        // This test makes no call before this wait, so the NOT_LICENSED log line has to come from
        // the work done in setUp.
        assertTrue(waitFor {
            ShadowLog.getLogsForTag("AmazonIapAdapter").any { it.msg.endsWith("requestStatus=NOT_LICENSED}") }
        })
        assertFalse("WozApp's branch check leaves Amazon IAP off",
            ShadowLog.getLogsForTag("WozApp").any { it.msg == "Initializing Amazon IAP" })

        val iap = AmazonIapAdapter()
        // No receipt was set with setPurchaseReceipt in this test, and the purchase must answer
        // with status false and the FAILED status in its message.
        iap.purchase("coins_500")
        val failed = answer("purchaseCallback")
        assertFalse(failed.getBoolean("status"))
        assertEquals("onPurchaseResponse failed: FAILED", failed.getString("errorMessage"))

        // A bare product id is not a JSON object, so the adapter must answer with status false and
        // a JSONException message instead of throwing to its caller.
        iap.fetchProducts("coins_500")
        val refused = answer("fetchProductsCallback")
        assertFalse(refused.getBoolean("status"))
        assertEquals("A JSONException occurred while fetching products.", refused.getString("errorMessage"))
    }

    /**
     * Keeps only recorded calls whose text starts with "callback(", strips that prefix and the
     * closing paren, and parses the rest. The result stays in the order nativeCalls gives.
     */
    private fun answers(callback: String) =
        nativeCalls().filter { it.startsWith("$callback(") }
            .map { JSONObject(it.removePrefix("$callback(").removeSuffix(")")) }

    private fun purchaseAnswers() = answers("purchaseCallback")

    /** The first answer the native callback got. */
    private fun answer(callback: String): JSONObject {
        // Polls until at least one answer exists and names the callback if it times out. Only the
        // first answer is returned, so later ones on the same callback are ignored.
        assertTrue(callback, waitFor { answers(callback).isNotEmpty() })
        return answers(callback).first()
    }
}

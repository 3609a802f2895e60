/*
 * Tracks Pro entitlement through Google Play Billing and exposes it as Compose state for the UI.
 * start() connects the client and, on success, loads both product details and re-reads owned
 * purchases. buy() launches the purchase flow, and its results arrive in onPurchases through the
 * client listener, which acknowledges them and calls refresh(). refresh() writes the owned product
 * IDs into both purchased and the "owned" preference, so the last known ownership survives
 * relaunches and failed queries. isPro combines that set with a debug-only override.
 */
package app.unroll.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.unroll.BuildConfig
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/** Play Billing wrapper: real Pro purchases with a debug testing override. */
class ProStore(context: Context) {

    /**
     * Holds the cached "owned" product ID set and the "debugPro" flag.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("pro", Context.MODE_PRIVATE)

    /**
     * Null until load() receives details. buy needs one of these, and the price getters fall back
     * to fixed strings while they are null.
     */
    var yearly by mutableStateOf<ProductDetails?>(null); private set
    var lifetime by mutableStateOf<ProductDetails?>(null); private set

    /** Store-verified ownership, cached in preferences between launches. */
    var purchased by mutableStateOf(prefs.getStringSet("owned", emptySet())!!.toSet()); private set

    /**
     * True from a launched billing flow until onPurchases or a failed launch clears it.
     */
    var purchasing by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var connected by mutableStateOf(false); private set

    private val _debug = mutableStateOf(prefs.getBoolean("debugPro", false))

    /**
     * Persisted on every set, but isPro honours it only when BuildConfig.DEBUG is true, so a
     * stored true has no effect in release builds.
     */
    var debugUnlock: Boolean
        get() = _debug.value
        set(v) { _debug.value = v; prefs.edit().putBoolean("debugPro", v).apply() }

    /** Effective Pro: real entitlement, or the developer testing override. */
    val isPro: Boolean get() = (BuildConfig.DEBUG && debugUnlock) || purchased.isNotEmpty()

    /**
     * Every purchase update from a billing flow goes to onPurchases. Pending one-time purchases
     * are enabled, so a purchase can first arrive in the PENDING state.
     */
    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener { result, list -> onPurchases(result, list) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    fun start() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Load and refresh run only after a successful setup. A failed setup leaves
                // products null and the cached ownership in place.
                connected = result.responseCode == BillingResponseCode.OK
                if (connected) {
                    load()
                    refresh()
                }
            }
            override fun onBillingServiceDisconnected() { connected = false }
        })
    }

    private fun load() {
        fun query(id: String, type: String, set: (ProductDetails?) -> Unit) {
            val p = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id).setProductType(type).build()
            // The response code is ignored, so an error or an empty list sets the field to null.
            client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(listOf(p)).build()
            ) { _, res -> set(res.productDetailsList.firstOrNull()) }
        }
        query(YEARLY_ID, BillingClient.ProductType.SUBS) { yearly = it }
        query(LIFETIME_ID, BillingClient.ProductType.INAPP) { lifetime = it }
    }

    /** Re-check ownership from Play (also the basis for "Restore purchases"). */
    fun refresh(after: (() -> Unit)? = null) {
        // Both query callbacks add into this one set. The counter makes done() publish only after
        // the second callback, so purchased is replaced once with the merged result.
        val owned = mutableSetOf<String>()
        var pending = 2
        fun done() {
            pending--
            if (pending > 0) return
            purchased = owned
            prefs.edit().putStringSet("owned", owned).apply()
            after?.invoke()
        }
        for (type in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { r, list ->
                if (r.responseCode == BillingResponseCode.OK) {
                    // Only PURCHASED items count, so PENDING ones grant nothing until they
                    // complete.
                    for (p in list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                        owned.addAll(p.products)
                        acknowledge(p)
                    }
                } else {
                    // On a failed query the previously known IDs are carried over, so an error
                    // doesn't revoke Pro. For example, if SUBS fails and INAPP returns the
                    // lifetime ID, {yearly} becomes {yearly, lifetime}.
                    owned.addAll(purchased)
                }
                done()
            }
        }
    }

    private fun acknowledge(p: Purchase) {
        // Already acknowledged purchases are skipped and the result is ignored, so each refresh
        // retries any purchase still unacknowledged.
        if (p.isAcknowledged) return
        client.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
        ) {}
    }

    private fun onPurchases(result: BillingResult, list: List<Purchase>?) {
        // Reset first so every response, including a cancel, ends the purchasing state.
        purchasing = false
        when (result.responseCode) {
            BillingResponseCode.OK -> {
                for (p in list ?: emptyList()) {
                    if (p.purchaseState == Purchase.PurchaseState.PENDING) message = "Purchase pending approval."
                    if (p.purchaseState == Purchase.PurchaseState.PURCHASED) acknowledge(p)
                }
                // Ownership is re-read from Play rather than taken from this list.
                refresh()
            }
            BillingResponseCode.USER_CANCELED -> Unit
            BillingResponseCode.ITEM_ALREADY_OWNED -> refresh()
            else -> message = result.debugMessage.ifBlank { "Google Play couldn't complete the purchase." }
        }
    }

    fun buy(activity: Activity, product: ProductDetails) {
        val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
        if (product.productType == BillingClient.ProductType.SUBS) {
            val offer = product.subscriptionOfferDetails.orEmpty()
            // Prefer the plan's free trial; otherwise the base plan.
            val chosen = offer.firstOrNull { o -> o.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L } }
                ?: offer.firstOrNull()
                ?: run { message = "This plan isn't available right now."; return }
            detailsParams.setOfferToken(chosen.offerToken)
        }
        purchasing = true
        val r = client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(detailsParams.build())).build()
        )
        // A failed launch never reaches onPurchases, so purchasing is cleared here.
        if (r.responseCode != BillingResponseCode.OK) {
            purchasing = false
            message = r.debugMessage.ifBlank { "Google Play isn't available." }
        }
    }

    /**
     * The message is chosen after refresh publishes the new set, so isPro reflects Play's answer
     * or the debug override.
     */
    fun restore() = refresh { message = if (isPro) "Pro restored. Welcome back!" else "No previous purchase found." }

    // Display prices, with fallbacks until product details load.

    val yearlyPrice: String
        get() = yearly?.subscriptionOfferDetails
            ?.flatMap { it.pricingPhases.pricingPhaseList }
            ?.lastOrNull { it.priceAmountMicros > 0 }
            ?.formattedPrice ?: "$14.99"

    val lifetimePrice: String
        get() = lifetime?.oneTimePurchaseOfferDetails?.formattedPrice ?: "$29.99"

    companion object {
        const val YEARLY_ID = "com.exampledev.unroll.pro.yearly"
        const val LIFETIME_ID = "com.exampledev.unroll.pro.lifetime"
    }
}

/*
 * Keeps the premium subscription state in step with Play Billing. start connects the client, then
 * loads the product's plans and checks existing purchases in order. buyPremium launches the
 * purchase sheet for one plan, and Play reports results back to onPurchasesUpdated through the
 * client listener. Both that listener and the startup check pass purchases through
 * acknowledgeActive, which acknowledges purchased premium subscriptions and reports whether any is
 * active. The result is stored in preferences, while the plans and product details are published
 * as StateFlows for the UI.
 */
package app.privimex.billing

import android.app.Activity
import android.content.Context
import app.privimex.BuildConfig
import app.privimex.analytics.AnalyticsManager
import app.privimex.data.PreferencesManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Premium subscription through Play Billing: loads the plans of [BuildConfig.PREMIUM_SUBS_PRODUCT_ID],
 * launches the purchase and keeps `premiumActive` in line with the acknowledged purchases Play reports.
 */
class PremiumBillingManager(
    context: Context,
    private val preferencesManager: PreferencesManager,
    private val analyticsManager: AnalyticsManager,
) : PurchasesUpdatedListener {

    /**
     * Main-thread scope; SupervisorJob keeps one failed coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Registering this object as listener routes every purchase result to onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    private val _premiumProductDetails = MutableStateFlow<ProductDetails?>(null)
    val premiumProductDetails: StateFlow<ProductDetails?> = _premiumProductDetails

    private val _premiumPlans = MutableStateFlow<List<PremiumSubscriptionPlan>>(emptyList())
    val premiumPlans: StateFlow<List<PremiumSubscriptionPlan>> = _premiumPlans

    private val _billingUnavailable = MutableStateFlow(false)
    val billingUnavailable: StateFlow<Boolean> = _billingUnavailable

    fun start() {
        // Returns early only while connected. A disconnect is just logged, so calling start again
        // is the way to reconnect.
        if (client.isReady) return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val ok = result.responseCode == BillingResponseCode.OK
                _billingUnavailable.value = !ok
                analyticsManager.logEvent("billing_setup_finished", mapOf("response_code" to result.responseCode))
                if (ok) {
                    // Plans load before purchases are checked, both in one coroutine, so
                    // buyPremium has product details as soon as possible.
                    scope.launch {
                        loadPlans()
                        refreshPurchases()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                analyticsManager.logEvent("billing_service_disconnected")
            }
        })
    }

    /** Opens Play's purchase sheet for [plan]; false when it could not be launched. */
    fun buyPremium(activity: Activity, plan: PremiumSubscriptionPlan): Boolean {
        // Returns false until loadPlans has found the product, for example right after start or
        // when billing is unavailable.
        val details = _premiumProductDetails.value ?: return false
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(plan.offerToken)
                        .build()
                )
            )
            .build()
        val code = client.launchBillingFlow(activity, params).responseCode
        analyticsManager.logEvent(
            "premium_purchase_launch",
            mapOf("base_plan_id" to plan.basePlanId, "response_code" to code),
        )
        return code == BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        analyticsManager.logEvent("premium_purchase_result", mapOf("response_code" to result.responseCode))
        // Cancelled or failed purchases change nothing; the stored premium state stays as it was.
        if (result.responseCode != BillingResponseCode.OK || purchases == null) return
        scope.launch {
            // This path can only turn premium on. refreshPurchases is what also turns it off.
            if (acknowledgeActive(purchases)) preferencesManager.setPremiumActive(true)
        }
    }

    private suspend fun loadPlans() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(BuildConfig.PREMIUM_SUBS_PRODUCT_ID)
            .setProductType(ProductType.SUBS)
            .build()
        val result = client.queryProductDetails(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        )
        // Only the first product returned is used; none leaves details null and plans empty.
        val details = result.productDetailsList?.firstOrNull()
        _premiumProductDetails.value = details
        // Keeps the first offer for each base plan. It takes the last pricing phase, so an offer
        // that starts with a trial shows the price that follows the trial.
        _premiumPlans.value = details?.subscriptionOfferDetails.orEmpty()
            .distinctBy { it.basePlanId }
            .mapNotNull { offer ->
                val phase = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: return@mapNotNull null
                PremiumSubscriptionPlan(offer.basePlanId, phase.formattedPrice, phase.billingPeriod, offer.offerToken)
            }
    }

    private suspend fun refreshPurchases() {
        val result = client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
        )
        // On a failed query the stored premium state is left unchanged, not cleared.
        if (result.billingResult.responseCode != BillingResponseCode.OK) return
        preferencesManager.setPremiumActive(acknowledgeActive(result.purchasesList))
    }

    /** Acknowledges purchased premium subscriptions; true when one is purchased and acknowledged. */
    private suspend fun acknowledgeActive(purchases: List<Purchase>): Boolean {
        var active = false
        for (purchase in purchases) {
            if (BuildConfig.PREMIUM_SUBS_PRODUCT_ID !in purchase.products) continue
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                if (client.acknowledgePurchase(params).responseCode != BillingResponseCode.OK) continue
            }
            active = true
        }
        return active
    }
}

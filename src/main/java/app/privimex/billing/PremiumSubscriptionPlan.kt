package app.privimex.billing

/** One base plan of the premium subscription as Play Billing offers it. */
data class PremiumSubscriptionPlan(
    val basePlanId: String,
    val priceText: String,
    /** ISO 8601 period of the recurring price, e.g. "P1M". */
    val billingPeriod: String,
    val offerToken: String,
)

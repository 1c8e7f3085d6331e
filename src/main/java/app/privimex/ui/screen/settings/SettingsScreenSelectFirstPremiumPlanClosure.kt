/*
 * Keeps the selected premium plan valid. A selection that matches any plan's basePlanId is left as
 * it is; otherwise the first plan is chosen.
 */
package app.privimex.ui.screen.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.privimex.billing.PremiumSubscriptionPlan
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSelectFirstPremiumPlanClosure(
    private val premiumPlans: State<List<PremiumSubscriptionPlan>>,
    private val selectedPremiumPlanId: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val plans = this.premiumPlans.value
        if (plans.any { it.basePlanId == selectedPremiumPlanId.value }) {
            return
        }
        // For example, plans A and B with selection C give A. An empty plan list gives null.
        selectedPremiumPlanId.value = premiumPlans.value.firstOrNull()?.basePlanId
    }
}

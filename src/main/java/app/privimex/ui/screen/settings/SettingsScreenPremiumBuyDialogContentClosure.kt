/*
 * Builds the body of a composable lambda that runs in a ColumnScope and draws a gradient panel.
 * The panel holds an animated star badge, a title and a message chosen by whether premium is
 * active, a plan picker shown only while it is not, and a row with close and buy buttons. The
 * caller owns every piece of state, including both animation values, the plan list and the current
 * selection; this code only reads them and reports taps through callbacks. Tapping a plan sends
 * its basePlanId to onSelectPlan, so the caller must pass back an updated selectedPlan before the
 * highlight moves.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.privimex.R
import app.privimex.billing.PremiumSubscriptionPlan

// Card content of the premium purchase dialog.
internal fun SettingsScreenPremiumBuyDialogContentClosure(
    premiumActive: Boolean,
    glow: State<Float>,
    shine: State<Float>,
    plans: List<PremiumSubscriptionPlan>,
    selectedPlan: PremiumSubscriptionPlan?,
    onSelectPlan: (String) -> Unit,
    onDismiss: () -> Unit,
    onBuy: (PremiumSubscriptionPlan) -> Unit
): @Composable ColumnScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF1D243A), Color(0xFF2A1F39), Color(0xFF131A2B))
                )
            )
            .padding(22.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The star reads glow.value and shine.value during composition, so each change to
                // either State redraws it. Glow scales the drawing only, so 1.1 draws it about
                // 79dp wide while its layout stays 72dp. Shine sets its opacity.
                Icon(
                    imageVector = Icons.Filled.Stars,
                    contentDescription = null,
                    tint = Color(0xFFFFE082),
                    modifier = Modifier
                        .size(72.dp)
                        .scale(glow.value)
                        .alpha(shine.value)
                )
                // The bolt is declared after the star, so it is drawn on top of it, centred by the
                // enclosing Box, and it is not animated.
                Icon(
                    imageVector = Icons.Filled.Bolt,
                    contentDescription = null,
                    tint = Color(0xFFFFF3C4),
                    modifier = Modifier.size(38.dp)
                )
            }

            // The title and the message below it both switch their string resource on
            // premiumActive.
            Text(
                text = if (premiumActive) {
                    stringResource(R.string.premium_dialog_active_title)
                } else {
                    stringResource(R.string.premium_dialog_title)
                },
                style = MaterialTheme.typography.headlineSmall,
                color = Color(0xFFFFF4D6),
                fontWeight = FontWeight.ExtraBold
            )

            Text(
                text = if (premiumActive) {
                    stringResource(R.string.premium_dialog_active_message)
                } else {
                    stringResource(R.string.premium_dialog_message)
                },
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFFE4E8F7)
            )

            // While premium is active the heading and the plan list are skipped entirely; with an
            // empty plans list only the heading appears.
            if (!premiumActive) {
                Text(
                    text = stringResource(R.string.premium_dialog_choose_plan),
                    style = MaterialTheme.typography.labelLarge,
                    color = Color(0xFFE4E8F7)
                )
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A plan is highlighted when its basePlanId matches the selected one, not when
                    // it is the same object. When selectedPlan is null, no option is highlighted.
                    plans.forEach { plan ->
                        PremiumPlanOption(
                            plan,
                            plan.basePlanId == selectedPlan?.basePlanId,
                            { onSelectPlan(plan.basePlanId) }
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Both buttons take weight 1f, so they split the row's width evenly.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Close")
                }
                // The button is disabled while premium is active or while no plan is selected. The
                // let in onClick still makes sure onBuy only ever receives a non-null plan.
                FilledTonalButton(
                    onClick = { selectedPlan?.let(onBuy) },
                    modifier = Modifier.weight(1f),
                    enabled = !premiumActive && selectedPlan != null,
                    content = SettingsScreenPremiumBuyButtonLabelClosure(premiumActive)
                )
            }
        }
    }
}

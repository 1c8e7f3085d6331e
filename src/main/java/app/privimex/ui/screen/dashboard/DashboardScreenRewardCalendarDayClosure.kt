/*
 * Draws one day cell of the reward calendar: an icon above a short "D" label. Both are tinted from
 * the day's claimable and checked flags. Both flags lead to the same highlight, and a day with
 * neither falls back to a muted color.
 */
package app.privimex.ui.screen.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class DashboardScreenRewardCalendarDayClosure(
    private val icon: ImageVector,
    private val day: DashboardViewModel.RewardDayUi
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // contentDescription is null, so accessibility services skip the icon and only the "D"
            // label below is read out for the cell.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (day.claimable || day.checked) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
            Text(
                text = "D${day.day}",
                fontWeight = FontWeight.Bold,
                color = if (day.claimable || day.checked) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

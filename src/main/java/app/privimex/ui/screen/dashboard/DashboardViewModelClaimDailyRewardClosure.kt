package app.privimex.ui.screen.dashboard

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Advances the local daily gift streak when the user claims the reward.
 * A missed day resets to day 1; a consecutive day increments the streak up to
 * day 7, and a consecutive claim after day 7 starts over at day 1. Persists the
 * new streak and claim date, refreshes the observable calendar state, and emits
 * a celebration.
 */
class DashboardViewModelClaimDailyRewardClosure(
    private val viewModel: DashboardViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val claimDate = LocalDate.now()
        val previousStreak = viewModel.app.preferencesManager.rewardStreakCount.first().coerceIn(0, 7)
        val lastClaimDate = viewModel.app.preferencesManager.rewardLastClaimDate.first()
        val last = viewModel.parseDateOrNull(lastClaimDate)

        val nextStreak = when {
            // Already claimed today: keep the current streak.
            last == claimDate -> previousStreak
            // Consecutive calendar day: continue the run, capped at day 7.
            // A completed week starts over at day 1.
            last == claimDate.minusDays(1) && previousStreak < 7 -> (previousStreak + 1).coerceAtMost(7)
            else -> 1
        }

        viewModel.app.preferencesManager.setRewardStreak(nextStreak)
        viewModel.app.preferencesManager.setRewardLastClaimDate(claimDate.toString())
        viewModel.refreshRewardCalendarState()

        viewModel._rewardClaimCelebration.value = DashboardViewModel.RewardClaimCelebration(
            nextStreak,
            (7 - nextStreak).coerceAtLeast(0),
            nextStreak >= 7
        )

        viewModel.app.analyticsManager.logActionOutcome("claim_reward", true)
    }
}

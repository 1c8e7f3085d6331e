package app.privimex.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.privimex.ui.screen.settings.SettingsScreen

/**
 * Content of the settings destination; going back pops the back stack,
 * opening the logs navigates to the logs destination.
 */
internal class NavGraphSettingsDestinationClosure(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both callbacks are remembered per controller so SettingsScreen gets stable instances
        // across recompositions. The back result is discarded.
        SettingsScreen(onBack = remember(navController) { {
            navController.popBackStack()
        } }, onOpenLogs = remember(navController) { {
            // Pushes the logs destination on top of settings, so going back from logs returns to
            // settings.
            navController.navigate(route = Screen.Logs.route)
        } })
    }
}
